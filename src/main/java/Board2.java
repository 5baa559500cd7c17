/**
 * A list of commands with one selected at a time; focusing the list focuses the selected one.
 * Left and right (3 and 4) on a horizontal list, up and down (1 and 2) on a vertical one step the
 * selection, wrapping at both ends. leftArrow and rightArrow are drawn before and after the
 * entries.
 */
public final class Board2 extends Form
{
	public int selectedIndex = -1;
	public Command command;
	public Command leftArrow;
	public Command rightArrow;
	public boolean horizontal;

	// Reads the form, then the horizontal flag and the two arrows (typed values)
	public final void readState(ObjectReader reader)
	{
		super.readState(reader);
		horizontal = reader.stream.readByte() != 0;
		leftArrow = (Command)reader.readValue((byte)0, true, false);
		rightArrow = (Command)reader.readValue((byte)0, true, false);
	}

	public final Command getCommand(int index)
	{
		return (Command)items[index];
	}

	public final Widget asWidget()
	{
		if (command != null)
			return command;
		return this;
	}

	/**
	 * Unfocuses the old command and focuses the new one. A horizontal list scrolls the commands'
	 * container to show it when scroll is set. The display's focus moves with the selection when
	 * focus is set or when the old command had it; quiet sends no event from the old command.
	 */
	public final void select(int index, boolean focus, boolean quiet, boolean scroll)
	{
		Command old = command;
		Command item = getCommand(index);
		selectedIndex = index;
		command = item;
		if (old != null && old != item)
		{
			if (quiet)
				old.focused = false;
			else
				old.setFocused(false);
			if (GameState.display.focusedWidget == old)
				focus = true;
		}
		item.setFocused(true);
		if (horizontal && scroll)
			item.parentNode.scrollTo(item.posX, (short)0);
		if (focus)
			GameState.display.setFocus(this.asWidget());
	}

	public final boolean handleEvent(Widget child, int actionId, int value)
	{
		// A horizontal list steps on the press (-119) and holds that side's arrow down until the
		// release (-121), which runs the arrow's id; a vertical one steps on -119 too, which repeats
		// while held.
		byte key = (byte)value;
		Command arrow = key == 3 ? leftArrow : key == 4 ? rightArrow : null;
		if (horizontal && arrow != null && (actionId == -119 || actionId == -121))
			arrow.setPressed(actionId == -119);
		if (actionId == -119 && count > 0)
		{
			int index = selectedIndex < 0 ? 0 : selectedIndex;
			if (key == (horizontal ? 3 : 1))
			{
				select((index + count - 1) % count, false, false, true);
				return true;
			}
			if (key == (horizontal ? 4 : 2))
			{
				select((index + 1) % count, false, false, true);
				return true;
			}
		}
		return super.handleEvent(child, actionId, value);
	}
}
