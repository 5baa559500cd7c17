package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LineRenderer extends PaintContext {
    public Graphics graphics;

    public LineRenderer(int[] dims) {
        super(dims);
    }

    public final void drawLine(short x1, short y1, short x2, short y2, short[] rgb) {
        // Coordinates are local and are moved by the context offsets.
        int startX = x1 + this.offsetX;
        int startY = y1 + this.offsetY;
        int endX = x2 + this.offsetX;
        int endY = y2 + this.offsetY;
        // The clip is set again on every call because the Graphics object is shared. rgb needs at
        // least three components.
        this.graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        this.graphics.setColor(rgb[0], rgb[1], rgb[2]);
        this.graphics.drawLine(startX, startY, endX, endY);
    }
}
