package unnamed;

import java.util.Vector;

public final class AnimTrack {
	public SoundChannel primaryTrack;
	public int deadline;
	public int channel;
	public int frame;
	public AnimatedSprite timer;
	public Entity owner;
	public int slot;
	public int priority;
	public SoundChannel secondaryTrack;

	public final void attach(Entity p) {
		this.owner = p;
		// The frame decides what is added. Frames 0, 1, 10 and 11 go through onItemAdded, 2 and 4
		// add both tracks, 3, 6 and 8 add the secondary, and 5 and 9 add the primary. All are
		// open-ended from deadline.
		switch (frame) {
		case 0:
		case 1:
			p.onItemAdded(primaryTrack);
			break;

		case 2:
		case 4:
			((ItemList) p).addItem(primaryTrack, deadline, 32767);
			// fall through to add the secondary track as well
		case 3:
		case 6:
		case 8:
			((ItemList) p).addItem(secondaryTrack, deadline, 32767);
			break;

		case 5:
		case 9:
			((ItemList) p).addItem(primaryTrack, deadline, 32767);
			break;

		case 10:
		case 11:
			p.onItemAdded(secondaryTrack);
			break;

		default:
			break;
		}
		// deadline applies to one attach only.
		this.deadline = 32767;
	}

	public AnimTrack(int channel, int priority) {
		this.channel = channel;
		this.priority = priority;
		frame = -1;
		this.deadline = 32767;
		slot = -1;
	}

	public final boolean tryStart(int newFrame, short[] sample, short[] audioPriority) {
		// Only a higher frame replaces the current one, and only while the timer plays. The old
		// frame is detached first.
		if (newFrame > frame && timer.playing != 0) {
			if (frame != -1) {
				detach();
			}

			this.frame = newFrame;

			if (sample != null) {
				secondaryTrack.pointTable = sample;
				// The true/false pair always leaves state 1 and phase 0, so render schedules anew.
				secondaryTrack.setActive(true);
				secondaryTrack.setActive(false);
				secondaryTrack.render(0, 0);
			}
			if (audioPriority != null) {
				primaryTrack.pointTable = audioPriority;
				primaryTrack.setActive(true);
				primaryTrack.setActive(false);
				primaryTrack.render(0, 0);
			}
			return true;
		}
		return false;
	}

	public final void detach() {
		if (owner != null) {
			int sampHandle = 0;
			// For these frames the secondary track is rendered at 32767 before removal, and
			// otherwise at 0.
			if (frame == 10 || frame == 11 || frame == 8 || frame == 4) {
				sampHandle = 32767;
			}
			{
				final boolean playing = ((Vector) owner.slots[0]).indexOf(secondaryTrack) >= 0;
				if (playing) {
					secondaryTrack.render(sampHandle, 0);
					owner.removeItem(secondaryTrack);
				}
			}
			if (primaryTrack != null) {
				final boolean playing = ((Vector) owner.slots[0]).indexOf(primaryTrack) >= 0;
				if (playing) {
					timer.setFrame(slot);
					owner.removeItem(primaryTrack);
				}
			}
		}
		// Wipe these values
		this.deadline = 32767;
		owner = null;
		frame = -1;
	}
}
