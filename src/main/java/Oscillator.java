public final class Oscillator extends AbstractLayer
{
    public short[] samples;
    
    @Override
    public final void readFrom(final Channel channel) {
        super.readFrom(channel);
        this.samples = (short[])channel.readObject((byte)89, false, false);
    }
    
    @Override
    public final void apply(int n, final int n2) {
        if (super.parent == null) {
            return;
        }
        final short[] samples = this.samples;
        final int[] slots = super.slots;
        int n6 = n;
        final short n4 = samples[1];
        // The loop length is samples[6] scaled by the key shift. When it is nonzero, the time
        // wraps into [0, length), for example -5 with length 100 gives 95.
        final int n5 = samples[6] << samples[4];
        final int[] scratch = Util.scratch;
        if (n5 != 0) {
            int wrapped = n % n5;
            if (wrapped < 0) {
                wrapped += n5;
            }
            n6 = wrapped;
        }
        final int segment = GameUtils.findSegment(n6, samples);
        MidletUtils.unpackValues(segment, scratch, 0, samples);
        interpolate: {
            // Mode 1 interpolates linearly. With more than two bytes per value it uses the 16.16
            // weight directly, and otherwise it uses the stored key times.
            if (samples[5] == 1) {
                MidletUtils.unpackValues(segment + 1, scratch, 4, samples);
                if (samples[2] > 2) {
                    final int computeInterpolation = MidletUtils.computeInterpolation(n6, segment, segment + 1, samples);
                    for (n = 0; n < n4; ++n) {
                        slots[n] = (int)(scratch[n] * (65536L - computeInterpolation) + (long)scratch[4 + n] * computeInterpolation >> 16);
                    }
                    break interpolate;
                }
                final int clampIndex = Util.clampIndex(segment, samples);
                final int clampIndex2 = Util.clampIndex(segment + 1, samples);
                final int n8 = samples[8 + clampIndex] << samples[4];
                int n9 = samples[8 + clampIndex2] << samples[4];
                // A wrapped segment (last key to first) moves the end key, and the time if it is
                // before that key, forward by one loop length.
                if (clampIndex > clampIndex2) {
                    if (n6 < n9) {
                        n6 += n5;
                    }
                    n9 += n5;
                }
                final int n10 = n9 - n8;
                if (n10 != 0) {
                    // Half the key gap, matched to the sign of the numerator, rounds the division
                    // to the nearest value instead of truncating.
                    final int half = n10 >> 1;
                    int n11 = half;
                    if (half < 0) {
                        n11 = -half;
                    }
                    // linear interpolation with rounding, written back into scratch
                    for (n = 0; n < n4; ++n) {
                        final int n12 = (n9 - n6) * scratch[n] + (n6 - n8) * scratch[4 + n];
                        int n13;
                        if (n12 < 0) {
                            n13 = -n11;
                        }
                        else {
                            n13 = n11;
                        }
                        scratch[n] = (n12 + n13) / n10;
                    }
                }
            }
            else {
                if (samples[5] == 5) {
                    MidletUtils.unpackValues(segment + 1, scratch, 4, samples);
                    final int computeInterpolation2 = MidletUtils.computeInterpolation(n6, segment, segment + 1, samples);
                    for (n = 0; n < n4; ++n) {
                        final long from = scratch[n];
                        // Mode 5 squares the weight, which eases the blend in. Mode 6 below
                        // mirrors it to ease out.
                        final long weight = (long)computeInterpolation2 * computeInterpolation2 >> 16;
                        slots[n] = (int)(from * (65536L - weight) + scratch[4 + n] * weight >> 16);
                    }
                    break interpolate;
                }
                if (samples[5] == 6) {
                    MidletUtils.unpackValues(segment + 1, scratch, 4, samples);
                    final int computeInterpolation3 = MidletUtils.computeInterpolation(n6, segment, segment + 1, samples);
                    for (n = 0; n < n4; ++n) {
                        final long from = scratch[n];
                        final long weight = (65536L - computeInterpolation3) * (65536L - computeInterpolation3) >> 16;
                        slots[n] = (int)(from * weight + scratch[4 + n] * (65536L - weight) >> 16);
                    }
                    break interpolate;
                }
            }
            for (n = 0; n < n4; ++n) {
                slots[n] = scratch[n];
            }
        }
        // The parent can be detached during the palette calls, so it is checked again here.
        if (super.parent == null) {
            return;
        }
        if (super.frame == 0) {
            super.parent.syncPalette(super.position, false, this);
            super.frame = 1;
        }
        int n14;
        // After the first sync, the palette is pushed only when one of slots 0..3 changed since
        // the last push. The last pushed values are cached in slots 8..11.
        if (super.subState != 0) {
            n14 = 0;
            for (int i = 0; i < 4; ++i) {
                if (super.slots[8 + i] != super.slots[i]) {
                    n14 = 1;
                    break;
                }
            }
        }
        else {
            n14 = 1;
        }
        if (n14 != 0) {
            super.parent.syncPalette(super.position, true, this);
            for (n = 0; n < 4; ++n) {
                super.slots[8 + n] = super.slots[0 + n];
            }
            super.subState = 1;
        }
    }
}
