/**
 * Holds a zero-terminated byte string in a growable array and provides building, comparing,
 * searching, editing and decimal parsing. Every constructor and assignFrom go through setBytes,
 * which allocates exactly length plus one bytes. append and insertByte then grow the array through
 * ensureCapacity. Lengths are found by scanning for the first zero, so each method depends on that
 * terminator rather than on the array length.
 */
public final class ByteString {

    // Grows the buffer to a multiple of 16 and copies the zero-terminated content.
    final private void ensureCapacity(int length) {
        // Example: content length 20 needs 21 bytes, so the new size is (1 + 21 / 16) * 16 = 32.
        // The copy loop copies the terminator before it stops.
        if (length + 1 > this.bytes.length) {
            byte[] old = this.bytes;
            this.bytes = new byte[1 + (length + 1 >> 4) << 4];
            byte[] grown = this.bytes;

            for (int i = 0; (grown[i] = old[i]) != 0; ++i) {
            }
        }
    }

    public byte[] bytes;

    final public boolean equals(Object other) {
        if (other instanceof ByteString) {
            return this.contentEquals((ByteString) other);
        }

        return false;
    }

    public ByteString(int value) {
        byte[] bytes = new byte[16];
        int start = ByteHelper.formatInt(bytes, value);
        this.setBytes(bytes, start, bytes.length - start);
    }

    public ByteString(byte[] source) {
        this.setBytes(source, 0, GameState.lengthOf(source));
    }

    public ByteString(short value) {
        int start;
        byte[] bytes = new byte[16];
        start = ByteHelper.formatInt(bytes, (int) value);
        this.setBytes(bytes, start, bytes.length - start);
    }

    public ByteString(ByteString source) {
        this.setBytes(source.bytes, 0, GameState.lengthOf(source.bytes));
    }

    public ByteString(ByteString source, int offset, int length) {
        this.setBytes(source.bytes, offset, length);
    }

    public ByteString(byte value) {
        byte[] bytes = new byte[16];
        int start = ByteHelper.formatInt(bytes, (int) value);
        this.setBytes(bytes, start, bytes.length - start);
    }

    public ByteString() {
        this.setBytes(new byte[1], 0, 0);
    }

    final public int toInt() {
        int length = GameState.lengthOf(this.bytes);

        if (length == 0) {
            return 0;
        }

        long scale = 1;

        // Sets scale to 10 to the power of the length, with one factor per byte, a leading minus
        // sign included.
        for (int i = 0; i < length; scale *= 10, ++i) {
        }

        int result = 0;
        int pos = 0;
        int negative = 0;

        // scale is divided before each byte is used. For "-42" it goes 100, 10, 1: the minus takes
        // the 100 slot, then 4 * 10 and 2 * 1 give 42, which is negated to -42.
        do {
            byte c = this.bytes[pos++];
            scale /= 10;

            if (c == 45) {
                negative = 1;
            }

            else {
                result += scale * (c - 48);
            }
        }

        while (scale != 1);

        if (negative != 0) {
            result = -result;
        }

        return result;
    }

    final public ByteString assignFrom(ByteString source) {
        this.setBytes(source.bytes, 0, GameState.lengthOf(source.bytes));
        return this;
    }

    final public boolean contentEquals(ByteString other) {
        int length = GameState.lengthOf(this.bytes);
        int otherLength = GameState.lengthOf(other.bytes);

        if (otherLength != length) {
            return false;
        }

        byte[] otherBytes = other.bytes;

        for (int i = 0; i < length; i++) {

            if (this.bytes[i] != otherBytes[i]) {
                return false;
            }
        }

        return true;
    }

    final public ByteString append(byte[] suffix) {
        // Appending the string's own buffer returns it unchanged. withAppended does not hit this
        // case, because its copy owns a new array.
        if (this.bytes == suffix) {
            return this;
        }

        int length = GameState.lengthOf(this.bytes);
        int suffixLength = GameState.lengthOf(suffix);
        this.ensureCapacity(length + suffixLength);
        // The limit of suffixLength + 1 lets the suffix's terminator land after the existing
        // content.
        GameState.copyUntilZero(this.bytes, suffix, length, 0, suffixLength + 1);
        return this;
    }

    final public ByteString withAppended(byte[] suffix) {
        ByteString result = new ByteString(this.bytes);
        result.append(suffix);
        return result;
    }

    final public ByteString substring(int start, int count) {
        int remaining = GameState.lengthOf(this.bytes);

        if (start >= remaining) {
            return new ByteString();
        }

        remaining -= start;

        // A negative count, or one past the end, takes the rest of the string: for "hello",
        // substring(1, -1) gives "ello".
        if (count < 0 || count > remaining) {
            count = remaining;
        }

        return new ByteString(this, start, count);
    }

    final public void removeChars(int index, int count) {
        // Shifts the tail left by count bytes, terminator included, so index + count must not pass
        // the terminator. Example: "abcde" with index 1 and count 2 becomes "ade".
        do {
            this.bytes[index] = this.bytes[index + count];
        }

        while (this.bytes[index++] != 0);
    }

    // Index of the first byte equal to value at or after start, or -1 before the terminator.
    final public int indexOf(byte value, int start) {
        for (int i = start; this.bytes[i] != 0; i++) {

            if (this.bytes[i] == value) {
                return i;
            }
        }

        return -1;
    }

    final public void insertByte(int index, byte value) {
        int length = GameState.lengthOf(this.bytes);

        if (index > length) {
            return;
        }

        this.ensureCapacity(length + 1);

        // Starting at length + 1 moves the terminator too. Inserting 'b' at 1 into "ac" gives
        // "abc".
        for (int i = length + 1; i > index; --i) {
            this.bytes[i] = this.bytes[i - 1];
        }

        this.bytes[index] = value;
    }

    final public void setBytes(byte[] source, int offset, int length) {
        // Passing the current buffer leaves the content as it is, so assignFrom with itself
        // changes nothing.
        if (this.bytes == source) {
            return;
        }

        this.bytes = null;
        this.bytes = new byte[length + 1];
        GameState.copyUntilZero(this.bytes, source, 0, offset, length);
        // Setting the last byte here means every buffer ends in a zero, whatever the copy wrote.
        this.bytes[this.bytes.length - 1] = 0;
    }
}
