/*
 * Static helpers and shared state used across the program: packing keyframe values into short
 * tables, wrapping and clamping key indexes, walking and marking node chains, reading colours,
 * following the transition table, a counting lock shared by the main thread and one other, a
 * linear congruential random generator, record-store persistence, and lookup tables built in the
 * static initializer. Many helpers read a short table whose header sits in entries 0 to 7, with
 * keys from index 8 onward. Here [0] is the key count, [4] the key shift and [6] both the loop
 * value and the wrap flag. Util.app must be set before lock or unlock runs, and each lock must be
 * paired with an unlock on the same thread.
 */
import javax.microedition.rms.RecordStore;

public final class Util {
    public static Channel tmpNodeA;
    public static Channel tmpNodeB;
    public static GameMidlet app;
    public static boolean ready = true;
    public static boolean soundEnabled = true;
    public static Channel rng;
    public static MainCanvas bufferPool;
    public static byte[] transitionTable;
    public static short[] pitchTable;
    /**
     * A shared buffer of 8 ints that Oscillator.apply uses as two groups of four values.
     */
    public static int[] scratch = new int[8];
    public static Object lock = new Object();
    /**
     * The lock's turn holder: 1 for the application's main thread, 0 for any other.
     */
    public static int lockOwner = 1;
    /**
     * This evaluates to 8.
     */
    public static short channels = (short)Math.max(Math.max(Math.max(2, 8), 0), 1);
    /**
     * Index 1 counts holds by the main thread and index 0 counts holds by the other thread.
     */
    public static int[] threadLockCounts = new int[2];
    public static short baseIndex = 1570;
    public static GameMidlet game;

    /**
     * Counts the shorts before the first zero, so the array must contain a zero. For example, {5,
     * 7, 0} gives 2.
     */
    public static int zeroTerminatedLength(short[] array) {
        int n = 0;
        while (array[n] != 0) {
            ++n;
        }
        return n;
    }

    public static void quantizeBlock(int entry, int key, int[] values, short[] table) {
        // shift needed to fit the value into 16 bits
        short shift = 0;
        // The value is halved until it fits in signed 16 bits. For example, 100000 becomes 50000
        // and then 25000, giving a shift of 2.
        for (int v = key; v < -32768 || v >= 32768; v >>= 1) {
            ++shift;
        }
        // All keys and table[6] share the single shift in table[4]. When a new key needs more, the
        // stored keys are shifted down by the difference so they all stay on one scale.
        if (shift > table[4]) {
            for (int j = 0; j < table[0]; ++j) {
                final int slot = 8 + j;
                table[slot] = (short)(table[slot] >> shift - table[4]);
            }
            table[6] = (short)(table[6] >> shift - table[4]);
            table[4] = shift;
        }
        table[8 + entry] = (short)(key >> table[4]);
        for (int j = 0; j < table[1]; ++j) {
            // The shift count is the negation of table[3]. For example, a table[3] of -4 shifts
            // each value right by 4.
            values[j] >>= -table[3];
        }
        final int dataStart = 8 + table[0];
        final short elementSize = table[2];
        // The offset counts elements: entry × element size × values per entry. For 2- and 4-byte
        // elements it is halved into a short index. For example, size 4, 3 values and entry 2 give
        // 24 → 12 + dataStart.
        int index = entry * (elementSize * table[1]);
        if (elementSize > 1) {
            index = (index >> 1) + dataStart;
        }
        for (int j = 0; j < table[1]; ++j) {
            final int value = values[j];
            if (elementSize == 4) {
                table[index++] = (short)(value >> 16);
                table[index] = (short)value;
            }
            else if (elementSize == 2) {
                table[index] = (short)value;
            }
            else {
                // two bytes packed per short
                final int slot = dataStart + (index >> 1);
                // Here index counts bytes. An even byte index writes the high byte of the short
                // and keeps the low one, and an odd index does the reverse. For example, index 5
                // writes the low byte of dataStart + 2.
                table[slot] = (short)(table[slot] & 255 << ((index & 1) << 3) | (value & 0xFF) << ((~index & 1) << 3));
            }
            ++index;
        }
    }

    /**
     * Advances the two nodes with next() until they meet. A count of 0 or less moves the first
     * node and clears its mark. A count of 0 or more moves the second node and sets its mark once
     * the recursion returns. So n = 0 moves both, and n = 2 moves only the second node for two
     * steps before both move together.
     */
    public static void reorderNodes(Channel firstNode, Channel secondNode, int n) {
        if (firstNode == secondNode) {
            return;
        }

        int remaining = n;
        Channel channel = null;
        if (n <= 0) {
            firstNode.setMarked(false);
            firstNode = firstNode.next();
            remaining = n + 1;
            // If the first node lands on the second, the meeting node ends up marked.
            if (firstNode == secondNode) {
                secondNode.setMarked(true);
            }
        }
        if (n >= 0) {
            channel = secondNode;
            secondNode = secondNode.next();
            --remaining;
        }
        reorderNodes(firstNode, secondNode, remaining);
        if (channel != null) {
            channel.setMarked(true);
        }
    }

