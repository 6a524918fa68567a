/*
 * Holds the settings for one read-alignment run and turns them into command-line argument arrays
 * for external tools. A constructor stores the aligner choice, reference and executable paths and
 * the input FASTQ list, maps the quality-encoding label to a code, and runs Validate, which checks
 * the paths and sets the paired-end flag from the FASTQ count. The command builders then read that
 * shared state. For BWA, GetSuffixCommands must run before GetSamGenerationCommand, because it
 * fills the .sai list that the latter reads by index. The SAM-to-BAM builders derive
 * finalOutputPath from outputBamPath, the read-group map and sampleID, and several builders change
 * fields as they run, so call order matters.
 */
package com.telvizo.variants.Algorithms.params;

import com.telvizo.genepanel.utility.GPRException;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.ProcessCreator;
import com.telvizo.genepanel.utility.PropertyFileReaderWriter;
import com.telvizo.mutation.steps.AlignerStep;
import com.telvizo.variants.Algorithms.Parameters;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class AlignerParams extends Parameters {
	/**
	 * -1 means no penalty was given: both BWA command builders emit the mismatch option only when
	 * the value differs from -1. They cast it to int, so 3.7 is passed as 3.
	 */
	private float misMatchPenalty = -1;
	/**
	 * Used only by the BWA_MEM command, where it is printed in float form, so 30 is sent as
	 * "30.0".
	 */
	private float scoreThreshold = -1;
	/**
	 * Thread count sent as -t to the aln and mem commands and as -n to tmap.
	 */
	private int NumThreads = 4;
	private int minAdaptorOverlapinBases = 1;
	private int maskBases=5;
	/**
	 * Set to 31 only for the Phred +64 label; the constructors add it to the supplied quality
	 * trim.
	 */
	private int encodingOffset = 0;
	private String outputFilterType;
	private boolean secondaryAlignment =false;
	private int bwa_mem_mode = 0;//0: fixed insert size for bwa mem, 1: insert size derived from the interval sizes
	private String barcodeLoc=null;
	private int allowedErrorInAdaptor = 0;
	/**
	 * GetSuffixCommands appends one "<fastq>.sai" path per input on each call without clearing the
	 * list, and GetSamGenerationCommand reads entries 0 and 1.
	 */
	private List<String> inputSuffixArrays = new ArrayList<String>();
	private final int outputFilter = -1;
	private int maxMismatches = 2;
	private String RefrencePath = null;
	private int minimalGapLength = 100;
	private int minMatchingSeedLength = 19;
	private double minfractionRead = 0.3f;
	private double maxFractionRead = 1.0;
	private AlignerStep.AlignerAlgo aligner = null;
	/**
	 * Stays -1 unless the encoding label matches one of the four recognised strings, which give
	 * codes 0 to 3.
	 */
	private int transformEncoding = -1;
	private int qualityTrim = 5;
	private String UtilityPath = null;
	private String readGroupInfo = null;
	private String AgtSeqExe = null;
	private String TMAPUtilityPath = null;
	private List<String> inputFastq = null;
	private final String[] adaptorSequence = null;
	/**
	 * Defaults to true; setInputFastq and Validate set it from the FASTQ count, and it chooses
	 * between sampe and samse and between the two tmap branches.
	 */
	private boolean isPairedEnd = true;
	/**
	 * This is the aligner's redirect target, then the -S input of ConvertSamtoBam, and its ".sam"
	 * suffix is stripped to form finalOutputPath.
	 */
	private String outputBamPath = null;
	private String finalOutputPath = null;
	/**
	 * Read-group fields keyed by SAMPLE_ID, SEQ_PLAT_FORM_STRING, sampleName, DESIGN_NAME and
	 * PLATFORM_UNIT. It must be set before getTMAPCommand or any builder that derives
	 * finalOutputPath, since those call get on it directly.
	 */
	private HashMap<String,String> RGMap;
	private String sampleID;
	/**
	 * Bounds used only when bwa_mem_mode is 1, to derive the insert-size mean and spread.
	 */
	private int minIntervalSize;
	private int maxIntervalSize;
	private static Logger objLogger = Logger.getLogger(AlignerParams.class.getName());
	
	
	/**
	 * @return the bwa_mem_mode
	 */
	public int getBwa_mem_mode() {
		return bwa_mem_mode;
	}

	/**
	 * @param bwa_mem_mode the bwa_mem_mode to set
	 */
	public void setBwa_mem_mode(int bwa_mem_mode) {
		this.bwa_mem_mode = bwa_mem_mode;
	}

	public int getMaskBases() {
		return maskBases;
	}

	public void setMaskBases(int maskBases) {
		this.maskBases = maskBases;
	}

	public int getMinAdaptorOverlapinBases() {
		return minAdaptorOverlapinBases;
	}

	public void setMinAdaptorOverlapinBases(int minAdaptorOverlapinBases) {
		this.minAdaptorOverlapinBases = minAdaptorOverlapinBases;
	}

	public int getAllowedErrorInAdaptor() {
		return allowedErrorInAdaptor;
	}

	public void setAllowedErrorInAdaptor(int allowedErrorInAdaptor) {
		this.allowedErrorInAdaptor = allowedErrorInAdaptor;
	}

	public List<String> getInputSuffixArrays() {
		return inputSuffixArrays;
	}

	public void setInputSuffixArrays(List<String> inputSuffixArrays) {
		this.inputSuffixArrays = inputSuffixArrays;
	}

	public int getNumThreads() {
		return NumThreads;
	}

	public void setNumThreads(int numThreads) {
		NumThreads = numThreads;
	}

	public double getMinfractionRead() {
		return minfractionRead;
	}

	public void setMinfractionRead(double minfractionRead) {
		this.minfractionRead = minfractionRead;
	}

	public int getEncodingOffset() {
		return encodingOffset;
	}

	public void setEncodingOffset(int encodingOffset) {
		this.encodingOffset = encodingOffset;
	}

	public int getTransformEncoding() {
		return transformEncoding;
	}

	public void setTransformEncoding(int transformEncoding) {
		this.transformEncoding = transformEncoding;
	}

	public int getQualityTrim() {
		return qualityTrim;
	}

	public void setQualityTrim(int qualityTrim) {
		this.qualityTrim = qualityTrim;
	}

	public String getReadGroupInfo() {
		return readGroupInfo;
	}

	public void setReadGroupInfo(String readGroupInfo) {
		this.readGroupInfo = readGroupInfo;
	}

	public String getUtilityPath() {
		return UtilityPath;
	}

	public void setUtilityPath(String utilityPath) {
		UtilityPath = utilityPath;
	}

	public void setInputFastq(List<String> inputFastq) {
		// Sizes 1 and 2 set the paired-end flag; any other size leaves it as it was, and a null
		// list throws on size().
		this.inputFastq = inputFastq;
		if (inputFastq.size() == 2) {
			isPairedEnd = true;
		} else if (inputFastq.size() == 1) {
			isPairedEnd = false;
		}
	}

	public String getFinalOutputPath() {
		return finalOutputPath;
	}

	public void setFinalOutputPath(String finalOutputPath) {
		this.finalOutputPath = finalOutputPath;
	}

	public String getOutputBamPath() {
		return outputBamPath;
	}

	public void setOutputBamPath(String outputBamPath) {
		this.outputBamPath = outputBamPath;
	}

	public AlignerParams(AlignerStep.AlignerAlgo p_algorithm, float p_MisMatchPenalty,
			String p_QualityEncoding, float p_ScoreThreshold,
			int p_MaxMissmatches, String p_OutputFilter,
			String P_RefrencelPath, int p_qualityTrim, double minFraction,
			double maxFraction, String p_agtSeqExe, List<String> inputFastq) {

		aligner = p_algorithm;
		misMatchPenalty = p_MisMatchPenalty;
		// Label matching ignores case, so "phred +64" gives code 2 and offset 31. An unrecognised
		// label leaves code -1 and offset 0, and a null label throws.
		if (p_QualityEncoding.equalsIgnoreCase("Auto Detect")) {

			transformEncoding = 0;

		} else if (p_QualityEncoding.equalsIgnoreCase("Phred +33")) {

			transformEncoding = 1;
		} else if (p_QualityEncoding.equalsIgnoreCase("Phred +64")) {

			transformEncoding = 2;
			encodingOffset = 31;

		} else if (p_QualityEncoding.equalsIgnoreCase("Sanger Encoding")) {

			transformEncoding = 3;

		}

		scoreThreshold = p_ScoreThreshold;
		maxMismatches = p_MaxMissmatches;
		outputFilterType = p_OutputFilter;
		RefrencePath = P_RefrencelPath;
		// The offset shifts the trim threshold into the encoding's range: a trim of 20 becomes 51
		// with Phred +64 and stays 20 otherwise.
		qualityTrim = p_qualityTrim + encodingOffset;
		minfractionRead = minFraction;
		maxFractionRead = maxFraction;
		AgtSeqExe = p_agtSeqExe;
		// The TMAP path starts equal to the aligner executable, so Validate checks the same file
		// for either aligner family unless setTMAPUtilityPath changes it.
		TMAPUtilityPath = p_agtSeqExe;

		this.inputFastq = inputFastq;

		// The boolean from Validate is discarded. When Validate gets that far, its lasting effects
		// are clamping maxFractionRead and setting isPairedEnd.
		Validate();

	}
	
	public AlignerParams(AlignerStep.AlignerAlgo p_algorithm, float p_MisMatchPenalty,
			String p_QualityEncoding, float p_ScoreThreshold,
			int p_MaxMissmatches, String p_OutputFilter,
			String P_RefrencelPath, int p_MinimalGapLength,
			int p_minMatchingSeedLength,int p_qualityTrim, double minFraction,
			double maxFraction, String p_agtSeqExe, List<String> inputFastq,int minIntervalSize, 
			int maxIntervalSize) {

		aligner = p_algorithm;
		misMatchPenalty = p_MisMatchPenalty;
		if (p_QualityEncoding.equalsIgnoreCase("Auto Detect")) {

			transformEncoding = 0;

		} else if (p_QualityEncoding.equalsIgnoreCase("Phred +33")) {

			transformEncoding = 1;
		} else if (p_QualityEncoding.equalsIgnoreCase("Phred +64")) {

			transformEncoding = 2;
			encodingOffset = 31;

		} else if (p_QualityEncoding.equalsIgnoreCase("Sanger Encoding")) {

			transformEncoding = 3;

		}

		scoreThreshold = p_ScoreThreshold;
		maxMismatches = p_MaxMissmatches;
		outputFilterType = p_OutputFilter;
		// Beyond the shorter constructor's settings, this stores the gap and seed lengths sent to
		// bwa mem as -w and -k, and the interval bounds used by bwa_mem_mode 1.
		minimalGapLength = p_MinimalGapLength;
		minMatchingSeedLength = p_minMatchingSeedLength;
		RefrencePath = P_RefrencelPath;
		qualityTrim = p_qualityTrim + encodingOffset;
		minfractionRead = minFraction;
		maxFractionRead = maxFraction;
		AgtSeqExe = p_agtSeqExe;
		TMAPUtilityPath = p_agtSeqExe;
		this.inputFastq = inputFastq;
		this.minIntervalSize =minIntervalSize;
		this.maxIntervalSize = maxIntervalSize;
		
		// An optional pipeline property can override maskBases. A missing value, a non-number or a
		// negative number keeps the default 5; "8" sets 8 and "0" sets 0.
		String quality = PipelineUtil.getProperty("MASK_BASES_FORTRIMMER");
		if(quality !=null){
			try {
				int iMaskBases = Integer.parseInt(quality);
				if(iMaskBases>-1){
					setMaskBases(iMaskBases);
				}
			} catch (NumberFormatException e) {
				//do nothing
			}
		}
		
		Validate();

	}

	public AlignerParams(List<String> inputfastqs) {
		// This minimal setup fixes BWA as the aligner, leaves the reference, executable and
		// output-filter fields null, and does not call Validate.
		aligner = AlignerStep.AlignerAlgo.BWA;
		minfractionRead = 40;
		qualityTrim = 30;
		inputFastq = inputfastqs;
	}

	/**
	 * Checks the reference file, the aligner executable, the fraction bounds, the FASTQ count and
	 * the job-executor property file in that order, returning false at the first failure after
	 * logging it. Every exception is caught by the outer handler and also gives false.
	 */
	public boolean Validate() {

		try {
			if (RefrencePath == null || RefrencePath.isEmpty()) {
				objLogger.error("Genome Refrence path not found",
						new Exception("Genome Refrence path not found"));
				return false;
			}

			File objFile = new File(RefrencePath);
			if (!objFile.exists() || !objFile.canRead()) {

				objLogger.error("Genome Refrence not readable ", new Exception(
						"Genome Refrence not readable "));
				return false;

			}

			// new File(null) throws, so a null AgtSeqExe ends in the outer catch for every
			// aligner, not just BWA.
			objFile = new File(AgtSeqExe);
			// Only BWA checks AgtSeqExe for execute permission; every other aligner value, BWA_MEM
			// included, is checked through TMAPUtilityPath.
			if (aligner == AlignerStep.AlignerAlgo.BWA) {
				if (!objFile.exists() || !objFile.canExecute()) {

					objLogger.error("Aligner Utility not found  ",
							new Exception("Aligner Utility not found   "));
					return false;

				}
			} else {
				objLogger.debug("TMAP Utility: " + TMAPUtilityPath);
				if(TMAPUtilityPath == null || TMAPUtilityPath.isEmpty()){
					objLogger.error("TMAP Utility not found  ",
							new Exception("TMAP Utility not found   "));
					return false;
				}
				objFile = new File(TMAPUtilityPath);
				if (!objFile.exists() || !objFile.canExecute()) {

					objLogger.error("TMAP Utility not found  ",
							new Exception("TMAP Utility not found   "));
					return false;

				}
			}

			// An out-of-range upper bound is reset rather than rejected: a minimum of 0.3 with a
			// maximum of 0.2, or a maximum of 1.5, both become 1.0.
			if (maxFractionRead < minfractionRead || maxFractionRead > 1.0) {
				maxFractionRead = 1.0;
			}

			// Exactly one or two FASTQ files pass, and the count also fixes single-end or
			// paired-end mode.
			if (inputFastq == null || inputFastq.isEmpty()) {

				objLogger.error("Input Fastq files not found ", new Exception(
						"Input Fastq files not found  "));
				return false;

			} else if (inputFastq.size() > 2) {

				objLogger.error(
						"Invalid number of fastq files , should be 1 or 2 ",
						new Exception(
								"Invalid number of fastq files , should be 1 or 2 "));
				return false;

			} else if (inputFastq.size() == 2) {

				isPairedEnd = true;

			} else if (inputFastq.size() == 1) {

				isPairedEnd = false;

			}

			// Loading the job-executor property file is the last check. A missing resource makes
			// getResourceAsStream return null, so load throws and the outer handler returns false.
			Properties objProperties = new Properties();
			try {
				String applicationPropertyFile = PropertyFileReaderWriter.getApplicationProperty("JOB_EXECUTOR_PROPERTY_FILE");
				InputStream objIS = ProcessCreator.class.getResourceAsStream(applicationPropertyFile);
				objProperties.clear();
				objProperties.load(objIS);
				objIS.close();
			} catch (FileNotFoundException e) {
				GPRException objGPRException = new GPRException(e);
				objLogger.debug(objGPRException);
				return false;
			} catch (IOException e) {
				GPRException objGPRException = new GPRException(e);
				objLogger.debug(objGPRException);
				return false;
			}

		} catch (Exception e) {
			objLogger.error("Invalid parameters  ", e);
			return false;

		}

		return true;

	}

	/**
	 * Returns one argument array per command to run: one per FASTQ for BWA, a single one for
	 * BWA_MEM and an empty list for any other aligner. A null aligner throws in the switch.
	 */
	public List<String[]> GetSuffixCommands() {

		List<String> lsCommandArguments;
		List<String[]> lsBatchOfCommand = new ArrayList<String[]>();
		
		System.out.println("@Am 535 GetSuffixCommands aligner "+aligner);

		switch (aligner) {

		case BWA: {
			// Each FASTQ gets its own aln command, redirected to "<fastq>.sai". That path is also
			// appended to inputSuffixArrays, so calling this method twice doubles the list.
			for (int i = 0; i < inputFastq.size(); i++) {

				lsCommandArguments = new ArrayList<String>();
				lsCommandArguments.add(AgtSeqExe);
				lsCommandArguments.add("aln");
				lsCommandArguments.add("-C");
				if (misMatchPenalty != -1) {
					lsCommandArguments.add("-M");
					lsCommandArguments.add("" + (int) misMatchPenalty);

				}
				lsCommandArguments.add("-Y");
				lsCommandArguments.add("-t");
				lsCommandArguments.add("" + NumThreads);
				
				System.out.println("@Am 474 this.inputFastq.get(i) "
						+ this.inputFastq.get(i));
				
				String s = this.inputFastq.get(i) + ".sai";
				this.inputSuffixArrays.add(s);
				lsCommandArguments.add(RefrencePath);
				lsCommandArguments.add(this.inputFastq.get(i));

				// The redirect is two separate elements, ">" and the target file, placed after the
				// positional reference and FASTQ arguments.
				lsCommandArguments.add(">");
				lsCommandArguments.add(s);
				lsBatchOfCommand.add(lsCommandArguments
						.toArray(new String[] {}));

			}
			break;
		}
		case BWA_MEM: {
			lsCommandArguments = new ArrayList<String>();
			lsCommandArguments.add(AgtSeqExe);
			lsCommandArguments.add("mem");
			lsCommandArguments.add("-C");		
			
			lsCommandArguments.add("-M");
			// Mode 0 passes a fixed insert size of 200 with spread 100, mode 1 derives both from
			// the interval bounds, and any other mode omits -I.
			switch(bwa_mem_mode)
			{
			case 0:lsCommandArguments.add("-I");
			lsCommandArguments.add("200,100");
			break;
			// The sum and difference are divided as ints before the float cast. Bounds 150 and 351
			// give 250.0 and 25.0, sent as "250.0,25.0".
			case 1:Float middle = (float)((maxIntervalSize + minIntervalSize)/2); 
			Float stddev = (float)((maxIntervalSize - minIntervalSize)/8);
			lsCommandArguments.add("-I");
			lsCommandArguments.add(middle + "," + stddev);
			break;
		    default:break;
			}
			if (misMatchPenalty != -1) {
				lsCommandArguments.add("-B");
				lsCommandArguments.add("" + (int) misMatchPenalty);

			}
			
			lsCommandArguments.add("-A");
			lsCommandArguments.add("" + scoreThreshold);
			
			lsCommandArguments.add("-w");
			lsCommandArguments.add("" + minimalGapLength);
			
			lsCommandArguments.add("-k");
			lsCommandArguments.add("" + minMatchingSeedLength);
			
			lsCommandArguments.add("-R");
			
			
			System.out.println("@Am 535 AlignerParams getReadGroupInfo "
					+ getReadGroupInfo());
			
			lsCommandArguments.add(getReadGroupInfo());
			// outputFilterType is set by the two longer constructors; with the single-list
			// constructor it is null here and equalsIgnoreCase throws.
			if (outputFilterType.equalsIgnoreCase("All Secondary Alignments")) {
				// Building the command also records secondaryAlignment; any other filter value
				// omits -a and leaves the field unchanged.
				secondaryAlignment = true;
				lsCommandArguments.add("-a");
			}
			lsCommandArguments.add("-t");
			lsCommandArguments.add("" + NumThreads);

			lsCommandArguments.add(RefrencePath);
			// All FASTQ files follow the reference in one command, so paired reads are aligned
			// together and written straight to outputBamPath instead of to .sai files.
			for(int i=0;i<inputFastq.size();i++){	
				lsCommandArguments.add(this.inputFastq.get(i));
			}
			String s = this.outputBamPath;

			lsCommandArguments.add(">");
			lsCommandArguments.add(s);
			
			lsBatchOfCommand
					.add(lsCommandArguments.toArray(new String[] {}));

			break;
		}
		default:
			break;

		}
		return lsBatchOfCommand;

	}

	public String[] GetSamGenerationCommand() {

		// For BWA only, this builds one SAM-producing command from the .sai files made by
		// GetSuffixCommands, and other aligners get an empty array. It reads inputSuffixArrays by
		// index, so calling it first throws IndexOutOfBoundsException.
		List<String> lsCommandArguments = new ArrayList<String>();
		switch (aligner) {
		case BWA: {
			lsCommandArguments.add(AgtSeqExe);
			// Here -C comes before the subcommand, whereas the aln and mem commands put it after.
			lsCommandArguments.add("-C");

			// Paired mode uses sampe with both .sai files and then both FASTQs; single-end mode
			// uses samse with the first of each.
			if (this.isPairedEnd) {
				lsCommandArguments.add("sampe");
				lsCommandArguments.add("-P");
				lsCommandArguments.add("-A");
				lsCommandArguments.add(RefrencePath);
				lsCommandArguments.add(this.inputSuffixArrays.get(0));
				lsCommandArguments.add(this.inputSuffixArrays.get(1));
				lsCommandArguments.add(this.inputFastq.get(0));
				lsCommandArguments.add(this.inputFastq.get(1));
				lsCommandArguments.add("-r");
				
				System.out.println("@Am 588 AlignerParams getReadGroupInfo "
						+ getReadGroupInfo());
				
				lsCommandArguments.add(getReadGroupInfo());
				lsCommandArguments.add(">");
				lsCommandArguments.add(this.outputBamPath);

			} else {

				lsCommandArguments.add("samse");

				lsCommandArguments.add(RefrencePath);
				lsCommandArguments.add(this.inputSuffixArrays.get(0));
				lsCommandArguments.add(this.inputFastq.get(0));
				lsCommandArguments.add("-r");
				
				System.out.println("@Am 600 AlignerParams getReadGroupInfo "
						+ getReadGroupInfo());
				
				lsCommandArguments.add(getReadGroupInfo());
				lsCommandArguments.add(">");
				lsCommandArguments.add(this.outputBamPath);				
			}
			break;
		}
		default:
			break;

		}

		return lsCommandArguments.toArray(new String[] {});

	}
	
	/*
	 * Builds the tmap mapall command with the read group taken from RGMap, e.g.
	 * tmap mapall -f <reference.fa> -i fq -n <threads> -a 2 -R ID:... -R CN:... -R PL:... -R SM:...
	 * -R LB:... -R PU:... -r <reads.fastq> -Y -v stage1 map1 map2 map3 > <output.sam>
	 */
	 
	 public String[] getTMAPCommand(){
		 List<String> lsCommandArguments = new ArrayList<String>();
		 lsCommandArguments.add(this.TMAPUtilityPath);
		 // The paired branch gives every FASTQ its own -r and adds -i fq and -Q 2. The single-end
		 // branch instead normalises the paths and omits -i and -Q.
		 if(isPairedEnd){
			 lsCommandArguments.add("mapall");
			 lsCommandArguments.add("-f");
			 lsCommandArguments.add(this.RefrencePath);
			 lsCommandArguments.add("-i");
			 lsCommandArguments.add("fq");
			 lsCommandArguments.add("-n");
			 lsCommandArguments.add(""+this.NumThreads);
			 lsCommandArguments.add("-a");
			 lsCommandArguments.add("2");
			 lsCommandArguments.add("-R");
			 // Read-group values come straight from RGMap, so a missing key is rendered as "null"
			 // in the tag text.
			 lsCommandArguments.add("ID:"+this.RGMap.get("SAMPLE_ID"));
			 lsCommandArguments.add("-R");
			 lsCommandArguments.add("CN:Halo_Agilent_Technologies");
			 lsCommandArguments.add("-R");
			 lsCommandArguments.add("PL:"+this.RGMap.get("SEQ_PLAT_FORM_STRING"));
			 lsCommandArguments.add("-R");
			 lsCommandArguments.add("SM:"+this.RGMap.get("sampleName"));
			 lsCommandArguments.add("-R");
			 lsCommandArguments.add("LB:"+this.RGMap.get("DESIGN_NAME"));
			 lsCommandArguments.add("-R");
			 lsCommandArguments.add("PU:"+this.RGMap.get("PLATFORM_UNIT"));
			 lsCommandArguments.add("-Q");
			 lsCommandArguments.add("2");
			 for(int i=0;i<this.inputFastq.size();i++){
				 lsCommandArguments.add("-r");
				 lsCommandArguments.add(this.inputFastq.get(i));
			 }
			 lsCommandArguments.add("-Y");
			 lsCommandArguments.add("-v");
			 lsCommandArguments.add("stage1");
			 lsCommandArguments.add("map1");
			 lsCommandArguments.add("map2");
			 lsCommandArguments.add("map3");
			 lsCommandArguments.add(">");
			 lsCommandArguments.add(this.outputBamPath);
		 }else{
			 lsCommandArguments.add("mapall");
			 lsCommandArguments.add("-f");
			 // Backslashes become forward slashes, and the results are written back to
			 // RefrencePath, outputBamPath and the first inputFastq entry, so later builders see
			 // the converted paths; C:\ref\hg.fa becomes C:/ref/hg.fa.
			 RefrencePath = RefrencePath.replace("\\", "/");
			 // Only this branch wraps the reference path in double quotes.
			 lsCommandArguments.add("\""+this.RefrencePath+"\"");
			 outputBamPath = outputBamPath.replace("\\", "/");
			 lsCommandArguments.add("-n");
			 lsCommandArguments.add(""+this.NumThreads);
			 lsCommandArguments.add("-a");
			 lsCommandArguments.add("2");
			 lsCommandArguments.add("-R");
			 lsCommandArguments.add("ID:"+this.RGMap.get("SAMPLE_ID"));
			 lsCommandArguments.add("-R");
			 lsCommandArguments.add("CN:Halo_Agilent_Technologies");
			 lsCommandArguments.add("-R");
			 lsCommandArguments.add("PL:"+this.RGMap.get("SEQ_PLAT_FORM_STRING"));
			 lsCommandArguments.add("-R");
			 lsCommandArguments.add("SM:"+this.RGMap.get("sampleName"));
			 lsCommandArguments.add("-R");
			 lsCommandArguments.add("LB:"+this.RGMap.get("DESIGN_NAME"));
			 lsCommandArguments.add("-R");
			 lsCommandArguments.add("PU:"+this.RGMap.get("PLATFORM_UNIT"));
			 lsCommandArguments.add("-r");
			 inputFastq.set(0, inputFastq.get(0).replace("\\", "/"));
			 lsCommandArguments.add(this.inputFastq.get(0));
			 lsCommandArguments.add("-Y");
			 lsCommandArguments.add("-v");
			 lsCommandArguments.add("stage1");
			 lsCommandArguments.add("map1");
			 lsCommandArguments.add("map2");
			 lsCommandArguments.add("map3");
			 lsCommandArguments.add(">");
			 lsCommandArguments.add(this.outputBamPath);
		 }
		 objLogger.debug("Command for tmap:");
		 // The joined string feeds only the debug log; the returned array is built from the same
		 // list.
		 String strCmd="";
		 for(int i=0;i<lsCommandArguments.size();i++){
			 strCmd +=lsCommandArguments.get(i)+" ";
		 }
		 objLogger.debug(strCmd);
		 return lsCommandArguments.toArray(new String[] {});
	 }
	 
	/*command for the conversion of sam to bam
	 * AgtSeqUtils.exe view -h -b -S <input.sam> > <output.bam>  */

	public String[] ConvertSamtoBam() {

		List<String> lsCommandArguments = new ArrayList<String>();
		// The executable is resolved inside UtilityPath. With a null UtilityPath, File uses the
		// bare name, which getAbsolutePath then resolves against the working directory.
		File FileLocation = new File(UtilityPath,
				"AgtSeqUtils.exe");

		lsCommandArguments.add(FileLocation.getAbsolutePath());
		lsCommandArguments.add("view");
		lsCommandArguments.add("-h");
		lsCommandArguments.add("-b");
		lsCommandArguments.add("-S");
		// The aligner's output is read as SAM input. Its converted name comes from
		// setFinalOutputFilePathWithdateStamp, which must run before finalOutputPath is added.
		lsCommandArguments.add(this.outputBamPath);
		lsCommandArguments.add(">");
		setFinalOutputFilePathWithdateStamp();
		lsCommandArguments.add(this.finalOutputPath);

		return lsCommandArguments.toArray(new String[] {});

	}

	/**
	 * Derives finalOutputPath from outputBamPath, the sampleName entry of RGMap and sampleID, and
	 * stores it in the field; RGMap must be set.
	 */
	private void setFinalOutputFilePathWithdateStamp() {
		String suffixToBeAppended = ".bam";
		// Removing the .sam suffix
		int index = outputBamPath.lastIndexOf(".sam");
		String outputFileName = outputBamPath;
		// Only the last ".sam" is cut, and only when it is not at position 0, so /out/run.sam
		// becomes /out/run; a name without it is kept whole.
		if(index>0){
			outputFileName = outputBamPath.substring(0, index);
		}
		

		String sampleName=RGMap.get("sampleName");
		String sampleIdTMP=sampleID;
		

		// append the part of the sample ID after the sample name, unless the output name does not start with it
		if(sampleName!=null && !sampleName.trim().isEmpty() && sampleID.contains(sampleName)){
			// With sampleName S1 and sampleID S1_L2, "_L2" is left. Since outputFileName /out/S1
			// does not start with that text, nothing is appended and the result is /out/S1.bam.
			int index1 = sampleID.indexOf(sampleName);
			if(index1>=0){
				sampleIdTMP = sampleID.substring(index1 + sampleName.length());
			}

			int index2 = outputFileName.indexOf(sampleIdTMP);

			if(0 != index2){
				sampleIdTMP = "";
			}

		}	
		// When the sample name is blank or not inside sampleID, the whole sampleID is appended:
		// /out/run with sampleID X9 gives /out/runX9.bam.
		finalOutputPath = outputFileName+sampleIdTMP+suffixToBeAppended ;
	}

	/**
	 * Builds the option list, without the executable, for the tool that makes the final BAM from
	 * aligned SAM or BAM input. With SAM input, read group "a,b", default params, not second in
	 * pair, no assembly and mParam x, the list is -IS -OB -U -m x -MD -D -d 0 -q 0 -l <input> -i
	 * -o <final without .bam> <outputBamPath> a b.
	 */
	public List<String> getArgListForSamToBamForLocatIt(String inputPath,
			String readGroupOfBam, boolean buseCustomParams,
			boolean bNeedMattr, boolean bIsBam, boolean isSecondInPair, String dParam, 
			String qParam, String mParam, boolean useAssembly) {

		List<String> lsCommandArguments = new ArrayList<String>();
		final String duplexArg = "-D";
		final String dRudSkipArg = "-d";
		final String qRudSkipArg = "-q";
		
		final String NM_TAG_DBSNP = "-MD";
		final String NM_TAG_OPTTOOL = "-C";
		final String unMappedRetainAtEnd="-U";	
		final String importStrindArg="-IS";	
		final String outputAsBinaryArg="-OB";
		final String strandSpecific="-r";
		final String mAttribute="-m";
		final String clusterReadsinSequence="-c";
		final String clusteringEstimator="-i";
		final int bamQualityThreshold =25;
		
		final String clusterRD="2500";
		
		String qThreshold="0";
		String recalcConstantDVal="0";
		
		
		lsCommandArguments.add(importStrindArg);
		lsCommandArguments.add(outputAsBinaryArg);
		lsCommandArguments.add(unMappedRetainAtEnd);
		// BAM input raises the default -q value from 0 to 25; custom parameters replace it later.
		if(bIsBam)
			qThreshold = bamQualityThreshold+"";
		
		// a read group on SAM input requires the -m attribute
		if (!bIsBam && null!=readGroupOfBam && !readGroupOfBam.isEmpty()) {
			bNeedMattr=true;
		}
		
		if (bNeedMattr) {
			lsCommandArguments.add(mAttribute);
			lsCommandArguments.add(mParam);			

			// Default parameters pick -C without a read group and -MD with one, then add -D.
			// Custom parameters add -C only when there is no read group and take the -d and -q
			// values from dParam and qParam.
			if (!buseCustomParams) {
				if (readGroupOfBam==null || readGroupOfBam.trim().isEmpty()) {					
					lsCommandArguments.add(NM_TAG_OPTTOOL);//no rg
				}else{
					lsCommandArguments.add(NM_TAG_DBSNP);//with rg
				}
				lsCommandArguments.add(duplexArg);
			} else {
				
				if (readGroupOfBam==null || readGroupOfBam.trim().isEmpty()) {					
					// no rg
					lsCommandArguments.add(NM_TAG_OPTTOOL);
				}
				recalcConstantDVal = dParam;
				qThreshold = qParam;
				
			}
			if(isSecondInPair && bIsBam) {
				lsCommandArguments.add(strandSpecific);
			}
			
			
			// Assembly clustering applies to SAM input only and adds -c 2500.
			if(useAssembly && !bIsBam){
				lsCommandArguments.add(clusterReadsinSequence);
				lsCommandArguments.add(clusterRD);
			}

			lsCommandArguments.add(dRudSkipArg);
			lsCommandArguments.add(recalcConstantDVal+"");
			lsCommandArguments.add(qRudSkipArg);
			lsCommandArguments.add(qThreshold+"");

		} else {		
			// Without -m, the options are -C -D, plus -MD for SAM or -r for a second-in-pair BAM.
			lsCommandArguments.add(NM_TAG_OPTTOOL);
			lsCommandArguments.add(duplexArg);
			if (!bIsBam) {
				lsCommandArguments.add(NM_TAG_DBSNP);
			} else if (isSecondInPair) {
				lsCommandArguments.add(strandSpecific);
			}
		}
		// input
		if (bIsBam) {
			final String bamInArg = "-b";
			lsCommandArguments.add(bamInArg);	
			lsCommandArguments.add(inputPath);
		} else {
			final String samInArg = "-l";
			lsCommandArguments.add(samInArg);
			lsCommandArguments.add(inputPath);

			// For SAM input the strand flag comes after the input path; for BAM it was added
			// earlier.
			if (isSecondInPair) {
				lsCommandArguments.add(strandSpecific);
			}

			lsCommandArguments.add(clusteringEstimator);
		}
		// output
		final String outPath = "-o";
		lsCommandArguments.add(outPath);
		// This refreshes finalOutputPath, so RGMap and sampleID must be set; /out/S1.bam is passed
		// after -o as /out/S1.
		setFinalOutputFilePathWithdateStamp();
		//removing the bam suffix from the final output path as tool is automatically adding the bam as suffix
		lsCommandArguments.add(finalOutputPath.replace(".bam", ""));
		
		// The aligner output path follows as an extra positional token, and each comma-separated
		// read-group piece becomes its own token.
		lsCommandArguments.add(outputBamPath);
		

		if (null != readGroupOfBam && !readGroupOfBam.trim().isEmpty()) {

			String[] rgStr = readGroupOfBam.split(",");
			for (String rg : rgStr) {
				lsCommandArguments.add(rg);
			}

		}
		return lsCommandArguments;
	}
	
	
	public List<String> getArgListForSamToBamForLocatIt(String inputPath,
			String readGroupOfBam, boolean buseCustomParams,
			boolean bNeedMattr, boolean bIsBam, boolean isSecondInPair, String dParam, 
			String qParam, String mParam, boolean useAssembly,String gsProtCond,
			String mbcExcludeSinglePairIfNoDupe,boolean addDParam) {

		// This variant is driven by the protocol name: it decides on -m by its own rules, adds the
		// MBC strategy switch, makes -D depend on addDParam and never emits -MD.
		List<String> lsCommandArguments = new ArrayList<String>();
		final String duplexArg = "-D";
		final String dRudSkipArg = "-d";
		final String qRudSkipArg = "-q";
		
		final String MbcDriverV2Only="-R";
		
		final String NM_TAG_OPTTOOL = "-C";
		final String unMappedRetainAtEnd="-U";	
		final String importStrindArg="-IS";	
		final String outputAsBinaryArg="-OB";
		final String strandSpecific="-r";
		final String mAttribute="-m";
		final String clusterReadsinSequence="-c";
		final String clusteringEstimator="-i";
		final int bamQualityThreshold =25;
		
		final String clusterRD="2500";
		
		String qThreshold="0";
		String recalcConstantDVal="0";
		
		
		lsCommandArguments.add(importStrindArg);
		lsCommandArguments.add(outputAsBinaryArg);
		lsCommandArguments.add(unMappedRetainAtEnd);
		if(bIsBam)
			qThreshold = bamQualityThreshold+"";
		
		// MBC protocols on SAM input require the -m attribute
		if (!bIsBam && gsProtCond!=null && (gsProtCond.equalsIgnoreCase("XT/XT2/XT HS") 
						&& null!=readGroupOfBam && !readGroupOfBam.isEmpty() 
						|| gsProtCond.equalsIgnoreCase("XT HS2"))) {
			// Since && binds tighter than ||, SAM input turns -m on for XT/XT2/XT HS only when a
			// read group is given, and for XT HS2 always.
			bNeedMattr=true;
		}
		
		if (bNeedMattr) {
			lsCommandArguments.add(mAttribute);
			lsCommandArguments.add(mParam);			

			if (!buseCustomParams) {
				// The strategy switch goes right after the -m value, before -C or -D, in both the
				// default and the custom branch.
				addMBCStrategyParams(gsProtCond, mbcExcludeSinglePairIfNoDupe, lsCommandArguments);
				if (readGroupOfBam==null || readGroupOfBam.trim().isEmpty()) {
					lsCommandArguments.add(NM_TAG_OPTTOOL);//no rg
				}
				if(addDParam){
					lsCommandArguments.add(duplexArg);
				}
			} else {
				addMBCStrategyParams(gsProtCond, mbcExcludeSinglePairIfNoDupe, lsCommandArguments);
				if (readGroupOfBam==null || readGroupOfBam.trim().isEmpty()) {
					// no rg
					lsCommandArguments.add(NM_TAG_OPTTOOL);
				}
				// Custom parameters add -R for either protocol name; with default parameters it is
				// never added.
				if(gsProtCond!=null && (gsProtCond.equalsIgnoreCase("XT/XT2/XT HS") 
						|| gsProtCond.equalsIgnoreCase("XT HS2") ) ){
					lsCommandArguments.add(MbcDriverV2Only);
				}
				
				recalcConstantDVal = dParam;
				qThreshold = qParam;
			}
			if(isSecondInPair && bIsBam) {
				lsCommandArguments.add(strandSpecific);
			}
			
			
			if(useAssembly && !bIsBam){
				lsCommandArguments.add(clusterReadsinSequence);
				lsCommandArguments.add(clusterRD);
			}

			lsCommandArguments.add(dRudSkipArg);
			lsCommandArguments.add(recalcConstantDVal+"");
			lsCommandArguments.add(qRudSkipArg);
			lsCommandArguments.add(qThreshold+"");

		} else {
			// Without -m, the second-in-pair flag is added here only for BAM; SAM input gets it
			// after the input path.
			lsCommandArguments.add(NM_TAG_OPTTOOL);
			if(addDParam){
				lsCommandArguments.add(duplexArg);
			}
			if (bIsBam && isSecondInPair) {
				lsCommandArguments.add(strandSpecific);
			}
		}
		
		// input
		if (bIsBam) {
			final String bamInArg = "-b";
			lsCommandArguments.add(bamInArg);	
			lsCommandArguments.add(inputPath);
		} else {
			final String samInArg = "-l";
			lsCommandArguments.add(samInArg);
			lsCommandArguments.add(inputPath);

			if (isSecondInPair) {
				lsCommandArguments.add(strandSpecific);
			}

			lsCommandArguments.add(clusteringEstimator);
		}
		// output
		final String outPath = "-o";
		lsCommandArguments.add(outPath);
		// As in the other overload, this refreshes finalOutputPath from RGMap and sampleID before
		// the .bam text is removed.
		setFinalOutputFilePathWithdateStamp();
		//removing the bam suffix from the final output path as tool is automatically adding the bam as suffix
		lsCommandArguments.add(finalOutputPath.replace(".bam", ""));
		
		lsCommandArguments.add(outputBamPath);
		

		if (null != readGroupOfBam && !readGroupOfBam.trim().isEmpty()) {

			String[] rgStr = readGroupOfBam.split(",");
			for (String rg : rgStr) {
				lsCommandArguments.add(rg);
			}

		}
		return lsCommandArguments;
	}
	
	// adds the -v2Only / -v2 switch for the MBC strategy of the XT HS2 protocol
	private void addMBCStrategyParams(String gsProtCond, String mbcStrategy, List<String> lsCommandArguments) {
		// Matching ignores case. Any other protocol, a null strategy or an unrecognised strategy
		// adds nothing.
		if (gsProtCond != null && gsProtCond.equalsIgnoreCase("XT HS2") && mbcStrategy != null) {
			if (mbcStrategy.equalsIgnoreCase("DUPLEX_CONSENSUS")) {
				lsCommandArguments.add("-v2Only");
			} else if (mbcStrategy.equalsIgnoreCase("SINGLE_MBC_DUPLEX_CONSENSUS")) {
				lsCommandArguments.add("-v2");
			}
		}
	}
	
	
	public static void main(String[] args){
	}

	public List<String> getInputFastq() {
		return this.inputFastq;
	}

	public String getTMAPUtilityPath() {
		return this.TMAPUtilityPath;
	}

	public void setTMAPUtilityPath(String path) {
		this.TMAPUtilityPath = path;
	}

	public void setReadGroupMAP(HashMap<String, String> rgmap) {
		// The map is stored by reference, so later changes made through the caller's map show up
		// in commands built afterwards.
		this.RGMap = rgmap;
	}
	public HashMap<String,String> getReadGroupMAP() {
		return RGMap;
	}
	
	public String getSampleID() {
		return sampleID;
	}

	public void setSampleID(String sampleID) {
		this.sampleID = sampleID;
	}

	/**
	 * @return the barcodeLoc
	 */
	public String getBarcodeLoc() {
		return barcodeLoc;
	}

	/**
	 * @param barcodeLoc the barcodeLoc to set
	 */
	public void setBarcodeLoc(String barcodeLoc) {
		this.barcodeLoc = barcodeLoc;
	}
}
