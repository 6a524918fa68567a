/*
 * Prepares a variant-calling run and turns the job's analysis settings into filter thresholds;
 * subclasses supply the calling itself through Process. PreProcess reads the analysis type and
 * data format from the job arguments and fills inputFiles in a fixed sample order. It then
 * requires a ".bai" index beside each input, writes a header-only VCF into the job folder,
 * rebuilds SnppetsFilter and picks the target loci, optionally narrowed by a track file. Last, it
 * sets the chunk size and a snpEff Config. MakeWindmillFilters reads the analysis method's
 * parameter map and pushes the first value of each threshold into a SnppetParamsPredicates; its
 * HALO hotspot path reads inputFiles[0], so PreProcess must run first.
 */
package com.telvizo.variants.Algorithms.snppets;

import ca.mcgill.mcb.pcingola.snpEffect.Config;

import com.telvizo.genepanel.entities.AnalysisMethod;
import com.telvizo.genepanel.job.SampleInfo;
import com.telvizo.genepanel.job.util.MutationPipelineUtil;
import com.telvizo.genepanel.utility.AIOSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSingleSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.AlignedSingleSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.TrioSureCallDataFile;
import com.telvizo.genepanel.utility.TumorSureCallDataFile;
import com.telvizo.genepanel.utility.UnAlignedSingleSureCallDataFile;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.Locus;
import com.telvizo.suresquall.snppet.SnppetParamsPredicates;
import com.telvizo.utils.ExtendedHashMap;
import com.telvizo.variants.Algorithms.Algorithm;
import com.telvizo.variants.Algorithms.params.IParams;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.RecursiveTask;
import java.util.function.Predicate;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;

public class BaseSnppets implements Algorithm {

	/**
	 * One logger is shared by every instance; it records why PreProcess returned false.
	 */
	private static Logger objLogger = Logger.getLogger(BaseSnppets.class.getName());
	/**
	 * PreProcess and MakeWindmillFilters dereference this, so it must be set by the argument
	 * constructor, setParameters or setSureCallJobArguements first.
	 */
	protected SureCallJobArguements snppetParameters = null;
	/**
	 * The job's data file, cast in PreProcess; its concrete type decides which branch fills
	 * inputFiles.
	 */
	protected AbstractSureCallDataFile dataFiles = null;
	/**
	 * PreProcess sets 0 for single, 1 for pair, 2 for family and 4 for AIO; any non-zero value
	 * skips the track-file narrowing of coords.
	 */
	protected int analysisType = 0;
	/**
	 * Ordered sample paths: tumor then normal for pair and AIO, child, mother, father for family,
	 * and one path for single.
	 */
	protected String[] inputFiles = null;
	/**
	 * The target loci; PreProcess returns false when this is still null or empty at its end.
	 */
	protected Locus[] coords = null;
	protected List<RecursiveTask> snppetTasks = new ArrayList<RecursiveTask>();
	protected String targets = null;
	/**
	 * Rebuilt in PreProcess to match inputFiles one-to-one, each entry being the input's absolute
	 * path plus ".bai".
	 */
	protected String[] indexFiles;
	protected AnalysisMethod analysisMethod;
	/**
	 * Starts at 100 and becomes 500 once PreProcess reaches decideChunk.
	 */
	protected int chunkProcess = 100;
	protected String effectsConfig;
	protected Config config;
	protected String outputName;
	/**
	 * Null after the no-argument constructor until PreProcess builds it.
	 */
	protected SnppetsFilter SnppetFilters;
	/**
	 * With a SINGLE analysis this routes coords through getAssignedCoords or applyKnowVariant.
	 */
	protected boolean hasKnowns = false;
	/**
	 * When true, PreProcess keeps coords given through setCoords instead of reading the targets,
	 * but only outside the track-file path.
	 */
	private boolean areCoordsFinal = false;

	public Locus[] getCoords() {
		return coords;
	}

	public void setCoords(Locus[] coords) {
		this.coords = coords;
	}

	public boolean isHasKnowns() {
		return hasKnowns;
	}

	public void setHasKnowns(boolean hasKnowns) {
		this.hasKnowns = hasKnowns;
	}

	public String getOutputName() {
		return outputName;
	}

	public void setOutputName(String outputName) {
		this.outputName = outputName;
	}

	public boolean isAreCoordsFinal() {
		return areCoordsFinal;
	}

	public void setAreCoordsFinal(boolean areCoordsFinal) {
		this.areCoordsFinal = areCoordsFinal;
	}

	/**
	 * The parameters are left null, so one of the setters must be called before PreProcess.
	 */
	public BaseSnppets() { SnppetFilters = null; }
	
	/**
	 * The filter is first built for a SINGLE analysis; PreProcess rebuilds it with the job's real
	 * analysis type.
	 */
	public BaseSnppets(SureCallJobArguements snppetParameters) {

		this.snppetParameters = snppetParameters;

		SnppetFilters = MakeSnppetFilters(snppetParameters,"SINGLE");
		
		// Copies the filter's new-snppet flag back onto the parameters so later readers of the job
		// arguments see it.
		snppetParameters.setNewSnppet(SnppetFilters.isNewSnppet());
		
		this.snppetParameters = snppetParameters;

	}

