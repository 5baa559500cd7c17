public final class InterpolatedSprite extends AnimatedEntity {
    public short[] keyframes;

    public final void update(int time, int targetIndex) {
        if (owner == null) return;

        short[] data = this.keyframes;
        int[] timers = this.values;

        int calculatedIndex = time;
        short count = data[1];
        short totalDuration = data[5];
        int[] localBuffer = GameState.counters;

        if (totalDuration != 0) {
            calculatedIndex %= totalDuration;
            if (calculatedIndex < 0) {
                calculatedIndex += totalDuration;
            }
        }

        int lookupResult = GameUtils.findIndex(calculatedIndex, data);

        GameState.getPixels(lookupResult, localBuffer, 0, data);

        // set when the values were already blended straight into the timers
        boolean blended = false;

        if (data[4] == 1) {
            GameState.getPixels(lookupResult + 1, localBuffer, 4, data);

            if (data[2] > 2) {
                int nextIndex = lookupResult + 1;
                int originalCalcIndex = calculatedIndex;
                short startTime = data[lookupResult + 7];
                int range = 0;

                if (nextIndex >= data[0]) {
                    if (data[5] != 0) {
                        range = (data[5] - startTime) + data[7];
                        if (calculatedIndex < startTime) {
                            originalCalcIndex += data[5];
                        }
                    }
                } else {
                    range = data[nextIndex + 7] - startTime;
                }

                int blend = (range == 0) ? 65536 : ((originalCalcIndex - startTime) << 16) / range;

                for (int i = 0; i < count; i++) {
                    timers[i] = (int) (((long) localBuffer[i] * (65536L - blend)
                            + ((long) localBuffer[i + 4] * blend)) >> 16);
                }
                blended = true;
            } else {
                int idxA = GameState.wrapIndex(lookupResult, data);
                int idxB = GameState.wrapIndex(lookupResult + 1, data);
                int effectiveNow = calculatedIndex;

                short timeA = data[idxA + 7];
                int timeB = data[idxB + 7];

                if (idxA > idxB) {
                    if (calculatedIndex < timeB) {
                        effectiveNow += totalDuration;
                    }
                    timeB += totalDuration;
                }

                int divisor = timeB - timeA;

                if (divisor != 0) {
                    int half = divisor >> 1;
                    if (half < 0) half = -half;
                    int roundingOffset = half;

                    for (int i = 0; i < count; i++) {
                        int weightedSum = ((timeB - effectiveNow) * localBuffer[i]) + ((effectiveNow - timeA) * localBuffer[i + 4]);
                        if (weightedSum < 0) {
                            weightedSum -= roundingOffset;
                        } else {
                            weightedSum += roundingOffset;
                        }
                        localBuffer[i] = weightedSum / divisor;
                    }
                }
            }
        }

        if (!blended) {
            for (int i = 0; i < count; i++) {
                timers[i] = localBuffer[i];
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
                if (timers[i + 8] != timers[i]) {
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
                timers[i + 8] = timers[i + 0];
            }
            phase = 1;
        }
    }

    public final void restore(SpriteBase source) {
        super.restore(source);
        this.keyframes = (short[]) source.getData((byte) 89, false, false);
    }
}
