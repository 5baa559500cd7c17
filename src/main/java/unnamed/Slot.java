package unnamed;

/**
 * A text label drawn with a bitmap font. A segmented label breaks its text into lines that fit
 * its width and takes the height of those lines; any other label is one line.
 */
public final class Slot extends Widget
{
	public ByteBuffer text;
	public GlyphRun font;
	// 0 left, 1 centred, 2 right
	public byte alignment;
	public boolean isSegmented;
	public short lineCount = 1;
	// Start of each line, then the end of the text
	public short[] offsets;
	// Width of each line
	public short[] widths;

	public Slot()
	{
		this.text = new ByteBuffer();
	}

	public final void load(ObjectDecoder decoder)
	{
		super.load(decoder);
		this.text = (ByteBuffer)decoder.readValue((short)1, false, false);
		this.font = (GlyphRun)decoder.readValue((short)8, false, false);
		this.alignment = decoder.readByte();
		this.isSegmented = decoder.readBoolean();
		layoutText();
	}

	public final void setText(ByteBuffer text)
	{
		this.text = text;
		layoutText();
		invalidate();
	}

	public final void setFont(GlyphRun font)
	{
		if (this.font != font)
		{
			this.font = font;
			layoutText();
			invalidate();
		}
	}

	// Measures the text as one line; trimLast measures its last character without the space after it
	public final void layoutOneLine(boolean trimLast)
	{
		this.lineCount = 1;
		this.offsets = GameState.toPoint((short)0, (short)GameState.textLength(this.text.data));
		this.widths = new short[1];
		this.widths[0] = (short)this.font.measureText(this.text, 0, this.offsets[1], trimLast);
	}

	private void layoutText()
	{
		if (this.font == null)
			return;
		if (!this.isSegmented)
		{
			layoutOneLine(true);
			return;
		}
		byte[] data = this.text.data;
		int length = GameState.textLength(data);
		short[] starts = new short[length + 1];
		short[] lineWidths = new short[length + 1];
		int lines = 0;
		int start = 0;
		while (true)
		{
			// The line's text runs from start to end; the next line begins at next. It breaks
			// after its last space that fits, at a line feed, or inside a word wider than the label.
			int end;
			int next;
			int lastSpace = -1;
			int pos = start;
			while (true)
			{
				byte ch = data[pos];
				if ((ch == 0) || (ch == 10))
				{
					end = pos;
					next = pos + 1;
					break;
				}
				if ((pos > start) && (this.font.measureText(this.text, start, pos + 1 - start, true) > this.width))
				{
					if (lastSpace > start)
					{
						end = lastSpace;
						next = lastSpace + 1;
					}
					else
					{
						end = pos;
						next = pos;
					}
					break;
				}
				if (ch == 32)
					lastSpace = pos;
				pos++;
			}
			starts[lines] = (short)start;
			lineWidths[lines] = (short)this.font.measureText(this.text, start, end - start, true);
			lines++;
			if (data[end] == 0)
				break;
			start = next;
		}
		this.lineCount = (short)lines;
		this.offsets = new short[lines + 1];
		System.arraycopy(starts, 0, this.offsets, 0, lines);
		this.offsets[lines] = (short)length;
		this.widths = new short[lines];
		System.arraycopy(lineWidths, 0, this.widths, 0, lines);
		setSize(this.width, (short)(lines * this.font.height() - this.font.variant));
	}

	public final void paint(PaintContext context)
	{
		if ((this.font == null) || (this.text.data[0] == 0))
			return;
		short lineHeight = this.font.height();
		for (int line = 0; line < this.lineCount; line++)
		{
			int start = this.offsets[line];
			int count = this.offsets[line + 1] - start;
			if (count > 0)
				this.font.drawText(context, this.text, (short)(this.left + GameState.measure(this.alignment, this.width, this.widths[line])), (short)(this.top + line * lineHeight), start, count);
		}
	}
}
