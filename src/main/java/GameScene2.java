// Modal scene with two soft-key commands, a popup panel and an opening/closing transition.
public class GameScene2 extends BaseScreen {
    // State variables
    public int pendingResult = 0;
    /**
     * Set in buildScene for menu-mode scenes and cleared in tick once the curtain and the fade
     * have both finished; while it is set, beginExit only records the exit.
     */
    public boolean opening;
    /**
     * Chooses which asset loadScene loads and which scene-specific branches run in buildScene,
     * beginExit, applyCommandState and handleSelection; handlePushed turns an id below -1
     * positive.
     */
    public byte sceneId;
    /**
     * True from fadeTo until advanceFade has counted 200 units of delta.
     */
    public boolean transitioning;
    /**
     * Reset to 0 by fadeTo and summed by advanceFade; it only decides when transitioning clears.
     */
    public int transitionTicks;
    /**
     * Set by the first press of key 4 while active; tick replays key 4 once the popup's timer
     * reaches 600, then clears it.
     */
    public boolean clickPending;
    /**
     * True for scenes made with the one-argument constructor. In menu mode buildScene plays the
     * curtain and sets opening; otherwise it fades in and focuses the root at once.
     */
    public boolean menuMode;
    public boolean active;
    /**
     * When set, handlePushed with value 0 detaches the scene and forwards the event to its owner
     * instead of loading the asset.
     */
    public boolean dismissable;
    public boolean pressed;
    public boolean exiting;
    /**
     * Key 6 sets it to 0, and tick adds each delta and exits the application once it is at least
     * 0, so the first tick after key 6 with a non-negative delta exits.
     */
    public int exitCountdown;
    /**
     * Set only for scenes 18 and 29 when the curtain is enabled; tick uses it to run a second,
     * normal opening after the first curtain animation.
     */
    public boolean suspended;
    /**
     * Once set, tick counts exitCountdown on every frame before any transition work.
     */
    public boolean quitting;

    // Framework references
    public Widget rootNode;
    public Command firstCommand;
    public Command secondCommand;
    public Animation commandLabel;
    public Animation focusLabel;
    public Animator firstAnimator;
    public Animator secondAnimator;
    /**
     * Shared curtain taken from the game; initScene reparents its two panes under view, and
     * release drops the reference.
     */
    public Layer curtain;
    /**
     * Created lazily by ensureMenu and released in release; layoutRects positions it around the
     * focused label or text field.
     */
    public AnimatedPanel popupMenu;
    /**
     * Null until initScene runs and again after release; tick and release use it as the flag for a
     * built scene.
     */
    public FrameReader view;
    /**
     * Group animator holding the two soft-key animators; fadeTo sets its direction and start
     * position, and each finished phase runs it to its end and parks it at 0.
     */
    public ScoreTable transition;
    /**
     * Set by loadScene; tick polls isDone on it before building, so tick must not run before
     * loadScene.
     */
    public ObjectReader sceneAsset;

    /**
     * loadScene must run before tick, which reads sceneAsset while the scene is unbuilt.
     */
    public void loadScene() {
        // The asset is requested by sceneId, and the scene then registers as an observer of the
        // game; release undoes both.
        this.sceneAsset = ((GameApp) GameState.display).loadAsset(this.sceneId, true);
        ((GameApp) GameState.display).addObserver(this, false);
    }

    /**
     * Delegates with modal set to true, so scenes made this way open through the curtain path in
     * buildScene.
     */
    public GameScene2(byte id) {
        this(id, true);
    }

    /**
     * Only records the flags and attaches to the display; no asset is loaded until loadScene runs.
     */
    public GameScene2(byte id, boolean modal) {
        this.menuMode = modal;
        this.sceneId = id;
        this.setParent(GameState.display);
    }

    /**
     * First half of the build that tick triggers once the asset has loaded. It takes the widget
     * tree and both commands from the asset, creates the soft-key animators and the group that
     * drives them, and hangs the curtain panes under the view before attaching the view to this
     * scene.
     */
    public void initScene() {
        // Input is detached and focus parked on the display before the tree is rebuilt.
        this.detachInput();

        GameState.display.setFocus(GameState.display);
        // The asset cursor is set back to 0 before the reads of the view, the root and both
        // commands, so every build reads them from the same starting point.
        this.sceneAsset.cursor = 0;

        this.view = (FrameReader) this.sceneAsset.getValue(-1);
        this.rootNode = (Widget) this.sceneAsset.getValue(-1);
        this.firstCommand = (Command) this.sceneAsset.getValue(-1);
        this.secondCommand = (Command) this.sceneAsset.getValue(-1);

        // Asset 10 supplies the keyframe tables: value 13 for the first command and value 14 for
        // the second.
        ObjectReader resources = ((GameApp) GameState.display).loadAsset((byte) 10, true);

        // Animators for the two soft-key commands
        short[] firstKeyframes = (short[]) resources.getValue(13);
        short[] secondKeyframes = (short[]) resources.getValue(14);

        // Both animators are attached as relative ones and added to the group animator below,
        // which drives them during transitions.
        this.firstAnimator = new Animator();
        this.firstAnimator.attach(this.firstCommand, 1);
        this.firstAnimator.keyframes = firstKeyframes;
        this.firstAnimator.setAbsolute(false);

        this.secondAnimator = new Animator();
        this.secondAnimator.attach(this.secondCommand, 1);
        this.secondAnimator.keyframes = secondKeyframes;
        this.secondAnimator.setAbsolute(false);

        // Animator group driving the transition
        this.transition = new ScoreTable();
        // The group starts rewound, at position 0 and stopped, and fadeTo later sets its step and
        // starts it. It is put on the display list here and taken off again in release.
        this.transition.rewind();
        GameState.display.displayList.add(this.transition);
        this.transition.position = 0;
        this.transition.stopped = true;
        this.transition.add(this.firstAnimator);
        this.transition.add(this.secondAnimator);

        FrameReader frame = this.view;
        this.curtain = ((GameApp) GameState.display).getCurtain();

        Widget lower = this.curtain.lowerPane;
        // Both curtain panes become children of the view. The lower pane is moved to the front of
        // the sibling order, the upper pane to the back, and each is invalidated.
        lower.setParent(frame);
        lower.parentNode.moveToFront(lower);
        lower.invalidate();

        Widget upper = this.curtain.upperPane;
        upper.setParent(frame);
        upper.parentNode.moveToBack(upper);
        upper.invalidate();

        // The view is attached last, after every child is in place; from here on tick treats the
        // scene as built.
        this.view.setParent(this);
    }

