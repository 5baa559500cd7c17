/*
 * Binds a moveTrack and an optional frameTrack to a target list according to the index held in
 * currentIndex. tryUpdate claims the controller for a strictly higher index while owner is
 * visible, undoing any earlier claim through reset and loading new keyframes. attach then adds the
 * tracks for that index, and reset removes them and returns to the idle index -1. accumulate
 * gathers pending, stepCount and the smallest limit only while idle. 32767 is both the reset value
 * of the limits and the end passed to addItem. owner and the tracks are never set here and must be
 * assigned before use.
 */
package unnamed;

public final class MoveController {
    public Icon owner;
    public UpdatableList target;
    public int column;
    public int row;
    public int stepCount;
    public int pending;
    public Track moveTrack;
    public Track frameTrack;
    /**
     * -1 means no index is claimed.
     */
    public int currentIndex;
    public int startLimit;
    public int minLimit;

    public MoveController(int column, int row) {
        this.minLimit = 32767;
        this.column = column;
        this.row = row;
        this.currentIndex = -1;
        this.startLimit = 32767;
    }

    /**
     * Cases 1, 2, 11 and 12 use a plain add. All other handled indices require list to be a
     * Timeline.
     */
    public final void attach(UpdatableList list) {
        this.target = list;
        switch(this.currentIndex) {
            default:
                break;
            case 0:
            case 6:
            case 10:
                Timeline frameRange = (Timeline) list;
                frameRange.addItem(this.frameTrack, this.startLimit, 32767);
                break;
            case 1:
            case 2:
                list.add(this.frameTrack);
                break;
            case 3:
            case 5:
                Timeline bothRange = (Timeline) list;
                bothRange.addItem(this.frameTrack, this.startLimit, 32767);
                bothRange.addItem(this.moveTrack, this.startLimit, 32767);
                break;
            case 4:
            case 7:
            case 9:
                Timeline moveRange = (Timeline) list;
                moveRange.addItem(this.moveTrack, this.startLimit, 32767);
                break;
            case 8:
                Timeline limitedRange = (Timeline) list;
                // Case 8 uses the smallest limit gathered by accumulate, then sets it back to
                // 32767 so the next round starts fresh.
                limitedRange.addItem(this.moveTrack, this.minLimit, 32767);
                this.minLimit = 32767;
                break;
            case 11:
            case 12:
                list.add(this.moveTrack);
                break;
        }

        // Counters and startLimit are cleared, but currentIndex and target are kept. This lets
        // reset later choose its seek position and find the tracks to remove.
        this.stepCount = 0;
        this.pending = 0;
        this.startLimit = 32767;
    }

    public final void setFrame(int frame) {
        // A frame of -1 only hides the owner and keeps its current source.
        boolean visible = frame != -1;
        this.owner.setVisible(visible);

        if (frame != -1) {
            // The frames are panel 15's value 10 + frame, e.g. frame 2 gives value 12.
            AnimationFrames frames = (AnimationFrames) ((GameApp) (GameState.stage)).
                    loadResource((byte) 15, true).getValue(10 + frame);
            this.owner.source = frames;
            this.owner.setFrame(this.owner.frame);
            this.owner.setFrame(0);
        }

    }

    public final void reset() {
        if (this.target != null) {
            int seekPosition = 0;
            // For these indices the move track is moved to its end (32767) before removal; for the rest
            // it goes back to 0.
            if (this.currentIndex == 11 || this.currentIndex == 12
                    || this.currentIndex == 9 || this.currentIndex == 0
                    || this.currentIndex == 5) {
                seekPosition = 32767;
            }

            // Each track is removed only if the target holds it, so reset works whether or not
            // attach added that track.
            if (this.target.contains(this.moveTrack)) {
                this.moveTrack.onInput(seekPosition, 0);
                this.target.remove(this.moveTrack);
            }

            if (this.frameTrack != null && this.target.contains(this.frameTrack)) {
                this.owner.setFrame(0);
                this.target.remove(this.frameTrack);
            }
        }

        this.stepCount = 0;
        this.pending = 0;
        // All fields return to the constructor's values, with no target.
        this.minLimit = 32767;
        this.startLimit = 32767;
        this.target = null;
        this.currentIndex = -1;
    }

    public final void accumulate(int step, int count, int limit) {
        if (this.currentIndex == -1) {
            // Only an idle controller gathers values. minLimit keeps the smallest limit, so limits
            // of 500 then 200 leave 200.
            this.pending += step;
            this.stepCount += count;
            if (limit < this.minLimit) {
                this.minLimit = limit;
            }
        }

    }

    public final boolean tryUpdate(int index, short[] moveKeys, short[] frameKeys) {
        // Only a strictly higher index wins. With currentIndex 3, index 5 resets the old claim and
        // returns true, while index 3 or 2 returns false. A hidden owner refuses every index.
        if (index > this.currentIndex && this.owner.visible) {
            if (this.currentIndex != -1) {
                this.reset();
            }

            this.currentIndex = index;
            // A null key array leaves that track's previous keyframes in place.
            if (moveKeys != null) {
                this.moveTrack.keyframes = moveKeys;
                this.moveTrack.setEnabled(true);
                this.moveTrack.setEnabled(false);
                this.moveTrack.onInput(0, 0);
            }

            if (frameKeys != null) {
                this.frameTrack.keyframes = frameKeys;
                this.frameTrack.setEnabled(true);
                this.frameTrack.setEnabled(false);
                this.frameTrack.onInput(0, 0);
            }

            return true;
        } else {
            return false;
        }
    }
}
