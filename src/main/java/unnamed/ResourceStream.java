/*
 * Reads one logical resource stored as numbered segment resources, so callers see a single byte
 * sequence with a seekable position. The first segment opens with two big-endian ints, segment
 * length then total length, and each segment's name is the wrapped path followed by its index.
 * Reads roll over to the next segment as one is used up, and read failures surface as
 * RuntimeException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceStream {
   public InputStream stream;
   public ByteBuffer path;
   public int pos;
   public int totalLength;
   public int segmentSize;
   public int segmentIndex;
   public byte[] scratch = new byte[4];
   public int segmentLength;

   /**
    * Reads across segment boundaries, opening the next segment whenever the current one is used
    * up; returns len, or throws when a segment ends early or fails to read.
    */
   public final int read(byte[] buffer, int off, int len) {
      int remaining = len;
      int end = off + len;

      do {
         int available = this.segmentSize - this.pos;
         if(available <= 0) {
            this.closeStream();
            ++this.segmentIndex;
            this.openSegment(this.segmentIndex);
            available = this.segmentSize;
         }

         // chunk is the smaller of what is left in this segment and what the caller still needs;
         // bytes land at end - remaining + done, right after those already copied.
         int chunk = available;
         if(remaining < available) {
            chunk = remaining;
         }

         readChunk: {
            try {
               int done = 0;
               do {
                  done += this.stream.read(buffer, end - remaining + done, chunk - done);
                  if(done == chunk) {
                     break readChunk;
                  }
               } while(done >= 0);

               // A negative running total ends the inner loop and is reported as a failure.
               throw new IOException();
            } catch(IOException e) {
               throw new RuntimeException(e.toString());
            }
         }

         this.pos += chunk;
         remaining -= chunk;
      } while(remaining > 0);

      return len;
   }

   public final void seek(int offsetFromStart) {
      int total = this.totalLength;
      int segLen = this.segmentLength;
      int segment;
      int offset;
      // Offsets at or past the end clamp to the end of the last segment: total 10000 with segment
      // length 4096 gives segment 2 and offset 1808.
      if(offsetFromStart >= total) {
         segment = (total - 1) / segLen;
         offset = total - segment * segLen;
      } else {
         segment = offsetFromStart / segLen;
         offset = offsetFromStart % segLen;
      }

      // A forward target inside the open segment skips only the gap; any other target reopens its
      // segment from byte 0.
      if(segment == this.segmentIndex && offset >= this.pos) {
         offset -= this.pos;
      } else {
         this.segmentIndex = segment;
         this.closeStream();
         this.openSegment(this.segmentIndex);
      }

      int skipped = 0;
      int step = -1;

      try {
         // Skipping stops when the target is reached or skip returns 0; pos advances by what was
         // actually skipped.
         while(skipped < offset && step != 0) {
            step = (int)this.stream.skip(offset - skipped);
            skipped += step;
         }
      } catch(IOException e) {
         e.printStackTrace();
      }

      this.pos += skipped;
   }

   public final byte readByte() {
      if(this.pos >= this.segmentSize) {
         this.closeStream();
         ++this.segmentIndex;
         this.openSegment(this.segmentIndex);
      }

      byte[] buf = this.scratch;

      readOne: {
         try {
            int count;
            do {
               count = this.stream.read(buf, 0, 1);
               if(count >= 1) {
                  break readOne;
               }
            } while(count >= 0);

            throw new IOException();
         } catch(IOException e) {
            throw new RuntimeException(e.toString());
         }
      }

      ++this.pos;
      return buf[0];
   }

   public final int readInt() {
      byte[] buf = this.scratch;
      this.read(buf, 0, 4);
      // Big-endian: bytes 00 00 10 00 give 4096.
      return (buf[0] & 255) << 24 | (buf[1] & 255) << 16 | (buf[2] & 255) << 8 | buf[3] & 255;
   }

   private void closeStream() {
      try {
         this.stream.close();
      } catch(IOException e) {
         e.printStackTrace();
      }

      this.stream = null;
   }

   private void openSegment(int index) {
      int segLen = this.segmentLength;
      if(segLen > 0) {
         // Segments before the last have full length and the last holds the rest: total 10000 with
         // length 4096 gives 4096, 4096 and 1808. A zero segment length leaves segmentSize
         // unchanged.
         int fullSegments = this.totalLength / segLen;
         this.segmentSize = index < fullSegments?segLen:this.totalLength - fullSegments * segLen;
      }

      this.pos = 0;
      String name = GameState.asString(this.path.concat(new ByteBuffer(index)));
      InputStream in = System.out.getClass().getResourceAsStream(name);
      if(in == null) {
         this.stream = null;
         return;
      }

      this.stream = in;
   }

   public ResourceStream(ByteBuffer path) {
      this.path = new ByteBuffer();
      this.path.copyFrom(GameState.charText((byte)47).concat(path).concat(GameState.charText((byte)46)));
      this.openSegment(0);
      if(this.stream != null) {
         // header: segment length, then total length
         this.totalLength = 4096;
         this.segmentSize = this.totalLength;
         int segLen = this.readInt();
         int total = this.readInt();
         this.pos += 8;
         // A zero segment length, or one larger than the total, makes the whole resource a single
         // segment.
         if(segLen == 0 || total < segLen) {
            segLen = total;
         }

         this.segmentSize = segLen;
         this.totalLength = total;
         this.segmentLength = segLen;
         // After the header pos is 16, so seek(0) reopens segment 0 and leaves pos at 0.
         this.seek(0);
      }
   }
}
