package com.telvizo.genepanel.ui.utils;

import com.telvizo.genepanel.utility.PipelineUtil;

import java.io.File;

/**
 * Looks up the annotation versions that are held for a genome build.
 */
public class ElasticSearchAnnotationUtil {

	private ElasticSearchAnnotationUtil() {
	}

	/**
	 * Name of the newest annotation version folder in the genome build's annotation folder
	 * (a folder whose name holds a version number; dotted version numbers compared part by part,
	 * then by name), or null when there is none.
	 */
	public static String getLatestAnnotationVersion(String genomeBuild) {
		String folderPath = PipelineUtil.getAnnotationFolderPath(genomeBuild);
		if (folderPath == null)
			return null;
		File[] folders = new File(folderPath).listFiles(File::isDirectory);
		String latest = null;
		if (folders == null)
			return null;
		for (File folder : folders) {
			String name = folder.getName();
			// Folders with no digit in their name are never candidates.
			if (!name.matches(".*\\d.*"))
				continue;
			if (latest == null) {
				latest = name;
				continue;
			}
			// Leading non-digits are stripped before the versions are compared, e.g. "v2.10" and
			// "v2.9" compare as "2.10" and "2.9".
			int cmp = PipelineUtil.versionComparator(name.replaceAll("^\\D+", ""), latest.replaceAll("^\\D+", ""));
			// On equal versions the greater name by String order wins, so the result does not
			// depend on listFiles order.
			if (cmp > 0 || (cmp == 0 && name.compareTo(latest) > 0))
				latest = name;
		}
		return latest;
	}
}
