/**
 * Decodes one group of objects from the template's byte stream into a value table, then hands them
 * out by slot. load steps through a small state machine: it seeks to the group's start, reads a
 * flag byte, reads a header with the table sizes, and decodes each top-level value with readValue.
 * readValue decodes one tagged value and recurses for nested parts, and other classes' readState
 * or readFrom methods call back into it and into readPackedShort while stream is set. Each newly
 * decoded object also goes into locals so later entries can refer back to it, and parent readers'
 * values are reachable the same way. After load, isDone is true and getValue serves the table.
 */
public final class ObjectReader {
   public ObjectTemplate template;
   public Object[] locals;
   /**
    * Position used by getValue(-1); load resets it to 0 so sequential reads start at the first
    * value.
    */
   public int cursor;
   public Object[] values;
   public int index;
   /**
    * Next free slot in locals, taken by each newly decoded object, nested ones included; reset to
    * 0 before the values are read.
    */
   public int readCount;
   public int localCount;
   public int valueCount;
   public int parentCount;
   /**
    * Back-references search these readers' values, in array order over the first parentCount
    * entries, before this reader's locals; null entries add no slots.
    */
   public ObjectReader[] parents;
   /**
    * Load progress: 1 makes load seek and read the flag byte, 3 reads the header, 4 reads the
    * values, and 6 is what isDone tests for.
    */
   public byte state = 0;
   public ByteStream stream;
   public short groupId;
   // Set to 0 by each GameApp.loadAsset of this group
   public int age;

   public final boolean isDone() {
      return this.state == 6;
   }

   public final Object getValue(int slot) {
      // Slot -1 reads values in order: the first such call after load returns slot 0, the next
      // slot 1, and so on.
      if(slot == -1) {
         slot = this.cursor++;
      }

      return this.values[slot];
   }

   // Variable-length value: the low bit of each byte flags that another byte follows.
   public final short readPackedShort() {
      byte first = this.stream.readByte();
      // The shift is arithmetic, so each byte adds its upper 7 bits above those already read and
      // the last byte sets the sign. Bytes 3, 2 give 1 with a continuation bit, then add 1 shifted
      // by 7, for 129; the single byte -2 gives -1.
      int result = first >> 1;
      if((first & 1) != 0) {
         byte second = this.stream.readByte();
         result = second << 6 & -128 | result & 127;
         if((second & 1) != 0) {
            result = this.stream.readByte() << 13 & -16384 | result & 16383;
         }
      }

      return (short)result;
   }

   public final short[] readShortArray(int length) {
      short[] result = new short[length];

      for(int i = 0; i < length; ++i) {
         result[i] = this.readPackedShort();
      }

      return result;
   }

   public final void load() {
      this.template.reset();
      ByteStream source = this.template.stream;
      // Only state 1 moves the template's stream to this group's start, found through groupId;
      // other states read from wherever the stream stands.
      if(this.state == 1) {
         source.seek(this.template.sources[this.groupId]);
      }

      this.stream = source;
      if(this.state == 1) {
         // A nonzero flag selects state 2, which neither block below handles, so that call reads
         // no values; a zero flag leads straight into the header.
         this.state = (byte)(this.stream.readByte() != 0?2:3);
      }

      int total = 0;
      if(this.state == 3) {
         int skipCount = this.stream.readInt();

         // These leading packed values are read and discarded only to advance the stream.
         for(int i = 0; i < skipCount; ++i) {
            this.readPackedShort();
         }

         this.valueCount = total = this.stream.readInt();
         this.values = new Object[total];
         // locals is sized apart from values because it also holds every nested object decoded
         // along the way.
         this.localCount = this.stream.readInt();
         this.locals = new Object[this.localCount];
         this.readCount = 0;
         this.index = 0;
         this.state = 4;
      }

      if(this.state == 4) {
         while(this.index < total) {
            // Each top-level value carries its own type byte, and its nested parts are decoded
            // inside this call, so the stream stays in step only if every type reads exactly its
            // own bytes.
            this.values[this.index] = this.readValue((byte)0, true, true);
            ++this.index;
         }

         this.cursor = 0;
         // Back-references into locals work only while loading, so the table is dropped here and
         // readValue must not run after load finishes.
         this.locals = null;
         this.state = 6;
      }

      this.stream = null;
      if(GameState.gcOnLoad) {
         Runtime.getRuntime().gc();
      }

   }

