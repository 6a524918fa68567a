package com.telvizo.genepanel.constants;

/**
 * Pieces of the QC metric chart labels.
 */
public interface QCMetricKeys {

	/**
	 * A single space; the other pieces carry no surrounding spaces.
	 */
	String BLANK = " ";
	String DASH = "-";
	String PERCENT_OF_STRING = "% of";
	String BASES_STRING = "bases";
	String CUMULATIVE_READ_DEPTH = "Cumulative Read Depth";
	String REGION_COVERED_VS_READ_DEPTH = "Region Covered vs Read Depth";
}
