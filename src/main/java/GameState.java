import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class GameState
{
    public static SpriteBase overlay;
    public static SpriteBase rootNode;
    public static DemoWrapper demo = null;
    public static Object lock = new Object();
    public static short tileSize = 16;
    public static SpriteBase gameState;
    public static Bejeweled gameInstance;
    public static boolean active = true;
    public static Bejeweled midlet;
    public static GameCanvas renderer;
    public static Font font = Font.getFont(64, 0, 0);
    public static boolean isRunning = true;
    public static int[] counters = new int[8];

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
    private static byte[] transitionTable = new byte[]
    { 0x53, 0x25, -1, -1, -1, 0x25, -1, -1, 0x22, 0x22, -1, -1, -1, -1, 0x23, -1, -1, 0x0E, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0x41, 0x30, -1, -1, -1, -1, 0x1F, -1, 0x32, -1, 0x41, -1, -1, 0x1F, -1, 0x3E, 0x1F, -1, 0x0E, 0x41, -1, 0x41, -1, 0x25, -1, 0x25, -1, 0x25, -1, -1, -1,
            -1, -1, 0x43, -1, 0x36, 0x23, -1, -1, -1, -1, -1, -1, -1, 0x10, -1, -1, 0x2A, -1, -1, 0x36, 0x25, -1, 0x58, 0x41, -1, -1, 0x25, -1, -1, 0x2F };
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

    public static int lengthOf(byte[] string)
    {
        int count;
        for(count = 0; string[count] != 0; count++)
        {
        }
        return count;
    }
    public static void putPixels(int x, short y, int[] values, short[] arr)
    {
        arr[x + 7] = (short) y;
        for(int i = 0; i < arr[1]; i++)
        {
            values[i] >>= -arr[3];
        }
        int base = 7 + arr[0];
        short depth = arr[2];
        x *= depth * arr[1];
        if(depth > 1)
        {
            x = (x >> 1) + base;
        }
        for(int i = 0; i < arr[1]; i++)
        {
            int val = values[i];
            if(depth == 4)
            {
                arr[x++] = (short)(val >> 16);
                arr[x] = (short) val;
            }
            else if(depth == 2)
            {
                arr[x] = (short) val;
            }
            else
            {
                // Two byte values are packed per short: even index in the high byte, odd in the low byte
                int slot = base + (x >> 1);
                arr[slot] = (short)(arr[slot] & 255 << ((x & 1) << 3) | (val & 0xFF) << ((~x & 1) << 3));
            }
            x++;
        }
    }
    public static void readHeader(SpriteBase owner, short[] arr)
    {
        arr[0] = (short)(owner.readByte() & 0xFF);
        arr[1] = (short)(owner.readByte() & 0xFF);
        arr[2] = (short)(owner.readByte() & 0xFF);
    }
    public static void getPixels(int x, int[] values, int y, short[] arr2)
    {
        int depth = arr2[0];
        short depth2 = arr2[2];
        short elems = arr2[1];
        int base = 7 + depth;
        x = wrapIndex(x, arr2) * depth2 * elems;
        if(depth2 > 1)
        {
            x = (x >> 1) + base;
        }
        for(int i = 0; i < elems; i++)
        {
            int data;
            if(depth2 == 4)
            {
                data = arr2[x++] << 16;
                data |= arr2[x] & '\uFFFF';
            }
            else if(depth2 == 2)
            {
                data = arr2[x];
            }
            else
            {
                data = (byte)(arr2[base + (x >> 1)] >> ((~x & 1) << 3));
            }
            x++;
            values[i + y] = data;
        }

    }
    public static int wrapIndex(int len, short[] state)
    {
        int value = (int) state[0];
        if(len < 0)
        {
            if(state[5] != 0)
            {
                value--;
            }
            else
            {
                value = 0;
            }
            len = value;
        }
        else if(len >= value)
        {
            if(state[5] != 0)
            {
                value = 0;
            }
            else
            {
                value--;
            }
            len = value;
        }
        return len;
    }
    public static void toUpperCase(ByteString str)
    {
        int i = lengthOf(str.bytes);
        for(int c = 0; c < i; c++)
        {
            byte c2 = str.bytes[c];
            if(c2 >= 'a' && c2 <= 'z')
            {
                str.bytes[c] = (byte)(c2 - 32);
            }
        }
    }
    public static int writeString(String string, byte[] arr, int len)
    {
        int count = string.length();
        for(int i = 0; i < count; i++)
        {
            int c = string.charAt(i);
            arr[len++] = (byte)(c >>> 8);
            arr[len++] = (byte) c;
        }
        return len;
    }
    public static SpriteBase getMenu()
    {
        if((SpriteBase) gameState.slots[5] == null)
        {
            SpriteBase gameState = GameState.gameState;
            SpriteBase menu = new SpriteBase(3);
            gameState.slots[5] = menu;
        }
        return (SpriteBase) gameState.slots[5];
    }
    public static ByteString readAppProperty(ByteString name)
    {
        String nameStr = GameUtils.readString(name, 0, lengthOf(name.bytes));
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
    public static void ensureCapacity(SpriteBase list, int count)
    {
        int capacity = list.getCapacity();
        if(capacity <= count * 3)
        {
            capacity = count * 3;
        }
        list.setCapacity(capacity);
        list.params[1] = capacity;
    }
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
    public static void setAux(SpriteBase list, int index, int value)
    {
        ((int[]) list.slots[0])[index * 3 + 1] = value;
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
}
