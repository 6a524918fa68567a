package com.telvizo.variants.Algorithms.sgTrimmer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * Read counts of one trimmer run (per read, or per pair for paired input): read in, written out,
 * and trimmed (shortened or masked). Index 0 holds the totals.
 */
public class TrimmerCounter {

	/**
	 * Each array has one element. The getters hand out these arrays themselves, so writes through
	 * them change the counts.
	 */
	private final long[] numReadsTrimmerIn = new long[1];
	private final long[] numReadsTrimmerOut = new long[1];
	private final long[] numTrimmed = new long[1];

	public long[] getNumReadsTrimmerIn() {
		return numReadsTrimmerIn;
	}

	public long[] getNumReadsTrimmerOut() {
		return numReadsTrimmerOut;
	}

	public long[] getNumTrimmed() {
		return numTrimmed;
	}

	public void countIn() {
		numReadsTrimmerIn[0]++;
	}

	public void countOut() {
		numReadsTrimmerOut[0]++;
	}

	public void countTrimmed() {
		numTrimmed[0]++;
	}

	public void createMetricsOutputProperty(String outFolder, String sampleId) {
		createMetricsOutputProperty(outFolder, sampleId, false);
	}

	/**
	 * Writes the counts to &lt;outFolder&gt;/&lt;sampleId&gt;_TrimmerMetrics.properties. With split input
	 * each chunk adds its counts to those already written.
	 */
	public void createMetricsOutputProperty(String outFolder, String sampleId, boolean isMultiSplitFastqCase) {
		File file = new File(outFolder, sampleId + "_TrimmerMetrics.properties");
		Properties p = new Properties();
		try {
			// Without the split flag the file is overwritten. With it, earlier values are loaded
			// and added to, so writing the same chunk twice counts it twice.
			if (isMultiSplitFastqCase && file.exists()) {
				try (Reader in = new FileReader(file)) {
					p.load(in);
				}
			}
			put(p, "NUM_READS_TRIMMER_IN", numReadsTrimmerIn[0]);
			put(p, "NUM_READS_TRIMMER_OUT", numReadsTrimmerOut[0]);
			put(p, "NUM_READS_TRIMMED", numTrimmed[0]);
			try (Writer out = new FileWriter(file)) {
				p.store(out, null);
			}
		} catch (IOException e) {
			// I/O failures are printed, not passed to the caller.
			e.printStackTrace();
		}
	}

	private static void put(Properties p, String key, long value) {
		// A missing key starts at 0. A non-numeric value throws NumberFormatException, which the
		// IOException catch does not take.
		long old = Long.parseLong(p.getProperty(key, "0"));
		p.setProperty(key, Long.toString(old + value));
	}
}
