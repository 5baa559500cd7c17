package unnamed;

/**
 * The chrome every screen shows: primaryView in front of the screen's level, secondaryView
 * behind it, and the curtain move that opens or closes a screen. mode is 1 once the last move
 * has run its time.
 */
public final class Status extends Node
{
    public Container primaryView;
    public Container secondaryView;
    public Painter painter;
    // The first menu after the splash opens with the long move (9)
    public boolean longOpeningDue = true;
    public int mode = 1;
    // The move that runs, the frame it ends on (-1 keeps the one shown) and its time so far
    public int move;
    public int variant = -1;
    public int elapsed;

    public Status()
    {
        ObjectDecoder chrome = ((GameApp)GameState.stage).loadResource((byte)10, true);
        primaryView = (Container)chrome.getValue(13);
        secondaryView = (Container)chrome.getValue(14);
        GameState.stage.pool.add(this);
    }

    /**
     * Starts a move: 0 opens a screen, 1 closes it, 2 and 4 open the game screen (normal and
     * the other row), 9 the first menu's long opening.
     */
    public final void setState(int move, int variant)
    {
        this.move = move;
        if (variant != -1)
            this.variant = variant;
        if (move == 9)
            longOpeningDue = false;
        elapsed = 0;
        mode = 0;
    }

    // A move takes 200 ms, the long opening 1000 ms
    public final void onInput(int time, int delta)
    {
        if (mode == 1)
            return;
        elapsed += delta;
        if (elapsed >= (move == 9 ? 1000 : 200))
            mode = 1;
    }
}
