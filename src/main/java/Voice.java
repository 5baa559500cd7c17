public final class Voice {
   public int column;
   public int row;
   public int mode;
   public Animator frameAnimator;
   public Animator moveAnimator;
   public Frame sprite;
   public ScoreTable layer;
   public int slideY;
   public int slideX;
   public int slideStart;
   public int startTime;

   public Voice(int column, int row) {
      // The value 32767 marks slideStart and startTime as unset, and mode -1 means idle.
      this.slideStart = 32767;
      this.column = column;
      this.row = row;
      this.mode = -1;
      this.startTime = 32767;
   }

   public final boolean update(int newMode, short[] movePath, short[] framePath) {
      // A new mode is taken only if it is higher than the current one and the sprite is visible.
      // An active mode is released first.
      if(newMode > this.mode && this.sprite.visible) {
         if(this.mode != -1) {
            this.release();
         }

         this.mode = newMode;
         if(movePath != null) {
            Animator animator = this.moveAnimator;
            animator.keyframes = movePath;
            // Each animator gets its data, is made relative to a base read anew, and is sampled at time 0.
            animator.setAbsolute(true);
            this.moveAnimator.setAbsolute(false);
            this.moveAnimator.tick(0, 0);
         }

         if(framePath != null) {
            Animator animator = this.frameAnimator;
            animator.keyframes = framePath;
            animator.setAbsolute(true);
            this.frameAnimator.setAbsolute(false);
            this.frameAnimator.tick(0, 0);
         }

         return true;
      } else {
         return false;
      }
   }

   public final void setGem(int gem) {
      this.sprite.setVisible(gem != -1);
      if(gem != -1) {
         // The renderer for a gem is read from slot 7 plus the gem number of asset 15.
         Renderer renderer = (Renderer)((GameApp)GameState.display).loadAsset((byte)15, true).getValue(7 + gem);
         Frame frame = this.sprite;
         frame.renderer = renderer;
         // Reapplying the current index lets the new renderer take effect before resetting to
         // frame 0.
         frame.setFrame(frame.frame);
         this.sprite.setFrame(0);
      }

   }

   public final void attach(ScoreTable table) {
      this.layer = table;
      // Modes other than 0, 1, 10, 11 and the default need a TimedScoreTable here.
      switch(this.mode) {
      case 0:
      case 1:
         table.add(this.frameAnimator);
         break;
      case 2:
      case 4:
         ((TimedScoreTable)table).insert(this.frameAnimator, this.startTime, 32767);
         ((TimedScoreTable)table).insert(this.moveAnimator, this.startTime, 32767);
         break;
      case 3:
      case 6:
      case 8:
         ((TimedScoreTable)table).insert(this.moveAnimator, this.startTime, 32767);
         break;
      case 5:
      case 9:
         ((TimedScoreTable)table).insert(this.frameAnimator, this.startTime, 32767);
         break;
      case 7:
         ((TimedScoreTable)table).insert(this.moveAnimator, this.slideStart, 32767);
         this.slideStart = 32767;
         break;
      case 10:
      case 11:
         table.add(this.moveAnimator);
         break;
      default:
         break;
      }

      this.slideY = 0;
      this.slideX = 0;
      this.startTime = 32767;
   }

   public final void release() {
      if(this.layer != null) {
         int position = 0;
         // In these modes the move animator is left at its end position rather than its
         // start.
         if(this.mode == 10 || this.mode == 11 || this.mode == 8 || this.mode == 4) {
            position = 32767;
         }

         if(this.moveAnimator != null && this.layer.contains(this.moveAnimator)) {
            this.moveAnimator.tick(position, 0);
            this.layer.remove(this.moveAnimator);
         }

         if(this.frameAnimator != null && this.layer.contains(this.frameAnimator)) {
            this.sprite.setFrame(0);
            this.layer.remove(this.frameAnimator);
         }
      }

      this.slideY = 0;
      this.slideX = 0;
      this.slideStart = 32767;
      this.startTime = 32767;
      this.layer = null;
      this.mode = -1;
   }

   public final void addSlide(int dx, int dy, int start) {
      // Values are gathered only while idle, ready for the next attach.
      if(this.mode == -1) {
         this.slideX += dx;
         this.slideY += dy;
         if(start < this.slideStart) {
            this.slideStart = start;
         }
      }

   }
}
