package com.telvizo.surecall.qcmetric;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The exons of a BED file by chromosome, sorted by start, for finding the exons that regions below
 * the depth threshold fall in.
 */
public class ExonIntervalTree {

	private final Map<String, List<ExonIterval>> exonsByChr = new HashMap<>();
	/**
	 * Kept across getExonBelowThreshold calls; generateExonForest clears only the exons.
	 */
	private final Set<ExonIterval> reported = new LinkedHashSet<>();

	/**
	 * Reads the exons: chromosome, start, end and the remaining columns as the exon's name.
	 */
	public void generateExonForest(String exonBedFile) throws IOException {
		exonsByChr.clear();
		if (exonBedFile == null) {
			return;
		}
		for (String line : Files.readAllLines(Paths.get(exonBedFile))) {
			// A limit of 4 keeps all remaining columns, tabs included, as the exon's name.
			String[] cols = line.split("\t", 4);
			// Only the start is checked, so a non-numeric end still throws NumberFormatException.
			if (line.startsWith("#") || line.startsWith("track") || cols.length < 3 || !cols[1].matches("\\d+")) {
				continue;
			}
			exonsByChr.computeIfAbsent(cols[0], k -> new ArrayList<>()).add(new ExonIterval(cols[0],
					Integer.parseInt(cols[1]), Integer.parseInt(cols[2]), cols.length > 3 ? cols[3] : ""));
		}
		for (List<ExonIterval> exons : exonsByChr.values()) {
			// Sorted so the scan below can stop at the first exon starting at or after the
			// interval's end.
			exons.sort(Comparator.comparingInt(ExonIterval::getStart));
		}
	}

	/**
	 * Adds the bases of each "chr\tstart\tend" interval to the exons it overlaps and gives those
	 * exons. An exon given by an earlier call comes back with isAddedIntable true.
	 */
	public List<ExonIterval> getExonBelowThreshold(String[] badIntervals) {
		Set<ExonIterval> hit = new LinkedHashSet<>();
		for (String interval : badIntervals) {
			String[] cols = interval.split("\t");
			if (cols.length < 3) {
				continue;
			}
			// Chromosome names must match exactly; "chr1" and "1" differ here.
			List<ExonIterval> exons = exonsByChr.get(cols[0]);
			if (exons == null) {
				continue;
			}
			int start = Integer.parseInt(cols[1].trim());
			int end = Integer.parseInt(cols[2].trim());
			for (ExonIterval exon : exons) {
				if (exon.getStart() >= end) {
					break;
				}
				// Half-open: interval [100,150) and exon [120,300) overlap by 30 bases.
				int overlap = Math.min(end, exon.getEnd()) - Math.max(start, exon.getStart());
				if (overlap > 0) {
					// Counts add up across calls, capped at the exon's size, so overlapping bad
					// intervals can count a base twice until the cap.
					exon.addBasesBelowThreshold(overlap);
					hit.add(exon);
				}
			}
		}
		for (ExonIterval exon : hit) {
			// add returns false for an exon reported before, which marks it as already added.
			exon.setAddedIntable(!reported.add(exon));
		}
		return new ArrayList<>(hit);
	}
}
