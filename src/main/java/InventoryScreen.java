/**
 * Shows a summary of the current game. initScene takes the cursor label and four slot labels from
 * the scene asset, and buildScene writes score, level, move count and elapsed thousands into them.
 * buildScene also chooses the soft-key label and the command ids. When the mode isn't 3, a game
 * that isn't a demo and reaches its mode's entry in scoreTable enables the first command, sets the
 * second command to id 126 and shows label 9 of screen 12. Otherwise the second command gets id 2.
 * release clears the label references before super.release.
 */
public final class InventoryScreen extends GameScene2
{
    public Animation[] slots = new Animation[5];

    public Animation cursorSlot;

    public InventoryScreen(byte screenId)
    {
        super(screenId);
        for (int i = 0; i < this.slots.length; i++)
        {
            this.slots[i] = null;
        }
    }

    public final void release()
    {
        this.cursorSlot = null;
        for (int i = 0; i < this.slots.length; i++)
        {
            this.slots[i] = null;
        }
        super.release();
    }

    public final void buildScene()
    {
        super.buildScene();
        GameApp app = (GameApp) GameState.display;
        AppController state = app.currentGame;
        this.slots[0].setText(new ByteString(state.score));
        this.slots[1].setText(new ByteString(state.level));
        this.slots[2].setText(new ByteString(state.moveCount));
        // Integer division drops the remainder: 65432 shows as 65.
        this.slots[3].setText(new ByteString(state.elapsed / 1000));
        ObjectReader screenTexts = ((GameApp) GameState.display).loadAsset((byte) 24, true);
        ByteString cursorText = (ByteString) screenTexts.getValue(9);
        this.cursorSlot.setText(cursorText);

        int commandId = 0;
        boolean highlighted = false;
        ByteString labelText = new ByteString();

        // In mode 3 the label stays empty, commandId stays 0, the first command is disabled and
        // the second command keeps its id.
        if (state.mode != 3)
        {
            boolean newHigh;
            if (app.currentGame.demo)
            {
                newHigh = false;
            }
            else if (app.currentGame.score >= app.scoreTable[4 + (app.currentGame.mode - 1) * 5])
            {
                newHigh = true;
            }
            else
            {
                newHigh = false;
            }
            if (newHigh)
            {
                commandId = 91;
                highlighted = true;
                ObjectReader labelTexts = ((GameApp) GameState.display).loadAsset((byte) 12, true);
                ByteString newHighText = (ByteString) labelTexts.getValue(9);
                labelText.append(newHighText.bytes);
                this.secondCommand.id = 126;
            }
            else
            {
                this.secondCommand.id = 2;
            }
        }

        this.firstCommand.setEnabled(highlighted);
        this.setLabel(24, labelText, commandId);
    }

    public final void initScene()
    {
        super.initScene();
        this.cursorSlot = (Animation) this.sceneAsset.getValue(-1);
        for (int i = 0; i < 4; i++)
        {
            this.slots[i] = (Animation) this.sceneAsset.getValue(-1);
        }
    }

    public final boolean handleKey(int key)
    {
        return super.handleKey(key);
    }
}
