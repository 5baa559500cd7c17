/**
 * Static helpers for character classification, segment-table lookup, CRC-32, lazily created shared
 * buffers in Util.rng.refs, and small array, text and rectangle utilities. Tables from
 * createSegmentTable start with an eight-short header: entry count, values per entry, bytes per
 * value, shift, wrap length and cached index. The header is followed by the segment starts in
 * ascending order and the packed values. findSegment writes the cached index back into the array,
 * so every caller using that array shares the cache.
 */
public final class GameUtils {
  // Maps a character code to its character class flags.
  public static int charType(short ch) {
    // code is the unsigned value used by the range checks, while the single-value tests compare ch
    // directly; the tests run in order and the first match wins.
    int code = ch & 0xffff;
    if (ch == 0) {
      return 14;
    }
    if (ch == 32) {
      return 14;
    }
    if (ch == 29) {
      return 14;
    }
    if (ch == 173) {
      return 14;
    }
    if (ch == 9) {
      return 14;
    }
    if (ch == 13) {
      return 30;
    }
    if (ch == 10) {
      return 30;
    }
    if (ch == 13) {
      return 30;
    }
    if (ch == 31) {
      return 32;
    }
    if (ch == 13) {
      return 30;
    }
    // From here on each branch is bounded only above, so it covers the codes past the previous
    // bound; for example 'A' (0x41) passes 0x40 and returns 644 at 0x5a.
    if (code <= 0x2f) {
      return 2180;
    }
    if (code <= 0x39) {
      return 1156;
    }
    if (code <= 0x40) {
      return 2180;
    }
    if (code <= 0x5a) {
      return 644;
    }
    if (code <= 96) {
      return 2180;
    }
    if (code <= 0x7a) {
      return 644;
    }
    if (code <= 0xbf) {
      return 2180;
    }
    if (code <= 0xff) {
      return 644;
    }
    if (code <= 0x3ce) {
      return 644;
    }
    if (code <= 0x4f9) {
      return 644;
    }
    if (code <= 0x600) {
      return 28672;
    }
    if (code <= 0x621) {
      return 28672;
    }
    if (code <= 0x625) {
      return 4096;
    }
    if (code <= 0x626) {
      return 12288;
    }
    if (code <= 0x627) {
      return 4096;
    }
    if (code <= 0x628) {
      return 12288;
    }
    if (code <= 0x629) {
      return 4096;
    }
    if (code <= 0x62e) {
      return 12288;
    }
    if (code <= 0x632) {
      return 4096;
    }
    if (code <= 0x63a) {
      return 12288;
    }
    if (code <= 0x63f) {
      return 28672;
    }
    if (code <= 0x640) {
      return 16384;
    }
    if (code <= 0x647) {
      return 12288;
    }
    if (code <= 0x649) {
      return 4096;
    }
    if (code <= 0x64a) {
      return 12288;
    }
    if (code <= 0x655) {
      return 16384;
    }
    if (code <= 0x6ff) {
      return 28672;
    }
    if (code <= 0xe2e) {
      return 6;
    }
    if (code <= 0xe44) {
      return 6;
    }
    if (code <= 0xe30) {
      return 6;
    }
    if (code <= 0xe33) {
      return 6;
    }
    if (code <= 0xe45) {
      return 6;
    }
    if (code <= 0xe39) {
      return 4;
    }
    if (code <= 0xe31) {
      return 4;
    }
    if (code <= 0xe37) {
      return 4;
    }
    if (code <= 0xe4b) {
      return 4;
    }
    if (code <= 0xe47) {
      return 4;
    }
    if (code <= 0xe4e) {
      return 4;
    }
    if (code <= 0xe3a) {
      return 4;
    }
    if (code <= 0xe59) {
      return 1030;
    }
    if (code <= 0xe2f) {
      return 6;
    }
    if (code <= 0xe3f) {
      return 6;
    }
    if (code <= 0xe46) {
      return 6;
    }
    if (code <= 0xe4f) {
      return 6;
    }
    if (code <= 0xe5b) {
      return 6;
    }
    if (code <= 0xe3c) {
      return 14;
    }
    if (code <= 0x1ef3) {
      return 644;
    }
    if (code <= 0x1fff) {
      return 644;
    }
    if (code <= 0x2015) {
      return 2180;
    }
    if (code <= 0x27be) {
      return 2180;
    }
    if (code <= 0x3000) {
      return 260;
    }
    if (code <= 0x3002) {
      return 324;
    }
    if (code <= 0x3040) {
      return 260;
    }
    if (code <= 0x3094) {
      return 326;
    }
    if (code <= 0x309c) {
      return 324;
    }
    if (code <= 0x30fc) {
      return 326;
    }
    if (code <= 0xfa2d) {
      return 326;
    }
    if (code <= 0xff01) {
      return 2182;
    }
    if (code <= 0xff02) {
      return 2180;
    }
    if (code <= 0xff06) {
      return 2182;
    }
    if (code <= 0xff07) {
      return 2180;
    }
    if (code <= 0xff08) {
      return 2182;
    }
    if (code <= 0xff09) {
      return 2180;
    }
    if (code <= 0xff0b) {
      return 2182;
    }
    if (code <= 0xff0c) {
      return 2180;
    }
    if (code <= 0xff0d) {
      return 2182;
    }
    if (code <= 0xff0e) {
      return 2180;
    }
    if (code <= 0xff0f) {
      return 2182;
    }
    if (code <= 0xff19) {
      return 1158;
    }
    if (code <= 0xff20) {
      return 2180;
    }
    if (code <= 0xff3a) {
      return 646;
    }
    if (code <= 0xff3c) {
      return 2182;
    }
    if (code <= 0xff3d) {
      return 2180;
    }
    if (code <= 0xff40) {
      return 2182;
    }
    if (code <= 0xff5a) {
      return 646;
    }
    if (code <= 0xff5e) {
      return 2182;
    }
    if (code <= 0xff6a) {
      return 324;
    }
    if (code <= 0xff9d) {
      return 260;
    }
    if (code <= 0xff9f) {
      return 324;
    }
    if (code <= 0xffe5) {
      return 2182;
    }
    if (code <= 0xffee) {
      return 2180;
    }
    return 2180;
  }

