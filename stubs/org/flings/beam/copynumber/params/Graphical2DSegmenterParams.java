// Stand-in for the outside "org.flings.beam" copy number library (not served by any registry),
// written from this project's callers.
package org.flings.beam.copynumber.params;

/**
 * Settings of the 2D segmenter: significance level, model matrix and the design tracks.
 */
public class Graphical2DSegmenterParams {

	private double alpha = 0.01;
	private double[][] matrix;
	private String bb;
	private String cnv;
	private String snp;
	private String tl;
	private String combined;

	/**
	 * Significance level of a breakpoint and of a call.
	 */
	public double getAlpha() {
		return alpha;
	}

	public void setAlpha(double alpha) {
		this.alpha = alpha;
	}

	public void setMatrix(double[][] matrix) {
		this.matrix = matrix;
	}

	public void setBB(String bb) {
		this.bb = bb;
	}

	public void setCNV(String cnv) {
		this.cnv = cnv;
	}

	public void setSNP(String snp) {
		this.snp = snp;
	}

	public void setTL(String tl) {
		this.tl = tl;
	}

	public void setCombined(String combined) {
		this.combined = combined;
	}
}
