/*
 * A panel sprite placed on an 8-by-8 grid of cells, with four slots animating back and forth
 * through eight frames. In phases 1 and 2, tryTurn steps the row or column with wraparound and
 * repositions at once. In phase 3 it instead starts a stretch keyframe toward a doubled width or
 * height, and only if the neighbouring cell in that direction exists and its cellAt value is not
 * -1. onInput drives the stretch list and checks the size each tick, returning to idle state 2
 * when the target size is reached.
 */
package unnamed;

public final class Enemy extends Panel
{
	public UpdatableList stretch;
	
	public int originX;
	public int originY;
	public int row;
	public int column;
	public int cellSize;
	public int frameInterval;
	public int frameIndex;
	public boolean forward;
	public int frameTimer;
	public boolean canMove;
	public short[] stretchFrames;
	public int state;
	public int lastDirection;
	public int baseWidth;
	public int wideWidth;
	public int baseHeight;
	public int tallHeight;
	public int shiftX;
	public int shiftY;
	public boolean turning;

	public final void setFrames(int phase)
	{
		ObjectDecoder resources = ((GameApp) GameState.stage).loadResource((byte) 15, true);
		AnimationFrames layout;
		switch (phase)
		{
			case 3:
				frameInterval = 50;
				layout = (AnimationFrames) resources.getValue(2);
			break;

			default:
				frameInterval = 100;
				layout = (AnimationFrames) resources.getValue(1);
			break;
		}
		this.frames = layout;
		invalidate();
	}

	public final void alignSprite()
	{
		// Cell to pixels: originX 10, column 3, cellSize 20 and shiftX 0 give x 70. The container,
		// not this panel, is moved.
		short[] point = GameState.toPoint((short) (originX + (column * cellSize) + shiftX), (short) (originY + (row * cellSize) + shiftY));
		container.setPosition(point[0], point[1]);
	}

	public final void onInput(int ticks, int ms)
	{
		frameTimer += ms;
		if (frameTimer >= frameInterval)
		{
			// Frames run 0 to 7, then 6 down to 0, then 1 upward, so end frames are not repeated;
			// each animated slot adds the index to its own base of 4, 12, 20 or 28.
			if (forward)
			{
				frameIndex++;
				if (frameIndex >= 8)
				{
					frameIndex = 6;
					forward = false;
				}
			}
			else
			{
				frameIndex--;
				if (frameIndex < 0)
				{
					frameIndex = 1;
					forward = true;
				}
			}
			indices[0] = 4 + frameIndex;
			indices[2] = 12 + frameIndex;
			indices[6] = 20 + frameIndex;
			indices[8] = 28 + frameIndex;
			GameState.paintContext.markDirty(getAbsoluteLeft(), getAbsoluteTop(), width, height);
			frameTimer = 0;
		}
		// Outside idle state 2, the stretch list advances the size each tick and the new size is
		// compared with its target.
		if (state != 2)
		{
			stretch.onInput(ticks, ms);
			super.onInput(ticks, ms);
			final short dx = width;
			final short dy = height;
			if (turning)
			{
				// Shifting by the growth keeps the right or bottom edge still: base 22 and width
				// 30 give shiftX -8.
				shiftX = baseWidth - dx;
				shiftY = baseHeight - dy;
				alignSprite();
			}
			if (state == 0)
			{
				// State 0 waits until either doubled dimension is reached, then restores base
				// offsets and goes idle.
				if (dx != wideWidth && dy != tallHeight)
					return;
				shiftX = 0;
				shiftY = 0;
				state = 2;
				stretch.position = 0;
				stretch.active = true;
			}
			else
			{
				// Any other busy state waits for the base size, then switches to the phase 2
				// frames and allows moves again.
				if (dx != baseWidth || dy != baseHeight)
					return;
				shiftX = 0;
				shiftY = 0;
				state = 2;
				stretch.position = 0;
				stretch.active = true;
				setFrames(2);
				canMove = true;
			}
		}
	}
	
