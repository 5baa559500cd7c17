/*
 * Checks the record-store Reader against MicroEmulator, with one in-memory store manager installed
 * for the whole class. GameState.recordStore turns a store number into its name; a Reader opened
 * with 1 is written and then closed, and one opened with 0 reads the record back, its exists flag
 * telling whether the store held data. Stores last for the JVM run, so each test keeps to its own
 * store number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Reader over MicroEmulator's record store: what the app class writes to a store (settings and
 * saved games) reads back in the same order, and a write replaces the store's record.
 */
public class StoreTest
{
    @BeforeClass
    public static void emulator()
    {
        // The record store needs only the emulator's store manager, kept in memory
        final RecordStoreManager stores = new MemoryRecordStoreManager();
        // Installed statically through MIDletBridge, so every test sees the same stores; apart
        // from the store manager, each method answers null, false or nothing, and 1 is the MIDP
        // value for a granted permission.
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return stores; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return null; }
            public void notifyDestroyed(MIDletContext context) { }
            public void destroyMIDletContext(MIDletContext context) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
    }

    @Test
    public void storeNames()
    {
        assertEquals("app.bin", name(0));
        assertEquals("n.bin", name(1));
        assertEquals("t.bin", name(2));
    }

    /**
     * Converts only the first lengthOf(name.bytes) bytes of the name to a String.
     */
    static String name(int store)
    {
        ByteString name = GameState.recordStore((byte)store);
        return GameState.bytesToString(name, 0, GameState.lengthOf(name.bytes));
    }

    @Test
    public void roundTrip()
    {
        assertFalse(new Reader(GameState.recordStore((byte)1), (byte)0).exists);
        Reader out = new Reader(GameState.recordStore((byte)1), (byte)1);
        out.writeInt(-123456789);
        // One byte is written from the Reader's own buffer; readByte gives it back as 2.
        out.buffer[0] = 2;
        out.write(out.buffer, 1);
        out.writeShort((short)-2);
        // 40000 is out of short range and casts to -25536, so the read side compares against the
        // same cast.
        out.writeShort((short)40000);
        byte[] name = {'A', 'N', 'N', 'A'};
        out.write(name, 4);
        // Past the first buffer size, so the data grows
        for (int i = 0; i < 200; i++)
            out.writeInt(i * 1000);
        out.close();

        Reader in = new Reader(GameState.recordStore((byte)1), (byte)0);
        assertTrue(in.exists);
        assertEquals(-123456789, in.readInt());
        assertEquals(2, in.readByte());
        assertEquals(-2, in.readShort());
        assertEquals((short)40000, in.readShort());
        // The four raw bytes are read straight from data, so pos is moved past them by hand.
        assertEquals("ANNA", new String(in.data, in.pos, 4));
        in.pos += 4;
        for (int i = 0; i < 200; i++)
            assertEquals(i * 1000, in.readInt());
        // 4 + 1 + 2 + 2 + 4 + 200 * 4 = 813 bytes; pos at the data's end shows nothing extra was
        // stored.
        assertEquals(in.data.length, in.pos);
        in.close();
    }

    @Test
    public void writeReplacesRecord()
    {
        Reader out = new Reader(GameState.recordStore((byte)2), (byte)1);
        assertFalse(out.exists);
        out.writeInt(7);
        out.writeInt(8);
        out.close();
        // A fresh start marks the old game as over with one byte
        out = new Reader(GameState.recordStore((byte)2), (byte)1);
        assertTrue(out.exists);
        out.buffer[0] = 1;
        out.write(out.buffer, 1);
        out.close();
        Reader in = new Reader(GameState.recordStore((byte)2), (byte)0);
        // Eight bytes were stored before; a length of 1 shows the second write replaced the record
        // rather than adding to it.
        assertEquals(1, in.data.length);
        assertEquals(1, in.readByte());
    }
}
