/*
 * Holds the numbers of one timed action and fills them in per kind. The constructor sets sentinel
 * defaults: -1 for kind, target, delayTicks, lifetime and sprite, and 32767 for range. setup
 * clears the counters, then picks sprite, duration, frames and timing for kinds -1, 0, 1 and 3.
 */
package unnamed;

public final class ActionState
{
	public int kind;
	public int timer;
	public int frames;
	public int state;
	public int lifetime;
	public int duration;
	public int delayTicks;
	public int step;
	public int direction;
	public int range;
	public int target;
	public int cooldown;
	public short hitCount;
	public short power;
	public short sprite;
	public int stage;
	public int phase;
	public AnimationFrames owner;

	public ActionState()
	{
		this.kind = -1;
		this.range = 32767;
		this.target = -1;
		this.delayTicks = -1;
		this.lifetime = -1;
		this.sprite = -1;
	}

	/**
	 * kind, range, lifetime and the counters are reset for every kind; only the switch below
	 * differs per kind. Any kind other than -1, 0, 1 or 3 keeps the sprite, duration, direction,
	 * frames, target and delayTicks left by an earlier setup or the constructor.
	 */
	public final void setup(int kind, int range, AnimationFrames owner)
	{
		this.kind = kind;
		this.state = 0;
		this.cooldown = 0;
		this.hitCount = 0;
		this.power = 0;
		this.range = range;
		this.stage = 0;
		this.step = 0;
		this.timer = 0;
		this.phase = 0;
		this.lifetime = -1;
		if (kind == -1)
			this.owner = null;
		else
			this.owner = owner;
		switch (kind) {
		case -1:
			this.sprite = -1;
			this.duration = 0;
			this.direction = 0;
			this.target = -1;
			return;
		// Kinds 3 and 1 set identical values, with a random duration from GameState.randomRange
		// over 400 to 800.
		case 3:
			this.sprite = 7;
			this.duration = GameState.randomRange((short)400, (short)800);
			this.direction = 2;
			this.frames = 6;
			this.target = 0;
			this.delayTicks = 17;
			// Integer division twice: duration 600 gives 600 / 30 = 20, then 20 / 3 = 6.
			this.step = (this.duration / 30 / 3);
			this.lifetime = 100;
			return;
		case 1:
			this.sprite = 7;
			this.duration = GameState.randomRange((short)400, (short)800);
			this.direction = 2;
			this.frames = 6;
			this.target = 0;
			this.delayTicks = 17;
			this.step = (this.duration / 30 / 3);
			this.lifetime = 100;
			return;
		case 0:
			this.sprite = 3;
			this.duration = 700;
			this.direction = 2;
			this.frames = 4;
			this.target = 0;
			this.delayTicks = 100;
			this.lifetime = 300;
			return;
		default:
			break;
		}
	}
}
