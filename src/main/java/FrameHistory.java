/**
 * The frame rates behind the game screen's frame-rate readout: values[0..count-1], oldest first.
 * The screen drops the oldest itself after each push, so ten samples stay once it is seeded.
 */
public final class FrameHistory
{
	public int[] values = new int[11];
	public int count;

	// A push to a full history is dropped.
	public final void push(int value)
	{
		if (count < values.length)
		{
			values[count++] = value;
		}
	}
}
