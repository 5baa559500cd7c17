/**
 * Drives the play screen of an 8 by 8 gem board whose cells are indexed row * 8 + column.
 * initScene builds cell sprites, animation paths, the cursor and HUD widgets. buildScene seeds or
 * restores the controller's state, and enterState and release take it all down again. Each tick
 * steps the controller's phase: a finished board animation is dispatched by its pending event, a
 * cursor slide becomes a swap attempt, dialog and ticker timers count down, and demo mode follows
 * a scripted stage table instead. handleAction is the shared hook for sounds, dialogs and cursor
 * activation, and a dialog's expiry runs the pendingAction stored with it.
 */
public final class GameScreen extends GameScene2 {
    /**
     * Ticker animation. refresh restarts it with tickerTime 400, and tick runs it to its end and
     * stops it once that time is spent; pause stops it the same way.
     */
    public ScoreTable ticker;
    public Menu scoreMenu;
    /**
     * Milliseconds since the last key. handleKeyStep and key releases in handleKeyChange reset it,
     * and tick adds each frame's elapsed time.
     */
    public int idleTime;
    /**
     * Presses of key 18 still needed before the FPS readout turns on. Starts at 3 and only counts
     * down while the six-key entry is open.
     */
    public int debugCountdown;
    /**
     * Demo script of 35 rows, each a duration in milliseconds and a tip text index; advanceStep
     * reads the row given by stageState.
     */
    public int[][] stageTable = new int[35][2];
    /**
     * Milliseconds key 7 has been held; tick opens the six-key entry once this passes 3000.
     */
    public int holdTime;
    /**
     * Once set, tick writes the averaged frame rate into the focus and command labels until
     * fpsWarned is set.
     */
    public boolean showFps;
    /**
     * Board cursor. row and col give its cell, ready gates the fire and key 16 actions, and
     * pendingDir together with state 2 asks tick for a swap.
     */
    public Piece cursor;
    public Menu bonusMenu;
    public Menu messageWindow;
    /**
     * Set when the demo's stage count passes maxStage; every later advanceStep returns at once.
     */
    public boolean demoFinished;
    public int hintY;
    public Menu helpMenu;
    public Animation infoLabel;
    public FrameReader hintFrame;
    /**
     * True from a press of key 7 until its release or until tick opens the entry after 3000 ms.
     */
    public boolean holdActive;
    public Menu mainMenu;
    /**
     * Milliseconds left on the visible dialog. showDialog sets it to 2160, and tick counts it down
     * while dialogTimer is running.
     */
    public int dialogTime;
    /**
     * Copied from the controller's demo flag in the constructor. It blocks most keys and makes
     * tick run the stage script instead of the hint timer.
     */
    public boolean demoMode;
    /**
     * When set, the next release of fire (24) or key 12 is swallowed and the flag cleared.
     */
    public boolean skipNext;
    /**
     * Milliseconds left in the current demo stage; the stage changes once it drops below zero.
     */
    public int stageTime;
    /**
     * Accumulator for the repeating demo stages 16, 21 and 22, cleared on every stage change.
     */
    public int stageAccum;
    public Menu hintMenu;
    /**
     * Centre point used by showDialog, set to 120, 166 in initScene.
     */
    public int dialogX;
    public Menu confirmMenu;
    /**
     * Effect run by tick when the dialog expires: 2 shatters the board and deals a new one, 4
     * explodes it toward the end of the game, and -1 means none.
     */
    public int pendingAction;
    public int dialogY;
    /**
     * Milliseconds of play since the last auto-hint or action 15; tick shows the hint once it
     * reaches 15000.
     */
    public int hintTime;
    public Animation messageBox;
    /**
     * Number of stage changes the demo makes before it ends: 17 in mode 1, 25 in mode 2 and 0
     * otherwise.
     */
    public int maxStage;
    public Menu tickerMenu;
    /**
     * The six key codes the entry must match in order, filled in by buildScene.
     */
    public int[] keySequence = new int[6];
    /**
     * Position in the six-key entry, or -1 while the entry is closed.
     */
    public int cheatIndex;
    /**
     * Top-left corner of the hint view, -1 until initScene places it at 16, 61.
     */
    public int hintX = -1;
    /**
     * Stage changes made so far, compared against maxStage.
     */
    public int stageCounter;
    public Menu hudPanel;
    /**
     * Milliseconds the averaged frame rate has stayed at 5 or below; any higher reading clears it.
     */
    public int lowFpsTime;
    public Menu exitMenu;
    public Animation scoreLabel;
    public Menu levelMenu;
    public FrameReader boardBackground;
    /**
     * Lowest averaged frame rate shown so far. It starts at 32767, so the first reading replaces
     * it.
     */
    public int lowestFps;
    /**
     * Stays true through the entry only while every key matches keySequence.
     */
    public boolean sequenceOk;
    public Animation levelLabel;
    /**
     * Its stopped flag tells whether a dialog is counting down. initScene registers it as a
     * display observer and release removes it.
     */
    public ScoreTable dialogTimer;
    /**
     * When set, the next advanceStep call does nothing and clears the flag.
     */
    public boolean skipStep;
    /**
     * Count of demo tips shown so far, printed in the counter line.
     */
    public int tipNumber;
    /**
     * Recent frame-rate samples that tick averages for the readout.
     */
    public FrameHistory frameHistory;
    public FrameReader tutorialPanel;
    public FrameReader hintView;
    public Animation dialogPanel;
    /**
     * Set by action 16. It blocks all key handling until a tick with no dialog running passes key
     * 102 to handleKey (in modes 1 and 2) and clears it.
     */
    public boolean pendingMessage;
    /**
     * The stageTable row in use; -1 before the demo's first step.
     */
    public int stageState;
    /**
     * Set after more than 2000 ms of low frame rate; from then on the readout is switched off.
     */
    public boolean fpsWarned;
    /**
     * Set once the current stage's action has run. advanceStep returns early while this is true
     * and stageTime is not negative.
     */
    public boolean waitingInput;
    /**
     * Milliseconds left before tick stops the ticker.
     */
    public int tickerTime;
    public Menu infoMenu;

    /**
     * Undoes initScene and buildScene: it disposes the menus, cursor and ticker, drops the
     * progress bar's widget references, stops the controller's audio and detaches the dialog, then
     * lets super release the rest. Each group is skipped when its first field is already null, so
     * a second call leaves those groups alone.
     */
    public final void release() {
        GameApp game = (GameApp) GameState.display;
        // initScene creates bonusMenu and helpMenu together, so one check covers both.
        if (this.bonusMenu != null) {
            this.bonusMenu.dispose();
            this.bonusMenu = null;
            this.helpMenu.dispose();
            this.helpMenu = null;
        }
        // The seven menus here are disposed under a single check on mainMenu, so all of them must
        // be set whenever mainMenu is.
        if (this.mainMenu != null) {
            this.mainMenu.dispose();
            this.mainMenu = null;
            this.hintMenu.dispose();
            this.hintMenu = null;
            this.messageWindow.dispose();
            this.messageWindow = null;
            this.infoMenu.dispose();
            this.infoMenu = null;
            this.tickerMenu.dispose();
            this.tickerMenu = null;
            this.scoreMenu.dispose();
            this.scoreMenu = null;
            this.levelMenu.dispose();
            this.levelMenu = null;
        }
        if (this.hudPanel != null) {
            this.hudPanel.dispose();
            this.hudPanel = null;
        }
        // The controller's stopAll runs and progress auto-update is switched back on, because
        // several steps in advanceStep and tick turn it off for a while.
        game.currentGame.stopAll();
        game.progress.autoUpdate = true;
        if (this.cursor != null) {
            this.cursor.dispose();
            this.cursor = null;
        }
        // With hintView null, setHintVisible and handlePushed ignore the view from here on.
        this.hintView = null;
        GameProgress progress = game.progress;
        // These seven references were taken from asset 16 in initScene.
        progress.barFill = null;
        progress.barFrame = null;
        progress.barGlow = null;
        progress.barBack = null;
        progress.barCap = null;
        progress.barIcon = null;
        progress.barLabel = null;
        if (this.ticker != null) {
            // The ticker is removed from the display's animation list rather than disposed.
            GameState.display.animations.remove(this.ticker);
            this.ticker = null;
        }
        if (this.dialogTimer != null) {
            // The timer is rewound and stopped before it leaves the observer list, and the dialog
            // panel is then hidden and unparented.
            this.dialogTimer.position = 0;
            this.dialogTimer.stopped = true;
            game.removeObserver(this.dialogTimer, true);
            this.dialogPanel.setVisible(false);
            this.dialogPanel.setParent(null);
            this.dialogPanel = null;
            this.dialogTimer = null;
        }
        if (this.exitMenu != null) {
            this.exitMenu.dispose();
            this.exitMenu = null;
        }
        if (this.confirmMenu != null) {
            this.confirmMenu.dispose();
            this.confirmMenu = null;
        }
        // super.release runs last, after this screen's own objects are gone.
        super.release();
    }

    /**
     * Stops sound, clears the player's source and unloads asset 28 before the base class leaves
     * the scene.
     */
    public final void leaveScene() {
        GameApp game = (GameApp) GameState.display;
        game.stopSound();
        game.soundPlayer.setSource(null);
        game.unloadAsset((byte) 28);
        super.leaveScene();
    }

