package com.telvizo.genepanel.utility;

/**
 * An aligned sample (BAM) run as a reference job for all-in-one analyses.
 */
public class AlignedAioReferenceSureCallDataFile extends AlignedReferenceSureCallDataFile {
}
