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
    public boolean keepTrailing;
    
    /** Whether the text is wrapped into several lines. */
    public boolean wrapped;

    private short cachedWidth;

    /** Lays the text out again if the width changed since the last layout. */
    public final void refreshLayout() {
        if (wrapped) {
            if (cachedWidth != width) layoutLines();
        }
    }

    /** Sets the font, lays the text out again and repaints. */
    public final void setFont(Font font) {
        if (this.font != font) {
            this.font = font;
            if (font == null) return;
            layoutLines();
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
                (short)(posX + ByteHelper.alignOffset(alignment, width, lineWidths[line])),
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
        layoutLines();
    }

    /** Replaces the text, lays it out again and repaints. */
    public final void setText(ByteString text) {
        this.text=text;
        length = GameState.lengthOf(this.text.bytes);
        layoutLines();
        invalidate();
    }

    /**
    * Strips trailing characters 32 and 29 unless {@link #keepTrailing keepTrailing} is
    * set, and measures the text as a single line; trimLast measures the last character without
    * the space after it.
    */
    public final void layoutSingleLine(boolean trimLast) {
        ByteString string    = this.text;
        int        length = this.length;

        if (string!=null && font!=null) { 
            if (!keepTrailing) {
                while (
                    length>0 &&
                    (string.bytes[length-1]==(byte)32 || string.bytes[length-1]==(byte)29)
                ) length--;
                this.length = length;
            }

            lineRanges=new int[1];
            lineWidths=new short[1]; 
            lineWidths[0]=(short)font.stringWidth(string, 0, length, trimLast);

        } else if (string==null) {
            this.length=0;
        }
    }

    /**
    * Breaks the text into lines that fit the width and records each
    * line's range and pixel width.
    */
    private void layoutLines() {
        if (!wrapped) { 
            lineCount=1; 
            layoutSingleLine(true); 
            return; 
        }


        short maxWidth    = this.width;

        if (maxWidth==0 || this.font==null) return;

        // Per line: start, end and pixel width; a line holds at least one character
        int[] lineData = new int[(GameState.lengthOf(this.text.bytes) + 2) * 3];
        ByteString string = this.text;

        // Pixel width of the current line so far
        int lineWidth = 0;

        // Break state: 4 = no break point yet, lower values are stronger break points
        int breakRank = 4;
        // Characters to drop from the end of the line at the break point
        int breakDrop = 0;
        // Pixel width of the line up to the break point
        int breakWidth = 0;
        // Set after a CR that is followed by LF
        boolean crlf = false;

        int        nextLine = 1; 
        byte        curChar, lastChar;

        lineData[0] = 0;

        curChar = string.bytes[0];
        int flags = ByteHelper.charClass(curChar);

        int lastFlags;

        // An empty string still gets one empty line
        if (curChar == (byte)0) {
            lineData[1] = 0;
            lineData[3] = 1;
            nextLine = 2;
        }
        
        // Index of the last character that stays on the line
        int breakEnd = -1;

        int pos = 0;
        boolean eol;

        while( curChar != (byte)0) {
            lastChar = curChar;
            lastFlags = flags;

            curChar = string.bytes[pos+1];
            flags = ByteHelper.charClass(curChar);

            int endWidth = lineWidth + this.font.charWidth(lastChar, (lineWidth == 0), true);
            eol = endWidth > maxWidth;
            if (!eol && endWidth == maxWidth) eol = ((flags & 0x08) == 0);

            lineWidth += this.font.charWidth(lastChar, (lineWidth == 0), false);

            boolean breakFound = false;

            if (lastChar == 0x0d && curChar == 0x0a) { 
                crlf = true;
            }

            else {
                if ((lastFlags&0x10) != 0) {
                    short breakLen = (short)((crlf ? 1 : 0) + 1);
                    if (breakRank == 1 && breakEnd == pos - breakLen) breakDrop += breakLen;
                    else breakDrop = breakLen;
                    breakRank = 0;
                    breakFound = true;
                }

                else if (breakRank>=1 && (lastFlags&0x08) != 0) {

                    if (!(lastChar == (byte)-83 && eol)) {
                        // A soft hyphen stays on the line, other break characters are dropped
                        int skip = 1;
                        if (lastChar == (byte)-83) skip = 0;
                        if (breakRank == 1 && breakEnd == pos - 1) breakDrop += skip;
                        else breakDrop = skip;
                        breakRank = 1;
                        breakFound = true;
                    }
                }

                else if (breakRank>=3 && (lastFlags&0x20) != 0) {
                    breakRank = 3;
                    breakDrop = 1; 
                    breakFound = true;
                }

                if (!eol) {
                    if (breakRank>=2 && (lastFlags & 0x04) != 0 && (flags & 0x02) != 0) {
                        breakRank = 2;
                        breakDrop = 0;
                        breakFound = true;
                    }

                    if (breakRank != 0 && curChar == (byte)0) {
                        breakRank = 0;
                        if (!breakFound) breakDrop = 0;
                        breakFound = true;
                    }
                }

                // No break point on a full line: break before the current character, unless it is the
                // line's first, which then stays on the line alone
                else if (breakRank==4) { 
                    breakEnd = pos - 1;
                    breakWidth = lineWidth - this.font.charWidth(lastChar, (lineWidth == 0), false);
                    if (breakEnd < lineData[(nextLine - 1) * 3]) { breakEnd = pos; breakWidth = lineWidth; }
                }

                if (breakFound) {
                    breakEnd = pos; 
                    breakWidth = lineWidth;
                }

                if (breakRank==0 || eol) {
                    // Drop the break characters from the end of the line
                    pos = breakEnd; 
                    lastChar = string.bytes[breakEnd];

                    while (pos - breakDrop < breakEnd) {
                        breakWidth -= this.font.charWidth(lastChar, (breakWidth == 0), false);
                        breakEnd--;
                        if (breakEnd >= 0) lastChar = string.bytes[breakEnd];
                    }

                    // Measure the last character of the line as a line end
                    if (breakEnd > lineData[(nextLine - 1) * 3]) {
                        int trimmedWidth = breakWidth - this.font.charWidth(lastChar, (breakWidth == 0), false);
                        breakWidth = trimmedWidth + this.font.charWidth(lastChar, (trimmedWidth == 0), true);
                    }

                    // Line width
                    lineData[(nextLine-1)*3+2] = breakWidth;

                    // Line end
                    lineData[(nextLine-1)*3+1] = breakEnd;

                    // Next line starts after the break
                    lineData[nextLine*3] = pos + 1;

                    nextLine++;
                    curChar = string.bytes[pos + 1];
                    flags = ByteHelper.charClass(curChar);

                    breakEnd = -1;
                    lineWidth = 0;
                    crlf = false;
                    breakRank = 4;
                    breakDrop = 0;
                }
            }
            pos++;
        }

        lineData[nextLine*3] = pos;
        lineData[nextLine*3+1] = -1;

        int [] ranges = new int[nextLine]; 
        for (int i = 0; i < nextLine; i++) {
            ranges[i] &= ~0xffff;
            ranges[i] |= (short)(lineData[i*3]);
            ranges[i] &= 0xffff;
            ranges[i] |= lineData[i*3+1] << 16;
        }

        short [] widths = new short[nextLine-1];
        for (int i = 0; i < nextLine-1; i++) {
            widths[i] = (short)lineData[i*3+2];
        }

        this.lineRanges = ranges;
        this.lineWidths = widths;
        this.cachedWidth = maxWidth;
        this.lineCount  = (short)(nextLine-1);

        this.setSize(maxWidth,(short)((this.lineCount*this.font.height())-this.font.spacing()));
    }
}