    /**
     * Shows text and restarts the countdown: the timer is stopped and rewound, then restarted with
     * dialogTime at 2160 ms. tick counts that down and, at zero, hides the panel and runs
     * pendingAction. Calling this again while a dialog is up replaces the text and gives it the
     * full time again.
     */
    private void showDialog(ByteString text) {
        this.dialogTimer.position = 0;
        this.dialogTimer.stopped = true;
        this.dialogPanel.setText(text);
        Widget panel = this.dialogPanel;
        short centerX = (short) this.dialogX;
        short centerY = (short) this.dialogY;
        // The panel is invalidated both before and after the move. It is centred on dialogX,
        // dialogY, so a 100 by 40 panel at 120, 166 lands at 70, 146.
        panel.invalidate();
        panel.posX = (short) (centerX - panel.width / 2);
        panel.posY = (short) (centerY - panel.height / 2);
        // posX and posY are written directly, so onPositionChanged has to be called by hand.
        panel.onPositionChanged();
        panel.invalidate();
        this.dialogTimer.stopped = false;
        this.dialogTime = 2160;
        this.dialogPanel.setVisible(true);
    }

    /**
     * Outside the demo and mode 3, this sets the display's paused flag. When the display isn't
     * busy, the ticker is run to its end and stopped; outside mode 3 and the demo, the board is
     * also reset and key 18 is passed to handleKey.
     */
    public final void pause() {
        AppController state = ((GameApp) GameState.display).currentGame;
        int inBonus;
        if (state.mode == 3) {
            inBonus = 1;
        } else {
            inBonus = 0;
        }
        if (!this.demoMode && inBonus == 0) {
            ((GameApp) GameState.display).paused = true;
        }
        if (!((GameApp) GameState.display).isBusy()) {
            // Ticking with 32767 runs the ticker to its end before it is rewound and stopped, the
            // same way tick stops it when tickerTime runs out.
            this.ticker.tick(0, 32767);
            this.ticker.position = 0;
            this.ticker.stopped = true;
            if (state == null || inBonus == 0 && !this.demoMode) {
                state.board.resetAll();
                this.handleKey(18);
            }
        }
    }

    /**
     * Outside the demo, stores the cursor cell as row * 8 + column so initScene can put the cursor
     * back. The state is marked interrupted, and phase 8 becomes 1 before the board is stopped and
     * cleared.
     */
    public final void enterState(int code) {
        GameApp game = (GameApp) GameState.display;
        AppController state = game.currentGame;
        // Action 19 turns the cursor off. The dialog and tutorial panel are hidden and the dialog
        // timer is stopped, so tick's expiry branch no longer fires.
        this.handleAction(19, true, -1);
        this.dialogPanel.setVisible(false);
        this.dialogTimer.position = 0;
        this.dialogTimer.stopped = true;
        this.tutorialPanel.setVisible(false);
        if (!this.demoMode) {
            state.cursorCell = this.cursor.row * 8 + this.cursor.col;
        }
        state.interrupted = true;
        game.gameDirty = true;
        if (state.phase == 8) {
            state.phase = 1;
        }
        state.board.resetAll();
        if (state.board != null) {
            state.board.clear();
        }
        // refresh shows this parent again when the game isn't paused.
        this.bonusMenu.parentNode.setVisible(false);
        game.stopSound();
        super.enterState(code);
    }

