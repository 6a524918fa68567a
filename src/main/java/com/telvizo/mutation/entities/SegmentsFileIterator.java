/*
 * Iterates a segment file, turning each non-empty line into a CNVEntry that receives the line
 * number and the current parse-now, pair and AIO flags.
 */
package com.telvizo.mutation.entities;

import ca.mcgill.mcb.pcingola.fileIterator.FileIterator;

import java.io.IOException;

public class SegmentsFileIterator extends FileIterator<CNVEntry> {

	public SegmentsFileIterator(String fileName) {
		super(fileName);
	}
	
	public SegmentsFileIterator(String fileName, boolean parseNow) {
		super(fileName);
		this.parseNow = parseNow;
	}
	
	@Override
	protected CNVEntry readNext() {
		try {
			// Empty lines are skipped. A null return, from end of input or an IOException, signals
			// that no further entry exists.
			while(ready()) {
				line = readLine();
				if(line == null) return null;
				CNVEntry cnvEntry = parseCnvEntry();
				if(cnvEntry != null) return cnvEntry;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Any failure while building the entry is rethrown unchecked, so one malformed line stops the
	 * iteration instead of being skipped.
	 */
	private CNVEntry parseCnvEntry() {
		try {
			if (line.length() <= 0) return null;
			return new CNVEntry(line, lineNum, this.parseNow, this.isPairCNVSegFile(), this.isAIOCNVENtry());
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	private boolean parseNow;
	private boolean pairCNVSegFile;

	public boolean isPairCNVSegFile() {
		return pairCNVSegFile;
	}

	public void setPairCNVSegFile(boolean pairCNVSegFile) {
		this.pairCNVSegFile = pairCNVSegFile;
	}

	private boolean isAIOCNVENtry;

	public boolean isAIOCNVENtry() {
		return isAIOCNVENtry;
	}

	public void setAIOCNVENtry(boolean isAIOCNVENtry) {
		this.isAIOCNVENtry = isAIOCNVENtry;
	}

	

	
}
