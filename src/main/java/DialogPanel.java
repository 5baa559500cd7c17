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

    public ByteArrayObject pending;
    public ByteArrayObject pendingB;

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
        this.pending = new ByteArrayObject();
        this.pendingB = new ByteArrayObject();
        this.dismissable = true;
    }

    public final void onHide()
    {
        ObjectReader lx = ((BejeweledGame) AppController.playback.display).getScreen((byte) 12, true);
        // Labels 24 and 25 come from screen 12 at slotIndex and slotRef.
        this.setLabel(24, (ByteArrayObject) lx.getValue(this.slotIndex), tagB);
        this.setLabel(25, (ByteArrayObject) lx.getValue(this.slotRef), ySlot);
    }

    public final void buildScene()
    {
        super.buildScene();
        Board2 bd = (Board2) this.rootNode;
        bd.configure(this.widthHint, false, false, true);
        FrameReader highlighted = (FrameReader) this.items.getValue(13);
        Form host = (Form) this.items.getValue(4);
        Animation anim = (Animation) this.items.getValue(5);
        ByteArrayObject labelSrc;

        // Non-empty pending text replaces item argA. normalize works on the new object, not on
        // pending.
        if (AppController.sizeOf(this.pending.data) > 0)
        {
            labelSrc = new ByteArrayObject();
            labelSrc.append(this.pending);
            AppController.normalize(labelSrc);
            anim.setContent(labelSrc);
        }
        else
        {
            labelSrc = (ByteArrayObject) this.items.getValue(this.argA);
            anim.setContent(new ByteArrayObject(labelSrc));
        }

        // The label's data needs at least one byte. A first byte of 0 selects the taller layout
        // below.
        boolean isYes = labelSrc.data[0] == 0;
        boolean isActive = !isYes;

        short savedHeight = anim.height;

        // The host grows 19 upward while its body and bd move down 19, so both keep their screen
        // places.
        if (!isActive)
        {
            host.setPosition(host.posX, (short) (host.posY - 19));
            host.setSize(host.width, (short) (host.height + 19));
            Widget parentNode = host.body.parentNode;
            parentNode.setPosition(parentNode.posX, (short) (parentNode.posY + 19));
            bd.setPosition(bd.posX, (short) (bd.posY + 19));
            highlighted.setSize(highlighted.width, (short) (highlighted.height + 19));
        }

        Animation anim2;
        anim2 = (Animation) this.items.getValue(6);
        if (AppController.sizeOf(this.pendingB.data) > 0)
        {
            ByteArrayObject label2 = new ByteArrayObject();
            label2.append(this.pendingB);
            AppController.normalize(label2);
            anim2.setContent(label2);
        }
        else
        {
            ByteArrayObject labelSrc2 = new ByteArrayObject();
            labelSrc2.append(((ByteArrayObject) this.items.getValue(this.argB)).data);
            anim2.setContent(labelSrc2);
        }

        ((Command) this.items.getValue(7)).value = (byte) this.tagA;
        ((Command) this.items.getValue(8)).value = (byte) this.heightHint;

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
            Animation padAnim = (Animation) this.items.getValue(9);
            padAnim.setContent(new ByteArrayObject((ByteArrayObject) this.items.getValue(this.padA)));
            Animation padAnim2 = (Animation) this.items.getValue(10);
            padAnim2.setContent(new ByteArrayObject((ByteArrayObject) this.items.getValue(this.padB)));
            this.ensureMenu();
            this.active = true;
            // The measured height is passed to layoutItems with a limit of 206, and the result
            // sizes the command placement.
            int preferredWidth = this.measureItemsHeight(bd);
            preferredWidth = layoutItems(bd, preferredWidth, 114 + 92, 0);
            Command cmd0 = bd.command;
            ResultScreen.placeEntry(cmd0, null, preferredWidth, -1, false);
            host.commit();
            bd.setVisible(this.flagged);
        }
        else
        {
            // Without flagged, highlighted grows a further 19, which makes 38 in all for the
            // taller layout.
            highlighted.setSize(highlighted.width, (short) (highlighted.height + 19));
            host.commit();
            bd.setVisible(this.flagged);
        }
    }
}
