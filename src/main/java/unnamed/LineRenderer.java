/*
 * Renders lines and image regions onto the Graphics held in graphics. Every coordinate is shifted
 * by the inherited offsetX and offsetY, and output is limited to the inherited clip rectangle.
 * setViewport moves that origin and records the view size. Each draw method sets the Graphics clip
 * itself, so a clip left by other drawing does not carry over.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LineRenderer extends PaintContext {
    /**
     * Must be assigned before any draw call; no method here checks it for null.
     */
    public Graphics graphics;

    public LineRenderer(int[] dims) {
        super(dims);
    }

    /**
     * The color comes from rgb[0], rgb[1] and rgb[2], so rgb needs at least three entries.
     */
    public final void drawLine(short x1, short y1, short x2, short y2, short[] rgb) {
        int startX = x1 + this.offsetX;
        int startY = y1 + this.offsetY;
        int endX = x2 + this.offsetX;
        int endY = y2 + this.offsetY;
        this.graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        this.graphics.setColor(rgb[0], rgb[1], rgb[2]);
        this.graphics.drawLine(startX, startY, endX, endY);
    }

    /**
     * Draws into the given canvas area: the origin moves to its corner and the clip covers it.
     */
    public final void setViewport(short x, short y, short width, short height) {
        this.offsetX = x;
        this.offsetY = y;
        this.viewSize[0] = width;
        this.viewSize[1] = height;
        this.clipRect(x, y, width, height);
    }

    public final void drawRegion(Asset image, short x, short y, short srcX, short srcY, short width, short height) {
        this.graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        this.graphics.drawRegion(image.image, srcX, srcY, width, height, 0, x + this.offsetX, y + this.offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Repeats the region every stepX and stepY pixels across the box at x, y, starting dx and dy
     * inside it; a step of 0 draws once along that axis.
     */
    public final void drawRegionClipped(Asset image, short stepX, short stepY, short dx, short dy, short srcX, short srcY, short width, short height, short x, short y, short boxWidth, short boxHeight) {
        int left = x + this.offsetX;
        int top = y + this.offsetY;
        // The box is intersected with the clip. A box at left 10 with width 50, against clipX 20
        // with width 20, gives a clip from 20 to 40.
        int clipLeft = Math.max(left, this.clipX);
        int clipTop = Math.max(top, this.clipY);
        int clipRight = Math.min(left + boxWidth, this.clipX + this.clipWidth);
        int clipBottom = Math.min(top + boxHeight, this.clipY + this.clipHeight);
        // An empty intersection draws nothing and skips the tile loops.
        if (clipRight <= clipLeft || clipBottom <= clipTop) return;
        this.graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        Image img = image.image;
        // Tiles cut by the box edge are trimmed by the clip set above. With stepX 16, dx 0 and
        // boxWidth 40, tiles start at left, left + 16 and left + 32.
        for (int ty = top + dy; ty < top + boxHeight; ty += stepY) {
            for (int tx = left + dx; tx < left + boxWidth; tx += stepX) {
                this.graphics.drawRegion(img, srcX, srcY, width, height, 0, tx, ty, Graphics.TOP | Graphics.LEFT);
                // A negative step also stops after one tile, just as a step of 0 does.
                if (stepX <= 0) break;
            }
            if (stepY <= 0) break;
        }
    }
}
