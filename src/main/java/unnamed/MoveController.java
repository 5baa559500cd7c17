package unnamed;

/**
 * currentIndex -1 means idle, and 32767 means no limit for both minLimit and startLimit.
 */
public final class MoveController {
    public Icon owner;
    public UpdatableList target;
    public int baseX;
    public int baseY;
    public int stepCount;
    public int pending;
    public Track shape;
    public Track path;
    public int currentIndex;
    public int startLimit;
    public int minLimit;

    public MoveController(int offX, int offY) {
        this.minLimit = 32767;
        this.baseX = offX;
        this.baseY = offY;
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
                Timeline pathRange = (Timeline) list;
                pathRange.addItem(this.path, this.startLimit, 32767);
                break;
            case 1:
            case 2:
                list.add(this.path);
                break;
            case 3:
            case 5:
                Timeline bothRange = (Timeline) list;
                bothRange.addItem(this.path, this.startLimit, 32767);
                bothRange.addItem(this.shape, this.startLimit, 32767);
                break;
            case 4:
            case 7:
            case 9:
                Timeline shapeRange = (Timeline) list;
                shapeRange.addItem(this.shape, this.startLimit, 32767);
                break;
            case 8:
                Timeline limitedRange = (Timeline) list;
                // Case 8 uses the smallest limit gathered by accumulate while idle, then clears
                // it.
                limitedRange.addItem(this.shape, this.minLimit, 32767);
                this.minLimit = 32767;
                break;
            case 11:
            case 12:
                list.add(this.shape);
                break;
        }

        this.stepCount = 0;
        this.pending = 0;
        this.startLimit = 32767;
    }

    public final void setFrame(int frame) {
        Icon ownerRef = this.owner;
        boolean visible = frame != -1;
        // Frame -1 only hides the owner.
        ownerRef.setVisible(visible);

        if (frame != -1) {
            // The frames are panel 15's value 10 + frame, e.g. frame 2 gives value 12.
            AnimationFrames spriteRef = (AnimationFrames) ((GameApp) (GameState.stage)).
                    loadResource((byte) 15, true).getValue(10 + frame);
            Icon current = this.owner;
            current.source = spriteRef;
            current.setFrame(current.frame);
            this.owner.setFrame(0);
        }

    }

    public final void reset() {
        if (this.target != null) {
            int seekPosition = 0;
            // For these indices the shape is moved to its end (32767) before removal; for the rest
            // it goes back to 0.
            if (this.currentIndex == 11 || this.currentIndex == 12
                    || this.currentIndex == 9 || this.currentIndex == 0
                    || this.currentIndex == 5) {
                seekPosition = 32767;
            }

            if (this.target.contains(this.shape)) {
                this.shape.onInput(seekPosition, 0);
                this.target.remove(this.shape);
            }

            if (this.path != null && this.target.contains(this.path)) {
                this.owner.setFrame(0);
                this.target.remove(this.path);
            }
        }

        this.stepCount = 0;
        this.pending = 0;
        this.minLimit = 32767;
        this.startLimit = 32767;
        this.target = null;
        this.currentIndex = -1;
    }

    public final void accumulate(int step, int count, int limit) {
        // Steps and limits are only gathered while idle.
        if (this.currentIndex == -1) {
            this.pending += step;
            this.stepCount += count;
            if (limit < this.minLimit) {
                this.minLimit = limit;
            }
        }

    }

    public final boolean tryUpdate(int pathIdx, short[] transforms, short[] outTransforms) {
        // Only a higher index can take over from the current one, and only while the owner is
        // visible. The previous one is reset first, so target is null afterwards until attach.
        if (pathIdx > this.currentIndex && this.owner.visible) {
            if (this.currentIndex != -1) {
                this.reset();
            }

            this.currentIndex = pathIdx;
            if (transforms != null) {
                this.shape.keyframes = transforms;
                this.shape.setEnabled(true);
                this.shape.setEnabled(false);
                this.shape.onInput(0, 0);
            }

            if (outTransforms != null) {
                this.path.keyframes = outTransforms;
                this.path.setEnabled(true);
                this.path.setEnabled(false);
                this.path.onInput(0, 0);
            }

            return true;
        } else {
            return false;
        }
    }
}
