package com.telvizo.variants.Algorithms.params;

import com.telvizo.variants.Algorithms.Parameters;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/***
 * Object to hold  the parameters for the effects predictor algorithm
 * @param effectsConfig the config file from snpEff
 * @param genomeRefFolder The path to the location of the build files.
 * @param targetRegions the target regions
 * 
 */
public class EffectPredictorParams extends Parameters {

	private static final long serialVersionUID = -4646321075919856119L;

	

	private static Logger objLogger = Logger.getLogger(EffectPredictorParams.class.getName());

	private String effectsConfig = null;
	private String genomeRefFolder = null;
	private final String genomeVesrion ="hg19";
	private boolean multiThreaded =true;
	private boolean overrideClassification = true;
	private boolean downLoaded = true;
	private boolean built = true;
	private String effectCommand = "effect";
	private String targetRegions = null;     // the target regions
	private String inputVCF = null;
	/**
	 * This is left at 0 unless setNCodons is called.
	 */
	private int NCodons; //number of codons to allow for boundary effects
	private int padding = 0;  //padding to allow boundary effects

	/**
	 * outputFile is not passed to super() or stored. Only the config, the reference folder and the
	 * target regions are kept.
	 */
	public EffectPredictorParams(String outputFile, String effectsConfig, String genomeRefFolder,String targetRegions) {
		super();
		this.algoName = "EffectPredictor";
		this.effectsConfig = effectsConfig;
		this.genomeRefFolder = genomeRefFolder;
		this.targetRegions = targetRegions;
		
	}

	/*
	 * the commands for efects predictor
	 * there are three flavors DOWNLOAD    BUILD    EFFECTS
	 */
	@Override
	public List<String[]>  GetCommands()
	{
		objLogger.debug("getting Commands for effects");
		List<  String[]  > results = new ArrayList<String[]>();
		List<String> result = new ArrayList<String>();
		if (this.effectCommand.equalsIgnoreCase("build"))
		{
			result.add("build");
			// Build and download read the genome name from genomeVesrion, the same as effects.
			result.add(this.genomeVesrion);
			result.add("-refseq");
			result.add("-c");
			result.add(this.effectsConfig);
			result.add("-nolog");
			results.add(result.toArray(new String [0]));
			return results;
		}
		if (this.effectCommand.equalsIgnoreCase("download"))
		{
			result.add("download");
			result.add(this.genomeVesrion);
			result.add("-c");
			result.add(this.effectsConfig);
			result.add("-nolog");
			
			results.add(result.toArray(new String [0]));
			return results;
		}
		if (this.effectCommand.equalsIgnoreCase("effects"))
		{
			result.add("effects");
			result.add("-chr");
			result.add("chr");
			// The genome name is read from genomeVesrion, the same as build and download.
			result.add(this.genomeVesrion);		
			result.add("-c");
			result.add(this.effectsConfig);		
			results.add(result.toArray(new String [0]));
			return  results;
		}
		// The command is set to "ERROR" before it is logged, so the message always shows "ERROR"
		// and never the value that was rejected. From then on every call falls through to null
		// until setEffectCommand is called again.
		this.effectCommand= "ERROR";
		objLogger.error("wrong command to Effect parameters" + this.effectCommand,  new Exception("wrong command :expecting effects, download or build") );
		// Callers get null, not an empty list, when the command is not recognised, so they must
		// check for null.
		return null;
		
	}

	/**
	 * @return the effectsConfig
	 */
	public String getEffectsConfig() {
		return effectsConfig;
	}

	/**
	 * @param effectsConfig the effectsConfig to set
	 */
	public void setEffectsConfig(String effectsConfig) {
		this.effectsConfig = effectsConfig;
	}



	/**
	 * @return the genomeRefFolder
	 */
	public String getGenomeRefFolder() {
		return genomeRefFolder;
	}

	/**
	 * @param genomeRefFolder the genomeRefFolder to set
	 */
	public void setGenomeRefFolder(String genomeRefFolder) {
		this.genomeRefFolder = genomeRefFolder;
	}

	/**
	 * @return the multiThreaded
	 */
	public boolean isMultiThreaded() {
		return multiThreaded;
	}

	/**
	 * @param multiThreaded the multiThreaded to set
	 */
	public void setMultiThreaded(boolean multiThreaded) {
		this.multiThreaded = multiThreaded;
	}

	/**
	 * @return the overrideClassification
	 */
	public boolean isOverrideClassification() {
		return overrideClassification;
	}

	/**
	 * @param overrideClassification the overrideClassification to set
	 */
	public void setOverrideClassification(boolean overrideClassification) {
		this.overrideClassification = overrideClassification;
	}



	/**
	 * @return the nCodons
	 */
	public int getNCodons() {
		return NCodons;
	}

	/**
	 * @param nCodons the nCodons to set
	 */
	public void setNCodons(int nCodons) {
		NCodons = nCodons;
	}

	/**
	 * @return the effectCommand
	 */
	public String getEffectCommand() {
		return effectCommand;
	}

	/**
	 * @param effectCommand the effectCommand to set
	 */
	public void setEffectCommand(String effectCommand) {
		this.effectCommand = effectCommand;
	}

	/**
	 * @return the downLoaded
	 */
	public boolean isDownLoaded() {
		return downLoaded;
	}

	/**
	 * @param downLoaded the downLoaded to set
	 */
	public void setDownLoaded(boolean downLoaded) {
		this.downLoaded = downLoaded;
	}

	/**
	 * @return the built
	 */
	public boolean isBuilt() {
		return built;
	}

	/**
	 * @param built the built to set
	 */
	public void setBuilt(boolean built) {
		this.built = built;
	}

	/**
	 * @return the genomeVesrion
	 */
	public String getGenomeVesrion() {
		return genomeVesrion;
	}

	/**
	 * @return the inputVCF
	 */
	public String getInputVCF() {
		return inputVCF;
	}

	/**
	 * @param inputVCF the inputVCF to set
	 */
	public void setInputVCF(String inputVCF) {
		this.inputVCF = inputVCF;
	}
		
	
	
	

	
}
