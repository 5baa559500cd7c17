package unnamed;

public final class ColorRect extends Widget
{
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
		dx += paintContext.offsetX;
		dy += paintContext.offsetY;
		int clipLeft     = paintContext.clipX;
		int clipTop      = paintContext.clipY;
		int clipRight    = clipLeft + paintContext.clipWidth;
		int clipBottom   = clipTop + paintContext.clipHeight;
		int clipRight_   = dx + width;
		int clipBottom_  = dy + height;
		int clipLeft_   = dx;
		int clipTop_    = dy;
		if (paintContext.clipX > dx)
		{
			clipLeft_ = paintContext.clipX;
		}
		if (paintContext.clipY > dy)
		{
			clipTop_ = paintContext.clipY;
		}
		if (clipRight < clipRight_)
		{
			clipRight_ = clipRight;
		}
		if (clipBottom < clipBottom_)
		{
			clipBottom_ = clipBottom;
		}
		dx = (short) clipLeft_;
		dy = (short) clipTop_;
		width = (short) (clipRight_ - clipLeft_);
		height = (short) (clipBottom_ - clipTop_);
		((LineRenderer) paintContext).graphics.setClip(dx, dy, width, height);
		((LineRenderer) paintContext).graphics.fillRect(dx, dy, width, height);
	}

	public final void load(ObjectDecoder inp)
	{
		super.load(inp);
		inp.readBoolean();
		red = inp.readShort();
		green = inp.readShort();
		blue = inp.readShort();
	}

	public final void accessProperty(int index, boolean write, Menu menu)
	{
		switch (index)
		{
			case 8:
				if (write)
				{
					int[] values = menu.values;
					short r = (short) (menu.mode != 0? ((byte) ((values[0] + values[4]) << 8 >> 16) & 255) : ((byte) ((values[0]) << 8 >> 16) & 255));
					values = menu.values;
					short g = (short) (menu.mode != 0? ((byte) ((values[1] + values[5]) << 8 >> 16) & 255) : ((byte) ((values[1]) << 8 >> 16) & 255));
					values = menu.values;
					short b = (short) (menu.mode != 0? ((byte) ((values[2] + values[6]) << 8 >> 16) & 255) : ((byte) ((values[2]) << 8 >> 16) & 255));
					if (r != red || g != green || b != blue)
					{
						red = (short) r;
						green = (short) g;
						blue = (short) b;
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
