/**
 * Plays one row of another channel's table. readFrom loads that table and a row index. setNote
 * then wraps the row by the table's row count, at eight cells per row: 32 cells give 4 rows, so
 * row 6 becomes 2. It takes cells 6 and 7 as the new position unless useFirst or useSecond keeps
 * the current value. process passes the row, volume, pan and position to the table. In syncSlots,
 * block 7 reads slot 0 into setNote, adding offset slot 4 when useOffsets is set, and writes the
 * row back to slot 4. Other blocks go to Channel. Without a table, setNote and process do nothing.
 */
public final class TrackerChannel extends Channel
{
    public int[] values = new int[1];

    public Channel targetTable;
    public int row;

    public final void readFrom(Channel source) {
        sources[2] = null;
        super.readFrom(source);
        targetTable = (Channel)source.readObject((byte)37, true, false);
        row = source.readIndex();
        setNote(row);
    }
    
    public TrackerChannel()
    {
        super(60);
    }

    public final void process(Channel dst)
    {
        if(targetTable == null)
            return;
        targetTable.table(row,dst,volume,pan,first,second,useFirst != 0,useSecond != 0);
    }

    public final void syncSlots(int paramsID,boolean in,AbstractLayer layer)
    {
        if (paramsID == 7)
        {
            if(in)
            {
                int[] vals = values;
    
                for(int idx = 0; idx < 1; idx++)
                {
                    vals[idx] = layer.slots[idx];
                    if (layer.useOffsets != 0)
                        vals[idx] += layer.slots[4 + idx];
                }
                setNote(vals[0]);
            } else {
                int[] vals=new int[1];vals[0]=row;
                for(int idx = 0; idx < 1; idx++)
                {
                    layer.slots[4 + idx] = vals[idx];
                }
            }
        } else {
            super.syncSlots(paramsID,in,layer);
        }
    }

    public final void setNote(int newRow)
    {
            if(targetTable == null)
                return;
            
            // each table row holds 8 cells; the row index wraps around the table
            row = newRow % (((short[]) targetTable.sources[1]).length >> 3);
            
            short newFirst = ShortArrays.getCell(row, 6, (short[]) targetTable.sources[1]);
            short newSecond = ShortArrays.getCell(row, 7, (short[]) targetTable.sources[1]);
                            
            if(useFirst != 0)
                newFirst = first;
                if(useSecond != 0)
                    newSecond = second;
            super.setPosition(newFirst,newSecond);
    }
}
