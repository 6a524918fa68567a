/*
 * Runs Genotyper.genotype on a synthetic pileup. There are two haplotypes over chr1:11-40 that
 * differ only by A>G at 21, and ten reads copied from them. Read-haplotype likelihoods come from
 * LikelihoodFactory's PAIRWISE model. pileup must run before likelihoods, because the likelihoods
 * are computed from the lists it fills. One test checks the heterozygous call; the other checks
 * that a reference shorter than the window is rejected.
 */
package com.telvizo.variants.Algorithms.snppet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvizo.mutation.entities.Allele;
import com.telvizo.mutation.entities.Genotype;
import com.telvizo.mutation.entities.GenomicCoordinates;
import com.telvizo.mutation.entities.Haplotype;
import com.telvizo.mutation.entities.collections.Alleles;
import com.telvizo.mutation.entities.collections.Calls;
import com.telvizo.mutation.entities.collections.Variants;
import com.telvizo.mutation.entityhandlers.CoordinateReader;
import com.telvizo.variants.Algorithms.snppet.likelihoods.LikelihoodFactory;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.TextCigarCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GenotyperTest {

	// chr1:11-40, and the same with G for the A at 21
	private static final String REF = "GTACGTACGTACGTACGTACGTACGTACGT";
	/**
	 * Index 10 holds the G, and with the window starting at 11 that is position 21.
	 */
	private static final String ALT = "GTACGTACGTGCGTACGTACGTACGTACGT";

	private final SAMFileHeader header = new SAMFileHeader();
	/**
	 * The window spans 11 to 40, the thirty bases of REF, and is passed as both window arguments
	 * of genotype.
	 */
	private final GenomicCoordinates window = new GenomicCoordinates("chr1", 0, 11, 40);
	private final List<Haplotype> haplotypes = new ArrayList<Haplotype>();
	private final List<SAMRecord> reads = new ArrayList<SAMRecord>();

	/** Reference and A>G haplotypes; ten reads, altReads of them on the G haplotype. */
	private void pileup(int altReads) {
		// JUnit makes a new instance for each test, so the header and both lists start empty on
		// every call.
		header.addSequence(new SAMSequenceRecord("chr1", 50));
		Haplotype ref = new Haplotype(REF.getBytes(), Allele.AlleleType.REFRENCE);
		ref.setCigar(TextCigarCodec.decode("30M"));
		Haplotype alt = new Haplotype(ALT.getBytes());
		// 10M1X19M means ten matches, one mismatch at offset 10, then nineteen matches, thirty
		// bases in all.
		alt.setCigar(TextCigarCodec.decode("10M1X19M"));
		haplotypes.addAll(Arrays.asList(ref, alt));
		for (int i = 0; i < 10; i++) {
			SAMRecord r = new SAMRecord(header);
			r.setReadName("r" + i);
			r.setReferenceName("chr1");
			// Each read starts at 11 and is 30M long, so it covers the window exactly.
			r.setAlignmentStart(11);
			r.setCigarString("30M");
			r.setReadString(i < altReads ? ALT : REF);
			r.setBaseQualityString("IIIIIIIIIIIIIIIIIIIIIIIIIIIIII");
			reads.add(r);
		}
	}

	private Alleles likelihoods() {
		// Recomputed on each call from the current haplotype and read lists.
		return new LikelihoodFactory(30, 30).getLikelihood("PAIRWISE").Compute(haplotypes, reads);
	}

	/** Half the reads carry the G: the diploid model calls A/G at chr1:21, one G copy of two. */
	@Test
	public void halfAlternateReadsGiveAHeterozygousCall() throws Exception {
		// Reads r0 to r4 carry ALT and r5 to r9 carry REF.
		pileup(5);
		List<Calls> calls = new Genotyper().genotype(haplotypes, likelihoods(), reads, REF.getBytes(), window, window,
				new CoordinateReader(header.getSequenceDictionary()), new ArrayList<Variants>());

		assertEquals(1, calls.size());
		Calls call = calls.get(0);
		assertEquals(21, call.getStart());
		assertTrue(call.isSNP());
		assertTrue(call.getPhredScaledQual() >= 30);
		// MLEAC 1 and MLEAF 0.5 mean one alternate copy out of the diploid two.
		assertEquals(Arrays.asList(1), call.getAttribute("MLEAC"));
		assertEquals(Arrays.asList(0.5), call.getAttribute("MLEAF"));
		Genotype g = call.getGenotypes().get(0);
		assertTrue(g.isHet());
		// In VCF PL order (ref/ref, ref/alt, alt/alt), index 1 is the heterozygous genotype. A
		// value of 0 marks it as the most likely.
		assertEquals(0, g.getPL()[1]);
	}

	@Test(expected = IllegalArgumentException.class)
	public void referenceShorterThanItsLocationIsRejected() throws Exception {
		// The first 20 bases of REF fall short of the 30-base window, and genotype must refuse
		// them with IllegalArgumentException.
		pileup(5);
		new Genotyper().genotype(haplotypes, likelihoods(), reads, REF.substring(0, 20).getBytes(), window, window,
				new CoordinateReader(header.getSequenceDictionary()), new ArrayList<Variants>());
	}
}
