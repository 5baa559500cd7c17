/*
 * Switches between a list of up to seven entries and the view for the chosen entry, driven by a
 * state machine in update and onItemAction. initialize takes the title, the hint, a menu and seven
 * text and widget pairs from panel values 4 through 20. Key 4 in state 0 starts a wait on the link
 * bar (state 1). When its timer reaches 600 a status transition starts (state 2); once status.mode
 * is 1 the views are swapped and another transition runs (state 3). The screen then settles in
 * state 0 with the list shown, or in state 4 with an entry shown, where key 1 swaps back.
 */
package unnamed;

public final class BattleScreen extends PersistentActor
{
	public ByteBuffer titleText;
	public ByteBuffer hintText;

	public MenuBase menu;
	public int state;
	public int selectedIndex;
	public ByteBuffer[] slotTexts;
	public Widget[] slotWidgets;

	public BattleScreen(byte kind, boolean withLinkBar)
	{
		super(kind, withLinkBar);
		state = 0;

		// Seven slots, matching panel values 7 to 13 for the texts and 14 to 20 for the widgets
		// read in initialize.
		this.slotTexts = new ByteBuffer[7];
		int i = 0;
		while (i < this.slotTexts.length)
		{
			this.slotTexts[i] = null;
			i++;
		}
		this.slotWidgets = new Widget[7];
		i = 0;
		while (i < this.slotWidgets.length)
		{
			this.slotWidgets[i] = null;
			i++;
		}
	}

	@Override
	public final void teardown()
	{
		int i = 0;
		while (i < this.slotTexts.length)
		{
			this.slotTexts[i] = null;
			i++;
		}
		i = 0;
		while (i < this.slotWidgets.length)
		{
			this.slotWidgets[i] = null;
			i++;
		}
		this.menu = null;
		this.titleText = null;
		this.hintText = null;
		super.teardown();
	}

	@Override
	public final void initialize()
	{
		super.initialize();
		this.titleText = ((ByteBuffer) panel.getValue(5));
		this.hintText = ((ByteBuffer) panel.getValue(6));
		this.menu = ((MenuBase) panel.getValue(4));
		this.menu.updateLayout();
		int i = 0;
		while (i < 7)
		{
			this.slotTexts[i] = ((ByteBuffer) panel.getValue(7 + i));
			this.slotWidgets[i] = ((Widget) panel.getValue(14 + i));
			i++;
		}
	}

	@Override
	public final void update(int time, int elapsed)
	{
		Status status = ((GameApp) GameState.stage).getStatus();
		int shown;
		boolean moving;
		switch (this.state) {
		case 1:
			if (linkBar.timer >= 600) {
				status.setState(1, -1);
				GameState.stage.moveTo(GameState.stage);
				this.state = 2;
			}
			break;
		case 2:
			// The view swap below waits until the status move has ended (status.mode 1).
			if (status.mode != 1)
				moving = true;
			else
				moving = false;
			// Swap the views only once the status transition has finished.
			if (!moving) {
				status.setState(0, -1);

				// The current list visibility picks the direction: a shown list opens the selected
				// entry, a hidden list means returning to the list.
				boolean listShown = content.visible;
				ByteBuffer statusText;
				ByteBuffer labelText;
				if (listShown) {
					selectedIndex = ((ListHost)content).selectedIndex;
					statusText = new ByteBuffer(this.slotTexts[this.selectedIndex]);
					labelText = new ByteBuffer();
					// A Slot entry is shown inside the shared menu as its first item. Any other
					// entry is cast to MenuBase and moved to directly.
					if ((this.slotWidgets[this.selectedIndex] instanceof Slot)) {
						this.menu.setVisible(true);
						this.menu.items[0] = this.slotWidgets[this.selectedIndex];
						this.menu.updateLayout();
						GameState.stage.moveTo(this.menu);
					} else {
						((MenuBase)this.slotWidgets[this.selectedIndex]).updateLayout();
						GameState.stage.moveTo(this.slotWidgets[this.selectedIndex]);
					}
					((GameApp)GameState.stage).links.clear();
				} else {
					statusText = new ByteBuffer(this.titleText);
					labelText = new ByteBuffer(this.hintText);
					((ListHost)this.content).setSelected(0, false);
					this.menu.setVisible(false);
					GameState.stage.moveTo(this.content);
				}

				routeText((byte)21, labelText);
				Widget listWidget = this.content;
				if (!listShown)
					shown = 1;
				else
					shown = 0;
				listWidget.setVisible(shown != 0);
				Widget widget = this.linkBar;

				if (!listShown) {
					shown = 1;
				} else {
					shown = 0;
				}

				widget.setVisible(shown != 0);
				ToggleSwitch toggle = this.primaryItem;

				if (!listShown) {
					shown = 1;
				} else {
					shown = 0;
				}

				toggle.setLinked(shown != 0);

				// selectedIndex is written only in the list branch, so on the way back this hides
				// the entry that was opened before.
				this.slotWidgets[this.selectedIndex].setVisible(listShown);
				((Slot)this.status.primaryView.childAt(1)).setText(statusText);
				this.state = 3;
			}
			break;
		case 3:
			if (status.mode != 1)
				moving = true;
			else
				moving = false;
			if (!moving) {
				// The swap in state 2 flipped the content visibility, so a visible list returns to
				// idle state 0, otherwise state 4 waits for key 1.
				if (content.visible) {
					state = 0;
					break;
				}
				state = 4;
			}
			break;
		default:
			break;
		}
		super.update(time, elapsed);
	}


	@Override
	public final boolean onItemAction(Widget widget, int action)
	{
		// Only action 0 is handled. The widget must be a ToggleSwitch, and its key field is used as
		// the key.
		if (action == 0) {
			Status status = ((GameApp)GameState.stage).getStatus();
			byte key = ((ToggleSwitch)widget).key;
			if ((this.state == 0) && (key == 4)) {
				GameState.stage.moveTo(GameState.stage);
				linkBar.reset();
				this.state = 1;
				return false;
			}

			// Key 1 in state 4 starts the same status transition as state 1, which leads state 2
			// back to the list. Other keys in state 4 are ignored, and in state 0 every key except
			// 4 goes to the superclass.
			if (this.state == 4) {
				if (key == 1) {
					GameState.stage.moveTo(GameState.stage);
					status.setState(1, -1);
					GameState.stage.moveTo(GameState.stage);
					this.state = 2;
				}

			} else if ((this.state == 0) || (this.state == 4)) {
				return super.onItemAction(widget, action);
			}
		}
		return false;
	}
}
