/**
 * A sprite that draws a byte string through another sprite, either as a
 * single line or wrapped into several lines that fit its width.
 */
public final class AnimatedTile extends SpriteBase{
    /** Mode passed to ByteHelper.alignOffset when placing each line within the width. */
    public byte alignment
        = 0;
    /** The sprite that measures and draws the characters. */
    public SpriteBase font;
    /** Per line: start index in bits 0-15, end index in bits 16-31. */
    public int[] lineRanges;
    
    private int length
        = 0;
    
    /** Pixel width of each line. */
    public short[] lineWidths;
    
    /** Number of lines. */
    public short lineCount
        = 1;
    /** The string to draw. */
    public ByteString text
        = new ByteString();
    /** When set, trailing characters 32 and 29 are not stripped from the string. */
    public boolean keepTrailing;
    
    /** Whether the string is wrapped into several lines. */
    public boolean wrapped;

    private short firstLine;
    private short cachedWidth;

    public AnimatedTile() {
        super(35);
    }
    /** Syncs the frames when the clip flag is set on a wrapped string, then
    updates as usual.
    */
    public final void update(){
        if (clipFlag!=0 && wrapped) syncFrames();
        super.update();
    }

    /** Lays the string out again if the width changed since the last layout. */
    public final void refreshLayout() {
        if (wrapped) {
            if (cachedWidth != width) layoutLines();
        }
    }

    /** Sets the sprite that draws the characters and lays the string out again. */
    public final void setFont(SpriteBase font) {
        if (this.font != font) {
            this.font = font;
            if (font == null) return;
            layoutLines();
            syncFrames();
        }
    }
    
    /** Forwards the call to the {@link #font font} Sprite with the specified 
    frame range.
    */
    public final void render(SpriteBase canvas){
        ByteString text       = this.text;
        SpriteBase font    = this.font;

        if (text.bytes[0]==(byte)0 || font==null) return;

        if (wrapped && lineCount > 1) {

            // Draw the visible range of lines to canvas

            int drawStartIndex;

            int [] lineRanges = this.lineRanges;
            short lineCount  = this.lineCount;

            short tile_left = (short)(y + canvas.offsetX);
            short tile_top = (short)(x + canvas.offsetY);
            short tile_w = (short)width;
            short tile_h = (short)height;

            short tile_bottom = (short) (tile_top + tile_h - 1);
            short tile_right = (short) (tile_left + tile_w - 1);
            int          i,j;

            short firstLine = this.firstLine;
            byte alignment = this.alignment;
            short [] lineWidths = this.lineWidths;

            if (font==null) return;

            int lineHeight = font.getWidth();
            int firstLineHeight = lineHeight - font.getHeight();

            boolean insideH = (tile_left >= canvas.x && tile_right <= (short)(canvas.x + canvas.clipWidth - 1));
            short canvasY2 = (short)(canvas.width + canvas.y - 1);

            int drawY = tile_top;

            drawStartIndex = firstLine;

            // Skip the lines that lie before the visible area
            if (drawY < canvas.width) {
                int delta = canvas.width - drawY;
                drawY = canvas.width;

                if (delta > firstLineHeight) {
                    delta -= firstLineHeight;
                    drawStartIndex = firstLine + 1 + delta/ lineHeight;
                    firstLineHeight = lineHeight;
                }
            }

            int clipY1 = drawY;

            if (drawStartIndex > lineCount - 1) return;

            int clipY2 = tile_bottom;
            if (clipY2 > canvasY2) clipY2 = canvasY2;

            drawY = tile_top - canvas.offsetY + (drawStartIndex - firstLine) * lineHeight;

            clipY1 -= canvas.offsetY;
            clipY2 -= canvas.offsetY;

            i = x + (drawStartIndex - firstLine) * lineHeight;
            j = i + firstLineHeight;

            int line = drawStartIndex;
            boolean insideFrame;

            do {
                insideFrame = (insideH && i >= clipY1 && j-1 <= clipY2);
                canvas.clipFlag = (short)(insideFrame? 1 : 0); 

                int start = lineRanges[line] & 0x0000ffff;
                int end = 1+(lineRanges[line] >> 16);
                int len = end-start;

                font.draw(
                    canvas, 
                    text,
                    (short)(y + ByteHelper.alignOffset(alignment, tile_w, lineWidths[line++])),
                    (short)drawY,
                    start,
                    len
                );

                drawY += lineHeight;
                i = j;
                j += lineHeight;
            } while (line < lineCount && i <= clipY2);

            canvas.clipFlag = 0; 
        }

        // Single line: draw the whole string at once

        else {
            short tile_drawLeft    = (short)(y + canvas.offsetX);
            short tile_drawTop    = (short)(x + canvas.offsetY);
            short tile_drawW    = (short)width;
            short tile_drawH    = (short)height;
            byte alignment           = this.alignment;
            int length      = this.length;
            short lineWidth      = lineWidths[0];

            if (text.bytes[0]==(byte)0) return;

            short clipwindow_x = canvas.x, clipwindow_y = canvas.width;
            short clipwindow_w = canvas.clipWidth, clipwindow_h = canvas.y;

            // Fully inside the clip area: no clipping needed; no overlap at all: nothing to draw

            if (tile_drawLeft >= clipwindow_x
                    && tile_drawTop >= clipwindow_y
                    && (short)(tile_drawLeft + tile_drawW - 1) <= (short)(clipwindow_x + clipwindow_w - 1)
                    && (short)(tile_drawTop + tile_drawH - 1) <= (short)(clipwindow_y + clipwindow_h - 1)
            ) canvas.clipFlag = 1; 
            else if (!GameUtils.rectsOverlap(
                clipwindow_x, clipwindow_y, clipwindow_w, clipwindow_h,
                tile_drawLeft, tile_drawTop, tile_drawW, tile_drawH
            )) return;
            font.draw(
                canvas,
                text,
                (short)(y + ByteHelper.alignOffset(alignment, tile_drawW, lineWidth)),
                (short)x,
                0, length );
            canvas.clipFlag = 0; 
        }

    }
    /**
    * Performs pre-{@link #load load()} cleanup, calls {@link #load load()}
    * on the superclass, and loads the {@link #font font} Sprite
    * object.
    */
    public final void load(SpriteBase reader){


        super.load(reader);
        this.text = null;
        this.text = (ByteString)reader.readObject((byte)35,false,false);
        length = FrameHelper.lengthOf(this.text.bytes);
        this.font = (SpriteBase)reader.readObject((byte)36,false,false);
        alignment=reader.readByte();
        reader.readShort();
        wrapped=reader.readBoolean();
        layoutLines();
    }