   public final Object readValue(byte defaultType, boolean readType, boolean topLevel) {
      // Reference 0 starts a new object, 1 stands for null, and larger values point back to an
      // object already decoded.
      short reference = this.readPackedShort();
      if(reference == 0) {
         byte type = defaultType;
         if(readType) {
            type = this.stream.readByte();
         }

         // The slot is taken before the payload is decoded, so an object precedes its nested parts
         // in locals, though it is stored there only once they are done.
         int slot = this.readCount++;
         Object[] localTable = this.locals;
         Object value;
         switch(type) {
         case -6:
            value = new Integer(this.stream.readInt());
            break;
         case -4:
            value = new Short(this.readPackedShort());
            break;
         case -3:
            value = new Byte(this.stream.readByte());
            break;
         case -2:
            value = new Boolean(this.stream.readByte() != 0);
            break;
         case 1: {
            ByteString string = new ByteString();
            value = string;
            short length = this.readPackedShort();
            string.bytes = null;
            byte[] data = new byte[length];
            this.stream.readBytes(data, 0, length);
            string.bytes = data;
            break;
         }
         case 2:
            value = new HelpScreen();
            ((HelpScreen)value).readState(this);
            break;
         case 3:
            value = new ImageResource();
            ((ImageResource)value).decode(this);
            break;
         case 4: {
            // A count of 2 reads 2 * 3 + 4 = 10 raw bytes.
            int length = this.readPackedShort() * 3 + 4;
            byte[] data = new byte[length];
            this.stream.readBytes(data, 0, length);
            value = data;
            break;
         }
         case 5:
            value = new ScoreTable();
            ((ScoreTable)value).readFrom(this);
            break;
         case 6:
            value = new Animator();
            ((Animator)value).readFrom(this);
            break;
         case 7:
            value = this.readShortArray(this.readPackedShort());
            break;
         case 8: {
            Font font = new Font();
            value = font;
            // The default types are ignored here because readType is true, so the stream's own
            // type byte decides.
            font.resolver = (Resolver)this.readValue((byte)165, true, false);
            font.level = (Level)this.readValue((byte)11, true, false);
            if(font.resolver instanceof LookupTable) {
               // A LookupTable resolver replaces the level's own data with its data; entries are 8
               // shorts each, keyed by the low byte of short 7.
               font.level.data = ((LookupTable)font.resolver).data;
               short[] entries = font.level.data;
               int entryCount = font.level.data.length >> 3;
               LookupTable lookup = (LookupTable)font.resolver;
               // A nonzero range length means the table was built already, so a later font sharing
               // this lookup skips the rebuild.
               if(lookup.table[1] == 0) {
                  // Build a direct index from code to entry over the covered code range.
                  int first = entries[7] & 255;
                  int last = entries[(entryCount - 1 << 3) + 7] & 255;
                  short[] table = lookup.table;

                  for(int code = first; code <= last; ++code) {
                     table[2 + code - first] = -1;
                  }

                  for(int entry = 0; entry < entryCount; ++entry) {
                     // For codes 65, 67 and 70, first is 65 and the range is 6 slots: table[2],
                     // table[4] and table[7] get 0, 1 and 2, the rest stay -1, then table[0] is 65
                     // and table[1] is 6.
                     table[2 + (entries[(entry << 3) + 7] & 255) - first] = (short)entry;
                  }

                  table[0] = (short)first;
                  table[1] = (short)(last - first + 1);
               }
            }
            break;
         }
         case 9:
            value = new LookupTable();
            ((LookupTable)value).data = (short[])this.readValue((byte)10, false, false);
            ((LookupTable)value).table = new short[this.stream.readInt()];
            ((LookupTable)value).header[0] = this.stream.readByte();
            ((LookupTable)value).header[1] = this.stream.readByte();
            break;
         case 10:
            // Eight packed shorts per counted entry, the layout fonts index into; a count of 3
            // reads 24.
            value = this.readShortArray(this.readPackedShort() << 3);
            break;
         case 11:
            value = new Level();
            ((Level)value).data = (short[])this.readValue((byte)10, false, false);
            ((Level)value).sprite = (BaseSprite)this.readValue((byte)-21, true, false);
            break;
         case 12:
            value = new TimedScoreTable();
            ((TimedScoreTable)value).readFrom(this);
            break;
         case 13:
            value = new FrameReader();
            ((FrameReader)value).readState(this);
            break;
         case 14:
            value = new ColorBox();
            ((ColorBox)value).readState(this);
            break;
         case 15:
            value = new short[3];
            GameState.readHeader(this, (short[])value);
            break;
         case 16:
            value = new Animation();
            ((Animation)value).readState(this);
            break;
         case 17:
            value = new Form();
            ((Form)value).readState(this);
            break;
         case 18:
            value = new Command();
            ((Command)value).readState(this);
            break;
         case 19:
            value = new Frame();
            ((Frame)value).readState(this);
            break;
         case 20:
            value = new Board2();
            ((Board2)value).readState(this);
            break;
         case 21:
            value = new ItemSelection();
            ((ItemSelection)value).readState(this);
            break;
         case 22: {
            Container container = new Container();
            value = container;
            String mimeType;
            // Codes 2, 9, 11 and 12 and any unlisted code all give the text Undefined.
            switch(this.stream.readInt()) {
            case 0:
               mimeType = "audio/x-wav";
               break;
            case 1:
               mimeType = "audio/midi";
               break;
            case 2:
               mimeType = "Undefined";
               break;
            case 3:
               mimeType = "audio/vnd.qcelp";
               break;
            case 4:
               mimeType = "audio/aac";
               break;
            case 5:
               mimeType = "audio/x-tone-seq";
               break;
            case 6:
               mimeType = "application/x-smaf";
               break;
            case 7:
               mimeType = "text/x-imelody";
               break;
            case 8:
               mimeType = "audio/mpeg";
               break;
            case 9:
               mimeType = "Undefined";
               break;
            case 10:
               mimeType = "audio/amr";
               break;
            case 11:
               mimeType = "Undefined";
               break;
            case 12:
               mimeType = "Undefined";
               break;
            default:
               mimeType = "Undefined";
            }

            container.clip = new StringHolder();
            container.clip.mimeType = mimeType;
            StringHolder holder = container.clip;
            int length = this.stream.readInt();
            byte[] data = new byte[length];
            this.stream.readBytes(data, 0, length);
            holder.data = data;
            break;
         }
         default:
            // An unknown type reads nothing more but still uses up a locals slot, which then holds
            // null.
            value = null;
         }

         localTable[slot] = value;
         return value;
      }

      if(reference == 1) {
         return null;
      }

      // Back-reference: first into the parents' values, then into this reader's locals.
      short offset = (short)(reference - 2);
      int count = this.parentCount;

      for(int i = 0; i < count; ++i) {
         ObjectReader parent = this.parents[i];
         if(parent != null) {
            if(offset < parent.valueCount) {
               return parent.values[offset];
            }

            offset -= parent.valueCount;
         }
      }

      if(offset < this.localCount) {
         return this.locals[offset];
      }

      // An offset past every table gives null, as reference 1 does.
      return null;
   }
}
