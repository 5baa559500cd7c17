/*
 * Paints its image with one drawRegion call covering the whole source, once load has read the
 * image as a value of kind -22.
 */
package unnamed;

/**
 * Shows a whole image at its top-left corner.
 */
public final class Sprite extends Widget
{
	public Asset image;

	public final void paint(PaintContext paintContext)
	{
		if (image == null)
			return;
		paintContext.drawRegion(image, left, top, (short) 0, (short) 0, image.width, image.height);
	}

	public final void load(ObjectDecoder decoder)
	{
		super.load(decoder);
		image = (Asset) decoder.readValue((short) -22, true, false);
	}
}
