package unnamed;

public final class Turn extends AppScreen
{
    public int titleIndex;
    public int messageIndex;
    public int leftLabelIndex;
    public int leftAction;
    public int rightLabelIndex;
    public int rightAction;
    public boolean isQuestion;
    public int noAction;
    public int yesAction;
    public int selectedAnswer;
    public int noTextIndex;
    public int yesTextIndex;
    public ByteBuffer titleText;
    public ByteBuffer messageText;

    /**
     * The ...Index values index the panel or text bundle. leftAction and rightAction are passed
     * through as label values.
     */
    public Turn(byte screen, int titleIndex, int messageIndex, int leftLabelIndex, int leftAction, int rightLabelIndex, int rightAction, boolean question, int noAction, int yesAction, int selectedAnswer)
    {
        super(screen);
        this.titleIndex = titleIndex;
        this.messageIndex = messageIndex;
        this.leftLabelIndex = leftLabelIndex;
        this.leftAction = leftAction;
        this.rightLabelIndex = rightLabelIndex;
        this.rightAction = rightAction;
        isQuestion = question;
        this.noAction = noAction;
        this.yesAction = yesAction;
        this.selectedAnswer = selectedAnswer;
        noTextIndex = 15;
        yesTextIndex = 14;
        titleText = new ByteBuffer();
        messageText = new ByteBuffer();
        canExit = true;
    }

    public final void onShow()
    {
        byte group = 12;
        boolean persist = true;
        ObjectDecoder bundle = ((GameApp)GameState.stage).loadResource(group, persist);
        setLabel(0, (ByteBuffer)bundle.getValue(leftLabelIndex), leftAction);
        setLabel(1, (ByteBuffer)bundle.getValue(rightLabelIndex), rightAction);
    }

    public final void buildLayout()
    {
        super.buildLayout();

        ((ListHost)content).setSelected(selectedAnswer, false);

        // A non-empty title is shown as a normalized copy. Otherwise the panel text at index
        // titleIndex is copied. The message below works the same way with messageIndex.
        Slot titleSlot = (Slot)panel.getValue(5);
        int titleLength = GameState.textLength(titleText.data);
        if (titleLength > 0)
        {
            ByteBuffer title = new ByteBuffer();
            title.copyFrom(titleText);
            GameState.normalize(title);
            titleSlot.setText(title);
        }
        else
        {
            ByteBuffer defaultTitle = (ByteBuffer)panel.getValue(titleIndex);
            titleSlot.setText(new ByteBuffer(defaultTitle));
        }

        Slot messageSlot = (Slot)panel.getValue(6);
        Slot sizedSlot = messageSlot;
        int messageLength = GameState.textLength(messageText.data);
        if (messageLength > 0)
        {
            ByteBuffer message = new ByteBuffer();
            message.copyFrom(messageText);
            GameState.normalize(message);
            messageSlot.setText(message);
        }
        else
        {
            ByteBuffer defaultMessage = (ByteBuffer)panel.getValue(messageIndex);
            messageSlot.setText(new ByteBuffer(defaultMessage));
        }

        ToggleSwitch noItem = (ToggleSwitch)panel.getValue(7);
        // Only the low byte of noAction and yesAction is kept.
        noItem.key = (byte)noAction;

        ToggleSwitch yesItem = (ToggleSwitch)panel.getValue(8);
        yesItem.key = (byte)yesAction;

        if (isQuestion)
        {
            Slot noSlot = (Slot)panel.getValue(9);
            ByteBuffer noText = (ByteBuffer)panel.getValue(noTextIndex);
            noSlot.setText(new ByteBuffer(noText));

            sizedSlot = (Slot)panel.getValue(10);
            ByteBuffer yesText = (ByteBuffer)panel.getValue(yesTextIndex);
            sizedSlot.setText(new ByteBuffer(yesText));

            // ensureLinkBar runs before the dialog is used for anchoring.
            ensureLinkBar();
            selectAnimates = true;

            int widest = GameState.widestItem((ListHost)content);
            int offset = 0;
            int area = 150;
            int totalW = GameState.fitWidth((ListHost)content, widest, area, offset);

            linkBar.anchor(((ListHost)content).highlight, null, totalW, -1, false);
        }
        else
        {
            Container helperSlot = (Container)panel.getValue(13);
            short[] bounds = GameState.cloneBounds(helperSlot.getBounds());
            bounds[3] += 15;
            helperSlot.setBounds(bounds);
        }

        // sizedSlot is slot 10 for a question, else slot 6. Example: 3 lines give a height of 45.
        sizedSlot.setSize(sizedSlot.width, (short)(sizedSlot.lineCount * 15));

        MenuBase menu = (MenuBase)panel.getValue(4);
        menu.updateLayout();

        // The list of answers is shown only for a question.
        content.setVisible(isQuestion);
    }
}
