/**
 * Maps character codes to the glyph frames of a font. table[0] is the first code, table[1] the
 * number of codes, then one glyph per code (-1: none). data holds the glyphs' eight shorts each;
 * header[0] is the line height and header[1] the spacing below the last line.
 */
public final class LookupTable extends Resolver
{
	public short[] data;
	public short[] table;
	public byte[] header = new byte[2];

	// Glyph of a code, or 255 for none; codes are compared unsigned.
	public final int glyphOf(byte ch)
	{
		short index = (short)((ch & 0xFF) - (this.table[0] & 0xFF));
		if (index < 0 || index >= (this.table[1] & 0xFF))
			return 255;
		return this.table[2 + index] & 0xFF;
	}

	/**
	 * Width of one character: its advance, or with last and trimLast its ink width; every character
	 * but the first adds its left offset.
	 */
	public final int resolve(Level level, byte ch, boolean first, boolean last, boolean trimLast)
	{
		int width = 0;
		int glyph = glyphOf(ch);
		if (ch != -1 && ch != 10 && glyph != 255)
		{
			glyph <<= 3;
			short[] glyphs = level.data;
			if (!last || !trimLast)
				width = glyphs[glyph + 6];
			else
				width = glyphs[glyph + 2];
			if (!first)
				width += glyphs[glyph + 4];
		}
		return width;
	}
}
