package com.telvizo.mutation.steps.annotations;

import java.io.File;

/**
 * The annotators of the job's selected annotation version folder; the ClinVar source is that
 * folder's ClinVar file.
 */
public class AnnotationVersionHolder implements IAnnotatorHolder {

	private File versionFolder;
	private ClinVarFileAnnotator clinVarAnnotator;

	public synchronized void setVersionFolder(File versionFolder) {
		// The same folder keeps the cached annotator; a new folder, or null, drops it so the next
		// call reads that folder's file.
		if (versionFolder == null || !versionFolder.equals(this.versionFolder)) {
			this.versionFolder = versionFolder;
			this.clinVarAnnotator = null;
		}
	}

	public synchronized File getVersionFolder() {
		return versionFolder;
	}

	/**
	 * True when the selected version folder has a ClinVar file.
	 */
	@Override
	public synchronized boolean isReadyToConnect() {
		// A null folder gives false.
		return ClinVarFileAnnotator.findClinVarFile(versionFolder) != null;
	}

	@Override
	public synchronized IAnnotator getClinVarAnnotator() {
		if (clinVarAnnotator == null) {
			// Built without reading anything; its file is found on the first annotation call.
			clinVarAnnotator = new ClinVarFileAnnotator(versionFolder);
		}
		return clinVarAnnotator;
	}
}