    /**
     * Second half of the build, run right after initScene. It caches the commands' labels, turns
     * the loading state off and runs per-scene setup. Then it starts the opening: curtain and fade
     * in menu mode, or a direct fade and focus otherwise.
     */
    public void buildScene() {
        this.commandLabel = (Animation) this.firstCommand.getChild(0);
        this.focusLabel = (Animation) this.secondCommand.getChild(0);
        GameApp game = (GameApp) GameState.display;

        game.setLoading(false);

        // Scene 14 builds its text from asset value 5, the label's current text, an expected
        // version and asset value 6, saves that text as a record and shows it.
        if (this.sceneId == 14) {
            Animation textLabel = (Animation) this.sceneAsset.getValue(4);

            ByteString text = new ByteString();
            text.append(((ByteString) this.sceneAsset.getValue(5)).bytes);
            text.append(textLabel.text.bytes);

            ByteString dot = new ByteString(ByteHelper.stringToBytes("."));
            // The expected version is three numbers joined by dots; it is compared with the
            // MIDlet-Version application property.
            ByteString version = new ByteString((byte) 4);
            version.append(dot.bytes);
            version.append((new ByteString((byte) 26)).bytes);
            version.append(dot.bytes);
            version.append((new ByteString((short) 36)).bytes);

            ByteString expected = new ByteString(version);
            ByteString installed = new ByteString(GameState.readAppProperty(ByteHelper.stringToBytes("MIDlet-Version")));

            // A mismatch only appends "-Error" to the version part of the text; the scene still
            // builds.
            if (!installed.contentEquals(expected)) {
                expected.append(ByteHelper.stringToBytes("-Error").bytes);
            }

            text.append(expected.bytes);
            text.append(((ByteString) this.sceneAsset.getValue(6)).bytes);
            GameState.saveRecord(text);
            textLabel.setText(text);
            ((Form) this.rootNode).layout();
        } else if (this.sceneId == 18) {
            // Scene 18 disposes the running game, if there is one, and clears the reference, so
            // later code must not expect currentGame after this scene opens.
            if (game.currentGame != null) {
                game.currentGame.dispose();
            }
            game.currentGame = null;
        }

        // opening is set before the curtain plays, so a beginExit called in the meantime waits for
        // tick to finish the opening.
        if (this.menuMode) {
            this.opening = true;

            if (this.sceneId == 16) {
                // Scene 16 opens with curtain direction 2, or 4 when the game's mode is 3;
                // currentGame is read directly, so this scene needs a game to be present.
                int direction = 2;

                if (((GameApp) GameState.display).currentGame.mode == 3) {
                    direction = 4;
                }

                this.curtain.play(direction, 0);
                this.fadeTo(false);
            } else if ((this.sceneId == 18 || this.sceneId == 29) && ((GameApp) GameState.display).getCurtain().enabled) {
                this.curtain.play(9, 1);

                if (this.sceneId == 29) {
                    ((Animation) this.sceneAsset.getValue(4)).setVisible(false);
                }

                this.rootNode.setVisible(false);
                this.popupMenu.setVisible(false);
                this.firstCommand.setVisible(false);
                this.secondCommand.setVisible(false);
                ((GameApp) GameState.display).rawListeners.compact();
                // Resumed in tick once the layer animation has finished
                this.suspended = true;
            } else {
                // Every other menu-mode scene plays curtain animation 0 and fades in at the same
                // time.
                this.curtain.play(0, -1);
                this.fadeTo(false);
            }
        } else {
            // Outside menu mode opening stays false, so tick never runs the opening branch, and
            // refresh acts at once.
            this.fadeTo(false);
            this.refresh();
        }

        // Scene 23 treats its root widget as an ItemSelection: it plays sound 19, creates the
        // popup and lays it out around the text through handleSelection.
        if (this.sceneId == 23) {
            ((GameApp) GameState.display).playSound(19, true);
            this.ensureMenu();
            this.handleSelection((ItemSelection) this.rootNode);
        }
    }

    public void onShow() {
    }

    public void onHide() {
    }

    /**
     * Starts the closing curtain and the reverse fade. During the opening it only sets exiting;
     * once the opening ends, tick calls refresh, which calls this method again to run the
     * animations.
     */
    public final void beginExit() {
        this.exiting = true;

        if (this.opening) {
            return;
        }

        GameApp game = (GameApp) GameState.display;

        if (this.sceneId == 16) {
            // Scene 16 closes with direction 5 when the game's mode is 3, else 3, matching the 4
            // or 2 it opened with.
            int direction = game.currentGame.mode == 3 ? 5 : 3;
            this.curtain.play(1, direction);
        } else {
            // All other scenes play curtain animation 1 with -1, and fadeTo(true) runs the group
            // backwards from 200.
            this.curtain.play(1, -1);
        }

        this.fadeTo(true);
    }

