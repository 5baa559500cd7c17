public final class ByteHelper
{
    public static ByteString newBuffer(byte value)
    {
        byte[] arr = new byte[2];
        arr[0] = value;
        arr[1] = 0;
        return new ByteString(arr);
    }
    public static short scaleDelta(byte axisA, short axisB, short axisC)
    {
        int direction = 0;
        if(axisA != 0)
        {
            direction = ((short)(axisB - axisC));
            if(axisA == 1)
            {
                direction = ((short)(direction >> 1));
            }
        }
        return (short) direction;
    }
    public static SpriteBase getCurrentScreen()
    {
        return (SpriteBase)GameState.gameState.slots[1];
    }
    public static void insertAt(SpriteBase parent, SpriteBase element, int index)
    {
        element.setActive(true);
        int count = parent.params[1];
        parent.params[1] = count + 1;
        SpriteBase elem = element;
        short size = element.itemHeight;
        for(int i = count; i > index; i--)
        {
            parent.setChild(i, ((SpriteBase[])parent.slots[4])[i - 1]);
            ((SpriteBase[])parent.slots[4])[i].setPosition((short)0, (short)(i * size));
        }
        parent.setChild(index, element);
        element.setPosition((short)0, (short)(index * size));
        parent.updateLayout();
        parent.invalidate();
    }
    public static void pushScreen(byte type, SpriteBase screen, int effect)
    {
        SpriteBase current = ByteHelper.getCurrentScreen();
        if(effect == -2)
        {
            screen.slots[4] = (SpriteBase)current.slots[5];
            current.slots[5] = screen;
        }
        current.flags[6] = type;
        ByteHelper.getCurrentScreen().refresh(current);
        screen.sendEvent((SpriteBase) current.slots[5], -117, effect);
    }
    public static void moveElement(SpriteBase parent, SpriteBase element, int index)
    {
        if(parent == element)
        {
            return;
        }
        int remaining = index;
        SpriteBase target = null;
        if(index <= 0)
        {
            parent.setMarked(false);
            parent = parent.next();
            remaining++;
            if(parent == element)
            {
                element.setMarked(true);
            }
        }
        if(index >= 0)
        {
            target = element;
            element = element.next();
            remaining--;
        }
        ByteHelper.moveElement(parent, element, remaining);
        if(target != null)
        {
            target.setMarked(true);
        }
    }
    public static long crc32(byte[] data, int offset, int length)
    {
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
        long c = 4294967295L;
        for(int i = offset; i < length + offset; i++)
        {
            c = table[(int)(c ^ data[i]) & 0xFF] ^ c >> 8;
        }
        return c ^ 4294967295L;
    }
    public static void popScreen(int effect)
    {
        SpriteBase screen = ByteHelper.getCurrentScreen();
        SpriteBase menu = (SpriteBase)screen.slots[5];
        SpriteBase safeZone = (SpriteBase)menu.slots[4];
        if(safeZone != null)
        {
            ByteHelper.pushScreen((byte)1, safeZone, effect);
        }
        else
        {
            ByteHelper.getCurrentScreen().refresh(screen);
            screen.slots[5] = null;
            menu.setLink(null);
        }
    }
    public static SpriteBase getBuffer()
    {
        if((SpriteBase)GameState.gameState.slots[6] == null)
        {
            SpriteBase gameState = GameState.gameState;
            SpriteBase buffer = new SpriteBase(10);
            gameState.slots[6] = buffer;
        }
        return (SpriteBase)GameState.gameState.slots[6];
    }
    public static SpriteBase getBoard()
    {
        if((SpriteBase)GameState.gameState.slots[2] == null)
        {
            SpriteBase gameState = GameState.gameState;
            SpriteBase board = new SpriteBase(78);
            gameState.slots[2] = board;
        }
        return (SpriteBase)GameState.gameState.slots[2];
    }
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
        byte[] bytes = new byte[string.length()];
        for(int i = 0; i < string.length(); i++)
        {
            bytes[i] = (byte)string.charAt(i);
        }
        ByteString buffer = new ByteString();
        buffer.setBytes(bytes, 0, bytes.length);
        return buffer;
    }
    public static int charWidth(byte c)
    {
        int c2 = c & 255;
        int width = 14;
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
                if(c2 > 47)
                {
                    if(c2 <= 57)
                    {
                        return 1156;
                    }
                    if(c2 > 64)
                    {
                        if(c2 <= 90)
                        {
                            return 644;
                        }
                        if(c2 > 96)
                        {
                            if(c2 <= 122)
                            {
                                return 644;
                            }
                            if(c2 > 191)
                            {
                                width = c2 <= 255 ? 644 : 2180;
                            }
                            else
                            {
                                width = 2180;
                            }
                        }
                        else
                        {
                            width = 2180;
                        }
                    }
                    else
                    {
                        width = 2180;
                    }
                }
                else
                {
                    width = 2180;
                }
            }
        }
        return width;
    }


}
