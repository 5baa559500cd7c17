/**
 * A sprite that draws a byte string through another sprite, either as a
 * single line or wrapped into several lines that fit its width.
 */
public final class AnimatedTile extends SpriteBase{
    /** Mode passed to ByteHelper.scaleDelta when placing each line within the width. */
    public byte mode
        = 0;
    /** The sprite that measures and draws the characters. */
    public SpriteBase drawLayer;
    /** Per line: start index in bits 0-15, end index in bits 16-31. */
    public int[] frameTable;
    
    private int length
        = 0;
    
    /** Pixel width of each line. */
    public short[] frameIndices;
    
    /** Number of lines. */
    public short frameCount
        = 1;
    /** The string to draw. */
    public ByteString frames
        = new ByteString();
    /** When set, trailing characters 32 and 29 are not stripped from the string. */
    public boolean trimmed;
    
    /** Whether the string is wrapped into several lines. */
    public boolean animated;

    private short animationStart;
    private short cachedMax;

    public AnimatedTile() {
        super(35);
    }
    /** Syncs the frames when the clip flag is set on a wrapped string, then
    updates as usual.
    */
    public final void update(){
        if (clipFlag!=0 && animated) syncFrames();
        super.update();
    }

    /** Lays the string out again if the width changed since the last layout. */
    public final void refreshLayout() {
        if (animated) {
            if (cachedMax != width) rebuildFrames();
        }
    }

    /** Sets the sprite that draws the characters and lays the string out again. */
    public final void setDrawLayer(SpriteBase drawLayer) {
        if (this.drawLayer != drawLayer) {
            this.drawLayer = drawLayer;
            if (drawLayer == null) return;
            rebuildFrames();
            syncFrames();
        }
    }
    
    /** Forwards the call to the {@link #drawLayer drawLayer} Sprite with the specified 
    frame range.
    */
    public final void render(SpriteBase canvas){
        ByteString frames       = this.frames;
        SpriteBase drawLayer    = this.drawLayer;

        if (frames.bytes[0]==(byte)0 || drawLayer==null) return;

        if (animated && frameCount > 1) {

            // Draw the visible range of lines to canvas

            int drawStartIndex;

            int [] frameTable = this.frameTable;
            short frameCount  = this.frameCount;

            short tile_y = (short)(y + canvas.offsetX);
            short tile_x = (short)(x + canvas.offsetY);
            short tile_w = (short)width;
            short tile_h = (short)height;

            short tile_x2 = (short) (tile_x + tile_h - 1);
            short tile_y2 = (short) (tile_y + tile_w - 1);
            int          i,j;

            short animationStart = this.animationStart;
            byte mode = this.mode;
            short [] frameIndices = this.frameIndices;

            if (drawLayer==null) return;

            int charCanvasW = drawLayer.getWidth();
            int frames_lineH = charCanvasW - drawLayer.getHeight();

            boolean insideH = (tile_y >= canvas.x && tile_y2 <= (short)(canvas.x + canvas.clipWidth - 1));
            short canvasY2 = (short)(canvas.width + canvas.y - 1);

            int drawY = tile_x;

            drawStartIndex = animationStart;

            // Skip the lines that lie before the visible area
            if (drawY < canvas.width) {
                int delta = canvas.width - drawY;
                drawY = canvas.width;

                if (delta > frames_lineH) {
                    delta -= frames_lineH;
                    drawStartIndex = animationStart + 1 + delta/ charCanvasW;
                    frames_lineH = charCanvasW;
                }
            }

            int clipY1 = drawY;

            if (drawStartIndex > frameCount - 1) return;

            int clipY2 = tile_x2;
            if (clipY2 > canvasY2) clipY2 = canvasY2;

            drawY = tile_x - canvas.offsetY + (drawStartIndex - animationStart) * charCanvasW;

            clipY1 -= canvas.offsetY;
            clipY2 -= canvas.offsetY;

            i = x + (drawStartIndex - animationStart) * charCanvasW;
            j = i + frames_lineH;

            int frameIndex = drawStartIndex;
            boolean insideFrame;

            do {
                insideFrame = (insideH && i >= clipY1 && j-1 <= clipY2);
                canvas.clipFlag = (short)(insideFrame? 1 : 0); 

                int start = frameTable[frameIndex] & 0x0000ffff;
                int end = 1+(frameTable[frameIndex] >> 16);
                int len = end-start;

                drawLayer.draw(
                    canvas, 
                    frames,
                    (short)(y + ByteHelper.scaleDelta(mode, tile_w, frameIndices[frameIndex++])),
                    (short)drawY,
                    start,
                    len
                );

                drawY += charCanvasW;
                i = j;
                j += charCanvasW;
            } while (frameIndex < frameCount && i <= clipY2);

            canvas.clipFlag = 0; 
        }

        // Single line: draw the whole string at once

        else {
            short tile_drawY    = (short)(y + canvas.offsetX);
            short tile_drawX    = (short)(x + canvas.offsetY);
            short tile_drawW    = (short)width;
            short tile_drawH    = (short)height;
            byte mode           = this.mode;
            int nullFrameW      = this.length;
            short drawTile      = frameIndices[0];

            if (frames.bytes[0]==(byte)0) return;

            short clipwindow_x = canvas.x, clipwindow_y = canvas.width;
            short clipwindow_w = canvas.clipWidth, clipwindow_h = canvas.y;

            // Fully inside the clip area: no clipping needed; no overlap at all: nothing to draw

            if (tile_drawY >= clipwindow_x
                    && tile_drawX >= clipwindow_y
                    && (short)(tile_drawY + tile_drawW - 1) <= (short)(clipwindow_x + clipwindow_w - 1)
                    && (short)(tile_drawX + tile_drawH - 1) <= (short)(clipwindow_y + clipwindow_h - 1)
            ) canvas.clipFlag = 1; 
            else if (!GameUtils.rectsOverlap(
                clipwindow_x, clipwindow_y, clipwindow_w, clipwindow_h,
                tile_drawY, tile_drawX, tile_drawW, tile_drawH
            )) return;
            drawLayer.draw(
                canvas,
                frames,
                (short)(y + ByteHelper.scaleDelta(mode, tile_drawW, drawTile)),
                (short)x,
                0, nullFrameW );
            canvas.clipFlag = 0; 
        }

    }
    /**
    * Performs pre-{@link #load load()} cleanup, calls {@link #load load()}
    * on the superclass, and loads the {@link #drawLayer drawLayer} Sprite
    * object.
    */
    public final void load(SpriteBase canvas){


        super.load(canvas);
        this.frames = null;
        this.frames = (ByteString)canvas.readObject((byte)35,false,false);
        length = FrameHelper.lengthOf(this.frames.bytes);
        this.drawLayer = (SpriteBase)canvas.readObject((byte)36,false,false);
        mode=canvas.readByte();
        canvas.readShort();
        animated=canvas.readBoolean();
        rebuildFrames();
    }