    /**
     * Creates the popup panel once; later calls reuse it. It needs view to be set and the
     * curtain's upper pane to be a child of view, both of which initScene arranges.
     */
    public final void ensureMenu() {
        if (this.popupMenu == null) {
            this.popupMenu = new AnimatedPanel(-1);
            this.popupMenu.setParent(this.view);
            Widget menuWidget = this.popupMenu;
            FrameReader upper = ((GameApp) GameState.display).getCurtain().upperPane;
            // The popup is placed just before the upper curtain pane in the view's child order.
            menuWidget.parentNode.moveBefore(menuWidget, upper);
            menuWidget.invalidate();
        }
    }

    /**
     * Final step of an exit. tick calls it when the closing animations finish, and enterState
     * calls it directly when view is null. It stops the raw listeners, flushes pending saves,
     * releases the scene and asks the game to show the screen named by the stored result.
     */
    public void leaveScene() {
        ((GameApp) GameState.display).rawListeners.stop();
        ((GameApp) GameState.display).rawListeners.compact();

        // pendingResult is read and cleared before release, so a later enterState can start a new
        // exit. Release unloads the scene's asset before this showScreen runs.
        int result = this.pendingResult;
        this.pendingResult = 0;
        // What the scene marked for saving (settings, the game) is written as it is released
        this.flushPending();
        this.release();
        ((GameApp) GameState.display).showScreen(result);
    }

    /**
     * Called when the opening completes and straight after the fade outside menu mode: an exit
     * requested earlier starts now, otherwise the root widget gets focus.
     */
    public void refresh() {
        if (this.exiting) {
            this.beginExit();
        } else {
            GameState.display.setFocus(this.rootNode);
        }
    }

    /**
     * Tears down what initScene built and unloads the asset unless game.sameScreen says the next
     * screen uses it. It is reached from leaveScene and from events -122 and -115.
     */
    public void release() {
        GameApp game = (GameApp) GameState.display;

        // Focus is moved to the game first, before the widgets it may point at are detached.
        GameState.display.setFocus(game);
        game.removeObserver(this, false);

        // Widgets and animators are torn down only while view is set. A second release, or a
        // release before the scene was built, skips them.
        if (this.view != null) {
            this.view.setParent((FrameReader) null);
            this.view = null;

            if (this.popupMenu != null) {
                this.popupMenu.release();
                this.popupMenu = null;
            }

            // The group is run to its end, set back to position 0 and stopped before it is dropped
            // from the display list.
            if (this.transition != null) {
                this.transition.remove(this.firstAnimator);
                this.firstAnimator = null;

                this.transition.remove(this.secondAnimator);
                this.secondAnimator = null;

                this.transition.tick(0, 32767);
                this.transition.position = 0;
                this.transition.stopped = true;

                GameState.display.displayList.remove(this.transition);
                this.transition = null;
            }
        }

        // handlePushed sets game.sameScreen when the current screen has the same
        // sceneId. Here that flag is consumed instead of unloading the asset that screen uses.
        if (game.sameScreen) {
            game.sameScreen = false;
        } else {
            game.unloadAsset(this.sceneId);
        }

        // These references are cleared in every case, including when view was already null.
        this.rootNode = null;
        this.firstCommand = null;
        this.secondCommand = null;
        this.commandLabel = null;
        this.focusLabel = null;
        this.curtain = null;
    }

