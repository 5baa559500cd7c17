/*
 * Installs a pair of sound channels on an owner entity by frame code and removes them again.
 * tryStart loads point tables for a strictly higher frame and detaches any earlier frame first.
 * attach adds channels to the target, and detach removes those still in the owner's slots[0]
 * vector. frame -1 marks an idle track.
 */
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

	/**
	 * Cases 2 and 4 add both channels, 3, 6 and 8 only the secondary, and 5 and 9 only the
	 * primary, each starting at deadline with length 32767.
	 */
	public final void attach(Entity target) {
		this.owner = target;
		switch (frame) {
		case 0:
		case 1:
			target.onItemAdded(primaryTrack);
			break;

		case 2:
		case 4:
			((ItemList) target).addItem(primaryTrack, deadline, 32767);
			// fall through to add the secondary track as well
		case 3:
		case 6:
		case 8:
			((ItemList) target).addItem(secondaryTrack, deadline, 32767);
			break;

		case 5:
		case 9:
			((ItemList) target).addItem(primaryTrack, deadline, 32767);
			break;

		case 10:
		case 11:
			target.onItemAdded(secondaryTrack);
			break;

		default:
			break;
		}
		this.deadline = 32767;
	}

	public AnimTrack(int channel, int priority) {
		this.channel = channel;
		this.priority = priority;
		frame = -1;
		this.deadline = 32767;
		slot = -1;
	}

	/**
	 * Requires newFrame above the current frame and a playing timer; with frame 3, newFrame 3
	 * returns false.
	 */
	public final boolean tryStart(int newFrame, short[] secondaryTable, short[] primaryTable) {
		if (newFrame > frame && timer.playing != 0) {
			if (frame != -1) {
				detach();
			}

			this.frame = newFrame;

			if (secondaryTable != null) {
				secondaryTrack.pointTable = secondaryTable;
				// Turning the channel on then off leaves state 1 and phase 0 whatever the prior
				// state, so the render below schedules anew.
				secondaryTrack.setActive(true);
				secondaryTrack.setActive(false);
				secondaryTrack.render(0, 0);
			}
			if (primaryTable != null) {
				primaryTrack.pointTable = primaryTable;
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
			int resetTime = 0;
			// Frames 10, 11, 8 and 4 render the secondary channel at time 32767 before removing
			// it; other frames render it at 0.
			if (frame == 10 || frame == 11 || frame == 8 || frame == 4) {
				resetTime = 32767;
			}
			{
				final boolean playing = ((Vector) owner.slots[0]).indexOf(secondaryTrack) >= 0;
				if (playing) {
					secondaryTrack.render(resetTime, 0);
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
