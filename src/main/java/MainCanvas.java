import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas {

    public short viewY;
    public boolean ready;
    public short viewWidth;
    public short viewHeight;
    public Channel model;
    public short viewX;
    public int state;

    /* Map raw key codes to virtual action codes. */
    public final int mapKeyToAction(int keyCode) {
        int action;

        if (keyCode == -9996) { action = 1; }
        else if (keyCode == -9997) { action = 2; }
        else if (keyCode == -9998) { action = 3; }
        else if (keyCode == -9999) { action = 4; }
        else if (keyCode == 99999) { action = 9; }
        else if (keyCode == 99999) { action = 10; }
        else if (keyCode == 42) { action = 16; }
        else if (keyCode == 35) { action = 15; }
        else if (keyCode == 9999) { action = 7; }
        else if (keyCode == 99998) { action = 13; }
        else if (keyCode == 99999) { action = 14; }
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
                action = digit + 17;
            } else {
                int qwerty;

                switch (keyCode) {
                    // Code 0 maps to no action before any platform lookup.
                    case 0: action = 0; break;
                    case 35: action = 15; break;
                    case 42: action = 16; break;
                    default:
                        if (keyCode >= 48 && keyCode <= 57) {
                            digit = keyCode - 48;
                            qwerty = digit + 17;
                        } else {
                            switch (keyCode) {
                                case 35: qwerty = 15; break;
                                case 42: qwerty = 16; break;
                                case 8: qwerty = 10; break;
                                default: qwerty = 0; break;
                            }
                        }

                        if (qwerty != 0) {
                            action = qwerty;
                        } else {
                            /* Last resort: ask the platform canvas for its game action. */
                            try {
                                int gameAction = ((Canvas)Program.bufferPool).getGameAction(keyCode);
                                switch (gameAction) {
                                    case Canvas.UP: action = 1; break;
                                    case Canvas.RIGHT: action = 4; break;
                                    case Canvas.LEFT: action = 3; break;
                                    case Canvas.DOWN: action = 2; break;
                                    case Canvas.FIRE: action = 7; break;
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

    public MainCanvas() {
        super();
        setFullScreenMode(true);

        model = Program.tmpNodeA;
    }

    public final void hideNotify() {
        // Marks the game hidden after pausing; showNotify resumes but leaves this flag as it is.
        Program.game.pause();
        Program.game.hidden = true;
    }

    public final void showNotify() {
        Program.game.resume();

        Program.game.dispatchEvent((short)7, (short)0, (short)0, (short)0);
    }

    public final void sizeChanged(int w, int h) {
    }

    public final void pointerDragged(int x, int y) {
        Program.game.dispatchEvent((short)10, (short)x, (short)y, (short)0);
    }

    public final void pointerPressed(int x, int y) {
        Program.game.dispatchEvent((short)9, (short)x, (short)y, (short)0);
    }

    public final void pointerReleased(int x, int y) {
        Program.game.dispatchEvent((short)11, (short)x, (short)y, (short)0);
    }

    public final void keyPressed(int keyCode) {
        Program.game.dispatchEvent((short)1, (short)(keyCode >>> 16), (short)(keyCode & 0xFFFF), (short)0);
    }

    public final void keyReleased(int keyCode) {
        Program.game.dispatchEvent((short)2, (short)(keyCode >>> 16), (short)(keyCode & 0xFFFF), (short)0);
    }

    public final void paint(Graphics g) {
        synchronized (Program.lock) {
            /* First-time viewport init. */
            if (!ready) {
                short[] vp = Program.tmpNodeA.getViewport();
                viewX = vp[0];
                viewY = vp[1];
                viewWidth = vp[2];
                viewHeight = vp[3];
                ready = true;
            }
            model.setViewport(viewX, viewY, viewWidth, viewHeight);

            model.slots[8] = g; /* Graphics on slot 8 */
            Channel node = Program.tmpNodeA;
            {
            // With no dirty list yet, the whole surface of size[0] by size[1] becomes the single
            // dirty rect.
            if (node.initState == 0) {
                node.setCount(3, 0);

                /* Store (x:0, y:0, w:size[0], h:size[1]) as the single dirty rect. */
                short rx = 0, ry = 0;
                short rw = (short)node.getSize()[0];
                short rh = (short)node.getSize()[1];
                node.setRect(rx, ry, rw, rh);
            }

            /* Merge dirty rects whose bounding box wastes no more than the allowed area. */
            short x0, y0, w0, h0, x1, y1, w1, h1;
            int i, j, jt;
            short mx, my, mw, mh;

            int[] sizesNum = (int[])node.slots[1];
            for (i = 0; i < node.getCount(3)-1; i++) {
                x0 = ((short[])node.slots[4])[i];
                y0 = ((short[])node.slots[5])[i];
                w0 = ((short[])node.slots[6])[i];
                h0 = ((short[])node.slots[3])[i];

                for (j = i+1; j < node.getCount(3); j++) {
                    x1 = ((short[])node.slots[4])[j];
                    y1 = ((short[])node.slots[5])[j];
                    w1 = ((short[])node.slots[6])[j];
                    h1 = ((short[])node.slots[3])[j];

                    {
                        mx = x0 < x1 ? x0 : x1;
                        my = y0 < y1 ? y0 : y1;
                        // Sums are narrowed to short before comparing, so right and bottom edges
                        // past 32767 wrap around.
                        mw = ((short)(x0+w0) > (short)(x1+w1)) ? (short)((short)(x0+w0) - mx)
                                                               : (short)((short)(x1+w1) - mx);
                        mh = ((short)(y0+h0) > (short)(y1+h1)) ? (short)((short)(y0+h0) - my)
                                                               : (short)((short)(y1+h1) - my);
                    }

                    int merged_area = mw * mh;

                    // Merges rect j into rect i when the bounding box adds at most count 2 units
                    // of area beyond the two rects' own areas; for 10x10 rects at x=0 and x=10 on
                    // the same row the box is 20x10=200, waste 0.
                    if (merged_area - (sizesNum[i] + sizesNum[j]) <= node.getCount(2)) {
                        ((short[])node.slots[4])[i] = mx;
                        ((short[])node.slots[5])[i] = my;
                        ((short[])node.slots[6])[i] = mw;
                        ((short[])node.slots[3])[i] = mh;
                        sizesNum[i] = merged_area;

                        // Closes the gap left by rect j by shifting every later rect down one
                        // slot, keeping slots 4, 5, 6, 3 and sizesNum aligned by index.
                        for (jt = j+1; jt < node.getCount(3); jt++) {
                            ((short[])node.slots[4])[jt-1] = ((short[])node.slots[4])[jt];
                            ((short[])node.slots[5])[jt-1] = ((short[])node.slots[5])[jt];
                            ((short[])node.slots[6])[jt-1] = ((short[])node.slots[6])[jt];
                            ((short[])node.slots[3])[jt-1] = ((short[])node.slots[3])[jt];
                            sizesNum[jt-1] = sizesNum[jt];
                        }
                        // Reloads rect i because it just grew, so later comparisons in this row
                        // use the merged bounds.
                        x0 = ((short[])node.slots[4])[i];
                        y0 = ((short[])node.slots[5])[i];
                        w0 = ((short[])node.slots[6])[i];
                        h0 = ((short[])node.slots[3])[i];
                        node.setCount(3, node.getCount(3)-1);

                        // Stays on the same j, since a new rect was shifted into that slot.
                        j--;
                    }
                }
            }
        } /* end merge block */

        /* Background fill: if count 0 is non-zero, decrement it and fill the viewport. */
        if (node.getCount(0) > 0) {
            node.setCount(0, node.getCount(0)-1);
            short[] bg = Program.makeTriple(0,0,0);
            short bx = Program.tmpNodeA.getViewport()[0];
            short by = Program.tmpNodeA.getViewport()[1];
            short bw = Program.tmpNodeA.getViewport()[2];
            short bh = Program.tmpNodeA.getViewport()[3];

            int colorSaved = ((Graphics)node.slots[8]).getColor();
            node.setClipRect((int)bx, (int)by, (int)bw, (int)bh);
            node.setColorRgb(bg[0], bg[1], bg[2]);
            node.drawRect((int)bx, (int)by, (int)bw, (int)bh);
            ((Graphics)node.slots[8]).setColor(colorSaved & 0xFFFFFF);
        }

        node.setCount(1,0);
        // The clip before the loop is saved so each dirty rect is intersected with it and restored
        // afterwards.
        short savedX = node.originX;
        short savedY = node.originY;
        short savedW = node.extentX;
        short savedH = node.extentY;

        while (true) {
            /* Pick the next dirty rect and intersect it into the clip. */

            if (node.getCount(1) >= node.getCount(3)) {
                node.setCount(1,-1);
                node.setCount(3,0);
                break;
            }
            int k = node.getCount(1);
            short rx = ((short[])node.slots[4])[k];
            short ry = ((short[])node.slots[5])[k];
            short rw = ((short[])node.slots[6])[k];
            short rh = ((short[])node.slots[3])[k];

            int rightEdge = rx + rw;
            int bottomEdge = ry + rh;
            int clipRight = (node.originX + node.extentX);
            int clipBottom = (node.originY + node.extentY);
            if (rx > node.originX) node.originX = rx;
            if (ry > node.originY) node.originY = ry;
            if (rightEdge < clipRight) clipRight = rightEdge;
            if (bottomEdge < clipBottom) clipBottom = bottomEdge;
            node.extentX = (short)(clipRight - node.originX);
            node.extentY = (short)(clipBottom - node.originY);
            node.setCount(1,node.getCount(1)+1);

            // An empty intersection skips processing but still restores the saved clip before the
            // next rect.
            if (!(node.extentX > 0 && node.extentY > 0)) {
                node.drawRect(savedX, savedY, savedW, savedH);
                continue;
            }

            Engine.getCurrentBuffer().process(node);

            node.drawRect(savedX, savedY, savedW, savedH);
        }
        } // synchronized
        // If the game flagged more work during this paint, another repaint is requested straight
        // away and the flag cleared.
        Program.active = false;
        if (Program.game.dirty) {
            Program.active = true;
            ((Channel)Program.rng.slots[3]).requestRepaint();
            Program.game.dirty = false;
        }
    }
}
