public final class InventoryScreen extends GameScene2
{
    public Animation[] slots = new Animation[5];

    public Animation cursorSlot;

    public InventoryScreen(byte screenId)
    {
        super(screenId);
        // initScene later fills indices 0 to 3 and cursorSlot; index 4 is left null here.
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
        AppController snap = app.currentGame;
        // Relies on initScene having filled slots 0 to 3 and cursorSlot, or these calls hit null.
        this.slots[0].setText(new ByteString(snap.score));
        this.slots[1].setText(new ByteString(snap.level));
        this.slots[2].setText(new ByteString(snap.moveCount));
        this.slots[3].setText(new ByteString(snap.elapsed / 1000));
        ObjectReader frame = ((GameApp) GameState.display).loadAsset((byte) 24, true);
        ByteString activeBytes = (ByteString) frame.getValue(9);
        this.cursorSlot.setText(activeBytes);

        int textIds = 0;
        boolean highlighted = false;
        ByteString highlightBytes = new ByteString();

        // Mode 3 skips the high-score check, so there is no label text, the first command is
        // disabled and secondCommand keeps its value.
        if (snap.mode != 3)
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
                textIds = 91;
                highlighted = true;
                ObjectReader resFrame = ((GameApp) GameState.display).loadAsset((byte) 12, true);
                ByteString resBytes = (ByteString) resFrame.getValue(9);
                highlightBytes.append(resBytes.bytes);
                this.secondCommand.id = 126;
            }
            else
            {
                this.secondCommand.id = 2;
            }
        }

        this.firstCommand.setEnabled(highlighted);
        this.setLabel(24, highlightBytes, textIds);
    }

    public final void initScene()
    {
        super.initScene();
        this.cursorSlot = (Animation) this.stateStore.getValue(-1);
        for (int i = 0; i < 4; i++)
        {
            this.slots[i] = (Animation) this.stateStore.getValue(-1);
        }
    }

    public final boolean handleKey(int key)
    {
        return super.handleKey(key);
    }
}
