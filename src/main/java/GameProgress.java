/**
 * The level and time bar of the game screen. Points fill it; in timed mode (2) it also drains
 * with time. alertLevel is 1 once the bar is full (level done) and 2 once a timed bar is empty.
 * The game keeps one for all games; the screen hands it the bar's widgets while it shows.
 */
public final class GameProgress
{
	public Widget barFill;
	public Widget barFrame;
	public Widget barGlow;
	public Widget barBack;
	public Widget barCap;
	public Widget barIcon;
	public Widget barLabel;
	// Switched off by the screen around its scripted changes and for a timed game's play; the bar
	// shows its value either way
	public boolean autoUpdate = true;
	// The timed mode's parts of the bar show
	public boolean timed;
	// The cheat's slow drain
	public boolean slowMode;
	// Points drained per second in timed mode
	public int speed;
	public int mode;
	public int level;
	public int target;
	// Saved with the game: alertLevel, bonusCount, points, drainFraction and displayMode
	public int alertLevel;
	// Gems behind the last points
	public int bonusCount;
	// The bar's points
	public int points;
	// The part of a point drained and not yet taken off
	public int drainFraction;
	// 1 while fill, cap and back all show, 0 after a flash
	public int displayMode;
	public boolean alerting;
	public short barWidth;

	// A new bar for the mode and level: empty in normal mode, half full in timed mode
	public final void setup(int mode, int level)
	{
		this.mode = mode;
		this.level = level;
		alertLevel = 0;
		alerting = false;
		drainFraction = 0;
		displayMode = 1;
		target = 500 + 250 * level;
		timed = mode == 2;
		speed = 10 + 5 * level;
		if (slowMode)
			speed /= 7;
		points = mode == 2 ? target / 2 : 0;
		reset();
	}

	// Adds amount points (and so time); count is the number of gems that scored them
	public final void addPoints(int amount, boolean show, int count)
	{
		if (alertLevel != 0)
			return;
		points += amount;
		bonusCount = count;
		if (points >= target)
		{
			points = target;
			alertLevel = 1;
			alerting = true;
		}
		if (show)
			refresh();
	}

	// Drains the timed bar by the elapsed ms
	public final void update(int ms)
	{
		if (mode != 2 || alertLevel != 0)
			return;
		drainFraction += ms * speed;
		points -= drainFraction / 1000;
		drainFraction %= 1000;
		if (points <= 0)
		{
			points = 0;
			alertLevel = 2;
		}
		refresh();
	}

	// Shows the parts the display mode keeps, then the fill
	public final void reset()
	{
		if (barFill != null && displayMode == 1)
			flash(true, true, true);
		refresh();
	}

	// Sizes the fill to the bar's share of its target
	public final void refresh()
	{
		if (barFill == null)
			return;
		if (barWidth == 0)
			barWidth = barFill.width;
		int w = target == 0 ? 0 : barWidth * points / target;
		barFill.setSize((short)w, barFill.height);
		barFrame.setVisible(timed);
		barGlow.setVisible(timed);
		barLabel.setVisible(timed);
	}

	// Shows or hides the fill, its cap and the back, as a flash of the bar
	public final void flash(boolean fill, boolean cap, boolean back)
	{
		if (barFill == null)
			return;
		displayMode = fill && cap && back ? 1 : 0;
		barFill.setVisible(fill);
		barCap.setVisible(cap);
		barBack.setVisible(back);
	}
}
