/*
 * Rebuilds a PNG file from the compact pieces stored in the object stream, regenerating the fixed
 * chunk headers, then decodes it into an image and records its size. readFrom lays out every chunk
 * except the palette and leaves a gap for it. loadImage then writes the palette chunk into that
 * gap before decoding.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class EncodedImage extends Asset
{
	public final void loadImage(byte[] file, byte[] palette)
	{
		// The palette array carries four bytes past its colour data, so the chunk length excludes
		// them; they land in the slot that closes the chunk.
		final int length = palette.length - 4;
		file[33] = 0;
		file[34] = 0;
		file[35] = (byte) (length >>> 8);
		file[36] = (byte) (length & 255);
		GameState.writeName("PLTE", file, 8 + 24 + 5);
		System.arraycopy(palette, 0, file, 41, palette.length);
		Image im = Image.createImage(file, 0, file.length);
		width = (short) im.getWidth();
		height = (short) im.getHeight();
		image = im;
	}

	public void readFrom(ObjectDecoder decoder)
	{
		int encodedSize = decoder.readInt();
		short paletteEntryCount = decoder.readShort();
		short alphaCount = decoder.readShort();
		boolean keep = decoder.readBoolean();
		
		int headerSize = 33;
		// Three bytes per palette entry plus twelve for the chunk's length, type and CRC; with no
		// entries no palette chunk space is reserved.
		int paletteSize = paletteEntryCount * 3;
		if (paletteEntryCount > 0)
		{
			paletteSize += 12;
			headerSize = 33 + paletteSize;
		}
		if (alphaCount > 0)
		{
			headerSize += alphaCount + 12;
			// encodedSize counts every byte this method reads for the image; after this
			// adjustment, the IDAT read of encodedSize - 21 bytes (21 being the 17 header bytes
			// plus the 4-byte IDAT length) makes the total read equal the original value.
			encodedSize -= 4 + alphaCount;
		}

		final int headerEnd = headerSize;
		byte[] data = new byte[headerEnd + (4 + encodedSize - 21 + 12 + 4)];

		// Rebuild the image file from the pieces stored in the stream
		final int imageDataStart;
		{
			int chunkOffset = GameState.writeName("\u0089PNG\r\n\u001a\n\0\0\0\rIHDR", data, 0);
			decoder.reader.read(data, chunkOffset, 17);
			imageDataStart = chunkOffset + 17 + paletteSize;
		}
		
		int imageDataEnd = imageDataStart;
		if (alphaCount > 0)
		{
			int chunkOffset = imageDataEnd;
			
			chunkOffset++;
				data[chunkOffset - 1] = 0;
			chunkOffset++;
				data[chunkOffset - 1] = 0;
			chunkOffset++;
				data[chunkOffset - 1] = (byte) (alphaCount >>> 8);
			chunkOffset++;
				data[chunkOffset - 1] = (byte) (alphaCount & 255);
			
			chunkOffset = GameState.writeName("tRNS", data, chunkOffset);
			decoder.reader.read(data, chunkOffset, alphaCount + 4);
			chunkOffset += alphaCount + 4;
			imageDataEnd = chunkOffset;
		}
		
		{
			int chunkOffset = imageDataEnd;

			decoder.reader.read(data, chunkOffset, 4);
			chunkOffset += 4;
			chunkOffset = GameState.writeName("IDAT", data, chunkOffset);

			decoder.reader.read(data, chunkOffset, encodedSize - 21);
			chunkOffset +=  encodedSize - 21;
			GameState.writeName("\0\0\0\0IEND\u00aeB`\u0082", data, chunkOffset);
		}

		loadImage(data, (byte[]) decoder.readValue((short) 4, false, false));

		if (!keep)
			data = null;
		super.data = data;
	}
}