    /**
     * Updates one command's look from its enabled and focused state, with kind choosing which
     * parts change. Fonts come from asset 8: value 1 is used as the normal font, 2 for focus and 3
     * for disabled.
     */
    public final void applyCommandState(Command command, boolean enabled, boolean focused, int kind) {
        ObjectReader fonts = ((GameApp) GameState.display).loadAsset((byte) 8, true);
        Font normalFont = (Font) fonts.getValue(1);

        // Kinds 5, 6, 13 and 14 stay visible when disabled and switch to the dimmed font; every
        // other kind is hidden instead.
        if (kind == 6 || kind == 5 || kind == 13 || kind == 14) {
            Font dimmedFont = (Font) fonts.getValue(3);
            Animation label = (Animation) command.getChild(0);
            Font font = enabled ? normalFont : dimmedFont;
            label.setFont(font);

            // For kind 13 the board's arrows are shown only while the command is enabled, and only
            // when the board is horizontal.
            if (kind == 13) {
                Board2 board = (Board2) command.getChild(1);
                if (board.horizontal && board instanceof Board2) {
                    board.rightArrow.setVisible(enabled);
                    board.leftArrow.setVisible(enabled);
                }
            }
        } else {
            command.setVisible(enabled);
        }

        // Focus styling runs only for enabled commands; a disabled command keeps whatever focus
        // look it had.
        if (enabled) {
            Font focusFont = (Font) fonts.getValue(2);

            // These kinds show focus by switching the label to the focus font.
            if (kind == 1 || kind == 5 || kind == 0 || kind == 8 || kind == 6 || kind == 13 || kind == 14 || kind == 15 || kind == 10) {
                Animation label = (Animation) command.getChild(0);
                Font font = focused ? focusFont : normalFont;
                label.setFont(font);
            }

            // Kind 9 shows frame 1 and its content while focused, and frame 0 with hidden content
            // otherwise; focused Board2 content starts at item 0.
            if (kind == 9) {
                Frame frame = (Frame) command.getChild(0);

                if (focused) {
                    frame.setFrame(1);
                    if (command.getContent() instanceof Board2) {
                        Board2 board = (Board2) command.getContent();
                        board.select(0, false, false, true);
                    }
                } else {
                    frame.setFrame(0);
                }

                command.getContent().setVisible(focused);
            }

            // Kind 0 shows its second child only while focused.
            if (kind == 0) {
                ((Frame) command.getChild(1)).setVisible(focused);
            }

            // Kind 7 shows its content only while focused.
            if (kind == 7) {
                command.getContent().setVisible(focused);
            }

            // A focused kind 6 or 13 gets the popup laid out around its label, sized by the
            // label's text width. In scene 19 the popup is not centred; for kind 13 there it is
            // offset by the widest item plus 26 and anchored at the left arrow. Example: items 40
            // and 55 wide give offset 81.
            if ((kind == 6 || kind == 13) && focused) {
                this.ensureMenu();
                Animation label = (Animation) command.getChild(0);
                Command arrow = null;
                Font font = label.font;
                ByteString text = label.text;
                int width = font.stringWidth(text, 0, GameState.lengthOf(text.bytes), true);
                int offset = -1;
                boolean centered = true;

                if (this.sceneId == 19) {
                    if (command.kind == 13) {
                        Board2 board = (Board2) command.getChild(1);
                        offset = this.measureItemsWidth(board) + 26;
                        centered = false;
                        arrow = board.leftArrow;
                    } else {
                        centered = false;
                    }
                }

                this.popupMenu.layoutRects(label, arrow, width, offset, centered);
            }

            // Kind 8 is a text field whose label font follows focus. An empty field shows "..."
            // while unfocused, and gaining focus clears that placeholder.
            if (kind == 8) {
                ItemSelection selection = (ItemSelection) command.getChild(1);
                Animation label = selection.label;
                Font font = focused ? focusFont : normalFont;
                label.setFont(font);
                ByteString text = selection.label.text;

                if (focused) {
                    // The field counts as empty when its first byte is 0 or it still holds the
                    // placeholder; updateSoftKeys then picks the second command's label.
                    boolean isEmpty = text.bytes[0] == 0 || text.contentEquals(ByteHelper.stringToBytes("..."));
                    this.updateSoftKeys(!isEmpty);
                    this.ensureMenu();

                    int width;
                    if (text.contentEquals(ByteHelper.stringToBytes("..."))) {
                        // Placeholder text is cleared while editing
                        label.setText(ByteHelper.stringToBytes(""));
                        // An emptied placeholder gets a popup width of 1; other text uses its
                        // width capped at the selection's width, so 130 against a width of 100
                        // gives 100.
                        width = 1;
                    } else {
                        width = label.font.stringWidth(text, 0, GameState.lengthOf(text.bytes), false);

                        if (width > selection.width) {
                            width = selection.width;
                        }
                    }

                    Widget child = command.getChild(1);
                    this.popupMenu.layoutRects(child, null, width, -1, true);
                } else if (text.bytes[0] == 0) {
                    label.setText(ByteHelper.stringToBytes("..."));
                }

                // input mirrors the shown text and cursor is set to the text's length.
                selection.input.assignFrom(selection.label.text);
                selection.cursor = GameState.lengthOf(selection.input.bytes);
                selection.update();
                selection.moveCursor(0);
            }
        }
    }

    /**
     * Key 25 writes the second command's label; any other key writes the first command's.
     */
    public final void setCommandLabel(int key, ByteString text) {
        if (key == 25) {
            this.focusLabel.setText(text);
        } else {
            this.commandLabel.setText(text);
        }
    }

    /**
     * Picks the second command's label from asset 12: value 10 when the field has text, value 6
     * when it is empty. It does nothing until buildScene has cached focusLabel.
     */
    public final void updateSoftKeys(boolean hasText) {
        if (this.focusLabel != null) {
            ObjectReader labels = ((GameApp) GameState.display).loadAsset((byte) 12, true);

            if (hasText) {
                this.setCommandLabel(25, new ByteString((ByteString) labels.getValue(10)));
            } else {
                this.setCommandLabel(25, new ByteString((ByteString) labels.getValue(6)));
            }
        }
    }

    /**
     * commandId 0 hides the command and leaves its label empty; any other id shows it with the
     * text. The id is stored as a byte, so values above 127 wrap, for example 200 becomes -56, and
     * handleCommand later passes the stored value to handleKey.
     */
    public final void setLabel(int key, ByteString text, int commandId) {
        ByteString label = new ByteString();
        boolean visible = commandId != 0;

        if (visible) {
            label.assignFrom(text);
        }

        this.setCommandLabel(key, label);

        if (key == 24) {
            this.firstCommand.setVisible(visible);
            this.firstCommand.id = (byte) commandId;
        } else {
            this.secondCommand.setVisible(visible);
            this.secondCommand.id = (byte) commandId;
        }
    }

    // Widest label text among the board's commands
    public final int measureItemsWidth(Board2 board) {
        // Returns 0 for a board with no commands. The widths come from the same stringWidth call
        // that the focused-label popup uses.
        int widest = 0;

        for (int index = 0; index < board.count; index++) {
            Command command = board.getCommand(index);
            Animation label = (Animation) command.getChild(0);
            Font font = label.font;
            ByteString text = label.text;
            int width = font.stringWidth(text, 0, GameState.lengthOf(text.bytes), true);
            if (width > widest) {
                widest = width;
            }
        }

        return widest;
    }

