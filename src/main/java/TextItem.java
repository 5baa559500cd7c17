/**
 * A channel of type 45 that shows a DecimalString through the font channel in frame, optionally
 * wrapped to the item's width. load, setText and setFrame call wrapText, which either measures one
 * line or breaks the text into lines, packs per-line index pairs into lineStarts and widths into
 * lineWidths, and resizes the item. drawText passes these to the context's renderLines or
 * renderLine; text holding any of four special charType values is first reordered and reshaped per
 * line into a copy. cachedWidth holds the last wrap width, so checkWidth rewraps only after
 * extentX changes.
 */
public final class TextItem extends Channel {

    public TextItem() {
        // A new item starts with empty text, one line and alignment 0; until frame is set,
        // measuring and drawing do nothing.
        super(45);
        lineWidths = null;
        alignment = 0;
        text = new DecimalString();
        lineCount = 1;
    }

    public final void load(Channel src) {
        super.load(src);

        text = null;
        text = (DecimalString)src.readRef((byte)35, false, false);
        textLength = Program.zeroTerminatedLength(text.digits);
        frame = (Channel)src.readRef((byte)36, false, false);

        alignment = src.readByte();
        // A short is read and discarded so that the following boolean is read from its correct
        // position.
        src.readShort();

        wrapEnabled = src.readBoolean();

        wrapText();
    }
    public final void setFrame(Channel fontNode) {
        // Setting the same font again does nothing; a null font is stored, but no rewrap or
        // repaint follows, because wrapping and drawing need a font.
        if (frame != fontNode) {
            frame = fontNode;
            if (fontNode == null) {
                return;
            }
            wrapText();
            requestRepaint();
        }
    }

    public final void refresh() {
        if (isActive() && wrapEnabled) {
            requestRepaint();
        }

        super.refresh();
    }

    public final void checkWidth() {
        // cachedWidth is written only by the wrapping path, so unwrapped text never rewraps here.
        if (wrapEnabled && cachedWidth != extentX) {
            wrapText();
        }
    }

    public final byte getFrameFlags() {
        return frame.getFrameFlags();
    }

    public final void setText(DecimalString decimalString) {
        text = decimalString;
        textLength = Program.zeroTerminatedLength(text.digits);
        wrapText();

        short line = (0 >= lineCount && lineCount > 0) ? (short)(lineCount - 1) : 0;

        scrollLine = line;
        requestRepaint();
    }

    // Compute total width for whole text (single line, no wrap).
    public final void measure(boolean measureForWrap) {
        int textLen = textLength;
        // With no text the length drops to 0; with no font, lineWidths keeps its old value.
        if (text == null || frame == null) {
            if (text == null) {
                this.textLength = 0;
            }
            return;
        }

        if (!keepSpaces) {
            // Unless keepSpaces is set, trailing spaces and character 29 are dropped from
            // textLength and from the measured range.
            while (textLen > 0) {
                if (text.digits[textLen - 1] != 32 && text.digits[textLen - 1] != 29) {
                    break;
                }
                textLen--;
            }
            this.textLength = textLen;
        }

        short width = (short)frame.measureRange(text, 0, textLen, measureForWrap);
        lineWidths = new short[1];
        lineWidths[0] = width;
    }

