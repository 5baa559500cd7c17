/**
 * Base node that follows a target object at an index, where state 0 means active and any other
 * value inactive. loadFrom reads the target, the index and the active flag from a source, in that
 * order. setActive clears frame only when the state actually changes, while attachTo always clears
 * frame and phase.
 */
public abstract class AnimatedNode extends GameObject {

    public byte state;
    public int[] params = new int[12];
    public GameObject target;
    public int index;
    public byte frame;
    public byte phase;

    public AnimatedNode() {
        super(68);
    }

    public abstract void onLayout(int first, int second);

    final public void setActive(boolean active) {
        boolean isActive = this.state == 0;

        if (active != isActive) {
            this.state = (byte) (active ? 0 : 1);
            this.frame = 0;
        }
    }

    public void loadFrom(final GameObject source) {
        this.target = (GameObject) source.findChild((byte) 0, true, false);
        this.index = source.readInt();
        this.setActive(source.readBoolean());
    }

    final public void attachTo(final GameObject target, final int index) {
        this.target = target;
        this.index = index;
        this.frame = 0;
        this.phase = 0;
    }
}