    // Places the board's arrows on both sides of a centred label of the given width
    public final int layoutItems(Board2 board, int width, int area, int offset) {
        Widget left = board.leftArrow;
        // The left arrow sits 13 left of the centred label and the right arrow 3 right of its end.
        // With area 240, width 100 and offset 0, leftX is 57 and rightX is 173, and the return
        // value is 126, the width plus both margins.
        int leftX = (area - width) / 2 - 10 - 3 + offset;
        int rightX = leftX + width + 10 + 6;
        left.setPosition((short) leftX, left.posY);
        Widget right = board.rightArrow;
        right.setPosition((short) rightX, right.posY);
        return width + 26;
    }

    /**
     * Records the result to hand to showScreen and starts the exit. Only a call made while
     * pendingResult is 0 starts an exit; an unbuilt scene skips the animations and leaves at once.
     */
    public void enterState(int result) {
        if (this.pendingResult == 0) {
            GameState.display.setFocus(GameState.display);
            this.pendingResult = result;

            // Without a view there is nothing to animate, so the scene detaches input and leaves
            // immediately.
            if (this.view == null) {
                this.detachInput();
                GameState.display.setFocus(GameState.display);
                this.leaveScene();
                return;
            }

            this.beginExit();
        }

        // Also reached on later calls: a second request during the exit replaces the stored
        // result, and a result of 0 leaves nothing pending, so a following call starts the exit
        // again.
        this.pendingResult = result;
    }

    /**
     * Event -125 with value 0 runs the command's id through handleKey; other values are left to
     * the caller.
     */
    public boolean handleCommand(Widget source, int value) {
        if (value == 0) {
            this.handleKey(((Command) source).id);
            return true;
        }
        return false;
    }

    /**
     * Updates the soft-key labels and the popup after a text field changes. Scene 23 uses its root
     * as the field: empty text hides the first command and takes asset value 4 for the second
     * label, while text shows the first command with value 5 and the second with value 6. Other
     * scenes react only to fields inside commands of kind 8, 18 or 19.
     */
    public final boolean handleSelection(ItemSelection selection) {
        if (this.sceneId == 23) {
            Animation label = selection.label;
            ByteString text = label.text;

            if (text.bytes[0] == 0) {
                ByteString caption = (ByteString) this.sceneAsset.getValue(4);
                this.firstCommand.setVisible(false);
                this.setCommandLabel(25, new ByteString(caption));
                this.setCommandLabel(24, new ByteString());
            } else {
                ByteString caption = (ByteString) this.sceneAsset.getValue(6);
                this.firstCommand.setVisible(true);
                this.setCommandLabel(25, new ByteString(caption));
                this.setCommandLabel(24, new ByteString((ByteString) this.sceneAsset.getValue(5)));
            }

            Font font = label.font;
            // In scene 23 the popup width is the full text width, not capped to the field's width.
            int width = font.stringWidth(text, 0, GameState.lengthOf(text.bytes), false);
            this.popupMenu.layoutRects(this.rootNode, null, width, -1, true);
        } else {
            FrameReader parent = selection.parentNode;
            if (parent instanceof Command) {
                Command command = (Command) parent;
                byte kind = command.kind;
                if (kind == 8 || kind == 18 || kind == 19) {
                    Animation label = selection.label;
                    ByteString text = label.text;
                    boolean hasText = text.bytes[0] != 0;
                    this.updateSoftKeys(hasText);
                    Font font = label.font;
                    int width = font.stringWidth(text, 0, GameState.lengthOf(text.bytes), false);
                    if (width > selection.width) {
                        width = selection.width;
                    }
                    this.popupMenu.layoutRects(selection, null, width, -1, true);
                }
            }
        }
        // Always reports the event as unhandled, so handleEvent returns false for -110.
        return false;
    }

    /**
     * Example: with a delta of 16 on each call, transitionTicks reaches 208 on the 13th call and
     * transitioning clears.
     */
    public final void advanceFade(int delta) {
        // The transition ends after 200 units of time
        if (this.transitioning) {
            this.transitionTicks += delta;
            if (this.transitionTicks >= 200) {
                this.transitioning = false;
            }
        }
    }

