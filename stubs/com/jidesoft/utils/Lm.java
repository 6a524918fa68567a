/*
 * Stand-in for the licence check of JIDE's commercial chart library (com.jidesoft.utils.Lm), which no
 * package registry serves. No licence can be verified here, so the check always refuses: the code
 * behind it does not run.
 */
package com.jidesoft.utils;

public class Lm {

	public static void verifyLicense(String companyName, String projectName, String licenseKey) {
		throw new IllegalStateException("JIDE licence not verified for " + projectName);
	}
}
