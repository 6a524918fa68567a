package com.telvizo.genepanel.utility;

/**
 * An unaligned sample (FASTQ) run as a reference job for all-in-one analyses.
 */
public class UnAlignedAioReferenceSureCallDataFile extends UnAlignedReferenceSureCallDataFile {
}
