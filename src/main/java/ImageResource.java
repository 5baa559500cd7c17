import javax.microedition.lcdui.Image;

public class ImageResource extends BaseSprite
{

	// Rebuilds the image file in memory from the stored chunks
	public void decode(ObjectReader is)
	{
		int length = is.stream.readVarInt();
		int len2 = length;

		short cwidth = is.readPackedShort();
		short awidth = is.readPackedShort();

		boolean keepData = is.stream.readByte() != 0;

		int header = 33;
		int cplen = cwidth * 3;
		if (cwidth > 0)
		{
			cplen += 12;
			header = 33 + cplen;
		}
		if (awidth > 0)
		{
			header += awidth + 12;
			len2 = length - (awidth + 4);
		}

		byte[] data = new byte[header + (4 + len2 - 21 + 12 + 4)];

		int pos = readChunk(is, 17, data, GameState.writeTag("\u0089PNG\r\n\u001a\n\0\0\0\rIHDR", data, 0)) + cplen;
		if (awidth > 0)
		{
			data[pos++] = 0;
			data[pos++] = 0;
			data[pos++] = (byte)(awidth >>> 8);
			data[pos++] = (byte)(awidth & 0xff);
			pos = readChunk(is, awidth + 4, data, GameState.writeTag("tRNS", data, pos));
		}

		GameState.writeTag("\0\0\0\0IEND\u00aeB`\u0082", data, readChunk(is, len2 - 21, data, GameState.writeTag("IDAT", data, readChunk(is, 4, data, pos))));

		buildImage(data, (byte[])is.readValue((byte)4, false, false));

		if (!keepData)
		{
			data = null;
		}
		rawData = data;
	}

	public static int readChunk(ObjectReader is, int chunkLen, byte[] dst, int offset)
	{
		is.stream.readBytes(dst, offset, chunkLen);
		return offset + chunkLen;
	}

	public final void buildImage(byte[] metadata, byte[] pixelData)
	{
		// Write the chunk length and tag, then copy the pixel data behind them
		int header = pixelData.length - 4;
		metadata[33] = 0;
		metadata[34] = 0;
		metadata[35] = (byte)(header >>> 8);
		metadata[36] = (byte)header;

		GameState.writeTag("PLTE", metadata, 37);

		System.arraycopy(pixelData, 0, metadata, 41, pixelData.length);

		Image img = Image.createImage(metadata, 0, metadata.length);
		width = (short)img.getWidth();
		height = (short)img.getHeight();
		image = img;
	}


	public ImageResource() { }

}
