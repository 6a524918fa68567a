/*
 * Writes a chr1 BED with a track header and unsorted intervals, then checks that
 * IntervalsSorter.compute returns them sorted and merged.
 */
package com.telvizo.mutation.entityhandlers;

import static org.junit.Assert.assertEquals;

import htsjdk.samtools.util.Interval;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IntervalsSorterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sortsAndMergesTheIntervalsOfAChromosomeBed() throws Exception {
		File bed = tmp.newFile("design_Covered_chr1.bed");
		try (PrintWriter pw = new PrintWriter(bed)) {
			pw.println("track name=\"Covered\"");
			pw.println("chr1\t500\t600\tC");
			pw.println("chr1\t100\t200\tA");
			pw.println("chr1\t150\t300\tB");
			pw.println("chr1\t300\t350\tD");
		}
		List<String> tracks = Arrays.asList("Covered");
		// A (100-200) overlaps B (150-300), and D (300-350) starts where B ends, so all three
		// merge to 100-350 under A's name; C (500-600) stays separate, and the expected bounds are
		// the BED numbers unchanged.
		Collection<Interval> merged = new IntervalsSorter("chr1", bed, tracks, tracks, "Covered").compute();

		List<String> got = new ArrayList<>();
		for (Interval i : merged) {
			got.add(i.getContig() + ":" + i.getStart() + "-" + i.getEnd() + ":" + i.getName());
		}
		assertEquals(Arrays.asList("chr1:100-350:A", "chr1:500-600:C"), got);
	}
}
