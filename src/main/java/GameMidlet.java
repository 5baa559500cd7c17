import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Program D's MIDlet. The first start builds the trial wrapper and lets it run its check; while
 * the wrapper's screens are showing the game waits, and the wrapper starts it again through
 * startApp when it lets the game run. startApp then creates the app and shows the canvas, and the
 * game thread runs the frame loop: queued key events, then a tick, the asset loads and a repaint
 * of what changed.
 */
public final class GameMidlet extends MIDlet implements Runnable
{
    public static final short WIDTH = 240;
    public static final short HEIGHT = 432;

    public boolean openUrlOnExit;
    public String exitUrl;
    public boolean hidden;
    public boolean dirty;
    public boolean paused;
    public volatile boolean destroyed;
    public Thread thread;
    // Queued canvas events: type, then the two halves of the key code
    public short[] events = new short[24];
    public int eventCount;
    public long pausedAt;
    public long timeBase;

    public final void startApp()
    {
        if (GameState.demo == null)
        {
            GameState.midlet = this;
            GameState.paintCtx = new PaintContext(WIDTH, HEIGHT, 16);
            GameState.renderer = new GameCanvas();
            GameState.demo = new DemoWrapper(this);
            try
            {
                GameState.demo.startDemo();
            }
            catch (MIDletStateChangeException e)
            {
            }
        }
        // The wrapper holds the game while its screens show, and starts it through destroy
        if (GameState.demo.isPending())
            return;
        if (thread == null)
        {
            // The app exists before the canvas can paint it
            synchronized (GameState.lock)
            {
                new GameApp();
            }
            Display.getDisplay(this).setCurrent(GameState.renderer);
            thread = new Thread(this);
            thread.start();
        }
        else
        {
            resume();
        }
    }

    public final void pauseApp()
    {
        pause();
    }

    public final void destroyApp(boolean unconditional)
    {
        if (GameState.display != null)
            ((GameApp)GameState.display).saveAll();
        destroyed = true;
    }

    // The game clock stops while paused
    public final void pause()
    {
        if (paused)
            return;
        paused = true;
        pausedAt = System.currentTimeMillis();
        if (GameState.display != null)
            ((GameApp)GameState.display).stopSound();
    }

    public final void resume()
    {
        if (!paused)
            return;
        timeBase += System.currentTimeMillis() - pausedAt;
        paused = false;
        hidden = false;
        dirty = true;
    }

    public final String getLanguage()
    {
        String locale = System.getProperty("microedition.locale");
        if (locale == null || locale.length() < 2)
            return "en";
        return locale.substring(0, 2).toLowerCase();
    }

    public final void openUrl(String url)
    {
        try
        {
            platformRequest(url);
        }
        catch (Exception e)
        {
        }
    }

    // Ends the MIDlet, opening the exit address first when more games asked for it
    public final void quit()
    {
        // A quit event handled by a scene travels on to the app, which quits again
        if (destroyed)
            return;
        if (openUrlOnExit && exitUrl != null)
            openUrl(exitUrl);
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Called by the canvas: 1 key pressed and 2 released, with the key code in two halves. Other
     * events only ask for a repaint. Events past the queue's room are dropped.
     */
    public final void dispatchEvent(short type, short high, short low, short unused)
    {
        synchronized (events)
        {
            if (type != 1 && type != 2)
            {
                dirty = true;
                return;
            }
            if (eventCount * 3 + 3 > events.length)
                return;
            events[eventCount * 3] = type;
            events[eventCount * 3 + 1] = high;
            events[eventCount * 3 + 2] = low;
            eventCount++;
        }
    }

    public final void run()
    {
        timeBase = System.currentTimeMillis();
        int last = 0;
        while (!destroyed)
        {
            synchronized (GameState.lock)
            {
                while (true)
                {
                    int type;
                    int code;
                    synchronized (events)
                    {
                        if (eventCount == 0)
                            break;
                        type = events[0];
                        code = events[1] << 16 | events[2] & 0xFFFF;
                        System.arraycopy(events, 3, events, 0, events.length - 3);
                        eventCount--;
                    }
                    int key = GameState.renderer.mapKeyToAction(code);
                    if (key != 0 && !paused)
                        GameState.display.keyEvent((byte)key, type == 1);
                }
                if (!paused)
                {
                    int now = (int)(System.currentTimeMillis() - timeBase);
                    GameState.display.tick(now, now - last);
                    ((GameApp)GameState.display).tickListeners(now, now - last);
                    last = now;
                    java.util.Vector queue = GameState.objects;
                    while (!queue.isEmpty())
                    {
                        ObjectReader reader = (ObjectReader)queue.elementAt(0);
                        reader.load();
                        if (!reader.isDone())
                            break;
                        queue.removeElement(reader);
                    }
                }
            }
            if (dirty && !paused)
            {
                dirty = false;
                GameState.renderer.repaint();
                GameState.renderer.serviceRepaints();
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
            }
        }
    }
}
