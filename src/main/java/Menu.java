/**
 * Nine-slice frame drawn from the frames of frameSet over the whole of its parent. sliceFrames
 * holds nine frame numbers: 0 to 2 the top row, 3 and 5 the sides, 6 to 8 the bottom row, and 4
 * the fill, drawn only when filled is set. shiftSides shifts the side columns by the difference
 * between the corner and side widths.
 */
public class Menu extends Widget
{
	public int[] sliceFrames = new int[9];
	public Level frameSet;
	public boolean shiftSides;
	public boolean filled;

	// corner and edge sizes, then the places and stretches computed from them
	public short topLeftW, topLeftH, topH, topRightW, topRightH, leftW, rightW;
	public short bottomLeftW, bottomLeftH, bottomH, bottomRightW, bottomRightH;
	public short shiftLeft, shiftRight;
	public short topStretch, topRightX, leftStretch, rightX, rightStretch, bottomY, bottomX,
			bottomStretch, bottomMidY, bottomRightX, bottomRightY, fillX, fillW;

	public Menu(FrameReader parent, Level level, int style)
	{
		this(parent, level, style, true);
	}

	/**
	 * Without a level the frames are group 15's value style + 2 (style 2 the outer frame at value
	 * 4, style 3 the inner frame at value 5). The frame takes its parent's size and is drawn first
	 * in it.
	 */
	public Menu(FrameReader parent, Level level, int style, boolean fill)
	{
		if (level == null)
		{
			level = (Level)((GameApp)GameState.display).loadAsset((byte)15, true).getValue(style + 2);
		}
		frameSet = level;
		shiftSides = true;
		filled = fill;
		posX = 0;
		posY = 0;
		width = parent.width;
		height = parent.height;
		setParent(parent);
		// drawn under the parent's other children
		parent.remove(this);
		sibling = parent.firstChild;
		parent.firstChild = this;
		parentNode = parent;
		invalidate();
		for (int i = 0; i < 9; i++)
		{
			sliceFrames[i] = i;
		}
		init();
	}

	public final void release()
	{
		setParent(null);
	}

	public void dispose()
	{
		release();
	}

	public final void reload()
	{
		init();
		invalidate();
	}

	/**
	 * Follows the parent's size, so the frame keeps up with a resized parent.
	 */
	public void tick(int clock, int dt)
	{
		Widget p = parentNode;
		posX = 0;
		posY = 0;
		width = p.width;
		height = p.height;
		init();
	}

	// The size of slot i's frame: the level holds eight shorts per frame, its size at 6 and 7
	private short frameWidth(int i)
	{
		return frameSet.data[(sliceFrames[i] << 3) + 6];
	}

	private short frameHeight(int i)
	{
		return frameSet.data[(sliceFrames[i] << 3) + 7];
	}

	public final void init()
	{
		topLeftW = frameWidth(0);
		topLeftH = frameHeight(0);
		topH = frameHeight(1);
		topRightW = frameWidth(2);
		topRightH = frameHeight(2);
		leftW = frameWidth(3);
		rightW = frameWidth(5);
		bottomLeftW = frameWidth(6);
		bottomLeftH = frameHeight(6);
		bottomH = frameHeight(7);
		bottomRightW = frameWidth(8);
		bottomRightH = frameHeight(8);
		shiftLeft = 0;
		shiftRight = 0;
		if (shiftSides)
		{
			shiftLeft = (short)(topLeftW - leftW);
			shiftRight = (short)(topRightW - rightW);
		}
		short w = width;
		short h = height;
		topStretch = (short)(w - topLeftW - topRightW);
		topRightX = (short)(w - topRightW);
		leftStretch = (short)(h - topLeftH - bottomLeftH);
		rightX = (short)(w - rightW - shiftRight);
		rightStretch = (short)(h - topRightH - bottomRightH);
		bottomY = (short)(h - bottomLeftH);
		bottomX = (short)(bottomLeftW + shiftLeft);
		bottomMidY = (short)(h - bottomH);
		bottomStretch = (short)(w - shiftLeft - bottomLeftW - bottomRightW - shiftRight);
		bottomRightX = (short)(w - bottomRightW - shiftLeft);
		bottomRightY = (short)(h - bottomRightH);
		if (filled)
		{
			fillX = (short)(shiftLeft + leftW);
			fillW = (short)(w - shiftLeft - leftW - rightW - shiftRight);
		}
	}

	public void draw(PaintContext ctx)
	{
		Level l = frameSet;
		l.render(sliceFrames[0], ctx, (short)0, (short)0, topLeftW, topLeftH, false, false);
		l.render(sliceFrames[1], ctx, topLeftW, (short)0, topStretch, topH, true, false);
		l.render(sliceFrames[2], ctx, topRightX, (short)0, topRightW, topRightH, false, false);
		l.render(sliceFrames[3], ctx, shiftLeft, topLeftH, leftW, leftStretch, false, true);
		l.render(sliceFrames[5], ctx, rightX, topRightH, rightW, rightStretch, false, true);
		l.render(sliceFrames[6], ctx, shiftLeft, bottomY, bottomLeftW, bottomLeftH, false, false);
		l.render(sliceFrames[7], ctx, bottomX, bottomMidY, bottomStretch, bottomH, true, false);
		l.render(sliceFrames[8], ctx, bottomRightX, bottomRightY, bottomRightW, bottomRightH, false, false);
		if (filled)
		{
			l.render(sliceFrames[4], ctx, fillX, topLeftH, fillW, rightStretch, true, true);
		}
	}
}
