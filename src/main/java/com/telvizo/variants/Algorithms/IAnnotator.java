package com.telvizo.variants.Algorithms;

/**
 * An annotator of a VCF file: told the file, the design, the annotation folder and the selected
 * track, it loads the file's entries and annotates them.
 */
public interface IAnnotator {

	/**
	 * This says whether the annotations come from files on disk.
	 */
	boolean isAnnotateFromFilesystem();

	void setVcfFileName(String vcfFileName);

	void setDesign(String design);

	void setAnnotationFolder(String annotationFolder);

	void setSelectedTrackNameForAnnotation(String trackName);

	void setSelectedTrackFolderPathForAnnotation(String trackFolderPath);

	void setClinVarDatabaseToBeUsed(boolean clinVarDatabaseToBeUsed);

	/**
	 * This is boxed Boolean, unlike the other flag setter.
	 */
	void setOverwriteAnnotatedValuesFromTracks(Boolean overwrite);

	void loadVCFFile() throws Exception;

	/**
	 * Sets the annotated VCF's path; with the VCF loaded, this runs the annotation.
	 */
	void setOutputFile(String outputFile) throws Exception;
}
