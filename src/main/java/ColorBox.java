/**
 * A box filled with one colour (red, green, blue in color), cut to the clip. Command 8 reads and
 * writes the colour.
 */
public final class ColorBox extends Widget {
    /**
     * Red, green and blue, each 0 to 255; setColor copies values into this array rather than
     * keeping the caller's array.
     */
    private short[] color = new short[3];

    public final void setColor(short[] source) {
        // Only a real change invalidates, so repeating a command with the same colour causes no
        // redraw.
        if (this.color[0] != source[0]
                || this.color[1] != source[1]
                || this.color[2] != source[2]) {
            this.color[0] = source[0];
            this.color[1] = source[1];
            this.color[2] = source[2];

            invalidate();
        }
    }

    public final void draw(PaintContext context) {
        short localBoxX = posX;
        short localBoxY = posY;
        short localBoxW = width;
        short localBoxH = height;
        
        context.setColor(color[0], color[1], color[2]);

        // The box moves to screen space by the context offset and is then clipped; clipWidth and
        // clipHeight first hold the right and bottom edges and become sizes further down.
        short boxLeft = (short)(localBoxX + context.offsetX);
        short boxTop = (short)(localBoxY + context.offsetY);
        short clipX = boxLeft;
        short clipY = boxTop;
        int clipRight = context.clipX + context.clipWidth;
        int clipWidth = boxLeft + localBoxW;
        int clipBottom = context.clipY + context.clipHeight;
        int clipHeight = boxTop + localBoxH;
        
        // Rectangle intersection, for example a box at left 15 with width 200 against a clip
        // spanning 0 to 100 keeps left 15, takes right as min(215, 100) = 100 and ends with width
        // 85.
        if (context.clipX > boxLeft) {
           clipX = context.clipX;
        }
        if (context.clipY > boxTop) {
           clipY = context.clipY;
        }
        if (clipRight < clipWidth) {
           clipWidth = clipRight;
        }
        if (clipBottom < clipHeight) {
           clipHeight = clipBottom;
        }

        clipWidth = (short)(clipWidth - clipX);
        clipHeight = (short)(clipHeight - clipY);
        // The fill is bounded by the intersection; with no overlap the size is zero or less and
        // fillRect paints nothing.
        context.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        context.graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
    }

    // Reads the widget, then red, green and blue as one unsigned byte each
    public final void readState(ObjectReader reader) {
        super.readState(reader);
        color[0] = (short) (reader.stream.readByte() & 0xFF);
        color[1] = (short) (reader.stream.readByte() & 0xFF);
        color[2] = (short) (reader.stream.readByte() & 0xFF);
    }

    /**
     * Attribute 8 with set true writes the colour from animator values 0 to 2, adding values 4 to
     * 6 when relative; with set false it stores the current colour into 4 to 6 as that base.
     */
    public final void handleCommand(int attributeId, boolean set, Animator animator) {
        switch (attributeId) {
            case 8:
                if (set) {
                    int[] values = animator.values;
                    short[] finalColor = new short[3];
                    if (animator.relative != 0) {
                        // The byte cast followed by the mask wraps each sum modulo 256, so 200
                        // plus 100 gives 44.
                        finalColor[0] = (short) ((byte) (values[0] + values[4]) & 0xff);
                        finalColor[1] = (short) ((byte) (values[1] + values[5]) & 0xff);
                        finalColor[2] = (short) ((byte) (values[2] + values[6]) & 0xff);
                    } else {
                        finalColor[0] = (short) ((byte) values[0] & 0xff);
                        finalColor[1] = (short) ((byte) values[1] & 0xff);
                        finalColor[2] = (short) ((byte) values[2] & 0xff);
                    }
                    setColor(finalColor);
                } else {
                    short[] baseColor = this.color;
                    int[] values = animator.values;
                    values[4] = baseColor[0];
                    values[5] = baseColor[1];
                    values[6] = baseColor[2];
                }
                break;
            // Every other attribute goes to the superclass handling.
            default:
                super.handleCommand(attributeId, set, animator);
        }
    }
}
