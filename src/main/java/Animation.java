/**
 * A text label drawn with a bitmap font, either as one line or wrapped into lines that fit its
 * width; a wrapped label takes the height of its lines. alignment places each line: 0 left, 1
 * centred, 2 right.
 */
public final class Animation extends Widget{
    public byte alignment
        = 0;
    public Font font;
    /** Per line: start index in bits 0-15, end index in bits 16-31. */
    public int[] lineRanges;
    
    private int length
        = 0;
    
    /** Pixel width of each line. */
    public short[] lineWidths;
    
    /** Number of lines. */
    public short lineCount
        = 1;
    /** The zero-terminated text. */
    public ByteString text
        = new ByteString();
    /** When set, trailing characters 32 and 29 are not stripped from the text. */
    public boolean trimmed;
    
    /** Whether the text is wrapped into several lines. */
    public boolean wrapped;

    private short cachedWidth;

    /** Lays the text out again if the width changed since the last layout. */
    public final void refreshLayout() {
        if (wrapped) {
            if (cachedWidth != width) rebuildFrames();
        }
    }

    /** Sets the font, lays the text out again and repaints. */
    public final void setFont(Font font) {
        if (this.font != font) {
            this.font = font;
            if (font == null) return;
            rebuildFrames();
            invalidate();
        }
    }

    /** Draws each line that has characters, placed by the alignment. */
    public final void draw(PaintContext context){
        if (font == null || text.bytes[0]==(byte)0) return;
        short lineHeight = font.height();
        for (int line = 0; line < lineCount; line++) {
            int start = lineRanges[line] & 0x0000ffff;
            int count = wrapped ? 1 + (lineRanges[line] >> 16) - start : length;
            if (count > 0) font.drawString(context, text,
                (short)(posX + ByteHelper.scaleDelta(alignment, width, lineWidths[line])),
                (short)(posY + line * lineHeight), start, count);
        }
    }

    /**
    * Reads the widget, then the text, the font, the alignment byte, a packed short that is not
    * used, and the wrap flag.
    */
    public final void readState(ObjectReader reader){
        super.readState(reader);
        this.text = (ByteString)reader.readValue((byte)1,false,false);
        length = GameState.lengthOf(this.text.bytes);
        this.font = (Font)reader.readValue((byte)8,false,false);
        alignment=reader.stream.readByte();
        reader.readPackedShort();
        wrapped=reader.stream.readByte() != 0;
        rebuildFrames();
    }

    /** Replaces the text, lays it out again and repaints. */
    public final void setText(ByteString text) {
        this.text=text;
        length = GameState.lengthOf(this.text.bytes);
        rebuildFrames();
        invalidate();
    }

    /**
    * Strips trailing characters 32 and 29 unless {@link #trimmed trimmed} is
    * set, and measures the text as a single line; trimLast measures the last character without
    * the space after it.
    */
    public final void updateIndices(boolean trimLast) {
        ByteString frames    = this.text;
        int        length = this.length;

        if (frames!=null && font!=null) { 
            if (!trimmed) {
                while (
                    length>0 &&
                    (frames.bytes[length-1]==(byte)32 || frames.bytes[length-1]==(byte)29)
                ) length--;
                this.length = length;
            }

            lineRanges=new int[1];
            lineWidths=new short[1]; 
            lineWidths[0]=(short)font.stringWidth(frames, 0, length, trimLast);

        } else if (frames==null) {
            this.length=0;
        }
    }

