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
        items[0].setText(new ByteBuffer(state.gold));
        items[1].setText(new ByteBuffer(state.lives));
        items[2].setText(new ByteBuffer(state.wins));
        items[3].setText(new ByteBuffer(state.health));

        GameApp sg = (GameApp)GameState.stage;
        ObjectDecoder pack0 = sg.loadResource((byte)25, true);
        ByteBuffer b1 = (ByteBuffer)pack0.getValue(9);
        title.setText(b1);

        boolean r1 = false;
        int c1 = 0;

        ByteBuffer b2 = new ByteBuffer();

        // Mode 3 never offers the action. Otherwise the requirement is read at 4 + (mode - 1) * 5;
        // for example, mode 2 reads slots[9], the mode's lowest high score. The action appears only when the run is not
        // finished and gold meets the requirement.
        if (state.mode != 3)
        {
            sg = (GameApp)GameState.stage;
            boolean canStartMode = false;
            if (!sg.state.finished)
            {
                int g0 = sg.state.gold;
                int idx0 = 4 + (sg.state.mode - 1) * 5;
                int req = sg.slots[idx0];
                if (g0 >= req) canStartMode = true;
            }

            if (canStartMode)
            {
                c1 = 91;
                r1 = true;
                sg = (GameApp)GameState.stage;
                ObjectDecoder pack1 = sg.loadResource((byte)12, true);
                ByteBuffer msg1 = (ByteBuffer)pack1.getValue(9);
                b2.copyFrom(msg1);

                secondaryItem.low = 126;
            }
            else
            {
                secondaryItem.low = 2;
            }
        }

        // When unavailable, the action key is disabled and hidden and its code is 0. b2 stays
        // empty, so route 21 receives empty text.
        primaryItem.setLinked(r1);
        primaryItem.setVisible(r1);
        primaryItem.low = (byte)c1;
        byte key0 = 21;
        routeText(key0, b2);
    }

    public final boolean handleKey(int key)
    {
        return super.handleKey(key);
    }
}
