/*
 * Wraps a ByteBuffer built from source and reads, once, an offset table that each ObjectDecoder
 * from createDecoder uses to seek to its entry. Such decoders start in state 0, and load reads
 * nothing until their state is set to 1.
 */
package unnamed;

public final class TableDecoder {
    public ResourceStream reader;
    public ByteBuffer source;
    public int[] table = null;

    public TableDecoder(ByteBuffer source) {
        this.source = new ByteBuffer(source);
        this.readTable();
    }

    public final ObjectDecoder createDecoder(int idx) {
        ObjectDecoder decoder = new ObjectDecoder();
        decoder.owner = this;
        decoder.type = (short) idx;
        return decoder;
    }

    public final void readTable() {
        if (this.reader == null) {
            this.reader = new ResourceStream(this.source);
            ObjectDecoder header = new ObjectDecoder();
            header.reader = this.reader;
            // Two leading ints are skipped. A compact count follows, then that many offsets, with
            // one extra slot left at 0.
            header.readInt();
            header.readInt();
            short count = header.readShort();
            this.table = new int[count + 1];

            for (int i = 0; i < count; ++i) {
                this.table[i] = header.readInt();
            }

        }
    }
}
