/*
 * Computes per-sample QC metrics for a batch job and writes their output files and plots.
 * beforeStep reads each sample's BAM path, interval files, sample ID, assay, platform and
 * read-depth threshold into parallel arrays. The arrays are indexed by the sample's position in
 * the job's data list. execute then builds one QCMetricsCalculator per sample from those arrays
 * and, for CNV or REFERENCE jobs, also writes depth data and comparison plots. afterStep rewrites
 * each sample's coverage file path from its sample ID, so the three methods share the arrays and
 * must run in that order.
 */
package com.telvizo.mutation.steps;

import com.telvizo.copynumber.QCMetrics.QCCoverageData;
import com.telvizo.copynumber.QCMetrics.QCMetricsPlotter;
import com.telvizo.genepanel.entities.AnalysisMethod;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.AbstractSingleSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.TestMemory;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.variants.Algorithms.CNV.Coverage;
import com.telvizo.variants.Algorithms.QCMetricsCalculator;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.utils.Lm;

import htsjdk.samtools.util.Interval;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class QCMetricStep extends BasicStep {
	private static Logger objLogger = Logger.getLogger(QCMetricStep.class.getName());

	/**
	 * Each array below holds one entry per input sample, at the same index as that sample in the
	 * data list, and is filled only by beforeStep.
	 */
	private String[] inputBams;
	private String[] analyzableTargetIntervalFiles;
	private String[] coveredIntervalFiles;
	private String[] sampleIds;
	private String[] sampleTypes;
	private String[] coverageIntervalFiles;
	private int[] badIntervalThreshold;
	private boolean[] createBadIntervalFile;
	private String[] assayType;
	private String[] platform;
	private String [] annotationFolderPath;
	/**
	 * Taken from the first sample's design and used for every sample's calculator.
	 */
	private String ampliconFile;
	private int designReadLen;
	/**
	 * Per-sample coverage maps keyed by interval, kept in insertion order.
	 */
	private ArrayList<LinkedHashMap<Interval, Coverage>> coverageLstCovered;
	private ArrayList<LinkedHashMap<Interval, Coverage>> coverageLstAnalyzable;

	/**
	 * This is executed before the execution of all QCMetricsCalculator,
	 * initialized QC metric arguments.
	 */
	@Override
	public void beforeStep(StepExecution stepExecution) {
		objLogger.debug(PipelineUtil.getDebugMsg(1130,"beforeStep"));
		Lm.verifyLicense(Messages.getMessage(150758),
				Messages.getMessage(150757),
				"YOUR_JIDE_LICENSE_KEY");
		ConsoleWriter.writeToFile(true, Messages.getMessage(150481) + " " + Messages.getMessage(150461));


		// Job arguments are fetched only when absent or not yet loaded; an already loaded copy is
		// reused.
		if( (sureCallJobArgs==null) || (!sureCallJobArgs.isLoaded()) )
			sureCallJobArgs = getSureCallJobArgs();

		ISureCallDataFile sureCallDataFile=sureCallJobArgs.getJobArguements().getSureCallDataFile();

		ArrayList<AbstractSingleSureCallDataFile> inputList=sureCallDataFile.getDataList();
		AnalysisMethod analysisMethod=sureCallDataFile.getAnalysisMethod();

		inputBams=new String[inputList.size()];
		analyzableTargetIntervalFiles=new String[inputList.size()];
		coveredIntervalFiles=new String[inputList.size()];
		coverageIntervalFiles=new String[inputList.size()];
		sampleIds=new String[inputList.size()];
		this.assayType=new String[inputList.size()];
		sampleTypes=new String[inputList.size()];
		createBadIntervalFile=new boolean[inputList.size()];
		badIntervalThreshold=new int[inputList.size()];
		annotationFolderPath=new String[inputList.size()];

		Properties p=analysisMethod.getParamMap();
		// Reads the first sample only, so an empty data list throws here. READ_LENGTH must be
		// stored as a Double or the cast fails.
		ampliconFile=(String) ( (AbstractSureCallDataFile)inputList.get(0)).getDesignInfo().get("ampliconTargetIntervalsFilePath");
		designReadLen = ((Double)((AbstractSureCallDataFile)inputList.get(0)).getDesignInfo().get("READ_LENGTH")).intValue();

		this.platform=new String[inputList.size()];
		for (int i = 0; i < inputList.size(); i++) {
			inputBams[i]=((AbstractSingleSureCallDataFile)inputList.get(i)).getFilePaths();
			HashMap designInfo=((AbstractSureCallDataFile)inputList.get(i)).getDesignInfo();
			File sampleFile=new File((String) designInfo.get("analyzableTargetIntervalsFilePath"));
			analyzableTargetIntervalFiles[i] = sampleFile.getAbsolutePath();
			sampleIds[i] = ((AbstractSureCallDataFile)inputList.get(i)).getSampleInfo().getSampleID();

			this.assayType[i] = (String) designInfo.get("ASSAY");

			this.platform[i] = (String) ((AbstractSureCallDataFile)inputList.get(i)).getSampleProperties().get("PLATFORM_TYPE");


			// For HALO  platform Illumina, we use sequencableTargetIntervalsFilePath
			// else we use coveredIntervalsFilePath,  these 2 files are the same except for HALO Illumina

			String coveredPath=(String) designInfo.get("coveredIntervalsFilePath");
			File f;
			// The platform is matched case-insensitively, e.g. ILLUMINA lowercases to illumina and
			// matches, while the assay must equal ASSAY_HALO exactly. A null assay or platform
			// throws here.
			if ((assayType[i].equals("ASSAY_HALO")) && (platform[i].toLowerCase().equals("Illumina".toLowerCase()))) {
				f = new File((String) designInfo.get("sequencableTargetIntervalsFilePath"));
			} else {
				f = new File(coveredPath);
			}

			coveredIntervalFiles[i] = f.getAbsolutePath();


			String coverage_intervals_input_file=((AbstractSingleSureCallDataFile)inputList.get(i)).getCoverageFilePath();
			// A null, empty, <NA> or <<NA>> coverage path falls back to the covered-intervals
			// file. For SureSelect, the padded covered-intervals file is used instead when the
			// design supplies one.
			if( (coverage_intervals_input_file==null) || (coverage_intervals_input_file.isEmpty()) || coverage_intervals_input_file.equalsIgnoreCase("<NA>") || coverage_intervals_input_file.equalsIgnoreCase("<<NA>>") ){
				coverage_intervals_input_file=new File((String) ((AbstractSureCallDataFile)inputList.get(i)).getDesignInfo().get("coveredIntervalsFilePath")).getAbsolutePath();
				if (assayType[i].equals("ASSAY_SURESELECT")) {
					String tmpPath=(String) designInfo.get("paddedCoveredIntervalsFilePath");
					if (tmpPath != null) {
						coverage_intervals_input_file=new File(tmpPath).getAbsolutePath();
					}
				}
			}

			this.coverageIntervalFiles[i] = coverage_intervals_input_file;


			try {

				/** try to find the annotation folder path */
				annotationFolderPath[i] = (String) p.get(IParameters.SELECTED_VERSION_OF_ANNOTATIONS);
				// parseBoolean returns false for a missing flag, which selects the default
				// threshold of 20.
				boolean qcMetricFlag = Boolean.parseBoolean((String) p.get(IParameters.QC_METRIC_FLAG));
				createBadIntervalFile[i] = true;
				// Without the QC metric flag the default threshold of 20 is used.
				if(qcMetricFlag) {
					String badThreshHoldString = (String) p.get(IParameters.READ_DEPTH_THRESHOLD);
					badIntervalThreshold[i] = Integer.parseInt(badThreshHoldString);
				} else {
					badIntervalThreshold[i] = Integer.parseInt("20");
				}
			} catch (Exception e) {
				// A non-numeric READ_DEPTH_THRESHOLD, or any other failure above, ends here. The
				// threshold becomes 20 and no bad-interval file is requested for this sample.
				e.printStackTrace();
				objLogger.debug(e.getMessage());
				badIntervalThreshold[i] = Integer.parseInt("20");
				createBadIntervalFile[i] = false;
			}

		}

		// Both lists are read from the job-level execution context, which is shared by the job's
		// steps. A missing key yields null.
		this.coverageLstCovered = (ArrayList<LinkedHashMap<Interval,Coverage>>) stepExecution.getJobExecution().getExecutionContext().get("coverageCovered");
		this.coverageLstAnalyzable = (ArrayList<LinkedHashMap<Interval,Coverage>>) stepExecution.getJobExecution().getExecutionContext().get("coverageAnalyzable");

		objLogger.debug(PipelineUtil.getDebugMsg(1131,"beforeStep"));
	}

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext context) throws Exception {
		objLogger.debug(PipelineUtil.getDebugMsg(1130,"execute"));
		
		// If beforeStep did not fill these arrays, the step finishes without computing anything.
		if ((inputBams == null) || (this.analyzableTargetIntervalFiles == null) || (this.coveredIntervalFiles == null)) {
			objLogger.debug(PipelineUtil.getDebugMsg(1131,"execute"));
			return RepeatStatus.FINISHED;
		} 

		try {
			TestMemory.runMemoryStats("QC metrics execute");
			QCMetricsCalculator calculator = null;
			
			// Metric names are split on commas without trimming, so "A,B" gives A and B, while "A,
			// B" gives A and " B" with a leading space.
			String metricsShown = PipelineUtil.getProperty("SHOW_THIS_QC_METRIC_IN_CONSOLE");
			ArrayList<String> metricsShownInConsole = new ArrayList<String>();

			if (metricsShown!=null && !metricsShown.isEmpty())
				Collections.addAll(metricsShownInConsole, metricsShown.split(","));

			JobArguments jobArgument=sureCallJobArgs.getJobArguements();
			String jobOutputDir = (String)jobArgument.getJobProperties().get("jobOutputDir");
			ISureCallDataFile sureCallDataFile=jobArgument.getSureCallDataFile();
			AnalysisMethod analysisMethod=sureCallDataFile.getAnalysisMethod();
			ArrayList<AbstractSingleSureCallDataFile> inputList=sureCallDataFile.getDataList();

	    	// A missing REMOVE_DUPLICATES_FLAG parses as false.
	    	boolean removeDuplicate =  Boolean.parseBoolean(analysisMethod.getParamHashMap().get("REMOVE_DUPLICATES_FLAG"));
	    					
			boolean generateDepthInfo = false;
			
			String analysis_type = (String)jobArgument.getJobProperties().get("ANALYSIS_TYPE");
			// Depth data and the CNV outputs below are produced only when ANALYSIS_TYPE is CNV or
			// REFERENCE, matched case-insensitively.
			if ((analysis_type != null) && 
                    ((analysis_type.equalsIgnoreCase("CNV") || analysis_type.equalsIgnoreCase("REFERENCE")))) 
				generateDepthInfo=true;
			
	    	for (int i = 0; i < inputBams.length; i++) {
	    		calculator = new QCMetricsCalculator(this.analyzableTargetIntervalFiles[i],
	    				this.coveredIntervalFiles[i],
	    				inputBams[i], this.badIntervalThreshold[i], this.createBadIntervalFile[i], this.sampleIds[i], 
	    				annotationFolderPath[i], this.coverageIntervalFiles[i], removeDuplicate);

	    		calculator.setAssayType(this.assayType[i]);
	    		calculator.setPlatform(this.platform[i]);
	    		calculator.setAmpliconfile(this.ampliconFile);
	    		calculator.setDesignReadLen(this.designReadLen);

	
	    		// Padding applies only when REGION_PADDING_FLAG is true; otherwise it is 0.
	    		// REGION_PADDING is parsed before the flag is checked, so it must be numeric
	    		// either way or the step fails.
	    		if (this.assayType[i].equals("ASSAY_SURESELECT")) {
	    			
	    			String regionPadding=analysisMethod.getParamHashMap().get("REGION_PADDING");
	    			int regionPaddingInt = Integer.parseInt(regionPadding);
	    			if (!(Boolean.valueOf(analysisMethod.getParamHashMap().get(IParameters.REGION_PADDING_FLAG)))) {
	    				regionPaddingInt=0;
	    			}

	    			calculator.setRegion_padding(regionPaddingInt);

	    		}

				if (generateDepthInfo) {
					QCCoverageData sampleSeq = new QCCoverageData();

					// A sample with any SELECTED_REFERENCE value is marked as a reference sample.
					if(sureCallDataFile.getDataList().get(i).getSampleProperties().get("SELECTED_REFERENCE")!=null)
						sampleSeq.setRef(true);

					sampleSeq.setJoboutputFolder(jobOutputDir);
					sampleSeq.setSampleId(this.sampleIds[i]);

					calculator.setSampleSeq(sampleSeq);
				}
	    		
	    		

	    		// Process runs only when PreProcess returns true, but the output files below are
	    		// written either way. A FileNotFoundException is printed and the loop moves on,
	    		// skipping the rest of this sample's outputs and property updates.
	    		try {
	    			if (calculator.PreProcess()) {
	    				calculator.Process();
	    			}

					calculator.createMetricsOutputProperty(generateDepthInfo, jobOutputDir, metricsShownInConsole,  sureCallDataFile, i);
					calculator.createBadIntervalsFile(jobOutputDir);
					calculator.createCoverageFile(jobOutputDir);
					calculator.printCharts(jobOutputDir);
	    			

					if(generateDepthInfo){

						calculator.createCNVMetricsOutputProperty(jobOutputDir, metricsShownInConsole, sureCallDataFile.getDataList().get(i));
						QCMetricsPlotter qPlotter = new QCMetricsPlotter(this.sampleIds[i]);
						qPlotter.setJoboutputFolder(jobOutputDir);

						if (analysis_type.equalsIgnoreCase("CNV")) {

							// The reference folder's last path segment prefixes its files. For
							// example, /jobs/ref1 gives /jobs/ref1/ref1_ followed by the quantile
							// or depth file name, which are then plotted against this sample's
							// matching files.
							String refJobOutputFolderName_qq = (String) ((AbstractSureCallDataFile)inputList.get(i)).getSampleProperties().get("REFERENCE_JOB_FOLDER");
							String refName = (new File(refJobOutputFolderName_qq)).getName();

							String refJobOutputFolderName = refJobOutputFolderName_qq + File.separatorChar + refName + "_" + calculator.getSampleSeq().getREAD_DEPTH_QUANTILE_FILE();
							String refName_ = refJobOutputFolderName_qq + File.separatorChar + refName + "_" + calculator.getSampleSeq().getREFERENCE_READ_DEPTH_FILE();

							qPlotter.createQQplot(refJobOutputFolderName, jobOutputDir + File.separatorChar + 
									this.sampleIds[i] + "_" + calculator.getSampleSeq().getREAD_DEPTH_QUANTILE_FILE());

							qPlotter.createReferenceComparisonPlot(refName_, jobOutputDir +File.separatorChar + 
									this.sampleIds[i] + "_" + calculator.getSampleSeq().getREFERENCE_READ_DEPTH_FILE(), "Sample Reference");
						}

						if (analysis_type.equalsIgnoreCase("REFERENCE")) {
							// For a REFERENCE job, this sample's depth file is compared against
							// each reference job listed as having the same design.
							String sampleName = jobOutputDir + File.separatorChar + this.sampleIds[i] + "_" + calculator.getSampleSeq().getREAD_DEPTH_QUANTILE_FILE();
							String sampleName01 = jobOutputDir + File.separatorChar + this.sampleIds[i] + "_" + calculator.getSampleSeq().getREFERENCE_READ_DEPTH_FILE();

							List<String> refJobFolders = (List<String>) jobArgument.getJobProperties().get("REFERENCES_WITH_SAME_DESIGN");
							List<String> refName = new ArrayList<String>();

							if (sampleIds != null) {


								for(String id : sampleIds){
									refName.add(id + "_" + calculator.getSampleSeq().getREFERENCE_READ_DEPTH_FILE());
								}

								Map<String, String> inputNames = new HashMap<String, String>();

								for(String refJobOutputFolderName : refJobFolders){
									// Takes the text after the last separator, e.g. /out/refA
									// gives refA and the input /out/refA/refA_ plus the depth file
									// name. Folders with the same last segment share a key, so the
									// later one replaces the earlier.
									String refNameStr = refJobOutputFolderName.substring(refJobOutputFolderName.lastIndexOf(File.separator)+1, refJobOutputFolderName.length());
									String inputNameStr = refNameStr + "_" + calculator.getSampleSeq().getREFERENCE_READ_DEPTH_FILE();
									refJobOutputFolderName += File.separator + inputNameStr;
									inputNames.put(refNameStr, refJobOutputFolderName);
								}

								Set<String> keys = inputNames.keySet();
								ArrayList<DefaultChartModel> comparisonModels = new ArrayList<>();

								for(String name : keys){
									String input = inputNames.get(name);
									if(input!=null) {
										DefaultChartModel temp = qPlotter.createReferenceComparisonPlot(sampleName01, input, name);
										if(temp!=null)
											comparisonModels.add(temp);
									} else {
										continue;
									}
								}

								// The combined plot is drawn only when at least one comparison
								// returned a model.
								if(comparisonModels.size()>0){
									DefaultChartModel[] models = comparisonModels.toArray(new DefaultChartModel[comparisonModels.size()]);
									qPlotter.plotMultipleReferenceComparisonPlots(models, sampleName01);
								}
							}
						}			
					}

					// Stores the median base quality and the bad-exon table, converted to a
					// string, on the sample's properties.
					sureCallDataFile.getDataList().get(i).setProperty("MedianBaseQV", (String)calculator.getMedianBaseQV());
	        		sureCallDataFile.getDataList().get(i).setProperty("QCREPORT_BAD_EXONS_TABLE", PipelineUtil.convertListToString(calculator.getBadExonTableList()));

				} catch (FileNotFoundException e) {
	    			e.printStackTrace();
	    		}	    		  
	    	}
		} catch (Exception e) {
			// Any other exception is printed and rethrown, so the step fails.
			e.printStackTrace();
			throw e;
		}
		objLogger.debug(PipelineUtil.getDebugMsg(1131,"execute"));
		// The step reports FINISHED only when no exception was thrown.
		return RepeatStatus.FINISHED;
	}



	@Override
	public ExitStatus afterStep(StepExecution execution) {	
		ArrayList<AbstractSingleSureCallDataFile> inputList=sureCallJobArgs.getJobArguements().getSureCallDataFile().getDataList();
		// Each sample's coverage path becomes the bare name sampleId_CoverageInfo.txt. This relies
		// on sampleIds having the same order and length as the data list from beforeStep.
		for(int i=0;i<inputList.size();i++){
			((AbstractSingleSureCallDataFile)inputList.get(i)).setCoverageFilePath(sampleIds[i]+"_CoverageInfo.txt" );
		}
		ConsoleWriter.writeToFile(true, Messages.getMessage(150481) + " " + Messages.getMessage(150462));
		return ExitStatus.COMPLETED;
	}

}
