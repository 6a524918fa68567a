package com.telvizo.genepanel.utility;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Per genome build (hg19, hg38, ...): its reference files, kept as
 * COMMON_STORAGE_DIR/GenomeReferences/&lt;build&gt;/&lt;build&gt;/&lt;build&gt;.fasta with its .dict and .fai beside it,
 * and the build's part of a setting that holds values for several builds.
 */
public class GenomeBuildUtil {

	private GenomeBuildUtil() {
	}

	/**
	 * The build's part of a setting whose comma-separated entries are "&lt;build&gt;::&lt;value&gt;", joined by commas;
	 * entries without a build belong to every build. "" when the setting is null or has nothing for the build. For
	 * example "hg19::a.bed,hg38::b.bed,hg19::c.bed" gives "a.bed,c.bed" for hg19.
	 */
	public static String getValueForGenomeBuild(String value, String genomeBuild) {
		if (value == null) {
			return "";
		}
		StringBuilder result = new StringBuilder();
		// Values are not trimmed and empty entries are kept, so "" gives "". Build names are
		// compared trimmed and ignoring case; a null build matches only entries with an empty
		// build, as in "::x".
		for (String entry : value.split(",")) {
			String entryValue = entry;
			int separator = entry.indexOf("::");
			if (separator >= 0) {
				if (!entry.substring(0, separator).trim().equalsIgnoreCase(genomeBuild == null ? "" : genomeBuild.trim())) {
					continue;
				}
				entryValue = entry.substring(separator + 2);
			}
			if (result.length() > 0) {
				result.append(",");
			}
			result.append(entryValue);
		}
		return result.toString();
	}

	/** The build's reference FASTA. */
	public static String getSUPFilePath(String genomeBuild) {
		return new File(getGenomeBuildFolder(genomeBuild), genomeBuild + ".fasta").getAbsolutePath();
	}

	/** The lines of the build's sequence dictionary (&lt;build&gt;.dict beside the FASTA); empty when it is missing. */
	public static List<String> getDictFileContent(String genomeBuild) {
		File dictFile = new File(getGenomeBuildFolder(genomeBuild), genomeBuild + ".dict");
		// An unreadable file is printed to stderr and answered as an empty list, the same as a
		// missing one.
		if (!dictFile.isFile()) {
			return new ArrayList<String>();
		}
		try {
			return Files.readAllLines(dictFile.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return new ArrayList<String>();
		}
	}

	static File getGenomeBuildFolder(String genomeBuild) {
		// When COMMON_STORAGE_DIR is unset, File's null parent makes the path relative to the
		// working folder.
		File references = new File(PipelineUtil.getProperty("COMMON_STORAGE_DIR"), "GenomeReferences");
		return new File(new File(references, genomeBuild), genomeBuild);
	}
}
