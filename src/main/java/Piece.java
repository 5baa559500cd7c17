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

	public ScoreTable sprite;

	public short[] pos;

	public int homeX;

	public int homeY;

	public int endX;

	public int endY;

	public boolean moving;

	public int state;

	public boolean ready;

	public final void dispose()
	{
		super.release();

		((GameApp)GameState.display).removeObserver(this, true);

		sprite.position = 0;
		sprite.stopped = true;
		sprite = null;

		pos = null;
	}

	public Piece(FrameReader ofs, Level level, int x, int y, int cellSize, int borderSize)
	{
		super(ofs, level, 5);

		this.originX = x;
		this.originY = y;
		this.row = 3;
		this.col = 3;
		this.cellSize = cellSize;
		this.frameDelay = 100;
		this.animUp = true;
		this.state = 2;
		this.pendingDir = 0;

		this.homeX = cellSize - borderSize + 8;
		this.endX = 2 * cellSize - borderSize + 8;
		this.homeY = cellSize - borderSize + 8;
		this.endY = 2 * cellSize - borderSize + 8;

		this.locked = false;
		this.hidden = false;

		this.animFrames[0] = 4;
		this.animFrames[1] = 0;
		this.animFrames[2] = 12;
		this.animFrames[3] = 3;
		this.animFrames[5] = 1;
		this.animFrames[6] = 20;
		this.animFrames[7] = 2;
		this.animFrames[8] = 28;

		ObjectReader is = ((GameApp)GameState.display).loadAsset((byte)15, true);
		sprite = (ScoreTable)is.getValue(45);
		sprite.position = 0;
		sprite.stopped = true;

		pos = (short[])is.getValue(46);
		GameState.putPixels(0, (short)0, new int[] { homeX, homeY }, pos);

		((GameApp)GameState.display).addObserver(this, true);

		init();
	}

	public final void setActive(boolean active)
	{
		if (((GameApp)GameState.display).muted && active)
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
		ObjectReader is = ((GameApp)GameState.display).loadAsset((byte)15, true);
		if (mode == 3)
		{
			frameDelay = 50;
			levelData = (Level)is.getValue(2);
		}
		else
		{
			frameDelay = 100;
			levelData = (Level)is.getValue(1);
		}

		reloadLevel();
	}

	public final void onKey(int type, int valueIndex)
	{
		if (ready)
		{
			if (type == 2 || type == 1)
			{
				switch (valueIndex)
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
			else if (type == 3)
			{
				AppController controller = ((GameApp)GameState.display).currentGame;
				if ((valueIndex != 3 || col != 0 && controller.cellAt(row, col - 1) != -1)
					&& (valueIndex != -3 || col != 7 && controller.cellAt(row, col + 1) != -1)
					&& (valueIndex != 1 || row != 0 && controller.cellAt(row - 1, col) != -1)
					&& (valueIndex != -1 || row != 7 && controller.cellAt(row + 1, col) != -1))
				{
					moving = false;
					int moveX = 0;
					int moveY = 0;
					switch (valueIndex)
					{
					case 1:
						moving = true;

					case -1:
						moveX = homeX;
						moveY = endY;
						break;

					case 3:
						moving = true;

					case -3:
						moveX = endX;
						moveY = homeY;
						break;
					}

					GameState.putPixels(1, (short)300, new int[] { moveX, moveY }, pos);

					sprite.setStep(65536);
					sprite.stopped = false;

					ready = false;
					pendingDir = valueIndex;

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
		short[] pos = GameState.makeShortPair(x, y);
		node.setPosition(pos[0], pos[1]);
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

			this.animFrames[0] = 4 + frame;
			this.animFrames[2] = 12 + frame;
			this.animFrames[6] = 20 + frame;
			this.animFrames[8] = 28 + frame;

			short x = getScreenX();
			short y = getScreenY();
			GameState.paintCtx.clipRect(x, y, width, height);

			frameTimer = 0;
		}

		if (state == 2)
		{
			return;
		}

		sprite.tick(clock, dt);

		super.tick(clock, dt);

		short x = width;
		short y = height;
		if (moving)
		{
			offsetX = homeX - x;
			offsetY = homeY - y;

			updatePosition();
		}

		if (state == 0)
		{
			if (x == endX || y == endY)
			{
				sprite.position = 0;
				sprite.stopped = true;
				offsetY = 0;
				offsetX = 0;
				state = 2;
			}
		}
		else if (x == homeX && y == homeY)
		{
			sprite.position = 0;
			sprite.stopped = true;
			offsetY = 0;
			offsetX = 0;
			state = 2;

			setMode(2);

			ready = true;
		}
	}

}
