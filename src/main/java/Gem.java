/**
 * One sparkle of the board overlay: an image frame drawn at x, y in a size by size square. type -1
 * marks a free entry; delay counts down before it shows, life before it goes, and frames advance
 * every frameTime ms from firstFrame to lastFrame, once or in a loop.
 */
public final class Gem
{
	public int type = -1;
	public int delay;
	public int frame;
	public short x;
	public short y;
	public short size;
	public Renderer sprite;
	public int life;
	public int firstFrame;
	public int lastFrame;
	public int frameTime;
	public int frameTimer;
	public boolean loop;
}
