package unnamed;

public final class Turn extends AppScreen
{
    public int attack;
    public int defense;
    public int step;
    public int range;
    public int ability;
    public int damage;
    public boolean flipped;
    public int lifeCost;
    public int hitBonus;
    public int power;
    public int cost;
    public int rank;
    public ByteBuffer actor;
    public ByteBuffer target;

    /**
     * attack, defense, step, ability, cost and rank are used as indices into the panel or text
     * bundle. range and damage are passed through as label values.
     */
    public Turn(byte screen, int attack, int defense, int step, int range, int ability, int damage, boolean flip, int lifeCost, int hitBonus, int power)
    {
        super(screen);
        this.attack = attack;
        this.defense = defense;
        this.step = step;
        this.range = range;
        this.ability = ability;
        this.damage = damage;
        flipped = flip;
        this.lifeCost = lifeCost;
        this.hitBonus = hitBonus;
        this.power = power;
        cost = 15;
        rank = 14;
        actor = new ByteBuffer();
        target = new ByteBuffer();
        canExit = true;
    }

    public final void onShow()
    {
        byte g1 = 12;
        boolean persist = true;
        ObjectDecoder bundle = ((GameApp)GameState.stage).loadResource(g1, persist);
        setLabel(0, (ByteBuffer)bundle.getValue(step), range);
        setLabel(1, (ByteBuffer)bundle.getValue(ability), damage);
    }

    public final void buildLayout()
    {
        super.buildLayout();

        ((ListHost)content).setSelected(power, false);

        // A non-empty actor name is shown as a normalized copy. Otherwise the panel text at index
        // attack is copied. The target below works the same way with defense.
        Slot spA = (Slot)panel.getValue(5);
        int aLen = GameState.textLength(actor.data);
        if (aLen > 0)
        {
            ByteBuffer b = new ByteBuffer();
            b.copyFrom(actor);
            GameState.normalize(b);
            spA.setText(b);
        }
        else
        {
            ByteBuffer name = (ByteBuffer)panel.getValue(attack);
            spA.setText(new ByteBuffer(name));
        }

        Slot spT = (Slot)panel.getValue(6);
        Slot sp = spT;
        int tLen = GameState.textLength(target.data);
        if (tLen > 0)
        {
            ByteBuffer b2 = new ByteBuffer();
            b2.copyFrom(target);
            GameState.normalize(b2);
            spT.setText(b2);
        }
        else
        {
            ByteBuffer name2 = (ByteBuffer)panel.getValue(defense);
            spT.setText(new ByteBuffer(name2));
        }

        ToggleSwitch t1 = (ToggleSwitch)panel.getValue(7);
        // Only the low byte of lifeCost and hitBonus is kept.
        t1.low = (byte)lifeCost;

        ToggleSwitch t2 = (ToggleSwitch)panel.getValue(8);
        t2.low = (byte)hitBonus;

        if (flipped)
        {
            Slot sp2 = (Slot)panel.getValue(9);
            ByteBuffer costBuf = (ByteBuffer)panel.getValue(cost);
            sp2.setText(new ByteBuffer(costBuf));

            sp = (Slot)panel.getValue(10);
            ByteBuffer rankBuf = (ByteBuffer)panel.getValue(rank);
            sp.setText(new ByteBuffer(rankBuf));

            // ensureLinkBar runs before the dialog is used for anchoring.
            ensureLinkBar();
            enabled = true;

            int mw = GameState.itemCount((ListHost)content);
            int clip0 = 0;
            int clip1 = 150;
            int totalW = GameState.fitWidth((ListHost)content, mw, clip1, clip0);

            linkBar.anchor(((ListHost)content).highlight, null, totalW, -1, false);
        }
        else
        {
            Container helperSlot = (Container)panel.getValue(13);
            short[] nb = GameState.cloneBounds(helperSlot.getBounds());
            nb[3] += 15;
            helperSlot.setBounds(nb);
        }

        // sp is slot 10 when flipped, otherwise slot 6. Example: 3 lines give a height of 45.
        sp.setSize(sp.width, (short)(sp.lineCount * 15));

        MenuBase m1 = (MenuBase)panel.getValue(4);
        m1.updateLayout();

        // The list content is shown only in the flipped layout.
        content.setVisible(flipped);
    }
}
