/*
 * Rebuilds a PNG file whose signature, chunk tags and IEND chunk are written here rather than
 * read. decode sizes the buffer and fills the IHDR, tRNS and IDAT sections in stream order,
 * leaving a gap after IHDR for the palette. buildImage writes the palette into that gap and then
 * creates the image.
 */
import javax.microedition.lcdui.Image;

public class ImageResource extends BaseSprite
{

	// Rebuilds the image file in memory from the stored chunks
	public void decode(ObjectReader reader)
	{
		int length = reader.stream.readInt();
		int restLength = length;

		short paletteEntries = reader.readPackedShort();
		short alphaLength = reader.readPackedShort();

		boolean keepData = reader.stream.readByte() != 0;

		int header = 33;
		int paletteLength = paletteEntries * 3;
		if (paletteEntries > 0)
		{
			paletteLength += 12;
			header = 33 + paletteLength;
		}
		if (alphaLength > 0)
		{
			header += alphaLength + 12;
			// The stored length counts the tRNS data plus its 4-byte CRC, and those bytes are read
			// apart from the tail.
			restLength = length - (alphaLength + 4);
		}

		// With no palette or alpha and a length of 1000, the buffer is 33 header + 4 IDAT length +
		// 4 tag + 979 data and CRC + 12 for IEND, giving 1032.
		byte[] data = new byte[header + (4 + restLength - 21 + 12 + 4)];

		int pos = readChunk(reader, 17, data, GameState.writeTag("\u0089PNG\r\n\u001a\n\0\0\0\rIHDR", data, 0)) + paletteLength;
		if (alphaLength > 0)
		{
			data[pos++] = 0;
			data[pos++] = 0;
			data[pos++] = (byte)(alphaLength >>> 8);
			data[pos++] = (byte)(alphaLength & 0xff);
			pos = readChunk(reader, alphaLength + 4, data, GameState.writeTag("tRNS", data, pos));
		}

		GameState.writeTag("\0\0\0\0IEND\u00aeB`\u0082", data, readChunk(reader, restLength - 21, data, GameState.writeTag("IDAT", data, readChunk(reader, 4, data, pos))));

		buildImage(data, (byte[])reader.readValue((byte)4, false, false));

		if (!keepData)
		{
			data = null;
		}
		rawData = data;
	}

	public static int readChunk(ObjectReader reader, int length, byte[] data, int offset)
	{
		reader.stream.readBytes(data, offset, length);
		return offset + length;
	}

	public final void buildImage(byte[] file, byte[] palette)
	{
		// Write the chunk length and tag, then copy the palette and its CRC behind them
		int length = palette.length - 4;
		file[33] = 0;
		file[34] = 0;
		file[35] = (byte)(length >>> 8);
		file[36] = (byte)length;

		GameState.writeTag("PLTE", file, 37);

		System.arraycopy(palette, 0, file, 41, palette.length);

		Image img = Image.createImage(file, 0, file.length);
		width = (short)img.getWidth();
		height = (short)img.getHeight();
		image = img;
	}


	public ImageResource() { }

}