    public final byte getHeight() {
        return drawLayer.getHeight();
    }
    /**
    * Calculates various information from the new tile string and resets the
    * animation frame to the beginning.
    */
    public final void setFrames(ByteString frames) {
        this.frames=frames;
        length = FrameHelper.lengthOf(this.frames.bytes);
        rebuildFrames();
        animationStart = (short)(0>=frameCount&&frameCount>0?frameCount-1:0);

        syncFrames();
    }
    /**
    * Strips trailing characters 32 and 29 unless {@link #trimmed trimmed} is
    * set, and measures the string as a single line.
    */
    public final void updateIndices(boolean append) {
        ByteString frames    = this.frames;
        int        length = this.length;

        if (frames!=null && drawLayer!=null) { 
            if (!trimmed) {
                while (
                    length>0 &&
                    (frames.bytes[length-1]==(byte)32 || frames.bytes[length-1]==(byte)29)
                ) length--;
                this.length = length;
            }

            frameIndices=new short[1]; 
            frameIndices[0]=(short)drawLayer.measure(frames, 0, length, append);

        } else if (frames==null) {
            this.length=0;
        }
    }

    /**
    * Breaks the string into lines that fit the width and records each
    * line's range and pixel width.
    */
    private void rebuildFrames() {
        if (!animated) { 
            frameCount=1; 
            updateIndices(true); 
            return; 
        }

        AnimatedTile animTile = this;

        short itemWidth    = (short)animTile.width;

        if (itemWidth==0 || animTile.drawLayer==null) return;

        SpriteBase itemSeq = new SpriteBase(192, 192, 69);
        ByteString frames = (ByteString)animTile.frames;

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

        FrameHelper.ensureCapacity(itemSeq, 2);
        GameUtils.setValue(itemSeq, 0, 0);

        curChar = frames.bytes[0];
        int charMap = ByteHelper.charWidth(curChar);

        int lastWidth;

        // An empty string still gets one empty line
        if (curChar == (byte)0) {
            FrameHelper.setAux(itemSeq, 0, 0);
            GameUtils.setValue(itemSeq, 1, 1);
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

            int lineEnd = width + animTile.drawLayer.measureChar(lastChar, (width == 0), true);
            eol = lineEnd > itemWidth;
            if (!eol && lineEnd == itemWidth) eol = ((charMap & 0x08) == 0);

            width += animTile.drawLayer.measureChar(lastChar, (width == 0), false);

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
                    height = width - animTile.drawLayer.measureChar(lastChar, (width == 0), false);
                    if (jEnd < GameUtils.getValue(itemSeq, frameIndex - 1)) { jEnd = pos; height = width; }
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
                        height -= animTile.drawLayer.measureChar(lastChar, (height == 0), false);
                        jEnd--;
                        if (jEnd >= 0) lastChar = frames.bytes[jEnd];
                    }

                    // Measure the last character of the line as a line end
                    if (jEnd > GameUtils.getValue(itemSeq, frameIndex - 1)) {
                        int trimmedHeight = height - animTile.drawLayer.measureChar(lastChar, (height == 0), false);
                        height = trimmedHeight + animTile.drawLayer.measureChar(lastChar, (trimmedHeight == 0), true);
                    }

                    FrameHelper.ensureCapacity(itemSeq, frameIndex + 1);

                    // Line width
                    ((int []) itemSeq.data[0])[(frameIndex-1)*3+2] = height;

                    // Line end
                    FrameHelper.setAux(itemSeq, frameIndex-1, jEnd);

                    // Next line starts after the break
                    GameUtils.setValue(itemSeq, frameIndex, pos + 1);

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

        animTile.frameTable   = frameStarts;
        animTile.frameIndices = frameWidths;
        animTile.cachedMax    = (short)(itemWidth);
        animTile.frameCount   = (short)(frameIndex-1);

        animTile.render(itemWidth,(short)((animTile.frameCount*(short)animTile.drawLayer.getWidth())-animTile.drawLayer.getHeight()));
    }
}
