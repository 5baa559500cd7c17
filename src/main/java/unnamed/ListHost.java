package unnamed;

/**
 * Menu whose items are ToggleSwitch entries with one selected at a time. The selected entry is
 * highlight; focusing the list focuses it. Keys 13 and 14 (horizontal) or 15 and 16 (vertical)
 * step the selection, wrapping at both ends. target and nextTarget are the arrows drawn before
 * and after the entries.
 */
public final class ListHost extends MenuBase
{
	public int selectedIndex = -1;
	public ToggleSwitch highlight;
	public ToggleSwitch target;
	public ToggleSwitch nextTarget;
	public boolean horizontal;

	public final void load(ObjectDecoder decoder)
	{
		super.load(decoder);
		horizontal = decoder.readBoolean();
		target = (ToggleSwitch)decoder.readValue((short)-1, true, false);
		nextTarget = (ToggleSwitch)decoder.readValue((short)-1, true, false);
	}

	public final ToggleSwitch itemAt(int index)
	{
		return (ToggleSwitch)items[index];
	}

	public final Widget focusTarget()
	{
		if (highlight != null)
			return highlight;
		return this;
	}

	/**
	 * Deselects the old entry and selects the new one. A horizontal list scrolls the entries'
	 * container to show it. Focus moves with the selection when asked, or when the old entry had it.
	 */
	public final void setSelected(int index, boolean focus)
	{
		ToggleSwitch old = highlight;
		ToggleSwitch item = itemAt(index);
		selectedIndex = index;
		highlight = item;
		if (old != null && old != item)
		{
			old.setSelected(false);
			if (GameState.stage.current == old)
				focus = true;
		}
		item.setSelected(true);
		if (horizontal)
			item.container.scrollTo(item.left, (short)0);
		if (focus)
			GameState.stage.moveTo(this);
	}

	public final boolean handleMessage(Widget src, int messageType, int param)
	{
		if (messageType == -120 && count > 0)
		{
			byte key = (byte)param;
			int index = selectedIndex < 0 ? 0 : selectedIndex;
			if (key == (horizontal ? 13 : 15))
			{
				setSelected((index + count - 1) % count, false);
				return true;
			}
			if (key == (horizontal ? 14 : 16))
			{
				setSelected((index + 1) % count, false);
				return true;
			}
		}
		return super.handleMessage(src, messageType, param);
	}
}
