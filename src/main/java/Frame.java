/**
 * Shows one frame of a renderer at its corner, sized to the frame. Command 7 reads and writes the
 * frame number.
 */
public final class Frame extends Widget {
	private int[] syncBuf = new int[1];
	public int frame;
	public Renderer renderer;

	public final void draw(PaintContext target) {
		if (this.renderer == null) {
			return;
		}
		this.renderer.render(this.frame, target, this.posX, this.posY, this.width, this.height, false, false);
	}

	// Reads the widget, then the renderer (a typed value) and the frame number
	public final void readState(ObjectReader reader) {
		super.readState(reader);
		this.renderer = (Renderer) reader.readValue((byte) 0, true, false);
		this.frame = reader.stream.readInt();
		this.setFrame(this.frame);
	}

	public final void setFrame(int frame) {
		Renderer source;
		if ((source = this.renderer) instanceof Level) {
			// the frame table holds 8 shorts per frame; entries 6 and 7 are the frame's size
			short[] data = ((Level) source).data;
			int index = frame % (data.length >> 3);
			if (index < 0) index += data.length >> 3;
			this.frame = index;
			this.setSize(data[(index << 3) + 6], data[(index << 3) + 7]);
		}
	}

	public final void handleCommand(int code, boolean write, Animator animator) {
		int i;
		int j;
		// code 7 carries the current frame number
		if (code == 7) {
			if (write) {
				int[] buf = this.syncBuf;
				for (i = 0; i < 1; ++i) {
					buf[0] = animator.values[0];
					if (animator.relative != 0) {
						buf[0] += animator.values[4];
					}
				}
				this.setFrame(buf[0]);
				return;
			}
			final int[] array = new int[1];
			array[0] = this.frame;
			for (j = 0; j < 1; ++j) {
				animator.values[4] = array[0];
			}
		} else {
			super.handleCommand(code, write, animator);
		}
	}
}