	public static void main(String[] args) {

	}

	/**
	 * An argument that is not a SureCallJobArguements throws ClassCastException, which reaches the
	 * caller unchanged.
	 */
	@Override
	public void setParameters(IParams params) throws Exception {

		try {
			snppetParameters = (SureCallJobArguements) params;

		} catch (Exception e) {
			throw e;
		}

	}

	@Override
	public IParams getParameters() {

		return snppetParameters;
	}


	/**
	 * Returns false when the input type does not match, an input or its index file is missing, or
	 * no loci are left. On true, inputFiles, indexFiles, coords, outputName, chunkProcess and
	 * config are all set.
	 */
	@Override
	public boolean PreProcess() {

		targets = snppetParameters.getAnalyzableTargetPath_ForExtendedRegions();

		// This may be absent; a null name is treated as SINGLE below.
		String analysisTypeName = (String)snppetParameters.getJobArguements().getJobProperties().get("ANALYSIS_TYPE");

		// The property must hold a Boolean; a missing value throws on unboxing, and this sits
		// outside the try, so it is not turned into a false return.
		boolean isBamData = (boolean)snppetParameters.getJobArguements().getJobProperties().get("IS_DATA_TYPE_BAM");

		ISureCallDataFile sureCallDataFile = snppetParameters.getJobArguements().getSureCallDataFile();

		try {
			// A data file of another type throws ClassCastException here, and the catch below
			// turns that into a false return.
			dataFiles = (AbstractSureCallDataFile) sureCallDataFile;


			analysisMethod = sureCallDataFile.getAnalysisMethod();

			if (analysisTypeName == null) analysisTypeName = "SINGLE";


			// For BAM input the paths come straight from the data file objects; otherwise they are
			// the BAMs that getOutputBam names for each data-list entry.
			if (isBamData) {  // Bam data


				switch (analysisTypeName) {

				case "AIO":


					// An AIO job whose data file is not an AIOSureCallDataFile is logged and
					// rejected.
					if(dataFiles instanceof AIOSureCallDataFile ) {

						analysisType = 4;

						inputFiles = new String[2];
						indexFiles = new String[2];

						inputFiles[0] = ((AIOSureCallDataFile)dataFiles).getTumorFile();
						inputFiles[1] = ((AIOSureCallDataFile)dataFiles).getNormalFile();

						analysisMethod = ((AIOSureCallDataFile) dataFiles).getAnalysisMethod();

					} else {
						objLogger.error("problem with aio input file type");
						return false;
					}
					break;
				case "PAIR":

					if (dataFiles instanceof TumorSureCallDataFile) {
						analysisType = 1;
						inputFiles = new String[2];
						indexFiles = new String[2];

						inputFiles[0] = ((TumorSureCallDataFile) dataFiles).getTumorFile();
						inputFiles[1] = ((TumorSureCallDataFile) dataFiles).getNormalFile();

						analysisMethod = ((TumorSureCallDataFile) dataFiles).getAnalysisMethod();
					} else {
						objLogger.error("problem with pair input file type");
						return false;
					}
					break;
				// When the type does not match, inputFiles keeps its earlier value; on a fresh
				// instance that is null, the print below then throws, and the catch returns false.
				case "FAMILY":
					if (dataFiles instanceof TrioSureCallDataFile) {
						analysisType = 2;
						inputFiles = new String[3];
						indexFiles = new String[3];


						inputFiles[0] = ((TrioSureCallDataFile) dataFiles).getChildFilePath();
						inputFiles[1] = ((TrioSureCallDataFile) dataFiles).getMotherFilePath();
						inputFiles[2] = ((TrioSureCallDataFile) dataFiles).getFatherFilePath();
						analysisMethod = ((TrioSureCallDataFile) dataFiles).getAnalysisMethod();
					}
					break;
				// The single path is taken from getSureCallInputFile rather than from dataFiles,
				// though the type check is on dataFiles.
				case "SINGLE":


					if (dataFiles instanceof AbstractSingleSureCallDataFile) {
						analysisType = 0;
						inputFiles = new String[1];
						indexFiles = new String[1];

						inputFiles[0] = ((AbstractSingleSureCallDataFile)snppetParameters.getSureCallInputFile()).getFilePaths();


						analysisMethod = ((AbstractSingleSureCallDataFile) dataFiles).getAnalysisMethod();
					}
					break;
				default:
				
					if (dataFiles instanceof AbstractSingleSureCallDataFile) {
						analysisType = 0;
						inputFiles = new String[1];
						indexFiles = new String[1];

						inputFiles[0] = ((AbstractSingleSureCallDataFile)snppetParameters.getSureCallInputFile()).getFilePaths();


						analysisMethod = ((AbstractSingleSureCallDataFile) dataFiles).getAnalysisMethod();
					}
					break;
			}
				
			} else { // Bam data is false
				
				
				switch (analysisTypeName) {
				case "AIO":


					if(dataFiles instanceof AIOSureCallDataFile ) {

						// A missing property gives Boolean.valueOf(null), which is false, so the
						// normal path then comes from getNormalFile.
						boolean isMatchedNormal = Boolean.valueOf((String) ((AIOSureCallDataFile)dataFiles).getSampleProperties().get("IS_MATCHED_NORMAL"));
						analysisType = 4;

						inputFiles = new String[2];
						indexFiles = new String[2];

						inputFiles[0] = snppetParameters.getOutputBam((AbstractSureCallDataFile)sureCallDataFile.getDataList().get(0));
						
						if (isMatchedNormal) {
							inputFiles[1] = snppetParameters.getOutputBam((AbstractSureCallDataFile)sureCallDataFile.getDataList().get(1));
						} else {
							inputFiles[1] = ((AIOSureCallDataFile)dataFiles).getNormalFile();
						}

						analysisMethod = ((AIOSureCallDataFile) dataFiles).getAnalysisMethod();

					} 
					break;
				// No type check here; data-list entries 0 and 1 give tumor and normal in that
				// order.
				case "PAIR":
					analysisType = 1;
					inputFiles = new String[2];
					indexFiles = new String[2];
					inputFiles[0] = snppetParameters.getOutputBam((AbstractSureCallDataFile)sureCallDataFile.getDataList().get(0));
					inputFiles[1] = snppetParameters.getOutputBam((AbstractSureCallDataFile)sureCallDataFile.getDataList().get(1));
										
					break;
				// Data-list entries 0, 1 and 2 map to child, mother and father.
				case "FAMILY":
					
						analysisType = 2;
						inputFiles = new String[3];
						indexFiles = new String[3];

						inputFiles[0] = snppetParameters.getOutputBam((AbstractSureCallDataFile)sureCallDataFile.getDataList().get(0));
						inputFiles[1] = snppetParameters.getOutputBam((AbstractSureCallDataFile)sureCallDataFile.getDataList().get(1));
						inputFiles[2] = snppetParameters.getOutputBam((AbstractSureCallDataFile)sureCallDataFile.getDataList().get(2));
						break;
					
				// When the type does not match there is no break, so control falls into default,
				// which repeats the same check and sets nothing.
				case "SINGLE":

		
					if (dataFiles instanceof UnAlignedSingleSureCallDataFile ) {
						
						analysisType = 0;
						inputFiles = new String[1];
						indexFiles = new String[1];
						inputFiles[0] = snppetParameters.getOutputBam(dataFiles);
						break;
						
					} 
					
				default: 
					
					if (dataFiles instanceof UnAlignedSingleSureCallDataFile ) {
						analysisType = 0;
						inputFiles = new String[1];
						indexFiles = new String[1];

						inputFiles[0] = snppetParameters.getOutputBam(dataFiles);
					}
					break;
			}
				
				
				
			}

			System.out.println("Files Used :" + Arrays.asList(inputFiles));

		} catch (Exception e) {

			objLogger.error("problem with input file type");
			e.printStackTrace();
			return false;

		}


		// Any existing input1.vcf is overwritten with one header line; a write failure is only
		// printed and PreProcess goes on.
		outputName = snppetParameters.getJobFolderPath() + File.separator + "input1.vcf";
		System.out.println("@Am outputName " + outputName);

		File outputFile = new File(outputName);

		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile));

			writer.write("#Vcf4.1\n");

			writer.close();

		} catch (IOException e) {
			e.printStackTrace();
		}



		// The arrays sized in the switch are replaced here, so only inputFiles' length matters.
		indexFiles = new String[inputFiles.length];

		for (int i = 0; i < inputFiles.length; i++) {

			File inputFile = new File(inputFiles[i]);

			if (!inputFile.exists()) {
				objLogger.error("file "+inputFiles[i]+" does not exist");
				return false;
			}

			// For example, "/runs/s1.bam" needs "/runs/s1.bam.bai" to exist.
			indexFiles[i] = inputFile.getAbsolutePath()+".bai";

			if (!(new File(indexFiles[i])).exists()) {
				objLogger.error("file "+indexFiles[i]+" does not exist");
				return false;
			}

		}

		try {
			
			// Rebuilt with the real analysis type so the track file list matches this job.
			SnppetFilters = MakeSnppetFilters(snppetParameters, analysisTypeName);
			
			String[] trackFileName = SnppetFilters.trackFileName;

			// The track path applies only to a single analysis (type 0) that has at least one
			// track file; every other case reads the targets directly.
			if ((analysisType != 0) || (trackFileName == null) || (trackFileName.length <= 0)) {
			
				if (!isAreCoordsFinal()) {
					// In this class getAssignedCoords returns null, so a single job with knowns
					// fails the check at the end unless a subclass overrides it.
					if (analysisTypeName.equalsIgnoreCase("SINGLE") && hasKnowns) {
						coords = getAssignedCoords(targets);
					} else {
						coords = Locus.getCoords(targets);
					}
				}

			} else {

				// Only the first track file is used, even when several are configured.
				String trackFile = trackFileName[0];

				try {

					// The first list element holds the filtered loci; areCoordsFinal is not
					// consulted here, so any coords set earlier are replaced.
					coords = Locus
							.getFilteredCoords(targets, trackFile,
									SnppetFilters.reportKnownOnlyAndAll)
							.get(0);

					// An empty filter result falls back to every target region.
					if (coords == null || coords.length == 0) {
						coords = Locus.getCoords(targets);
					}

					if (analysisTypeName.equalsIgnoreCase("SINGLE")
							&& hasKnowns) {
						// The base version does nothing; any change must be made to the array in
						// place, since no result is returned.
						applyKnowVariant(coords);
					}

				} catch (Exception e) {

					// Any failure while filtering falls back to the full target list rather than
					// failing the run.
					coords = Locus.getCoords(targets);
				}

			}

		} catch (IOException e) {
			// Coords keep their earlier value here, and the check below still decides the result.
			e.printStackTrace();
			objLogger.error("bad track file",e);
		}

		if ((coords == null) || (coords.length == 0)) return false;

		setChunkProcess(decideChunk());
		
		effectsConfig = snppetParameters.getEffectsConfig();

		String genomeBuild = snppetParameters.getJobArguements().getGenomeBuild();

		// The snpEff configuration is built from the job's genome build and the effects config
		// path.
		config = new Config(genomeBuild, effectsConfig);

		return true;
	}
	
			
	/**
	 * Always uses the job's own analysis method; the two trailing flags are fixed for every
	 * caller.
	 */
	public static SnppetsFilter MakeSnppetFilters(SureCallJobArguements snppetParameters, String analysisTypeName) {

		ISureCallDataFile sureCallDataFile = snppetParameters.getJobArguements().getSureCallDataFile();

		
		return new SnppetsFilter(sureCallDataFile.getAnalysisMethod(),
				snppetParameters, analysisTypeName, true, false);
		
	}
		
	
	@Override
	public boolean Process() throws Exception {
		// Subclasses must override this; calling the base version always throws.
		throw new NotImplementedException("Base Snppet does not implement process()override in derived");
	}

	// Builds the variant and indel filters from the analysis method parameters.
	public SnppetParamsPredicates MakeWindmillFilters(SureCallJobArguements snppetParameters, String analysisTypeName, SnppetParamsPredicates vc, boolean useDesignFilters) {


		AnalysisMethod analysisMethod = snppetParameters.getJobArguements().getSureCallDataFile()
				.getAnalysisMethod();


		// Values are cast to String, and every key parsed with parseInt or parseFloat without a
		// fallback must be present and numeric, or the call throws.
		HashMap paramHashMap = analysisMethod.getParamHashMap();

		// The sample name comes from the first SampleInfo only.
		String sampleName = ((SampleInfo) snppetParameters.getSampleInfo().get(0)).getSampleName();

		boolean useBAQModel = Boolean.parseBoolean((String) paramHashMap.get("USE_BAQ_MODEL"));

		boolean filterTracks = Boolean.parseBoolean((String) paramHashMap.get("FILTER_TRACK_FLAG"));

		String[] trackFileNames = null;


		if (filterTracks) {
			String tracks = (String) paramHashMap.get("SELECTED_TRACK_FOLDER_PATH_TO_FILTER");
			// When the flag is true the folder key must be present, since split is called on it
			// directly.
			trackFileNames = tracks.split(",");
		}

		String knownOnlyVcfFile = (String) paramHashMap.get("KNOWN_ONLY_VCF_FILE");

		int[] fpIntervals = { 0 };
		String filterRegions = (String) paramHashMap.get("FILTER_VARIANTS_IN_REGIONS");
		fpIntervals = ConvertStringToIntArray(filterRegions, 0);

		// only the first value is used
		String homopolymerStr = (String) paramHashMap.get("HOMOPOLYMER_BASES");
		int[] homopolymerThreshold = ConvertStringToIntArray(homopolymerStr, 2);

		String strQualityPoint = (String) paramHashMap.get("VARIANT_QUALITY_FOR_POINT_MUTATION");
		int[] integerQualtyPoint = ConvertStringToIntArray(strQualityPoint, 0);

		String strQualtyThrsLowFreq = (String) paramHashMap.get("QUALITY_VALUE_THRESHOLD_LOW_FREQ");
		// Integer.parseInt(null) throws NumberFormatException, so this key is required.
		int qualityValueThreshLowFreq = Integer.parseInt(strQualtyThrsLowFreq);

		String strQualityIndel = (String) paramHashMap.get("VARIANT_QUALITY_FOR_INDEL");
		int[] variantQualtyIndel = ConvertStringToIntArray(strQualityIndel, 0);

		String strMinQualitySnppetBase = (String) paramHashMap.get("MIN_QUALITY_FOR_SNPPET_BASE");
		int[] minQualitySnppetBase = ConvertStringToIntArray(strMinQualitySnppetBase, 0);

		String strAlleleFraction = (String) paramHashMap.get("MIN_AF_LOW_FREQ");
		float alleleFraction = Float.parseFloat(strAlleleFraction);

		String strMutationRate = (String) paramHashMap.get("MUTATION_RATE");
		float mutationRate = Float.parseFloat(strMutationRate);

		String strMapQuality = (String) paramHashMap.get("MIN_MAPPING_QUALITY_FOR_READ");
		int minMapQuality = Integer.parseInt(strMapQuality);

		String strVarianceInIndelSize = (String) paramHashMap.get("VARIANCE_IN_INDEL_SIZE");
		float[] varianceIndelSize = ConvertStringToFloatArray(strVarianceInIndelSize, 0.2f);

		// Only the first homopolymer value is used; a missing setting gives 2.
		int homopolymerBases = homopolymerThreshold[0];

		// Stays 10 unless the SureSelect or HALO design branch reads a count.
		int minReadSupportingSnp = 10;

		float readQuality = Float.parseFloat((String) paramHashMap.get("QUALITY_VALUE_THRESHOLD"));

		String strPercentReadSupportingIndel = (String) paramHashMap.get("PERCENT_READS_SUPPORTING_INDEL");
		float[] percentReadSupportingIndel = ConvertStringToFloatArray(strPercentReadSupportingIndel, 0.75f);

		boolean reportMultipleAlleles = true;

		// the design defaults disable these checks with -1, the mapping quality difference defaults to 30
		String strVariantPos = (String) paramHashMap.get("AVERAGE_VARIANT_POSITION");
		int[] variantPositionThreshold = ConvertStringToIntArray(strVariantPos, 0);
		// setAll discards the parsed values, so for example "12,15" becomes [-1, -1].
		Arrays.setAll(variantPositionThreshold, i -> -1);

		String distanceEnd = (String) paramHashMap.get("DISTANCE_TO_3_INCHES");
		int[] distanceFromEnd = ConvertStringToIntArray(distanceEnd, 5);
		Arrays.setAll(distanceFromEnd, i -> -1); // allows unlimited distance from end

		String mapQualityDifference = (String) paramHashMap.get("MAPPING_QUALITY_DIFFERENCE");
		int[] mapQualityDiff = ConvertStringToIntArray(mapQualityDifference, 20);
		// A missing setting gives [20, 20, 20], which then becomes [30, 30, 30].
		Arrays.setAll(mapQualityDiff, i -> 30);

		boolean indelRealignment;

		// Design-based thresholds apply only to single-style jobs; PAIR and FAMILY, or
		// useDesignFilters false, take the parameter-map branch instead.
		if ((useDesignFilters == true) && (!analysisTypeName.equalsIgnoreCase("PAIR"))
				&& (!analysisTypeName.equalsIgnoreCase("FAMILY"))) {


			indelRealignment = Boolean.parseBoolean((String) paramHashMap.get("INDEL_CALLING_REALIGNMENT_FLAG"));

			boolean skipIndelRecalibration = false;
			if (indelRealignment) {
				skipIndelRecalibration = Boolean.parseBoolean((String) paramHashMap.get("FILTER_INDELS_FLAG"));
			}

			AbstractSureCallDataFile dataFile = (AbstractSureCallDataFile) snppetParameters.getJobArguements()
					.getSureCallDataFile().getDataList().get(0);
			ExtendedHashMap designInfo = dataFile.getDesignInfo();
			// A switch on a null String throws NullPointerException, so the design info must carry
			// ASSAY.
			String assay = (String) designInfo.get("ASSAY");
			designInfo.setChangeNeeded(false);

			int amplificationLevel = 0;
			boolean hotspotData = false;

			if (designInfo.containsKey("IS_MOLECULARBARCODE_DESIGN")) {

				// Concatenating with "" lets any value type be read; only a text of "true", in any
				// case, gives true.
				hotspotData = Boolean.valueOf("" + designInfo.get("IS_MOLECULARBARCODE_DESIGN")).booleanValue();
			}

			switch (assay) {

			// SureSelect keeps the disabled defaults above; of the values read here, only the
			// minimum supporting-read count reaches the predicates.
			case "ASSAY_SURESELECT": {

				float[] strandBias = ConvertStringToFloatArray((String) paramHashMap.get("STRANDEDNESS"), 0F);

				Arrays.fill(strandBias, -1);

				String mismatchQuality = (String) paramHashMap.get("DIFFERENCE_IN_AVERAGE_MISMATCH_QUALITY_SUM");
				int[] mismatchQualityThreshold = ConvertStringToIntArray(mismatchQuality, 0);


				Arrays.setAll(mismatchQualityThreshold, i -> -1);

				String strReadDepthSnp = (String) paramHashMap.get("READ_DEPTH_FOR_POINT_MUTATION");
				int[] readDepthThreshold = ConvertStringToIntArray(strReadDepthSnp, 40);

				Arrays.setAll(readDepthThreshold, i -> -1);

				String strReadDepthIndel = (String) paramHashMap.get("READ_DEPTH_FOR_INDEL");
				int[] indelReadDepthThreshold = ConvertStringToIntArray(strReadDepthIndel, 0);


				String strMinSnpVariantAllele = (String) paramHashMap.get("MIN_READ_SUPPORTING_VA");

				int[] minSnpReadCount = ConvertStringToIntArray(strMinSnpVariantAllele, 1);
				// Only the first value counts, for example "3,5" gives 3, and a missing setting
				// gives 1.
				minReadSupportingSnp = minSnpReadCount[0];

				break;
			}
			// HALO re-reads variant position, distance from end and mapping quality difference,
			// replacing the disabled defaults; a missing mapping quality difference now gives 20.
			case "ASSAY_HALO": {


				float[] strand = ConvertStringToFloatArray((String) paramHashMap.get("STRANDEDNESS"), 0f);

				strVariantPos = (String) paramHashMap.get("AVERAGE_VARIANT_POSITION");
				variantPositionThreshold = ConvertStringToIntArray(strVariantPos, 0);

				String mismatchQuality = (String) paramHashMap.get("DIFFERENCE_IN_AVERAGE_MISMATCH_QUALITY_SUM");
				int[] mismatchQualityThreshold = ConvertStringToIntArray(mismatchQuality, 0);
				
				distanceEnd = (String) paramHashMap.get("DISTANCE_TO_3_INCHES");
				distanceFromEnd = ConvertStringToIntArray(distanceEnd, 5);

				mapQualityDifference = (String) paramHashMap.get("MAPPING_QUALITY_DIFFERENCE");
				mapQualityDiff = ConvertStringToIntArray(mapQualityDifference, 20);

				String strReadDepthSnp = (String) paramHashMap.get("READ_DEPTH_FOR_POINT_MUTATION");
				int[] readDepthThreshold = ConvertStringToIntArray(strReadDepthSnp, 40);

				// The lambda assigns to its index parameter and yields -1, so every element
				// becomes -1.
				Arrays.setAll(readDepthThreshold, i -> (i= -1));

				String strReadDepthIndel = (String) paramHashMap.get("READ_DEPTH_FOR_INDEL");
				int[] indelReadDepthThreshold = ConvertStringToIntArray(strReadDepthIndel, 0);

				// The design flag read earlier is replaced by the molecular-barcode check on data
				// entry 0.
				hotspotData = MutationPipelineUtil.useMolecularBarcodes(snppetParameters.getJobArguements().getSureCallDataFile(), 0);

				String strMinSnpVariantAllele = (String) paramHashMap.get("MIN_READ_SUPPORTING_VA_HALO");
				int[] minSnpReadCount = ConvertStringToIntArray(strMinSnpVariantAllele, 1);
				minReadSupportingSnp = minSnpReadCount[0];

				// Hotspot data takes its read count from the _HS key, then stays enabled only if a
				// readable properties file sits beside an unaligned input.
				if (hotspotData) {

					strMinSnpVariantAllele = (String) paramHashMap.get("MIN_READ_SUPPORTING_VA_HALO_HS");
					minSnpReadCount = ConvertStringToIntArray(strMinSnpVariantAllele, 1);
					minReadSupportingSnp = minSnpReadCount[0];

					if (dataFile instanceof AlignedSingleSureCallDataFile) {
						hotspotData = false;
					} else {

						// Reads inputFiles, so PreProcess must have filled it before this call.
						String inputFile = inputFiles[0];

						// look for a .properties file next to the input file
						Path dir = new File(inputFile).toPath().getParent();
						// For example "/runs/s1.bam" gives "/runs/s1.properties"; an input path
						// with no dot makes substring throw.
						String cannonical_file = inputFile.substring(0, inputFile.lastIndexOf(".")) + ".properties";
						boolean isMatch = false;

						// Files.list yields paths resolved against dir, so this matches a sibling
						// whose full path equals the expected name, ignoring case.
						Predicate<Path> isCanonicalFile = path -> path.toString().equalsIgnoreCase(cannonical_file);

						try {
							// A directory that cannot be listed counts as no match.
							isMatch = Files.list(dir).anyMatch(isCanonicalFile);
						} catch (IOException io) {
							isMatch = false;
						}

						if (!isMatch) {
							hotspotData = false;
						} else {
							Properties props = new Properties();
							try {
								props.load(Files.newBufferedReader(new File(cannonical_file).toPath()));

								// The amplification level is the first value of its setting,
								// defaulting to 1; a failed read disables hotspot handling.
								amplificationLevel = ConvertStringToIntArray(
										(String) paramHashMap.get("AMPLIFICATION_LEVEL_BARCODE"), 1)[0];

							} catch (IOException io) {
								hotspotData = false;
							}
						}

					}

				}


				break;
			}
			// Other assays keep the general values and disabled defaults read before the switch.
			default:

				break;
			}

		} else {

			// For PAIR and FAMILY these somatic keys must hold integers, or parseInt throws.
			if ((analysisTypeName.equalsIgnoreCase("PAIR")) || (analysisTypeName.equalsIgnoreCase("FAMILY")) ) {


				int readDepthSnpSomatic = Integer.parseInt((String) paramHashMap.get("READ_DEPTH_FOR_SOMATIC_MUTATION_SNP"));

				int variantQualitySnpSomatic = Integer
						.parseInt((String) paramHashMap.get("VARIANT_QUALITY_FOR_SOMATIC_MUTATION_SNP"));

				int qualityValueThrSnpS = Integer
						.parseInt((String) paramHashMap.get("GENOTYE_QUALITY_SNP"));

			}

			// Indel filtering is read only when realignment is on; otherwise filterIndelState
			// stays false.
			indelRealignment = Boolean.parseBoolean((String) paramHashMap.get("INDEL_CALLING_REALIGNMENT_FLAG"));
			
			boolean filterIndelState = false;
			if (indelRealignment) {
				String recalibration = (String) paramHashMap.get("FILTER_INDELS_FLAG");
				filterIndelState = Boolean.parseBoolean(recalibration);

			}


			String strBedFileRegions = (String) paramHashMap.get("FILTER_VARIANTS_IN_REGIONS");
			int[] bedFileRegions = ConvertStringToIntArray(strBedFileRegions, 0);

			String strStrandBias = (String) paramHashMap.get("STRANDEDNESS");
			float[] strandBias = ConvertStringToFloatArray(strStrandBias, 0F);

			strVariantPos = (String) paramHashMap.get("AVERAGE_VARIANT_POSITION"); 
			// Unlike the design branch, parsed values are kept here, with no -1 override.
			variantPositionThreshold = ConvertStringToIntArray(strVariantPos, 0);

			try {
				// A missing key parses as false; the catch's true applies only when the value is
				// not a String and the cast fails.
				reportMultipleAlleles = Boolean.parseBoolean((String) paramHashMap.get("REPORT_MULTIPLE_ALLELES"));

			} catch (Exception e) {
				reportMultipleAlleles = true;
			}

			String strThrsHomopolymer = (String) paramHashMap.get("HOMOPOLYMER_BASES");
			int[] thrsHomopolymer = ConvertStringToIntArray(strThrsHomopolymer, 2);


			String mismatchQuality = (String) paramHashMap.get("DIFFERENCE_IN_AVERAGE_MISMATCH_QUALITY_SUM"); 
			int[] mismatchQualityThreshold = ConvertStringToIntArray(mismatchQuality, 0);

			distanceEnd = (String) paramHashMap.get("DISTANCE_TO_3_INCHES");
			// Re-reading these restores the configured values in place of the -1 and 30 defaults,
			// for example a missing distance gives 5.
			distanceFromEnd = ConvertStringToIntArray(distanceEnd, 5);

			mapQualityDifference = (String) paramHashMap.get("MAPPING_QUALITY_DIFFERENCE");
			mapQualityDiff = ConvertStringToIntArray(mapQualityDifference, 20);


			strQualityPoint = (String) paramHashMap.get("VARIANT_QUALITY_FOR_POINT_MUTATION"); 
			integerQualtyPoint = ConvertStringToIntArray(strQualityPoint, 0);

			String strQualityIndelFinal = (String) paramHashMap.get("VARIANT_QUALITY_FOR_INDEL");
			int[] varianQualityIndelFinal = ConvertStringToIntArray(strQualityIndelFinal, 0);


			String strQualtyThrsStrand = (String) paramHashMap.get("QUALITY_VALUE_THRESHOLD_LOW_FREQ");
			float[] qualityValueThresholdStrand = ConvertStringToFloatArray(strQualtyThrsStrand, 5f);


			String strReadDepthSnp = (String) paramHashMap.get("READ_DEPTH_FOR_POINT_MUTATION");
			int[] readDepthThreshold = ConvertStringToIntArray(strReadDepthSnp, 40);


			String strReadDepthIndel = (String) paramHashMap.get("READ_DEPTH_FOR_INDEL");
			int[] indelReadDepthThreshold = ConvertStringToIntArray(strReadDepthIndel, 0);

			strMinQualitySnppetBase = (String) paramHashMap.get("MIN_QUALITY_FOR_SNPPET_BASE");
			minQualitySnppetBase = ConvertStringToIntArray(strMinQualitySnppetBase, 0);

			String strMinAlleleFraction = (String) paramHashMap.get("MIN_AF_LOW_FREQ");
			alleleFraction = Float.parseFloat(strMinAlleleFraction);

			strMutationRate = (String) paramHashMap.get("MUTATION_RATE");
			mutationRate = Float.parseFloat(strMutationRate);

			strMapQuality = (String) paramHashMap.get("MIN_MAPPING_QUALITY_FOR_READ");
			minMapQuality = Integer.parseInt(strMapQuality);

			strVarianceInIndelSize = (String) paramHashMap.get("VARIANCE_IN_INDEL_SIZE");
			varianceIndelSize = ConvertStringToFloatArray(strVarianceInIndelSize, 0.2f);

			strPercentReadSupportingIndel = (String) paramHashMap.get("PERCENT_READS_SUPPORTING_INDEL");
			percentReadSupportingIndel = ConvertStringToFloatArray(strPercentReadSupportingIndel, 0.75f);

			// Only the first homopolymer value is passed on.
			homopolymerBases = thrsHomopolymer[0];

			readQuality = Float.parseFloat((String) paramHashMap.get("QUALITY_VALUE_THRESHOLD"));
		}
		
		
		// Each array contributes only its first element; on the SureSelect path variant position
		// and distance pass -1 and mapping quality difference passes 30.
		vc.MakeVariantFilters(readQuality, minReadSupportingSnp,
			    alleleFraction,
			    qualityValueThreshLowFreq,
			    variantPositionThreshold[0],
			    distanceFromEnd[0],
			    mapQualityDiff[0],
			    homopolymerBases,
			    reportMultipleAlleles, indelRealignment);
		
		// Indel filters reuse the SNP read count, and a missing percent setting gives 0.75.
		vc.makeIndelFilters(minReadSupportingSnp, percentReadSupportingIndel[0],
			    alleleFraction);
			

			// Only the first base-quality value is used; a missing setting gives 0.
			vc.setBaseThreshold(minQualitySnppetBase[0]);

			vc.setSampleName(sampleName);


		
		return vc;
	}

	@Override
	public String getAlgoName() {
		return "Snppets";
	}

	@Override
	public HashMap getOutputInfo() {
		return null;
	}

	@Override
	public Object GetOutPut() {
		return null;
	}



	/**
	 * Fixed at 500 whatever the input size.
	 */
	private int decideChunk() {

		return 500;
	}

	public int getChunkProcess() {
		return chunkProcess;
	}

	public void setChunkProcess(int chunkProcess) {
		this.chunkProcess = chunkProcess;
	}

	public SnppetsFilter getSnppetFilters() {
		return SnppetFilters;
	}

	public Locus[] getAnnotatedCoords(String targetPath) throws IOException {
		return null;
	}

	/**
	 * Returns null here, which makes PreProcess reject single jobs with knowns unless a subclass
	 * overrides it.
	 */
	public Locus[] getAssignedCoords(String targetPath) throws IOException {
		return null;
	}


	public void applyKnowVariant(Locus [] loci) {

		// no-op in the base class
	}


	// Missing or empty input yields three copies of the default value.
	public static boolean[] ConvertStringToBoolArray(String para, boolean defaultValue) {

		boolean[] tempArray;
		if (para == null || para.isEmpty()) {
			tempArray = new boolean[3];
			tempArray[0]= defaultValue;
			tempArray[1]= defaultValue;
			tempArray[2]= defaultValue;
			return tempArray;
		}
		String[] values = para.split(",");

		tempArray = new boolean[values.length];

		for (int i = 0; i < tempArray.length; i++) {
			// Any text other than "true", in any case, becomes false.
			tempArray[i] = Boolean.parseBoolean(values[i]);
		}

		return tempArray;

	}


	/**
	 * Missing or empty input gives three copies of the default; otherwise one float per
	 * comma-separated piece, for example "1.5,2" gives [1.5, 2.0], and an empty middle piece
	 * throws NumberFormatException.
	 */
	public static float[] ConvertStringToFloatArray(String para, float defaultValue) {

		float[] tempArray;
		if (para == null || para.isEmpty()) {
			tempArray = new float[3];
			tempArray[0]= defaultValue;
			tempArray[1]= defaultValue;
			tempArray[2]= defaultValue;
			return tempArray;
		}
		// split drops trailing empty pieces, so "1,2," gives two values.
		String[] values = para.split(",");

		tempArray = new float[values.length];

		for (int i = 0; i < tempArray.length; i++) {
			tempArray[i] = Float.parseFloat(values[i]);
		}

		return tempArray;

	}

	/**
	 * Missing or empty input gives three copies of the default; otherwise one int per piece, for
	 * example "5,6" gives [5, 6]. parseInt does not trim, so "5, 6" throws NumberFormatException.
	 */
	public static int[] ConvertStringToIntArray(String para, int defaultValue) {

		int[] tempArray;
		if (para == null || para.isEmpty()) {
			tempArray = new int[3];
			tempArray[0]= defaultValue;
			tempArray[1]= defaultValue;
			tempArray[2]= defaultValue;
			return tempArray;
		}
		String[] values = para.split(",");

		tempArray = new int[values.length];

		for (int i = 0; i < tempArray.length; i++) {
			tempArray[i] = Integer.parseInt(values[i]);
		}

		return tempArray;

	}

	public SureCallJobArguements getSnppetParameters() {
		return snppetParameters;
	}

	public void setSureCallJobArguements(SureCallJobArguements snppetParameters) {
		this.snppetParameters = snppetParameters;
	}

	/**
	 * Returns the field itself, so changes made by callers show up in this instance.
	 */
	public List<RecursiveTask> getSnppetTasks() {
		return snppetTasks;
	}

	public void setSnppetTasks(List<RecursiveTask> snppetTasks) {
		this.snppetTasks = snppetTasks;
	}

}
