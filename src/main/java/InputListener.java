/**
 * No-op command and tick hooks; detach removes it from display listeners.
 */
public class InputListener
{

	public final void detach()
	{
		GameState.display.listeners.remove(this);
	}

	public void handleCommand(int property, boolean write, Animator animator) { }

	public void tick(int clock, int dt) { }

	public InputListener() { }

}
