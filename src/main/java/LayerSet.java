import java.util.Vector;

/**
 * A sprite that holds child sprites, each bound to its own range starting
 * at a stored position, and clips each child to the part of a given range
 * that overlaps its bounds.
 */
public final class LayerSet extends SpriteBase{

     private short[]  bounds
          = null;


     public LayerSet(){
          super(42);
     }

     /**
     * Calls {@link #load load()} on the superclass, then reads the bounds
     * and sizes the child list to match.
     */
     public final void load(SpriteBase reader){

          super.load(reader);
          short count;
          bounds= reader.readShorts(count = reader.readShort());
          ((Vector)data[0]).setSize(count / 2); // Give data slots a value
     }

     public final void unused(SpriteBase canvas){
          // skip
     }

     /** Without bounds, renders as a plain sprite. Otherwise sets the clip
     of each layer to the part of the given range that overlaps its bounds.
     */
     public final void render(int position, int delta){

          // If no subsection areas, simply draw at 0 offset

          if (bounds.length == 0) {
               super.render(position, delta);
               return;
          }

          // Calculate overlap, set clips in each layer

          for (int i = 0; i < ((Vector)data[0]).size(); i++) {
               SpriteBase layer;
               if ((layer = (SpriteBase)((Vector)data[0]).elementAt(i)) == null) continue;

               // Set clip rect to fit bounds; 32767 marks an open end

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

                    layer.setClip(to - startPos, to - from);
               }
          }
     }
     /**
     * Removes all occurrences of the specified child. Iterates through
     * all child elements and sets the matching ones to null.
     */
     public final void remove(SpriteBase layer){
          for (int i = 0; i < ((Vector)data[0]).size(); i++) {
               if (((Vector)data[0]).elementAt(i) == layer) ((Vector)data[0]).setElementAt(null, i);
          }
     }

     /**
     * Puts the specified child into the first free slot, starting at the
     * given position with an open end. The length is not used.
     */
     public final void insert(SpriteBase layer, int start, int length){
          int      i;

          for (i = 0; i < ((Vector)data[0]).size(); i++) {
               if (((Vector)data[0]).elementAt(i) == null){
                    break;
               }
          }

          ((Vector)data[0]).setElementAt(layer, i);
          bounds[i<<1]      = (short)start;
          bounds[(i<<1) + 1]    = 32767;
     }

     /** Does nothing for a layer set. */
     public final void reset(){
     }

     /** Creates a blank LayerSet with the given number of layer slots. */
     public LayerSet(int slots){
          super(42);
          bounds = new short[slots << 1];
          ((Vector)data[0]).setSize(slots); // Give data slots a value
     }
}
