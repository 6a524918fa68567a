package com.telvizo.genepanel.utility;

/**
 * An all-in-one sample: the tumor sample and its normal (matched, or a reference when IS_MATCHED_NORMAL is false),
 * analysed for small variants, copy number and LOH together.
 */
public class AIOSureCallDataFile extends TumorSureCallDataFile {
}
