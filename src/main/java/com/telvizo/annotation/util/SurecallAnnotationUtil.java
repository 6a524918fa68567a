package com.telvizo.annotation.util;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.variants.Algorithms.SureCallDecisionRule;
import com.telvizo.variants.Algorithms.SureCallRulesFactory;
import com.telvizo.variants.Algorithms.params.Categories;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Annotation helpers shared by the annotation steps: where the dbNSFP data of a genome build is
 * and which version it holds, and the categorization of variants by the job's category rules.
 */
public class SurecallAnnotationUtil {

	/** Ending of the per-chromosome dbNSFP files: &lt;version&gt;_variant.chr&lt;chr&gt;.bgzip. */
	private static final String DBNSFP_FILE_MARK = "_variant.chr";

	/**
	 * Empty until createCategorizationRules runs, so assignCategory gives every entry
	 * defaultCategory before then.
	 */
	private static SureCallDecisionRule[] categorizationRules = new SureCallDecisionRule[0];

	private SurecallAnnotationUtil() {
	}

	/**
	 * The dbNSFP folder of the genome build: Annotations/&lt;build&gt;/dbNSFP in the common storage
	 * folder (COMMON_STORAGE_DIR).
	 */
	public static String getdbNSFPAnnotationFolder(String genomeBuild) {
		String commonStorage = PipelineUtil.getProperty("COMMON_STORAGE_DIR", "");
		return new File(new File(new File(commonStorage, "Annotations"), genomeBuild), "dbNSFP").getPath();
	}

	/**
	 * The dbNSFP version held for the genome build: the name part before "_variant.chr" of its
	 * per-chromosome files (for example dbNSFP2.0b3 of dbNSFP2.0b3_variant.chr1.bgzip), the newest
	 * when several are there; null when there is none.
	 */
	public static String getdbNSFPAnnoatationVersion(String genomeBuild) {
		File[] files = new File(getdbNSFPAnnotationFolder(genomeBuild)).listFiles();
		String latest = null;
		// listFiles gives null when the folder is missing or is not a directory.
		if (files == null)
			return null;
		for (File file : files) {
			int mark = file.getName().indexOf(DBNSFP_FILE_MARK);
			// This skips names without the mark, and names starting with it, which would give an
			// empty version.
			if (mark <= 0)
				continue;
			String version = file.getName().substring(0, mark);
			if (latest == null || compareVersions(version, latest) > 0)
				latest = version;
		}
		return latest;
	}

	private static int compareVersions(String version1, String version2) {
		// Leading letters are stripped so that "dbNSFP2.0b3" is compared as "2.0b3". Equal numbers
		// fall back to the full names, which keeps the choice among several files independent of
		// listing order.
		int cmp = PipelineUtil.versionComparator(version1.replaceAll("^\\D+", ""), version2.replaceAll("^\\D+", ""));
		return cmp != 0 ? cmp : version1.compareTo(version2);
	}

	/**
	 * Makes the category rules of the job from its analysis method's category list (category
	 * name to attribute list), in the listed order; assignCategory applies them.
	 */
	public static synchronized void createCategorizationRules(SureCallJobArguements sureCallJobArgs) {
		Properties params = sureCallJobArgs.getJobArguements().getSureCallDataFile().getAnalysisMethod().getParamMap();
		String catagoryMapVal = params.getProperty(IParameters.CATAGORY_NAME_AND_ATTRIBUTE_LIST_MAP_STRING);
		LinkedHashMap<String, ArrayList<String>> map = new LinkedHashMap<>();
		// A missing or blank list makes rules from an empty category map.
		if (catagoryMapVal != null && !catagoryMapVal.trim().isEmpty()) {
			Map<String, String> value = PipelineUtil.convertStringToMap(catagoryMapVal);
			for (Map.Entry<String, String> entry : value.entrySet()) {
				map.put(entry.getKey(), PipelineUtil.convertStringToList(entry.getValue()));
			}
		}
		// The array is replaced whole, so a reader sees either the old rules or the new ones.
		categorizationRules = new SureCallRulesFactory(new Categories(map)).createRules();
	}

	/**
	 * Sets the entry's Category INFO field to the index of the rule scoring highest (ties to the
	 * later rule; a zero score never wins), or to defaultCategory when none scores above zero.
	 */
	public static void assignCategory(VcfEntry entry, int defaultCategory) {
		// One read of the field, so the whole loop uses one array even if the rules are rebuilt
		// meanwhile.
		SureCallDecisionRule[] rules = categorizationRules;
		float best = 0.0f;
		int category = defaultCategory;
		for (int i = 0; i < rules.length; i++) {
			try {
				float score = rules[i].evaluate(entry);
				// Because best starts at 0, a negative score never wins. ">=" gives ties to the
				// later rule.
				if (score >= best && score != 0.0f) {
					best = score;
					category = i;
				}
			} catch (Throwable t) {
				// A rule that throws is left out of the choice. Only "No such field" messages
				// print a trace.
				if (t.getMessage() != null && t.getMessage().startsWith("No such field"))
					t.printStackTrace();
			}
		}
		// Removed first so the entry holds a single Category value when it is categorized again.
		entry.removeInfo("Category");
		entry.addInfo("Category", "" + category);
	}
}
