package com.telvizo.genepanel.utility;

/**
 * An aligned sample (BAM) run as a reference job.
 */
public class AlignedReferenceSureCallDataFile extends AlignedSingleSureCallDataFile {
}
