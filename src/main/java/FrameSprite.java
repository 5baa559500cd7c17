/**
 * Draws one frame of a referenced sprite sheet and keeps the frame index and drawing offset in
 * step. readState loads the sheet before the index so setFrame can wrap the index against the
 * sheet's frame count; sync code 7 either sets the frame or reports it back.
 */
public final class FrameSprite extends SpriteBase {
	private int[] syncBuf = new int[1];
	public int frameIndex;
	public SpriteBase sheet;

	public FrameSprite() {
		super(14);
	}

	@Override
	public final void render(SpriteBase target) {
		if (this.sheet == null) {
			return;
		}
		this.sheet.drawFrame(this.frameIndex, target, this.posX, this.posY, this.overrideX, this.overrideY, this.hasOverrideX != 0, this.hasOverrideY != 0);
	}

	@Override
	public final void readState(SpriteBase reader) {
		this.data[2] = null;
		super.readState(reader);
		// The sheet must be set before setFrame runs, or the index is stored without wrapping or
		// offsets.
		this.sheet = (SpriteBase) reader.readReference((byte) 37, true, false);
		this.frameIndex = reader.readInt();
		this.setFrame(this.frameIndex);
	}

	public final void setFrame(int frame) {
		SpriteBase source;
		if ((source = this.sheet) != null) {
			// the sheet's frame table holds 8 shorts per frame; entries 6 and 7 are the frame's offsets
			int index = frame % (((short[]) source.data[1]).length >> 3);
			// Java's remainder keeps the sign, so with 4 frames, -1 gives -1, which becomes 3.
			if (index < 0) index += ((short[]) source.data[1]).length >> 3;
			this.frameIndex = index;
			short px = ((short[]) source.data[1])[(index << 3) + 6];
			short py = ((short[]) source.data[1])[(this.frameIndex << 3) + 7];
			if (this.hasOverrideX != 0) {
				px = this.overrideX;
			}
			if (this.hasOverrideY != 0) {
				py = this.overrideY;
			}
			this.setOffset(px, py);
		}
	}

	@Override
	public final void handleSync(int code, boolean write, SyncState animator) {
		int i;
		int j;
		// code 7 carries the current frame index
		if (code == 7) {
			if (write) {
				int[] buf = this.syncBuf;
				for (i = 0; i < 1; ++i) {
					buf[0] = animator.values[0];
					// In relative mode the value is added to values[4], so 2 plus 3 gives 5 before
					// wrapping.
					if (animator.relative != 0) {
						buf[0] += animator.values[4];
					}
				}
				this.setFrame(buf[0]);
				return;
			}
			// When reading, the current frame index is copied into values[4].
			final int[] array = new int[1];
			array[0] = this.frameIndex;
			for (j = 0; j < 1; ++j) {
				animator.values[4] = array[0];
			}
		} else {
			super.handleSync(code, write, animator);
		}
	}
}
