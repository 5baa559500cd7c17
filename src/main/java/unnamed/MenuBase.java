package unnamed;

/**
 * Container that stacks its first count items from the top, gap apart, and scrolls them with the
 * up and down keys (15 and 16) when they are taller than itself.
 */
public class MenuBase extends Container
{
	public Widget[] items;
	public int count;
	public short gap;
	public short contentHeight;

	public void load(ObjectDecoder decoder)
	{
		super.load(decoder);
		gap = decoder.readShort();
		count = decoder.readInt();
		items = new Widget[count];
		for (int i = 0; i < count; ++i)
			items[i] = (Widget)decoder.readValue((short)-1, true, false);
	}

	// Places the items one under another and scrolls back to the top
	public final void updateLayout()
	{
		short y = 0;
		for (int i = 0; i < count; ++i)
		{
			Widget item = items[i];
			item.setPosition(item.left, y);
			y += item.height + gap;
		}
		contentHeight = y;
		scrollTo((short)0, (short)0);
	}

	public boolean handleMessage(Widget src, int messageType, int param)
	{
		// A key press moves the view one 15-pixel row, kept within the stacked items.
		int range = contentHeight - height;
		if (messageType == -120 && range > 0)
		{
			int scroll = scrollTop;
			if ((byte)param == 15)
				scroll -= 15;
			else if ((byte)param == 16)
				scroll += 15;
			else
				return false;
			if (scroll < 0)
				scroll = 0;
			if (scroll > range)
				scroll = range;
			scrollTo((short)0, (short)scroll);
			return true;
		}
		return false;
	}
}
