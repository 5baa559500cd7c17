/*
 * Base of the widget tree: each widget has a rectangle relative to its container's scrolled
 * content, plus a visibility flag, and a tree counts as attached only when its root is the stage.
 * Every geometry, visibility or parent change goes through invalidate, which walks up the
 * containers, clipping and translating the area, then marks it dirty in the shared paint context.
 * Events bubble from a widget through its containers until one handles them. accessProperty
 * exchanges position, size, bounds and visibility with a menu's 16.16 fixed-point values.
 */
package unnamed;

public abstract class Widget extends Node
{
	public short left;
	public short top;
	public short width;
	public short height;
	public boolean visible = true;
	/**
	 * Parent container, or null
	 */
	public Container container;
	public Widget sibling;

	public final short[] getBounds()
	{
		return GameState.makeRect(left, top, width, height);
	}

	public final void setBounds(short [] bounds)
	{
		setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
	}

	public void setContainer(final Container parent)
	{
		// Leave the old parent while still attached, so the old area is repainted and detach hooks
		// run; attach hooks run only after joining the new parent.
		Container previous = this.container;
		if (previous != null)
		{
			if (isAttached())
			{
				invalidate();
				onAttachChanged(false);
			}
			previous.detachChild(this);
		}
		this.container = parent;
		if (parent != null)
		{
			parent.attachChild(this);
			if (isAttached())
			{
				invalidate();
				onAttachChanged(true);
			}
		}
	}
	
	public Widget focusTarget()
	{
		return this;
	}

	public boolean handleEvent(Widget src, int eventType, int param)
	{
		return false;
	}

	public boolean handleMessage(Widget src, int messageType, int param)
	{
		return false;
	}
	
	public final void dispatchEvent(Widget src, int type, int param)
	{
		// Each widget gets handleEvent and then handleMessage; the first true stops the walk,
		// otherwise it continues up to the root.
		Widget current = this;
		do
		{
			if (current.handleEvent(src, type, param))
				return;
			if (current.handleMessage(src, type, param))
				return;
			current = current.container;
		}
		while (current != null);
	}

	public final void setBounds(final short x, final short y, final short w, final short h)
	{
		// Invalidating before and after the change repaints both the old and the new area.
		invalidate();
		this.left = x;
		this.top = y;
		this.width = w;
		this.height = h;
		onBoundsChanged();
		invalidate();
	}

	public final void setPosition(final short x, final short y)
	{
		invalidate();
		this.left = x;
		this.top = y;
		onBoundsChanged();
		invalidate();
	}

	public final short getAbsoluteLeft()
	{
		Container container = this.container;
		if (container != null)
		{
			// Sums lefts up the chain minus each container's scroll, truncated to short.
			return (short) (left + container.getAbsoluteLeft() - container.scrollLeft);
		}
		return left;
	}

	public final short getAbsoluteTop()
	{
		Container container = this.container;
		if (container != null)
		{
			return (short) (top + container.getAbsoluteTop() - container.scrollTop);
		}
		return top;
	}

	public final void setSize(final short w, final short h)
	{
		invalidate();
		this.width = w;
		this.height = h;
		onBoundsChanged();
		invalidate();
	}

	public final void setVisible(final boolean show)
	{
		if (this.visible != show)
		{
			this.visible = show;
			onVisibilityChanged();
			invalidate();
		}
	}
	
	public void onVisibilityChanged()
	{
	}

	public void onBoundsChanged()
	{
	}

	public final boolean isAttached()
	{
		Widget node = this;
		Widget root;
		do
		{
			root = node;
			node = node.container;
		}
		while (node != null);
		return root == GameState.stage;
	}
	
	public void onAttachChanged(boolean attached)
	{
		// When the stage's current widget is detached, current is moved back to the stage.
		if (!attached)
		{
			Stage stage = GameState.stage;
			if (stage.current == this)
			{
				GameState.stage.moveTo(stage);
			}
		}
	}
	
