/*
 * Measures and draws single-line text with a bitmap font. glyphMap turns a byte into a glyph
 * index: entry 1 holds the first code, entry 2 the count, and the table starts at entry 3. Each
 * glyph has eight shorts in the frames' frameData, and entries 4 and 6 set the spacing. drawText
 * and measureChar apply the same rule: the first glyph adds no entry 4, and each later glyph adds
 * entry 6 plus entry 4.
 */
package unnamed;

public final class TextLayout
{
	public short[] glyphMap;
	public short[] widths;

	public TextLayout()
	{
		this.glyphMap = ((short[])null);
	}

	private int mapChar(byte ch)
	{
		// Bytes are read unsigned. With first code 32 and count 95, byte 65 gives index 33, which
		// reads glyphMap[36]. Anything outside the range returns 255, meaning no glyph.
		short index = (short)((ch & 0xFF) - (this.glyphMap[1] & 0xFF));
		if ((index < 0) || (index >= (this.glyphMap[2] & 0xFF)))
			return 255;
		return this.glyphMap[(3 + index)] & 0xFF;
	}

	public final int measureChar(AnimationFrames frames, byte ch, boolean first, boolean last, boolean trimLast)
	{
		int width = 0;
		short[] glyphData = frames.frameData;
		int mapped = mapChar(ch);
		if ((ch != -1) && (ch != 10) && (mapped != 255)) {
			// Each glyph occupies 8 entries in the frame data.
			mapped = mapped << 3;
			// trimLast swaps in entry 2 instead of entry 6 for the last character's width.
			if ((!last) || (!trimLast))
				width = glyphData[(mapped + 6)];
			else
				width = glyphData[(mapped + 2)];
			if (!first)
				width += glyphData[(mapped + 4)];
		}
		return width;
	}

	public final int measureText(AnimationFrames frames, ByteBuffer text, int start, int count, boolean trimLast)
	{
		int width = 0;
		int i = start;
		int length = count;
		// A negative count measures from start to the end of the text.
		if (length < 0)
			length = GameState.textLength(text.data) - start;
		if (length > 0) {
			boolean first = true;
			byte lastChar;
			// Skip trailing characters that have no glyph.
			do {
				lastChar = text.data[(start + length - 1)];
			} while (((lastChar == -1) || (lastChar == 10) || (mapChar(lastChar) == 255)) && --length > 0);

			boolean last;
			// Characters inside the text that have no glyph still count toward length but add 0
			// width.
			while (length > 0) {
				if (length <= 1)
					last = true;
				else
					last = false;
				width += measureChar(frames, text.data[(i++)], first, last, trimLast);
				first = false;
				length--;
			}
		}
		return width;
	}

	public final void drawText(AnimationFrames frames, PaintContext context, ByteBuffer text, short x0, short y, int start, int count)
	{
		if (count == 0) {
			return;
		}

		if (count < 0) {
			count = GameState.textLength(text.data) - start;
		}

		boolean first = true;
		int i = 0;
		do {
			i = start++;
			byte ch = text.data[i];
			// Line breaks (10 and 13) and unmapped bytes draw nothing and do not move x0, but they
			// still use up count.
			if ((ch != 10) && (ch != 13)) {
				i = mapChar(ch);
				if (i != 255)
				{
					short x = x0;
					short[] rect = frames.frameData;
					int j = i << 3;
					if (first)
						x = (short)(x0 - rect[(j + 4)]);
					frames.render(i, context, x, y, rect[(j + 6)], rect[(j + 7)], false, false);
					x0 = (short)(x + rect[(j + 6)] + rect[(j + 4)]);
					first = false;
				}
			}
			count--;
		} while (count > 0);
	}
}
