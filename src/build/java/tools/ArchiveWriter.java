package tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the resource archive that program N reads through ResourceStream, TableDecoder and
 * ObjectDecoder. Build-time tool, plain Java.
 *
 * <p>Layout of the archive, as one byte string F split into files {@code name.0}, {@code name.1},
 * ... of {@code segmentLength} bytes each (the last one shorter):
 * <pre>
 *   int    segment length (0: one file)        -- ints are 4 bytes, big-endian
 *   int    length of F
 *   short  group count n                       -- shorts are the packed form, see packShort
 *   int[n] offset of each group in F
 *   groups
 * </pre>
 * A group (one ObjectDecoder) is:
 * <pre>
 *   byte   0 (a nonzero byte leaves the group undecoded)
 *   int    property count p, then p shorts (skipped by the reader)
 *   int    value count
 *   int    history length: the number of values written inline, nested ones included
 *   values
 * </pre>
 * A value starts with a packed short marker: 0 inline, 1 null, k >= 2 the (k - 2)th value written
 * inline in this group. An inline value read with its type carries the type as a packed short next,
 * then the type's fields (see ObjectDecoder.readValue). Writing the same Value object twice in one
 * group writes a back-reference the second time.
 */
public final class ArchiveWriter
{
    // Value types of ObjectDecoder.readValue
    public static final int INT = -6;
    public static final int SHORT = -4;
    public static final int BYTE = -3;
    public static final int BOOLEAN = -2;
    public static final int TEXT = 1;
    public static final int SLOT = 2;
    public static final int ICON = 3;
    public static final int PALETTE = 4;
    public static final int UPDATABLE_LIST = 5;
    public static final int TRACK = 6;
    public static final int SHORTS = 7;
    public static final int GLYPH_RUN = 8;
    public static final int TEXT_LAYOUT = 9;
    public static final int FRAME_TABLE = 10;
    public static final int ANIMATION_FRAMES = 11;
    public static final int TIMELINE = 12;
    public static final int CONTAINER = 13;
    public static final int MENU_BASE = 14;
    public static final int TOGGLE_SWITCH = 15;
    public static final int LIST_HOST = 16;
    public static final int COLOR_RECT = 17;
    public static final int IMAGE = 18;
    public static final int SPRITE = 19;
    public static final int PAINTER = 20;
    public static final int RAW_DATA = 21;
    public static final int TEXT_ENTRY = 22;

    private final List<Group> groups = new ArrayList<Group>();

    /** Adds the next table entry; its index is the number of groups added before it. */
    public Group group()
    {
        Group group = new Group();
        groups.add(group);
        return group;
    }

    /** The whole archive as one byte string. */
    public byte[] toBytes(int segmentLength)
    {
        List<byte[]> bodies = new ArrayList<byte[]>();
        for (Group group : groups)
            bodies.add(group.toBytes());

        int headerLength = 8 + packShort((short)groups.size()).length + 4 * groups.size();
        int total = headerLength;
        for (byte[] body : bodies)
            total += body.length;

        ByteArrayOutputStream out = new ByteArrayOutputStream(total);
        writeInt(out, segmentLength);
        writeInt(out, total);
        out.write(packShort((short)groups.size()), 0, packShort((short)groups.size()).length);
        int offset = headerLength;
        for (byte[] body : bodies)
        {
            writeInt(out, offset);
            offset += body.length;
        }
        for (byte[] body : bodies)
            out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /**
     * Writes the archive as dir/name.0, dir/name.1, ... A segment length of 0 writes one file.
     * Returns the files written.
     */
    public List<File> writeTo(File dir, String name, int segmentLength) throws IOException
    {
        byte[] all = toBytes(segmentLength);
        int step = segmentLength <= 0 || segmentLength > all.length ? all.length : segmentLength;
        List<File> files = new ArrayList<File>();
        for (int start = 0, index = 0; start < all.length; start += step, index++)
        {
            File file = new File(dir, name + "." + index);
            OutputStream out = new FileOutputStream(file);
            try
            {
                out.write(all, start, Math.min(step, all.length - start));
            }
            finally
            {
                out.close();
            }
            files.add(file);
        }
        return files;
    }

    /** One table entry: the values one ObjectDecoder holds, read back with getValue(i). */
    public static final class Group
    {
        private final List<Value> values = new ArrayList<Value>();
        private final List<Short> properties = new ArrayList<Short>();
        /** Program D's ObjectReader: a type is one byte; back-references count after the parents' values. */
        public boolean byteTypes;
        public int refBase;

        /** Adds a top-level value (null gives a null value); returns its index. */
        public int add(Value value)
        {
            values.add(value);
            return values.size() - 1;
        }

        /** The number of top-level values added so far. */
        public int size()
        {
            return values.size();
        }

        /** Property ids the header lists; the reader skips them. */
        public Group property(int id)
        {
            properties.add((short)id);
            return this;
        }

        byte[] toBytes()
        {
            Body body = new Body();
            body.byteTypes = byteTypes;
            body.refBase = refBase;
            for (Value value : values)
                body.write(value, true);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0);
            writeInt(out, properties.size());
            for (Short id : properties)
            {
                byte[] packed = packShort(id);
                out.write(packed, 0, packed.length);
            }
            writeInt(out, values.size());
            writeInt(out, body.history);
            byte[] bytes = body.out.toByteArray();
            out.write(bytes, 0, bytes.length);
            return out.toByteArray();
        }
    }