    public int[] lineStarts = null;
    private void wrapText() {
        if (!wrapEnabled) {
            lineCount = 1;
            measure(true);

            return;
        }

        short wrapWidth = extentX;
        Channel font = this.frame;

        // A zero width or a missing font leaves the previous lines and widths untouched.
        if (wrapWidth == 0 || font == null) {
            return;
        }

        // lineTable keeps three ints per line in slots[1]: setEntryValue stores a line's last
        // index, setValueAt stores the next line's first index, and the third int holds the line's
        // width.
        Channel lineTable = new Channel(192,192,18);

        short line = 1;
        // breakLevel ranks the best break found on the current line: 4 is none yet, 3 is class bit
        // 32, 2 is bit 4 followed by bit 2, 1 is bit 8, and 0 is a forced break (bit 16) or the
        // end of the text. A candidate is taken only if its level is not higher, so a later break
        // of the same or a stronger kind wins. lastBreak and overflowed hold the index and line
        // width at that break, and wrapBreak holds how many characters before it get trimmed.
        int breakLevel = 4;
        short lastBreak = -1;
        int lineWidth = 0;
        int overflowed = 0;
        int isNewline = 0;
        short wrapBreak = 0;
        Program.resizeArray(lineTable, 2);
        Program.setValueAt(lineTable, 0, 0);

        short charIndex = 0;
        short firstCh = text.digits[0];
        short charCurr = firstCh;
        int charClassNext = Engine.charType(firstCh);
        // Text starting with zero still gets one empty line entry; the loop is skipped with line
        // already 2, so lineCount ends as 1.
        if (firstCh == 0) {
            EntryTable.setEntryValue(lineTable, 0, 0);
            Program.setValueAt(lineTable, 1, 1);
            line = 2;
        }

        boolean extra;
        while (charCurr != 0) {
            short ch = charCurr;
            int charClassCurr = charClassNext;
            short charNext = text.digits[charIndex + 1];
            charCurr = charNext;
            charClassNext = Engine.charType(charNext);

            int processed = 1;

            extra = lineWidth == 0;
            // processed is 0 when the character with its spacing no longer fits; an exact fit
            // counts only when the next character has class bit 8.
            int widthWithSpacing = lineWidth + font.charWidth(ch, extra, true);

            if (widthWithSpacing > wrapWidth) {
                processed = 0;
            } else if (widthWithSpacing == wrapWidth) {
                processed = (charClassNext & 8) != 0 ? 1 : 0;
            }
            extra = lineWidth == 0;
            lineWidth += font.charWidth(ch, extra, false);

            boolean doBreak = false;

            // A \r directly before \n only sets isNewline, so when the next character forces a
            // break, breakSkip becomes 2 and both are trimmed.
            if (ch == '\r' && charNext == '\n') {
                isNewline = 1;
            } else {
                if ((charClassCurr & 16) != 0) {
                    short breakSkip = (short)(1 + (isNewline != 0 ? 1 : 0));
                    // When the previous break sits right before this one, wrapBreak grows instead
                    // of restarting, so a run of break characters is trimmed together.
                    if (breakLevel == 1 && lastBreak == charIndex - breakSkip) {
                        wrapBreak += breakSkip;
                    } else {
                        wrapBreak = breakSkip;
                    }
                    breakLevel = 0;
                    doBreak = true;
                } else if (breakLevel >= 1 && (charClassCurr & 8) != 0) {
                    // Character 173 is a break point only if it still fits, and it adds nothing to
                    // the trimmed run.
                    if (ch != 173 || processed != 0) {
                        int breakSkip = ch == 173 ? 0 : 1;
                        if (breakLevel == 1 && lastBreak == charIndex - 1) {
                            wrapBreak += breakSkip;
                        } else {
                            wrapBreak = (short)breakSkip;
                        }
                        breakLevel = 1;
                        doBreak = true;
                    }
                } else if (breakLevel >= 3 && (charClassCurr & 32) != 0) {
                    breakLevel = 3;
                    wrapBreak = 1;
                    doBreak = true;
                }

                if (processed != 0) {
                    if (breakLevel >= 2 && (charClassCurr & 4) != 0 && (charClassNext & 2) != 0) {
                        breakLevel = 2;
                        wrapBreak = 0;
                        doBreak = true;
                    }
                    if (breakLevel != 0 && charNext == 0) {
                        breakLevel = 0;
                        if (!doBreak) {
                            wrapBreak = 0;
                        }
                        doBreak = true;
                    }
                } else if (breakLevel == 4) {
                    // With no break point on an overflowing line, the line ends just before the
                    // current character.
                    lastBreak = (short)(charIndex - 1);
                    extra = lineWidth == 0;
                    overflowed = lineWidth - font.charWidth(ch, extra, false);
                    // The line's first character stays on it alone
                    if (lastBreak < Engine.getEntryValue(lineTable, line - 1)) { lastBreak = charIndex; overflowed = lineWidth; }
                }

                if (doBreak) {
                    lastBreak = charIndex;
                    overflowed = lineWidth;
                }

                // Here the line ends. charIndex returns to lastBreak, and wrapBreak characters are
                // dropped with their widths; for lastBreak 5 and wrapBreak 1 the line's last index
                // becomes 4, and because charIndex++ follows, the next line starts at 6.
                if (breakLevel == 0 || processed == 0) {
                    /* Step back over the characters trimmed from the end of the line. */
                    charIndex = lastBreak;
                    short breakCh = text.digits[lastBreak];
                    while (charIndex - wrapBreak < lastBreak) {
                        extra = overflowed == 0;
                        overflowed -= font.charWidth(breakCh, extra, false);
                        lastBreak--;
                        if (lastBreak >= 0) {
                            breakCh = text.digits[lastBreak];
                        }
                    }
                    // When the line holds more than its first character, the last character's
                    // plain width is swapped for its width with spacing, the form used in the fit
                    // test.
                    if (lastBreak > Engine.getEntryValue(lineTable, line - 1)) {
                        extra = overflowed == 0;
                        int trimmed = overflowed - font.charWidth(breakCh, extra, false);
                        extra = trimmed == 0;
                        overflowed = trimmed + font.charWidth(breakCh, extra, true);
                    }

                    Program.resizeArray(lineTable, line + 1);

                    ((int[])lineTable.slots[1])[3*(line-1)+2] = overflowed;
                    EntryTable.setEntryValue(lineTable, line - 1, lastBreak);
                    Program.setValueAt(lineTable, line, charIndex + 1);
                    line++;

                    // The look-ahead restarts at the character after the break, so the loop goes
                    // on from the next line's start.
                    charCurr = text.digits[charIndex + 1];
                    charClassNext = Engine.charType(charCurr);

                    lastBreak = -1;
                    lineWidth = 0;
                    isNewline = 0;
                    breakLevel = 4;
                    wrapBreak = 0;
                }
            }
            charIndex++;
        }

        // A closing entry after the last real line holds the end index and the entry value -1.
        Program.resizeArray(lineTable, line + 1);

        Program.setValueAt(lineTable, line, charIndex);
        EntryTable.setEntryValue(lineTable, line, -1);

        final short total = (short)(line - 1);
        final int MASK = 0xFFFF; // value for lower 16 bits
        int[] starts = new int[total + 1];

        // Each lineStarts entry packs the table's entry value into its low 16 bits and the entry's
        // second int into its high 16 bits; drawText uses the low half as the first index and the
        // high half as the last. The array has one more entry than there are lines.
        for (int i = 0; i <= total; i++) {
          // lower 16 bits from Engine.getEntryValue(lineTable, i)
          starts[i] = (short) Engine.getEntryValue(lineTable, i) | starts[i] & ~MASK;

          // upper 16 bits from ((int[])lineTable.slots[1])[3*i+1]
          starts[i] = ((int[])(lineTable.slots[1]))[3*i+1] << 16 | starts[i] & MASK;
        }

        this.lineStarts = starts;

        short[] wrapBuffer = new short[total];
        for (int i = 0; i < total; i++) {
            wrapBuffer[i] = (short)(((int[])(lineTable.slots[1]))[3*i+2]);
        }

        lineWidths = wrapBuffer;

        cachedWidth = wrapWidth;
        lineCount = total;

        // The height is lines times line height minus getFrameFlags; 3 lines of height 12 with
        // flags 2 give 34.
        setSize(wrapWidth, (short)(total * (short)this.frame.getLineHeight() - getFrameFlags()));
    }


