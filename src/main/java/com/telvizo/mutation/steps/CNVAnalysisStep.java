/*
 * Runs copy-number analysis as a Spring Batch step in three phases that share state through
 * fields. beforeStep reads the first sample's BAM, reference path, design feature files, genome,
 * cytoband and output locations from the job arguments. execute builds a CnppetParams from the
 * analysis-method parameter map and runs CopyOs on the sample against its reference. It then
 * writes a noise estimate to a properties file. afterStep reads the status that execute set and
 * publishes segments.txt as the CNV output only on success, so the three phases must run in that
 * order.
 */
package com.telvizo.mutation.steps;

import com.telvizo.copynumber.cnppet.utils.MathUtils;
import com.telvizo.copynumber.oneseq.CopyOs;
import com.telvizo.copynumber.params.CnppetParams;
import com.telvizo.genepanel.constants.Keys;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.utils.CytoSeqDesignFiles;
import com.telvizo.utils.DesignUtil;
import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.NumberFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class CNVAnalysisStep extends BasicStep {

	private static Logger objLogger = Logger.getLogger(CNVAnalysisStep.class.getName());
	private String sampleFile;
	private String referenceSampleFile;
	private String genomeRefPath;
	private String cytobandFile;
	private String jobOutputFolder;
	private String regionsBedFile;
	private String designSNPFilePath;
	private String snpOutPutPath;
	private CnppetParams params;
	private Properties noiseMeasurementMetricRange;
	private boolean designFilterFlag = false;
	/**
	 * Absolute paths of the design feature files, with the backbone first and the custom one
	 * second; it holds zero, one or two entries.
	 */
	private ArrayList<String> files;
	/**
	 * Holds the result of CopyOs.RunCopyNumber, or false when mode rejects the run; afterStep
	 * turns it into COMPLETED or FAILED.
	 */
	private boolean status;
	/**
	 * Set by createCnppetParam from DESIGN_TO_BE_USED_IN_CN_CALLING_READS; any value other than 0
	 * stops execute before the analysis.
	 */
	private int mode = 0;
	private int method = 0;
	/**
	 * Encodes SUMMARIZATION_METHOD: 0 gives -1, 1 gives 0, 2 gives -2, and any other or unparsable
	 * value gives -1.
	 */
	private float winFrac = -1f;
	private boolean doPQSplit = true;
	private boolean processingFlag = true;
	/**
	 * Both sizes are in bases, while the parameter map gives them in thousands, so a value of 25
	 * becomes 25000.
	 */
	private int minAberrSize;
	private int mergeDistance;

	@Override
	public void beforeStep(StepExecution stepExecution) {

		// Everything is taken from the first entry of the data list, so the job needs at least one
		// sample or get(0) throws.
		JobArguments jobArguements = sureCallJobArgs.getJobArguements();
		ISureCallDataFile sureCallDataFile = jobArguements.getSureCallDataFile();
		ArrayList dataList = sureCallDataFile.getDataList();
		regionsBedFile = sureCallJobArgs.getAnalyzableTargetPath();

		designFilterFlag = Boolean.valueOf(sureCallDataFile.getAnalysisMethod().getParamHashMap().get("DESIGN_FILTER_FLAG"));
		jobOutputFolder = (String) jobArguements.getJobProperties().get("jobOutputDir");
		files = new ArrayList<String>();

		// With no design info, both feature paths stay null and files stays empty; execute reads
		// files.get(0), so at least one feature file must be found here.
		HashMap designInfo = ((AbstractSureCallDataFile) dataList.get(0)).getDesignInfo();
		Path backBoneDesignFilePath = null;
		Path customDesignFilePath = null;
		if (designInfo != null) {
			Object designObj = designInfo.get("CUSTOM_DESIGN_FOLDER_PATH");
			if (designObj != null && !designObj.toString().trim().isEmpty()) {
				File designFolder = new File(designObj.toString());
				File file = DesignUtil.getFileFromDesignFolder(designFolder, CytoSeqDesignFiles.FEATURE_FILE);
				customDesignFilePath = (file != null) ? file.toPath() : null;
			}

			if ((designObj = designInfo.get("BACKBONE_DESIGN_FOLDER_PATH")) != null
					&& !designObj.toString().trim().isEmpty()) {
				File designFolder = new File(designObj.toString());
				File file = DesignUtil.getFileFromDesignFolder(designFolder, CytoSeqDesignFiles.FEATURE_FILE);
				backBoneDesignFilePath = (file != null) ? file.toPath() : null;
			}
		}

		// The backbone path is added before the custom one so that execute can rely on that order.
		if (backBoneDesignFilePath != null)
			files.add(backBoneDesignFilePath.toFile().getAbsolutePath());
		if (customDesignFilePath != null)
			files.add(customDesignFilePath.toFile().getAbsolutePath());

		sampleFile = sureCallJobArgs.getOutputBam((AbstractSureCallDataFile) dataList.get(0));

		// The reference path is looked up in three places in turn: the first sample's
		// SELECTED_REFERENCE_PATH, then the second sample's SELECTED_REFERENCE_PATH, then its
		// SELECTED_REFERENCE. A failed guarded lookup only prints the exception and leaves the
		// field null for the next try.
		try {
			referenceSampleFile = (String) ((AbstractSureCallDataFile) dataList.get(0)).getSampleProperties()
					.get("SELECTED_REFERENCE_PATH");
		} catch (Exception ex) {
			System.err.println(ex);
		}
		if (referenceSampleFile == null) {
			try {
				referenceSampleFile = (String) ((AbstractSureCallDataFile) dataList.get(1)).getSampleProperties()
						.get("SELECTED_REFERENCE_PATH");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (referenceSampleFile == null) {
				// Reaching this lookup needs a second data entry, because it has no guard around
				// dataList.get(1).
				referenceSampleFile = (String) ((AbstractSureCallDataFile) dataList.get(1)).getSampleProperties()
						.get("SELECTED_REFERENCE");
			}

		}
		genomeRefPath = jobArguements.getGenomeReference();
		cytobandFile = (String) jobArguements.getJobProperties().get("CYTOBAND_FILE");
		jobOutputFolder = (String) jobArguements.getJobProperties().get("jobOutputDir");
		designSNPFilePath = DesignUtil.getCytoSeqDesignSNPFilePathFor((AbstractSureCallDataFile) sureCallDataFile);
		// The SNP output is written into the job output folder under a fixed name and is handed to
		// CnppetParams in createCnppetParam.
		snpOutPutPath = new File(jobOutputFolder, "SNPOutPut.txt").getAbsolutePath();

		objLogger.debug(PipelineUtil.getDebugMsg(1131, "beforeStep"));

		ConsoleWriter.writeToFile(true, Messages.getMessage(151793) + " "
				+ Messages.getMessage(150461));
	}

	public RepeatStatus execute(StepContribution contribution, ChunkContext context) throws Exception {

		// This call must come first because createCnppetParam is what sets mode, method, winFrac
		// and doPQSplit, which the next lines read.
		params = createCnppetParam();
		// The early return leaves status false, so afterStep reports FAILED without running
		// CopyOs.
		if (mode != 0) {
			ConsoleWriter
					.writeToFile(true,
							Messages.getMessage(151793)
									+ "  Copy number analysis is supported only on backbone probes."
									+ "Please reanalyze with BackboneOnly option");
			status = false;
			return RepeatStatus.FINISHED;
		}

		// With only one feature file found, it is also passed in place of the custom one. When
		// both exist, index 0 is the backbone because it is added first.
		CopyOs app = new CopyOs(sampleFile, referenceSampleFile, files.get(0), files.get(files.size() > 1 ? 1 : 0), files.get(0), mode, method,
				winFrac, new File(jobOutputFolder).toPath(), new File(cytobandFile).toPath(), params);
		app.setSplitPqArm(doPQSplit);

		// REFERENCE_GENDER of the first sample is compared case-insensitively with two message
		// texts. The first sets two X and no Y reference chromosomes, and the second sets one of
		// each. Any other value, or a missing one whose NullPointerException is caught, leaves the
		// CopyOs defaults and is reported as unknown.
		String unknownGender = Messages.getMessage(150933);
		String gender = unknownGender;

		try {
			gender = (String) ((AbstractSureCallDataFile) sureCallJobArgs.getJobArguements().getSureCallDataFile().getDataList().get(0))
					.getSampleProperties().get("REFERENCE_GENDER");

			if (gender.equalsIgnoreCase(Messages.getMessage(151237))) {
				app.setNumXReference(2);
				app.setNumYReference(0);
			} else if (gender.equalsIgnoreCase(Messages.getMessage(151238))) {
				app.setNumXReference(1);
				app.setNumYReference(1);
			} else {
				gender = unknownGender;
			}
		} catch (Exception e) {
			gender = unknownGender;
		}
		if (gender != null && !gender.isEmpty() && !gender.equalsIgnoreCase(unknownGender)) {
			ConsoleWriter.writeToFile(true,
					Messages.applyPattern(152490, new String[] { gender }));
		} else {
			ConsoleWriter.writeToFile(true, Messages.getMessage(152489));
		}

		// The noise block below runs whether the analysis succeeded or not.
		status = app.RunCopyNumber();
		// this block measures the noise value and saves it to a properties file
		// (noise.properties by default) under the job directory
		{
			final String defaultFileName = "noise.properties";
			final String noiseFileName = PipelineUtil.getProperty("NOISE_PROPERTIES_FILE", defaultFileName);

			try {
				final String filePath = sureCallJobArgs.getJobFolderPath() + File.separator + noiseFileName;
				// Files.createFile throws when the file already exists, so in that case the catch
				// logs an error and no noise value is stored.
				Files.createFile(new File(filePath).toPath());
				Properties noiseProperties = new Properties();
				// At least four fraction digits are kept, so 0.12 is formatted as "0.1200" before
				// the range check parses it back.
				NumberFormat formatter = DecimalFormat.getInstance();
				formatter.setMinimumFractionDigits(4);
				String value = getNoiseMeasurmentMetricRange(formatter.format(app.getNoise()));
				// The key and the value each join a message text and a fixed part with the "###!!"
				// separator.
				noiseProperties.put(Messages.getMessage(151919) + "###!!"
						+ "NOISE_ESTIMATE", Messages.getMessage(151916)
								+ "###!!" + value);
				// The file name is also written as the header comment of the properties file.
				noiseProperties.store(new FileOutputStream(filePath), noiseFileName);
			} catch (Exception e) {
				objLogger.error("could not create noise.properties");
				e.printStackTrace();
			}
		}

		objLogger.debug(PipelineUtil.getDebugMsg(1131, "execute"));
		return RepeatStatus.FINISHED;
	}

	/**
	 * Maps the noise value to a rating when the configured ranges are enabled,
	 * otherwise returns the value unchanged.
	 *
	 * @param noiseValueStr formatted noise value
	 */
	private String getNoiseMeasurmentMetricRange(String noiseValueStr) {
		// The ranges come from setNoiseMeasurementMetricRange. When USE_THIS_RANGES is missing,
		// Boolean.valueOf gives false and the value is returned unchanged.
		Properties props = noiseMeasurementMetricRange;

		boolean flag = Boolean.valueOf((String) props.get("USE_THIS_RANGES"));

		if (!flag) {
			return noiseValueStr;
		}
		// With Excellent=0.2 and Good=0.3, a noise of 0.15 gives Excellent, 0.25 gives Good and
		// 0.35 gives Evaluate; a value equal to a limit falls into the better class.
		double excellentLimit = Double.valueOf((String) props.get("Excellent"));
		double goodLimit = Double.valueOf((String) props.get("Good"));

		double noiseValue = Double.valueOf(noiseValueStr);

		if (noiseValue <= excellentLimit) {
			return "Excellent";
		} else if (noiseValue <= goodLimit) {
			return "Good";
		}

		return "Evaluate";
	}

	/**
	 * Reads the analysis-method parameters and fills a CnppetParams; most settings fall back to a
	 * fixed default when their key is missing or unparsable. It also sets the mode, method,
	 * winFrac, doPQSplit, processingFlag, minAberrSize and mergeDistance fields as a side effect.
	 */
	private CnppetParams createCnppetParam() {
		ISureCallDataFile sureCallDataFile = sureCallJobArgs.getJobArguements().getSureCallDataFile();
		HashMap paramHashMap = sureCallDataFile.getAnalysisMethod().getParamHashMap();
		processingFlag = true;
		try {
			// Boolean.parseBoolean(null) returns false, so a missing key turns preprocessing off;
			// the catch and its true default only apply when the value is not a String.
			processingFlag = Boolean.parseBoolean((String) paramHashMap.get(Keys.CN_PREPROCESSING_PARAMS_FLAG));
		} catch (Exception e) {
			processingFlag = true;
		}

		minAberrSize = 25000;
		try {
			// A value of "25" gives 25000, and a missing or non-numeric value throws and is
			// caught, which restores 25000.
			minAberrSize = Integer.parseInt((String) paramHashMap.get(IParameters.MIN_ABERRATION)) * 1000;
		} catch (Exception e) {
			minAberrSize = 25000;
		}

		mergeDistance = 1000;
		try {
			mergeDistance = Integer
					.parseInt((String) paramHashMap.get(IParameters.MERGE_TWO_ABERRATIONS_IF_DISTANCE_LESS_THAN))
					* 1000;
		} catch (Exception e) {
			mergeDistance = 1000;
		}

		// The chi-square threshold is fixed and not read from the parameter map.
		int globalChi2 = 60;
		double globalDeltaLLR = 5.0D;
		String strGlobalDeltaLLR = (String) paramHashMap.get(IParameters.ABERRATION_SCORE_THRESHOLD);
		if (strGlobalDeltaLLR != null) {
			try {
				globalDeltaLLR = Double.valueOf(strGlobalDeltaLLR).doubleValue();
			} catch (Exception e) {
			}
		}
		double globalMinLogFC = 0.25D;
		String strGlobalMinLogFC = (String) paramHashMap.get(IParameters.MIN_HEIGHT);
		if (strGlobalMinLogFC != null) {
			try {
				globalMinLogFC = Double.valueOf(strGlobalMinLogFC).doubleValue();
			} catch (Exception e) {
			}
		}
		int globalMinProbes = 5;
		String strGlobalMinProbes = (String) paramHashMap.get(IParameters.MIN_NUMBER_OF_POINTS);
		if (strGlobalMinProbes != null) {
			try {
				globalMinProbes = Integer.valueOf(strGlobalMinProbes).intValue();
			} catch (Exception e) {
			}
		}
		double lohFraction = 0.95D;
		String strLohFrac = (String) paramHashMap.get(IParameters.LOH_THRESHOLD);
		if (strLohFrac != null) {
			try {
				lohFraction = Double.valueOf(strLohFrac).doubleValue();
			} catch (Exception e) {
			}
		}
		double socPval = 0.5D;
		String strSocPval = (String) paramHashMap.get(IParameters.FDR_CUT_OFF);
		if (strSocPval != null) {
			try {
				socPval = Double.valueOf(strSocPval).doubleValue();
			} catch (Exception e) {
			}
		}
		// Without a NESTING property, the nesting filter is -2.
		int nesting_level = PipelineUtil.getIntProperty("NESTING", -2);
		try {
			mode = Integer.parseInt((String) paramHashMap.get("DESIGN_TO_BE_USED_IN_CN_CALLING_READS"));
		} catch (Exception ex) {
			mode = 0;
		}
		try {
			method = Integer.parseInt((String) paramHashMap.get("DISCARD_MULTIPLE_HIT_READS"));
		} catch (Exception ex) {
			method = 0;
		}
		try {
			switch (Integer.parseInt((String) paramHashMap.get("SUMMARIZATION_METHOD"))) {
			case 0:
				winFrac = -1f;
				break;
			case 1:
				winFrac = 0f;
				break;
			case 2:
				winFrac = -2f;
				break;
			default:
				winFrac = -1f;
			}
		} catch (Exception ex) {
			winFrac = -1f;
		}
		try {
			// A missing key gives false through parseBoolean(null); the true default applies only
			// when the value cannot be cast to String.
			doPQSplit = Boolean.parseBoolean((String) paramHashMap.get("SPLIT_ABERRATIONS_ACROSS_P_Q_ARM"));
		} catch (Exception e) {
			doPQSplit = true;
		}

		Path cytobandPath = new File(cytobandFile).toPath();
		Path bedFile = new File(regionsBedFile).toPath();
		HashMap designInfo = ((AbstractSureCallDataFile) sureCallDataFile.getDataList().get(0)).getDesignInfo();
		// Both coverage paths start as the analyzable-target BED and are each replaced by the
		// COVERED_FILE of their design folder when one is found.
		Path backboneCoveragesPath = bedFile;
		Path customCoveragesPath = bedFile;
		if (designInfo != null) {
			Object backboneFolderPath = designInfo.get("BACKBONE_DESIGN_FOLDER_PATH");
			if (backboneFolderPath != null && !backboneFolderPath.toString().trim().isEmpty()) {
				File designFolder = new File(backboneFolderPath.toString());
				File file = DesignUtil.getFileFromDesignFolder(designFolder, CytoSeqDesignFiles.COVERED_FILE);
				backboneCoveragesPath = file != null ? file.toPath() : bedFile;
			}
			Object customFolderPath = designInfo.get("CUSTOM_DESIGN_FOLDER_PATH");
			if (customFolderPath != null && !customFolderPath.toString().trim().isEmpty()) {
				File designFolder = new File(customFolderPath.toString());
				File file = DesignUtil.getFileFromDesignFolder(designFolder, CytoSeqDesignFiles.COVERED_FILE);
				customCoveragesPath = file != null ? file.toPath() : bedFile;
			}
		}

		// The backbone coverage path is passed for two of the three coverage arguments.
		CnppetParams params = CnppetParams.MakeCnppetParams(sampleFile, referenceSampleFile, genomeRefPath,
				designSNPFilePath, snpOutPutPath, globalChi2, globalDeltaLLR, globalMinLogFC, globalMinProbes,
				lohFraction, socPval, cytobandPath, backboneCoveragesPath, backboneCoveragesPath, customCoveragesPath);

		params.setDesignFilterFlag(false);
		regionsBedFile = sureCallJobArgs.getAnalyzableTargetPath();
		params.setNestingFilter(nesting_level);

		// A MERGING property above 0 turns merging off, NEW_NESTING equal to 0 turns new nesting
		// on, and any nonzero EXTEND turns extension on.
		if (PipelineUtil.getIntProperty("MERGING", 0) > 0) {
			params.setDoMerge(false);
		} else {
			params.setDoMerge(true);
		}
		if (PipelineUtil.getIntProperty("NEW_NESTING", 0) == 0) {
			params.setNewNesting(true);
		} else {
			params.setNewNesting(false);
		}
		if (PipelineUtil.getIntProperty("EXTEND", 0) == 0) {
			params.setExtend(false);
		} else {
			params.setExtend(true);
		}
		boolean handle_gauss = PipelineUtil.getBooleanProperty("SUBTRACT_DIPLOID_GAUSSIAN", false);

		params.setHandleGauss(handle_gauss);

		if (PipelineUtil.getIntProperty("DISCARD_MULTIPLE_HIT_PROBES", 0) > 0) {
			params.setDiscardNonUnique(true);
		} else {
			params.setDiscardNonUnique(false);
		}
		double gcMax = -1d;
		double gcMin = -1d;
		double minEntropy = -1d;
		double maxDust = -1d;
		double minMapability = -1d;

		// Each filter is enabled only when its flag is exactly "true". Its value key must then
		// hold a number, or the NumberFormatException or NullPointerException leaves
		// createCnppetParam and fails execute. The values are parsed as float and widened to
		// double.
		if (paramHashMap.containsKey("GC_CORRECTION_ENABLE")
				&& ((String) paramHashMap.get("GC_CORRECTION_ENABLE")).equals("true")) {
			gcMin = Float.parseFloat((String) paramHashMap.get("GC_CORRECTION_MIN_VALUE"));
			gcMax = Float.parseFloat((String) paramHashMap.get("GC_CORRECTION_MAX_VALUE"));
			params.setGCFlag(true);
			params.setGC(new double[] { gcMin, gcMax });
		}

		if (paramHashMap.containsKey("ENTROPY_SCORE_ENABLE")
				&& ((String) paramHashMap.get("ENTROPY_SCORE_ENABLE")).equals("true")) {
			minEntropy = Float.parseFloat((String) paramHashMap.get("ENTROPY_SCORE_VALUE"));
			params.setEntropyFlag(true);
			params.setMinEntropy(minEntropy);
		}

		if (paramHashMap.containsKey("DUST_SCORE_ENABLE")
				&& ((String) paramHashMap.get("DUST_SCORE_ENABLE")).equals("true")) {
			maxDust = Float.parseFloat((String) paramHashMap.get("DUST_SCORE_VALUE"));
			params.setDustFlag(true);
			params.setMaxDust(maxDust);
		}

		if (paramHashMap.containsKey("MAPPABILITY_ENABLE")
				&& ((String) paramHashMap.get("MAPPABILITY_ENABLE")).equals("true")) {
			minMapability = Float.parseFloat((String) paramHashMap.get("MAPPABILITY_VALUE"));
			params.setMapFlag(true);
			params.setMinMappability(minMapability);
		}

		params.setProcessingFlag(processingFlag);
		params.setMinAberrationSize(minAberrSize);
		params.setMergeDistance(mergeDistance);
		// The p/q arm boundaries come from the cytoband file and feed the arm splitting that
		// setSplitPqArm controls.
		params.setPQSplits(MathUtils.getPqArmHg19(cytobandPath));
		return params;
	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {

		// The segment file path is published without checking that the file was written.
		if (status) {

			String segFileName = "segments.txt";
			String segFilePath = new File(sureCallJobArgs.getJobFolderPath(), segFileName).getAbsolutePath();

			List outputfiles = new ArrayList<>(1);
			outputfiles.add(segFilePath);

			sureCallJobArgs.setOutputCNVList(outputfiles);
			ConsoleWriter.writeToFile(true, Messages.getMessage(151793) + " "
					+ Messages.getMessage(150462));
			return ExitStatus.COMPLETED;
		}
		return ExitStatus.FAILED;
	}

	public void setNoiseMeasurementMetricRange(Properties noiseMeasurementMetricRange) {
		this.noiseMeasurementMetricRange = noiseMeasurementMetricRange;
	}
}
