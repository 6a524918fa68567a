/*
 * Value object for one copy-number change: an interval key of the form contig:start-end, a depth
 * score, a gain, amplification or deletion type, a log2 ratio, and a count of how many times it
 * was detected. The count is the only field that changes after construction, through setNumFound
 * or incrNumFound.
 */
package com.telvizo.variants.Algorithms.CNV;

import htsjdk.samtools.util.Interval;

public class Aberration {
	public static enum AberrationType {
		GAIN, AMPLIFICATION, DELETION
	}

	private String intv=null;
	private double score=0.0;
	private AberrationType type;
	private double logRatio= 0.0; 
	private int numFound=0;
	
	/**
	 * A newly built aberration counts as found once.
	 */
	public Aberration(String intv, double score, AberrationType type, double logRatio) {
		super();
		this.intv = intv;
		this.score = score;
		this.type = type;
		this.logRatio=logRatio;
		this.numFound=1;
	}
	
	public Aberration(String intv, double score, AberrationType type, double logRatio, int numFound) {
		super();
		this.intv = intv;
		this.score = score;
		this.type = type;
		this.logRatio=logRatio;
		this.numFound=numFound;
	}
	
	public AberrationType getType() {
		return type;
	}
	
	public int getNumFound() {
		return numFound;
	}

	public void setNumFound(int numFound) {
		this.numFound = numFound;
	}
	
	public void incrNumFound() {
		this.numFound++;
	}

	public String getIntv() {
		return intv;
	}
	
	/**
	 * Prints one tab-separated line: interval, type, log ratio, count, score.
	 */
	public void printAberration(){
		System.out.println(intv+"\t"+this.type.toString()+"\t"+this.logRatio+"\t"+this.numFound+"\t"+this.score);
	}
	
	public double getScore() {
		return this.score;
	}
	
	
	public double getLogRatio() {
		return this.logRatio;
	}
	
	/**
	 * The numbers are taken as written, with no offset; a string without both ':' and '-' throws.
	 */
	public Interval getIntervalObject(){
		Interval overlap=null;
		//parse the interval string into an Interval object
		String[] locs=intv.split(":");  //ex chr1:1099128-1099290
		int startPos = Integer.parseInt(locs[1].split("-")[0]);
		int endPos = Integer.parseInt(locs[1].split("-")[1]);
		overlap = new Interval(locs[0],startPos, endPos);
		return overlap;	
	}
	
	public static void main(String[] args) {
	}

}
