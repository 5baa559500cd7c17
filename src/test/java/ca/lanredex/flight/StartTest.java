package ca.lanredex.flight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts program N from its JAD in MicroEmulator, as a phone does, plays it by keys and reads
 * its state through the MIDlet's own class loader. The tests run in order, one session.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
    static MIDlet midlet;

    interface Condition
    {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void start() throws Exception
    {
        Headless.main(new String[] {"--rms", "memory", new File("target/flight.jad").getAbsolutePath()});
        // The emulator's own launcher can be current for a moment before the game's MIDlet
        until("the game's MIDlet runs", new Condition() {
            public boolean holds() throws Exception
            {
                midlet = MIDletBridge.getCurrentMIDlet();
                return midlet != null && midlet.getClass().getName().equals("ca.lanredex.flight.J2MEApp");
            }
        });
        until("the game makes its canvas", new Condition() {
            public boolean holds() throws Exception
            {
                return hub("canvas") != null;
            }
        });
        // The game thread shows the canvas while the emulator may still be starting the MIDlet,
        // and the emulator then at times drops it; it is shown again here as the phone would
        Thread.sleep(3000);
        if (Display.getDisplay(midlet).getCurrent() == null)
            Display.getDisplay(midlet).setCurrent((Displayable)hub("canvas"));
        until("the canvas shows", new Condition() {
            public boolean holds() throws Exception
            {
                return Display.getDisplay(midlet).getCurrent() == hub("canvas");
            }
        });
    }

    static Class hubClass() throws Exception
    {
        return midlet.getClass().getClassLoader().loadClass("unnamed.GameState");
    }

    static Object hub(String field) throws Exception
    {
        return hubClass().getField(field).get(null);
    }

    static Object field(Object o, String name) throws Exception
    {
        return o.getClass().getField(name).get(o);
    }

    static int number(Object o, String name) throws Exception
    {
        return ((Number)field(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception
    {
        o.getClass().getField(name).set(o, value);
    }

    static void until(String what, Condition condition) throws Exception
    {
        for (long end = System.currentTimeMillis() + 30000; !condition.holds(); Thread.sleep(20))
            if (System.currentTimeMillis() > end)
                fail("timed out waiting until " + what);
    }

    // Waits for a screen, and then for its opening to pass: a screen takes keys only after it
    static void open(String screen) throws Exception
    {
        until(screen + " shows", showing(screen));
        Thread.sleep(1500);
    }

    static Condition showing(final String screen)
    {
        return new Condition() {
            public boolean holds() throws Exception
            {
                Object focus = field(hub("stage"), "focus");
                return focus != null && focus.getClass().getName().equals("unnamed." + screen);
            }
        };
    }

    static void press(int code) throws Exception
    {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        Thread.sleep(100);
    }

    static void release(int code) throws Exception
    {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        Thread.sleep(150);
    }

    static void key(int code) throws Exception
    {
        press(code);
        release(code);
    }

    @Test
    public void test1_startShowsTheSplashAndTakesKeys() throws Exception
    {
        final Displayable canvas = (Displayable)hub("canvas");
        assertEquals(176, canvas.getWidth());
        assertEquals(208, canvas.getHeight());
        until("the canvas has painted", new Condition() {
            public boolean holds() throws Exception
            {
                return Boolean.TRUE.equals(field(canvas, "initialized"));
            }
        });
        until("the splash shows", showing("StateController"));

        // '5' is the stage's key 6 while held, and is let go on release
        final Object stage = hub("stage");
        press('5');
        until("key 6 is held", new Condition() {
            public boolean holds() throws Exception
            {
                return number(stage, "selected") == 6;
            }
        });
        release('5');
        until("key 6 is let go", new Condition() {
            public boolean holds() throws Exception
            {
                return number(stage, "selected") == 0;
            }
        });
    }

    @Test
    public void test2_hidingTheCanvasStopsTheClock() throws Exception
    {
        final Object canvas = hub("canvas");
        final Object stage = hub("stage");
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        until("the stage stops", new Condition() {
            public boolean holds() throws Exception
            {
                return Boolean.FALSE.equals(field(stage, "active"));
            }
        });
        long frozen = ((Long)field(canvas, "lastTime")).longValue();
        Thread.sleep(600);
        assertEquals(frozen, ((Long)field(canvas, "lastTime")).longValue());

        Display.getDisplay(midlet).setCurrent((Displayable)canvas);
        until("the stage runs again", new Condition() {
            public boolean holds() throws Exception
            {
                return Boolean.TRUE.equals(field(stage, "active"));
            }
        });
        long now = ((Long)field(canvas, "lastTime")).longValue();
        // Game time goes on, but skips the time the canvas was hidden
        assertTrue(now >= frozen && now < frozen + 400);
    }

    @Test
    public void test3_firstRunAsksTheLanguageAndKeepsIt() throws Exception
    {
        open("Selector");
        // The fourth entry is code 122, language 4
        key(-2);
        key(-2);
        key(-2);
        key(-5);
        until("the main menu shows", showing("PersistentActor"));
        Object app = hub("stage");
        assertEquals(4, number(app, "screenId"));
        // The settings record gives it back
        set(app, "screenId", Integer.valueOf(0));
        hubClass().getMethod("restore", app.getClass()).invoke(null, app);
        assertEquals(4, number(app, "screenId"));
    }
    @Test
    public void test4_helpShowsATopicsPageAndGoesBack() throws Exception
    {
        open("PersistentActor");
        // Help is the second entry; the left soft key opens a topic, the right one goes back
        key(-2);
        key(-5);
        open("BattleScreen");
        final Object help = field(hub("stage"), "focus");
        final Object topics = field(help, "content");
        key(-6);
        until("a topic's page shows", new Condition() {
            public boolean holds() throws Exception
            {
                return !Boolean.TRUE.equals(field(topics, "visible"));
            }
        });
        Thread.sleep(1000);
        key(-7);
        until("the topics show again", new Condition() {
            public boolean holds() throws Exception
            {
                return Boolean.TRUE.equals(field(topics, "visible"));
            }
        });
        Thread.sleep(1000);
        key(-7);
        until("the main menu shows again", showing("PersistentActor"));
    }
    // Length of the run of kind through cell i along step 1 (a row) or 8 (a column)
    static int run(int[] cells, int i, int step)
    {
        int n = 1;
        for (int j = i - step; j >= 0 && (step == 8 || j / 8 == i / 8) && cells[j] == cells[i]; j -= step)
            ++n;
        for (int j = i + step; j < 64 && (step == 8 || j / 8 == i / 8) && cells[j] == cells[i]; j += step)
            ++n;
        return n;
    }

    static boolean makesLine(int[] cells, int a, int b)
    {
        int[] c = (int[])cells.clone();
        c[a] = cells[b];
        c[b] = cells[a];
        return run(c, a, 1) >= 3 || run(c, a, 8) >= 3 || run(c, b, 1) >= 3 || run(c, b, 8) >= 3;
    }

    @Test
    public void test5_aLegalSwapScoresInANormalGame() throws Exception
    {
        open("PersistentActor");
        // Play is the first entry, normal mode; the first game is the tutorial, which the right
        // soft key skips for a game of its own
        key(-5);
        open("PuzzleScreen");
        key(-7);
        final Object app = hub("stage");
        until("a normal game waits for a move", new Condition() {
            public boolean holds() throws Exception
            {
                Object state = field(app, "state");
                Object screen = field(app, "currentScreen");
                return state != null && number(state, "mode") == 1 && !Boolean.TRUE.equals(field(state, "demo"))
                    && number(state, "phase") == 2 && screen != null
                    && Boolean.TRUE.equals(field(field(screen, "cursor"), "canMove"));
            }
        });
        final Object state = field(app, "state");
        int[] cells = (int[])field(state, "cellStates");
        int from = -1;
        int step = 0;
        for (int a = 0; a < 64 && from < 0; ++a)
            for (int s = 1; s <= 8 && from < 0; s += 7)
                if ((s == 1 ? a % 8 < 7 : a < 56) && makesLine(cells, a, a + s))
                {
                    from = a;
                    step = s;
                }
        assertTrue(from >= 0);
        assertEquals(0, number(state, "score"));

        // Arrows to the gem, '5' picks it, an arrow swaps it with its neighbour
        Object cursor = field(field(app, "currentScreen"), "cursor");
        for (int k = number(cursor, "column"); k < from % 8; ++k)
            key(-4);
        for (int k = number(cursor, "column"); k > from % 8; --k)
            key(-3);
        for (int r = number(cursor, "row"); r < from / 8; ++r)
            key(-2);
        for (int r = number(cursor, "row"); r > from / 8; --r)
            key(-1);
        assertEquals(from, number(cursor, "row") * 8 + number(cursor, "column"));
        key('5');
        key(step == 1 ? -4 : -2);
        until("the line scores", new Condition() {
            public boolean holds() throws Exception
            {
                return number(state, "score") > 0;
            }
        });
        assertEquals(0, number(state, "errorCount"));
    }
}
