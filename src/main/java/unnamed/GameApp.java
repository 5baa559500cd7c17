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
    public boolean keepGroup;
    // The clip that plays now, and whether a pause stopped it
    public SoundClip clip;
    public boolean clipPaused;

    // The game session while a game is kept, else null
    public GameState state;
    // Screens that get a tick each frame
    public UpdatableList updates;
    // The selection bar's end marks, drawn over the screens
    public LinkDrawer links;
    // Screen chrome, made on first use
    public Status status;
    // Settings: sound on, the language (0 until one is chosen), the tutorial marks
    public boolean soundOn;
    public int language;
    public boolean[] tutorialMarks;
    // High scores: five per mode, mode 1 in 0 to 4 and mode 2 in 5 to 9
    public int[] highScores;
    public ByteBuffer[] highScoreNames;
    // Row of the entry just added, for the high-score view; -1 for none
    public int cursorIndex;
    // Settings or scores changed, and the game to be saved
    public boolean settingsChanged;
    public boolean gameUnsaved;
    // The channel music and effects play on; while musicPlaying, the music keeps effects out
    // until 20000 ms after musicStart (the game time it started)
    public AudioChannel channel;
    public boolean musicPlaying;
    public int musicStart;

    public GameApp()
    {
        archive = new TableDecoder(GameState.encode("res"));
        groups = new ObjectDecoder[archive.table.length];
        soundOn = true;
        tutorialMarks = new boolean[2];
        for (int i = 0; i < 2; i++)
            tutorialMarks[i] = true;
        highScores = new int[10];
        highScoreNames = new ByteBuffer[10];
        for (int i = 0; i < 10; i++)
            highScoreNames[i] = new ByteBuffer();
        cursorIndex = -1;
        resetProgress();
        GameState.restore(this);
        channel = new AudioChannel();
        updates = new UpdatableList();
        pool.add(updates);
        links = new LinkDrawer();
        links.setContainer(this);
        setActive(true);
        // The splash opens first
        enter(19);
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
            group = archive.createDecoder(id);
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

    // Screens are children of the stage, below the link marks
    public final Container getRoot()
    {
        return this;
    }

    public final Status getStatus()
    {
        if (status == null)
            status = new Status();
        return status;
    }

    // A screen gets a tick each frame from here on, until detach
    public final void attach(Node node, boolean paced)
    {
        updates.add(node);
    }

    public final void detach(Node node, boolean paced)
    {
        updates.remove(node);
    }

    // True once a language was chosen, so the splash goes on to the main menu
    public final boolean canLeave()
    {
        return language != 0;
    }

    // Saves the settings and scores
    public final void saveSettings()
    {
        GameState.persist();
    }

    // Saves the game kept in the session
    public final void saveGame()
    {
        if (state != null)
            state.save();
    }

    // The tutorial mark of mode n (from 1)
    public final boolean hasFlag(int n)
    {
        return tutorialMarks[n - 1];
    }

    public final void setMarker(int i, boolean on)
    {
        tutorialMarks[i] = on;
    }

    // The high-score table as on a first run
    public final void resetProgress()
    {
        String[] names = {"ANNA", "BERT", "CORA", "DIRK", "ELLA", "FINN", "GUS", "HAL", "IVY", "JUNO"};
        int[] scores = {10000, 5500, 3000, 1500, 500};
        for (int i = 0; i < 10; i++)
        {
            highScoreNames[i].copyFrom(GameState.encode(names[i]));
            highScores[i] = scores[i % 5];
        }
    }

    /**
     * Opens the screen for a code (a screen's result). Codes as in the other build's router:
     * 19 splash, 20 language, 2 main menu, 14 options, 15 about, 16 and 86 high scores, 18 pause,
     * 21 quit, 22 help, 10 tutorial reset, 80 to 85 new or saved game (80 to 82 normal, 83 to 85
     * timed), 87 more games, 90 back to the game, 91 name entry, 92 score reset, 102 game over,
     * 118 to 123 languages, 126 and 127 leave questions, 1 back to the screen below.
     */
    public final void enter(int code)
    {
        AppScreen screen = null;
        switch (code)
        {
        case 1:
        case 94:
            back();
            break;
        case 2:
            closeScreens();
            screen = new PersistentActor((byte)18, true);
            break;
        case 10:
            screen = new Turn((byte)21, 29, 30, 4, 0, 6, 98, false, 0, 0, 0);
            break;
        case 14:
            screen = new Overlay((byte)19);
            break;
        case 15:
            screen = new AppScreen((byte)14);
            break;
        case 16:
            screen = new ListScreen((byte)17);
            break;
        case 86:
            screen = new ListScreen((byte)22);
            break;
        case 18:
            closeScreens();
            recycle((byte)15);
            recycle((byte)11);
            recycle((byte)3);
            screen = new PersistentActor((byte)20, true);
            break;
        case 19:
            screen = new StateController((byte)26);
            break;
        case 20:
            closeScreens();
            screen = new Selector((byte)29, true);
            break;
        case 21:
            screen = new Turn((byte)21, 18, 19, 8, 4, 6, 1, true, 1, 6, 1);
            break;
        case 22:
            screen = new BattleScreen((byte)23, true);
            break;
        case 80:
        case 83:
            // A saved game that is not over asks first: n + 1 starts anew, n + 2 goes on with it
            if (GameState.hasSavedGame(code == 80 ? 1 : 2))
            {
                screen = new Turn((byte)21, 22, 23, 8, 4, 6, 1, true, code + 1, code + 2, 1);
                break;
            }
            enter(code + 1);
            break;
        case 81:
        case 82:
        case 84:
        case 85:
            closeScreens();
            recycle((byte)12);
            state = new GameState(code <= 82 ? 1 : 2, code == 82 || code == 85);
            screen = new PuzzleScreen((byte)16);
            break;
        case 87:
            screen = new AppScreen((byte)13);
            break;
        case 90:
            closeScreens();
            if (!state.ended)
            {
                recycle((byte)12);
                screen = new PuzzleScreen((byte)16);
                break;
            }
            screen = new Menu2((byte)25);
            break;
        case 91:
            screen = new AppScreen((byte)24);
            break;
        case 92:
            screen = new Turn((byte)21, 27, 28, 8, 4, 6, 1, true, 1, 88, 0);
            break;
        case 101:
            // The tutorial's skip key: a new game of its mode without the tutorial
            setMarker(state.mode - 1, false);
            enter(state.mode == 2 ? 84 : 81);
            break;
        case 102:
            closeScreens();
            recycle((byte)15);
            recycle((byte)11);
            recycle((byte)3);
            screen = new Menu2((byte)25);
            break;
        case 118:
        case 119:
        case 120:
        case 122:
        case 123:
            // Language ids of the list's entries, in the order of the codes
            language = code == 118 ? 3 : code == 119 ? 5 : code == 120 ? 8 : code == 122 ? 4 : 7;
            saveSettings();
            enter(2);
            break;
        case 126:
        case 127:
            screen = new Turn((byte)21, 31, 32, 8, 4, 6, 1, true, 2, code == 127 ? 1 : 91, 1);
            break;
        default:
            break;
        }
        if (screen != null)
            push(screen);
    }

    /**
     * Puts a screen on top. The one below is taken off the stage (event -118, with the stage
     * busy at 2) but stays next in the chain; then the new screen loads its group.
     */
    public final void push(AppScreen screen)
    {
        screen.next = focus;
        focus = screen;
        busyFlag = 2;
        screen.dispatchEvent(screen, -118, -2);
        screen.handleMessage(screen, -118, -2);
        bringToFront(links);
    }

    // Back to the screen below the top one, which loads its group again. What the top one
    // changed (settings, scores) is saved first.
    public final void back()
    {
        FocusNode top = focus;
        if (top == null || top.next == null)
            return;
        ((AppScreen)top).runDeferred();
        focus = top.next;
        top.next = null;
        top.setContainer(null);
        focus.setContainer(getRoot());
        focus.handleMessage(focus, -118, 0);
    }

    // Takes every screen off the chain; one still getting ticks is closed first (-123)
    public final void closeScreens()
    {
        while (focus != null)
        {
            FocusNode screen = focus;
            focus = screen.next;
            screen.next = null;
            if (updates.contains(screen))
                screen.handleMessage(screen, -123, 0);
            screen.setContainer(null);
        }
    }

    /**
     * Plays sound n when play is set and sound is on. The music (1) keeps effects out for
     * 20000 ms. Returns true when a clip was started.
     */
    public final boolean playTone(int n, boolean play)
    {
        int now = (int)GameState.canvas.lastTime;
        if (musicPlaying && now - musicStart >= 20000)
            musicPlaying = false;
        if (!play || !soundOn || musicPlaying)
            return false;
        SoundClip clip = GameState.sound(n);
        if (clip == null)
            return false;
        if (n == 1)
        {
            musicPlaying = true;
            musicStart = now;
        }
        channel.halt(clip);
        channel.play();
        return true;
    }

    public final boolean isSuspended()
    {
        return GameState.midlet.pauseTime != 0;
    }

    // The stage runs only while no pause snapshot of the clock is held
    public final void onStateChange()
    {
        setActive(!isSuspended());
    }

    // Back from a system pause (the canvas was hidden): the screen on top may open its pause menu
    public final void onResume()
    {
        if (focus != null)
            ((AppScreen)focus).onPause();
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

    // ---- game screen: its bar and its screen ----

    public SoundPlayer bar = new SoundPlayer();
    // The game screen while it is up
    public AppScreen currentScreen;
    public int frameCount;
    // Set once a game screen is built
    public boolean ready;
}
