// Stand-in for the Broad IGV bigBed/bigWig reader (package org.broad.igv.bbfile), written from
// the project's callers: a small reader of the values of a bigWig file in a region.
package org.broad.igv.bbfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads a bigWig file (the UCSC binary indexed format): its header, the chromosome B+ tree and
 * the R-tree index of the data blocks, whose sections (bedGraph, variable step or fixed step,
 * zlib compressed when the header gives an uncompress buffer size) hold the values.
 */
public class BBFileReader {

	private static final int BIGWIG_MAGIC = 0x888FFC26;
	private static final int CHROM_TREE_MAGIC = 0x78CA8C91;
	private static final int R_TREE_MAGIC = 0x2468ACE0;

	private final String path;
	private final FileChannel channel;
	private ByteOrder order = ByteOrder.LITTLE_ENDIAN;
	private final long chromTreeOffset;
	private final long fullIndexOffset;
	private final int uncompressBufSize;
	private final Map<String, Integer> chromIds = new HashMap<String, Integer>();
	private final Map<Integer, String> chromNames = new HashMap<Integer, String>();

	/**
	 * @throws IOException when the file can't be read or is not a bigWig file
	 */
	public BBFileReader(String path) throws IOException {
		this.path = path;
		this.channel = FileChannel.open(Paths.get(path), StandardOpenOption.READ);
		ByteBuffer header = read(0, 64);
		// Only the bigWig magic is accepted, so a bigBed file throws here, unlike IGV's reader,
		// which opens both.
		if (header.getInt(0) != BIGWIG_MAGIC) {
			order = ByteOrder.BIG_ENDIAN;
			header.order(order);
			if (header.getInt(0) != BIGWIG_MAGIC)
				throw new IOException("Not a bigWig file: " + path);
		}
		header.position(8);
		chromTreeOffset = header.getLong();
		header.getLong(); // full data offset
		fullIndexOffset = header.getLong();
		header.getShort(); // field count
		header.getShort(); // defined field count
		header.getLong(); // autoSql offset
		header.getLong(); // total summary offset
		uncompressBufSize = header.getInt();
		readChromosomeTree();
	}

