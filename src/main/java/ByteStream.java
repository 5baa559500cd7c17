import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the archive as one stream over its numbered segment files, each named by the path with
 * the segment index appended ("/game.0", "/game.1", ...). ObjectTemplate describes the format.
 */
public final class ByteStream
{
    public InputStream input;
    public String path;
    public int pos;
    public int totalLength;
    public int segmentSize;
    public int segmentIndex;
    public int segmentLength;
    public byte[] scratch = new byte[4];

    public ByteStream(ByteString name)
    {
        this.path = "/" + GameState.bytesToString(name, 0, GameState.lengthOf(name.bytes)) + ".";
        this.openSegment(0);
        if (this.input != null)
        {
            // Segment 0 starts with the segment length and the total length
            this.totalLength = 4096;
            this.segmentSize = this.totalLength;
            int segLen = this.readInt();
            int total = this.readInt();
            // A zero or oversized segment length means the archive is a single segment
            if (segLen == 0 || total < segLen)
            {
                segLen = total;
            }
            this.segmentSize = segLen;
            this.totalLength = total;
            this.segmentLength = segLen;
            // pos is past zero here, so this reopens segment 0 at its start
            this.seek(0);
        }
    }

    /**
     * Moves to an offset from the start of segment 0. A forward move in the same segment skips
     * the difference; otherwise the segment is reopened from its start.
     */
    public final void seek(int offset)
    {
        int segment;
        if (offset >= this.totalLength)
        {
            segment = (this.totalLength - 1) / this.segmentLength;
            offset = this.totalLength - segment * this.segmentLength;
        }
        else
        {
            segment = offset / this.segmentLength;
            offset %= this.segmentLength;
        }
        if (segment == this.segmentIndex && offset >= this.pos)
        {
            offset -= this.pos;
        }
        else
        {
            this.segmentIndex = segment;
            this.closeSegment();
            this.openSegment(segment);
        }
        int skipped = 0;
        int step = -1;
        try
        {
            // Stops when skip returns 0 so a stalled stream cannot loop forever
            while (skipped < offset && step != 0)
            {
                step = (int)this.input.skip((long)(offset - skipped));
                skipped += step;
            }
        }
        catch (IOException e)
        {
        }
        this.pos += skipped;
    }

    // Reads len bytes across segment ends, opening the next segment when one is used up
    public final void readBytes(byte[] dst, int off, int len)
    {
        while (len > 0)
        {
            int available = this.segmentSize - this.pos;
            if (available <= 0)
            {
                this.closeSegment();
                this.openSegment(++this.segmentIndex);
                available = this.segmentSize;
            }
            int chunk = len < available ? len : available;
            try
            {
                int done = 0;
                int count = 0;
                // read may return fewer bytes than asked; a negative return ends the attempt
                while (done < chunk && count >= 0)
                {
                    count = this.input.read(dst, off + done, chunk - done);
                    done += count;
                }
            }
            catch (IOException e)
            {
            }
            this.pos += chunk;
            off += chunk;
            len -= chunk;
        }
    }

    public final byte readByte()
    {
        this.readBytes(this.scratch, 0, 1);
        return this.scratch[0];
    }

    // A fixed 4-byte int, big-endian: the first byte is the most significant
    public final int readInt()
    {
        byte[] buf = this.scratch;
        this.readBytes(buf, 0, 4);
        return (buf[0] & 255) << 24 | (buf[1] & 255) << 16 | (buf[2] & 255) << 8 | buf[3] & 255;
    }

    private void closeSegment()
    {
        try
        {
            this.input.close();
        }
        catch (Throwable e)
        {
        }
        this.input = null;
    }

    // Only the last segment is shorter; a missing segment leaves input null
    private void openSegment(int index)
    {
        if (this.segmentLength > 0)
        {
            int fullSegments = this.totalLength / this.segmentLength;
            this.segmentSize = index < fullSegments ? this.segmentLength : this.totalLength - fullSegments * this.segmentLength;
        }
        this.pos = 0;
        this.input = this.getClass().getResourceAsStream(this.path + index);
    }
}
