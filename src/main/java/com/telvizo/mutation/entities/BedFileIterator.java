/*
 * Reads a tab-separated BED file line by line, skips lines starting with '#', and turns each line
 * into a BedFileEntry whose interval is widened by the padding on both sides.
 */
package com.telvizo.mutation.entities;

import ca.mcgill.mcb.pcingola.fileIterator.MarkerFileIterator;

import java.io.IOException;

public class BedFileIterator extends MarkerFileIterator<BedFileEntry>{
	int padding;
	public BedFileIterator(String file,  int padding) {
		super(file, 0);
		this.padding=padding;
	}

	@Override
	protected BedFileEntry readNext() {
		try {
			if (!ready()) return null;

			line = readLine();

			if (line == null) return null;
			if (line.startsWith("#")) return readNext();

			return parseBedFileEntry();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	private BedFileEntry parseBedFileEntry()
	{
		String[] tokens = line.split("\t");
		BedFileEntry entry = new BedFileEntry();
		
		//Assuming the chromosome name/number is in the first column
		String chrom = tokens[0];
		
		entry.setParent(getChromosome(chrom));
		// With padding 10, the line "chr1 100 200" becomes 90-210; the start is not clamped, so
		// large padding can make it negative.
		entry.setStart(Integer.parseInt(tokens[1])-padding);
		entry.setEnd(Integer.parseInt(tokens[2])+padding);
		entry.setLine(line);
		if (tokens.length > 3 && tokens[3]!=null){
			entry.setChrArmIndel(tokens[3]);
		}
		return entry;

	}
}
