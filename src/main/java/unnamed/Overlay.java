/*
 * Lays out a screen of rows, each with a title slot and a list of choices, and links the selected
 * row's title to its highlighted choice through the link bar. The first row's choice follows the
 * sound setting: 0 when sound is on, 1 when it is off. Pressing soft key 12 switches to phase 10;
 * every other key goes to the superclass.
 */
package unnamed;

public final class Overlay extends AppScreen
{
    public Overlay(byte screen)
    {
        super(screen);
    }

    public final void buildLayout()
    {
        ensureLinkBar();

        ListHost outerHost = (ListHost)content;
        outerHost.setSelected(0, false);

        GameApp app = (GameApp)GameState.stage;

        int fitW = 0;
        int choice = 0;
        if (!app.soundOn)
        {
            choice = 1;
        }

        ListHost listHost = (ListHost)((ListHost)content).itemAt(0).childAt(1);

        int widest = GameState.widestItem(listHost);
        if (widest > 0)
        {
            fitW = widest;
        }

        listHost.setSelected(choice, false);

        ListHost outer = (ListHost)content;
        for (int j = 0; j < outer.count; j++)
        {
            ListHost choices = (ListHost)outer.itemAt(j).childAt(1);
            GameState.fitWidth(choices, fitW, 60, 0);

            // Each list moves left by half of what remains of a 60-wide area after fitW and 26:
            // fitW 20 gives x -7.
            choices.setPosition((short)-((60 - fitW - 26) / 2), (short)0);
        }

        Container outerRowHost = outer.itemAt(outer.selectedIndex);

        Slot titleHost = (Slot)outerRowHost.childAt(0);
        int titleWidth = titleHost.font.measureText(titleHost.text);

        ListHost menuList = (ListHost)outerRowHost.childAt(1);
        int menuWidth = GameState.widestItem(menuList) + 26;

        ToggleSwitch highlightItem = menuList.highlight;
        linkBar.anchor(titleHost, highlightItem, titleWidth, menuWidth, false);

        super.buildLayout();
    }

    public final boolean handleSoftKey(byte key, boolean pressed)
    {
        if (pressed)
        {
            byte softKey = 12;
            if (key == softKey)
            {
                setPhase(10);
                return true;
            }
        }

        return super.handleSoftKey(key, pressed);
    }
}
