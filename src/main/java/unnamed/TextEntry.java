/*
 * Phone-style text field: digit keys enter characters by multi-tap, cycling through a key's
 * letters while multiTapTimer runs, or enter digits directly in numeric mode. The text lives in
 * text and is copied to textSlot for layout after every edit, then moveCursor places the caret
 * from the laid-out lines and font widths. While focused the field sits in the stage pool, so
 * onInput blinks the caret every 800 ms and commits a pending letter when its timer runs out.
 */
package unnamed;

public final class TextEntry extends Container {
   public ByteBuffer text;
   public Widget caret;
   public Slot textSlot;
   public ByteBuffer keyMap;
   /**
    * Key k owns keyMap characters from keyOffsets[k] up to keyOffsets[k+1] - 1: key 3 gives a, b,
    * c, 2, key 1 only 0, key 11 none and key 12 a space; index 13 closes key 12's range.
    */
   public int[] keyOffsets = new int[14];
   public short maxLength = 255;
   public int cursor;
   public boolean locked;
   public int charIndex;
   public boolean focused;
   public byte lastKey;
   public int blinkTimer;
   public int multiTapTimer;
   public boolean uppercase;
   public boolean numeric;

   public TextEntry() {
      this.text = new ByteBuffer();
      this.keyMap = new ByteBuffer();
      this.keyMap.copyFrom(GameState.encode("0@1abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9 "));
      this.keyOffsets[1] = 0;
      this.keyOffsets[2] = 1;
      this.keyOffsets[3] = 3;
      this.keyOffsets[4] = 7;
      this.keyOffsets[5] = 11;
      this.keyOffsets[6] = 15;
      this.keyOffsets[7] = 19;
      this.keyOffsets[8] = 23;
      this.keyOffsets[9] = 28;
      this.keyOffsets[10] = 32;
      this.keyOffsets[11] = 37;
      this.keyOffsets[12] = 37;
      this.keyOffsets[13] = 38;
   }

   private void moveCursor(int dx) {
      this.cursor += dx;
      boolean visible = this.focused;
      if(this.caret != null) {
         this.blinkTimer = 800;
         this.caret.setVisible(visible);
      }

      Slot slot = this.textSlot;
      int pos = this.cursor;
      short[] point;
      // The caret point is column and row: unsegmented text is one row with column pos, segmented
      // text is searched line by line.
      if(!slot.isSegmented) {
         point = GameState.toPoint((short)pos, (short)0);
      } else {
         // find the line that holds the cursor
         short line;
         // Picks the first line whose end is not below the cursor; past the last line it stays on
         // the last.
         for(line = 0; line < slot.lineCount && pos > slot.offsets[line + 1]; ++line) {
         }

         if(line == slot.lineCount) {
            --line;
         }

         point = GameState.toPoint((short)(pos - slot.offsets[line]), line);
      }

      short[] caretPoint = GameState.copyPoint(point);
      Slot lineSlot = this.textSlot;
      short row = caretPoint[1];
      ByteBuffer lineText;
      if(!lineSlot.isSegmented) {
         lineText = lineSlot.text;
      } else {
         lineText = new ByteBuffer(lineSlot.text, lineSlot.offsets[row], lineSlot.offsets[row + 1] - lineSlot.offsets[row]);
      }

      ByteBuffer measured = new ByteBuffer(lineText);
      // The whole line width sets the alignment indent and the width up to the column gives the
      // caret x; x is capped so the caret stays inside the field, and y is the row times the font
      // height.
      short lineWidth = (short)this.textSlot.font.measureText(measured, 0, GameState.textLength(measured.data), false);
      int caretX = this.textSlot.font.measureText(measured, 0, caretPoint[0], false);
      short indent = GameState.measure(this.textSlot.alignment, this.textSlot.width, lineWidth);
      int x = caretX + indent;
      int limit;
      if(x < (limit = this.width - this.caret.width)) {
         limit = x;
      }

      caret.setPosition((short)limit, (short)(caretPoint[1] * this.textSlot.font.height()));
   }

   private void relayout() {
      this.textSlot.setText(new ByteBuffer(this.text));
      // Single-line text is laid out in place; segmented text instead resizes the field to the
      // slot plus room for the caret.
      if(!this.textSlot.isSegmented) {
         this.textSlot.layoutOneLine(false);
      } else {
         this.setSize((short)(this.textSlot.width + this.caret.width), this.textSlot.height);
      }

   }

   private byte currentChar() {
      if(this.numeric) {
         // Numeric mode maps key k to digit k - 1, so key 1 types 0 and key 10 types 9.
         return (byte)(48 + (this.lastKey - 1));
      } else {
         byte c = this.keyMap.data[this.charIndex];
         byte result = c;
         // Uppercase shifts characters from a onward by the gap between a and A; digits, @ and
         // space fall below a and stay as they are.
         if(this.uppercase) {
            int offset = c - 97;
            if(offset >= 0 && offset <= 26) {
               result = (byte)(65 + offset);
            }
         }

         return result;
      }
   }

   private void commitKey(byte key) {
      // A full field ignores the key entirely, leaving any pending letter pending.
      if(GameState.textLength(this.text.data) < this.maxLength) {
         // A letter still waiting on its timer is committed by moving the cursor past it before
         // the new key is inserted.
         if(this.multiTapTimer > 0) {
            this.multiTapTimer = -1;
            this.moveCursor(1);
         }

         this.lastKey = key;
         this.charIndex = this.keyOffsets[this.lastKey];
         this.text.insertAt(this.cursor, this.currentChar());
         this.relayout();
         boolean multiTap;
         if(this.numeric) {
            multiTap = false;
         } else {
            // Multi-tap applies only when the key owns more than one character: key 1 holds just 0
            // and is committed at once, while key 3 waits 800 ms with the cursor left on the
            // inserted a.
            multiTap = this.keyOffsets[this.lastKey] != this.keyOffsets[this.lastKey + 1] - 1;
         }

         if(!multiTap) {
            this.moveCursor(1);
         } else {
            this.multiTapTimer = 800;
            this.moveCursor(0);
         }
      }

   }

