/**
 * Container that stacks its first count items from the top, gap apart, and scrolls them with the
 * up and down keys (1 and 2) when they are taller than itself.
 */
public class Form extends FrameReader
{
	public Widget[] items;
	public int count;
	public short gap;
	public short contentHeight;

	// Reads the container, then the gap, the item count and the items (typed values)
	public void readState(ObjectReader reader)
	{
		super.readState(reader);
		gap = reader.readPackedShort();
		count = reader.stream.readInt();
		items = new Widget[count];
		for (int i = 0; i < count; ++i)
			items[i] = (Widget)reader.readValue((byte)0, true, false);
	}

	// Places the items one under another and scrolls back to the top
	public final void layout()
	{
		short y = 0;
		for (int i = 0; i < count; ++i)
		{
			Widget item = items[i];
			item.setPosition(item.posX, y);
			y += item.height + gap;
		}
		contentHeight = y;
		scrollTo((short)0, (short)0);
	}

	public boolean handleEvent(Widget child, int actionId, int value)
	{
		// A key press, and each repeat while held, moves the view one 15-pixel row, kept within the
		// stacked items.
		int range = contentHeight - height;
		if (actionId == -119 && range > 0)
		{
			int top = scrollY;
			if ((byte)value == 1)
				top -= 15;
			else if ((byte)value == 2)
				top += 15;
			else
				return false;
			if (top < 0)
				top = 0;
			if (top > range)
				top = range;
			scrollTo((short)0, (short)top);
			return true;
		}
		return false;
	}
}
