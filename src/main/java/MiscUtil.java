/**
 * Static helpers for the packed short tables, random numbers, checksums, resource names and
 * byte-string edits. newTable builds the tables used by Game.findIndex, setEntry and readEntries,
 * and clampIndex reads table[5] to decide how out-of-range indexes are handled. randomShort keeps
 * its seed in Game.rootNode.dims[0], so every call advances one shared sequence.
 */
public final class MiscUtil {

    final public static int packKey(short high, short middle, byte low) {
        // The fields are ORed, so they stay apart only when middle is 0 to 16383 and low is 0 to
        // 15. Example: packKey(1, 2, 3) = 262144 + 32 + 3 = 262179.
        return (high << 18) | (middle << 4) | (low << 0);
    }

    // Linear congruential step on the seed kept in the root node.
    final public static short randomShort(short min, short max) {
        if (max == min) {
            return min;
        }

        int seed = Game.rootNode.dims[0];
        seed = seed * 214013 + 2531011;
        Game.rootNode.dims[0] = seed;
        // Bits 16 to 30 give 0 to 32767, which is reduced into the inclusive range; for 1 to 6 the
        // result is 1 + offset % 6. Equal bounds return early without advancing the seed.
        int offset = (seed >> 16) & 32767;
        return (short) (min + offset % ((max - min) + 1));
    }

    final public static void resumeFromStack(int position) {
        GameObject node = Game.getFocusNode();
        GameObject top = (GameObject) node.slots[5];
        GameObject restored = (GameObject) top.slots[4];

        // If an entry lies below the head, it is passed to insertNode with mode 1. Otherwise the
        // head is cleared and the top node's child is set to null.
        if (restored != null) {
            GameHelper.insertNode((byte) 1, restored, position);
            return;
        }

        Game.getFocusNode().addChild(node);
        GameObject temp = GameHelper.getTempNode();
        temp.kind = 0;
        temp.reset((byte) 0);
        node.slots[5] = null;
        top.setChild(null);
    }

    final public static long crc32(byte[] data, int offset, int length) {
        // Table-driven reflected CRC: the table is rebuilt on every call, and the register starts
        // at all ones and is XORed with all ones at the end. The mask after the XOR keeps
        // sign-extended negative bytes from affecting the index.
        long[] table = new long[256];

        for (int i = 0; i < 256; i++) {
            long value = i;

            for (int j = 0; j < 8; j++) {

                if ((value & 1L) != 0L) {
                    value = (value >> 1) ^ 3988292384L;
                }

                else {
                    value >>= 1;
                }
            }

            table[i] = value;
        }

        long crc = 4294967295L;

        for (int i = offset; i < length + offset; i++) {
            crc = table[(int) (crc ^ data[i]) & 255] ^ (crc >> 8);
        }

        return crc ^ 4294967295L;
    }

    final public static GameObject getBufferNode() {
        if (Game.rootNode.slots[6] == null) {
            Game.rootNode.slots[6] = new GameObject(65);
        }

        return (GameObject) Game.rootNode.slots[6];
    }

    final public static ByteString resourcePath(byte id) {
        ByteString path = new ByteString(new ByteString());

        // Ids 0, 1 and 2 select a file name; any other id leaves the path empty.
        switch (id) {
            case 0:
                path.append(Game.toByteString("app.bin").bytes);
                break;

            case 1:
                path.append(Game.toByteString("n.bin").bytes);
                break;

            case 2:
                path.append(Game.toByteString("t.bin").bytes);
        }

        return path;
    }

    final public static void toUpperCase(ByteString text) {
        int length = Game.cStringLength(text.bytes);

        for (int i = 0; i < length; i++) {
            byte c = text.bytes[i];

            if (c >= 97 && c <= 122) {
                text.bytes[i] = (byte) (c - 32);
            }
        }
    }

    final public static void setSlotFirst(GameObject node, int index, int value) {
        ((int[]) node.slots[0])[index * 3 + 0] = value;
    }

    // Header: [0] entry count, [1] values per entry, [2] bytes per value, [3] shift,
    // [4] and [5] flags, [6] cached lookup index; keys start at 7, packed values follow.
    final public static short[] newTable(short count, byte valueSize, byte shift, byte valuesPerEntry) {
        // Example: count 4 with three 1-byte values per entry needs 12 bytes, which is 6 shorts,
        // for 7 + 4 + 6 = 17 shorts in all.
        short[] table = new short[7 + count + ((count * valueSize * valuesPerEntry + 1) >> 1)];
        table[0] = count;
        table[2] = valueSize;
        table[3] = shift;
        table[1] = valuesPerEntry;
        table[4] = 1;
        table[5] = 0;
        table[6] = -1;
        return table;
    }

    final public static int clampIndex(int index, short[] table) {
        short count = table[0];

        // If table[5] is nonzero, an out-of-range index jumps to the opposite end; otherwise it is
        // clamped to the nearer end. For count 4, index 6 gives 0 and -3 gives 3 when jumping, or
        // 3 and 0 when clamping.
        if (index < 0) {

            if (table[5] != 0) {
                index = count - 1;
            }

            else {
                index = 0;
            }
        }

        else if (index >= count) {

            if (table[5] != 0) {
                index = 0;
            }

            else {
                index = count - 1;
            }
        }

        return index;
    }

    final public static void copyBytesUntilZero(byte[] dest, byte[] src, int destOffset, int srcOffset, int maxCount) {
        for (int i = 0; i < maxCount; i++) {
            dest[destOffset + i] = src[srcOffset + i];

            // Stops after copying a zero; if maxCount runs out first, no terminator is written.
            if (src[srcOffset + i] == 0) {
                return;
            }
        }
    }

    final public static short[] newShortArray4(short first, short second, short third, short fourth) {
        return new short[]{first, second, third, fourth};
    }

    final public static int[] newIntTriple(int first, int second, int third) {
        int[] triple = new int[3];
        triple[0] = first;
        triple[1] = second;
        triple[2] = third;
        return triple;
    }

    final public static short scaledDelta(byte mode, short value, short base) {
        short delta = 0;

        // Mode 0 gives 0, and modes other than 1 give the full difference. Mode 1 halves the
        // difference, rounding toward negative infinity: value 7 with base 2 gives 2, and value 2
        // with base 7 gives -3.
        if (mode != 0) {
            delta = (short) (value - base);

            if (mode == 1) {
                delta = (short) (delta >> 1);
            }
        }

        return delta;
    }
}