    // The values of one group and their history slots
    private static final class Body
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final Map<Value, Integer> slots = new IdentityHashMap<Value, Integer>();
        int history;
        boolean byteTypes;
        int refBase;

        void write(Value value, boolean withType)
        {
            if (value == null)
            {
                shortField((short)1);
                return;
            }
            Integer slot = slots.get(value);
            if (slot != null)
            {
                shortField((short)(slot + 2 + refBase));
                return;
            }
            shortField((short)0);
            if (withType && byteTypes)
                out.write(value.type);
            else if (withType)
                shortField((short)value.type);
            // The slot is taken before the fields, as the reader does, but the value can only be
            // referred to once it is complete.
            int mine = history++;
            for (Field field : value.fields)
                field.writeTo(this);
            slots.put(value, mine);
        }

        void shortField(short v)
        {
            byte[] packed = packShort(v);
            out.write(packed, 0, packed.length);
        }
    }

    private interface Field
    {
        void writeTo(Body body);
    }

    /**
     * A value of one type and the fields its reader consumes, in order. The factory methods give
     * the types whose reading is fixed in ObjectDecoder; {@link #of(int)} with the field adders
     * builds the others (their load methods give the field order).
     */
    public static final class Value
    {
        int type;
        final List<Field> fields = new ArrayList<Field>();
        // Colour count of a palette
        int colours;

        private Value(int type)
        {
            this.type = type;
        }

        /** An empty value of the given type; add its fields in the order its load reads them. */
        public static Value of(int type)
        {
            return new Value(type);
        }

        /** The same fields read as another type (program D numbers its types otherwise). */
        public Value as(int type)
        {
            this.type = type;
            return this;
        }

        /** A packed short (ObjectDecoder.readShort). */
        public Value shortField(final int v)
        {
            fields.add(new Field()
            {
                public void writeTo(Body body)
                {
                    body.shortField((short)v);
                }
            });
            return this;
        }

        /** A big-endian int (readInt). */
        public Value intField(final int v)
        {
            fields.add(new Field()
            {
                public void writeTo(Body body)
                {
                    writeInt(body.out, v);
                }
            });
            return this;
        }

        /** One byte (readByte). */
        public Value byteField(final int v)
        {
            fields.add(new Field()
            {
                public void writeTo(Body body)
                {
                    body.out.write(v);
                }
            });
            return this;
        }

        /** One byte, 1 or 0 (readBoolean). */
        public Value booleanField(boolean v)
        {
            return byteField(v ? 1 : 0);
        }

        /** Bytes as they are (read with the stream's read). */
        public Value bytesField(final byte[] v)
        {
            fields.add(new Field()
            {
                public void writeTo(Body body)
                {
                    body.out.write(v, 0, v.length);
                }
            });
            return this;
        }

        /** A nested value read with readValue(type, true, ...): its type is written. */
        public Value valueField(final Value v)
        {
            fields.add(new Field()
            {
                public void writeTo(Body body)
                {
                    body.write(v, true);
                }
            });
            return this;
        }

        /** A nested value read with readValue(itsType, false, ...): no type is written. */
        public Value untypedValueField(final Value v)
        {
            fields.add(new Field()
            {
                public void writeTo(Body body)
                {
                    body.write(v, false);
                }
            });
            return this;
        }

        /** The fields Widget.load reads: left, top, width, height, then the visible flag. */
        public Value widgetFields(int left, int top, int width, int height, boolean visible)
        {
            return shortField(left).shortField(top).shortField(width).shortField(height)
                .byteField(visible ? 1 : 0);
        }

        // ---- the types ObjectDecoder reads itself ----

        public static Value integer(int v)
        {
            return of(INT).intField(v);
        }

        public static Value shortValue(int v)
        {
            return of(SHORT).shortField(v);
        }

        public static Value byteValue(int v)
        {
            return of(BYTE).byteField(v);
        }

        public static Value bool(boolean v)
        {
            return of(BOOLEAN).booleanField(v);
        }

        /** A ByteBuffer (type 1): the bytes, stored with their terminating zero. */
        public static Value bytes(byte[] text)
        {
            byte[] stored = new byte[text.length + 1];
            System.arraycopy(text, 0, stored, 0, text.length);
            return of(TEXT).shortField(stored.length).bytesField(stored);
        }

        /** A ByteBuffer (type 1) of the string's characters, one byte each. */
        public static Value text(String text)
        {
            byte[] b = new byte[text.length()];
            for (int i = 0; i < b.length; i++)
                b[i] = (byte)text.charAt(i);
            return bytes(b);
        }

        /** A short[] (type 7). */
        public static Value shorts(short[] v)
        {
            Value value = of(SHORTS).shortField(v.length);
            for (short s : v)
                value.shortField(s);
            return value;
        }

        /** A short[] of 8-short records (type 10), such as an AnimationFrames frame table. */
        public static Value frameTable(short[] v)
        {
            if (v.length % 8 != 0)
                throw new IllegalArgumentException("frame table length must be a multiple of 8");
            Value value = of(FRAME_TABLE).shortField(v.length >> 3);
            for (short s : v)
                value.shortField(s);
            return value;
        }

        /**
         * A PNG palette (type 4): rgb holds 3 bytes per colour; the PLTE chunk's CRC follows.
         */
        public static Value palette(byte[] rgb)
        {
            if (rgb.length % 3 != 0)
                throw new IllegalArgumentException("palette length must be a multiple of 3");
            Value value = of(PALETTE).shortField(rgb.length / 3).bytesField(rgb)
                .bytesField(crc("PLTE", rgb));
            value.colours = rgb.length / 3;
            return value;
        }

        /** A RawData (type 21). */
        public static Value raw(byte[] data)
        {
            return of(RAW_DATA).intField(data.length).bytesField(data);
        }

        /** An AnimationFrames (type 11): eight shorts per frame, drawn from image. */
        public static Value animationFrames(short[] frameData, Value image)
        {
            return of(ANIMATION_FRAMES).untypedValueField(frameTable(frameData)).valueField(image);
        }

        /** A Sprite (type 19): a widget showing image. */
        public static Value sprite(int left, int top, int width, int height, boolean visible, Value image)
        {
            return of(SPRITE).widgetFields(left, top, width, height, visible).valueField(image);
        }

        /** A ColorRect (type 17). */
        public static Value colorRect(int left, int top, int width, int height, boolean visible,
            int red, int green, int blue)
        {
            return of(COLOR_RECT).widgetFields(left, top, width, height, visible).booleanField(false)
                .shortField(red).shortField(green).shortField(blue);
        }

        /** An Icon (type 3): a widget showing one frame of frames. */
        public static Value icon(int left, int top, int width, int height, boolean visible,
            Value frames, int frame)
        {
            return of(ICON).widgetFields(left, top, width, height, visible).valueField(frames)
                .intField(frame);
        }

        /**
         * An EncodedImage (type 18) of width x height pixels in one colour. alpha 255 is opaque;
         * below that the image gets a tRNS chunk. The palette is written as its own value, so
         * images made with the same palette Value share it by back-reference.
         */
        public static Value blankImage(int width, int height, Value palette, int alpha)
        {
            byte[] alphas = alpha < 255 ? new byte[] { (byte)alpha } : new byte[0];
            return indexedImage(width, height, new byte[width * height], palette, alphas);
        }

        /**
         * An EncodedImage (type 18) of width x height palette indices, row by row. alphas gives
         * the tRNS entries of the first palette colours (none: all opaque).
         */
        public static Value indexedImage(int width, int height, byte[] pixels, Value palette,
            byte[] alphas)
        {
            // Colour type 3 (indexed), 8 bits per pixel: each row is a filter byte 0 then the
            // indices.
            byte[] rows = new byte[(width + 1) * height];
            for (int y = 0; y < height; y++)
                System.arraycopy(pixels, y * width, rows, y * (width + 1) + 1, width);
            Deflater deflater = new Deflater();
            deflater.setInput(rows);
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            while (!deflater.finished())
                z.write(buf, 0, deflater.deflate(buf));
            deflater.end();
            byte[] idat = z.toByteArray();

            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, width);
            writeInt(ihdr, height);
            ihdr.write(8);   // bit depth
            ihdr.write(3);   // colour type: indexed
            ihdr.write(0);   // compression
            ihdr.write(0);   // filter
            ihdr.write(0);   // interlace
            byte[] ihdrData = ihdr.toByteArray();

            int alphaCount = alphas.length;
            // EncodedImage reads encodedSize - 21 bytes of IDAT data and CRC, after taking off
            // the tRNS data and CRC when there is one.
            int encodedSize = idat.length + 4 + 21 + (alphaCount > 0 ? alphaCount + 4 : 0);
            Value value = of(IMAGE).intField(encodedSize).shortField(palette.colours)
                .shortField(alphaCount).booleanField(false)
                .bytesField(ihdrData).bytesField(crc("IHDR", ihdrData));
            if (alphaCount > 0)
                value.bytesField(alphas).bytesField(crc("tRNS", alphas));
            ByteArrayOutputStream length = new ByteArrayOutputStream();
            writeInt(length, idat.length);
            return value.bytesField(length.toByteArray()).bytesField(idat).bytesField(crc("IDAT", idat))
                .untypedValueField(palette);
        }

        /** An opaque one-colour image with its own palette. */
        public static Value blankImage(int width, int height, int rgb)
        {
            byte[] colour = { (byte)(rgb >> 16), (byte)(rgb >> 8), (byte)rgb };
            return blankImage(width, height, palette(colour), 255);
        }
    }

    // ---- encodings ----

    /**
     * The packed short of ObjectDecoder.readShort: 7 bits a byte, low bits first, each byte's
     * lowest bit set when another byte follows; the top byte is signed. -64..63 take one byte,
     * -8192..8191 two, the rest three.
     */
    public static byte[] packShort(short v)
    {
        if (v >= -64 && v <= 63)
            return new byte[] { (byte)(v << 1) };
        if (v >= -8192 && v <= 8191)
            return new byte[] { (byte)((v & 0x7f) << 1 | 1), (byte)((v >> 7) << 1) };
        return new byte[] { (byte)((v & 0x7f) << 1 | 1), (byte)(((v >> 7) & 0x7f) << 1 | 1),
            (byte)((v >> 14) << 1) };
    }

    static void writeInt(ByteArrayOutputStream out, int v)
    {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    // The 4-byte CRC of a PNG chunk: over the chunk type and its data
    static byte[] crc(String chunkType, byte[] data)
    {
        CRC32 crc = new CRC32();
        for (int i = 0; i < 4; i++)
            crc.update(chunkType.charAt(i));
        crc.update(data, 0, data.length);
        long v = crc.getValue();
        return new byte[] { (byte)(v >> 24), (byte)(v >> 16), (byte)(v >> 8), (byte)v };
    }
}
