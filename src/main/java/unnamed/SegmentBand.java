/*
 * Time-windowed container: the child Vector in childRef[0] is paired slot by slot with
 * start/length pairs in ranges. advance renders each child whose window overlaps the step from
 * time - delta to time, passing time relative to the segment start. With no ranges it falls back
 * to the parent's advance. A length of 32767 leaves a segment open-ended.
 */
package unnamed;

import java.util.Vector;

public final class SegmentBand extends GameObject {
   public short[] ranges = null;

   public SegmentBand() {
      super(28);
   }

   public final void load(GameObject source) {
      super.load(source);
      // The stream holds start/length pairs, so count shorts give count / 2 child slots.
      short count = source.readShort();
      this.ranges = source.readShorts(count);
      ((Vector)super.childRef[0]).setSize(count / 2);
   }

   public final void reset() {
   }

   public final void advance(int time, int delta) {
      boolean empty;
      if (this.ranges.length == 0) {
         empty = true;
      } else {
         empty = false;
      }

      if (empty) {
         super.advance(time, delta);
      } else {
         for(int index = 0; index < ((Vector)super.childRef[0]).size(); ++index) {
            GameObject child = (GameObject)((Vector)super.childRef[0]).elementAt(index);
            if (child != null) {
               short start = this.ranges[index * 2];
               short length = this.ranges[index * 2 + 1];
               short end;
               if (length != 32767) {
                  end = (short)(start + length);
               } else {
                  end = 32767;
               }

               int previous = time - delta;
               int current = time;
               // 32767 marks an open-ended segment
               if (time >= start && (previous <= end || end == 32767) || previous >= start && (time <= end || end == 32767)) {
                  // Clip the step to the window. Example: start 100, length 50 (end 150), time
                  // 170, delta 80: previous 90 rises to 100 and current drops to 150, so the child
                  // renders at local time 50 with a step of 50.
                  if (start > previous) {
                     previous = start;
                  }

                  if (end != 32767 && end < time) {
                     current = end;
                  }

                  child.render(current - start, current - previous);
               }
            }
         }
      }

   }

   public SegmentBand(int capacity) {
      super(28);
      this.ranges = new short[capacity * 2];
      ((Vector)super.childRef[0]).setSize(capacity);
   }

   public final void addSegment(GameObject child, int start, int length) {
      Vector children = (Vector)super.childRef[0];

      int slot;
      // Takes the first empty slot. When every slot is full, slot equals the size and setElementAt
      // throws ArrayIndexOutOfBoundsException.
      for(slot = 0; slot < children.size(); ++slot) {
         if ((GameObject)children.elementAt(slot) == null) {
            break;
         }
      }

      children.setElementAt(child, slot);
      this.ranges[slot * 2] = (short)start;
      this.ranges[slot * 2 + 1] = (short)length;
   }

   public final void removeSegment(GameObject child) {
      Vector children = (Vector)super.childRef[0];

      // Clears every slot holding child but leaves its range pair, which the next addSegment into
      // that slot overwrites.
      for(int index = 0; index < children.size(); ++index) {
         if ((GameObject)children.elementAt(index) == child) {
            children.setElementAt((Object)null, index);
         }
      }

   }

   public final void detach(GameObject child) {
   }
}
