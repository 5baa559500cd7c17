/**
 * Static hub holding global state, plus helpers for a transition table, packed lookup tables,
 * string conversion and a linked node walk. rootNode.slots works as a registry: slot 1 holds the
 * focus node, and slots 3, 5, 6 and 7 hold nodes created on first request by getters here and in
 * GameHelper and MiscUtil. Tables built by MiscUtil.newTable are searched by findIndex and then
 * written or read per entry by setEntry and readEntries.
 */
public final class Game {

    public static int[] counters;
    public static boolean enabled;
    public static GameObject cursor;
    public static Object lock;
    public static boolean running;
    public static Screen screen;
    public static GameMidlet midlet;
    public static GameObject view;
    public static GameObject rootNode;
    public static GameMidlet app;
    public static short tileSize;
    public static byte[] transitions;

    static {
        Game.enabled = true;
        Game.counters = new int[8];
        Game.lock = new Object();
        Game.tileSize = 16;
        Game.running = true;
        Game.transitions = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 74, -1, -1, -1, 19, -1, -1, 43, 81, 74, 68, -1, -1, -1, 43, 19, 81, -1, 19, 76, -1, 35, 68, 81, -1, -1, 68, 36, 63, 64, -1, 10, -1, 81, 19, -1, -1, -1, 69, 25, 81, -1, -1, -1, -1, -1, -1, -1, 11, -1, -1, 69, 81, 10, 19, -1, -1, -1, -1, -1, -1, -1, -1, -1, 68, 81, 22, -1, 81, -1, -1, 14, -1};
    }
   
    final public static boolean isReachable(final byte from, final byte to) {
        // Follows transitions until it reaches to (true) or -1 (false); when from equals to it
        // returns true at once. Each value visited indexes the table, so a chain that cycles
        // without meeting either one does not end.
        for (byte state = from; state != to; state = Game.transitions[state]) {
            if (state == -1) {
                return false;
            }
        }

        return true;
    }

    final public static GameObject getFocusNode() {
        return (GameObject) Game.rootNode.slots[1];
    }

    final public static ByteString toByteString(String text) {
        byte[] bytes = text.getBytes();
        ByteString result = new ByteString();
        result.setBytes(bytes, 0, bytes.length);
        return result;
    }

    final public static int cStringLength(byte[] bytes) {
        int length = 0;

        while (bytes[length] != 0) {
            ++length;
        }

        return length;
    }

    // Finds the entry whose key range holds the given key, trying the cached index and its successor first.
    final public static int findIndex(int key, short[] table) {
        // Returns the entry with the greatest key not above key, assuming keys ascend. With keys
        // 0, 10, 20, 30 and cache 1, key 15 matches the cached entry directly. Key 25 matches its
        // successor 2, which then becomes the cache.
        if (table[6] != -1) {
            int cachedIndex = table[6];
            short nextIndex = (short) (cachedIndex < table[0] - 1 ? (short) (cachedIndex + 1) : 0);
            int cachedKey = table[7 + cachedIndex];

            if (cachedKey <= key && (nextIndex == 0 || table[7 + nextIndex] > key)) {
                return cachedIndex;
            }

            cachedIndex = nextIndex;
            short afterIndex = (short) (cachedIndex < table[0] - 1 ? (short) (cachedIndex + 1) : 0);
            cachedKey = table[7 + cachedIndex];

            if (cachedKey <= key && (afterIndex == 0 || table[7 + afterIndex] > key)) {
                table[6] = (short) cachedIndex;
                return cachedIndex;
            }
        }

        // Binary search in which an exact key returns at once and otherwise low settles on the
        // floor. For key 25: mid 2 holds 20 < 25, so low becomes 2 and mid 3; mid 3 holds 30 > 25,
        // so high becomes 2 and the loop ends at 2.
        int mid = table[0] >> 1;
        int high = table[0] - 1;
        int low = 0;

        while (high != low) {
            short value = table[7 + mid];

            if (value < key) {
                low = mid;
                int step = high - mid >> 1;

                if (step <= 0) {
                    step = 1;
                }

                mid += step;
                continue;
            }

            if (value <= key) {
                table[6] = (short) mid;
                return mid;
            }

            high = mid - 1;
            mid = high - (high - low >> 1);
        }

        // When key lies below the first key, the cache is cleared. If table[5] is nonzero and
        // differs from key, the lookup is retried with table[5] as the key; otherwise -1 is
        // returned.
        if (low == 0 && table[7] > key) {
            table[6] = -1;

            if (table[5] != 0 && table[5] != key) {
                return Game.findIndex(table[5], table);
            }

            return -1;
        }

        table[6] = (short) low;
        return low;
    }

    final public static void setEntry(int index, short key, int[] values, short[] table) {
        table[7 + index] = key;
        short valueCount = table[1];
        short i = 0;

        while (i < valueCount) {
            // Shifts each value right by minus table[3], changing the caller's array in place.
            // readEntries does not reverse this shift.
            values[i] >>= -table[3];
            ++i;
        }

        int dataStart = 7 + table[0];
        short valueSize = table[2];
        // pos is a byte offset; for 2- and 4-byte values it becomes a short index. Example: index
        // 2 with one 2-byte value gives byte offset 4, which is short dataStart + 2.
        int pos = index * (valueSize * valueCount);

        if (valueSize > 1) {
            pos = (pos >> 1) + dataStart;
        }

        for (i = 0; i < valueCount; ++i) {
            int value = values[i];

            if (valueSize == 4) {
                table[pos++] = (short) (value >> 16);
                table[pos] = (short) value;
            }

            else if (valueSize == 2) {
                table[pos] = (short) value;
            }

            else {
                // Single-byte values are packed two per short.
                int packed = dataStart + (pos >> 1);
                // An even offset fills the high byte and an odd offset the low byte, and the mask
                // keeps the neighbouring byte. Index 1 with three 1-byte values starts at offset
                // 3, the low byte of dataStart + 1.
                table[packed] = (short) (table[packed] & 255 << ((pos & 1) << 3) | (value & 255) << ((~pos & 1) << 3));
            }

            ++pos;
        }
    }

    final public static void readEntries(int index, int[] out, int outOffset, short[] table) {
        short count = table[0];
        short valueSize = table[2];
        short valueCount = table[1];
        int dataStart = 7 + count;
        int pos = MiscUtil.clampIndex(index, table) * (valueSize * valueCount);

        if (valueSize > 1) {
            pos = (pos >> 1) + dataStart;
        }

        for (int i = 0; i < valueCount; ++i) {
            int value;

            if (valueSize == 4) {
                value = (table[pos++] << 16) | (table[pos] & '\uffff');
            }

            else if (valueSize == 2) {
                value = table[pos];
            }

            else {
                value = table[dataStart + (pos >> 1)];
                // The cast sign-extends, so 1-byte values read back in the range -128 to 127.
                value = (byte) (value >> ((~pos & 1) << 3));
            }

            ++pos;
            out[i + outOffset] = value;
        }
    }

    final public static short[] copyShortQuad(short[] quad) {
        return new short[]{quad[0], quad[1], quad[2], quad[3]};
    }

    final public static void relinkNodes(GameObject from, GameObject to, int steps) {
        if (from == to) {
            return;
        }

        int remaining = steps;
        // Each level moves from forward when steps is zero or below, and to forward when steps is
        // zero or above, until the two meet. Each from passed gets setMarked(false). Each to
        // passed gets setMarked(true) as the recursion unwinds. from must eventually reach to.
        GameObject pending = null;

        if (steps <= 0) {
            from.setMarked(false);
            from = from.getNext();
            ++remaining;

            if (from == to) {
                to.setMarked(true);
            }
        }

        if (steps >= 0) {
            pending = to;
            to = to.getNext();
            --remaining;
        }

        Game.relinkNodes(from, to, remaining);

        if (pending != null) {
            pending.setMarked(true);
        }
    }

    final public static GameObject getWorkNode() {
        if (Game.rootNode.slots[3] == null) {
            Game.rootNode.slots[3] = new GameObject(57);
        }

        return (GameObject) Game.rootNode.slots[3];
    }

    final public static int[] copyIntTriple(int[] triple) {
        return new int[]{triple[0], triple[1], triple[2]};
    }

    // Writes each char as two big-endian bytes; returns the offset after the last one.
    final public static int writeString(String text, byte[] buffer, int offset) {
        int length = text.length();

        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            buffer[offset++] = (byte) (c >>> 8);
            buffer[offset++] = (byte) (c & 255);
        }

        return offset;
    }

    final public static boolean createView(int[] data) {
        GameObject node = new GameObject(data, 58);
        view = null;
        view = node;
        // A newly constructed node is never null, so this returns true whenever construction
        // returns.
        return view != null ? true : false;
    }

    final public static ByteString newByteString(byte value) {
        byte[] bytes = new byte[2];
        bytes[0] = value;
        // A value of 0 gives the empty string.
        bytes[1] = 0;
        return new ByteString(bytes);
    }
}
