/**
 * Base class of all display elements: holds the position, size, visibility
 * and parent of the element.
 */
public abstract class Widget extends InputListener {
	// Next element in a sibling list.
	public Widget sibling;

	// The parent display element.
	public FrameReader parentNode;

	/**
	 * Indicates whether this Widget and its sub components are visible.
	 */
	public boolean visible = true;

	// The position relative to the parent.
	public short posX;
	public short width;
	public short height;
	public short posY;

	/**
	 * Removes the component from its current parent and adds it to the given
	 * parent instead.
	 *
	 * @param parent
	 *            The new parent container, or null.
	 */
	public void setParent(FrameReader  parent) {
		// Detach work runs while the widget is still linked to the old parent, so the old area
		// repaints and focus is released. Attach work runs after add.
		FrameReader oldParent = this.parentNode;
		if (oldParent != null) {
			if (this.isAttached()) {
				invalidate();
				onAttachChanged(false);
			}
			oldParent.remove(this);
		}
		this.parentNode = parent;
		if (parent != null) {
			parent.add(this);
			if (this.isAttached()) {
				this.invalidate();
				this.onAttachChanged(true);
			}
		}
	}

	/**
	 * Invalidating before and after repaints both the old area and the new one.
	 */
	public final void setBounds(short x, short y, short width, short height) {
		invalidate();
		posX = x;
		posY = y;
		this.width = width;
		this.height = height;

		onPositionChanged();
		invalidate();
	}

	public final void setPosition(short x, short y) {
		this.invalidate();
		posX = x;
		posY = y;

		this.onPositionChanged();
		this.invalidate();
	}

	public final short getScreenY() {
		FrameReader p = this.parentNode;
		if (p != null)
			return (short) (posY + p.getScreenY() - p.scrollY);
		return posY;
	}

	public final short getScreenX() {
		FrameReader p = this.parentNode;
		if (p != null)
			return (short) (posX + p.getScreenX() - p.scrollX);
		return posX;
	}

	/**
	 * Change the width and height relative to the top left corner.
	 *
	 * @param width
	 *            New width.
	 * @param height
	 *            New height.
	 */
	public final void setSize(short width, short height) {
		invalidate();
		this.width = width;
		this.height = height;

		this.onPositionChanged();
		this.invalidate();
	}

