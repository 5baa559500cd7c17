/**
 * Abstract class whose one method maps a Level, a byte and three flags to an int.
 */
public abstract class Resolver
{
    public abstract int resolve(Level level, byte ch, boolean first, boolean last, boolean trimLast);
}
