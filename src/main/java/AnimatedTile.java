/**
 * A sprite that draws a byte string through another sprite, either as a
 * single line or wrapped into several lines that fit its width.
 */
public final class AnimatedTile extends SpriteBase{
    /** Mode passed to ByteHelper.scaleDelta when placing each line within the width. */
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
    public boolean trimmed;
    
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
            if (cachedWidth != width) rebuildFrames();
        }
    }

    /** Sets the sprite that draws the characters and lays the string out again. */
    public final void setFont(SpriteBase font) {
        if (this.font != font) {
            this.font = font;
            if (font == null) return;
            rebuildFrames();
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

            int frameIndex = drawStartIndex;
            boolean insideFrame;

            do {
                insideFrame = (insideH && i >= clipY1 && j-1 <= clipY2);
                canvas.clipFlag = (short)(insideFrame? 1 : 0); 

                int start = lineRanges[frameIndex] & 0x0000ffff;
                int end = 1+(lineRanges[frameIndex] >> 16);
                int len = end-start;

                font.draw(
                    canvas, 
                    text,
                    (short)(y + ByteHelper.scaleDelta(alignment, tile_w, lineWidths[frameIndex++])),
                    (short)drawY,
                    start,
                    len
                );

                drawY += lineHeight;
                i = j;
                j += lineHeight;
            } while (frameIndex < lineCount && i <= clipY2);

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
                (short)(y + ByteHelper.scaleDelta(alignment, tile_drawW, lineWidth)),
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
    public final void load(SpriteBase source){


        super.load(source);
        this.text = null;
        this.text = (ByteString)source.readObject((byte)35,false,false);
        length = FrameHelper.lengthOf(this.text.bytes);
        this.font = (SpriteBase)source.readObject((byte)36,false,false);
        alignment=source.readByte();
        source.readShort();
        wrapped=source.readBoolean();
        rebuildFrames();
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
        rebuildFrames();
        firstLine = (short)(0>=lineCount&&lineCount>0?lineCount-1:0);

        syncFrames();
    }
    /**
    * Strips trailing characters 32 and 29 unless {@link #trimmed trimmed} is
    * set, and measures the string as a single line.
    */
    public final void updateIndices(boolean trimLast) {
        ByteString text    = this.text;
        int        length = this.length;

        if (text!=null && font!=null) { 
            if (!trimmed) {
                while (
                    length>0 &&
                    (text.bytes[length-1]==(byte)32 || text.bytes[length-1]==(byte)29)
                ) length--;
                this.length = length;
            }

            lineWidths=new short[1]; 
            lineWidths[0]=(short)font.measure(text, 0, length, trimLast);

        } else if (text==null) {
            this.length=0;
        }
    }

    /**
    * Breaks the string into lines that fit the width and records each
    * line's range and pixel width.
    */
    private void rebuildFrames() {
        if (!wrapped) { 
            lineCount=1; 
            updateIndices(true); 
            return; 
        }

        AnimatedTile animTile = this;

        short itemWidth    = (short)animTile.width;

        if (itemWidth==0 || animTile.font==null) return;

        SpriteBase itemSeq = new SpriteBase(192, 192, 69);
        ByteString text = animTile.text;

        // Pixel width of the current line so far
        int width = 0;

        // Break state: 4 = no break point yet, lower values are stronger break points
        int breakState = 4;
        // Characters to drop from the end of the line at the break point
        int dropCount = 0;
        // Pixel width of the line up to the break point
        int breakWidth = 0;
        // Set after a CR that is followed by LF
        boolean crLf = false;

        int        frameIndex = 1; 
        byte        curChar, lastChar;

        FrameHelper.ensureCapacity(itemSeq, 2);
        GameUtils.setValue(itemSeq, 0, 0);

        curChar = text.bytes[0];
        int curClass = ByteHelper.charWidth(curChar);

        int lastClass;

        // An empty string still gets one empty line
        if (curChar == (byte)0) {
            FrameHelper.setAux(itemSeq, 0, 0);
            GameUtils.setValue(itemSeq, 1, 1);
            frameIndex = 2;
        }
        
        // Index of the last character that stays on the line
        int lastIndex = -1;

        int pos = 0;
        boolean eol;

        while( curChar != (byte)0) {
            lastChar = curChar;
            lastClass = curClass;

            curChar = text.bytes[pos+1];
            curClass = ByteHelper.charWidth(curChar);

            int endWidth = width + animTile.font.measureChar(lastChar, (width == 0), true);
            eol = endWidth > itemWidth;
            if (!eol && endWidth == itemWidth) eol = ((curClass & 0x08) == 0);

            width += animTile.font.measureChar(lastChar, (width == 0), false);

            boolean breakFound = false;

            if (lastChar == 0x0d && curChar == 0x0a) { 
                crLf = true;
            }

            else {
                if ((lastClass&0x10) != 0) {
                    short breakLen = (short)((crLf ? 1 : 0) + 1);
                    if (breakState == 1 && lastIndex == pos - breakLen) dropCount += breakLen;
                    else dropCount = breakLen;
                    breakState = 0;
                    breakFound = true;
                }

                else if (breakState>=1 && (lastClass&0x08) != 0) {

                    if (!(lastChar == (byte)-83 && eol)) {
                        // A soft hyphen stays on the line, other break characters are dropped
                        int skip = 1;
                        if (lastChar == (byte)-83) skip = 0;
                        if (breakState == 1 && lastIndex == pos - 1) dropCount += skip;
                        else dropCount = skip;
                        breakState = 1;
                        breakFound = true;
                    }
                }

                else if (breakState>=3 && (lastClass&0x20) != 0) {
                    breakState = 3;
                    dropCount = 1; 
                    breakFound = true;
                }

                if (!eol) {
                    if (breakState>=2 && (lastClass & 0x04) != 0 && (curClass & 0x02) != 0) {
                        breakState = 2;
                        dropCount = 0;
                        breakFound = true;
                    }

                    if (breakState != 0 && curChar == (byte)0) {
                        breakState = 0;
                        if (!breakFound) dropCount = 0;
                        breakFound = true;
                    }
                }

                // No break point on a full line: break before the current character, unless it is the
                // line's first, which then stays on the line alone
                else if (breakState==4) { 
                    lastIndex = pos - 1;
                    breakWidth = width - animTile.font.measureChar(lastChar, (width == 0), false);
                    if (lastIndex < GameUtils.getValue(itemSeq, frameIndex - 1)) { lastIndex = pos; breakWidth = width; }
                }

                if (breakFound) {
                    lastIndex = pos; 
                    breakWidth = width;
                }

                if (breakState==0 || eol) {
                    // Drop the break characters from the end of the line
                    pos = lastIndex; 
                    lastChar = text.bytes[lastIndex];

                    while (pos - dropCount < lastIndex) {
                        breakWidth -= animTile.font.measureChar(lastChar, (breakWidth == 0), false);
                        lastIndex--;
                        if (lastIndex >= 0) lastChar = text.bytes[lastIndex];
                    }

                    // Measure the last character of the line as a line end
                    if (lastIndex > GameUtils.getValue(itemSeq, frameIndex - 1)) {
                        int trimmedWidth = breakWidth - animTile.font.measureChar(lastChar, (breakWidth == 0), false);
                        breakWidth = trimmedWidth + animTile.font.measureChar(lastChar, (trimmedWidth == 0), true);
                    }

                    FrameHelper.ensureCapacity(itemSeq, frameIndex + 1);

                    // Line width
                    ((int []) itemSeq.data[0])[(frameIndex-1)*3+2] = breakWidth;

                    // Line end
                    FrameHelper.setAux(itemSeq, frameIndex-1, lastIndex);

                    // Next line starts after the break
                    GameUtils.setValue(itemSeq, frameIndex, pos + 1);

                    frameIndex++;
                    curChar = text.bytes[pos + 1];
                    curClass = ByteHelper.charWidth(curChar);

                    lastIndex = -1;
                    width = 0;
                    crLf = false;
                    breakState = 4;
                    dropCount = 0;
                }
            }
            pos++;
        }

        FrameHelper.ensureCapacity(itemSeq, frameIndex + 1);
        GameUtils.setValue(itemSeq, frameIndex, pos);
        FrameHelper.setAux(itemSeq, frameIndex, -1);

        int [] frameStarts = new int[frameIndex]; 
        for (int i = 0; i < frameIndex; i++) {
            frameStarts[i] &= ~0xffff;
            frameStarts[i] |= (short)(GameUtils.getValue(itemSeq, i));
            frameStarts[i] &= 0xffff;
            frameStarts[i] |= ((int [])itemSeq.data[0])[i*3+1] << 16;
        }

        short [] frameWidths = new short[frameIndex-1];
        for (int i = 0; i < frameIndex-1; i++) {
            frameWidths[i] = (short)((int [])itemSeq.data[0])[i*3+2];
        }

        animTile.lineRanges   = frameStarts;
        animTile.lineWidths = frameWidths;
        animTile.cachedWidth    = (short)(itemWidth);
        animTile.lineCount   = (short)(frameIndex-1);

        animTile.render(itemWidth,(short)((animTile.lineCount*(short)animTile.font.getWidth())-animTile.font.getHeight()));
    }
}
