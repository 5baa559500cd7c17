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
        BejeweledGame app = (BejeweledGame) AppController.playback.display;
        AppController snap = app.currentGame;
        // Relies on initScene having filled slots 0 to 3 and cursorSlot, or these calls hit null.
        this.slots[0].setContent(new ByteArrayObject(snap.score));
        this.slots[1].setContent(new ByteArrayObject(snap.levelBytes));
        this.slots[2].setContent(new ByteArrayObject(snap.moveBytes));
        this.slots[3].setContent(new ByteArrayObject(snap.timeBytes));
        ObjectReader frame = ((BejeweledGame) AppController.playback.display).getScreen((byte) 24, true);
        ByteArrayObject activeBytes = (ByteArrayObject) frame.getValue(9);
        this.cursorSlot.setContent(activeBytes);

        int textIds = 0;
        boolean highlighted = false;
        ByteArrayObject highlightBytes = new ByteArrayObject();

        // Mode 3 skips the high-score check, so there is no label text, the first command is
        // disabled and secondCommand keeps its value.
        if (snap.mode != 3)
        {
            boolean newHigh;
            if (app.currentGame.finished)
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
                ObjectReader resFrame = ((BejeweledGame) AppController.playback.display).getScreen((byte) 12, true);
                ByteArrayObject resBytes = (ByteArrayObject) resFrame.getValue(9);
                highlightBytes.append(resBytes);
                this.secondCommand.value = 126;
            }
            else
            {
                this.secondCommand.value = 2;
            }
        }

        this.firstCommand.setEnabled(highlighted);
        this.setLabel(24, highlightBytes, textIds);
    }

    public final void initScene()
    {
        super.initScene();
        this.cursorSlot = (Animation) this.items.getValue(-1);
        for (int i = 0; i < 4; i++)
        {
            this.slots[i] = (Animation) this.items.getValue(-1);
        }
    }

    public final boolean handleKey(int key)
    {
        return super.handleKey(key);
    }
}
