/*
 * A horizontal bar with an arrow image at its left end, a frame image at its right end, and
 * markers and lines around an owner widget's span, plus a timed animation of four line painters.
 * anchor records the owner's and an optional target's rectangles in extents and anchors, centers
 * the bar vertically on the owner and places two link points. reset then positions the lines,
 * writes keyframes toward the markers and starts the phases that onInput steps through as time
 * accumulates. paint draws from the same arrays. After release, assets and lines are null, so the
 * bar must not be painted or reset again.
 */
package unnamed;

public final class Dialog extends Painter
{
    public UpdatableList sequence;
    public Track[] boxes;
    public Painter[] lines;
    public short[][] tracks;
    public Asset frame;
    public Asset arrow;
    public Asset marker;
    /**
     * Owner rectangle as x, y, width, height, written by anchor, where forceWidth may replace the
     * width; a height of 0 turns off the markers and the left line in paint.
     */
    public short[] extents;
    /**
     * Target rectangle in the same layout; the target counts as present only when both width and
     * height are positive.
     */
    public short[] anchors;

    /**
     * 0 is idle; reset sets 1, and onInput steps through 2, 3 and 4 back to 0.
     */
    public int phase;
    /**
     * Running total of onInput's second argument since reset; every phase threshold compares
     * against this total, not against time spent in the phase.
     */
    public int timer;

    public Dialog(int flipMode)
    {
        lines = new Painter[4];
        tracks = new short[4][];
        boxes = new Track[4];
        phase = 0;
        extents = new short[4];
        anchors = new short[4];

        // Resource group 6 holds every asset this bar uses; the slot numbers read below decide
        // which value becomes which field.
        ObjectDecoder pack = ((GameApp)GameState.stage).loadResource((byte)6, true);

        frame = (Asset)pack.getValue(2);

        arrow = (Asset)pack.getValue(1);

        marker = (Asset)pack.getValue(0);

        sequence = (UpdatableList)pack.getValue(3);

        // The sequence starts at scale 0 with needsCompact set, the same state that phase 4 and
        // release restore.
        sequence.reset();

        sequence.scale = 0;
        sequence.needsCompact = true;

        // Slots 4 to 7 are keyframe tracks, 8 to 11 Track objects and 12 to 15 line painters,
        // paired by index i.
        for (int i = 0; i < 4; i++)
        {
            lines[i] = (Painter)pack.getValue(12 + i);

            tracks[i] = (short[])pack.getValue(4 + i);

            boxes[i] = (Track)pack.getValue(8 + i);
        }

        short[] vp = new short[4];
        // flipMode -1 gives x -11 and width 199, 1 or 2 give x -7, y 2 and width 191, and any
        // other value leaves x, y and width at 0.
        switch (flipMode)
        {
        case -1:
            vp[0] = -11;
            vp[2] = 199;
            break;
        case 1:
        case 2:
            vp[0] = -7;
            vp[1] = 2;
            vp[2] = 191;
            break;
        default:
            break;
        }

        vp[3] = 31;
        setBounds(vp);
        // The bar is registered for ticks right away, but phase is 0, so ticks do nothing until
        // reset.
        setup();
    }

    /**
     * Registers the sequence and this bar for input ticks. The four lines stay hidden until reset
     * shows them.
     */
    public final void setup()
    {
        GameState.stage.pool.add(sequence);
        GameState.stage.pool.add(this);
        for (int i = 0; i < 4; i++)
        {
            lines[i].setVisible(false);
        }
    }

    public final void onInput(int keysDown, int keysPressedDelta)
    {
        // Returning before the timer update keeps timer frozen while idle.
        if (phase == 0) return;

        timer += keysPressedDelta;

        switch (phase)
        {
        case 1:
            if (timer >= 200)
            {
                lines[1].setVisible(true);
                lines[3].setVisible(true);
                phase = 2;
            }
            return;

        case 2:
            if (timer >= 300)
            {
                // These are the same link points anchor sets. Example: extents 40, 10, 100, 20
                // give x 36 and 143 at y 20.
                int leftX = extents[0];
                leftX -= 4;

                int ownerLeft = extents[0];
                int rightX = ownerLeft + extents[2];
                rightX += 3;

                int lineY = extents[1];
                int halfH = extents[3];
                halfH = (halfH >> 1);
                lineY += halfH;

                LinkDrawer links = ((GameApp)GameState.stage).links;

                links.clear();

                links.flash(leftX, lineY);
                links.flash(rightX, lineY);

                Painter leftLine = lines[0];
                leftLine.setVisible(false);

                Painter rightLine = lines[2];
                rightLine.setVisible(false);

                // The thresholds 300 and 500 equal the times reset gives addKeyframe for tracks 0
                // and 2 and for tracks 1 and 3, the indices of the lines hidden here and in phase
                // 3.
                phase = 3;

                ((GameApp)GameState.stage).playTone(2, true);
            }
            return;

        case 3:
            if (timer >= 500)
            {
                lines[1].setVisible(false);
                lines[3].setVisible(false);
                phase = 4;
            }
            return;

        case 4:
            if (timer >= 1100)
            {
                sequence.scale = 0;
                sequence.needsCompact = true;
                phase = 0;
            }
            return;

        default:
            return;
        }
    }

