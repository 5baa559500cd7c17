package unnamed;

/**
 * A widget that holds children chained through Widget.sibling, first drawn first, so later
 * children lie on top. The children are placed relative to its corner less the scroll, and are
 * cut to its area when clips is set.
 */
public class Container extends Widget
{
    public Widget firstChild;
    public short scrollLeft;
    public short scrollTop;
    public boolean clips;

    // Links the child at the end of the chain
    public final void attachChild(Widget child)
    {
        insertBefore(child, null);
    }

    public final void detachChild(Widget child)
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
    public final void bringToFront(Widget child)
    {
        detachChild(child);
        attachChild(child);
    }

    // Moves a child to the start of the chain, below the others
    public final void sendToBack(Widget child)
    {
        detachChild(child);
        child.sibling = firstChild;
        firstChild = child;
    }

    // Moves a child just below another one of this container's children, or last for null
    public final void insertBefore(Widget child, Widget anchor)
    {
        detachChild(child);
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

    public final Widget childAt(int index)
    {
        Widget w = firstChild;
        while (index-- > 0)
            w = w.sibling;
        return w;
    }

    public final void scrollTo(short x, short y)
    {
        scrollLeft = x;
        scrollTop = y;
        invalidate();
    }

    public void paint(PaintContext ctx)
    {
        short savedX = ctx.clipX;
        short savedY = ctx.clipY;
        short savedW = ctx.clipWidth;
        short savedH = ctx.clipHeight;
        short ox = getAbsoluteLeft();
        short oy = getAbsoluteTop();
        if (clips)
        {
            int right = Math.min(savedX + savedW, ox + width);
            int bottom = Math.min(savedY + savedH, oy + height);
            short x = (short)Math.max(savedX, ox);
            short y = (short)Math.max(savedY, oy);
            if (right <= x || bottom <= y) return;
            ctx.clipRect(x, y, (short)(right - x), (short)(bottom - y));
        }
        for (Widget w = firstChild; w != null; w = w.sibling)
        {
            if (!w.visible) continue;
            ctx.offsetX = (short)(ox - scrollLeft);
            ctx.offsetY = (short)(oy - scrollTop);
            w.paint(ctx);
        }
        ctx.clipRect(savedX, savedY, savedW, savedH);
    }

    // Paints this widget as the root of the view
    public final void draw(PaintContext ctx)
    {
        if (!visible) return;
        ctx.offsetX = 0;
        ctx.offsetY = 0;
        paint(ctx);
    }

    public void load(ObjectDecoder decoder)
    {
        super.load(decoder);
        clips = decoder.readBoolean();
        int count = decoder.readInt();
        for (int i = 0; i < count; ++i)
            ((Widget)decoder.readValue((short)-1, true, false)).setContainer(this);
    }
}
