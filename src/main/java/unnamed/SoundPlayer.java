package unnamed;

/**
 * The level and time bar of the game screen. Points fill it; in timed mode (2) it also drains
 * with time. barState is 1 once the bar is full (level done) and 2 once a timed bar is empty.
 */
public final class SoundPlayer
{
    public Widget fillIcon;
    public Widget speedIcon;
    public Widget rateIcon;
    public Widget backIcon;
    public Widget capIcon;
    // Redraws the bar after each change while set
    public boolean notifying = true;
    public boolean speedVisible;
    public boolean fastMode;
    // Points drained per second in timed mode
    public int speed;
    public int level;
    public int barState;
    public int mode;
    public int value;
    public int target;
    public int fraction;
    public short barWidth;

    // A new bar for the mode and level: empty in normal mode, half full in timed mode
    public final void configure(int mode, int level)
    {
        this.mode = mode;
        this.level = level;
        barState = 0;
        fraction = 0;
        target = 500 + 250 * level;
        speedVisible = mode == 2;
        speed = 10 + 5 * level;
        if (fastMode)
            speed /= 7;
        value = mode == 2 ? target / 2 : 0;
        if (notifying)
            refresh();
    }

    // Adds points (and so time); count is the number of gems that scored them
    public final void addPoints(int points, boolean show, int count)
    {
        if (barState != 0)
            return;
        value += points;
        if (value >= target)
        {
            value = target;
            barState = 1;
        }
        if (notifying && show)
            refresh();
    }

    // Drains the timed bar by the elapsed ms
    public final void advance(int ms)
    {
        if (mode != 2 || barState != 0)
            return;
        fraction += ms * speed;
        value -= fraction / 1000;
        fraction %= 1000;
        if (value <= 0)
        {
            value = 0;
            barState = 2;
        }
        if (notifying)
            refresh();
    }

    // Sizes the fill to the bar's share of its target
    public final void refresh()
    {
        if (fillIcon == null)
            return;
        if (barWidth == 0)
            barWidth = fillIcon.width;
        int w = target == 0 ? 0 : barWidth * value / target;
        fillIcon.setSize((short) w, fillIcon.height);
        if (rateIcon != null)
        {
            rateIcon.setVisible(speedVisible);
            speedIcon.setVisible(speedVisible);
        }
    }

    // Shows or hides the fill, its cap and the back, as a flash of the bar
    public final void setParts(boolean fill, boolean cap, boolean back)
    {
        if (fillIcon == null)
            return;
        fillIcon.setVisible(fill);
        capIcon.setVisible(cap);
        backIcon.setVisible(back);
    }
}
