/*
 * Runs the screen for an 8 by 8 puzzle board. It builds the board's cells, animation keyframes,
 * popup and status views, turns key events into cursor turns and board commands, and in demo mode
 * plays a timed script of stages from stageTable instead of taking play input. All shared state
 * lives in the GameState reached through GameState.stage, and the cursor marker is an Enemy whose
 * requested direction update turns into a move. initialize creates the cursor and views that
 * buildLayout, onShow, resetGame and the key handlers use, and teardown releases them before the
 * inherited teardown. triggerAction shows centred message cards; update runs down their countdown
 * and then applies any queued action.
 */
package unnamed;

public final class PuzzleScreen extends AppScreen {

    /**
     * Milliseconds of play counted by update outside phases 0 and 1; at 60000 it starts a wave,
     * but only if no key has gone down for 3000 ms.
     */
    public int idleTime;
    public UpdatableList timerBar;
    public Panel frameSprite;
    /**
     * Milliseconds since the last key went down: update adds each delta, and handleSoftKey (on a
     * press) and canHandleKey set it back to zero.
     */
    public int sinceKeyPress;
    /**
     * Demo script, one row per stage: column 0 is the stage length in ms, column 1 the index of
     * its text in resource 11, or -1 for none. Rows 24 to 31 keep 0 in both columns; the paths
     * traced in tick finish before reaching them.
     */
    public int[][] stageTable = new int[35][2];
    /**
     * Milliseconds that timedMode has been on; above 3000 update arms the six-key sequence.
     */
    public int pressTime;
    public Enemy cursor;
    public Panel iconSprite;
    public Panel lidSprite;
    /**
     * Set once the demo has run past maxStage advances; tick returns straight away from then on.
     */
    public boolean finished;
    /**
     * Top of the board view, -1 until initialize sets 17; resetGame and onShow position the board
     * from it.
     */
    public int baseY;
    public Panel shadowSprite;
    public Slot infoPanel;
    public Container frameView;
    /**
     * Turned on or off by key 1 events in handleSoftKey (on when the event's pressed flag is
     * false) while cheats are off and the mode is not 3; while on, update adds to pressTime.
     */
    public boolean timedMode;
    public Panel bgSprite;
    /**
     * Milliseconds left before the centred card hides; placeCenter sets 2160.
     */
    public int countdown;
    /**
     * Taken from GameState.demo when the screen is built and cleared by resetGame; while set,
     * input is mostly refused and update runs tick instead of normal play.
     */
    public boolean demoMode;
    /**
     * When set, the next key 6 or 22 press only clears it instead of committing a cell.
     */
    public boolean skipNext;
    /**
     * Milliseconds left in the current demo stage; tick moves to the next stage once it goes below
     * zero.
     */
    public int stepTimer;
    /**
     * Accumulator for the repeating effects of demo stages 16, 21 and 22, zeroed at each stage
     * change.
     */
    public int subTimer;
    public Panel ballSprite;
    /**
     * Together with posY, the centre point of the message card, set to 88, 94 by initialize and
     * used by placeCenter.
     */
    public int posX;
    public Panel menuSprite;
    /**
     * Action passed to GameState.applyAction when the card countdown ends; -1 means none.
     */
    public int queuedAction;
    public int posY;
    /**
     * Milliseconds toward the 15 s hint in update; action 15 resets it.
     */
    public int idleCounter;
    public Slot messagePanel;
    /**
     * Number of stage advances the demo may make before it finishes: 17 in mode 1, 25 in mode 2,
     * and 0 in other modes.
     */
    public int maxStage;
    public Panel arrowSprite;
    /**
     * Keys expected, in order, once timedMode has run past 3000 ms; buildLayout fills them.
     */
    public int[] keySequence = new int[6];
    /**
     * Position in keySequence, -1 when no sequence is being entered; while it is not -1,
     * canHandleKey refuses every key.
     */
    public int sequenceIndex;
    /**
     * Left of the board view, -1 until initialize sets 12.
     */
    public int anchorX = -1;
    /**
     * Count of stage advances, compared with maxStage. It starts equal to stage but drifts apart
     * because the jumps in tick move stage without matching this count: in mode 1, stage 20 is
     * reached with a count of 14.
     */
    public int stageCount;
    public Panel headerSprite;
    public Panel nextSprite;
    public Slot titlePanel;
    public Panel badgeSprite;
    public Container statusView;
    /**
     * Stays true only while every key of the sequence matches; handleSoftKey enables cheats if it
     * is still true after the sixth key.
     */
    public boolean pendingStart;
    public Slot textPanel;
    public UpdatableList hintTimer;
    /**
     * Number of message stages shown so far in the demo, printed in the popup label.
     */
    public int levelNumber;
    public Container popupView;
    public Container boardView;
    public Slot cardPanel;
    /**
     * Set by action 16; while set, key input and game time stop, until update finds hintTimer
     * ready and clears it.
     */
    public boolean paused;
    /**
     * Current row of stageTable; -1 before the first advance.
     */
    public int stage;
    /**
     * While true and stepTimer has not yet dropped below zero, tick does nothing at all, so a
     * stage's effect runs only until it sets this flag.
     */
    public boolean holdStage;
    /**
     * Milliseconds to wait before restarting timerBar while it is not ready; redraw sets it to
     * 400.
     */
    public int dropDelay;
    public Panel buttonSprite;

    // resetGame - resets the board and the cursor for a new round
    public final void resetGame() {
        // Puts the board back to the layout initialize gave it and clears the move, error and hint
        // counts. The rest of the reset runs only when the menu status is not 4 and the phase is
        // not 0, the same guard tick uses.
        final GameApp app = (GameApp) GameState.stage;
        final GameState gameState = app.state;
        app.setMarker(gameState.mode - 1, false);
        // The board height goes back to the frame's height and both views return to their
        // initialize positions, undoing the shortened demo layout that onShow sets.
        this.boardView.setSize(this.boardView.width, this.frameView.height);
        this.boardView.setPosition((short) this.anchorX, (short) this.baseY);
        this.frameView.setPosition((short) 0, (short) 0);
        gameState.moveCount = 0;
        gameState.errorCount = 0;
        gameState.hintCount = 0;

        if ((gameState.menu == null || gameState.menu.status != 4) && gameState.phase != 0) {
            gameState.menu.resetAll();
            gameState.menu.onCommand(10);
            this.demoMode = false;
            // Reseeds the dice with a random value from 0 to 32767.
            gameState.dice.value = GameState.range((short) 0, (short) 32767);
            this.popupView.setContainer((Container) null);
            // The bar is reconfigured with notifying cleared and set again afterwards, the same
            // bracket that tick and onShow place around bar changes.
            app.bar.notifying = false;
            app.bar.configure(gameState.mode, 1);
            app.bar.notifying = true;
            gameState.score = 0;
            this.pushScore(true);
            // The cursor is hidden and cannot commit cells until action 18 shows it again.
            this.cursor.container.setVisible(false);
            this.cursor.canMove = false;
            // Each new round starts the cursor at row 4, column 3.
            this.cursor.row = 4;
            this.cursor.column = 3;
            this.cursor.alignSprite();
            gameState.demo = false;
            gameState.pendingDir = -1;
            gameState.resetBoard();
            // Soft key labels go back to their play texts.
            this.resetHud();
        }
    }

    /**
     * Stops timerBar and gives dropDelay 400 ms, so update restarts the bar once that delay runs
     * out while the bar is not ready. The board is shown only if the phase is not 0, as
     * setBoardVisible decides.
     */
    public final void redraw() {
        this.timerBar.active = false;
        this.dropDelay = 400;
        this.iconSprite.container.setVisible(true);
        super.redraw();
        ((GameApp) GameState.stage).state.refreshState();
        this.setBoardVisible(true);
    }

