package unnamed;

import ca.lanredex.flight.J2MEApp;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class GameState
{
    public static boolean enabled;
    public static int[] mixBuffer;
    
    public static boolean paused = false;
    
    // Shared synchronization object
    public static Object lock = new Object();
    // Dirty-rectangle list and clip of the canvas; its count gates repaint
    public static PaintContext paintContext;
    // Set by each frame step, cleared once the frame is painted
    public static boolean dirty;
    
    // Application variables
    public static J2MEApp midlet;
    public static GameCanvas canvas;
    // The root stage, the running GameApp
    public static Stage stage;
    public static Vector pendingTasks = new Vector(3);
    
    // Static initialization
    static {
        // Two frames of up to 4 channels: the current frame at 0 and the next frame at 4.
        mixBuffer = new int[8];
        enabled = true;
        
    }
    
    // Packs one frame of channel values into the data array
    public static final void addKeyframe(int frameIndex, short frameTime, int[] sourceSlice, short[] table)
    {
        // Store frame time
        table[6 + frameIndex] = frameTime;
        
        // Shift values by the stored scale
        for (int i = 0; i < table[1]; ++i)
            sourceSlice[i] = sourceSlice[i] >> -table[3];
        
        // Values start after the 6-short header and one time per frame.
        int destOffset = 6 + table[0];
        short sampleByteSize = table[2];
        // For 2- or 4-byte values this becomes a short index. Example: frame 3, 2 channels, 2
        // bytes is byte 12, so short 6 past destOffset. One-byte values keep a byte offset.
        int sampleOffset = frameIndex * (sampleByteSize * table[1]);
        
        // Adjust pointers to work with signed arrays
        if (sampleByteSize > 1)
            sampleOffset = (sampleOffset >> 1) + destOffset;
            
        // Copy values
        for (int i = 0; i < table[1]; ++i)
        {
            int sampleValue = sourceSlice[i];
            
            // 32-bit
            if (sampleByteSize == 4)
            {
                table[sampleOffset++] = (short)(sampleValue >> 16);
                table[sampleOffset] = (short)sampleValue;
            }
            // 16-bit
            else if (sampleByteSize == 2)
                table[sampleOffset] = (short)sampleValue;
            // 8-bit
            else
            {
                int pos = destOffset + (sampleOffset >> 1);
                // Two 8-bit values share a short, with the even byte in the high half. The mask
                // keeps the other half.
                table[pos]= (short)(table[pos] & (0xFF << ((sampleOffset & 0x1) << 3))
                    | (sampleValue & 0xFF) << ((~sampleOffset & 0x1) << 3));
            }
            sampleOffset++;
        }
    }
    
    // Read one frame of channel values into copyBuff
    public static void unpackSamples(int sampleIndex, int[] copyBuff, int buffOffset, short[] table)
    {
        // Process sample index
        short numSamples = table[0];
        short bits = table[2];
        short numChannels = table[1];
        int sampleDataStart = 6 + numSamples;
        int readOffset = sampleIndex;
        short maxSampleIndex = table[0];
        // An out-of-range index wraps when looped (below 0 goes to the last frame, past the end to
        // the first). Without a loop it is clamped.
        if (sampleIndex < 0)
        {
            readOffset = (table[5] != 0)
                ? (maxSampleIndex - 1)
                : 0;
        }
        else if (sampleIndex >= maxSampleIndex)
        {
            readOffset = (table[5] != 0)
                ? 0
                : (maxSampleIndex - 1);
        }
        sampleIndex = readOffset;
        sampleIndex *= bits * numChannels;
        
        // Adjust pointers to work with signed arrays
        if (bits > 1)
            sampleIndex = (sampleIndex >> 1) + sampleDataStart;
        int currentSample;
        
        // Read each channel value ('bits' bytes wide) into copyBuff
        for (int currentChannel = 0; currentChannel < numChannels; ++currentChannel)
        {
            int curShort = sampleIndex;
            
            // 32-bit
            if (bits == 4)
                currentSample = ((table[sampleIndex++] << 16) | (table[sampleIndex] & 0x0000FFFF));
            // 16-bit
            else if (bits == 2)
                currentSample = table[curShort];
            // 8-bit
            else
                currentSample = (byte)((table[sampleDataStart + (curShort >> 1)]) >> ((~curShort & 0x1) << 3));
            sampleIndex++;
            copyBuff[currentChannel + buffOffset] = currentSample;
        }
    }
    
    public static int widestItem(ListHost list)
    {
        // Iterate through every child
        int retval = 0;
        // Returns the widest measured text among the first count items, or 0 when there are
        // none.
        for (int i = 0; i < list.count; ++i)
        {
            // Get text link object
            Slot link = ((Slot)list.itemAt(i).childAt(0));
            GlyphRun font = link.font;
            ByteBuffer text = link.text;
            
            // Get text bitmap width
            int len = font.measureText(text, 0,
                textLength(text.data), true);
            
            // Compute max text width
            if (len > retval)
                retval = len;
        }
        return retval;
    }
    
    // Perform binary search to find the segment that stores
    // the sample number we want.
    // The returned sample number may be either below or above
    // the seek time.
    public static int findSegment(int seekTime, short[] table)
    {
        int cur; // Sample we're testing against
        // Set initial parameters
        int half = table[0] >> 1;  // numSamples / 2
        int top = table[0] - 1;    // numSamples - 1
        int bottom = 0;         // First sample number
        
        // Needs frame times in ascending order. Returns the exact match, or otherwise the frame
        // found by the narrowing. Before the first frame, a looped table searches again at the
        // loop length, and an unlooped one returns -1.
        while (top != bottom) {
            cur = table[6 + half]; // Time of the middle entry
            if (cur < seekTime) {
                bottom = half;
                int diff = (top - half) >> 1;
                if (diff <= 0) diff = 1;
                half += diff;
            } else if (cur > seekTime) {
                top = half - 1;
                half = top - ((top - bottom) >> 1);
            } else
                return half; // Exact match!
        }
        
        // Did we seek past the beginning of a looped sample?
        if (bottom == 0 && table[6] > seekTime)
        {
            if (table[5] != 0) // Can we still loop back?
                return findSegment(table[5], table);
            
            // Give up
            return -1;
        }
        
        return bottom; // Return nearest frame value
    }

    // Write a signed integer as ASCII digits ending before index 15; returns the start index
    public static int packDigits(final byte[] buff, int val)
    {
        boolean negative = false;
        if (val < 0)
        {
            negative = true;
            val = -val;
        }
        // buff needs at least 16 bytes. Digits are written backwards into index 14 and down, with
        // 0 at index 15. -42 fills indices 12..14 with "-42" and returns 12.
        int len = 15;
        buff[len] = 0;
        do
        {
            buff[--len] = (byte)('0' + (val % 10));
            if ((val /= 10) == 0)
                break;
        }
        while (true);
        
        if (negative)
            buff[--len] = '-';
            
        return len;
    }
    
    // Check if two given rectangles intersect with each other
    public static boolean intersects(
        final short xA, final short yA,
        final short wA, final short hA,
        final short xB, final short yB,
        final short wB, final short hB)
    {
        // Uses >=, so touching edges count as intersecting. The sums are ints and do not wrap at
        // short range.
        return yB + hB >= yA && xB + wB >= xA
            && xA + wA >= xB && yA + hA >= yB;
    }
    
    public static short[] makeColor(int s0, int s1, int s2)
    {
        short[] buff = new short[3];
        buff[0] = (short)s0;
        buff[1] = (short)s1;
        buff[2] = (short)s2;
        return buff;
    }
    
    public static short[] makeRect(short s0, short s1, short s2, short s3)
    {
        short[] buff = new short[4];
        buff[0] = s0;
        buff[1] = s1;
        buff[2] = s2;
        buff[3] = s3;
        return buff;
    }
    
    // A one-character text: the byte, then the terminating zero
    public static ByteBuffer charText(byte ch)
    {
        byte[] buff = new byte[2];
        buff[0] = ch;
        buff[1] = 0;
        return new ByteBuffer(buff);
    }
    
    // Offset for alignment: 0 gives none, 1 half the difference, otherwise the full difference
    public static short measure(byte align, short size, short minSize)
    {
        // With size 20 and minSize 10, align 1 gives 5 and align 2 gives 10.
        short delta = 0;
        if (align != 0)
        {
            delta = (short)(size - minSize);
            if (align == 1)
                delta >>= 1;
        }
        return delta;
    }
    

    // ---- text helpers (ByteBuffer, Slot, GlyphRun) ----

    // Length of a zero-terminated text
    public static int textLength(byte[] a)
    {
        int i = 0;
        // The array must hold a zero, or the scan runs off the end.
        while (a[i] != 0)
        {
            ++i;
        }
        return i;
    }

    public static ByteBuffer encode(String text)
    {
        // Uses the platform default encoding.
        byte[] bytes = text.getBytes();
        ByteBuffer stream = new ByteBuffer();
        stream.append(bytes, 0, bytes.length);
        return stream;
    }

    // The text as a String, in the platform default encoding like encode
    public static String asString(ByteBuffer text)
    {
        return new String(text.data, 0, textLength(text.data));
    }

    // Turns the lowercase letters a to z into capitals
    public static void normalize(ByteBuffer text)
    {
        int length = textLength(text.data);
        for (int i = 0; i < length; i++)
        {
            byte c = text.data[i];
            if (c >= 'a' && c <= 'z')
                text.data[i] = (byte)(c - 32);
        }
    }

    public static short[] copyPoint(short[] source)
    {
        // Only two elements are copied, so source needs at least two.
        final short[] array = new short[2];
        array[0] = source[0];
        array[1] = source[1];
        return array;
    }

    // ---- animation helpers (Menu, Track, Timeline) ----

    // New keyframe table for addKeyframe: a 6-short header, one time per frame, then the packed
    // values. 6 frames of 2 two-byte values give 6 + 6 + 12 = 24 shorts. Interpolated, no loop.
    public static short[] createKeyframes(short count, byte valueSize, byte shift, byte valuesPerEntry)
    {
        short[] table = new short[6 + count + ((count * valueSize * valuesPerEntry + 1) >> 1)];
        table[0] = count;
        table[1] = valuesPerEntry;
        table[2] = valueSize;
        table[3] = shift;
        table[4] = 1;
        table[5] = 0;
        return table;
    }

    // ---- resource helpers (decoders, images, records) ----

    // Writes the string's characters as bytes at offset; returns the offset past them
    public static int writeName(String name, byte[] dest, int offset)
    {
        for (int i = 0; i < name.length(); ++i)
            dest[offset++] = (byte)name.charAt(i);
        return offset;
    }

    // ---- stage and session helpers ----

    // The owner of the playing clip, whose lock guards every player
    public static GameApp audio()
    {
        return (GameApp)stage;
    }

    // The focus change that the stage has still to act on
    public static void setState(int state)
    {
        stage.pending = (byte)state;
    }

    // ---- settings, sounds and texts (GameApp and the screens) ----

    // The clips of the sounds, made from group 28 on first use
    public static SoundClip[] clips = new SoundClip[30];
    // The text a screen built last (the about text)
    public static ByteBuffer stored;

    // Sound n as a MIDI clip, or null when group 28 holds no value n
    public static SoundClip sound(int n)
    {
        if (clips[n] == null)
        {
            ObjectDecoder bank = ((GameApp)stage).loadResource((byte)28, true);
            if (n >= bank.valueCount)
                return null;
            MidiPlayer clip = new MidiPlayer();
            clip.data = ((RawData)bank.getValue(n)).data;
            clip.open();
            clips[n] = clip;
        }
        return clips[n];
    }

    public static void store(ByteBuffer text)
    {
        stored = text;
    }

    // Writes the settings and the high scores to app.bin
    public static void persist()
    {
        GameApp app = (GameApp)stage;
        try
        {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeByte(app.language);
            out.writeBoolean(app.soundOn);
            for (int i = 0; i < 2; i++)
                out.writeBoolean(app.tutorialMarks[i]);
            for (int i = 0; i < 10; i++)
            {
                out.writeInt(app.highScores[i]);
                int length = textLength(app.highScoreNames[i].data);
                out.writeShort(length);
                out.write(app.highScoreNames[i].data, 0, length);
            }
            writeRecord("app.bin", bytes.toByteArray());
        }
        catch (Exception e)
        {
        }
    }

    // Reads back what persist wrote; without a record the defaults stay
    public static void restore(GameApp app)
    {
        byte[] data = readRecord("app.bin");
        if (data == null)
            return;
        try
        {
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
            app.language = in.readByte();
            app.soundOn = in.readBoolean();
            for (int i = 0; i < 2; i++)
                app.tutorialMarks[i] = in.readBoolean();
            for (int i = 0; i < 10; i++)
            {
                app.highScores[i] = in.readInt();
                byte[] name = new byte[in.readShort() + 1];
                in.readFully(name, 0, name.length - 1);
                app.highScoreNames[i] = new ByteBuffer(name);
            }
        }
        catch (Exception e)
        {
        }
    }

    // widgets
    // Places the list's arrows on both sides of a centred entry width; returns the width taken
    public static int fitWidth(ListHost list, int width, int area, int offset)
    {
        // Example: area 60, width 20 and offset 0 give the arrows x 7 and 43, and 46 is returned.
        Widget left = list.target;
        int leftX = (area - width) / 2 - 10 - 3 + offset;
        int rightX = leftX + width + 10 + 6;
        left.setPosition((short)leftX, left.top);
        Widget right = list.nextTarget;
        right.setPosition((short)rightX, right.top);
        return width + 26;
    }

    public static short[] cloneBounds(short[] bounds)
    {
        return makeRect(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    public static short[] toPoint(short x, short y)
    {
        short[] point = new short[2];
        point[0] = x;
        point[1] = y;
        return point;
    }

    // Maps a canvas game action or key to the stage's key index (0 for none)
    public static byte keyCode(int action) {
        if (action < 32) {
            if (action < 0) {
                if (action == -9996) {
                    return 17;
                }
                if (action == -9997) {
                    return 18;
                }
            } else {
                switch (action) {
                case Canvas.UP:
                    return 15;
                case Canvas.LEFT:
                    return 13;
                case Canvas.RIGHT:
                    return 14;
                case Canvas.DOWN:
                    return 16;
                case Canvas.FIRE:
                    return 17;
                default:
                    break;
                }
            }
        } else if (action < Canvas.KEY_NUM0) {
            if (action == Canvas.KEY_STAR) { // '*'
                return 11;
            }
            if (action == Canvas.KEY_POUND) { // '#'
                return 12;
            }
        } else if (action <= Canvas.KEY_NUM9) { // '0'..'9'
            // '0'..'9' map to 1..10, so '5' (53) gives 6. Unmatched codes give 0.
            return (byte) (action - Canvas.KEY_NUM0 + 1);
        }
        if (action == 9998) {
            return 19;
        }
        return 0;
    }

    // Focus moves: the old widget's chain loses it, then the new one's gains it
    public static void transition(Widget from, Widget to, int delta)
    {
        // Focus that stays on the same widget changes nothing
        if (from == to)
            return;
        from.dispatchEvent(from, -128, 0);
        to.dispatchEvent(to, -128, 1);
    }

    // ---- the game session: one instance per game, kept in GameApp.state ----

    // Phases: 0 no board yet, 1 the board moves, 2 waiting for a pick, 3 a gem is picked,
    // 6 game over
    public int phase;
    // 1 normal, 2 timed
    public int mode;
    // The high-score row: the mode's
    public int row;
    public int page;
    public int score;
    // The level
    public int level;
    public int moveCount;
    public int errorCount;
    public int hintCount;
    // Cursor cell (row * 8 + column) kept while the screen is away, -1 for none
    public int cursorIndex;
    public int lastCursor;
    // A cell of a possible move, -1 for none
    public int pendingMove;
    public int pendingDir;
    // Set when a cell was changed by hand, so the board is checked again
    public int cellsEdited;
    // Board step while phase is 1: 0 waits for a message, 1 checks for lines, 2 fills the gaps
    public int animPhase;
    // ms left of the board step
    public int stepTime;
    // What the open message leaves to applyAction, -1 for none
    public int nextAction;
    public int chain;
    public int playTime;
    // Set from a deal until the board first stands still
    public boolean dealing;
    // Gem kind (0 to 6) of each cell, row * 8 + column; -1 is empty
    public int[] cellStates;
    // New gems of each column in the last refill
    public int[] refillCounts;
    public int[] undoCells;
    public int undoScore;
    public Seed dice;
    public GameMenu menu;
    public boolean demo;
    public boolean freshStart;
    public boolean resume;
    public boolean cheatActive;
    public boolean showGrid;
    public boolean pendingRedraw;
    public boolean ended;
    public boolean finished;
    // Game-over figures: score, level, moves, seconds played
    public int finalScore;
    public int finalLevel;
    public int finalMoves;
    public int finalSeconds;
    // Board cell size in pixels, and how much of it the cursor frame leaves out
    public int cellSize = 19;
    public int markerInset = 3;

    public GameState(int mode, boolean resume)
    {
        this.mode = mode;
        this.resume = resume;
        // The first new game of a mode is its tutorial
        demo = !resume && mode != 3 && ((GameApp) stage).hasFlag(mode);
        row = mode;
        // The high-score tab of the game's entry
        page = mode;
        level = 1;
        cursorIndex = -1;
        pendingMove = -1;
        pendingDir = -1;
        nextAction = -1;
        freshStart = true;
        cellStates = new int[64];
        refillCounts = new int[8];
        dice = new Seed();
    }

    private static PuzzleScreen screen()
    {
        Object screen = ((GameApp) stage).currentScreen;
        return screen instanceof PuzzleScreen ? (PuzzleScreen) screen : null;
    }

    // Shows a message; next goes to applyAction when it closes
    private void message(int action, int next)
    {
        if (next != -1)
            nextAction = next;
        PuzzleScreen screen = screen();
        if (screen != null)
            screen.triggerAction(action, true, next);
    }

    // Readies the board when the game screen is built: a new game deals one, a saved game is
    // read back, and a game back from the pause menu shows its board again
    public final void reset()
    {
        GameApp app = (GameApp) stage;
        if (menu.waveList == null)
            menu.createLists();
        if (phase == 0)
        {
            dice.value = demo ? 12345 : range((short) 0, (short) 32767);
            // The cheat's slow drain ends with its game
            app.bar.fastMode = false;
            app.bar.notifying = false;
            app.bar.configure(mode, level);
            app.bar.notifying = true;
            if (resume)
                load();
            resume = false;
        }
        for (int i = 0; i < 64; i++)
            menu.cells[i].setFrame(cellStates[i]);
        app.bar.refresh();
        if (phase == 0)
            resetBoard();
        else if (phase == 1 && animPhase == 0)
            applyAction(nextAction);
        else if (phase != 6)
        {
            // The board is checked again, then the cursor comes back
            if (phase != 1)
                animPhase = 1;
            phase = 1;
            stepTime = 0;
            dealing = true;
        }
    }

    // Deals a new board with no line and at least one move, and drops it in
    public final void resetBoard()
    {
        do
        {
            for (int i = 0; i < 64; i++)
            {
                int kind;
                do
                    kind = dice.next(7);
                while (i % 8 >= 2 && cellStates[i - 1] == kind && cellStates[i - 2] == kind
                    || i >= 16 && cellStates[i - 8] == kind && cellStates[i - 16] == kind);
                cellStates[i] = kind;
            }
            if (demo)
            {
                // The tutorial swaps row 6 column 2 with the gem above it: that makes a row
                cellStates[48] = cellStates[42];
                cellStates[49] = cellStates[42];
            }
        }
        while (findMove() == -1 || demo && (cellStates[50] == cellStates[42] || hasLine()));
        undoCells = null;
        pendingMove = -1;
        chain = 0;
        phase = 1;
        animPhase = 1;
        dealing = true;
        message(19, -1);
        menu.resetAll();
        for (int i = 0; i < 64; i++)
        {
            menu.cells[i].setFrame(cellStates[i]);
            // The bottom row lands first
            menu.startDrop(i, i % 8, 8, 7 - i / 8, true);
        }
        stepTime = play(menu.dropList);
        ((GameApp) stage).playTone(22, true);
    }

    // Starts an effect list; returns how long its cells move
    private int play(Timeline list)
    {
        list.active = false;
        menu.active = false;
        menu.status = 4;
        return menu.dropEnd;
    }

    public final int cellAt(int r, int c)
    {
        return cellStates[r * 8 + c];
    }

    // Length of the run of kind through the cell along step 1 (a row) or 8 (a column)
    private int runAt(int index, int step)
    {
        int kind = cellStates[index];
        int n = 1;
        for (int i = index; (step == 1 ? i % 8 > 0 : i >= 8) && cellStates[i - step] == kind; i -= step)
            n++;
        for (int i = index; (step == 1 ? i % 8 < 7 : i < 56) && cellStates[i + step] == kind; i += step)
            n++;
        return kind == -1 ? 0 : n;
    }

    private boolean lineAt(int index)
    {
        return runAt(index, 1) >= 3 || runAt(index, 8) >= 3;
    }

    private boolean hasLine()
    {
        for (int i = 0; i < 64; i++)
            if (lineAt(i))
                return true;
        return false;
    }

    private void swap(int a, int b)
    {
        int kind = cellStates[a];
        cellStates[a] = cellStates[b];
        cellStates[b] = kind;
    }

    // A cell whose swap with its right or lower neighbour makes a line, or -1
    public final int findMove()
    {
        for (int i = 0; i < 64; i++)
        {
            for (int step = 1; step <= 8; step += 7)
            {
                int j = i + step;
                if (step == 1 ? i % 8 == 7 : j >= 64)
                    continue;
                swap(i, j);
                boolean line = lineAt(i) || lineAt(j);
                swap(i, j);
                if (line)
                    return i;
            }
        }
        return -1;
    }

    // The select key: picks the gem under the cursor, or puts the picked one back
    public final void commitCell(int r, int c)
    {
        int index = r * 8 + c;
        if (phase == 2 && cellStates[index] != -1)
        {
            phase = 3;
            lastCursor = index;
            menu.beginMove(index);
        }
        else if (phase == 3)
        {
            phase = 2;
            menu.cancelMove();
        }
    }

    // Swaps the picked gem with its neighbour in the direction (13 left, -13 right, 15 up,
    // -15 down). Only a swap that makes a line is kept; a refused one counts as an error.
    public final boolean tryMove(int direction, int r, int c)
    {
        if (phase != 3)
            return false;
        int from = r * 8 + c;
        int to = -1;
        if (direction == 13 && c > 0)
            to = from - 1;
        else if (direction == -13 && c < 7)
            to = from + 1;
        else if (direction == 15 && r > 0)
            to = from - 8;
        else if (direction == -15 && r < 7)
            to = from + 8;
        menu.cancelMove();
        phase = 2;
        if (to == -1 || cellStates[to] == -1)
            return false;
        int[] before = new int[64];
        System.arraycopy(cellStates, 0, before, 0, 64);
        swap(from, to);
        if (!lineAt(from) && !lineAt(to))
        {
            swap(from, to);
            errorCount++;
            return false;
        }
        undoCells = before;
        undoScore = score;
        moveCount++;
        lastCursor = to;
        menu.cells[from].setFrame(cellStates[from]);
        menu.cells[to].setFrame(cellStates[to]);
        // Each gem slides in from the other's cell
        int dx = to % 8 - from % 8;
        int dy = to / 8 - from / 8;
        menu.cells[to].accumulate(-dx, -dy, menu.slideList.position);
        menu.cells[from].accumulate(dx, dy, menu.slideList.position);
        menu.startSlides();
        play(menu.slideList);
        chain = 0;
        phase = 1;
        animPhase = 1;
        stepTime = 300;
        return true;
    }

    // Runs the board between moves: lines clear and score, gems fall and refill, and a still board
    // is checked for a move. While the player picks, a full bar ends the level and an empty
    // timed bar the game.
    public final void advanceTime(int ms)
    {
        GameApp app = (GameApp) stage;
        // The board's effects are gone while the screen closes
        if (menu.waveList == null)
            return;
        if (cellsEdited != 0 && phase != 0 && phase != 6)
        {
            cellsEdited = 0;
            menu.cancelMove();
            phase = 1;
            // Empty cells are filled first
            animPhase = 1;
            for (int i = 0; i < 64; i++)
                if (cellStates[i] == -1)
                    animPhase = 2;
            stepTime = 0;
        }
        // A pick left alone times out on the board (GameMenu.onInput): the model lets it go too
        if (phase == 3 && menu.movingIndex == -1)
            phase = 2;
        if (phase == 2 || phase == 3)
        {
            // The tutorial's time is not the player's
            if (!demo)
                playTime += ms;
            if (app.bar.barState != 0 && !demo)
            {
                menu.cancelMove();
                phase = 1;
                animPhase = 0;
                if (app.bar.barState == 1)
                {
                    level++;
                    app.bar.configure(mode, level);
                    message(6, 2);
                }
                else
                {
                    message(9, 4);
                }
            }
            return;
        }
        if (phase != 1 || animPhase == 0)
            return;
        stepTime -= ms;
        if (stepTime > 0)
            return;
        menu.onCommand(9);
        menu.status = 0;
        if (animPhase == 2)
        {
            fall();
            return;
        }
        if (clearLines())
        {
            animPhase = 2;
            stepTime = 300;
            return;
        }
        pendingMove = findMove();
        animPhase = 0;
        if (pendingMove == -1)
        {
            // No move left: the timed game gets a new board, the normal game ends
            message(5, mode == 2 ? 3 : 4);
            return;
        }
        phase = 2;
        chain = 0;
        // A new board: the cursor comes back
        if (dealing && !demo)
        {
            if (score == 0)
                message(0, -1);
            message(18, -1);
        }
        dealing = false;
    }

    // Clears every line of three or more, scores it and hides its gems; false when there is none
    private boolean clearLines()
    {
        GameApp app = (GameApp) stage;
        boolean[] hit = new boolean[64];
        boolean found = false;
        for (int i = 0; i < 64; i++)
        {
            for (int step = 1; step <= 8; step += 7)
            {
                // Each line is counted from its first cell
                int n = runAt(i, step);
                boolean first = (step == 1 ? i % 8 == 0 : i < 8) || cellStates[i - step] != cellStates[i];
                if (n < 3 || !first)
                    continue;
                if (!found)
                    chain++;
                found = true;
                for (int k = 0; k < n; k++)
                    hit[i + k * step] = true;
                int points = 10 * n * chain;
                int middle = i + n / 2 * step;
                addScore(points * level);
                app.bar.addPoints(points, true, n);
                menu.addEntry(middle % 8, middle / 8, points * level);
            }
        }
        if (!found)
            return false;
        for (int i = 0; i < 64; i++)
        {
            if (hit[i])
            {
                cellStates[i] = -1;
                menu.cells[i].setFrame(-1);
            }
        }
        app.playTone(21, true);
        if (chain >= 2)
            message(chain > 5 ? 4 : chain - 1, -1);
        return true;
    }

    // Gems drop into the gaps and new ones fall into each column from above
    private void fall()
    {
        int[] drop = new int[64];
        for (int c = 0; c < 8; c++)
        {
            int dest = 7;
            for (int r = 7; r >= 0; r--)
            {
                int kind = cellStates[r * 8 + c];
                if (kind == -1)
                    continue;
                if (dest != r)
                {
                    cellStates[dest * 8 + c] = kind;
                    cellStates[r * 8 + c] = -1;
                    drop[dest * 8 + c] = dest - r;
                }
                dest--;
            }
            refillCounts[c] = dest + 1;
            for (int r = dest; r >= 0; r--)
            {
                cellStates[r * 8 + c] = dice.next(7);
                drop[r * 8 + c] = -(dest + 1);
            }
        }
        menu.resetAll();
        for (int i = 0; i < 64; i++)
        {
            menu.cells[i].setFrame(cellStates[i]);
            if (drop[i] > 0)
                menu.startDrop(i, i % 8, drop[i], 0, false);
            else if (drop[i] < 0)
                menu.startDrop(i, i % 8, -drop[i], refillCounts[i % 8] - 1 - i / 8, true);
        }
        stepTime = play(menu.dropList);
        animPhase = 1;
    }

    public final void addScore(int points)
    {
        score += points;
        PuzzleScreen screen = screen();
        if (screen != null)
            screen.triggerAction(15, true, -1);
    }

    // Hints are given while the player picks, outside the tutorial
    public final boolean canHint()
    {
        return !demo && (phase == 2 || phase == 3);
    }

    // Puts back the board, score, level bar and move count from before the last move
    public final void undoMove()
    {
        if (undoCells == null || phase != 2 && phase != 3)
            return;
        System.arraycopy(undoCells, 0, cellStates, 0, 64);
        undoCells = null;
        menu.cancelMove();
        phase = 2;
        for (int i = 0; i < 64; i++)
            menu.cells[i].setFrame(cellStates[i]);
        // The bar took the move's points without the level's multiplier
        ((GameApp) stage).bar.addPoints((undoScore - score) / level, true, 0);
        moveCount--;
        score = undoScore;
        addScore(0);
        pendingMove = findMove();
    }

    // Runs what a closed message left pending: 2 the next level, 3 a new board, 4 game over
    public final void applyAction(int action)
    {
        nextAction = -1;
        switch (action)
        {
            case 2:
                addScore(100 * level);
                resetBoard();
                break;
            case 3:
                resetBoard();
                break;
            case 4:
                endGame();
                break;
            default:
                break;
        }
    }

    // Ends the game: the summary's figures, the saved game marked over, then the summary
    public final void endGame()
    {
        phase = 6;
        ended = true;
        finalScore = score;
        finalLevel = level;
        finalMoves = moveCount;
        finalSeconds = playTime / 1000;
        save();
        PuzzleScreen screen = screen();
        if (screen != null)
            screen.triggerAction(16, true, -1);
    }

    // The board shows again after a pause: the hint cell is found anew
    public final void refreshState()
    {
        if (phase == 2)
            pendingMove = findMove();
    }

    // The game screen goes away: the game is kept in its mode's store
    public final void clear()
    {
        if (!finished)
            save();
    }

    public final void dispose()
    {
        menu = null;
    }

    // The mode's record store of the saved game
    public static String saveName(int mode)
    {
        return mode == 2 ? "t.bin" : "n.bin";
    }

    // True when the mode has a saved game that is not over
    public static boolean hasSavedGame(int mode)
    {
        byte[] data = readRecord(saveName(mode));
        return data != null && data.length > 0 && data[0] == 0;
    }

    // The one record of a record store, or null when there is none
    private static byte[] readRecord(String name)
    {
        try
        {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
            try
            {
                return store.getRecord(1);
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // Makes data the one record of a record store, in place of what it held
    private static void writeRecord(String name, byte[] data) throws javax.microedition.rms.RecordStoreException
    {
        try
        {
            javax.microedition.rms.RecordStore.deleteRecordStore(name);
        }
        catch (javax.microedition.rms.RecordStoreException e)
        {
        }
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
        try
        {
            store.addRecord(data, 0, data.length);
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    // Writes the game: a first byte of 1 marks it over. The tutorial is not kept.
    public final void save()
    {
        if (demo || mode == 3)
            return;
        try
        {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeByte(ended ? 1 : 0);
            out.writeByte(level);
            out.writeByte(cursorIndex);
            out.writeByte(animPhase == 2 ? 2 : 1);
            for (int i = 0; i < 64; i++)
                out.writeByte(cellStates[i]);
            out.writeInt(score);
            out.writeInt(moveCount);
            out.writeInt(errorCount);
            out.writeInt(hintCount);
            out.writeInt(playTime);
            out.writeInt(dice.value);
            out.writeInt(((GameApp) stage).bar.value);
            writeRecord(saveName(mode), bytes.toByteArray());
        }
        catch (Exception e)
        {
        }
    }

    // Reads the saved game back; the board then settles before the player picks
    public final void load()
    {
        byte[] data = readRecord(saveName(mode));
        if (data == null)
            return;
        try
        {
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
            in.readByte();
            level = in.readByte();
            cursorIndex = in.readByte();
            animPhase = in.readByte();
            for (int i = 0; i < 64; i++)
                cellStates[i] = in.readByte();
            score = in.readInt();
            moveCount = in.readInt();
            errorCount = in.readInt();
            hintCount = in.readInt();
            playTime = in.readInt();
            dice.value = in.readInt();
            SoundPlayer bar = ((GameApp) stage).bar;
            bar.configure(mode, level);
            bar.value = in.readInt();
            phase = 1;
            stepTime = 0;
            // The cursor goes back to its saved cell
            PuzzleScreen screen = screen();
            if (screen != null && cursorIndex != -1)
            {
                screen.cursor.row = cursorIndex / 8;
                screen.cursor.column = cursorIndex % 8;
                screen.cursor.alignSprite();
            }
        }
        catch (Exception e)
        {
        }
    }

    // The random source of range, seeded from the clock
    public static Seed random = new Seed();

    static
    {
        random.value = (int) System.currentTimeMillis();
    }

    // A random number from min to max inclusive
    public static short range(short min, short max)
    {
        if (max == min)
            return min;
        return (short) (min + random.next(max - min + 1));
    }

    // A cell index as its row and column bytes
    public static byte[] slotBytes(int index)
    {
        byte[] pair = new byte[2];
        pair[0] = (byte) (index / 8);
        pair[1] = (byte) (index % 8);
        return pair;
    }

    public static short[] decodeShorts(byte[] bytes)
    {
        short[] values = new short[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            values[i] = bytes[i];
        return values;
    }
}
