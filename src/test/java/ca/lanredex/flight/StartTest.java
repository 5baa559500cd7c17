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

    static Object call(Object o, String name, Object... args) throws Exception
    {
        for (java.lang.reflect.Method m : o.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                return m.invoke(o, args);
        throw new NoSuchMethodException(name);
    }

    static Object state() throws Exception
    {
        return field(hub("stage"), "state");
    }

    static String focus() throws Exception
    {
        Object focus = field(hub("stage"), "focus");
        return focus == null ? null : focus.getClass().getSimpleName();
    }

    static void until(String what, Condition condition) throws Exception
    {
        for (long end = System.currentTimeMillis() + 30000; !condition.holds(); Thread.sleep(20))
            if (System.currentTimeMillis() > end)
                fail("timed out waiting until " + what + " (" + focus() + " shows)");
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
        assertEquals(4, number(app, "language"));
        // The settings record gives it back
        set(app, "language", Integer.valueOf(0));
        hubClass().getMethod("restore", app.getClass()).invoke(null, app);
        assertEquals(4, number(app, "language"));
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

    // A board with no line and no move: kind (3 * row + column) % 7
    static void noMoveBoard(int[] cells)
    {
        for (int i = 0; i < 64; ++i)
            cells[i] = (3 * (i / 8) + i % 8) % 7;
    }

    @Test
    public void test6_swapsAreRefusedOrScoreInChainsAndTheBoardRefills() throws Exception
    {
        Object state = state();
        int[] cells = (int[])field(state, "cellStates");
        int level = number(state, "level");
        synchronized (hub("lock"))
        {
            // Rows 6 and 7 begin 0 6 6 0 and 5 5 6 5: swapping (7,2) right lines up row 7's 5s,
            // whose fall then lines up 6 6 6
            noMoveBoard(cells);
            System.arraycopy(new int[] {0, 6, 6, 0, 1, 2, 3, 4, 5, 5, 6, 5}, 0, cells, 48, 12);
            // Row 0 ends 4 4 6 4, a move the chain's falls leave alone; the board's seed is set, so
            // the refill is the same each run and does not end the game with a board that has no move
            cells[5] = 4;
            cells[7] = 4;
            set(field(state, "dice"), "value", Integer.valueOf(1));
            int errors = number(state, "errorCount");
            int moves = number(state, "moveCount");
            int score = number(state, "score");
            set(state, "phase", Integer.valueOf(3));
            assertEquals(Boolean.FALSE, call(state, "tryMove", Integer.valueOf(-13), Integer.valueOf(0), Integer.valueOf(0)));
            assertEquals(errors + 1, number(state, "errorCount"));
            assertEquals(0, cells[0]);
            // Off the board: refused, and no error
            set(state, "phase", Integer.valueOf(3));
            assertEquals(Boolean.FALSE, call(state, "tryMove", Integer.valueOf(13), Integer.valueOf(0), Integer.valueOf(0)));
            assertEquals(errors + 1, number(state, "errorCount"));
            set(state, "phase", Integer.valueOf(3));
            assertEquals(Boolean.TRUE, call(state, "tryMove", Integer.valueOf(-13), Integer.valueOf(7), Integer.valueOf(2)));
            assertEquals(moves + 1, number(state, "moveCount"));
            assertEquals(6, cells[59]);

            call(state, "advanceTime", Integer.valueOf(300));
            assertEquals(score + 30 * level, number(state, "score"));
            assertTrue(cells[56] == -1 && cells[57] == -1 && cells[58] == -1);
            call(state, "advanceTime", Integer.valueOf(300));
            for (int i = 0; i < 64; ++i)
                assertTrue(cells[i] >= 0 && cells[i] < 7);
            assertEquals(0, cells[56]);
            assertEquals(6, cells[57]);
            assertEquals(6, cells[58]);
            call(state, "advanceTime", Integer.valueOf(5000));
            // The second line is a chain of two: twice the points
            assertEquals(2, number(state, "chain"));
            assertTrue(number(state, "score") >= score + 90 * level);
        }
        until("the board stands still", new Condition() {
            public boolean holds() throws Exception
            {
                return number(state(), "phase") == 2;
            }
        });
    }

    @Test
    public void test7_aBoardWithNoMoveEndsTheGameAndATopScoreIsNamed() throws Exception
    {
        final Object app = hub("stage");
        Object state = state();
        synchronized (hub("lock"))
        {
            noMoveBoard((int[])field(state, "cellStates"));
            set(state, "score", Integer.valueOf(2000));
            set(state, "phase", Integer.valueOf(1));
            set(state, "animPhase", Integer.valueOf(1));
            set(state, "stepTime", Integer.valueOf(0));
            call(state, "advanceTime", Integer.valueOf(1));
            assertEquals(-1, number(state, "pendingMove"));
            // Game over once the message closes
            assertEquals(4, number(state, "nextAction"));
        }
        open("Menu2");
        key(-6);
        open("AppScreen");
        key('5');
        Thread.sleep(1500);
        key(-6);
        open("ListScreen");
        int[] highScores = (int[])field(app, "highScores");
        assertEquals(2000, highScores[3]);
        assertEquals(3, number(app, "cursorIndex"));
        // The five rows fit the view: it does not scroll
        Object screen = field(app, "focus");
        Object view = call(field(screen, "panel"), "getValue", Integer.valueOf(4));
        assertEquals(0, number(view, "scrollTop"));
        // The new entry is in app.bin already
        highScores[3] = 0;
        hubClass().getMethod("restore", app.getClass()).invoke(null, app);
        assertEquals(2000, highScores[3]);
        key(-7);
        open("PersistentActor");
    }

    // Waits for the game's MIDlet and its canvas; again after a restart
    static void started() throws Exception
    {
        until("the game's MIDlet runs", new Condition() {
            public boolean holds() throws Exception
            {
                midlet = MIDletBridge.getCurrentMIDlet();
                return midlet != null && midlet.getClass().getName().equals("ca.lanredex.flight.J2MEApp")
                    && hub("canvas") != null;
            }
        });
    }

    @Test
    public void test8_exitSavesAndARestartKeepsTheScores() throws Exception
    {
        open("PersistentActor");
        final MIDlet before = midlet;
        // The right soft key asks; its answer is Yes
        key(-7);
        open("Turn");
        key(-6);
        until("the MIDlet ends", new Condition() {
            public boolean holds() throws Exception
            {
                return MIDletBridge.getMIDletContext(before) == null;
            }
        });
        ((org.microemu.app.Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        started();
        assertTrue(midlet != before);
        open("PersistentActor");
        Object app = hub("stage");
        assertEquals(2000, ((int[])field(app, "highScores"))[3]);
        assertEquals(4, number(app, "language"));
    }

    // Walks the main menu down to an entry and takes it
    static void menu(int entry) throws Exception
    {
        open("PersistentActor");
        for (int i = 0; i < entry; ++i)
            key(-2);
        key(-5);
    }

    static Condition holds(final String name, final int value)
    {
        return new Condition() {
            public boolean holds() throws Exception
            {
                return number(state(), name) == value;
            }
        };
    }

    @Test
    public void test9_highScoresResetAfterAYes() throws Exception
    {
        menu(2);
        open("ListScreen");
        key(-6);
        open("Turn");
        // No is offered first
        key(-4);
        key(-6);
        final int[] highScores = (int[])field(hub("stage"), "highScores");
        until("the scores are reset", new Condition() {
            public boolean holds() throws Exception
            {
                return highScores[3] == 1500;
            }
        });
        open("ListScreen");
        key(-7);
    }

    @Test
    public void testA_optionsTurnTheSoundOffAndOnAndResetTheTutorials() throws Exception
    {
        final Object app = hub("stage");
        menu(3);
        open("Overlay");
        // The left soft key takes the sound's choice, the right one saves and goes back
        key(-4);
        key(-6);
        assertEquals(Boolean.FALSE, field(app, "soundOn"));
        assertEquals(Boolean.FALSE, call(app, "playTone", Integer.valueOf(21), Boolean.TRUE));
        key(-3);
        key(-6);
        assertEquals(Boolean.TRUE, field(app, "soundOn"));
        // Down to the tutorials, whose reset asks first
        key(-2);
        key(-6);
        // A notice, with its one key on the right
        open("Turn");
        key(-7);
        open("Overlay");
        key(-7);
        open("PersistentActor");
        assertEquals(Boolean.TRUE, field(app, "soundOn"));
        assertTrue(((boolean[])field(app, "tutorialMarks"))[0]);
    }

    @Test
    public void testB_theTutorialShowsItsStepsAndItsSkipKeyStartsAGame() throws Exception
    {
        menu(0);
        open("PuzzleScreen");
        final Object state = state();
        assertEquals(Boolean.TRUE, field(state, "demo"));
        final Object screen = field(hub("stage"), "currentScreen");
        until("the tutorial's second step", new Condition() {
            public boolean holds() throws Exception
            {
                return number(screen, "levelNumber") >= 2;
            }
        });
        key(-7);
        until("a game of its own", new Condition() {
            public boolean holds() throws Exception
            {
                return state() != state && !Boolean.TRUE.equals(field(state(), "demo"));
            }
        });
        assertTrue(!((boolean[])field(hub("stage"), "tutorialMarks"))[0]);
        until("the game waits for a move", holds("phase", 2));
    }

    @Test
    public void testC_aPickTimesOutAndAHintShows() throws Exception
    {
        final Object state = state();
        final Object menu = field(state, "menu");
        key('5');
        until("a gem is picked", holds("phase", 3));
        int moves = number(state, "moveCount");
        until("the pick times out", new Condition() {
            public boolean holds() throws Exception
            {
                return number(menu, "movingIndex") == -1;
            }
        });
        until("the model lets the pick go", holds("phase", 2));
        key(-4);
        key(-2);
        assertEquals(moves, number(state, "moveCount"));
        // A hint comes after 15 s without a key
        int hints = number(state, "hintCount");
        set(field(hub("stage"), "currentScreen"), "idleCounter", Integer.valueOf(14000));
        until("a hint shows", holds("hintCount", hints + 1));
    }

    @Test
    public void testD_pauseResumesOrKeepsTheGameToContinue() throws Exception
    {
        final Object state = state();
        final int score = number(state, "score");
        key(-7);
        open("PersistentActor");
        key(-7);
        open("PuzzleScreen");
        assertTrue(state() == state);
        key(-7);
        open("PersistentActor");
        // Main menu is the fourth entry; the game is kept
        key(-2);
        key(-2);
        key(-2);
        key(-5);
        open("PersistentActor");
        assertEquals(Boolean.TRUE, hubClass().getMethod("hasSavedGame", int.class).invoke(null, Integer.valueOf(1)));
        menu(0);
        open("Turn");
        // Yes, go on with it
        key(-6);
        open("PuzzleScreen");
        until("the saved game is back", new Condition() {
            public boolean holds() throws Exception
            {
                return number(state(), "score") == score && number(state(), "phase") == 2;
            }
        });
    }

    static int bar(String name) throws Exception
    {
        return number(field(hub("stage"), "bar"), name);
    }

    // Starts a timed game from the main menu, past its tutorial
    static Object timedGame() throws Exception
    {
        open("PersistentActor");
        key(-4);
        key(-5);
        open("PuzzleScreen");
        if (Boolean.TRUE.equals(field(state(), "demo")))
            key(-7);
        until("a timed game waits for a move", new Condition() {
            public boolean holds() throws Exception
            {
                return number(state(), "mode") == 2 && !Boolean.TRUE.equals(field(state(), "demo"))
                    && number(state(), "phase") == 2;
            }
        });
        return state();
    }

    @Test
    public void testE_aTimedGameDrainsUnlocksTheCheatAndEndsWhenTimeRunsOut() throws Exception
    {
        key(-7);
        open("PersistentActor");
        key(-2);
        key(-2);
        key(-2);
        key(-5);
        final Object state = timedGame();
        final Object screen = field(hub("stage"), "currentScreen");
        int full = bar("value");
        Thread.sleep(1000);
        assertTrue(bar("value") < full - 10);

        // '0' held for 3 s, then 2 4 3 2 8 7
        press('0');
        until("the cheat listens", new Condition() {
            public boolean holds() throws Exception
            {
                return number(screen, "sequenceIndex") == 0;
            }
        });
        release('0');
        for (char c : "243287".toCharArray())
            key(c);
        until("the cheat is on", new Condition() {
            public boolean holds() throws Exception
            {
                return Boolean.TRUE.equals(field(state, "cheatActive")) && number(state, "phase") == 2;
            }
        });
        // '1' slows the drain
        key('1');
        assertEquals(Boolean.TRUE, field(field(hub("stage"), "bar"), "fastMode"));
        assertEquals(15 / 7, bar("speed"));

        // '0' takes back a move: board, score, bar and move count
        int moves = number(state, "moveCount");
        int score = number(state, "score");
        int value;
        synchronized (hub("lock"))
        {
            int[] cells = (int[])field(state, "cellStates");
            noMoveBoard(cells);
            // (1,0) up lines up row 0's 2s
            cells[1] = 2;
            cells[8] = 2;
            // Row 7 reads 0 0 2 0: a move that the refill of row 0 leaves standing, so no new
            // board is dealt (which would drop the undo)
            cells[57] = 0;
            cells[59] = 0;
            // A full bar again, so that time cannot run out on a slow machine before the undo
            set(field(hub("stage"), "bar"), "value", Integer.valueOf(full));
            value = bar("value");
            set(state, "phase", Integer.valueOf(3));
            assertEquals(Boolean.TRUE, call(state, "tryMove", Integer.valueOf(15), Integer.valueOf(1), Integer.valueOf(0)));
        }
        until("the move scores", new Condition() {
            public boolean holds() throws Exception
            {
                return number(state, "phase") == 2 && number(state, "score") > 0;
            }
        });
        assertTrue(bar("value") > value);
        key('0');
        final int before = score;
        until("the move is taken back", new Condition() {
            public boolean holds() throws Exception
            {
                return number(state, "score") == before;
            }
        });
        assertEquals(moves, number(state, "moveCount"));
        assertTrue(bar("value") <= value && bar("value") > value - 20);

        set(field(hub("stage"), "bar"), "value", Integer.valueOf(1));
        open("Menu2");
        key(-7);
        // The next timed game drains at its level's rate
        timedGame();
        assertEquals(Boolean.FALSE, field(field(hub("stage"), "bar"), "fastMode"));
        assertEquals(15, bar("speed"));
    }

    static String text(Object slot) throws Exception
    {
        byte[] data = (byte[])field(field(slot, "text"), "data");
        int n = 0;
        while (n < data.length && data[n] != 0)
            ++n;
        return new String(data, 0, n, "ISO-8859-1");
    }

    @Test
    public void testF_aboutShowsTheVersionAndMoreGamesItsPage() throws Exception
    {
        key(-7);
        open("PersistentActor");
        key(-2);
        key(-2);
        key(-2);
        key(-5);
        menu(4);
        open("AppScreen");
        Object about = field(hub("stage"), "focus");
        String shown = text(call(field(about, "panel"), "getValue", Integer.valueOf(4)));
        assertTrue(shown, shown.indexOf("1.1.35") >= 0 && shown.indexOf("-Error") < 0);
        key(-7);
        // The descriptor's MoreGames-Impl is static: the entry shows, with its page
        menu(5);
        open("AppScreen");
        assertEquals(13, number(field(hub("stage"), "focus"), "screenType"));
        key(-7);
        open("PersistentActor");
    }

    @Test
    public void testG_aChoiceInItsScrolledStripIsDrawnAgain() throws Exception
    {
        Object list = field(field(hub("stage"), "focus"), "content");
        // The first entry's choice of mode: the right arrow scrolls its strip on to Timed
        Object choice = call(call(list, "itemAt", Integer.valueOf(0)), "childAt", Integer.valueOf(1));
        while (number(choice, "selectedIndex") != 1)
            key(-4);
        Object timed = call(choice, "itemAt", Integer.valueOf(1));
        assertEquals(44, number(field(timed, "container"), "scrollLeft"));
        Object context = hub("paintContext");
        synchronized (hub("lock"))
        {
            int count = number(context, "count");
            call(timed, "invalidate");
            // It shows in the strip, so its area on the canvas is marked to be drawn
            assertEquals(count + 1, number(context, "count"));
            assertEquals(((Number)call(timed, "getAbsoluteLeft")).intValue(), ((short[])field(context, "xs"))[count]);
            assertEquals(44, ((short[])field(context, "dxs"))[count]);
        }
    }
}
