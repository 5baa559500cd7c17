package unnamed;

/**
 * A zero-terminated byte string. The array may be longer than the text; the first zero ends it.
 */
public final class ByteBuffer
{
	public byte[] data;

	public ByteBuffer()
	{
		this.data = new byte[1];
	}

	public ByteBuffer(byte[] source)
	{
		this.data = new byte[1];
		append(source, 0, GameState.textLength(source));
	}

	public ByteBuffer(ByteBuffer source)
	{
		this.data = new byte[1];
		append(source.data, 0, GameState.textLength(source.data));
	}

	public ByteBuffer(ByteBuffer source, int start, int count)
	{
		this.data = new byte[1];
		append(source.data, start, count);
	}

	// The number as decimal digits, with a leading '-' when negative
	public ByteBuffer(int value)
	{
		byte[] digits = new byte[16];
		int start = GameState.packDigits(digits, value);
		this.data = new byte[1];
		append(digits, start, 15 - start);
	}

	// Grows the array so it holds length bytes and the terminator, keeping the text
	private void ensureCapacity(int length)
	{
		if (length + 1 > this.data.length)
		{
			byte[] old = this.data;
			this.data = new byte[(length + 16) & ~15];
			System.arraycopy(old, 0, this.data, 0, old.length);
		}
	}

	// Adds count bytes of source from start to the end of the text
	public final void append(byte[] source, int start, int count)
	{
		int length = GameState.textLength(this.data);
		ensureCapacity(length + count);
		System.arraycopy(source, start, this.data, length, count);
		this.data[length + count] = 0;
	}

	public final void append(ByteBuffer other)
	{
		append(other.data, 0, GameState.textLength(other.data));
	}

	// A new buffer holding this text followed by the other; this one is left unchanged
	public final ByteBuffer concat(ByteBuffer other)
	{
		ByteBuffer result = new ByteBuffer(this);
		result.append(other);
		return result;
	}

	// Replaces the text with a copy of the other's
	public final void copyFrom(ByteBuffer other)
	{
		byte[] source = other.data;
		this.data = new byte[1];
		append(source, 0, GameState.textLength(source));
	}

	// Only the text up to each terminator is compared
	public final boolean contentEquals(ByteBuffer other)
	{
		int length = GameState.textLength(this.data);
		if (GameState.textLength(other.data) != length)
			return false;
		for (int i = 0; i < length; i++)
		{
			if (this.data[i] != other.data[i])
				return false;
		}
		return true;
	}

	// Removes the byte at index; the tail moves left with its terminator
	public final void deleteAt(int index)
	{
		do
		{
			this.data[index] = this.data[index + 1];
		}
		while (this.data[index++] != 0);
	}

	// Puts ch before the byte at index; an index past the end changes nothing
	public final void insertAt(int index, byte ch)
	{
		int length = GameState.textLength(this.data);
		if (index > length)
			return;
		ensureCapacity(length + 1);
		for (int i = length + 1; i > index; --i)
			this.data[i] = this.data[i - 1];
		this.data[index] = ch;
	}
}
