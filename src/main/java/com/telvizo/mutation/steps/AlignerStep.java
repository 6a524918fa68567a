/*
 * Drives the read-alignment stage of a batch job as a Spring Batch step that runs in three phases
 * sharing this object's fields. beforeStep picks an aligner for each unaligned sample from its
 * platform string, fills one AlignerParams per sample and, when asked, runs an external trimmer
 * whose listed output files become the aligner's input. execute then runs, for each prepared
 * sample, the index commands, the SAM generation or TMAP command, and finally either the
 * molecular-barcode process or a SAM-to-BAM conversion. afterStep writes each sample's final
 * output path back onto its data object and records the overall result in the job properties. The
 * lists chosenAligner, params and fastaqDataFileIndex are read by the same position, so a position
 * in params always maps back through fastaqDataFileIndex to its sample in dataList.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.entities.AnalysisMethod;
import com.telvizo.genepanel.job.AnalysisType;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.job.ReadGroupInfo;
import com.telvizo.genepanel.job.util.MutationJobUtil;
import com.telvizo.genepanel.job.util.MutationPipelineUtil;
import com.telvizo.genepanel.job.util.PaddedDesignFileUtil;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.AbstractSingleSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.GenePanelUtility;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.ProcessCreator;
import com.telvizo.genepanel.utility.UnAlignedSingleSureCallDataFile;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.utils.ExtendedHashMap;
import com.telvizo.utils.ProcessUtil;
import com.telvizo.variants.Algorithms.params.AlignerParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.tools.ant.util.FileUtils;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Step state is filled by beforeStep and read by execute and afterStep, so the three must run on
 * the same instance in that order.
 */
public class AlignerStep extends BasicStep {
	private static Logger objLogger = Logger.getLogger(AlignerStep.class
			.getName());
	/**
	 * useAligners decides whether execute runs any aligner; every setup failure clears it. isBam
	 * mirrors the job-wide IS_DATA_TYPE_BAM property and starts false.
	 */
	private boolean useAligners, isBam = false;
	private JobArguments arguments;

	/**
	 * Holds one aligner choice per sample that passed the platform check, in the order samples
	 * were prepared; execute reads it by the same position as params.
	 */
	public ArrayList<AlignerAlgo> chosenAligner = new ArrayList<AlignerAlgo>();
	/**
	 * One AlignerParams per prepared sample; the position here equals paramIndex in beforeStep and
	 * i in execute, Cleanup and afterStep.
	 */
	private final ArrayList<AlignerParams> params = new ArrayList<AlignerParams>();
	/**
	 * Set true only after a sample's output is accepted (setSamFileAsAligneroutput,
	 * samtoolsSAM2BAM or a successful barcode run) and false on any failure; afterStep returns
	 * FAILED when aligners were on but this is false.
	 */
	private boolean alignmentSuccess = false;
	/**
	 * A barcode-process failure does not throw, and a later sample's success would set
	 * alignmentSuccess back to true, so this sticky flag is checked at the end of execute to keep
	 * the failure.
	 */
	private boolean locatItFailed = false;
	/**
	 * Job output folder, taken from the jobOutputDir job property; batch command files and the
	 * trimmer's list files are written and read here.
	 */
	private String jobFolderPath;
	/**
	 * All sample data objects of the job; fastaqDataFileIndex maps params positions back into this
	 * list.
	 */
	ArrayList<AbstractSureCallDataFile> dataList;
	/**
	 * Maps a params position to its dataList index. Example: when dataList[0] is flagged as a BAM
	 * sample and dataList[1] holds fastq files, this list is [1], so params.get(0) belongs to
	 * dataList.get(1).
	 */
	private final ArrayList<Integer> fastaqDataFileIndex = new ArrayList<Integer>();
	/**
	 * When true, BWA_MEM is looked up in the BWA aligner folder instead of its own BWA_MEM folder;
	 * it has no effect on TMAP.
	 */
	private boolean useBAMPathForBWAMEMAlso = false;

