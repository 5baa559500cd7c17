/*
 * Fixed 176 by 208 full-screen canvas that turns key codes into actions posted to the midlet, 0
 * for press and 1 for release, and repaints the stage once per queued dirty rectangle under
 * GameState.lock. tick drives key repeat for the stage's selected key, advances the stage pool by
 * the elapsed milliseconds and marks the screen dirty; paint clears that flag when drawing ends.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {
   public long lastTime;
   public boolean initialized;
   public int[] softKeys = new int[]{-6, -7};
   public short viewX;
   public short viewY;
   public short viewWidth;
   public short viewHeight;
   public LineRenderer view = (LineRenderer)GameState.paintContext;

   public final void hideNotify() {
      GameState.midlet.pauseApp();
   }

   public final void showNotify() {
      GameState.midlet.startApp();
   }

   public final int getWidth() {
      return 176;
   }

   public final int getHeight() {
      return 208;
   }

   public final int getGameAction(int keyCode) {
      // Digit keys, star, pound and codes 1, 2, 5, 6 and 9998 pass through unchanged before any
      // soft-key or platform lookup.
      if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_POUND || keyCode == KEY_STAR || keyCode == 1 || keyCode == 6 || keyCode == 5 || keyCode == 2 || keyCode == 9998) {
         return keyCode;
      }

      if(keyCode == this.softKeys[0]) {
         return -9996;
      }

      if(keyCode == this.softKeys[1]) {
         return -9997;
      }

      // Integer.MAX_VALUE marks no action; it stays when the platform lookup throws.
      int action = Integer.MAX_VALUE;
      try {
         action = super.getGameAction(keyCode);
      } catch(Exception e) {
      }

      // Fire on code -5 acts like the left soft key (-9996); fire on any other code becomes 99999.
      // The -10 check comes after this, so it only clears non-fire results.
      if(action == FIRE) {
         if(keyCode != -5) {
            return 99999;
         }
         return -9996;
      }

      if(keyCode == -10) {
         action = Integer.MAX_VALUE;
      }

      return action;
   }

   public final void keyPressed(int keyCode) {
      GameState.midlet.postEvent(this.getGameAction(keyCode), 0);
   }

   public final void keyReleased(int keyCode) {
      GameState.midlet.postEvent(this.getGameAction(keyCode), 1);
   }

   public final void paint(Graphics g) {
      synchronized(GameState.lock) {
         // The viewport is taken from the paint context bounds on the first paint only and reused
         // after that.
         if(!this.initialized) {
            short[] bounds = GameState.paintContext.bounds;
            this.viewX = bounds[0];
            this.viewY = bounds[1];
            this.viewWidth = bounds[2];
            this.viewHeight = bounds[3];
            this.initialized = true;
         }

         this.view.setViewport(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
         this.view.graphics = g;
         PaintContext ctx = GameState.paintContext;
         // When ctx.dirty is false the queue is reset to one rectangle covering viewSize, so this
         // paint redraws the whole view.
         if(!ctx.dirty) {
            ctx.count = 0;
            ctx.addDirtyRect((short)0, (short)0, (short)ctx.viewSize[0], (short)ctx.viewSize[1]);
         }

         ctx.index = 0;
         // The clip at entry is saved so each rectangle can be intersected with it and the clip
         // restored after every draw.
         short savedX = ctx.clipX;
         short savedY = ctx.clipY;
         short savedW = ctx.clipWidth;
         short savedH = ctx.clipHeight;

         // draw once per dirty rectangle, clipped to the saved clip
         while(true) {
            boolean hasRect;
            // Each queued rectangle is intersected with the context's clip fields; running out of
            // rectangles sets index to -1 and count to 0, emptying the queue.
            if(ctx.index >= ctx.count) {
               hasRect = false;
            } else {
               int index = ctx.index;
               short rectX = ctx.xs[index];
               short rectY = ctx.ys[index];
               int rectRight = rectX + ctx.dxs[index];
               int clipRight = ctx.clipX + ctx.clipWidth;
               int rectBottom = rectY + ctx.dys[index];
               int clipBottom = ctx.clipY + ctx.clipHeight;
               if(rectX > ctx.clipX) {
                  ctx.clipX = rectX;
               }

               if(rectY > ctx.clipY) {
                  ctx.clipY = rectY;
               }

               if(rectRight < clipRight) {
                  clipRight = rectRight;
               }

               if(rectBottom < clipBottom) {
                  clipBottom = rectBottom;
               }

               ctx.clipWidth = (short)(clipRight - ctx.clipX);
               ctx.clipHeight = (short)(clipBottom - ctx.clipY);
               ++ctx.index;
               hasRect = true;
            }

            if(!hasRect) {
               ctx.index = -1;
               ctx.count = 0;
               break;
            }

            short left = ctx.clipX;
            short top = ctx.clipY;
            short width = ctx.clipWidth;
            int savedRight = savedX + savedW;
            int right = left + width;
            int savedBottom = savedY + savedH;
            int bottom = top + ctx.clipHeight;
            // Second intersection, with the saved clip: a saved clip of 0,0,176,208 and a
            // rectangle at 150,10 sized 50 by 20 give a clip at 150,10 sized 26 by 20.
            if(savedX > left) {
               left = savedX;
            }

            if(savedY > top) {
               top = savedY;
            }

            if(savedRight < right) {
               right = savedRight;
            }

            if(savedBottom < bottom) {
               bottom = savedBottom;
            }

            ctx.clipRect(left, top, (short)(right - left), (short)(bottom - top));
            GameState.stage.draw(ctx);
            ctx.clipRect(savedX, savedY, savedW, savedH);
         }
      }

      GameState.dirty = false;
   }

   public static void pressKey(int action) {
      byte key = GameState.keyCode(action);
      // Key 0 means no mapping; a press of the key already held in stage.selected is ignored.
      if(key != 0 && GameState.stage.selected != key) {
         GameState.stage.keyEvent(key, false);
      }

   }

   public static void releaseKey(int action) {
      byte key = GameState.keyCode(action);
      if(key != 0) {
         GameState.stage.keyEvent(key, true);
      }

   }

   public final void tick(long gameTime) {
      Stage stage = GameState.stage;
      // now keeps only the low 32 bits of gameTime; delta is measured from the previous tick, so
      // the first call measures from 0.
      int now = (int)gameTime;
      int delta = (int)(gameTime - this.lastTime);
      byte key = stage.selected;
      int hold = stage.holdTime;
      if(key != 0) {
         // Integer.MAX_VALUE marks a fresh press: hold restarts at -350, so with 50 ms ticks the
         // first repeat fires on the 11th tick, when hold reaches 200, and later ones each time
         // hold passes 150 again after resetting to 0.
         if(hold == Integer.MAX_VALUE) {
            hold = -350;
         } else {
            hold += delta;
            // repeat the held key
            if(hold > 150) {
               Widget current = stage.current;
               byte mapped = key;
               // A non-zero keyMap entry replaces the key in the repeat event sent as -120 to the
               // current widget.
               if(stage.keyMap[key] != 0) {
                  mapped = stage.keyMap[key];
               }

               current.dispatchEvent(current, -120, mapped);
               hold = 0;
            }
         }
      }

      stage.holdTime = hold;
      stage.pool.onInput(now, delta);
      this.lastTime = gameTime;
      GameState.dirty = true;
   }
}
