package unnamed;

import ca.lanredex.flight.J2MEApp;

import java.util.Vector;

public final class GameState
{
    public static boolean enabled;
    public static int[] mixBuffer;
    
    public static boolean paused = false;
    
    // Shared synchronization object
    public static Object lock = new Object();
    // Dirty-rectangle list and clip of the canvas; its count gates repaint
    public static PaintContext paintContext;
    // Set by each frame step, cleared once the frame is painted
    public static boolean dirty;
    
    // Application variables
    public static J2MEApp midlet;
    public static GameCanvas canvas;
    // The root stage, the running GameApp
    public static Stage stage;
    public static Vector pendingTasks = new Vector(3);
    
    // Static initialization
    static {
        // Two frames of up to 4 channels: the current frame at 0 and the next frame at 4.
        mixBuffer = new int[8];
        enabled = true;
        
    }
    
    // Packs one frame of channel values into the data array
    public static final void addKeyframe(int frameIndex, short numSamples, int[] sourceSlice, short[] bean)
    {
        // Store frame time
        bean[6 + frameIndex] = numSamples;
        
        // Shift values by the stored scale
        for (int i = 0; i < bean[1]; ++i)
            sourceSlice[i] = sourceSlice[i] >> -bean[3];
        
        // Values start after the 6-short header and one time per frame.
        int destOffset = 6 + bean[0];
        short sampleByteSize = bean[2];
        // For 2- or 4-byte values this becomes a short index. Example: frame 3, 2 channels, 2
        // bytes is byte 12, so short 6 past destOffset. One-byte values keep a byte offset.
        int sampleOffset = frameIndex * (sampleByteSize * bean[1]);
        
        // Adjust pointers to work with signed arrays
        if (sampleByteSize > 1)
            sampleOffset = (sampleOffset >> 1) + destOffset;
            
        // Copy values
        for (int i = 0; i < bean[1]; ++i)
        {
            int sampleValue = sourceSlice[i];
            
            // 32-bit
            if (sampleByteSize == 4)
            {
                bean[sampleOffset++] = (short)(sampleValue >> 16);
                bean[sampleOffset] = (short)sampleValue;
            }
            // 16-bit
            else if (sampleByteSize == 2)
                bean[sampleOffset] = (short)sampleValue;
            // 8-bit
            else
            {
                int pos = destOffset + (sampleOffset >> 1);
                // Two 8-bit values share a short, with the even byte in the high half. The mask
                // keeps the other half.
                bean[pos]= (short)(bean[pos] & (0xFF << ((sampleOffset & 0x1) << 3))
                    | (sampleValue & 0xFF) << ((~sampleOffset & 0x1) << 3));
            }
            sampleOffset++;
        }
    }
    
    // Read one frame of channel values into copyBuff
    public static void unpackSamples(int sampleIndex, int[] copyBuff, int buffOffset, short[] bean)
    {
        // Process sample index
        short numSamples = bean[0];
        short bits = bean[2];
        short numChannels = bean[1];
        int sampleDataStart = 6 + numSamples;
        int readOffset = sampleIndex;
        short maxSampleIndex = bean[0];
        // An out-of-range index wraps when looped (below 0 goes to the last frame, past the end to
        // the first). Without a loop it is clamped.
        if (sampleIndex < 0)
        {
            readOffset = (bean[5] != 0)
                ? (maxSampleIndex - 1)
                : 0;
        }
        else if (sampleIndex >= maxSampleIndex)
        {
            readOffset = (bean[5] != 0)
                ? 0
                : (maxSampleIndex - 1);
        }
        sampleIndex = readOffset;
        sampleIndex *= bits * numChannels;
        
        // Adjust pointers to work with signed arrays
        if (bits > 1)
            sampleIndex = (sampleIndex >> 1) + sampleDataStart;
        int currentSample;
        
        // Read each channel value ('bits' bytes wide) into copyBuff
        for (int currentChannel = 0; currentChannel < numChannels; ++currentChannel)
        {
            int curShort = sampleIndex;
            
            // 32-bit
            if (bits == 4)
                currentSample = ((bean[sampleIndex++] << 16) | (bean[sampleIndex] & 0x0000FFFF));
            // 16-bit
            else if (bits == 2)
                currentSample = bean[curShort];
            // 8-bit
            else
                currentSample = (byte)((bean[sampleDataStart + (curShort >> 1)]) >> ((~curShort & 0x1) << 3));
            sampleIndex++;
            copyBuff[currentChannel + buffOffset] = currentSample;
        }
    }
    
