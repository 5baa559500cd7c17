package unnamed;

import java.util.Vector;

/**
 * items holds the children, and bounds holds a start and length pair per slot. Removed items leave
 * null holes that addItem reuses.
 */
public final class Timeline extends UpdatableList {
	public short[] bounds = null;

	public final void remove(Node node) {
		Vector list = items;
		for (int i = 0; i < list.size(); i++) {
			if ((Node) list.elementAt(i) == node) {
				// The slot is nulled rather than removed, so indexes stay aligned with bounds.
				list.setElementAt(null, i);
			}
		}
	}

	public final void add(Node node) {
	}

	public final void compactNulls() {
	}

	public final void broadcast(int t, int delta) {
		if (bounds.length == 0) {
			super.broadcast(t, delta);
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			final Node item = (Node) items.elementAt(i);
			if (item != null) {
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
				int oldTime = t - delta;
				int newTime = t;
				// An item renders when (t - delta, t] overlaps [lo, hi]. hi 32767 means no
				// upper end.
				if ((t >= lo && (oldTime <= hi || 32767 == hi)) || ((oldTime >= lo) && (t <= hi || 32767 == hi))) {
					// Clip to the bounds
					if (lo > oldTime) {
						oldTime = lo;
					}
					if (hi != 32767 && hi < t) {
						newTime = hi;
					}
					// Local time and the clipped step are passed on. With lo 10, t 15 and
					// delta 8, oldTime clips to 10, giving onInput(5, 5).
					item.onInput(newTime - lo, newTime - oldTime);
				}
			}
		}
	}

	public final void load(ObjectDecoder s) {
		super.load(s);
		final short numBounds = s.readShort();
		bounds = s.readShorts(numBounds);
		items.setSize(numBounds / 2);
	}

	public final void addItem(Node node, int start, int length) {
		final Vector list = items;
		int i = 0;
		// This takes the first null slot. The caller must leave one free, or setElementAt fails at
		// index size.
		while (i < list.size() && (Node) list.elementAt(i) != null) {
			i++;
		}
		list.setElementAt(node, i);
		bounds[(i * 2) + 0] = (short) start;
		bounds[(i * 2) + 1] = (short) length;
	}
}
