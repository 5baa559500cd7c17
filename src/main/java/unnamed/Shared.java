/*
 * Static state and helpers shared across the program: flags, app and canvas references, a pending
 * vector, and the parentTypes table that isChildOf walks. The helpers compute CRC-32 checksums,
 * build file names and byte streams, and link children into the Director builder. They also map
 * kinds to variant indexes from the builder's field 12 and decode channel samples from the point
 * tables that sound channels render. The static initializer fills in the defaults.
 */
package unnamed;

import java.util.Vector;

import ca.lanredex.flight.J2MEApp;

public final class Shared {
	public static boolean ready;
	public static String[][] stringTable = null;
	// Parent type of each type id, -1 for none
	public static byte[] parentTypes;
	public static int[] scratch;
	public static boolean paused;
	public static Entity current;
	public static Object lock = new Object();
	public static Entity sound;
	public static J2MEApp app;
	public static J2MEApp appRef;
	public static GameCanvas canvas;
	public static Entity engine;
	public static Entity loader;
	public static Vector pending;

	static {
		paused = false;
		ready = true;
		scratch = new int[8];
		pending = new Vector(3);
		parentTypes = new byte[] {
				-1, -1, -1, -1, -1, 45, 45, 16,
				45, 39, -1, 49, 10, -1, 45, -1,
				49, -1, -1, -1, -1, -1, -1, 8,
				11, -1, -1, -1, -1, 43, 52, 16,
				45, 42, 45, -1, -1, 45, -1, 16,
				11, -1, 1, -1, 30, 31, 8, -1,
				16, 52, -1, -1, -1, -1, -1, -1,
				-1, 41, 48, -1, -1, -1, 40, -1,
				16, -1, -1, 52
		};
	}

	/**
	 * When tag is -2, the child is pushed onto the front of the builder's slots[6] list, with its
	 * slots[4] pointing to the old head. In every case the child is then bound to the current
	 * slots[6] value.
	 */
	public static void linkChild(byte childType, Entity child, int tag) {
		final Entity tree = Director.getBuilder();
		if (tag == -2) {
			child.slots[4] = (Entity) tree.slots[6];
			tree.slots[6] = child;
		}
		tree.fields[1] = childType;
		Director.getBuilder().addChild(tree);

		child.bindTo((Entity) tree.slots[6], -118, tag);
	}

	/**
	 * Rebuilds the 256-entry table on every call, then processes len bytes from offset with one
	 * table lookup per byte.
	 */
	public static long crc32(byte[] data, int offset, int len) {
		// Build the table for the CRC-32 polynomial
		final long[] crc32Table = new long[256];
		for (int j = 0; j < 256; j++) {
			long crc = j;
			for (int bit = 0; bit < 8; bit++) {
				if ((crc & 1L) != 0L) {
					crc = 0xEDB88320L ^ (crc >> 1);
				} else {
					crc >>= 1;
				}
			}
			crc32Table[j] = crc;
		}

		// Pre-inversion mask
		long checksum = 0xFFFFFFFFL;
		for (int index = offset; index < len + offset; index++) {
			checksum = crc32Table[(int) (checksum ^ data[index]) & 0xFF] ^ (checksum >> 8);
		}

		// Post inversion mask
		return checksum ^ 0xFFFFFFFFL;
	}

	/**
	 * Returns the offset just past the written bytes, so successive calls can chain.
	 */
	public static int writeBytes(Entity stream, int len, byte[] data, int offset) {
		((Entity) stream.slots[1]).write(data, offset, len);
		return offset + len;
	}

	/**
	 * Kinds 0, 1 and 2 get app.bin, n.bin and t.bin appended; any other kind gets nothing
	 * appended.
	 */
	public static ByteStream getFileName(byte kind) {
		ByteStream name = new ByteStream(new ByteStream());
		switch (kind) {
		case 0:
			name.append(toByteStream("app.bin"));
			break;
		case 1:
			name.append(toByteStream("n.bin"));
			break;
		case 2:
			name.append(toByteStream("t.bin"));
			break;
		default:
			break;
		}
		return name;
	}

	// Copies up to n bytes, stopping after a terminating zero
	public static void copyBytes(byte[] dst, byte[] src, int dstOffset, int srcOffset, int n) {
		// The zero byte itself is copied before stopping, so dst is terminated only if a zero was
		// found within n bytes.
		for (int i = 0; i < n; i++) {
			dst[dstOffset + i] = src[srcOffset + i];
			if (src[srcOffset + i] == 0) {
				return;
			}
		}
	}

	/**
	 * Indexes at or past the end, negative indexes and null entries all give false.
	 */
	public static boolean isValidIndex(int index) {
		if (pending.size() <= index) {
			return false;
		}
		if (index < 0) {
			return false;
		}
		if (pending.elementAt(index) == null) {
			return false;
		}
		return true;
	}

	// Create a blank table
	public static int[] newIntArray(int size) {
		final int[] array = new int[size];
		for (int i = 0; i < size; i++) {
			array[i] = 0;
		}
		return array;
	}