    public final void drawText(Channel context) {
        DecimalString decimalString = this.text;

        final boolean empty = decimalString.digits[0] == 0;
        if (empty || frame == null) {
            return;
        }

        final DecimalString displayText = new DecimalString();
        displayText.assignFrom(this.text);

        Channel font = this.frame;
        byte alignment = this.alignment;
        boolean hasBidi = false;
        // Any character of charType 28672, 16384, 4096 or 12288 sends the whole item down the
        // reordered path.
        for (short i = 0; i < Program.zeroTerminatedLength(displayText.digits); i++) {
            int chType = Engine.charType(displayText.digits[i]);
            if (chType == 28672 || chType == 16384 || chType == 4096 || chType == 12288) {
                hasBidi = true;
                break;
            }
        }

        if (hasBidi) {
            // On that path alignment 0 and 2 swap and any other value becomes 1; only the local
            // copy changes, not the field.
            if (this.alignment == 0) {
                alignment = 2;
            } else if (this.alignment == 2) {
                alignment = 0;
            } else {
                alignment = 1;
            }

            short prevCh = 0;
            for (short i = 0; i < lineCount; i++) {
                short start = wrapEnabled ? (short)(lineStarts[i] & 0xFFFF) : 0;
                short end = wrapEnabled ? (short)(lineStarts[i] >> 0x0010) : (short)(Program.zeroTerminatedLength(displayText.digits) - 1);

                // Each line is written into displayText mirrored, so index j goes to start+end-j.
                for (short j = start; j <= end; j++) {
                    short ch = text.digits[j];
                    int chType = Engine.charType(ch);
                    if (
                        chType != 28672 &&
                        chType != 16384 &&
                        chType != 4096 &&
                        chType != 12288 &&
                        ch != ' '
                    ) {
                        /* Copy a run of non-mirrored characters in its own order into the mirrored slot. */
                        short k;
                        // A run of other characters keeps its own order and ends at the mirror of
                        // its first index; for a line from 0 to 4 and a run from 0 to 2, indices
                        // 0, 1 and 2 land at 2, 3 and 4. A trailing space is left out of the run
                        // and mirrored on its own.
                        for (k = j; chType != 28672 && chType != 16384 && chType != 4096 && chType != 12288 && k <= end; k++, chType = Engine.charType(text.digits[k])) {
                        }
                        short runEnd = (short)(k - 1);
                        if (text.digits[runEnd] == ' ') {
                            runEnd--;
                        }
                        for (short from = j; from <= runEnd; from++) {
                            displayText.digits[start + end - j - (runEnd - from)] = text.digits[from];
                        }
                        j = runEnd;
                    } else {
                        int prevType = Engine.charType(prevCh);
                        // The left neighbour counts if its type is 12288 or 16384, the right one
                        // if it is 12288, 4096 or 16384. pitchTable's replacement is offset by 2
                        // when both count, by 1 when only the right counts and by 0 when only the
                        // left counts; with neither, the character stays.
                        boolean isolateLeft = !(j - 1 >= start && (prevType == 12288 || prevType == 16384));
                        boolean isolateRight;
                        if (j + 1 <= end) {
                            int nextType = Engine.charType(text.digits[j + 1]);
                            isolateRight = nextType != 12288 && nextType != 4096 && nextType != 16384;
                        } else {
                            isolateRight = true;
                        }

                        prevCh = text.digits[j];
                        short shaped = prevCh;
                        chType = Engine.charType(prevCh);
                        if (!isolateLeft && !isolateRight) {
                            if (chType == 12288) {
                                shaped = (short)(Program.pitchTable[prevCh - Program.baseIndex] + 2);
                            }
                        } else if (!isolateLeft || !isolateRight) {
                            if (isolateLeft) {
                                if (chType == 12288) {
                                    shaped = (short)(Program.pitchTable[prevCh - Program.baseIndex] + 1);
                                }
                            } else if (isolateRight && (chType == 4096 || chType == 12288)) {
                                shaped = Program.pitchTable[prevCh - Program.baseIndex];
                            }
                        }
                        displayText.digits[start + end - j] = shaped;
                    }
                }

                // Widths are measured again from the reordered line, since characters in it may
                // have been replaced.
                lineWidths[i] = (short)font.measureRange(
                    displayText,
                    start,
                    end - start + 1,
                    false
                );
            }
        }
        // Only wrapped text with several lines uses renderLines; otherwise one line is drawn from
        // index 0 using textLength and the first width.
        if (wrapEnabled && lineCount > 1) {
            if (hasBidi) {
                context.renderLines(
                    displayText,
                    lineStarts,
                    lineCount,
                    this.originX,
                    this.originY,
                    this.extentX,
                    this.extentY,
                    scrollLine,
                    font,
                    alignment,
                    lineWidths
                );
            } else {
                context.renderLines(
                    decimalString,
                    lineStarts,
                    lineCount,
                    this.originX,
                    this.originY,
                    this.extentX,
                    this.extentY,
                    scrollLine,
                    font,
                    this.alignment,
                    lineWidths
                );
            }
        } else if (hasBidi) {
            context.renderLine(
                displayText,
                this.originX,
                this.originY,
                this.extentX,
                this.extentY,
                font,
                alignment,
                0,
                this.textLength,
                this.lineWidths[0]
            );
        } else {
            context.renderLine(
                decimalString,
                this.originX,
                this.originY,
                this.extentX,
                this.extentY,
                font,
                this.alignment,
                0,
                this.textLength,
                this.lineWidths[0]
            );
        }
    }


    public byte alignment;
    public Channel frame; /* id 0x24 */
    public boolean wrapEnabled;
    public DecimalString text; /* id 0x23 */
    public short lineCount;
    public int textLength;
    public short scrollLine; /* line index used when drawing */
    public short cachedWidth; /* width the text was last wrapped to */
    public short[] lineWidths;
    public boolean keepSpaces;
}
