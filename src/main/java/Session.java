/**
 * The phone's side of the game: the sound channels and the vibration.
 */
public final class Session
{
    public boolean started;
    public AudioChannel[] channels = new AudioChannel[] { new AudioChannel() };

    // Vibrates the phone for ms milliseconds
    public final void vibrate(int ms)
    {
        javax.microedition.lcdui.Display.getDisplay(GameState.midlet).vibrate(ms);
    }
}
