/*
 * Holds one pileup record: chromosome, position, the raw pileup string, base-call and alignment
 * quality strings and a mismatch probability. Only code in the same package can build one, and the
 * genotype probability map stays null because the constructor does not set it.
 */
package com.telvizo.variants.Algorithms.snppet.models;

import java.util.Map;

public class Pileup
{
	private Integer chromosome;
	private Integer position;
	private String pileupString;
	private Double mismatchProb;
	private Map<String, Map<String, Double>> genotypeProbsMap;
	private String baseCallQvalue;	
	private String alignmentQvalue;

	Pileup(Integer chromosome, Integer position, String pileupString, String baseCallQvalue, String alignmentQvalue,
			Double mismatchProb){
		this.chromosome = chromosome;
		this.position = position;
		this.pileupString = pileupString;
		this.baseCallQvalue = baseCallQvalue;
		this.alignmentQvalue = alignmentQvalue;
		this.mismatchProb = mismatchProb;
	}
}
