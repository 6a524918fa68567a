package com.telvizo.utils;

import com.telvizo.genepanel.entities.AbstractGPREntity;
import com.telvizo.genepanel.entities.dao.IGPREntityDao;
import com.telvizo.genepanel.utility.AIOSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;

import java.io.File;
import java.util.Arrays;

/**
 * Finds a design's BED files in its folder, by the end of their names.
 */
public class DesignUtil {

	private DesignUtil() {
	}

	/**
	 * The design's covered regions: the file of the folder whose name ends with "covered.bed" (case ignored), or, when
	 * there is none yet, the path "&lt;folder name&gt;_Covered.bed" in the folder.
	 */
	public static File getCoveredBed(String designFolderPath) {
		File designFolder = new File(designFolderPath);
		File covered = getFileEndingWith(designFolder, CytoSeqDesignFiles.COVERED_FILE.getFileNameEnd());
		if (covered == null) {
			// Only the path is built here, and the file may not exist.
			covered = new File(designFolder, designFolder.getName() + "_Covered.bed");
		}
		return covered;
	}

	/** The first file of the folder whose name ends with one of the ends, tried in the order given; null if none. */
	public static File getFilePath(File designFolder, String... fileNameEnds) {
		for (String end : fileNameEnds) {
			File file = getFileEndingWith(designFolder, end);
			if (file != null) {
				return file;
			}
		}
		return null;
	}

	/** The design file of that kind in the folder, or null when the folder has none. */
	public static File getFileFromDesignFolder(File designFolder, CytoSeqDesignFiles designFile) {
		return getFileEndingWith(designFolder, designFile.getFileNameEnd());
	}

	/**
	 * The SNP file of the sample's design: the covered (else target) regions of its design folder (design info
	 * "DESIGN_DIR_PATH") joined with the known SNPs, "x_covered.bed_SNP.zip", as the design data step writes it; for an
	 * All-in-One sample the design's "&lt;design name&gt;_SNP.zip", as the All-in-One design job writes it; null when
	 * the design folder or its regions file is missing.
	 */
	public static String getCytoSeqDesignSNPFilePathFor(AbstractSureCallDataFile dataFile) {
		// Any object may be stored under DESIGN_DIR_PATH; its toString is taken as the folder
		// path.
		Object designDir = dataFile.getDesignInfo() == null ? null : dataFile.getDesignInfo().get("DESIGN_DIR_PATH");
		if (designDir == null) {
			return null;
		}
		File designFolder = new File(designDir.toString());
		// Only All-in-One samples look for a file ending in "_SNP.zip". When none is found, they
		// fall through to the regions-derived name.
		File aioSnps = dataFile instanceof AIOSureCallDataFile ? getFileEndingWith(designFolder, "_SNP.zip") : null;
		if (aioSnps != null) {
			return aioSnps.getAbsolutePath();
		}
		// Tried in this order, so a folder holding both covered and target regions uses the
		// covered ones.
		File regions = getFilePath(designFolder, "covered.bed", "target.bed", "covered_probes.bed");
		if (regions == null) {
			return null;
		}
		// Only the name is built; whether the zip exists is not checked.
		return regions.getAbsolutePath() + "_SNP.zip";
	}

	/** The DESIGN_STATUS detail of the design ("Downloading", "Failed", ...), or null when it has none. */
	public static String getDesignStatus(String designId, IGPREntityDao designDao) {
		AbstractGPREntity design = designDao.getEntityByID(designId);
		if (design == null) {
			return null;
		}
		Object status = design.getEntityAttributes().get("DESIGN_STATUS");
		return status == null ? null : status.toString();
	}

	private static File getFileEndingWith(File folder, String end) {
		// listFiles gives null for a missing or unreadable folder, which counts as no file found.
		File[] files = folder.listFiles();
		if (files == null) {
			return null;
		}
		// listFiles has no set order. Sorting makes the first match by path name win when several
		// files share the end.
		Arrays.sort(files);
		String lowerEnd = end.toLowerCase();
		for (File file : files) {
			if (file.isFile() && file.getName().toLowerCase().endsWith(lowerEnd)) {
				return file;
			}
		}
		return null;
	}
}
