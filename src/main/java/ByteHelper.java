/**
 * Static helpers for zero-terminated byte strings, text alignment, character classes, CRC-32
 * checksums and the display's screen stack. pushScreen and popScreen share the display's current
 * screen and each screen's owner link. popScreen walks back along the owners that pushScreen set
 * when its effect was -2.
 */
public final class ByteHelper
{
    /**
     * A one-character string: the value followed by a zero terminator.
     */
    public static ByteString newBuffer(byte value)
    {
        byte[] arr = new byte[2];
        arr[0] = value;
        arr[1] = 0;
        return new ByteString(arr);
    }
    /**
     * Alignment 0 gives 0, alignment 1 centres by halving the spare width, and any other value
     * gives all of it. Width 100 and content 40 give 30 for 1 and 60 for 2. Content wider than
     * width gives a negative offset.
     */
    public static short alignOffset(byte alignment, short width, short contentWidth)
    {
        int offset = 0;
        if(alignment != 0)
        {
            offset = ((short)(width - contentWidth));
            if(alignment == 1)
            {
                offset = ((short)(offset >> 1));
            }
        }
        return (short) offset;
    }
    // The display: it holds the current screen
    public static Display getDisplay()
    {
        return GameState.display;
    }
    // Effect -2 puts the screen on top of the display's stack, its owner the one below it; the
    // screen then gets -117 from the current screen with the effect as value.
    public static void pushScreen(byte type, BaseScreen screen, int effect)
    {
        Display display = ByteHelper.getDisplay();
        if(effect == -2)
        {
            screen.owner = display.current;
            display.current = screen;
        }
        display.pushType = type;
        ByteHelper.getDisplay().setFocus(display);
        screen.dispatch(display.current, -117, effect);
    }
    public static long crc32(byte[] data, int offset, int length)
    {
        // The 256-entry lookup table is rebuilt on every call, one entry per byte value, each made
        // by eight shift-and-xor steps.
        long[] table = new long[256];
        for(int i = 0; i < 256; i++)
        {
            long c = i;
            for(int d = 0; d < 8; d++)
            {
                if((c & 1L) != 0L)
                {
                    c = (3988292384L ^ c >> 1);
                    continue;
                }
                c >>= 1;
            }
            table[i] = c;
        }
        // The register starts with its low 32 bits set and is inverted again at the end. The &
        // 0xFF masks the sign-extended byte, so the table index stays within 0..255.
        long c = 4294967295L;
        for(int i = offset; i < length + offset; i++)
        {
            c = table[(int)(c ^ data[i]) & 0xFF] ^ c >> 8;
        }
        return c ^ 4294967295L;
    }
    // The screen below the top one gets -117 with the effect (a push of type 1); with none below,
    // the stack is emptied.
    public static void popScreen(int effect)
    {
        Display display = ByteHelper.getDisplay();
        BaseScreen top = (BaseScreen)display.current;
        BaseScreen below = (BaseScreen)top.owner;
        if(below != null)
        {
            ByteHelper.pushScreen((byte)1, below, effect);
        }
        else
        {
            ByteHelper.getDisplay().setFocus(display);
            display.current = null;
            top.setParent((FrameReader)null);
        }
    }
    /**
     * Digits are written backwards from index 14, with a zero at 15, so str needs at least 16
     * bytes; the return value is where the text starts. For -42: '2' goes at 14, '4' at 13 and '-'
     * at 12, and the method returns 12.
     */
    public static int formatInt(byte[] str, int val)
    {
        int isNegative = 0;
        if(val < 0)
        {
            isNegative = 1;
            val = -val;
        }
        int pos = 15;
        str[15] = 0;
        do
        {
            str[--pos] = (byte)(48 + val % 10);
        }while((val /= 10) != 0);
        if(isNegative != 0)
        {
            str[--pos] = (byte)'-';
        }
        return pos;
    }
    public static ByteString stringToBytes(String string)
    {
        // Each char keeps only its low 8 bits, and no terminator is added to the array.
        byte[] bytes = new byte[string.length()];
        for(int i = 0; i < string.length(); i++)
        {
            bytes[i] = (byte)string.charAt(i);
        }
        ByteString buffer = new ByteString();
        buffer.setBytes(bytes, 0, bytes.length);
        return buffer;
    }
    /**
     * Maps a byte to a flag set. Zero, 32, 29, -83 and 9 give 14; 13 and 10 give 30; 31 gives 32;
     * ASCII digits give 1156; ASCII letters and codes 192 to 255 give 644; any other byte gives
     * 2180.
     */
    public static int charClass(byte c)
    {
        int code = c & 255;
        int flags = 14;
        if(c != 0)
        {
            if(c != 32 && c != 29 && c != -83 && c != 9)
            {
                if(c == 13 || c == 10 || c == 13)
                {
                    return 30;
                }
                if(c == 31)
                {
                    return 32;
                }
                if(c == 13)
                {
                    return 30;
                }
                if(code > 47)
                {
                    if(code <= 57)
                    {
                        return 1156;
                    }
                    if(code > 64)
                    {
                        if(code <= 90)
                        {
                            return 644;
                        }
                        if(code > 96)
                        {
                            if(code <= 122)
                            {
                                return 644;
                            }
                            if(code > 191)
                            {
                                flags = code <= 255 ? 644 : 2180;
                            }
                            else
                            {
                                flags = 2180;
                            }
                        }
                        else
                        {
                            flags = 2180;
                        }
                    }
                    else
                    {
                        flags = 2180;
                    }
                }
                else
                {
                    flags = 2180;
                }
            }
        }
        return flags;
    }


}
