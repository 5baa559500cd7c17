import java.util.Vector;

public final class ItemList extends Channel {

    public ItemList() {
        super(44);
    }

    public ItemList(int capacity) {
        super(44);
        // Two shorts per item, so positions holds capacity*2 entries.
        positions = new short[capacity * 2];
        ((Vector)slots[1]).setSize(capacity);
    }

    public final void load(Channel src) {
        super.load(src);

        short count = src.readShort();

        positions = src.readShorts((int)count);

        ((Vector)slots[1]).setSize(count / 2);
    }

    public final void onAttach(Channel attachedNode) {
    }

    public final void onDetach() {
    }

    public final void addChild(Channel child, int count, int position) {
        Vector items = (Vector)slots[1];
        // Reuses the first null slot; with none free, setElementAt at size throws.
        int i = 0;

        while (i < items.size() && (Channel)items.elementAt(i) != null) {
            i++;
        }

        items.setElementAt(child, i);
        positions[2*i] = (short)count;
        positions[2*i+1] = (short)position;
    }

    public final void layoutChildren(int x, int y) {
        if (positions.length == 0) {
            super.layoutChildren(x, y);

            return;
        }

        for (int i = 0; i < ((Vector)slots[1]).size(); i++) {
            Channel item = (Channel)((Vector)slots[1]).elementAt(i);
            if (item != null) {
                short x0 = positions[2*i];
                short x1 = positions[2*i+1];

                short x1a = x1;
                // 32767 marks an open-ended range with no upper bound.
                if (x1 != ((short)32767)) {
                    x1a = (short)(x0 + x1);
                } else {
                    x1a = (short)32767;
                }

                int b0 = x - y;
                int b1 = x;

                // The item is arranged only when its range overlaps the span from x - y to x.
                if ((x >= x0 && (b0 <= x1a || x1a == ((short)32767))) || (b0 >= x0 && (b1 <= x1a || x1a == ((short)32767)))) {
                    int a0 = x0;
                    int a1 = b0;

                    if (x0 > b0) {
                        a0 = x0;
                    } else {
                        a0 = b0;
                    }

                    if (x1a != ((short)32767) && x1a < x) {
                        a1 = x1a;
                    } else {
                        a1 = x;
                    }

                    item.arrange(a1 - x0, a1 - a0);
                }
            }
        }
    }

    public final void removeChild(Channel node) {
        Vector items = (Vector)slots[1];

        for (int i = 0; i < items.size(); i++) {
            if ((Channel)items.elementAt(i) == node) {
                // Clears the slot instead of removing it, so indices stay aligned with positions.
                items.setElementAt(null, i);
            }
        }
    }

    public short[] positions = null;
}
