/*
 * Holds the settings for the amplicon-mapping step: input BAM, design BED, output BAM and BED
 * paths, assay and input type, and the match offset. MapReadstoAmplicon reads them through
 * getInputFiles, getDesignFileName, getOutputBam, getOutputBed, getOffset, getAssayType and
 * getInputType. Each of the three constructors fills a different group of fields and leaves the
 * rest at their defaults.
 */
package com.telvizo.variants.Algorithms.snppet;

import com.telvizo.variants.Algorithms.Parameters;

public class MapReadstoAmpliconsParams extends Parameters {
	private String bedFile=null;
	private String bamFile=null;
	private String processedBedFile=null;
	private String processedBamFile=null;

	/**
	 * Tolerance used when design coordinates are keyed. With offset 2, a BED start p is stored
	 * under p-2 through p+2, five keys in all; 0 keeps exact matches only.
	 */
	private int offset=0;
	private String inputType;
	private String assayType;
	private String ampliconBed=null;
	private String analyzableTargetBed=null;
	private String missed=null;
	private String target=null;
	private String inputBam=null;
	private String outputPath=null;
	private String outputBed=null;
	private String outputBam=null;
	
	
	public String getAmpliconBed() {
		return ampliconBed;
	}

	public void setAmpliconBed(String ampliconBed) {
		this.ampliconBed = ampliconBed;
	}

	public String getAnalyzableTargetBed() {
		return analyzableTargetBed;
	}

	public void setAnalyzableTargetBed(String analyzableTargetBed) {
		this.analyzableTargetBed = analyzableTargetBed;
	}

	public String getMissed() {
		return missed;
	}

	public void setMissed(String missed) {
		this.missed = missed;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * The outputBam and outputBed arguments are stored in processedBamFile and processedBedFile,
	 * which getOutputBam and getOutputBed return.
	 */
	public MapReadstoAmpliconsParams(String bamFile, String bedFile, String outputBam, String outputBed, String assayType, String inputType){
		this.bamFile=bamFile;
		this.bedFile=bedFile;
		this.offset=0;
		this.assayType=assayType;
		this.processedBamFile=outputBam;
		this.processedBedFile=outputBed;
		this.inputType=inputType;
	}
	
	public String getInputType() {
		return inputType;
	}

	/**
	 * Fixed sample paths are set here, while assayType and inputType are left unset.
	 */
	public MapReadstoAmpliconsParams(String algoName) {
		super(algoName);
		bedFile="C:/Users/sampleuser/Desktop/halo_fas_data/ConnectAmplicons.bed";
		bamFile="C:/Users/sampleuser/Desktop/halo_fas_data/ConnectTissueNeuro1_query.bam";
		String outputFolder="C:/Users/sampleuser/Desktop/MapReadstoAmplicons/";
		processedBamFile=outputFolder+"Annotated.bam";
		processedBedFile=outputFolder+"Annotated.bed";

		offset=0;
	}
	
	public MapReadstoAmpliconsParams(String inputBam, String ampliconBed, String analyzableTargetBed, String missed, String target){
		this.inputBam=inputBam;
		this.ampliconBed=ampliconBed;
		this.analyzableTargetBed=analyzableTargetBed;
		this.missed=missed;
		this.target=target;
		
	}
	
	@Override
	public String getInputFiles() {
		return bamFile;
	}

	public String getOutputBam() {
		return processedBamFile;
	}

	public String getDesignFileName() {
		return bedFile;
	}

	public String getOutputBed() {
		return processedBedFile;
	}

	public int getOffset() {
		return offset;
	}

	public String getAssayType() {

		return assayType;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
}
