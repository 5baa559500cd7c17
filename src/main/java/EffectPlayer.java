/**
 * Tracks one active effect number and moves two Oscillator layers onto and off a Channel for it.
 * start accepts an effect only if its number is higher than the current one and the owner reports
 * ready, and it reloads the samples of either layer it is given. attach then adds the layers that
 * the effect uses to a channel. release removes them again and returns to the idle value of -1.
 * While idle, accumulate gathers offsets and the lowest priority seen, and attach clears these
 * afterwards. The owner and both layers must be set before start or release reaches them.
 */
public final class EffectPlayer
{
    public Channel channel;
    public Oscillator primaryLayer;
    public Oscillator secondaryLayer;
    public SceneNode owner;
    /**
     * 32767 means no priority has been seen yet, so any lower value passed to accumulate replaces
     * it.
     */
    public int minPriority = 32767;
    public int currentEffect;
    public int type;
    public int subtype;
    public int priority;
    public int accumX;
    public int accumY;
    
    public EffectPlayer(final int type, final int subtype) {
        this.type = type;
        this.subtype = subtype;
        // -1 marks the player as idle. Because start compares with a strict greater-than, any
        // effect of 0 or above is accepted from this state.
        this.currentEffect = -1;
        this.priority = 32767;
    }
    
    public final void release() {
        if (this.channel != null) {
            // For effects 0, 5, 9, 11 and 12, the primary layer is evaluated at time 32767 before
            // it is removed. For all other effects it is evaluated at time 0.
            final int resetTime = (this.currentEffect == 11 || this.currentEffect == 12 || this.currentEffect == 9 || this.currentEffect == 0 || this.currentEffect == 5) ? 32767 : 0;
            if (this.primaryLayer != null && this.channel.contains(this.primaryLayer)) {
                this.primaryLayer.apply(resetTime, 0);
                this.channel.removeChild(this.primaryLayer);
            }
            if (this.secondaryLayer != null && this.channel.contains(this.secondaryLayer)) {
                // The secondary layer is not re-evaluated. Instead, the owner's level is set to 0
                // before the layer is removed.
                this.owner.setLevel(0);
                this.channel.removeChild(this.secondaryLayer);
            }
        }
        this.accumY = 0;
        this.accumX = 0;
        this.minPriority = 32767;
        this.priority = 32767;
        this.channel = null;
        this.currentEffect = -1;
    }
    
    public final boolean start(final int effect, final short[] primarySamples, final short[] secondarySamples) {
        // An equal or lower effect is refused. For example, with effect 3 running, effects 3 and 2
        // return false but effect 4 is started.
        if (effect <= this.currentEffect || !((Channel)this.owner).isReady()) {
            return false;
        }
        if (this.currentEffect != -1) {
            // Release runs before currentEffect is overwritten, so its reset time is chosen by the
            // effect that is ending.
            this.release();
        }
        this.currentEffect = effect;
        if (primarySamples != null) {
            this.primaryLayer.samples = primarySamples;
            // The layer is switched active and then inactive, and then evaluated at time 0 so its
            // slots show the start of the new samples.
            this.primaryLayer.setActive(true);
            this.primaryLayer.setActive(false);
            this.primaryLayer.apply(0, 0);
        }
        if (secondarySamples != null) {
            this.secondaryLayer.samples = secondarySamples;
            this.secondaryLayer.setActive(true);
            this.secondaryLayer.setActive(false);
            this.secondaryLayer.apply(0, 0);
        }
        return true;
    }
    
    public final void attach(final Channel channel) {
        this.channel = channel;
        switch (this.currentEffect) {
            case 0:
            case 6:
            case 10: {
                ((ItemList)channel).addChild(this.secondaryLayer, this.priority, 32767);
                break;
            }
            case 1:
            case 2: {
                // Effects 1 and 2 hand the secondary layer to onAttach instead of adding it as a
                // child.
                channel.onAttach(this.secondaryLayer);
                break;
            }
            case 3:
            case 5: {
                ((ItemList)channel).addChild(this.secondaryLayer, this.priority, 32767);
                ((ItemList)channel).addChild(this.primaryLayer, this.priority, 32767);
                break;
            }
            case 4:
            case 7:
            case 9: {
                ((ItemList)channel).addChild(this.primaryLayer, this.priority, 32767);
                break;
            }
            case 8: {
                ((ItemList)channel).addChild(this.primaryLayer, this.minPriority, 32767);
                this.minPriority = 32767;
                break;
            }
            case 11:
            case 12: {
                channel.onAttach(this.primaryLayer);
                break;
            }
            default: {
                break;
            }
        }
        // These resets run after every attach, including for effect numbers that the switch does
        // not list.
        this.accumY = 0;
        this.accumX = 0;
        this.priority = 32767;
    }
    
    public final void accumulate(final int dx, final int dy, final int priority) {
        // Input is collected only while idle. Once an effect has started, offsets and priorities
        // are ignored until release.
        if (this.currentEffect == -1) {
            this.accumX += dx;
            this.accumY += dy;
            if (priority < this.minPriority) {
                this.minPriority = priority;
            }
        }
    }
}
