import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.invoke.MethodHandles;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays program D's game from its JAD by keys, one session in order: normal play, pause with a
 * board event pending, the saved game and "continue?", the cheat, a level up, the timed mode to
 * its end, the summary, name entry and the score view. State is read (and the board set, so that
 * a known move is on it) by reflection through the MIDlet's class loader.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DGameTest
{
    static MIDlet midlet;

    interface Condition
    {
        boolean holds() throws Throwable;
    }

    @BeforeClass
    public static void start() throws Throwable
    {
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "432",
            new File("target/flight-d.jad").getAbsolutePath()});
        until("the game's canvas shows", new Condition() {
            public boolean holds() throws Throwable
            {
                midlet = MIDletBridge.getCurrentMIDlet();
                return midlet != null && midlet.getClass().getName().equals("GameMidlet")
                    && hub("renderer") != null && Display.getDisplay(midlet).getCurrent() == hub("renderer");
            }
        });
        // Language, sound question, main menu
        for (int i = 0; i < 2; i++)
        {
            untilFocusOnAnEntry();
            key(-5);
        }
        until("the main menu shows", scene(18));
    }

    static Object hub(String name) throws Throwable
    {
        return midlet.getClass().getClassLoader().loadClass("GameState").getField(name).get(null);
    }

    static Object get(Object o, String path) throws Throwable
    {
        for (String name : path.split("\\."))
            o = o.getClass().getField(name).get(o);
        return o;
    }

    static int num(Object o, String path) throws Throwable
    {
        return ((Number)get(o, path)).intValue();
    }

    static void set(Object o, String name, int value) throws Throwable
    {
        synchronized (hub("lock")) { o.getClass().getField(name).setInt(o, value); }
    }

    // Method handles, as Method.invoke's generated accessors cannot be loaded beside the MIDlet's classes
    static void call(Object o, String name, int... args) throws Throwable
    {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length + 1];
        values[0] = o;
        for (int i = 0; i < args.length; i++)
        {
            types[i] = int.class;
            values[i + 1] = Integer.valueOf(args[i]);
        }
        java.lang.reflect.Method m = o.getClass().getMethod(name, types);
        m.setAccessible(true);
        MethodHandles.lookup().unreflect(m).invokeWithArguments(values);
    }

    static String text(String path) throws Throwable
    {
        return new String((byte[])get(get(app(), path), "bytes"), "ISO-8859-1");
    }

    static Object app() throws Throwable
    {
        return hub("display");
    }

    static Object game() throws Throwable
    {
        return get(app(), "currentGame");
    }

    static Condition scene(final int id)
    {
        return new Condition() {
            public boolean holds() throws Throwable
            {
                Object s = get(app(), "current");
                return s != null && get(s, "view") != null && num(s, "sceneId") == id;
            }
        };
    }

    static Condition ready(final int id)
    {
        return new Condition() {
            public boolean holds() throws Throwable
            {
                return scene(id).holds() && get(app(), "current.opening").equals(Boolean.FALSE);
            }
        };
    }

    static Condition phase(final int p)
    {
        return new Condition() {
            public boolean holds() throws Throwable
            {
                // and the screen's opening is over, so it takes keys
                return scene(16).holds() && num(game(), "phase") == p && get(app(), "current.opening").equals(Boolean.FALSE);
            }
        };
    }

    static void until(String what, Condition condition) throws Throwable
    {
        for (long end = System.currentTimeMillis() + 30000; !condition.holds(); Thread.sleep(20))
            if (System.currentTimeMillis() > end)
                fail("timed out waiting until " + what);
    }

    static void untilFocusOnAnEntry() throws Throwable
    {
        until("an entry has the focus", new Condition() {
            public boolean holds() throws Throwable
            {
                return get(app(), "focusedWidget").getClass().getName().equals("Command");
            }
        });
    }

    static void press(int code, boolean down) throws Throwable
    {
        Canvas canvas = (Canvas)hub("renderer");
        call(canvas, down ? "keyPressed" : "keyReleased", code);
    }

    static void hold(int code, int ms) throws Throwable
    {
        press(code, true);
        Thread.sleep(ms);
        press(code, false);
        Thread.sleep(200);
    }

    static void key(int... codes) throws Throwable
    {
        for (int code : codes)
            hold(code, 100);
    }

    // A board with no line (kinds (column + 2 row) % 4) but kind 5 at the cursor's row two and
    // one cells to its left and one to its right: moving the cursor's gem right makes a line,
    // moving it left does not.
    static void setBoard() throws Throwable
    {
        until("the player may pick", phase(2));
        Object cursor = get(app(), "current.cursor");
        int r = num(cursor, "row"), c = num(cursor, "col");
        assertTrue(c >= 2 && c <= 6);
        Object game = game();
        synchronized (hub("lock"))
        {
            for (int i = 0; i < 64; i++)
            {
                int kind = i / 8 == r && (i % 8 == c - 2 || i % 8 == c - 1 || i % 8 == c + 1) ? 5 : (i % 8 + 2 * (i / 8)) % 4;
                call(game, "setCell", i, kind);
            }
        }
    }

    // The cursor's gem of setBoard moved right: the line scores and the board comes to rest
    static void swapTheLine() throws Throwable
    {
        key(-5, -4);
        until("the line scores", new Condition() {
            public boolean holds() throws Throwable
            {
                return num(game(), "score") > 0;
            }
        });
        until("the board settles", phase(2));
    }

    static void newGame(int down, int mode) throws Throwable
    {
        until("the main menu shows", scene(18));
        untilFocusOnAnEntry();
        for (int i = 0; i < down; i++)
            key(-2);
        key(-5);
        until("the game shows", scene(16));
        if (((Boolean)get(game(), "demo")).booleanValue())
        {
            // The first game of a mode is its tutorial: the left soft key skips it
            Thread.sleep(1000);
            key(-6);
            until("the tutorial is skipped", new Condition() {
                public boolean holds() throws Throwable
                {
                    return !((Boolean)get(game(), "demo")).booleanValue();
                }
            });
        }
        assertEquals(mode, num(game(), "mode"));
    }

    static void pauseToMainMenu() throws Throwable
    {
        key(-7);
        until("the pause menu shows", scene(20));
        untilFocusOnAnEntry();
        key(-2, -2, -5);
        until("the main menu shows", scene(18));
    }

    @Test
    public void test1_aLegalSwapScoresARefusedOneSlidesBack() throws Throwable
    {
        newGame(0, 1);
        setBoard();
        int[] cells = ((int[])get(game(), "cells")).clone();
        key(-5, -3);
        until("the refused swap slid back", phase(2));
        assertEquals(0, num(game(), "score"));
        assertArrayEquals(cells, (int[])get(game(), "cells"));
        swapTheLine();
    }

    @Test
    public void test2_pauseWhileTheBoardMovesThenResume() throws Throwable
    {
        setBoard();
        int score = num(game(), "score");
        key(-5, -4);
        // The swap's events are still pending
        key(-7);
        until("the pause menu shows", scene(20));
        untilFocusOnAnEntry();
        key(-5);
        until("the game is back and settles", phase(2));
        assertTrue(num(game(), "score") > score);
    }

    @Test
    public void test3_aLeftGameIsKeptThroughARestartAndContinued() throws Throwable
    {
        int score = num(game(), "score");
        int[] cells = ((int[])get(game(), "cells")).clone();
        pauseToMainMenu();
        // The MIDlet quits and starts again: the sound question, then the main menu
        final MIDlet before = midlet;
        call(app(), "exit");
        until("the MIDlet ends", new Condition() {
            public boolean holds() throws Throwable
            {
                return MIDletBridge.getMIDletContext(before) == null;
            }
        });
        ((org.microemu.app.Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        until("the game's canvas shows again", new Condition() {
            public boolean holds() throws Throwable
            {
                midlet = MIDletBridge.getCurrentMIDlet();
                return midlet != null && midlet != before && midlet.getClass().getName().equals("GameMidlet")
                    && hub("renderer") != null && Display.getDisplay(midlet).getCurrent() == hub("renderer");
            }
        });
        untilFocusOnAnEntry();
        key(-5);
        until("the main menu shows", scene(18));
        untilFocusOnAnEntry();
        key(-5);
        until("continue? is asked", scene(21));
        untilFocusOnAnEntry();
        key(-5);
        until("the game is back", phase(2));
        assertEquals(score, num(game(), "score"));
        assertArrayEquals(cells, (int[])get(game(), "cells"));
    }

    @Test
    public void test4_theCheatHoldAndSequenceUnlockItsKeys() throws Throwable
    {
        until("the player may pick", phase(2));
        // 0 held over 3 s opens the sequence, # three times turns on the frame-rate readout
        hold(48, 4000);
        assertEquals(0, num(get(app(), "current"), "cheatIndex"));
        key(35, 35, 35, 50, 52, 51, 50, 56, 55);
        assertEquals(-1, num(get(app(), "current"), "cheatIndex"));
        assertEquals(Boolean.TRUE, get(game(), "unlocked"));
        assertEquals(Boolean.TRUE, get(app(), "current.showFps"));
        Thread.sleep(300);
        assertTrue(text("current.focusLabel.text").startsWith("FPS"));
        int score = num(game(), "score");
        key(35);
        assertEquals(score + 100 * num(game(), "level"), num(game(), "score"));
    }

    @Test
    public void test4a_theHintKeyBlinksAGemOfAMove() throws Throwable
    {
        setBoard();
        key(48);
        final Object gem = ((Object[])get(game(), "board.cells"))[num(game(), "hintCell")];
        until("the hinted gem shows its second frame", new Condition() {
            public boolean holds() throws Throwable
            {
                return num(gem, "sprite.frame") == 1;
            }
        });
    }

    @Test
    public void test5_aFullBarLevelsUpWithItsBonus() throws Throwable
    {
        setBoard();
        Object progress = get(app(), "progress");
        set(progress, "points", num(progress, "target") - 1);
        key(-5, -4);
        until("level 2", new Condition() {
            public boolean holds() throws Throwable
            {
                return num(game(), "level") == 2;
            }
        });
        // The new level's bar shows at once that it is empty
        synchronized (hub("lock")) { assertEquals(0, num(progress, "barFill.width")); }
        assertTrue(text("current.dialogPanel.text").indexOf("02") >= 0);
        int score = num(game(), "score");
        until("the level bonus", new Condition() {
            public boolean holds() throws Throwable
            {
                return num(game(), "score") > 0 && num(game(), "phase") == 2;
            }
        });
        assertTrue(num(game(), "score") > score);
    }

    @Test
    public void test6_timedModeDrainsThenEndsToTheSummaryNameAndScores() throws Throwable
    {
        pauseToMainMenu();
        newGame(1, 2);
        until("the player may pick", phase(2));
        long start = System.currentTimeMillis();
        final Object progress = get(app(), "progress");
        final int width = num(progress, "barFill.width");
        until("the bar drains on screen", new Condition() {
            public boolean holds() throws Throwable
            {
                return num(progress, "barFill.width") < width;
            }
        });
        // A move after a while: the board comes to rest again, and the playing time still counts
        // from the start
        Thread.sleep(1000);
        setBoard();
        swapTheLine();
        set(game(), "score", 90000);
        set(progress, "points", 1);
        until("the summary shows", ready(24));
        assertEquals(90000, num(game(), "score"));
        assertTrue(num(game(), "elapsed") >= System.currentTimeMillis() - start);
        // A top-five score: the left key enters a name
        key(-6);
        until("name entry shows", ready(23));
        // With no name OK is hidden and its key does nothing; a name shows it at the bottom left
        key(-6);
        Thread.sleep(1000);
        assertTrue(ready(23).holds());
        key(50, 50, 52);
        Thread.sleep(1200);
        Object ok = get(app(), "current.firstCommand");
        assertTrue(get(ok, "visible").equals(Boolean.TRUE) && num(ok, "posX") == 0 && num(ok, "posY") + num(ok, "height") == 432);
        assertTrue(text("current.commandLabel.text").startsWith("OK") && text("current.focusLabel.text").startsWith("Clear"));
        key(-6);
        until("the score view shows", ready(22));
        assertEquals(90000, ((int[])get(app(), "scoreTable"))[5]);
        // Back goes to the main menu, not to name entry again
        key(-7);
        until("the main menu shows", scene(18));
    }
}
