package com.telvizo.mutation.steps.annotations;

import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import java.io.File;

/**
 * Gives the ClinVar annotations of a variant from the ClinVar file (a name holding "clinvar",
 * ".vcf" or ".txt") of an annotation version folder. Setting the version switches to the folder
 * of that name beside the current one.
 */
public class ClinVarFileAnnotator implements IAnnotator, IAnnotatorInfo {

	private File versionFolder;
	private IAnnotator fileAnnotator;

	public ClinVarFileAnnotator(File versionFolder) {
		this.versionFolder = versionFolder;
	}

	/**
	 * The ClinVar file of the folder, or null when it has none.
	 */
	static File findClinVarFile(File folder) {
		// A null or unlistable folder gives null.
		File[] files = folder == null ? null : folder.listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName().toLowerCase();
				// Names are lower-cased, so matching ignores case; when several files match, the
				// first one listFiles gives wins, and that order is not fixed.
				if (file.isFile() && name.contains("clinvar") && (name.endsWith(".vcf") || name.endsWith(".txt"))) {
					return file;
				}
			}
		}
		return null;
	}

	@Override
	public synchronized void setAnnotationVersion(String genomeBuild, String version) {
		// A blank version or the current folder's own name changes nothing; without a current
		// folder there is no parent to look in.
		if (version != null && !version.trim().isEmpty() && versionFolder != null && !versionFolder.getName().equals(version)) {
			versionFolder = new File(versionFolder.getParentFile(), version);
			// Dropping the annotator makes the next call open the new folder's file.
			fileAnnotator = null;
		}
	}

	private synchronized IAnnotator annotator() {
		if (fileAnnotator == null) {
			File file = findClinVarFile(versionFolder);
			// With no file the annotator stays null, and the folder is searched again on every
			// call.
			if (file != null) {
				// A .vcf file is read as VCF; anything else is read as a track with all its
				// columns.
				fileAnnotator = file.getName().toLowerCase().endsWith(".vcf") ? new VcfFileAnnotator(file.getAbsolutePath())
						: new TrackFileAnnotator(file.getAbsolutePath(), null);
			}
		}
		return fileAnnotator;
	}

	@Override
	public String[] getAnnotations(VcfEntry vcfEntry) {
		IAnnotator annotator = annotator();
		return annotator == null ? null : annotator.getAnnotations(vcfEntry);
	}

	@Override
	public String[] getAnnotations(Marker marker, String chromosome) {
		IAnnotator annotator = annotator();
		return annotator == null ? null : annotator.getAnnotations(marker, chromosome);
	}

	@Override
	public String[] getAnnotatedColumns() {
		IAnnotator annotator = annotator();
		// No file gives no columns rather than null.
		return annotator == null ? new String[0] : annotator.getAnnotatedColumns();
	}
}
