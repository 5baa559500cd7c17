package unnamed;

/**
 * Plain widget: bounds and visibility only, loaded as Widget.load reads them. It draws nothing of
 * its own; Panel and Dialog paint over it.
 */
public class Painter extends Widget
{
	public void paint(PaintContext paintContext)
	{
	}
}
