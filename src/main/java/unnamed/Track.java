/*
 * Drives one property of a Node from a keyframe table. onInput wraps time into the loop, finds the
 * current frame and unpacks its samples into GameState.mixBuffer. When the interpolate flag is
 * set, it blends towards the next frame. The result is scaled to 16 fraction bits in super.values.
 * The target is read once after the cursor resets and written only when the first four outputs
 * change. Header words used: [0] frame count, [1] channels, [3] fraction bits, [4] interpolate
 * flag, [5] loop length, with frame times from [6].
 */
package unnamed;

public final class Track extends Menu {
   public short[] keyframes;

   public final void bind(Node target, int property) {
      super.target = target;
      super.property = property;
   }

   public final void load(ObjectDecoder source) {
      super.load(source);
      this.keyframes = (short[])source.readValue((short)7, false, false);
   }

   public final void onInput(int time, int delta) {
      if (super.target != null) {
         short[] frames = this.keyframes;
         int[] output = super.values;
         int localTime = time;
         short channels = frames[1];
         short loopLength = frames[5];
         int[] samples = GameState.mixBuffer;
         // Java % keeps the sign of time, so a negative result is shifted up: time -30 with loop
         // 100 gives 70.
         if (loopLength != 0) {
            localTime = time % loopLength;
            if (localTime < 0) {
               localTime += loopLength;
            }
         }

         int frame = GameState.findSegment(localTime, frames);
         GameState.unpackSamples(frame, samples, 0, frames);
         if (frames[4] == 1) {
            // interpolate linearly towards the next keyframe
            GameState.unpackSamples(frame + 1, samples, 4, frames);
            boolean isLast = frame + 1 >= frames[0];
            int frameStart;
            int span;
            // On the last frame of a looping table, the span runs to the loop end and on to the
            // first frame time. Example: times 0, 40 and 80 with loop 100 at frame 2 give 100 - 80
            // + 0 = 20. Without looping the span stays 0, so the next samples are taken whole.
            if (isLast) {
               frameStart = frames[6 + frame];
               span = 0;
               if (frames[5] != 0) {
                  span = frames[5] - frameStart + frames[6];
                  if (localTime < frameStart) {
                     localTime += frames[5];
                  }
               }
            } else {
               frameStart = frames[6 + frame];
               span = frames[6 + (frame + 1)] - frameStart;
            }

            int fraction;
            if (span == 0) {
               fraction = 65536;
            } else {
               // Fraction in 1/65536 units: localTime 90, start 80 and span 20 give 32768,
               // halfway.
               fraction = (localTime - frameStart << 16) / span;
            }

            // Samples carry frames[3] fraction bits; shifting by 16 minus that gives 16 fraction
            // bits, e.g. frames[3] = 8 shifts by 8.
            int shift = 16 - frames[3];

            for(int channel = 0; channel < channels; ++channel) {
               output[channel] = (int)((long)(samples[channel] << shift) * (long)(65536 - fraction) >> 16) + (int)((long)(samples[4 + channel] << shift) * (long)fraction >> 16);
            }
         } else {
            for(int channel = 0; channel < channels; ++channel) {
               output[channel] = samples[channel] << 16 - frames[3];
            }
         }

         if (super.target != null) {
            // The first render after setEnabled resets the cursor reads the target's current
            // value (write false) before any change is reported.
            if (super.cursor == 0) {
               super.target.accessProperty(super.property, false, this);
               super.cursor = 1;
            }

            boolean changed;
            // Changes are reported only when one of the first four outputs differs from the
            // snapshot in values[8..11]. A track that has never reported (flags 0) always reports.
            if (super.flags != 0) {
               int index = 0;

               while(true) {
                  if (index >= 4) {
                     changed = false;
                     break;
                  }

                  if (super.values[8 + index] != super.values[index]) {
                     changed = true;
                     break;
                  }

                  ++index;
               }
            } else {
               changed = true;
            }

            if (changed) {
               super.target.accessProperty(super.property, true, this);

               for(int index = 0; index < 4; ++index) {
                  super.values[8 + index] = super.values[0 + index];
               }

               super.flags = 1;
            }
         }

      }
   }
}
