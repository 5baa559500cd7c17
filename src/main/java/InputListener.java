public class InputListener
{

	public final void detach()
	{
		AppController.playback.display.listeners.remove(this);
	}

	public void handleCommand(int idx, boolean fwd, Args params) { }

	public void tick(int clock, int dt) { }

	public InputListener() { }

}