    /**
     * Drives the scene on each frame: it builds the scene once the asset has loaded, replays a
     * delayed click, runs the quit countdown, then finishes the opening and exit phases. A phase
     * ends only when the curtain reports state 1 and the fade has timed out.
     */
    public void tick(int time, int delta) {
        if (this.view == null) {
            // Scene not built yet: build it once its resources are loaded
            if (this.sceneAsset.isDone()) {
                // initScene, buildScene and onShow must run in this order, because buildScene
                // reads the commands and layer that initScene fills in. sceneAsset must already be
                // set by loadScene.
                this.initScene();
                this.buildScene();
                this.onShow();
            }
            return;
        }

        // Process queued click events
        if (this.clickPending && this.popupMenu.timer >= 600) {
            this.handleKey(4);
            this.clickPending = false;
        }

        // Accumulate the quit countdown and exit when it runs out
        if (this.quitting) {
            this.exitCountdown += delta;
            if (this.exitCountdown >= 0) {
                ((GameApp) GameState.display).exit();
                return;
            }
        }

        // Track opening transition state
        if (this.opening) {
            byte busy = 0;
            // The curtain counts as busy in any state other than 1.
            if (this.curtain.state != 1) {
                busy = 1;
            }

            if (busy == 0 && !this.transitioning) {
                // Scenes 18 and 29 opened with their content hidden. When the layer animation
                // ends, they play the normal opening and show the content again. opening stays set
                // until that second fade completes.
                if (this.suspended) {
                    if (this.sceneId == 29) {
                        ((Animation) this.sceneAsset.getValue(4)).setVisible(true);
                    }

                    this.curtain.play(0, -1);
                    this.fadeTo(false);
                    this.rootNode.setVisible(true);
                    this.popupMenu.setVisible(true);
                    this.firstCommand.setVisible(true);
                    this.secondCommand.setVisible(true);
                    this.suspended = false;
                } else {
                    // With nothing suspended, the group is run to its end and parked, opening
                    // clears, and refresh either focuses the root or starts an exit requested
                    // during the opening.
                    this.transition.tick(0, 32767);
                    this.transition.position = 0;
                    this.transition.stopped = true;
                    this.opening = false;
                    this.refresh();
                }
            } else {
                // While the curtain is busy or the fade is still running, only the fade timer
                // advances, and the phase is checked again on the next tick.
                this.advanceFade(delta);
            }
        }

        // Track exit transition state; an exit asked for during the opening starts once it ends
        if (this.exiting && !this.opening) {
            byte busy = 0;
            if (this.curtain.state != 1) {
                busy = 1;
            }

            if (busy == 0 && !this.transitioning) {
                this.transition.tick(0, 32767);
                this.transition.position = 0;
                this.transition.stopped = true;
                // exiting is cleared before leaveScene, so the exit completes only once.
                this.exiting = false;
                this.leaveScene();
            } else {
                this.advanceFade(delta);
            }
        }
    }

