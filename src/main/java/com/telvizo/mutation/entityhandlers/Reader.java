package com.telvizo.mutation.entityhandlers;

import com.telvizo.mutation.entities.PhredEncoding;
import com.telvizo.mutation.entities.Sequence;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.itadaki.bzip2.BZip2InputStream;

/**
 * Reads FASTQ records one at a time, the counterpart of Writer: .gz files are read as gzip, .bz2
 * as bzip2, anything else as plain text. Records are read with the Sanger offset (33); callers find
 * the file's real encoding from the first record (getCurrent) and shift their thresholds.
 * getCurrent looks at the next record without taking it, so the first record is still returned by
 * next.
 */
public class Reader {

	private final boolean strict;
	private BufferedReader reader;
	private Sequence current;

	/**
	 * @param strict when true, a record whose quality length differs from its sequence length is
	 *               refused with an IOException
	 */
	public Reader(boolean strict) {
		this.strict = strict;
	}

	public void parse(File file) throws IOException {
		// The decompressor is chosen by a case-sensitive suffix, so ".GZ" is read as plain text.
		InputStream in = new FileInputStream(file);
		String name = file.getName();
		if (name.endsWith(".gz")) {
			in = new GZIPInputStream(in, 1000000);
		} else if (name.endsWith(".bz2")) {
			in = new BZip2InputStream(in, false);
		}
		// Characters are decoded with the platform's default charset.
		reader = new BufferedReader(new InputStreamReader(in), 1000000);
		// Reads one record ahead so getCurrent and hasNext work before next; an empty file leaves
		// current null.
		current = readRecord();
	}

	public Sequence getCurrent() {
		return current;
	}

	public boolean hasNext() {
		return current != null;
	}

	/**
	 * Returns the record read ahead and reads the next; after the last record it returns null.
	 */
	public Sequence next() throws IOException {
		Sequence result = current;
		current = readRecord();
		return result;
	}

	public void close() throws IOException {
		if (reader != null)
			reader.close();
	}

	private Sequence readRecord() throws IOException {
		String header = reader.readLine();
		// Blank lines are skipped only before a header, not inside a record.
		while (header != null && header.isEmpty())
			header = reader.readLine();
		if (header == null)
			return null;
		String bases = reader.readLine();
		String plus = reader.readLine();
		String quality = reader.readLine();
		// A record cut short at the end of the file throws instead of being returned in part.
		if (!header.startsWith("@") || bases == null || plus == null || !plus.startsWith("+") || quality == null)
			throw new IOException("Malformed FASTQ record: " + header);
		if (strict && bases.length() != quality.length())
			throw new IOException("Sequence and quality lengths differ in FASTQ record: " + header);
		// The leading '@' and '+' are dropped; the Sanger offset is always used here.
		return new Sequence(header.substring(1), bases, plus.substring(1), quality, PhredEncoding.SANGER.getOffset());
	}
}