    public final void paint(PaintContext ctx)
    {
        if (!visible) return;

        short ox = getAbsoluteLeft();
        short oy = getAbsoluteTop();
        if (!GameState.intersects(ctx.clipX, ctx.clipY, ctx.clipWidth, ctx.clipHeight, ox, oy, width, height)) return;

        short arrowW = arrow.width;
        short arrowH = arrow.height;
        short arrowHalfW = (short)(arrowW >> 1);

        short markerW = marker.width;
        short markerH = marker.height;
        short markerHalfW = (short)(markerW >> 1);

        short[] rect = getBounds();
        short left = rect[0];
        short top = rect[1];
        short rectH = rect[3];
        short rightEdge = (short)(rect[0] + rect[2] - 1);

        short lineLeft = extents[0];
        short lineRight = (short)(lineLeft + extents[2]);

        // With a height of 31, midY is top plus 15.
        short midY = (short)(top + (rectH - 1 >> 1));

        short[] lineColor = GameState.makeColor(123, 150, 173);

        short arrowInnerLeft = (short)(left + arrowHalfW);
        short arrowInnerRight = (short)(rightEdge - arrowHalfW);

        short arrowTop = (short)(top + (rectH - arrowH >> 1));
        short markerTop = (short)(top + (rectH - markerH >> 1));

        // The left marker is centered on extents[0] - 4, the left link point; with extents[0] 40
        // and a marker width of 9 it starts at 32.
        short leftMarkerX = (short)(lineLeft - markerHalfW - 4);

        boolean hasExtent = false;
        if (extents[3] > 0)
        {
            hasExtent = true;
        }

        ctx.drawRegion(arrow, left, arrowTop, (short)0, (short)0, arrowW, arrowH);

        if (hasExtent)
        {
            ctx.drawRegion(marker, leftMarkerX, markerTop, (short)0, (short)0, markerW, markerH);
            ctx.drawLine((short)(left + arrowW), midY, (short)(lineLeft - 4 - 1), midY, lineColor);
        }

        short anchorLeft = anchors[0];

        boolean noAnchor = true;
        if (anchors[2] > 0 && anchors[3] > 0)
        {
            noAnchor = false;
        }

        // lineStart is the right link point: 3 past the target's right edge when there is a
        // target, otherwise 3 past the owner's right edge, or half an arrow in from the left when
        // the owner height is 0.
        short lineStart;
        short rightMarkerX;
        if (noAnchor)
        {
            if (hasExtent)
            {
                lineStart = (short)(lineRight + 3);
            }
            else
            {
                lineStart = arrowInnerLeft;
            }
            rightMarkerX = (short)(lineStart - markerHalfW);
        }
        else
        {
            lineStart = (short)((short)(anchorLeft + anchors[2]) + 3);
            rightMarkerX = (short)(lineStart - markerHalfW);
        }

        ctx.drawRegion(frame, (short)(rightEdge - arrowW), arrowTop, (short)0, (short)0, arrowW, arrowH);

        if (hasExtent)
        {
            ctx.drawRegion(marker, rightMarkerX, markerTop, (short)0, (short)0, markerW, markerH);
        }

        // With no owner height and no target, lineStart is left plus half the arrow, so adding the
        // other half starts the line where the left arrow ends; the line ends two half-arrow
        // widths left of rightEdge.
        short rightStart;
        if (hasExtent)
        {
            rightStart = 0;
        }
        else
        {
            rightStart = arrowHalfW;
        }

        ctx.drawLine((short)(lineStart + rightStart + 1), midY, (short)(arrowInnerRight - arrowHalfW), midY, lineColor);
    }

    public final void release()
    {
        // Detaching comes first because setContainer also detaches the four lines, which the loop
        // below sets to null.
        setContainer((Container)null);

        sequence.scale = 0;
        sequence.needsCompact = true;

        GameState.stage.pool.remove(sequence);

        sequence = null;

        for (int i = 0; i < 4; i++)
        {
            lines[i] = null;
            tracks[i] = null;
            boxes[i] = null;
        }

        GameState.stage.pool.remove(this);

        ((GameApp)GameState.stage).links.clear();

        frame = null;
        arrow = null;
        marker = null;
    }

