package com.telvizo.genepanel.utility;

/**
 * An unaligned sample (FASTQ) run as a reference job.
 */
public class UnAlignedReferenceSureCallDataFile extends UnAlignedSingleSureCallDataFile {
}
