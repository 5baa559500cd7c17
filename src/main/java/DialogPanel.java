/**
 * A two-button dialog scene. The constructors store which asset items give the title, body,
 * soft-key labels and option labels; onShow fills soft keys 24 and 25 from screen 12, and
 * buildScene builds the visible layout. buildScene takes titleText or bodyText when they hold
 * text, and otherwise the asset items. It drops the title area when the title is empty and lets
 * the panel grow within a height limit. With withOptions it fills both option labels and places
 * the selection markers through popupMenu; without it the board is hidden. titleText and bodyText
 * are read only in buildScene, so text appended to them must come before it runs.
 */
public final class DialogPanel extends GameScene2
{
    public int selectedOption;
    public int secondOptionId;

    public int firstOptionItem;
    public int secondOptionItem;
    public int secondLabelItem;
    public int firstLabelItem;
    public int titleItem;
    public int bodyItem;
    public int firstCommandId;
    public int secondCommandId;
    public boolean withOptions;
    public int firstOptionId;

    public ByteString titleText;
    public ByteString bodyText;

    /**
     * Delegates with skipDrag false, and through the next constructor with dismissable true.
     */
    public DialogPanel(byte sceneId, int titleItem, int bodyItem, int firstLabelItem, int firstCommandId, int secondLabelItem, int secondCommandId, boolean withOptions, int firstOptionId, int secondOptionId, int selectedOption)
    {
        this(sceneId, titleItem, bodyItem, firstLabelItem, firstCommandId, secondLabelItem, secondCommandId, withOptions, firstOptionId, secondOptionId, selectedOption, false);
    }

    private DialogPanel(byte sceneId, int titleItem, int bodyItem, int firstLabelItem, int firstCommandId, int secondLabelItem, int secondCommandId, boolean withOptions, int firstOptionId, int secondOptionId, int selectedOption, boolean skipDrag)
    {
        this(sceneId, titleItem, bodyItem, firstLabelItem, firstCommandId, secondLabelItem, secondCommandId, withOptions, firstOptionId, secondOptionId, selectedOption, skipDrag, true);
    }

    public DialogPanel(byte screenId, int titleItem, int bodyItem, int firstLabelItem, int firstCommandId, int secondLabelItem, int secondCommandId, boolean withOptions, int firstOptionId, int secondOptionId, int selectedOption, boolean skipDrag, boolean dismissable)
    {
        // dismissable goes to super and is also written to the field below.
        super(screenId, dismissable);
        this.titleItem = titleItem;
        this.bodyItem = bodyItem;
        this.firstLabelItem = firstLabelItem;
        this.firstCommandId = firstCommandId;
        this.secondLabelItem = secondLabelItem;
        this.secondCommandId = secondCommandId;
        this.withOptions = withOptions;
        this.firstOptionId = firstOptionId;
        this.secondOptionId = secondOptionId;
        // selectedOption is the board index that buildScene selects before any layout.
        this.selectedOption = selectedOption;
        // Items of the two option labels, which are filled when withOptions is set.
        this.firstOptionItem = 16;
        this.secondOptionItem = 15;
        // Both start empty, so buildScene uses titleItem and bodyItem until a caller appends text
        // here.
        this.titleText = new ByteString();
        this.bodyText = new ByteString();
        this.dismissable = dismissable;
    }

    public final void onShow()
    {
        ObjectReader labels = ((GameApp) GameState.display).loadAsset((byte) 12, true);
        // Labels 24 and 25 come from screen 12 at firstLabelItem and secondLabelItem.
        this.setLabel(24, (ByteString) labels.getValue(this.firstLabelItem), firstCommandId);
        this.setLabel(25, (ByteString) labels.getValue(this.secondLabelItem), secondCommandId);
    }

