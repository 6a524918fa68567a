/*
 * Runs a variant-calling algorithm as a Spring Batch step, then filters and annotates its VCF
 * output. beforeStep pushes parameters into the caller, and execute preprocesses and runs it,
 * recording success in the job arguments. afterStep collects the caller's output VCFs and backs
 * them up, then runs NewMutationFilter. When known entries exist it rewrites InspectedState values
 * in an intermediate result VCF, and it may run MultiSampleAnnotator. Samtools-style callers and
 * ISnppet callers take different paths in all three methods; for an ISnppet, afterStep only reads
 * the job arguments back from the caller. The caller must be set through setCaller before the step
 * runs.
 */
package com.telvizo.mutation.steps;

import ca.mcgill.mcb.pcingola.interval.Chromosome;

import com.telvizo.genepanel.entities.AnalysisMethod;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.PrecisStrings;
import com.telvizo.genepanel.utility.TrioSureCallDataFile;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.utils.ExtendedList;
import com.telvizo.variants.Algorithms.Algorithm;
import com.telvizo.variants.Algorithms.MultiSampleAnnotator;
import com.telvizo.variants.Algorithms.NewMutationFilter;
import com.telvizo.variants.Algorithms.SamtoolsCaller;
import com.telvizo.variants.Algorithms.factory.SequenceFactory;
import com.telvizo.variants.Algorithms.params.IParams;
import com.telvizo.variants.Algorithms.params.SamtoolsParameters;
import com.telvizo.variants.Algorithms.snppets.ISnppet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * The Class SnpCallStep.
 */
public class SnpCallStep extends BasicStep {
    
	/** The object logger. */
	private static Logger objLogger = Logger.getLogger(SnpCallStep.class
			.getName());

	/** The out put file path. */
	private String outPutFilePath;

	/** The caller. */
	private Algorithm<?, ?> caller;