    public final byte getHeight() {
        return font.getHeight();
    }
    /**
    * Calculates various information from the new tile string and resets the
    * animation frame to the beginning.
    */
    public final void setText(ByteString text) {
        this.text=text;
        length = FrameHelper.lengthOf(this.text.bytes);
        layoutLines();
        firstLine = (short)(0>=lineCount&&lineCount>0?lineCount-1:0);

        syncFrames();
    }
    /**
    * Strips trailing characters 32 and 29 unless {@link #keepTrailing keepTrailing} is
    * set, and measures the string as a single line.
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

            lineWidths=new short[1]; 
            lineWidths[0]=(short)font.measure(string, 0, length, trimLast);

        } else if (string==null) {
            this.length=0;
        }
    }

    /**
    * Breaks the string into lines that fit the width and records each
    * line's range and pixel width.
    */
    private void layoutLines() {
        if (!wrapped) { 
            lineCount=1; 
            layoutSingleLine(true); 
            return; 
        }

        AnimatedTile animTile = this;

        short maxWidth    = (short)animTile.width;

        if (maxWidth==0 || animTile.font==null) return;

        SpriteBase lineData = new SpriteBase(192, 192, 69);
        ByteString string = animTile.text;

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

        FrameHelper.ensureCapacity(lineData, 2);
        GameUtils.setValue(lineData, 0, 0);

        curChar = string.bytes[0];
        int flags = ByteHelper.charClass(curChar);

        int lastFlags;

        // An empty string still gets one empty line
        if (curChar == (byte)0) {
            FrameHelper.setAux(lineData, 0, 0);
            GameUtils.setValue(lineData, 1, 1);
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

            int endWidth = lineWidth + animTile.font.measureChar(lastChar, (lineWidth == 0), true);
            eol = endWidth > maxWidth;
            if (!eol && endWidth == maxWidth) eol = ((flags & 0x08) == 0);

            lineWidth += animTile.font.measureChar(lastChar, (lineWidth == 0), false);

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
                    breakWidth = lineWidth - animTile.font.measureChar(lastChar, (lineWidth == 0), false);
                    if (breakEnd < GameUtils.getValue(lineData, nextLine - 1)) { breakEnd = pos; breakWidth = lineWidth; }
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
                        breakWidth -= animTile.font.measureChar(lastChar, (breakWidth == 0), false);
                        breakEnd--;
                        if (breakEnd >= 0) lastChar = string.bytes[breakEnd];
                    }

                    // Measure the last character of the line as a line end
                    if (breakEnd > GameUtils.getValue(lineData, nextLine - 1)) {
                        int trimmedWidth = breakWidth - animTile.font.measureChar(lastChar, (breakWidth == 0), false);
                        breakWidth = trimmedWidth + animTile.font.measureChar(lastChar, (trimmedWidth == 0), true);
                    }

                    FrameHelper.ensureCapacity(lineData, nextLine + 1);

                    // Line width
                    ((int []) lineData.data[0])[(nextLine-1)*3+2] = breakWidth;

                    // Line end
                    FrameHelper.setAux(lineData, nextLine-1, breakEnd);

                    // Next line starts after the break
                    GameUtils.setValue(lineData, nextLine, pos + 1);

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

        FrameHelper.ensureCapacity(lineData, nextLine + 1);
        GameUtils.setValue(lineData, nextLine, pos);
        FrameHelper.setAux(lineData, nextLine, -1);

        int [] ranges = new int[nextLine]; 
        for (int i = 0; i < nextLine; i++) {
            ranges[i] &= ~0xffff;
            ranges[i] |= (short)(GameUtils.getValue(lineData, i));
            ranges[i] &= 0xffff;
            ranges[i] |= ((int [])lineData.data[0])[i*3+1] << 16;
        }

        short [] widths = new short[nextLine-1];
        for (int i = 0; i < nextLine-1; i++) {
            widths[i] = (short)((int [])lineData.data[0])[i*3+2];
        }

        animTile.lineRanges   = ranges;
        animTile.lineWidths = widths;
        animTile.cachedWidth    = maxWidth;
        animTile.lineCount   = (short)(nextLine-1);

        animTile.render(maxWidth,(short)((animTile.lineCount*(short)animTile.font.getWidth())-animTile.font.getHeight()));
    }
}
