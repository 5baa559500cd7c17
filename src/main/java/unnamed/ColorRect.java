/*
 * A widget that fills its rectangle with one solid colour. paint clips the rectangle to the paint
 * context and fills it. load reads the colour after the common widget fields. Property 8 exchanges
 * the colour with a menu's fixed-point values.
 */
package unnamed;

public final class ColorRect extends Widget
{
	/**
	 * Colour channels, each 0 to 255 when set through property 8.
	 */
	public short blue;
	public short green;
	public short red;

	public final void paint(PaintContext paintContext)
	{
		short width = this.width;
		short height = this.height;
		short dx = this.left;
		short dy = this.top;
		((LineRenderer) paintContext).graphics.setColor(red, green, blue);
		// Shift from widget coordinates to screen coordinates; for example, left 10 with offsetX 5
		// gives 15.
		dx += paintContext.offsetX;
		dy += paintContext.offsetY;
		int clipLeft     = paintContext.clipX;
		int clipTop      = paintContext.clipY;
		int clipRight    = clipLeft + paintContext.clipWidth;
		int clipBottom   = clipTop + paintContext.clipHeight;
		int rectRight   = dx + width;
		int rectBottom  = dy + height;
		int rectLeft   = dx;
		int rectTop    = dy;
		// Intersect with the clip rectangle: with dx 15, width 50, clipX 20 and clipWidth 30, the
		// fill spans 20 to 50, giving width 30.
		if (paintContext.clipX > dx)
		{
			rectLeft = paintContext.clipX;
		}
		if (paintContext.clipY > dy)
		{
			rectTop = paintContext.clipY;
		}
		if (clipRight < rectRight)
		{
			rectRight = clipRight;
		}
		if (clipBottom < rectBottom)
		{
			rectBottom = clipBottom;
		}
		dx = (short) rectLeft;
		dy = (short) rectTop;
		width = (short) (rectRight - rectLeft);
		height = (short) (rectBottom - rectTop);
		((LineRenderer) paintContext).graphics.setClip(dx, dy, width, height);
		((LineRenderer) paintContext).graphics.fillRect(dx, dy, width, height);
	}

	public final void load(ObjectDecoder decoder)
	{
		super.load(decoder);
		// A boolean precedes the colour; it is read and discarded so the following shorts line up.
		decoder.readBoolean();
		red = decoder.readShort();
		green = decoder.readShort();
		blue = decoder.readShort();
	}

	public final void accessProperty(int index, boolean write, Menu menu)
	{
		switch (index)
		{
			case 8:
				if (write)
				{
					int[] values = menu.values;
					// Each channel is bits 8 to 15 of the value, plus the delta in values[4..6]
					// when mode is nonzero; 200 stored as 51200 reads back as 200, and 256 wraps
					// to 0.
					short r = (short) (menu.mode != 0? ((byte) ((values[0] + values[4]) << 8 >> 16) & 255) : ((byte) ((values[0]) << 8 >> 16) & 255));
					values = menu.values;
					short g = (short) (menu.mode != 0? ((byte) ((values[1] + values[5]) << 8 >> 16) & 255) : ((byte) ((values[1]) << 8 >> 16) & 255));
					values = menu.values;
					short b = (short) (menu.mode != 0? ((byte) ((values[2] + values[6]) << 8 >> 16) & 255) : ((byte) ((values[2]) << 8 >> 16) & 255));
					// Invalidate only when a channel actually changes, so an unchanged write
					// causes no repaint.
					if (r != red || g != green || b != blue)
					{
						red = r;
						green = g;
						blue = b;
						invalidate();
					}
				}
				else
				{
					short[] color = GameState.makeColor(red, green, blue);
					int[] scratch = menu.values;
					scratch[4] = color[0] << 8;
					scratch[5] = color[1] << 8;
					scratch[6] = color[2] << 8;
				}
				break;
				
			default:
				super.accessProperty(index, write, menu);
		}
	}
}
