package unnamed;

/**
 * Voice that turns a short[] table into channel levels. Layout: [0] frame count, [1] channels, [2]
 * bytes per value, [3] scale, [4] interpolate flag, [5] loop length (0 means no loop), then frame
 * times from [6], then packed values.
 */
public final class Interpolator extends Voice {
    public short[] samples;
    
    public final void load(GameObject src)
    {
        // Read reference
        super.load(src);
        
        // Set sample reference
        samples = (short[])src.readObject((short)17, false, false);
    }
    
    public final void render(int time, int offset){
        short[] frames;
        
        // Nothing to render without a target
        if (target == null)
            return;
            
        frames = samples;
        
        // Basic interpolated render
        {
            int frame;
            int[] output = levels;
            int localTime = time;
            short numChannels = frames[1];
            short loopLength = frames[5];
            int[] mixBuffer = Util.mixBuffer;
            
            // With a loop, time wraps into 0 to loop-1, even when negative: loop 100 and time -30
            // give 70.
            if (loopLength != 0) {
                localTime %= loopLength;
                if (localTime < 0)
                    localTime += loopLength;
            }
            
            // Find the segment we want
            frame = Util.findSegment(localTime, frames);
            // Copy it out
            Util.unpackSamples(frame, mixBuffer, 0, frames);
            // If interpolation is enabled, linterp.
            if (frames[4] == 1) {
                int diff;
                int weight;
                int nextFrame = frame + 1;
                
                // Copy the next sample in
                Util.unpackSamples(nextFrame, mixBuffer, 4, frames);
                
                // Cheap special case
                diff = 0;
                // Past the last frame with a loop, the next frame is the first frame one loop
                // later. diff therefore spans the wrap, and localTime moves forward a loop when it
                // lies before the last frame's time.
                if (nextFrame >= frames[0]) {
                    if (frames[5] != 0) {
                        diff = frames[5] - frames[frame + 6] + frames[6];
                        if (localTime < frames[frame + 6])
                            localTime += frames[5];
                    }
                } else
                    diff = frames[nextFrame + 6] - frames[frame + 6];
                    
                // Fixed point lerp.
                // Here we render out channels one through numchannels,
                // interpolating from current to next
                weight = (diff == 0)
                    ? 0x10000
                    : (((localTime - frames[frame + 6]) << 16) / diff);
                // weight is a 16.16 fraction toward the next frame, where 0x10000 means all next.
                // Frame times 100 and 200 at position 150 give 0x8000, an even blend. preShift
                // scales values to 16.16: a scale of 4 shifts by 12.
                int preShift = 16 - frames[3]; // Set prescaler
                for (int i = 0; i < numChannels; ++i) {
                    output[i] = (int)(((long)(mixBuffer[i] << preShift)
                        * (0x10000 - weight)) >> 16)
                        + (int)(((long)(mixBuffer[4 + i] << preShift)
                        * weight) >> 16);
                }
            } else { // No interpolation, just set normalized levels
                for (int i = 0; i < numChannels; ++i)
                    output[i] = mixBuffer[i] << (16 - frames[3]);
            }
        }
        
        // Update gain level
        if (target == null)
            return;
        else if (counter == 0)
        {
            // counter 0 means not yet registered. It registers with updateVoice(false) once, then
            // sets counter to 1.
            target.updateVoice(position, false, this);
            counter = 1;
        }
        boolean changed;
        // flags 0 means no levels have been pushed yet, so it always pushes. Otherwise it pushes
        // only if one of levels 0..3 differs from the saved copy in 8..11.
        if (flags != 0)
        {
            changed = false;
            for (int i = 0; i < 4; ++i)
            {
                boolean same;
                if (levels[8 + i] == levels[i])
                    same = true;
                else
                    same = false;
                if (!same)
                {
                    changed = true;
                    break;
                }
            }
        }
        else
            changed = true;
        if (changed)
        {
            target.updateVoice(position, true, this);
            for (int i = 0; i < 4; ++i)
                levels[8 + i] = levels[i];
            flags = 1;
        }
    }
}
