/**
 * The curtain every scene shows: lowerPane in front of the scene's frame, upperPane behind it, and
 * view, the backdrop shown until the sound question is answered. play starts a move: 0 opens a
 * scene, 1 closes it, 2 and 4 open the game screen (mode 3 uses 4), 3 and 5 close it, and 9 is
 * the first menu's long opening, played once. state is 1 once the move has run its time.
 */
public final class Layer extends InputListener
{
    public FrameReader lowerPane;
    public FrameReader upperPane;
    public Widget view;
    // The long opening (move 9) is played only while this is set
    public boolean enabled = true;
    public int state = 1;
    // The move that runs, the frame it ends on (-1 keeps the one shown) and its time so far
    public int move;
    public int variant = -1;
    public int elapsed;

    public Layer()
    {
        ObjectReader chrome = ((GameApp) GameState.display).loadAsset((byte) 10, true);
        this.lowerPane = (FrameReader) chrome.getValue(15);
        this.upperPane = (FrameReader) chrome.getValue(16);
        this.view = (Widget) chrome.getValue(17);
        GameState.display.listeners.add(this);
    }

    public final void play(int move, int variant)
    {
        this.move = move;
        if (variant != -1)
        {
            this.variant = variant;
        }
        if (move == 9)
        {
            this.enabled = false;
        }
        this.elapsed = 0;
        this.state = 0;
    }

    // A move takes 200 ms, the long opening 1000 ms
    public final void tick(int now, int dt)
    {
        if (this.state == 1)
        {
            return;
        }
        this.elapsed += dt;
        if (this.elapsed >= (this.move == 9 ? 1000 : 200))
        {
            this.state = 1;
        }
    }
}
