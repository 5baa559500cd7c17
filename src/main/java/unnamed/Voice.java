/*
 * Base for voices that drive a target. Interpolator uses levels 0 to 3 for current values and 8 to
 * 11 for the last ones sent; setRange keeps 4 and 5 in 16.16 fixed point.
 */
package unnamed;

public abstract class Voice extends GameObject {
    public GameObject target;
    public int[] levels = Pool.allocInts(12);
    public byte state;
    public int position;
    public byte flags;
    public byte counter;
    
    public abstract void render(int time, int offset);
    
    public final void setRange(short min, short max)
    {
        levels[4] = min << 16;
        levels[5] = max << 16;
    }
    
    public final void setPlaying(boolean playing)
    {
        boolean stopped;
        if (state == 0)
            stopped = true;
        else
            stopped = false;
        // State 0 means playing; counter is reset only on a real change, which makes the next
        // render register with the target again.
        if (playing != stopped)
        {
            state = (byte)(playing ? 0 : 1);
            counter = 0;
        }
    }
    public Voice()
    {
        super(25);
    }
    
    public void load(GameObject data)
    {
        target = (GameObject)data.readObject((short)-1, true, false);
        position = data.readInt();
        setPlaying(data.readBoolean());
    }
}
