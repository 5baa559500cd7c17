/**
 * Base for layer nodes holding a parent, position, active state and frame counters; subclasses
 * supply apply, while attach and readFrom set the parent and position and reset the frame.
 */
public abstract class AbstractLayer extends Node {
  public byte state;
  public int position;
  public byte frame;
  public byte subState;
  public int[] slots = new int[12];
  public Node parent;

  public void readFrom(Node reader) {
    parent = (Node) reader
            .readChild((byte) 0, true, false);
    position = reader.readInt();
    setActive(reader.readBoolean());
  }

  public AbstractLayer() {
    super(42);
  }

  public abstract void apply(int value, int flag);

  // state 0 means active; changing it restarts the frame counter
  public final void setActive(boolean value) {
    boolean current = state == 0;
    if (value != current) {
      state = (byte) (value ? 0 : 1);
      frame = 0;
    }
  }

  public final void attach(Node owner, int value) {
    parent = owner;
    position = value;
    frame = 0;
    subState = 0;
  }

}