    /**
     * Any param other than -1 overwrites pendingAction before the switch, whatever the action. It
     * is therefore armed even when no dialog ends up being shown.
     */
    public final void handleAction(int action, boolean enable, int param) {
        GameApp game = (GameApp) GameState.display;
        AppController state = game.currentGame;
        if (param != -1) {
            this.pendingAction = param;
        }
        switch (action) {
            // Actions 0 to 5 play sound 24 plus the action unless the screen is exiting or in
            // demo; action 5, for example, plays 29. They then fall through to the dialog code
            // shared with 7 to 9.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                if (!this.exiting && !this.demoMode) {
                    game.playSound(24 + action, enable);
                }
            case 7:
            case 8:
            case 9:
                // The dialog text is entry 30 plus the action in asset 15, so action 5 shows 35
                // and action 9 shows 39. Actions 9 and 7 also play sounds 16 and 17. The dialog
                // appears only while curtain.state is 1, and showing it ends the call.
                if (!this.demoMode && enable) {
                    ByteString text = (ByteString) game.loadAsset((byte) 15, true).getValue(30 + action);
                    if (action == 9) {
                        game.playSound(16, enable);
                    } else if (action == 7) {
                        game.playSound(17, enable);
                    }
                    int hidden;
                    if (this.curtain.state != 1) {
                        hidden = 1;
                    } else {
                        hidden = 0;
                    }
                    if (hidden == 0) {
                        this.showDialog(text);
                        return;
                    }
                }
                break;
            // Action 6 turns the cursor off and builds a level message. Template 36 is copied, and
            // the two bytes starting at the first byte 56 become the level's tens and units digits
            // in ASCII; level 7 writes '0' and '7', and level 12 writes '1' and '2'.
            case 6:
                if (enable) {
                    this.handleAction(19, enable, -1);
                    ByteString template = (ByteString) game.loadAsset((byte) 15, true).getValue(36);
                    ByteString text = new ByteString(template);
                    int index = template.indexOf((byte) 56, 0);
                    byte[] bytes = text.bytes;
                    int level = state.level;
                    bytes[index] = (byte) (48 + level / 10);
                    text.bytes[index + 1] = (byte) (48 + level % 10);
                    int hidden;
                    if (this.curtain.state != 1) {
                        hidden = 1;
                    } else {
                        hidden = 0;
                    }
                    // The message is shown only while curtain.state is 1 and the phase is not 0,
                    // but the level label is updated either way.
                    if (hidden == 0 && state.phase != 0) {
                        this.showDialog(text);
                    }
                    this.updateLevelLabel();
                    return;
                }
                break;
            // Action 15 resets the auto-hint timer and puts the score into the score label.
            case 15:
                this.hintTime = 0;
                this.showScore(enable);
                return;
            // Action 16 only sets pendingMessage; tick later clears it and, in modes 1 and 2,
            // passes key 102 to handleKey.
            case 16:
                this.pendingMessage = true;
                break;
            // 18 turns the cursor on and 19 turns it off, each also repositioning it. With enable
            // false, neither does anything.
            case 18:
            case 19:
                if (enable) {
                    Piece piece = this.cursor;
                    boolean active;
                    if (action == 18) {
                        active = true;
                    } else {
                        active = false;
                    }
                    piece.setActive(active);
                    this.cursor.updatePosition();
                    return;
                }
                break;
            // Action 21 also clears ready, so fire and key 16 leave the cursor cell alone until
            // ready is set again.
            case 21:
                this.cursor.setActive(false);
                this.cursor.updatePosition();
                this.cursor.ready = false;
                return;
            default:
                break;
        }
    }

    /**
     * Hiding always goes through. Showing needs a phase other than 0 and help mode 1. Nothing
     * happens until initScene has set hintView.
     */
    public final void setHintVisible(boolean visible) {
        // The phase and curtain tests apply only when showing: curtain.state must be 1 as well as
        // the phase being other than 0.
        if (this.hintView != null && (((GameApp) GameState.display).currentGame.phase != 0 || !visible) && (this.curtain.state == 1 || !visible)) {
            this.hintView.setVisible(visible);
        }
    }

    /**
     * Writes the controller's score into scoreLabel as decimal text. With show false it builds an
     * empty string and changes nothing.
     */
    public final void showScore(boolean show) {
        ByteString text = new ByteString();
        AppController state = ((GameApp) GameState.display).currentGame;
        if (show) {
            text.append(new ByteString(state.score).bytes);
            this.scoreLabel.setText(text);
        }
    }

    /**
     * When the game isn't paused, the ticker restarts with 400 ms for tick to count down, and the
     * bonus menu's parent, hidden by enterState, is shown again. After super.refresh, the
     * controller resumes and the hint view is offered through setHintVisible, which still checks
     * the phase and the curtain.
     */
    public final void refresh() {
        GameApp game = (GameApp) GameState.display;
        if (!game.paused) {
            this.ticker.stopped = false;
            this.tickerTime = 400;
            this.bonusMenu.parentNode.setVisible(true);
        }
        super.refresh();
        game.currentGame.resume();
        this.setHintVisible(true);
    }

    /**
     * Writes the controller's level into levelLabel; action 6 and buildScene call it.
     */
    private void updateLevelLabel() {
        GameApp game = (GameApp) GameState.display;
        ByteString text = new ByteString();
        text.append(new ByteString(game.currentGame.level).bytes);
        this.levelLabel.setText(text);
    }

    /**
     * Takes both presses (released false) and releases. Presses only feed the key-7 hold and the
     * six-key entry; releases run the actions below, and only a release that reaches a case
     * returns true. super.handleKeyChange sees every key that gets past the demo and
     * pendingMessage filters.
     */
    public final boolean handleKeyChange(int key, boolean released) {
        // The display sends fire as 5 (GameApp's mapKey(5, 24)); the game takes it as fire.
        if (key == 5) {
            key = 24;
        }
        // In demo, only keys 24, 25 and 6 pass, key 5 having already become 24.
        if (this.demoMode && key != 24 && key != 25 && key != 6) {
            return false;
        }
        if (this.pendingMessage) {
            return false;
        }
        AppController state = ((GameApp) GameState.display).currentGame;
        // A press of key 7 starts the hold and its release ends it, both resetting holdTime, but
        // only while the controller is locked and not in mode 3. tick opens the entry after 3000
        // ms of holding.
        if (key == 7 && !state.unlocked && state.mode != 3) {
            this.holdTime = 0;
            boolean hold;
            if (!released) {
                hold = true;
            } else {
                hold = false;
            }
            this.holdActive = hold;
        }
        // a six-key sequence entered after the long hold unlocks the extra functions
        if (this.cheatIndex != -1 && !released) {
            // Presses of key 18 during entry do not count toward the six keys. The third one sets
            // showFps, which turns on the frame-rate readout in tick, seeds the history with ten
            // 32767 samples and sets cells 48 to 63 to 3.
            if (key == 18 && !this.showFps) {
                int remaining = this.debugCountdown - 1;
                this.debugCountdown = remaining;
                if (remaining == 0) {
                    this.showFps = true;
                    for (int i = 10; i > 0; i--) {
                        this.frameHistory.push(32767);
                    }
                    for (int i = 16; i > 0; i--) {
                        state.setCell(64 - i, 3);
                    }
                }
            } else {
                // One wrong key clears sequenceOk for the rest of the entry, but all six keys are
                // still taken.
                if (this.keySequence[this.cheatIndex] != key) {
                    this.sequenceOk = false;
                }
                this.cheatIndex++;
                // After six keys the entry closes whatever the result: phase goes to 2 and the
                // cursor is reactivated. A correct entry unlocks the state, and if showFps was
                // set it also toggles highlightMoves.
                if (this.cheatIndex == 6) {
                    this.cheatIndex = -1;
                    if (this.sequenceOk) {
                        if (this.showFps) {
                            boolean highlight;
                            if (!state.highlightMoves) {
                                highlight = true;
                            } else {
                                highlight = false;
                            }
                            state.highlightMoves = highlight;
                        }
                        state.unlocked = true;
                        ((GameApp) GameState.display).playSound(0, true);
                    }
                    this.sequenceOk = false;
                    // Phase 2 and action 18 undo the phase 1 and the cursor switch-off that tick
                    // applied when the entry opened.
                    state.phase = 2;
                    this.handleAction(18, true, -1);
                }
            }
        }
        boolean handled = false;
        super.handleKeyChange(key, released);
        if (released) {
            this.idleTime = 0;
            handled = true;
            // While the controller is locked, only 24, 12 and 14 get past here, and 14 has no
            // case, so it ends as unhandled.
            if (!state.unlocked && key != 24 && key != 12 && key != 14) {
                return false;
            }
            switch (key) {
                case 7:
                    // Key 7 asks for a hint except in phase 1 or in layouts 2 and 3.
                    if (state.phase != 1 && state.layout != 2 && state.layout != 3) {
                        state.requestHint();
                    }
                    break;
                case 8:
                    if (state != null && state.mode != 1) {
                        // Key 8 toggles slow mode except in mode 1. Entering slow mode divides
                        // speed by 7 and leaving it multiplies by 7, so a speed of 70 becomes 10
                        // and then 70 again.
                        GameProgress progress = ((GameApp) GameState.display).progress;
                        int speed;
                        if (progress.slowMode) {
                            speed = progress.speed * 7;
                        } else {
                            speed = progress.speed / 7;
                        }
                        progress.speed = speed;
                        boolean slow;
                        if (!progress.slowMode) {
                            slow = true;
                        } else {
                            slow = false;
                        }
                        progress.slowMode = slow;
                    }
                    break;
                case 10:
                    // Key 10 shows the hint cell when the controller has a hint and hintCell is
                    // not -1.
                    if (state != null && state.hasHint() && state.hintCell != -1) {
                        state.board.showHint(state.hintCell);
                    }
                    break;
                case 12:
                case 24:
                    // skipNext swallows one fire or key 12 release. Otherwise, when the cursor is
                    // ready, its cell is selected and the cursor mode follows the phase that the
                    // selection leaves.
                    if (this.skipNext) {
                        this.skipNext = false;
                        break;
                    }
                    if (this.cursor.ready) {
                        this.cursor.show(true);
                        state.select(this.cursor.row, this.cursor.col);
                        this.cursor.setMode(state.phase);
                    }
                    break;
                case 16:
                    // Key 16 empties the cursor's cell by writing -1; row 2, column 3, for
                    // example, is cell 19.
                    if (this.cursor != null && this.cursor.ready) {
                        state.setCell(this.cursor.row * 8 + this.cursor.col, -1);
                    }
                    break;
                case 17:
                    {
                        boolean highlight;
                        if (!state.highlightMoves) {
                            highlight = true;
                        } else {
                            highlight = false;
                        }
                        state.highlightMoves = highlight;
                        break;
                    }
                case 18:
                    // Key 18 adds 100 times the level to the score, 300 at level 3. In mode 2 it
                    // also adds the same amount to the bar, with twice the level as the third
                    // argument.
                    state.addScore(100 * state.level);
                    if (state.mode == 2) {
                        ((GameApp) GameState.display).progress.addPoints(100 * state.level, true, 2 * state.level);
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }

    /**
     * Handles cursor movement keys. Nothing is consumed in demo mode, while a message is pending,
     * or while the six-key sequence is being entered, so those keys reach handleKeyChange instead.
     */
    public final boolean handleKeyStep(int keyCode) {
        if (this.demoMode) {
            return false;
        }
        if (!this.pendingMessage && this.cheatIndex == -1) {
            boolean consumed = true;
            this.idleTime = 0;
            AppController state = ((GameApp) GameState.display).currentGame;
            int direction = 1;
            // Codes 15, 9, 11 and 13 are folded into 2, 1, 3 and 4 before the switch.
            if (keyCode == 15) {
                keyCode = 2;
            } else if (keyCode == 9) {
                keyCode = 1;
            } else if (keyCode == 11) {
                keyCode = 3;
            } else if (keyCode == 13) {
                keyCode = 4;
            }
            switch (keyCode) {
                case 2:
                case 4:
                    // Codes 1 to 4 become directions 1, -1, 3 and -3: code 2 gives -(2 - 1) = -1
                    // and code 4 gives -3. Both fall through with negative values, so the test
                    // below keeps them. tick reads 1 and -1 as row steps (row - 1, row + 1) and 3
                    // and -3 as column steps (column - 1, column + 1).
                    direction = (keyCode - 1) * -1;
                    this.cursor.show(true);
                case 1:
                case 3:
                    if (direction > 0) {
                        direction = keyCode;
                    }
                    // Layout 0 negates the direction, which reverses every move.
                    if (state.layout == 0) {
                        direction = -direction;
                    }
                    this.cursor.move(state.phase, direction);
                    this.cursor.show(true);
                    break;
                default:
                    consumed = false;
                    break;
            }
            return consumed;
        }
        return false;
    }

    /**
     * While the hint view exists, a push (-117) pauses the game and deactivates the cursor
     * before normal handling.
     */
    public final boolean handlePushed(Widget widget, int event, int value) {
        if (this.hintView != null) {
            ((GameApp) GameState.display).paused = true;
            this.handleAction(19, true, -1);
        }
        return super.handlePushed(widget, event, value);
    }

    /**
     * Plays the demo script, called from tick with the frame's elapsed ms. Each stage runs its
     * case below once and then sets waitingInput, except stages 16 and 22, which repeat until the
     * bar raises an alert, and stage 21, which repeats for its whole duration. A negative
     * stageTime moves to the next stage, loads its duration and tip, and shows or hides the
     * tutorial panel.
     */
    public final void advanceStep(int step) {
        if (this.skipStep) {
            this.skipStep = false;
            return;
        }
        GameApp game = (GameApp) GameState.display;
        AppController state = game.currentGame;
        if (!state.isBusy() && state.phase != 0) {
            // The stage clock is charged before the pause check, so a paused demo still uses up
            // stage time while the bar and stage changes wait.
            this.stageTime -= step;
            if (this.waitingInput && this.stageTime >= 0 || this.demoFinished) {
                return;
            }
            if (((GameApp) GameState.display).paused) {
                return;
            }
            game.progress.update(step);
            if (this.stageTime < 0) {
                // Jumps: mode 1 goes from 13 to 20; mode 2 goes from 18 to 32, from 34 to 19 and
                // from 19 to 21. Every other stage moves to the next row.
                if (this.stageState == 13 && state.mode == 1) {
                    this.stageState = 20;
                } else if (this.stageState == 18 && state.mode == 2) {
                    this.stageState = 32;
                } else if (this.stageState == 19 && state.mode == 2) {
                    this.stageState = 21;
                } else if (this.stageState == 34 && state.mode == 2) {
                    this.stageState = 19;
                } else {
                    this.stageState++;
                }
                // Starting from -1, mode 1 reaches stage 13 on change 14, and stages 20, 21 and 22
                // bring the count to 17, so the change to 23 passes maxStage. Mode 2 reaches 18 on
                // change 19, then 32, 33, 34, 19, 21 and 22 bring it to 25. In both modes the
                // script ends before stage 23 runs.
                this.stageCounter++;
                if (this.stageCounter > this.maxStage) {
                    if (!this.demoFinished) {
                        // On finishing, the command label for key 24 shows text 20 and display
                        // option mode minus 1 is cleared; in mode 2 that is option 1.
                        this.waitingInput = true;
                        ByteString message = new ByteString();
                        message.append(((ByteString) ((GameApp) GameState.display).loadAsset((byte) 11, true).getValue(20)).bytes);
                        this.setCommandLabel(24, message);
                        this.demoFinished = true;
                        game.setOption(state.mode - 1, false);
                    }
                    return;
                }
                // The next stage's duration is loaded, and stageAccum is cleared so the repeating
                // stages start counting from zero.
                this.stageTime = this.stageTable[this.stageState][0];
                this.waitingInput = false;
                this.stageAccum = 0;
                // A tip index of -1 means no tip. Otherwise the tip is shown, centred vertically
                // in its parent, and the counter line is built from text 21, tipNumber, text
                // 22, the tip total and a closing ")".
                if (this.stageTable[this.stageState][1] != -1) {
                    this.tipNumber++;
                    ObjectReader texts = ((GameApp) GameState.display).loadAsset((byte) 11, true);
                    ByteString message = new ByteString();
                    ByteString tip = (ByteString) texts.getValue(this.stageTable[this.stageState][1]);
                    this.infoLabel.setText(tip);
                    this.infoLabel.setPosition(this.infoLabel.posX, (short) ((this.infoLabel.parentNode.height - this.infoLabel.height) / 2));
                    this.waitingInput = true;
                    message.append(((ByteString) texts.getValue(21)).bytes);
                    message.append(new ByteString(this.tipNumber).bytes);
                    message.append(((ByteString) texts.getValue(22)).bytes);
                    ByteString total = new ByteString();
                    int tipCount = 0;
                    // The total is 6 in mode 1 and 9 in mode 2, less 4 outside mode 1 when display
                    // option 1 is off, so mode 2 can show 5.
                    if (state.mode == 1) {
                        tipCount = 6;
                    } else if (state.mode == 2) {
                        tipCount = 9;
                    }
                    if (state.mode != 1 && !game.isOptionOn(1)) {
                        tipCount -= 4;
                    }
                    byte[] digits = new byte[16];
                    // formatInt puts the digits at the end of the 16-byte buffer and returns
                    // where they start, so only that tail is appended.
                    int start = ByteHelper.formatInt(digits, tipCount);
                    total.setBytes(digits, start, 16 - start);
                    message.append(total.bytes);
                    ByteString suffix = new ByteString();
                    suffix.append(ByteHelper.stringToBytes(")").bytes);
                    message.append(suffix.bytes);
                    this.messageBox.setText(message);
                }
                // Every stage change brings the tutorial panel to the front of its parent; it shows
                // while the stage has a tip.
                Widget panel = this.tutorialPanel;
                panel.parentNode.moveToFront(panel);
                panel.setVisible(this.stageTable[this.stageState][1] != -1);
                panel.invalidate();
            }
            // A stage's action runs on every call that gets this far, that is, until waitingInput
            // is set.
            switch (this.stageState) {
                case 3:
                    this.cursor.setActive(true);
                    this.waitingInput = true;
                    return;
                case 4:
                case 5:
                case 6:
                    // Stages 4 to 6 each move the cursor one step in direction 3.
                    this.cursor.move(state.phase, 3);
                    this.waitingInput = true;
                    return;
                case 9:
                case 32:
                    state.select(this.cursor.row, this.cursor.col);
                    this.cursor.setMode(state.phase);
                    this.waitingInput = true;
                    return;
                case 12:
                    // Progress autoUpdate is held off around each scripted call in these stages
                    // and set back to true afterwards.
                    game.progress.autoUpdate = false;
                    this.cursor.move(state.phase, 1);
                    game.progress.autoUpdate = true;
                    this.waitingInput = true;
                    return;
                case 13:
                    if (state.mode == 2) {
                        game.progress.autoUpdate = false;
                        game.progress.addPoints(10, true, 2);
                        game.progress.autoUpdate = true;
                    }
                    this.waitingInput = true;
                    return;
                case 16:
                    // Stage 16 calls progress.update(32767) once per 45 ms gathered; a 100 ms step
                    // makes two calls and leaves 10. Once alertLevel becomes non-zero, the bar
                    // flashes and the stage waits.
                    this.stageAccum += step;
                    game.progress.autoUpdate = false;
                    while (this.stageAccum >= 45) {
                        this.stageAccum -= 45;
                        game.progress.update(32767);
                    }
                    if (game.progress.alertLevel != 0) {
                        game.progress.flash(false, true, false);
                        this.waitingInput = true;
                    }
                    game.progress.autoUpdate = true;
                    return;
                case 21:
                    // Stage 21 adds 20 to the score per 400 ms gathered, and 20 bar points in mode
                    // 2. It never sets waitingInput, so over its 2000 ms it pays out about five
                    // times.
                    this.stageAccum += step;
                    game.progress.autoUpdate = false;
                    while (this.stageAccum >= 400) {
                        this.stageAccum -= 400;
                        state.addScore(20);
                        if (state.mode == 2) {
                            game.progress.addPoints(20, true, 3);
                        }
                    }
                    game.progress.autoUpdate = true;
                    return;
                case 22:
                    this.stageAccum += step;
                    game.progress.autoUpdate = false;
                    // Stage 22 adds 30 to the score per 150 ms gathered, plus 30 bar points in
                    // mode 2, until alertLevel becomes non-zero.
                    while (this.stageAccum >= 150) {
                        this.stageAccum -= 150;
                        state.addScore(30);
                        if (state.mode == 2) {
                            game.progress.addPoints(30, true, 2);
                        }
                    }
                    if (game.progress.alertLevel != 0) {
                        game.progress.flash(true, false, true);
                        this.waitingInput = true;
                    }
                    game.progress.autoUpdate = true;
                    return;
                case 33:
                    game.progress.autoUpdate = false;
                    this.cursor.move(state.phase, -1);
                    game.progress.autoUpdate = true;
                    this.waitingInput = true;
                    return;
                case 34:
                    // Stage 34 clears any alert, puts the bar in displayMode 1 and shows its fill,
                    // cap and back widgets. autoUpdate is left false here unless the mode 2 block
                    // sets it back.
                    if (game.progress.alertLevel != 0) {
                        GameProgress progress = game.progress;
                        progress.alertLevel = 0;
                        progress.autoUpdate = false;
                        progress.displayMode = 1;
                        progress.barFill.setVisible(true);
                        progress.barCap.setVisible(true);
                        progress.barBack.setVisible(true);
                    }
                    if (state.mode == 2) {
                        game.progress.autoUpdate = false;
                        game.progress.addPoints(10, true, 1);
                        game.progress.autoUpdate = true;
                    }
                    this.waitingInput = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Prepares a fresh or saved game before super.buildScene. It sets the entry key codes, creates
     * the board's five animation layers, then either seeds a new game (phase 0) or reads a saved
     * one, and finally resets progress and begins the controller. In demo mode it also relabels
     * the two commands.
     */
    public final void buildScene() {
        GameApp game = (GameApp) GameState.display;
        game.selection = 0;
        ((GameApp) GameState.display).paused = false;
        // The entry compares these codes in order against key presses, after key 5 has been turned
        // into 24.
        this.keySequence[0] = 9;
        this.keySequence[1] = 11;
        this.keySequence[2] = 10;
        this.keySequence[3] = 9;
        this.keySequence[4] = 15;
        this.keySequence[5] = 14;
        this.cursor.setActive(false);
        AppController state = game.currentGame;
        GameProgress progress = ((GameApp) GameState.display).progress;
        Board board = state.board;
        ((GameApp) GameState.display).addObserver(board, true);
        board.position = 0;
        board.stopped = true;
        // The layers are added in the order drop, slide, selection, effect and explode; the
        // selection layer holds the selectIn and selectOut animators.
        board.dropLayer = new TimedScoreTable(64);
        board.add(board.dropLayer);
        board.dropLayer.position = 0;
        board.dropLayer.stopped = true;
        board.slideLayer = new TimedScoreTable(64);
        board.add(board.slideLayer);
        board.slideLayer.position = 0;
        board.slideLayer.stopped = true;
        board.selectionLayer = new ScoreTable();
        board.add(board.selectionLayer);
        board.selectionLayer.add(board.selectIn);
        board.selectionLayer.add(board.selectOut);
        board.selectionLayer.position = 0;
        board.selectionLayer.stopped = true;
        board.effectLayer = new TimedScoreTable(42);
        board.add(board.effectLayer);
        board.effectLayer.position = 0;
        board.effectLayer.stopped = true;
        board.explodeLayer = new TimedScoreTable(130);
        board.add(board.explodeLayer);
        board.explodeLayer.position = 0;
        board.explodeLayer.stopped = true;
        // A new game (phase 0) is seeded with 12345 in demo and with a random value otherwise.
        // Progress is then set up for level 1 and all 64 cells are emptied to -1.
        if (state.phase == 0) {
            short seed;
            if (state.demo) {
                seed = 12345;
            } else {
                seed = GameState.randomShort((short) 0, (short) 32767);
            }
            state.rng.setSeed(seed);
            progress.autoUpdate = false;
            progress.setup(state.mode, 1);
            progress.autoUpdate = true;
            for (int i = 0; i < 64; i++) {
                state.cells[i] = -1;
            }
        }
        // The save is read in a fixed order that must match how it was written: two flag bytes,
        // mode, hintCell, level, phase, both swap cells, 64 cells, four ints, then the bar's
        // alertLevel, bonusCount and three shorts.
        if (state.loadSaved) {
            Reader reader = new Reader(GameState.recordStore((byte) state.mode), (byte) 0);
            boolean levelComplete;
            if (reader.readByte() == 1) {
                levelComplete = true;
            } else {
                levelComplete = false;
            }
            // The first flag becomes gameOver, which decides at event 4 whether the level is
            // completed or the game ends.
            state.gameOver = levelComplete;
            boolean unlocked;
            if (reader.readByte() == 1) {
                unlocked = true;
            } else {
                unlocked = false;
            }
            state.unlocked = unlocked;
            state.mode = reader.readByte();
            state.hintCell = reader.readByte();
            state.level = reader.readByte();
            state.phase = reader.readByte();
            state.swap[0] = reader.readByte();
            state.swap[1] = reader.readByte();
            for (int i = 0; i < 64; i++) {
                state.cells[i] = reader.readByte();
            }
            state.score = reader.readInt();
            state.bestCombo = reader.readInt();
            state.elapsed = reader.readInt();
            state.moveCount = reader.readInt();
            game.progress.setup(state.mode, state.level);
            GameProgress bar = game.progress;
            bar.alertLevel = reader.readByte();
            bar.bonusCount = reader.readByte();
            bar.points = reader.readShort();
            bar.drainFraction = reader.readShort();
            bar.displayMode = reader.readShort();
            if (bar.alertLevel == 1) {
                bar.alerting = true;
            }
            game.progress.autoUpdate = false;
            game.progress.addPoints(0, true, 0);
            game.progress.autoUpdate = true;
            reader.close();
            // A restored board with no moves left is replaced; resumePending is set first when the
            // score is above zero.
            if (!state.hasMoves()) {
                if (state.score > 0) {
                    state.resumePending = true;
                }
                state.newBoard();
            }
        }
        // Reset, begin and super.buildScene run in this order after any restore, so begin works on
        // the loaded state.
        progress.reset();
        state.begin();
        super.buildScene();
        // In demo, the commands for 24 and 25 are relabelled with texts 19 and 16 and given ids 99
        // and 100.
        if (this.demoMode) {
            ObjectReader texts = ((GameApp) GameState.display).loadAsset((byte) 11, true);
            this.setCommandLabel(24, (ByteString) texts.getValue(19));
            this.setCommandLabel(25, (ByteString) texts.getValue(16));
            this.firstCommand.id = 99;
            this.secondCommand.id = 100;
            game.progress.autoUpdate = true;
        }
        // The labels are filled last, from the restored or new level and score.
        this.updateLevelLabel();
        this.showScore(true);
        game.active = true;
    }

    /**
     * Reads demoMode and the mode from the controller, so currentGame must be set before this
     * screen is built. With stageState at -1 and stageTime at 0, the first advanceStep moves
     * straight to stage 0.
     */
    public GameScreen(byte id) {
        super(id);
        this.hintY = -1;
        this.pendingAction = -1;
        this.demoMode = ((GameApp) GameState.display).currentGame.demo;
        this.stageState = -1;
        this.cheatIndex = -1;
        this.debugCountdown = 3;
        this.lowestFps = 32767;
        this.frameHistory = new FrameHistory();
        // each demo stage: duration, then the tip text index (-1 for none)
        this.stageTable[0][0] = 4000;
        this.stageTable[0][1] = 5;
        this.stageTable[1][0] = 2000;
        this.stageTable[1][1] = 6;
        this.stageTable[2][0] = 0;
        this.stageTable[2][1] = -1;
        this.stageTable[3][0] = 2000;
        this.stageTable[3][1] = -1;
        this.stageTable[4][0] = 750;
        this.stageTable[4][1] = -1;
        this.stageTable[5][0] = 750;
        this.stageTable[5][1] = -1;
        this.stageTable[6][0] = 750;
        this.stageTable[6][1] = -1;
        this.stageTable[7][0] = 3000;
        this.stageTable[7][1] = 7;
        this.stageTable[8][0] = 0;
        this.stageTable[8][1] = -1;
        this.stageTable[9][0] = 1500;
        this.stageTable[9][1] = -1;
        this.stageTable[10][0] = 3000;
        this.stageTable[10][1] = 8;
        this.stageTable[11][0] = 0;
        this.stageTable[11][1] = -1;
        this.stageTable[12][0] = 1000;
        this.stageTable[12][1] = -1;
        this.stageTable[13][0] = 2000;
        this.stageTable[13][1] = -1;
        this.stageTable[14][0] = 3500;
        this.stageTable[14][1] = 11;
        this.stageTable[15][0] = 3000;
        this.stageTable[15][1] = 12;
        this.stageTable[16][0] = 4500;
        this.stageTable[16][1] = -1;
        this.stageTable[17][0] = 3000;
        this.stageTable[17][1] = 13;
        this.stageTable[18][0] = 0;
        this.stageTable[18][1] = -1;
        this.stageTable[19][0] = 3000;
        this.stageTable[19][1] = 14;
        this.stageTable[20][0] = 3000;
        this.stageTable[20][1] = 9;
        this.stageTable[21][0] = 2000;
        this.stageTable[21][1] = -1;
        this.stageTable[22][0] = 3000;
        this.stageTable[22][1] = -1;
        this.stageTable[23][0] = 3000;
        this.stageTable[23][1] = 10;
        // Rows 24 to 31 are left at 0, 0: the mode 2 jump goes from 18 to 32, and neither mode
        // reaches stage 23.
        this.stageTable[32][0] = 1500;
        this.stageTable[32][1] = -1;
        this.stageTable[33][0] = 1000;
        this.stageTable[33][1] = -1;
        this.stageTable[34][0] = 1000;
        this.stageTable[34][1] = -1;
        // Any other mode keeps maxStage at 0, so the first stage change already ends the demo.
        switch (((GameApp) GameState.display).currentGame.mode) {
            case 1:
                this.maxStage = 17;
                break;
            case 2:
                this.maxStage = 25;
                break;
            default:
                break;
        }
    }

    /**
     * Runs each frame before super.tick, with elapsed in ms, and only while view exists. In order,
     * it handles the FPS readout, the key-7 hold, and the controller's phase work unless a message
     * is pending or the screen is exiting. Then comes the ticker countdown, and finally either the
     * dialog countdown or, when no dialog is running, the pending message.
     */
    public final void tick(int time, int elapsed) {
        if (this.view != null) {
            if (this.showFps && !this.fpsWarned) {
                int sum = 0;
                ByteString text = new ByteString(ByteHelper.stringToBytes("FPS: "));
                if (elapsed > 0) {
                    // Each sample is 1000 / elapsed, so a 50 ms frame gives 20. The oldest sample
                    // is then dropped by shifting the rest down and decrementing count.
                    this.frameHistory.push(1000 / elapsed);
                    FrameHistory history = this.frameHistory;
                    if (history.count > 0) {
                        if (history.count > 0) {
                            history.count--;
                        }
                        for (int i = 0; i < history.count; i++) {
                            history.values[i] = history.values[i + 1];
                        }
                    }
                }
                for (int i = this.frameHistory.count - 1; i >= 0; i--) {
                    sum += this.frameHistory.values[i];
                }
                // The readout is the integer mean; ten samples summing to 200 give 20.
                int fps = sum / this.frameHistory.count;
                // A mean of 5 or less adds the frame time to lowFpsTime. Beyond 2000 ms, fpsWarned
                // is set, this frame shows FPS TOO LOW in both labels, and the readout then stops.
                if (fps <= 5) {
                    this.lowFpsTime += elapsed;
                    if (this.lowFpsTime > 2000) {
                        this.fpsWarned = true;
                    }
                } else {
                    this.lowFpsTime = 0;
                }
                if (this.fpsWarned) {
                    text.append(ByteHelper.stringToBytes("FPS TOO LOW").bytes);
                    this.commandLabel.setText(new ByteString(text));
                    this.focusLabel.setText(new ByteString(text));
                } else {
                    text.append(new ByteString(fps).bytes);
                    this.focusLabel.setText(new ByteString(text));
                    // The command label changes only when a new lowest mean appears, and it then
                    // shows the current and lowest values side by side.
                    if (fps < this.lowestFps) {
                        text.append(ByteHelper.stringToBytes("LOWEST: ").bytes);
                        this.lowestFps = fps;
                        text.append(new ByteString(fps).bytes);
                        this.commandLabel.setText(new ByteString(text));
                    }
                }
            }
            // After more than 3000 ms of holding key 7, the six-key entry opens at index 0 with
            // sequenceOk true, the phase becomes 1 and the cursor turns off.
            if (this.holdActive) {
                this.holdTime += elapsed;
                if (this.holdTime > 3000) {
                    this.holdActive = false;
                    this.cheatIndex = 0;
                    this.sequenceOk = true;
                    ((GameApp) GameState.display).currentGame.phase = 1;
                    this.handleAction(19, true, -1);
                }
            }
            this.idleTime += elapsed;
            GameApp game = (GameApp) GameState.display;
            AppController state = game.currentGame;
            int mode = state.mode;
            // The board is cleared once the screen starts leaving (enterState), so the game
            // stands still meanwhile.
            if (!this.pendingMessage && !this.exiting) {
                GameProgress progress = game.progress;
                GameScreen screen = (GameScreen) game.current;
                // Phase 6 shows the hint view and ends the game.
                if (state.phase == 6) {
                    screen.setHintVisible(true);
                    state.endGame();
                } else if (state.phase == 1) {
                    // In phase 1, hintTimer moves hintStage from 0 to 2. At 1500 ms the bar
                    // flashes. At 3000 ms action 5 arms pendingAction 4 and, when allowed, plays
                    // sound 29 and shows dialog 35, whose expiry explodes the board. Stage 2 stops
                    // the count.
                    if (state.hintStage != 2) {
                        state.hintTimer += elapsed;
                        if (state.hintTimer >= 1500 && state.hintStage == 0) {
                            progress.flash(false, true, false);
                            state.hintStage = 1;
                        } else if (state.hintTimer >= 3000 && state.hintStage == 1) {
                            screen.handleAction(5, state.active, 4);
                            state.hintTimer = 0;
                            state.hintStage = 2;
                        }
                    }
                    Board board = state.board;
                    // Once the board animation reaches its duration, its pendingEvent is ended and
                    // dispatched. Events 10 and 11 close a swap, 8 and 9 refill, 3 starts play, 6
                    // completes the level, and 2 and 4 come from pendingAction 2 and 4.
                    if (board.position >= board.duration) {
                        int event = state.board.pendingEvent;
                        state.board.endEvent(event);
                        if (event != 11 && event != 10) {
                            if (event == 8) {
                                state.refill(true);
                            } else if (event == 9) {
                                state.board.endEvent(8);
                                state.refill(false);
                            } else if (event == 3) {
                                state.board.endEvent(8);
                                state.board.setPace(1);
                                if (state.score == 0) {
                                    screen.handleAction(0, state.active, -1);
                                }
                                screen.handleAction(18, state.active, -1);
                                state.phase = 2;
                                state.resume();
                                // In mode 2 outside the demo, progress auto-update is left off
                                // from here.
                                if (state.mode == 2 && !state.demo) {
                                    progress.autoUpdate = false;
                                }
                            } else if (event == 6) {
                                state.completeLevel();
                                state.phase = 5;
                            } else if (event == 4 || event == 2) {
                                // Event 2 deals a new board. Event 4 completes the level and
                                // queues the message through action 16 when gameOver is set, and
                                // otherwise ends the game.
                                if (event == 2) {
                                    state.ending = false;
                                    state.newBoard();
                                } else if (state.gameOver) {
                                    state.completeLevel();
                                    screen.handleAction(16, state.active, -1);
                                } else {
                                    state.endGame();
                                }
                            }
                        } else {
                            // After a swap animation, different swap cells are applied and
                            // swapState becomes 1; equal cells, such as both -1, send the game
                            // back to phase 2. Either way, both cells are cleared.
                            if (state.swap[0] != state.swap[1]) {
                                state.applySwap();
                                state.swapState = 1;
                            } else {
                                state.phase = 2;
                            }
                            state.swap[0] = -1;
                            state.swap[1] = -1;
                        }
                    }
                } else if (progress.alertLevel != 0 && state.active && !state.demo) {
                    state.requestHint();
                }
                if (!this.demoMode) {
                    game.progress.update(elapsed);
                    // In phases other than 0 and 1, outside mode 3 and while unpaused, the hint
                    // shows after 15000 ms without action 15. The count restarts even when the
                    // curtain keeps the hint from showing.
                    if (state.phase != 1 && state.phase != 0 && state.mode != 3 && !game.paused) {
                        this.hintTime += elapsed;
                        if (this.hintTime >= 15000) {
                            int hidden;
                            if (this.curtain.state != 1) {
                                hidden = 1;
                            } else {
                                hidden = 0;
                            }
                            if (hidden == 0 && state.hintCell != -1) {
                                state.board.showHint(state.hintCell);
                            }
                            this.hintTime = 0;
                        }
                    }
                } else {
                    this.advanceStep(elapsed);
                }
                int direction = this.cursor.pendingDir;
                // Cursor state 2 with a direction means the player tried to slide the selected gem. A
                // swap is tried only in phase 3, inside the board and onto a non-empty cell.
                if (direction != 0 && this.cursor.state == 2) {
                    int row = this.cursor.row;
                    int column = this.cursor.col;
                    boolean swapped = false;
                    if (state.phase == 3) {
                        // The selected cell is row * 8 + column, and the neighbour follows the
                        // direction. For row 2, column 6 (cell 22), -3 gives 23, -1 gives 30, 1
                        // gives 14 and 3 gives 21.
                        state.swap[0] = row * 8 + column;
                        switch (direction) {
                            case -3:
                                if (column < 7) {
                                    state.swap[1] = state.swap[0] + 1;
                                    if (state.cells[state.swap[1]] == -1) {
                                        swapped = false;
                                        break;
                                    }
                                    swapped = state.trySwap();
                                }
                                break;
                            case -1:
                                if (row < 7) {
                                    state.swap[1] = state.swap[0] + 8;
                                    if (state.cells[state.swap[1]] == -1) {
                                        swapped = false;
                                        break;
                                    }
                                    swapped = state.trySwap();
                                }
                                break;
                            case 1:
                                if (row > 0) {
                                    state.swap[1] = state.swap[0] - 8;
                                    if (state.cells[state.swap[1]] == -1) {
                                        swapped = false;
                                        break;
                                    }
                                    swapped = state.trySwap();
                                }
                                break;
                            case 3:
                                if (column > 0) {
                                    state.swap[1] = state.swap[0] - 1;
                                    if (state.cells[state.swap[1]] == -1) {
                                        swapped = false;
                                        break;
                                    }
                                    swapped = state.trySwap();
                                }
                                break;
                            default:
                                break;
                        }
                        if (!swapped) {
                            state.swap[0] = -1;
                            state.swap[1] = -1;
                        }
                    }
                    Piece piece = this.cursor;
                    int delay;
                    // On success, the cursor follows its gem by one cell and flips backward. The
                    // timeline then restarts at 300 ms plus 200 after a swap, or plus 400 after a
                    // refused move, with a step of -65536.
                    if (swapped) {
                        if (piece.pendingDir == 3) {
                            piece.col--;
                        } else if (piece.pendingDir == -3) {
                            piece.col++;
                        } else if (piece.pendingDir == -1) {
                            piece.row++;
                        } else if (piece.pendingDir == 1) {
                            piece.row--;
                        }
                        delay = 200;
                        boolean flipped;
                        if (!piece.backward) {
                            flipped = true;
                        } else {
                            flipped = false;
                        }
                        piece.backward = flipped;
                    } else {
                        delay = 400;
                    }
                    piece.timeline.setStep(-65536);
                    piece.timeline.position = 300 + delay;
                    piece.timeline.stopped = false;
                    // Clearing pendingDir and setting state 1 means each slide is handled only
                    // once.
                    piece.pendingDir = 0;
                    piece.state = 1;
                }
            }
            // The ticker started by refresh runs until tickerTime, 400 ms from that point, is
            // spent; it is then run to its end and stopped.
            if (!this.ticker.isStopped()) {
                this.tickerTime -= elapsed;
                if (this.tickerTime <= 0) {
                    this.ticker.tick(0, 32767);
                    this.ticker.position = 0;
                    this.ticker.stopped = true;
                }
            }
            if (!this.dialogTimer.isStopped()) {
                // Frames of 400 ms or more count as only 100 ms, so a stall shortens the 2160 ms
                // dialog by just 100. At 50 ms frames the dialog lasts 44 frames.
                if (elapsed < 400) {
                    this.dialogTime -= elapsed;
                } else {
                    this.dialogTime -= 100;
                }
                if (this.dialogTime <= 0) {
                    this.dialogTime = 0;
                    this.dialogTimer.position = 0;
                    this.dialogTimer.stopped = true;
                    this.dialogPanel.setVisible(false);
                    // The action armed with the dialog runs once here, and pendingAction then
                    // returns to -1.
                    switch (this.pendingAction) {
                        case 2:
                            {
                                // Pending action 2 plays sound 22, ends event 9 and shatters, row
                                // by row, every cell that accepts animation 2. The delay grows by
                                // 235 at the start of each row, so row 0 starts by 235 ms and row
                                // 7 by 1880, and the board lasts at least 625 + 1880 = 2505 ms.
                                state.playSound(22, state.active);
                                state.board.reset();
                                state.board.endEvent(9);
                                Board board = state.board;
                                ObjectReader resources = ((GameApp) GameState.display).loadAsset((byte) 15, true);
                                short[] shatterPath = (short[]) resources.getValue(41);
                                short[] shatterFrames = (short[]) resources.getValue(42);
                                board.levelIntro = (Animator) resources.getValue(43);
                                board.levelOutro = (Animator) resources.getValue(44);
                                int delay = 0;
                                for (int i = 0; i < 64; i++) {
                                    if (i % 8 == 0) {
                                        delay += 235;
                                    }
                                    if (board.cells[i].update(2, shatterPath, shatterFrames)) {
                                        Voice cell = board.cells[i];
                                        if (delay < cell.startTime) {
                                            cell.startTime = delay;
                                        }
                                        board.cells[i].attach(board.explodeLayer);
                                    }
                                }
                                int end = 625 + delay;
                                if (end > board.duration) {
                                    board.duration = end;
                                }
                                GameScreen screen = (GameScreen) game.current;
                                // A level panel for the current mode is placed hidden behind the
                                // board background's other children. Intro and outro animators on
                                // the explode layer drive it, and event 2 at the end deals a new
                                // board.
                                board.levelPanel = new AnimatedPanel(game.currentGame.mode);
                                board.levelPanel.setParent(screen.boardBackground);
                                Widget panel = board.levelPanel;
                                panel.parentNode.moveToBack(panel);
                                panel.invalidate();
                                board.levelPanel.setVisible(false);
                                board.levelIntro.attach(board.levelPanel, 1);
                                board.levelOutro.attach(board.levelPanel, 5);
                                board.explodeLayer.insert(board.levelIntro, 0, 32767);
                                board.explodeLayer.insert(board.levelOutro, 0, 32767);
                                board.explodeLayer.stopped = false;
                                board.stopped = false;
                                board.pendingEvent = 2;
                                // Outside mode 3, ten times bonusFor(3, 1) is added to the score.
                                if (state.mode != 3) {
                                    state.addScore(state.bonusFor(3, 1) * 10);
                                }
                                // Phase 1 is set both before and after action 19 turns the cursor
                                // off.
                                state.phase = 1;
                                ((GameScreen) ((GameApp) GameState.display).current).handleAction(19, state.active, -1);
                                state.phase = 1;
                                break;
                            }
                        case 4:
                            {
                                Board board = state.board;
                                board.reset();
                                board.position = 0;
                                board.stopped = true;
                                for (int row = 0; row < 8; row++) {
                                    for (int column = 0; column < 8; column++) {
                                        int index = row * 8 + column;
                                        if (board.cells[index].update(4, board.shatterPath, board.shatterFrames)) {
                                            Voice cell = board.cells[index];
                                            // Each cell picks a random delay up to 400 ms. The
                                            // board lasts at least 2199 ms and ends with event 4,
                                            // which leads to the summary when gameOver is set and
                                            // otherwise ends the game.
                                            short delay = GameState.randomShort((short) 0, (short) 400);
                                            if (delay < cell.startTime) {
                                                cell.startTime = delay;
                                            }
                                            board.cells[index].attach(board.explodeLayer);
                                        }
                                    }
                                }
                                if (2199 > board.duration) {
                                    board.duration = 2199;
                                }
                                board.explodeLayer.stopped = false;
                                board.stopped = false;
                                board.pendingEvent = 4;
                                // The explosion vibrates for 500 ms when vibration is on and
                                // otherwise plays sound 21; the board then waits in phase 1 for
                                // event 4.
                                if (((GameApp) GameState.display).vibrationOn) {
                                    ((GameApp) GameState.display).vibrate(500, state.active);
                                } else {
                                    state.playSound(21, state.active);
                                }
                                state.phase = 1;
                                break;
                            }
                        default:
                            break;
                    }
                    this.pendingAction = -1;
                }
            } else if (this.pendingMessage) {
                switch (mode) {
                    case 1:
                    case 2:
                        {
                            this.handleKey(102);
                            break;
                        }
                    default:
                        break;
                }
                this.pendingMessage = false;
            }
        }
        super.tick(time, elapsed);
    }

    /**
     * Builds the visuals after super.initScene: board cells and score labels, animation paths,
     * tutorial and menu frames, the cursor, the HUD widgets and the dialog, and finally sets their
     * stacking order. A new Board is made only when the controller is active; otherwise the
     * existing board gets its geometry and cells rebuilt.
     */
    public final void initScene() {
        super.initScene();
        GameApp game = (GameApp) GameState.display;
        AppController state = game.currentGame;
        if (state.active) {
            state.board = new Board();
        }
        Board board = state.board;
        ObjectReader sprites = ((GameApp) GameState.display).loadAsset((byte) 16, true);
        // Board geometry: 26-pixel cells, a 10-pixel rise before a drop, and an offset of 58.
        board.cellSize = 26;
        board.dropHeight = 10;
        board.boardOffset = 58;
        board.selected = -1;
        FrameReader frameImage = (FrameReader) sprites.getValue(0);
        FrameReader gemImage = (FrameReader) sprites.getValue(4);
        short[] scorePath = (short[]) sprites.getValue(22);
        for (int i = 0; i < 8; i++) {
            // The eight gem frame arrays come from entries 14 to 21 of asset 16.
            board.gemFrames[i] = (short[]) sprites.getValue(14 + i);
        }
        ObjectReader gameResources = ((GameApp) GameState.display).loadAsset((byte) 15, true);
        Font font = (Font) gameResources.getValue(3);
        int column = 0;
        int row = 0;
        // Cells are made in row-major order, with the column wrapping at 8. Each sprite sits at
        // column * 26 + 2, row * 26 + 4, so cell 9 (row 1, column 1) lands at 28, 30. The frame
        // animator is attached with 7 and the move animator with 1.
        for (int i = 0; i < 64; i++) {
            board.cells[i] = new Voice(column, row);
            Voice cell = board.cells[i];
            int size = board.cellSize;
            Renderer sheet = (Renderer) ((GameApp) GameState.display).loadAsset((byte) 15, true).getValue(7);
            cell.sprite = new Frame();
            Frame sprite = cell.sprite;
            sprite.renderer = sheet;
            sprite.setFrame(sprite.frame);
            cell.sprite.setFrame(0);
            cell.sprite.setParent(gemImage);
            cell.sprite.setPosition((short) (cell.column * size + 2), (short) (cell.row * size + 4));
            cell.frameAnimator = new Animator();
            cell.frameAnimator.attach(cell.sprite, 7);
            cell.moveAnimator = new Animator();
            cell.moveAnimator.attach(cell.sprite, 1);
            if (++column == 8) {
                column = 0;
                row++;
            }
        }
        // Twenty-one floating score labels, each 60 by 33 with alignment 1, are made hidden under
        // the scene view. Each has an animator that follows scorePath with setAbsolute(false).
        for (int i = 0; i < 21; i++) {
            board.scoreLabels[i] = new Animation();
            board.scoreLabels[i].setFont(font);
            board.scoreLabels[i].setSize((short) 60, (short) 33);
            Animation label = board.scoreLabels[i];
            if (label.alignment != 1) {
                label.alignment = 1;
                label.invalidate();
            }
            board.scoreLabels[i].setParent(((GameScene2) ((GameApp) GameState.display).current).view);
            board.scoreLabels[i].setVisible(false);
            board.scoreAnimators[i] = new Animator();
            board.scoreAnimators[i].attach(board.scoreLabels[i], 1);
            board.scoreAnimators[i].keyframes = scorePath;
            board.scoreAnimators[i].setAbsolute(false);
        }
        for (int i = 0; i < 8; i++) {
            // The slide paths are entries 19 to 26 of asset 15.
            board.slidePaths[i] = (short[]) gameResources.getValue(19 + i);
        }
        // falling paths for every drop distance of one to eight cells
        int[] offset = new int[2];
        // Each fall path eases from -fallHeight to 0 over 150 ms per cell, with keyframes at 20,
        // 50, 70 and 80 percent of the time at 9, 7, 5 and 3 tenths of the height. For two cells,
        // 52 pixels over 300 ms gives 0:-52, 60:-46, 150:-36, 210:-26, 240:-15, 300:0, with
        // integer division rounding toward zero.
        for (int step = 1; step <= 8; step++) {
            int fallHeight = step * board.cellSize;
            int dropHeight = fallHeight + board.dropHeight;
            int duration = 150 * step;
            board.fallPaths[step - 1] = GameState.newTable((short) 6, (byte) 2, (byte) 0, (byte) 2);
            offset[0] = 0;
            offset[1] = -fallHeight;
            GameState.setEntry(0, (short) 0, offset, board.fallPaths[step - 1]);
            short time1 = (short) (duration * 20 / 100);
            offset[1] = -fallHeight * 9 / 10;
            GameState.setEntry(1, time1, offset, board.fallPaths[step - 1]);
            short time2 = (short) (duration * 50 / 100);
            offset[1] = -fallHeight * 7 / 10;
            GameState.setEntry(2, time2, offset, board.fallPaths[step - 1]);
            short time3 = (short) (duration * 70 / 100);
            offset[1] = -fallHeight * 5 / 10;
            GameState.setEntry(3, time3, offset, board.fallPaths[step - 1]);
            short time4 = (short) (duration * 80 / 100);
            offset[1] = -fallHeight * 3 / 10;
            GameState.setEntry(4, time4, offset, board.fallPaths[step - 1]);
            offset[1] = 0;
            GameState.setEntry(5, (short) duration, offset, board.fallPaths[step - 1]);
            // Each drop path first rises from -fallHeight to -dropHeight by 200 ms, waits (index +
            // 1) * 68 ms, then eases down like the fall path. For one cell at index 0 this gives
            // 0:-26, 200:-36, 268:-36, 298:-32, 343:-25, 373:-18, 388:-10, 418:0.
            for (int index = 0; index < 8; index++) {
                int wait = (index + 1) * 68;
                board.dropPaths[step - 1][index] = GameState.newTable((short) 8, (byte) 2, (byte) 0, (byte) 2);
                offset[0] = 0;
                offset[1] = -fallHeight;
                GameState.setEntry(0, (short) 0, offset, board.dropPaths[step - 1][index]);
                offset[0] = 0;
                offset[1] = -dropHeight;
                GameState.setEntry(1, (short) 200, offset, board.dropPaths[step - 1][index]);
                offset[0] = 0;
                offset[1] = -dropHeight;
                GameState.setEntry(2, (short) (200 + wait), offset, board.dropPaths[step - 1][index]);
                short begin = (short) (200 + wait);
                short time5 = (short) (begin + duration * 20 / 100);
                offset[1] = -dropHeight * 9 / 10;
                GameState.setEntry(3, time5, offset, board.dropPaths[step - 1][index]);
                short time6 = (short) (begin + duration * 50 / 100);
                offset[1] = -dropHeight * 7 / 10;
                GameState.setEntry(4, time6, offset, board.dropPaths[step - 1][index]);
                short time7 = (short) (begin + duration * 70 / 100);
                offset[1] = -dropHeight * 5 / 10;
                GameState.setEntry(5, time7, offset, board.dropPaths[step - 1][index]);
                short time8 = (short) (begin + duration * 80 / 100);
                offset[1] = -dropHeight * 3 / 10;
                GameState.setEntry(6, time8, offset, board.dropPaths[step - 1][index]);
                offset[0] = 0;
                offset[1] = 0;
                GameState.setEntry(7, (short) (begin + duration), offset, board.dropPaths[step - 1][index]);
            }
        }
        board.hintPath = (short[]) gameResources.getValue(14);
        board.shatterPath = (short[]) gameResources.getValue(39);
        board.shatterFrames = (short[]) gameResources.getValue(40);
        board.glowPath = (short[]) gameResources.getValue(15);
        board.selectIn = (Animator) gameResources.getValue(16);
        board.selectOut = (Animator) gameResources.getValue(17);
        board.frame = (Widget) gameResources.getValue(18);
        board.frame.setParent(frameImage);
        // The cursor uses the controller's cellSize and boardMargin rather than board.cellSize.
        // Its frame is made cellSize - margin + 8 on each side, so 26 and 2 give 32.
        int cellSize = game.currentGame.cellSize;
        int margin = game.currentGame.boardMargin;
        ObjectReader screenResources = game.loadAsset((byte) 15, true);
        ObjectReader texts = game.loadAsset((byte) 11, true);
        // The tutorial panel, 208 by 130, sits at 16, 61, the same point the hint view is moved to
        // below, and starts hidden.
        this.tutorialPanel = (FrameReader) texts.getValue(0);
        this.tutorialPanel.setBounds((short) 16, (short) 61, (short) 208, (short) 130);
        this.tutorialPanel.setParent(this.view);
        FrameReader exitFrame = (FrameReader) texts.getValue(1);
        exitFrame.setBounds((short) 0, (short) 0, (short) 208, (short) 130);
        // The exit and confirm menus wrap text frames 1 and 2; release disposes them.
        this.exitMenu = new Menu(exitFrame, null, 2, false);
        FrameReader confirmFrame = (FrameReader) texts.getValue(2);
        confirmFrame.setBounds((short) 3, (short) 3, (short) 202, (short) 124);
        this.confirmMenu = new Menu(confirmFrame, null, 3);
        // advanceStep writes the demo counter line into messageBox and the tip text into
        // infoLabel.
        this.messageBox = (Animation) texts.getValue(25);
        this.messageBox.setBounds((short) 3, (short) 4, (short) 196, (short) 19);
        ((FrameReader) texts.getValue(4)).setBounds((short) 3, (short) 19, (short) 196, (short) 105);
        this.infoLabel = (Animation) texts.getValue(3);
        this.infoLabel.setBounds((short) 0, (short) 19, (short) 196, (short) 105);
        this.tutorialPanel.setVisible(false);
        this.hintFrame = (FrameReader) this.sceneAsset.getValue(4);
        this.hintView = (FrameReader) this.sceneAsset.getValue(1);
        FrameReader cursorFrame = (FrameReader) screenResources.getValue(0);
        Level cursorFrames = (Level) screenResources.getValue(1);
        this.scoreLabel = (Animation) this.sceneAsset.getValue(5);
        this.boardBackground = (FrameReader) this.sceneAsset.getValue(6);
        short[] cursorBounds = GameState.copyQuad(cursorFrame.getBounds());
        cursorBounds[3] = (short) (cellSize - margin + 8);
        cursorBounds[2] = (short) (cellSize - margin + 8);
        cursorFrame.setBoundsArray(cursorBounds);
        this.hintX = 16;
        this.hintY = 61;
        // The hint view takes hintFrame's height and the 16, 61 position, and the cursor is
        // anchored 2 pixels left of the view's screen position.
        this.hintView.setSize(this.hintView.width, this.hintFrame.height);
        this.hintView.setPosition((short) this.hintX, (short) this.hintY);
        this.hintFrame.setPosition((short) 0, (short) 0);
        this.cursor = new Piece(cursorFrame, cursorFrames, this.hintView.getScreenX() - 2, this.hintView.getScreenY(), cellSize, margin);
        int cell = game.currentGame.cursorCell;
        // A cursorCell stored by enterState puts the cursor back where it was; -1 leaves the default
        // position.
        if (cell != -1) {
            short[] position = GameState.cellPosition(cell);
            Piece piece = this.cursor;
            short cursorRow = position[0];
            short cursorColumn = position[1];
            piece.row = cursorRow;
            piece.col = cursorColumn;
            piece.updatePosition();
        }
        // The cursor frame joins the hint view's parent. The hint view starts hidden until refresh
        // offers it.
        cursorFrame.setParent(this.hintView.parentNode);
        this.setHintVisible(false);
        this.bonusMenu = new Menu((FrameReader) this.sceneAsset.getValue(23), null, 2);
        this.ticker = (ScoreTable) this.sceneAsset.getValue(26);
        this.dialogX = 120;
        this.dialogY = 166;
        this.hudPanel = new Menu((FrameReader) this.sceneAsset.getValue(25), null, 3);
        this.levelLabel = (Animation) this.sceneAsset.getValue(27);
        this.helpMenu = new Menu((FrameReader) this.sceneAsset.getValue(24), null, 3);
        // The ticker is rewound and stopped here; refresh starts it.
        this.ticker.rewind();
        this.ticker.position = 0;
        this.ticker.stopped = true;
        GameProgress progress = game.progress;
        ObjectReader widgets = ((GameApp) GameState.display).loadAsset((byte) 16, true);
        // The bar widgets come from asset 16. The label, glow and frame are shown only in timed
        // mode.
        progress.barFill = (Widget) widgets.getValue(7);
        progress.barFrame = (Widget) widgets.getValue(8);
        progress.barGlow = (Widget) widgets.getValue(11);
        progress.barBack = (Widget) widgets.getValue(13);
        progress.barCap = (Widget) widgets.getValue(12);
        progress.barIcon = (Widget) widgets.getValue(9);
        progress.barLabel = (Widget) widgets.getValue(10);
        progress.barLabel.setVisible(progress.timed);
        progress.barGlow.setVisible(progress.timed);
        progress.barFrame.setVisible(progress.timed);
        this.dialogPanel = (Animation) screenResources.getValue(29);
        this.dialogTimer = (ScoreTable) screenResources.getValue(37);
        Animator blink = (Animator) screenResources.getValue(38);
        blink.setAbsolute(true);
        blink.setAbsolute(false);
        // The dialog panel hangs off the screen's parent. Its timer is registered with the display
        // but held stopped until showDialog runs.
        this.dialogPanel.setParent(this.parentNode);
        game.addObserver(this.dialogTimer, true);
        this.dialogTimer.position = 0;
        this.dialogTimer.stopped = true;
        // Stacking: the cursor's view is placed right after boardBackground. The dialog panel,
        // board background and curtain lowerPane are then each moved to the front in turn, so
        // where they share a parent, lowerPane, moved last, ends frontmost.
        Widget cursorView = this.cursor.parentNode;
        cursorView.parentNode.placeAfter(cursorView, this.boardBackground);
        cursorView.invalidate();
        Widget panel = this.dialogPanel;
        panel.parentNode.moveToFront(panel);
        panel.invalidate();
        Widget background = this.boardBackground;
        background.parentNode.moveToFront(background);
        background.invalidate();
        Widget settingsView = this.curtain.lowerPane;
        settingsView.parentNode.moveToFront(settingsView);
        settingsView.invalidate();
    }
}