    /**
     * A negative forceWidth or menuWidth is ignored. This must run before reset, because reset
     * reads extents for its keyframes.
     */
    public final void anchor(Widget owner, Widget anchorTarget, int forceWidth, int menuWidth, boolean recenter)
    {
        short[] rect = extents;

        short ownerL = owner.getAbsoluteLeft();
        short ownerT = owner.getAbsoluteTop();

        short[] ownerPoint = GameState.toPoint(ownerL, ownerT);
        rect[0] = (short)ownerPoint[0];
        rect[1] = (short)ownerPoint[1];
        extents[2] = (short)owner.width;
        extents[3] = (short)owner.height;

        if (anchorTarget != null)
        {
            short[] anchor = anchors;

            short targetLeft = anchorTarget.getAbsoluteLeft();
            short targetTop = anchorTarget.getAbsoluteTop();
            short[] targetPoint = GameState.toPoint(targetLeft, targetTop);
            anchor[0] = (short)targetPoint[0];
            anchor[1] = (short)targetPoint[1];
            anchors[2] = (short)anchorTarget.width;
            anchors[3] = (short)anchorTarget.height;
        }
        else
        {
            anchors[3] = 0;
            anchors[2] = 0;
        }

        // The bar keeps its height and is centered on the owner: top is the owner's top plus
        // (owner height + 1 - bar height) >> 1; owner height 20 and bar height 31 put the bar 5
        // above the owner.
        short[] newBounds = GameState.cloneBounds(getBounds());

        short oldH = newBounds[3];

        int centerY = extents[3];
        centerY += 1;
        centerY -= oldH;
        centerY = (centerY >> 1);

        int anchorY = extents[1];
        anchorY += centerY;

        newBounds[1] = (short)anchorY;
        setBounds(newBounds);

        // The forced width is applied after the vertical placement. With recenter, the left edge
        // moves in by half the lost width, so forcing width 100 to 60 moves x by 20.
        if (forceWidth >= 0)
        {
            if (recenter)
            {
                int shrink = extents[2];
                shrink -= forceWidth;
                shrink = (shrink >> 1);

                int newL = extents[0];
                newL += shrink;
                extents[0] = (short)newL;
            }

            extents[2] = (short)forceWidth;
        }

        // menuWidth replaces the target width even with no target, but the target height then
        // stays 0, so the target still counts as absent.
        if (menuWidth >= 0)
        {
            short menuW = (short)menuWidth;
            anchors[2] = menuW;
        }

        // The link points are rebuilt: one at the owner's left minus 4, the other at the target's
        // right plus 3 or else the owner's right plus 3, both at the owner's vertical middle.
        LinkDrawer links = ((GameApp)GameState.stage).links;
        links.clear();

        int leftX = extents[0];
        leftX -= 4;

        int rightX = extents[0];
        int span = extents[2];
        rightX += span;
        rightX += 3;

        int halfH = extents[3];
        halfH = (halfH >> 1);

        int yLine = extents[1];
        yLine += halfH;

        links.link(leftX, yLine);

        boolean noAnchor = false;

        short aw = anchors[2];

        short ah = anchors[3];
        if (aw <= 0 || ah <= 0)
        {
            noAnchor = true;
        }

        if (!noAnchor)
        {
            int anchorRightX = anchors[0];

            int anchorW = anchors[2];
            anchorRightX += anchorW;
            anchorRightX += 3;
            links.link(anchorRightX, yLine);
            return;
        }

        links.link(rightX, yLine);
    }

    public final void reset()
    {
        for (int i = 0; i < 4; i++)
        {
            Painter seg = lines[i];
            short[] bounds = GameState.cloneBounds(seg.getBounds());

            boolean leftBand = i < 2;
            int leftX = 2;
            int rightX = 170;
            int bandXi = leftBand ? leftX : rightX;
            short bandX = (short)bandXi;
            short bandY = (short)(getBounds()[1] + 13);

            bounds[0] = bandX;
            bounds[1] = bandY;
            seg.setBounds(bounds);
        }

        // Each keyframe value is a marker's left x minus the line's x. Example: extents[0] 40,
        // marker width 9 and a line at 2 give 40 - 4 - 4 - 2 = 30.
        int[] keyValue = new int[2];
        keyValue[1] = 0;
        int leftEnd = extents[0];
        leftEnd -= 4;
        int markerHalfW = marker.width >> 1;
        keyValue[0] = leftEnd - markerHalfW - lines[0].getAbsoluteLeft();
        GameState.addKeyframe(1, (short)300, keyValue, tracks[0]);
        GameState.addKeyframe(2, (short)500, keyValue, tracks[1]);

        int rightEnd = extents[0];
        int ownerW = extents[2];
        rightEnd += ownerW;
        rightEnd += 3;
        // The right value uses the owner's right edge plus 3, the position paint uses for the
        // right link point when there is no target.
        keyValue[0] = rightEnd - markerHalfW - lines[2].getAbsoluteLeft();
        GameState.addKeyframe(1, (short)300, keyValue, tracks[2]);
        GameState.addKeyframe(2, (short)500, keyValue, tracks[3]);

        for (int i = 0; i < 4; i++)
        {
            Track box = boxes[i];
            box.setEnabled(true);
            box.setEnabled(false);
            box.onInput(0, 0);
        }

        Painter leftLine = lines[0];
        leftLine.setVisible(true);

        Painter rightLine = lines[2];
        rightLine.setVisible(true);

        timer = 0;
        // needsCompact stays false until phase 4 or release sets it again.
        sequence.needsCompact = false;
        phase = 1;
    }

    /**
     * Lines follow the bar into and out of the host, and release relies on this to detach them.
     */
    public final void setContainer(Container host)
    {
        super.setContainer(host);
        for (int i = 0; i < 4; i++)
        {
            Painter p = lines[i];
            p.setContainer(host);
        }
    }
}
