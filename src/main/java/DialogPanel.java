public final class DialogPanel extends GameScene2
{
    public int widthHint;
    public int heightHint;

    public int padA;
    public int padB;
    public int slotRef;
    public int slotIndex;
    public int argA;
    public int argB;
    public int tagB;
    public int ySlot;
    public boolean flagged;
    public int tagA;

    public ByteString pending;
    public ByteString pendingB;

    public DialogPanel(byte sceneId, int argA, int argB, int slotIndex, int tagB, int slotRef, int ySlot, boolean flagged, int tagA, int heightHint, int widthHint)
    {
        // skipDrag defaults to false here, then dismissable to true.
        this(sceneId, argA, argB, slotIndex, tagB, slotRef, ySlot, flagged, tagA, heightHint, widthHint, false);
    }

    private DialogPanel(byte sceneId, int argA, int argB, int slotIndex, int tagB, int slotRef, int ySlot, boolean flagged, int tagA, int heightHint, int widthHint, boolean skipDrag)
    {
        this(sceneId, argA, argB, slotIndex, tagB, slotRef, ySlot, flagged, tagA, heightHint, widthHint, skipDrag, true);
    }

    public DialogPanel(byte screenId, int argA, int argB, int slotIndex, int tagB, int slotRef, int ySlot, boolean flagged, int tagA, int heightHint, int widthHint, boolean skipDrag, boolean dismissable)
    {
        super(screenId, dismissable);
        this.argA = argA;
        this.argB = argB;
        this.slotIndex = slotIndex;
        this.tagB = tagB;
        this.slotRef = slotRef;
        this.ySlot = ySlot;
        this.flagged = flagged;
        this.tagA = tagA;
        this.heightHint = heightHint;
        this.widthHint = widthHint;
        // padA and padB are item indices for the two labels filled when flagged is set.
        this.padA = 16;
        this.padB = 15;
        this.pending = new ByteString();
        this.pendingB = new ByteString();
        this.dismissable = dismissable;
    }

    public final void onShow()
    {
        ObjectReader lx = ((GameApp) GameState.display).loadAsset((byte) 12, true);
        // Labels 24 and 25 come from screen 12 at slotIndex and slotRef.
        this.setLabel(24, (ByteString) lx.getValue(this.slotIndex), tagB);
        this.setLabel(25, (ByteString) lx.getValue(this.slotRef), ySlot);
    }

    public final void buildScene()
    {
        super.buildScene();
        Board2 bd = (Board2) this.rootNode;
        bd.select(this.widthHint, false, false, true);
        FrameReader highlighted = (FrameReader) this.stateStore.getValue(13);
        Form host = (Form) this.stateStore.getValue(4);
        Animation anim = (Animation) this.stateStore.getValue(5);
        ByteString labelSrc;

        // Non-empty pending text replaces item argA. normalize works on the new object, not on
        // pending.
        if (GameState.lengthOf(this.pending.bytes) > 0)
        {
            labelSrc = new ByteString();
            labelSrc.append(this.pending.bytes);
            GameState.toUpperCase(labelSrc);
            anim.setText(labelSrc);
        }
        else
        {
            labelSrc = (ByteString) this.stateStore.getValue(this.argA);
            anim.setText(new ByteString(labelSrc));
        }

        // The label's data needs at least one byte. A first byte of 0 selects the taller layout
        // below.
        boolean isYes = labelSrc.bytes[0] == 0;
        boolean isActive = !isYes;

        short savedHeight = anim.height;

        // The host grows 19 upward while its body and bd move down 19, so both keep their screen
        // places.
        if (!isActive)
        {
            host.setPosition(host.posX, (short) (host.posY - 19));
            host.setSize(host.width, (short) (host.height + 19));
            Widget parentNode = host.items[0].parentNode;
            parentNode.setPosition(parentNode.posX, (short) (parentNode.posY + 19));
            bd.setPosition(bd.posX, (short) (bd.posY + 19));
            highlighted.setSize(highlighted.width, (short) (highlighted.height + 19));
        }

        Animation anim2;
        anim2 = (Animation) this.stateStore.getValue(6);
        if (GameState.lengthOf(this.pendingB.bytes) > 0)
        {
            ByteString label2 = new ByteString();
            label2.append(this.pendingB.bytes);
            GameState.toUpperCase(label2);
            anim2.setText(label2);
        }
        else
        {
            ByteString labelSrc2 = new ByteString();
            labelSrc2.append(((ByteString) this.stateStore.getValue(this.argB)).bytes);
            anim2.setText(labelSrc2);
        }

        ((Command) this.stateStore.getValue(7)).id = (byte) this.tagA;
        ((Command) this.stateStore.getValue(8)).id = (byte) this.heightHint;

        // This is 149, plus the label's height in the taller layout. highlighted grows to it only
        // when anim2 is taller than highlighted but no taller than this value.
        int cmd = 101 + 48;
        if (!isActive)
        {
            cmd += savedHeight;
        }

        if (anim2.height > highlighted.height && cmd >= anim2.height)
        {
            highlighted.setSize(highlighted.width, (short) cmd);
            if (this.flagged)
            {
                bd.setPosition(bd.posX, (short) (host.height - bd.height));
            }
        }

        if (this.flagged)
        {
            Animation padAnim = (Animation) this.stateStore.getValue(9);
            padAnim.setText(new ByteString((ByteString) this.stateStore.getValue(this.padA)));
            Animation padAnim2 = (Animation) this.stateStore.getValue(10);
            padAnim2.setText(new ByteString((ByteString) this.stateStore.getValue(this.padB)));
            this.ensureMenu();
            this.active = true;
            // The measured height is passed to layoutItems with a limit of 206, and the result
            // sizes the command placement.
            int preferredWidth = this.measureItemsHeight(bd);
            preferredWidth = layoutItems(bd, preferredWidth, 114 + 92, 0);
            Command cmd0 = bd.command;
            this.popupMenu.layoutRects(cmd0, null, preferredWidth, -1, false);
            host.layout();
            bd.setVisible(this.flagged);
        }
        else
        {
            // Without flagged, highlighted grows a further 19, which makes 38 in all for the
            // taller layout.
            highlighted.setSize(highlighted.width, (short) (highlighted.height + 19));
            host.layout();
            bd.setVisible(this.flagged);
        }
    }
}
