package unnamed;

public final class AnimatedSprite extends Entity {

    public int[] position;
    public int frame;
    public Entity sequence;

    public AnimatedSprite() {
        super(11);
        this.position = Shared.newIntArray(1);
    }

    @Override
    public final void load(Entity entity) {
        // Slot 2 is cleared before the base load runs.
        this.slots[2] = null;
        super.load(entity);
        this.sequence = (Entity) entity.readObject((short) -57, true, false);
        this.frame = entity.readInt();
        // Size is refreshed from the loaded frame once the sequence is known.
        this.setFrame(this.frame);
    }

    @Override
    public final void draw(Entity e) {
        if (this.sequence == null) return;
        this.sequence.drawFrame(this.frame, e, this.x, this.y, this.width,
                this.height, this.fixedWidth != 0, this.offsetX != 0);
    }

    // Each frame takes 8 shorts; entries 6 and 7 hold its size
    public final void setFrame(int i) {
        if (this.sequence != null) {
            // Frames wrap modulo the frame count. For example, 24 shorts make 3 frames, so frame 5
            // becomes 2.
            this.frame = i % (((short[]) this.sequence.slots[1]).length >> 3);
            short frameWidth = ((short[]) this.sequence.slots[1])[(this.frame << 3) + 6];
            short frameHeight = ((short[]) this.sequence.slots[1])[(this.frame << 3) + 7];
            // When these flags are non-zero, the current width or height is kept instead of the
            // frame's size.
            if (this.fixedWidth != 0) frameWidth = this.width;
            if (this.offsetX != 0) frameHeight = this.height;
            this.setSize(frameWidth, frameHeight);
        }
    }

    // Property 7: frame number
    @Override
    public final void applyProperty(int propId, boolean isAnimating, ModulatedSource source) {
        switch (propId) {
            case 7:
                if (isAnimating) {
                    for (int i = 0; i < 1; i++) {
                        this.position[i] = source.buffer[i];
                        if (source.state != 0)
                            this.position[i] += source.buffer[4 + i];
                    }
                    // The position is 16.16 fixed point, and only its integer part selects the
                    // frame. For example, 0x28000 selects frame 2.
                    this.setFrame(this.position[0] >> 16);
                } else {
                    // The frame is stored as 16.16 fixed point in slot 4, matching what the
                    // animating branch reads.
                    int intPos = this.frame << 16;
                    int[] target = Shared.newIntArray(1);
                    target[0] = intPos;
                    for (int i = 0; i < 1; i++)
                        source.buffer[4 + i] = target[i];
                }
                break;
            default:
                super.applyProperty(propId, isAnimating, source);
                break;
        }
    }
}
