/*
 * Loads archive groups by hand, wiring each group's parents before it loads, then checks the main
 * menu's decoded widget tree and how a label wraps. The archive is opened once for the class,
 * after an emulated device exists. mainMenu builds the chrome and menu groups on first use and
 * rewinds the menu's cursor on every call, so each test reads its values from the start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Opens the main menu's group (18) of the shipped archive (game.N on the test class path) with its
 * parents as GameApp.loadAsset does, and checks the widgets GameScene2 takes from it.
 */
public class DArchiveTest
{
    static ObjectTemplate archive;

    /**
     * Runs once for the class; when no device exists yet, Headless's private emulator field is
     * reached by reflection to set up a default J2SE device.
     */
    @BeforeClass
    public static void open() throws Exception
    {
        // Image.createImage needs an emulated device
        if (DeviceFactory.getDevice() == null)
        {
            Headless app = new Headless();
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            ((Common)emulator.get(app)).initParams(new ArrayList(),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        }
        archive = new ObjectTemplate(new ByteString(ByteHelper.stringToBytes("game").bytes));
    }

    static ObjectReader group(int id, ObjectReader[] parents)
    {
        ObjectReader group = archive.get(id);
        // Parents are set before load, and the group must reach state 6 once load returns.
        group.parentCount = parents.length;
        group.parents = parents;
        group.state = 1;
        group.load();
        assertEquals(6, group.state);
        return group;
    }

    static ObjectReader chrome, menu;

    static ObjectReader mainMenu()
    {
        if (menu == null)
        {
            ObjectReader[] none = new ObjectReader[0];
            chrome = group(10, new ObjectReader[] { group(7, none), group(8, none),
                group(9, none), group(0, none), group(5, none), group(6, none) });
            menu = group(18, new ObjectReader[] { chrome, group(12, new ObjectReader[] { chrome,
                group(36, none) }) });
        }
        // Rewinding the cursor lets the getValue(-1) calls read the menu's values in order from
        // its first one, however many tests ran before.
        menu.cursor = 0;
        return menu;
    }

    @Test
    public void mainMenuHasItsEntriesAndSoftKeys()
    {
        ObjectReader menu = mainMenu();
        assertEquals(2, ((short[])chrome.getValue(13))[0]);
        // Each getValue(-1) takes the next value, so these four reads must stay in archive order:
        // the frame, the root, then the two soft keys.
        FrameReader frame = (FrameReader)menu.getValue(-1);
        Board2 root = (Board2)menu.getValue(-1);
        Command left = (Command)menu.getValue(-1);
        Command right = (Command)menu.getValue(-1);
        assertEquals(240, frame.width);
        assertEquals(432, frame.height);
        assertSame(frame, root.parentNode);
        assertSame(frame, left.parentNode);
        assertSame(frame, right.parentNode);
        assertEquals(7, root.count);
        int[] ids = { 83, 80, 14, 16, 15, 87, 21 };
        for (int i = 0; i < ids.length; i++)
        {
            Command entry = root.getCommand(i);
            assertSame(root, entry.parentNode);
            assertEquals(ids[i], entry.id);
            Animation label = (Animation)entry.getChild(0);
            assertTrue(label.font.stringWidth(label.text, 0, -1, false) > 0);
        }
        assertEquals(21, right.id);
        assertTrue(left.getChild(0) instanceof Animation);
    }

    @Test
    public void aWrappedLabelNarrowerThanACharacterHoldsOneALine()
    {
        Animation label = (Animation)((Board2)mainMenu().getValue(1)).getCommand(0).getChild(0);
        label.wrapped = true;
        // A width of one is narrower than a character, so each character of the text breaks onto
        // its own line.
        label.width = 1;
        label.setText(ByteHelper.stringToBytes("AB"));
        assertEquals(2, label.lineCount);
        // The second line's packed range holds 1 in both its high and low halves.
        assertEquals(1 << 16 | 1, label.lineRanges[1]);
    }
}
