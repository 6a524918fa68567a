package com.telvizo.variants.Algorithms;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * What every annotator holds: the VCF file and its loaded entries, the design, the annotation
 * folder, the selected track and the output file. Subclasses say where their annotations come
 * from and do the annotating.
 */
public abstract class AbstractAnnotator implements IAnnotator {

	private String vcfFileName;
	private String design;
	private String annotationFolder;
	private String selectedTrackNameForAnnotation;
	private String selectedTrackFolderPathForAnnotation;
	private boolean clinVarDatabaseToBeUsed;
	private boolean overwriteAnnotatedValuesFromTracks;
	private String outputFile;
	private List<VcfEntry> vcfEntries;

	public abstract boolean isConnectedToDatabase();

	public abstract void startAnnotationProcess() throws Exception;

	public abstract boolean checkForFile();

	public abstract boolean annotate() throws Exception;

	/**
	 * Annotations come from files when the annotator's source files are there.
	 */
	@Override
	public boolean isAnnotateFromFilesystem() {
		return isConnectedToDatabase();
	}

	/**
	 * Reads all entries of the VCF file set with setVcfFileName.
	 */
	@Override
	public void loadVCFFile() throws Exception {
		if (vcfFileName == null || !new java.io.File(vcfFileName).canRead()) {
			throw new FileNotFoundException("VCF file not accessible: " + vcfFileName);
		}
		VcfFileIterator iterator = new VcfFileIterator(vcfFileName);
		vcfEntries = iterator.load();
	}

	public String getVcfFileName() {
		return vcfFileName;
	}

	@Override
	public void setVcfFileName(String vcfFileName) {
		this.vcfFileName = vcfFileName;
	}

	public String getDesign() {
		return design;
	}

	@Override
	public void setDesign(String design) {
		this.design = design;
	}

	public String getAnnotationFolder() {
		return annotationFolder;
	}

	@Override
	public void setAnnotationFolder(String annotationFolder) {
		this.annotationFolder = annotationFolder;
	}

	public String getSelectedTrackNameForAnnotation() {
		return selectedTrackNameForAnnotation;
	}

	@Override
	public void setSelectedTrackNameForAnnotation(String trackName) {
		this.selectedTrackNameForAnnotation = trackName;
	}

	public String getSelectedTrackFolderPathForAnnotation() {
		return selectedTrackFolderPathForAnnotation;
	}

	@Override
	public void setSelectedTrackFolderPathForAnnotation(String trackFolderPath) {
		this.selectedTrackFolderPathForAnnotation = trackFolderPath;
	}

	public boolean isClinVarDatabaseToBeUsed() {
		return clinVarDatabaseToBeUsed;
	}

	@Override
	public void setClinVarDatabaseToBeUsed(boolean clinVarDatabaseToBeUsed) {
		this.clinVarDatabaseToBeUsed = clinVarDatabaseToBeUsed;
	}

	public boolean isOverwriteAnnotatedValuesFromTracks() {
		return overwriteAnnotatedValuesFromTracks;
	}

	@Override
	public void setOverwriteAnnotatedValuesFromTracks(Boolean overwrite) {
		this.overwriteAnnotatedValuesFromTracks = overwrite != null && overwrite;
	}

	public String getOutputFile() {
		return outputFile;
	}

	@Override
	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	public List<VcfEntry> getVcfEntries() {
		return vcfEntries;
	}

	public void setVcfEntries(List<VcfEntry> vcfEntries) {
		this.vcfEntries = vcfEntries;
	}
}
