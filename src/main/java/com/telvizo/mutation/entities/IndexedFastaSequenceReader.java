/*
 * Reads a FASTA that sits behind a URL, using its .fai index. The constructor reads the index
 * once, filling the name-to-entry map and the sequence dictionary. getSubsequenceAt turns 1-based
 * positions into byte offsets from the line layout, fetches that byte span and drops the line
 * breaks. nextSequence walks the contigs in index order until reset sets the cursor back to zero.
 * Each read opens its own connection and keeps nothing open, which is why close has nothing to do.
 */
package com.telvizo.mutation.entities;

import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.reference.ReferenceSequenceFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A FASTA that is not a local file but a URL, read through its index (the URL plus ".fai") beside it: only the bytes of
 * the asked region are fetched (an HTTP range request).
 */
public class IndexedFastaSequenceReader implements ReferenceSequenceFile {

	/** One line of a .fai: name, length, offset of the first base, bases per line, bytes per line. */
	private static final class IndexEntry {
		final String	name;
		/**
		 * The entry's 0-based place in the index file; it is the contig index given to the
		 * sequences returned.
		 */
		final int		index;
		final long		length;
		final long		offset;
		final int		basesPerLine;
		final int		bytesPerLine;

		IndexEntry(String name, int index, long length, long offset, int basesPerLine, int bytesPerLine) {
			this.name = name;
			this.index = index;
			this.length = length;
			this.offset = offset;
			this.basesPerLine = basesPerLine;
			this.bytesPerLine = bytesPerLine;
		}
	}

	private final String					fastaUrl;
	private final Map<String, IndexEntry>	entries	= new LinkedHashMap<String, IndexEntry>();
	private final SAMSequenceDictionary		dictionary;
	/**
	 * Cursor of nextSequence into the dictionary; it only grows until reset.
	 */
	private int								nextIndex;

	/**
	 * @throws FileNotFoundException when the index (URL + ".fai") cannot be read
	 */
	public IndexedFastaSequenceReader(String fastaUrl) throws FileNotFoundException {
		this.fastaUrl = fastaUrl;
		List<SAMSequenceRecord> records = new ArrayList<SAMSequenceRecord>();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new URL(fastaUrl + ".fai").openStream(), StandardCharsets.US_ASCII))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Blank lines are passed over, so they neither break the field parsing nor use up
				// an index.
				if (line.trim().isEmpty()) {
					continue;
				}
				String[] fields = line.split("\t");
				IndexEntry entry = new IndexEntry(fields[0], entries.size(), Long.parseLong(fields[1]), Long.parseLong(fields[2]),
						Integer.parseInt(fields[3]), Integer.parseInt(fields[4]));
				entries.put(entry.name, entry);
				records.add(new SAMSequenceRecord(entry.name, (int) entry.length));
			}
		} catch (IOException e) {
			// Any read or parse failure of the index is reported as the declared
			// FileNotFoundException, with the original exception kept as its cause.
			FileNotFoundException notFound = new FileNotFoundException("No index for " + fastaUrl + ": " + e.getMessage());
			notFound.initCause(e);
			throw notFound;
		}
		this.dictionary = new SAMSequenceDictionary(records);
	}

	@Override
	public SAMSequenceDictionary getSequenceDictionary() {
		return dictionary;
	}

	@Override
	public htsjdk.samtools.reference.ReferenceSequence nextSequence() {
		if (nextIndex >= entries.size()) {
			return null;
		}
		return getSequence(dictionary.getSequence(nextIndex++).getSequenceName());
	}

	@Override
	public void reset() {
		nextIndex = 0;
	}

	@Override
	public boolean isIndexed() {
		return true;
	}

	@Override
	public htsjdk.samtools.reference.ReferenceSequence getSequence(String contig) {
		IndexEntry entry = getEntry(contig);
		return getSubsequenceAt(contig, 1, entry.length);
	}

	/** The bases from start to stop, both 1-based and included. */
	@Override
	public htsjdk.samtools.reference.ReferenceSequence getSubsequenceAt(String contig, long start, long stop) {
		IndexEntry entry = getEntry(contig);
		// Because start may be one past stop, a query such as 5-4 is allowed and gives the empty
		// sequence below.
		if (start < 1 || stop > entry.length || start > stop + 1) {
			throw new SAMException("Query " + contig + ":" + start + "-" + stop + " is outside 1-" + entry.length);
		}
		int length = (int) (stop - start + 1);
		if (length == 0) {
			return new htsjdk.samtools.reference.ReferenceSequence(contig, entry.index, new byte[0]);
		}
		// The span from the first to the last base also holds the line breaks that fall between
		// them, so it can be longer than length.
		long firstByte = byteOffset(entry, start - 1);
		long lastByte = byteOffset(entry, stop - 1);
		byte[] raw = readBytes(firstByte, lastByte);
		byte[] bases = new byte[length];
		int n = 0;
		// Line-break bytes are skipped, so only bases fill the array, and copying stops once
		// length bases are in.
		for (int i = 0; i < raw.length && n < length; i++) {
			if (raw[i] != '\n' && raw[i] != '\r') {
				bases[n++] = raw[i];
			}
		}
		return new htsjdk.samtools.reference.ReferenceSequence(contig, entry.index, bases);
	}

	@Override
	public void close() throws IOException {
	}

	private IndexEntry getEntry(String contig) {
		IndexEntry entry = entries.get(contig);
		if (entry == null) {
			throw new SAMException("Unable to find entry for contig: " + contig);
		}
		return entry;
	}

	/** The file offset of the base at a 0-based position. */
	private static long byteOffset(IndexEntry entry, long position) {
		// With offset 6, 60 bases per line and 61 bytes per line, position 60 gives 6 + 1*61 + 0 =
		// 67, the first base of the second line, past the newline at byte 66.
		return entry.offset + (position / entry.basesPerLine) * entry.bytesPerLine + position % entry.basesPerLine;
	}

	/** The bytes from first to last (included): a range request, or the stream skipped to first when ranges are not served. */
	private byte[] readBytes(long first, long last) {
		try {
			URLConnection connection = new URL(fastaUrl).openConnection();
			boolean ranged = false;
			// Only HTTP connections get a Range header, and a 206 reply means the server sent just
			// the asked bytes. Any other reply, or any other URL scheme, starts at byte 0 and is
			// skipped forward.
			if (connection instanceof HttpURLConnection) {
				connection.setRequestProperty("Range", "bytes=" + first + "-" + last);
				ranged = ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
			}
			try (InputStream in = connection.getInputStream()) {
				if (!ranged) {
					long skipped = 0;
					// skip may move fewer bytes than asked, so it is repeated, and a non-positive
					// return is treated as the end of the file.
					while (skipped < first) {
						long s = in.skip(first - skipped);
						if (s <= 0) {
							throw new IOException("End of " + fastaUrl + " before byte " + first);
						}
						skipped += s;
					}
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream((int) (last - first + 1));
				byte[] buffer = new byte[8192];
				long remaining = last - first + 1;
				int read;
				// Reads stop once last - first + 1 bytes are in or the stream ends, whichever
				// comes first.
				while (remaining > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining))) > 0) {
					out.write(buffer, 0, read);
					remaining -= read;
				}
				return out.toByteArray();
			}
		} catch (IOException e) {
			// I/O failures are rethrown unchecked as SAMException, as the ReferenceSequenceFile
			// methods declare no checked exceptions.
			throw new SAMException("Cannot read " + fastaUrl + ": " + e.getMessage(), e);
		}
	}
}
