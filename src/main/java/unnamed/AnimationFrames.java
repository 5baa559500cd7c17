/*
 * Draws one frame of a sprite strip from image, with eight shorts per frame in frameData: entries
 * 2 and 3 are reported as width and height, and entries 4 and 5 are added to the draw position.
 */
package unnamed;

public final class AnimationFrames extends Renderer {
   public Asset image;
   // eight shorts per frame
   public short[] frameData;

   public final short getWidth(int frame) {
      return this.frameData[(frame << 3) + 2];
   }

   public final short getHeight(int frame) {
      return this.frameData[(frame << 3) + 3];
   }

   public final void render(int frame, PaintContext gfx, short x, short y, short boxWidth, short boxHeight, boolean tileX, boolean tileY) {
      int base = frame << 3;
      short[] data = this.frameData;
      short drawX = (short)(x + data[base + 4]);
      short drawY = (short)(y + data[base + 5]);
      // Tiling in either direction switches to the clipped call, which also gets entries 6 and 7
      // and the box.
      if(!tileX && !tileY) {
         gfx.drawRegion(this.image, drawX, drawY, data[base + 0], data[base + 1], data[base + 2], data[base + 3]);
      } else {
         gfx.drawRegionClipped(this.image, data[base + 6], data[base + 7], (short)(drawX - x), (short)(drawY - y), data[base + 0], data[base + 1], data[base + 2], data[base + 3], x, y, boxWidth, boxHeight);
      }
   }
}