	/**
	 * Prepares the caller's parameters before execution. SamtoolsParameters flagged as needing an
	 * update are set back on the caller; otherwise an ISnppet caller receives the whole job
	 * arguments object. Any exception here is logged and printed but does not stop the step.
	 */
	@Override
	public void beforeStep(StepExecution stepExecution) {
		IParams params = caller.getParameters();
		try {
			if (params instanceof SamtoolsParameters
					&& ((SamtoolsParameters) params).isNeedsUpdate()) {
				caller.setParameters(params);
			} else if (caller instanceof ISnppet) {
				((ISnppet) caller).setParameters(sureCallJobArgs);
			}
		} catch (Exception e) {
			objLogger.error("Exception in parameters set up.");
			e.printStackTrace();
		}
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "beforeStep"));
		// Writes a start message to the console file, made of two message entries joined by a
		// space; afterStep writes the matching end message.
		ConsoleWriter.writeToFile(true,
				Messages.getMessage(150482) + " "
						+ Messages.getMessage(150461));
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "beforeStep"));
	}

	/**
	 * Runs the caller and turns its outcome into the step result. PreProcess or Process returning
	 * false ends in the console message and IllegalStateException below. IOException and
	 * InterruptedException are logged and rethrown unchanged, so the SNP-found flag is not set on
	 * those paths.
	 */
	public RepeatStatus execute(StepContribution contribution,
			ChunkContext chunkContext) throws Exception, InterruptedException {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "execute"));
		boolean success = true;
		boolean snpFound = true;       
        ISureCallDataFile sureCallDataFile = sureCallJobArgs
                .getJobArguements().getSureCallDataFile();
        AnalysisMethod anlyMethod = sureCallDataFile
                .getAnalysisMethod();
        HashMap<String, String> paramsHashMap = anlyMethod
                .getParamHashMap();
        // The tumor/normal flag is read from the analysis method's parameter map; a missing key
        // parses as false.
        boolean tumorAnalysis = Boolean.parseBoolean(paramsHashMap.get("TUMOR_NORMAL_SAMPLES_FLAG"));
		try {
			if (caller.PreProcess()) {
				// Any caller that is not an ISnppet is treated as a SamtoolsCaller with
				// SamtoolsParameters, so another Algorithm type here fails with
				// ClassCastException. Before Process runs, it gets the pair-analysis flag, the
				// data file's sample mapping and a reference sequence built from the job
				// arguments.
				if(!(caller instanceof ISnppet)){
				    ((SamtoolsParameters) caller.getParameters())
                    .setRunPairAnalysis(tumorAnalysis);
				    ((SamtoolsCaller) caller)
					.setFiles2Samples(sureCallDataFile);	
				    ReferenceSequence refSequence = SequenceFactory
					.MakeReference(sureCallJobArgs);
				    ((SamtoolsCaller) caller)
					.setRefSequence(refSequence);
				}
				
				success = caller.Process();
			} else {
				success = false;
			}
		} catch (IOException e) {
			success = false;
			e.printStackTrace();
			objLogger.error("could not access file ");
			throw e;
		} catch (InterruptedException e) {
			success = false;
			e.printStackTrace();
			objLogger.error("interrupted ");
			throw e;
		}

		// The flag is stored before the decision below, so a failed run records false before the
		// exception is thrown.
		sureCallJobArgs.setSNPSFound(success && snpFound);
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "SNP call step"));
		// On failure a console message is written and the step fails.
		if (success && snpFound) {
			return RepeatStatus.FINISHED;
		} else {
			ConsoleWriter.writeToFile(true, Messages.getMessage(150978));
			throw new IllegalStateException(Messages.getMessage(150978));
		}
	}

	/**
	 * Post-processes the caller's output. Failures in copying, filtering and annotating are
	 * printed and swallowed rather than turned into a failed exit status.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		ArrayList<String> vcfFiles = new ArrayList<String>();
		// Each output entry is a list whose first element is the VCF path. Every such file is
		// copied to a sibling with a "_back" suffix, e.g. "s1.vcf" to "s1.vcf_back", and a failed
		// copy is only printed.
		if(!(caller instanceof ISnppet)){
		    for (@SuppressWarnings("rawtypes")
            List out : (List<List>) (List) caller.GetOutPut()) {
			String vcfFile = (String) out.get(0);
			vcfFiles.add(vcfFile);
			String backupVcfFile = vcfFile + "_back";
			try {
				FileUtils.copyFile(new File(vcfFile),
						new File(backupVcfFile));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		boolean foundDupOutputForSingleFile = false;
		ISureCallDataFile sureCallDataFile = sureCallJobArgs
				.getJobArguements().getSureCallDataFile();
		AnalysisMethod anlyMethod = sureCallDataFile
				.getAnalysisMethod();
		Properties anlyProperties = anlyMethod.getParamMap();
		HashMap<String, String> paramsHashMap = anlyMethod
				.getParamHashMap();
		ArrayList<?> seqList = sureCallDataFile.getDataList();
		// More output VCFs than input data entries marks duplicate outputs for a single input,
		// e.g. one data entry and two VCFs; this shifts the file grouping used when writing
		// filtered SNPs.
		if(seqList.size()<vcfFiles.size()){
			foundDupOutputForSingleFile  = true;
		}
		// For a trio data file with the BAQ caller flag set, the outputs at positions 2 and 3 are
		// swapped before the list is published, e.g. [a,b,c,d] becomes [a,b,d,c]; this needs at
		// least four outputs.
		if(sureCallDataFile instanceof TrioSureCallDataFile && Boolean.valueOf(anlyProperties.getProperty(IParameters.BAQ_SNP_CALLER_FLAG))){
			String temp = vcfFiles.get(2);
			vcfFiles.set(2, vcfFiles.get(3));
			vcfFiles.set(3, temp);
		}
		
		sureCallJobArgs.setOutputVCFList(vcfFiles);
		
		// The first published VCF is the default input for the multi-sample annotator; it is
		// replaced below by the filter's input VCF when that is set.
		String filteredVcf = sureCallJobArgs
				.getOutputVCFList().get(0);
		// Both sizes are passed unchanged to the filter's constructor.
		int chunkSize = 500;
		int processChunks = 50;
		NewMutationFilter filter = new NewMutationFilter(
				sureCallJobArgs, chunkSize,
				processChunks);
		if (filter.PreProcess()) {
			objLogger.debug("Filtering started");
			try {
				if (filter.Process()) {
					
					objLogger.debug("Filtering finished");
					
       					@SuppressWarnings("rawtypes")
       					LinkedList filteredSnps = filter
							.getSnpList();
					
					// The filter's SNP list is indexed in step with its output files: entry i
					// holds the SNPs written to file i.
					List<String> vfFiles = filter.getVfFiles();
					if(vfFiles instanceof ExtendedList) ((ExtendedList)vfFiles).setChangeNeeded(false);
					for (int fileCount = 0; fileCount < vfFiles.size(); fileCount++) {
						@SuppressWarnings("rawtypes")
						List fileSnps = (List) filteredSnps
								.get(fileCount);
						// Each file's SNPs are sorted into their natural order before writing; an
						// empty list produces no write.
						Collections.sort(fileSnps);
						if(fileSnps != null && !fileSnps.isEmpty()){
						int fileGroup = fileCount;
						// With duplicate outputs, every file after the first is written under the
						// previous group. For example, with one data entry and two files, file 0
						// and file 1 both use group 0.
						if(fileCount > 0 && foundDupOutputForSingleFile) fileGroup  = fileCount - 1;
						filter.write(fileSnps, vfFiles.get(fileCount),fileGroup);
						}
					}
					if(filter.getInput1VcfFile()!= null){
						filteredVcf = filter.getInput1VcfFile();
					}
					List<?> knownEntries = sureCallJobArgs
							.getKnownEntries();
					// The intermediate result VCF is rewritten only when the job has known entries
					// and a selected result VCF path string is set.
					if (knownEntries != null && !knownEntries.isEmpty()) {
						Object finalOutput = sureCallJobArgs
								.getJobArguements().getJobProperties()
								.get("SELECTED_VARIANT_RESULT_VCF_FILE_KEY");

						if (finalOutput != null
								&& finalOutput instanceof String) {

							List<String> sortedOutputLoci = null;
							HashMap<String, Integer> filteredOutput = filter
									.getFilteredVCFEntries();
							// Sorted keys let the binary search below find a locus by its
							// chromosome-and-position prefix alone.
							if (null != filteredOutput
									&& !filteredOutput.isEmpty()) {
								sortedOutputLoci = new ArrayList<String>(
										filteredOutput.keySet());
							} else {
								sortedOutputLoci = new ArrayList<String>();
							}
							Collections.sort(sortedOutputLoci);
							String finalOutputVcfFile = (String) finalOutput;
							// The intermediate file name is derived by cutting at the first
							// ".vcf", e.g. "run/result.vcf" gives "run/result_intermediate.vcf". A
							// path without ".vcf" makes substring throw, which the outer catch
							// prints.
							finalOutputVcfFile = finalOutputVcfFile
									.substring(
											0,
											finalOutputVcfFile.indexOf(".vcf"))
									+ "_intermediate.vcf";
							String backupVcfFile = finalOutputVcfFile
									+ "_back";
							// The intermediate file is copied to a "_back" file, which is then
							// read while the original is truncated and rewritten line by line.
							try {
								FileUtils.copyFile(new File(
										finalOutputVcfFile), new File(
										backupVcfFile));
							} catch (IOException e) {
								e.printStackTrace();
							}
							BufferedReader bufferedReader = new BufferedReader(
									new FileReader(backupVcfFile));
							BufferedWriter bufferedWriter = new BufferedWriter(
									new FileWriter(finalOutputVcfFile,
											false));
							String line = null;
							while ((line = bufferedReader.readLine()) != null) {
								// Header lines, and data lines with five or fewer tab-separated
								// fields, are written unchanged.
								if (!line.startsWith("#")) {
									String[] linearr = line.split("\t");
									if (linearr != null
											&& linearr.length > 5) {
										// The lookup key is the chromosome without a "chr" prefix,
										// then position and alternate allele, e.g. "chr7" or "7",
										// 1234, "T" gives "7_1234_T"; it must match the keys of
										// getFilteredVCFEntries().
										String lookupKey = Chromosome.simpleName(linearr[0])
												+ "_"
												+ linearr[1]
												+ "_"
												+ linearr[4];

										// An exact locus-and-allele match replaces the PRESENT
										// state with the known-entry text for the integer the
										// filter stored under that key.
										if (filteredOutput != null
												&& filteredOutput
														.containsKey(lookupKey)) {
											line = line
													.replace(
															"InspectedState=PRESENT",
															"InspectedState="
																	+ PrecisStrings
																			.getKnownInfo((Integer) filteredOutput
																					.get(lookupKey)));
										} else if (line
												.contains("PRESENT_BUT_DIF_ALLELE")
												|| line.contains("PRESENT_BUT_MINOR_ALLELE")) {

											// Without an exact match, a line already marked
											// present with a different or minor allele is matched
											// by chromosome and position only.
											lookupKey = Chromosome.simpleName(linearr[0])
													+ "_"
													+ linearr[1] + "_";
											// The prefix key is normally absent, so binarySearch
											// returns minus the insertion point minus one, and
											// -insertPoint - 1 recovers the first key sorting
											// after the prefix. For keys ["7_1234_G", "7_999_A"]
											// and prefix "7_1234_", the insertion point is 0 and
											// "7_1234_G" is chosen. A prefix past the last key
											// leaves the line unchanged.
											int insertPoint = Collections
													.binarySearch(
															sortedOutputLoci,
															lookupKey);
											if (-insertPoint - 1 >= sortedOutputLoci
													.size()) {
												bufferedWriter
														.write(line + "\n");
												continue;
											}
											String key = sortedOutputLoci
													.get(-insertPoint - 1);
											// The old state is kept under a new name:
											// "InspectedState=PRESENT_BUT_DIF_ALLELE" becomes
											// "InspectedState=K;PreviousInspectedState=PRESENT_BUT_DIF_ALLELE",
											// where K is the known-entry text.
											if (key.contains(lookupKey)) {
												line = line
														.replaceAll(
																"InspectedState",
																"InspectedState="
																		+ PrecisStrings
																				.getKnownInfo((Integer) filteredOutput
																						.get(key))
																		+ ";PreviousInspectedState");
											}
										}
									}
								}
								bufferedWriter.write(line + "\n");
							}
							bufferedReader.close();
							bufferedWriter.close();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			// Without a filter to run, only a console note is written, and annotation below still
			// proceeds.
			objLogger.debug("No Filter selected");
			ConsoleWriter.writeToFile(true, "No Filter Selected");
		}

		int analysisType = sureCallJobArgs.getAnalysisType();
		HashMap<String, String> annotationParamsHashMap = sureCallJobArgs
				.getJobArguements().getSureCallDataFile().getAnalysisMethod()
				.getParamHashMap();
		boolean tumorAnalysis =  Boolean.parseBoolean(annotationParamsHashMap.get("TUMOR_NORMAL_SAMPLES_FLAG"));
		// && binds tighter than ||, so annotation runs for analysis type 2, or for type 1 when the
		// tumor/normal flag is set.
		if(analysisType == 2 ||  tumorAnalysis && analysisType == 1){
			MultiSampleAnnotator annotator = new MultiSampleAnnotator();
			annotator.setInputVCFPath(filteredVcf);
			annotator.setAnalysisType(analysisType);
			// Missing thresholds default to 1 for the CLR and DP info tags and to 10 for genotype
			// quality. A present but non-numeric value throws NumberFormatException out of
			// afterStep.
			int minVariantQuality = annotationParamsHashMap.get("VARIANT_QUALITY_FOR_SOMATIC_MUTATION_BAQ") == null ? 1 : Integer.parseInt(annotationParamsHashMap.get("VARIANT_QUALITY_FOR_SOMATIC_MUTATION_BAQ"));
			int minReadDepth = annotationParamsHashMap.get("READ_DEPTH_FOR_SOMATIC_MUTATION_BAQ") == null ? 1 : Integer.parseInt(annotationParamsHashMap.get("READ_DEPTH_FOR_SOMATIC_MUTATION_BAQ"));
			int minGenotypeQuality = annotationParamsHashMap.get("GENOTYE_QUALITY_BAQ") == null ? 10 : Integer.parseInt(annotationParamsHashMap.get("GENOTYE_QUALITY_BAQ"));
			annotator.addInfoTag("CLR", minVariantQuality);
			annotator.addInfoTag("DP",minReadDepth);
			annotator.setGenoQualThreshold(minGenotypeQuality);
			annotator.setUseFileNotEntries(true);
			
			// The annotator reads the VCF from its path rather than from in-memory entries; only
			// failures in Process are caught.
			annotator.PreProcess();
			try {
				annotator.Process();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		}else{
			// An ISnppet caller skips filtering and annotation; its parameters, cast to the job
			// arguments type, replace the step's job arguments.
			sureCallJobArgs = (SureCallJobArguements)((ISnppet)caller).getParameters();
		}

		
		
		ConsoleWriter.writeToFile(true,
				Messages.getMessage(150482) + " "
						+ Messages.getMessage(150462));
		return ExitStatus.COMPLETED;
	}

	/**
	 * Gets the caller.
	 *
	 * @return the caller
	 */
	public Algorithm<?, ?> getCaller() {
		return caller;
	}

	/**
	 * Sets the caller.
	 *
	 * @param caller the new caller
	 */
	public void setCaller(Algorithm<?, ?> caller) {
		this.caller = caller;
	}

	/**
	 * Gets the out put file path.
	 *
	 * @return the out put file path
	 */
	public String getOutPutFilePath() {
		return outPutFilePath;
	}
}
