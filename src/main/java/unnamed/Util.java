package unnamed;

import ca.lanredex.flight.J2MEApp;

import java.util.Vector;

public final class Util
{
    public static boolean enabled;
    public static byte[] transitionTable;
    public static int[] mixBuffer;
    
    public static boolean paused = false;
    public static GameObject currentTrack;
    
    // Shared synchronization object
    public static Object lock = new Object();
    public static GameObject musicTrack;
    
    // Application variables
    public static J2MEApp midletRef;
    public static J2MEApp app;
    public static GameCanvas canvas;
    public static GameObject gameState;
    public static GameObject mainScreen;
    public static Vector pendingTasks = new Vector(3);
    
    // Static initialization
    static {
        // Two frames of up to 4 channels: the current frame at 0 and the next frame at 4.
        mixBuffer = new int[8];
        enabled = true;
        
        // Successor of each entry; -1 ends a chain
        transitionTable = new byte[] {
            (byte)0xFF, 0x18, 0x19, (byte)0xFF, (byte)0xFF, 0x29, 0x10, (byte)0xFF,
            (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x14, (byte)0xFF, (byte)0xFF, 0x1D, 0x10,
            0x05, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x29, 0x10, 0x02, (byte)0xFF,
            0x29, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x1B, (byte)0xFF, (byte)0xFF, 0x16,
            (byte)0xFF, 0x10, 0x19, (byte)0xFF, 0x10, 0x3C, (byte)0xFF, 0x40,
            (byte)0xFF, 0x02, (byte)0xFF, 0x12, (byte)0xFF, (byte)0xFF, 0x29, 0x0F,
            0x3D, (byte)0xFF, 0x29, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x10,
            (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x20, 0x19, (byte)0xFF, (byte)0xFF,
            0x16, (byte)0xFF
        };
    }
    
    // Packs one frame of channel values into the data array
    public static final void packSamples(int frameIndex, short numSamples, int[] sourceSlice, short[] bean)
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
    
    public static int maxWidth(GameObject root)
    {
        // Iterate through every child
        int retval = 0;
        // Returns the widest measured text among the first counts[1] children, or 0 when there are
        // none.
        for (int i = 0; i < root.counts[1]; ++i)
        {
            // Get text link object
            Link link = ((Link)root.getChild(i).getElement(0));
            GameObject width = link.font;
            ByteStream cursor = link.text;
            
            // Get text bitmap width
            int len = width.measureText(cursor, 0,
                ObjectManager.getLength(cursor.data), true);
            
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

    public static void triggerVoice(int id)
    {
        GameObject root = Pool.getScene();
        GameObject global = (GameObject)root.slots[6];
        GameObject group = (GameObject)global.slots[4];
        // With no group, the scene is freed and the link is cleared on both sides.
        if (group != null)
        {
            ObjectManager.dispatch((byte)1, group, id);
        }
        else
        {
            // Free the scene
            Pool.getScene().free(root);
            // Clear slot reference
            root.slots[6] = null;
            global.setParent(null);
        }
    }
    
    // Write a signed integer as ASCII digits ending before index 15; returns the start index
    public static int formatInt(final byte[] buff, int val)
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
    
    public static short[] newShortTriple(int s0, int s1, int s2)
    {
        short[] buff = new short[3];
        buff[0] = (short)s0;
        buff[1] = (short)s1;
        buff[2] = (short)s2;
        return buff;
    }
    
    public static short[] newShortQuad(short s0, short s1, short s2, short s3)
    {
        short[] buff = new short[4];
        buff[0] = s0;
        buff[1] = s1;
        buff[2] = s2;
        buff[3] = s3;
        return buff;
    }
    
    // Wrap a type byte in a two-byte stream
    public static ByteStream newCursor(byte type)
    {
        byte[] buff = new byte[2];
        buff[0] = type;
        buff[1] = 0;
        return new ByteStream(buff);
    }
    
    // Offset for alignment: 0 gives none, 1 half the difference, otherwise the full difference
    public static short computeDelta(byte cursor, short isSize, short minSize)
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
    
    // Follow transitionTable from a and check whether b is reached
    public static boolean isReachable(byte a, byte b)
    {
        while (a != b)
        {
            if (a == -1)
            {
                return false;
            }
            else
            {
                // a must stay in 0..65, the table length. A chain that cycles without reaching b
                // never returns.
                a = transitionTable[a];
            }
        }
        return true;
    }
    
    // Split capacity into eighths and a remainder and let ObjectManager allocate the buffer
    public static short[] newShortBuffer(int capacity)
    {
        // Capacity 21 passes 2 and 5. A negative capacity gives a negative remainder, because
        // Java's % keeps the sign.
        short bufferCapacity = (short)(capacity % 8);
        return ObjectManager.allocate((short)((capacity - bufferCapacity) / 8), bufferCapacity);
    }
}
