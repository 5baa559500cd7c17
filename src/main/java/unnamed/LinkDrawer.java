package unnamed;

/**
 * Draws the marks at the two ends of the selection bar over every screen. link puts a mark
 * that stays; flash one that goes after 400 ms. clear takes all marks away.
 */
public final class LinkDrawer extends Painter
{
    public short[] xs = new short[4];
    public short[] ys = new short[4];
    public int[] ages = new int[4];
    public boolean[] flashes = new boolean[4];
    public int count;

    public LinkDrawer()
    {
        short[] bounds = GameState.paintContext.bounds;
        setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
        GameState.stage.pool.add(this);
    }

    public final void clear()
    {
        count = 0;
        invalidate();
    }

    public final void link(int x, int y)
    {
        add(x, y, false);
    }

    public final void flash(int x, int y)
    {
        add(x, y, true);
    }

    private void add(int x, int y, boolean flash)
    {
        if (count == xs.length)
            return;
        xs[count] = (short)x;
        ys[count] = (short)y;
        ages[count] = 0;
        flashes[count] = flash;
        count++;
        invalidate();
    }

    public final void onInput(int time, int delta)
    {
        for (int i = 0; i < count; i++)
        {
            if (!flashes[i])
                continue;
            ages[i] += delta;
            if (ages[i] >= 400)
            {
                // The last mark takes the place of the one that goes
                count--;
                xs[i] = xs[count];
                ys[i] = ys[count];
                ages[i] = ages[count];
                flashes[i] = flashes[count];
                i--;
                invalidate();
            }
        }
    }

    // Each mark is a small cross, a flash a larger one. The marks go with the top screen's
    // content, so none show while it is hidden.
    public final void paint(PaintContext ctx)
    {
        AppScreen screen = (AppScreen)GameState.stage.focus;
        if (screen != null && screen.content != null && !screen.content.visible)
            return;
        short[] rgb = GameState.makeColor(255, 255, 255);
        for (int i = 0; i < count; i++)
        {
            short r = (short)(flashes[i] ? 4 : 2);
            short x = xs[i];
            short y = ys[i];
            ctx.drawLine((short)(x - r), y, (short)(x + r), y, rgb);
            ctx.drawLine(x, (short)(y - r), x, (short)(y + r), rgb);
        }
    }
}
