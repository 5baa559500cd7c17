/*
 * Renders items over time windows. Each item in slots[0] has a pair in ranges: a start, and either
 * a length or 32767 for no end. advance renders only the items whose range meets the window from
 * time minus offset to time. removeItem nulls a slot instead of removing it, so indexes stay
 * paired with ranges.
 */
package unnamed;

import java.util.Vector;

public final class RangeList extends GameObject {
    public short[] ranges = null;
    
    public RangeList() {
        super(61);
    }
    
    public final void removeItem(GameObject item)
    {
        Vector list = (Vector)slots[0];
        for (int i = 0; i < list.size(); ++i)
            if ((GameObject)list.elementAt(i) == item)
                list.setElementAt(null, i);
    }
    
    public final void load(GameObject src)
    {
        super.load(src);
        short size = src.readShort();
        // Two shorts per item, so 6 shorts give 3 item slots.
        ranges = src.readShorts(size);
        ((Vector)slots[0])
            .setSize(size / 2);
    }
    
    public final void reset()
    {
    }
    
    public final void advance(int time, int offset)
    {
        final int noEnd = 32767;
        
        // Sane default
        if (ranges.length == 0)
        {
            super.advance(time, offset);
            return;
        }
        for (int i = 0; i < ((Vector)slots[0]).size(); ++i) {
            // Get current item
            GameObject item = (GameObject)((Vector)slots[0]).elementAt(i);
            if (item == null) continue;
            
            // Get range for current item
            int min = ranges[i * 2];
            int max = ranges[i * 2 + 1];
            
            // Process relative ranges
            if (max != 32767)
                max = (short)(max + min);
                
            // Example: start 100 and length 50 give end 150. Time 160 with offset 30 is the window
            // 130 to 160, clipped to 130 to 150, so the item renders with time 50 and offset 20.
            int from = time - offset;
            int to = time;
                
            // Skip items whose range does not overlap the interval
            if (!((to >= min && (from <= max || max == noEnd)) || 
            (from >= min && (to <= max || max == noEnd))))
                continue;
                
            // Clip the interval to the range
            if (min > from)
                from = min;
            if (max != 32767 && max < to)
                to = max;
                
            item.render(to - min, to - from);
        }
    }
    
    // Unimplemented method
    public final void addChild(GameObject item)
    {
    }
    
    public RangeList(int size) {
        super(61);
        ranges = new short[size * 2];
        ((Vector)slots[0]).setSize(size);
    }
}
