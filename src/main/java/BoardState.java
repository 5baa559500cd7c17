/**
 * The sparkles drawn over every screen (GameApp.paint draws them): up to 165 Gems, each a frame
 * of one of the two images in layers. Kinds 0 and 1 draw from layers[0], 2 and 3 from layers[1].
 * count is the number of live sparkles; hidden stops the drawing; changed asks the next tick to
 * repaint them all.
 */
public final class BoardState extends InputListener
{
	public Renderer[] layers = new Renderer[2];
	public Gem[] sparkles = new Gem[165];
	public boolean hidden;
	public int count;
	public boolean changed;
	// side of the square each sparkle is drawn in
	public int size = 16;

	// Fills the entries and has the display tick the sparkles.
	public final void init()
	{
		for (int i = 0; i < sparkles.length; i++)
		{
			sparkles[i] = new Gem();
		}
		((GameApp)GameState.display).addObserver(this, true);
	}

	public final void clear()
	{
		for (int i = 0; i < sparkles.length; i++)
		{
			if (sparkles[i].type != -1)
			{
				repaint(sparkles[i]);
				sparkles[i].type = -1;
			}
		}
		count = 0;
	}

	// A still sparkle of the kind, centred on x, y, for life ms.
	public final void addSprite(int type, int x, int y, int life)
	{
		add(type, x, y, 0, 0, 0, 0, life, false);
	}

	/**
	 * A sparkle of the kind centred on x, y that shows frames firstFrame to lastFrame, frameTime
	 * ms each, after delay ms; with loop set it repeats until cleared, else it goes after the
	 * last frame.
	 */
	public final void addAnimatedSprite(int type, int x, int y, int firstFrame, int lastFrame, int delay, int frameTime, int loop)
	{
		add(type, x, y, firstFrame, lastFrame, delay, frameTime, loop != 0 ? -1 : (lastFrame - firstFrame + 1) * frameTime, loop != 0);
	}

	private void add(int type, int x, int y, int firstFrame, int lastFrame, int delay, int frameTime, int life, boolean loop)
	{
		for (int i = 0; i < sparkles.length; i++)
		{
			Gem g = sparkles[i];
			if (g.type == -1)
			{
				g.type = type;
				g.sprite = layers[type >> 1];
				g.size = (short)size;
				g.x = (short)(x - (size >> 1));
				g.y = (short)(y - (size >> 1));
				g.firstFrame = firstFrame;
				g.lastFrame = lastFrame;
				g.frame = firstFrame;
				g.frameTime = frameTime;
				g.frameTimer = 0;
				g.delay = delay;
				g.life = life;
				g.loop = loop;
				count++;
				repaint(g);
				return;
			}
		}
	}

	public final void tick(int clock, int dt)
	{
		if (changed)
		{
			changed = false;
			for (int i = 0; i < sparkles.length; i++)
			{
				if (sparkles[i].type != -1)
					repaint(sparkles[i]);
			}
		}
		if (count <= 0)
			return;
		for (int i = 0; i < sparkles.length; i++)
		{
			Gem g = sparkles[i];
			if (g.type == -1)
				continue;
			if (g.delay > 0)
			{
				g.delay -= dt;
				if (g.delay <= 0)
					repaint(g);
				continue;
			}
			if (g.life >= 0)
			{
				g.life -= dt;
				if (g.life <= 0)
				{
					repaint(g);
					g.type = -1;
					count--;
					continue;
				}
			}
			if (g.frameTime > 0)
			{
				g.frameTimer += dt;
				while (g.frameTimer >= g.frameTime)
				{
					g.frameTimer -= g.frameTime;
					g.frame = g.frame < g.lastFrame ? g.frame + 1 : g.firstFrame;
					repaint(g);
				}
			}
		}
	}

	private static void repaint(Gem g)
	{
		GameState.paintCtx.markDirty(g.x, g.y, g.size, g.size);
	}
}