	private ByteBuffer read(long offset, int length) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		while (buffer.hasRemaining()) {
			if (channel.read(buffer, offset + buffer.position()) < 0)
				throw new IOException("Unexpected end of bigWig file: " + path);
		}
		buffer.flip();
		buffer.order(order);
		return buffer;
	}

	private void readChromosomeTree() throws IOException {
		ByteBuffer header = read(chromTreeOffset, 32);
		if (header.getInt() != CHROM_TREE_MAGIC)
			throw new IOException("Bad chromosome tree in bigWig file: " + path);
		header.getInt(); // block size
		int keySize = header.getInt();
		int valSize = header.getInt();
		readChromosomeNode(chromTreeOffset + 32, keySize, valSize);
	}

	private void readChromosomeNode(long offset, int keySize, int valSize) throws IOException {
		ByteBuffer node = read(offset, 4);
		boolean leaf = node.get() != 0;
		node.get();
		int count = node.getShort() & 0xFFFF;
		int itemSize = keySize + (leaf ? valSize : 8);
		ByteBuffer items = read(offset + 4, count * itemSize);
		byte[] key = new byte[keySize];
		for (int i = 0; i < count; i++) {
			items.position(i * itemSize);
			items.get(key);
			if (leaf) {
				int len = 0;
				while (len < keySize && key[len] != 0)
					len++;
				String name = new String(key, 0, len, StandardCharsets.US_ASCII);
				int id = items.getInt();
				chromIds.put(name, id);
				chromNames.put(id, name);
			} else {
				readChromosomeNode(items.getLong(), keySize, valSize);
			}
		}
	}

	/** The file's id of the chromosome, trying the name with and without "chr"; -1 when absent. */
	private int chromId(String name) {
		Integer id = chromIds.get(name);
		if (id == null && name.toLowerCase().startsWith("chr"))
			id = chromIds.get(name.substring(3));
		if (id == null)
			id = chromIds.get("chr" + name);
		return id == null ? -1 : id;
	}

	/**
	 * The values from (startChromosome, startBase) to (endChromosome, endBase), zero based with
	 * the end excluded: only those wholly inside the region when contained, otherwise all that
	 * overlap it. An unknown chromosome gives no values.
	 */
	public BigWigIterator getBigWigIterator(String startChromosome, int startBase, String endChromosome, int endBase, boolean contained) {
		// All values of the region are read and kept before the iterator is returned, unlike IGV,
		// whose iterator reads blocks as it goes; read errors therefore surface here.
		List<WigItem> items = new ArrayList<WigItem>();
		int startId = chromId(startChromosome);
		int endId = chromId(endChromosome);
		if (startId >= 0 && endId >= 0) {
			try {
				ByteBuffer header = read(fullIndexOffset, 48);
				if (header.getInt() != R_TREE_MAGIC)
					throw new IOException("Bad data index in bigWig file: " + path);
				readIndexNode(fullIndexOffset + 48, startId, startBase, endId, endBase, contained, items);
			} catch (IOException | DataFormatException e) {
				throw new IllegalStateException("bigWig file not readable: " + path, e);
			}
		}
		return new BigWigIterator(items);
	}

	private static int compare(int chrom1, int base1, int chrom2, int base2) {
		return chrom1 != chrom2 ? Integer.compare(chrom1, chrom2) : Integer.compare(base1, base2);
	}

	/** Does [ (c1,b1), (c2,b2) ) overlap the region [ (qc1,qb1), (qc2,qb2) )? */
	private static boolean overlaps(int c1, int b1, int c2, int b2, int qc1, int qb1, int qc2, int qb2) {
		return compare(c1, b1, qc2, qb2) < 0 && compare(qc1, qb1, c2, b2) < 0;
	}

	private void readIndexNode(long offset, int startId, int startBase, int endId, int endBase, boolean contained,
			List<WigItem> items) throws IOException, DataFormatException {
		ByteBuffer node = read(offset, 4);
		boolean leaf = node.get() != 0;
		node.get();
		int count = node.getShort() & 0xFFFF;
		int itemSize = leaf ? 32 : 24;
		ByteBuffer entries = read(offset + 4, count * itemSize);
		for (int i = 0; i < count; i++) {
			entries.position(i * itemSize);
			int c1 = entries.getInt(), b1 = entries.getInt(), c2 = entries.getInt(), b2 = entries.getInt();
			long dataOffset = entries.getLong();
			// the node's end base is the end of its last item: include a zero length overlap at it
			if (!overlaps(c1, b1, c2, b2 + 1, startId, startBase, endId, endBase))
				continue;
			if (leaf)
				readBlock(dataOffset, (int) entries.getLong(), startId, startBase, endId, endBase, contained, items);
			else
				readIndexNode(dataOffset, startId, startBase, endId, endBase, contained, items);
		}
	}

	private void readBlock(long offset, int size, int startId, int startBase, int endId, int endBase, boolean contained,
			List<WigItem> items) throws IOException, DataFormatException {
		ByteBuffer block = read(offset, size);
		if (uncompressBufSize > 0) {
			byte[] compressed = new byte[size];
			block.get(compressed);
			Inflater inflater = new Inflater();
			inflater.setInput(compressed);
			ByteArrayOutputStream out = new ByteArrayOutputStream(uncompressBufSize);
			byte[] buffer = new byte[uncompressBufSize];
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					break;
				out.write(buffer, 0, n);
			}
			inflater.end();
			block = ByteBuffer.wrap(out.toByteArray()).order(order);
		}
		while (block.remaining() >= 24) {
			int chromId = block.getInt();
			int chromStart = block.getInt();
			block.getInt(); // section end
			int itemStep = block.getInt();
			int itemSpan = block.getInt();
			int type = block.get();
			block.get();
			int itemCount = block.getShort() & 0xFFFF;
			for (int i = 0; i < itemCount; i++) {
				int start, end;
				float value;
				if (type == 1) { // bedGraph
					start = block.getInt();
					end = block.getInt();
					value = block.getFloat();
				} else if (type == 2) { // variable step
					start = block.getInt();
					end = start + itemSpan;
					value = block.getFloat();
				} else if (type == 3) { // fixed step
					start = chromStart + i * itemStep;
					end = start + itemSpan;
					value = block.getFloat();
				} else {
					throw new IOException("Unknown bigWig section type " + type + " in " + path);
				}
				boolean take = contained
						? compare(chromId, start, startId, startBase) >= 0 && compare(chromId, end, endId, endBase) <= 0
						: overlaps(chromId, start, chromId, end, startId, startBase, endId, endBase);
				if (take)
					items.add(new WigItem(chromNames.get(chromId), start, end, value));
			}
		}
	}
}
