package com.telvizo.genepanel.utility;

import htsjdk.samtools.reference.FastaSequenceIndex;
import htsjdk.samtools.reference.FastaSequenceIndexEntry;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The chromosome lengths of a genome build, read once per build from its reference's .fai (see
 * {@link GenomeBuildUtil}).
 */
public class GenomeBuild {

	/**
	 * One value for the whole process, not per job or thread: every caller sees whichever build
	 * was set last.
	 */
	private static String								build;

	private static final Map<String, Map<String, Integer>>	chrLengthsByBuild	= new HashMap<String, Map<String, Integer>>();

	private GenomeBuild() {
	}

	/** The build a job works on. */
	public static synchronized void setBuild(String genomeBuild) {
		build = genomeBuild;
	}

	/** The length of the chromosome in the build (the build set last when genomeBuild is null), or -1 if unknown. */
	public static synchronized int getChrMaxStop(String chrom, String genomeBuild) {
		String buildName = genomeBuild != null ? genomeBuild : build;
		if (buildName == null) {
			return -1;
		}
		// The file is read inside the lock, so other callers wait for it. A missing .fai is cached
		// as an empty map and answers -1 for the life of the process.
		Map<String, Integer> lengths = chrLengthsByBuild.get(buildName);
		if (lengths == null) {
			lengths = readLengths(buildName);
			chrLengthsByBuild.put(buildName, lengths);
		}
		// Names must match the .fai contigs exactly; "1" does not find "chr1".
		Integer length = lengths.get(chrom);
		return length == null ? -1 : length;
	}

	private static Map<String, Integer> readLengths(String genomeBuild) {
		Map<String, Integer> lengths = new HashMap<String, Integer>();
		File fai = new File(GenomeBuildUtil.getSUPFilePath(genomeBuild) + ".fai");
		if (fai.isFile()) {
			for (FastaSequenceIndexEntry entry : new FastaSequenceIndex(fai)) {
				lengths.put(entry.getContig(), (int) entry.getSize());
			}
		}
		return lengths;
	}
}
