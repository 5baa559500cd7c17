/**
 * A sound clip's data: its MIME type and its bytes.
 */
public final class StringHolder
{
    public String mimeType;
    public byte[] data;
}
