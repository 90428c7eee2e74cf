/**
 * Parser for tileset data. Extracts tile pixel data and metadata.
 */
public class TileSetData {
	public byte[][] tiles; // pixel data per tile (0x37 stored as -1, 0x36 as -2)
	public int[] tileWidths;
	public String name;
	public String description;
	public int frameCount;
	public byte version;

	/**
	 * The header is a version byte 'B' or 'C', an 8-byte name, a 24-byte description and a
	 * frame-count byte, plus one more byte for 'C'. Frames are read only if bytes remain after it,
	 * otherwise tiles stays null.
	 */
	public TileSetData (byte[] data) {
		int pos = 0;
		byte ver = data[pos++];
		if (ver < 'B' || ver > 'C')
			throw new IllegalArgumentException();
		name = new String(data, pos, 8).trim();
		pos += 8;
		description = new String(data, pos, 24).trim();
		pos += 24;
		frameCount = data[pos++] & 0xFF;
		if (ver >= 'C')
			this.version = data[pos++];
		if (pos < data.length)
			readFrames(data, pos);
	}

	protected void readFrames (byte[] data, int pos) {
		tiles = new byte[frameCount][];
		tileWidths = new int[frameCount];
		for (int tile = 0; tile < frameCount; ++tile) {
			// Each frame is a width byte, a height byte, then width * height pixel bytes.
			int w = data[pos++] & 0xFF;
			int h = data[pos++] & 0xFF;
			byte[] pixels = new byte[w * h];
			for (int p = 0; p < w * h; ++p) {
				pixels[p] = data[pos++];
				if (pixels[p] == 0x37)
					pixels[p] = -1;
				else if (pixels[p] == 0x36)
					pixels[p] = -2;
			}
			tiles[tile] = pixels;
			tileWidths[tile] = w;
		}
	}
}
