// Stand-in for the outside org.flings library (not served by any package registry), written from the project's callers.
package org.flings.vcf;

import java.util.List;

public class FormatConverter {

	public static void convertVCF(String[] args, boolean flag, boolean isGermline) throws Exception {
		convertVCF(args, flag, null, isGermline);
	}

	public static void convertVCF(String[] args, boolean flag, List<String> dictionary, boolean isDNA) throws Exception {
		throw new UnsupportedOperationException("VCF format conversion is not available");
	}
}
