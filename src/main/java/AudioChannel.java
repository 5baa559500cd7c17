import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one sound clip of the archive at a time through MMAPI. A clip the phone cannot play
 * leaves player null and stays silent.
 */
public final class AudioChannel
{
    public Container source;
    public Player player;

    // Stops the clip; a new clip (null for none) frees the old clip's player
    public final void setSource(Container clip)
    {
        this.reset();
        if (clip == this.source)
        {
            return;
        }
        if (this.player != null)
        {
            this.player.close();
            this.player = null;
        }
        this.source = clip;
    }

    // Starts the clip from its beginning
    public final void play()
    {
        if (this.source == null)
        {
            return;
        }
        try
        {
            if (this.player == null)
            {
                StringHolder clip = this.source.clip;
                this.player = Manager.createPlayer(new ByteArrayInputStream(clip.data), clip.mimeType);
                this.player.realize();
            }
            this.player.setMediaTime(0);
            this.player.start();
        }
        catch (Throwable e)
        {
        }
    }

    public final void reset()
    {
        try
        {
            if (this.player != null)
            {
                this.player.stop();
            }
        }
        catch (Throwable e)
        {
        }
    }
}
