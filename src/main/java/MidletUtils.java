/*
 * Static helpers that read segment tables laid out by GameUtils.createSegmentTable, fetch MIDlet
 * properties, manage shared buffers and convert between String and zero-terminated short text.
 */
import javax.microedition.midlet.MIDlet;

public final class MidletUtils {
  // Returns the position of value between two segment starts as 16.16 fixed point.
  public static int computeInterpolation(int value, int index, int nextIndex, short[] data) {
    // With starts {0,10}, value 5 in segment 0 gives (5 << 16) / 10 = 32768, half way.
    int start = data[8 + index] << data[4];
    int width = 0;
    // For the last segment the width spans the wrap length plus the first start, and values below
    // start gain one wrap; with no wrap the width stays 0 and the result is 65536.
    if (nextIndex >= data[0]) {
      if (data[6] != 0) {
        width = ((data[8] << data[4]))
                + ((data[6] << data[4]) - start);
        if (value < start) {
          value += data[6] << data[4];
        }
      }
    } else {
      width = ((data[8 + nextIndex] << data[4]) - start);
    }
    return width != 0
            ? ((value - start) << 16) / width
            : 65536;
  }

  /**
   * A thrown exception or a missing property both yield the text NULL.
   */
  public static Text readAppProperty(Text text) {
    Node instance = new Node(38);
    String key = GameUtils.readChars(text, 0, Util.zeroTerminatedLength(text.digits));
    Text target = (Text) instance.refs[0];
    String value = null;

    try {
      value = ((MIDlet) Util.app).getAppProperty(key);
    } catch (Exception e) {
    }

    if (value == null) {
      value = "NULL";
    }

    target.append(toShortText(value));
    return (Text) instance.refs[0];
  }

  /**
   * Needs refs[7] of the current buffer set; without a child in its refs[5], the small buffer is
   * reset and the links between the two nodes are cleared.
   */
  public static void releaseAndRemove(int param) {
    Node overlay = GameUtils.getCurrentBuffer();
    Node overlayData = (Node) overlay.refs[7];
    Node child = (Node) overlayData.refs[5];

    if (child != null) {
      Util.chainNode((byte) 1, child, param);
    } else {
      GameUtils.getCurrentBuffer().detach(overlay);
      Node detector = getSmallBuffer();
      detector.pos = 0;
      detector.reset((byte) 0);
      overlay.refs[7] = null;
      overlayData.setParent(null);
    }
  }

  public static void unpackValues(int index, int[] target, int offset, short[] table) {
    short count = table[0];
    short stride = table[2];
    short size = table[1];
    int tablePos = 8 + count;
    // pos is a byte offset; for 2- and 4-byte values it becomes a short index into table, while
    // single bytes keep it relative, so 3 values at index 1 start at byte 3, the low byte of the
    // second short.
    int pos = Util.clampIndex(index, table) * stride * size;

    if (stride > 1) {
      pos = (pos >> 1) + tablePos;
    }

    for (int i = 0; i < size; i++) {
      int value;
      if (stride == 4) {
        // Masking the low half stops its sign from spreading; the pos++ here plus the later one
        // moves past both shorts.
        value = table[pos++] << 16 | table[pos] & 0xFFFF;
      } else if (stride == 2) {
        value = table[pos];
      } else {
        // single bytes packed two per short, high byte first
        value = (byte) (table[tablePos + (pos >> 1)] >> ((~pos & 1) << 3));
      }
      pos++;
      target[i + offset] = value;
    }
  }

  public static Node getCacheBuffer() {
    if (Util.rng.refs[8] == null) {
      Util.rng.refs[8] =
              new Node(48);
    }
    return (Node) Util.rng.refs[8];
  }

  public static void toUpperCase(Text text) {
    int length = Util.zeroTerminatedLength(text.digits);
    for (int i = 0; i < length; i++) {
      short ch = text.digits[i];
      if (ch >= 'a' && ch <= 'z') {
        text.digits[i] = (short) (ch - 32);
      }
    }
  }

  public static void setEntryValue(Node buffer, int index, int value) {
    ((int[]) buffer.refs[1])[index * 3 + 1] = value;
  }

  public static Node getSmallBuffer() {
    if (Util.rng.refs[6] == null) {
      Util.rng.refs[6] =
              new Node(3);
    }
    return (Node) Util.rng.refs[6];
  }

  public static int formatInt(short[] buffer, int value) {
    boolean negative = false;
    if (value < 0) {
      negative = true;
      value = -value;
    }
    int index = 15;
    // Digits are written backwards from slot 14 and slot 15 ends the text, so the buffer needs at
    // least 16 shorts; the returned index is where the text starts.
    buffer[15] = 0;
    // For example -42 writes '2' at 14, '4' at 13 and '-' at 12, returning 12.
    do {
      buffer[--index] = (short) ('0' + (value % 10));
      value /= 10;
    } while (value != 0);
    if (negative) {
      buffer[--index] = '-';
    }
    return index;
  }

  public static Text toShortText(String text) {
    char[] chars = text.toCharArray();
    short[] data = new short[chars.length + 1];
    for (int i = 0; i < chars.length; i++) {
      data[i] = (short) chars[i];
    }
    data[data.length - 1] = 0;
    return new Text(data);
  }

  /**
   * Big-endian, with no length prefix; output needs 2 * length bytes from offset.
   */
  public static int writeStringUtf16(String value, byte[] output, int offset) {
    int length = value.length();
    for (int i = 0; i < length; i++) {
      char ch = value.charAt(i);
      output[offset++] = (byte) (ch >>> 8);
      output[offset++] = (byte) (ch & 0xFF);
    }
    return offset;
  }

  /**
   * Edges are inclusive, so width 10 at x 0 covers 0 to 9 and width 0 contains no point.
   */
  public static boolean pointInRect(short x, short y, short width, short height,
      short px, short py) {
    return x <= px && px <= x + width - 1
            && y <= py && py <= y + height - 1;
  }

  public static short[] createRect(short x, short y, short width, short height) {
    short[] rect = new short[4];
    rect[0] = x;
    rect[1] = y;
    rect[2] = width;
    rect[3] = height;
    return rect;
  }

  public static short[] copyFirstTwo(short[] src) {
    short[] dst = new short[2];
    dst[0] = src[0];
    dst[1] = src[1];
    return dst;
  }

  public static short[] createPair(short a, short b) {
    short[] pair = new short[2];
    pair[0] = a;
    pair[1] = b;
    return pair;
  }

}
