/*
 * Global game state and shared helpers: the display, midlet, canvas, random seed and asset queue
 * live in static fields, beside small array builders and byte-string utilities. newTable lays out
 * a short array whose header describes it. setEntry stores a key and packed values, findIndex
 * turns a key into an entry index using a cached guess, and readEntries unpacks an entry's values
 * after wrapIndex brings the index into range.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class GameState
{
    public static DemoWrapper demo = null;
    public static Object lock = new Object();
    public static short tileSize = 16;
    public static GameMidlet gameInstance;
    public static boolean active = true;
    public static GameMidlet midlet;
    public static GameCanvas renderer;
    public static Font font = Font.getFont(64, 0, 0);
    public static boolean gcOnLoad = true;
    public static int[] samples = new int[8];
    // The app: it holds the current screen
    public static Display display;
    // Assets waiting to be loaded, one per frame
    public static Vector objects = new Vector();
    // State of randomShort
    public static int seed;
    public static PaintContext paintCtx;
    // The text the about screen built last
    public static ByteString stored;

    public static short[] createQuad(short a, short b, short c, short d)
    {
        short[] arr = new short[4];
        arr[0] = a;
        arr[1] = b;
        arr[2] = c;
        arr[3] = d;
        return arr;
    }
    public static short[] copyPair(short[] src)
    {
        short[] dest = new short[2];
        dest[0] = src[0];
        dest[1] = src[1];
        return dest;
    }
    /**
     * Successor of each index, with -1 ending a chain; canTransition walks it.
     */
    private static byte[] transitionTable = new byte[]
    { 0x53, 0x25, -1, -1, -1, 0x25, -1, -1, 0x22, 0x22, -1, -1, -1, -1, 0x23, -1, -1, 0x0E, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0x41, 0x30, -1, -1, -1, -1, 0x1F, -1, 0x32, -1, 0x41, -1, -1, 0x1F, -1, 0x3E, 0x1F, -1, 0x0E, 0x41, -1, 0x41, -1, 0x25, -1, 0x25, -1, 0x25, -1, -1, -1,
            -1, -1, 0x43, -1, 0x36, 0x23, -1, -1, -1, -1, -1, -1, -1, 0x10, -1, -1, 0x2A, -1, -1, 0x36, 0x25, -1, 0x58, 0x41, -1, -1, 0x25, -1, -1, 0x2F };
    /**
     * Follows successors from from until it reaches to, returning true, or reaches -1, returning
     * false; equal arguments return true at once. from must be a valid index into the table.
     */
    public static boolean canTransition(byte from, byte to)
    {
        while(from != to)
        {
            if(from == -1)
            {
                return false;
            }
            from = transitionTable[from];
        }
        return true;
    }

    /**
     * Counts the bytes before the first zero; an array without a zero runs past its end and throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int lengthOf(byte[] string)
    {
        int count;
        for(count = 0; string[count] != 0; count++)
        {
        }
        return count;
    }
    /**
     * Stores key at 7 + index and the entry's values in the packed area after the keys, using the
     * layout newTable set up. With count 3, 2 bytes per value and 2 values per entry, entry 1
     * starts at short (1*2*2 >> 1) + 10 = 12.
     */
    public static void setEntry(int index, short key, int[] values, short[] table)
    {
        table[index + 7] = key;
        for(int i = 0; i < table[1]; i++)
        {
            // Changes the caller's values array in place. Java uses only the low five bits of an
            // int shift count, so a shift of 0 leaves the values as they are.
            values[i] >>= -table[3];
        }
        int base = 7 + table[0];
        short depth = table[2];
        index *= depth * table[1];
        if(depth > 1)
        {
            // For 2- and 4-byte values the offset counts bytes, so halving turns it into a short
            // position. For 1-byte values index stays a byte offset and is halved when the slot is
            // picked.
            index = (index >> 1) + base;
        }
        for(int i = 0; i < table[1]; i++)
        {
            int val = values[i];
            if(depth == 4)
            {
                table[index++] = (short)(val >> 16);
                table[index] = (short) val;
            }
            else if(depth == 2)
            {
                table[index] = (short) val;
            }
            else
            {
                // Two byte values are packed per short: even index in the high byte, odd in the low byte
                int slot = base + (index >> 1);
                // Because & binds looser than <<, the first term keeps only the neighbouring
                // value's byte before the new byte is ored in.
                table[slot] = (short)(table[slot] & 255 << ((index & 1) << 3) | (val & 0xFF) << ((~index & 1) << 3));
            }
            index++;
        }
    }
    public static void readHeader(ObjectReader reader, short[] arr)
    {
        // Three unsigned bytes, 0 to 255 each, go to arr[0], arr[1] and arr[2] in stream order.
        arr[0] = (short)(reader.stream.readByte() & 0xFF);
        arr[1] = (short)(reader.stream.readByte() & 0xFF);
        arr[2] = (short)(reader.stream.readByte() & 0xFF);
    }
    /**
     * Reads one entry's values into values starting at offset. The index is brought into range by
     * wrapIndex first, then located the same way as in setEntry.
     */
    public static void readEntries(int index, int[] values, int offset, short[] table)
    {
        int count = table[0];
        short depth = table[2];
        short perEntry = table[1];
        int base = 7 + count;
        index = wrapIndex(index, table) * depth * perEntry;
        if(depth > 1)
        {
            index = (index >> 1) + base;
        }
        for(int i = 0; i < perEntry; i++)
        {
            int data;
            if(depth == 4)
            {
                // The high short is shifted up, and the low short is masked so its sign does not
                // spread into the upper half.
                data = table[index++] << 16;
                data |= table[index] & '\uFFFF';
            }
            else if(depth == 2)
            {
                data = table[index];
            }
            else
            {
                // The shift brings the wanted byte to the bottom and the byte cast sign-extends
                // it, so a stored 0xFF reads back as -1; 2-byte values are sign-extended too.
                data = (byte)(table[base + (index >> 1)] >> ((~index & 1) << 3));
            }
            index++;
            values[i + offset] = data;
        }

    }
    /**
     * With table[5] nonzero, out-of-range indexes wrap; otherwise they clamp. With count 4, index
     * 4 gives 0 when wrapping and 3 when clamping.
     */
    public static int wrapIndex(int index, short[] table)
    {
        int value = table[0];
        if(index < 0)
        {
            if(table[5] != 0)
            {
                value--;
            }
            else
            {
                value = 0;
            }
            index = value;
        }
        else if(index >= value)
        {
            if(table[5] != 0)
            {
                value = 0;
            }
            else
            {
                value--;
            }
            index = value;
        }
        return index;
    }
    /**
     * Only ASCII a to z before the first zero change; 32 is the distance from each lower-case
     * letter to its capital.
     */
    public static void toUpperCase(ByteString str)
    {
        int length = lengthOf(str.bytes);
        for(int i = 0; i < length; i++)
        {
            byte c = str.bytes[i];
            if(c >= 'a' && c <= 'z')
            {
                str.bytes[i] = (byte)(c - 32);
            }
        }
    }
    /**
     * Writes two bytes per char, high byte first, so data needs 2 * length bytes from pos; "A"
     * writes 0 then 65. Returns the position after the text.
     */
    public static int writeString(String string, byte[] data, int pos)
    {
        int count = string.length();
        for(int i = 0; i < count; i++)
        {
            int c = string.charAt(i);
            data[pos++] = (byte)(c >>> 8);
            data[pos++] = (byte) c;
        }
        return pos;
    }
    /**
     * A missing property, or a null midlet raising NullPointerException, gives the text NULL,
     * which platformType tests for.
     */
    public static ByteString readAppProperty(ByteString name)
    {
        String nameStr = bytesToString(name, 0, lengthOf(name.bytes));
        String result = "NULL";
        try
        {
            result = ((MIDlet) midlet).getAppProperty(nameStr);
        }
        catch(NullPointerException e)
        {
        }

        if(result == null)
        {
            result = "NULL";
        }

        return ByteHelper.stringToBytes(result);
    }
    /**
     * Copies at most maxLen bytes and stops after the zero has been copied; when src has no zero
     * within maxLen, dest gets no terminator.
     */
    public static void copyUntilZero(byte[] dest, byte[] src, int destOffset, int srcOffset, int maxLen)
    {
        for(int i = 0; i < maxLen; i++)
        {
            dest[destOffset + i] = src[srcOffset + i];
            if(src[srcOffset + i] == 0)
            {
                return;
            }
        }
    }
    public static short[] copyQuad(short[] src)
    {
        short[] dest = new short[4];
        dest[0] = src[0];
        dest[1] = src[1];
        dest[2] = src[2];
        dest[3] = src[3];
        return dest;
    }

    public static Session session;

    // The phone's sound channels and vibration, made on first use
    public static Session session()
    {
        if (session == null)
        {
            session = new Session();
        }
        return session;
    }

    // Record store names: 0 the settings and scores, 1 the saved normal game, 2 the saved timed game
    public static ByteString recordStore(byte n)
    {
        return ByteHelper.stringToBytes(n == 0 ? "app.bin" : n == 1 ? "n.bin" : "t.bin");
    }

    // Each byte becomes one char from 0 to 255. The source must hold offset + length bytes.
    public static String bytesToString(ByteString source, int offset, int length)
    {
        char[] chars = new char[length];
        for(int i = 0; i < length; i++)
        {
            chars[i] = (char)(source.bytes[offset++] & 255);
        }
        return new String(chars);
    }

    public static short[] makeShortPair(short first, short second)
    {
        short[] pair = new short[2];
        pair[0] = first;
        pair[1] = second;
        return pair;
    }

    // Edges that only touch do not count as intersecting.
    public static boolean rectanglesIntersect(short x1, short y1, short w1, short h1, short x2, short y2, short w2, short h2)
    {
        return x2 + w2 > x1 && y2 + h2 > y1 && x1 + w1 > x2 && y1 + h1 > y2;
    }

    // A rectangle {x, y, width, height} without width or height
    public static boolean isEmptyRect(short[] rect)
    {
        return rect[2] <= 0 || rect[3] <= 0;
    }

    // Linear congruential step on seed; min..max inclusive, equal bounds return min without a step.
    public static short randomShort(short min, short max)
    {
        if(max == min)
        {
            return min;
        }
        // The int product wraps on overflow. Bits 16 to 30 give 0..32767 before the modulo, so min
        // 1 and max 6 yield 1 plus a value from 0 to 5.
        seed = seed * 214013 + 2531011;
        return (short)(min + ((seed >> 16) & 32767) % ((max - min) + 1));
    }

    // Table for setEntry and readEntries. Header: [0] entry count, [1] values per entry, [2] bytes per
    // value, [3] shift, [4] and [5] flags, [6] cached lookup index; keys start at 7, packed values follow.
    public static short[] newTable(short count, byte valueSize, byte shift, byte valuesPerEntry)
    {
        // 7 header shorts, one key per entry, then the packed values rounded up to whole shorts:
        // count 3, 2-byte values and 2 values per entry give 7 + 3 + 6 = 16.
        short[] table = new short[7 + count + ((count * valueSize * valuesPerEntry + 1) >> 1)];
        table[0] = count;
        table[2] = valueSize;
        table[3] = shift;
        table[1] = valuesPerEntry;
        table[4] = 1;
        table[5] = 0;
        // -1 means no cached index, so the first findIndex call does a binary search.
        table[6] = -1;
        return table;
    }

    // Finds the entry whose key range holds the given key, trying the cached index and its successor first.
    public static int findIndex(int key, short[] table)
    {
        // The cached entry matches when its key is at most key and the next key is greater, or
        // when it is the last entry; failing that, its successor is tried and cached.
        if(table[6] != -1)
        {
            int cachedIndex = table[6];
            short nextIndex = (short)(cachedIndex < table[0] - 1 ? (short)(cachedIndex + 1) : 0);
            int cachedKey = table[7 + cachedIndex];
            if(cachedKey <= key && (nextIndex == 0 || table[7 + nextIndex] > key))
            {
                return cachedIndex;
            }
            cachedIndex = nextIndex;
            short afterIndex = (short)(cachedIndex < table[0] - 1 ? (short)(cachedIndex + 1) : 0);
            cachedKey = table[7 + cachedIndex];
            if(cachedKey <= key && (afterIndex == 0 || table[7 + afterIndex] > key))
            {
                table[6] = (short)cachedIndex;
                return cachedIndex;
            }
        }
        // Keys must ascend, and the search finds the last key not above key. With keys 0, 10, 20
        // and key 15, mid goes 1, then 2, then high drops to 1 and entry 1 is returned.
        int mid = table[0] >> 1;
        int high = table[0] - 1;
        int low = 0;
        while(high != low)
        {
            short value = table[7 + mid];
            if(value < key)
            {
                low = mid;
                int step = high - mid >> 1;
                if(step <= 0)
                {
                    step = 1;
                }
                mid += step;
                continue;
            }
            if(value <= key)
            {
                table[6] = (short)mid;
                return mid;
            }
            high = mid - 1;
            mid = high - (high - low >> 1);
        }
        // Below the first key a nonzero table[5] retries the lookup with table[5] itself.
        if(low == 0 && table[7] > key)
        {
            table[6] = (short)-1;
            if(table[5] != 0 && table[5] != key)
            {
                return findIndex(table[5], table);
            }
            return -1;
        }
        table[6] = (short)low;
        return low;
    }

    // Writes the tag's characters as bytes at pos; returns the position after them
    public static int writeTag(String tag, byte[] data, int pos)
    {
        int count = tag.length();
        for(int i = 0; i < count; i++)
        {
            data[pos++] = (byte)tag.charAt(i);
        }
        return pos;
    }

    // Row and column of a cell of the 8-wide board
    public static short[] cellPosition(int cell)
    {
        // Cell 19 gives row 2, column 3.
        return makeShortPair((short)(cell / 8), (short)(cell % 8));
    }

    // 2 when the descriptor gives a more-games WAP address, otherwise 1, the static page
    public static int platformType()
    {
        ByteString uri = readAppProperty(ByteHelper.stringToBytes("MoreGames_WAP_URI"));
        if(uri.contentEquals(ByteHelper.stringToBytes("NULL")) || uri.bytes[0] == 0)
        {
            return 1;
        }
        return 2;
    }

    // Repaints the whole display
    public static void refresh()
    {
        display.invalidate();
    }

    // The language kept in the settings
    public static short startLanguage()
    {
        return ((GameApp)display).language;
    }

    public static void saveRecord(ByteString text)
    {
        // Only keeps the reference; nothing is written to a record store here.
        stored = text;
    }
}
