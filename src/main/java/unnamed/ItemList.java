package unnamed;

import java.util.Vector;

/**
 * slots[0] holds the items, and bounds holds a start and length pair per slot. Removed items leave
 * null holes that addItem reuses.
 */
public final class ItemList extends Entity {
	public short[] bounds = null;

	public ItemList() {
		super(30);
	}

	public final void removeItem(Entity player) {
		Vector list = (Vector) slots[0];
		for (int i = 0; i < list.size(); i++) {
			if ((Entity) list.elementAt(i) == player) {
				// The slot is nulled rather than removed, so indexes stay aligned with bounds.
				list.setElementAt(null, i);
			}
		}
	}

	public final void onItemAdded(Entity p) {
	}

	public final void reset() {
	}

	public final void checkBounds(int t, int particular) {
		if (bounds.length == 0) {
			super.checkBounds(t, particular);
			return;
		}
		for (int i = 0; i < ((Vector) slots[0]).size(); i++) {
			final Entity loader = (Entity) ((Vector) slots[0]).elementAt(i);
			if (loader != null) {
				short lo = bounds[i * 2];
				short length = bounds[i * 2 + 1];
				// 32767 marks an open-ended range
				short hi;
				if (length != 32767) {
					hi = (short) (lo + length);
				} else {
					hi = (short) 32767;
				}

				// Between these bounds?
				int oldTime = t - particular;
				int newTime2 = t;
				// An item renders when (t - particular, t] overlaps [lo, hi]. hi 32767 means no
				// upper end.
				if ((t >= lo && (oldTime <= hi || 32767 == hi)) || ((oldTime >= lo) && (t <= hi || 32767 == hi))) {
					// Clip to the bounds
					if (lo > oldTime) {
						oldTime = lo;
					}
					if (hi != 32767 && hi < t) {
						newTime2 = hi;
					}
					// Local time and the clipped step are passed on. With lo 10, t 15 and
					// particular 8, oldTime clips to 10, giving render(5, 5).
					loader.render(newTime2 - lo, newTime2 - oldTime);
				}
			}
		}
	}

	public final void load(Entity s) {
		super.load(s);
		final short numBounds = s.readShort();
		bounds = s.readShortArray(numBounds);
		((Vector) slots[0]).setSize(numBounds / 2);
	}

	public ItemList(int n) {
		super(30);
		bounds = new short[n * 2];
		((Vector) slots[0]).setSize(n);
	}

	public final void addItem(Entity subject, int ticks, int defaultLoop) {
		final Vector list = (Vector) slots[0];
		int i = 0;
		// This takes the first null slot. The caller must leave one free, or setElementAt fails at
		// index size.
		while (i < list.size() && (Entity) list.elementAt(i) != null) {
			i++;
		}
		list.setElementAt(subject, i);
		bounds[(i * 2) + 0] = (short) ticks;
		bounds[(i * 2) + 1] = (short) defaultLoop;
	}
}
