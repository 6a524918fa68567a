package com.telvizo.copynumber.cnppet.utils;

/**
 * String helpers for copy number outputs.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * A sample id with a trailing "_" plus digits time stamp loses that suffix: "S1_1490000000000"
	 * gives "S1". An id without such a suffix comes back unchanged.
	 */
	public static String getsampleIdWithoutTimeStamp(String sampleId) {
		if (sampleId == null) {
			return null;
		}
		// Only the last digit run goes: "S1_2_3" gives "S1_2"; "S1_" and "S1_A" stay unchanged.
		return sampleId.replaceFirst("_\\d+$", "");
	}
}
