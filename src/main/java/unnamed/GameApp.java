package unnamed;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The root stage of the game. It owns the resource archive and keeps one decoder for each group
 * of it that a screen has asked for.
 */
public final class GameApp extends Stage
{
    public TableDecoder archive;
    public ObjectDecoder[] groups;
    // Set by a screen that leaves its group loaded for the next screen
    public boolean exitRequested;
    // The clip that plays now, and whether a pause stopped it
    public SoundClip clip;
    public boolean clipPaused;

    public GameApp()
    {
        archive = new TableDecoder(GameState.encode("res"));
        groups = new ObjectDecoder[archive.table.length];
        setActive(true);
    }

    /**
     * Returns the decoder of a group. A group not asked for before is loaded at once when now is
     * set, otherwise it joins the MIDlet's task queue and is loaded between frames.
     */
    public final ObjectDecoder loadResource(byte id, boolean now)
    {
        ObjectDecoder group = groups[id];
        if (group == null)
        {
            group = archive.createFrame(id);
            group.state = 1;
            groups[id] = group;
            if (!now)
                GameState.pendingTasks.addElement(group);
        }
        if (now)
            group.load();
        return group;
    }

    // Frees a group; the next loadResource reads it again
    public final void recycle(byte id)
    {
        GameState.pendingTasks.removeElement(groups[id]);
        groups[id] = null;
    }

    public final boolean isSuspended()
    {
        return GameState.midlet.startTime != 0;
    }

    // The stage runs only while no pause snapshot of the clock is held
    public final void onStateChange()
    {
        setActive(!isSuspended());
    }

    public final void unregister(SoundClip sound)
    {
        if (clip == sound)
            clip = null;
    }

    // Stops the playing clip while the MIDlet is paused and starts it again on resume
    public final synchronized void pauseSounds(boolean pause)
    {
        if (clip == null || clip.player == null)
            return;
        try
        {
            if (pause)
            {
                clipPaused = clip.getState() == Player.STARTED;
                clip.player.stop();
            }
            else if (clipPaused)
            {
                clipPaused = false;
                clip.player.start();
            }
        }
        catch (MediaException e)
        {
        }
    }
}
