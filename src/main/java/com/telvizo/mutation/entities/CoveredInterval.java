/*
 * Holds one genomic interval as a chromosome name, start and end with a hit count, plus GC,
 * mappability, complexity and dust scores that setters fill in after construction.
 */
package com.telvizo.mutation.entities;

public class CoveredInterval {

	String chr;
	int start;
	int end;
	float gc;
	float map40mer;
	double complexity;
	double dust;
	int hits;

	/**
	 * Only the coordinates and hits are set here, so gc, map40mer, complexity and dust stay zero
	 * until their setters run.
	 */
	public CoveredInterval(String chr, int start, int end,int hits) {
		this.chr = chr;
		this.start = start;
		this.end = end;
		this.hits = hits;
	}
	
	@Override
	public String toString() {
		// Emits one tab-separated row ending in a newline. The column order puts dust before
		// map40mer, which is not the field order.
		return chr+"\t"+start+"\t"+end+"\t"+gc+"\t"+complexity+"\t"+dust+"\t"+map40mer+"\t"+hits+"\n";
	}
	
	
	
	public String getChr() {
		return chr;
	}
	public void setChr(String chr) {
		this.chr = chr;
	}
	public int getStart() {
		return start;
	}
	public void setStart(int start) {
		this.start = start;
	}
	public int getEnd() {
		return end;
	}
	public void setEnd(int end) {
		this.end = end;
	}
	public float getGc() {
		return gc;
	}
	public void setGc(float gc) {
		this.gc = gc;
	}
	public float getMap40mer() {
		return map40mer;
	}
	public void setMap40mer(float map40mer) {
		this.map40mer = map40mer;
	}
	public double getComplexity() {
		return complexity;
	}
	public void setComplexity(double complexity) {
		this.complexity = complexity;
	}
	public double getDust() {
		return dust;
	}
	public void setDust(double dust) {
		this.dust = dust;
	}
	public int getHits() {
		return hits;
	}
	public void setHits(int hits) {
		this.hits = hits;
	}
	
	
	
	
}
