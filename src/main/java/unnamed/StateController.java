/*
 * Runs a timed screen sequence from update. Once the panel reaches state 6, mode 1 shows the
 * panel's first container. After 3000 counted ms, mode 2 switches to container 1, and after
 * another 3000 ms comes mode 3. Mode 3 recycles resource 26, loads resource 27 and adds two lists
 * from it to the stage pool. Once more than 2600 ms pass there, mode 4 activates the pending list
 * and leaves for another scene. Key presses arrive through handleSoftKey, and teardown purges and
 * unregisters the lists.
 */
package unnamed;

public final class StateController extends AppScreen {
    public byte mode;
    public boolean skipFirst;
    public int stateTicks;
    /**
     * Set by any pressed key except 18. The next mode-1 update consumes it without counting time.
     */
    public boolean interrupted;
    public UpdatableList pendingTarget;
    public UpdatableList secondTarget;

    public StateController(byte panelType) {
        super(panelType);
        this.mode = 0;
        // preload the panel shown in mode 3
        ((GameApp) (GameState.stage)).loadResource((byte) 27, true);
    }

    public final boolean handleSoftKey(byte key, boolean pressed) {
        if (pressed) {
            // Every press is reported as handled; releases are not.
            if (key != 18) {
                this.interrupted = true;
            }
            return true;
        } else {
            return false;
        }
    }

    public final void initialize() {
        if (this.panel != null) {
            // Nothing happens until the panel has finished decoding.
            boolean loaded = this.panel.state == 6;
            if (loaded) {
                this.level = (Container) this.panel.getValue(0);
                this.release();
                this.level.setContainer(this);
                ((GameApp) (GameState.stage)).attach(this, false);
                // The first mode-1 update after this adds no elapsed time.
                this.skipFirst = true;
            }
        }

    }

    private void setMode(byte newMode) {
        GameApp scene = (GameApp) (GameState.stage);
        // Mode 0 has shown nothing yet, so it has no level to hide.
        if (this.mode != 0) {
            this.level.setVisible(false);
            this.level.setContainer(null);
        }

        switch(newMode) {
            // Modes without a case, such as 1, keep the current level.
            default:
                break;
            case 2:
                this.level = (Container) this.panel.getValue(1);
                break;
            case 3:
                scene.recycle((byte) 26);
                this.level = null;
                this.screenType = 27;
                this.panel = scene.loadResource((byte) 27, false);
                this.level = (Container) this.panel.getValue(0);
                this.secondTarget = (UpdatableList) this.panel.getValue(2);
                this.pendingTarget = (UpdatableList) this.panel.getValue(3);
                this.secondTarget.reset();
                this.pendingTarget.reset();
                GameState.stage.pool.add(this.secondTarget);
                GameState.stage.pool.add(this.pendingTarget);
                // The pending list stays inactive until mode 4 rewinds and activates it.
                this.pendingTarget.active = false;
                scene.playTone(23, true);
                break;
            case 4:
                if (this.pendingTarget != null) {
                    this.pendingTarget.position = 0;
                    this.pendingTarget.active = true;
                }
                break;
        }

        // Each mode reaching this point needs a level; mode 4 keeps the one from mode 3.
        this.level.setContainer(this);
        this.level.setVisible(true);
        this.mode = newMode;
    }

    public final void update(int idx, int elapsed) {
        if (this.panel != null) {
            boolean loaded = this.panel.state == 6;
            // This runs once: mode 0 with a loaded panel initializes and enters mode 1 in the same
            // update.
            if (loaded && this.mode == 0) {
                this.initialize();
                this.setMode((byte) 1);
                return;
            }
        }

        switch(this.mode) {
            default:
                break;
            case 1:
                if (this.interrupted) {
                    this.interrupted = false;
                    return;
                }

                // With an elapsed time of 100 per update, mode 2 comes after 30 counted updates.
                if (!this.skipFirst) {
                    this.stateTicks += elapsed;
                } else {
                    this.skipFirst = false;
                }

                if (this.stateTicks >= 3000) {
                    this.setMode((byte) 2);
                    this.stateTicks = 0;
                    return;
                }
                break;
            case 2:
                this.stateTicks += elapsed;
                if (this.stateTicks >= 3000) {
                    this.setMode((byte) 3);
                    this.stateTicks = 0;
                    return;
                }
                break;
            case 3:
                // Ticks are checked before elapsed is added, so mode 4 starts on the update after
                // they pass 2600.
                if (this.stateTicks > 2600) {
                    this.setMode((byte) 4);
                    return;
                }

                this.stateTicks += elapsed;
                // The pending list is fetched again only when it is missing once 1600 ms have
                // passed.
                if (this.stateTicks >= 1600 && this.pendingTarget == null) {
                    this.pendingTarget = (UpdatableList) this.panel.getValue(3);
                    this.pendingTarget.reset();
                    GameState.stage.pool.add(this.pendingTarget);
                    return;
                }
                break;
            case 4:
                GameApp scene = (GameApp) (GameState.stage);
                scene.playTone(1, true);
                scene.musicStart = 0;
                scene.keyMap[21] = 18;
                // Enters scene 20 when canLeave is false, otherwise scene 2.
                if (!scene.canLeave()) {
                    scene.enter(20);
                    return;
                }

                scene.enter(2);
                break;
        }
    }

    public final void teardown() {
        // Each list is purged and removed from the pool before the base teardown. The fields are
        // nulled so a repeated teardown skips them.
        if (this.pendingTarget != null) {
            this.pendingTarget.purge();
            GameState.stage.pool.remove(this.pendingTarget);
            this.pendingTarget = null;
        }

        if (this.secondTarget != null) {
            this.secondTarget.purge();
            GameState.stage.pool.remove(this.secondTarget);
            this.secondTarget = null;
        }

        if (this.pendingTarget != null) {
            this.pendingTarget.purge();
            GameState.stage.pool.remove(this.pendingTarget);
            this.pendingTarget = null;
        }

        super.teardown();
    }
}
