package unnamed;

public final class Enemy extends Panel
{
	public UpdatableList sprite;
	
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
	public short[] path;
	public int state;
	public int lastDirection;
	public int leftBound;
	public int rightBound;
	public int bottomBound;
	public int topBound;
	public int offsetX;
	public int offsetY;
	public boolean turning;

	public final void setFrames(int type)
	{
		ObjectDecoder d = ((GameApp) GameState.stage).loadResource((byte) 15, true);
		AnimationFrames layout;
		switch (type)
		{
			case 3:
				frameInterval = 50;
				layout = (AnimationFrames) d.getValue(2);
			break;

			default:
				frameInterval = 100;
				layout = (AnimationFrames) d.getValue(1);
			break;
		}
		this.frames = layout;
		invalidate();
	}

	public final void alignSprite()
	{
		short[] bleh = GameState.toPoint((short) (originX + (column * cellSize) + offsetX), (short) (originY + (row * cellSize) + offsetY));
		container.setPosition(bleh[0], bleh[1]);
	}

	public final void onInput(int ticks, int ms)
	{
		frameTimer += ms;
		if (frameTimer >= frameInterval)
		{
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
			GameState.paintContext.setClip(getAbsoluteLeft(), getAbsoluteTop(), width, height);
			frameTimer = 0;
		}
		if (state != 2)
		{
			sprite.onInput(ticks, ms);
			super.onInput(ticks, ms);
			final short dx = width;
			final short dy = height;
			if (turning)
			{
				offsetX = leftBound - dx;
				offsetY = bottomBound - dy;
				alignSprite();
			}
			if (state == 0)
			{
				if (dx != rightBound && dy != topBound)
					return;
				offsetX = 0;
				offsetY = 0;
				state = 2;
				sprite.position = 0;
				sprite.active = true;
			}
			else
			{
				if (dx != leftBound || dy != bottomBound)
					return;
				offsetX = 0;
				offsetY = 0;
				state = 2;
				sprite.position = 0;
				sprite.active = true;
				setFrames(2);
				canMove = true;
			}
		}
	}
	
	public Enemy(Container parent, AnimationFrames layout, int originX, int originY, int row, int column)
	{
		super(parent, layout);

		this.originX = originX;
		this.originY = originY;
		this.row = 3;
		this.column = 3;
		this.cellSize = row;
		frameInterval = 100;
		forward = true;
		this.state = 2;
		lastDirection = 0;
		
		leftBound = (row - column + 6);
		rightBound = ((2*row) - column + 6);
		bottomBound = (row - column + 6);
		topBound = ((2*row) - column + 6);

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
		sprite = list;
		list.position = 0;
		list.active = true;
		
		this.path = (short[]) resources.getValue(52);
		
		GameState.addKeyframe(0, (short) 0, new int[]{leftBound, bottomBound}, path);
		((GameApp) GameState.stage).attach((Node) this, true);
		computeLayout();
	}
	
	public final void release()
	{
		super.dispose();
		((GameApp) GameState.stage).detach(this, true);
		UpdatableList sprite = this.sprite;
		sprite.position = 0;
		sprite.active = true;
		this.sprite = null;
		path = null;
	}

	// Keys 13 and -13 move along a row, 15 and -15 along a column
	public final void tryTurn(int scope, int key)
	{
		if (canMove)
		{
			switch (scope)
			{
				case 1:
				case 2:
				{
					switch (key)
					{
						case 13:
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
					if ((key != 13 || column != 0 && world.cellAt(row, column - 1) != -1)
						&& (key != -13 || column != 7 && world.cellAt(row, column + 1) != -1)
						&& (key != 15 || row != 0 && world.cellAt(row - 1, column) != -1))
					{
						if (key == -15)
						{
							if (row == 7)
								break;
							if (world.cellAt(row + 1, column) == -1)
								break;
						}
						final int[] event = new int[2];
						turning = false;
						switch (key)
						{
							case 15:
								turning = true;
							case -15:
								event[0] = leftBound;
								event[1] = topBound;
							break;

							case 13:
								turning = true;
							case -13:
								event[0] = rightBound;
								event[1] = bottomBound;
							break;
						}
						GameState.addKeyframe(1, (short) 300, event, path);
						sprite.setScale(65536);
						sprite.active = false;
						canMove = false;
						lastDirection = key;
						state = 0;
					}
				}
			}
		}
	}
}
