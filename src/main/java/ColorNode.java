/**
 * Holds one colour of three components and keeps it in step with a stream and with a layer.
 * readFrom reads the base fields and then three bytes as unsigned values. writeTo sends them back
 * through writeColor. setRgb copies a new colour in and calls markDirty only when a component
 * actually differs. syncPalette handles parameter 8 by exchanging the colour with a layer's slots,
 * and passes every other parameter to the superclass.
 */
public final class ColorNode extends Channel
{
    public short[] rgb;
    public ColorNode() {
        super(45);
        // Always three entries, because readFrom, setRgb, writeTo and syncPalette all index 0 to 2
        // directly.
        this.rgb = new short[3];
    }
    
    @Override
    public final void readFrom(final Channel channel) {
        // The base fields must be consumed first so that the three colour bytes are read from the
        // right position in the stream.
        super.readFrom(channel);
        Util.readRgb(channel, this.rgb);
    }
    
    public final void setRgb(final short[] color) {
        // Comparing before copying means markDirty runs only on a real change. The color argument
        // needs at least three entries.
        if (this.rgb[0] != color[0] || this.rgb[1] != color[1] || this.rgb[2] != color[2]) {
            this.rgb[0] = color[0];
            this.rgb[1] = color[1];
            this.rgb[2] = color[2];
            this.markDirty();
        }
    }
    
    @Override
    public final void writeTo(final Channel channel) {
        channel.writeColor(super.nodeId, super.nodeType, super.nodeData, super.nodeLength, true, this.rgb[0], this.rgb[1], this.rgb[2]);
    }
    
    @Override
    public final void syncPalette(final int paramsID, final boolean in, final AbstractLayer layer) {
        switch (paramsID) {
            // When in is true, the layer's colour is pushed into this node. When in is false, this
            // node's colour is copied into slots 4..6 of the layer.
            case 8: {
                if (in) {
                    final int[] slots = layer.slots;
                    final short[] color = new short[3];
                    if (layer.state != 0) {
                        // The base slot and the offset slot are summed and cut to their low 8
                        // bits. For example, 200 + 100 = 300 gives 44.
                        color[0] = (short)((byte)(slots[0] + slots[4]) & 0xFF);
                        color[1] = (short)((byte)(slots[1] + slots[5]) & 0xFF);
                        color[2] = (short)((byte)(slots[2] + slots[6]) & 0xFF);
                    }
                    else {
                        // With state 0, only the base slots 0 to 2 are used, with the same 8-bit
                        // truncation.
                        color[0] = (short)((byte)slots[0] & 0xFF);
                        color[1] = (short)((byte)slots[1] & 0xFF);
                        color[2] = (short)((byte)slots[2] & 0xFF);
                    }
                    this.setRgb(color);
                    return;
                }
                final short[] rgb = this.rgb;
                final int[] slots = layer.slots;
                slots[4] = rgb[0];
                slots[5] = rgb[1];
                slots[6] = rgb[2];
                return;
            }
            default: {
                super.syncPalette(paramsID, in, layer);
                return;
            }
        }
    }
}
