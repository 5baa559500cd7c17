package unnamed;

/**
 * A bitmap font: the layout maps character codes to frames of the strip that holds the glyphs.
 */
public final class GlyphRun
{
	public TextLayout layout;
	public AnimationFrames frames;
	// Spacing below the last line, left out of a wrapped text's height
	public byte variant;

	// Distance from one line to the next
	public final short height()
	{
		return this.layout.glyphMap[0];
	}

	// Width of the whole text, its last character measured without trailing space
	public final int measureText(ByteBuffer text)
	{
		return measureText(text, 0, GameState.textLength(text.data), true);
	}

	public final int measureText(ByteBuffer text, int start, int count, boolean trimLast)
	{
		return this.layout.measureText(this.frames, text, start, count, trimLast);
	}

	public final void drawText(PaintContext context, ByteBuffer text, short x, short y, int start, int count)
	{
		this.layout.drawText(this.frames, context, text, x, y, start, count);
	}
}
