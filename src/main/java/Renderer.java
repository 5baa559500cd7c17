public abstract class Renderer
{

	public abstract void render(int tag, PaintContext context, short x, short y, short width, short height, boolean flipH, boolean flipV);

	public Renderer() {}

}
