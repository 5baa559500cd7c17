import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * ImageResource rebuilds an indexed-colour PNG from the pieces the archive stores (ObjectTemplate
 * describes them) into the very file, which the phone's Image.createImage accepts.
 */
public class ImageResourceTest
{
    @BeforeClass
    public static void device() throws Exception
    {
        // Image.createImage needs an emulated device
        if (DeviceFactory.getDevice() == null)
        {
            Headless app = new Headless();
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            ((Common)emulator.get(app)).initParams(new ArrayList(),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        }
    }

    // A chunk's data and CRC, the part the archive keeps of most chunks
    static byte[] body(String tag, byte[] data)
    {
        CRC32 crc = new CRC32();
        crc.update(tag.getBytes(), 0, 4);
        crc.update(data, 0, data.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 0, data.length);
        long c = crc.getValue();
        out.write(new byte[] {(byte)(c >> 24), (byte)(c >> 16), (byte)(c >> 8), (byte)c}, 0, 4);
        return out.toByteArray();
    }

    static void chunk(DataOutputStream png, String tag, byte[] data) throws Exception
    {
        png.writeInt(data.length);
        png.writeBytes(tag);
        png.write(body(tag, data));
    }

    @Test
    public void rebuildsPng() throws Exception
    {
        // 5 x 3 pixels, 8-bit indices into 3 colours, the first 2 with alpha
        byte[] ihdr = {0, 0, 0, 5, 0, 0, 0, 3, 8, 3, 0, 0, 0};
        byte[] plte = {(byte)255, 0, 0, 0, (byte)255, 0, 0, 0, (byte)255};
        byte[] trns = {0, (byte)128};
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(raw);
        for (int y = 0; y < 3; y++)
        {
            z.write(0);
            for (int x = 0; x < 5; x++)
                z.write((x + y) % 3);
        }
        z.close();
        byte[] idat = raw.toByteArray();

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream png = new DataOutputStream(file);
        png.write(new byte[] {(byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ihdr);
        chunk(png, "PLTE", plte);
        chunk(png, "tRNS", trns);
        chunk(png, "IDAT", idat);
        chunk(png, "IEND", new byte[0]);

        // The pieces: length, palette size, alpha count, keep flag, IHDR, tRNS, IDAT length and
        // IDAT, then a type-4 value with the palette
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(pieces);
        s.writeInt(17 + (trns.length + 4) + 4 + idat.length + 4);
        s.writeByte(3 << 1);
        s.writeByte(trns.length << 1);
        s.writeByte(1);
        s.write(body("IHDR", ihdr));
        s.write(body("tRNS", trns));
        s.writeInt(idat.length);
        s.write(body("IDAT", idat));
        s.writeByte(0);
        s.writeByte(3 << 1);
        s.write(body("PLTE", plte));
        byte[] bytes = pieces.toByteArray();

        // A stream with no archive file, fed the pieces as its one segment
        ObjectReader reader = new ObjectReader();
        reader.locals = new Object[1];
        ByteString none = ByteHelper.stringToBytes("none");
        reader.stream = new ByteStream(none);
        reader.stream.input = new ByteArrayInputStream(bytes);
        reader.stream.segmentSize = reader.stream.segmentLength = reader.stream.totalLength = bytes.length;

        ImageResource image = new ImageResource();
        image.decode(reader);
        assertArrayEquals(file.toByteArray(), image.rawData);
        assertEquals(bytes.length, reader.stream.pos);
        assertEquals(5, image.width);
        assertEquals(3, image.height);
        assertEquals(5, image.image.getWidth());
    }
}