	/**
	 * Mode 0 gives 0, mode 1 gives half the difference, and any other mode gives the full
	 * difference. With a 10 and b 3, mode 1 gives 7 >> 1 = 3; a difference of -3 gives -2, since
	 * the shift rounds down.
	 */
	public static short delta(byte mode, short a, short b) {
		int result = 0;
		if (mode != 0) {
			result = (short) (a - b);

			// Halve it
			if (mode == 1) {
				result >>= 1;
			}
		}
		return (short) result;
	}

	/**
	 * Because the loop test runs before the -1 check, a parent of -1 gives true for any chain that
	 * ends in -1.
	 */
	public static boolean isChildOf(byte type, byte parent) {
		// The loop follows parent links from type and is true when parent is reached, including
		// when type equals parent. A cycle in parentTypes would never end.
		for (; type != parent; type = parentTypes[type]) {
			if (type == -1) {
				return false;
			}
		}
		return true;
	}

	public static short[] makePair(short first, short second) {
		final short[] pair = new short[2];
		pair[0] = first;
		pair[1] = second;
		return pair;
	}

	public static ByteStream toByteStream(String text) {
		byte[] bytes = text.getBytes();
		ByteStream stream = new ByteStream();
		stream.write(bytes, 0, bytes.length);
		return stream;
	}

	/**
	 * For field values 3, 4, 5 and 8, the result is a per-kind base plus 0 to 3: kind 1 starts at
	 * 29, kind 2 at 33, kind 4 at 41 and other kinds at 37, so field 4 with kind 2 gives 34. Value
	 * 7 maps kinds 1, 2 and 4 to themselves and other kinds to 3. Any other field value gives -1.
	 */
	public static byte variantIndex(byte kind) {
		int result;
		switch ((byte) Director.getBuilder().fields[12]) {
		case 3:
			if (kind == 1) {
				result = 29;
				break;
			}
			if (kind == 2) {
				result = 33;
				break;
			}
			if (kind == 4) {
				result = 41;
				break;
			}
			result = 37;
			break;
		case 4:
			if (kind == 1) {
				result = 30;
				break;
			}
			if (kind == 2) {
				result = 34;
				break;
			}
			if (kind == 4) {
				result = 42;
				break;
			}
			result = 38;
			break;
		case 5:
			if (kind == 1) {
				result = 31;
				break;
			}
			if (kind == 2) {
				result = 35;
				break;
			}
			if (kind == 4) {
				result = 43;
				break;
			}
			result = 39;
			break;
		case 7:
			if (kind == 1) {
				result = 1;
				break;
			}
			if (kind == 2) {
				result = 2;
				break;
			}
			if (kind == 4) {
				result = 4;
				break;
			}
			result = 3;
			break;
		case 8:
			if (kind == 1) {
				result = 32;
				break;
			}
			if (kind == 2) {
				result = 36;
				break;
			}
			if (kind == 4) {
				result = 44;
				break;
			}
			result = 40;
			break;
		default:
			return -1;
		}
		return (byte) result;
	}

	public static void readSamples(int index, int[] output, int offset, short[] pointTable) {
		short frameCount = pointTable[0];
		short sampleSize = pointTable[2];
		short channels = pointTable[1];

		// Data follows the 6-entry header and the segment times
		int dataStart = 6 + frameCount;
		int clamped = index;
		short segments = pointTable[0];

		// Clamp to range, wrapping when looping
		if (index < 0) {
			if (pointTable[5] != 0) {
				clamped = segments - 1;
			} else {
				clamped = 0;
			}
		} else if (index >= segments) {
			if (pointTable[5] != 0) {
				clamped = 0;
			} else {
				clamped = segments - 1;
			}
		}
		int position = clamped * sampleSize * channels;

		// Multi-byte samples are addressed in shorts
		if (sampleSize > 1) {
			// For sampleSize 1, position stays a relative byte index. Otherwise it becomes an
			// absolute short index. With sampleSize 2, 2 channels and segment 3, that is 12 bytes,
			// giving dataStart + 6.
			position = (position >> 1) + dataStart;
		}

		for (int channel = 0; channel < channels; channel++) {
			int value;
			if (sampleSize == 4) {
				// Four-byte samples take two consecutive shorts, high half first, so position
				// advances by two per channel once the increment below runs.
				value = pointTable[position++] << 16 | pointTable[position] & 0xFFFF;
			} else if (sampleSize == 2) {
				value = pointTable[position];
			} else {
				// Two 8-bit samples per short, high byte first
				value = (byte) (pointTable[dataStart + (position >> 1)] >> ((~position & 1) << 3));
			}
			position++;
			output[channel + offset] = value;
		}
	}

	/**
	 * Returns 0 for a group with no children. Each child's slot 0 supplies the entity that
	 * measures the text and the stream, measured up to strlen of its buffer.
	 */
	public static int maxTextWidth(Entity group) {
		int maxWidth = 0;
		for (int i = 0; i < group.counts[1]; i++) {
			final ComponentRef ref = (ComponentRef) group.getChild(i).getSlot(0);
			final Entity owner = ref.owner;
			final ByteStream stream = ref.stream;
			int width = owner.measureText(stream, 0, strlen(stream.buffer), true);
			if (width > maxWidth) {
				maxWidth = width;
			}
		}
		return maxWidth;
	}
}
