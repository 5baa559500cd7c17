/**
 * The root widget: it fills the canvas, holds the current screen and the focused widget, turns key
 * presses into events for the focused widget, and ticks its lists every frame. Constructing one
 * makes it the hub's display.
 */
public class Display extends FrameReader
{
    public Widget current;
    public Widget focusedWidget;
    public boolean closing;
    public boolean loading;
    // How the last screen was pushed: 1 makes it current over the ones above, 2 replaces the old one
    public byte pushType;
    // The frame clock (its now is the game time) and the lists ticked after it, in this order
    public ScoreTable clock;
    public ScoreTable listeners;
    public ScoreTable displayList;
    public ScoreTable sequencer;
    public ScoreTable animations;
    // A nonzero entry replaces the key code sent in events
    public byte[] keyMap = new byte[26];
    public byte heldKey;
    public int holdTime;

    public Display()
    {
        GameState.display = this;
        clock = new ScoreTable();
        listeners = new ScoreTable();
        displayList = new ScoreTable();
        sequencer = new ScoreTable();
        animations = new ScoreTable();
        short[] vp = GameState.paintCtx.viewport;
        setBounds(vp[0], vp[1], vp[2], vp[3]);
        focusedWidget = this;
    }

    // Key alias is sent as key
    public final void mapKey(int key, int alias)
    {
        keyMap[alias] = (byte)key;
    }

    public void initialize()
    {
        setFocus(this);
    }

    public final void activate(Display display)
    {
        GameState.display = display;
        if (display.focusedWidget == null)
            display.setFocus(display);
    }

    public final boolean checkBusy()
    {
        return loading || !GameState.objects.isEmpty();
    }

    public final void setLoading(boolean loading)
    {
        this.loading = loading;
    }

    /**
     * Focus that moves sends -128 with 0 up from the widget losing it and with 1 up from the one
     * gaining it.
     */
    public final void setFocus(Widget widget)
    {
        // A list hands the focus on to its selected entry
        if (widget != null)
            widget = widget.asWidget();
        Widget old = focusedWidget;
        if (old == widget)
            return;
        focusedWidget = widget;
        if (old != null)
            old.dispatch(old, -128, 0);
        if (widget != null)
            widget.dispatch(widget, -128, 1);
    }

    public final void clearFocus(Display display)
    {
        display.setFocus(display);
    }

    /**
     * A press sends -119 and then -120 to the focused widget; a key held past 500 ms sends -119
     * again every 150 ms; the release sends -121. Only one key is held at a time: a press of
     * another key releases the held one first (its own release may come under another code), and
     * the same key pressed again is dropped.
     */
    public final void keyEvent(byte key, boolean down)
    {
        if (down && heldKey != 0 && heldKey != key)
            keyEvent(heldKey, false);
        byte code = keyMap[key] != 0 ? keyMap[key] : key;
        Widget target = focusedWidget;
        if (down)
        {
            if (heldKey != 0)
                return;
            heldKey = key;
            holdTime = -350;
            target.dispatch(target, -119, code);
            if (focusedWidget == target)
                target.dispatch(target, -120, code);
        }
        else if (heldKey == key)
        {
            heldKey = 0;
            target.dispatch(target, -121, code);
        }
    }

    public void tick(int now, int dt)
    {
        if (heldKey != 0)
        {
            holdTime += dt;
            // A held key repeats as -119 (the cursor and list step); the press (-120) is sent once
            if (holdTime > 150)
            {
                holdTime = 0;
                byte code = keyMap[heldKey] != 0 ? keyMap[heldKey] : heldKey;
                focusedWidget.dispatch(focusedWidget, -119, code);
            }
        }
        clock.tick(now, dt);
        listeners.tick(now, dt);
        displayList.tick(now, dt);
        sequencer.tick(now, dt);
        animations.tick(now, dt);
    }

    // Paints the tree inside the clip, the display at the origin
    public void paint(PaintContext ctx)
    {
        ctx.offsetX = 0;
        ctx.offsetY = 0;
        draw(ctx);
    }
}