  // Finds the segment containing value; table[7] caches the last hit, table[6] is the wrap length.
  public static int findSegment(int value, short[] table) {
    // A cached index of -1 means there is no earlier hit; otherwise the cached segment and then
    // its successor are tried before searching.
    if (table[7] != -1) {
      short cached = table[7];
      // next wraps to 0 after the last entry, and next == 0 counts as having no upper bound, so
      // the last segment takes every value at or above its start.
      short next = cached < table[0] - 1
              ? (short) (cached + 1)
              : 0;
      if (table[8 + cached] << table[4] <= value
              && (next == 0 || table[8 + next] << table[4] > value)) {
        return cached;
      }
      short nextNext = next < table[0] - 1
              ? (short) (next + 1)
              : 0;
      if (table[8 + next] << table[4] <= value
              && (nextNext == 0 || table[8 + nextNext] << table[4] > value)) {
        table[7] = next;
        return next;
      }
    }
    // Binary search over starts shifted left by table[4]; lo moves only to indexes whose start is
    // below value, and the loop ends when hi meets it. With starts {0,10,20} and value 15, mid 1
    // gives lo 1 and mid 2, then 20 is too high, so hi becomes 1 and 1 is returned.
    int mid = table[0] >> 1;
    int lo = 0;
    for (int hi = table[0] - 1; hi != lo; ) {
      int midValue = table[8 + mid] << table[4];
      if (midValue < value) {
        lo = mid;
        int step = (hi - mid) >> 1;
        mid += step > 0
                ? step
                : 1;
      } else if (midValue > value) {
        hi = mid - 1;
        mid = hi - ((hi - lo) >> 1);
      } else {
        table[7] = (short) mid;
        return mid;
      }
    }
    // A value before the first start clears the cache; with a nonzero wrap length the search
    // repeats for table[6] itself, and the inequality guard stops a second repeat.
    if (lo == 0 && (table[8] << table[4]) > value) {
      table[7] = -1;
      if (table[6] != 0 && table[6] != value) {
        return findSegment(table[6], table);
      }
      return -1;
    }
    else {
      table[7] = (short) lo;
      return lo;
    }
  }

