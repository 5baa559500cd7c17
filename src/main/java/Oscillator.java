/**
 * Evaluates a keyframed track held in samples at a given time, writes the result into the
 * inherited slots, and reports changes to its parent. apply wraps the time into the loop, finds
 * the segment, unpacks that keyframe and the next into the shared Util.scratch buffer, and blends
 * them in a way chosen by samples[5]. After the first evaluation it pulls values from the parent
 * once, through syncPalette with false. After that it pushes the slots back, through syncPalette
 * with true, only when slots 0 to 3 differ from their copy in 8 to 11, or while subState is still
 * 0. Because scratch is static, its contents are valid only within one call.
 */
public final class Oscillator extends AbstractLayer
{
    public short[] samples;
    
    @Override
    public final void readFrom(final Channel channel) {
        super.readFrom(channel);
        this.samples = (short[])channel.readObject((byte)89, false, false);
    }
    
    @Override
    public final void apply(int n, final int flag) {
        // With no parent, nothing is computed and the slots keep their old values.
        if (super.parent == null) {
            return;
        }
        int localTime = n;
        // samples[1] is the number of values per keyframe. Since scratch[4 + n] must stay within
        // the 8-entry scratch, at most 4 are used.
        final short channels = samples[1];
        // The loop length uses the same scale as the keyframe times. For example, samples[6] = 30
        // and samples[4] = 2 give 120. A length of 0 leaves the time unwrapped.
        final int loopLength = samples[6] << samples[4];
        final int[] scratch = Util.scratch;
        if (loopLength != 0) {
            // Java's % keeps the sign of the dividend, so negative times are folded up. For
            // example, -10 % 120 = -10, which becomes 110.
            int wrapped = n % loopLength;
            if (wrapped < 0) {
                wrapped += loopLength;
            }
            localTime = wrapped;
        }
        final int segment = GameUtils.findSegment(localTime, samples);
        // The values of the current keyframe go to scratch 0 to 3. The blending branches put the
        // next keyframe's values in scratch 4 to 7.
        MidletUtils.unpackValues(segment, scratch, 0, samples);
        interpolate: {
            // Mode 1 is linear. When samples[2] exceeds 2, the 16.16 fixed-point fraction path
            // writes straight to slots. Otherwise the keyframe times are used directly.
            if (samples[5] == 1) {
                MidletUtils.unpackValues(segment + 1, scratch, 4, samples);
                if (samples[2] > 2) {
                    final int fraction = MidletUtils.computeInterpolation(localTime, segment, segment + 1, samples);
                    for (n = 0; n < channels; ++n) {
                        // A fraction of 65536 means the full step. For example, fraction 16384
                        // between 100 and 200 gives (100 × 49152 + 200 × 16384) >> 16 = 125.
                        slots[n] = (int)(scratch[n] * (65536L - fraction) + (long)scratch[4 + n] * fraction >> 16);
                    }
                    break interpolate;
                }
                final int startKey = Util.clampIndex(segment, samples);
                final int endKey = Util.clampIndex(segment + 1, samples);
                final int startTime = samples[8 + startKey] << samples[4];
                int endTime = samples[8 + endKey] << samples[4];
                // When the next key index is lower, the segment wraps past the loop end, so the
                // end is moved forward by one loop. For example, with loop 120, start 100, end 10
                // and time 5, the time becomes 125 and the end 130.
                if (startKey > endKey) {
                    if (localTime < endTime) {
                        localTime += loopLength;
                    }
                    endTime += loopLength;
                }
                final int span = endTime - startTime;
                if (span != 0) {
                    final int half = span >> 1;
                    // Half the span, as a positive number, is added in the direction of the
                    // numerator's sign so the division rounds half away from zero. For example,
                    // span 4 gives 10 → 12 / 4 = 3, and -10 → -12 / 4 = -3.
                    int rounding = half;
                    if (half < 0) {
                        rounding = -half;
                    }
                    // linear interpolation with rounding, written back into scratch
                    for (n = 0; n < channels; ++n) {
                        final int numerator = (endTime - localTime) * scratch[n] + (localTime - startTime) * scratch[4 + n];
                        int bias;
                        if (numerator < 0) {
                            bias = -rounding;
                        }
                        else {
                            bias = rounding;
                        }
                        // The result stays in scratch and is copied into slots by the final loop.
                        // A zero span leaves the start key's values in place.
                        scratch[n] = (numerator + bias) / span;
                    }
                }
            }
            else {
                if (samples[5] == 5) {
                    MidletUtils.unpackValues(segment + 1, scratch, 4, samples);
                    final int fraction = MidletUtils.computeInterpolation(localTime, segment, segment + 1, samples);
                    for (n = 0; n < channels; ++n) {
                        final long from = scratch[n];
                        // Mode 5 squares the fraction, so the motion eases in. For example,
                        // halfway (32768) gives a weight of 16384, a quarter of the way to the
                        // next key.
                        final long weight = (long)fraction * fraction >> 16;
                        slots[n] = (int)(from * (65536L - weight) + scratch[4 + n] * weight >> 16);
                    }
                    break interpolate;
                }
                if (samples[5] == 6) {
                    MidletUtils.unpackValues(segment + 1, scratch, 4, samples);
                    final int fraction = MidletUtils.computeInterpolation(localTime, segment, segment + 1, samples);
                    for (n = 0; n < channels; ++n) {
                        final long from = scratch[n];
                        // Mode 6 squares the complement, so the motion eases out. For example,
                        // halfway gives a start weight of 16384, three quarters of the way to the
                        // next key.
                        final long weight = (65536L - fraction) * (65536L - fraction) >> 16;
                        slots[n] = (int)(from * weight + scratch[4 + n] * (65536L - weight) >> 16);
                    }
                    break interpolate;
                }
            }
            // This loop is reached by the linear path that uses key times and by any other mode,
            // which simply holds the current keyframe's values.
            for (n = 0; n < channels; ++n) {
                slots[n] = scratch[n];
            }
        }
        if (super.parent == null) {
            return;
        }
        // On the first evaluation only, the parent writes its own values into these slots.
        // ColorNode, for example, fills slots 4 to 6 with its colour.
        if (super.frame == 0) {
            super.parent.syncPalette(super.position, false, this);
            super.frame = 1;
        }
        int changed;
        // After the first push, slots 0 to 3 are compared with the copy kept in 8 to 11, so the
        // parent is updated only when something moved.
        if (super.subState != 0) {
            changed = 0;
            for (int i = 0; i < 4; ++i) {
                if (super.slots[8 + i] != super.slots[i]) {
                    changed = 1;
                    break;
                }
            }
        }
        else {
            changed = 1;
        }
        if (changed != 0) {
            super.parent.syncPalette(super.position, true, this);
            for (n = 0; n < 4; ++n) {
                // The pushed values are remembered here, which is what the comparison above checks
                // against on the next call.
                super.slots[8 + n] = super.slots[0 + n];
            }
            super.subState = 1;
        }
    }
}
