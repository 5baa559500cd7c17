/**
 * Blinking cursor on an 8x8 grid. In phases 1 and 2, move steps row or col with wraparound, and
 * updatePosition places the node at the origin plus the cell index times cellSize plus the offset.
 * In phase 3, it requires the target neighbour to be on the board with cellAt not -1, then starts
 * the timeline toward the end or home point, clears ready and sets state 0. tick ping-pongs frame
 * through 0–7 every frameDelay ms. Outside state 2 it advances the timeline until the width or
 * height reaches the end or home point, then returns to state 2; reaching home also restores mode
 * 2 and ready.
 */
public final class Piece extends Menu
{

	public int cellSize;

	public int row;

	public int col;

	public int originX;

	public int originY;

	public int offsetX;

	public int offsetY;

	public boolean animUp;

	public int pendingDir;

	public int frame;

	public int frameTimer;

	public int frameDelay;

	public ScoreTable timeline;

	public short[] path;

	public int homeX;

	public int homeY;

	public int endX;

	public int endY;

	public boolean backward;

	public int state;

	public boolean ready;

	public final void dispose()
	{
		super.release();

		((GameApp)GameState.display).removeObserver(this, true);

		timeline.position = 0;
		timeline.stopped = true;
		timeline = null;

		path = null;
	}

	public Piece(FrameReader parent, Level level, int x, int y, int cellSize, int margin)
	{
		super(parent, level, 5);

		this.originX = x;
		this.originY = y;
		this.row = 3;
		this.col = 3;
		this.cellSize = cellSize;
		this.frameDelay = 100;
		this.animUp = true;
		this.state = 2;
		this.pendingDir = 0;

		this.homeX = cellSize - margin + 8;
		this.endX = 2 * cellSize - margin + 8;
		this.homeY = cellSize - margin + 8;
		this.endY = 2 * cellSize - margin + 8;

		this.shiftSides = false;
		this.filled = false;

		this.sliceFrames[0] = 4;
		this.sliceFrames[1] = 0;
		this.sliceFrames[2] = 12;
		this.sliceFrames[3] = 3;
		this.sliceFrames[5] = 1;
		this.sliceFrames[6] = 20;
		this.sliceFrames[7] = 2;
		this.sliceFrames[8] = 28;

		ObjectReader resources = ((GameApp)GameState.display).loadAsset((byte)15, true);
		timeline = (ScoreTable)resources.getValue(45);
		timeline.position = 0;
		timeline.stopped = true;

		path = (short[])resources.getValue(46);
		GameState.setEntry(0, (short)0, new int[] { homeX, homeY }, path);

		((GameApp)GameState.display).addObserver(this, true);

		init();
	}

	public final void setActive(boolean active)
	{
		if (((GameApp)GameState.display).paused && active)
		{
			return;
		}

		parentNode.setVisible(active);

		ready = active;
	}

	// Shows or hides the cursor while it may move
	public final void show(boolean visible)
	{
		if (ready)
		{
			parentNode.setVisible(visible);
		}
	}

	public final void setMode(int mode)
	{
		ObjectReader resources = ((GameApp)GameState.display).loadAsset((byte)15, true);
		if (mode == 3)
		{
			frameDelay = 50;
			frameSet = (Level)resources.getValue(2);
		}
		else
		{
			frameDelay = 100;
			frameSet = (Level)resources.getValue(1);
		}

		reload();
	}

	public final void move(int phase, int direction)
	{
		if (ready)
		{
			if (phase == 2 || phase == 1)
			{
				switch (direction)
				{
				case -3:
					++col;
					if (col == 8)
					{
						col = 0;
					}
					break;

				case 3:
					--col;
					if (col == -1)
					{
						col = 7;
					}
					break;

				case 1:
					--row;
					if (row == -1)
					{
						row = 7;
					}
					break;

				case -1:
					++row;
					if (row == 8)
					{
						row = 0;
					}
					break;
				}

				updatePosition();
			}
			else if (phase == 3)
			{
				AppController controller = ((GameApp)GameState.display).currentGame;
				if ((direction != 3 || col != 0 && controller.cellAt(row, col - 1) != -1)
					&& (direction != -3 || col != 7 && controller.cellAt(row, col + 1) != -1)
					&& (direction != 1 || row != 0 && controller.cellAt(row - 1, col) != -1)
					&& (direction != -1 || row != 7 && controller.cellAt(row + 1, col) != -1))
				{
					backward = false;
					int moveX = 0;
					int moveY = 0;
					switch (direction)
					{
					case 1:
						backward = true;

					case -1:
						moveX = homeX;
						moveY = endY;
						break;

					case 3:
						backward = true;

					case -3:
						moveX = endX;
						moveY = homeY;
						break;
					}

					GameState.setEntry(1, (short)300, new int[] { moveX, moveY }, path);

					timeline.setStep(65536);
					timeline.stopped = false;

					ready = false;
					pendingDir = direction;

					state = 0;
				}
			}
		}
	}

	public final void updatePosition()
	{
		short x = (short)(originX + col * cellSize + offsetX);
		short y = (short)(originY + row * cellSize + offsetY);

		Widget node = parentNode;
		short[] point = GameState.makeShortPair(x, y);
		node.setPosition(point[0], point[1]);
	}

	public final void tick(int clock, int dt)
	{
		frameTimer += dt;
		if (frameTimer >= frameDelay)
		{
			if (animUp)
			{
				++frame;
				if (frame >= 8)
				{
					frame = 6;
					animUp = false;
				}
			}
			else
			{
				--frame;
				if (frame < 0)
				{
					frame = 1;
					animUp = true;
				}
			}

			this.sliceFrames[0] = 4 + frame;
			this.sliceFrames[2] = 12 + frame;
			this.sliceFrames[6] = 20 + frame;
			this.sliceFrames[8] = 28 + frame;

			short x = getScreenX();
			short y = getScreenY();
			GameState.paintCtx.markDirty(x, y, width, height);

			frameTimer = 0;
		}

		if (state == 2)
		{
			return;
		}

		timeline.tick(clock, dt);

		super.tick(clock, dt);

		short x = width;
		short y = height;
		if (backward)
		{
			offsetX = homeX - x;
			offsetY = homeY - y;

			updatePosition();
		}

		if (state == 0)
		{
			if (x == endX || y == endY)
			{
				timeline.position = 0;
				timeline.stopped = true;
				offsetY = 0;
				offsetX = 0;
				state = 2;
			}
		}
		else if (x == homeX && y == homeY)
		{
			timeline.position = 0;
			timeline.stopped = true;
			offsetY = 0;
			offsetX = 0;
			state = 2;

			setMode(2);

			ready = true;
		}
	}

}
