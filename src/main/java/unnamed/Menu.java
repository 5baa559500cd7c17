package unnamed;

/**
 * values layout: [0..3] outputs, [4..7] the base read from the target in 16.16, [8..11] the last
 * values reported to the target. property is the index of the target's property.
 */
public abstract class Menu extends Node {
   public byte flags;
   public byte mode;
   public Node target;
   public int[] values;
   public int property;
   public byte cursor;

   public Menu() {
      this.values = new int[12];
   }

   public final void putPoint(short x, short y) {
      this.values[4] = x << 16;
      this.values[5] = y << 16;
   }

   /**
    * forward sets mode 0, otherwise 1. Any change also resets the cursor, so the next render
    * notifies afresh.
    */
   public final void setEnabled(boolean forward) {
      boolean current;
      if (this.mode == 0) {
         current = true;
      } else {
         current = false;
      }

      if (forward != current) {
         this.mode = (byte)(forward ? 0 : 1);
         this.cursor = 0;
      }

   }

   public void load(ObjectDecoder source) {
      this.target = (Node)source.readValue((short)-1, true, false);
      this.property = source.readInt();
      this.setEnabled(source.readBoolean());
   }

   public abstract void onInput(int time, int delta);
}
