public final class AnimatedPanel extends HelpScreen
{

    public ScoreTable tweenTable;
    public Animator[] tweens = new Animator[4];
    public BaseSprite leftSprite;
    public short[] fromRect = new short[4];
    public BaseSprite rightSprite;
    public BaseSprite badgeSprite;
    public HelpScreen[] children = new HelpScreen[4];
    public short[][] tweenPaths = new short[4][];
    public int phase;
    public short[] toRect = new short[4];
    public int timer;

    /**
     * Takes its parts from screen 6: values 0 to 2 are sprites, 3 the tween table, 4 to 7 tween paths,
     * 8 to 11 tweens and 12 to 15 child panels. Variants other than -1, 1 and 2 leave x, y and width
     * at 0. Height is always 31.
     */
    public AnimatedPanel(int variant)
    {
        this.phase = 0;
        ObjectReader page = ((GameApp) GameState.display).loadAsset((byte) 6, true);
        this.rightSprite = (BaseSprite) page.getValue(2);
        this.leftSprite = (BaseSprite) page.getValue(1);
        this.badgeSprite = (BaseSprite) page.getValue(0);
        this.tweenTable = (ScoreTable) page.getValue(3);
        // The tween table starts at step 0 with needsCompact set; release and the end of the timeline
        // restore the same state.
        this.tweenTable.rewind();
        this.tweenTable.step = 0;
        this.tweenTable.needsCompact = true;
        for (int i = 0; i < 4; i++)
        {
            this.children[i] = (HelpScreen) page.getValue(12 + i);
            this.tweenPaths[i] = (short[]) page.getValue(4 + i);
            this.tweens[i] = (Animator) page.getValue(8 + i);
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
     * Registers the tween table and this panel for ticks. The four children stay hidden until reset
     * shows them.
     */
    public final void refreshLayout()
    {
        GameState.display.listeners.add(this.tweenTable);
        GameState.display.listeners.add(this);
        for (int i = 0; i < 4; i++)
        {
            this.children[i].setVisible(false);
        }
    }

    public final void setParent(FrameReader parent)
    {
        // The children follow the panel into the same parent, so they draw alongside it.
        super.setParent(parent);
        for (int i = 0; i < 4; i++)
        {
            this.children[i].setParent(parent);
        }
    }

    public final void release()
    {
        // Detaches first, so the panel and its children leave while still linked. The shared
        // board's sprites are cleared at the end.
        this.setParent(null);
        this.tweenTable.step = 0;
        this.tweenTable.needsCompact = true;
        GameState.display.listeners.remove(this.tweenTable);
        this.tweenTable = null;
        for (int i = 0; i < 4; i++)
        {
            this.children[i] = null;
            this.tweenPaths[i] = null;
            this.tweens[i] = null;
        }
        GameState.display.listeners.remove(this);
        ((GameApp) GameState.display).sparkles.clear();
        this.rightSprite = null;
        this.leftSprite = null;
        this.badgeSprite = null;
    }

    public final void layoutRects(Widget from, Widget to, int fromWidth, int toWidth, boolean centered)
    {
        short[] fromPos = GameState.makeShortPair(from.getScreenX(), from.getScreenY());
        this.fromRect[0] = fromPos[0];
        this.fromRect[1] = fromPos[1];
        this.fromRect[2] = (short) from.width;
        this.fromRect[3] = (short) from.height;
        if (to != null)
        {
            short[] toPos = GameState.makeShortPair(to.getScreenX(), to.getScreenY());
            this.toRect[0] = toPos[0];
            this.toRect[1] = toPos[1];
            this.toRect[2] = (short) to.width;
            this.toRect[3] = (short) to.height;
        }
        else
        {
            this.toRect[3] = 0;
            this.toRect[2] = 0;
        }

        short[] bounds = GameState.copyQuad(this.getBounds());
        // Centres the panel on fromRect vertically: y 100, height 20 and panel height 31 give 100 +
        // (-10 >> 1) = 95.
        bounds[1] = (short) (this.fromRect[1] + (this.fromRect[3] + 1 - bounds[3] >> 1));
        this.setBoundsArray(bounds);

        // A negative width keeps the measured one. With centered the narrower width stays centred;
        // 60 to 40 moves x right by 10.
        if (fromWidth >= 0)
        {
            if (centered)
            {
                this.fromRect[0] = (short) (this.fromRect[0] + (this.fromRect[2] - fromWidth >> 1));
            }
            this.fromRect[2] = (short) fromWidth;
        }
        if (toWidth >= 0)
        {
            this.toRect[2] = (short) toWidth;
        }

        BoardState sparkles = ((GameApp) GameState.display).sparkles;
        sparkles.clear();
        // Markers sit 4 left of fromRect and 3 past its right edge, at its vertical centre. tick uses
        // the same offsets.
        int lx = this.fromRect[0] - 4;
        int rx = this.fromRect[0] + this.fromRect[2] + 3;
        int cy = this.fromRect[1] + (this.fromRect[3] >> 1);
        sparkles.addSprite(1, lx, cy, 800);

        // When toRect is not empty, the second marker follows toRect's right edge
        // instead. draw makes the same test.
        if (!GameState.isEmptyRect(this.toRect))
        {
            sparkles.addSprite(1, this.toRect[0] + this.toRect[2] + 3, cy, 800);
            return;
        }
        sparkles.addSprite(1, rx, cy, 800);
    }

    public final void reset()
    {
        for (int i = 0; i < 4; i++)
        {
            HelpScreen child = this.children[i];
            short[] rect = GameState.copyQuad(child.getBounds());
            // Children 0 and 1 go to x 6, and 2 and 3 to x 230, all 13 below the panel top.
            rect[0] = (short) (i < 2 ? 6 : 230);
            rect[1] = (short) (this.getBounds()[1] + 13);
            child.setBoundsArray(rect);
        }

        int[] p = new int[2];
        p[1] = 0;
        // The tween distance brings children 0 and 1 onto the left marker, less half the badge
        // width. Children 2 and 3 target the right marker.
        p[0] = this.fromRect[0] - 4 - (this.badgeSprite.width >> 1) - this.children[0].getScreenX();
        GameState.setEntry(1, (short) 300, p, this.tweenPaths[0]);
        GameState.setEntry(2, (short) 500, p, this.tweenPaths[1]);
        p[0] = this.fromRect[0] + this.fromRect[2] + 3 - (this.badgeSprite.width >> 1) - this.children[2].getScreenX();
        GameState.setEntry(1, (short) 300, p, this.tweenPaths[2]);
        GameState.setEntry(2, (short) 500, p, this.tweenPaths[3]);

        for (int j = 0; j < 4; j++)
        {
            Animator tween = this.tweens[j];
            // Each tween is set absolute, then relative, so it reads its base anew; tick(0, 0) samples its start.
            tween.setAbsolute(true);
            tween.setAbsolute(false);
            tween.tick(0, 0);
        }

        this.children[0].setVisible(true);
        this.children[2].setVisible(true);
        this.timer = 0;
        this.tweenTable.needsCompact = false;
        // Starts the timeline in tick. The tween table stays inactive until that timeline ends.
        this.phase = 1;
    }

    public final void tick(int now, int dt)
    {
        if (this.phase == 0)
        {
            return;
        }

        // timer counts from reset. At 200 children 1 and 3 show; at 300 the markers become
        // animated and a sound plays; at 500 children 1 and 3 hide; at 1100 the tween table is active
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
                int leftX = this.fromRect[0] - 4;
                int rightX = this.fromRect[0] + this.fromRect[2] + 3;
                int centerY = this.fromRect[1] + (this.fromRect[3] >> 1);

                BoardState sparkles = ((GameApp) GameState.display).sparkles;
                sparkles.clear();
                sparkles.addAnimatedSprite(3, leftX, centerY, 2, 20, 0, 72, 1);
                sparkles.addAnimatedSprite(3, rightX, centerY, 2, 20, 0, 72, 1);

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
                this.tweenTable.step = 0;
                this.tweenTable.needsCompact = true;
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

        short barW = this.leftSprite.width;
        short barH = this.leftSprite.height;
        short gap = (short) (barW >> 1);
        short badgeW = this.badgeSprite.width;
        short badgeH = this.badgeSprite.height;
        short badgeHW = (short) (badgeW >> 1);

        short[] bounds = this.getBounds();
        short bx = bounds[0];
        short by = bounds[1];
        short bh = bounds[3];
        short bRight = (short) (bounds[0] + bounds[2] - 1);
        short ax = this.fromRect[0];
        short aRight = (short) (ax + this.fromRect[2]);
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
        // A zero-height fromRect drops both badges and the left line, and the right line starts gap
        // further in.
        boolean hasBadges = this.fromRect[3] > 0;

        if (hasBadges)
        {
            gx.drawSprite(this.badgeSprite, leftBadgeX, badgeY, (short) 0, (short) 0, badgeW, badgeH);
            gx.drawLine((short) (bx + barW), lineY, (short) (ax - 4 - 1), lineY, lineColor);
        }
        gx.drawSprite(this.leftSprite, bx, barY, (short) 0, (short) 0, barW, barH);

        short toX = this.toRect[0];
        short dx;
        short rightBadgeX;
        if (GameState.isEmptyRect(this.toRect))
        {
            if (hasBadges)
            {
                dx = (short) (aRight + 3);
            }
            else
            {
                dx = barLeftEnd;
            }
            rightBadgeX = (short) (dx - badgeHW);
        }
        else
        {
            dx = (short) ((short) (toX + this.toRect[2]) + 3);
            rightBadgeX = (short) (dx - badgeHW);
        }

        if (hasBadges)
        {
            gx.drawSprite(this.badgeSprite, rightBadgeX, badgeY, (short) 0, (short) 0, badgeW, badgeH);
        }

        short lineOffset;
        if (hasBadges)
        {
            lineOffset = 0;
        }
        else
        {
            lineOffset = gap;
        }
        gx.drawLine((short) (dx + lineOffset + 1), lineY, (short) (barRightStart - gap), lineY, lineColor);
        gx.drawSprite(this.rightSprite, (short) (bRight - barW), barY, (short) 0, (short) 0, barW, barH);
    }

}