	/**
	 * Sets the visibility of the widget and repaints.
	 *
	 * @param visible
	 *            Whether the widget should be visible.
	 */
	public final void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;
			this.onVisibilityChanged();
			this.invalidate();
		}
	}

	/**
	 * Called when the visibility of the widget changes.
	 */
	public void onVisibilityChanged() {
	}

	/**
	 * Called when the position or size of the widget changes.
	 */
	public void onPositionChanged() {
	}

	/**
	 * Whether the topmost ancestor of this widget is the display.
	 */
	public final boolean isAttached() {
		Widget current;

		Widget ancestor = current = this;

		// The display itself counts as attached.
		while ((ancestor = current.parentNode) != null) {
			current = ancestor;
		}

		return (current == GameState.display);
	}

	/**
	 * Called when the widget is attached to or detached from the display.
	 */
	public void onAttachChanged(boolean added) {
		if (!added) {
			Display display = GameState.display;
			// Detaching the focused widget clears the display's focus.
			if (display.focusedWidget == this) {
				GameState.display.clearFocus(display);
			}
		}
	}

	/**
	 * Marks the area of the widget for repainting, clipped to every ancestor.
	 */
	public final void invalidate() {
		PaintContext paint = GameState.paintCtx;

		short left = this.posX;
		short top = this.posY;
		short width = this.width;
		short height = this.height;

		FrameReader parent = this.parentNode;
		if (parent != null) {
			Widget root = this;
			short x1 = 0;
			short y1 = 0;

			// Make sure the clipping rectangle is contained in each parent.
			for (; parent != null; parent = parent.parentNode) {
				// Nothing repaints if any ancestor is hidden or if the root is not the display.
				if (!parent.visible) {
					return;
				}
				x1 = (short) (x1 + parent.posX - parent.scrollX);
				y1 = (short) (y1 + parent.posY - parent.scrollY);
				root = parent;
			}

			// Only widgets that belong to the display get repainted.
			if (GameState.display != root) {
				return;
			}

			short childLeft = (short) (left + x1);
			short childTop = (short) (top + y1);
			// Clips against the direct parent's box only. Parent posX 10, scrollX 4 and width 50
			// with child posX 20 and width 30 give x1 6, so the child spans 26 to 56 inside the
			// parent's 10 to 60.
			short parentLeft = (short) (x1 + this.parentNode.scrollX);
			short parentTop = (short) (y1 + this.parentNode.scrollY);
			int parentRight = parentLeft + this.parentNode.width;
			int right = childLeft + width;
			int parentBottom = parentTop + this.parentNode.height;
			int bottom = childTop +  height;

			left = (short) (
					(parentLeft > childLeft) ? parentLeft : childLeft);
			top = (short) (
					(parentTop > childTop) ? parentTop : childTop);
			right = (parentRight < right) ? parentRight : right;
			bottom = (parentBottom < bottom) ? parentBottom : bottom;

			paint.markDirty(left, top, (short)  (right - left),
				  (short)	(bottom - top));
			return;
		}
		// A widget with no parent clips only when it is the display.
		if (this == GameState.display) {
			paint.markDirty(left, top, width, height);
		}
	}

	/**
	 * Subclasses implement this method to draw the widget.
	 *
	 * @param g
	 *            The graphics context in which the widget will be drawn.
	 */
	public abstract void draw(PaintContext g);

	/**
	 * Offered an event first at each step while it travels up the parents.
	 *
	 * @return True to stop the event.
	 */
	public boolean tryHandle(Widget source, int actionId, int value) {
		return false;
	}

	/**
	 * Offered an event after tryHandle declined it at the same step.
	 *
	 * @return True to stop the event.
	 */
	public boolean handleEvent(Widget child, int actionId, int value) {
		return false;
	}

	/**
	 * Whether this widget is the given widget or one of its ancestors.
	 */
	public final boolean hasAncestor(Widget widget) {
		// Walks up from the argument, so true means this widget is that widget or contains it.
		for (Widget node = widget; node != null; node = node.parentNode) {
			if (node == this) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends event -128 up from this widget, with 1 or 0 as its state.
	 */
	public final void dispatchEvent(boolean focused) {
		this.dispatch(this, -128, focused ? 1 : 0);
	}

	public Widget asWidget() {
		return this;
	}

	public final void dispatch(Widget source, int actionId, int value) {
		Widget target = this;

		do {
			// Each level gets tryHandle and then handleEvent. The source stays the original
			// widget.
			if (target.tryHandle(source, actionId, value))
				return;
			if (target.handleEvent(source, actionId, value))
				return;
		} while ((target = target.parentNode) != null);
	}

	/**
	 * Writes a property from the arguments when write is true, otherwise reads
	 * it into them; unknown commands go to the superclass.
	 */
	public void handleCommand(int command, boolean write, Animator args) {
		if (write) {
			short width = 0, height = 0;
			if (command == 1 || command == 2 || command == 3) {
				int[] vals = args.values;
				int width0, height0;
				// Relative writes add values 4 and 5, the same slots a read fills, to the given
				// values.
				if (args.relative != 0) {
					width0 = vals[0] + vals[4];
				} else {
					width0 = vals[0];
				}
				if (args.relative != 0) {
					height0 = vals[1] + vals[5];
				} else {
					height0 = vals[1];
				}
				width = (short) width0;
				height = (short) height0;
			}
			switch (command) {
			case 1:
				this.setPosition(width, height);
				return;

			case 2:
				this.setSize(width, height);
				return;

			case 3:
				// Resizes about the centre: x 10, width 20 and new width 10 give x 15.
				this.setBounds((short) (
						posX + (this.width >> 1) - (width >> 1)), (short) (
						posY + (this.height >> 1) - (height >> 1)), width,
						height);
				return;

			case 4: {
				int[] vals = args.values;
				short[] data;
				if (args.relative != 0) {
					data = GameState.createQuad(
						  (short) (vals[0] + vals[4]), (short) (vals[1] + vals[5]), (short)
						(vals[2] + vals[6]), (short) (vals[3] + vals[7]));
				} else {
					data = GameState.createQuad((short) vals[0], (short) vals[1], (short) vals[2],
							(short) vals[3]);
				}
				this.setBounds(data[0], data[1], data[2], data[3]);
				return;
			}

			case 5: {
				int newVisibility = args.values[0];
				if (args.relative != 0) {
					newVisibility += args.values[4];
				}
				// Only bit 0 of the sum decides visibility.
				this.setVisible((newVisibility & 1) != 0);
				return;
			}
			default:
				break;
			}
		} else {
			switch (command) {
			case 1:
				args.values[4] = posX;
				args.values[5] = posY;
				return;

			case 2:
			case 3:
				args.values[4] = width;
				args.values[5] = height;
				return;

			case 4: {
				int[] vars = args.values;
				vars[4] = posX;
				vars[5] = posY;
				vars[6] = width;
				vars[7] = height;
				return;
			}

			case 5: 
				args.values[4] = (visible ? 1 : 0);
				return;
			default:
				break;
			}
		}
		// Known writes and reads return earlier, so only other commands reach the superclass.
		super.handleCommand(command, write, args);
	}

	public void readState(ObjectReader reader) {
		// Reads x, y, width and height in that order, then a byte with visibility in bit 0. The
		// stored data must follow this order.
		posX = reader.readPackedShort();
		posY = reader.readPackedShort();
		width = reader.readPackedShort();
		height = reader.readPackedShort();

		visible = (reader.stream.readByte() & 1) != 0;
	}
	
	public final void setBoundsArray(short[] b) {
		setBounds(b[0], b[1], b[2], b[3]);
	}

		
	public final short[] getBounds() {
		return GameState.createQuad (posX, posY, width, height);
	}

	
}
