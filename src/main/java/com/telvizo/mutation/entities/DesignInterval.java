/*
 * Holds one interval line together with the track and folder it came from, and a validity flag
 * that callers set. The string getters return an empty string rather than null.
 */
package com.telvizo.mutation.entities;

public class DesignInterval {
	
	
	private String trackFolder;
	private String intervalLine;	
	private String track;
	private boolean isValidInterval;
	
	

	public String getTrackFolder() {
		if(trackFolder != null)
			return trackFolder;		
		return "";
	}
	public void setTrackFolder(String trackFolder) {
		this.trackFolder = trackFolder;
	}
	
	public String getIntervalLine() {
		if(intervalLine!=null)
			return intervalLine.trim();
		return "";
	}
	public void setIntervalLine(String intervalLine) {
		this.intervalLine = intervalLine;
	}
	
	public String getTrack() {
		if(track!=null)
			return track;		
		return "";
	}
	public void setTrack(String track) {
		this.track = track;
	}
	
	/**
	 * Returns the first tab-separated field only when the line has at least two fields. For
	 * example, "chr1\t100\t200" gives "chr1", while "chr1" or a null or empty line gives null.
	 */
	public String getChrom(){
		String chrom = null;
		
		if((intervalLine!=null) && (!intervalLine.isEmpty())){
			String[] rowVector = intervalLine.split("\t");
			
			if(rowVector.length > 1){
				chrom = rowVector[0];			
			}		
		}
		
		return chrom;
	}
	
	public boolean isValidInterval() {
		return isValidInterval;
	}
	public void setValidInterval(boolean isValid) {
		this.isValidInterval = isValid;
	}
	
}
