/**
 * Base for entities updated each frame with a time and a delta. restore reads the owner, the
 * property and the visibility from a reader in that order, and any change of visibility resets
 * stage to 0.
 */
public abstract class AnimatedEntity extends SpriteBase
{
    /**
     * 0 means shown, 1 means hidden.
     */
    public byte hidden;
    public int property;
    public byte stage;
    public byte phase;
    public int[] values = new int[12];
    public SpriteBase owner;

    public AnimatedEntity()
    {
        super(31);
    }

    public abstract void update(int time, int dt);

    public final void setVisible(boolean visible)
    {
        boolean currentlyVisible = this.hidden == 0;
        if(visible != currentlyVisible)
        {
            this.hidden = (byte)(visible ? 0 : 1);
            this.stage = 0;
        }
    }

    public void restore(SpriteBase reader)
    {
        this.owner = (SpriteBase)reader.readObject((byte) 0, true, false);
        this.property = reader.readInt();
        setVisible(reader.readBoolean());
    }
}
