package ca.lanredex.flight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts program N from its JAD in MicroEmulator, as a phone does, and reads its state through
 * the MIDlet's own class loader.
 */
public class StartTest
{
    static MIDlet midlet;

    @BeforeClass
    public static void start() throws Exception
    {
        Headless.main(new String[] {"--rms", "memory", new File("target/flight.jad").getAbsolutePath()});
        for (int i = 0; i < 100 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; ++i)
            Thread.sleep(50);
        waitFor("canvas", 5000);
    }

    static Object hub(String field) throws Exception
    {
        return midlet.getClass().getClassLoader().loadClass("unnamed.GameState").getField(field).get(null);
    }

    static Object field(Object o, String name) throws Exception
    {
        return o.getClass().getField(name).get(o);
    }

    static void waitFor(String field, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (hub(field) == null && System.currentTimeMillis() < end)
            Thread.sleep(20);
    }

    @Test
    public void showsCanvasPaintsAndTakesKeys() throws Exception
    {
        Displayable canvas = (Displayable)hub("canvas");
        assertEquals(canvas, Display.getDisplay(midlet).getCurrent());
        assertEquals(176, canvas.getWidth());
        assertEquals(208, canvas.getHeight());
        Thread.sleep(500);
        assertEquals(Boolean.TRUE, field(canvas, "initialized"));

        // '5' is the stage's key 6 while held, and is let go on release
        Object stage = hub("stage");
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed('5');
        Thread.sleep(200);
        assertEquals(Byte.valueOf((byte)6), field(stage, "selected"));
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased('5');
        Thread.sleep(200);
        assertEquals(Byte.valueOf((byte)0), field(stage, "selected"));
    }

    @Test
    public void hidingTheCanvasStopsTheClock() throws Exception
    {
        Displayable canvas = (Displayable)hub("canvas");
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        Thread.sleep(300);
        Object stage = hub("stage");
        assertEquals(Boolean.FALSE, field(stage, "active"));
        long frozen = ((Long)field(canvas, "lastTime")).longValue();
        Thread.sleep(300);
        assertEquals(frozen, ((Long)field(canvas, "lastTime")).longValue());

        Thread.sleep(300);
        Display.getDisplay(midlet).setCurrent(canvas);
        Thread.sleep(150);
        assertEquals(Boolean.TRUE, field(stage, "active"));
        long now = ((Long)field(canvas, "lastTime")).longValue();
        // Game time goes on, but skips the 600 ms the canvas was hidden
        assertTrue(now > frozen && now < frozen + 450);
    }
}
