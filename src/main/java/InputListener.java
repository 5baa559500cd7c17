public class InputListener
{

	public final void detach()
	{
		GameState.display.listeners.remove(this);
	}

	public void handleCommand(int idx, boolean fwd, Animator params) { }

	public void tick(int clock, int dt) { }

	public InputListener() { }

}
