/**
 * Evaluates a keyframe table for its owner. update wraps time into the loop length table[5] (250
 * in 100 gives 50, -30 gives 70), reads the frame into GameState.samples 0 to 3 and, when table[4]
 * is 1, the next frame into 4 to 7, blending them by frame times from table[7] on: in 16.16 fixed
 * point when table[2] exceeds 2, else by rounded division across the loop seam. The first update
 * calls applyAttribute with set false; later ones apply values only when 0 to 3 differ from their
 * copy in 8 to 11. restore loads the table as data 89.
 */
public final class InterpolatedSprite extends AnimatedEntity {
    public short[] keyframes;

    public final void update(int time, int dt) {
        if (owner == null) return;

        short[] table = this.keyframes;
        int[] output = this.values;

        int frameTime = time;
        short channels = table[1];
        short loopLength = table[5];
        int[] samples = GameState.samples;

        if (loopLength != 0) {
            frameTime %= loopLength;
            if (frameTime < 0) {
                frameTime += loopLength;
            }
        }

        int frame = GameUtils.findIndex(frameTime, table);

        GameState.readEntries(frame, samples, 0, table);

        // set when the values were already blended straight into the output
        boolean blended = false;

        if (table[4] == 1) {
            GameState.readEntries(frame + 1, samples, 4, table);

            if (table[2] > 2) {
                int nextIndex = frame + 1;
                int sampleTime = frameTime;
                short startTime = table[frame + 7];
                int range = 0;

                if (nextIndex >= table[0]) {
                    if (table[5] != 0) {
                        range = (table[5] - startTime) + table[7];
                        if (frameTime < startTime) {
                            sampleTime += table[5];
                        }
                    }
                } else {
                    range = table[nextIndex + 7] - startTime;
                }

                int blend = (range == 0) ? 65536 : ((sampleTime - startTime) << 16) / range;

                for (int i = 0; i < channels; i++) {
                    output[i] = (int) (((long) samples[i] * (65536L - blend)
                            + ((long) samples[i + 4] * blend)) >> 16);
                }
                blended = true;
            } else {
                int fromFrame = GameState.wrapIndex(frame, table);
                int toFrame = GameState.wrapIndex(frame + 1, table);
                int effectiveNow = frameTime;

                short timeA = table[fromFrame + 7];
                int timeB = table[toFrame + 7];

                if (fromFrame > toFrame) {
                    if (frameTime < timeB) {
                        effectiveNow += loopLength;
                    }
                    timeB += loopLength;
                }

                int divisor = timeB - timeA;

                if (divisor != 0) {
                    int half = divisor >> 1;
                    if (half < 0) half = -half;
                    int roundingOffset = half;

                    for (int i = 0; i < channels; i++) {
                        int weightedSum = ((timeB - effectiveNow) * samples[i]) + ((effectiveNow - timeA) * samples[i + 4]);
                        if (weightedSum < 0) {
                            weightedSum -= roundingOffset;
                        } else {
                            weightedSum += roundingOffset;
                        }
                        samples[i] = weightedSum / divisor;
                    }
                }
            }
        }

        if (!blended) {
            for (int i = 0; i < channels; i++) {
                output[i] = samples[i];
            }
        }

        if (owner == null) return;

        if (stage == 0) {
            owner.applyAttribute(property, false, this);
            stage = 1;
        }

        boolean changed;
        if (phase != 0) {
            changed = false;
            for (int i = 0; i < 4; i++) {
                if (output[i + 8] != output[i]) {
                    changed = true;
                    break;
                }
            }
        } else {
            changed = true;
        }

        if (changed) {
            owner.applyAttribute(property, true, this);
            for (int i = 0; i < 4; i++) {
                output[i + 8] = output[i + 0];
            }
            phase = 1;
        }
    }

    public final void restore(SpriteBase reader) {
        super.restore(reader);
        this.keyframes = (short[]) reader.getData((byte) 89, false, false);
    }
}
