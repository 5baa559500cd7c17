/**
 * The board's effects: one Voice per cell of the 8 by 8 board and 21 reusable score labels, run
 * from timed layers on the board's own clock. The model starts an effect, sets duration to its
 * end and pendingEvent to what follows, and lets the board run; the game screen ends the event
 * once its position reaches duration. Voice modes: 0 selected gem, 2 and 4 explosions, 5 and 9 frame
 * paths, 7 swap slides, 8 falls; endEvent(n) releases the cells in mode n.
 */
public final class Board extends ScoreTable
{
	public Voice[] cells = new Voice[64];
	public Animation[] scoreLabels = new Animation[21];
	public Animator[] scoreAnimators = new Animator[21];

	// falls and drops
	public TimedScoreTable dropLayer;
	// swap slides and hints
	public TimedScoreTable slideLayer;
	// the selection frame's animators
	public ScoreTable selectionLayer;
	// score labels
	public TimedScoreTable effectLayer;
	// explosions and the level panel
	public TimedScoreTable explodeLayer;

	public Animator selectIn;
	public Animator selectOut;
	public Widget frame;
	public Animator levelIntro;
	public Animator levelOutro;
	public AnimatedPanel levelPanel;

	public short[][] gemFrames = new short[8][];
	public short[][] slidePaths = new short[8][];
	public short[][] fallPaths = new short[8][];
	public short[][][] dropPaths = new short[8][8][];
	public short[] hintPath;
	public short[] glowPath;
	public short[] shatterPath;
	public short[] shatterFrames;

	public int cellSize;
	public int dropHeight;
	public int boardOffset;
	// the selected cell, -1 for none
	public int selected = -1;
	public int pendingEvent;
	// the board time at which the running effects end
	public int duration;
	public int selectTime;
	public int labelCount;
	public int labelTime;

	/**
	 * Marks the cell as picked: its gem glows and the selection frame plays in around it.
	 */
	public final void select(int index)
	{
		if (cells[index].update(0, null, glowPath))
		{
			cells[index].attach(selectionLayer);
			Widget gem = cells[index].sprite;
			frame.setPosition((short)(gem.posX + 4), (short)(gem.posY - 4));
			selectIn.setAbsolute(true);
			selectIn.setAbsolute(false);
			frame.setVisible(true);
			selectionLayer.stopped = false;
			selected = index;
			selectTime = 0;
			stopped = false;
		}
	}

	public final void deselect()
	{
		if (selected != -1)
		{
			selectTime = 0;
			frame.setVisible(false);
			cells[selected].release();
			selected = -1;
			selectionLayer.position = 0;
			selectionLayer.stopped = true;
		}
	}

	// Marks the gem of a possible move: its frames play the hint path until the board changes
	public final void showHint(int index)
	{
		if (cells[index].update(9, null, hintPath))
		{
			cells[index].startTime = slideLayer.position;
			cells[index].attach(slideLayer);
			slideLayer.stopped = false;
			stopped = false;
		}
	}

	/**
	 * Slides each cell by the cell steps accumulated on its Voice, along the path of its
	 * direction (0 to 7: up-left, up, up-right, left, right, down-left, down, down-right).
	 */
	public final void slideCells()
	{
		for (int i = 0; i < 64; i++)
		{
			int dx = cells[i].slideX;
			int dy = cells[i].slideY;
			if (dx == 0 && dy == 0)
				continue;
			int adx = dx < 0 ? -dx : dx;
			int ady = dy < 0 ? -dy : dy;
			int dir;
			if (dy != 0 && ady > adx)
				dir = dy < 0 ? 1 : 6;
			else if (dy != 0 && ady == adx)
				dir = dy < 0 ? (dx < 0 ? 0 : 2) : (dx < 0 ? 5 : 7);
			else
				dir = dx < 0 ? 3 : 4;
			if (cells[i].update(7, slidePaths[dir], null))
			{
				cells[i].attach(slideLayer);
			}
		}
		slideLayer.stopped = false;
		stopped = false;
	}

	/**
	 * Drops the cell's gem by distance rows (1 to 8) in the column, slot rows after the first.
	 * fromTop drops a new gem from above the board, with the lift of dropHeight first. Returns
	 * the time the fall ends; duration is raised to it.
	 */
	public final int fall(int index, int column, int distance, int slot, boolean fromTop)
	{
		int start;
		int end;
		short[] path;
		if (fromTop)
		{
			start = 231 + slot * 67;
			end = distance * 150 + 200 + (column + 1) * 68 + start + 60;
			path = dropPaths[distance - 1][column];
		}
		else
		{
			start = column * 68 + slot * 67;
			end = distance * 150 + start;
			path = fallPaths[distance - 1];
		}
		cells[index].update(8, path, null);
		if (start < cells[index].startTime)
			cells[index].startTime = start;
		if (end > duration)
			duration = end;
		cells[index].attach(dropLayer);
		dropLayer.stopped = false;
		stopped = false;
		return end;
	}

