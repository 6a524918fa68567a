/*
 * Holds one sample's coverage figures and writes two tab-separated text files from them into the
 * job output folder, with each depth divided by the sample's average depth. Callers fill the
 * fields through the setters first. writeReferenceReadDepthFile needs the per-interval averages,
 * and writeQuantileFile needs the per-base depths. Both need avgReadDepth, plus the folder and
 * sample id that form the file names.
 */
package com.telvizo.copynumber.QCMetrics;

import htsjdk.samtools.util.Interval;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

public class QCCoverageData {

	private int[] depths = null;
	private int avgReadDepth = 0;
	private boolean isRef = false;
	private String joboutputFolder = "";
	private String sampleId = "";
	private HashMap<Interval, Double> avgReadDepthIntvs = new HashMap<Interval, Double>();
	private String REFERENCE_READ_DEPTH_FILE = "referenceReadDepth.txt";
	private String READ_DEPTH_QUANTILE_FILE = "quantileReadDepth.txt";

	/**
	 * Writes one line per interval: its text form, a tab, and its average depth over avgReadDepth,
	 * so 45.0 with avgReadDepth 30 gives 1.5. Lines follow HashMap order, not genomic order. An
	 * avgReadDepth of 0 gives Infinity or NaN rather than an exception.
	 */
	public void writeReferenceReadDepthFile(){

		PrintWriter pwFile = null;
		try{
			pwFile = new PrintWriter(joboutputFolder + "/" + sampleId + "_" + REFERENCE_READ_DEPTH_FILE);
			for(Interval i : avgReadDepthIntvs.keySet()){
				pwFile.println(i.toString() + "\t" + (avgReadDepthIntvs.get(i)*1.0/avgReadDepth));
			}

			pwFile.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(pwFile != null)
				pwFile.close();
		}
	}

	public void writeQuantileFile(){

		PrintWriter pwFile = null;
		// depths must be set before this call; the array is sized outside the try, so a null
		// depths throws NullPointerException to the caller.
		double[] readDepths = new double[depths.length]; 
		try{
			pwFile = new PrintWriter(joboutputFolder + "/" +sampleId + "_" + READ_DEPTH_QUANTILE_FILE);

			for(int i=0 ; i<depths.length ; i++)
				readDepths[i] = depths[i]*1.0/avgReadDepth; 

			Percentile percentile = new Percentile();
			percentile.setData(readDepths);

			// Writes the 2nd, 4th, ... 100th percentiles as 50 lines of percent, tab, normalized
			// depth. With depths {10,20,30,40} and avgReadDepth 25 the data are {0.4,0.8,1.2,1.6},
			// and the 100 line holds 1.6.
			for(int i=2 ; i<=100 ; i=i+2){
				pwFile.println(i + "\t" + percentile.evaluate(i));
			}

			pwFile.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(pwFile != null)
				pwFile.close();
		}
	}

	public int[] getDepths() {
		return depths;
	}
	public void setDepths(int[] depths) {
		this.depths = depths;
	}
	public boolean isRef() {
		return isRef;
	}
	public void setRef(boolean isRef) {
		this.isRef = isRef;
	}

	public String getJoboutputFolder() {
		return joboutputFolder;
	}
	public void setJoboutputFolder(String joboutputFolder) {
		this.joboutputFolder = joboutputFolder;
	}

	public HashMap<Interval, Double> getAvgReadDepthIntvs() {
		return avgReadDepthIntvs;
	}
	public void setAvgReadDepthIntvs(HashMap<Interval, Double> avgReadDepthIntvs) {
		this.avgReadDepthIntvs = avgReadDepthIntvs;
	}

	public String getSampleId() {
		return sampleId;
	}
	public void setSampleId(String sampleId) {
		this.sampleId = sampleId;
	}

	public int getAvgReadDepth() {
		return avgReadDepth;
	}
	/**
	 * The long is narrowed to int, so averages beyond Integer.MAX_VALUE wrap.
	 */
	public void setAvgReadDepth(long avgDepth) {
		this.avgReadDepth = (int)avgDepth;
	}
	public String getREFERENCE_READ_DEPTH_FILE() {
		return REFERENCE_READ_DEPTH_FILE;
	}
	public String getREAD_DEPTH_QUANTILE_FILE() {
		return READ_DEPTH_QUANTILE_FILE;
	}


}
