package com.telvizo.copynumber.cnppet.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

/**
 * Helpers for copy number: chromosome ordering and the p/q arm boundaries of a cytoband file.
 */
public final class MathUtils {

	private MathUtils() {
	}

	/**
	 * Chromosome name as a sortable number, with or without a "chr" prefix: 1 to 22, then X 23, Y
	 * 24 and M 25. A name that is none of these gives -1.
	 */
	public static int ChrAsInt(String chr) {
		// A null name throws here.
		String s = chr.trim();
		// The prefix test ignores case, so "Chr7" and "CHR7" also give 7; a name shorter than
		// three characters simply fails the test.
		if (s.regionMatches(true, 0, "chr", 0, 3)) {
			s = s.substring(3);
		}
		if (s.equalsIgnoreCase("X")) {
			return 23;
		}
		if (s.equalsIgnoreCase("Y")) {
			return 24;
		}
		if (s.equalsIgnoreCase("M") || s.equalsIgnoreCase("MT")) {
			return 25;
		}
		try {
			// Any integer text parses as itself, so "chr30" gives 30; only a non-numeric rest
			// gives -1.
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Reads a UCSC cytoband table (chrom, chromStart, chromEnd, name, gieStain) and gives, for each
	 * chromosome, the position where its p arm ends and its q arm begins: the end of its last p
	 * band.
	 */
	public static HashMap<String, Integer> getPqArmHg19(Path cytobandFile) {
		HashMap<String, Integer> splits = new HashMap<>();
		List<String> lines;
		try {
			lines = Files.readAllLines(cytobandFile);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (String line : lines) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] cols = line.split("\t");
			// Rows with fewer than four columns, or whose band name does not start with "p", are
			// skipped.
			if (cols.length < 4 || !cols[3].startsWith("p")) {
				continue;
			}
			int end = Integer.parseInt(cols[2]);
			// Keeping the larger end makes row order irrelevant: p bands ending at 2300000 and
			// 125000000 leave 125000000.
			splits.merge(cols[0], end, Math::max);
		}
		return splits;
	}
}
