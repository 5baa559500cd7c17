/**
 * Phone-keypad text field: the digit keys enter letters or digits, '*' toggles case, clear
 * deletes, and a pending letter is fixed by a timer or another key. label shows the text and
 * caret blinks at the cursor.
 */
public final class ItemSelection extends FrameReader {
   public ByteString input = new ByteString();
   public Widget caret;
   public Animation label;
   public ByteString keyMap = ByteHelper.stringToBytes("0@1abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9 ");
   /**
    * keyMap slice of key k runs from keyOffsets[k] up to keyOffsets[k+1]: key 3 covers "abc2",
    * key 1 only '0', key 11 nothing.
    */
   public int[] keyOffsets = {0, 0, 1, 3, 7, 11, 15, 19, 23, 28, 32, 37, 37, 38};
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

   // Shifts the cursor, restarts the caret blink and places the caret under the cursor's character.
   public final void moveCursor(int dx) {
      this.cursor += dx;
      if(this.caret != null) {
         this.blinkTimer = 800;
         this.caret.setVisible(this.focused);
      }
      int pos = this.cursor;
      int column = pos;
      int line = 0;
      ByteString lineText = this.label.text;
      if(this.label.wrapped) {
         // The first line whose end is not below the cursor; past the last line it stays on the last.
         while(line < this.label.lineCount - 1 && pos > (this.label.lineRanges[line] >> 16) + 1) {
            ++line;
         }
         int start = this.label.lineRanges[line] & 0xffff;
         column = pos - start;
         lineText = new ByteString(this.label.text, start, 1 + (this.label.lineRanges[line] >> 16) - start);
      }
      ByteString measured = new ByteString(lineText);
      short lineWidth = (short)this.label.font.stringWidth(measured, 0, GameState.lengthOf(measured.bytes), false);
      int x = this.label.font.stringWidth(measured, 0, column, false) + ByteHelper.alignOffset(this.label.alignment, this.label.width, lineWidth);
      // The caret is kept inside the field.
      int limit = this.width - this.caret.width;
      if(x < limit) {
         limit = x;
      }
      this.caret.setPosition((short)limit, (short)(line * this.label.font.height()));
   }

   // Shows the input in the label and sizes the field to it
   public final void update() {
      this.label.setText(new ByteString(this.input));
      if(!this.label.wrapped) {
         this.label.layoutSingleLine(false);
      } else {
         this.setSize((short)(this.label.width + this.caret.width), this.label.height);
      }
   }

   private byte currentChar() {
      if(this.numeric) {
         return (byte)(48 + (this.lastKey - 1));
      }
      byte c = this.keyMap.bytes[this.charIndex];
      if(this.uppercase && c >= 97 && c <= 122) {
         return (byte)(c - 32);
      }
      return c;
   }

   // Writes the first character of the key at the cursor; ignored once the text reaches maxLength.
   private void commitKey(byte key) {
      if(GameState.lengthOf(this.input.bytes) < this.maxLength) {
         if(this.multiTapTimer > 0) {
            this.multiTapTimer = -1;
            this.moveCursor(1);
         }
         this.lastKey = key;
         this.charIndex = this.keyOffsets[key];
         this.input.insertByte(this.cursor, this.currentChar());
         this.update();
         // Keys with one character advance at once; others wait 800 ms so presses can cycle.
         if(this.numeric || this.keyOffsets[key] == this.keyOffsets[key + 1] - 1) {
            this.moveCursor(1);
         } else {
            this.multiTapTimer = 800;
            this.moveCursor(0);
         }
      }
   }

   public final boolean handleEvent(Widget source, int evt, int arg) {
      if(evt == -128) {
         boolean gained = arg == 1;
         if(gained != this.focused) {
            this.focused = gained;
            this.multiTapTimer = 0;
            this.cursor = GameState.lengthOf(this.input.bytes);
            this.moveCursor(0);
            if(this.focused) {
               GameState.display.listeners.add(this);
            } else {
               GameState.display.listeners.remove(this);
            }
         }
         return true;
      }
      if(evt >= -121 && evt <= -119) {
         // Digits 7 to 16 are keys 1 to 10, '*' (17) key 11, '#' (18) key 12, clear (25) deletes.
         byte code = (byte)arg;
         byte key = code >= 7 && code <= 18 ? (byte)(code - 6) : code == 25 ? (byte)18 : 0;
         if(key != 0) {
            if(key == 18 && GameState.lengthOf(this.input.bytes) == 0) {
               if(this.multiTapTimer > 0) {
                  this.multiTapTimer = -1;
                  this.moveCursor(1);
               }
               return false;
            }
            // Only the release changes the text.
            if(evt == -121) {
               if(key == 11 || key == 18) {
                  if(this.multiTapTimer > 0) {
                     this.multiTapTimer = -1;
                     this.moveCursor(1);
                  }
                  if(key == 11 && !this.locked) {
                     this.uppercase = !this.uppercase;
                  }
                  if(key == 18 && this.cursor > 0) {
                     this.input.removeChars(this.cursor - 1, 1);
                     this.update();
                     this.moveCursor(-1);
                  }
               } else if(this.numeric && key == 12) {
                  return true;
               } else if(this.multiTapTimer <= 0 || key != this.lastKey) {
                  this.commitKey(key);
               } else {
                  // The same key again cycles to its next character, in place.
                  ++this.charIndex;
                  this.multiTapTimer = 800;
                  if(this.charIndex == this.keyOffsets[this.lastKey + 1]) {
                     this.charIndex = this.keyOffsets[this.lastKey];
                  }
                  this.input.removeChars(this.cursor, 1);
                  this.input.insertByte(this.cursor, this.currentChar());
                  this.update();
                  this.moveCursor(0);
               }
               this.dispatch(this, -110, 0);
            }
            return true;
         }
      }
      return super.handleEvent(source, evt, arg);
   }

   /**
    * Reads the container, then the caret (a typed value), the label (a typed value), the maximum
    * length, and the uppercase, locked and numeric flags.
    */
   public final void readState(ObjectReader reader) {
      super.readState(reader);
      this.caret = (Widget)reader.readValue((byte)0, true, false);
      this.label = (Animation)reader.readValue((byte)0, true, false);
      this.input.assignFrom(this.label.text);
      this.label.setParent(this);
      this.maxLength = reader.readPackedShort();
      this.uppercase = reader.stream.readByte() != 0;
      this.locked = reader.stream.readByte() != 0;
      this.numeric = reader.stream.readByte() != 0;
      if(this.caret != null) {
         this.caret.setParent(this);
         this.caret.setVisible(this.focused);
         this.moveCursor(0);
      }
   }

   public final void tick(int clock, int dt) {
      if(this.focused) {
         this.blinkTimer -= dt;
         if(this.blinkTimer <= 0 && this.caret != null) {
            this.blinkTimer = 800;
            this.caret.setVisible(!this.caret.visible);
         }
         // When the pending window runs out, the letter is fixed and the cursor steps past it.
         if(this.multiTapTimer > 0) {
            this.multiTapTimer -= dt;
            if(this.multiTapTimer <= 0) {
               this.moveCursor(1);
            }
         }
      }
   }
}
