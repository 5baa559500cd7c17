/**
 * Builds a scene with a sound switch and a vibration switch. buildScene selects row 0 and measures
 * each switch before setting it to 0 when on or 1 when off. It then sizes and offsets every row of
 * kind 13 to the wider switch and places popupMenu's markers around the focused row's label and
 * its switch. super.buildScene runs last, after this layout. Releasing key 18 enters state 10 and
 * consumes the key. Key 4 sets pressed only when the focused row is of kind 13, then passes the
 * key on.
 */
public final class ResultScreen extends BaseScene
{

    public ResultScreen(byte screenId)
    {
        super(screenId, true);
    }

    public final void buildScene()
    {
        // ensureMenu must run before popupMenu is used for the markers at the end.
        ensureMenu();

        Board2 root = (Board2) this.rootNode;
        root.select(0, false, false, true);

        GameApp app = (GameApp) GameState.display;
        boolean soundOff;
        if (app.soundOn)
        {
            soundOff = false;
        }
        else
        {
            soundOff = true;
        }
        // Child 1 of command 0 is the sound switch, and child 1 of command 1 the vibration switch.
        Board2 soundSwitch = (Board2) ((Board2) this.rootNode).getCommand(0).getChild(1);
        // Widths are measured before select changes each switch, so maxWidth ends as the
        // wider of the two rows and never below 0.
        int switchWidth = measureItemsWidth(soundSwitch);
        int maxWidth;
        if (switchWidth > 0)
        {
            maxWidth = switchWidth;
        }
        else
        {
            maxWidth = 0;
        }
        soundSwitch.select(soundOff ? 1 : 0, false, false, true);

        boolean vibrationOff;
        if (app.vibrationOn)
        {
            vibrationOff = false;
        }
        else
        {
            vibrationOff = true;
        }
        Board2 vibrationSwitch = (Board2) ((Board2) this.rootNode).getCommand(1).getChild(1);
        switchWidth = measureItemsWidth(vibrationSwitch);
        if (switchWidth > maxWidth)
        {
            maxWidth = switchWidth;
        }
        vibrationSwitch.select(vibrationOff ? 1 : 0, false, false, true);

        Board2 board = (Board2) this.rootNode;
        for (int i = 0; i < board.count; i++)
        {
            Command rowPanel = board.getCommand(i);
            if (rowPanel.kind == 13)
            {
                Board2 rowInner = (Board2) rowPanel.getChild(1);
                // Each switch row is laid out to the shared maxWidth against a span of 88.
                layoutItems(rowInner, maxWidth, 88, 0);
                // Centres rows of kind 13 in the 88 span less 26. maxWidth 40 gives (88-40-26)/2
                // = 11, so the offset is -11. Integer division drops the odd pixel.
                rowInner.setPosition((short) (-((88 - maxWidth - 26) / 2)), (short) 0);
            }
        }

        Command focusedRow = board.getCommand(board.selectedIndex);
        Animation statusLabel = (Animation) focusedRow.getChild(0);
        Font statusFont = statusLabel.font;
        ByteString statusContent = statusLabel.text;
        // labelWidth is the full pixel width of the focused row's label text.
        int labelWidth = statusFont.stringWidth(statusContent, 0, GameState.lengthOf(statusContent.bytes), true);
        Board2 statusRow = (Board2) focusedRow.getChild(1);
        int rowWidth = measureItemsWidth(statusRow);
        // The indicator width is the row's widest item plus 26, the same 26 kept out of the row
        // offset above.
        int indicatorWidth = rowWidth + 26;
        Command indicator = statusRow.command;
        // The markers surround the label at labelWidth and the switch row's command at
        // indicatorWidth.
        this.popupMenu.layoutRects(statusLabel, indicator, labelWidth, indicatorWidth, false);

        // Runs only after the switches, rows and markers are set.
        super.buildScene();
    }

    public final boolean handleKeyChange(int key, boolean released)
    {
        if (released && key == 18)
        {
            // Returning true keeps the released key 18 away from the superclass.
            enterState(10);
            return true;
        }
        return super.handleKeyChange(key, released);
    }

    public final boolean handleKey(int key)
    {
        if (key == 4)
        {
            Board2 root = (Board2) this.rootNode;
            // pressed is set only for rows of kind 13 and cleared for others; the key then goes on
            // to the superclass.
            this.pressed = root.getCommand(root.selectedIndex).kind == 13;
        }
        return super.handleKey(key);
    }
}
