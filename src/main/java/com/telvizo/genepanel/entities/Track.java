package com.telvizo.genepanel.entities;

import java.util.Set;

/**
 * A track split out of an imported BED file: its id (the name of its folder under the track
 * folder), its name, its BED file, column names, row count, validity and chromosomes, and the
 * folder it is saved in.
 */
public class Track extends AbstractGPREntity {

	private static final long serialVersionUID = 1L;

	private String bedFile;
	/**
	 * Null until the track is saved.
	 */
	private String savedFolderPath;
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

	public Track(String trackName, String bedFile) {
		// The prefix Track plus the time and a UUID makes an id unique enough to name the track's
		// folder.
		this.entityID = newID("Track");
		this.entityName = trackName;
		this.bedFile = bedFile;
	}

	public String getTrackID() {
		return entityID;
	}

	public String getTrackName() {
		return entityName;
	}

	/**
	 * Renaming changes only the name; the id, and so the folder name, stay the same.
	 */
	public void setTrackName(String trackName) {
		this.entityName = trackName;
	}

	public String getBedFile() {
		return bedFile;
	}

	public void setBedFile(String bedFile) {
		this.bedFile = bedFile;
	}

	public String getSavedFolderPath() {
		return savedFolderPath;
	}

	public void setSavedFolderPath(String savedFolderPath) {
		this.savedFolderPath = savedFolderPath;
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
