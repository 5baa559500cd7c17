/**
 * The high scores (scene 17, and scene 22 after a name was entered): two tabs, one per game mode.
 * Labels 0 to 4 hold the names and 5 to 9 the scores of the shown tab; the newest entry
 * (GameApp.selection) is drawn in the focus font.
 */
public final class ScoresScreen extends GameScene2
{
    public Animation[] labels;

    public ScoresScreen(byte id, boolean modal)
    {
        super(id, modal);
        this.labels = null;
    }

    public final void initScene()
    {
        this.labels = new Animation[10];
        for (int i = 0; i < 10; i++)
        {
            this.labels[i] = (Animation) this.sceneAsset.getValue(6 + i);
        }
        super.initScene();
    }

    /**
     * After a game of mode 2 the second tab is selected, which fills the labels through -127;
     * otherwise the first tab is filled here. A newest entry in rows 3 to 4 scrolls the table so
     * that it shows.
     */
    public final void buildScene()
    {
        super.buildScene();
        Board2 tabs = (Board2) this.rootNode;
        tabs.select(0, true, false, true);
        GameApp app = (GameApp) GameState.display;
        AppController game = app.currentGame;
        if (game != null && game.mode != 1)
        {
            tabs.select(1, false, false, true);
        }
        else
        {
            this.refreshLabels();
        }
        int row = app.selection + 1;
        if (row > 0 && row - 4 >= 0)
        {
            FrameReader listView = (FrameReader) this.sceneAsset.getValue(4);
            int offset = row + 2 < 5 ? row - 4 + 2 : row - 4 + (5 - row);
            int y = Math.min(offset * 15, ((Widget) this.sceneAsset.getValue(5)).height - listView.height);
            listView.scrollTo((short) 0, (short) Math.max(y, 0));
            Form table = (Form) tabs.getCommand(tabs.selectedIndex).getContent();
            table.layout();
            table.invalidate();
        }
    }

    /**
     * Tab 0 shows entries 0 to 4 and tab 1 entries 5 to 9. A name wider than its label loses
     * trailing spaces and characters and ends in a dot.
     */
    private void refreshLabels()
    {
        GameApp app = (GameApp) GameState.display;
        int mode = ((Board2) this.rootNode).selectedIndex == 0 ? 1 : 2;
        AppController game = app.currentGame;
        int newest = app.selection;
        for (int i = 0; i < 5; i++)
        {
            ByteString text = new ByteString();
            text.assignFrom(app.playerSlots[i + (mode - 1) * 5]);
            short room = this.labels[i].width;
            Font font = this.labels[i].font;
            if (font.stringWidth(text, 0, GameState.lengthOf(text.bytes), true) > room)
            {
                int length = GameState.lengthOf(text.bytes);
                while (length > 0 && text.bytes[length - 1] == 32)
                {
                    text.removeChars(length - 1, 1);
                    length--;
                }
                if (text.bytes[0] != 0)
                {
                    text.append(ByteHelper.stringToBytes(".").bytes);
                    while (font.stringWidth(text, 0, GameState.lengthOf(text.bytes), true) > room)
                    {
                        text.removeChars(GameState.lengthOf(text.bytes) - 2, 1);
                    }
                    while (text.bytes[GameState.lengthOf(text.bytes) - 2] == 32)
                    {
                        text.removeChars(GameState.lengthOf(text.bytes) - 2, 1);
                    }
                }
                else
                {
                    text.append(ByteHelper.stringToBytes(" ").bytes);
                }
            }
            this.labels[i].setText(text);
            this.labels[i + 5].setText(new ByteString(app.scoreTable[i + (mode - 1) * 5]));
        }
        if (newest == -1 || game == null)
        {
            return;
        }
        ObjectReader fonts = app.loadAsset((byte) 8, true);
        Font font = (Font) fonts.getValue(mode == game.mode ? 2 : 1);
        ((Animation) ((FrameReader) this.sceneAsset.getValue(5)).getChild(newest + 10)).setFont(font);
        this.labels[newest].setFont(font);
        this.labels[newest + 5].setFont(font);
    }

    public final boolean handleEvent(Widget source, int event, int value)
    {
        if (event == -127 && value == 1)
        {
            this.refreshLabels();
        }
        return super.handleEvent(source, event, value);
    }

    // The reset key asks to reset the scores (92)
    public final boolean handleKeyChange(int key, boolean released)
    {
        if (released && key == 18)
        {
            this.enterState(92);
            return true;
        }
        return super.handleKeyChange(key, released);
    }

    public final void release()
    {
        ((GameApp) GameState.display).selection = -1;
        if (this.labels != null)
        {
            for (int i = 0; i < 10; i++)
            {
                this.labels[i] = null;
            }
            this.labels = null;
        }
        super.release();
    }
}
