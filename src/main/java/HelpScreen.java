/**
 * Plain widget: bounds and visibility only, read as Widget.readState reads them. It draws nothing
 * of its own; AnimatedPanel paints over it.
 */
public class HelpScreen extends Widget
{
	public void draw(PaintContext context)
	{
	}
}
