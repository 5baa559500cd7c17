/*
 * Drives program D's settings, high scores, sound and vibration through the emulator session that
 * DStartTest starts. The tests share that one session and its record store, and run in name order.
 * Each test builds on the state the previous one left. Values are read and written through public
 * fields and methods that reflection finds on the running MIDlet's classes. restart ends the
 * MIDlet, starts the JAD's MIDlet again and points DStartTest.midlet at the new instance, so every
 * helper reads the new classes afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Program D's settings, high scores, sound and vibration, in one emulator session from D's JAD
 * with the emulator's record store: the MIDlet ends as its quit ends it and the JAD's MIDlet is
 * started again. The tests run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DSettingsTest
{
    /**
     * Ten scores, the same five descending values twice; the whole scoreTable is compared with
     * this array after a first start and after a reset.
     */
    static final int[] DEFAULTS = {10000, 5500, 3000, 1500, 500, 10000, 5500, 3000, 1500, 500};

    @BeforeClass
    public static void start() throws Exception
    {
        // Launches the emulator headless from the JAD and waits for the game's canvas;
        // DStartTest.midlet, which every helper below reads, is set there.
        DStartTest.start();
    }

    // DStartTest's helpers, on the MIDlet running now
    static Object hub(String name) throws Exception
    {
        return DStartTest.hub(name);
    }

    static Object field(Object o, String name) throws Exception
    {
        return DStartTest.field(o, name);
    }

    static void until(String what, DStartTest.Condition condition) throws Exception
    {
        DStartTest.until(what, condition);
    }

    static DStartTest.Condition showing(String name)
    {
        return DStartTest.showing(name);
    }

    static void key(int code) throws Exception
    {
        DStartTest.key(code);
    }

    static void untilFocusOnAnEntry() throws Exception
    {
        DStartTest.untilFocusOnAnEntry();
    }

    static Object app() throws Exception
    {
        // The GameState field "display" holds the app object that carries the settings fields
        // checked here.
        return hub("display");
    }

    // Calls a method of the app on the game's lock; arguments are ints or booleans
    static Object call(String name, Object... args) throws Exception
    {
        // Takes the first public method with this name and argument count, without looking at
        // parameter types; reflection unboxes Integer and Boolean arguments to int and boolean,
        // and no match throws NoSuchMethodException.
        for (Method m : app().getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                synchronized (hub("lock"))
                {
                    // Holding the lock keeps the call from interleaving with code that
                    // synchronizes on the same object.
                    return m.invoke(app(), args);
                }
        throw new NoSuchMethodException(name);
    }

    static String name(int slot) throws Exception
    {
        // A slot's name is a zero-terminated byte array: "ZED\0" counts 3 bytes and gives "ZED",
        // and an array with no zero byte is used whole.
        byte[] bytes = (byte[])field(((Object[])field(app(), "playerSlots"))[slot], "bytes");
        int length = 0;
        while (length < bytes.length && bytes[length] != 0)
            length++;
        return new String(bytes, 0, length, "ISO-8859-1");
    }

    // Ends the MIDlet as the app's quit does, and starts the JAD's MIDlet again
    static void restart(boolean byExit) throws Exception
    {
        // Kept so that both waits can tell the old instance from the relaunched one.
        final MIDlet before = DStartTest.midlet;
        // When byExit is false the caller has already ended the MIDlet, as test1 does with the
        // quit dialog's Yes.
        if (byExit)
            call("exit");
        until("the MIDlet ends", new DStartTest.Condition() {
            public boolean holds() throws Exception
            {
                return MIDletBridge.getMIDletContext(before) == null;
            }
        });
        ((org.microemu.app.Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        until("the game's canvas shows again", new DStartTest.Condition() {
            public boolean holds() throws Exception
            {
                MIDlet now = MIDletBridge.getCurrentMIDlet();
                if (now == null || now == before || !now.getClass().getName().equals("GameMidlet"))
                    return false;
                // Must be set before hub is called, since hub loads GameState through this
                // MIDlet's class loader; without it the checks would read the old instance's
                // statics.
                DStartTest.midlet = now;
                return hub("renderer") != null
                    && javax.microedition.lcdui.Display.getDisplay(now).getCurrent() == hub("renderer");
            }
        });
        // A later run asks the sound question, not the language
        until("the sound question shows", showing("DialogPanel"));
    }

    @Test
    public void test1_settingsSurviveARestart() throws Exception
    {
        until("the language list shows", showing("GameScene"));
        untilFocusOnAnEntry();
        key(-2);
        key(-5);
        until("the sound question shows", showing("DialogPanel"));
        int language = ((Number)field(app(), "language")).intValue();
        assertTrue(language != 6);
        untilFocusOnAnEntry();
        key(-5);
        until("the main menu shows", showing("BaseScene"));
        // Options: vibration off, then back (17 saves)
        untilFocusOnAnEntry();
        // Two steps down, then -5 fires the options entry.
        key(-2);
        key(-2);
        key(-5);
        until("the options show", showing("ResultScreen"));
        untilFocusOnAnEntry();
        // The options' second entry is vibration, and firing it turns vibration off.
        key(-2);
        key(-5);
        assertEquals(Boolean.FALSE, field(app(), "vibrationOn"));
        // The key code -7 goes back from the options to the main menu.
        key(-7);
        until("the main menu shows", showing("BaseScene"));
        // A tutorial seen; its flag is saved on quit
        call("setOption", 0, false);
        synchronized (hub("lock"))
        {
            app().getClass().getField("settingsDirty").setBoolean(app(), true);
        }
        // Exit, and its Yes
        untilFocusOnAnEntry();
        key(-7);
        until("the quit question shows", showing("DialogPanel"));
        untilFocusOnAnEntry();
        key(-5);
        // The quit's Yes has already ended the MIDlet, so restart does not call exit.
        restart(false);
        assertEquals(language, ((Number)field(app(), "language")).intValue());
        assertEquals(Boolean.FALSE, field(app(), "vibrationOn"));
        assertArrayEquals(new boolean[] {false, true}, (boolean[])field(app(), "options"));
        // The record: DeviceID NULL writes -1, format 2, then sound on
        ClassLoader loader = DStartTest.midlet.getClass().getClassLoader();
        Class<?> bytes = loader.loadClass("ByteString");
        Object store = loader.loadClass("GameState").getMethod("recordStore", byte.class).invoke(null, (byte)0);
        Object reader = loader.loadClass("Reader").getConstructor(bytes, byte.class).newInstance(store, (byte)0);
        assertEquals(-1, reader.getClass().getMethod("readInt").invoke(reader));
        assertEquals((byte)2, reader.getClass().getMethod("readByte").invoke(reader));
        assertEquals((byte)1, reader.getClass().getMethod("readByte").invoke(reader));
    }

    @Test
    public void test2_highScoresHaveTheirDefaultsAndAResetAndAnEntrySurviveARestart() throws Exception
    {
        assertArrayEquals(DEFAULTS, (int[])field(app(), "scoreTable"));
        assertEquals("ANNA", name(0));
        assertEquals("JUNO", name(9));
        // A new top entry of the normal table, stored as name entry stores it
        synchronized (hub("lock"))
        {
            ((int[])field(app(), "scoreTable"))[0] = 12345;
            Object slot = ((Object[])field(app(), "playerSlots"))[0];
            slot.getClass().getMethod("assignFrom", slot.getClass()).invoke(slot,
                slot.getClass().getConstructor(byte[].class).newInstance((Object)"ZED\0".getBytes("ISO-8859-1")));
            app().getClass().getField("tableReset").setBoolean(app(), false);
            app().getClass().getField("settingsDirty").setBoolean(app(), true);
        }
        restart(true);
        assertEquals(12345, ((int[])field(app(), "scoreTable"))[0]);
        assertEquals("ZED", name(0));
        assertEquals(Boolean.FALSE, field(app(), "tableReset"));
        // The scores' reset key asks (92); its Yes (88) resets
        call("showScreen", 16);
        until("the scores show", showing("ScoresScreen"));
        untilFocusOnAnEntry();
        // The key code -6 is the scores' reset key; -4 then moves the focus to Yes before -5 fires
        // it.
        key(-6);
        until("the reset question shows", showing("DialogPanel"));
        untilFocusOnAnEntry();
        key(-4);
        key(-5);
        // Polled, because the reset may take effect only after the key has been handled.
        until("the scores are reset", new DStartTest.Condition() {
            public boolean holds() throws Exception
            {
                return ((int[])field(app(), "scoreTable"))[0] == 10000;
            }
        });
        assertEquals("ANNA", name(0));
        // The second restart checks that the reset defaults and tableReset = true were saved as
        // well.
        restart(true);
        assertArrayEquals(DEFAULTS, (int[])field(app(), "scoreTable"));
        assertEquals("ANNA", name(0));
        assertEquals(Boolean.TRUE, field(app(), "tableReset"));
    }

    static int state(Object player) throws Exception
    {
        return ((Player)player).getState();
    }

    @Test
    public void test3_soundAndVibrationFollowTheOptions() throws Exception
    {
        // The phone's vibration as the emulator's device is asked for it
        final Vector<Integer> vibrations = new Vector<Integer>();
        final Device device = DeviceFactory.getDevice();
        // Replaces DeviceFactory's private static device with a proxy. The proxy forwards every
        // call to the real device and records each duration passed to vibrate; the finally block
        // puts the real device back.
        java.lang.reflect.Field current = DeviceFactory.class.getDeclaredField("device");
        current.setAccessible(true);
        current.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                {
                    if (method.getName().equals("vibrate"))
                        vibrations.addElement((Integer)args[0]);
                    return method.invoke(device, args);
                }
            }));
        try
        {
            // Yes to the sound question turns sound on
            untilFocusOnAnEntry();
            // After test2's restart the sound question is showing, and Yes turns sound on.
            key(-5);
            assertEquals(Boolean.TRUE, field(app(), "soundOn"));
            // Stops any current sound so that playSound(2, true) starts a new player and returns
            // true.
            call("stopSound");
            assertEquals(Boolean.TRUE, call("playSound", 2, true));
            Object channel = field(app(), "soundPlayer");
            assertEquals(((Object[])field(app(), "sounds"))[2], field(channel, "source"));
            Object player = field(channel, "player");
            assertNotNull(player);
            assertEquals(Player.STARTED, state(player));
            // Sound pauses with the game
            synchronized (hub("lock"))
            {
                // Pause and resume run under the lock; the player must not be running afterwards.
                DStartTest.midlet.getClass().getMethod("pause").invoke(DStartTest.midlet);
                DStartTest.midlet.getClass().getMethod("resume").invoke(DStartTest.midlet);
            }
            assertTrue(state(player) != Player.STARTED);
            // Music off in the options: no sound is played
            call("showScreen", 14);
            until("the options show", showing("ResultScreen"));
            untilFocusOnAnEntry();
            // The options' first entry is music, and firing it turns sound off, so playSound
            // returns false.
            key(-5);
            assertEquals(Boolean.FALSE, field(app(), "soundOn"));
            assertEquals(Boolean.FALSE, call("playSound", 2, true));
            player = field(channel, "player");
            // Turning sound off may either drop the player or leave a stopped one.
            assertTrue(player == null || state(player) != Player.STARTED);
            // Music on again plays its sound
            key(-5);
            assertEquals(Boolean.TRUE, field(app(), "soundOn"));
            assertEquals(((Object[])field(app(), "sounds"))[0], field(channel, "source"));
            assertEquals(Player.STARTED, state(field(channel, "player")));
            // Vibration follows its option, left off by the first test
            assertEquals(Boolean.FALSE, field(app(), "vibrationOn"));
            vibrations.clear();
            // With vibration off, vibrate(300, true) must reach the device's vibrate nothing at
            // all.
            call("vibrate", 300, true);
            assertTrue(vibrations.isEmpty());
            key(-2);
            // Turning vibration on vibrates for 500 as feedback; after that, one vibrate(300,
            // true) yields exactly one record, 300.
            key(-5);
            assertEquals(Boolean.TRUE, field(app(), "vibrationOn"));
            assertTrue(vibrations.contains(Integer.valueOf(500)));
            vibrations.clear();
            call("vibrate", 300, true);
            assertEquals(1, vibrations.size());
            assertEquals(300, vibrations.elementAt(0).intValue());
        }
        finally
        {
            current.set(null, device);
        }
    }
}