	public final void invalidate()
	{
		Container parent;
		Widget widget = this;
		PaintContext paintContext = GameState.paintContext;
		short dx = left;
		short dy = top;
		short clipWidth = width;
		short clipHeight = height;
		parent = container;
		if (parent != null)
		{
			do
			{
				// Any hidden ancestor means nothing is marked; this widget's own flag is not
				// checked, so setVisible still repaints the area after hiding.
				if (!parent.visible)
				{
					return;
				}
				if (parent.clips)
				{
					// Clip to the parent's visible window in its content coordinates: scroll 0,
					// size 15x15 and a child at 5,5 sized 20x20 leave 10x10.
					int clipLeft    = parent.scrollLeft;
					int clipTop     = parent.scrollTop;
					int clipRight   = clipLeft + parent.width;
					int clipBottom  = clipTop + parent.height;
					int rectLeft   = dx;
					int rectTop    = dy;
					int rectRight  = rectLeft + clipWidth;
					int rectBottom = rectTop + clipHeight;
					if (rectLeft < clipLeft)
					{
						rectLeft = clipLeft;
					}
					if (rectTop < clipTop)
					{
						rectTop = clipTop;
					}
					if (clipRight < rectRight)
					{
						rectRight = clipRight;
					}
					if (clipBottom < rectBottom)
					{
						rectBottom = clipBottom;
					}
					dx = (short) rectLeft;
					dy = (short) rectTop;
					clipWidth = (short) (rectRight - rectLeft);
					clipHeight = (short) (rectBottom - rectTop);
					if (clipWidth <= 0)
					{
						return;
					}
					if (clipHeight <= 0)
					{
						return;
					}
				}

				// Then convert into the coordinates of the parent's own container.
				dx += parent.left - parent.scrollLeft;
				dy += parent.top - parent.scrollTop;

				widget = parent;
				parent = widget.container;
			}
			while (parent != null);
			Stage activeStage = GameState.stage;
			// The area is marked dirty only when the walk ends at the stage.
			if (activeStage == widget)
			{
				paintContext.markDirty(dx, dy, clipWidth, clipHeight);
			}
		}
		else if (this == GameState.stage)
		{
			paintContext.markDirty(dx, dy, clipWidth, clipHeight);
		}
	}

	public abstract void paint(PaintContext paintContext);

	public void load(ObjectDecoder decoder)
	{
		left = decoder.readShort();
		top = decoder.readShort();
		width = decoder.readShort();
		height = decoder.readShort();
		// Only bit 0 of the flags byte is used.
		visible = (decoder.readByte() & 1) != 0;
	}
	
	public void accessProperty(int index, boolean write, Menu menu)
	{
		if (write)
		{
			short x = 0;
			short y = 0;
			switch (index)
			{
				case 1:
				case 2:
				case 3:
				{
					int[] values = menu.values;
					// 16.16 fixed point: the integer part, plus the values[4..5] deltas when mode
					// is nonzero; 0x000A8000 gives 10.
					x = (short) (menu.mode != 0? (values[0] + values[4]) >> 16 : (values[0]) >> 16);
					values = menu.values;
					y = (short) (menu.mode != 0? (values[1] + values[5]) >> 16 : (values[1]) >> 16);
				}
				break;
			}
			switch (index)
			{
				case 1:
					setPosition(x, y);
				break;
								
				case 2:
					setSize(x, y);
				break;
				
				case 3:
					// Resize around the centre: left 10, width 40 and new width 20 give left 20.
					setBounds((short) (left + (width >> 1) - (x >> 1)), (short) (top + (height >> 1) - (y >> 1)), x, y);
				break;
				
				case 4:
				{
					int[] values = menu.values;
					short[] bounds = menu.mode != 0? GameState.makeRect((short) ((values[0] + values[4]) >> 16), (short) ((values[1] + values[5]) >> 16), (short) ((values[2] + values[6]) >> 16), (short) ((values[3] + values[7]) >> 16)) :
						GameState.makeRect((short) ((values[0]) >> 16), (short) ((values[1]) >> 16), (short) ((values[2]) >> 16), (short) ((values[3]) >> 16));
					setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
				}
				break;
				
				case 5:
				{
					int[] values = menu.values;
					setVisible(((menu.mode != 0? ((values[0] + values[4]) >> 16) : (values[0] >> 16)) & 1) != 0);
				}
				break;
				
				default:
					super.accessProperty(index, write, menu);
			}
		}
		else
		{
			switch (index)
			{
				case 1:
				{
					menu.putPoint(left, top);
				}
				break;

				case 2:
				case 3:
				{
					menu.putPoint(width, height);
				}
				break;
				
				case 4:
				{
					int[] scratch = menu.values;
					// Reads write the shifted values into the delta slots values[4..7].
					scratch[4] = left << 16;
					scratch[5] = top << 16;
					scratch[6] = width << 16;
					scratch[7] = height << 16;
				}
				break;

				case 5:
					menu.values[4] = (visible? 1 : 0) << 16;
				break;
				
				default:
					super.accessProperty(index, write, menu);
			}
		}
	}
}
