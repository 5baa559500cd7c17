/**
 * A timeline whose items each play over their own range of its time: bounds holds a start and a
 * length per item (32767: open end). Each tick passes an item the part of the step that overlaps
 * its range, in the item's own time. Removed items leave null slots that insert reuses.
 */
public final class TimedScoreTable extends ScoreTable{

     private short[]  bounds
          = null;


     /**
     * Reads the table as ScoreTable does, then the bounds, and sizes the item list to match.
     */
     public final void readFrom(ObjectReader reader){

          super.readFrom(reader);
          short count;
          bounds= reader.readShortArray(count = reader.readPackedShort());
          items.setSize(count / 2); // Give data slots a value
     }

     /** Items are placed with insert only. */
     public final void add(InputListener item){
     }

     /** Slots stay in place, aligned with bounds. */
     public final void compact(){
     }

     /** Without bounds, posts as a plain table. Otherwise passes each item
     the part of the step (position - delta, position] that overlaps its range.
     */
     public final void post(int position, int delta){

          // If no subsection areas, simply pass the time on

          if (bounds.length == 0) {
               super.post(position, delta);
               return;
          }

          // Calculate overlap, tick each item with its local time

          for (int i = 0; i < items.size(); i++) {
               InputListener item;
               if ((item = (InputListener)items.elementAt(i)) == null) continue;

               // The item's range; 32767 marks an open end

               int startPos = bounds[i<<1];
               short endPos;

               if ((endPos = bounds[(i<<1) + 1]) != 32767 ) endPos = (short)(startPos + endPos);
               int from = position - delta;

               int to = position;
               if ((position>=startPos && (from<=endPos || endPos == 32767)) ||
                    (from>=startPos && (position<=endPos || endPos == 32767))
               ) {
                    if (startPos > from) from = startPos;
                    if (endPos != 32767 && endPos < position) to = endPos;

                    item.tick(to - startPos, to - from);
               }
          }
     }
     /**
     * Removes all occurrences of the specified child. Iterates through
     * all child elements and sets the matching ones to null.
     */
     public final void remove(InputListener item){
          for (int i = 0; i < items.size(); i++) {
               if (items.elementAt(i) == item) items.setElementAt(null, i);
          }
     }

     /**
     * Puts the specified child into the first free slot, starting at the
     * given position with an open end. The length is not used.
     */
     public final void insert(InputListener item, int start, int length){
          int      i;

          for (i = 0; i < items.size(); i++) {
               if (items.elementAt(i) == null){
                    break;
               }
          }

          items.setElementAt(item, i);
          bounds[i<<1]      = (short)start;
          bounds[(i<<1) + 1]    = 32767;
     }

     public TimedScoreTable(){
     }

     /** Creates a blank table with the given number of item slots. */
     public TimedScoreTable(int slots){
          bounds = new short[slots << 1];
          items.setSize(slots); // Give data slots a value
     }
}
