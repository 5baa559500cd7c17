/*
 * A full-screen MIDP canvas that turns platform callbacks into numbered events for
 * GameState.midlet and repaints the shared PaintContext. Key, pointer and visibility callbacks
 * each call dispatchEvent with an event type and up to three short arguments, and hideNotify and
 * showNotify also pause and resume the midlet. paint runs under GameState.lock: it reads the
 * viewport once, merges the context's dirty rectangles, may clear the viewport, and then hands
 * each rectangle's clipped area to GameState.display.paint. After the lock is released it clears
 * GameState.active and, if the midlet set dirty in the meantime, queues one more repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

    public short viewY;
    /**
     * Set by the first paint once viewX, viewY, viewWidth and viewHeight hold the viewport;
     * nothing here resets it, so later paints reuse those four values.
     */
    public boolean ready;
    public short viewWidth;
    public short viewHeight;
    public PaintContext model;
    public short viewX;
    public int state;

    /* Map raw key codes to the game's key codes: 1 to 4 up, down, left and right, 5 and 6 the soft
     * keys, 7 to 16 the digits, 17 '*', 18 '#', 24 fire and 25 clear. */
    public final int mapKeyToAction(int keyCode) {
        int action;

        // The checks run in a fixed order: the listed special codes first, then ASCII digits, and
        // only codes matched by none of these reach getGameAction; 0 means no action. For keyCode
        // 53 the digit is 5, so the action is 12.
        if (keyCode == -9996) { action = 5; }
        else if (keyCode == -9997) { action = 6; }
        else if (keyCode == -9998) { action = 3; }
        else if (keyCode == -9999) { action = 4; }
        else if (keyCode == -6) { action = 5; }
        else if (keyCode == -7) { action = 6; }
        else if (keyCode == 42) { action = 17; }
        else if (keyCode == 35) { action = 18; }
        else if (keyCode == 9999) { action = 24; }
        else if (keyCode == 99998) { action = 13; }
        else if (keyCode == -8) { action = 25; }
        else if (keyCode == -10) { action = 0; }
        else if (keyCode == 99999) { action = 0; }
        else if (keyCode == 99999) { action = 0; }
        else if (keyCode == 99999) { action = 0; }
        else if (keyCode == 99999) { action = 0; }
        else if (keyCode == 99999) { action = 0; }
        else {
            int digit;

            /* ASCII digits '0'..'9' */
            if (keyCode >= 48 && keyCode <= 57) {
                digit = keyCode - 48;
                action = digit + 7;
            } else {
                int qwerty;

                switch (keyCode) {
                    case 0: action = 0; break;
                    case 35: action = 18; break;
                    case 42: action = 17; break;
                    default:
                        if (keyCode >= 48 && keyCode <= 57) {
                            digit = keyCode - 48;
                            qwerty = digit + 7;
                        } else {
                            switch (keyCode) {
                                case 35: qwerty = 18; break;
                                case 42: qwerty = 17; break;
                                case 8: qwerty = 25; break;
                                default: qwerty = 0; break;
                            }
                        }

                        if (qwerty != 0) {
                            action = qwerty;
                        } else {
                            /* Last resort: ask the platform canvas for its game action. */
                            try {
                                // getGameAction throws IllegalArgumentException for a code the
                                // device does not know, so the catch turns such codes into 0
                                // instead of letting the key callback fail.
                                int gameAction = super.getGameAction(keyCode);
                                switch (gameAction) {
                                    case Canvas.UP: action = 1; break;
                                    case Canvas.RIGHT: action = 4; break;
                                    case Canvas.LEFT: action = 3; break;
                                    case Canvas.DOWN: action = 2; break;
                                    case Canvas.FIRE: action = 24; break;
                                    default: action = 0; break;
                                }
                            } catch (Exception e) {
                                action = 0;
                            }
                        }
                        break;
                }
            }
        }
        return action;
    }

    public GameCanvas() {
        super();
        setFullScreenMode(true);

        // model and GameState.paintCtx are the same object here, so paint sees one state through
        // either name; paintCtx must be set before the canvas is built.
        model = GameState.paintCtx;
    }

    public final void hideNotify() {
        // Marks the game hidden after pausing; showNotify resumes but leaves this flag as it is.
        // MicroEmulator also hides a canvas set current while it is current: it stays shown
        if (isShown())
            return;
        GameState.midlet.pause();
        GameState.midlet.hidden = true;
    }

    public final void showNotify() {
        // The midlet is resumed before event 7 is sent, so that event is handled with the game
        // already running.
        GameState.midlet.resume();

        GameState.midlet.dispatchEvent((short)7, (short)0, (short)0, (short)0);
    }

    public final void sizeChanged(int w, int h) {
    }

    public final void pointerDragged(int x, int y) {
        // Pointer coordinates are passed as shorts and the last argument is always 0; event 10 is
        // drag, 9 is press and 11 is release.
        GameState.midlet.dispatchEvent((short)10, (short)x, (short)y, (short)0);
    }

    public final void pointerPressed(int x, int y) {
        GameState.midlet.dispatchEvent((short)9, (short)x, (short)y, (short)0);
    }

    public final void pointerReleased(int x, int y) {
        GameState.midlet.dispatchEvent((short)11, (short)x, (short)y, (short)0);
    }

    public final void keyPressed(int keyCode) {
        // The int key code is split into its upper and lower 16 bits to fit the short arguments,
        // and the pair keeps every bit; for -6 the upper half is -1 and the lower half is -6.
        // Press is event 1 and release is event 2.
        GameState.midlet.dispatchEvent((short)1, (short)(keyCode >>> 16), (short)(keyCode & 0xFFFF), (short)0);
    }

    public final void keyReleased(int keyCode) {
        GameState.midlet.dispatchEvent((short)2, (short)(keyCode >>> 16), (short)(keyCode & 0xFFFF), (short)0);
    }

    public final void paint(Graphics g) {
        // Everything up to the end of the rectangle loop holds GameState.lock, so other threads
        // that take the same lock cannot change the dirty list or the clip during a paint.
        synchronized (GameState.lock) {
            /* First-time viewport init. */
            if (!ready) {
                short[] vp = GameState.paintCtx.viewport;
                viewX = vp[0];
                viewY = vp[1];
                viewWidth = vp[2];
                viewHeight = vp[3];
                ready = true;
            }
            // A Graphics is only valid during its paint call, so it is stored in the context again
            // on each call before anything draws through it.
            model.graphics = g;
            model.setClip(viewX, viewY, viewWidth, viewHeight);
            PaintContext node = model;
            {
            // With no dirty list yet, the whole viewport becomes the single
            // dirty rect.
            if (node.rectCount < 0) {
                // A rectCount below zero means there is no dirty list yet; resetting it to 0 first
                // means the full-viewport rect is recorded against an empty list.
                node.rectCount = 0;

                /* Store (x:0, y:0, w:viewport[2], h:viewport[3]) as the single dirty rect. */
                short rx = 0, ry = 0;
                short rw = node.viewport[2];
                short rh = node.viewport[3];
                node.markDirty(rx, ry, rw, rh);
            }

            /* Merge dirty rects whose bounding box wastes no more than the allowed area. */
            short x0, y0, w0, h0, x1, y1, w1, h1;
            int i, j, jt;
            short mx, my, mw, mh;

            // Each pair i < j is compared once; a merge shrinks rectCount, so both loop bounds are
            // read again on every test.
            int[] areas = node.rectArea;
            for (i = 0; i < node.rectCount-1; i++) {
                x0 = node.rectX[i];
                y0 = node.rectY[i];
                w0 = node.rectWidth[i];
                h0 = node.rectHeight[i];

                for (j = i+1; j < node.rectCount; j++) {
                    x1 = node.rectX[j];
                    y1 = node.rectY[j];
                    w1 = node.rectWidth[j];
                    h1 = node.rectHeight[j];

                    {
                        // mx, my, mw and mh form the bounding box of rects i and j. Rects
                        // (0,0,10,10) and (30,5,10,10) give the box (0,0,40,15); its area of 600
                        // exceeds their combined 200 by 400.
                        mx = x0 < x1 ? x0 : x1;
                        my = y0 < y1 ? y0 : y1;
                        mw = ((short)(x0+w0) > (short)(x1+w1)) ? (short)((short)(x0+w0) - mx)
                                                               : (short)((short)(x1+w1) - mx);
                        mh = ((short)(y0+h0) > (short)(y1+h1)) ? (short)((short)(y0+h0) - my)
                                                               : (short)((short)(y1+h1) - my);
                    }

                    int mergedArea = mw * mh;

                    // Merges rect j into rect i when the bounding box adds at most mergeWaste units
                    // of area beyond the two rects' own areas; for 10x10 rects at x=0 and x=10 on
                    // the same row the box is 20x10=200, waste 0.
                    if (mergedArea - (areas[i] + areas[j]) <= node.mergeWaste) {
                        node.rectX[i] = mx;
                        node.rectY[i] = my;
                        node.rectWidth[i] = mw;
                        node.rectHeight[i] = mh;
                        areas[i] = mergedArea;

                        // Closes the gap left by rect j by shifting every later rect down one
                        // slot, keeping the rectangle arrays aligned by index.
                        for (jt = j+1; jt < node.rectCount; jt++) {
                            node.rectX[jt-1] = node.rectX[jt];
                            node.rectY[jt-1] = node.rectY[jt];
                            node.rectWidth[jt-1] = node.rectWidth[jt];
                            node.rectHeight[jt-1] = node.rectHeight[jt];
                            areas[jt-1] = areas[jt];
                        }
                        // Rect i has just grown, so its edges are reloaded before it is compared
                        // with the rects after it.
                        x0 = node.rectX[i];
                        y0 = node.rectY[i];
                        w0 = node.rectWidth[i];
                        h0 = node.rectHeight[i];
                        node.rectCount = node.rectCount-1;

                        // j steps back because the rect that followed j now sits at j and would
                        // otherwise be skipped.
                        j--;
                    }
                }
            }
        } /* end merge block */

        /* Background fill: while clearFrames is non-zero, decrement it and fill the viewport. */
        if (node.clearFrames > 0) {
            // clearFrames counts how many more paints clear the viewport, and each paint uses up
            // one. The fill colour comes from a new array, so all three components are Java's
            // default 0.
            node.clearFrames = node.clearFrames-1;
            short[] bg = new short[3];
            short bx = node.viewport[0];
            short by = node.viewport[1];
            short bw = node.viewport[2];
            short bh = node.viewport[3];

            int colorSaved = node.graphics.getColor();
            node.setClip((int)bx, (int)by, (int)bw, (int)bh);
            node.setColor(bg[0], bg[1], bg[2]);
            node.graphics.fillRect(bx, by, bw, bh);
            // getColor returns packed RGB; masking it to 24 bits and setting it back means later
            // drawing uses the colour from before the fill.
            node.graphics.setColor(colorSaved & 0xFFFFFF);
        }

        node.rectIndex = 0;
        // The clip in force here is saved so that each dirty rect is intersected with it afresh
        // rather than with the previous rect's intersection.
        short savedX = node.clipX;
        short savedY = node.clipY;
        short savedW = node.clipWidth;
        short savedH = node.clipHeight;

        while (true) {
            /* Pick the next dirty rect and intersect it into the clip. */

            if (node.rectIndex >= node.rectCount) {
                // When all rects are done, the list is left empty but not negative, so the next
                // paint draws only rects added in the meantime; rectIndex becomes -1 outside the
                // loop.
                node.rectIndex = -1;
                node.rectCount = 0;
                break;
            }
            int k = node.rectIndex;
            short rx = node.rectX[k];
            short ry = node.rectY[k];
            short rw = node.rectWidth[k];
            short rh = node.rectHeight[k];

            // With clip (0,0,240,320) and rect (100,300,50,50), the clip becomes x 100 and y 300,
            // with right edge min(150,240)=150 and bottom edge min(350,320)=320, so width 50 and
            // height 20.
            int rightEdge = rx + rw;
            int bottomEdge = ry + rh;
            int clipRight = (node.clipX + node.clipWidth);
            int clipBottom = (node.clipY + node.clipHeight);
            if (rx > node.clipX) node.clipX = rx;
            if (ry > node.clipY) node.clipY = ry;
            if (rightEdge < clipRight) clipRight = rightEdge;
            if (bottomEdge < clipBottom) clipBottom = bottomEdge;
            node.clipWidth = (short)(clipRight - node.clipX);
            node.clipHeight = (short)(clipBottom - node.clipY);
            // rectIndex moves past the rect before display.paint runs, so during the paint it
            // names the next rect, not the one being drawn.
            node.rectIndex = node.rectIndex+1;

            // A rect outside the clip leaves a zero or negative size; it is skipped once the saved
            // clip has been restored.
            if (!(node.clipWidth > 0 && node.clipHeight > 0)) {
                node.setClip(savedX, savedY, savedW, savedH);
                continue;
            }

            GameState.display.paint(node);

            node.setClip(savedX, savedY, savedW, savedH);
        }
        } // synchronized
        // If the midlet set dirty during this frame, active is raised again and one more repaint
        // is queued before dirty is cleared.
        GameState.active = false;
        if (GameState.midlet.dirty) {
            GameState.active = true;
            repaint();
            GameState.midlet.dirty = false;
        }
    }
}
