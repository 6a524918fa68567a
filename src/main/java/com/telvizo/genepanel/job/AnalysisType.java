package com.telvizo.genepanel.job;

/**
 * The kind of analysis a job runs. The value is the number SureCallJobArguements.getAnalysisType()
 * answers (CleanUpStep: 5 is AIO; site files are read for 0 and 3).
 */
public enum AnalysisType {
	/**
	 * getValue(), not the ordinal, is what matches the job's number, so keep the numbers when
	 * reordering.
	 */
	SINGLE_SAMPLE(0), TUMOR(1), TRIO(2), CYTOSEQ(3), REFERENCE(4), AIO(5);

	private final int value;

	private AnalysisType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
