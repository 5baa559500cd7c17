/*
 * Static helpers for nodes, character classes, record storage, app properties and small numeric
 * tasks, many of them using nodes kept in Game.rootNode.slots. insertNode and
 * MiscUtil.resumeFromStack share a list headed by the focus node's slots[5], whose entries link
 * through their own slots[4]. Per-node int data in slots[0] is laid out as triples, which
 * ensureCapacity sizes and the slot accessors index.
 */
import javax.microedition.rms.RecordStore;

public final class GameHelper {

    final public static short[] makeShortPair(short first, short second) {
        short[] pair = new short[2];
        pair[0] = first;
        pair[1] = second;
        return pair;
    }

    final public static void readRgb(GameObject source, short[] rgb) {
        rgb[0] = (short) (source.readUnsignedByte() & 255);
        rgb[1] = (short) (source.readUnsignedByte() & 255);
        rgb[2] = (short) (source.readUnsignedByte() & 255);
    }


    final public static void insertNode(byte mode, GameObject child, int position) {
        GameObject node = Game.getFocusNode();

        // Position -2 makes child the new head of the list, linked to the previous head.
        if (position == -2) {
            child.slots[4] = node.slots[5];
            node.slots[5] = child;
        }

        node.flags[6] = mode;
        Game.getFocusNode().addChild(node);
        GameObject temp = getTempNode();
        temp.kind = 0;
        temp.reset((byte) 0);
        // Attaches to the current head, which is child itself only when position is -2.
        child.attach((GameObject) node.slots[5], -112, position);
    }

    final public static int charClass(byte c) {
        int result;
        int unsigned = c & 255;
        // Zero, space, 9, 29 and byte -83 give 14. Bytes 10 and 13 give 30, and 31 gives 32.
        // Digits 0-9 give 1156. Letters A-Z and a-z, and bytes 192 to 255, give 644. Every other
        // byte gives 2180.
        if (c == 0) {
            result = 14;
        }

        else if (c == 32 || c == 29 || c == -83 || c == 9) {
            result = 14;
        }

        else if (c == 13 || c == 10 || c == 13) {
            result = 30;
        }

        else if (c == 31) {
            result = 32;
        }

        else if (c == 13) {
            result = 30;
        }

        else if (unsigned <= 47) {
            result = 2180;
        }

        else if (unsigned <= 57) {
            result = 1156;
        }

        else if (unsigned <= 64) {
            result = 2180;
        }

        else if (unsigned <= 90) {
            result = 644;
        }

        else if (unsigned <= 96) {
            result = 2180;
        }

        else if (unsigned <= 122) {
            result = 644;
        }

        else if (unsigned <= 191) {
            result = 2180;
        }

        else if (unsigned <= 255) {
            result = 644;
        }

        else {
            result = 2180;
        }

        return result;
    }

    final public static void ensureCapacity(GameObject node, int count) {
        int currentLength = 0;

        if (node.slots[0] == null) {
            currentLength = 0;
        }

        else {
            currentLength = ((int[]) node.slots[0]).length;
        }

        // Three ints per entry, and the size never shrinks: count 5 over an existing 9 ints asks
        // for 15, while count 2 keeps 9.
        int required = count * 3;

        if (currentLength > required) {
            required = currentLength;
        }

        node.resize(required);
        node.dims[1] = required;
    }

    final public static byte[] recordStoreIo(ByteString storeName, byte[] data, int length, boolean write) {
        RecordStore store = null;
        String name = bytesToString(storeName, 0, Game.cStringLength(storeName.bytes));

        // A write replaces the whole store: the store is deleted first (a failure there is
        // ignored), then reopened with creation allowed, and given one record.
        if (write) {

            try {
                RecordStore.deleteRecordStore(name);
            }

            catch (Exception ex) {

            }
        }

        try {
            store = RecordStore.openRecordStore(name, write);

            if (write) {

                if (length == -1) {
                    length = data.length;
                }

                store.addRecord(data, 0, length);
            }

            else {
                // A read opens the store without creating it and takes the ID just below
                // getNextRecordID, the record added most recently.
                data = store.getRecord(store.getNextRecordID() - 1);
            }
        }

        catch (Exception ex) {

            // A failed write returns null; a failed read returns the passed-in data unchanged.
            // Closing is attempted in both cases.
            if (write) {
                data = null;
            }
        }

        try {

            if (store != null) {
                store.closeRecordStore();
            }
        }

        catch (Exception ex) {

        }

        return data;
    }

    final public static GameObject getScratchNode() {
        if (Game.rootNode.slots[7] == null) {
            Game.rootNode.slots[7] = new GameObject(46);
        }

        return (GameObject) Game.rootNode.slots[7];
    }

    final public static ByteString readAppProperty(ByteString key) {
        String name = bytesToString(key, 0, Game.cStringLength(key.bytes));
        String result = "NULL";

        try {
            result = ((GameMidlet) Game.rootNode.slots[0]).getAppProperty(name);
        }

        catch (NullPointerException ex) {

        }

        // A missing midlet in slot 0 and a missing property both yield the text NULL.
        if (result == null) {
            result = "NULL";
        }

        return Game.toByteString(result);
    }

    final public static void setSlotSecond(GameObject node, int index, int value) {
        ((int[]) node.slots[0])[index * 3 + 1] = value;
    }

    final public static int getSlotFirst(GameObject node, int index) {
        // Entry i occupies ints 3i to 3i + 2 of slots[0].
        return ((int[]) node.slots[0])[index * 3 + 0];
    }

    final public static GameObject getTempNode() {
        if (Game.rootNode.slots[5] == null) {
            Game.rootNode.slots[5] = new GameObject(13);
        }

        return (GameObject) Game.rootNode.slots[5];
    }

    final public static String bytesToString(ByteString source, int offset, int length) {
        char[] chars = new char[length];

        for (int i = 0; i < length; i++) {
            // Each byte becomes the char with the same value, 0 to 255, with no charset decoding.
            chars[i] = (char) (source.bytes[offset++] & 255);
        }

        return new String(chars);
    }

    // Writes the decimal digits right-aligned and zero-terminated at index 15; returns the start index.
    final public static int formatInt(byte[] buffer, int value) {
        // Example: -305 puts 0 at index 15, then '5', '0' and '3' at 14 down to 12, and '-' at 11,
        // returning 11. The buffer needs at least 16 bytes.
        boolean negative = false;

        if (value < 0) {
            negative = true;
            value = -value;
        }

        int pos = 15;
        buffer[pos] = 0;

        do {
            buffer[--pos] = (byte) (48 + value % 10);
            value /= 10;
        }

        while (value != 0);

        if (negative) {
            buffer[--pos] = 45;
        }

        return pos;
    }

    final public static boolean inRect(short rectX, short rectY, short width, short height, short pointX, short pointY) {
        // Edges are inclusive: x 10 with width 4 covers 10 to 13. A width or height of zero
        // matches nothing.
        if (rectX <= pointX && pointX <= rectX + width - 1 && rectY <= pointY && pointY <= rectY + height - 1) {
            return true;
        }

        return false;
    }

    final public static short[] copyPair(short[] pair) {
        return new short[]{pair[0], pair[1]};
    }
}