    /**
    * Breaks the text into lines that fit the width and records each
    * line's range and pixel width.
    */
    private void rebuildFrames() {
        if (!wrapped) { 
            lineCount=1; 
            updateIndices(true); 
            return; 
        }

        Animation animTile = this;

        short itemWidth    = animTile.width;

        if (itemWidth==0 || animTile.font==null) return;

        // Per line: start, end and pixel width; a line holds at least one character
        int[] itemSeq = new int[(GameState.lengthOf(animTile.text.bytes) + 2) * 3];
        ByteString frames = animTile.text;

        // Pixel width of the current line so far
        int width = 0;

        // Break state: 4 = no break point yet, lower values are stronger break points
        int alignState = 4;
        // Characters to drop from the end of the line at the break point
        int alignStart = 0;
        // Pixel width of the line up to the break point
        int height = 0;
        // Set after a CR that is followed by LF
        boolean onelessSpace = false;

        int        frameIndex = 1; 
        byte        curChar, lastChar;

        itemSeq[0] = 0;

        curChar = frames.bytes[0];
        int charMap = ByteHelper.charWidth(curChar);

        int lastWidth;

        // An empty string still gets one empty line
        if (curChar == (byte)0) {
            itemSeq[1] = 0;
            itemSeq[3] = 1;
            frameIndex = 2;
        }
        
        // Index of the last character that stays on the line
        int jEnd = -1;

        int pos = 0;
        boolean eol;

        while( curChar != (byte)0) {
            lastChar = curChar;
            lastWidth = charMap;

            curChar = frames.bytes[pos+1];
            charMap = ByteHelper.charWidth(curChar);

            int lineEnd = width + animTile.font.charWidth(lastChar, (width == 0), true);
            eol = lineEnd > itemWidth;
            if (!eol && lineEnd == itemWidth) eol = ((charMap & 0x08) == 0);

            width += animTile.font.charWidth(lastChar, (width == 0), false);

            boolean alignSet = false;

            if (lastChar == 0x0d && curChar == 0x0a) { 
                onelessSpace = true;
            }

            else {
                if ((lastWidth&0x10) != 0) {
                    short breakLen = (short)((onelessSpace ? 1 : 0) + 1);
                    if (alignState == 1 && jEnd == pos - breakLen) alignStart += breakLen;
                    else alignStart = breakLen;
                    alignState = 0;
                    alignSet = true;
                }

                else if (alignState>=1 && (lastWidth&0x08) != 0) {

                    if (!(lastChar == (byte)-83 && eol)) {
                        // A soft hyphen stays on the line, other break characters are dropped
                        int skip = 1;
                        if (lastChar == (byte)-83) skip = 0;
                        if (alignState == 1 && jEnd == pos - 1) alignStart += skip;
                        else alignStart = skip;
                        alignState = 1;
                        alignSet = true;
                    }
                }

                else if (alignState>=3 && (lastWidth&0x20) != 0) {
                    alignState = 3;
                    alignStart = 1; 
                    alignSet = true;
                }

                if (!eol) {
                    if (alignState>=2 && (lastWidth & 0x04) != 0 && (charMap & 0x02) != 0) {
                        alignState = 2;
                        alignStart = 0;
                        alignSet = true;
                    }

                    if (alignState != 0 && curChar == (byte)0) {
                        alignState = 0;
                        if (!alignSet) alignStart = 0;
                        alignSet = true;
                    }
                }

                // No break point on a full line: break before the current character, unless it is the
                // line's first, which then stays on the line alone
                else if (alignState==4) { 
                    jEnd = pos - 1;
                    height = width - animTile.font.charWidth(lastChar, (width == 0), false);
                    if (jEnd < itemSeq[(frameIndex - 1) * 3]) { jEnd = pos; height = width; }
                }

                if (alignSet) {
                    jEnd = pos; 
                    height = width;
                }

                if (alignState==0 || eol) {
                    // Drop the break characters from the end of the line
                    pos = jEnd; 
                    lastChar = frames.bytes[jEnd];

                    while (pos - alignStart < jEnd) {
                        height -= animTile.font.charWidth(lastChar, (height == 0), false);
                        jEnd--;
                        if (jEnd >= 0) lastChar = frames.bytes[jEnd];
                    }

                    // Measure the last character of the line as a line end
                    if (jEnd > itemSeq[(frameIndex - 1) * 3]) {
                        int trimmedHeight = height - animTile.font.charWidth(lastChar, (height == 0), false);
                        height = trimmedHeight + animTile.font.charWidth(lastChar, (trimmedHeight == 0), true);
                    }

                    // Line width
                    itemSeq[(frameIndex-1)*3+2] = height;

                    // Line end
                    itemSeq[(frameIndex-1)*3+1] = jEnd;

                    // Next line starts after the break
                    itemSeq[frameIndex*3] = pos + 1;

                    frameIndex++;
                    curChar = frames.bytes[pos + 1];
                    charMap = ByteHelper.charWidth(curChar);

                    jEnd = -1;
                    width = 0;
                    onelessSpace = false;
                    alignState = 4;
                    alignStart = 0;
                }
            }
            pos++;
        }

        itemSeq[frameIndex*3] = pos;
        itemSeq[frameIndex*3+1] = -1;

        int [] frameStarts = new int[frameIndex]; 
        for (int i = 0; i < frameIndex; i++) {
            frameStarts[i] &= ~0xffff;
            frameStarts[i] |= (short)(itemSeq[i*3]);
            frameStarts[i] &= 0xffff;
            frameStarts[i] |= itemSeq[i*3+1] << 16;
        }

        short [] frameWidths = new short[frameIndex-1];
        for (int i = 0; i < frameIndex-1; i++) {
            frameWidths[i] = (short)itemSeq[i*3+2];
        }

        animTile.lineRanges = frameStarts;
        animTile.lineWidths = frameWidths;
        animTile.cachedWidth = (short)(itemWidth);
        animTile.lineCount  = (short)(frameIndex-1);

        animTile.setSize(itemWidth,(short)((animTile.lineCount*animTile.font.height())-animTile.font.spacing()));
    }
}
