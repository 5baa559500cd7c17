/*
 * Holds encoded sound bytes in data and a media Player built from them, using the type that
 * mimeType returns. open, close and getState all lock on the object from GameState.audio, and
 * close also unregisters the clip there.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundClip
{
    public Player player;

    public SoundClip() { data = null; }

    public byte[] data;

    public String mimeType() { return "Undefined"; }

    public final void close()
    {
        Object lock = GameState.audio();
        synchronized (lock)
        {
            GameState.audio().unregister(this);
            if (player != null)
                player.close();
            player = null;
        }
    }

    public final int getState()
    {
        // 0 equals Player.CLOSED and is returned when no player exists.
        int state = 0;
        Object lock = GameState.audio();
        synchronized (lock)
        {
            if (player != null)
            {
                state = player.getState();
            }
        }
        return state;
    }

    public final void open()
    {
        // Any failure, including null data, is dropped; if realize throws, player keeps the
        // unrealized instance.
        try
        {
            Object lock = GameState.audio();
            synchronized (lock)
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                player = Manager.createPlayer(bais, mimeType());
                player.realize();
            }
        }
        catch (Throwable t)
        {
        }
    }

}
