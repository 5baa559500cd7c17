/*
 * Decodes one entry of the owning TableDecoder's stream into values through a state machine in
 * load. State 1 seeks to table[type] and reads a flag; a nonzero flag stops at state 2 with
 * nothing decoded. State 3 reads the counts and allocates values and history, state 4 decodes each
 * value, and state 6 marks completion. The constructor leaves state 0, for which load reads
 * nothing. Nested types such as Slot or Icon load by calling back into this decoder, which can
 * read only while load has set reader. readValue resolves shared objects through back-references
 * into bases and history, and getValue hands out the finished values.
 */
package unnamed;

public final class ObjectDecoder {

    public TableDecoder owner;
    public short type;
    public byte state;
    public Object[] values;
    /**
     * Holds the objects created during this load, in creation order, as the target of
     * back-references. It is dropped once loading finishes.
     */
    public Object[] history;
    public int valueCount;
    public int valueIndex;
    public int historyLength;
    public int historyIndex;
    /**
     * Cursor used by getValue(-1).
     */
    public int nextIndex;
    /**
     * Decoders whose values are searched, in order, before history when a back-reference is
     * resolved.
     */
    public ObjectDecoder[] bases;
    public int baseCount;
    public ResourceStream reader;

    public ObjectDecoder() {
        state = 0;
    }

    public final void load() {
        TableDecoder tableDecoder = this.owner;
        // Makes sure the shared stream and offset table exist before any seek.
        tableDecoder.readTable();
        ResourceStream stream = tableDecoder.reader;
        // Only state 1 seeks; other states read from wherever the shared stream currently stands.
        if (this.state == 1) {
            stream.seek(tableDecoder.table[this.type]);
        }
        this.reader = stream;
        if (this.state == 1) {
            byte flag = this.readByte();
            if (flag != 0) {
                this.state = 2;
            } else {
                this.state = 3;
            }
        }
        // values are only decoded when the header was read in this same call
        int count = 0;
        if (this.state == 3) {
            int propertyCount = this.readInt();

            for (int i = 0; i < propertyCount; ++i) {
                // Property entries are read only to step past them.
                this.readShort();
            }

            count = this.readInt();
            this.valueCount = count;
            this.values = new Object[count];
            // Every object that readValue builds from a 0 marker takes one slot, so this count
            // must cover all of them.
            this.historyLength = this.readInt();
            this.history = new Object[this.historyLength];
            this.historyIndex = 0;
            this.valueIndex = 0;
            this.state = 4;
        }

        if (this.state == 4) {
            while (this.valueIndex < count) {
                Object val = this.readValue((short) 0, true, true);
                this.values[this.valueIndex++] = val;
            }

            this.nextIndex = 0;
            this.history = null;
            this.state = 6;
        }

        // Cleared so that reads by nested loaders happen only during load.
        this.reader = null;
    }

    public final boolean readBoolean() {
        byte value = this.readByte();
        return value != 0;
    }

    public final Object getValue(int idx) {
        if (idx == -1) {
            // An index of -1 returns values in sequence and advances nextIndex. An index past the
            // value count throws ArrayIndexOutOfBoundsException.
            idx = this.nextIndex++;
        }

        return this.values[idx];
    }

    // Variable-length value: each byte carries a continuation flag in its lowest bit.
    private short readCompactShort() {
        byte first = this.reader.readByte();
        // For example, bytes 0x05 then 0x02 work as follows. The first gives 2, and its set low
        // bit asks for another byte. Then (2 << 6) & ~0x7f = 128, combined with 2, gives 130. The
        // shift keeps the sign, so the single byte 0xFE gives -1; this is how negative type tags
        // are stored.
        int value = first >> 1;
        if ((first & 1) != 0) {
            byte second = this.reader.readByte();
            value = second << 6 & ~0x7f | value & 0x7f;
            if ((second & 1) != 0) {
                value = this.reader.readByte() << 13 & ~0x3fff | value & 0x3fff;
            }
        }

        return (short) value;
    }

    public final byte readByte() {
        return this.reader.readByte();
    }

    public final short readShort() {
        return this.readCompactShort();
    }

    public final int readInt() {
        return this.reader.readInt();
    }

    private byte[] readBytes(int count) {
        ResourceStream stream = this.reader;
        byte[] out = new byte[count];
        stream.read(out, 0, count);
        return out;
    }

    public final short[] readShorts(int count) {
        short[] out = new short[count];

        for (int i = 0; i < count; ++i) {
            out[i] = this.readCompactShort();
        }

        return out;
    }

