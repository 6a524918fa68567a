package com.telvizo.genepanel.utility;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * A family trio: child, mother and father, in that order in the data list.
 */
public class TrioSureCallDataFile extends AbstractSureCallDataFile {

	@Expose
	protected ArrayList<AbstractSureCallDataFile> dataList = new ArrayList<AbstractSureCallDataFile>();

	@SuppressWarnings("unchecked")
	@Override
	public <T extends AbstractSureCallDataFile> ArrayList<T> getDataList() {
		// The caller picks T. The cast is unchecked, so a wrong T fails only when an element is
		// read.
		return (ArrayList<T>) dataList;
	}

	public void setDataList(ArrayList<AbstractSureCallDataFile> dataList) {
		this.dataList = dataList;
	}

	public String getChildFilePath() {
		// The list needs at least three entries, each an AbstractSingleSureCallDataFile. Fewer
		// entries throw IndexOutOfBoundsException; another type throws ClassCastException.
		return ((AbstractSingleSureCallDataFile) dataList.get(0)).getFilePaths();
	}

	public String getMotherFilePath() {
		return ((AbstractSingleSureCallDataFile) dataList.get(1)).getFilePaths();
	}

	public String getFatherFilePath() {
		return ((AbstractSingleSureCallDataFile) dataList.get(2)).getFilePaths();
	}

	/** A trio has no file of its own: its samples' files are updated one by one. */
	@Override
	public void updateFilePath(String filePath) {
		throw new UnsupportedOperationException("updateFilePath on a sample group; update its samples");
	}
}
