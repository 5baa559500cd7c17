/*
 * Ties one voice to a channel and an owner: play starts the voice on the channel, attach links it
 * into the owner, and release undoes both links and returns the slot to its idle values (priority
 * -1, startSample 32767, no owner). The priority taken in play decides how attach links the voice.
 */
package unnamed;

import java.util.Vector;

public final class ChannelSlot
{
    public int startSample;
    public int sampleId;
    public int priority;
    public Clock channel;
    public GameObject owner;
    public int handle;
    public int volume;
    public Interpolator voice;
    
    public final boolean play(int priority, short[] table, short[] fallback)
    {
        // Only a strictly higher priority takes over, and only while the channel's active is
        // non-zero; an idle slot has priority -1, so any priority of 0 or more wins.
        if (priority > this.priority && channel.active != 0)
        {
            // Release the previous sound
            if (this.priority != -1)
                release();
            this.priority = priority;
            
            // Use the given table if non-null, otherwise the fallback
            int startSample;
            short[] samples = table;
            if (table == null)
            {
                samples = fallback;
                // Start position 7 goes with the fallback table and 1 with a given one; this local
                // sets voice.position, not the startSample field.
                startSample = 7;
            }
            else
                startSample = 1;
            this.voice.samples = samples;
            
            // Initialize voice and play
            voice.target = channel;
            voice.position = startSample;
            voice.counter = 0;
            voice.flags = 0;
            // With counter and flags at 0, this first render calls updateVoice twice: once to
            // register the position, then once to send the levels.
            voice.render(0, 0);
            
            return true;
        }
        return false;
    }
    
    public final void release()
    {
        if (owner != null)
        {
            boolean inside;
            // The voice counts as linked only while it is in the owner's slot list; otherwise the
            // channel handle is left alone.
            if (((Vector)owner.slots[0]).indexOf(voice) >= 0)
                inside = true;
            else
                inside = false;
            if (inside)
            {
                // Unlink voice from channel
                channel.releaseHandle(handle);
                
                // Unlink voice from owner
                owner.removeItem(voice);
            }
        }
        startSample = 32767;
        owner = null;
        priority = -1;
    }
    
    public ChannelSlot(int sampleId, int volume)
    {
        this.sampleId = sampleId;
        this.volume = volume;
        priority = -1;
        startSample = 32767;
        handle = -1;
    }
    
    public final void attach(GameObject owner)
    {
        this.owner = owner;
        switch (priority)
        {
            case 0:
            case 1:
                // Attach sound
                owner.addChild(voice);
                break;
                
            // Sounds with range constraints
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
                // Convert owner to list container
                RangeList rangeList = (RangeList)owner;
                // Add new range to container
                Vector list = (Vector)rangeList.slots[0];
                int index = 0;
                // Takes the first null slot; the list needs one, since an index equal to its size
                // makes setElementAt throw.
                while (index < list.size())
                    if ((GameObject)list.elementAt(index) == null)
                        break;
                    else
                        ++index;
                list.setElementAt(voice, index);
                rangeList.ranges[index * 2] = (short)startSample;
                // The start comes from startSample, and the end 32767 marks the range as open in
                // RangeList.advance.
                rangeList.ranges[index * 2 + 1] = 32767;
                break;
                
            case 10:
            case 11:
                // Attach sound
                owner.addChild(this.voice);
                break;
        }
        startSample = 32767;
    }
}
