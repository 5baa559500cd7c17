import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public final class ResourceStrings {
	public static final String[] strings = new String[43];
    private static int byteOrderMark;
    private String fileName;

    public final boolean loadStrings(String fileName) {

		boolean success = false;
		DataInputStream resourceInput = null;

		try {
			Vector loaded = new Vector();
			
			byteOrderMark = detectByteOrderMark(DemoWrapper.basePath+fileName+".txt");
			
			resourceInput = new DataInputStream(
																					getClass().getResourceAsStream(DemoWrapper.basePath+fileName+".txt")
																					);
			if (byteOrderMark == 2)
				resourceInput.skipBytes(2);

			// Read lines until the end of the stream
			boolean loop = true;
			while (loop) {
				try {
					loaded.addElement(readLine(resourceInput, '\n'));
				} catch (Exception e) {
					loop = false;
				}
			}

			for (int i = 0; i < strings.length; i++)
				strings[i] = loaded.elementAt(i).toString();

			success = true;

		} catch (Exception e) {
		} finally {
			try {
				this.fileName = fileName;
				if (resourceInput != null)
					resourceInput.close();
			} catch (IOException e) {
			}
		}

		return success;
	}

	/**
	 * Detects whether the resource at the given path is 16-bit encoded
	 * (starts with a little-endian byte order mark). Returns 2 if so, else 1.
	 */
	private int detectByteOrderMark(String path) {
		int rc = 1;
		DataInputStream dataIn = new DataInputStream(
													 getClass().getResourceAsStream(path));
		try {
			int firstPair = dataIn.readUnsignedShort();
			if (firstPair == 0xfffe)
				rc = 2;
		} catch (IOException ie) {
		} finally {
			try {
				dataIn.close();
			} catch (IOException e) {
			}
		}
		return rc;
	}

	/**
	 * Returns a line of characters, up to the next instance
	 * of the given separator code
	 */
	private String readLine(DataInput dataIn, char separator)
		throws IOException {
		StringBuffer line = new StringBuffer();

		char ch;
		try {
			while (
				   (ch = readChar(dataIn)) != separator) {
				line.append(ch);
			}
		} catch (EOFException e) {
			// The last line may end at the end of the file instead of a separator
			if (line.length() == 0)
				throw e;
		}

		String rc = line.toString();
		if (rc != null)
			rc = rc.trim();

		return rc;
	}

	/**
	 * Reads one character: a 16-bit little-endian code if the file is
	 * 16-bit encoded, otherwise a single byte.
	 */
	private static char readChar(DataInput dataIn)
		throws IOException {
		if (byteOrderMark == 2) {
			int value = dataIn.readUnsignedShort();

			int high = (value & 0xFF) << 8;
			int low = value >> 8;
			int word16 = high | low;
			return (char) word16;
		} else
			return (char) dataIn.readUnsignedByte();
	}

	 public static String  format(int index, String[] replacement) {
        int j = 0;
		String data = strings[index];
		try {

			int len = replacement.length;
			if (len > 0) {
				int i = 0;
				while (data.indexOf("%%") != -1) {
					if (len <= j)// break if no more items are left
						break;
					i = data.indexOf("%%");
					data = new StringBuffer()
						.append(data.substring(0, i)).append(replacement[j])
						.append(data.substring(i + 2)).toString();

					j++;
				}

			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("Exception e:").append(e).toString());
		}
		return data;

	}

	/**
	 * @return Returns the fileName.
	 */
	public final String getFileName() {
		return fileName;
	}

	}