   public final boolean handleEvent(Widget source, int evt, int arg) {
      if(evt == -128) {
         // Focus events carry 1 for gained, and a repeat of the current state changes nothing;
         // otherwise the cursor jumps to the end of the text and the field joins or leaves the
         // stage pool.
         boolean gained = arg == 1;
         if(gained != this.focused) {
            this.focused = gained;
            this.multiTapTimer = 0;
            this.cursor = GameState.textLength(this.text.data);
            this.moveCursor(0);
            if(this.caret != null) {
               this.blinkTimer = 800;
               this.caret.setVisible(gained);
            }

            if(this.focused) {
               GameState.stage.moveTo(this);
               this.addToPool();
            } else {
               GameState.stage.pool.remove(this);
            }
         }

         return true;
      } else if(evt >= -122 && evt <= -120) {
         byte key = (byte)arg;
         if(key >= 1 && key <= 12 || key == 18) {
            // Key 18 on an empty field commits any pending letter and returns false, leaving the
            // event to other handlers.
            if(key == 18 && GameState.textLength(this.text.data) == 0) {
               if(this.multiTapTimer > 0) {
                  this.multiTapTimer = -1;
                  this.moveCursor(1);
               }

               return false;
            }

            // Only event -122 edits the text; -121 and -120 for these keys are consumed with no
            // change.
            if(evt == -122) {
               switch(key) {
               case 11:
                  if(this.multiTapTimer > 0) {
                     this.multiTapTimer = -1;
                     this.moveCursor(1);
                  }

                  boolean toggled = !this.uppercase;
                  // A locked field keeps its case.
                  if(!this.locked) {
                     this.uppercase = toggled;
                  }
                  break;
               case 18:
                  if(this.multiTapTimer > 0) {
                     this.multiTapTimer = -1;
                     this.moveCursor(1);
                  }

                  // Key 18 deletes the character before the cursor, after any pending letter is
                  // committed.
                  if(this.cursor > 0) {
                     this.text.deleteAt(this.cursor - 1);
                     this.relayout();
                     this.moveCursor(-1);
                  }
                  break;
               default:
                  // Numeric mode ignores key 12, so no space is typed.
                  if(this.numeric && (key == 11 || key == 12)) {
                     return true;
                  }

                  // A new key or an expired timer commits a fresh character; the same key within
                  // 800 ms replaces the pending one in place.
                  if(this.multiTapTimer <= 0) {
                     this.commitKey(key);
                  } else if(key != this.lastKey) {
                     this.commitKey(key);
                  } else {
                     // same key pressed again: cycle to the next letter on it
                     ++this.charIndex;
                     this.multiTapTimer = 800;
                     // Passing the end of the key's range wraps back: key 3 pressed five times
                     // gives a, b, c, 2, then a again.
                     if(this.charIndex == this.keyOffsets[(byte)(this.lastKey + 1)]) {
                        this.charIndex = this.keyOffsets[this.lastKey];
                     }

                     this.text.deleteAt(this.cursor);
                     this.text.insertAt(this.cursor, this.currentChar());
                     this.relayout();
                     this.moveCursor(0);
                  }
               }
            }

            return true;
         }

         return super.handleEvent(source, evt, arg);
      } else {
         return super.handleEvent(source, evt, arg);
      }
   }

   public final void load(ObjectDecoder dec) {
      super.load(dec);
      // Values are read in a fixed order, caret, text slot, max length, uppercase, locked,
      // numeric, which must match the encoded data.
      this.caret = (Widget)dec.readValue((short)-59, true, false);
      this.textSlot = (Slot)dec.readValue((short)14, true, false);
      this.text.copyFrom(this.textSlot.text);
      this.textSlot.setContainer(this);
      this.maxLength = dec.readShort();
      this.uppercase = dec.readBoolean();
      this.locked = dec.readBoolean();
      this.numeric = dec.readBoolean();
      // The caret is detached, then re-attached to this field so it ends up as a child here with
      // visibility matching focus.
      Widget loaded = this.caret;
      if(this.caret != null) {
         this.caret.setContainer((Container)null);
         this.caret = null;
      }

      this.caret = loaded;
      if(this.caret != null) {
         this.caret.setContainer(this);
         this.caret.setVisible(this.focused);
         this.moveCursor(0);
      }

   }

   public final void refresh() {
      // Takes the slot's current text back into the field and puts the cursor at its end.
      this.text.copyFrom(this.textSlot.text);
      this.cursor = GameState.textLength(this.text.data);
      this.relayout();
      this.moveCursor(0);
   }

   public final void onInput(int lastTime, int deltaTime) {
      if(this.focused) {
         this.blinkTimer -= deltaTime;
         if(this.blinkTimer <= 0) {
            boolean show;
            // Each time the blink timer runs out the caret visibility flips and the timer restarts
            // at 800.
            if(!this.caret.visible) {
               show = true;
            } else {
               show = false;
            }

            if(this.caret != null) {
               this.blinkTimer = 800;
               this.caret.setVisible(show);
            }
         }

         if(this.multiTapTimer > 0) {
            this.multiTapTimer -= deltaTime;
            // An expired multi-tap timer commits the pending letter by stepping the cursor past
            // it.
            if(this.multiTapTimer <= 0) {
               this.moveCursor(1);
            }
         }
      }

   }
}
