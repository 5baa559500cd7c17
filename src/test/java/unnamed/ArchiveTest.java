/*
 * Decodes numbered groups from the archive opened once before all tests, and checks what they
 * yield. Setup gives MicroEmulator a device, swaps System.out, then builds the shared TableDecoder
 * that every test reaches through group(). Teardown puts the original stream back. Each test reads
 * values by index from one decoded group and checks how they link together.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Opens screens' groups of the shipped archive (res.N on the test classpath) the way
 * GameApp.loadResource does, and checks the widget trees and images the screens take.
 */
public class ArchiveTest
{
    static PrintStream out;
    static TableDecoder archive;

    @BeforeClass
    public static void open() throws Exception
    {
        // Image.createImage needs an emulated device
        if (DeviceFactory.getDevice() == null)
        {
            Headless app = new Headless();
            // Headless keeps its emulator in a private field, so the field is read by reflection
            // to call initParams with a default device entry.
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            ((Common)emulator.get(app)).initParams(new ArrayList(),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        }
        // ResourceStream looks resources up through System.out's class: one of this class path
        out = System.out;
        // The empty braces declare an anonymous subclass inside this test class, and it wraps the
        // saved stream so output still reaches it.
        System.setOut(new PrintStream(out) {});
        archive = new TableDecoder(GameState.encode("res"));
    }

    @AfterClass
    public static void close()
    {
        // Restores the stream saved in open so later test classes see the real System.out.
        System.setOut(out);
    }

    static ObjectDecoder group(int id)
    {
        ObjectDecoder group = archive.createDecoder(id);
        // The decoder is set to state 1 before load, and a completed load must leave it at 6; any
        // other state fails the test here.
        group.state = 1;
        group.load();
        assertEquals(6, group.state);
        return group;
    }

    @Test
    public void mainMenuHasItsListAndSoftKeys()
    {
        ObjectDecoder menu = group(18);
        Container root = (Container)menu.getValue(0);
        ListHost list = (ListHost)menu.getValue(1);
        // The list must hang off the same root container found at index 0.
        assertSame(root, list.container);
        assertEquals(7, list.count);
        for (int i = 0; i < 7; i++)
        {
            Slot label = (Slot)list.itemAt(i).childAt(0);
            // A width above zero shows that each of the seven labels has both text and a font to
            // measure it with.
            assertTrue(label.font.measureText(label.text) > 0);
        }
        // Entry 0 chooses the mode in a list of its own
        assertEquals(2, ((ListHost)list.itemAt(0).childAt(1)).count);
        assertSame(root, ((ToggleSwitch)menu.getValue(2)).container);
        assertSame(root, ((ToggleSwitch)menu.getValue(3)).container);
    }

    @Test
    public void splashShowsItsImage()
    {
        Container page = (Container)group(26).getValue(0);
        Sprite logo = (Sprite)page.childAt(1);
        assertNotNull(logo.image.image);
        assertEquals(60, logo.image.image.getWidth());
        assertEquals(60, logo.image.image.getHeight());
        // The width stored beside the image must match the decoded image's own width.
        assertEquals(60, logo.image.width);
    }
}
