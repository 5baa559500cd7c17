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
        root.configure(0, false, false, true);

        BejeweledGame app = (BejeweledGame) AppController.playback.display;
        boolean leftHidden;
        if (app.musicOn)
        {
            leftHidden = false;
        }
        else
        {
            leftHidden = true;
        }
        Board2 leftBtn = (Board2) ((Board2) this.rootNode).childAt(0).get(1);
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
        leftBtn.configure(leftHidden ? 1 : 0, false, false, true);

        boolean rightHidden;
        if (app.sfxOn)
        {
            rightHidden = false;
        }
        else
        {
            rightHidden = true;
        }
        Board2 rightBtn = (Board2) ((Board2) this.rootNode).childAt(1).get(1);
        btnHeight = measureItemsHeight(rightBtn);
        if (btnHeight > maxHeight)
        {
            maxHeight = btnHeight;
        }
        rightBtn.configure(rightHidden ? 1 : 0, false, false, true);

        Board2 board = (Board2) this.rootNode;
        for (int i = 0; i < board.count; i++)
        {
            FrameReader rowPanel = board.childAt(i);
            if (rowPanel.kind == 13)
            {
                Board2 rowInner = (Board2) rowPanel.get(1);
                layoutItems(rowInner, maxHeight, 88, 0);
                // Centres rows of kind 13 in the 88 span less 26. maxHeight 40 gives (88-40-26)/2
                // = 11, so the offset is -11. Integer division drops the odd pixel.
                rowInner.setOffset((short) (-((88 - maxHeight - 26) / 2)), (short) 0);
            }
        }

        FrameReader scroller = board.childAt(board.focus);
        Animation statusLabel = (Animation) scroller.get(0);
        Font statusFont = statusLabel.font;
        ByteArrayObject statusContent = statusLabel.content;
        int surface = statusFont.measure(statusContent, 0, AppController.sizeOf(statusContent.data), true);
        Board2 statusRow = (Board2) scroller.get(1);
        int rowHeight = measureItemsHeight(statusRow);
        // The indicator sits 26 below the row's item height, the same 26 kept out of the row
        // offset above.
        int indicatorY = rowHeight + 26;
        Command indicator = statusRow.command;
        ResultScreen.placeEntry(statusLabel, indicator, surface, indicatorY, false);

        // The base build runs after all the layout changes above.
        super.buildScene();
    }

    public final boolean handleAction(int invokeAttack, boolean f)
    {
        if (f && invokeAttack == 18)
        {
            enterState(10);
            return true;
        }
        return super.handleAction(invokeAttack, f);
    }

    public final boolean handleKey(int key)
    {
        if (key == 4)
        {
            Board2 b2 = (Board2) this.rootNode;
            // Only key 4 updates pressed: true when the focused row is of kind 13. Other keys keep
            // its old value.
            this.pressed = b2.childAt(b2.focus).kind == 13;
        }
        return super.handleKey(key);
    }
}
