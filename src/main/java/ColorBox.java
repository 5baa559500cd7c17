import javax.microedition.lcdui.Graphics;

public final class ColorBox extends SpriteBase {
    private short[] color = new short[3];

    public ColorBox() {
        super(35);
    }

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

    public final void paintRect(SpriteBase layer) {
        short localBoxX = boxX;
        short localBoxY = boxY;
        short localBoxW = boxWidth;
        short localBoxH = boxHeight;
        
        ((Graphics) layer.objects[ 7 ]).setColor(color[0], color[1], color[2]);

        short _clipX = (short)(localBoxX + layer.offsetX);
        short _clipY = (short)(localBoxY + layer.offsetY);
        short clipX = _clipX;
        short clipY = _clipY;
        int clipRight = layer.boxY + layer.areaWidth;
        int clipWidth = _clipX + localBoxW;
        int clipBottom = layer.boxWidth + layer.boxX;
        int clipHeight = _clipY + localBoxH;
        
        if (layer.boxY > _clipX) {
           clipX = (short)layer.boxY;
        }
        if (layer.boxWidth > _clipY) {
           clipY = (short)layer.boxWidth;
        }
        if (clipRight < clipWidth) {
           clipWidth = clipRight;
        }
        if (clipBottom < clipHeight) {
           clipHeight = clipBottom;
        }

        clipWidth = (short)(clipWidth - clipX);
        clipHeight = (short)(clipHeight - clipY);
        layer.setClip((int)clipX, (int)clipY,(int)clipWidth, (int)clipHeight);
        ((Graphics) layer.objects[7]).fillRect(clipX, clipY, clipWidth, clipHeight);
    }

    public final void paintLayer(SpriteBase layer) {
        super.paintLayer(layer);
        GameState.readHeader(layer, this.color);
    }

    public final void applyAttribute(int attributeId, boolean set, AnimatedEntity entity) {
        switch (attributeId) {
            case 8:
                if (set) {
                    int[] timers = entity.timers;
                    short[] finalColor = new short[3];
                    if (entity.hidden != 0) {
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
                    int[] timers = entity.timers;
                    timers[4] = baseColor[0];
                    timers[5] = baseColor[1];
                    timers[6] = baseColor[2];
                }
                break;
            default:
                super.applyAttribute(attributeId, set, entity);
        }
    }
}