	public Enemy(Container parent, AnimationFrames layout, int originX, int originY, int cellSize, int inset)
	{
		super(parent, layout);

		this.originX = originX;
		this.originY = originY;
		this.row = 3;
		this.column = 3;
		this.cellSize = cellSize;
		frameInterval = 100;
		forward = true;
		this.state = 2;
		lastDirection = 0;
		
		// cellSize 20 and inset 4 give base 22 and doubled 42.
		baseWidth = (cellSize - inset + 6);
		wideWidth = ((2*cellSize) - inset + 6);
		baseHeight = (cellSize - inset + 6);
		tallHeight = ((2*cellSize) - inset + 6);

		useOffset = false;
		mirrored = false;

		indices[0] = 4;
		indices[1] = 0;
		indices[2] = 12;
		indices[3] = 3;

		indices[5] = 1;
		indices[6] = 20;
		indices[7] = 2;
		indices[8] = 28;

		ObjectDecoder resources = ((GameApp) GameState.stage).loadResource((byte) 15, true);
		UpdatableList list = (UpdatableList) resources.getValue(51);
		stretch = list;
		list.position = 0;
		list.active = true;
		
		this.stretchFrames = (short[]) resources.getValue(52);
		
		GameState.addKeyframe(0, (short) 0, new int[]{baseWidth, baseHeight}, stretchFrames);
		((GameApp) GameState.stage).attach((Node) this, true);
		computeLayout();
	}
	
	public final void release()
	{
		super.dispose();
		((GameApp) GameState.stage).detach(this, true);
		// The list is left at position 0 and active before the reference is dropped.
		UpdatableList list = this.stretch;
		list.position = 0;
		list.active = true;
		this.stretch = null;
		stretchFrames = null;
	}

	// Keys 13 and -13 move along a row, 15 and -15 along a column
	public final void tryTurn(int phase, int direction)
	{
		// Ignored while canMove is false; phase 3 clears it when a stretch starts.
		if (canMove)
		{
			switch (phase)
			{
				case 1:
				case 2:
				{
					switch (direction)
					{
						case 13:
							// Direction 13 decrements the column and wraps 0 to 7; the other three
							// directions wrap the same way.
							column--;
							if (column == -1)
							{
								column = 7;
							}
						break;
						
						case -13:
							column++;
							if (column == 8)
							{
								column = 0;
							}
						break;
						
						case 15:
							row--;
							if (row == -1)
							{
								row = 7;
							}
						break;
						
						case -15:
							row++;
							if (row == 8)
							{
								row = 0;
							}
						break;
					}
					alignSprite();
					break;
				}
				
				case 3:
				{
					GameState world = ((GameApp) GameState.stage).state;
					// Each direction needs an in-range neighbour whose cellAt is not -1; for
					// example, column 0 with direction 13 does nothing.
					if ((direction != 13 || column != 0 && world.cellAt(row, column - 1) != -1)
						&& (direction != -13 || column != 7 && world.cellAt(row, column + 1) != -1)
						&& (direction != 15 || row != 0 && world.cellAt(row - 1, column) != -1))
					{
						if (direction == -15)
						{
							if (row == 7)
								break;
							if (world.cellAt(row + 1, column) == -1)
								break;
						}
						final int[] size = new int[2];
						turning = false;
						switch (direction)
						{
							// Fall-through: directions 15 and 13 also set turning, so onInput
							// offsets the sprite while it grows up or left.
							case 15:
								turning = true;
							case -15:
								size[0] = baseWidth;
								size[1] = tallHeight;
							break;

							case 13:
								turning = true;
							case -13:
								size[0] = wideWidth;
								size[1] = baseHeight;
							break;
						}
						GameState.addKeyframe(1, (short) 300, size, stretchFrames);
						// The stretch list is stopped here; onInput reactivates it at position 0
						// once the target size is reached.
						stretch.setScale(65536);
						stretch.active = false;
						canMove = false;
						lastDirection = direction;
						state = 0;
					}
				}
			}
		}
	}
}
