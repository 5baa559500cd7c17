import java.util.Vector;

/**
 * A timeline and tick list: each tick moves its position by the elapsed time, scaled by step
 * (16.16, 65536 is real time, negative runs backwards), and passes the position on to every item.
 * A stopped table, or one with step 0, does not move.
 */
public class ScoreTable extends InputListener {
   public int position;
   public int fraction;
   public boolean stopped;
   public int step = 65536;
   public Vector items = new Vector(0, 32);
   public boolean needsCompact;

   // Duplicates are ignored.
   public void add(InputListener item) {
      if(!this.contains(item)) {
         this.items.addElement(item);
      }
   }

   // Leaves a null hole so indexes stay stable during a post; compact fills the holes later.
   public void remove(InputListener item) {
      int index = this.items.indexOf(item);
      if(index >= 0) {
         this.items.setElementAt(null, index);
         this.needsCompact = true;
      }
   }

   public final boolean contains(InputListener item) {
      return this.items.indexOf(item) >= 0;
   }

   // Takes a snapshot of the items; nothing is queued for removal besides remove's holes.
   public final void stop() {
      Vector removed = new Vector(this.items.capacity(), 32);
      for(int i = 0; i < removed.size(); ++i) {
         this.remove((InputListener)removed.elementAt(i));
      }
   }

   public void readFrom(ObjectReader reader) {
      this.position = reader.stream.readInt();
      this.stopped = reader.stream.readByte() != 0;
      this.step = reader.stream.readInt();
      int count = reader.stream.readInt();
      Vector v = this.items;
      v.removeAllElements();
      v.ensureCapacity(count);
      for(int i = 0; i < count; ++i) {
         v.addElement((InputListener)reader.readValue((byte)0, true, false));
      }
      this.needsCompact = false;
   }

   public final boolean isStopped() {
      return this.stopped || this.step == 0;
   }

   // Each hole takes the last element, so order is not kept.
   public void compact() {
      if(this.needsCompact) {
         Vector v = this.items;
         int hole;
         while((hole = v.indexOf(null)) != -1) {
            v.setElementAt(v.elementAt(v.size() - 1), hole);
            v.removeElementAt(v.size() - 1);
         }
         this.needsCompact = false;
      }
   }

   // The size is read on each pass, so items added meanwhile are reached, with no delta.
   public void post(int position, int delta) {
      int initialSize = this.items.size();
      for(int index = 0; index < this.items.size(); ++index) {
         InputListener item = (InputListener)this.items.elementAt(index);
         if(item != null) {
            if(index >= initialSize) {
               delta = 0;
            }
            item.tick(position, delta);
         }
      }
   }

   // Back to position 0, passed on to every item.
   public final void rewind() {
      this.position = 0;
      this.fraction = 0;
      this.post(0, 0);
   }

   public final void setStep(int step) {
      this.step = step;
   }

   public void tick(int clock, int dt) {
      if(!this.isStopped()) {
         if(this.step != 65536) {
            // The remainder below one unit carries over to the next tick.
            int scaled = (int)((long)(dt << 16) * (long)this.step >> 16) + this.fraction;
            dt = scaled >> 16;
            this.fraction = scaled - (dt << 16);
         }
         this.position += dt;
         this.post(this.position, dt);
      }
      this.compact();
   }
}
