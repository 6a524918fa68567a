package com.telvizo.mutation.application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import com.google.gson.annotations.Expose;
import com.telvizo.genepanel.entities.KnownVariantEntry;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.job.SampleInfo;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.utils.ExtendedHashMap;
import com.telvizo.utils.ExtendedList;
import com.telvizo.variants.Algorithms.params.IParams;

/**
 * The one shared object of a pipeline run: the job's arguments, its folder, the files the steps
 * make (BAM, VCF, CNV lists) and the run state. The job context holds it as a singleton and
 * injects it into PipelineJobListener and every step; it is saved in the job folder as
 * SureCallJobArgs.json (its @Expose fields) and read back from there. The variant callers take it
 * as their parameters (IParams): their settings are the analysis method's parameters.
 */
public class SureCallJobArguements implements IParams {

	private static final String OUTPUT_BAM_FILE_PATH = "OUTPUT_BAM_FILE_PATH";
	private static final String OUTPUT_VCF_FILE_PATH = "OUTPUT_VCF_FILE_PATH";

	@Expose
	private JobArguments jobArguements;
	@Expose
	private String jobFolderPath;
	@Expose
	private boolean loaded;
	@Expose
	private int analysisType = -1;
	@Expose
	private SureCallJobState state = new SureCallJobState();
	@Expose
	private String effectsConfig;
	@Expose
	private String inputFiles;
	@Expose
	private String outputFiles;
	@Expose
	private ExtendedList<String> outputVCFList = new ExtendedList<>();
	@Expose
	private List<String> outputCNVList = new ArrayList<>();
	@Expose
	private List<String> variantReportVCFList = new ArrayList<>();
	@Expose
	private List<String> tsTVResult = new ArrayList<>();
	@Expose
	private HashMap<String, String> rGMap = new HashMap<>();
	@Expose
	private boolean SNPSFound;
	@Expose
	private boolean newSnppet = true;
	@Expose
	private List<KnownVariantEntry> knownEntries = new ArrayList<>();

	/**
	 * This field is transient and not exposed, so it is not saved to SureCallJobArgs.json. It
	 * stays null after reading back until set again.
	 */
	private transient ArrayList<LinkedHashMap<String, double[]>> analyzableCoverageList;

	public SureCallJobArguements() {
	}

	public JobArguments getJobArguements() {
		return jobArguements;
	}

