/*
 * Pairs a primary and a secondary keyframe track for one channel and slot and ties them to an
 * owner according to kind. apply loads new keyframes and renders them at time 0, releasing the
 * previous kind first. attach records the owner, then for most kinds adds tracks to a SegmentBand
 * as segments from nextTime or passes one to detach, and finally resets nextTime to 32767. release
 * gives the secondary track a last render, removes attached tracks from the owner, frees the host
 * handle with the primary, and returns kind to -1.
 */
package unnamed;

import java.util.Vector;

public final class Transition {
   public SharedState host;
   public GameObject owner;
   public KeyframeTrack secondaryTrack;
   public KeyframeTrack primaryTrack;
   public int channelId;
   public int slot;
   public int kind;
   public int nextTime;
   public int handle;

   public final void release() {
      if (this.owner != null) {
         int resetTime = 0;
         // Time for the secondary track's final render: 32767 for kinds 10, 11, 8 and 4, otherwise
         // 0.
         if (this.kind == 10 || this.kind == 11 || this.kind == 8 || this.kind == 4) {
            resetTime = 32767;
         }

         boolean secondaryAttached;
         if (((Vector)this.owner.childRef[0]).indexOf(this.secondaryTrack) >= 0) {
            secondaryAttached = true;
         } else {
            secondaryAttached = false;
         }

         if (secondaryAttached) {
            this.secondaryTrack.render(resetTime, 0);
            this.owner.removeSegment(this.secondaryTrack);
         }

         if (this.primaryTrack != null) {
            boolean primaryAttached;
            if (((Vector)this.owner.childRef[0]).indexOf(this.primaryTrack) >= 0) {
               primaryAttached = true;
            } else {
               primaryAttached = false;
            }

            if (primaryAttached) {
               this.host.releaseHandle(this.handle);
               this.owner.removeSegment(this.primaryTrack);
            }
         }
      }

      this.nextTime = 32767;
      this.owner = null;
      this.kind = -1;
   }

   public final void attach(GameObject target) {
      this.owner = target;
      switch (this.kind) {
         case 0:
         case 1:
            target.detach(this.primaryTrack);
            break;
         case 2:
         // Both tracks run as open-ended segments (length 32767) starting at nextTime.
         case 4:
            ((SegmentBand)target).addSegment(this.primaryTrack, this.nextTime, 32767);
            ((SegmentBand)target).addSegment(this.secondaryTrack, this.nextTime, 32767);
            break;
         case 3:
         case 6:
         case 8:
            ((SegmentBand)target).addSegment(this.secondaryTrack, this.nextTime, 32767);
            break;
         case 5:
         case 9:
            ((SegmentBand)target).addSegment(this.primaryTrack, this.nextTime, 32767);
            break;
         case 7:
         default:
            break;
         case 10:
         case 11:
            target.detach(this.secondaryTrack);
      }

      this.nextTime = 32767;
   }

   public Transition(int channelId, int slot) {
      this.channelId = channelId;
      this.slot = slot;
      this.kind = -1;
      this.nextTime = 32767;
      this.handle = -1;
   }

   public final boolean apply(int newKind, short[] secondaryFrames, short[] primaryFrames) {
      // Kind only rises. After construction or release it is -1, so any kind from 0 is accepted. A
      // kind not above the current one, or a host state of 0, is refused and returns false.
      if (newKind > this.kind && ((GameObject)this.host).state != 0) {
         if (this.kind != -1) {
            this.release();
         }

         this.kind = newKind;
         if (secondaryFrames != null) {
            this.secondaryTrack.keyframes = secondaryFrames;
            ((Animator)this.secondaryTrack).setDirection(true);
            ((Animator)this.secondaryTrack).setDirection(false);
            this.secondaryTrack.render(0, 0);
         }

         if (primaryFrames != null) {
            this.primaryTrack.keyframes = primaryFrames;
            ((Animator)this.primaryTrack).setDirection(true);
            ((Animator)this.primaryTrack).setDirection(false);
            this.primaryTrack.render(0, 0);
         }

         return true;
      } else {
         return false;
      }
   }
}
