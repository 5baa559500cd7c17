/*
 * Static hub for shared game objects and helpers: it holds the root and UI objects and the canvas
 * and app references. Its helpers cover key remapping by scene mode, keyframe sample unpacking, a
 * two-thread lock, a seeded random generator, record store access, data file loading, rectangle
 * overlap, scene event dispatch and walking a successor table. Several helpers reach the scene
 * through rootObject.childRef[0] and keep the random seed in rootObject.data[0], so rootObject
 * must be set before they run. lockOwner and lockCounts are shared by the game thread and
 * whichever other thread calls lock.
 */
package unnamed;

import ca.lanredex.flight.J2MEApp;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameUtil {
   public static GameObject rootObject;
   public static GameObject uiObject;
   public static boolean running;
   public static int splashFrameThreshold = 1000;
   public static int[] scratch;
   public static Object uiEventQueue = new Object();
   public static boolean splashLongCue = false;
   public static String[][] gameStringTable = (String[][])null;
   public static byte[] searchTable;
   public static GameObject splashInputBlocked;
   /**
    * Turn marker for lock(): 1 stands for the game thread's side, 0 for any other thread's side;
    * lockCounts is indexed the same way.
    */
   public static volatile int lockOwner;
   public static int[] lockCounts;
   public static GameCanvas gameCanvas;
   public static J2MEApp localApp;
   public static J2MEApp mainApp;

   static {
      byte[] table = new byte[68];
      table[0] = 27;
      table[1] = -1;
      table[2] = -1;
      table[3] = 24;
      table[4] = 50;
      table[5] = 29;
      table[6] = -1;
      table[7] = -1;
      table[8] = 0;
      table[9] = 24;
      table[10] = 15;
      table[11] = -1;
      table[12] = 8;
      table[13] = -1;
      table[14] = -1;
      table[15] = -1;
      table[16] = 32;
      table[17] = -1;
      table[18] = -1;
      table[19] = -1;
      table[20] = 12;
      table[21] = -1;
      table[22] = 4;
      table[23] = -1;
      table[24] = 12;
      table[25] = -1;
      table[26] = -1;
      table[27] = 29;
      table[28] = 29;
      table[29] = -1;
      table[30] = -1;
      table[31] = -1;
      table[32] = 27;
      table[33] = -1;
      table[34] = -1;
      table[35] = -1;
      table[36] = 64;
      table[37] = -1;
      table[38] = 53;
      table[39] = 32;
      table[40] = -1;
      table[41] = -1;
      table[42] = -1;
      table[43] = -1;
      table[44] = 12;
      table[45] = 59;
      table[46] = -1;
      table[47] = -1;
      table[48] = 12;
      table[49] = 12;
      table[50] = -1;
      table[51] = -1;
      table[52] = 0;
      table[53] = -1;
      table[54] = -1;
      table[55] = -1;
      table[56] = 12;
      table[57] = -1;
      table[58] = 54;
      table[59] = 0;
      table[60] = -1;
      table[61] = 12;
      table[62] = -1;
      table[63] = -1;
      table[64] = 0;
      table[65] = 39;
      table[66] = 0;
      table[67] = 28;
      searchTable = table;
      running = true;
      scratch = new int[8];
      lockOwner = 1;
      lockCounts = new int[2];
   }

   /**
    * The scene mode in values[14] picks the code set. Modes 3, 4, 5 and 8 give 29 to 32 for key 1,
    * plus 4 for key 2, plus 8 for any other key and plus 12 for key 4. Mode 7 keeps 1, 2 and 4 and
    * maps other keys to 3, and mode 6 or an unlisted mode returns -1. Example: mode 4, key 2 gives
    * 30 + 4 = 34.
    */
   public static byte mapKey(byte key) {
      byte mapped;
      switch ((byte)getScene().values[14]) {
         case 3:
            if (key == 1) {
               mapped = 29;
            } else if (key == 2) {
               mapped = 33;
            } else if (key == 4) {
               mapped = 41;
            } else {
               mapped = 37;
            }
            break;
         case 4:
            if (key == 1) {
               mapped = 30;
            } else if (key == 2) {
               mapped = 34;
            } else if (key == 4) {
               mapped = 42;
            } else {
               mapped = 38;
            }
            break;
         case 5:
            if (key == 1) {
               mapped = 31;
            } else if (key == 2) {
               mapped = 35;
            } else if (key == 4) {
               mapped = 43;
            } else {
               mapped = 39;
            }
            break;
         case 6:
         default:
            return -1;
         case 7:
            if (key == 1) {
               mapped = 1;
            } else if (key == 2) {
               mapped = 2;
            } else if (key == 4) {
               mapped = 4;
            } else {
               mapped = 3;
            }
            break;
         case 8:
            if (key == 1) {
               mapped = 32;
            } else if (key == 2) {
               mapped = 36;
            } else if (key == 4) {
               mapped = 44;
            } else {
               mapped = 40;
            }
      }

      return mapped;
   }

   /**
    * Copies one frame's channel values into out from offset, using header words [0] frame count,
    * [1] channels, [2] sample size and [5] loop flag, with samples stored after the frame times.
    * An out-of-range frame is clamped: with looping, a negative frame gives the last frame and one
    * past the end gives frame 0; without looping, both go to the nearest end.
    */
   public static void readSamples(int frame, int[] out, int offset, short[] data) {
      int frameCount = data[0];
      short sampleSize = data[2];
      short channels = data[1];
      int dataStart = 6 + frameCount;
      short lastFrameCount = data[0];
      int clamped;
      if (frame < 0) {
         if (data[5] != 0) {
            clamped = lastFrameCount - 1;
         } else {
            clamped = 0;
         }
      } else if (frame >= lastFrameCount) {
         if (data[5] != 0) {
            clamped = 0;
         } else {
            clamped = lastFrameCount - 1;
         }
      } else {
         clamped = frame;
      }

      // Starts as a byte offset; sizes 2 and 4 turn it into a short index past the frame times.
      // Example: 4 frames, 3 channels, size 2, frame 1 gives 6 bytes, then 3 shorts, plus 10 gives
      // index 13. Size 1 keeps the byte offset for the byte branch below.
      int position = clamped * sampleSize * channels;
      if (sampleSize > 1) {
         position = (position >> 1) + dataStart;
      }

      for(int channel = 0; channel < channels; ++channel) {
         int value;
         if (sampleSize == 4) {
            // The shared increment below then steps past the low half, so each channel consumes
            // two shorts.
            value = data[position++] << 16 | data[position] & '\uffff';
         } else if (sampleSize == 2) {
            value = data[position];
         } else {
            // two signed bytes are packed per short, high byte first
            value = (byte)(data[dataStart + (position >> 1)] >> ((~position & 1) << 3));
         }

         ++position;
         out[channel + offset] = value;
      }
   }

   public static ByteStream singleByteStream(byte value) {
      byte[] bytes = new byte[]{value, 0};
      return new ByteStream(bytes);
   }

   public static int[] newIntArray(int size) {
      int[] array = new int[size];

      for(int index = 0; index < size; ++index) {
         array[index] = 0;
      }

      return array;
   }

   /**
    * Re-entrant lock for two sides, in the style of Peterson's algorithm. A side entering fresh
    * marks its count, hands the turn to the other side, then sleeps in 10 ms steps until it holds
    * the turn or the other side's count is zero. A side already inside only increments its count.
    * When both enter together, the one that wrote lockOwner last waits.
    */
   public static void lock() {
      Thread current = Thread.currentThread();
      int self;
      if (current == localApp.gameThread) {
         self = 1;
      } else {
         self = 0;
      }

      if (lockCounts[self] <= 0) {
         int other;
         if (current == localApp.gameThread) {
            other = 0;
         } else {
            other = 1;
         }

         lockCounts[self] = 1;
         lockOwner = other;

         while(lockOwner != self && lockCounts[other] > 0) {
            try {
               Thread.sleep(10L);
            } catch (InterruptedException ignored) {
            }
         }
      } else {
         ++lockCounts[self];
      }

   }

   /**
    * Linear congruential step with multiplier 214013 and increment 2531011 on the seed. Bits 16 to
    * 30 give 0 to 32767, which is then reduced modulo the inclusive span. Example: min 2, max 5
    * and those bits equal to 10 give 2 + 10 % 4 = 4. Equal bounds return min without advancing the
    * seed.
    */
   public static short randomInRange(short min, short max) {
      if (max == min) {
         return min;
      } else {
         int[] seed = rootObject.data;
         int next = rootObject.data[0] * 214013 + 2531011;
         seed[0] = next;
         return (short)(min + (next >> 16 & 32767) % (max - min + 1));
      }
   }

   /**
    * Created on the first call and kept in rootObject.childRef[3]; later calls return that same
    * object.
    */
   public static GameObject getSoundBank() {
      if ((GameObject)rootObject.childRef[3] == null) {
         GameObject root = rootObject;
         GameObject bank = new GameObject(40);
         root.childRef[3] = bank;
      }

      return (GameObject)rootObject.childRef[3];
   }

   /**
    * Runs at most once per scene: it sends event -116 to the handler in childRef[6] when one is
    * set, then marks the scene finished.
    */
   public static void finishScene() {
      GameObject scene = getScene();
      if (scene.finished == 0) {
         GameObject handler = (GameObject)scene.childRef[6];
         if (handler != null) {
            handler.handleEvent(handler, -116, -1);
         }

         scene.finished = 1;
      }

   }

   /**
    * Writing first deletes any store of that name, so afterwards the store holds only the new
    * record; a length of -1 means the whole array. Reading opens without creating the store and
    * returns the record with the highest id. Any RecordStoreException is swallowed and the data
    * argument comes back as passed, for example when reading a store that does not exist.
    */
   public static byte[] accessRecord(ByteStream name, byte[] data, int length, boolean write) {
      String storeName = GameSession.storeName(name);
      if (write) {
         try {
            RecordStore.deleteRecordStore(storeName);
         } catch (RecordStoreException ignored) {
         }
      }

      try {
         RecordStore store = RecordStore.openRecordStore(storeName, write);
         try {
            if (write) {
               if (length == -1) {
                  length = data.length;
               }

               store.addRecord(data, 0, length);
            } else {
               data = store.getRecord(store.getNextRecordID() - 1);
            }
         } finally {
            store.closeRecordStore();
         }
      } catch (RecordStoreException ignored) {
      }

      return data;
   }

   /**
    * Ids 0, 1 and 2 open one of three resource files; any other id returns the stream with nothing
    * opened.
    */
   public static ByteStream loadDataFile(byte fileId) {
      ByteStream stream = new ByteStream(new ByteStream());
      switch (fileId) {
         case 0:
            stream.open(toStream("app.bin"));
            break;
         case 1:
            stream.open(toStream("n.bin"));
            break;
         case 2:
            stream.open(toStream("t.bin"));
      }

      return stream;
   }

   /**
    * True when the rectangles overlap. The comparisons are inclusive, so rectangles that only
    * share an edge count, e.g. x1 0 with width 10 against x2 10.
    */
   public static boolean inRect(short x1, short y1, short width1, short height1, short x2, short y2, short width2, short height2) {
      if (x2 + width2 >= x1 && y2 + height2 >= y1 && x1 + width1 >= x2) {
         return y1 + height1 >= y2;
      } else {
         return false;
      }
   }

   public static GameObject getScene() {
      return (GameObject)rootObject.childRef[0];
   }

   /**
    * A param of -2 first pushes target as the scene's handler, linking the previous handler
    * through target.childRef[4]. The command goes into values[2], and the scene refreshes before
    * target gets event -118 with the current handler and param.
    */
   public static void dispatchCommand(byte command, GameObject target, int param) {
      GameObject scene = getScene();
      if (param == -2) {
         target.childRef[4] = (GameObject)scene.childRef[6];
         scene.childRef[6] = target;
      }

      scene.values[2] = command;
      getScene().refresh(scene);
      target.handleEvent((GameObject)scene.childRef[6], -118, param);
   }

   // Older hub members
    public static byte[] transitionTable;

   static {
        // Successor of each entry; -1 ends a chain
        transitionTable = new byte[] {
            (byte)0xFF, 0x18, 0x19, (byte)0xFF, (byte)0xFF, 0x29, 0x10, (byte)0xFF,
            (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x14, (byte)0xFF, (byte)0xFF, 0x1D, 0x10,
            0x05, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x29, 0x10, 0x02, (byte)0xFF,
            0x29, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x1B, (byte)0xFF, (byte)0xFF, 0x16,
            (byte)0xFF, 0x10, 0x19, (byte)0xFF, 0x10, 0x3C, (byte)0xFF, 0x40,
            (byte)0xFF, 0x02, (byte)0xFF, 0x12, (byte)0xFF, (byte)0xFF, 0x29, 0x0F,
            0x3D, (byte)0xFF, 0x29, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x10,
            (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x20, 0x19, (byte)0xFF, (byte)0xFF,
            0x16, (byte)0xFF
        };
   }

    public static void triggerVoice(int id)
    {
        GameObject root = Pool.getScene();
        GameObject global = (GameObject)root.slots[6];
        GameObject group = (GameObject)global.slots[4];
        // With no group in the global object's slots[4], the global object is torn down and
        // detached instead of dispatching id.
        if (group != null)
        {
            ObjectManager.dispatch((byte)1, group, id);
        }
        else
        {
            // Free the scene
            Pool.getScene().free(root);
            // Clear slot reference
            root.slots[6] = null;
            global.setParent(null);
        }
    }
    
    // Follow transitionTable from entry and check whether target is reached
    public static boolean isReachable(byte entry, byte target)
    {
        // A target of -1 is reached by any chain that ends, and a start equal to target returns
        // true without a lookup.
        while (entry != target)
        {
            if (entry == -1)
            {
                return false;
            }
            else
            {
                // entry must stay in 0..65, the table length. A chain that cycles without reaching
                // target never returns.
                entry = transitionTable[entry];
            }
        }
        return true;
    }
    
    // Split capacity into eighths and a remainder and let ObjectManager allocate the buffer
    public static short[] newShortBuffer(int capacity)
    {
        // Example: capacity 21 gives remainder 5 and (21 - 5) / 8 = 2 eighths, so the call is
        // allocate(2, 5).
        short bufferCapacity = (short)(capacity % 8);
        return ObjectManager.allocate((short)((capacity - bufferCapacity) / 8), bufferCapacity);
    }
}
