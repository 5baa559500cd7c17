package unnamed;

import javax.microedition.media.MediaException;

/**
 * Plays one clip at a time. The clip it starts becomes GameApp.clip, so a pause of the MIDlet
 * stops it and a resume starts it again.
 */
public final class AudioChannel
{
    public SoundClip source;

    // Stops the clip of the channel and takes next in its place (null for none)
    public final void halt(SoundClip next)
    {
        stop();
        source = next;
    }

    public final void play()
    {
        GameApp app = GameState.audio();
        synchronized (app)
        {
            if (source == null || source.player == null)
                return;
            try
            {
                source.player.setMediaTime(0);
                source.player.start();
                app.clip = source;
            }
            catch (MediaException e)
            {
            }
        }
    }

    public final void stop()
    {
        GameApp app = GameState.audio();
        synchronized (app)
        {
            if (source == null || source.player == null)
                return;
            try
            {
                source.player.stop();
            }
            catch (MediaException e)
            {
            }
            app.unregister(source);
        }
    }
}
