package unnamed;

/**
 * Nine-slice frame drawn from frames. indices holds nine frame numbers: slots 0 to 2 form the top
 * row, 3 and 5 the side columns, 6 to 8 the bottom row, and slot 4 the fill, which is drawn only
 * when mirrored.
 */
public class Panel extends Painter
{
    public int[] indices;
    public short midA;
    public short rowH;
    public short baseH;
    public short colA;
    public short colH;
    public short extraY;
    public short rightW;
    public short leftW;
    public short shiftA;
    public short colW;
    public short rowW;
    public short mainW;
    public short midB;
    public short mainH;
    public short footY;
    public short gapA;
    public short gapB;
    public short rowGap;
    public short colGap;
    public short rowX;
    public short anchorX;
    public short offsetX;
    public short offsetY;
    public short rightEdge;
    public short extraX;
    public short tailX;
    public short tailY;

    public boolean mirrored;
    public boolean useOffset;
    public AnimationFrames frames;

    /**
     * Refills the whole parent on every input call, then recomputes, so the layout follows parent
     * resizes.
     */
    public void onInput(int keysDown, int keysPressedDelta)
    {
        Widget parentWidget = container;
        left = 0;
        top = 0;
        width = parentWidget.width;
        height = parentWidget.height;
        computeLayout();
    }

    /**
     * Field names do not match their contents. For example, rowH holds the width of frame 6 and
     * rowW its height. Every result is truncated to short.
     */
    public final void computeLayout()
    {
        AnimationFrames am2 = frames;
        int idx0 = indices[0];
        anchorX = am2.getWidth(idx0);

        AnimationFrames am3 = frames;
        int idx0b = indices[0];
        mainH = am3.getHeight(idx0b);

        AnimationFrames am4 = frames;
        int idx1 = indices[1];
        midA = am4.getHeight(idx1);

        AnimationFrames am5 = frames;
        int idx2 = indices[2];
        rowX = am5.getWidth(idx2);

        AnimationFrames am6 = frames;
        int idx2b = indices[2];
        colH = am6.getHeight(idx2b);

        AnimationFrames am7 = frames;
        int idx3 = indices[3];
        mainW = am7.getWidth(idx3);

        AnimationFrames am8 = frames;
        int idx5 = indices[5];
        colA = am8.getWidth(idx5);

        AnimationFrames am9 = frames;
        int idx6 = indices[6];
        rowH = am9.getWidth(idx6);

        AnimationFrames am10 = frames;
        int idx6b = indices[6];
        rowW = am10.getHeight(idx6b);

        AnimationFrames am11 = frames;
        int idx7 = indices[7];
        colW = am11.getHeight(idx7);

        AnimationFrames am12 = frames;
        int idx8 = indices[8];
        extraX = am12.getWidth(idx8);

        AnimationFrames am13 = frames;
        int idx8b = indices[8];
        baseH = am13.getHeight(idx8b);

        offsetX = 0;
        offsetY = 0;

        // Shifts the left column by the width difference between frames 0 and 3, and the right
        // column by that between frames 2 and 5, so narrower edge frames sit flush with the
        // corners.
        if (useOffset)
        {
            int txOffset = anchorX - mainW;
            offsetX = (short)txOffset;

            int rhOffset = rowX - colA;
            offsetY = (short)rhOffset;
        }

        short[] rect = getBounds();
        short parentW = rect[2];
        short parentH = rect[3];

        // Example: parent width 100 with corner widths 8 and 8 gives a top stretch of 84, and the
        // top-right corner starts at x 92.
        int sA = parentW;
        sA = sA - anchorX;
        sA = sA - rowX;
        shiftA = (short)sA;

        int rX = parentW;
        rX = rX - rowX;
        rightEdge = (short)rX;

        int id = parentH;
        id = id - mainH;
        id = id - rowW;
        midB = (short)id;

        int ga = parentW;
        ga = ga - colA;
        ga = ga - offsetY;
        gapA = (short)ga;

        int gb = parentH;
        gb = gb - colH;
        gb = gb - baseH;
        gapB = (short)gb;

        int rg = parentH;
        rg = rg - rowW;
        rowGap = (short)rg;

        int rwv = rowH;
        rwv = rwv + offsetX;
        rightW = (short)rwv;

        int ey = parentH;
        ey = ey - colW;
        extraY = (short)ey;

        int tx = parentW;
        tx = tx - offsetX;
        tx = tx - rowH;
        tx = tx - extraX;
        tx = tx - offsetY;
        tailX = (short)tx;

        int lw = parentW;
        lw = lw - extraX;
        lw = lw - offsetY;
        leftW = (short)lw;

        int fy = parentH;
        fy = fy - baseH;
        footY = (short)fy;

        // Only the mirrored layout needs the fill cell's position and size.
        if (mirrored)
        {
            int cg = offsetX;
            cg = cg + mainW;
            colGap = (short)cg;

            int ty = parentW;
            ty = ty - offsetX;
            ty = ty - mainW;
            ty = ty - colA;
            ty = ty - offsetY;
            tailY = (short)ty;
        }
    }

    public final void paint(PaintContext ctx)
    {
        short ox = getAbsoluteLeft();
        short oy = getAbsoluteTop();
        // Skips all nine draws when the panel lies outside the clip rectangle.
        if (!GameState.intersects(ctx.clipX, ctx.clipY, ctx.clipWidth, ctx.clipHeight, ox, oy, width, height)) return;

        int i1 = indices[1];
        int i2 = indices[2];
        int i3 = indices[3];
        int i4 = indices[4];
        int i5 = indices[5];
        int i6 = indices[6];
        int i7 = indices[7];
        int i8 = indices[8];

        frames.render(indices[0], ctx, (short)0, (short)0, anchorX, mainH, false, false);
        frames.render(i1, ctx, anchorX, (short)0, shiftA, midA, true, false);
        frames.render(i2, ctx, rightEdge, (short)0, rowX, colH, false, false);

        frames.render(i3, ctx, offsetX, mainH, mainW, midB, false, true);
        frames.render(i5, ctx, gapA, colH, colA, gapB, false, true);

        frames.render(i6, ctx, offsetX, rowGap, rowH, rowW, false, false);
        frames.render(i7, ctx, rightW, extraY, tailX, colW, true, false);
        frames.render(i8, ctx, leftW, footY, extraX, baseH, false, false);

        if (mirrored)
        {
            frames.render(i4, ctx, colGap, mainH, tailY, gapB, true, true);
        }
    }

    public Panel(Container parent, AnimationFrames src)
    {
        this(parent, src, true);
    }

    /**
     * indices must be filled with their defaults 0 to 8 before computeLayout reads them. The size
     * is copied from parent first, for the same reason.
     */
    public Panel(Container parent, AnimationFrames src, boolean flip)
    {
        indices = new int[9];
        frames = src;
        useOffset = true;
        mirrored = flip;
        left = 0;
        top = 0;
        width = parent.width;
        height = parent.height;
        setContainer(parent);
        container.removeChild(this);
        invalidate();
        for (int i = 0; i < 9; i++)
        {
            indices[i] = i;
        }
        computeLayout();
    }

    public final void dispose()
    {
        setContainer((Container)null);
    }
}