	/**
	 * Prepares every unaligned sample before execute runs. An IllegalArgumentException (missing or
	 * unknown platform) is rethrown after clearing the flags; any other failure is logged and
	 * swallowed with useAligners false, which makes execute throw for unaligned input.
	 */
	@Override
	public void beforeStep(StepExecution stepexecution) {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "beforeStep"));
		try {
			// Read from the pipeline properties with false as the default when unset.
			useBAMPathForBWAMEMAlso = PipelineUtil.getBooleanProperty("USE_BAMPATH_FOR_BWAMEM_ALSO",false);
			objLogger.debug("Use BWA path for BWAMEM " + useBAMPathForBWAMEMAlso);
			arguments = this.sureCallJobArgs.getJobArguements();
			ISureCallDataFile sureCallDataFile = this.arguments.getSureCallDataFile();
			dataList = sureCallDataFile.getDataList();
			AnalysisMethod analysisMethod = sureCallDataFile.getAnalysisMethod();
			Properties properties = analysisMethod.getParamMap();

			// Both job properties are read by key; IS_DATA_TYPE_BAM must be present, because a
			// null would fail on unboxing and fall into the general catch at the end, disabling
			// the aligners.
			jobFolderPath = (String) this.arguments.getJobProperties().get(
					"jobOutputDir");
			isBam = (Boolean) this.arguments.getJobProperties().get(
					"IS_DATA_TYPE_BAM");

			// A whole-job BAM input needs no alignment, so aligners stay off and the early return
			// below ends setup.
			useAligners = !isBam;

			// Each unaligned entry holds its input paths joined by '|'; for example
			// "S1_R1.fastq|S1_R2.fastq" becomes the list [S1_R1.fastq, S1_R2.fastq].
			List<List<String>> fastaqFilesList = new ArrayList<List<String>>();
			for (AbstractSureCallDataFile dataObject : dataList) {
				if (dataObject instanceof UnAlignedSingleSureCallDataFile) {
					AbstractSingleSureCallDataFile conData = (AbstractSingleSureCallDataFile) dataObject;
					String filePaths = conData.getFilePaths();
					fastaqFilesList.add(Arrays.asList(filePaths.split("\\|")));
				}
			}
			// For BAM jobs, useAligners stays false, so execute only deletes batch files and
			// afterStep records ALIGNER_SUCCESS as false.
			if (!useAligners) {
				objLogger.debug("Aligner Step is not applicable");
				return;

			}

			// A failure to write this progress line is ignored so it cannot stop setup.
			try {
				ConsoleWriter.writeToFile(true, Messages.getMessage(150714)
						+ " " + Messages.getMessage(150461));
			} catch (Exception a) {

			}
			// Since BAM jobs already returned, the else branch is reached only when no unaligned
			// entries were found; its exception lands in the general catch.
			if (!isBam && !fastaqFilesList.isEmpty()) {

				// The list position ind is used for both the fastq list and dataList, so the
				// unaligned entries are expected to line up with the front of dataList.
				for (int ind = 0; ind < fastaqFilesList.size(); ind++) {
					List<String> fastaqFiles = fastaqFilesList.get(ind);
					AbstractSureCallDataFile dataObject = dataList.get(ind);
					String sureCallDataId = dataObject.getSampleInfo()
							.getSampleID();

					TreeMap sampleProperties = dataObject.getSampleProperties();
					// Per-sample BAM flag parsed from its string form; a missing property throws
					// on toString and lands in the general catch.
					Boolean bamSample = Boolean.valueOf(sampleProperties.get(
							"IS_DATA_TYPE_BAM").toString());

					// A sample flagged as BAM only records its first path as the input BAM path;
					// it gets no params entry and is not aligned.
					if (bamSample) {
						dataObject.setProperty("inputBAMFilePath",
								fastaqFiles.get(0));
					} else {
						// The sample's dataList index is recorded first, so paramIndex, the last
						// position, is where this sample's aligner choice and params will sit.
						this.fastaqDataFileIndex.add(ind);
						int paramIndex = this.fastaqDataFileIndex.size() - 1;
						String platFormString = (String) sampleProperties
								.get("SEQ_PLAT_FORM_STRING");

						// Alignment cannot proceed without a platform; the thrown exception is
						// rethrown by the matching catch below so the step fails at setup.
						if ((platFormString == null) || platFormString.isEmpty()) {
							this.useAligners = false;
							this.alignmentSuccess = false;

							throw new IllegalArgumentException(
									"Platform Info is required for Aligners");
						}

						// Platform matching is a case-insensitive substring test. For the first
						// recognised platform the analysis method's aligner parameter chooses
						// AlignerAlgo.BWA when it equals "BWA" ignoring case, and
						// AlignerAlgo.BWA_MEM for any other value; a null parameter throws.
						if (platFormString.toLowerCase().indexOf(
								"Illumina".toLowerCase()) != -1) {
							this.useAligners = true;
							String illuminaAligner = properties
									.getProperty(IParameters.ILLUMINA);
							if (illuminaAligner.equalsIgnoreCase("BWA")) {
								this.chosenAligner.add(AlignerAlgo.BWA);
							} else {
								this.chosenAligner.add(AlignerAlgo.BWA_MEM);
							}

							ConsoleWriter
									.writeToFile(
											true,
											Messages.getMessage(150962)
													+ " "
													+ Messages
															.getMessage(150963)
													+ " "
													+ Messages
															.applyPattern(
																	151532,
																	new Object[] { dataObject
																			.getSampleInfo()
																			.getSampleName() }));
						} else if (platFormString.toLowerCase().indexOf(
								"Ion Torrent".toLowerCase()) != -1) {
							// The second recognised platform always uses AlignerAlgo.TMAP,
							// whatever the aligner parameter says.
							this.useAligners = true;
							this.chosenAligner.add(AlignerAlgo.TMAP);

							ConsoleWriter
									.writeToFile(
											true,
											Messages.getMessage(150962)
													+ " "
													+ Messages
															.getMessage(150964)
													+ " "
													+ Messages
															.applyPattern(
																	151532,
																	new Object[] { dataObject
																			.getSampleInfo()
																			.getSampleName() }));
						} else {
							// Any other platform string is rejected the same way as a missing one.
							this.useAligners = false;
							this.alignmentSuccess = false;

							throw new IllegalArgumentException(
									"Unknown Platform Type");
						}

						// Read group values come from the sample info and feed the header string,
						// the output name and the trimmer.
						ReadGroupInfo rgi = dataObject.getSampleInfo()
								.getReadgroupInfo();

						String readgroupIDSuffix = "";
						String sampleNameValue = rgi.getSampleName();
						String readGroupId = rgi.getReadGroupId();

						// The suffix is whatever follows the sample name inside the read group ID;
						// for example sample "S1" and ID "S1_L001" give "_L001", which is appended
						// to the output file name. readGroupId must be non-null when the sample
						// name is set.
						if ((sampleNameValue != null)
								&& !sampleNameValue.trim().isEmpty()
								&& readGroupId.contains(sampleNameValue)) {

							int pos = readGroupId.indexOf(sampleNameValue);
							if (pos >= 0) {
								readgroupIDSuffix = readGroupId.substring(pos
										+ sampleNameValue.length());
							}
						}

						String libInfoValue = rgi.getLibInfo();
						String platformUnitValue = rgi.getPlatformUnit();

						// The backslash and 't' are concatenated as two characters, so the header
						// carries literal "\t" text rather than tab characters, e.g.
						// "@RG\tID:S1\tSM:S1\tLB:lib\tPL:plat\tPU:pu". Note the ID field uses the
						// sample name, not readGroupId.
						String readGroupString = "@RG" + "\\" + "tID" + ":"
								+ sampleNameValue
								+ "\\"
								+ "tSM"
								+ ":"
								+ sampleNameValue
								+ "\\"
								+ "tLB"
								+ ":"
								+ libInfoValue
								+ "\\"
								+ "tPL"
								+ ":"
								+ platFormString
								+ "\\"
								+ "tPU" + ":" + platformUnitValue;

						// These numeric parameters have no defaults: a missing or malformed value
						// throws and is handled by the general catch, disabling the aligners.
						float mismatchPenalty = Float.parseFloat(properties
								.getProperty("MISMATCH_PENALTY"));
						Boolean obUseBaseQualityEncoding = Boolean
								.parseBoolean(properties
										.getProperty("USE_BASE_QUALITY_ENCODING"));
						// The encoding stays null unless USE_BASE_QUALITY_ENCODING parses as true.
						String baseQualityEncoding = null;
						if (obUseBaseQualityEncoding) {
							baseQualityEncoding = properties
									.getProperty("BASE_QUALITY_ENCODING");
						}

						// -1 stands for no mismatch limit when USE_MAX_NUMBER_OF_MISMATCHES is not
						// true.
						int numberOfMismatches = -1;
						Boolean obUseMaxNumberOfMismatches = Boolean
								.parseBoolean(properties
										.getProperty("USE_MAX_NUMBER_OF_MISMATCHES"));
						if (obUseMaxNumberOfMismatches) {
							numberOfMismatches = Integer.parseInt(properties
									.getProperty("MAX_NUMBER_OF_MISMATCHES"));
						}

						Boolean obfilterOnNM;
						obfilterOnNM = Boolean.parseBoolean(properties
								.getProperty("USE_OUTPUT_FILTER"));
						// The output filter stays null unless USE_OUTPUT_FILTER parses as true.
						String filterOnNM = null;
						if (obfilterOnNM) {
							filterOnNM = properties.getProperty("OUTPUT_FILTER");

						}

						String referenceFolder = this.arguments
								.getGenomeReference();
						// Unlike the other numbers, a missing or malformed trim threshold falls
						// back to 5 instead of failing setup.
						int qualityTrim = 5;
						try {
							qualityTrim = Integer.parseInt(properties
									.getProperty("QUALITY_THRESHOLD_FOR_TRIMMING"));
						} catch (Exception e2) {
							qualityTrim = 5;
						}

						int bandwidthGapGreaterThan = Integer
								.parseInt(properties
										.getProperty("BAND_WIDTH_GAP_GREATER_THAN"));
						int minSeedLength = Integer.parseInt(properties
								.getProperty("MIN_SEED_LENGTH"));

						// AlignerAlgo.BWA always gets a score threshold of 5, overriding the
						// configured value; the other aligners use the parameter.
						Float scoreThreshold = Float.parseFloat(properties
								.getProperty("SCORE_THRESHOLD_FOR_A_MATCH"));
						if (this.chosenAligner.get(paramIndex) == AlignerAlgo.BWA) {
							scoreThreshold = 5f;
						}

						String geneAligner = GenePanelUtility.getGeneAlignerPath();
						// The read length limits are configured as percentages and passed as
						// fractions, e.g. "30" becomes 0.3.
						double minReadLength = Double.parseDouble(properties
								.getProperty("READS_MIN_LENGTH")) / 100;
						double maxReadLength = Double.parseDouble(properties
								.getProperty("READS_MAX_LENGTH")) / 100;

						// This samtools folder is also stored on the params as the utility path.
						String utilityPath = PipelineUtil
								.getProperty("SAM_TOOL_DIR");
						File samToolsTobam = new File(utilityPath,
								"AgtSeqUtils.exe");
						String tmapUtility = null;

						File alignerPath;

						// Executable lookup: TMAP uses <aligner dir>/TMAP/tmap.exe and keeps that
						// path for the TMAP utility; BWA_MEM uses <aligner dir>/BWA_MEM/bwa.exe
						// unless useBAMPathForBWAMEMAlso is set; BWA, and BWA_MEM with the flag,
						// use <aligner dir>/BWA/bwa.exe. The TMAP branch skips the subfolder when
						// the path is empty, the others only when it is null.
						if (this.chosenAligner.get(paramIndex) == AlignerAlgo.TMAP) {
							if ((geneAligner != null) && !geneAligner.isEmpty()) {
								geneAligner = geneAligner + "/"
										+ "TMAP";
								File alignerFolder = new File(geneAligner);
								if (!alignerFolder.exists() || !alignerFolder.isDirectory()) {
								}
							}
							alignerPath = new File(geneAligner,
									"tmap.exe");
							tmapUtility = alignerPath.getAbsolutePath();
						} else if ((this.chosenAligner.get(paramIndex) != AlignerAlgo.BWA) && 
								!useBAMPathForBWAMEMAlso) {
							if ((geneAligner != null))
							{
								geneAligner = geneAligner + "/"
										+ "BWA_MEM";
								File alignerFolder = new File(geneAligner);
								if (!alignerFolder.exists() || !alignerFolder.isDirectory()) {
								}
							}
							alignerPath = new File(geneAligner,
									"bwa.exe");
						} else {
							if ((geneAligner != null))
							{
								geneAligner = geneAligner + "/"
										+ "BWA";
								File alignerFolder = new File(geneAligner);
								if (!alignerFolder.exists()
										|| !alignerFolder.isDirectory()) {
								}
							}
							alignerPath = new File(geneAligner,
									"bwa.exe");
						}

						// The absolute path is what the commands built by AlignerParams will
						// start.
						String alignerExecutable = alignerPath.getAbsolutePath();

						// A missing executable ends setup for this and all remaining samples with
						// useAligners false; execute then reports the aligner as unavailable and
						// throws.
						if (!alignerPath.exists()) {
							this.useAligners = false;
							this.alignmentSuccess = false;

							ConsoleWriter.writeToFile(true,
									Messages.getMessage(150965));

							objLogger.debug(Messages.getMessage(150965));

							return;
						}

						// Interval sizes and the ASSAY value are always taken from the first data
						// entry's design, for every sample.
						AbstractSureCallDataFile dataObjectDesignInfo = this.arguments
								.getSureCallDataFile().getDataList().get(0);
						HashMap<String, Object> designInfo = dataObjectDesignInfo
								.getDesignInfo();

						// The design's MINIMUM_INTERVAL_SIZE and MAXIMUM_INTERVAL_SIZE values are
						// passed as the minimum and maximum interval sizes. Both must parse as
						// integers or setup fails.
						int minIntervalSize = Integer
								.parseInt((String) designInfo
										.get("MINIMUM_INTERVAL_SIZE"));
						int maxIntervalSize = Integer
								.parseInt((String) designInfo
										.get("MAXIMUM_INTERVAL_SIZE"));

						// The argument order must match the AlignerParams constructor; fastaqFiles
						// is the untrimmed input list, which trimming may replace below.
						AlignerParams alignerParams = new AlignerParams(
								this.chosenAligner.get(paramIndex),
								mismatchPenalty,
								baseQualityEncoding,
								scoreThreshold,
								numberOfMismatches,
								filterOnNM,
								referenceFolder,
								bandwidthGapGreaterThan,
								minSeedLength,
								qualityTrim,
								minReadLength,
								maxReadLength,
								alignerExecutable,
								fastaqFiles,
								minIntervalSize,
								maxIntervalSize);

						// The aligner is given one thread per processor the JVM reports.
						alignerParams.setNumThreads(Runtime.getRuntime()
								.availableProcessors());

						// BWA_MEM_MODE defaults to "0", and an unparseable value also leaves mode
						// 0; an ASSAY_HALO design always forces mode 1, whatever is configured.
						String bwaMemMode = PipelineUtil.getProperty(
								"BWA_MEM_MODE", "0");
						int bwaMemModeInt = 0;
						try {
							bwaMemModeInt = Integer.parseInt(bwaMemMode);
						} catch (NumberFormatException nf) {
						} catch (NullPointerException npe) {
						}
						if ("ASSAY_HALO".equals(designInfo.get("ASSAY"))) {
							bwaMemModeInt = 0x1; // ENABLE HALO FLOW
						}
						alignerParams.setBwa_mem_mode(bwaMemModeInt);
						// Added at the position paramIndex points to, keeping params aligned with
						// chosenAligner and fastaqDataFileIndex.
						params.add(alignerParams);

						// isIllumina stays true for both BWA aligners and is cleared for TMAP; it
						// selects the paired-trimmer path and the console message below.
						boolean isIllumina = true;
						if (this.chosenAligner.get(paramIndex) == AlignerAlgo.TMAP) {
							this.params.get(paramIndex).setTMAPUtilityPath(tmapUtility);
							isIllumina = false;
						}

						// True only when the sample's IS_MULTI_FASTQ property reads as "true"
						// ignoring case; in that case trimming runs even if USE_ADAPTOR_TRIMMING
						// is off.
						boolean isMultiSplitFastqCase = isMultiSplitFastqCase(ind);
						objLogger.debug("isMultiSplitFastqCase"
								+ isMultiSplitFastqCase);

						File alignerOutFile = new File(fastaqFiles.get(0));

						// In the multi-split case the first list entry holds several
						// comma-separated files, so only the first of them names the output.
						if (isMultiSplitFastqCase) {
							String file1 = fastaqFiles.get(0).split(",")[0];
							objLogger.debug("fastaqFiles.get(0).split(\",\")[0] pathname"
									+ file1);
							alignerOutFile = new File(file1);
						}

						// The output name drops the text from the last dot, adds the read-group
						// suffix and ".sam"; e.g. /data/S1_R1.fastq.gz with suffix "_L001" gives
						// /data/S1_R1.fastq_L001.sam. The first file name must contain a dot, or
						// substring throws.
						String outputPath = alignerOutFile.getParent()
								+ File.separator
								+ alignerOutFile.getName().substring(
										0,
										alignerOutFile.getName().lastIndexOf(
												"."))
								+ readgroupIDSuffix + ".sam";

						// the output is written next to the first fastq
						String outputBamPath = new File(outputPath)
								.getAbsolutePath();

						// Despite the setter's name, this stores the .sam path; execute checks it
						// after TMAP and may use it as the final output.
						this.params.get(paramIndex).setOutputBamPath(outputBamPath);
						this.params.get(paramIndex).setUtilityPath(utilityPath);
						this.params.get(paramIndex).setReadGroupInfo(readGroupString);

						// Both sampleName and SAMPLE_ID hold the sample name here; execute reads
						// sampleName for every console message, and DESIGN_NAME carries the
						// library value.
						HashMap<String, String> readGroupMap = new HashMap<String, String>();
						readGroupMap.put("sampleName", sampleNameValue);
						readGroupMap.put("SAMPLE_ID", sampleNameValue);
						readGroupMap.put("DESIGN_NAME", libInfoValue);
						readGroupMap.put("SEQ_PLAT_FORM_STRING", platFormString);
						readGroupMap.put("PLATFORM_UNIT", platformUnitValue);
						this.params.get(paramIndex).setReadGroupMAP(readGroupMap);
						// The read group ID, not the sample name, becomes the params sample ID.
						this.params.get(paramIndex).setSampleID(readGroupId);

						// Validate's result replaces useAligners, so a false here makes execute
						// throw for unaligned input.
						this.useAligners = this.params.get(paramIndex).Validate();

						boolean performTrimming = Boolean
								.parseBoolean(properties
										.getProperty("USE_ADAPTOR_TRIMMING"));
						objLogger.debug("performTrimming" + performTrimming);
						if (performTrimming || isMultiSplitFastqCase) {
							// A copy is changed so the SAMPLE_ID swap to readGroupId reaches only
							// the trimmer, not the map already stored on the params.
							Map<String, String> sampleRGInfo = (Map<String, String>) readGroupMap
									.clone();
							sampleRGInfo.put("SAMPLE_ID", readGroupId);
							objLogger.debug("Starting synchronized trimming");

							ConsoleWriter
									.writeToFile(
											true,
											Messages.getMessage(150966)
													+ " "
													+ Messages
															.applyPattern(
																	151532,
																	new Object[] { dataObject
																			.getSampleInfo()
																			.getSampleName() }));

							// Trimming needs at least one input file; an empty list only prints a
							// console message.
							if (fastaqFiles.size() >= 1) {
								objLogger.debug("qualityTrimming " + qualityTrim
										+ " minFractionRead " + minReadLength);
								// Trimming runs only when a quality trim or a minimum read
								// fraction is set; with both zero the sample keeps its untrimmed
								// input files.
								if ((qualityTrim != 0)
										|| (minReadLength != 0.0d)) {
									if (isIllumina) {
										ConsoleWriter
												.writeToFile(
														true,
														Messages.getMessage(150967)
																+ " "
																+ Messages
																		.applyPattern(
																				151532,
																				new Object[] { dataObject
																						.getSampleInfo()
																						.getSampleName() }));
									}
									// Fixed to false here, so the paired trimmer is chosen
									// whenever the condition below holds.
									boolean isOld = false;

									// Fixed mate overlap passed to both trimmer variants.
									int matesOverlap = 50;
									objLogger.debug("isIllumina " + isIllumina
											+ " isOld " + isOld
											+ " fastaqFiles.size() "
											+ fastaqFiles.size());
									// The paired trimmer needs the first platform and at least two
									// files; single-file input and TMAP samples go to the old
									// trimmer in the else branch.
									if (isIllumina && !isOld
											&& (fastaqFiles.size() > 1)) {
										// Every entry becomes a key:value pair of the trimmer's
										// command string built by convertMapToString.
										Map<String, Object> trimmerParams = new HashMap<String, Object>();
										trimmerParams.put(
												"transformEncoding",
												this.params.get(paramIndex)
														.getTransformEncoding());
										trimmerParams.put(
												"maskBases",
												this.params.get(paramIndex)
														.getMaskBases());
										trimmerParams.put(
												"qualityTrim",
												this.params.get(paramIndex)
														.getQualityTrim());
										trimmerParams.put(
												"minfractionRead",
												this.params.get(paramIndex)
														.getMinfractionRead());
										trimmerParams.put(
												"minAdaptorOverlapinBases",
												this.params
														.get(paramIndex)
														.getMinAdaptorOverlapinBases());
										boolean isHalo = "ASSAY_HALO"
												.equals(dataList.get(ind)
														.getDesignInfo()
														.get("ASSAY"));
										trimmerParams.put("isHalo", isHalo);

										// The ENRICHMENT_MRTHOD key is read as spelled. A missing
										// value becomes the text "null", so isXT is true only when
										// the property equals "XT/XT2" ignoring case.
										Object isXTAsObject = dataList
												.get(ind)
												.getSampleProperties()
												.get("ENRICHMENT_MRTHOD");
										objLogger.debug("isXT object "
												+ isXTAsObject);
										boolean isXT = Boolean
												.valueOf(String
														.valueOf(isXTAsObject)
														.equalsIgnoreCase(
																"XT/XT2"));
										trimmerParams.put("isXT", isXT);
										objLogger.debug("isXT " + isXT);

										// Adaptor trimming is on for ASSAY_HALO designs or
										// whenever NO_ADAPTOR_TRIMMING is not true; e.g. a
										// non-halo sample with NO_ADAPTOR_TRIMMING "true" gets
										// false.
										boolean noAdaptorTrimming = Boolean
												.parseBoolean(properties
														.getProperty("NO_ADAPTOR_TRIMMING"));

										trimmerParams.put(
												"doAdaptorTrimming",
												(isHalo
														|| (!noAdaptorTrimming ? true
																: false)));
										// These three tuning values come from pipeline properties,
										// falling back to 0.5, 5 and 0.8.
										trimmerParams.put("scoreThreshold",
												PipelineUtil.getFloatProperty(
														"scoreThreshold", 0.5f));
										trimmerParams.put("minOverlap",
												PipelineUtil.getIntProperty(
														"minOverlap", 5));
										trimmerParams.put("similarityTh",
												PipelineUtil.getFloatProperty(
														"similarityTh", 0.8f));
										// Reads IS_MOLECULARBARCODE_DESIGN from this sample's
										// design info.
										boolean isMBCAvailable = isMolecularBarcodeDesign(
												dataList.get(ind)
														.getDesignInfo(),
												dataObject);
										trimmerParams.put("isMolecularBarcodeDesign",
												isMBCAvailable);

										// Either property may be unset; a null is passed as is and
										// shows up as "null" in the command string.
										String pair1ReadDarkBase = PipelineUtil
												.getProperty("PAIR1_READ_DARK_BASE");
										String pair2ReadDarkBase = PipelineUtil
												.getProperty("PAIR2_READ_DARK_BASE");
										trimmerParams.put("pair1ReadDarkBase",
												pair1ReadDarkBase);
										trimmerParams.put("pair2ReadDarkBase",
												pair2ReadDarkBase);
										// XTHS2 SUPPORT
										String molecularBarcodeVersionForXTD = (String) sureCallJobArgs.getJobArguements().getSureCallDataFile().getDataList().get(0).getProperty("MOLECULAR_BARCODE");
										System.out.println("MBC Version Selected:" + molecularBarcodeVersionForXTD);
										// The flag first comes from REMOVE_BARCODE_XTHS2_DATA on
										// the first data entry, parsed whether stored as a String
										// or a Boolean; any other type leaves false.
										boolean isXTHS2CoverDesign = false;
										// XTHS2 SUPPORT
										Object removeBarcodeStructure = ((AbstractSureCallDataFile) sureCallJobArgs
												.getJobArguements()
												.getSureCallDataFile()
												.getDataList().get(0))
												.getSampleProperties().get(
														"REMOVE_BARCODE_XTHS2_DATA");

										if ((removeBarcodeStructure == null)
												|| ((removeBarcodeStructure instanceof String))) {
											try {
												isXTHS2CoverDesign = removeBarcodeStructure == null ? false
														: Boolean
																.parseBoolean(String
																		.valueOf(removeBarcodeStructure));
											} catch (Exception e) {
												isXTHS2CoverDesign = false;
											}
										}
										if ((removeBarcodeStructure != null)
												&& ((removeBarcodeStructure instanceof Boolean))) {
											try {
												isXTHS2CoverDesign = Boolean
														.parseBoolean(String
																.valueOf(removeBarcodeStructure));
											} catch (Exception e) {
												isXTHS2CoverDesign = false;
											}
										}
										// A matching MOLECULAR_BARCODE version forces the flag
										// true, overriding the value derived above.
										isXTHS2CoverDesign = ((molecularBarcodeVersionForXTD != null) && molecularBarcodeVersionForXTD
												.equalsIgnoreCase("XT HS2")) ? true
												: isXTHS2CoverDesign;

										trimmerParams.put("isXTHS2", isXTHS2CoverDesign);

										// The IDEE_FIXE pipeline property, default false, is
										// passed under the key isIDEE_FXE as spelled.
										if (PipelineUtil.getBooleanProperty(
												"IDEE_FIXE", false)) {
											trimmerParams.put("isIDEE_FXE", true);
										} else {
											trimmerParams.put("isIDEE_FXE", false);
										}

										trimmerParams.put(
												"sampleRGInfo",
												PipelineUtil
														.convertMapToString(sampleRGInfo));
										// The paired trimmer always receives the first two input
										// files as the two mates.
										trimmerParams.put("splitPair1", fastaqFiles.get(0));
										trimmerParams.put("splitPair2", fastaqFiles.get(1));
										trimmerParams.put("matesOverlap", matesOverlap);
										trimmerParams.put("isOld", isOld);
										trimmerParams.put("isIllumina", isIllumina);
										trimmerParams.put("isMultiSplitFastqCase",
												isMultiSplitFastqCase);
										trimmerParams.put("jobFolderPath", jobFolderPath);
										// Both output file names end with the sample's list
										// position, e.g. TrimmedFileNames0 and readInfo0, so
										// samples in one job folder do not overwrite each other.
										String trimmedFileNameString = "TrimmedFileNames"
												+ ind;
										trimmerParams.put("trimmedFileName",
												trimmedFileNameString);
										String trimReadInfoFileNameString = "readInfo"
												+ ind;
										trimmerParams.put("readInfoForConsoleFileName",
												trimReadInfoFileNameString);

										// The map is flattened with ':' and '|', e.g.
										// "qualityTrim:5|isOld:false". The lines below read the
										// list file straight after this call returns, so the
										// trimmer must have written it by then.
										ProcessCreator.startTrimmerProcess(convertMapToString(
												trimmerParams, ":", "|"));

										ArrayList<String> inputFastqs = new ArrayList<String>();

										try {
											// the trimmer lists its output files; barcode files are kept apart
											FileReader txtReader = new FileReader(
													jobFolderPath
															+ "/"
															+ trimmedFileNameString);
											BufferedReader bufferedReader2 = new BufferedReader(
													txtReader);

											String line;

											// Each line of the list file is one output file path.
											while ((line = bufferedReader2
													.readLine()) != null) {
												// The sample ID is removed before testing so a
												// sample named, say, "UMI_01" does not mark its
												// fastq as a barcode file; the stored path is the
												// original line.
												String tempLine = line
														.replace(
																sureCallDataId,
																"");

												if ((tempLine.contains("UMI") || tempLine.contains("MBC"))
														&& tempLine.endsWith(".txt.gz")) {
													this.params.get(paramIndex)
															.setBarcodeLoc(line);
												} else {
													inputFastqs.add(line);
												}
											}
											txtReader.close();

											// The trimmer's read statistics are copied line by
											// line to the console.
											FileReader txtReader2 = new FileReader(
													jobFolderPath
															+ "/"
															+ trimReadInfoFileNameString);
											BufferedReader bufferedReader3 = new BufferedReader(
													txtReader2);
											while ((line = bufferedReader3
													.readLine()) != null) {
												ConsoleWriter
														.writeToFile(true, line);
											}

											txtReader2.close();
										} catch (Exception exp) {
											exp.printStackTrace();
											throw exp;
										}

										// The trimmed files replace the aligner's input, in the
										// order the trimmer listed them.
										this.params.get(paramIndex).setInputFastq(
												inputFastqs);
										// The list files are deleted only after they were read
										// successfully.
										FileUtils.delete(new File(jobFolderPath
												+ "/" + trimmedFileNameString));
										FileUtils.delete(new File(jobFolderPath
												+ "/"
												+ trimReadInfoFileNameString));

										objLogger
												.debug("isMultiSplitFastqCase"
														+ isMultiSplitFastqCase);

									} else {
										// Used for single-file input and for TMAP samples; it
										// receives only the first file.
										objLogger.debug("Old Trimmer used");
										isOld = true;
										boolean isHalo = "ASSAY_HALO"
												.equals(dataList.get(ind)
														.getDesignInfo()
														.get("ASSAY"));
										boolean performHaloFlow = isHalo;
										boolean doAdaptorTrimming = false;
										boolean noAdaptorTrimming = Boolean
												.parseBoolean(properties
														.getProperty("NO_ADAPTOR_TRIMMING"));

										// Same rule as the paired path: on for ASSAY_HALO designs
										// or when NO_ADAPTOR_TRIMMING is not true.
										doAdaptorTrimming = performHaloFlow
												|| (!noAdaptorTrimming ? true : false);
										Map<String, Object> trimmerParams = new HashMap<String, Object>();

										trimmerParams.put(
												"transformEncoding",
												this.params.get(paramIndex)
														.getTransformEncoding());
										trimmerParams.put(
												"maskBases",
												this.params.get(paramIndex)
														.getMaskBases());
										trimmerParams.put(
												"qualityTrim",
												this.params.get(paramIndex)
														.getQualityTrim());
										trimmerParams.put(
												"minfractionRead",
												this.params.get(paramIndex)
														.getMinfractionRead());
										trimmerParams.put(
												"minAdaptorOverlapinBases",
												this.params
														.get(paramIndex)
														.getMinAdaptorOverlapinBases());
										trimmerParams.put("isHalo", isHalo);
										trimmerParams.put("isOld", isOld);
										trimmerParams.put("doAdaptorTrimming",
												doAdaptorTrimming);

										trimmerParams.put("matesOverlap", matesOverlap);
										trimmerParams.put("isIllumina", isIllumina);
										trimmerParams.put("splitPair1", fastaqFiles.get(0));

										trimmerParams.put(
												"sampleRGInfo",
												PipelineUtil
														.convertMapToString(sampleRGInfo));

										trimmerParams.put("jobFolderPath", jobFolderPath);
										String trimmedFileNameString = "TrimmedFileNames"
												+ ind;
										trimmerParams.put("trimmedFileName",
												trimmedFileNameString);

										// Unlike the paired path, no readInfo file is requested,
										// so no statistics are copied to the console.
										ProcessCreator.startTrimmerProcess(convertMapToString(
												trimmerParams, ":", "|"));

										ArrayList<String> inputFastqs = new ArrayList<String>();

										try {
											FileReader txtReader = new FileReader(
													jobFolderPath
															+ "/"
															+ trimmedFileNameString);
											BufferedReader bufferedReader2 = new BufferedReader(
													txtReader);
											String line;

											while ((line = bufferedReader2
													.readLine()) != null) {
												// Here only "UMI" marks a barcode file, and the
												// sample ID is not removed before the test.
												if (line.contains("UMI")
														&& line.endsWith(".txt.gz")) {
													this.params.get(paramIndex)
															.setBarcodeLoc(line);
												} else {
													inputFastqs.add(line);
												}
											}
											txtReader.close();
										} catch (Exception exp) {
											exp.printStackTrace();
											throw exp;
										}

										this.params.get(paramIndex).setInputFastq(
												inputFastqs);
										FileUtils.delete(new File(jobFolderPath
												+ "/" + trimmedFileNameString));
									}
								} else {
									// Trimming was asked for but both trim values are zero; the
									// message differs between paired and single input.
									if (fastaqFiles.size() > 1) {
										ConsoleWriter
												.writeToFile(
														true,
														Messages.getMessage(151560)
																+ " "
																+ Messages
																		.applyPattern(
																				151532,
																				new Object[] { dataObject
																						.getSampleInfo()
																						.getSampleName() }));
									} else {
										ConsoleWriter
												.writeToFile(
														true,
														Messages.getMessage(150968)
																+ " "
																+ Messages
																		.applyPattern(
																				151532,
																				new Object[] { dataObject
																						.getSampleInfo()
																						.getSampleName() }));
									}
								}
							} else {
								// Reached when the sample has no input file at all.
								ConsoleWriter
										.writeToFile(
												true,
												Messages.getMessage(150968)
														+ " "
														+ Messages
																.applyPattern(
																		151532,
																		new Object[] { dataObject
																				.getSampleInfo()
																				.getSampleName() }));
							}
						} else {
							// Reached when neither adaptor trimming nor the multi-split case
							// applies; the aligner uses the original files.
							ConsoleWriter
									.writeToFile(
											true,
											Messages.getMessage(151145)
													+ " "
													+ Messages
															.applyPattern(
																	151532,
																	new Object[] { dataObject
																			.getSampleInfo()
																			.getSampleName() }));
						}
					}
				}
			} else {
				// The console message is written before the exception, which the general catch
				// turns into disabled aligners.
				ConsoleWriter.writeToFile(true, Messages.getMessage(150961) + " ");
				throw new Exception("data type is aligned files and fastq files specified");
			}

		} catch (IllegalArgumentException a) {
			// Only platform errors escape beforeStep; the flags are cleared first so afterStep
			// sees a consistent state.
			this.useAligners = false;
			this.alignmentSuccess = false;
			a.printStackTrace();
			objLogger.error("Sample and Platform Info is required for Aligners", a);
			throw a;
		} catch (Exception e) {
			// Other setup errors are swallowed here; with useAligners false and isBam false,
			// execute throws the aligner-unavailable error.
			this.useAligners = false;
			this.alignmentSuccess = false;
			objLogger.error(Messages.getMessage(150969) + ".", e);
			ConsoleWriter.writeToFile(true, Messages.getMessage(150969) + ".");
		}
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "beforeStep"));
	}

	/**
	 * Returns true only when IS_MULTI_FASTQ reads as "true" ignoring case; a missing property
	 * becomes "null" and gives false.
	 */
	private Boolean isMultiSplitFastqCase(int ind) {
		return Boolean.valueOf(String.valueOf(dataList.get(ind)
				.getSampleProperties().get("IS_MULTI_FASTQ")));
	}

	/**
	 * Reads the molecular barcode design flag from the design info.
	 */
	private boolean isMolecularBarcodeDesign(HashMap<String, Object> designInfo, AbstractSureCallDataFile dataObject) {
		// Boolean.valueOf on the concatenated text cannot throw, so the result is true only when
		// the stored value reads as "true" ignoring case; a missing key gives false.
		boolean isMBCAvailable = false;
		
		if (designInfo.containsKey("IS_MOLECULARBARCODE_DESIGN")) {
			try {
				isMBCAvailable = Boolean.valueOf("" + designInfo.get("IS_MOLECULARBARCODE_DESIGN"));
			} catch (Exception ex) {
				if (!((designInfo.get("IS_MOLECULARBARCODE_DESIGN")).equals("IS_MOLECULARBARCODE_DESIGN"))) {
					isMBCAvailable = false;
				}
			}
		}

		return isMBCAvailable;

	}

	/**
	 * Runs each prepared sample in params order, dispatching on its aligner; any failed external
	 * step throws, except the barcode process, whose failure is recorded in locatItFailed.
	 */
	public RepeatStatus execute(StepContribution contribution,
			ChunkContext chunkContext) throws Exception {

		// Without aligners an unaligned job is an error, while a BAM job finishes after removing
		// the batch files.
		if (!this.useAligners) {
			if (!this.isBam) {
				this.alignmentSuccess = false;

				ConsoleWriter
						.writeToFile(true, Messages.getMessage(150965));
				throw new Exception(
						"Unaligned file specified but aligner not available ");
			}
			PipelineUtil.deleteBatchFile(jobFolderPath);
			return RepeatStatus.FINISHED;
		}
		String utilityPath = PipelineUtil.getProperty("SAM_TOOL_DIR");

		for (int i = 0; i < this.params.size(); i++) {

			// Both BWA variants first build their index files, then, for AlignerAlgo.BWA only,
			// generate the SAM file.
			if ((this.chosenAligner.get(i) == AlignerAlgo.BWA)
					|| (this.chosenAligner.get(i) == AlignerAlgo.BWA_MEM)) {
				if (this.chosenAligner.get(i) == AlignerAlgo.BWA) {
					ConsoleWriter
							.writeToFile(
									true,
									Messages.getMessage(150971)
											+ " "
											+ Messages
													.applyPattern(
															151533,
															new Object[] { this.params
																	.get(i)
																	.getReadGroupMAP()
																	.get("sampleName") }));
				} else {
					ConsoleWriter
							.writeToFile(
									true,
									Messages.getMessage(150973)
											+ " "
											+ Messages
													.applyPattern(
															151532,
															new Object[] { this.params
																	.get(i)
																	.getReadGroupMAP()
																	.get("sampleName") }));
				}

				// Each suffix command array starts with the executable and ends with the index
				// file the command should produce.
				List<String[]> suffixCommands = this.params.get(i).GetSuffixCommands();

				String type = "Suffix";
				for (String[] command : suffixCommands) {
					if ((command != null) && (command.length != 0)) {
						objLogger.debug("command.length " + command.length);
						for (String string : command) {
							objLogger.debug(string);
							objLogger.debug("cmd " + string);
						}

						String indexPath = command[command.length - 1];
						objLogger.debug(indexPath);

						String bwaPath = command[0];
						objLogger.debug("bwaPath " + bwaPath);

						File bwatempFile = new File(bwaPath);
						final InputStream errorStream;
						// The command is written to a "Suffix" batch file in the job folder and
						// run from the executable's folder.
						Process process = ProcessUtil
								.startProcess(
										PipelineUtil
												.createBatchFile(
														jobFolderPath,
														command, type),
										bwatempFile.getParent(), false);

						// Standard error is drained on its own thread so the process cannot stall
						// on a full pipe while waitFor blocks; the collected text is logged once
						// the stream ends.
						errorStream = process.getErrorStream();
						new Thread(new Runnable() {
							public void run() {
								int ch = -1;
								StringBuffer errorLog = new StringBuffer();

								try {
									while ((ch = errorStream.read()) != -1) {
										errorLog.append((char) ch);
									}

									objLogger.debug(errorLog.toString());
								} catch (IOException e) {
									e.printStackTrace();
								}

								return;
							}
						}).start();

						process.waitFor();

						File indexFile = new File(indexPath);

						// Success is judged by the index file existing and being non-empty, not by
						// the process exit code.
						if (!indexFile.exists() || (indexFile.length() == 0)) {
							this.alignmentSuccess = false;

							if (this.chosenAligner.get(i) == AlignerAlgo.BWA) {
								ConsoleWriter
										.writeToFile(
												true,
												Messages.getMessage(150972)
														+ " "
														+ Messages
																.applyPattern(
																		151532,
																		new Object[] { this.params
																				.get(i)
																				.getReadGroupMAP()
																				.get("sampleName") }));
							} else {
								ConsoleWriter
										.writeToFile(
												true,
												Messages.getMessage(150463)
														+ " "
														+ Messages
																.getMessage(150973)
														+ " "
														+ Messages
																.applyPattern(
																		151532,
																		new Object[] { this.params
																				.get(i)
																				.getReadGroupMAP()
																				.get("sampleName") }));
							}

							Exception ex = new Exception(
									"suffix array generation failed for "
											+ indexPath);
							objLogger.debug(
									"suffix array generation failed for "
											+ indexPath, ex);
							throw ex;
						}
					}
				}

				// Only AlignerAlgo.BWA runs a separate SAM generation command here; BWA_MEM goes
				// straight to the completion message.
				String sam = "SamGeneration";

				if (this.chosenAligner.get(i) == AlignerAlgo.BWA) {
					ConsoleWriter
							.writeToFile(
									true,
									Messages.getMessage(150462)
											+ " "
											+ Messages
													.getMessage(150971)
											+ " "
											+ Messages
													.applyPattern(
															151532,
															new Object[] { this.params
																	.get(i)
																	.getReadGroupMAP()
																	.get("sampleName") }));

					String[] samGenerationCommand = this.params.get(i)
							.GetSamGenerationCommand();

					// An empty or missing command is logged but not thrown, so the array access
					// just below would fail instead.
					if ((samGenerationCommand == null) || (samGenerationCommand.length == 0)) {
						this.alignmentSuccess = false;
						Exception ex = new Exception(
								"sam generation command is wrong  ");

						objLogger.debug("sam generation command is wrong  ",
								ex);
					}

					String[] command = new String[samGenerationCommand.length - 1];
					System.arraycopy(samGenerationCommand, 0, command, 0, command.length);

					// The last element of the command names the SAM file checked after the run.
					String outputSamFile = samGenerationCommand[samGenerationCommand.length - 1];
					objLogger.debug(outputSamFile);

					for (String string : samGenerationCommand) {
						objLogger.debug(string);
					}
					objLogger.debug("Command " + samGenerationCommand);

					// The first element is the executable; its folder becomes the working
					// directory.
					String bwaCommandFile = samGenerationCommand[0];
					File bwaTempFile = new File(bwaCommandFile);

					final InputStream errorStreamComb;

					Process p = ProcessUtil
							.startProcess(
									PipelineUtil.createBatchFile(jobFolderPath,
											samGenerationCommand, sam), bwaTempFile.getParent(),
									false);

					errorStreamComb = p.getErrorStream();

					// Errors are drained and logged one character per debug call.
					new Thread(new Runnable() {
						public void run() {
							int ch1 = -1;

							try {
								while ((ch1 = errorStreamComb.read()) != -1) {
									objLogger.debug((char) ch1);
								}
							} catch (IOException e) {
								e.printStackTrace();
							}

							return;
						}
					}).start();

					p.waitFor();

					File outSamFile = new File(outputSamFile);

					// As with the index, an absent or empty SAM file means failure.
					if (!outSamFile.exists() || (outSamFile.length() == 0)) {
						this.alignmentSuccess = false;
						ConsoleWriter
								.writeToFile(
										true,
										Messages.getMessage(150463)
												+ " "
												+ Messages
														.getMessage(150973)
												+ " "
												+ Messages
														.applyPattern(
																151532,
																new Object[] { this.params
																		.get(i)
																		.getReadGroupMAP()
																		.get("sampleName") }));
						throw new Exception("sam generation failed  for "
								+ outputSamFile);
					}
				}

				ConsoleWriter
						.writeToFile(
								true,
								Messages.getMessage(150462)
										+ " "
										+ Messages
												.getMessage(150973)
										+ " "
										+ Messages
												.applyPattern(
														151532,
														new Object[] { this.params
																.get(i)
																.getReadGroupMAP()
																.get("sampleName") }));

				// fastaqDataFileIndex maps this params position back to its sample for the design
				// and barcode checks.
				boolean isHalo = "ASSAY_HALO".equals(dataList.get(this.fastaqDataFileIndex.get(i))
						.getDesignInfo().get("ASSAY"));
				// flagLocatIt is 1 only when both MutationJobUtil checks pass for this sample and
				// job.
				int flagLocatIt = (MutationJobUtil.runLoacteItForSureSelect(
						arguments.getSureCallDataFile(), this.fastaqDataFileIndex.get(i)) && MutationJobUtil
						.isRunLocatItForJob(sureCallJobArgs)) ? 1 : 0;
				
				// ASSAY_HALO or a barcode-enabled sample goes through the barcode process;
				// otherwise the SAM file itself becomes the final output, without a BAM
				// conversion.
				if (isHalo || (flagLocatIt == 1)) {

					assignMolecularBarcodes(i);
				} else {
					setSamFileAsAligneroutput(i);
				}

				continue;
			} else if (this.chosenAligner.get(i) == AlignerAlgo.TMAP) {
				// TMAP builds its whole run as one command; an empty result fails the step at
				// once.
				String[] commands = this.params.get(i)
						.getTMAPCommand();
				if ((commands == null) || (commands.length == 0)) {
					this.alignmentSuccess = false;

					Exception ex = new Exception(
							" Tmap command is wrong  ");

					objLogger.debug("Tmap command is wrong  ", ex);

					throw new Exception("Tmap command is wrong  ", ex);

				}

				String[] command = new String[commands.length - 1];
				System.arraycopy(commands, 0, command, 0, command.length);

				// The output is the .sam path set in beforeStep, checked after the run.
				String outputSamFile = this.params.get(i)
						.getOutputBamPath();

				objLogger.debug("Command " + commands);

				String tmapCommandFile = commands[0];

				File tmapFile = new File(tmapCommandFile);

				ConsoleWriter
						.writeToFile(
								true,
								Messages.getMessage(150461)
										+ " "
										+ Messages
												.getMessage(150975)
										+ " "
										+ Messages
												.applyPattern(
														151533,
														new Object[] { this.params
																.get(i)
																.getReadGroupMAP()
																.get("sampleName") }));

				// Runs from the TMAP executable's folder through a "TMAP" batch file.
				Process tmapProcess = ProcessUtil
						.startProcess(PipelineUtil.createBatchFile(
								jobFolderPath, commands, "TMAP"),
								tmapFile.getParent(), false);

				final InputStream errorStream1 = tmapProcess.getErrorStream();

				new Thread(new Runnable() {
					public void run() {
						int ch = -1;

						try {
							while ((ch = errorStream1.read()) != -1) {
								objLogger.debug((char) ch);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

						return;
					}
				}).start();

				tmapProcess.waitFor();

				File outSamFile = new File(outputSamFile);

				if (!outSamFile.exists() || (outSamFile.length() == 0)) {
					this.alignmentSuccess = false;
					ConsoleWriter
							.writeToFile(
									true,
									Messages.getMessage(150463)
											+ " "
											+ Messages
													.getMessage(150975)
											+ " "
											+ Messages
													.applyPattern(
															151533,
															new Object[] { this.params
																	.get(i)
																	.getReadGroupMAP()
																	.get("sampleName") }));
					throw new Exception("tmap failed  for "
							+ outputSamFile);
				}
				ConsoleWriter
						.writeToFile(
								true,
								Messages.getMessage(150462)
										+ " "
										+ Messages
												.getMessage(150975)
										+ " "
										+ Messages
												.applyPattern(
														151533,
														new Object[] { this.params
																.get(i)
																.getReadGroupMAP()
																.get("sampleName") }));
				// TMAP uses its own barcode decision: MutationJobUtil.runLocateItFromAlignerStep
				// weighs the ASSAY_HALO flag and barcode availability, and the job-level check
				// must also pass.
				boolean isHalo = "ASSAY_HALO".equals(dataList.get(this.fastaqDataFileIndex.get(i))
						.getDesignInfo().get("ASSAY"));
				boolean isMBCAvailable = MutationPipelineUtil
						.useMolecularBarcodes(arguments.getSureCallDataFile(),
								this.fastaqDataFileIndex.get(i));
				if (MutationJobUtil.runLocateItFromAlignerStep(isHalo,
						isMBCAvailable)
						&& MutationJobUtil.isRunLocatItForJob(sureCallJobArgs)) {
					assignMolecularBarcodes(i);
				} else {
					// Without the barcode process, TMAP output is converted from SAM to BAM,
					// unlike the BWA branch.
					samtoolsSAM2BAM(i);
				}
			} else {
				// An unexpected aligner value only marks failure and deletes batch files; the loop
				// goes on with the next sample.
				this.alignmentSuccess = false;
				ConsoleWriter
						.writeToFile(
								true,
								Messages.getMessage(150969)
										+ " "
										+ Messages
												.applyPattern(
														151532,
														new Object[] { this.params
																.get(i)
																.getReadGroupMAP()
																.get("sampleName") }));
				PipelineUtil.deleteBatchFile(jobFolderPath);
			}
		}

		// Keeps an earlier barcode failure from being masked by a later sample's success.
		if (this.locatItFailed) {
			this.alignmentSuccess = false;
		}
		return RepeatStatus.FINISHED;
	}

	/**
	 * Runs the params' SAM-to-BAM command, whose last element names the BAM file; success means
	 * that file exists and is non-empty, and batch files are removed afterwards.
	 */
	private void samtoolsSAM2BAM(int i) throws IOException,
			InterruptedException, Exception {
		String samToBamCommand[] = this.params.get(i).ConvertSamtoBam();

		String outputBamFile = samToBamCommand[samToBamCommand.length - 1];
		ConsoleWriter
				.writeToFile(
						true,
						Messages.getMessage(150461)
								+ " "
								+ Messages.getMessage(150974)
								+ " "
								+ Messages
										.applyPattern(
												151532,
												new Object[] { this.params.get(
														i).getReadGroupMAP()
														.get("sampleName") }));

		final InputStream errorStream1;
		// Unlike the aligner runs, no working directory is passed here.
		Process process = ProcessUtil.startProcess(PipelineUtil
				.createBatchFile(jobFolderPath, samToBamCommand, "SAMTOBAM"));

		errorStream1 = process.getErrorStream();
		new Thread(new Runnable() {
			public void run() {
				int ch1 = -1;

				try {
					while ((ch1 = errorStream1.read()) != -1) {
						objLogger.debug((char) ch1);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();

		process.waitFor();

		File outBamFile = new File(outputBamFile);

		if (!outBamFile.exists() || (outBamFile.length() == 0)) {
			this.alignmentSuccess = false;
			ConsoleWriter
					.writeToFile(
							true,
							Messages.getMessage(150463)
									+ " "
									+ Messages.getMessage(150974)
									+ " "
									+ Messages
											.applyPattern(
													151532,
													new Object[] { this.params
															.get(i)
															.getReadGroupMAP()
															.get("sampleName") }));
			throw new Exception("bam conversion failed for  "
					+ outputBamFile);
		}
		this.alignmentSuccess = true;
		ConsoleWriter
				.writeToFile(
						true,
						Messages.getMessage(150462)
								+ " "
								+ Messages.getMessage(150974)
								+ " "
								+ Messages
										.applyPattern(
												151532,
												new Object[] { this.params.get(
														i).getReadGroupMAP()
														.get("sampleName") }));
		PipelineUtil.deleteBatchFile(jobFolderPath);
	}

	/**
	 * Collects design, duplicate, overlap and barcode settings for one sample and runs the barcode
	 * process on its SAM output. Failure is caught, recorded in locatItFailed and
	 * alignmentSuccess, and not rethrown.
	 */
	private void assignMolecularBarcodes(int i) throws Exception {
		ISureCallDataFile sureCallDataFile = arguments.getSureCallDataFile();
		AbstractSureCallDataFile dataObject = sureCallDataFile.getDataList()
				.get(this.fastaqDataFileIndex.get(i));
		ExtendedHashMap designInfo = dataObject.getDesignInfo();

		// ASSAY_HALO designs use this amplicon interval file as it is; other designs replace it
		// below.
		String coverageIntervalsFile = (String) designInfo
				.get("ampliconTargetIntervalsFilePath");
		// The cast requires the sample to be an unaligned entry, which every prepared sample is.
		UnAlignedSingleSureCallDataFile unAlignedDataFile = (UnAlignedSingleSureCallDataFile) dataObject;
		String selectedBarcodeLoc = unAlignedDataFile
				.getSelectedBarCodeLoc();
		boolean hsDesign = MutationPipelineUtil.isHSDesign(designInfo);
		boolean removeDuplicate = MutationPipelineUtil.isRemoveDupicateOn(
				sureCallDataFile, unAlignedDataFile);
		boolean removeOverlap = MutationPipelineUtil.isRemoveOverlapOn(
				sureCallDataFile, unAlignedDataFile);
		boolean isHalo = "ASSAY_HALO".equals(designInfo.get("ASSAY")) ? true
				: false;

		// Non-halo designs use the padded interval file, building it when the design has none; if
		// building fails they fall back to the plain covered intervals file.
		if (!isHalo) {
			// create the padded design file when the design has none yet
			Object designFilePath = designInfo
					.get("paddedCoveredIntervalsFilePath");
			if (designFilePath == null) {
				String cytoBandFile = sureCallJobArgs
						.getJobArguements().getJobProperties()
						.get("CYTOBAND_FILE").toString();
				String platformType = String.valueOf(dataObject
						.getSampleProperties().get("PLATFORM_TYPE"));
				String coveredIntervalsFile = (String) designInfo
						.get("coveredIntervalsFilePath");
				// READ_LENGTH may be stored in decimal form; "150.0" becomes 150.
				int readLength = Double.valueOf(
						designInfo.get("READ_LENGTH").toString()).intValue();
				String regionPadding_file = (String) designInfo
						.get("ampliconTargetIntervalsFilePath");

				AnalysisMethod analysisMethod = sureCallDataFile
						.getAnalysisMethod();
				// REGION_PADDING must parse as an integer, but padding is used only when
				// REGION_PADDING_FLAG is true; e.g. "25" with the flag false gives 0 pads.
				int noOfPads = Integer
						.parseInt(analysisMethod.getParamHashMap().get(
								"REGION_PADDING"));

				boolean regionPaddingFlag = Boolean.valueOf(analysisMethod
						.getParamHashMap().get(IParameters.REGION_PADDING_FLAG));
				noOfPads = (regionPaddingFlag) ? noOfPads : 0;

				try {
					// The padded path is read back from designInfo afterwards, so this relies on
					// the call storing it there.
					PaddedDesignFileUtil.createPaddingDesignFile(
							sureCallJobArgs, cytoBandFile, params.get(i)
									.getOutputBamPath(), designInfo,
							String.valueOf(designInfo.get("ASSAY")),
							platformType, coveredIntervalsFile, readLength,
							regionPadding_file, noOfPads);
					coverageIntervalsFile = (String) designInfo
							.get("paddedCoveredIntervalsFilePath");
				} catch (Exception e) {
					e.printStackTrace();
					coverageIntervalsFile = (String) designInfo
							.get("coveredIntervalsFilePath");
				}
			} else {
				coverageIntervalsFile = (String) designFilePath;
			}
		}
		String removeDuplicateErrorRate = unAlignedDataFile.getAnalysisMethod()
				.getParamMap()
				.getProperty(IParameters.REMOVE_DUPLICATE_BASE_ERROR_NO);

		String barcodeBaseQuality = unAlignedDataFile.getAnalysisMethod()
				.getParamMap().getProperty(IParameters.BARCODE_BASE_QUALITY);

		String barcodeAmplification = unAlignedDataFile.getAnalysisMethod()
				.getParamMap().getProperty(IParameters.AMPLIFICATION_LEVEL_BARCODE);
		// A missing or blank amplification level defaults to "1".
		if ((barcodeAmplification == null)
				|| barcodeAmplification.trim().isEmpty()) {
			barcodeAmplification = "1";
		}

		String mbcStrategy = null;
		// Any failure reading the strategy leaves it null.
		try{
			mbcStrategy = unAlignedDataFile.getAnalysisMethod()
					.getParamMap().getProperty(IParameters.MBC_V2_STRATEGY);
		}
		catch(Exception e)
		{
			
		}

		boolean oldLocatItFlow = false;
		oldLocatItFlow = PipelineUtil
				.isOldLocatItFlow(getSureCallJobArgs().getJobArguements());

		// XTHS2 SUPPORT
		String molecularBarcodeVersion = (String) this.sureCallJobArgs.getJobArguements()
				.getSureCallDataFile().getDataList().get(0).getProperty("MOLECULAR_BARCODE");
		System.out.println("MBC Version Selected:" + molecularBarcodeVersion);
		System.out.println("MBC strategy Selected:" + mbcStrategy);
		boolean isSingleSampleCase = false;
		// Single-sample analysis is passed through to the barcode process arguments.
		if (arguments.getAnalysisType().equals(AnalysisType.SINGLE_SAMPLE)) {
			isSingleSampleCase = true;
		}
		
		// For the checked barcode version with the "SINGLE_MBC" strategy, the barcode file found
		// in the trimmer output replaces the sample's selected barcode location.
		if(molecularBarcodeVersion!=null && molecularBarcodeVersion.equals("XT HS2") && "SINGLE_MBC".equals(mbcStrategy)) {
			selectedBarcodeLoc = this.params.get(i).getBarcodeLoc();
		}
		
		List<String> args = null;

		// The old flow uses the shorter argument list without barcode version and strategy.
		if (oldLocatItFlow) {
			args = this.params.get(i).getArgListForSamToBamForLocatIt(
					coverageIntervalsFile, selectedBarcodeLoc,
					removeDuplicate, hsDesign, isHalo, removeOverlap,
					removeDuplicateErrorRate, barcodeBaseQuality,
					barcodeAmplification, isSingleSampleCase);
		} else {
			args = this.params.get(i).getArgListForSamToBamForLocatIt(
					coverageIntervalsFile, selectedBarcodeLoc,
					removeDuplicate, hsDesign, isHalo, removeOverlap,
					removeDuplicateErrorRate, barcodeBaseQuality,
					barcodeAmplification, isSingleSampleCase,molecularBarcodeVersion,mbcStrategy,oldLocatItFlow );
		}

		// A failure leaves locatItFailed set, so the end of execute forces alignmentSuccess false
		// even if later samples succeed.
		try {
			ProcessCreator.startLocateItProcess(args, arguments);

			this.alignmentSuccess = true;
			ConsoleWriter
					.writeToFile(
							true,
							Messages.getMessage(150462)
									+ " "
									+ Messages.getMessage(150974)
									+ " "
									+ Messages
											.applyPattern(
													151532,
													new Object[] { this.params.get(
															i).getReadGroupMAP()
															.get("sampleName") }));
		} catch (Exception e) {
			e.printStackTrace();
			this.alignmentSuccess = false;
			this.locatItFailed = true;

		}

		PipelineUtil.deleteBatchFile(jobFolderPath);

	}

	/**
	 * The SAM file from the aligner becomes the sample's final output, and the sample counts as a
	 * success.
	 */
	private void setSamFileAsAligneroutput(int i) {
		this.params.get(i).setFinalOutputPath(
				this.params.get(i).getOutputBamPath());
		this.alignmentSuccess = true;
	}

	/**
	 * Publishes results: on success each sample gets its final output path and read group string,
	 * and the pedigree, tumor/normal or output BAM is recorded. Aligners on but unsuccessful gives
	 * FAILED; aligners off gives COMPLETED with ALIGNER_SUCCESS false.
	 */
	@Override
	public ExitStatus afterStep(StepExecution stepexecution) {
		ArrayList<String> inputBams = new ArrayList<String>();

		if (this.useAligners && this.alignmentSuccess) {
			for (int i = 0; i < this.params.size(); i++) {
				objLogger.debug("Final output path: "
						+ this.params.get(i).getFinalOutputPath());

				// The final output path replaces the sample's input so later steps read the
				// aligned file.
				AbstractSureCallDataFile dataObject = dataList
						.get(this.fastaqDataFileIndex.get(i));
				dataObject.setProperty("inputBAMFilePath", params.get(i)
						.getFinalOutputPath());
				dataObject.updateFilePath(params.get(i).getFinalOutputPath());
				objLogger.debug("AlignerStep Keys.READ_GROUP_INFO_STRING "
						+ params.get(i).getReadGroupInfo());
				dataObject.setProperty("readGroupInfoString", params.get(i)
						.getReadGroupInfo());
			}

			// FAMILY jobs take dataList positions 0, 1 and 2 as child, mother and father, so at
			// least three entries are required.
			if ("FAMILY".equalsIgnoreCase((String) arguments
					.getJobProperties().get("ANALYSIS_TYPE"))) {
				HashMap<String, String> patientMap = new HashMap<String, String>();

				patientMap.put("CHILD", (String) dataList.get(0)
						.getProperty("inputBAMFilePath"));
				patientMap.put("MOTHER", (String) dataList.get(1)
						.getProperty("inputBAMFilePath"));
				patientMap.put("FATHER", (String) dataList.get(2)
						.getProperty("inputBAMFilePath"));

				this.arguments.addJobProperty("PEDIGREE", patientMap);
			}

			// PAIR jobs take position 0 as tumor and 1 as matched normal.
			if ("PAIR".equalsIgnoreCase((String) arguments.getJobProperties()
					.get("ANALYSIS_TYPE"))) {
				HashMap<String, String> tumorNormalMap = new HashMap<String, String>();
				tumorNormalMap.put("TUMOR", (String) dataList.get(0)
						.getProperty("inputBAMFilePath"));
				tumorNormalMap.put("MATCHED_NORMAL", (String) dataList.get(1)
						.getProperty("inputBAMFilePath"));
				this.arguments.addJobProperty("TUMOR_NORMAL_PAIR",
						tumorNormalMap);

				inputBams.add((String) dataList.get(0).getProperty(
						"inputBAMFilePath"));
				inputBams.add((String) dataList.get(1).getProperty(
						"inputBAMFilePath"));
			} else {
				// Other analysis types publish only the first sample, using the first params entry
				// for the output BAM.
				inputBams
						.add((String) dataList.get(0)
								.getProperty("inputBAMFilePath"));
				this.sureCallJobArgs.setOutputBam(
						this.dataList.get(this.fastaqDataFileIndex.get(0)),
						this.params.get(0).getFinalOutputPath());
			}

			this.arguments.addJobProperty("ALIGNER_SUCCESS",
					Boolean.valueOf(true));
			this.sureCallJobArgs.setAlignerSuccess(Boolean.valueOf(true));

			// The ASSAY_HALO check for cleanup uses the first entry's design.
			HashMap<String, Object> designInfo = (HashMap<String, Object>) dataList
					.get(0).getDesignInfo();

			boolean isHalo = "ASSAY_HALO".equals(designInfo.get("ASSAY"));

			Cleanup(isHalo);
			ConsoleWriter.writeToFile(true, Messages.getMessage(150714) + " "
					+ Messages.getMessage(150462));

			return ExitStatus.COMPLETED;
		} else if (this.useAligners && !this.alignmentSuccess) {
			// Aligners ran but at least one sample ended unsuccessful.
			ConsoleWriter.writeToFile(true, Messages.getMessage(150969) + ".");

			return ExitStatus.FAILED;
		} else {
			// Reached when aligners were off, as for BAM input or failed setup.
			this.arguments.addJobProperty("ALIGNER_SUCCESS",
					Boolean.valueOf(false));
			this.sureCallJobArgs.setAlignerSuccess(Boolean.valueOf(false));
		}
		return ExitStatus.COMPLETED;
	}

	/**
	 * For each params entry that went through the barcode flow (ASSAY_HALO, or the same barcode
	 * checks execute used), deletes its index files and the intermediate SAM file. Errors are
	 * printed per entry and the loop continues; i tracks the position for fastaqDataFileIndex.
	 */
	private void Cleanup(boolean isHalo) {
		int i = 0;

		for (AlignerParams alignerParams : this.params) {
			try {
				List<String> inputSuffixArrays = alignerParams
						.getInputSuffixArrays();

				// Mirrors the flagLocatIt condition from execute, so only outputs that the barcode
				// process consumed are deleted.
				boolean isSureSelect = !isHalo
						&& MutationJobUtil.runLoacteItForSureSelect(
								this.arguments.getSureCallDataFile(), this.fastaqDataFileIndex.get(i))
						&& MutationJobUtil.isRunLocatItForJob(sureCallJobArgs);

				if (isHalo || isSureSelect) {
					for (int k = 0; k < inputSuffixArrays.size(); k++) {
						File inFile = new File(
								inputSuffixArrays.get(k));
						inFile.delete();
					}

					String file = alignerParams.getOutputBamPath();
					File outputFile = new File(file);
					outputFile.delete();

				}
				// deleteCutFastq scans every params entry itself; its existence check makes repeat
				// passes do nothing.
				deleteCutFastq();
			} catch (Exception e) {
				e.printStackTrace();
			}

			i++;
		}
	}

	/**
	 * Deletes trimmed fastq inputs when DELETE_CUT_FASTQ is true: a file qualifies when its path
	 * contains "_Cut_" and ends with one of the comma-separated UNALIGNED_FILE_EXT values, e.g.
	 * "S1_Cut_R1.fastq.gz" with ".fastq.gz". UNALIGNED_FILE_EXT must be set, or split throws,
	 * which Cleanup catches.
	 */
	private void deleteCutFastq() {
		String deleteCutFastq = PipelineUtil.getProperty("DELETE_CUT_FASTQ");
		String[] extensions = PipelineUtil.getProperty("UNALIGNED_FILE_EXT")
				.split(",");
		if ((deleteCutFastq != null)
				&& Boolean.valueOf(deleteCutFastq).booleanValue()) {
			for (AlignerParams p : params) {
				for (String inputFastq : p.getInputFastq()) {
					if (Arrays.stream(extensions).anyMatch(
							ext -> (inputFastq.contains("_Cut_") && inputFastq.endsWith(ext)))) {
						File inFile = new File(inputFastq);
						if (inFile.exists()) {
							// A file that cannot be deleted now is scheduled for deletion when the
							// JVM exits.
							if (!inFile.delete()) {
								inFile.deleteOnExit();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Joins entries as key, separator, value, with the element separator between entries, e.g.
	 * {a=1, b=true} gives "a:1|b:true" in the map's iteration order; a null or empty map gives "".
	 */
	private String convertMapToString(Map<String, Object> map,
			String keyValueSeparator, String elementSeparator) {
		StringBuffer mapString = new StringBuffer();
		if (null != map && !map.isEmpty()) {
			Iterator<Map.Entry<String, Object>> entryIterator = map.entrySet()
					.iterator();

			while (entryIterator.hasNext()) {
				Map.Entry entry = entryIterator.next();

				mapString.append(entry.getKey() + keyValueSeparator
						+ entry.getValue() + elementSeparator);

			}
		}

		String mapAsString = mapString.toString();

		// Only one trailing character is removed, which strips the whole separator because the
		// callers pass the one-character "|".
		if (mapAsString.endsWith(elementSeparator)) {
			mapAsString = mapAsString.substring(0, mapAsString.length() - 1);
		}
		return mapAsString;
	}

	public static void main(String[] args) {
	}

	/**
	 * execute branches on these: AlignerAlgo.BWA adds a SAM generation command,
	 * AlignerAlgo.BWA_MEM goes straight from indexing to the output check, and AlignerAlgo.TMAP
	 * runs a single command and may convert the SAM to BAM.
	 */
	public enum AlignerAlgo {
		BWA, BWA_MEM, TMAP;
	}
}
