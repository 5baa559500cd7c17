package unnamed;

/**
 * The board's random source: a linear congruential step on value, the seed.
 */
public final class Seed
{
    public int value;

    // 0 to n - 1
    public final int next(int n)
    {
        value = value * 214013 + 2531011;
        return ((value >> 16) & 32767) % n;
    }
}
