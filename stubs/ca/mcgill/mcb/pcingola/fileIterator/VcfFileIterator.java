// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.fileIterator;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads a VCF file entry by entry. The header ('#' lines) is read before the first entry, or on
 * readHeader() / getHeader().
 */
public class VcfFileIterator extends MarkerFileIterator<VcfEntry> {
	private final List<String> headerLines = new ArrayList<String>();
	private boolean headerRead;
	private LinkedHashMap<String, String> vcfInfoById;

	public VcfFileIterator(String fileName) {
		super(fileName, 1);
	}

	public VcfFileIterator(BufferedReader reader) {
		super(reader, 1);
	}

	/**
	 * Read the header lines (those starting with '#'), stopping before the first entry
	 */
	public String readHeader() {
		try {
			String l;
			while ((l = readLine()) != null) {
				if (!l.startsWith("#")) {
					pushBack(l);
					break;
				}
				headerLines.add(l);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		headerRead = true;
		vcfInfoById = null;
		return getHeader();
	}

	@Override
	protected VcfEntry readNext() {
		if (!headerRead) readHeader();
		try {
			while ((line = readLine()) != null) {
				if (line.isEmpty() || line.startsWith("#")) continue;
				return new VcfEntry(this, line, lineNum, true);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return null;
	}

	/**
	 * Header lines joined by newlines (no newline at the end)
	 */
	public String getHeader() {
		if (!headerRead && lineNum == 0) readHeader();
		return String.join("\n", headerLines);
	}

	/**
	 * Add a header line (once), before the '#CHROM' line
	 */
	public void addHeader(String newHeaderLine) {
		if (!headerRead && lineNum == 0) readHeader();
		if (headerLines.contains(newHeaderLine)) return;
		int pos = headerLines.size();
		if (pos > 0 && headerLines.get(pos - 1).startsWith("#CHROM")) pos--;
		headerLines.add(pos, newHeaderLine);
		vcfInfoById = null;
	}

	/**
	 * Index the '##INFO=&lt;ID=...' header lines by ID
	 */
	public void parseInfoLines() {
		vcfInfoById = new LinkedHashMap<String, String>();
		for (String h : headerLines) {
			if (!h.startsWith("##INFO=<")) continue;
			int idx = h.indexOf("ID=");
			if (idx < 0) continue;
			int endIdx = idx + 3;
			while (endIdx < h.length() && h.charAt(endIdx) != ',' && h.charAt(endIdx) != '>')
				endIdx++;
			vcfInfoById.put(h.substring(idx + 3, endIdx), h);
		}
	}

	/**
	 * The '##INFO' header line of this ID, null when the header has none
	 */
	public String getVcfInfo(String id) {
		if (vcfInfoById == null) parseInfoLines();
		return vcfInfoById.get(id);
	}

	/**
	 * INFO IDs in header order
	 */
	public List<String> getHeaderFieldOrdered() {
		if (vcfInfoById == null) parseInfoLines();
		return new ArrayList<String>(vcfInfoById.keySet());
	}

	/**
	 * Sample names from the '#CHROM' line
	 */
	public List<String> getSampleNames() {
		getHeader();
		List<String> names = new ArrayList<String>();
		for (String h : headerLines) {
			if (!h.startsWith("#CHROM")) continue;
			String[] f = h.split("\t");
			for (int i = 9; i < f.length; i++)
				names.add(f[i]);
		}
		return names;
	}
}
