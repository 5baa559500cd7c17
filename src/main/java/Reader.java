import javax.microedition.rms.RecordStore;

/**
 * One record store, read or written whole as one record. Mode 0 reads the record into data;
 * mode 1 gathers the bytes written and close replaces the store with them. Numbers are
 * big-endian.
 */
public final class Reader
{
    public String name;
    public byte mode;
    // The store opened (mode 1), or its record was read (mode 0)
    public boolean exists;
    public byte[] data;
    public int pos;
    // Scratch bytes that callers fill and hand to write
    public byte[] buffer = new byte[4];

    public Reader(ByteString store, byte mode)
    {
        this.name = GameState.bytesToString(store, 0, GameState.lengthOf(store.bytes));
        this.mode = mode;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(this.name, false);
            if (mode == 0)
            {
                this.data = rs.getRecord(rs.getNextRecordID() - 1);
            }
            this.exists = true;
        }
        catch (Exception e)
        {
        }
        try
        {
            if (rs != null)
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
        if (mode == 1)
        {
            this.data = new byte[128];
        }
    }

    public final byte readByte()
    {
        return this.data[this.pos++];
    }

    public final short readShort()
    {
        return (short)(this.readByte() << 8 | this.readByte() & 255);
    }

    public final int readInt()
    {
        return this.readShort() << 16 | this.readShort() & 65535;
    }

    // Appends the first length bytes of bytes, growing data as needed
    public final void write(byte[] bytes, int length)
    {
        if (this.pos + length > this.data.length)
        {
            byte[] grown = new byte[this.pos + length + 128];
            System.arraycopy(this.data, 0, grown, 0, this.pos);
            this.data = grown;
        }
        System.arraycopy(bytes, 0, this.data, this.pos, length);
        this.pos += length;
    }

    public final void writeShort(short value)
    {
        this.buffer[0] = (byte)(value >> 8);
        this.buffer[1] = (byte)value;
        this.write(this.buffer, 2);
    }

    public final void writeInt(int value)
    {
        this.buffer[0] = (byte)(value >> 24);
        this.buffer[1] = (byte)(value >> 16);
        this.buffer[2] = (byte)(value >> 8);
        this.buffer[3] = (byte)value;
        this.write(this.buffer, 4);
    }

    /**
     * In mode 1 the old store is deleted first, so the new one holds only the bytes written. Store
     * errors are ignored.
     */
    public final void close()
    {
        if (this.mode == 1)
        {
            try
            {
                RecordStore.deleteRecordStore(this.name);
            }
            catch (Exception e)
            {
            }
            try
            {
                RecordStore rs = RecordStore.openRecordStore(this.name, true);
                rs.addRecord(this.data, 0, this.pos);
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
        this.data = null;
    }
}