    public final Object readValue(short typeOverride, boolean hasIndex, boolean trackHistory) {
        // Marker 0 starts a new object, 1 means null, and any larger value is a back-reference.
        // typeOverride gives the type only when hasIndex is false; otherwise a type tag follows in
        // the stream.
        short marker = this.readCompactShort();
        Object val;
        if (marker == 0) {
            short valueType = typeOverride;
            if (hasIndex) {
                valueType = this.readCompactShort();
            }

            // The slot is reserved before the object is built, so nested objects take later slots.
            // It is filled only after building, so a back-reference to it from within its own data
            // sees null.
            int slot = this.historyIndex++;
            Object[] historyRef = this.history;
            switch (valueType) {
                case -6:
                    val = new Integer(this.reader.readInt());
                    break;
                case -4:
                    val = new Short(this.readCompactShort());
                    break;
                case -3:
                    val = new Byte(this.reader.readByte());
                    break;
                case -2: {
                    boolean flag = this.reader.readByte() != 0;
                    val = new Boolean(flag);
                    break;
                }
                case 1: {
                    ByteBuffer buffer = new ByteBuffer();
                    val = buffer;
                    short length = this.readShort();
                    buffer.data = this.readBytes(length);
                    break;
                }
                case 2: {
                    Slot slotValue = new Slot();
                    val = slotValue;
                    slotValue.load(this);
                    break;
                }
                case 3: {
                    Icon icon = new Icon();
                    val = icon;
                    icon.load(this);
                    break;
                }
                case 4:
                    // The byte count is three per counted entry plus four, so a count of 10 reads
                    // 34 bytes.
                    val = this.readBytes(this.readShort() * 3 + 4);
                    break;
                case 5: {
                    UpdatableList list = new UpdatableList();
                    val = list;
                    list.load(this);
                    break;
                }
                case 6: {
                    Track track = new Track();
                    val = track;
                    track.load(this);
                    break;
                }
                case 7:
                    val = this.readShorts(this.readShort());
                    break;
                case 8: {
                    GlyphRun glyphRun = new GlyphRun();
                    val = glyphRun;
                    // Layout and frames are read through readValue, so each may be newly built or
                    // a back-reference.
                    glyphRun.layout = (TextLayout) this.readValue((short) 9, false, false);
                    glyphRun.frames = (AnimationFrames) this.readValue((short) 11, true, false);
                    glyphRun.variant = this.readByte();
                    // The frames take the layout's widths as their data. Each frame spans 8
                    // shorts, with its character code in the low byte of the eighth, so 24 shorts
                    // make 3 frames.
                    glyphRun.frames.frameData = glyphRun.layout.widths;
                    short[] frameData = glyphRun.frames.frameData;
                    int frameCount = glyphRun.frames.frameData.length >> 3;
                    TextLayout layout = glyphRun.layout;
                    // build the character code to frame index lookup
                    if (layout.glyphMap[2] == 0) {
                        int firstCode = frameData[7] & 255;
                        int lastCode = frameData[(frameCount - 1 << 3) + 7] & 255;
                        short[] glyphMap = layout.glyphMap;

                        for (int code = firstCode; code <= lastCode; ++code) {
                            glyphMap[3 + code - firstCode] = -1;
                        }

                        for (int frame = 0; frame < frameCount; ++frame) {
                            glyphMap[3 + (frameData[(frame << 3) + 7] & 255) - firstCode] = (short) frame;
                        }

                        glyphMap[1] = (short) firstCode;
                        glyphMap[2] = (short) (lastCode - firstCode + 1);
                    }
                    break;
                }
                case 9: {
                    TextLayout textLayout = new TextLayout();
                    val = textLayout;
                    textLayout.widths = (short[]) this.readValue((short) 10, false, false);
                    // glyphMap's length comes from the stream and must leave room for 3 plus the
                    // code range filled in case 8.
                    textLayout.glyphMap = new short[this.readInt()];
                    textLayout.glyphMap[0] = this.readShort();
                    break;
                }
                case 10:
                    // Eight shorts are read per counted entry.
                    val = this.readShorts(this.readShort() << 3);
                    break;
                case 11: {
                    AnimationFrames animationFrames = new AnimationFrames();
                    val = animationFrames;
                    animationFrames.frameData = (short[]) this.readValue((short) 10, false, false);
                    animationFrames.image = (Asset) this.readValue((short) -22, true, false);
                    break;
                }
                case 12: {
                    Timeline timeline = new Timeline();
                    val = timeline;
                    timeline.load(this);
                    break;
                }
                case 13: {
                    Container container = new Container();
                    val = container;
                    container.load(this);
                    break;
                }
                case 14: {
                    MenuBase menuBase = new MenuBase();
                    val = menuBase;
                    menuBase.load(this);
                    break;
                }
                case 15: {
                    ToggleSwitch toggleSwitch = new ToggleSwitch();
                    val = toggleSwitch;
                    toggleSwitch.load(this);
                    break;
                }
                case 16: {
                    ListHost listHost = new ListHost();
                    val = listHost;
                    listHost.load(this);
                    break;
                }
                case 17: {
                    ColorRect colorRect = new ColorRect();
                    val = colorRect;
                    colorRect.load(this);
                    break;
                }
                case 18: {
                    EncodedImage encodedImage = new EncodedImage();
                    val = encodedImage;
                    encodedImage.readFrom(this);
                    break;
                }
                case 19: {
                    Sprite sprite = new Sprite();
                    val = sprite;
                    sprite.load(this);
                    break;
                }
                case 20: {
                    Painter painter = new Painter();
                    val = painter;
                    painter.load(this);
                    break;
                }
                case 21: {
                    RawData rawData = new RawData();
                    val = rawData;
                    rawData.data = this.readBytes(this.readInt());
                    break;
                }
                case 22: {
                    TextEntry textEntry = new TextEntry();
                    val = textEntry;
                    textEntry.load(this);
                    break;
                }
                // Unknown tags yield null but still use a history slot.
                default:
                    val = null;
                    break;
            }

            historyRef[slot] = val;
        } else if (marker == 1) {
            val = null;
        } else {
            // For a back-reference, marker - 2 is matched against each non-null base's values in
            // turn, then against history. With bases holding 5 and 3 values, marker 9 gives index
            // 7, which skips the first base and returns the second base's values[2]. An index
            // beyond history gives null.
            short index = (short) (marker - 2);

            for (int i = 0; i < this.baseCount; ++i) {
                ObjectDecoder current = this.bases[i];
                if (current != null) {
                    if (index < current.valueCount) {
                        return current.values[index];
                    }

                    index = (short) (index - current.valueCount);
                }
            }

            if (index < this.historyLength) {
                val = this.history[index];
            } else {
                val = null;
            }
        }

        return val;
    }
}