    public static int itemCount(ListHost root)
    {
        // Iterate through every child
        int retval = 0;
        // Returns the widest measured text among the first count items, or 0 when there are
        // none.
        for (int i = 0; i < root.count; ++i)
        {
            // Get text link object
            Slot link = ((Slot)root.itemAt(i).childAt(0));
            GlyphRun width = link.font;
            ByteBuffer cursor = link.text;
            
            // Get text bitmap width
            int len = width.measureText(cursor, 0,
                textLength(cursor.data), true);
            
            // Compute max text width
            if (len > retval)
                retval = len;
        }
        return retval;
    }
    
    // Perform binary search to find the segment that stores
    // the sample number we want.
    // The returned sample number may be either below or above
    // the seek time.
    public static int findSegment(int seekTime, short[] ss)
    {
        int cur; // Sample we're testing against
        // Set initial parameters
        int half = ss[0] >> 1;  // numSamples / 2
        int top = ss[0] - 1;    // numSamples - 1
        int bottom = 0;         // First sample number
        
        // Needs frame times in ascending order. Returns the exact match, or otherwise the frame
        // found by the narrowing. Before the first frame, a looped table searches again at the
        // loop length, and an unlooped one returns -1.
        while (top != bottom) {
            cur = ss[6 + half]; // Time of the middle entry
            if (cur < seekTime) {
                bottom = half;
                int diff = (top - half) >> 1;
                if (diff <= 0) diff = 1;
                half += diff;
            } else if (cur > seekTime) {
                top = half - 1;
                half = top - ((top - bottom) >> 1);
            } else
                return half; // Exact match!
        }
        
        // Did we seek past the beginning of a looped sample?
        if (bottom == 0 && ss[6] > seekTime)
        {
            if (ss[5] != 0) // Can we still loop back?
                return findSegment(ss[5], ss);
            
            // Give up
            return -1;
        }
        
        return bottom; // Return nearest frame value
    }

    // Write a signed integer as ASCII digits ending before index 15; returns the start index
    public static int packDigits(final byte[] buff, int val)
    {
        boolean negative = false;
        if (val < 0)
        {
            negative = true;
            val = -val;
        }
        // buff needs at least 16 bytes. Digits are written backwards into index 14 and down, with
        // 0 at index 15. -42 fills indices 12..14 with "-42" and returns 12.
        int len = 15;
        buff[len] = 0;
        do
        {
            buff[--len] = (byte)('0' + (val % 10));
            if ((val /= 10) == 0)
                break;
        }
        while (true);
        
        if (negative)
            buff[--len] = '-';
            
        return len;
    }
    
    // Check if two given rectangles intersect with each other
    public static boolean intersects(
        final short xA, final short yA,
        final short wA, final short hA,
        final short xB, final short yB,
        final short wB, final short hB)
    {
        // Uses >=, so touching edges count as intersecting. The sums are ints and do not wrap at
        // short range.
        return yB + hB >= yA && xB + wB >= xA
            && xA + wA >= xB && yA + hA >= yB;
    }
    
    public static short[] makeColor(int s0, int s1, int s2)
    {
        short[] buff = new short[3];
        buff[0] = (short)s0;
        buff[1] = (short)s1;
        buff[2] = (short)s2;
        return buff;
    }
    
    public static short[] makeRect(short s0, short s1, short s2, short s3)
    {
        short[] buff = new short[4];
        buff[0] = s0;
        buff[1] = s1;
        buff[2] = s2;
        buff[3] = s3;
        return buff;
    }
    
    // A one-character text: the byte, then the terminating zero
    public static ByteBuffer segment(byte type)
    {
        byte[] buff = new byte[2];
        buff[0] = type;
        buff[1] = 0;
        return new ByteBuffer(buff);
    }
    
    // Offset for alignment: 0 gives none, 1 half the difference, otherwise the full difference
    public static short measure(byte cursor, short isSize, short minSize)
    {
        // With isSize 20 and minSize 10, cursor 1 gives 5 and cursor 2 gives 10.
        short delta = 0;
        if (cursor != 0)
        {
            delta = (short)(isSize - minSize);
            if (cursor == 1)
                delta >>= 1;
        }
        return delta;
    }
    

    // ---- text helpers (ByteBuffer, Slot, GlyphRun) ----

