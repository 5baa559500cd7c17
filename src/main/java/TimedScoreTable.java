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
     the part of the step (wabs - werror, wabs] that overlaps its range.
     */
     public final void post(int wabs, int werror){

          // If no subsection areas, simply pass the time on

          if (bounds.length == 0) {
               super.post(wabs, werror);
               return;
          }

          // Calculate overlap, tick each item with its local time

          for (int i = 0; i < items.size(); i++) {
               InputListener l;
               if ((l = (InputListener)items.elementAt(i)) == null) continue;

               // The item's range; 32767 marks an open end

               int startPos = bounds[i<<1];
               short endPos;

               if ((endPos = bounds[(i<<1) + 1]) != 32767 ) endPos = (short)(startPos + endPos);
               int clipstartPos = wabs - werror;

               int x1 = wabs;
               if ((wabs>=startPos && (clipstartPos<=endPos || endPos == 32767)) ||
                    (clipstartPos>=startPos && (wabs<=endPos || endPos == 32767))
               ) {
                    if (startPos > clipstartPos) clipstartPos = startPos;
                    if (endPos != 32767 && endPos < wabs) x1 = endPos;

                    l.tick(x1 - startPos, x1 - clipstartPos);
               }
          }
     }
     /**
     * Removes all occurrences of the specified child. Iterates through
     * all child elements and sets the matching ones to null.
     */
     public final void remove(InputListener obj){
          for (int i = 0; i < items.size(); i++) {
               if ((InputListener)items.elementAt(i) == obj) items.setElementAt(null, i);
          }
     }

     /**
     * Puts the specified child into the first free slot, starting at the
     * given position with an open end. The width is not used.
     */
     public final void insert(InputListener obj, int startx, int width){
          int      i;

          for (i = 0; i < items.size(); i++) {
               if ((InputListener)items.elementAt(i) == null){
                    break;
               }
          }

          items.setElementAt(obj, i);
          bounds[i<<1]      = (short)startx;
          bounds[(i<<1) + 1]    = 32767;
     }

     public TimedScoreTable(){
     }

     /** Creates a blank table with the given number of item slots. */
     public TimedScoreTable(int par){
          bounds = new short[par << 1];
          items.setSize(par); // Give data slots a value
     }
}
