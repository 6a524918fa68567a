package com.telvizo.ruleSet;

import ca.mcgill.mcb.pcingola.interval.Chromosome;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the rule set a job applies (the file &lt;jobFolder&gt;/&lt;rule set name&gt;.bed).
 *
 * File format: tab-separated text. Lines "#KEY=value" are settings, other '#' lines and empty
 * lines are skipped. Settings: OVERLAP_PERCENTAGE (how much of a CNV segment, in percent, a
 * suppressing region must cover; 0 means any overlap), CONSIDER_TYPE_COLUMN (a CNV region
 * suppresses only segments of the type in its type column), CONSIDER_OLD_CATEGORY (a
 * re-categorization applies only to variants still in the rule's old category), CNV_TRACK_NAME /
 * CNV_TRACK_FILE and SNP_TRACK_NAME / SNP_TRACK_FILE (a BED track whose regions suppress the CNV
 * segments, or the variants, they overlap; its 4th column is the CNV type).
 * Every other line is a rule: chromosome, start (0-based), end, rule kind, then the kind's values:
 * <pre>
 * chr2  1000  5000  SUPPRESS_CNV       [AMP|DEL|LOH]
 * chr1  99    100   SUPPRESS_VARIANT   REF  ALT
 * chr1  199   200   RECATEGORIZE       REF  ALT  TEMPLATE  OLD_CATEGORY  NEW_CATEGORY
 * chr1  299   300   CHANGE_TRANSCRIPT  REF  ALT  TRANSCRIPT_ID
 * </pre>
 * A variant rule names the VCF entry at POS = start + 1 with that REF and ALT. Categories are the
 * numbers the VCF's Category field holds under the named template.
 */
public class ImportRuleSetForAnalysis {

	public static final String SUPPRESS_CNV = "SUPPRESS_CNV";
	public static final String SUPPRESS_VARIANT = "SUPPRESS_VARIANT";
	public static final String RECATEGORIZE = "RECATEGORIZE";
	public static final String CHANGE_TRANSCRIPT = "CHANGE_TRANSCRIPT";

	/**
	 * The getters hand out these lists themselves, in file order.
	 */
	private List<Rule> cnvAutoSuppress = new ArrayList<>();
	private List<Rule> variantAutoSuppress = new ArrayList<>();
	private List<Rule> reCategorizationRuleVariants = new ArrayList<>();
	private List<Rule> changeTranscriptRuleVariants = new ArrayList<>();
	private String cnvSelectedTrackName;
	private String cnvSelectedTrackFile;
	private String snpSelectedTrackName;
	private String snpSelectedTrackFile;
	/**
	 * Stays 0, meaning any overlap, unless the file sets it.
	 */
	private double overlapPercentage;
	private boolean considerTypeColumn;
	private boolean considerOldCategory;

	/**
	 * One rule, or one region of a track: a BED region with the rule's kind and values.
	 */
	public static class Rule {
		private final String chr;
		private final int start;
		private final int end;
		private final String kind;
		private final String[] values;

		Rule(String[] columns) {
			// The chromosome goes through Chromosome.simpleName, as the other side does in isFor
			// and percentCovered, so both are compared in the same form.
			chr = Chromosome.simpleName(columns[0]);
			// A non-numeric start or end throws NumberFormatException out of readRuleSetFile.
			start = Integer.parseInt(columns[1].trim());
			end = Integer.parseInt(columns[2].trim());
			// A line without a kind gets "", which readRuleSetFile rejects as unknown.
			kind = columns.length > 3 ? columns[3].trim() : "";
			values = columns.length > 4 ? Arrays.copyOfRange(columns, 4, columns.length) : new String[0];
		}

		/**
		 * The rule's index-th value after its kind, null when missing.
		 */
		public String getValue(int index) {
			// Values are stored untrimmed and trimmed on each read.
			return index < values.length ? values[index].trim() : null;
		}

		public String getKind() {
			return kind;
		}

		/**
		 * Is this the variant the rule names (same chromosome, position, REF and ALT)?
		 */
		public boolean isFor(VcfEntry entry) {
			// The rule's start is compared with the 0-based start, so it is POS - 1. ALT is
			// compared with the entry's whole ALT string, not with each ALT.
			return chr.equals(Chromosome.simpleName(entry.getChromosomeNameOri())) && start == entry.getStart()
					&& entry.getRef().equals(getValue(0)) && entry.getAltsStr().equals(getValue(1));
		}

		/**
		 * Percent of the interval [from, to) that this region covers (0 on another chromosome).
		 */
		public double percentCovered(String chromosome, int from, int to) {
			if (!chr.equals(Chromosome.simpleName(chromosome))) {
				return 0;
			}
			// The intervals are half-open. Region [1000,5000) and segment [4000,6000) overlap by
			// 1000 of 2000 bases, giving 50.0.
			int overlap = Math.min(end, to) - Math.max(start, from);
			if (overlap <= 0) {
				return 0;
			}
			return 100.0 * overlap / Math.max(to - from, 1);
		}
	}

	public void readRuleSetFile(File ruleSetFile) throws IOException {
		try (BufferedReader reader = new BufferedReader(new FileReader(ruleSetFile))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				}
				if (line.startsWith("#")) {
					int eq = line.indexOf('=');
					// '#' sits at index 0, so every '#' line with an '=' is a setting. Its key is
					// the text between them.
					if (eq > 0) {
						setting(line.substring(1, eq).trim(), line.substring(eq + 1).trim());
					}
					continue;
				}
				// Rules must be tab-separated; a line with fewer than three columns throws.
				Rule rule = new Rule(line.split("\t"));
				switch (rule.getKind()) {
				case SUPPRESS_CNV:
					cnvAutoSuppress.add(rule);
					break;
				case SUPPRESS_VARIANT:
					variantAutoSuppress.add(rule);
					break;
				case RECATEGORIZE:
					reCategorizationRuleVariants.add(rule);
					break;
				case CHANGE_TRANSCRIPT:
					changeTranscriptRuleVariants.add(rule);
					break;
				default:
					// One unknown kind aborts the read, and the rules before it stay in the lists.
					throw new IOException("Unknown rule '" + rule.getKind() + "' in " + ruleSetFile);
				}
			}
		}
	}

	private void setting(String key, String value) {
		// Keys are case-sensitive, unknown ones are ignored, and a later line overrides an earlier
		// one. parseBoolean gives false for anything but "true" in any case.
		switch (key) {
		case "OVERLAP_PERCENTAGE":
			overlapPercentage = Double.parseDouble(value);
			break;
		case "CONSIDER_TYPE_COLUMN":
			considerTypeColumn = Boolean.parseBoolean(value);
			break;
		case "CONSIDER_OLD_CATEGORY":
			considerOldCategory = Boolean.parseBoolean(value);
			break;
		case "CNV_TRACK_NAME":
			cnvSelectedTrackName = value;
			break;
		case "CNV_TRACK_FILE":
			cnvSelectedTrackFile = value;
			break;
		case "SNP_TRACK_NAME":
			snpSelectedTrackName = value;
			break;
		case "SNP_TRACK_FILE":
			snpSelectedTrackFile = value;
			break;
		default:
			break;
		}
	}

	/**
	 * The regions of a BED track (chromosome, start, end, then the optional type column); no
	 * regions when no track file is named.
	 */
	static List<Rule> readTrack(String trackFile) throws IOException {
		List<Rule> regions = new ArrayList<>();
		if (trackFile == null || trackFile.isEmpty()) {
			return regions;
		}
		try (BufferedReader reader = new BufferedReader(new FileReader(trackFile))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// BED header lines ("track", "browser") and comments are skipped.
				if (line.trim().isEmpty() || line.startsWith("#") || line.startsWith("track") || line.startsWith("browser")) {
					continue;
				}
				// Columns past the fourth are dropped.
				String[] columns = line.split("\t");
				// the type column of the track is the rule's first value
				String[] ruleColumns = columns.length > 3
						? new String[] { columns[0], columns[1], columns[2], "", columns[3] }
						: new String[] { columns[0], columns[1], columns[2] };
				regions.add(new Rule(ruleColumns));
			}
		}
		return regions;
	}

	public List<Rule> getCnvAutoSuppress() {
		return cnvAutoSuppress;
	}

	public List<Rule> getVariantAutoSuppress() {
		return variantAutoSuppress;
	}

	public List<Rule> getReCategorizationRuleVariants() {
		return reCategorizationRuleVariants;
	}

	public List<Rule> getChangeTranscriptRuleVariants() {
		return changeTranscriptRuleVariants;
	}

	public String getCnvSelectedTrackName() {
		return cnvSelectedTrackName;
	}

	public String getCnvSelectedTrackFile() {
		return cnvSelectedTrackFile;
	}

	public String getSnpSelectedTrackName() {
		return snpSelectedTrackName;
	}

	public String getSnpSelectedTrackFile() {
		return snpSelectedTrackFile;
	}

	public double getOverlapPercentage() {
		return overlapPercentage;
	}

	public boolean isConsiderTypeColumn() {
		return considerTypeColumn;
	}

	public boolean isConsiderOldCategory() {
		return considerOldCategory;
	}
}