    public final void buildScene()
    {
        super.buildScene();
        Board2 board = (Board2) this.rootNode;
        // The selection is made before the sizes below are taken.
        board.select(this.selectedOption, false, false, true);
        // Scene items used here: 13 is the panel, 4 its host form and 5 the title label.
        FrameReader panel = (FrameReader) this.sceneAsset.getValue(13);
        Form host = (Form) this.sceneAsset.getValue(4);
        Animation title = (Animation) this.sceneAsset.getValue(5);
        ByteString titleString;

        // A non-empty titleText replaces item titleItem. toUpperCase works on the new object, not on
        // titleText.
        if (GameState.lengthOf(this.titleText.bytes) > 0)
        {
            titleString = new ByteString();
            titleString.append(this.titleText.bytes);
            GameState.toUpperCase(titleString);
            title.setText(titleString);
        }
        else
        {
            titleString = (ByteString) this.sceneAsset.getValue(this.titleItem);
            title.setText(new ByteString(titleString));
        }

        // A first byte of 0 counts as no title; in the first branch this is the upper-cased copy,
        // in the second the asset item.
        boolean noTitle = titleString.bytes[0] == 0;
        boolean hasTitle = !noTitle;

        // Read now because the no-title layout adds this height to maxHeight further down.
        short titleHeight = title.height;

        // The host grows 19 upward while its content and board move down 19, so both keep their screen
        // places.
        if (!hasTitle)
        {
            host.setPosition(host.posX, (short) (host.posY - 19));
            host.setSize(host.width, (short) (host.height + 19));
            Widget content = host.items[0].parentNode;
            content.setPosition(content.posX, (short) (content.posY + 19));
            board.setPosition(board.posX, (short) (board.posY + 19));
            // The panel also grows by the same 19.
            panel.setSize(panel.width, (short) (panel.height + 19));
        }

        Animation body;
        body = (Animation) this.sceneAsset.getValue(6);
        // Custom body text is upper-cased; text from bodyItem below is shown as stored.
        if (GameState.lengthOf(this.bodyText.bytes) > 0)
        {
            ByteString bodyString = new ByteString();
            bodyString.append(this.bodyText.bytes);
            GameState.toUpperCase(bodyString);
            body.setText(bodyString);
        }
        else
        {
            ByteString bodyString = new ByteString();
            bodyString.append(((ByteString) this.sceneAsset.getValue(this.bodyItem)).bytes);
            body.setText(bodyString);
        }

        ((Command) this.sceneAsset.getValue(7)).id = (byte) this.firstOptionId;
        ((Command) this.sceneAsset.getValue(8)).id = (byte) this.secondOptionId;

        // This is 149, plus the label's height in the taller layout. The panel grows to it only
        // when the body is taller than the panel but no taller than this value.
        int maxHeight = 101 + 48;
        // With no title, maxHeight is 149 plus titleHeight; a title 19 high gives 168.
        if (!hasTitle)
        {
            maxHeight += titleHeight;
        }

        // Panel 120 and body 130 grow the panel to 149; a body of 160 leaves it at 120, and so
        // does a body of 110.
        if (body.height > panel.height && maxHeight >= body.height)
        {
            panel.setSize(panel.width, (short) maxHeight);
            if (this.withOptions)
            {
                // Bottom-aligns the board in the host: host height 180 and board height 30 put it
                // at y 150.
                board.setPosition(board.posX, (short) (host.height - board.height));
            }
        }

        if (this.withOptions)
        {
            // Items 9 and 10 are the option labels; their text comes from items 16 and 15.
            Animation firstOptionLabel = (Animation) this.sceneAsset.getValue(9);
            firstOptionLabel.setText(new ByteString((ByteString) this.sceneAsset.getValue(this.firstOptionItem)));
            Animation secondOptionLabel = (Animation) this.sceneAsset.getValue(10);
            secondOptionLabel.setText(new ByteString((ByteString) this.sceneAsset.getValue(this.secondOptionItem)));
            // ensureMenu comes before popupMenu is used below.
            this.ensureMenu();
            this.active = true;
            // The widest label is passed to layoutItems with a limit of 206, and the result
            // sizes the command placement.
            int preferredWidth = this.measureItemsWidth(board);
            // The widest item width is laid out against a limit of 206, and the width it returns
            // is what places the markers.
            preferredWidth = layoutItems(board, preferredWidth, 114 + 92, 0);
            Command selected = board.command;
            // Markers go around the selected command with no second target; -1 leaves the second
            // width as measured.
            this.popupMenu.layoutRects(selected, null, preferredWidth, -1, false);
            // The host is laid out again after the panel, board and label sizes have changed.
            host.layout();
            board.setVisible(this.withOptions);
        }
        else
        {
            // Without options, the panel grows a further 19, which makes 38 in all for the
            // taller layout.
            panel.setSize(panel.width, (short) (panel.height + 19));
            host.layout();
            // In this branch withOptions is false, so the board is hidden.
            board.setVisible(this.withOptions);
        }
    }
}
