/*
 * Switch with highlighted, selected and linked flags; each setter acts only on a change and
 * reports it through dispatchEvent with arg 1 or 0, using -125, -127 and -126 in that order. Key
 * 17 events drive the highlight: -122 clears it, -121 and -120 set it.
 */
package unnamed;

public final class ToggleSwitch extends Container {
   public Widget linkTarget;
   public boolean linked;
   public boolean highlighted;
   public boolean selected;
   public byte key;
   public byte kind;

   public final void setHighlighted(boolean v) {
      if(v != this.highlighted) {
         this.highlighted = v;
         this.dispatchEvent(this, -125, v?1:0);
      }
   }

   public final boolean handleEvent(Widget source, int evt, int arg) {
      if(evt >= -122 && evt <= -120 && (byte)arg == 17) {
         boolean active = true;
         if(evt == -122) {
            active = false;
         }

         this.setHighlighted(active);
         return true;
      } else {
         return super.handleEvent(source, evt, arg);
      }
   }

   public final void load(ObjectDecoder dec) {
      super.load(dec);
      // Read order must match the encoded data: target, linked, selected, highlighted, key, kind.
      this.linkTarget = (Widget)dec.readValue((short)-59, true, false);
      this.linked = dec.readBoolean();
      this.selected = dec.readBoolean();
      this.highlighted = dec.readBoolean();
      this.key = dec.readByte();
      this.kind = dec.readByte();
   }

   /**
    * A linked switch with a target stands in for that target; otherwise it answers with itself.
    */
   public final Widget resolveTarget() {
      if(this.linked && this.linkTarget != null) {
         return this.linkTarget;
      }

      return this;
   }

   public final void setSelected(boolean v) {
      if(v != this.selected) {
         this.selected = v;
         this.dispatchEvent(this, -127, v?1:0);
      }
   }

   public final void setLinked(boolean v) {
      if(v != this.linked) {
         this.linked = v;
         this.dispatchEvent(this, -126, v?1:0);
         // On unlinking, if the stage's current widget is this switch or lies anywhere below it in
         // the container chain, focus moves back to the switch.
         if(!this.linked) {
            // check whether the current widget lies inside this switch
            Widget w = GameState.stage.current;
            boolean found;

            while(true) {
               if(w == null) {
                  found = false;
                  break;
               }

               if(w == this) {
                  found = true;
                  break;
               }

               w = w.container;
            }

            if(found) {
               GameState.stage.moveTo(this);
            }
         }
      }

   }
}
