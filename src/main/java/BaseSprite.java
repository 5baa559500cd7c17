import javax.microedition.lcdui.Image;

/**
 * A loaded image and its size. rawData keeps the rebuilt image file when the archive asks for it,
 * else it is null.
 */
public class BaseSprite
{
	public short width;
	public short height;
	public Image image;
	public byte[] rawData;
}