	// Shows the points over the cell; all labels go together 999 ms after the last one
	public final void addScore(int column, int row, int value)
	{
		if (labelCount >= 21)
			labelCount = 0;
		Animation label = scoreLabels[labelCount];
		if (effectLayer.contains(scoreAnimators[labelCount]))
			effectLayer.remove(scoreAnimators[labelCount]);
		label.setText(new ByteString(value));
		label.setPosition((short)(column * cellSize + 16 + (cellSize - label.width) / 2), (short)(row * cellSize + boardOffset));
		scoreAnimators[labelCount].setAbsolute(true);
		scoreAnimators[labelCount].setAbsolute(false);
		effectLayer.insert(scoreAnimators[labelCount], effectLayer.position, 999);
		effectLayer.stopped = false;
		stopped = false;
		label.setVisible(true);
		labelCount++;
		labelTime = 999;
	}

	private void hideScores()
	{
		labelCount = 0;
		for (int i = 0; i < 21; i++)
		{
			if (effectLayer.contains(scoreAnimators[i]))
			{
				effectLayer.remove(scoreAnimators[i]);
				scoreLabels[i].setVisible(false);
			}
		}
		effectLayer.position = 0;
		effectLayer.stopped = true;
	}

	// Releases every cell's effect
	public final void reset()
	{
		deselect();
		for (int i = 0; i < 64; i++)
		{
			cells[i].release();
		}
		duration = 0;
	}

	// Ends every effect, the level panel's too, and stops the board's clock
	public final void resetAll()
	{
		reset();
		dropLayer.position = 0;
		dropLayer.stopped = true;
		slideLayer.position = 0;
		slideLayer.stopped = true;
		explodeLayer.position = 0;
		explodeLayer.stopped = true;
		endLevelPanel();
		position = 0;
		stopped = true;
	}

	private void endLevelPanel()
	{
		if (levelPanel != null)
		{
			explodeLayer.remove(levelIntro);
			explodeLayer.remove(levelOutro);
			levelPanel.release();
			levelPanel = null;
		}
	}

	/**
	 * Ends event n: 0 the selection, 8 and 9 the falls, 10 and 11 the swaps (8 to 11 every hint and slide too), 2, 3, 4 and 6
	 * the explosions and the level panel; the cells in mode n are released.
	 */
	public final void endEvent(int event)
	{
		if (event == 0)
		{
			deselect();
			return;
		}
		if (event >= 8)
		{
			dropLayer.position = 0;
			dropLayer.stopped = true;
			slideLayer.position = 0;
			slideLayer.stopped = true;
		}
		else if (event == 2 || event == 3 || event == 4 || event == 6)
		{
			explodeLayer.position = 0;
			explodeLayer.stopped = true;
			endLevelPanel();
		}
		for (int i = 0; i < 64; i++)
		{
			int mode = cells[i].mode;
			if (mode == event || event >= 8 && (mode == 7 || mode == 9))
				cells[i].release();
		}
		position = 0;
		duration = 0;
		stopped = true;
	}

	// The board's pace: positive values speed it up that many times, negative ones slow it down
	public final void setPace(int amount)
	{
		if (amount > 0)
			setStep(amount << 16);
		else
			setStep(65536 / (-amount));
	}

	// Lets go of every widget and path once the game screen closes
	public final void clear()
	{
		resetAll();
		((GameApp)GameState.display).removeObserver(this, true);
		for (int i = 0; i < 64; i++)
		{
			if (cells[i] != null)
			{
				cells[i].sprite.setParent(null);
				cells[i].sprite = null;
				cells[i].frameAnimator = null;
				cells[i].moveAnimator = null;
				cells[i] = null;
			}
		}
		for (int i = 0; i < 21; i++)
		{
			if (scoreLabels[i] != null)
			{
				scoreLabels[i].setParent(null);
				scoreLabels[i] = null;
				effectLayer.remove(scoreAnimators[i]);
				scoreAnimators[i] = null;
			}
		}
		remove(dropLayer);
		remove(slideLayer);
		remove(selectionLayer);
		remove(effectLayer);
		remove(explodeLayer);
		dropLayer = null;
		slideLayer = null;
		selectionLayer = null;
		effectLayer = null;
		explodeLayer = null;
		fallPaths = null;
		dropPaths = null;
		frame = null;
	}

	public final void tick(int clock, int dt)
	{
		super.tick(clock, dt);
		if (selected != -1)
		{
			selectTime += dt;
			// A pick left alone for 3132 ms is let go
			if (selectTime >= 3132)
				deselect();
		}
		if (labelCount > 0)
		{
			labelTime -= dt;
			if (labelTime <= 0)
				hideScores();
		}
	}
}
