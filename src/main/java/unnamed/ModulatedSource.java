/*
 * Abstract base for sources that render into a 12-int buffer and schedule themselves on a source
 * entity read by load.
 */
package unnamed;

public abstract class ModulatedSource extends Entity {
	public Entity source;
	public int[] buffer = Shared.newIntArray(12);
	public byte state;
	public int position;
	public byte modulation;
	public byte phase;

	public ModulatedSource() {
		super(52);
	}

	public abstract void render(int time, int offset);

	public final void setRange(short min, short max) {
		buffer[4] = min << 16;
		buffer[5] = max << 16;
	}

	/**
	 * state 0 means active, and phase resets only when the state actually changes.
	 */
	public final void setActive(boolean active) {
		if (active != (state == 0)) {
			state = (byte) (active ? 0 : 1);
			phase = 0;
		}
	}

	public void load(Entity entity) {
		source = (Entity) entity.readRef((short) -1, true, false);
		position = entity.readInt();
		setActive(entity.readBoolean());
	}
}
