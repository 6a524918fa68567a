/*
 * Holds normalizer settings: an integer analysis type, an array of input files, a design file path
 * and a region type that starts as GENERIC. One constructor sets only the analysis type; the other
 * passes a name to Parameters and leaves the type at 0.
 */
package com.telvizo.variants.Algorithms.params;

import com.telvizo.variants.Algorithms.Parameters;
import com.telvizo.variants.Algorithms.suresnp.Region;

public class NormalizerParams extends Parameters implements IParams {

	private int analysis_type=0;
	
	/**
	 * Null until setInputFiles is called; getInputs hands back this same array, not a copy.
	 */
	private String[] inputFiles=null;
	
	private String DesignFile=null;
	
	private Region.RegionType type=Region.RegionType.GENERIC;
	
	
	
	private static final long serialVersionUID = -3113869058511337820L;
	
	
	/**
	 * @return the analysis_type
	 */
	public int getAnalysis_type() {
		return analysis_type;
	}

	/**
	 * @param analysis_type
	 *            the analysis_type to set
	 */
	public void setAnalysis_type(int analysis_type) {
		this.analysis_type = analysis_type;
	}
	
	public String[] getInputs() {
		return this.inputFiles;
	}

	public void setInputFiles(String[] inputFiles) {
		this.inputFiles = inputFiles;
	}

	/**
	 * @return the designFile
	 */
	public String getDesignFile() {
		return DesignFile;
	}

	/**
	 * @param designFile the designFile to set
	 */
	public void setDesignFile(String designFile) {
		DesignFile = designFile;
	}
	
	

	/**
	 * @return the type
	 */
	public Region.RegionType getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(Region.RegionType type) {
		this.type = type;
	}

	public NormalizerParams(int analysis_type) {
		this.analysis_type=analysis_type;
	}
	


	/**
	 * The name goes to the Parameters constructor; every other field keeps its default.
	 */
	public NormalizerParams(String name)
	{
		super(name);
	}

	public static void main(String[] args) {
		
		

	}

}
