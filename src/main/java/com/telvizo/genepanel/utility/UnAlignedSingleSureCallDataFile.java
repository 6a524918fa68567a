package com.telvizo.genepanel.utility;

import com.google.gson.annotations.Expose;

/**
 * A sample given as FASTQ reads (a pair, joined by '|'), to be aligned by the job.
 */
public class UnAlignedSingleSureCallDataFile extends AbstractSingleSureCallDataFile {

	/** Where the molecular barcode sits in the reads; empty when the library has none. */
	@Expose
	private String selectedBarCodeLoc;

	/**
	 * Null when the field was never set; this class has no setter.
	 */
	public String getSelectedBarCodeLoc() {
		return selectedBarCodeLoc;
	}
}
