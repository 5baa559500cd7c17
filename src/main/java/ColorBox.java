/**
 * A box filled with one colour (red, green, blue in color), cut to the clip. Command 8 reads and
 * writes the colour.
 */
public final class ColorBox extends Widget {
    private short[] color = new short[3];

    public final void setColor2(short[] colorsrc) {
        if (this.color[0] != colorsrc[0]
                || this.color[1] != colorsrc[1]
                || this.color[2] != colorsrc[2]) {
            this.color[0] = colorsrc[0];
            this.color[1] = colorsrc[1];
            this.color[2] = colorsrc[2];

            invalidate();
        }
    }

    public final void draw(PaintContext layer) {
        short localBoxX = posX;
        short localBoxY = posY;
        short localBoxW = width;
        short localBoxH = height;
        
        layer.setColor(color[0], color[1], color[2]);

        short _clipX = (short)(localBoxX + layer.offsetX);
        short _clipY = (short)(localBoxY + layer.offsetY);
        short clipX = _clipX;
        short clipY = _clipY;
        int clipRight = layer.clipX + layer.clipWidth;
        int clipWidth = _clipX + localBoxW;
        int clipBottom = layer.clipY + layer.clipHeight;
        int clipHeight = _clipY + localBoxH;
        
        if (layer.clipX > _clipX) {
           clipX = layer.clipX;
        }
        if (layer.clipY > _clipY) {
           clipY = layer.clipY;
        }
        if (clipRight < clipWidth) {
           clipWidth = clipRight;
        }
        if (clipBottom < clipHeight) {
           clipHeight = clipBottom;
        }

        clipWidth = (short)(clipWidth - clipX);
        clipHeight = (short)(clipHeight - clipY);
        layer.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        layer.graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
    }

    // Reads the widget, then red, green and blue as one unsigned byte each
    public final void readState(ObjectReader reader) {
        super.readState(reader);
        color[0] = (short) (reader.stream.readByte() & 0xFF);
        color[1] = (short) (reader.stream.readByte() & 0xFF);
        color[2] = (short) (reader.stream.readByte() & 0xFF);
    }

    public final void handleCommand(int attributeId, boolean set, Animator entity) {
        switch (attributeId) {
            case 8:
                if (set) {
                    int[] timers = entity.values;
                    short[] finalColor = new short[3];
                    if (entity.relative != 0) {
                        finalColor[0] = (short) ((byte) (timers[0] + timers[4]) & 0xff);
                        finalColor[1] = (short) ((byte) (timers[1] + timers[5]) & 0xff);
                        finalColor[2] = (short) ((byte) (timers[2] + timers[6]) & 0xff);
                    } else {
                        finalColor[0] = (short) ((byte) timers[0] & 0xff);
                        finalColor[1] = (short) ((byte) timers[1] & 0xff);
                        finalColor[2] = (short) ((byte) timers[2] & 0xff);
                    }
                    setColor2(finalColor);
                } else {
                    short[] baseColor = this.color;
                    int[] timers = entity.values;
                    timers[4] = baseColor[0];
                    timers[5] = baseColor[1];
                    timers[6] = baseColor[2];
                }
                break;
            default:
                super.handleCommand(attributeId, set, entity);
        }
    }
}
