public final class ResultScreen extends BaseScene
{

    public ResultScreen(byte screenId)
    {
        super(screenId, true);
    }

    public final void buildScene()
    {
        ensureMenu();

        Board2 root = (Board2) this.rootNode;
        root.select(0, false, false, true);

        GameApp app = (GameApp) GameState.display;
        boolean leftHidden;
        if (app.soundOn)
        {
            leftHidden = false;
        }
        else
        {
            leftHidden = true;
        }
        Board2 leftBtn = (Board2) ((Board2) this.rootNode).getCommand(0).getChild(1);
        // Heights are measured before configure changes each button, so maxHeight ends as the
        // taller of the two rows and never below 0.
        int btnHeight = measureItemsHeight(leftBtn);
        int maxHeight;
        if (btnHeight > 0)
        {
            maxHeight = btnHeight;
        }
        else
        {
            maxHeight = 0;
        }
        leftBtn.select(leftHidden ? 1 : 0, false, false, true);

        boolean rightHidden;
        if (app.effectsOn)
        {
            rightHidden = false;
        }
        else
        {
            rightHidden = true;
        }
        Board2 rightBtn = (Board2) ((Board2) this.rootNode).getCommand(1).getChild(1);
        btnHeight = measureItemsHeight(rightBtn);
        if (btnHeight > maxHeight)
        {
            maxHeight = btnHeight;
        }
        rightBtn.select(rightHidden ? 1 : 0, false, false, true);

        Board2 board = (Board2) this.rootNode;
        for (int i = 0; i < board.count; i++)
        {
            Command rowPanel = board.getCommand(i);
            if (rowPanel.kind == 13)
            {
                Board2 rowInner = (Board2) rowPanel.getChild(1);
                layoutItems(rowInner, maxHeight, 88, 0);
                // Centres rows of kind 13 in the 88 span less 26. maxHeight 40 gives (88-40-26)/2
                // = 11, so the offset is -11. Integer division drops the odd pixel.
                rowInner.setPosition((short) (-((88 - maxHeight - 26) / 2)), (short) 0);
            }
        }

        Command scroller = board.getCommand(board.selectedIndex);
        Animation statusLabel = (Animation) scroller.getChild(0);
        Font statusFont = statusLabel.font;
        ByteString statusContent = statusLabel.text;
        int surface = statusFont.stringWidth(statusContent, 0, GameState.lengthOf(statusContent.bytes), true);
        Board2 statusRow = (Board2) scroller.getChild(1);
        int rowHeight = measureItemsHeight(statusRow);
        // The indicator sits 26 below the row's item height, the same 26 kept out of the row
        // offset above.
        int indicatorY = rowHeight + 26;
        Command indicator = statusRow.command;
        this.popupMenu.layoutRects(statusLabel, indicator, surface, indicatorY, false);

        // The base build runs after all the layout changes above.
        super.buildScene();
    }

    public final boolean handleScrollKey(int invokeAttack, boolean f)
    {
        if (f && invokeAttack == 18)
        {
            enterState(10);
            return true;
        }
        return super.handleScrollKey(invokeAttack, f);
    }

    public final boolean handleKey(int key)
    {
        if (key == 4)
        {
            Board2 b2 = (Board2) this.rootNode;
            // Only key 4 updates pressed: true when the focused row is of kind 13. Other keys keep
            // its old value.
            this.pressed = b2.getCommand(b2.selectedIndex).kind == 13;
        }
        return super.handleKey(key);
    }
}
