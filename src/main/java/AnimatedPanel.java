public final class AnimatedPanel extends HelpScreen
{

    public ScoreTable overlay;
    public Animator[] bars = new Animator[4];
    public BaseSprite midSprite;
    public short[] rectA = new short[4];
    public BaseSprite topSprite;
    public BaseSprite bottomSprite;
    public HelpScreen[] children = new HelpScreen[4];
    public short[][] rects = new short[4][];
    public int phase;
    public short[] rectB = new short[4];
    public int timer;

    /**
     * Takes its parts from screen 6: values 0 to 2 are sprites, 3 the overlay, 4 to 7 tween rects,
     * 8 to 11 bars and 12 to 15 child panels. Variants other than -1, 1 and 2 leave x, y and width
     * at 0. Height is always 31.
     */
    public AnimatedPanel(int variant)
    {
        this.phase = 0;
        ObjectReader page = ((GameApp) GameState.display).loadAsset((byte) 6, true);
        this.topSprite = (BaseSprite) page.getValue(2);
        this.midSprite = (BaseSprite) page.getValue(1);
        this.bottomSprite = (BaseSprite) page.getValue(0);
        this.overlay = (ScoreTable) page.getValue(3);
        // The overlay starts at step 0 with needsCompact set; release and the end of the timeline
        // restore the same state.
        this.overlay.rewind();
        ScoreTable st = this.overlay;
        st.step = 0;
        st.needsCompact = true;
        for (int i = 0; i < 4; i++)
        {
            this.children[i] = (HelpScreen) page.getValue(12 + i);
            this.rects[i] = (short[]) page.getValue(4 + i);
            this.bars[i] = (Animator) page.getValue(8 + i);
        }
        short[] bounds = new short[4];
        switch (variant)
        {
            case -1:
                bounds[0] = -7;
                bounds[2] = 255;
                break;
            case 1:
            case 2:
                bounds[0] = -3;
                bounds[1] = 46;
                bounds[2] = 247;
                break;
        }
        bounds[3] = 31;
        this.setBoundsArray(bounds);
        this.refreshLayout();
    }

    /**
     * Registers the overlay and this panel for ticks. The four children stay hidden until reset
     * shows them.
     */
    public final void refreshLayout()
    {
        GameState.display.listeners.add(this.overlay);
        GameState.display.listeners.add(this);
        for (int i = 0; i < 4; i++)
        {
            this.children[i].setVisible(false);
        }
    }

    public final void setParent(FrameReader le)
    {
        // The children follow the panel into the same parent, so they draw alongside it.
        super.setParent(le);
        for (int i = 0; i < 4; i++)
        {
            this.children[i].setParent(le);
        }
    }

    public final void release()
    {
        // Detaches first, so the panel and its children leave while still linked. The shared
        // board's sprites are cleared at the end.
        this.setParent((FrameReader) null);
        ScoreTable ov = this.overlay;
        ov.step = 0;
        ov.needsCompact = true;
        GameState.display.listeners.remove(this.overlay);
        this.overlay = null;
        for (int i = 0; i < 4; i++)
        {
            this.children[i] = null;
            this.rects[i] = null;
            this.bars[i] = null;
        }
        GameState.display.listeners.remove(this);
        ((GameApp) GameState.display).board.clear();
        this.topSprite = null;
        this.midSprite = null;
        this.bottomSprite = null;
    }

    public final void layoutRects(Widget from, Widget to, int r2w, int r3w, boolean isPair)
    {
        short[] rfrom = this.rectA;
        short[] tmp1 = GameState.makeShortPair(from.getScreenX(), from.getScreenY());
        rfrom[0] = tmp1[0];
        rfrom[1] = tmp1[1];
        this.rectA[2] = (short) from.width;
        this.rectA[3] = (short) from.height;
        if (to != null)
        {
            short[] rto = this.rectB;
            short[] tmp2 = GameState.makeShortPair(to.getScreenX(), to.getScreenY());
            rto[0] = tmp2[0];
            rto[1] = tmp2[1];
            this.rectB[2] = (short) to.width;
            this.rectB[3] = (short) to.height;
        }
        else
        {
            this.rectB[3] = 0;
            this.rectB[2] = 0;
        }

        short[] bounds = GameState.copyQuad(this.getBounds());
        // Centres the panel on rectA vertically: y 100, height 20 and panel height 31 give 100 +
        // (-10 >> 1) = 95.
        bounds[1] = (short) (this.rectA[1] + (this.rectA[3] + 1 - bounds[3] >> 1));
        this.setBoundsArray(bounds);

        // A negative width keeps the measured one. With isPair the narrower width stays centred;
        // 60 to 40 moves x right by 10.
        if (r2w >= 0)
        {
            if (isPair)
            {
                this.rectA[0] = (short) (this.rectA[0] + (this.rectA[2] - r2w >> 1));
            }
            this.rectA[2] = (short) r2w;
        }
        if (r3w >= 0)
        {
            this.rectB[2] = (short) r3w;
        }

        BoardState bs = ((GameApp) GameState.display).board;
        bs.clear();
        // Markers sit 4 left of rectA and 3 past its right edge, at its vertical centre. tick uses
        // the same offsets.
        int lx = this.rectA[0] - 4;
        int rx = this.rectA[0] + this.rectA[2] + 3;
        int cy = this.rectA[1] + (this.rectA[3] >> 1);
        bs.addSprite(1, lx, cy, 800);

        // When rectB is not empty, the second marker follows rectB's right edge
        // instead. draw makes the same test.
        if (!GameState.isEmptyRect(this.rectB))
        {
            bs.addSprite(1, this.rectB[0] + this.rectB[2] + 3, cy, 800);
            return;
        }
        bs.addSprite(1, rx, cy, 800);
    }

    public final void reset()
    {
        for (int i = 0; i < 4; i++)
        {
            HelpScreen lo = this.children[i];
            short[] rect = GameState.copyQuad(lo.getBounds());
            // Children 0 and 1 go to x 6, and 2 and 3 to x 230, all 13 below the panel top.
            rect[0] = (short) (i < 2 ? 6 : 230);
            rect[1] = (short) (this.getBounds()[1] + 13);
            lo.setBoundsArray(rect);
        }

        int[] p = new int[2];
        p[1] = 0;
        // The tween distance brings children 0 and 1 onto the left marker, less half the badge
        // width. Children 2 and 3 target the right marker.
        p[0] = this.rectA[0] - 4 - (this.bottomSprite.width >> 1) - this.children[0].getScreenX();
        GameState.putPixels(1, (short) 300, p, this.rects[0]);
        GameState.putPixels(2, (short) 500, p, this.rects[1]);
        p[0] = this.rectA[0] + this.rectA[2] + 3 - (this.bottomSprite.width >> 1) - this.children[2].getScreenX();
        GameState.putPixels(1, (short) 300, p, this.rects[2]);
        GameState.putPixels(2, (short) 500, p, this.rects[3]);

        for (int j = 0; j < 4; j++)
        {
            Animator lb = this.bars[j];
            // Turning each bar on, then off, then seeking to 0 leaves it stopped at its start.
            lb.setRunning(true);
            lb.setRunning(false);
            lb.tick(0, 0);
        }

        this.children[0].setVisible(true);
        this.children[2].setVisible(true);
        this.timer = 0;
        this.overlay.needsCompact = false;
        // Starts the timeline in tick. The overlay stays inactive until that timeline ends.
        this.phase = 1;
    }

    public final void tick(int now, int dt)
    {
        if (this.phase == 0)
        {
            return;
        }

        // timer counts from reset. At 200 children 1 and 3 show; at 300 the markers become
        // animated and a sound plays; at 500 children 1 and 3 hide; at 1100 the overlay is active
        // again. At most one step runs per tick, even when dt jumps past several.
        this.timer += dt;
        switch (this.phase)
        {
            case 1:
                if (this.timer < 200)
                {
                    return;
                }
                this.children[1].setVisible(true);
                this.children[3].setVisible(true);
                this.phase = 2;
                break;
            case 2:
                if (this.timer < 300)
                {
                    return;
                }
                int cx = this.rectA[0] - 4;
                int rightX = this.rectA[0] + this.rectA[2] + 3;
                int centerY = this.rectA[1] + (this.rectA[3] >> 1);

                BoardState bs = ((GameApp) GameState.display).board;
                bs.clear();
                bs.addAnimatedSprite(3, cx, centerY, 2, 20, 0, 72, 1);
                bs.addAnimatedSprite(3, rightX, centerY, 2, 20, 0, 72, 1);

                this.children[0].setVisible(false);
                this.children[2].setVisible(false);
                this.phase = 3;
                ((GameApp) GameState.display).playSound(2, true);
                break;
            case 3:
                if (this.timer < 500)
                {
                    return;
                }
                this.children[1].setVisible(false);
                this.children[3].setVisible(false);
                this.phase = 4;
                break;
            case 4:
                if (this.timer < 1100)
                {
                    return;
                }
                ScoreTable ov = this.overlay;
                ov.step = 0;
                ov.needsCompact = true;
                this.phase = 0;
                break;
            default:
                break;
        }
    }

    public final void draw(PaintContext gx)
    {
        if (!this.visible)
        {
            return;
        }

        short tx = this.getScreenX();
        short ty = this.getScreenY();
        if (!GameState.rectanglesIntersect(gx.clipX, gx.clipY, gx.clipWidth, gx.clipHeight, tx, ty, this.width, this.height))
        {
            return;
        }

        short barW = this.midSprite.width;
        short barH = this.midSprite.height;
        short gap = (short) (barW >> 1);
        short badgeW = this.bottomSprite.width;
        short badgeH = this.bottomSprite.height;
        short badgeHW = (short) (badgeW >> 1);

        short[] bounds = this.getBounds();
        short bx = bounds[0];
        short by = bounds[1];
        short bh = bounds[3];
        short bRight = (short) (bounds[0] + bounds[2] - 1);
        short ax = this.rectA[0];
        short aRight = (short) (ax + this.rectA[2]);
        // Middle row of the bounds: height 31 gives by + 15.
        short lineY = (short) (by + (bh - 1 >> 1));

        // line colour as red, green, blue
        short[] lineColor = new short[3];
        lineColor[0] = 123;
        lineColor[1] = 150;
        lineColor[2] = 173;

        short barLeftEnd = (short) (bx + gap);
        short barRightStart = (short) (bRight - gap);
        short barY = (short) (by + (bh - barH >> 1));
        short badgeY = (short) (by + (bh - badgeH >> 1));
        short leftBadgeX = (short) (ax - badgeHW - 4);
        // A zero-height rectA drops both badges and the left line, and the right line starts gap
        // further in.
        boolean hasNumbers = this.rectA[3] > 0;

        if (hasNumbers)
        {
            gx.drawSprite(this.bottomSprite, leftBadgeX, badgeY, (short) 0, (short) 0, badgeW, badgeH);
            gx.drawLine((short) (bx + barW), lineY, (short) (ax - 4 - 1), lineY, lineColor);
        }
        gx.drawSprite(this.midSprite, bx, barY, (short) 0, (short) 0, barW, barH);

        short cx = this.rectB[0];
        short dx;
        short bx2;
        if (GameState.isEmptyRect(this.rectB))
        {
            if (hasNumbers)
            {
                dx = (short) (aRight + 3);
            }
            else
            {
                dx = barLeftEnd;
            }
            bx2 = (short) (dx - badgeHW);
        }
        else
        {
            dx = (short) ((short) (cx + this.rectB[2]) + 3);
            bx2 = (short) (dx - badgeHW);
        }

        if (hasNumbers)
        {
            gx.drawSprite(this.bottomSprite, bx2, badgeY, (short) 0, (short) 0, badgeW, badgeH);
        }

        short lineOffset;
        if (hasNumbers)
        {
            lineOffset = 0;
        }
        else
        {
            lineOffset = gap;
        }
        gx.drawLine((short) (dx + lineOffset + 1), lineY, (short) (barRightStart - gap), lineY, lineColor);
        gx.drawSprite(this.topSprite, (short) (bRight - barW), barY, (short) 0, (short) 0, barW, barH);
    }

}
