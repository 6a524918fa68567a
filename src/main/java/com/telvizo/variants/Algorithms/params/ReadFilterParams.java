/*
 * Holds read-filtering settings: a minimum read length, a minimum mapping quality, a bad-mate
 * flag, and optional lists of sample IDs and amplicons. The only constructor sets all five fields,
 * so the declared defaults of 24 and 20 never survive construction; the setters change values
 * afterwards.
 */
package com.telvizo.variants.Algorithms.params;

import java.io.Serializable;
import java.util.List;

public class ReadFilterParams implements Serializable
{

	private static final long serialVersionUID = -2781441501497700820L;
	private int minReadLength = 24;
	private int minMappingQuality = 20;
	private boolean filterBadMate = false;
	/**
	 * Both lists are kept by reference as given, and null stays null.
	 */
	private List<String>sampleIDstoFilter = null;
	private List<String>ampliconsToFilter = null;
		
	
	
	public int getMinReadLength() {
		return minReadLength;
	}


	public void setMinReadLength(int minReadLength) {
		this.minReadLength = minReadLength;
	}


	public int getMinMappingQuality() {
		return minMappingQuality;
	}


	public void setMinMappingQuality(int minMappingQuality) {
		this.minMappingQuality = minMappingQuality;
	}


	public boolean isFilterBadMate() {
		return filterBadMate;
	}


	public void setFilterBadMate(boolean filterBadMate) {
		this.filterBadMate = filterBadMate;
	}


	public List<String> getSampleIDstoFilter() {
		return sampleIDstoFilter;
	}


	public void setSampleIDstoFilter(List<String> sampleIDstoFilter) {
		this.sampleIDstoFilter = sampleIDstoFilter;
	}


	public List<String> getAmpliconsToFilter() {
		return ampliconsToFilter;
	}


	public void setAmpliconsToFilter(List<String> ampliconsToFilter) {
		this.ampliconsToFilter = ampliconsToFilter;
	}


	/**
	 * Stores the arguments without checks, so zero or negative thresholds are accepted.
	 */
	public ReadFilterParams(int minReadLength, int minMappingQuality, boolean filterBadMate, List<String> sampleIDstoFilter, List<String> ampliconsToFilter)
	{
		this.minReadLength = minReadLength;
		this.minMappingQuality = minMappingQuality;
		this.filterBadMate = filterBadMate;
		this.sampleIDstoFilter = sampleIDstoFilter;
		this.ampliconsToFilter = ampliconsToFilter;
		
	}
	
	public static void main(String[] args) {
	}

}
