package com.telvizo.genepanel.entities.design;

/**
 * One gene row of an all-in-one design's gene file: gene name, chromosome, start, stop, the gene
 * type (which analyses cover it: SNP, CNV, TL, in any combination) and the row as read.
 */
public class AioDesignGene {

	private final String gene;
	private final String chr;
	private final int start;
	private final int stop;
	/**
	 * Kept as read; whether it names SNP, CNV or TL is not checked here.
	 */
	private final String geneType;
	/**
	 * The full line, tabs and extra columns included, untrimmed.
	 */
	private final String line;

	public AioDesignGene(String gene, String chr, int start, int stop, String geneType, String line) {
		this.gene = gene;
		this.chr = chr;
		this.start = start;
		this.stop = stop;
		this.geneType = geneType;
		this.line = line;
	}

	public String getGene() {
		return gene;
	}

	public String getChr() {
		return chr;
	}

	public int getStart() {
		return start;
	}

	public int getStop() {
		return stop;
	}

	public String getGeneType() {
		return geneType;
	}

	/**
	 * The design row as read, so a summary line carries the design's columns.
	 */
	@Override
	public String toString() {
		return line;
	}
}
