package unnamed;

/**
 * buffer layout: [0..3] outputs, [4..5] bounds in 16.16, [8..11] the last values reported to the
 * target.
 */
public abstract class Animator extends GameObject {
   public byte flags;
   public byte mode;
   public GameObject target;
   public int[] buffer;
   public int length;
   public byte cursor;

   public Animator() {
      super(29);
      this.buffer = GameUtil.newIntArray(12);
   }

   public final void setBounds(short x, short y) {
      this.buffer[4] = x << 16;
      this.buffer[5] = y << 16;
   }

   /**
    * Mode only moves from 0 to 1. Any mismatch also resets the cursor, so the next render notifies
    * afresh.
    */
   public final void setDirection(boolean forward) {
      boolean current;
      if (this.mode == 0) {
         current = true;
      } else {
         current = false;
      }

      if (forward != current) {
         this.mode = 1;
         this.cursor = 0;
      }

   }

   public void load(GameObject source) {
      this.target = (GameObject)source.readValue((short)-1, true, false);
      this.length = source.readInt();
      this.setDirection(source.readBoolean());
   }

   public abstract void render(int time, int delta);
}
