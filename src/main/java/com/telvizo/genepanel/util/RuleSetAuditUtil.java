package com.telvizo.genepanel.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Appends what a rule set did to a job to the job's audit file (RuleSetAudit.txt in the job
 * folder): who applied which rule set when, then each suppressed CNV segment, each suppressed,
 * re-categorized or transcript-changed variant with the rule's value.
 */
public class RuleSetAuditUtil {

	private static Logger objLogger = Logger.getLogger(RuleSetAuditUtil.class.getName());

	static final String AUDIT_FILE_NAME = "RuleSetAudit.txt";

	public static void writeToJobAuditFile(String jobFolder, String ruleSetName, Map<?, String> cnvSuppressionMap,
			Map<?, String> vcfSuppressionMap, Map<?, String> vcfReCategorizeMap, Map<?, Integer> vcfChangeTranscriptMap,
			String userDomain, String userName) {
		File auditFile = new File(jobFolder, AUDIT_FILE_NAME);
		// Opened for appending: each application adds its lines after those of earlier ones.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(auditFile, true))) {
			// The header line starts with "#", then the Date.toString time and the user as
			// domain\name.
			writer.write("#" + new Date() + "\t" + userDomain + "\\" + userName + "\t" + ruleSetName + "\n");
			// segments: chromosome, start, end; variants: CHROM, POS, ID, REF, ALT
			writeSection(writer, "CNV_SUPPRESSED", cnvSuppressionMap, 3);
			writeSection(writer, "VARIANT_SUPPRESSED", vcfSuppressionMap, 5);
			writeSection(writer, "VARIANT_RECATEGORIZED", vcfReCategorizeMap, 5);
			writeSection(writer, "VARIANT_TRANSCRIPT_CHANGED", vcfChangeTranscriptMap, 5);
		} catch (IOException e) {
			// A write failure is only logged, so the caller goes on without an audit entry.
			objLogger.error("Rule set audit not written to " + auditFile, e);
		}
	}

	/**
	 * One line per entry: the section, the first columns of the entry's line and the rule's value.
	 */
	private static void writeSection(BufferedWriter writer, String section, Map<?, ?> changes, int columns)
			throws IOException {
		// A null map writes no section.
		if (changes == null) {
			return;
		}
		for (Map.Entry<?, ?> change : changes.entrySet()) {
			// Each map key is expected to be a tab-separated line, as its toString.
			String[] line = change.getKey().toString().split("\t");
			// Keys with fewer fields are written whole, not padded. E.g. with 5 columns
			// "chr1\t100\t.\tA\tG\t50\tPASS" gives "chr1\t100\t.\tA\tG".
			String entry = String.join("\t", Arrays.copyOf(line, Math.min(columns, line.length)));
			writer.write(section + "\t" + entry + "\t" + change.getValue() + "\n");
		}
	}
}
