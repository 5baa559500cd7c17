/**
 * A menu entry or soft key: a container (its children are the label and what it shows) with a
 * content widget, and enabled, focused and pressed states; each setter sends an event up only
 * when the value changes (-126 enabled, -127 focused, -125 pressed). id is the action it stands
 * for and kind how the scene shows its states.
 */
public final class Command extends FrameReader {
   public Widget content;
   public boolean enabled;
   public boolean focused;
   public boolean pressed;
   public byte id;
   public byte kind;

   public final Widget getContent() {
      return this.content;
   }

   public final void setPressed(boolean v) {
      if(v != this.pressed) {
         this.pressed = v;
         this.dispatch(this, -125, v?1:0);
      }
   }

   public final boolean handleEvent(Widget source, int evt, int arg) {
      // Key 5 presses on -119 and -120 and releases on -121.
      if(evt >= -121 && evt <= -119 && (byte)arg == 5) {
         this.setPressed(evt != -121);
         return true;
      }
      return super.handleEvent(source, evt, arg);
   }

   // Reads the container, then the content (a typed value), enabled, focused, pressed, id, kind
   public final void readState(ObjectReader reader) {
      super.readState(reader);
      this.content = (Widget)reader.readValue((byte)0, true, false);
      this.enabled = reader.stream.readByte() != 0;
      this.focused = reader.stream.readByte() != 0;
      this.pressed = reader.stream.readByte() != 0;
      this.id = reader.stream.readByte();
      this.kind = reader.stream.readByte();
   }

   // A hidden command is a disabled one: its soft key does nothing
   public final void onVisibilityChanged() {
      this.setEnabled(this.visible);
   }

   public final void setFocused(boolean v) {
      if(v != this.focused) {
         this.focused = v;
         this.dispatch(this, -127, v?1:0);
      }
   }

   public final void setEnabled(boolean v) {
      if(v != this.enabled) {
         this.enabled = v;
         this.dispatch(this, -126, v?1:0);
         // A disabled command holding the focus, or holding the focused widget, takes the focus back.
         if(!this.enabled && this.hasAncestor(GameState.display.focusedWidget)) {
            GameState.display.setFocus(this);
         }
      }
   }
}
