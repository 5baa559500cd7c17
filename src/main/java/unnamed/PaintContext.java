package unnamed;

/**
 * Dirty-rectangle list of the canvas and the clip and origin that widgets draw with. Widgets give
 * local coordinates, which the drawing calls move by offsetX and offsetY.
 */
public abstract class PaintContext
{
    // Viewport on the canvas: x, y, width, height
    public short[] bounds;
    // Width and height of the view, then the capacity of the dirty-rectangle list
    public int[] viewSize;
    // True while the list holds every changed area; false redraws the whole view
    public boolean dirty;
    public int count;
    public int index;
    public short[] xs;
    public short[] ys;
    public short[] dxs;
    public short[] dys;

    public short clipX;
    public short clipY;
    public short clipWidth;
    public short clipHeight;
    public short offsetX;
    public short offsetY;

    public PaintContext(int[] dims)
    {
        viewSize = dims;
        bounds = GameState.makeRect((short)0, (short)0, (short)dims[0], (short)dims[1]);
        xs = new short[dims[2]];
        ys = new short[dims[2]];
        dxs = new short[dims[2]];
        dys = new short[dims[2]];
    }

    /**
     * Marks an area as changed. When the list is full the whole view is redrawn instead.
     */
    public final void markDirty(short x, short y, short width, short height)
    {
        if (count < xs.length)
            addDirtyRect(x, y, width, height);
        else
            dirty = false;
    }

    // Appends a rectangle to the list
    public final void addDirtyRect(short x, short y, short width, short height)
    {
        xs[count] = x;
        ys[count] = y;
        dxs[count] = width;
        dys[count] = height;
        ++count;
        dirty = true;
    }

    public final void clipRect(short x, short y, short width, short height)
    {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    public abstract void drawLine(short x1, short y1, short x2, short y2, short[] rgb);

    public abstract void drawRegion(Asset image, short x, short y, short srcX, short srcY, short width, short height);

    public abstract void drawRegionClipped(Asset image, short stepX, short stepY, short dx, short dy, short srcX, short srcY, short width, short height, short x, short y, short boxWidth, short boxHeight);
}
