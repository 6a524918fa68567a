package com.telvizo.mutation.steps.annotations;

import ca.mcgill.mcb.pcingola.interval.Chromosome;
import ca.mcgill.mcb.pcingola.interval.Marker;

/**
 * One gene of the gene reference file: a marker on its chromosome with the gene name and, when
 * the file has it, the gene's OMIM information.
 */
public class Hg19GeneEntry extends Marker {

	private static final long serialVersionUID = 1L;

	private final String chrom;
	private final String gene;
	private final String omimInfo;

	public Hg19GeneEntry(String chrom, int start, int end, String gene, String omimInfo) {
		// Each entry makes its own Chromosome named by chrom; the gene name is passed on to the
		// marker as well.
		super(new Chromosome(null, 0, 0, 1, chrom), start, end, 1, gene);
		this.chrom = chrom;
		this.gene = gene;
		this.omimInfo = omimInfo;
	}

	public String getChrom() {
		return chrom;
	}

	public String getGene() {
		return gene;
	}

	public String getOmimInfo() {
		return omimInfo;
	}
}
