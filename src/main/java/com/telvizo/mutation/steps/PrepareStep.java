/*
 * Runs the per-sample preparation step of a Spring Batch job: beforeStep loads the job arguments
 * and builds a map from each data file to its preprocessor parameters, execute processes every
 * entry of that map, and afterStep checks whether the job can proceed, records an input VCF path
 * and stores the map in the job state. For each sample, execute runs the Preprocessor, optionally
 * moves or copies the BAM into a reference folder, optionally runs LocatIt, builds supplemental
 * bed files whose paths go into the sample's design info, and for SureSelect assays may remove
 * duplicates and re-index. The fields outputBAMFilePaths and finalOutputPath are overwritten for
 * each sample and shared with the LocatIt argument builder, so they only describe the sample
 * currently being processed. A failure in one sample is caught, and that sample's output BAM falls
 * back to its input BAM.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.entities.AnalysisMethod;
import com.telvizo.genepanel.job.AnalysisType;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.job.util.MutationJobUtil;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.AbstractSingleSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.ProcessCreator;
import com.telvizo.genepanel.utility.TestMemory;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.utils.ExtendedHashMap;
import com.telvizo.variants.Algorithms.Preprocessor;
import com.telvizo.variants.Algorithms.RemoveDuplicates;
import com.telvizo.variants.Algorithms.SupplementalBedFiles;
import com.telvizo.variants.Algorithms.params.IParams;
import com.telvizo.variants.Algorithms.params.IStepInputParam;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * PrepareStep class will preprocess the BAM file of each sample. This class
 * does the following: read cytoband properties file - needed for
 * preprocessing
 */

public class PrepareStep extends BasicStep {
	private static Logger objLogger = Logger
			.getLogger(com.telvizo.mutation.steps.PrepareStep.class.getName());
	/**
	 * Keyed by data file; filled in beforeStep, rebuilt in execute if empty, and iterated by both
	 * execute and afterStep.
	 */
	private HashMap<AbstractSureCallDataFile, IParams> params = null;
	private String input_design_vcf = null;
	/**
	 * Index 0 is always the current BAM of the sample in progress; it is replaced in turn by the
	 * reference-folder copy, the LocatIt output and the deduplicated BAM.
	 */
	private ArrayList<String> outputBAMFilePaths;
	/**
	 * Written only by getArgListForBamToBamForLocatIt and read after LocatIt runs to replace index
	 * 0 of outputBAMFilePaths.
	 */
	private String finalOutputPath;

