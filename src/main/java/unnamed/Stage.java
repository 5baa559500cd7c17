package unnamed;

/**
 * Root widget of the scene. Constructing one registers it as the host root, sizes it to the
 * display bounds and makes it the starting current widget.
 */
public class Stage extends Container
{
    public UpdatableList pool;

    public Widget current;
    public FocusNode focus;

    public byte busyFlag;
    public boolean queued;

    public byte selected;
    public int holdTime;
    public boolean active;

    public byte soft;
    public byte pending;

    public boolean flagged;

    public byte[] keyMap;

    public final boolean isBusy()
    {
        return busyFlag != 0;
    }

    public void onStart() {}

    public Stage()
    {
        keyMap = new byte[26];
        pending = 0;
        soft = 0;
        selected = 0;
        queued = true;
        busyFlag = 0;
        System.currentTimeMillis();
        pool = new UpdatableList();

        // Done in the constructor so that any code reaching the root through GameState.host sees
        // this stage from here on.
        GameState.stage = this;
        current = this;

        short[] bounds = GameState.paintContext.bounds;
        setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    public void onResume() {}

    /**
     * Does nothing if the state is unchanged. On activation a still-held selection is passed to
     * keyEvent with release true, which clears it and sends -122 before onResume runs.
     */
    public final void setActive(boolean v)
    {
        if (active == v) return;
        active = v;
        if (!v) return;
        if (selected != 0)
        {
            keyEvent(selected, true);
        }
        onResume();
    }

    public void onInput(int keysDown, int keysPressedDelta) {}

    /**
     * key indexes keyMap, so it must be 0 to 25. A nonzero keyMap entry replaces the code sent in
     * events, while selected keeps the raw key. With release true, the held key is cleared and -122
     * is sent. Otherwise the new key is stored and -121 is sent, then -120 if current did not
     * change during that dispatch.
     */
    public final void keyEvent(byte key, boolean release)
    {
        System.currentTimeMillis();
        byte stageKey = key;
        if (keyMap[key] != 0)
        {
            stageKey = keyMap[key];
        }

        byte heldKey = selected;
        Widget root = current;

        if (release)
        {
            if (heldKey == key)
            {
                selected = 0;
                root.dispatchEvent(root, -122, stageKey);
                return;
            }
            if (heldKey == 0 || !queued) return;
            keyEvent(heldKey, true);
            return;
        }

        // Another key is held, so it is released first. When not queued, the call repeats and
        // takes the now-empty slot. When queued, the new key is dropped.
        if (heldKey != 0)
        {
            keyEvent(heldKey, true);
            if (!queued)
            {
                keyEvent(key, false);
                return;
            }
        }
        else
        {
            selected = key;
            holdTime = Integer.MAX_VALUE;
            root.dispatchEvent(root, -121, stageKey);
            if (current == root)
            {
                root.dispatchEvent(root, -120, stageKey);
            }
        }
    }

    /**
     * Both depth counts include the widget itself. Example: a target three levels deep, reached
     * from the root (depth 1), gives a delta of 2.
     */
    public final void moveTo(Widget target)
    {
        Widget prev = current;
        Widget next = target.focusTarget();
        current = next;

        Widget n = next;
        int depthNew = 0;
        while (true)
        {
            depthNew++;
            Widget parent = n.container;
            n = parent;
            if (parent == null) break;
        }

        Widget o = prev;
        int depthOld = 0;
        while (true)
        {
            depthOld++;
            Widget parent = o.container;
            o = parent;
            if (parent == null) break;
        }

        int delta = depthNew - depthOld;
        Widget from = prev;
        Widget to = next;
        GameState.transition(from, to, delta);
    }
}
