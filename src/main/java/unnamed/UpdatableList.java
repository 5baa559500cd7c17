/*
 * Node that keeps child nodes in a Vector and passes input ticks on to them, with a running
 * position advanced by deltas scaled in 16.16 fixed point. It advances only while active is false
 * and scale is non-zero; either way, removed slots are compacted at the end of each onInput.
 */
package unnamed;

import java.util.Vector;

public class UpdatableList extends Node {
   public int position;
   public int fraction;
   public boolean active;
   public int scale = 65536;
   public Vector items;
   public boolean needsCompact;

   public UpdatableList() {
      // Grows 32 slots at a time.
      this.items = new Vector(0, 32);
      this.fraction = 0;
   }

   public void add(Node n) {
      // Duplicates are ignored.
      if(!this.contains(n)) {
         this.items.addElement(n);
      }

   }

   public void remove(Node n) {
      int index = this.items.indexOf(n);
      if(index >= 0) {
         // Removal only nulls the slot, so indexes stay put and a broadcast in progress neither
         // skips nor repeats a node; compaction waits for the end of onInput.
         this.items.setElementAt((Object)null, index);
         this.needsCompact = true;
      }

   }

   public final void purge() {
      Vector current = this.items;
      Vector removed = new Vector(current.capacity(), 32);
      Vector copy = new Vector(current.size(), 32);
      Node[] snapshot = new Node[current.size()];
      current.copyInto(snapshot);

      int index;
      for(index = 0; index < snapshot.length; ++index) {
         copy.addElement(snapshot[index]);
      }

      removed.removeAllElements();

      for(index = 0; index < removed.size(); ++index) {
         this.remove((Node)removed.elementAt(index));
      }

   }

   public final boolean contains(Node n) {
      if(this.items.indexOf(n) >= 0) {
         return true;
      }
      return false;
   }

   public void load(ObjectDecoder dec) {
      // Position, active flag and scale are read in that order, then the loaded items replace the
      // whole list.
      this.position = dec.readInt();
      this.active = dec.readBoolean();
      this.scale = dec.reader.readInt();
      Vector v = this.items;
      int count = dec.readInt();
      v.removeAllElements();
      v.ensureCapacity(count);

      for(int i = 0; i < count; ++i) {
         v.addElement((Node)dec.readValue((short)-1, true, false));
      }

      this.needsCompact = false;
   }

   public final boolean isReady() {
      // Ready, so onInput does not advance, when active is true or scale is 0.
      if(!this.active) {
         boolean stopped = false;
         if(this.scale == 0) {
            stopped = true;
         }

         if(!stopped) {
            return false;
         }
      }

      return true;
   }

   public void compactNulls() {
      if(this.needsCompact) {
         Vector v = this.items;

         while(true) {
            int hole = v.indexOf((Object)null);
            if(hole == -1) {
               return;
            }

            // Each hole is filled with the last element, which is then dropped; list order is not
            // kept, and a null moved this way is found again on the next pass.
            v.setElementAt((Node)v.elementAt(v.size() - 1), hole);
            v.removeElementAt(v.size() - 1);
         }
      }
   }

   public void broadcast(int value, int delta) {
      int initialSize = this.items.size();

      // Size is re-read on every pass, so nodes added by a callee are still reached, and null
      // slots are skipped.
      for(int index = 0; index < this.items.size(); ++index) {
         Node node = (Node)this.items.elementAt(index);
         if(node != null) {
            // items added during this pass receive no delta
            if(index >= initialSize) {
               delta = 0;
            }

            node.onInput(value, delta);
         }
      }
   }

   /**
    * Rewinds to position 0 and passes that position on to every child node.
    */
   public final void reset() {
      this.position = 0;
      this.fraction = 0;
      this.broadcast(0, 0);
   }

   public final void setScale(int s) {
      this.scale = s >> 0;
   }

   public void onInput(int value, int delta) {
      if(!this.isReady()) {
         if(this.scale != 65536) {
            // 16.16 fixed-point scaling; the remainder carries over to the next call
            int scaled = (int)((long)(delta << 16) * (long)this.scale >> 16) + this.fraction;
            delta = scaled >> 16;
            this.fraction = scaled - (delta << 16);
         }

         this.position += delta;
         this.broadcast(this.position, delta);
      }

      this.compactNulls();
   }
}
