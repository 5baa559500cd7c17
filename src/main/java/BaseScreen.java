/**
 * Base of the scenes: a container the app pushes as a screen through ByteHelper.pushScreen, which links
 * owner to the screen that was on top before it (null for the first). A scene takes over from the
 * screens around it in detachInput.
 */
public class BaseScreen extends FrameReader
{
    public Widget owner;

    // A scene covers the canvas: its children are drawn and repainted within its box
    public BaseScreen()
    {
        short[] vp = GameState.paintCtx.viewport;
        setBounds(vp[0], vp[1], vp[2], vp[3]);
    }

    public final void setOwner(Widget owner)
    {
        this.owner = owner;
    }

    /**
     * After a push of type 2 (a new screen on top) the owner leaves the display but stays linked;
     * after a push of type 1 (back to this screen) the screens above this one leave the display and
     * the chain, and this one becomes current. A scene without a parent takes the one of the
     * screen it replaces. Focus then moves to this scene.
     */
    public final void detachInput()
    {
        Display display = GameState.display;
        Widget other = display.pushType == 1 ? display.current : this.owner;
        if (other != null && other != this && other != display)
        {
            FrameReader parent = this.parentNode == null ? other.parentNode : null;
            if (display.pushType == 1)
            {
                while (other instanceof BaseScreen && other != this)
                {
                    BaseScreen above = (BaseScreen) other;
                    other = above.owner;
                    above.owner = null;
                    above.setParent((FrameReader) null);
                }
                display.current = this;
            }
            else if (display.pushType == 2)
            {
                other.setParent((FrameReader) null);
            }
            if (parent != null)
            {
                this.setParent(parent);
            }
        }
        display.pushType = 0;
        display.setFocus(this);
    }

    // Called by the app's resetScreen; scenes that keep state between games override it
    public void reset()
    {
    }
}
