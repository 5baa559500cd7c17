package unnamed;

public final class Icon extends Widget {

    public int[] position;
    public int frame;
    public AnimationFrames source;

    public Icon() {
        this.position = new int[1];
    }

    public final void load(ObjectDecoder decoder) {
        super.load(decoder);
        this.source = (AnimationFrames) decoder.readValue((short) -57, true, false);
        this.frame = decoder.readInt();
        // Size is refreshed from the loaded frame once the source is known.
        this.setFrame(this.frame);
    }

    public final void paint(PaintContext context) {
        if (this.source == null) return;
        this.source.render(this.frame, context, this.left, this.top, this.width,
                this.height, false, false);
    }

    // Each frame takes 8 shorts; entries 6 and 7 hold its size
    public final void setFrame(int i) {
        if (this.source != null) {
            // Frames wrap modulo the frame count. For example, 24 shorts make 3 frames, so frame 5
            // becomes 2 and frame -1 becomes 2.
            this.frame = i % (this.source.frameData.length >> 3);
            if (this.frame < 0) this.frame += this.source.frameData.length >> 3;
            short frameWidth = this.source.frameData[(this.frame << 3) + 6];
            short frameHeight = this.source.frameData[(this.frame << 3) + 7];
            this.setSize(frameWidth, frameHeight);
        }
    }

    // Property 7: frame number
    public final void accessProperty(int index, boolean write, Menu menu) {
        switch (index) {
            case 7:
                if (write) {
                    for (int i = 0; i < 1; i++) {
                        this.position[i] = menu.values[i];
                        if (menu.mode != 0)
                            this.position[i] += menu.values[4 + i];
                    }
                    // The position is 16.16 fixed point, and only its integer part selects the
                    // frame. For example, 0x28000 selects frame 2.
                    this.setFrame(this.position[0] >> 16);
                } else {
                    // The frame is stored as 16.16 fixed point in values[4], matching what the
                    // write branch reads.
                    int intPos = this.frame << 16;
                    int[] target = new int[1];
                    target[0] = intPos;
                    for (int i = 0; i < 1; i++)
                        menu.values[4 + i] = target[i];
                }
                break;
            default:
                super.accessProperty(index, write, menu);
                break;
        }
    }
}