	/**
	 * Called before execution of PrepareStep.
	 */
	@Override
	public void beforeStep(StepExecution stepExecution) {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "beforeStep")); // beforeStep:..@1130
		try {
			ConsoleWriter.writeToFile(true, Messages.getMessage(150480) + " "
					+ Messages.getMessage(150461));
			// Existing job arguments are reused when already loaded; otherwise they are fetched
			// again.
			if (this.sureCallJobArgs == null
					|| !this.sureCallJobArgs.isLoaded())
				this.sureCallJobArgs = getSureCallJobArgs();
			this.params = MutationJobUtil
					.getPreprocessorParams(this.sureCallJobArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "beforeStep")); // beforeStep:..@1131
	}

	/**
	 * Must be called after outputBAMFilePaths is set for the current sample, because it reads
	 * index 0 and sets finalOutputPath as a side effect.
	 */
	private List<String> getArgListForBamToBamForLocatIt(String bedFilePath,
			String resolution_) {

		List<String> locatItArgList = new ArrayList();

		locatItArgList.add("-TL");
		locatItArgList.add("-IB");
		locatItArgList.add("-OB");

		locatItArgList.add("-m");
		locatItArgList.add(resolution_);

		locatItArgList.add("-b");
		locatItArgList.add(bedFilePath);

		locatItArgList.add("-o");
		String outputBam = outputBAMFilePaths.get(0);
		// With "/out/s1.bam", index_ is 7, output becomes "/out/s1", finalOutputPath
		// "/out/s1RD.bam" and the -o value "/out/s1RD"; a path without ".bam" such as "/out/s1"
		// keeps its full name and gets "RD.bam" appended.
		int index_ = outputBam.lastIndexOf(".bam");
		String output = this.outputBAMFilePaths.get(0);
		if (index_ > 0) {

			output = outputBAMFilePaths.get(0).substring(0, index_);
			// must remove extn if exists.create new file. dont
			// overwrite
		}

		finalOutputPath = output + "RD.bam";
		locatItArgList.add(finalOutputPath.replace(".bam", ""));

		// The input BAM goes last, after all option pairs.
		locatItArgList.add(this.outputBAMFilePaths.get(0));

		return locatItArgList;

	}

	/**
	 * This method preprocesses the bam file of each sample using the cytoband
	 * properties and other input files required for the executing prepare
	 * step, The outputBAMFilePaths is used to store the BAM file path
	 */
	@SuppressWarnings("unchecked")
	public RepeatStatus execute(StepContribution contribution,
			ChunkContext chunkContext) throws Exception {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "execute")); // execute:..@1130

		if (this.params.isEmpty()) {
			this.params = MutationJobUtil
					.getPreprocessorParams(this.sureCallJobArgs);
		}
		String cytobandFilepath = null;

		JobArguments jobArguments = this.sureCallJobArgs.getJobArguements();
		// CYTOBAND_FILE must be present in the job properties, since toString is called on it
		// directly before any sample is processed.
		cytobandFilepath = jobArguments.getJobProperties()
				.get("CYTOBAND_FILE").toString();
		ISureCallDataFile sdf = jobArguments.getSureCallDataFile();
		AnalysisMethod method = sdf.getAnalysisMethod();
		HashMap<String, String> actualMethodParamMap = method.getParamHashMap();

		sdf.getDataList();

		// Each data file is handled inside its own try block, so one failing sample does not stop
		// the loop.
		for (AbstractSureCallDataFile dataFile : this.params.keySet()) {
			IParams preProcessParams = this.params.get(dataFile);

			Preprocessor objPreProcessor = new Preprocessor(preProcessParams);
			try {
				// A false result from PreProcess raises a bare exception that lands in the catch
				// block below and triggers the fallback to the input BAM.
				boolean flag = objPreProcessor.PreProcess();
				if (!flag) {
					throw new Exception();
				} else {
					flag = objPreProcessor.Process();
					// Processing also stops here when the job as a whole can no longer proceed,
					// after a message naming the sample is written to the console.
					if (!flag || !sureCallJobArgs.canProceed()) {
						String errMsg = Messages.getMessage(150463)
								+ " "
								+ Messages.getMessage(150977)
								+ " "
								+ Messages.applyPattern(151533, new Object[] { dataFile
										.getSampleInfo().getSampleName() });
						ConsoleWriter.writeToFile(true, errMsg);
						objLogger.error("Preprocessor failed");
						throw new Exception("could not preprocess");
					}
				}

				outputBAMFilePaths = (ArrayList<String>) ((IStepInputParam) preProcessParams)
						.getOutputBAMFilePath();
				// For a reference analysis with REFERENCE_FOLDER_PATH "/ref", "/job/s1.bam" is
				// moved or copied there and index 0 becomes "/ref/s1.bam".
				if (jobArguments.getAnalysisType().equals(
						AnalysisType.REFERENCE)) {
					String sourceBamFilePath = outputBAMFilePaths.get(0);
					Object objReferenceDir = jobArguments.getJobProperties()
							.get("REFERENCE_FOLDER_PATH");
					if (objReferenceDir != null) {
						File referenceDir = new File(
								(String) objReferenceDir);

						this.copySortedBamToReferenceDirectory(
								sourceBamFilePath, referenceDir,
								preProcessParams);

						sourceBamFilePath = new File(referenceDir, new File(
								sourceBamFilePath).getName()).getPath();
						outputBAMFilePaths.set(0, sourceBamFilePath);
					}
				}

				/*
				 * when no bamFile was generated, fall back to the processed
				 * file.
				 */
				if (outputBAMFilePaths == null
						|| outputBAMFilePaths.isEmpty()) {
					outputBAMFilePaths = new ArrayList<String>();
					outputBAMFilePaths.add(((IStepInputParam) preProcessParams)
							.getProcessedFile());
				}

				ExtendedHashMap designInfo = dataFile.getDesignInfo();
				designInfo.setChangeNeeded(false);

				boolean isMolecularBarcodeDesign = false;
				// Concatenating with "" lets a Boolean or a String value parse the same way; a
				// missing key leaves the flag false.
				if (designInfo.containsKey("IS_MOLECULARBARCODE_DESIGN")) {
					String barcodeDesignValue = "" + designInfo.get("IS_MOLECULARBARCODE_DESIGN");

					isMolecularBarcodeDesign = Boolean.valueOf(barcodeDesignValue);
				}
				String assay = (String) designInfo.get("ASSAY");
				String platformType = (String) dataFile.getSampleProperties()
						.get("PLATFORM_TYPE");
				// parseBoolean yields false for a missing parameter, so duplicate removal is off
				// unless REMOVE_DUPLICATES_FLAG is "true".
				boolean dedupFlagFromParams = Boolean
						.parseBoolean((String) actualMethodParamMap
								.get("REMOVE_DUPLICATES_FLAG"));

				Boolean endFlagFromParams = Boolean
						.parseBoolean((String) actualMethodParamMap
								.get("USE_ADAPTOR_TRIMMING"));
				String lsfOutputFolder = (String) jobArguments
						.getJobProperties().get("jobOutputDir");
				String sampleName =  dataFile.getSampleInfo().getSampleID();

				// The preprocessed BAM is recorded now; it is recorded again below if duplicate
				// removal replaces it.
				this.sureCallJobArgs.setOutputBam(dataFile,
						outputBAMFilePaths.get(0));

				boolean createdLocatItBAM_ = false;
				// LocatIt runs only when both utility checks pass, and its resolution defaults to
				// "1" when the amplification level parameter is blank or absent.
				if (MutationJobUtil.runLocateIt(isMolecularBarcodeDesign,
						assay, platformType, dedupFlagFromParams)) {
					if (MutationJobUtil.isRunLocatItForJob(this.sureCallJobArgs)) {

						String resolution_ = method.getParamMap().getProperty(
								IParameters.AMPLIFICATION_LEVEL_BARCODE);
						if (resolution_ == null
								|| resolution_.trim().isEmpty()) {
							resolution_ = "1";
						}
						ProcessCreator.startLocateItProcess(
								getArgListForBamToBamForLocatIt(
										(String) designInfo
												.get("ampliconTargetIntervalsFilePath"),
										resolution_), this.sureCallJobArgs
										.getJobArguements());
						createdLocatItBAM_ = true;
					}
				}

				// The LocatIt output, not the preprocessed BAM, becomes the sample's working BAM
				// from here on.
				if (createdLocatItBAM_) {
					// replace the old path at index 0 with the LocatIt output
					outputBAMFilePaths.remove(0);
					outputBAMFilePaths.add(0, finalOutputPath);
				}
				dataFile.updateFilePath(outputBAMFilePaths.get(0));

				String bedFile_coveredIntervalsFilePath = (String) designInfo
						.get("coveredIntervalsFilePath");
				// READ_LENGTH must be stored as a Double; any other type fails the cast and sends
				// the sample to the fallback.
				int resdLength = ((Double) designInfo.get("READ_LENGTH"))
						.intValue();
				String bedFile_ampliconTargetRegionFile = (String) designInfo
						.get("ampliconTargetIntervalsFilePath");

				// REGION_PADDING must parse as an integer even when padding is disabled; for
				// example "50" with REGION_PADDING_FLAG "false" gives a padding of 0.
				int paddingLength = Integer
						.parseInt(method.getParamHashMap().get(
								"REGION_PADDING"));
				String paddingFlag = method.getParamHashMap().get(
						IParameters.REGION_PADDING_FLAG);
				boolean usePaddingFlag = Boolean.valueOf(paddingFlag)
						.booleanValue();
				paddingLength = (usePaddingFlag) ? paddingLength : 0;
				TestMemory.runMemoryStats("PrepareStep start ");
				SupplementalBedFiles objSupplementalBedFiles = new SupplementalBedFiles(
						bedFile_coveredIntervalsFilePath,
						bedFile_ampliconTargetRegionFile,
						outputBAMFilePaths.get(0), resdLength, assay,
						paddingLength,
						cytobandFilepath,
						sureCallJobArgs.getJobArguements().getGenomeBuild());
				objSupplementalBedFiles.setJobArgs(sureCallJobArgs);

				// Process runs only when PreProcess succeeds; otherwise the getters below are read
				// without processing having run.
				if (objSupplementalBedFiles.PreProcess())
					objSupplementalBedFiles.Process();

				if (assay
						.equals("ASSAY_SURESELECT")) {
					designInfo.put("paddedCoveredIntervalsFilePath",
							objSupplementalBedFiles.getCoveredPaddedBed());
				}
				if (assay
						.equals("ASSAY_HALO")) {
					// Both sides are lowercased, so any letter case of Illumina selects the
					// sequencable bed; other platforms reuse the covered-intervals file.
					if (platformType.toLowerCase().equals(
							"Illumina".toLowerCase()))
						designInfo.put("sequencableTargetIntervalsFilePath",
								objSupplementalBedFiles.getSequencableBed());
					else
						designInfo.put("sequencableTargetIntervalsFilePath",
								bedFile_coveredIntervalsFilePath);
				}
				// The sample's analyzable intervals, as SureCallJobArguements.getAnalyzableTargetPath
				// gives them for the first sample; CNVCallerStep and QCMetricStep read them per sample.
				Object analyzable = designInfo.get(assay.equals("ASSAY_HALO") ? "sequencableTargetIntervalsFilePath"
						: "paddedCoveredIntervalsFilePath");
				if (analyzable != null)
					designInfo.put("analyzableTargetIntervalsFilePath", analyzable);
				// Duplicate removal applies only to SureSelect with the flag set, and it works on
				// whichever BAM index 0 holds at this point, including a LocatIt output.
				if (assay
						.equals("ASSAY_SURESELECT")
						&& dedupFlagFromParams) {

					RemoveDuplicates dedupRes = new RemoveDuplicates(
							outputBAMFilePaths.get(0), assay,
							lsfOutputFolder, sampleName);
					if (dedupRes.PreProcess()) {
						dedupRes.Process();

						dataFile.updateFilePath(dedupRes.getDedupbamfile());

						// The params' input path is updated before startIndexing is called on the
						// Preprocessor built from those same params.
						this.outputBAMFilePaths.set(0,
								dedupRes.getDedupbamfile());
						((IStepInputParam) preProcessParams)
								.setInputBAMFilePath(this.outputBAMFilePaths);

						objPreProcessor.startIndexing();

						this.sureCallJobArgs.setOutputBam(dataFile,
								this.outputBAMFilePaths.get(0));

					}
				}
				// The cast through Object requires the data file's runtime type to be
				// AbstractSingleSureCallDataFile; otherwise a ClassCastException sends the sample
				// to the fallback.
				dataFile.setProperty(
						"inputBAMFilePath",
						((AbstractSingleSureCallDataFile) (Object) dataFile).getFilePaths());
			} catch (Exception e) {
				// On any failure, the sample's output BAM is reset to a clone of its input BAM
				// list, and the loop moves on to the next data file.
				e.printStackTrace();
				// if pipeline fails, skip and continue

				this.outputBAMFilePaths = (ArrayList<String>) ((IStepInputParam) preProcessParams)
						.getInputBAMFilePath().clone();
				this.sureCallJobArgs.setOutputBam(dataFile,
						this.outputBAMFilePaths.get(0));
			}
		}
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "execute")); // execute:..@1131
		// FINISHED is returned even when samples failed; failure of the job is reported by
		// afterStep through canProceed.
		return RepeatStatus.FINISHED;
	}

	/**
	 * When NEW_BAM_CREATED is "true", the BAM and any ".bai" index beside it, such as
	 * "/job/s1.bam.bai", are moved; otherwise they are copied. With false as the third argument,
	 * moveFileToDirectory does not create referenceDir, so it must already exist, and
	 * copyFileToDirectory does not preserve file dates.
	 */
	private void copySortedBamToReferenceDirectory(String sourceBamFilePath,
			File referenceDir, IParams preProcessParams)
			throws IOException {

		if (preProcessParams.getProperties().get(
				"NEW_BAM_CREATED") != null) {
			String val = preProcessParams
					.getProperties()
					.get("NEW_BAM_CREATED")
					.toString();
			boolean moveIt = Boolean.parseBoolean(val);
			if(moveIt)
			{
			FileUtils.moveFileToDirectory(new File(sourceBamFilePath),
					referenceDir, false);
			File sourceBamIndexFile = new File(sourceBamFilePath + ".bai");
			if (sourceBamIndexFile.exists())
				FileUtils.moveFileToDirectory(sourceBamIndexFile,
						referenceDir, false);
			} else 	{
				FileUtils.copyFileToDirectory(new File(sourceBamFilePath),
						referenceDir, false);
				File sourceBamIndexFile = new File(sourceBamFilePath + ".bai");
				if (sourceBamIndexFile.exists())
					FileUtils.copyFileToDirectory(sourceBamIndexFile,
							referenceDir, false);
			
			}
			
			
		} else {

			FileUtils.copyFileToDirectory(new File(sourceBamFilePath),
					referenceDir, false);
			File sourceBamIndexFile = new File(sourceBamFilePath + ".bai");
			if (sourceBamIndexFile.exists())
				FileUtils.copyFileToDirectory(sourceBamIndexFile,
						referenceDir, false);

		}

	}

	/**
	 * "After step" of PrepareStep records the input VCF of each sample when
	 * it exists and returns FAILED if the job cannot proceed.
	 */
	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		TestMemory.runMemoryStats("PrepareStep end ");
		// Returning FAILED here skips recording the VCF and storing the params in the job state.
		if (!this.sureCallJobArgs.canProceed())
			return ExitStatus.FAILED;
		for (AbstractSureCallDataFile dataFile : this.params.keySet()) {

			// The same job-folder path ending in "input1.vcf" is checked for every data file, and
			// each one gets it as its output VCF only when the file exists.
			String temp = this.sureCallJobArgs.getJobFolderPath() + File.separator 
					+ "input1" + ".vcf";
			File file = new File(temp);
			if (file.exists()) {
				this.input_design_vcf = file.getAbsolutePath();
				this.sureCallJobArgs.setOutputVCF(dataFile,
						this.input_design_vcf);
			} else
				this.input_design_vcf = this.sureCallJobArgs.getJobFolderPath() + File.separator 
						+ "input1" + ".vcf";
		}
		// The params map, with any input paths changed during deduplication, is stored in the job
		// state.
		this.sureCallJobArgs.getState().setPreParams(params);
		String mutCategorizerPropertiesFilePath = this.sureCallJobArgs
				.getJobFolderPath() + "MutationCategorizer.properties";

		ConsoleWriter.writeToFile(true, Messages.getMessage(150480) + " "
				+ Messages.getMessage(150462));
		return ExitStatus.COMPLETED;
	}

}