    /**
     * Each entry spans three ints in fields[1]. Only the first int of the entry is written.
     */
    public static void setValueAt(final Channel channel, final int index, final int value) {
        ((int[])channel.fields[1])[index * 3] = value;
    }

    public static void readRgb(final Channel channel, final short[] rgb) {
        // Each byte is masked so the components fall in 0 to 255 rather than being sign-extended.
        rgb[0] = (short)(channel.readByte() & 0xFF);
        rgb[1] = (short)(channel.readByte() & 0xFF);
        rgb[2] = (short)(channel.readByte() & 0xFF);
    }

    /**
     * Follows transitionTable links from start until it reaches target or -1. A cycle that never
     * reaches target or -1 would loop forever.
     */
    public static boolean inTransitionChain(final byte start, final byte target) {
        byte entry = start;
        while (entry != target && entry != -1) {
            entry = Util.transitionTable[entry];
        }
        return entry == target;
    }

    public static void chainNode(final byte command, final Channel target, final int param) {
        // With a param of -2, the target becomes the new head of the list kept in the buffer's
        // fields[7], with the old head linked through target.fields[5].
        final Channel currentBuffer = GameUtils.getCurrentBuffer();
        if (param == -2) {
            // push the target onto the buffer's linked list
            target.fields[5] = (Channel)currentBuffer.fields[7];
            currentBuffer.fields[7] = target;
        }
        // The command byte is stored and committed before dispatch, so the target sees the
        // committed buffer and its current list head.
        currentBuffer.setByte(6, command);
        GameUtils.getCurrentBuffer().commit(currentBuffer);
        final Channel smallBuffer = MidletUtils.getSmallBuffer();
        // The small buffer is rewound and its type set to 0 before dispatch.
        smallBuffer.offset = 0;
        smallBuffer.setType((byte)0);
        target.dispatch((Channel)currentBuffer.fields[7], -110, param);
    }

    public static synchronized void unlock() {
        // Uses the same thread index as lock. Unlocking does not wait, and once this side's count
        // reaches 0 the other side's wait loop can exit.
        final int self = Thread.currentThread() == Util.app.mainThread ? 1 : 0;
        --threadLockCounts[self];
    }

    public static short[] makeTriple(final int a, final int b, final int c) {
        // Each value is cut to 16 bits. For example, 70000 becomes 4464.
        return new short[] { (short)a, (short)b, (short)c };
    }

    public static void resizeArray(final Channel channel, final int n) {
        int length;
        if (channel.fields[1] == null) {
            length = 0;
        }
        else {
            length = ((int[])channel.fields[1]).length;
        }
        int capacity;
        // Three ints are reserved per entry, matching setValueAt, and the capacity never shrinks.
        // For example, a length of 30 with n = 5 (15) stays at 30.
        if (length > (capacity = n * 3)) {
            capacity = length;
        }
        channel.ensureCapacity(capacity);
        channel.setInt(1, capacity);
    }

    public static short randomRange(final short min, final short max) {
        if (max == min) {
            return min;
        }
        // linear congruential generator, state kept in the rng channel
        final int seed = Util.rng.getInt(0) * 214013 + 2531011;
        Util.rng.setInt(0, seed);
        // The range is inclusive of both ends. max < min gives a zero or negative modulus, and
        // max == min is handled above.
        return (short)(min + (seed >> 16 & 0x7FFF) % (max - min + 1));
    }

    // two-party lock between the application thread and any other thread; the counts and the turn
    // are read and written under the class's monitor, which the wait gives up while it polls
    public static synchronized void lock() {
        final Thread currentThread = Thread.currentThread();
        final int self = (currentThread == Util.app.mainThread) ? 1 : 0;
        // A thread that already holds the lock only increments its count, so nested calls don't
        // wait on themselves.
        if (Util.threadLockCounts[self] <= 0) {
            final int other = (currentThread == Util.app.mainThread) ? 0 : 1;
            Util.threadLockCounts[self] = 1;
            // The thread hands the turn to the other side, then waits while that side holds a
            // count and still has the turn. The turn comes back only when the other side enters
            // lock and hands it over.
            lockOwner = other;
            while (Util.threadLockCounts[other] > 0 && lockOwner != self) {
                try {
                    // wait releases the class monitor, so the other thread can run unlock or lock
                    // during each 10 ms poll. An interrupt only restarts the check.
                    Util.class.wait(10L);
                }
                catch (InterruptedException ex) {
                }
            }
            return;
        }
        ++Util.threadLockCounts[self];
    }

