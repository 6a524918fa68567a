package com.telvizo.variants.Algorithms;

import com.telvizo.variants.Algorithms.params.TrimmerParams;
import com.telvizo.variants.Algorithms.sgTrimmer.SGTrimmer;
import com.telvizo.variants.Algorithms.sgTrimmer.TrimmerCounter;

import java.io.BufferedReader;
import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The older trimmer, for single-end input: low quality 3' ends are cut and low quality bases
 * masked as the TrimmerParams say, and reads left shorter than the minimum fraction of their
 * length are dropped. Output goes to a "_Cut_" FASTQ beside the input.
 */
public class Trimmer {

	private final String pair1;
	private final TrimmerParams params;
	private final SGTrimmer names;
	private HashMap<String, String> rgInfo;
	private final List<String> trimmedFileNames = new ArrayList<String>();
	private final TrimmerCounter counter = new TrimmerCounter();

	public Trimmer(String pair1, String pair2, TrimmerParams params, boolean isIllumina, boolean doAdaptorTrimming,
			boolean isHalo) {
		this.pair1 = pair1;
		this.params = params;
		// Process uses this SGTrimmer only to name the output file.
		this.names = new SGTrimmer(pair1, pair2, params, isIllumina, 0f, 0, 0f, false, isHalo, false, null, null, false);
	}

	public void setRGInfo(HashMap<String, String> rgInfo) {
		this.rgInfo = rgInfo;
	}

	public boolean PreProcess() {
		// This is false when params or the path is missing, or the file cannot be read.
		return params != null && pair1 != null && new File(pair1).canRead();
	}

	public boolean Process() throws Exception {
		String out = names.createCutFastqFileName(pair1, "", 0);
		// The quality offset depends on the encoding setting and the input file.
		int shift = SGTrimmer.encodingShift(params, pair1);
		try (BufferedReader in = SGTrimmer.open(pair1); Writer w = SGTrimmer.create(out, false)) {
			String[] read;
			while ((read = SGTrimmer.next(in)) != null) {
				counter.countIn();
				// The length before trimming is kept, because the minimum is a fraction of it.
				// With 100 bases and fraction 0.5, at least 50 must remain.
				int length = read[1].length();
				boolean changed = SGTrimmer.trimRead(read, params, shift);
				// An emptied read is dropped even when the fraction is 0.
				if (read[1].isEmpty() || read[1].length() < params.getMinfractionRead() * length) {
					continue;
				}
				// Only reads that are kept count as trimmed.
				if (changed) {
					counter.countTrimmed();
				}
				SGTrimmer.write(w, read);
				counter.countOut();
			}
		}
		// The file name is added only after the writer has closed without an exception.
		trimmedFileNames.add(out);
		return true;
	}

	public List<String> getTrimmedFileNames() {
		return trimmedFileNames;
	}

	public TrimmerCounter getCounter() {
		return counter;
	}
}
