package com.telvizo.mutation.steps.annotations;

import ca.mcgill.mcb.pcingola.fileIterator.FileIterator;

import java.io.IOException;

/**
 * Reads a gene reference file: tab-separated lines "chrom start end gene [omimInfo]". Blank lines,
 * '#' comment lines and lines whose start or end is not a number (headers) are skipped.
 */
public class Hg19GeneFileIterator extends FileIterator<Hg19GeneEntry> {

	public Hg19GeneFileIterator(String file) {
		super(file);
	}

	@Override
	protected Hg19GeneEntry readNext() {
		try {
			// Keeps reading until a line parses, so a skipped line does not end the iteration.
			while (ready()) {
				line = readLine();
				if (line == null)
					return null;
				Hg19GeneEntry entry = parse(line);
				if (entry != null)
					return entry;
			}
		} catch (IOException e) {
			// A read error is printed and then ends the iteration as if the file had ended.
			e.printStackTrace();
		}
		return null;
	}

	private Hg19GeneEntry parse(String text) {
		if (text.trim().isEmpty() || text.startsWith("#"))
			return null;
		String[] fields = text.split("\t");
		// Lines with fewer than four fields are skipped.
		if (fields.length < 4)
			return null;
		try {
			// A start or end that is not a number makes the whole line a skip, which is how header
			// lines fall out.
			int start = Integer.parseInt(fields[1].trim());
			int end = Integer.parseInt(fields[2].trim());
			// Without a fifth column the OMIM info is "", never null.
			String omim = fields.length > 4 ? fields[4].trim() : "";
			return new Hg19GeneEntry(fields[0].trim(), start, end, fields[3].trim(), omim);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
