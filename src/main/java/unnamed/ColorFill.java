package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColorFill extends Entity {

    public short red, green, blue;

    public ColorFill() {
        super(49);
    }

    // Property 8: [red, green, blue]
    public final void setRgb(short[] rgb) {
        // Only assigns and calls markDirty when at least one component differs, so setting an
        // unchanged colour leaves the dirty state alone.
        if (rgb[0] != this.red || rgb[1] != this.green || rgb[2] != this.blue) {
            this.red = rgb[0];
            this.green = rgb[1];
            this.blue = rgb[2];
            this.markDirty();
        }
    }

    @Override
    public final void draw(Entity paintContext) {
        short left = this.x, top = this.y, w = this.width, h = this.height;

        ((Graphics) paintContext.slots[7]).setColor(this.red, this.green, this.blue);
        // The draw position is the entity's own x and y shifted by the context's offsets; the
        // short casts wrap if the sum overflows.
        paintContext.fillRect((short) (left + paintContext.offsetX), (short) (top + paintContext.offsetY), w, h);
    }

    @Override
    public final void load(Entity entity) {
        super.load(entity);
        // One value is skipped before the three components, so the read order must match the
        // stream layout.
        entity.skipValue();
        this.red = entity.readShort();
        this.green = entity.readShort();
        this.blue = entity.readShort();
    }

    @Override
    public final void applyProperty(int propId, boolean isAnimating, ModulatedSource source) {
        if (propId == 8) {
            if (isAnimating) {
                int[] buf = source.buffer;
                short[] target = new short[3];
                if (source.state != 0) {
                    // Takes bits 8 to 15 of the sum as the component, from 0 to 255; for example
                    // 0x7F80 gives 0x7F, which is 127.
                    target[0] = (short) (((byte) (((buf[0] + buf[4]) << 8) >> 16)) & 0xFF);
                    target[1] = (short) (((byte) (((buf[1] + buf[5]) << 8) >> 16)) & 0xFF);
                    target[2] = (short) (((byte) (((buf[2] + buf[6]) << 8) >> 16)) & 0xFF);
                } else {
                    target[0] = (short) (((byte) ((buf[0] << 8) >> 16)) & 0xFF);
                    target[1] = (short) (((byte) ((buf[1] << 8) >> 16)) & 0xFF);
                    target[2] = (short) (((byte) ((buf[2] << 8) >> 16)) & 0xFF);
                }
                setRgb(target);
            } else {
                // Stores the current components shifted left by 8 into slots 4 to 6, which the
                // animating branch adds back when state is nonzero; 200 becomes 51200.
                short[] rgb = ColorCodec.toComponents(this.red, this.green, this.blue);
                int[] buf = source.buffer;
                buf[4] = rgb[0] << 8;
                buf[5] = rgb[1] << 8;
                buf[6] = rgb[2] << 8;
            }
        } else super.applyProperty(propId, isAnimating, source);
    }
}
