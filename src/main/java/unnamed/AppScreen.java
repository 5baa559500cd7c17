/*
 * Drives one menu-style screen from loading to teardown: update waits for its panel resource, then
 * initialize and buildLayout wire level, content, two soft-key items, the status views, a linkBar
 * dialog and an animator holding two tracks. Each tick, update runs the fade-in reveal, the
 * fade-out close, the delayed select action, the exit countdown and, on screen 24, the text-entry
 * caret. Keys and widget messages arrive through handleMessage and handleKey. Most keys end in
 * setPhase, which fades out through startClose and then, via finishPending, saves, tears the
 * screen down and enters the chosen phase. Shared flags (loaded, closeRequested, fadeActive,
 * pendingTransition, pendingAction) carry these steps across ticks.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class AppScreen extends FocusNode {

   public boolean selectAnimates;
   public int elapsedTicks;
   public byte screenType;
   public int fadeTicks;
   public ObjectDecoder panel;
   public Container level;
   public Status status;
   public Widget content;
   public boolean pendingTransition;
   public ToggleSwitch primaryItem;
   public Slot primaryLabel;
   public ToggleSwitch secondaryItem;
   public Slot secondaryLabel;
   public boolean fadeActive;
   public boolean closeRequested;
   public boolean exitRequested;
   public Track leftTrack;
   public Track rightTrack;
   public UpdatableList animator;
   public boolean loaded;
   public Dialog linkBar;
   public boolean pendingAction;
   public ByteBuffer lastEntryText;
   public boolean canExit;
   public int pendingPhase = 0;

   /**
    * The screen type picks the panel resource to load and the branches taken in buildLayout,
    * update and handleKey. lastEntryText is seeded with "A", so the first text-entry check on
    * screen 24 never sees it as unchanged text.
    */
   public AppScreen(byte type) {
      screenType = type;
      lastEntryText = new ByteBuffer();
      setContainer(((GameApp)GameState.stage).getRoot());
      lastEntryText.append(GameState.encode("A"));
   } 

   public void onPause() {
   }

   /**
    * An action of 0 stores an empty fresh buffer and unlinks the item. The action is kept in
    * key, which onItemAction later passes to handleKey.
    */
   public final void setLabel(int which, ByteBuffer text, int action) {
      // A fresh buffer is built each call, so the label does not share the caller's buffer. The
      // action is cast to byte when stored, so values outside -128..127 wrap.
      ByteBuffer copy = new ByteBuffer();
      boolean hasValue = action != 0;
      if(hasValue) {
         copy.append(text);
      }
      if(which == 0) {
         primaryLabel.setText(copy);
         primaryItem.setLinked(hasValue);
         primaryItem.key = (byte)action;
      } else {
         secondaryLabel.setText(copy);
         secondaryItem.setLinked(hasValue);
         secondaryItem.key = (byte)action;
      }
   } 

   /**
    * Key 21 selects the primary label and any other key the secondary one; the text-entry code in
    * update passes 22, which always targets the secondary label.
    */
   public final void routeText(byte key, ByteBuffer text) {
      if(key == 21) {
         primaryLabel.setText(text);
      } else {
         secondaryLabel.setText(text);
      }
   } 

   public void onShow() {
   }

   /**
    * While a close is pending, the fade-out is started again; otherwise focus moves to the content
    * widget.
    */
   public void redraw() {
      if(closeRequested) {
         startClose();
      } else {
         GameState.stage.moveTo(content);
      }
   } 

   // The tick of the list GameApp.updates
   public void onInput(int time, int delta) {
      update(time, delta);
   }

   /**
    * Until level is built, the only work is polling the panel; at panel state 6 the screen is
    * built once and this tick ends there. Later ticks run the sections below in order, and the
    * exit and close sections return early.
    */
   public void update(int frame, int delta) {
      if(level == null) {
         if(panel.state == 6) {
            initialize();
            buildLayout();
            onShow();
            return;
         }
      } else {
         // handleKey(4) must run while pendingAction is still true, so that it takes the
         // selected-item branch instead of resetting the linkBar again. The flag is cleared only
         // afterwards.
         if(pendingAction) {
            if(linkBar.timer >= 600) {
               handleKey(4);
               pendingAction = false;
            }
         }

         // handleKey(6) sets elapsedTicks to 0, so with a non-negative delta the check passes on
         // the first tick after the exit request.
         if(exitRequested) {
            elapsedTicks += delta;
            if(elapsedTicks >= 0) {
               GameApp app = (GameApp)GameState.stage;
               if(app.channel != null) {
                  app.channel.halt(null);
               }

               GameState.persist();
               GameState.midlet.shutdown();
               return;
            }
         }

         textCheck: {
            // Screen 24 keeps the linkBar as a caret after the typed text, creating it with tone
            // 19 on the first tick.
            if(screenType == 24) {
               if(linkBar == null) {
                  ((GameApp)GameState.stage).playTone(19, true);
                  ensureLinkBar();
               }

               Slot slot = ((TextEntry)content).textSlot;
               ByteBuffer value = slot.text;
               // unchanged text: only continue when it is empty and the primary item is still linked
               if(value.contentEquals(lastEntryText)) {
                  if(value.data[0] != 0 || !primaryItem.linked) {
                     break textCheck;
                  }
               }

               int extra = 0;
               // data[0] of 0 means empty text: the primary item is unlinked and the secondary
               // label takes panel value 4; otherwise it is linked and takes panel value 5.
               if(value.data[0] == 0) {
                  ByteBuffer label = (ByteBuffer)this.panel.getValue(4);
                  primaryItem.setLinked(false);
                  routeText((byte)22, new ByteBuffer(label));
               } else {
                  ByteBuffer label = (ByteBuffer)this.panel.getValue(5);
                  primaryItem.setLinked(true);
                  routeText((byte)22, new ByteBuffer(label));
                  ByteBuffer text = new ByteBuffer();
                  text.append(value);
                  // Only the last character is kept: for "AB", idx is 1 and a one-character slice
                  // "B" replaces the copy. A trailing space adds 4 to the caret offset.
                  int idx = GameState.textLength(text.data) - 1;
                  int len = 1;
                  int avail = GameState.textLength(text.data);
                  ByteBuffer mid = idx >= avail ? new ByteBuffer() : new ByteBuffer(text, idx, len <= avail - idx ? len : avail - idx);
                  text.copyFrom(mid);
                  if(text.contentEquals(GameState.encode(" "))) {
                     extra = 4;
                  }
               }

               // lastEntryText records the text placed here, so the unchanged check above skips the
               // next frame.
               int pos = slot.font.measureText(value) + extra;
               linkBar.anchor(content, null, pos, -1, true);
               lastEntryText.copyFrom(value);
            }
         }

         // This waits until status.mode is 1 and the fade has ended. Clearing loaded makes the
         // reveal path run only once per layout.
         if(loaded) {
            boolean busy = status.mode != 1;
            boolean show = !busy && !fadeActive;
            if(show) {
               if(pendingTransition) {
                  if(screenType == 29) {
                     ((Slot)this.panel.getValue(4)).setVisible(true);
                  }

                  // First pass after a long opening (pendingTransition): everything hidden by
                  // buildLayout is shown again and a fade-in starts, so a later tick reaches the
                  // other branch.
                  status.setState(0, -1);
                  setFade(false);
                  content.setVisible(true);
                  linkBar.setVisible(true);
                  primaryItem.setLinked(true);
                  secondaryItem.setLinked(true);
                  pendingTransition = false;
               } else {
                  // Reveal finished: the animator is pushed to its end with onInput(0, 32767),
                  // rewound and reactivated, then redraw either focuses content or resumes a
                  // close.
                  animator.onInput(0, 32767);
                  animator.position = 0;
                  animator.active = true;
                  loaded = false;
                  redraw();
               }
            } else {
               advanceFade(delta);
            }
         }

         // The close waits for status.mode 1 and the end of the fade-out, then resets the animator
         // and hands over to finishPending; the tick returns since the screen has been torn down.
         if(closeRequested) {
            boolean busy = status.mode != 1;
            boolean show = !busy && !fadeActive;
            if(show) {
               animator.onInput(0, 32767);
               animator.position = 0;
               animator.active = true;
               closeRequested = false;
               finishPending();
               return;
            }

            advanceFade(delta);
         }
      }
   } 

   /**
    * Runs once, right after initialize, with childAt(0) of each soft-key item taken as its label.
    */
   public void buildLayout() {
      primaryLabel = (Slot)primaryItem.childAt(0);
      secondaryLabel = (Slot)secondaryItem.childAt(0);
      GameApp app = (GameApp)GameState.stage;
      // Screen 14 assembles panel value 5, the version text and panel value 6 into the text of
      // slot value 4, then relays out the menu.
      if(screenType == 14) {
         Slot slot = (Slot)panel.getValue(4);
         ByteBuffer buf = new ByteBuffer();
         buf.append((ByteBuffer)panel.getValue(5));
         ByteBuffer versionKey = GameState.encode("MIDlet-Version");
         // The version is read from the MIDlet-Version application property through the MIDlet
         // API.
         ByteBuffer appVersion = new ByteBuffer(GameState.encode(((MIDlet)GameState.midlet).getAppProperty(GameState.asString(versionKey))));
         ByteBuffer sep = new ByteBuffer(GameState.encode("."));
         // expected version "1.1.35"
         ByteBuffer version = new ByteBuffer((byte)1);
         version.append(sep);
         version.append(new ByteBuffer((byte)1));
         version.append(sep);
         version.append(new ByteBuffer((short)35));
         ByteBuffer expected = new ByteBuffer(version);
         // A MIDlet-Version attribute that differs from the expected string gets "-Error"
         // appended to the shown version.
         if(!appVersion.contentEquals(expected)) {
            expected.append(GameState.encode("-Error"));
         }

         buf.append(expected);
         buf.append((ByteBuffer)panel.getValue(6));
         GameState.store(buf);
         slot.setText(buf);
         ((MenuBase)content).updateLayout();
      } else if(screenType == 18) {
         // Screen 18 disposes any current game state before showing.
         if(app.state != null) {
            app.state.dispose();
         }

         app.state = null;
      }

      // loaded is set before the status changes so that the next update runs the loaded branch.
      loaded = true;
      int mode;
      if(screenType == 16) {
         // For row 3 this uses mode 4, otherwise 2. startClose uses 5 and 3 in the same way.
         mode = ((GameApp)GameState.stage).state.row == 3 ? 4 : 2;
         status.setState(mode, 0);
      } else {
         Status chrome = status;
         // The painter is loaded only once per status object, then moved into container value 15
         // of resource 10. Bringing child 1 of that container to the front afterwards keeps child
         // 1 above the painter.
         Container container = (Container)((GameApp)GameState.stage).loadResource((byte)10, true).getValue(15);
         if(chrome.painter == null) {
            chrome.painter = (Painter)((GameApp)GameState.stage).loadResource((byte)5, true).getValue(0);
         }

         chrome.painter.setVisible(true);
         chrome.painter.setContainer(container);
         Widget painter = chrome.painter;
         painter.container.bringToFront(painter);
         painter.invalidate();
         container.bringToFront(container.childAt(1));
         // On screens 18 and 29, when the status reports a long opening due, the screen stays
         // hidden under status state 9. No fade is started here; update's loaded branch finishes
         // the reveal once status.mode becomes 1.
         if((screenType == 18 || screenType == 29) && ((GameApp)GameState.stage).getStatus().longOpeningDue) {
            status.setState(9, 1);
            if(screenType == 29) {
               ((Slot)panel.getValue(4)).setVisible(false);
            }

            content.setVisible(false);
            linkBar.setVisible(false);
            primaryItem.setLinked(false);
            secondaryItem.setLinked(false);
            ((GameApp)GameState.stage).updates.compactNulls();
            pendingTransition = true;
            return;
         }

         status.setState(0, -1);
      }

      setFade(false);
   } 

   /**
    * Any earlier state is released and focus moves to the stage before the widgets are read.
    */
   public void initialize() {
      release();
      GameState.stage.moveTo(GameState.stage);
      // nextIndex is reset first; the four getValue(-1) reads that follow rely on it for level,
      // content, primaryItem and secondaryItem, in that order.
      panel.nextIndex = 0;
      level = (Container)panel.getValue(-1);
      content = (Widget)panel.getValue(-1);
      primaryItem = (ToggleSwitch)panel.getValue(-1);
      secondaryItem = (ToggleSwitch)panel.getValue(-1);
      // Resource 10 supplies the keyframes (values 17 and 18) for the tracks that animate the
      // primary and secondary items. The tracks start disabled.
      ObjectDecoder decoder = ((GameApp)GameState.stage).loadResource((byte)10, true);
      short[] leftPoints = (short[])decoder.getValue(17);
      short[] rightPoints = (short[])decoder.getValue(18);
      leftTrack = new Track();
      leftTrack.bind(primaryItem, 1);
      leftTrack.keyframes = leftPoints;
      leftTrack.setEnabled(false);
      rightTrack = new Track();
      rightTrack.bind(secondaryItem, 1);
      rightTrack.keyframes = rightPoints;
      rightTrack.setEnabled(false);
      // The animator is registered in the stage pool; teardown removes it from there again.
      animator = new UpdatableList();
      animator.reset();
      GameState.stage.pool.add(animator);
      animator.position = 0;
      animator.active = true;
      animator.add(leftTrack);
      animator.add(rightTrack);
      Container root = level;
      status = ((GameApp)GameState.stage).getStatus();
      Widget primary = status.primaryView;
      primary.setContainer(root);
      primary.container.bringToFront(primary);
      primary.invalidate();
      Widget secondary = status.secondaryView;
      secondary.setContainer(root);
      // The primary view is brought to the front of level and the secondary view sent to its back.
      secondary.container.sendToBack(secondary);
      secondary.invalidate();
      level.setContainer(this);
   } 

   /**
    * Each save runs only when its flag is set, and the flag is cleared after the save, so repeated
    * calls do not write twice.
    */
   public void runDeferred() {
      GameApp app = (GameApp)GameState.stage;
      if(app.settingsChanged) {
         app.saveSettings();
         app.settingsChanged = false;
      }

      if(app.gameUnsaved) {
         app.saveGame();
         app.gameUnsaved = false;
      }
   } 

   /**
    * closeRequested is set even when this returns early. While loaded, update later clears loaded
    * and calls redraw, which re-enters here and starts the fade-out.
    */
   public final void startClose() {
      closeRequested = true;
      if(loaded) {
         return;
      }

      GameApp app = (GameApp)GameState.stage;
      if(screenType == 16) {
         // Row 3 uses mode 5, other rows mode 3, matching the 4/2 choice in buildLayout for screen
         // 16.
         int mode = app.state.row == 3 ? 5 : 3;
         status.setState(1, mode);
      } else {
         status.setState(1, -1);
      }

      setFade(true);
   }

   /**
    * startClose passes true and buildLayout false. True runs the animator with the negated scale
    * from position 200. Either way the animator is paused and a 200-tick fade window starts.
    */
   public final void setFade(boolean fadeIn) {
      if(fadeIn) {
         animator.setScale(-65536);
         animator.position = 200;
      } else {
         animator.setScale(65536);
      }

      fadeTicks = 0;
      animator.active = false;
      fadeActive = true;
   }

   /**
    * With delta 50 per tick, fadeTicks reaches 200 on the fourth call and the fade ends. Nothing
    * changes while no fade is active.
    */
   public final void advanceFade(int delta) {
      if(fadeActive) {
         fadeTicks += delta;
         if(fadeTicks >= 200) {
            fadeActive = false;
         }
      }
   }

   /**
    * The dialog is created once, attached to level, and placed before the status secondary view
    * among level's children.
    */
   public final void ensureLinkBar() {
      if(linkBar == null) {
         linkBar = new Dialog(-1);
         linkBar.setContainer(level);
         Widget dialog = linkBar;
         Container anchor = ((GameApp)GameState.stage).getStatus().secondaryView;
         dialog.container.insertBefore(dialog, anchor);
         dialog.invalidate();
      }
   } 

   /**
    * Reached from finishPending and from messages -123 and -116. Focus moves to the app before
    * detaching, and the level-owned parts (linkBar, tracks, animator) are released only if a
    * layout was built.
    */
   public void teardown() {
      GameApp app = (GameApp)GameState.stage;
      GameState.stage.moveTo(app);
      app.detach(this, false);
      if(level != null) {
         level.setContainer((Container)null);
         level = null;
         if(linkBar != null) {
            linkBar.release();
            linkBar = null;
         }

         // Both tracks are removed before the final reset, so onInput(0, 32767) only pushes
         // whatever else the animator still holds to its end. The animator then leaves the stage
         // pool.
         if(animator != null) {
            animator.remove(leftTrack);
            leftTrack = null;
            animator.remove(rightTrack);
            rightTrack = null;
            animator.onInput(0, 32767);
            animator.position = 0;
            animator.active = true;
            GameState.stage.pool.remove(animator);
            animator = null;
         }
      }

      // keepGroup skips recycling this screen type once and is cleared, so the following teardown
      // recycles again.
      if(app.keepGroup) {
         app.keepGroup = false;
      } else {
         app.recycle(screenType);
      }

      content = null;
      primaryItem = null;
      secondaryItem = null;
      primaryLabel = null;
      secondaryLabel = null;
      status = null;
   } 

   /**
    * Only the first phase starts the close: at once if no layout was built yet, otherwise by
    * fading out through startClose. Later calls only replace pendingPhase, so the last phase set
    * before finishPending is the one applied.
    */
   public void setPhase(int phase) {
      // The first call moves focus to the stage.
      if(pendingPhase == 0) {
         GameState.stage.moveTo(GameState.stage);
         pendingPhase = phase;
         // A screen that never built its layout has nothing to fade out, so it is finished at
         // once.
         if(level == null) {
            release();
            GameState.stage.moveTo(GameState.stage);
            finishPending();
            return;
         }

         startClose();
      }

      pendingPhase = phase;
   } 

   /**
    * pendingPhase is read before it is cleared, so enter receives the phase even though teardown
    * runs first. Pending saves run before teardown.
    */
   public final void finishPending() {
      ((GameApp)GameState.stage).updates.purge();
      ((GameApp)GameState.stage).updates.compactNulls();
      int action = pendingPhase;
      pendingPhase = 0;
      runDeferred();
      teardown();
      ((GameApp)GameState.stage).enter(action);
   } 

   /**
    * A press (pressed true) clears the item's highlight and a release sets it. Keys 17 and 22 act
    * on the primary item and 18 and 21 on the secondary one, only while that item is linked. Other
    * keys return false so the caller can pass them on.
    */
   public boolean handleSoftKey(byte key, boolean pressed) {
      boolean handled = true;
      switch(key) {
      case 17:
      case 22:
         if(primaryItem != null && primaryItem.linked) {
            primaryItem.setHighlighted(!pressed);
         }
         break;
      case 18:
      case 21:
         if(secondaryItem != null && secondaryItem.linked) {
            secondaryItem.setHighlighted(!pressed);
         }
         break;
      default:
         handled = false;
      }

      return handled;
   }

   // Left and right (13, 14) step the choices of a focused entry with a list of them (child 1),
   // which then passes on the key of the chosen one.
   public boolean canHandleKey(byte key) {
      // Any other key or focus returns false.
      Widget focused = GameState.stage.current;
      if((key == 13 || key == 14) && focused instanceof ToggleSwitch && ((ToggleSwitch)focused).childAt(1) instanceof ListHost) {
         ListHost choices = (ListHost)((ToggleSwitch)focused).childAt(1);
         choices.handleMessage(choices, -120, key);
         ((ToggleSwitch)focused).key = choices.highlight.key;
         return true;
      }
      return false;
   }

   public boolean handleMessage(Widget widget, int command, int param) {
      // For five commands (-128, -127, -126, -125, -123) a ToggleSwitch target first has its look
      // refreshed from its kind, its linked, selected and highlighted flags. The command is then
      // dispatched below.
      if((command == -127 || command == -126 || command == -128 || command == -125 || command == -123) && widget instanceof ToggleSwitch) {
         ToggleSwitch item = (ToggleSwitch)widget;
         boolean selected = item.selected;
         boolean linked = item.linked;
         boolean highlighted = item.highlighted;
         byte kind = item.kind;
         switch(kind) {
         case 0:
         case 1:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
            updateItem(item, linked, selected, kind);
            break;
         case 2:
            ((Slot)item.childAt(0)).setVisible(linked);
            break;
         case 4: {
            Icon icon = (Icon)item.childAt(0);
            if(linked) {
               // Kind 4 shows icon frame 1 when highlighted, 0 when linked but not highlighted,
               // and 2 when unlinked.
               icon.setFrame(highlighted ? 1 : 0);
            } else {
               icon.setFrame(2);
            }
            break;
         }
         case 5: {
            // Kind 5 refreshes the entries held in child 2 of its choice list (child 1).
            Container host = (Container)((ListHost)item.childAt(1)).childAt(2);
            // The switch itself and every child of host are refreshed as kind 1, whatever their
            // own kind.
            updateItem(item, linked, selected, 1);
            int i = 0;
            while(true) {
               // The children are recounted on every pass by walking the sibling chain.
               short count = 0;
               for(Widget child = host.firstChild; child != null; child = child.sibling) {
                  ++count;
               }

               if(i >= count) {
                  break;
               }

               updateItem((ToggleSwitch)host.childAt(i), linked, selected, 1);
               ++i;
            }
            break;
         }
         default:
            break;
         }
      }

      boolean handled = false;
      switch(command) {
      case -128:
         handled = false;
         break;
      case -127:
         handled = false;
         break;
      case -126:
         handled = false;
         break;
      case -125:
         handled = this.onItemAction(widget, param);
         break;
      case -123:
         // Param 0 always reports the message handled, but only a message aimed at this screen
         // tears it down.
         if(param == 0) {
            if(widget == this) {
               runDeferred();
               teardown();
            }

            handled = true;
         } else {
            handled = false;
         }
         break;
      case -122:
         handled = this.handleSoftKey((byte)param, true);
         break;
      case -121:
         handled = this.handleSoftKey((byte)param, false);
         break;
      case -120:
         handled = this.canHandleKey((byte)param);
         break;
      case -118:
         // Param 23 or a screen type below -1 releases the screen instead. A negative type is then
         // made positive, so -24 becomes 24.
         if(param != 23 && screenType >= -1) {
            // With canExit and param 0 the screen detaches and forwards the message to the next
            // node. Otherwise it loads its panel and attaches, and update builds it once the panel
            // reaches state 6.
            if(canExit && param == 0) {
               this.setContainer((Container)null);
               this.next.handleMessage(widget, command, param);
            } else {
               panel = ((GameApp)GameState.stage).loadResource(screenType, true);
               ((GameApp)GameState.stage).attach((Node)this, false);
            }

            handled = true;
         } else {
            release();
            GameState.stage.moveTo(GameState.stage);
            if(screenType < -1) {
               screenType = (byte)(-screenType);
            }

            handled = true;
         }
         break;
      // After saving and teardown this returns false, so the message keeps travelling to other
      // handlers.
      case -116:
         runDeferred();
         teardown();
         handled = false;
         break;
      case -114:
         GameState.persist();
         GameState.midlet.shutdown();
         handled = false;
         break;
      default:
         break;
      }

      return handled;
   } 

   /**
    * Param 0 runs the key stored on the item by setLabel or canHandleKey; any other param is left
    * unhandled.
    */
   public boolean onItemAction(Widget widget, int param) {
      if(param == 0) {
         this.handleKey(((ToggleSwitch)widget).key);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Most keys are phases: setPhase fades the screen out and finishPending later enters that
    * phase. The rest act here and often end by calling handleKey again with a phase key.
    */
   public boolean handleKey(int key) {
      GameApp app = (GameApp)GameState.stage;
      boolean handled = true;
      switch(key) {
      case -4: 
      case 1: 
      case 2: 
      case 10: 
      case 14: 
      case 15: 
      case 16: 
      case 18: 
      case 21: 
      case 22: 
      case 25: 
      case 32: 
      case 33: 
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
      case 101: 
      case 102: 
      case 103: 
      case 104: 
      case 114: 
      case 118: 
      case 119: 
      case 120: 
      case 122: 
      case 123: 
      case 126: 
      case 127: 
         this.setPhase(key);
         break;
      case 4: {
         // With selectAnimates, the first select resets the linkBar and sets pendingAction. update
         // calls handleKey(4) again once linkBar.timer reaches 600, and that call runs the
         // selected entry's key.
         if(selectAnimates && !pendingAction) {
            linkBar.reset();
            GameState.stage.moveTo(app);
            pendingAction = true;
            break;
         }

         ListHost list = (ListHost)content;
         this.handleKey(list.itemAt(list.selectedIndex).key);
         break;
      }
      case 5: {
         // Sends key 14 as a step (-120) and then as a press (-122) to the choice list of the
         // selected entry.
         ListHost list = (ListHost)content;
         MenuBase menu = (ListHost)list.itemAt(list.selectedIndex).childAt(1);
         menu.handleMessage(menu, -120, 14);
         menu.handleMessage(menu, -122, 14);
         break;
      }
      case 6: 
         // With sound on, music stops and tone 20 plays. Either way update then persists and shuts
         // down on the next tick.
         GameState.stage.moveTo(app);
         if(app.soundOn) {
            app.musicPlaying = false;
            app.channel.stop();
            app.playTone(20, true);
            this.elapsedTicks = 0;
         } else {
            this.elapsedTicks = 0;
         }

         this.exitRequested = true;
         break;
      case 11: {
         // Sound is on exactly when the first choice (index 0) of the first entry is selected;
         // turning it on plays tone 0, turning it off stops the channel.
         app.soundOn = ((ListHost)((ListHost)content).itemAt(0).childAt(1)).selectedIndex == 0;
         if(app.soundOn) {
            app.playTone(0, true);
            break;
         }

         app.musicPlaying = false;
         app.channel.stop();
         break;
      }
      case 13: {
         // insert the new score into the row's five-entry table, shifting lower entries down
         GameState state = app.state;
         ByteBuffer name = ((TextEntry)content).textSlot.text;
         int score = state.score;
         int row = state.row;
         int carryScore = score;
         ByteBuffer displacedName = new ByteBuffer();
         ByteBuffer carryName = new ByteBuffer();
         carryName.append(name);
         // Row r owns table slots (r-1)*5 to (r-1)*5+4. Because of >=, a new score goes above
         // equal scores. Example, row 2 holding 90, 70, 50, 30, 10 in slots 5 to 9, new score 60:
         // slot 7 takes 60, 50 and 30 move to 8 and 9, and 10 drops out.
         int base = (row - 1) * 5;
         int firstIndex = -1;
         boolean inserted = false;

         for(int i = base; i < 5 + base; ++i) {
            if(carryScore >= app.highScores[i] || inserted) {
               int displacedScore = app.highScores[i];
               displacedName.copyFrom(app.highScoreNames[i]);
               app.highScores[i] = carryScore;
               app.highScoreNames[i].copyFrom(carryName);
               carryScore = displacedScore;
               carryName.copyFrom(displacedName);
               inserted = true;
               if(firstIndex == -1) {
                  firstIndex = i;
               }
            }
         }

         // Row 2 turns the slot back into a position within the row: slot 7 becomes cursor 2.
         int cursor = firstIndex;
         if(state.row == 2) {
            cursor = firstIndex - 5;
         }

         app.cursorIndex = cursor;
         app.settingsChanged = true;
         // Settings are marked for saving, then phase 86 follows.
         this.handleKey(86);
         break;
      }
      case 17: 
         app.settingsChanged = true;
         this.handleKey(1);
         break;
      case 88: 
         app.resetProgress();
         app.settingsChanged = true;
         this.handleKey(1);
         break;
      case 98: 
         // Markers 0 and 1 are both set before going to phase 1.
         for(int i = 0; i < 2; ++i) {
            app.setMarker(i, true);
         }

         this.handleKey(1);
         break;
      case 99: 
         ((PuzzleScreen)this).resetGame();
         break;
      case 100: 
         this.handleKey(101);
         ((PuzzleScreen)this).resetHud();
         break;
      default: 
         handled = false;
      }

      return handled;
   } 

   /**
    * Resource 8 supplies three fonts: value 1 normal, value 2 highlight, value 3 dimmed.
    */
   public final void updateItem(ToggleSwitch item, boolean linked, boolean selected, int kind) {
      ObjectDecoder decoder = ((GameApp)GameState.stage).loadResource((byte)8, true);
      GlyphRun normal = (GlyphRun)decoder.getValue(1);
      // Kind 6 stays visible and shows the dimmed font while unlinked; every other kind is hidden
      // while unlinked.
      if(kind == 6) {
         GlyphRun dimmed = (GlyphRun)decoder.getValue(3);
         Slot slot = (Slot)item.childAt(0);
         GlyphRun font = linked ? normal : dimmed;
         slot.setFont(font);
      } else {
         item.setVisible(linked);
      }

      if(linked) {
         GlyphRun highlight = (GlyphRun)decoder.getValue(2);
         if(kind == 1 || kind == 5 || kind == 0 || kind == 8 || kind == 6 || kind == 10) {
            Slot slot = (Slot)item.childAt(0);
            GlyphRun font = selected ? highlight : normal;
            slot.setFont(font);
         }

         // Kind 9 shows its link target only while selected and, on selection, clears the target
         // list's selection when it is a ListHost.
         if(kind == 9) {
            Icon icon = (Icon)item.childAt(0);
            if(selected) {
               icon.setFrame(1);
               if(item.linkTarget instanceof ListHost) {
                  ((ListHost)item.linkTarget).setSelected(0, false);
               }
            } else {
               icon.setFrame(0);
            }

            item.linkTarget.setVisible(selected);
         }

         if(kind == 0) {
            ((Icon)item.childAt(1)).setVisible(selected);
         }

         if(kind == 7) {
            item.linkTarget.setVisible(selected);
         }

         // A selected kind 6 item puts the linkBar right after its label text.
         if(kind == 6 && selected) {
            ensureLinkBar();
            Slot slot = (Slot)item.childAt(0);
            ToggleSwitch anchorTarget = null;
            int width = slot.font.measureText(slot.text);
            int menuWidth = -1;
            boolean recenter = true;
            // On screen 19, key 10 keeps the bar at the text without recentering. Other entries
            // anchor it to their choice list's target.
            if(screenType == 19) {
               if(item.key == 10) {
                  recenter = false;
               } else {
                  ListHost list = (ListHost)item.childAt(1);
                  // On screen 19 the bar reaches past the widest entry, 26 further.
                  menuWidth = GameState.widestItem(list) + 26;
                  recenter = false;
                  anchorTarget = list.target;
               }
            }

            linkBar.anchor(slot, anchorTarget, width, menuWidth, recenter);
         }

         if(kind == 8) {
            TextEntry entry = (TextEntry)item.childAt(1);
            Slot slot = entry.textSlot;
            GlyphRun font = selected ? highlight : normal;
            slot.setFont(font);
            ByteBuffer text = entry.textSlot.text;
            if(selected) {
               ensureLinkBar();
               int width = slot.font.measureText(text);
               // When selected, the "..." placeholder is cleared and the bar is placed at width 1.
               // When deselected with empty text, the placeholder returns.
               if(text.contentEquals(GameState.encode("..."))) {
                  slot.setText(GameState.encode(""));
                  width = 1;
               }

               Widget widget = item.childAt(1);
               linkBar.anchor(widget, null, width, -1, true);
            } else {
               boolean empty = text.data[0] == 0;
               if(empty) {
                  slot.setText(GameState.encode("..."));
               }
            }

            entry.refresh();
         }
      }

   } 
}
