/*
 * Holds one string key whose value equals its own name.
 */
package com.telvizo.genepanel.job.util;

public interface IReportKeys {
	String QC_HEADER_IMAGE = "QC_HEADER_IMAGE";

}
