package unnamed;

public final class SoundChannel extends ModulatedSource {
	public short[] pointTable;

	public final void render(int time, int offset) {
		if (source == null) {
			return;
		}
		// Get output buffer from array
		final int[] outputBuffer = buffer;
		int localTime = time;
		short channels = pointTable[1];
		short loopLength = pointTable[5];
		final int[] scratch = Shared.scratch;

		// Only loop if length != 0, in order to avoid DivideByZero
		if (loopLength != 0) {
			// Java's % keeps the dividend's sign, so negative times are moved up. With time = -3
			// and a loop of 10, localTime becomes 7.
			localTime = time % loopLength;
			if (localTime < 0) {
				localTime += loopLength;
			}
		}
		final int segment = ColorCodec.findSegment(localTime, pointTable);
		Shared.readSamples(segment, scratch, 0, pointTable);
		if (pointTable[4] == 1) {
			// Interpolate between this segment and the next one
			Shared.readSamples(segment + 1, scratch, 4, pointTable);
			final int nextEntry = segment + 1;
			int segmentTime = localTime;
			short segmentStart = pointTable[6 + segment];
			int span = 0;
			// Wrap around
			if (nextEntry >= pointTable[0]) {
				if (pointTable[5] != 0) {
					// In a loop, the last segment runs to the loop end and then to the first
					// segment's start. Times before its start are shifted by one loop.
					span = pointTable[5] - segmentStart + pointTable[6];
					if (localTime < segmentStart) {
						segmentTime = localTime + pointTable[5];
					}
				}
			} else {
				span = pointTable[6 + nextEntry] - segmentStart;
			}
			final int lerpAmount;

			// Avoid DivideByZero
			if (span == 0) {
				lerpAmount = 65536;
			} else {
				// This is a 16.16 fraction. Halfway through a 10-tick segment it is 32768.
				lerpAmount = (segmentTime - segmentStart << 16) / span;
			}
			final int shift = 16 - pointTable[3];
			for (int i = 0; i < channels; i++) {
				// Both samples are scaled to 16 fractional bits and blended as a*(1-f) + b*f.
				outputBuffer[i] = (int) ((long) (scratch[i] << shift) * (65536 - lerpAmount) >> 16)
						+ (int) ((long) (scratch[4 + i] << shift) * lerpAmount >> 16);
			}
		} else {
			for (int i = 0; i < channels; i++) {
				// Shift out to 16 fractional bits
				outputBuffer[i] = scratch[i] << 16 - pointTable[3];
			}
		}

		// QUEUE THIS TO THE CONSUMING SOURCE
		if (source == null) {
			return;
		}
		// phase 0, reset by setActive, triggers a one-time non-update schedule.
		if (phase == 0) {
			source.schedule(position, false, this);
			phase = 1;
		}
		boolean changed;
		// Once modulation is set, the channel reschedules only when outputs 0..3 differ from the
		// copy in buffer[8..11]. The first render always schedules.
		if (modulation != 0) {
			changed = false;
			for (int i = 0; i < 4; i++) {
				if (buffer[8 + i] != buffer[i]) {
					changed = true;
					break;
				}
			}
		} else {
			changed = true;
		}
		if (changed) {
			source.schedule(position, true, this);

			// Remember the values last scheduled
			for (int i = 0; i < 4; i++) {
				buffer[8 + i] = buffer[0 + i];
			}
			modulation = 1;
		}
	}

	public final void load(Entity entity) {
		super.load(entity);
		pointTable = (short[]) entity.readRef((short) 17, false, false);
	}
}