    public static byte[] accessRecordStore(final DecimalString name, byte[] data, final int count, final boolean write) {
        final String storeName = GameUtils.readChars(name, 0, zeroTerminatedLength(name.digits));
        RecordStore store = null;
        if (write) {
            try {
                // Deleting first makes a write replace the whole store with one record. A failed
                // delete, for example when there is no store, is ignored.
                RecordStore.deleteRecordStore(storeName);
            }
            catch (Exception ex) {}
        }
        try {
            // The store is created only when writing. Reading a missing store fails and returns
            // the data argument unchanged.
            store = RecordStore.openRecordStore(storeName, write);
            if (write) {
                int length = count;
                if (count == -1) {
                    length = data.length;
                }
                // count == -1 means the whole array is written.
                store.addRecord(data, 0, length);
            }
            else {
                // This reads the record with the highest id issued so far, which is the one added
                // by the latest write.
                data = store.getRecord(store.getNextRecordID() - 1);
            }
        }
        catch (Exception ex2) {
            // A failed write returns null, while a failed read returns whatever data was passed
            // in.
            if (write) {
                data = null;
            }
        }
        try {
            if (store != null) {
                // The store is closed whenever it was opened, and errors on closing are ignored.
                store.closeRecordStore();
            }
        }
        catch (Exception ex3) {}
        return data;
    }

    public static short getCell(final int row, final int column, final short[] table) {
        // Rows are 8 cells wide. For example, row 2, column 3 reads entry 19.
        return table[(row << 3) + column];
    }

    public static int clampIndex(int index, final short[] array) {
        final short count = array[0];
        if (index < 0) {
            // With a nonzero array[6], indexes wrap around. With a count of 5, -1 becomes 4 and 5
            // becomes 0. Without it they clamp, to 0 and 4.
            index = ((array[6] != 0) ? (count - 1) : 0);
        }
        else if (index >= count) {
            index = ((array[6] != 0) ? 0 : (count - 1));
        }
        return index;
    }

    public static DecimalString loadDataFile(final byte fileId) {
        // An unknown fileId leaves the name empty.
        final DecimalString decimalString = new DecimalString(new DecimalString());
        switch (fileId) {
            case 0: {
                decimalString.append(MidletUtils.toShortText("app.bin").digits);
                break;
            }
            case 1: {
                decimalString.append(MidletUtils.toShortText("n.bin").digits);
                break;
            }
            case 2: {
                decimalString.append(MidletUtils.toShortText("t.bin").digits);
                break;
            }
        }
        return decimalString;
    }

    public static short deltaScaled(final byte mode, final short a, final short b) {
        int result = 0;
        if (mode != 0) {
            // A mode of 1 halves the difference, and any other nonzero mode uses it whole. A mode
            // of 0 gives zero.
            result = (short)(a - b);
            if (mode == 1) {
                // The arithmetic shift rounds toward negative infinity. For example, a difference
                // of -5 gives -3.
                result >>= 1;
            }
        }
        return (short)result;
    }

    public static int applyFlags(final int flags, final boolean b, final boolean b2) {
        int bits = 0;
        if (b) {
            bits = 524288;
        }
        if (b2) {
            bits |= 0x100000;
        }
        // Bits 0x80000 and 0x100000 are first cleared and then set from b and b2, and all other
        // bits are kept. For example, 0x180001 with b true and b2 false gives 0x80001.
        return flags & ~0x180000 | bits;
    }

    static {
        // sine of 0..90 degrees, scaled by 1024
        int[] sineTable = new int[] { 0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024 };
        // Each entry is the next index followed by inTransitionChain, and -1 ends a chain.
        transitionTable = new byte[] { 73, -1, -1, -1, 42, 49, 82, -1, -1, -1, -1, -1, 82, -1, -1, -1, 8, 31, -1, -1, -1, 82, -1, 73, 70, 42, -1, 82, -1, -1, 73, -1, -1, -1, -1, -1, -1, -1, 2, 73, -1, -1, -1, 0, 42, 42, 62, 58, -1, -1, -1, -1, -1, -1, -1, -1, 6, 5, 60, -1, 45, -1, -1, 73, -1, -1, -1, -1, -1, -1, 82, 60, -1, 27, -1, 0, -1, -1, -1, 44, -1, 0, 45, 73, -1, -1, 62, 73, -1, -1 };
        pitchTable = new short[] { -382, -380, -378, -376, -374, -370, -368, -364, -362, -358, -354, -350, -346, -342, -340, -338, -336, -334, -330, -326, -322, -318, -314, -310, -306, 1595, 1596, 1597, 1598, 1599, 1600, -302, -298, -294, -290, -286, -282, -278, -274, -272, -270 };
    }
}
