package com.telvizo.genepanel.job;

/**
 * The kind of analysis method: plain single, pair or trio methods, and their HALO forms.
 */
public enum AnalysisMethodType {
	/**
	 * A switch over this type must handle all six constants; the HALO forms are separate values.
	 */
	SINGLE, PAIR, TRIO, SINGLE_HALO, PAIR_HALO, TRIO_HALO;
}