    // Length of a zero-terminated text
    public static int textLength(byte[] a)
    {
        int i = 0;
        // The array must hold a zero, or the scan runs off the end.
        while (a[i] != 0)
        {
            ++i;
        }
        return i;
    }

    public static ByteBuffer encode(String text)
    {
        // Uses the platform default encoding.
        byte[] bytes = text.getBytes();
        ByteBuffer stream = new ByteBuffer();
        stream.append(bytes, 0, bytes.length);
        return stream;
    }

    // The text as a String, in the platform default encoding like encode
    public static String asString(ByteBuffer text)
    {
        return new String(text.data, 0, textLength(text.data));
    }

    // Turns the lowercase letters a to z into capitals
    public static void normalize(ByteBuffer text)
    {
        int length = textLength(text.data);
        for (int i = 0; i < length; i++)
        {
            byte c = text.data[i];
            if (c >= 'a' && c <= 'z')
                text.data[i] = (byte)(c - 32);
        }
    }

    public static short[] copyPoint(short[] source)
    {
        // Only two elements are copied, so source needs at least two.
        final short[] array = new short[2];
        array[0] = source[0];
        array[1] = source[1];
        return array;
    }

    // ---- animation helpers (Menu, Track, Timeline) ----

    // New keyframe table for addKeyframe: a 6-short header, one time per frame, then the packed
    // values. 6 frames of 2 two-byte values give 6 + 6 + 12 = 24 shorts. Interpolated, no loop.
    public static short[] createSprite(short count, byte valueSize, byte shift, byte valuesPerEntry)
    {
        short[] table = new short[6 + count + ((count * valueSize * valuesPerEntry + 1) >> 1)];
        table[0] = count;
        table[1] = valuesPerEntry;
        table[2] = valueSize;
        table[3] = shift;
        table[4] = 1;
        table[5] = 0;
        return table;
    }

    // ---- resource helpers (decoders, images, records) ----

    // Writes the string's characters as bytes at offset; returns the offset past them
    public static int writeName(String name, byte[] dest, int offset)
    {
        for (int i = 0; i < name.length(); ++i)
            dest[offset++] = (byte)name.charAt(i);
        return offset;
    }

    // ---- stage and session helpers ----

    // The owner of the playing clip, whose lock guards every player
    public static GameApp audio()
    {
        return (GameApp)stage;
    }

    // The focus change that the stage has still to act on
    public static void setState(int state)
    {
        stage.pending = (byte)state;
    }

    // widgets
    // Places the list's arrows on both sides of a centred entry width; returns the width taken
    public static int fitWidth(ListHost list, int width, int area, int offset)
    {
        // Example: area 60, width 20 and offset 0 give the arrows x 7 and 43, and 46 is returned.
        Widget left = list.target;
        int leftX = (area - width) / 2 - 10 - 3 + offset;
        int rightX = leftX + width + 10 + 6;
        left.setPosition((short)leftX, left.top);
        Widget right = list.nextTarget;
        right.setPosition((short)rightX, right.top);
        return width + 26;
    }

    public static short[] cloneBounds(short[] bounds)
    {
        return makeRect(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    public static short[] toPoint(short x, short y)
    {
        short[] point = new short[2];
        point[0] = x;
        point[1] = y;
        return point;
    }

    // Maps a canvas game action or key to the stage's key index (0 for none)
    public static byte keyCode(int roid) {
        if (roid < 32) {
            if (roid < 0) {
                if (roid == -9996) {
                    return 17;
                }
                if (roid == -9997) {
                    return 18;
                }
            } else {
                switch (roid) {
                case 1:
                    return 15;
                case 2:
                    return 13;
                case 5:
                    return 14;
                case 6:
                    return 16;
                case 8:
                    return 17;
                default:
                    break;
                }
            }
        } else if (roid < 48) {
            if (roid == 42) { // '*'
                return 11;
            }
            if (roid == 35) { // '#'
                return 12;
            }
        } else if (roid <= 57) { // '0'..'9'
            // '0'..'9' map to 1..10, so '5' (53) gives 6. Unmatched codes give 0.
            return (byte) (roid - 48 + 1);
        }
        if (roid == 9998) {
            return 19;
        }
        return 0;
    }

    // Focus moves: the old widget's chain loses it, then the new one's gains it
    public static void transition(Widget from, Widget to, int delta)
    {
        from.dispatchEvent(from, -128, 0);
        to.dispatchEvent(to, -128, 1);
    }
}