    /**
     * Hides the cursor and the card, stores the cursor cell, drops the board menu and stops music
     * before the inherited phase change. The stored index lets initialize put the cursor back: row
     * 4, column 3 is stored as 4 * 8 + 3 = 35.
     */
    public final void setPhase(int phase) {
        GameState gs = ((GameApp) GameState.stage).state;
        this.triggerAction(19, true, -1);
        this.cardPanel.setVisible(false);
        this.hintTimer.position = 0;
        this.hintTimer.active = true;
        this.popupView.setVisible(false);

        if (!this.demoMode) {
            gs.cursorIndex = this.cursor.row * 8 + this.cursor.column;
        }

        gs.pendingRedraw = true;

        // Phase 8 is stored back as 1 before the change.
        if (gs.phase == 8) {
            gs.phase = 1;
        }

        gs.menu.resetAll();

        if (gs.menu != null) {
            gs.menu.dispose();
        }

        this.iconSprite.container.setVisible(false);
        GameApp app = (GameApp) GameState.stage;
        app.musicPlaying = false;
        app.channel.stop();
        super.setPhase(phase);
    }

    /**
     * Handles key events around the inherited handler. Events whose pressed flag is false only
     * feed the key 1 timing and the unlock sequence, and report false. Presses reset sinceKeyPress
     * and run board commands; without cheats only keys 6, 22 and 17 (remapped to 22) can run a
     * command.
     */
    @SuppressWarnings("AssignmentReplaceableWithOperatorAssign")
    public final boolean handleSoftKey(byte key, boolean pressed) {
        // The select key (17, also the left soft key) is the board's key 22
        if (key == 17) {
            key = 22;
        }
        // In demo mode only keys 22, 21 and 18 get through.
        if (this.demoMode && key != 22 && key != 21 && key != 18) {
            return false;
        }

        if (this.paused) {
            return false;
        }

        GameState gameState = ((GameApp) GameState.stage).state;
        if (key == 1 && !gameState.cheatActive && gameState.mode != 3) {
            this.pressTime = 0;
            this.timedMode = !pressed;
        }

        boolean consumed = false;

        // Each event with pressed false is matched against the next expected key. A wrong key
        // clears pendingStart but the index still advances, so the sequence ends after six such
        // events. At the end the phase becomes 2 and the cursor reappears whether or not the keys
        // matched.
        if (this.sequenceIndex != -1 && !pressed) {
            if (this.keySequence[this.sequenceIndex] != key) {
                this.pendingStart = false;
            }
            ++this.sequenceIndex;

            if (this.sequenceIndex == 6) {
                this.sequenceIndex = -1;
                if (this.pendingStart) {
                    gameState.cheatActive = true;
                    ((GameApp) GameState.stage).playTone(0, true);
                }
                this.pendingStart = false;
                gameState.phase = 2;
                this.triggerAction(18, true, -1);
            }
        }

        super.handleSoftKey(key, pressed);
        // Events with pressed false stop here and report false.
        if (!pressed) {
            return consumed;
        }

        // sinceKeyPress is reset only when a key goes down. update() uses it as the time since the
        // last key press.
        this.sinceKeyPress = 0;
        consumed = true;
        if (!gameState.cheatActive && key != 22 && key != 6 && key != 8) {
            return false;
        }

        switch (key) {
            // Outside mode 1, toggles the bar between its two speeds. Leaving normal speed divides
            // by 7 and coming back multiplies, with integer rounding: a speed of 10 becomes 1 and
            // then 7.
            case 2: {
                if (gameState != null && gameState.mode != 1) {
                    SoundPlayer bar = ((GameApp) GameState.stage).bar;
                    if (bar.fastMode) {
                        bar.speed *= 7;
                    } else {
                        bar.speed /= 7;
                    }
                    bar.fastMode = !bar.fastMode;
                }
                break;
            }
            // Undo is refused in phase 1 and while pendingDir is 2 or 3.
            case 1: {
                if (gameState.phase != 1 &&
                        gameState.pendingDir != 2 && gameState.pendingDir
                        != 3) {
                    gameState.undoMove();
                }
                break;
            }
            case 6:
            case 22: {
                if (this.skipNext) {
                    this.skipNext = false;
                    break;
                }
                // A cell is committed only while the cursor marker is active (canMove set by
                // action 18 or stage 3).
                if (this.cursor.canMove) {
                    gameState.commitCell(this.cursor.row, this.cursor.column);
                    this.cursor.setFrames(gameState.phase);
                }
                break;
            }
            // Shows the pending move as a hint when hints are allowed and a move is pending.
            case 4: {
                if (gameState != null && gameState.canHint() && gameState.pendingMove != -1) {
                    gameState.menu.showHint(gameState.pendingMove);
                }
                break;
            }
            case 11: {
                gameState.showGrid = !gameState.showGrid;
                break;
            }
            case 10: {
                if (this.cursor != null && this.cursor.canMove) {
                    // This uses the same row * 8 + column index that setPhase saves as cursorIndex.
                    int cellIndex = this.cursor.row * 8 + this.cursor.column;
                    // cycles the cell through states 0..6, then back to empty (-1)
                    gameState.cellStates[cellIndex] = (gameState.cellStates[cellIndex] + 1) % 8;
                    // (-1 + 1) % 8 gives 0 for an empty cell, and (6 + 1) % 8 gives 7, which the
                    // next line turns into -1.
                    if (gameState.cellStates[cellIndex] == 7) {
                        gameState.cellStates[cellIndex] = -1;
                    }

                    // The cell's icon shows the new state straight away.
                    gameState.menu.cells[cellIndex].setFrame(gameState.cellStates[cellIndex]);
                    gameState.cellsEdited = 7;
                    gameState.animPhase = 0;
                    gameState.lastCursor = 7;
                    // The second short decoded from the cell index picks the refillCounts entry
                    // that is zeroed.
                    short column = GameState.decodeShorts(GameState.slotBytes(cellIndex))[1];
                    gameState.refillCounts[column] = 0;
                }
                break;
            }
            case 12: {
                // The bonus scales with the level: level 3 adds 300.
                gameState.addScore(100 * gameState.level);
                if (gameState.mode == 2) {
                    ((GameApp) GameState.stage).bar.addPoints(100 * gameState.level, true, 2 * gameState.level);
                }
                break;
            }
            default: {
                consumed = false;
            }
        }

        return consumed;
    }

    /**
     * Turns direction keys into a cursor turn request and reports whether the key was used. It
     * refuses all keys in demo mode, while paused and while the unlock sequence is being entered.
     * update performs the move later, once the cursor's state reaches 2.
     */
    @SuppressWarnings("AssignmentReplaceableWithOperatorAssign")
    public final boolean canHandleKey(byte input) {
        boolean consumed = false;

        if (this.demoMode) {
            return false;
        }
        if (this.paused) {
            return false;
        }

        if (this.sequenceIndex != -1) {
            return false;
        }

        consumed = true;
        this.sinceKeyPress = 0;

        GameState gameState = ((GameApp) GameState.stage).state;
        int direction = 15;

        // number keys map onto the direction keys
        if (input == 9) {
            input = 16;
        } else if (input == 3) {
            input = 15;
        } else if (input == 5) {
            input = 13;
        } else if (input == 7) {
            input = 14;
        }

        switch (input) {
            case 14:
            case 16:
                // Keys 14 and 16 become negative values here: 14 gives -13 and 16 gives -15. They
                // then fall through, and because those values are not above zero they survive the
                // next check. Keys 13 and 15 keep their own value. The cursor reads 13 as one
                // column left, -13 as one column right, 15 as one row up and -15 as one row down.
                direction = (input - 1) * -1;
                // fall through
            case 13:
            case 15:
                // For keys 13 and 15, direction still holds its positive start value 15 here, so
                // it is replaced by the key itself.
                if (direction > 0) {
                    direction = input;
                }

                // With pendingDir 0 every direction is mirrored: a request for 13 becomes -13, one
                // column right instead of left.
                if (gameState.pendingDir == 0) {
                    direction = -direction;
                }

                this.cursor.tryTurn(gameState.phase, direction);
                break;
            default: {
                consumed = false;
            }
        }

        return consumed;
    }

