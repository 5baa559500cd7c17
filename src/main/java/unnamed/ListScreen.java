/*
 * Shows two tabs of five names and scores, taken from the app's name and score tables, in ten Slot
 * buttons read from panel values 6 to 15: buttons 0 to 4 hold names and 5 to 9 hold scores.
 * buildLayout selects tab 0 and refreshes the labels when the state's page is 1 or there is no
 * state; otherwise it selects tab 1. Then, from app.cursorIndex, it may scroll the table view.
 * refreshLabels fills the selected tab, shortens names that are too wide, and gives the row at
 * cursorIndex another font. teardown sets cursorIndex back to -1, so the next layout neither
 * scrolls nor highlights.
 */
package unnamed;

public final class ListScreen extends AppScreen
{
	public Slot[] buttons;

	@Override
	public final void initialize()
	{
		this.buttons = new Slot[10];
		int i = 0;
		while (i < 10)
		{
			this.buttons[i] = ((Slot) panel.getValue(6 + i));
			i++;
		}
		super.initialize();
	}

	@Override
	public final void buildLayout()
	{
		super.buildLayout();
		ListHost listHost = (ListHost)this.content;

		listHost.setSelected(0, true);

		GameApp app = (GameApp)GameState.stage;

		GameState state = app.state;
		if ((state != null) && (state.page != 1))
			listHost.setSelected(1, false);
		else
			refreshLabels();

		// cursorIndex -1 gives page 0, which skips scrolling. Only pages from 4 up scroll.
		int page = app.cursorIndex + 1;

		if (page > 0) {
			int rowOffset = page - 4;
			if (rowOffset >= 0) {
				Container view = (Container)panel.getValue(4);
				int prefixOffset;
				// Page is at least 4 here, so the first branch never runs. The else branch gives
				// (page - 4) + (5 - page) = 1 for any page. So y is min(15, table height - view
				// height): a 100-high table in an 80-high view scrolls by 15, a 90-high table by
				// 10.
				if ((page + 2 < 5)) {
					prefixOffset = rowOffset + 2;
				} else {
					prefixOffset = rowOffset + (5 - page);
				}

				// The view scrolls no further than the table reaches below it: a table that fits
				// stays at 0, so every row shows
				int y = Math.min(prefixOffset * 15, ((Widget)panel.getValue(5)).height - view.height);
				view.scrollTo((short)0, (short)Math.max(y, 0));
				// The linked menu of the selected tab is laid out again after the scroll.
				MenuBase tabMenu = (MenuBase)listHost.itemAt(listHost.selectedIndex).linkTarget;
				tabMenu.updateLayout();
				tabMenu.invalidate();
			}
		}
	}

	public ListScreen(byte type)
	{
		super(type);
		this.buttons = null;
	}

	private void refreshLabels()
	{
		GameApp app = (GameApp)GameState.stage;
		int selectedPage;

		// Tab 0 shows table entries 0 to 4 and tab 1 shows entries 5 to 9, via (selectedPage - 1)
		// * 5 + slotIndex.
		if (((ListHost)this.content).selectedIndex == 0)
			selectedPage = 1;
		else
			selectedPage = 2;
		GameState state = app.state;
		int highlightRow = app.cursorIndex;

		int slotIndex = 0;
		while (true) {
			if (slotIndex >= 5) {
				break;
			}
			ByteBuffer text = new ByteBuffer();
			text.copyFrom(app.highScoreNames[((slotIndex + (selectedPage - 1) * 5))]);
			short availableWidth = this.buttons[slotIndex].width;
			GlyphRun font = this.buttons[slotIndex].font;

			// Shorten names that do not fit and mark them with a trailing dot.
			if (font.measureText(text) > availableWidth) {
				int length = GameState.textLength(text.data);
				while ((length > 0) && (text.data[(length - 1)] == 32)) {
					text.deleteAt(length - 1);
					length--;
				}
				// After trailing spaces are trimmed, a dot is appended. The character before the
				// dot is then removed until the text fits, and spaces left in front of the dot are
				// removed as well, so "ABCDEFG" can end up as "ABCD.".
				if (text.data[0] != 0) {
					text.append(GameState.encode("."));

					int measuredLength = font.measureText(text);
					while (measuredLength > availableWidth) {
						text.deleteAt(GameState.textLength(text.data) - 2);
						measuredLength = font.measureText(text);
					}

					int beforeDot = GameState.textLength(text.data) - 2;
					while (text.data[(beforeDot)] == 32) {
						text.deleteAt(GameState.textLength(text.data) - 2);
						beforeDot = GameState.textLength(text.data) - 2;
					}
				} else {
					text.append(GameState.encode(" "));
				}
			}

			this.buttons[slotIndex].setText(text);
			// The score for each row goes in the button five places after its name.
			this.buttons[(slotIndex + 5)].setText(new ByteBuffer(app.highScores[(slotIndex + (selectedPage - 1) * 5)]));

			slotIndex++;
		}

		// highlightRow must be 0 to 4 so that highlightRow + 5 stays inside the ten buttons.
		if (highlightRow == -1)
			return;
		if (state == null)
			return;
		boolean samePage;
		if (selectedPage == state.page)
			samePage = true;
		else
			samePage = false;
		ObjectDecoder decoder = ((GameApp)GameState.stage).loadResource((byte)8, true);
		GlyphRun selectedFont;
		// GlyphRun 2 is used when this tab shows the state's page, otherwise font 1.
		if (samePage)
			selectedFont = (GlyphRun)decoder.getValue(2);
		else
			selectedFont = (GlyphRun)decoder.getValue(1);
		((Slot)((MenuBase)panel.getValue(5)).childAt(highlightRow + 10)).setFont(selectedFont);
		this.buttons[highlightRow].setFont(selectedFont);
		this.buttons[(highlightRow + 5)].setFont(selectedFont);
	}

	@Override
	public final boolean handleMessage(Widget widget, int actionId, int value)
	{
		// A -127 message with value 1 refreshes the labels, and the message is still passed to the
		// superclass afterwards.
		if ((actionId == -127) && (value == 1)) {
			refreshLabels();
		}
		return super.handleMessage(widget, actionId, value);
	}

	@Override
	public final boolean handleSoftKey(byte key, boolean pressed)
	{
		if (pressed) {
			if (key == 12) {
				setPhase(92);
				return true;
			}
		}
		return super.handleSoftKey(key, pressed);
	}

	@Override
	public final void teardown()
	{
		((GameApp)GameState.stage).cursorIndex = -1;
		if (this.buttons != null) {
			int i = 0;
			while (i < 10) {
				this.buttons[i] = null;
				i++;
			}
			this.buttons = null;
		}
		super.teardown();
	}
}
