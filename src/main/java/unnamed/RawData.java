package unnamed;

/**
 * A block of bytes stored in the archive as is.
 */
public final class RawData
{
	public byte[] data;
}
