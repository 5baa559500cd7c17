/**
 * Holds a decimal number as a zero-terminated array of short character codes, with string-like
 * editing and conversion to int. Every constructor goes through assignFrom, which allocates an
 * array exactly one slot longer than the text. append and insert then grow that array through
 * ensureCapacity in blocks of 16. No length is stored: each method rescans chars for the first
 * zero, so that zero must stay in place after every edit, and remove and insert shift it along
 * with the digits.
 */
public final class DecimalString {

    /**
     * The slots before the first zero are the value; slots after it may keep leftovers from
     * earlier edits and are ignored.
     */
    public short[] chars;
    
    public final boolean equals(Object obj) {
            return (obj instanceof DecimalString)
                ? equalsDigits((DecimalString)obj)
                : false;
    }

    public DecimalString() {
            assignFrom(new short[]{0},0,0);
    }

    /**
     * Makes room for w characters plus the terminator. For example, w = 20 needs 21 slots, so a
     * 16-slot array is replaced by one of ((21 >> 4) + 1) << 4 = 32 slots. Only the text through
     * its zero is copied.
     */
    private void ensureCapacity(int w) {
           if (w + 1 > chars.length) {
               short[] old = chars;

               // grow to the next multiple of 16 and copy up to the terminating zero
               chars = new short[(((w + 1) >> 4) + 1) << 4];
               
               for(int j = 0;; j++) {
                chars[j] = old[j];
                    if (chars[j] == 0)
                        break;
               }
               
           }
    }

    private void assignFrom(short[] digits, int idx, int length) {
        if(chars == digits) 
            return;
        chars = null;
        // The array is sized to exactly length + 1, so its last slot is always the terminator
        // written below.
        chars = new short[length + 1];
        
        ArrayUtils.copyUntilZero(chars, digits, 0, idx, length);
        
        chars[chars.length - 1] = 0;
    }

    public DecimalString(String s) {
        this();
        append(MidletUtils.toShortText(s));
    }

    public DecimalString(DecimalString ds) {
        assignFrom(ds.chars, 0, ShortArrays.zeroTerminatedLength(ds.chars));
    }

    public DecimalString(DecimalString ds, int idx, int length)
    {
            assignFrom(ds.chars, idx, length);
    }

    public DecimalString(short[] digits) {
            assignFrom(digits, 0, ShortArrays.zeroTerminatedLength(digits));
    }

    public DecimalString(byte b) {
                short[] digits = new short[16];
                // formatInt fills the 16-slot buffer, and the slots from the returned index to the
                // end of the buffer become the text.
                int idx = MidletUtils.formatInt(digits, b); 
		assignFrom(digits,idx,16 - idx);
    }

    public DecimalString(short n) {
                short[] digits = new short[16];
                int idx = MidletUtils.formatInt(digits, n); 
		assignFrom(digits,idx,16 - idx);
    }
    
    public final DecimalString append(DecimalString ds) {
        assignFrom(ds.chars, 0, ShortArrays.zeroTerminatedLength(ds.chars));
        return this;
    }

    public final DecimalString append(short[] digits) {
            // Appending the array this object already holds leaves the text unchanged rather than
            // doubling it.
            if (chars == digits) { return this; }
            
        int oldLength = ShortArrays.zeroTerminatedLength(chars),
                    addedLength = ShortArrays.zeroTerminatedLength(digits);

        // Growing first keeps the copy below inside the array, because ensureCapacity also counts
        // the terminator slot.
        ensureCapacity(oldLength + addedLength);
        
            // Copies addedLength + 1 slots so the terminating zero of digits is carried over.
            ArrayUtils.copyUntilZero(chars, digits, oldLength, 0, addedLength + 1);
        
        return this;
    }

    public final DecimalString concat(short[] digits) {
        // The result gets its own array, so appending to it leaves this object unchanged.
        DecimalString result = new DecimalString(chars);
        result.append(digits);
        return result;
    }

    public final boolean equalsDigits(DecimalString s) {
            int length = ShortArrays.zeroTerminatedLength(chars);
            // Lengths are compared first, so the digit loop never reads past the other text's
            // terminator.
            if (ShortArrays.zeroTerminatedLength(s.chars) != length)
                    return false;
            short[] digits = s.chars;
            for (int idx = 0; idx < length; idx++)
                    if (chars[idx] != digits[idx])
                            return false;
            return true;
    }

    /**
     * Each character gets a power of ten that starts at 10^length and is divided by ten before
     * every read, so the last character has weight 1 and ends the loop. For "-42" the power runs
     * 100, 10, 1: the minus sign only sets the sign, 4 adds 40 and 2 adds 2, giving -42. Empty
     * text yields 0.
     */
    public final int toInt() {
            int result, sign;
            long power;
            int length = ShortArrays.zeroTerminatedLength(chars);
            int idx;
            if (length == 0)
                    return 0;
            result = sign = 0;
            power = 1L;
            for (idx = 0; idx < length; idx++)
                    power *= 10L;
            idx = 0;
            do {
                    short c = chars[idx++];
                    power /= 10L;
                    if (c == '-')
                            sign = 1;
                    else
                            result += (int) (power * (c - '0'));
            } while (power != 1L);
            if (sign != 0)
                    result = -result;
            return result;
    }

    /**
     * Starting at or past the end yields an empty value. A negative or too-large length is clamped
     * to the rest of the text, so for "12345", substring(1, 10) gives "2345".
     */
    public final DecimalString substring(int idx, int length) {
            int textLength = ShortArrays.zeroTerminatedLength(chars);
            if (idx >= textLength)
                    return new DecimalString();
            int available = textLength - idx;
            if (length < 0 || length > available)
                    length = available;
            return new DecimalString(this, idx, length);
    }
    public DecimalString(int n) 
        {
                short[] digits = new short[16];
                int idx = MidletUtils.formatInt(digits, n); 
		assignFrom(digits,idx,16 - idx);
        }

    /**
     * Shifts each slot from first + length onward left by length and stops once the terminator has
     * moved. For "12345", remove(1, 2) gives "145". No bounds are checked, so first + length must
     * not pass the terminator.
     */
    public final void remove( int first,int length)
    {
           do {
                chars[first] = chars[first + length];
            } while (chars[first++] != 0);
    }

    /**
     * An index past the end is ignored, and an index equal to the length appends. The loop starts
     * at len + 1 so the terminator moves right as well, which is why room for len + 1 characters
     * is ensured first.
     */
    public final void insert(int index, short digit) {
        int len = ShortArrays.zeroTerminatedLength(chars);
        
        if (index <= len) {
                ensureCapacity(len + 1);
            
                for(int i = len + 1;i > index;i--)
                    chars[i] = chars[i - 1];
                    
                chars[index] = digit;
        }
    }

}
