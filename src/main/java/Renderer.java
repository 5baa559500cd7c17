/**
 * Subclasses render a given frame into a rectangle of a paint context.
 */
public abstract class Renderer
{

	public abstract void render(int frame, PaintContext context, short x, short y, short width, short height, boolean tileH, boolean tileV);

	public Renderer() {}

}