    /**
     * Handles each event in two passes. First, events -128 to -125 and -122 from a Command that is
     * not a Board2 refresh its look by kind. Then the event code is routed to its handler, and
     * anything unhandled returns false.
     */
    public boolean handleEvent(Widget source, int event, int value) {
        if ((event == -127 || event == -126 || event == -128 || event == -125 || event == -122)
                && !(source instanceof Board2) && source instanceof Command) {
            Command command = (Command) source;
            boolean focused = command.focused;
            boolean enabled = command.enabled;
            boolean checked = command.pressed;
            byte kind = command.kind;

            switch (kind) {
                case 0:
                case 1:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 16:
                case 18:
                case 19:
                    this.applyCommandState(command, enabled, focused, kind);
                    break;
                case 2:
                    // Kind 2 shows its label only while enabled.
                    Animation label = (Animation) command.getChild(0);
                    label.setVisible(enabled);
                    break;
                case 4:
                    // Kind 4 shows frame 1 when pressed and frame 0 when not, and frame 2 whenever
                    // it is disabled.
                    Frame frame = (Frame) command.getChild(0);
                    if (enabled) {
                        frame.setFrame(checked ? 1 : 0);
                    } else {
                        frame.setFrame(2);
                    }
                    break;
                case 5:
                case 13:
                    // Kinds 5 and 13 style the command, then every item in the board's third
                    // child; each item uses its own kind but the parent's enabled and focused
                    // state.
                    Board2 board = (Board2) command.getChild(1);
                    FrameReader items = (FrameReader) board.getChild(2);
                    this.applyCommandState(command, enabled, focused, command.kind);

                    // The items are first counted by walking the sibling chain, then fetched one
                    // by one by index.
                    short count = 0;
                    Widget child = items.firstChild;
                    while (child != null) {
                        count++;
                        child = child.sibling;
                    }
                    for (int index = 0; index < count; index++) {
                        Command item = (Command) items.getChild(index);
                        this.applyCommandState(item, enabled, focused, item.kind);
                    }
                    break;
                default:
                    break;
            }
        }
        switch (event) {
            case -110:
                // -110 reports a text change in a selection field.
                return this.handleSelection((ItemSelection) source);
            case -109:
                // closing makes sure -115 is posted to the current screen only once, while the
                // menu is closed every time.
                if (!GameState.display.closing) {
                    Widget screen = GameState.display.current;
                    if (screen != null) {
                        screen.dispatch(screen, -115, -1);
                    }
                    GameState.display.closing = true;
                }
                GameState.midlet.quit();
                break;
            case -128:
            case -127:
            case -126:
                break;
            case -125:
                return this.handleCommand(source, value);
            case -122:
                // Event -122 with value 0 saves and releases only when this scene is the source,
                // but reports the event as handled whatever the source.
                if (value == 0) {
                    if (source == this) {
                        this.flushPending();
                        this.release();
                    }
                    return true;
                }
                break;
            case -121:
                // -121 passes released as true and -120 as false, so -120 presses the soft key and
                // -121 lets it go.
                return this.handleKeyChange(value, true);
            case -120:
                return this.handleKeyChange(value, false);
            case -119:
                return this.handleKeyStep(value);
            case -117:
                return this.handlePushed(source, event, value);
            // -115 is the event that -109 posts to the current screen; it saves pending data and
            // releases this scene.
            case -115:
                this.flushPending();
                this.release();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Runs when the scene is pushed. It first records in game.sameScreen whether the current
     * screen has this scene's id, which release reads later. Then value 24 or an id below -1 only
     * detaches input and makes the id positive. Any other value loads the asset, unless a
     * dismissable scene gets value 0.
     */
    public boolean handlePushed(Widget source, int event, int value) {
        // A value of -2 leaves game.sameScreen untouched.
        if (value != -2) {
            // The current screen must be a GameScene2; any other type throws ClassCastException
            // here.
            GameScene2 current = (GameScene2) GameState.display.current;
            if (current != null) {
                byte ownId = this.sceneId;
                byte currentId = current.sceneId;
                GameApp game = (GameApp) GameState.display;
                boolean sameScene;
                if (ownId == currentId) {
                    sameScene = true;
                } else {
                    sameScene = false;
                }
                game.sameScreen = sameScene;
            }
        }
        if (value != 24 && this.sceneId >= -1) {
            if (this.dismissable && value == 0) {
                // Detach and pass the event on to the owner
                this.setParent((FrameReader) null);
                this.owner.dispatch(source, event, value);
            } else {
                ((GameApp) GameState.display).setLoading(true);
                this.loadScene();
            }
        } else {
            this.detachInput();
            GameState.display.setFocus(GameState.display);

            if (this.sceneId < -1) {
                // Example: id -5 becomes 5, while ids of -1 and above are left alone.
                this.sceneId = (byte) (-this.sceneId);
            }
            return true;
        }
        return true;
    }

    /**
     * Writes settings and the game only when flagged dirty and clears each flag after its write,
     * so a second call does nothing.
     */
    public void flushPending() {
        GameApp game = (GameApp) GameState.display;
        if (game.settingsDirty) {
            game.saveSettings();
            game.settingsDirty = false;
        }
        if (game.gameDirty) {
            game.saveGame();
            game.gameDirty = false;
        }
    }

    /**
     * Keys 5 and 24 drive the first command and keys 6 and 25 the second. A disabled or null
     * command ignores the key, but the key still counts as handled.
     */
    public boolean handleKeyChange(int key, boolean released) {
        boolean handled = true;
        switch (key) {
            case 5:
            case 24:
                if (this.firstCommand != null && this.firstCommand.enabled) {
                    this.firstCommand.setPressed(!released);
                }
                break;
            case 6:
            case 25:
                if (this.secondCommand != null && this.secondCommand.enabled) {
                    this.secondCommand.setPressed(!released);
                }
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * This scene consumes no step keys.
     */
    public boolean handleKeyStep(int key) {
        return false;
    }

    /**
     * Maps a command id or key code to an action. Codes in the long list end the scene with the
     * code as its result; the rest act in place, and some finish by calling handleKey again with a
     * result code. Returns false only for codes not listed.
     */
    public boolean handleKey(int code) {
        GameApp game = (GameApp) GameState.display;
        boolean handled = true;
        switch (code) {
            case -115:
            case -114:
            case -113:
            case -86:
            case -77:
            case -4:
            case -3:
            case -2:
            case 1:
            case 2:
            case 10:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
            case 25:
            case 30:
            case 77:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 102:
            case 103:
            case 104:
            case 111:
            case 112:
            case 114:
            case 118:
            case 119:
            case 120:
            case 122:
            case 123:
            case 126:
            case 127:
                // The code itself becomes the result that leaveScene passes to showScreen.
                this.enterState(code);
                break;
            case 4: {
                // First press: the popup is reset, focus moves to the game and the click waits for
                // tick. The replay from tick, or any press while inactive, pressed or already
                // pending, runs the command id of the selected root item.
                if (this.active && !this.clickPending && !this.pressed) {
                    this.popupMenu.reset();
                    GameState.display.setFocus(game);
                    this.clickPending = true;
                    this.pressed = false;
                    break;
                }
                Board2 rootBoard = (Board2) this.rootNode;
                this.handleKey(rootBoard.getCommand(rootBoard.selectedIndex).id);
                break;
            }
            case 5: {
                Board2 rootBoard = (Board2) this.rootNode;
                // The selected item's toggle board gets a -119 and then a -121 event, both with
                // value 4.
                Board2 toggle = (Board2) rootBoard.getCommand(rootBoard.selectedIndex).getChild(1);
                toggle.dispatch(toggle, -119, 4);
                toggle.dispatch(toggle, -121, 4);
                break;
            }
            // exitCountdown is reset in both branches. tick quits the application once quitting
            // is set.
            case 6:
                // Focus leaves the widgets first; with sound on, the current sound is stopped and
                // sound 20 played before the countdown starts.
                GameState.display.setFocus(game);
                if (game.soundOn) {
                    game.stopSound();
                    game.playSound(20, true);
                    this.exitCountdown = 0;
                } else {
                    this.exitCountdown = 0;
                }
                this.quitting = true;
                break;
            case 11: {
                boolean musicOn;
                // Music is on when the first command's toggle is at index 0; case 12 reads
                // vibration from the second command the same way.
                if (((Board2) ((Board2) this.rootNode).getCommand(0).getChild(1)).selectedIndex == 0) {
                    musicOn = true;
                } else {
                    musicOn = false;
                }
                // Turning music on plays sound 0; turning it off stops the current sound.
                game.soundOn = musicOn;
                if (game.soundOn) {
                    game.playSound(0, true);
                    break;
                }
                game.stopSound();
                break;
            }
            case 12: {
                boolean vibrationOn;
                if (((Board2) ((Board2) this.rootNode).getCommand(1).getChild(1)).selectedIndex == 0) {
                    vibrationOn = true;
                } else {
                    vibrationOn = false;
                }
                // Turning vibration on vibrates for 500; turning it off calls vibrate(0) on the
                // session.
                game.vibrationOn = vibrationOn;
                if (game.vibrationOn) {
                    game.vibrate(500, true);
                    break;
                }
                GameState.session().vibrate(0);
                break;
            }
            case 13: {
                // Insert the new score into the mode's five-entry table, shifting lower entries down
                AppController current = game.currentGame;
                ByteString name = ((ItemSelection) this.rootNode).label.text;
                int score = current.score;
                int mode = current.mode;
                int carried = score;
                ByteString swap = new ByteString();
                ByteString carriedName = new ByteString();
                carriedName.assignFrom(name);
                // Mode m owns slots (m-1)*5 to (m-1)*5+4. Example for mode 1 with scores 50, 40,
                // 30, 20, 10 and a new 35: slots 0 and 1 stay, slot 2 takes 35 with the name, slot
                // 3 gets 30, slot 4 gets 20, 10 drops out, and firstSlot is 2.
                int base = (mode - 1) * 5;
                int firstSlot = -1;
                int inserted = 0;
                for (int slot = base; slot < 5 + base; slot++) {
                    // Because of >=, a tie places the new score above the older entry, and once it
                    // is inserted every later slot shifts down. A score below all five changes
                    // nothing and leaves firstSlot at -1.
                    if (carried >= game.scoreTable[slot] || inserted != 0) {
                        int previous = game.scoreTable[slot];
                        swap.assignFrom(game.playerSlots[slot]);
                        game.scoreTable[slot] = carried;
                        game.playerSlots[slot].assignFrom(carriedName);
                        carried = previous;
                        carriedName.assignFrom(swap);
                        inserted = 1;
                        game.tableReset = false;
                        if (firstSlot == -1) {
                            firstSlot = slot;
                        }
                    }
                }
                // Mode 2 maps its slots 5 to 9 onto 0 to 4; other modes keep the slot found by the
                // loop.
                if (current.mode == 2) {
                    firstSlot -= 5;
                }
                // selection is set before handleKey(86) hands result 86 to enterState.
                game.selection = firstSlot;
                game.settingsDirty = true;
                this.handleKey(86);
                break;
            }
            // Codes 17, 88 and 98 set settingsDirty before returning result 1 through enterState.
            // flushPending writes the state when the scene is released.
            case 17:
                game.settingsDirty = true;
                this.handleKey(1);
                break;
            case 88:
                // For code 88, settingsDirty is raised only while tableReset is false.
                if (!game.tableReset) {
                    game.settingsDirty = true;
                }
                // resetHighScores runs whether or not the flag was raised.
                game.resetHighScores();
                this.handleKey(1);
                break;
            case 98:
                for (int index = 0; index < 2; index++) {
                    // Options 0 and 1 are both set to true.
                    game.setOption(index, true);
                }
                game.settingsDirty = true;
                this.handleKey(1);
                break;
            case 99: {
                // This branch needs the scene to be a GameScreen; otherwise the cast throws
                // ClassCastException.
                GameScreen screen = (GameScreen) this;
                AppController current = game.currentGame;
                // The current mode's option is cleared, the hint view is resized to the hint
                // frame's height, both are moved back, and the run counters are zeroed before any
                // restart.
                game.setOption(current.mode - 1, false);
                screen.hintView.setSize(screen.hintView.width, screen.hintFrame.height);
                screen.hintView.setPosition((short) screen.hintX, (short) screen.hintY);
                screen.hintFrame.setPosition((short) 0, (short) 0);
                current.elapsed = 0;
                current.chain = 0;
                current.bestCombo = 0;
                // A game that is not over and has a nonzero level is restarted in place: the board
                // is cleared, a new seed is set, progress is rebuilt for the mode, and the score
                // is shown from 0. The cursor is parked at row 4, column 3, and the soft keys get
                // ids 0 and 18 with labels from asset 11.
                if (!current.gameOver && current.level != 0) {
                    current.board.reset();
                    current.board.endEvent(9);
                    screen.demoMode = false;
                    screen.tutorialPanel.setVisible(false);
                    current.rng.setSeed(GameState.randomShort((short) 0, (short) 32767));
                    // autoUpdate is off only around setup and is turned back on right after it.
                    game.progress.autoUpdate = false;
                    game.progress.setup(current.mode, 1);
                    game.progress.autoUpdate = true;
                    current.score = 0;
                    screen.showScore(true);
                    screen.cursor.setActive(false);
                    screen.cursor.row = 4;
                    screen.cursor.col = 3;
                    screen.cursor.updatePosition();
                    current.demo = false;
                    current.board.selected = -1;
                    current.restart();
                    ObjectReader labels = game.loadAsset((byte) 11, true);
                    screen.firstCommand.id = 0;
                    screen.setCommandLabel(24, (ByteString) labels.getValue(18));
                    screen.secondCommand.id = 18;
                    screen.setCommandLabel(25, (ByteString) labels.getValue(17));
                }
                break;
            }
            case 100:
                // Code 100 ends the scene with result 2.
                this.handleKey(2);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Starts the fade timer and runs the group in one direction. Leaving uses step -65536 from
     * position 200, and entering uses step 65536, starting at 200 outside menu mode. In both cases
     * advanceFade clears transitioning after 200 units.
     */
    public final void fadeTo(boolean out) {
        // Runs the transition backwards when leaving, forwards when entering
        if (out) {
            this.transition.setStep(-65536);
            this.transition.position = 200;
        } else {
            // When entering in menu mode, the position keeps its current value, which initScene
            // and each finished phase set to 0.
            this.transition.setStep(65536);
            if (!this.menuMode) {
                this.transition.position = 200;
            }
        }

        this.transitionTicks = 0;
        // The group is unstopped here and keeps animating until a finished phase, or release,
        // stops it again.
        this.transition.stopped = false;
        this.transitioning = true;
    }
}
