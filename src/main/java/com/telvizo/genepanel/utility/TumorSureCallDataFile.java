package com.telvizo.genepanel.utility;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * A tumor/normal pair: the tumor sample first in the data list, then the normal sample.
 */
public class TumorSureCallDataFile extends AbstractSureCallDataFile {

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

	/** The tumor sample's file. */
	public String getTumorFile() {
		return getFileOf(0);
	}

	/** The normal sample's file, or null when the pair has no second sample. */
	public String getNormalFile() {
		return getFileOf(1);
	}

	protected String getFileOf(int index) {
		// An index past the end gives null instead of throwing, so a pair with only a tumor sample
		// has a null normal file.
		if (dataList.size() <= index) {
			return null;
		}
		// The entry must be an AbstractSingleSureCallDataFile, else a ClassCastException is
		// thrown.
		return ((AbstractSingleSureCallDataFile) dataList.get(index)).getFilePaths();
	}

	/** A pair has no file of its own: its samples' files are updated one by one. */
	@Override
	public void updateFilePath(String filePath) {
		throw new UnsupportedOperationException("updateFilePath on a sample group; update its samples");
	}
}
