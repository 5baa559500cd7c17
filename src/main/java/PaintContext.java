import javax.microedition.lcdui.Graphics;

/**
 * The canvas's dirty-rectangle list and the clip and origin that widgets draw with. Widgets mark
 * changed areas with markDirty; the canvas merges them and paints the display once per rectangle,
 * with the clip set to it. offsetX and offsetY move a widget's local coordinates onto the canvas.
 */
public final class PaintContext
{
    public Graphics graphics;
    // Viewport on the canvas: x, y, width, height
    public short[] viewport;
    public short clipX;
    public short clipY;
    public short clipWidth;
    public short clipHeight;
    public short offsetX;
    public short offsetY;
    // The dirty rectangles, their areas, how many there are and the one being painted
    public short[] rectX;
    public short[] rectY;
    public short[] rectWidth;
    public short[] rectHeight;
    public int[] rectArea;
    public int rectCount;
    public int rectIndex;
    // Two rectangles merge when their bounding box wastes no more than this area
    public int mergeWaste;
    // Frames that still fill the whole viewport with the background first
    public int clearFrames;

    public PaintContext(short width, short height, int capacity)
    {
        viewport = GameState.createQuad((short)0, (short)0, width, height);
        rectX = new short[capacity];
        rectY = new short[capacity];
        rectWidth = new short[capacity];
        rectHeight = new short[capacity];
        rectArea = new int[capacity];
        mergeWaste = width * height >> 4;
        clearFrames = 1;
        rectCount = -1;
    }

    /**
     * Marks an area as changed. While no list is kept yet (before the first paint) or the list is
     * full, the whole viewport is painted instead.
     */
    public final void markDirty(short x, short y, short width, short height)
    {
        if (width <= 0 || height <= 0 || rectCount < 0)
            return;
        if (rectCount == rectX.length)
        {
            x = viewport[0];
            y = viewport[1];
            width = viewport[2];
            height = viewport[3];
            rectCount = 0;
        }
        rectX[rectCount] = x;
        rectY[rectCount] = y;
        rectWidth[rectCount] = width;
        rectHeight[rectCount] = height;
        rectArea[rectCount] = width * height;
        rectCount++;
        GameState.midlet.dirty = true;
    }

    // Sets the clip that drawing is cut to, on the Graphics too
    public final void setClip(int x, int y, int width, int height)
    {
        clipX = (short)x;
        clipY = (short)y;
        clipWidth = (short)width;
        clipHeight = (short)height;
        graphics.setClip(x, y, width, height);
    }

    public final void setColor(int r, int g, int b)
    {
        graphics.setColor(r, g, b);
    }

    // Fills a box given in local coordinates, cut to the clip
    public final void fillRect(int x, int y, int width, int height)
    {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.fillRect(x + offsetX, y + offsetY, width, height);
    }

    // Draws a region of the image with its corner at x, y in local coordinates, cut to the clip
    public final void drawSprite(BaseSprite image, short x, short y, short srcX, short srcY, short width, short height)
    {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.drawRegion(image.image, srcX, srcY, width, height, 0, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Repeats the region every stepX and stepY pixels across the box at x, y, starting dx and dy
     * inside it, cut to the box; a step of 0 draws once along that axis.
     */
    public final void drawTiled(BaseSprite image, short stepX, short stepY, short dx, short dy, short srcX, short srcY, short width, short height, short x, short y, short boxWidth, short boxHeight)
    {
        int left = x + offsetX;
        int top = y + offsetY;
        int clipLeft = Math.max(left, clipX);
        int clipTop = Math.max(top, clipY);
        int clipRight = Math.min(left + boxWidth, clipX + clipWidth);
        int clipBottom = Math.min(top + boxHeight, clipY + clipHeight);
        if (clipRight <= clipLeft || clipBottom <= clipTop)
            return;
        graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        for (int ty = top + dy; ty < top + boxHeight; ty += stepY)
        {
            for (int tx = left + dx; tx < left + boxWidth; tx += stepX)
            {
                graphics.drawRegion(image.image, srcX, srcY, width, height, 0, tx, ty, Graphics.TOP | Graphics.LEFT);
                if (stepX <= 0)
                    break;
            }
            if (stepY <= 0)
                break;
        }
    }

    // A line between two points in local coordinates, in the colour r, g, b
    public final void drawLine(short x1, short y1, short x2, short y2, short[] rgb)
    {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.setColor(rgb[0], rgb[1], rgb[2]);
        graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
    }
}