	/**
	 * Setting the job arguments marks these arguments loaded.
	 */
	public void setJobArguements(JobArguments jobArguements) {
		this.jobArguements = jobArguements;
		// Setting null job arguments also clears the loaded flag.
		this.loaded = jobArguements != null;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public String getJobFolderPath() {
		return jobFolderPath;
	}

	public void setJobFolderPath(String jobFolderPath) {
		this.jobFolderPath = jobFolderPath;
	}

	public SureCallJobState getState() {
		// The state may be read back as null from the JSON, so it is recreated on first use.
		if (state == null)
			state = new SureCallJobState();
		return state;
	}

	/**
	 * The number of the job's analysis type (AnalysisType.getValue()); -1 when the job arguments
	 * name none and none was set.
	 */
	public int getAnalysisType() {
		// The job arguments' analysis type overrides any value given to setAnalysisType.
		if (jobArguements != null && jobArguements.getAnalysisType() != null)
			return jobArguements.getAnalysisType().getValue();
		return analysisType;
	}

	public void setAnalysisType(int analysisType) {
		this.analysisType = analysisType;
	}

	/**
	 * The job's input as one data file; its samples are in getDataList().
	 */
	public AbstractSureCallDataFile getSureCallInputFile() {
		if (jobArguements == null)
			return null;
		return (AbstractSureCallDataFile) jobArguements.getSureCallDataFile();
	}

	public ArrayList<SampleInfo> getSampleInfo() {
		ArrayList<SampleInfo> samples = new ArrayList<>();
		for (AbstractSureCallDataFile dataFile : getDataList()) {
			samples.add(dataFile.getSampleInfo());
		}
		return samples;
	}

	/**
	 * The sample names, one after the other with the separator after each.
	 */
	public String getSampleDotText(String separator) {
		StringBuilder text = new StringBuilder();
		for (SampleInfo sampleInfo : getSampleInfo()) {
			if (sampleInfo != null)
				text.append(sampleInfo.getSampleName()).append(separator);
		}
		return text.toString();
	}

	public String getGenomeReference() {
		return jobArguements == null ? null : jobArguements.getGenomeReference();
	}

	/**
	 * The intervals the analysis covers: for HALO designs the sequencable (or amplicon) target
	 * intervals, otherwise the padded covered intervals, or the covered intervals when no padded
	 * file was made; read from the first sample's design info.
	 */
	public String getAnalyzableTargetPath() {
		ExtendedHashMap<String, Object> designInfo = getDesignInfo();
		if (designInfo == null)
			return null;
		// Only an ASSAY value of exactly "ASSAY_HALO" selects the HALO files. A missing
		// sequencable file falls back to the amplicon file.
		if ("ASSAY_HALO".equals(designInfo.get("ASSAY"))) {
			Object sequencable = designInfo.get("sequencableTargetIntervalsFilePath");
			return sequencable != null ? sequencable.toString() : asString(designInfo.get("ampliconTargetIntervalsFilePath"));
		}
		Object padded = designInfo.get("paddedCoveredIntervalsFilePath");
		return padded != null ? padded.toString() : asString(designInfo.get("coveredIntervalsFilePath"));
	}

	/**
	 * The padded extended covered intervals when the design has them, else the analyzable target.
	 */
	public String getAnalyzableTargetPath_ForExtendedRegions() {
		ExtendedHashMap<String, Object> designInfo = getDesignInfo();
		if (designInfo != null && designInfo.get("extendedPaddedCoveredIntervalsFilePath") != null)
			return designInfo.get("extendedPaddedCoveredIntervalsFilePath").toString();
		return getAnalyzableTargetPath();
	}

	public String getPaddedTargetPath() {
		ExtendedHashMap<String, Object> designInfo = getDesignInfo();
		return designInfo == null ? null : asString(designInfo.get("paddedCoveredIntervalsFilePath"));
	}

	public String getDesignVCFFile() {
		ExtendedHashMap<String, Object> designInfo = getDesignInfo();
		return designInfo == null ? null : asString(designInfo.get("DESIGN_VCF_FILE_PATH"));
	}

	/**
	 * The BAM made for the sample, kept in its sample property OUTPUT_BAM_FILE_PATH.
	 */
	public String getOutputBam(AbstractSureCallDataFile dataFile) {
		// The path is stored on the data file, not in this object's saved fields.
		return asString(dataFile.getProperty(OUTPUT_BAM_FILE_PATH));
	}

	public void setOutputBam(AbstractSureCallDataFile dataFile, String bamPath) {
		dataFile.setProperty(OUTPUT_BAM_FILE_PATH, bamPath);
	}

	/**
	 * Records the VCF made for the sample: its sample property OUTPUT_VCF_FILE_PATH, and the
	 * run state's list of output VCFs.
	 */
	public void setOutputVCF(AbstractSureCallDataFile dataFile, String vcfPath) {
		dataFile.setProperty(OUTPUT_VCF_FILE_PATH, vcfPath);
		// The state's entry is keyed by sample ID, which is null when the sample has no info.
		getState().setOutputVCF(sampleId(dataFile), vcfPath);
	}

	public ExtendedList<String> getOutputVCFList() {
		return outputVCFList;
	}

	public void setOutputVCFList(List<String> outputVCFList) {
		// An ExtendedList is kept as given, and other lists are copied into a new ExtendedList.
		// Null is stored, so getOutputVCFList can then return null.
		if (outputVCFList == null || outputVCFList instanceof ExtendedList) {
			this.outputVCFList = (ExtendedList<String>) outputVCFList;
		} else {
			ExtendedList<String> list = new ExtendedList<>();
			list.addAll(outputVCFList);
			this.outputVCFList = list;
		}
	}

	public List<String> getOutputCNVList() {
		return outputCNVList;
	}

	public void setOutputCNVList(List<String> outputCNVList) {
		this.outputCNVList = outputCNVList;
	}

	public List<String> getVariantReportVCFList() {
		return variantReportVCFList;
	}

	public void setVariantReportVCFList(List<String> variantReportVCFList) {
		this.variantReportVCFList = variantReportVCFList;
	}

	public List<String> getTsTVResult() {
		return tsTVResult;
	}

	public void setTsTVResult(List<String> tsTVResult) {
		this.tsTVResult = tsTVResult;
	}

	public void addTsTVResult(String result) {
		// The list may be null after setTsTVResult(null) or after reading back, so it is created
		// here.
		if (tsTVResult == null)
			tsTVResult = new ArrayList<>();
		tsTVResult.add(result);
	}

	public ArrayList<LinkedHashMap<String, double[]>> getAnalyzableCoverageList() {
		return analyzableCoverageList;
	}

	public void setAnalyzableCoverageList(ArrayList<LinkedHashMap<String, double[]>> analyzableCoverageList) {
		this.analyzableCoverageList = analyzableCoverageList;
	}

	public String getEffectsConfig() {
		return effectsConfig;
	}

	public void setEffectsConfig(String effectsConfig) {
		this.effectsConfig = effectsConfig;
	}

	@Override
	public String getInputFiles() {
		return inputFiles;
	}

	@Override
	public void setInputFiles(String inputFiles) {
		this.inputFiles = inputFiles;
	}

	@Override
	public String getOutputFiles() {
		return outputFiles;
	}

	@Override
	public void setOutputFiles(String outputFiles) {
		this.outputFiles = outputFiles;
	}

	@Override
	public String getAlgoName() {
		return getClass().getSimpleName();
	}

	/**
	 * The job arguments run no command lines of their own.
	 */
	@Override
	public List<String[]> GetCommands() {
		// Returns a new empty list on each call.
		return new ArrayList<>();
	}

	@Override
	public void init() {
	}

	/**
	 * The analysis method's parameters, or empty properties when the job has no input yet.
	 */
	@Override
	public Properties getProperties() {
		if (jobArguements == null || jobArguements.getSureCallDataFile() == null
				|| jobArguements.getSureCallDataFile().getAnalysisMethod() == null)
			return new Properties();
		return jobArguements.getSureCallDataFile().getAnalysisMethod().getParamMap();
	}

	public List<KnownVariantEntry> getKnownEntries() {
		return knownEntries;
	}

	public void setKnownEntries(List<KnownVariantEntry> knownEntries) {
		this.knownEntries = knownEntries;
	}

	public HashMap<String, String> getrGMap() {
		return rGMap;
	}

	public void setrGMap(HashMap<String, String> rGMap) {
		this.rGMap = rGMap;
	}

	public boolean getSNPSFound() {
		return SNPSFound;
	}

	public void setSNPSFound(boolean sNPSFound) {
		SNPSFound = sNPSFound;
	}

	public boolean isNewSnppet() {
		return newSnppet;
	}

	public void setNewSnppet(boolean newSnppet) {
		this.newSnppet = newSnppet;
	}

	public boolean isAlignerSuccess() {
		return getState().isAlignerSuccess();
	}

	public void setAlignerSuccess(boolean alignerSuccess) {
		getState().setAlignerSuccess(alignerSuccess);
	}

	public boolean canProceed() {
		return getState().canProceed();
	}

	public void setCanProceed(boolean canProceed) {
		getState().setCanProceed(canProceed);
	}

	public boolean isMergeBAMFile() {
		return getState().isMergeBAMFile();
	}

	public void setMergeBAMFile(boolean mergeBAMFile) {
		getState().setMergeBAMFile(mergeBAMFile);
	}

	private ArrayList<AbstractSureCallDataFile> getDataList() {
		if (jobArguements == null || jobArguements.getSureCallDataFile() == null)
			return new ArrayList<>();
		ISureCallDataFile dataFile = jobArguements.getSureCallDataFile();
		return dataFile.getDataList();
	}

	private ExtendedHashMap<String, Object> getDesignInfo() {
		ArrayList<AbstractSureCallDataFile> dataList = getDataList();
		// Design info always comes from the first sample, and is null without samples.
		return dataList.isEmpty() ? null : dataList.get(0).getDesignInfo();
	}

	private static String sampleId(AbstractSureCallDataFile dataFile) {
		return dataFile.getSampleInfo() == null ? null : dataFile.getSampleInfo().getSampleID();
	}

	private static String asString(Object value) {
		return value == null ? null : value.toString();
	}
}
