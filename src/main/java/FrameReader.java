/**
 * A widget that holds child widgets, chained through Widget.sibling: the first is drawn first, so
 * later children lie on top. Children are placed relative to its corner less the scroll, and are
 * cut to its area. Type 13 of ObjectReader reads one: the widget, then the child count and the
 * children.
 */
public class FrameReader extends Widget
{
    public Widget firstChild;
    public short scrollX;
    public short scrollY;

    // Links the child at the end of the chain; Widget.setParent calls it
    public final void add(Widget child)
    {
        child.sibling = null;
        if (firstChild == null)
        {
            firstChild = child;
            return;
        }
        Widget w = firstChild;
        while (w.sibling != null)
            w = w.sibling;
        w.sibling = child;
    }

    public final void remove(Widget child)
    {
        if (firstChild == child)
        {
            firstChild = child.sibling;
        }
        else
        {
            for (Widget w = firstChild; w != null; w = w.sibling)
            {
                if (w.sibling == child)
                {
                    w.sibling = child.sibling;
                    break;
                }
            }
        }
        child.sibling = null;
    }

    // Moves a child to the end of the chain, on top of the others
    public final void moveToFront(Widget child)
    {
        remove(child);
        add(child);
    }

    // Moves a child to the start of the chain, below the others
    public final void moveToBack(Widget child)
    {
        remove(child);
        child.sibling = firstChild;
        firstChild = child;
    }

    // Moves a child just above another of this container's children
    public final void placeAfter(Widget child, Widget anchor)
    {
        remove(child);
        child.sibling = anchor.sibling;
        anchor.sibling = child;
    }

    // Moves a child just below another of this container's children
    public final void moveBefore(Widget child, Widget anchor)
    {
        remove(child);
        if (firstChild == anchor)
        {
            child.sibling = firstChild;
            firstChild = child;
            return;
        }
        Widget w = firstChild;
        while (w.sibling != anchor)
            w = w.sibling;
        child.sibling = anchor;
        w.sibling = child;
    }

    public final Widget getChild(int index)
    {
        Widget w = firstChild;
        while (index-- > 0 && w != null)
            w = w.sibling;
        return w;
    }

    public final void scrollTo(short x, short y)
    {
        scrollX = x;
        scrollY = y;
        invalidate();
    }

    /**
     * Draws the visible children that touch the clip, with the clip cut to this widget's area.
     */
    public void draw(PaintContext ctx)
    {
        short savedX = ctx.clipX;
        short savedY = ctx.clipY;
        short savedW = ctx.clipWidth;
        short savedH = ctx.clipHeight;
        short savedOffsetX = ctx.offsetX;
        short savedOffsetY = ctx.offsetY;
        short left = (short)(ctx.offsetX + posX);
        short top = (short)(ctx.offsetY + posY);
        int right = Math.min(savedX + savedW, left + width);
        int bottom = Math.min(savedY + savedH, top + height);
        short x = (short)Math.max(savedX, left);
        short y = (short)Math.max(savedY, top);
        if (right <= x || bottom <= y)
            return;
        ctx.setClip(x, y, right - x, bottom - y);
        for (Widget w = firstChild; w != null; w = w.sibling)
        {
            if (!w.visible)
                continue;
            ctx.offsetX = (short)(left - scrollX);
            ctx.offsetY = (short)(top - scrollY);
            w.draw(ctx);
        }
        ctx.offsetX = savedOffsetX;
        ctx.offsetY = savedOffsetY;
        ctx.setClip(savedX, savedY, savedW, savedH);
    }

    public void readState(ObjectReader reader)
    {
        super.readState(reader);
        int count = reader.stream.readInt();
        for (int i = 0; i < count; ++i)
            ((Widget)reader.readValue((byte)0, true, false)).setParent(this);
    }
}
