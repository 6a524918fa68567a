package com.telvizo.variants.Algorithms.params;

import com.telvizo.genepanel.utility.BamUtil;
import com.telvizo.variants.Algorithms.Parameters;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.log4j.Logger;

/**
 * Parameters for the annotator algorithm
 * 
 * @param gWAS   Path to GWAS annotation file
 * @param cOSMIC  Path to COSMIC annotation source
 * @param dbNSFPFolder  Folder containing the dbNSFP annotation files
 * @param otherSources additional annotation sources
 */
public class AnnotatorParams  extends Parameters {


	private static final long serialVersionUID = 2737444603206126182L;
	private static Logger objLogger = Logger.getLogger(AnnotatorParams.class.getName());
	
	private String gWAS = null;
	private String cOSMIC = null ;
	private String dbNSFPFolder = null;
	private String[] otherSources = null;
	private boolean gwasUsable = false;
	private boolean cosmicUsable = false;
	private boolean dbNSFPUsable = false;
	private boolean othersUsable = false;
	private String outputVCFPath = null;


	private int numAnnotationSources = 0;


	public AnnotatorParams(String outputVCFPath)
	{
		super(outputVCFPath);
		this.outputVCFPath = outputVCFPath;
		this.algoName = "Annotator";
		
	}
	/**
	 * Each source is checked by validate; one that fails is only logged, not thrown, so
	 * construction succeeds even when no source is usable.
	 */
	public AnnotatorParams(String gWAS, String cOSMIC, String dbNSFPFolder, String[] otherSources) throws FileNotFoundException {
		super();
		this.validate(gWAS, cOSMIC, dbNSFPFolder, otherSources);
		this.algoName = "Annotator";
	}

	/*** check that parameters are sensible.
	 * Specifies what sources can be used for annotation
	 * 
	 * @param gWAS
	 * @param cOSMIC
	 * @param dbNSFPFolder
	 * @param otherSources
	 * @throws FileNotFoundException
	 */
	public void validate(String gWAS, String cOSMIC, String dbNSFPFolder,
			String[] otherSources) throws FileNotFoundException {
		// Each of the three named sources is checked on its own, and each one that passes sets its
		// path, sets its usable flag and adds one to numAnnotationSources; one that fails leaves
		// its field null and its flag false.
		if (!BamUtil.checkFile(gWAS) )
		{
			objLogger.debug("the GWAS catalog  file "+ gWAS + " not accessible");
		}
		else
		{
			this.gWAS = gWAS;
			this.gwasUsable = true;
			numAnnotationSources ++;
		}
		if (!BamUtil.checkFile(cOSMIC) )
		{
			objLogger.debug("the COSMIC  file "+ cOSMIC + " not accessible");
		}
		else
		{
			this.cOSMIC = cOSMIC;
			this.cosmicUsable = true;
			numAnnotationSources ++;
		}
		
		if (!BamUtil.checkFile(dbNSFPFolder))
		{
			objLogger.debug("the dbnsfpFolder "+ dbNSFPFolder + " not accessible");
		}
		else
		{
			File d = new File(dbNSFPFolder);
			if (!d.isDirectory())
			{
				objLogger.debug("the dbnsfpFolder "+ dbNSFPFolder + "is not a folder");
			}
			else if (    (d.listFiles() != null  ) && (d.listFiles().length != 0))
			{
				
				this.dbNSFPFolder = dbNSFPFolder;
				this.dbNSFPUsable= true;
				numAnnotationSources ++;
			}
			else
			{
				objLogger.debug("the dbnsfpFolder "+ dbNSFPFolder + "is not a folder");
			}
		}
		
		// A null or empty list ends validation here, so othersUsable stays false and the count
		// covers only the three named sources.
		if (   ( otherSources == null ) || 
			   ( otherSources.length == 0)     )
			{
				objLogger.debug("using default sources");
				return;
			}
	
		boolean othersOk = true;
			// One missing file rejects the whole list: the loop stops at the first bad entry and
			// nothing from otherSources is kept or counted.
			for (String other : otherSources)
			{
				if (!BamUtil.checkFile(other ))
					{
						objLogger.debug("the file "+ other + "specified in other sources , does not exist");
						othersOk = false;
						break;
					}
			}
			if (othersOk)
			{
				this.otherSources = otherSources;
				this.othersUsable = true;
				// Each extra file adds one. For example, GWAS and COSMIC usable plus three other
				// files gives 2 + 3 = 5.
				this.numAnnotationSources = numAnnotationSources + otherSources.length;
			}
	}

	public static void main(String[] args) {

	}

	/**
	 * @return the gWAS
	 */
	public String getGWAS() {
		return gWAS;
	}

	/**
	 * @param gWAS the gWAS to set
	 */
	public void setGWAS(String gWAS) {
		this.gWAS = gWAS;
	}

	/**
	 * @return the cOSMIC
	 */
	public String getCOSMIC() {
		return cOSMIC;
	}

	/**
	 * @param cOSMIC the cOSMIC to set
	 */
	public void setCOSMIC(String cOSMIC) {
		this.cOSMIC = cOSMIC;
	}



	/**
	 * @return the dbNSFPFolder
	 */
	public String getDbNSFPFolder() {
		return dbNSFPFolder;
	}


	/**
	 * @param dbNSFPFolder the dbNSFPFolder to set
	 */
	public void setDbNSFPFolder(String dbNSFPFolder) {
		this.dbNSFPFolder = dbNSFPFolder;
	}


	/**
	 * @return the otherSources
	 */
	public String[] getOtherSources() {
		return otherSources;
	}


	/**
	 * @param otherSources the otherSources to set
	 */
	public void setOtherSources(String[] otherSources) {
		this.otherSources = otherSources;
	}


	public boolean isGwasUsable() {
		return gwasUsable;
	}


	public void setGwasUsable(boolean gwasUsable) {
		this.gwasUsable = gwasUsable;
	}


	public boolean isCosmicUsable() {
		return cosmicUsable;
	}


	public void setCosmicUsable(boolean cosmicUsable) {
		this.cosmicUsable = cosmicUsable;
	}


	public boolean isDbNSFPUsable() {
		return dbNSFPUsable;
	}


	public void setDbNSFPUsable(boolean dbNSFPUsable) {
		this.dbNSFPUsable = dbNSFPUsable;
	}


	public boolean isOthersUsable() {
		return othersUsable;
	}


	public void setOthersUsable(boolean othersUsable) {
		this.othersUsable = othersUsable;
	}
	/**
	 * @return the outputVCFPath
	 */
	public String getOutputVCFPath() {
		return outputVCFPath;
	}
	/**
	 * @param outputVCFPath the outputVCFPath to set
	 */
	public void setOutputVCFPath(String outputVCFPath) {
		this.outputVCFPath = outputVCFPath;
	}
	/**
	 * @return the numAnnotationSources
	 */
	public int getNumAnnotationSources() {
		return numAnnotationSources;
	}
	/**
	 * @param numAnnotationSources the numAnnotationSources to set
	 */
	public void setNumAnnotationSources(int numAnnotationSources) {
		// This overwrites the count that validate works out; it is not checked against the usable
		// flags.
		this.numAnnotationSources = numAnnotationSources;
	}


	
	
}
