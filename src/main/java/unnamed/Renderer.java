/*
 * Contract for drawing one frame into a rectangle, with optional horizontal and vertical tiling.
 */
package unnamed;

public abstract class Renderer
{
	public abstract void render(int frame, PaintContext paintContext, final short x, final short y, final short width, final short height, boolean tileX, boolean tileY);
}
