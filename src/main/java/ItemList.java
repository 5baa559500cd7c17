/*
 * A channel of type 44 that holds child channels in the Vector at slots[1], each slot paired with
 * a start and a length in positions. On each layout it arranges only the children whose range
 * overlaps the time just passed. load reads the pairs and sizes the Vector to match; addChild
 * fills the first empty slot, and removeChild empties slots while leaving their pairs in place.
 */
import java.util.Vector;

public final class ItemList extends Channel {

    public ItemList() {
        super(44);
    }

    public ItemList(int capacity) {
        super(44);
        // Each slot gets two shorts: the start at 2*i and the length at 2*i+1.
        positions = new short[capacity * 2];
        ((Vector)slots[1]).setSize(capacity);
    }

    public final void load(Channel src) {
        super.load(src);

        short count = src.readShort();

        // count is a number of shorts, so the Vector gets count/2 slots.
        positions = src.readShorts((int)count);

        ((Vector)slots[1]).setSize(count / 2);
    }

    public final void onAttach(Channel attachedNode) {
    }

    public final void onDetach() {
    }

    public final void addChild(Channel child, int start, int length) {
        Vector items = (Vector)slots[1];
        int i = 0;

        while (i < items.size() && (Channel)items.elementAt(i) != null) {
            i++;
        }

        items.setElementAt(child, i);
        positions[2*i] = (short)start;
        positions[2*i+1] = (short)length;
    }

    public final void layoutChildren(int time, int delta) {
        if (positions.length == 0) {
            super.layoutChildren(time, delta);

            return;
        }

        for (int i = 0; i < ((Vector)slots[1]).size(); i++) {
            Channel item = (Channel)((Vector)slots[1]).elementAt(i);
            if (item != null) {
                short start = positions[2*i];
                short length = positions[2*i+1];

                short end = length;
                // A length of 32767 marks an open-ended item whose end is never passed.
                if (length != ((short)32767)) {
                    end = (short)(start + length);
                } else {
                    end = (short)32767;
                }

                int previous = time - delta;
                int current = time;

                // The item is arranged only when its range overlaps the span from time - delta to
                // time.
                if ((time >= start && (previous <= end || end == ((short)32767))) || (previous >= start && (current <= end || end == ((short)32767)))) {
                    int from = start;
                    int to = previous;

                    if (start > previous) {
                        from = start;
                    } else {
                        from = previous;
                    }

                    if (end != ((short)32767) && end < time) {
                        to = end;
                    } else {
                        to = time;
                    }

                    // The first argument is the child's local time at to, and the second is how
                    // much of this step fell inside its range.
                    item.arrange(to - start, to - from);
                }
            }
        }
    }

    public final void removeChild(Channel node) {
        Vector items = (Vector)slots[1];

        for (int i = 0; i < items.size(); i++) {
            if ((Channel)items.elementAt(i) == node) {
                items.setElementAt(null, i);
            }
        }
    }

    public short[] positions = null;
}
