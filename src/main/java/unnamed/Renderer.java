package unnamed;

public abstract class Renderer
{
	public abstract void render(int type, PaintContext paintContext, final short left, final short top, final short clipWidth, final short clipHeight, boolean highRes, boolean clockwise);
}