    // shows a message centred on the screen for a while
    private void placeCenter(ByteBuffer buffer) {
        // Fills the card with the text, centres it on posX, posY and starts a 2160 ms countdown.
        // For a card 100 wide and 20 high, left becomes 88 - 50 = 38 and top 94 - 10 = 84.
        this.hintTimer.position = 0;
        this.hintTimer.active = true;
        this.cardPanel.setText(buffer);
        Widget card = this.cardPanel;
        short centerX = (short) this.posX;
        short centerY = (short) this.posY;
        // The card is invalidated at its old bounds and again at its new ones.
        card.invalidate();
        card.left = (short) (centerX - card.width / 2);
        card.top = (short) (centerY - card.height / 2);
        card.onBoundsChanged();
        card.invalidate();
        this.cardPanel.setVisible(true);
        // update runs the countdown only while hintTimer is not ready; when it ends, the card is
        // hidden and queuedAction is applied.
        this.hintTimer.active = false;
        this.countdown = 2160;
    }

    /**
     * Runs a numbered screen action; doAction false skips the visible part of most actions, and an
     * actionType other than -1 is stored in queuedAction to run when a card expires. Actions 0 to
     * 5 play tone 24 + actionId (action 2 plays tone 26) and then show their message like 7 to 9;
     * 6 shows the level; 18 and 19 show or hide the cursor; 21 always hides it; 15 refreshes the
     * score; 16 pauses.
     */
    public final void triggerAction(final int actionId, final boolean doAction,
                                    final int actionType) {
        final GameApp app = (GameApp) GameState.stage;
        final GameState gameState = app.state;

        if (actionType != -1) {
            this.queuedAction = actionType;
        }

        boolean success = false;

        switch (actionId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                // The tone plays only when no close is requested and the demo is off.
                if (!this.closeRequested && !this.demoMode) {
                    success = true;
                }

                if (success) {
                    app.playTone(24 + actionId, doAction);
                }
            }
            // fall through: these actions also show their message
            case 7:
            case 8:
            case 9: {
                if (!this.demoMode && doAction) {
                    ObjectDecoder texts = app.loadResource((byte) 15, true);
                    // The message index is 36 + actionId: 36..41 for actions 0..5 and 43..45 for
                    // actions 7..9. Index 42 is the level template used by action 6.
                    ByteBuffer text = (ByteBuffer) texts.getValue(36 + actionId);
                    // Actions 9 and 7 add tones 16 and 17.
                    if (actionId == 9) {
                        app.playTone(16, doAction);
                    } else if (actionId == 7) {
                        app.playTone(17, doAction);
                    }

                    // The card is shown and the method returns only when the status mode is 1. In any
                    // other mode the message is loaded and then dropped.
                    if (status.mode == 1) {
                        this.placeCenter(text);
                        return;
                    }
                }
                break;
            }
            case 6: {
                // The cursor is hidden first. The level text is shown only in status mode 1
                // outside phase 0, but the level panel is rewritten either way.
                if (doAction) {
                    this.triggerAction(19, doAction, -1);
                    ByteBuffer template = (ByteBuffer) app.loadResource((byte) 15, true).getValue(42);
                    ByteBuffer message = new ByteBuffer(template);
                    int length = GameState.textLength(template.data);
                    // the first '8' in the template marks where the two level digits go
                    int digitPos = -1;
                    for (int i = 0; i < length; ++i) {
                        if (template.data[i] == 56) {
                            digitPos = i;
                            break;
                        }
                    }

                    int currentLevel = gameState.level;
                    // Two ASCII digits cover levels 0..99. For example, level 7 is
                    // written as '0' then '7'.
                    message.data[digitPos] = (byte) (currentLevel / 10 + 48);
                    message.data[digitPos + 1] = (byte) (48 + currentLevel % 10);
                    if (status.mode == 1 && gameState.phase != 0) {
                        this.placeCenter(message);
                    }

                    this.pushLevel();
                    return;
                }
                break;
            }
            case 15: {
                // Restarts the 15 s hint count and rewrites the score when doAction is set.
                this.idleCounter = 0;
                this.pushScore(doAction);
                return;
            }
            case 16: {
                // update clears paused again once hintTimer is ready, sending key 102 first in
                // modes 1 and 2.
                this.paused = true;
                break;
            }
            case 18:
            case 19: {
                if (doAction) {
                    // Action 18 shows the marker and lets the select key commit cells; 19 hides it
                    // and blocks commits.
                    boolean show = actionId == 18;
                    this.cursor.container.setVisible(show);
                    this.cursor.canMove = show;
                    this.cursor.alignSprite();
                    return;
                }
                break;
            }
            case 21: {
                // Unlike 19, this hides the cursor even when doAction is false.
                this.cursor.container.setVisible(false);
                this.cursor.canMove = false;
                this.cursor.alignSprite();
                this.cursor.canMove = false;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Hiding is always allowed, but showing happens only outside phase 0: in phase 0 a call with
     * true leaves the board as it is. Nothing happens before initialize sets boardView.
     */
    public final void setBoardVisible(boolean vis) {
        if (this.boardView != null &&
                (((GameApp) GameState.stage).state.phase != 0 || !vis)) {
            this.boardView.setVisible(vis);
        }
    }

    // buildLayout - constructs the panel widget hierarchy for this screen
    public final void buildLayout() {
        // Needs the cursor that initialize creates. It resets the frame count and the game state
        // before the inherited layout, labels the soft keys for the demo when in demo mode, then
        // writes the level and score panels and marks the app ready.
        GameApp app = (GameApp) GameState.stage;
        app.frameCount = 0;

        // key sequence that unlocks cheat mode after key 1 has been held
        keySequence[0] = 3;
        keySequence[1] = 5;
        keySequence[2] = 4;
        keySequence[3] = 3;
        keySequence[4] = 9;
        keySequence[5] = 8;

        // The cursor starts hidden and unable to commit; action 18 or demo stage 3 enables it.
        cursor.container.setVisible(false);
        cursor.canMove = false;

        app.state.reset();
        super.buildLayout();

        if (demoMode) {
            ObjectDecoder text = ((GameApp) GameState.stage).loadResource((byte) 11, true);
            routeText((byte) 0x15, (ByteBuffer) text.getValue(19));
            routeText((byte) 0x16, (ByteBuffer) text.getValue(16));
            // In demo mode the soft keys carry keys 99 and 100 with texts 19 and 16 from resource
            // 11.
            this.primaryItem.key = 99;
            this.secondaryItem.key = 100;
            app.bar.notifying = true;
        }

        this.pushLevel();
        this.pushScore(true);
        app.ready = true;
    }

    /**
     * Registers this screen as the app's current screen first; initialize later attaches the entry
     * labels to currentScreen.level, which is this screen's. Fields read later start at -1: no
     * stage yet, no queued action, no sequence in progress and no board position.
     */
    public PuzzleScreen(byte id) {
        super(id);
        ((GameApp) GameState.stage).currentScreen = this;
        baseY = -1;
        queuedAction = -1;
        demoMode = ((GameApp) GameState.stage).state.demo;
        stage = -1;
        sequenceIndex = -1;
        // demo script: duration of each stage and the message shown with it, -1 for none
        stageTable[0][0] = 3000;
        stageTable[0][1] = 5;
        stageTable[1][0] = 2000;
        stageTable[1][1] = 6;
        stageTable[2][0] = 0;
        stageTable[2][1] = -1;
        stageTable[3][0] = 2000;
        stageTable[3][1] = -1;
        stageTable[4][0] = 750;
        stageTable[4][1] = -1;
        stageTable[5][0] = 750;
        stageTable[5][1] = -1;
        stageTable[6][0] = 750;
        stageTable[6][1] = -1;
        stageTable[7][0] = 3000;
        stageTable[7][1] = 7;
        stageTable[8][0] = 0;
        stageTable[8][1] = -1;
        stageTable[9][0] = 1500;
        stageTable[9][1] = -1;
        stageTable[10][0] = 3000;
        stageTable[10][1] = 8;
        stageTable[11][0] = 0;
        stageTable[11][1] = -1;
        stageTable[12][0] = 1000;
        stageTable[12][1] = -1;
        stageTable[13][0] = 2000;
        stageTable[13][1] = -1;
        stageTable[14][0] = 3500;
        stageTable[14][1] = 11;
        stageTable[15][0] = 3000;
        stageTable[15][1] = 12;
        stageTable[16][0] = 4500;
        stageTable[16][1] = -1;
        stageTable[17][0] = 3000;
        stageTable[17][1] = 13;
        stageTable[18][0] = 0;
        stageTable[18][1] = -1;
        stageTable[19][0] = 3000;
        stageTable[19][1] = 14;
        stageTable[20][0] = 3000;
        stageTable[20][1] = 9;
        stageTable[21][0] = 2000;
        stageTable[21][1] = -1;
        stageTable[22][0] = 3000;
        stageTable[22][1] = -1;
        stageTable[23][0] = 3000;
        stageTable[23][1] = 10;
        // Rows 32 to 34 are reached only by the mode 2 detour in tick: 18 goes to 32, then 33 and
        // 34, and 34 jumps back to 19.
        stageTable[32][0] = 1500;
        stageTable[32][1] = -1;
        stageTable[33][0] = 1000;
        stageTable[33][1] = -1;
        stageTable[34][0] = 1000;
        stageTable[34][1] = -1;

        // Modes other than 1 and 2 leave maxStage at 0, so a script started from stage -1 finishes
        // on its second advance.
        switch (((GameApp) GameState.stage).state.mode) {
            case 1: {
                maxStage = 17;
                return;
            }
            case 2: {
                maxStage = 25;
                break;
            }
            default:
                break;
        }
    }

    // pushes current score to the title panel
    private void pushScore(final boolean refresh) {
        // Writes the panel only when refresh is set; with false nothing changes.
        final ByteBuffer score = new ByteBuffer();
        final GameApp app = (GameApp) GameState.stage;
        final GameState gameState = app.state;

        if (refresh) {
            score.append(new ByteBuffer(gameState.score));
            this.titlePanel.setText(score);
        }
    }

    /**
     * Writes the current level number into the level panel.
     */
    private void pushLevel() {
        final GameApp app = (GameApp) GameState.stage;
        final ByteBuffer levelText = new ByteBuffer();
        levelText.append(new ByteBuffer(app.state.level));
        this.textPanel.setText(levelText);
    }

    // initialize - loads resources and constructs all game views
    public final void initialize() {
        // Builds the board after the inherited initialize: 64 cell icons with their tracks, 21
        // hidden entry labels, drop keyframes for every distance, the popup, the cursor marker,
        // timers and bar icons, and finally restacks the layers. The menu is created only on a
        // fresh start, so a kept menu is reused and its arrays refilled.
        super.initialize();
        GameApp app = (GameApp) GameState.stage;
        GameState gs = app.state;
        if (gs.freshStart) {
            gs.menu = new GameMenu();
        }
        GameMenu menu = gs.menu;
        ObjectDecoder resources = ((GameApp) GameState.stage).loadResource((byte) 16, true);
        // cellWidth 19 is the cell pitch in pixels used for the positions and drop distances
        // below.
        menu.cellWidth = 19;
        menu.hopHeight = 8;
        menu.entryOffsetY = 16;
        menu.entryOffsetX = 3;
        Container rendererLayer = (Container) resources.getValue(0);
        Container cellLayer = (Container) resources.getValue(4);
        short[] labelFrames = (short[]) resources.getValue(20);

        // Eight row snapshots come from resource 16 entries 12 to 19.
        for (int index = 0; index < 8; ++index) {
            menu.rowSnapshot[index] = (short[]) resources.getValue(12 + index);
        }

        ObjectDecoder boardBundle = ((GameApp) GameState.stage).loadResource((byte) 15, true);
        GlyphRun font = (GlyphRun) boardBundle.getValue(3);
        int column = 0;
        int row = 0;
        short[] highlightFrames = (short[]) boardBundle.getValue(30);

        // Cells are filled row by row: column counts 0 to 7 and then wraps into the next row, so
        // index 9 is row 1, column 1 and sits at (21, 22). The hint icon for a cell uses the same
        // x but row * 19 + 2, one pixel higher.
        for (int index = 0; index < 64; ++index) {
            menu.cells[index] = new MoveController(column, row);
            MoveController cell = menu.cells[index];
            int step = menu.cellWidth;
            AnimationFrames frames = (AnimationFrames) ((GameApp) GameState.stage)
                    .loadResource((byte) 15, true).getValue(10);
            cell.owner = new Icon();
            cell.owner.source = frames;
            cell.owner.setFrame(cell.owner.frame);
            cell.owner.setFrame(0);
            cell.owner.setContainer(cellLayer);
            cell.owner.setPosition((short) (cell.column * step + 2), (short) (cell.row * step + 3));
            cell.frameTrack = new Track();
            cell.frameTrack.bind(cell.owner, 7);
            cell.moveTrack = new Track();
            cell.moveTrack.bind(cell.owner, 1);
            menu.hintIcons[index] = new Icon();
            menu.hintIcons[index].setContainer(cellLayer);
            menu.hintIcons[index].setVisible(false);
            menu.hintIcons[index].setPosition((short) (column * menu.cellWidth + 2),
                    (short) (row * menu.cellWidth + 2));
            menu.hintTracks[index] = new Track();
            menu.hintTracks[index].keyframes = highlightFrames;
            menu.hintTracks[index].bind(menu.hintIcons[index], 7);

            if (++column == 8) {
                column = 0;
                ++row;
            }
        }

        int revealRow;
        // 21 entry labels, 37 by 21 with alignment 1, hidden and moved by disabled tracks until
        // the menu uses them.
        for (revealRow = 0; revealRow < 21; ++revealRow) {
            menu.entryLabels[revealRow] = new Slot();
            menu.entryLabels[revealRow].setFont(font);
            menu.entryLabels[revealRow].setSize((short) 37, (short) 21);
            Slot button = menu.entryLabels[revealRow];
            if (button.alignment != 1) {
                button.alignment = 1;
                button.invalidate();
            }

            menu.entryLabels[revealRow].setContainer(((GameApp) GameState.stage).currentScreen.level);
            menu.entryLabels[revealRow].setVisible(false);
            menu.entryTracks[revealRow] = new Track();
            menu.entryTracks[revealRow].bind(menu.entryLabels[revealRow], 1);
            menu.entryTracks[revealRow].keyframes = labelFrames;
            menu.entryTracks[revealRow].setEnabled(false);
        }

        // Eight slide frame arrays come from resource 15 entries 22 to 29.
        for (revealRow = 0; revealRow < 8; ++revealRow) {
            menu.slideFrames[revealRow] = (short[]) boardBundle.getValue(22 + revealRow);
        }

        int[] point = new int[2];

        int duration;
        short keyTime;
        int distance;
        int offsetY;
        // For each fall of revealRow cells, dropFrames holds six keyframes that start revealRow *
        // 19 above and ease to 0 over 150 ms per cell, at 0, 20, 50, 70, 80 and 100 percent of the
        // time. For two cells: times 0, 60, 150, 210, 240, 300 and heights -38, -34, -26, -19,
        // -11, 0, with division rounding toward zero.
        for (revealRow = 1; revealRow <= 8; ++revealRow) {
            distance = revealRow * menu.cellWidth;
            offsetY = distance + menu.hopHeight;

            duration = 150 * revealRow;
            menu.dropFrames[revealRow - 1] = GameState.createKeyframes((short) 6, (byte) 2, (byte) 0, (byte) 2);
            point[0] = 0;
            point[1] = -distance;
            GameState.addKeyframe(0, (short) 0, point, menu.dropFrames[revealRow - 1]);
            keyTime = (short) (duration * 20 / 100);
            point[1] = -distance * 9 / 10;
            GameState.addKeyframe(1, keyTime, point, menu.dropFrames[revealRow - 1]);
            keyTime = (short) (duration * 50 / 100);
            point[1] = -distance * 7 / 10;
            GameState.addKeyframe(2, keyTime, point, menu.dropFrames[revealRow - 1]);
            keyTime = (short) (duration * 70 / 100);
            point[1] = -distance * 5 / 10;
            GameState.addKeyframe(3, keyTime, point, menu.dropFrames[revealRow - 1]);
            keyTime = (short) (duration * 80 / 100);
            point[1] = -distance * 3 / 10;
            GameState.addKeyframe(4, keyTime, point, menu.dropFrames[revealRow - 1]);
            point[1] = 0;
            GameState.addKeyframe(5, (short) duration, point, menu.dropFrames[revealRow - 1]);

            // delayedDropFrames adds a hop and a per-column wait: the cell rises hopHeight higher
            // by 200 ms, waits until 200 + 68 * (col + 1), then eases down from the higher point
            // as above. For one cell in column 0: times 0, 200, 268, 298, 343, 373, 388, 418 and
            // heights -19, -27, -27, -24, -18, -13, -8, 0.
            for (int col = 0; col < 8; ++col) {
                int colOffset = (col + 1) * 68;
                menu.delayedDropFrames[revealRow - 1][col] = GameState.createKeyframes((short) 8, (byte) 2, (byte) 0, (byte) 2);
                point[0] = 0;
                point[1] = -distance;
                GameState.addKeyframe(0, (short) 0, point, menu.delayedDropFrames[revealRow - 1][col]);
                point[0] = 0;
                point[1] = -offsetY;
                GameState.addKeyframe(1, (short) 200, point, menu.delayedDropFrames[revealRow - 1][col]);
                point[0] = 0;
                point[1] = -offsetY;
                GameState.addKeyframe(2, (short) (200 + colOffset), point, menu.delayedDropFrames[revealRow - 1][col]);
                keyTime = (short) (200 + colOffset);
                int time = keyTime + duration * 20 / 100;
                point[1] = -offsetY * 9 / 10;
                GameState.addKeyframe(3, (short) (time), point, menu.delayedDropFrames[revealRow - 1][col]);
                time = keyTime + duration * 50 / 100;
                point[1] = -offsetY * 7 / 10;
                GameState.addKeyframe(4, (short) (time), point, menu.delayedDropFrames[revealRow - 1][col]);
                time = keyTime + duration * 70 / 100;
                point[1] = -offsetY * 5 / 10;
                GameState.addKeyframe(5, (short) (time), point, menu.delayedDropFrames[revealRow - 1][col]);
                time = keyTime + duration * 80 / 100;
                point[1] = -offsetY * 3 / 10;
                GameState.addKeyframe(6, (short) (time), point, menu.delayedDropFrames[revealRow - 1][col]);
                point[0] = 0;
                point[1] = 0;
                GameState.addKeyframe(7, (short) (keyTime + duration), point, menu.delayedDropFrames[revealRow - 1][col]);
            }
        }

        menu.waveFrames = (short[]) boardBundle.getValue(17);
        menu.selectionBuffer = (short[]) boardBundle.getValue(32);
        boardBundle.getValue(33);
        menu.scratch = (short[]) boardBundle.getValue(49);
        menu.pathBuffer = (short[]) boardBundle.getValue(50);
        menu.moveFrames = (short[]) boardBundle.getValue(18);
        menu.selector = (Track) boardBundle.getValue(19);
        menu.cursor = (Track) boardBundle.getValue(20);
        menu.renderer = (Painter) boardBundle.getValue(21);
        menu.renderer.setContainer(rendererLayer);

        int cellSize = app.state.cellSize;
        int inset = app.state.markerInset;
        ObjectDecoder viewBundle = app.loadResource((byte) 15, true);
        AnimationFrames outerFrames = (AnimationFrames) viewBundle.getValue(4);
        AnimationFrames innerFrames = (AnimationFrames) viewBundle.getValue(5);
        ObjectDecoder popupBundle = app.loadResource((byte) 11, true);
        this.popupView = (Container) popupBundle.getValue(0);
        // The popup covers the same area as the board, from 12, 17, with a 152 by 95 frame and an
        // inner panel inset by 3 pixels.
        this.popupView.setBounds((short) 12, (short) 17, (short) 152, (short) 95);
        this.popupView.setContainer(level);
        Container popupFrame = (Container) popupBundle.getValue(1);
        popupFrame.setBounds((short) 0, (short) 0, (short) 152, (short) 95);
        this.nextSprite = new Panel(popupFrame, outerFrames, false);
        Container popupInner = (Container) popupBundle.getValue(2);
        popupInner.setBounds((short) 3, (short) 3, (short) 146, (short) 89);
        this.menuSprite = new Panel(popupInner, innerFrames);
        this.messagePanel = (Slot) popupBundle.getValue(23);
        this.messagePanel.setBounds((short) 3, (short) 4, (short) 140, (short) 15);
        ((Container) popupBundle.getValue(4)).setBounds((short) 3, (short) 15, (short) 140, (short) 74);
        this.infoPanel = (Slot) popupBundle.getValue(3);
        this.infoPanel.setBounds((short) 0, (short) 15, (short) 140, (short) 74);
        this.popupView.setVisible(false);
        this.frameView = (Container) this.panel.getValue(4);
        this.boardView = (Container) this.panel.getValue(1);
        // The board starts hidden; only a later call with true outside phase 0 shows it.
        setBoardVisible(false);
        Container markerView = (Container) viewBundle.getValue(0);
        AnimationFrames markerFrames = (AnimationFrames) viewBundle.getValue(1);
        this.titlePanel = (Slot) this.panel.getValue(5);
        this.statusView = (Container) this.panel.getValue(6);
        short[] markerBounds = GameState.cloneBounds(markerView.getBounds());
        // Both size entries become cellSize - inset + 6, which is 22 with 19 and 3.
        markerBounds[3] = (short) (cellSize - inset + 6);
        markerBounds[2] = (short) (cellSize - inset + 6);
        markerView.setBounds(markerBounds);
        // The board is placed at 12, 17 with the frame's height, the same placement resetGame
        // restores.
        this.anchorX = 12;
        this.baseY = 17;
        this.boardView.setSize(this.boardView.width, this.frameView.height);
        this.boardView.setPosition((short) this.anchorX, (short) this.baseY);
        this.frameView.setPosition((short) 0, (short) 0);
        // The cursor's origin is one pixel left of the board's left edge.
        this.cursor = new Enemy(markerView, markerFrames, this.boardView.left - 1,
                this.boardView.top, cellSize, inset);
        // A cursor cell stored by setPhase is decoded back into row and column.
        int cursorIndex = app.state.cursorIndex;
        if (cursorIndex != -1) {
            short[] coord = GameState.decodeShorts(GameState.slotBytes(cursorIndex));
            this.cursor.row = coord[0];
            this.cursor.column = coord[1];
            this.cursor.alignSprite();
        }
        markerView.setContainer(this.boardView.container);
        this.iconSprite = new Panel((Container) this.panel.getValue(21), outerFrames);
        this.timerBar = (UpdatableList) this.panel.getValue(24);
        // Cards from placeCenter are centred on 88, 94.
        this.posX = 88;
        this.posY = 94;
        this.headerSprite = new Panel((Container) this.panel.getValue(23), innerFrames);
        this.textPanel = (Slot) this.panel.getValue(25);
        this.shadowSprite = new Panel((Container) this.panel.getValue(22), innerFrames);
        // timerBar starts reset, at position 0 and active.
        this.timerBar.reset();
        this.timerBar.position = 0;
        this.timerBar.active = true;
        SoundPlayer bar = app.bar;
        ObjectDecoder barBundle =
                ((GameApp) GameState.stage).loadResource((byte) 16, true);
        bar.fillIcon = (Widget) barBundle.getValue(7);
        bar.speedIcon = (Widget) barBundle.getValue(8);
        bar.rateIcon = (Widget) barBundle.getValue(9);
        bar.backIcon = (Widget) barBundle.getValue(11);
        bar.capIcon = (Widget) barBundle.getValue(10);
        // The rate and speed icons follow the bar's speedVisible flag.
        bar.rateIcon.setVisible(bar.speedVisible);
        bar.speedIcon.setVisible(bar.speedVisible);
        this.cardPanel = (Slot) viewBundle.getValue(35);
        this.hintTimer = (UpdatableList) viewBundle.getValue(47);
        Track blink = (Track) viewBundle.getValue(48);
        blink.setEnabled(true);
        blink.setEnabled(false);

        // The card is parented to the screen's own container, and hintTimer is attached to the
        // app, where teardown detaches it.
        this.cardPanel.setContainer(this.container);
        app.attach(this.hintTimer, true);
        this.hintTimer.position = 0;
        this.hintTimer.active = true;
        app.musicPlaying = false;
        app.channel.stop();

        // restack the layers: cursor marker below the status view, the rest on top
        Widget cursorWidget = this.cursor.container;
        cursorWidget.container.insertBefore(cursorWidget, this.statusView);
        cursorWidget.invalidate();
        Widget widget = this.cardPanel;
        widget.container.bringToFront(widget);
        widget.invalidate();
        widget = this.statusView;
        widget.container.bringToFront(widget);
        widget.invalidate();
        // The status view's primary view is brought to the front last, so it ends up above the
        // card and the status view.
        widget = status.primaryView;
        widget.container.bringToFront(widget);
        widget.invalidate();
    }

    // tick - advances the demo script
    @SuppressWarnings("AssignmentReplaceableWithOperatorAssign")
    private void tick(final int dt) {
        // Runs one slice of the demo script. It does nothing while the menu status is 4 or the
        // phase is 0, after the script has finished, or while holdStage is set and the stage time
        // has not run out. Otherwise it advances the bar, moves to the next stage once stepTimer
        // drops below zero, and then applies the current stage's effect; most effects set
        // holdStage so they run once.
        final GameApp app = (GameApp) GameState.stage;
        final GameState gameState = app.state;

        if ((gameState.menu == null || gameState.menu.status != 4) && gameState.phase != 0) {
            this.stepTimer = this.stepTimer - dt;
            if (this.holdStage && this.stepTimer >= 0 || this.finished) {
                return;
            }

            app.bar.advance(dt);
            // Besides the plain next stage, four jumps shape the paths. Mode 1 runs 0 to 13 and
            // then 20 to 23, finishing after 17 advances. Mode 2 runs 0 to 18, then 32, 33, 34,
            // 19, then 21 to 23, finishing on the advance after 23; stage 20 is skipped.
            if (this.stepTimer < 0) {
                if (this.stage == 13 && gameState.mode == 1) {
                    this.stage = 20;
                } else if (this.stage == 18 && gameState.mode == 2) {
                    this.stage = 32;
                } else if (this.stage == 19 && gameState.mode == 2) {
                    this.stage = 21;
                } else if (this.stage == 34 && gameState.mode == 2) {
                    this.stage = 19;
                } else {
                    ++this.stage;
                }

                ++this.stageCount;
                // Once stageCount passes maxStage the demo stops: holdStage is set, soft key 21
                // gets text 20, and the mode's marker is cleared.
                if (this.stageCount > this.maxStage) {
                    if (!this.finished) {
                        this.holdStage = true;
                        routeText((byte) 21, (ByteBuffer) ((GameApp) GameState.stage)
                                .loadResource((byte) 11, true).getValue(20));
                        this.finished = true;
                        app.setMarker(gameState.mode - 1, false);
                    }
                    return;
                }

                // The new stage's length comes from the table; a stage of length 0 is left again
                // on the next tick with a positive dt.
                this.stepTimer = this.stageTable[this.stage][0];
                this.holdStage = false;
                this.subTimer = 0;
                // Stages with a message fill the info panel and set the popup label from texts 21
                // and 22 around levelNumber, followed by maxNum and ')'. The info text is centred
                // vertically: in a container 74 high, a text 20 high gets top 27.
                if (this.stageTable[this.stage][1] != -1) {
                    ++this.levelNumber;

                    ObjectDecoder text = ((GameApp) GameState.stage).loadResource((byte) 11, true);

                    ByteBuffer label = new ByteBuffer();
                    ByteBuffer message = (ByteBuffer) text.getValue(this.stageTable[this.stage][1]);
                    Slot info = this.infoPanel;
                    info.setText(message);
                    info.setPosition(info.left, (short) ((info.container.height - info.height) / 2));

                    this.holdStage = true;
                    label.append((ByteBuffer) text.getValue(21));
                    label.append(new ByteBuffer(this.levelNumber));
                    label.append((ByteBuffer) text.getValue(22));
                    ByteBuffer maxVal = new ByteBuffer();
                    int maxNum = 0;
                    if (gameState.mode == 1) {
                        maxNum = 6;
                    } else if (gameState.mode == 2) {
                        maxNum = 9;
                    }

                    // maxNum is the number of stages that carry a message on the path being
                    // played. Mode 1 has 6 and mode 2 has 9. The shortened run that onShow
                    // starts at stage 13 passes only 14, 15, 17, 19 and 23, so it has 9 - 4 = 5.
                    if (gameState.mode != 1 && !app.hasFlag(1)) {
                        maxNum -= 4;
                    }

                    // Only the bytes of buf from the index packDigits returns up to the end of the
                    // 16 byte buffer are appended.
                    byte[] buf = new byte[16];
                    int start = GameState.packDigits(buf, maxNum);
                    maxVal.append(buf, start, 16 - start);
                    label.append(maxVal);
                    ByteBuffer bracket = new ByteBuffer();
                    bracket.append(GameState.encode(")"));
                    label.append(bracket);
                    this.messagePanel.setText(label);
                }
            }

            switch (this.stage) {
                // In mode 2 the bar gets 10 points; the stage then holds for its 2000 ms.
                case 13: {
                    if (gameState.mode == 2) {
                        app.bar.notifying = false;
                        app.bar.addPoints(10, true, 2);
                        app.bar.notifying = true;
                    }
                    this.holdStage = true;
                    return;
                }
                // Adds 30 score every 150 ms, plus 30 bar points in mode 2. Over 3000 ms that is
                // 20 steps, 600 points, unless the bar's state turns nonzero first, which sets the
                // bar parts and holds.
                case 22: {
                    this.subTimer += dt;
                    app.bar.notifying = false;
                    while (this.subTimer >= 150) {
                        this.subTimer -= 150;
                        gameState.addScore(30);
                        if (gameState.mode == 2) {
                            app.bar.addPoints(30, true, 2);
                        }
                    }
                    if (app.bar.barState != 0) {
                        app.bar.setParts(true, false, true);
                        this.holdStage = true;
                    }
                    app.bar.notifying = true;
                    return;
                }
                case 16: {
                    // This stage advances the bar by 32767 every 45, about 100 times over its
                    // 4500. It holds once a bonus is pending.
                    this.subTimer += dt;
                    app.bar.notifying = false;
                    while (this.subTimer >= 45) {
                        this.subTimer -= 45;
                        app.bar.advance(32767);
                    }
                    if (app.bar.barState != 0) {
                        app.bar.setParts(false, true, false);
                        this.holdStage = true;
                    }
                    app.bar.notifying = true;
                    return;
                }
                // This stage never sets holdStage, so it runs for its whole 2000 ms: about 5 steps
                // of 20 score, plus bar points in mode 2.
                case 21: {
                    this.subTimer += dt;
                    app.bar.notifying = false;
                    while (this.subTimer >= 400) {
                        this.subTimer -= 400;
                        gameState.addScore(20);
                        if (gameState.mode == 2) {
                            app.bar.addPoints(20, true, 3);
                        }
                    }
                    app.bar.notifying = true;
                    return;
                }
                // A nonzero bar state is cleared back to level 1 with the fill, cap and back icons
                // shown before mode 2 adds 10 points.
                case 34: {
                    if (app.bar.barState != 0) {
                        SoundPlayer bar = app.bar;
                        bar.barState = 0;
                        bar.notifying = false;
                        bar.level = 1;
                        bar.fillIcon.setVisible(true);
                        bar.capIcon.setVisible(true);
                        bar.backIcon.setVisible(true);
                    }
                    if (gameState.mode == 2) {
                        app.bar.notifying = false;
                        app.bar.addPoints(10, true, 1);
                        app.bar.notifying = true;
                    }
                    this.holdStage = true;
                    break;
                }
                // -15 asks for one row down, as key 16 does in canHandleKey; update performs the
                // move.
                case 33: {
                    app.bar.notifying = false;
                    this.cursor.tryTurn(gameState.phase, -15);
                    app.bar.notifying = true;
                    this.holdStage = true;
                    return;
                }
                // Commits the cursor cell the way the select key does.
                case 32: {
                    gameState.commitCell(this.cursor.row, this.cursor.column);
                    this.cursor.setFrames(gameState.phase);
                    this.holdStage = true;
                    return;
                }
                // 15 asks for one row up.
                case 12: {
                    app.bar.notifying = false;
                    this.cursor.tryTurn(gameState.phase, 15);
                    app.bar.notifying = true;
                    this.holdStage = true;
                    return;
                }
                case 9: {
                    gameState.commitCell(this.cursor.row, this.cursor.column);
                    this.cursor.setFrames(gameState.phase);
                    this.holdStage = true;
                    return;
                }
                // Stages 4 to 6 each ask for one column left, three steps in all.
                case 5:
                case 6: {
                    this.cursor.tryTurn(gameState.phase, 13);
                    this.holdStage = true;
                    return;
                }
                case 4: {
                    this.cursor.tryTurn(gameState.phase, 13);
                    this.holdStage = true;
                    return;
                }
                // From this stage on the cursor is visible and may commit cells.
                case 3: {
                    this.cursor.container.setVisible(true);
                    this.cursor.canMove = true;
                    this.holdStage = true;
                    return;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Labels the two soft keys for play: the primary item gets key 0 with text 18 and the
     * secondary key 0x12 with text 17, both from resource 11.
     */
    public final void resetHud() {
        ObjectDecoder text = ((GameApp) GameState.stage).loadResource((byte) 11, true);
        this.primaryItem.key = 0;
        routeText((byte) 0x15, (ByteBuffer) text.getValue(18));
        this.secondaryItem.key = 0x12;
        routeText((byte) 0x16, (ByteBuffer) text.getValue(17));
    }

    // onShow - starts the tutorial script
    public final void onShow() {
        // Acts only in demo mode: lays out the shortened board, chooses the full or the shortened
        // script, resets the bar and runs a first tick so the first stage starts at once.
        if (this.demoMode) {
            GameApp app = (GameApp) GameState.stage;
            // With cellSize 19 the board becomes 57 high and sits 95 lower, at y 112, while the frame
            // moves up by 95.
            this.boardView.setSize(this.boardView.width,
                    (short) (app.state.cellSize * 3));
            this.boardView.setPosition((short) this.anchorX,
                    (short) (this.baseY + 5 * app.state.cellSize));
            this.frameView.setPosition((short) 0, (short) (-5 * app.state.cellSize));
            // The shortened run starts with the cursor shown at row 5, column 2 and both counters
            // at 13, so the first advance goes to stage 14. Otherwise both start at -1 and the
            // cursor, at row 6, column 5, stays hidden until stage 3.
            if (app.state.mode != 1 && !app.hasFlag(1)) {
                this.cursor.row = 5;
                this.cursor.column = 2;
                this.cursor.alignSprite();
                this.cursor.container.setVisible(true);
                this.cursor.canMove = true;
                this.stageCount = 13;
                this.stage = 13;
            } else {
                this.cursor.row = 6;
                this.cursor.column = 5;
                this.cursor.alignSprite();
                this.stageCount = -1;
                this.stage = -1;
            }

            this.levelNumber = 0;
            // stepTimer -1 makes the tick below advance straight away.
            this.stepTimer = -1;
            this.popupView.setVisible(true);
            SoundPlayer bar = ((GameApp) GameState.stage).bar;
            bar.notifying = false;
            bar.configure(((GameApp) GameState.stage).state.mode, 1);
            bar.refresh();
            bar.notifying = true;
            this.tick(1);
        }
    }

    // onPause - handles pause state for gameplay modes
    public final void onPause() {
        // When the app is not suspended, the mode is not 3 and the demo is off, the board menu is
        // reset and key 18 is passed to the inherited handleKey.
        final GameState gameState = ((GameApp) GameState.stage).state;
        final boolean running = !((GameApp) GameState.stage).isSuspended();
        if (running && (gameState == null || gameState.mode != 3 && !demoMode)) {
            gameState.menu.resetAll();
            handleKey(18);
        }
    }

    // teardown - clean up all resources and sprites
    public final void teardown() {
        // Releases sprites, the cursor, the bar's icons and the timers, clears the game state, and
        // calls the inherited teardown last. Each field is set to null as it is released.
        GameApp gameApp = (GameApp) GameState.stage;

        // iconSprite and shadowSprite are created together in initialize and released together
        // here.
        if (this.iconSprite != null) {
            this.iconSprite.dispose();
            this.iconSprite = null;
            this.shadowSprite.dispose();
            this.shadowSprite = null;
        }

        if (this.bgSprite != null) {
            this.bgSprite.dispose();
            this.bgSprite = null;
            this.ballSprite.dispose();
            this.ballSprite = null;
            this.lidSprite.dispose();
            this.lidSprite = null;
            this.buttonSprite.dispose();
            this.buttonSprite = null;
            this.arrowSprite.dispose();
            this.arrowSprite = null;
            this.frameSprite.dispose();
            this.frameSprite = null;
            this.badgeSprite.dispose();
            this.badgeSprite = null;
        }

        if (this.headerSprite != null) {
            this.headerSprite.dispose();
            this.headerSprite = null;
        }

        gameApp.state.clear();
        gameApp.bar.notifying = true;

        if (this.cursor != null) {
            this.cursor.release();
            this.cursor = null;
        }

        final SoundPlayer bar = gameApp.bar;
        // The bar's icons come from this screen's resources, so they are unlinked when
        // the screen goes away.
        bar.fillIcon = null;
        bar.speedIcon = null;
        bar.rateIcon = null;
        bar.backIcon = null;
        bar.capIcon = null;
        if (this.timerBar != null) {
            // timerBar is removed from the stage's pool.
            GameState.stage.pool.remove(this.timerBar);
            this.timerBar = null;
        }
        if (this.hintTimer != null) {
            // hintTimer is reset and detached, and the card is hidden and unparented along with
            // it.
            this.hintTimer.position = 0;
            this.hintTimer.active = true;
            gameApp.detach(this.hintTimer, true);
            this.cardPanel.setVisible(false);
            this.cardPanel.setContainer((Container) null);
            this.cardPanel = null;
            this.hintTimer = null;
        }
        if (this.nextSprite != null) {
            this.nextSprite.dispose();
            this.nextSprite = null;
        }
        if (this.menuSprite != null) {
            this.menuSprite.dispose();
            this.menuSprite = null;
        }
        super.teardown();
    }

    /**
     * Per-frame work in a fixed order: first the key 1 timer; then, while the screen has a level,
     * game time, idle hints and waves or the demo tick, the cursor move, the timerBar restart and
     * the card countdown; and finally the inherited update.
     */
    public final void update(final int frame, final int delta) {
        if (this.timedMode) {
            this.pressTime += delta;
            // Past 3000 ms the unlock sequence is armed: the next six events with pressed false
            // are matched, the phase is set to 1 and the cursor is hidden. With 1000 ms frames
            // this happens on the fourth frame, at 4000.
            if (this.pressTime > 3000) {
                this.timedMode = false;
                this.sequenceIndex = 0;
                this.pendingStart = true;
                ((GameApp) GameState.stage).state.phase = 1;
                this.triggerAction(19, true, -1);
            }
        }

        if (this.level != null) {
            this.sinceKeyPress += delta;
            GameApp app = (GameApp) GameState.stage;
            GameState gameState = app.state;
            int mode = gameState.mode;

            // While paused, neither game time nor the bar advances and no cursor move is applied.
            if (!this.paused) {
                gameState.advanceTime(delta);
                if (!this.demoMode) {
                    app.bar.advance(delta);

                    if (gameState.phase != 1 && gameState.phase != 0) {
                        if (gameState.mode != 3) {
                            this.idleCounter += delta;
                            // Every 15 s of play the pending move is hinted, but only in
                            // status mode 1 and only when a move is pending. The counter is reset
                            // either way.
                            if (this.idleCounter >= 15000) {
                                if (status.mode == 1 && gameState.pendingMove != -1) {
                                    gameState.menu.showHint(gameState.pendingMove);
                                }
                                this.idleCounter = 0;
                            }
                        }

                        this.idleTime += delta;
                        // After 60 s a wave starts only if no key has gone down for 3 s. Otherwise
                        // idleTime is held at 60000, so the check repeats every frame until the
                        // player has been idle for 3 s.
                        if (this.idleTime >= 60000) {
                            if (this.sinceKeyPress >= 3000) {
                                gameState.menu.startWave();
                                this.idleTime = 0;
                            } else {
                                this.idleTime = 60000;
                            }
                        }
                    }
                } else {
                    // In demo mode the script drives play, and tick advances the bar itself.
                    this.tick(delta);
                }

                int direction = this.cursor.lastDirection;
                // A direction is acted on only once the cursor's state reaches 2. Afterwards it is
                // cleared and the state returns to 1, so each request moves the cursor at most one cell.
                if (direction != 0 && this.cursor.state == 2) {
                    // The move is tried from the cursor's current cell; a move that succeeds waits
                    // 200 ms and flips turning, and a refused move waits 400.
                    boolean moved = gameState.tryMove(direction, this.cursor.row, this.cursor.column);
                    Enemy enemy = this.cursor;
                    int delay;
                    if (moved) {
                        // A successful move steps the cursor one cell in the direction it was
                        // asked to go. 13 decreases column and -15 increases row, matching the key
                        // mapping in canHandleKey.
                        if (enemy.lastDirection == 13) {
                            --enemy.column;
                        } else if (enemy.lastDirection == -13) {
                            ++enemy.column;
                        } else if (enemy.lastDirection == -15) {
                            ++enemy.row;
                        } else if (enemy.lastDirection == 15) {
                            --enemy.row;
                        }
                        delay = 200;
                        enemy.turning = !enemy.turning;
                    } else {
                        delay = 400;
                    }

                    enemy.stretch.setScale(-65536);
                    // The stretch track restarts at 300 plus that wait: 500 after a move, 700
                    // after a refusal.
                    enemy.stretch.position = 300 + delay;
                    enemy.stretch.active = false;
                    enemy.lastDirection = 0;
                    enemy.state = 1;
                }
            }

            // dropDelay is not set again here, so once it has run out the bar is restarted on
            // every frame it is not ready, until redraw sets 400 again.
            if (!this.timerBar.isReady()) {
                this.dropDelay -= delta;
                if (this.dropDelay <= 0) {
                    this.timerBar.onInput(0, 32767);
                    this.timerBar.position = 0;
                    this.timerBar.active = true;
                }
            }

            if (!this.hintTimer.isReady()) {
                // A delta of 400 ms or more takes only 100 from countdown, so one long stall
                // cannot end the card: a 1000 ms gap leaves 2060 of 2160.
                if (delta < 400) {
                    this.countdown -= delta;
                } else {
                    this.countdown -= 100;
                }

                if (this.countdown <= 0) {
                    this.hintTimer.position = 0;
                    this.hintTimer.active = true;
                    this.cardPanel.setVisible(false);
                    // The action saved in queuedAction by triggerAction runs only when the
                    // card's countdown expires. It is then cleared to -1 so it runs once.
                    gameState.applyAction(this.queuedAction);
                    this.queuedAction = -1;
                }
            } else if (this.paused) {
                // In modes 1 and 2, key 102 is sent before the pause ends; other modes just clear
                // it.
                switch (mode) {
                    case 1:
                    case 2: {
                        this.handleKey(102);
                        break;
                    }
                    default:
                        break;
                }

                this.paused = false;
            }
        }

        super.update(frame, delta);
    }
}
