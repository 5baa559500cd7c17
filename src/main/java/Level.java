/**
 * Frames cut from one image: data holds eight shorts per frame, the source x, y, width and height,
 * the drawing offset x and y, and the frame's width and height (for a font glyph: its advance and
 * line height).
 */
public final class Level extends Renderer
{
	public BaseSprite sprite;
	public short[] data;

	/**
	 * Draws the frame at x, y. With either flag set the frame repeats across the width-by-height box
	 * at x, y, a frame's width and height apart, cut to the box.
	 */
	public final void render(int frame, PaintContext context, short x, short y, short width, short height, boolean tileH, boolean tileV)
	{
		int base = frame << 3;
		short[] d = this.data;
		short drawX = (short)(x + d[base + 4]);
		short drawY = (short)(y + d[base + 5]);
		if (!tileH && !tileV)
			context.drawSprite(this.sprite, drawX, drawY, d[base], d[base + 1], d[base + 2], d[base + 3]);
		else
			context.drawTiled(this.sprite, d[base + 6], d[base + 7], (short)(drawX - x), (short)(drawY - y), d[base], d[base + 1], d[base + 2], d[base + 3], x, y, width, height);
	}
}
