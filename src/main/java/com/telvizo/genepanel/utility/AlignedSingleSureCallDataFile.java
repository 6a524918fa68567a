package com.telvizo.genepanel.utility;

/**
 * A sample given as an aligned BAM file.
 */
public class AlignedSingleSureCallDataFile extends AbstractSingleSureCallDataFile {
}
