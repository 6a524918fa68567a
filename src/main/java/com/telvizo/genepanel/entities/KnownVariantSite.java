package com.telvizo.genepanel.entities;

import java.util.Set;

/**
 * A known-variant site split out of an imported file: its id (the name of its folder under the
 * sites folder), its name, the file it came from, its BED column names, row count, validity and
 * chromosomes.
 */
public class KnownVariantSite extends AbstractGPREntity {

	private static final long serialVersionUID = 1L;

	private String inputFilePath;
	/**
	 * Null until the site is saved; it is not derived from the id.
	 */
	private String savedFolderPath;
	/**
	 * Kept as an Object: stored and answered exactly as given.
	 */
	private Object genomeBuild;
	private String columnNames;
	/**
	 * 0 until set.
	 */
	private int rowCount;
	private boolean validBedFile;
	/**
	 * Null until set; the constructor does not fill it.
	 */
	private Set<String> chromosomeNames;

	public KnownVariantSite(String siteName, String inputFilePath) {
		// A new id from the prefix KnownVariantSite, the time and a UUID, so it can serve as the
		// site's folder name.
		this.entityID = newID("KnownVariantSite");
		this.entityName = siteName;
		this.inputFilePath = inputFilePath;
	}

	public String getSiteID() {
		return entityID;
	}

	public String getSiteName() {
		return entityName;
	}

	public String getSavedFolderPath() {
		return savedFolderPath;
	}

	public void setSavedFolderPath(String savedFolderPath) {
		this.savedFolderPath = savedFolderPath;
	}

	public Object getGenomeBuild() {
		return genomeBuild;
	}

	public void setGenomeBuild(Object genomeBuild) {
		this.genomeBuild = genomeBuild;
	}

	public String getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(String columnNames) {
		this.columnNames = columnNames;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public boolean isValidBedFile() {
		return validBedFile;
	}

	public void setValidBedFile(boolean validBedFile) {
		this.validBedFile = validBedFile;
	}

	public Set<String> getChromosomeNames() {
		return chromosomeNames;
	}

	public void setChromosomeNames(Set<String> chromosomeNames) {
		this.chromosomeNames = chromosomeNames;
	}
}
