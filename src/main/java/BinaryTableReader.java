import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the unpacked payload of a .act sprite file. All values are big-endian shorts, in this
 * order:
 * <pre>
 * image count, then per image: tile count, then per tile x, y, width, height
 * frame count, then per frame: part count, then per part image id, tile id, transform, x, y
 * sequence count, then per sequence: length, then that many frame indices
 * </pre>
 */
public final class BinaryTableReader {
	/** Tiles per image. */
	public short[] groupSizes;
	/** [image][tile] = {x, y, width, height} in the image. */
	public short[][][] groupEntries;
	/** [frame] = part count, then 5 shorts per part. */
	public short[][] sections;
	/** [sequence] = frame indices. */
	public short[][] tables;

	public BinaryTableReader(final byte[] data) {
		try {
			final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			final int images = in.readShort();
			this.groupSizes = new short[images];
			this.groupEntries = new short[images][][];
			for (int i = 0; i < images; ++i) {
				this.groupSizes[i] = in.readShort();
				// Each tile is 4 shorts: x, y, width, height.
				this.groupEntries[i] = readRows(in, this.groupSizes[i], 4);
			}
			this.sections = new short[in.readShort()][];
			for (int i = 0; i < this.sections.length; ++i) {
				final short parts = in.readShort();
				// Each frame holds its part count plus 5 shorts per part. For example, 3 parts
				// take 1 + 15 = 16 shorts.
				this.sections[i] = new short[1 + parts * 5];
				this.sections[i][0] = parts;
				for (int j = 1; j < this.sections[i].length; ++j) {
					this.sections[i][j] = in.readShort();
				}
			}
			this.tables = new short[in.readShort()][];
			for (int i = 0; i < this.tables.length; ++i) {
				// The length is read before readRows runs, so the sequence becomes one row of that
				// many indices.
				this.tables[i] = readRows(in, 1, in.readShort())[0];
			}
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private static short[][] readRows(final DataInputStream in, final int rows, final int cols) throws IOException {
		final short[][] result = new short[rows][cols];
		for (int r = 0; r < rows; ++r) {
			for (int c = 0; c < cols; ++c) {
				result[r][c] = in.readShort();
			}
		}
		return result;
	}
}
