/*
 * Draws a nine-piece frame from AnimationFrames: four fixed corners, top and bottom edges
 * stretched across, left and right edges stretched down, and an optional center fill. indices maps
 * the nine pieces to frame numbers, in order by default. computeLayout works out each piece's
 * position and size from the frame sizes and the panel's bounds, paint renders those stored
 * values, and onInput resizes the panel to its container each tick and recomputes.
 */
package unnamed;

public class Panel extends Painter
{
    public int[] indices;
    public short topH;
    public short bottomLeftW;
    public short bottomRightH;
    public short rightSideW;
    public short topRightH;
    public short bottomY;
    public short bottomX;
    public short bottomRightX;
    public short topStretchW;
    public short bottomH;
    public short bottomLeftH;
    public short leftSideW;
    public short leftStretchH;
    public short topLeftH;
    public short bottomRightY;
    public short rightSideX;
    public short rightStretchH;
    public short bottomLeftY;
    public short fillX;
    public short topRightW;
    public short topLeftW;
    public short leftShift;
    public short rightShift;
    public short topRightX;
    public short bottomRightW;
    public short bottomStretchW;
    public short fillW;

    /**
     * When set, the center fill is computed and drawn; otherwise fillX and fillW keep their old
     * values.
     */
    public boolean mirrored;
    /**
     * When set, the side edges move inward so their inner edge lines up with the corner above;
     * corner width 12 and side width 8 give leftShift 4.
     */
    public boolean useOffset;
    public AnimationFrames frames;

    public void onInput(int keysDown, int keysPressedDelta)
    {
        // Refitting to the container on every tick makes the panel follow container resizes.
        Widget parentWidget = container;
        left = 0;
        top = 0;
        width = parentWidget.width;
        height = parentWidget.height;
        computeLayout();
    }

    /**
     * Every result is truncated to short.
     */
    public final void computeLayout()
    {
        topLeftW = frames.getWidth(indices[0]);

        topLeftH = frames.getHeight(indices[0]);

        topH = frames.getHeight(indices[1]);

        topRightW = frames.getWidth(indices[2]);

        topRightH = frames.getHeight(indices[2]);

        leftSideW = frames.getWidth(indices[3]);

        rightSideW = frames.getWidth(indices[5]);

        bottomLeftW = frames.getWidth(indices[6]);

        bottomLeftH = frames.getHeight(indices[6]);

        bottomH = frames.getHeight(indices[7]);

        bottomRightW = frames.getWidth(indices[8]);

        bottomRightH = frames.getHeight(indices[8]);

        leftShift = 0;
        rightShift = 0;

        if (useOffset)
        {
            int leftOffset = topLeftW - leftSideW;
            leftShift = (short)leftOffset;

            int rightOffset = topRightW - rightSideW;
            rightShift = (short)rightOffset;
        }

        short[] rect = getBounds();
        short parentW = rect[2];
        short parentH = rect[3];

        // Each stretch span is the panel size minus the two end pieces: width 100 with corners 12
        // and 12 gives a top edge 76 wide, with the top-right corner at x 88. A panel smaller than
        // its corners gives negative spans.
        int topSpan = parentW;
        topSpan = topSpan - topLeftW;
        topSpan = topSpan - topRightW;
        topStretchW = (short)topSpan;

        int topRight = parentW;
        topRight = topRight - topRightW;
        topRightX = (short)topRight;

        int leftSpan = parentH;
        leftSpan = leftSpan - topLeftH;
        leftSpan = leftSpan - bottomLeftH;
        leftStretchH = (short)leftSpan;

        int rightSide = parentW;
        rightSide = rightSide - rightSideW;
        rightSide = rightSide - rightShift;
        rightSideX = (short)rightSide;

        int rightSpan = parentH;
        rightSpan = rightSpan - topRightH;
        rightSpan = rightSpan - bottomRightH;
        rightStretchH = (short)rightSpan;

        int bottomLeft = parentH;
        bottomLeft = bottomLeft - bottomLeftH;
        bottomLeftY = (short)bottomLeft;

        int bottomStart = bottomLeftW;
        bottomStart = bottomStart + leftShift;
        bottomX = (short)bottomStart;

        int bottomTop = parentH;
        bottomTop = bottomTop - bottomH;
        bottomY = (short)bottomTop;

        // The bottom edge also gives up both shifts, so shifts of 4 and 4 make it 8 narrower.
        int bottomSpan = parentW;
        bottomSpan = bottomSpan - leftShift;
        bottomSpan = bottomSpan - bottomLeftW;
        bottomSpan = bottomSpan - bottomRightW;
        bottomSpan = bottomSpan - rightShift;
        bottomStretchW = (short)bottomSpan;

        int bottomRight = parentW;
        bottomRight = bottomRight - bottomRightW;
        bottomRight = bottomRight - rightShift;
        bottomRightX = (short)bottomRight;

        int bottomRightTop = parentH;
        bottomRightTop = bottomRightTop - bottomRightH;
        bottomRightY = (short)bottomRightTop;

        // The fill lies between the two side pieces and takes the right side's stretch height.
        if (mirrored)
        {
            int fillLeft = leftShift;
            fillLeft = fillLeft + leftSideW;
            fillX = (short)fillLeft;

            int fillSpan = parentW;
            fillSpan = fillSpan - leftShift;
            fillSpan = fillSpan - leftSideW;
            fillSpan = fillSpan - rightSideW;
            fillSpan = fillSpan - rightShift;
            fillW = (short)fillSpan;
        }
    }

    public final void paint(PaintContext ctx)
    {
        short ox = getAbsoluteLeft();
        short oy = getAbsoluteTop();
        if (!GameState.intersects(ctx.clipX, ctx.clipY, ctx.clipWidth, ctx.clipHeight, ox, oy, width, height)) return;

        int i1 = indices[1];
        int i2 = indices[2];
        int i3 = indices[3];
        int i4 = indices[4];
        int i5 = indices[5];
        int i6 = indices[6];
        int i7 = indices[7];
        int i8 = indices[8];

        frames.render(indices[0], ctx, (short)0, (short)0, topLeftW, topLeftH, false, false);
        // The last two flags are set along the axis in which a piece spans a stretch length: the
        // first for the top and bottom edges, the second for the sides, and both for the fill.
        frames.render(i1, ctx, topLeftW, (short)0, topStretchW, topH, true, false);
        frames.render(i2, ctx, topRightX, (short)0, topRightW, topRightH, false, false);

        frames.render(i3, ctx, leftShift, topLeftH, leftSideW, leftStretchH, false, true);
        frames.render(i5, ctx, rightSideX, topRightH, rightSideW, rightStretchH, false, true);

        frames.render(i6, ctx, leftShift, bottomLeftY, bottomLeftW, bottomLeftH, false, false);
        frames.render(i7, ctx, bottomX, bottomY, bottomStretchW, bottomH, true, false);
        frames.render(i8, ctx, bottomRightX, bottomRightY, bottomRightW, bottomRightH, false, false);

        if (mirrored)
        {
            frames.render(i4, ctx, fillX, topLeftH, fillW, rightStretchH, true, true);
        }
    }

    public Panel(Container parent, AnimationFrames src)
    {
        this(parent, src, true);
    }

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
        container.sendToBack(this);
        invalidate();
        // The mapping must be filled before computeLayout, which reads every entry except 4.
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
