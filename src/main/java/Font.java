/**
 * A bitmap font: the resolver maps character codes to the frames of level, which holds the glyphs.
 * Text is a zero-terminated ByteString.
 */
public final class Font
{
	public Resolver resolver;
	public Level level;

	// Distance from one line to the next
	public final short height()
	{
		return ((LookupTable)this.resolver).header[0];
	}

	// Spacing below the last line, left out of a wrapped text's height
	public final short spacing()
	{
		return ((LookupTable)this.resolver).header[1];
	}

	public final int charWidth(byte ch, boolean first, boolean last)
	{
		return this.resolver.resolve(this.level, ch, first, last, true);
	}

	/**
	 * Width of count characters from start (negative: to the end); trailing characters with no
	 * glyph are skipped, and with trimLast the last one counts its ink width only.
	 */
	public final int stringWidth(ByteString text, int start, int count, boolean trimLast)
	{
		int width = 0;
		int i = start;
		int length = count;
		if (length < 0)
			length = GameState.lengthOf(text.bytes) - start;
		if (length > 0)
		{
			byte lastChar;
			do
			{
				lastChar = text.bytes[start + length - 1];
			}
			while ((lastChar == -1 || lastChar == 10 || ((LookupTable)this.resolver).glyphOf(lastChar) == 255) && --length > 0);

			boolean first = true;
			while (length > 0)
			{
				width += this.resolver.resolve(this.level, text.bytes[i++], first, length <= 1, trimLast);
				first = false;
				length--;
			}
		}
		return width;
	}

	/**
	 * Draws count characters from start (negative: to the end) from x, y; line breaks draw nothing.
	 * The first glyph is pulled left by its offset.
	 */
	public final void drawString(PaintContext context, ByteString text, short x, short y, int start, int count)
	{
		if (count == 0)
			return;
		if (count < 0)
			count = GameState.lengthOf(text.bytes) - start;
		LookupTable lookup = (LookupTable)this.resolver;
		short[] glyphs = this.level.data;
		boolean first = true;
		do
		{
			byte ch = text.bytes[start++];
			int glyph;
			if (ch != 10 && ch != 13 && (glyph = lookup.glyphOf(ch)) != 255)
			{
				int j = glyph << 3;
				short gx = first ? (short)(x - glyphs[j + 4]) : x;
				this.level.render(glyph, context, gx, y, glyphs[j + 6], glyphs[j + 7], false, false);
				x = (short)(gx + glyphs[j + 6] + glyphs[j + 4]);
				first = false;
			}
			count--;
		}
		while (count != 0);
	}
}
