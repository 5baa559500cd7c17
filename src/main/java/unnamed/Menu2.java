package unnamed;

public final class Menu2 extends AppScreen
{
    public Slot[] items;
    public Slot title;

    /**
     * Five slots are allocated, but initialize fills only the first four.
     */
    public Menu2(byte screen)
    {
        super(screen);
        items = new Slot[5];
        for (int i = 0; i < items.length; i++)
        {
            items[i] = null;
        }
    }

    /**
     * The order of the getValue(-1) calls decides which panel slot becomes the title and which become
     * items 0 to 3.
     */
    public final void initialize()
    {
        super.initialize();
        title = (Slot)panel.getValue(-1);

        int i = 0;
        while (true)
        {
            if (i >= 4) break;
            items[i] = (Slot)panel.getValue(-1);
            i++;
        }
    }

    public final void teardown()
    {
        title = null;
        for (int i = 0; i < items.length; i++)
        {
            items[i] = null;
        }
        super.teardown();
    }

    public final void buildLayout()
    {
        super.buildLayout();

        GameState state = ((GameApp)GameState.stage).state;
        items[0].setText(new ByteBuffer(state.finalScore));
        items[1].setText(new ByteBuffer(state.finalLevel));
        items[2].setText(new ByteBuffer(state.finalMoves));
        items[3].setText(new ByteBuffer(state.finalSeconds));

        GameApp app = (GameApp)GameState.stage;
        ObjectDecoder resources = app.loadResource((byte)25, true);
        ByteBuffer titleText = (ByteBuffer)resources.getValue(9);
        title.setText(titleText);

        boolean offered = false;
        int actionCode = 0;

        ByteBuffer actionText = new ByteBuffer();

        // Mode 3 never offers the action. Otherwise the requirement is read at 4 + (mode - 1) * 5;
        // for example, mode 2 reads highScores[9], the mode's lowest high score. The action appears only when the run is not
        // finished and finalScore meets the requirement.
        if (state.mode != 3)
        {
            boolean canStartMode = false;
            if (!app.state.finished)
            {
                int finalScore = app.state.finalScore;
                int slot = 4 + (app.state.mode - 1) * 5;
                int required = app.highScores[slot];
                if (finalScore >= required) canStartMode = true;
            }

            if (canStartMode)
            {
                actionCode = 91;
                offered = true;
                ObjectDecoder labels = app.loadResource((byte)12, true);
                ByteBuffer label = (ByteBuffer)labels.getValue(9);
                actionText.copyFrom(label);

                secondaryItem.key = 126;
            }
            else
            {
                secondaryItem.key = 2;
            }
        }

        // When unavailable, the action key is disabled and hidden and its code is 0. The action text
        // stays empty, so route 21 receives empty text.
        primaryItem.setLinked(offered);
        primaryItem.setVisible(offered);
        primaryItem.key = (byte)actionCode;
        byte route = 21;
        routeText(route, actionText);
    }

    public final boolean handleKey(int key)
    {
        return super.handleKey(key);
    }
}
