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
                return s != null && s.getClass().getName().equals(name) && field(s, "display") != null;
            }
        };
    }

    static void until(String what, Condition condition) throws Exception
    {
        for (long end = System.currentTimeMillis() + 30000; !condition.holds(); Thread.sleep(20))
            if (System.currentTimeMillis() > end)
                fail("timed out waiting until " + what);
    }

    static void key(int code) throws Exception
    {
        Canvas canvas = (Canvas)hub("renderer");
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, Integer.valueOf(code));
        Thread.sleep(100);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, Integer.valueOf(code));
        Thread.sleep(300);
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
        // The first entry is language 118, kept as level 6
        assertEquals(6, ((Number)field(hub("display"), "level")).intValue());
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

    @Test
    public void test4_newGameFromTheMainMenuStartsANormalGame() throws Exception
    {
        untilFocusOnAnEntry();
        key(-5);
        until("the game shows", showing("GameScreen"));
        assertEquals(1, ((Number)field(field(hub("display"), "currentGame"), "mode")).intValue());
    }
}
