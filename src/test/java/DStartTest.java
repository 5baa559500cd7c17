import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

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
 * Starts program D from its JAD in MicroEmulator as a phone does (the trial's launch count lets
 * the game run), plays it by keys and reads its state through the MIDlet's own class loader. The
 * tests run in order, one session.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DStartTest
{
    static MIDlet midlet;

    interface Condition
    {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void start() throws Exception
    {
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "432",
            new File("target/flight-d.jad").getAbsolutePath()});
        until("the game's canvas shows", new Condition() {
            public boolean holds() throws Exception
            {
                midlet = MIDletBridge.getCurrentMIDlet();
                return midlet != null && midlet.getClass().getName().equals("GameMidlet")
                    && hub("renderer") != null && Display.getDisplay(midlet).getCurrent() == hub("renderer");
            }
        });
    }

    static Object hub(String name) throws Exception
    {
        return midlet.getClass().getClassLoader().loadClass("GameState").getField(name).get(null);
    }

    static Object field(Object o, String name) throws Exception
    {
        return o.getClass().getField(name).get(o);
    }

    static Object screen() throws Exception
    {
        return field(hub("display"), "current");
    }

    // The current screen is of this class and has been built from its archive group
    static Condition showing(final String name)
    {
        return new Condition() {
            public boolean holds() throws Exception
            {
                Object s = screen();
                return s != null && s.getClass().getName().equals(name) && field(s, "view") != null;
            }
        };
    }

    static void until(String what, Condition condition) throws Exception
    {
        for (long end = System.currentTimeMillis() + 30000; !condition.holds(); Thread.sleep(20))
            if (System.currentTimeMillis() > end)
                fail("timed out waiting until " + what + " (showing " + screen() + ", focus " + field(hub("display"), "focusedWidget") + ")");
    }

    static void key(int code) throws Exception
    {
        send("keyPressed", code);
        Thread.sleep(100);
        send("keyReleased", code);
        Thread.sleep(300);
    }

    static void send(String event, int code) throws Exception
    {
        // Called on Canvas's own method: reflection on the MIDlet's class fails once the JDK
        // turns repeated calls into generated accessors
        java.lang.reflect.Method method = Canvas.class.getDeclaredMethod(event, int.class);
        method.setAccessible(true);
        method.invoke(hub("renderer"), Integer.valueOf(code));
    }

    @Test
    public void test1_theTrialLetsTheGameRunItsFramesOnAFirstRun() throws Exception
    {
        assertTrue(((Boolean)hub("demo").getClass().getMethod("isTrialActive").invoke(hub("demo"))).booleanValue());
        // A first run asks for the language: its group is loaded and the scene built by the frames
        until("the language list shows", showing("GameScene"));
    }

    @Test
    public void test2_aLanguageKeptThenTheSoundQuestion() throws Exception
    {
        // The list takes keys once its opening has passed and its entry has the focus
        until("an entry has the focus", new Condition() {
            public boolean holds() throws Exception
            {
                return field(hub("display"), "focusedWidget").getClass().getName().equals("Command");
            }
        });
        key(-5);
        until("the sound question shows", showing("DialogPanel"));
        // The first entry, id 118, is kept as language 6
        assertEquals(6, ((Number)field(hub("display"), "language")).intValue());
    }

    static void untilFocusOnAnEntry() throws Exception
    {
        until("an entry has the focus", new Condition() {
            public boolean holds() throws Exception
            {
                return field(hub("display"), "focusedWidget").getClass().getName().equals("Command");
            }
        });
    }

    @Test
    public void test3_yesTurnsSoundOnThenTheSplashLeadsToTheMainMenu() throws Exception
    {
        untilFocusOnAnEntry();
        key(-5);
        until("the main menu shows", showing("BaseScene"));
        assertEquals(Boolean.TRUE, field(hub("display"), "soundOn"));
    }

    static int focusId() throws Exception
    {
        return ((Number)field(field(hub("display"), "focusedWidget"), "id")).intValue();
    }

    static int sceneId() throws Exception
    {
        return ((Number)field(screen(), "sceneId")).intValue();
    }

    static Condition scene(final String name, final int id)
    {
        return new Condition() {
            public boolean holds() throws Exception
            {
                // and its opening has ended, so that it takes keys
                return showing(name).holds() && sceneId() == id && !Boolean.TRUE.equals(field(screen(), "opening"))
                    && !Boolean.TRUE.equals(field(screen(), "exiting"));
            }
        };
    }

    // Steps down the focused list until the entry with this id has the focus, then fires it
    static void choose(int id) throws Exception
    {
        untilFocusOnAnEntry();
        for (int i = 0; focusId() != id; i++) {
            if (i == 10)
                fail("no entry " + id);
            key(-2);
        }
        key(-5);
    }

    static Object app(String name) throws Exception
    {
        return field(hub("display"), name);
    }

    static String texts(Object w) throws Exception
    {
        StringBuffer out = new StringBuffer();
        try {
            out.append(new String((byte[])field(field(w, "text"), "bytes")).replace("\0", "")).append('|');
        }
        catch (Exception e) {
        }
        try {
            for (Object c = field(w, "firstChild"); c != null; c = field(c, "sibling"))
                out.append(texts(c));
        }
        catch (NoSuchFieldException e) {
        }
        return out.toString();
    }

    static Condition texts(final String part)
    {
        return new Condition() {
            public boolean holds() throws Exception
            {
                return texts(screen()).indexOf(part) >= 0;
            }
        };
    }

    static void backToTheMainMenu() throws Exception
    {
        key(-7);
        until("the main menu shows", scene("BaseScene", 18));
    }

    @Test
    public void test3a_optionsToggleMusicAndVibrationAndResetTutorials() throws Exception
    {
        choose(14);
        until("the options show", scene("ResultScreen", 19));
        untilFocusOnAnEntry();
        key(-5);
        assertEquals(Boolean.FALSE, app("soundOn"));
        key(-5);
        assertEquals(Boolean.TRUE, app("soundOn"));
        key(-2);
        key(-5);
        assertEquals(Boolean.FALSE, app("vibrationOn"));
        key(-5);
        assertEquals(Boolean.TRUE, app("vibrationOn"));
        // Tutorials seen (as a skipped tutorial leaves them) come back after the reset
        boolean[] tutorials = (boolean[])app("options");
        tutorials[0] = tutorials[1] = false;
        key(-2);
        assertEquals(10, focusId());
        key(-5);
        until("the reset's confirmation shows", scene("DialogPanel", 21));
        key(-7);
        until("the options show again", scene("ResultScreen", 19));
        assertTrue(tutorials[0] && tutorials[1]);
        backToTheMainMenu();
    }

    @Test
    public void test3b_highScoresShowTwoTabsAndResetToTheirDefaults() throws Exception
    {
        choose(16);
        until("the high scores show", scene("ScoresScreen", 17));
        untilFocusOnAnEntry();
        until("the normal tab shows", texts("ANNA|"));
        key(-4);
        until("the timed tab shows", texts("FINN|"));
        int[] table = (int[])app("scoreTable");
        table[0] = 7;
        key(-6);
        until("the reset asks", scene("DialogPanel", 21));
        untilFocusOnAnEntry();
        key(-4);
        assertEquals(88, focusId());
        key(-5);
        until("the high scores show again", scene("ScoresScreen", 17));
        assertEquals(10000, table[0]);
        assertEquals(Boolean.TRUE, app("tableReset"));
        backToTheMainMenu();
    }

    @Test
    public void test3c_aboutShowsTheDescriptorsVersion() throws Exception
    {
        choose(15);
        until("about shows", scene("GameScene2", 14));
        until("the version shows", texts("4.26.36"));
        assertTrue(texts(screen()).indexOf("-Error") < 0);
        backToTheMainMenu();
    }

    @Test
    public void test3d_moreGamesOffersTheDescriptorsAddressOnExit() throws Exception
    {
        choose(87);
        until("the more games question shows", scene("DialogPanel", 21));
        untilFocusOnAnEntry();
        key(-4);
        // Yes (-4) quits opening MoreGames_WAP_URI, so this session answers with Back
        assertEquals(-4, focusId());
        until("its Yes shows", texts("|Yes|"));
        backToTheMainMenu();
        assertEquals(Boolean.FALSE, field(midlet, "openUrlOnExit"));
    }

    @Test
    public void test3e_aKeyReleasedUnderAnotherCodeJamsNoOtherKey() throws Exception
    {
        untilFocusOnAnEntry();
        int entry = focusId();
        // The emulator presses # (Shift+3) and, Shift let go first, releases 3
        send("keyPressed", 35);
        send("keyReleased", 51);
        key(-2);
        assertTrue(focusId() != entry);
        key(-1);
        assertEquals(entry, focusId());
    }

    @Test
    public void test4_newGameFromTheMainMenuStartsANormalGame() throws Exception
    {
        untilFocusOnAnEntry();
        key(-5);
        until("the game shows", showing("GameScreen"));
        assertEquals(1, ((Number)field(field(hub("display"), "currentGame"), "mode")).intValue());
    }

    @Test
    public void test9_theQuitDialogGoesBackThenYesSavesAndEndsTheMidlet() throws Exception
    {
        // From the game, by its menu key: the tutorial's leads to the main menu, the pause menu's
        // entry 2 too
        // (the game takes the key once its opening and the tutorial's have passed)
        for (int i = 0; !showing("BaseScene").holds(); i++) {
            if (i == 20)
                fail("no menu from the game");
            key(-7);
            Thread.sleep(600);
        }
        if (sceneId() == 20)
            choose(2);
        until("the main menu shows", scene("BaseScene", 18));
        untilFocusOnAnEntry();
        key(-7);
        until("the quit dialog shows", scene("DialogPanel", 21));
        backToTheMainMenu();
        choose(21);
        until("the quit dialog shows", scene("DialogPanel", 21));
        untilFocusOnAnEntry();
        assertEquals(6, focusId());
        // Settings left to save are written as the MIDlet ends
        hub("display").getClass().getField("settingsDirty").setBoolean(hub("display"), true);
        key(-5);
        until("the MIDlet ends", new Condition() {
            public boolean holds() throws Exception
            {
                return Boolean.TRUE.equals(field(midlet, "destroyed"));
            }
        });
        assertEquals(Boolean.FALSE, app("settingsDirty"));
        assertEquals(Boolean.FALSE, field(midlet, "openUrlOnExit"));
    }
}