  /**
   * Standard CRC-32 with polynomial 0xEDB88320 over length bytes from offset, rebuilding the
   * lookup table on each call; the result lies in 0 to 0xFFFFFFFF.
   */
  public static long crc32(byte[] data, int offset, int length) {
    long[] crcTable = new long[256];
    for (int i = 0; i < 256; ++i) {
      long crc = (long) i;
      for (int j = 0; j < 8; ++j) {
        if ((crc & 1L) != 0L) {
          crc = 0xEDB88320L ^ (crc >> 1);
        } else {
          crc = crc >> 1;
        }
      }
      crcTable[i] = crc;
    }

    long crc = 0xFFFFFFFFL; // CRC32 starts with all 1s

    for (int i = offset; i < offset + length; i++) {
      // data[i] is sign-extended, but masking after the XOR keeps only its low byte, so bytes
      // above 127 index the table correctly.
      crc = crcTable[(int) ((crc ^ data[i]) & 0xFF)] ^ (crc >> 8);
    }

    return crc ^ 0xFFFFFFFFL;
  }

  public static short[] copyHeader(short[] src) {
    short[] dst = new short[4];
    dst[0] = src[0];
    dst[1] = src[1];
    dst[2] = src[2];
    dst[3] = src[3];
    return dst;
  }

  /**
   * Created on first use in slot 7 and reused afterwards; the other lazy getters follow the same
   * pattern with their own slots.
   */
  public static Node getWorkBuffer() {
    if (Util.rng.refs[7] == null) {
      Util.rng.refs[7] =
              new Node(68);
    }
    return (Node) Util.rng.refs[7];
  }

  public static Node getTempBuffer() {
    if (Util.rng.refs[4] == null) {
      Util.rng.refs[4] =
              new Node(15);
    }
    return (Node) Util.rng.refs[4];
  }

  /**
   * Allows entryCount * stride * valueSize bytes packed two per short, rounded up; for example 3
   * entries, 1 byte and 5 values need 15 bytes, so 8 shorts and 19 in total.
   */
  public static short[] createSegmentTable(short entryCount, byte stride, byte fieldCount, byte valueSize) {
    short[] data = new short[8 + entryCount
            + ((entryCount * stride * valueSize + 1) >> 1)];
    data[0] = entryCount;
    data[2] = stride;
    data[3] = fieldCount;
    data[4] = 0;
    data[1] = valueSize;
    data[5] = 1;
    data[6] = 0;
    data[7] = -1;
    return data;
  }

  /**
   * Entries in the int array at refs[1] take three ints each; this reads the first, while
   * MidletUtils.setEntryValue writes the second.
   */
  public static int getEntryValue(Node buffer, int index) {
    return ((int[]) buffer.refs[1])[index * 3 + 0];
  }

  public static String readChars(Text text, int offset, int length) {
    char[] buffer = new char[length];
    for (int i = 0; i < length; i++) {
      buffer[i] = (char) text.digits[offset++];
    }
    return new String(buffer);
  }

  /**
   * Flag 2 on the current buffer makes this run once: the first call clears the refs[7] child, if
   * any, and sets the flag.
   */
  public static void ensureInitialized() {
    Node current = getCurrentBuffer();
    if (current.getFlag(2) == 0) {
      Node child = (Node) current.refs[7];
      if (child != null) {
        child.clear(child, -108);
      }
      current.setFlag(2, (short) 1);
    }
  }

  /**
   * Copies at most count shorts and stops right after copying a zero, so the terminator is
   * included.
   */
  public static void copyUntilZero(short[] dst, short[] src, int dstOffset, int srcOffset, int count) {
    for (int i = 0; i < count; i++) {
      dst[dstOffset + i] = src[srcOffset + i];
      if (src[srcOffset + i] == 0) {
        return;
      }
    }
  }

  /**
   * Comparisons are strict, so rectangles that only share an edge do not intersect; sums are taken
   * in int and do not wrap at short range.
   */
  public static boolean rectanglesIntersect(short x1, short y1, short w1, short h1, short x2, short y2, short w2,
          short h2) {
    return x2 + w2 > x1 && y2 + h2 > y1 && x1 + w1 > x2 && y1 + h1 > y2;
  }

  public static Text createTextOfChar(short ch) {
    short[] data = new short[2];
    data[0] = ch;
    data[1] = 0;
    return new Text(data);
  }

  /**
   * Unlike the other getters, this does not create slot 3, so it returns null while that slot is
   * empty.
   */
  public static Node getCurrentBuffer() {
    return (Node) Util.rng.refs[3];
  }

  /**
   * The fields stay separate only if b fits in 14 bits and c in 4 bits, both non-negative; for
   * example a 1, b 2, c 3 gives 262144 + 32 + 3 = 262179.
   */
  public static int packKey(short a, short b, byte c) {
    return (a << 18)
            | (b << 4)
            | ((c << 0));
  }

}
