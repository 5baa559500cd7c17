/**
 * The resource archive of the app class, named "game": one byte stream split into the resource
 * files "/game.0", "/game.1", ... of the MIDlet jar (ByteStream). Each file is segLen bytes long
 * except the last; offsets count from the first byte of "/game.0".
 *
 * Encodings: an int is 4 bytes, big-endian (ByteStream.readInt). A flag is one byte, nonzero for
 * true (ByteStream.readByte). A packed short (ObjectReader.readPackedShort) takes 1 to 3 bytes;
 * bit 0 of the first two says that another byte follows. Byte 0 gives bits 0..6 (bits 1..7 of the
 * byte), byte 1 gives bits 7..13, byte 2 gives bits 14..15 (its bits 1..), and the last byte read
 * is sign-extended: v in -64..63 is the byte v << 1; v in -8192..8191 is (v & 127) << 1 | 1 then
 * (v >> 7) << 1; any other short is (v & 127) << 1 | 1, (v >> 7 & 127) << 1 | 1, (v >> 14) << 1.
 *
 * Header (at offset 0): int segLen (0, or not less than total, for a single file), int total (the
 * stream's length), packed short count, then count ints: sources[id], the offset of group id.
 *
 * A group (ObjectReader.load, at sources[id]): a flag byte that must be 0 (nonzero stops the
 * group unread, state 2); int k and k packed shorts (skipped); int valueCount; int localCount;
 * then valueCount values, each read by ObjectReader.readValue with a type byte. A value starts
 * with a packed short reference: 0 is an inline object, 1 is null, r >= 2 refers back to offset
 * r - 2 counted through the values of the group's parents in order (the groups that
 * GameApp.loadComposite lists, loaded first) and then through this group's locals. Every inline
 * object takes the next local slot, numbered in read order with an object before its fields;
 * localCount is the number of inline objects in the group. The slot is filled only once the
 * object's fields are read.
 *
 * An inline object is a type byte (left out where the reader names the type) and its body: -6
 * Integer: int. -4 Short: packed short. -3 Byte: byte. -2 Boolean: flag. 1 ByteString: packed
 * length n, n bytes ending in a 0 terminator. 4 palette: packed count c, 3c + 4 bytes. 7 short[]:
 * packed length, packed shorts. 8 Font: a value (with type byte), then a value (with type byte).
 * 9 LookupTable: a value of type 10 (no type byte), int table size, 2 bytes. 10: packed count c,
 * 8c packed shorts. 11 Level: a value of type 10 (no type byte), a value (with type byte). 15
 * short[3] (GameState.readHeader). 22 sound
 * (Container): int mime code (0 audio/x-wav, 1 audio/midi, 5 audio/x-tone-seq, 8 audio/mpeg ...),
 * int length, the clip's bytes. 3 ImageResource, an indexed-colour PNG cut into pieces: int length
 * (the bytes of the pieces below), packed palette size p, packed alpha count a, keep flag, IHDR's
 * 13 bytes and CRC, when a > 0 the tRNS chunk's a bytes and CRC, the IDAT length (4 bytes), IDAT's
 * bytes and CRC, then a type-4 value (the PLTE entries, p = c, and CRC). The other types are read
 * by their classes' readFrom / readState.
 */
public final class ObjectTemplate
{
    public ByteString name;
    public ByteStream stream;
    public int[] sources;

    public ObjectTemplate(ByteString name)
    {
        this.name = name;
    }

    // The reader of group id, in state 0: loading starts once its state is set to 1
    public final ObjectReader get(int id)
    {
        ObjectReader reader = new ObjectReader();
        reader.template = this;
        reader.groupId = (short)id;
        return reader;
    }

    // Opens the archive and reads its header on the first call only
    public final void reset()
    {
        if (this.stream == null)
        {
            this.stream = new ByteStream(this.name);
            ObjectReader header = new ObjectReader();
            header.stream = this.stream;
            this.stream.readInt();
            this.stream.readInt();
            int count = header.readPackedShort();
            this.sources = new int[count];
            for (int i = 0; i < count; ++i)
            {
                this.sources[i] = this.stream.readInt();
            }
        }
    }
}
