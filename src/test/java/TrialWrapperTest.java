/*
 * Runs the trial wrapper in headless MicroEmulator from a temporary JAD, presses keys through the
 * MIDlet's display access and reads the wrapper's private state by reflection, loading its classes
 * through the MIDlet's own class loader. The tests run in name order as one session: each starts
 * on the screen the one before left, with midlet and demo set once in start. Every wait polls a
 * Condition every 20 ms and fails after 20 s, and screen() reads the canvas's screenState as a
 * number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Program D's trial wrapper in MicroEmulator: the MIDlet starts with a descriptor whose EXEC count
 * is used up, and the wrapper's screens are played by keys (its soft keys are swapped, so -6 goes
 * on and -7 leaves). The purchase SMS goes to the messaging stand-in, which never answers; the
 * only reply a test hands it is a wrong code, and the unlock-code check refuses every code here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialWrapperTest
{
    static final int ON = -6, LEAVE = -7;
    static MIDlet midlet;
    static Object demo;

    /**
     * Lets a polled check throw the reflection exceptions its field reads can raise.
     */
    interface Condition
    {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void start() throws Exception
    {
        File jad = File.createTempFile("trial", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // PORT, PRODUCT_ID, HARDWARE_ID and KEYWORD come back in the purchase SMS text that test3
        // checks.
        out.write("MIDlet-1: Game, , GameMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: test\n"
            + "MIDlet-Version: 4.26.36\nDEMO_MODE: EXEC\nDEMO_EXEC: 0\nPORT: 16565\n"
            + "PRODUCT_ID: 1001\nHARDWARE_ID: test\nKEYWORD: GAME\n");
        out.close();
        // Record stores are kept in memory, so nothing from an earlier run is read back; the JAD's
        // properties come in through --propertiesjad.
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "432", "GameMidlet",
            "--propertiesjad", jad.getAbsolutePath()});
        // The emulator's launcher can be current first, so this waits for GameMidlet itself, for
        // GameState.demo to be set and for the display to show the wrapper's canvas.
        until("the wrapper shows its canvas", new Condition() {
            public boolean holds() throws Exception
            {
                midlet = MIDletBridge.getCurrentMIDlet();
                if (midlet == null || !midlet.getClass().getName().equals("GameMidlet"))
                    return false;
                demo = hub("demo");
                return demo != null && Display.getDisplay(midlet).getCurrent() == canvas();
            }
        });
    }

    /**
     * Walks up the class chain because getDeclaredField sees only one class's own fields; the
     * first class that declares the name wins, and NoSuchFieldException comes only when none does.
     */
    static Object get(Object o, String name) throws Exception
    {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass())
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            }
            catch (NoSuchFieldException e)
            {
            }
        throw new NoSuchFieldException(name);
    }

    /**
     * Looks only at methods declared by the object's own class and matches by name and argument
     * count, taking the first one found; primitive parameters get boxed arguments, which invoke
     * unboxes.
     */
    static Object call(Object o, String name, Object... args) throws Exception
    {
        for (Method m : o.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
            {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        throw new NoSuchMethodException(name);
    }

    /**
     * Read again on each call, since startDemo can put up a new canvas, as test6 waits for.
     */
    static Object canvas() throws Exception
    {
        return get(demo, "canvas");
    }

    static int screen() throws Exception
    {
        return ((Integer)get(canvas(), "screenState")).intValue();
    }

    static String string(int index) throws Exception
    {
        // Loaded through the MIDlet's class loader, so this reads the text table the MIDlet itself
        // filled, not the test class path's copy that test7a uses.
        return ((String[])midlet.getClass().getClassLoader().loadClass("ResourceStrings").getField("strings").get(null))[index];
    }

    static void until(String what, Condition condition) throws Exception
    {
        // The condition is checked before the deadline, so one that already holds returns at once.
        for (long end = System.currentTimeMillis() + 20000; !condition.holds(); Thread.sleep(20))
            if (System.currentTimeMillis() > end)
                fail("timed out waiting until " + what);
    }

    static void untilScreen(final int screen) throws Exception
    {
        until("screen " + screen + " shows", new Condition() {
            public boolean holds() throws Exception
            {
                return screen() == screen;
            }
        });
    }

    static void key(int code) throws Exception
    {
        // One display for both: a key that ends the MIDlet leaves it none for the release
        org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        Thread.sleep(100);
    }

    // The stand-in's own state, read by tests only
    static Object standIn(String field) throws Exception
    {
        // The SMS connection class is loaded by name and its static field read, with no instance
        // of it.
        Field f = Class.forName("com.sun.cdc.io.j2me.sms.Protocol").getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void test1_theUsedUpExecCountShowsTheBuyScreen() throws Exception
    {
        // The descriptor's DEMO_EXEC of 0 shows as demoExec -1, and screen 0 is the buy screen.
        assertEquals(-1, ((Integer)get(demo, "demoExec")).intValue());
        assertEquals(0, screen());
        assertEquals(Boolean.TRUE, call(demo, "isTrialActive"));
        assertEquals("Full version", string(0));
        // The game stays back behind the buy screen
        Thread.sleep(1000);
        assertSame(canvas(), Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void test2_countryListThenProductPageThenManualPage() throws Exception
    {
        key(ON);
        untilScreen(1);
        // Screen 1 lists the wrapper's two countries; the next ON opens screen 3 for the selected
        // one.
        assertEquals(2, ((String[])call(demo, "getCountries")).length);
        key(ON);
        untilScreen(3);
        assertEquals("United Kingdom", get(canvas(), "selectedCountry"));
        assertEquals("GBP 3.00", call(demo, "getPrice", "United Kingdom"));
        // Key '1' opens screen 7, the manual page, and LEAVE returns to the product page.
        key('1');
        untilScreen(7);
        key(LEAVE);
        untilScreen(3);
    }

    @Test
    public void test3_thePurchaseSmsIsSentAndNoPaidReplyComes() throws Exception
    {
        key(ON);
        until("the stand-in takes the SMS", new Condition() {
            public boolean holds() throws Exception
            {
                return standIn("sent") != null;
            }
        });
        String text = (String)call(standIn("sent"), "getPayloadText");
        // The text starts with the JAD's KEYWORD and PORT, the wrapper's seed, PRODUCT_ID and
        // HARDWARE_ID, followed by country and price fields; startsWith lets further fields
        // follow.
        assertTrue(text, text.startsWith("GAME ;1;16565;" + call(demo, "getSeed") + ";1001;test;44;en;MT;3.00;3.00;GBP;1"));
        assertEquals("sms://80800", get(standIn("sent"), "address"));
        // The wrapper shows the message before it sets unlockState, so the test waits on both
        until("the SMS shows as sent and the wrapper waits on its reply", new Condition() {
            public boolean holds() throws Exception
            {
                return string(10).equals(get(canvas(), "message4")) && ((Integer)get(demo, "unlockState")).intValue() == 1;
            }
        });
        // A second later nothing has answered, so the wrapper stays on screen 4 and the trial
        // stays active.
        Thread.sleep(1000);
        assertEquals(4, screen());
        assertEquals(Boolean.TRUE, call(demo, "isTrialActive"));
    }

    @Test
    public void test4_theTimeOutMessage() throws Exception
    {
        Object listener = get(demo, "smsBilling");
        // ResetTask is built from its first declared constructor with the wrapper's smsBilling
        // listener and run at once on the test thread; screen 6 then shows text 26 in message6.
        Constructor reset = midlet.getClass().getClassLoader().loadClass("ResetTask").getDeclaredConstructors()[0];
        reset.setAccessible(true);
        ((Runnable)reset.newInstance(listener)).run();
        untilScreen(6);
        assertEquals(string(26), get(canvas(), "message6"));
    }

    @Test
    public void test5_aReplyWithAWrongCodeIsRefused() throws Exception
    {
        // deliver is called statically with a seven-digit code, which the wrapper takes as a reply
        // and answers with text 15 in message6.
        Method deliver = Class.forName("com.sun.cdc.io.j2me.sms.Protocol").getDeclaredMethod("deliver", String.class);
        deliver.setAccessible(true);
        deliver.invoke(null, "1234567");
        until("the reply is refused", new Condition() {
            public boolean holds() throws Exception
            {
                return string(15).equals(get(canvas(), "message6"));
            }
        });
        assertEquals(6, screen());
        assertEquals(Boolean.TRUE, call(demo, "isTrialActive"));
    }

    @Test
    public void test6_theUnlockCodeEntryRefusesAWrongCode() throws Exception
    {
        // The next start after a sent MT purchase asks for the unlock code
        call(demo, "startDemo");
        untilScreen(11);
        until("the new canvas shows", new Condition() {
            public boolean holds() throws Exception
            {
                return Display.getDisplay(midlet).getCurrent() == canvas();
            }
        });
        // Eight digits go in and -3 takes the last back, leaving seven.
        for (char c = '1'; c <= '8'; c++)
            key(c);
        key(-3);
        assertEquals("1234567", get(canvas(), "serialInput").toString());
        // ON submits the code: the error flag is set, the input is emptied and screen 11 stays.
        key(ON);
        assertEquals(Boolean.TRUE, get(canvas(), "serialError"));
        assertEquals("", get(canvas(), "serialInput").toString());
        assertEquals(11, screen());
        assertEquals(Boolean.TRUE, call(demo, "isTrialActive"));
        // The checker is called directly: null, an empty code and the code just typed are all
        // refused.
        Object check = get(demo, "unlockCodes");
        assertFalse(((Boolean)call(check, "checkCode", (Object)null)).booleanValue());
        assertFalse(((Boolean)call(check, "checkCode", "")).booleanValue());
        assertFalse(((Boolean)call(check, "checkCode", "1234567")).booleanValue());
    }

    /**
     * Reads a public static field of GameState as the MIDlet's class loader has it.
     */
    static Object hub(String name) throws Exception
    {
        return midlet.getClass().getClassLoader().loadClass("GameState").getField(name).get(null);
    }

    @Test
    public void test7_cancelOnTheCodeEntryStartsTheGame() throws Exception
    {
        call(demo, "startDemo");
        untilScreen(11);
        // The first Cancel lets go of the wrapper's hold, the second starts the game
        key(LEAVE);
        key(LEAVE);
        // The game's renderer becoming current and a Command taking focus show the language list
        // is ready; -5 then picks its entry and the sound question's DialogPanel comes up.
        until("the game's language list takes keys", new Condition() {
            public boolean holds() throws Exception
            {
                return Display.getDisplay(midlet).getCurrent() == hub("renderer")
                    && get(hub("display"), "focusedWidget").getClass().getName().equals("Command");
            }
        });
        key(-5);
        until("the sound question shows", new Condition() {
            public boolean holds() throws Exception
            {
                return get(hub("display"), "current").getClass().getName().equals("DialogPanel");
            }
        });
        // The game runs with the trial still active.
        assertEquals(Boolean.TRUE, call(demo, "isTrialActive"));
    }

    @Test
    public void test7a_aTextFileWhoseLastLineHasNoLineEndLoadsWhole()
    {
        // The test class path's own copy, not the MIDlet's
        assertTrue(new ResourceStrings().loadStrings("test"));
        // Index 42 is the file's 43rd line, read though it has no line end.
        assertEquals("43", ResourceStrings.strings[42]);
    }

    @Test
    public void test7b_aLanguageWithNoTextFileIsRefusedAndEnglishStillLoads()
    {
        // The wrapper falls back to English when the phone's language has no text file
        assertFalse(new ResourceStrings().loadStrings("de"));
        // A refused language leaves later loads working.
        assertTrue(new ResourceStrings().loadStrings("en"));
    }

    @Test
    public void test8_exit() throws Exception
    {
        // A relaunch brings back the wrapper's canvas
        call(demo, "startDemo");
        // showBuyScreen brings up screen 8, where LEAVE ends the MIDlet; the wait is on the
        // current MIDlet changing.
        call(demo, "showBuyScreen");
        untilScreen(8);
        key(LEAVE);
        until("the MIDlet ends", new Condition() {
            public boolean holds() throws Exception
            {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }
}
