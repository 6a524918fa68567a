/*
 * Holds the thresholds and switches for a variant-calling filter and fills them from an analysis
 * method's parameter map. Each of the two parameterized constructors reads string values by key
 * and turns comma-separated lists into int or float arrays through the ConvertStringTo...Array
 * helpers. Each then picks a branch from the run type, whether a design list is present, and the
 * assay of the first data file. For molecular-barcode HALO designs the constructors also set
 * barcodeReadsThresh and removeBarcodesWithOneRead; the five-argument one does this through
 * getHSPredicate, which reads a histogram from the BAM header. Callers read the public fields
 * after construction, and turnOffFilters disables the positional, mapping-quality and homopolymer
 * filters in place.
 */
package com.telvizo.variants.Algorithms.snppets;

import com.telvizo.genepanel.entities.AnalysisMethod;
import com.telvizo.genepanel.job.util.MutationPipelineUtil;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.AbstractSingleSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.AlignedSingleSureCallDataFile;
import com.telvizo.genepanel.utility.GenePanelUtility;
import com.telvizo.genepanel.utility.GenomeBuildUtil;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.utils.ExtendedHashMap;

import htsjdk.samtools.SAMProgramRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.IntStream;

public class SnppetsFilter {

	public boolean isBaq = false;
	public float varThresh = 0.1F;

	public String trackFileName[];
	public String knownFileName;
	//Phred scaling of error: 0 = 1.0f, 3 = 0.5f, 6 = 0.25f, 9 = 0.125f, 12 = 0.06f
	//15 = 0.03f, 20 = 0.01

	public boolean isAnyFilter, isFilterIndel;
	/**
	 * The array thresholds here come from comma-separated parameter strings, one entry per listed
	 * value. A null or empty string gives three copies of a per-key default instead.
	 */
	public int regionFilterAvgReadDepth[];
	public float strandedness[];
	public int fiveprimeVarPosition[];
	public boolean reportMultiallelic;
	public int homopolymerBases[];
	public int diffAvgQualSum[];
	public int threeprimeVarPosition[];
	public int mappingQualityDifference[];
	public int mutationQualityTheshold[], mutationReadDepthTheshold[],
				 indelReadDepthTheshold[];
	public float percentReadsForIndel[];
	public int baseQualityThreshold[];
	public float mutationLowFreqQualityTheshold[], minAlleleFreq;
	public int indelQualityTheshold[];
	public float mutationRate;
	public int minReadQuality;
	public float varIndelSize[];
	public int reportKnownOnlyAndAll = 0;
	
	
	public int somaticReadDepth = 0, somaticVarQuality = 0,
			somaticGenotypeQuality = 0;
	
	/**
	 * Both parameterized constructors overwrite this with the first homopolymerBases entry, which
	 * is 2 when HOMOPOLYMER_BASES is absent; turnOffFilters sets it to -1.
	 */
	public int stretch = 1000;
	
	/**
	 * Each parameterized constructor sets this from the first entry of a MIN_READ_SUPPORTING_VA*
	 * list, with a default of 1 when the string is empty. The no-argument constructor leaves it at
	 * 0.
	 */
	public int altReadsThresh = 0;
	
	//Trio params
	public int trioReadDepth = 20;

	/**
	 * Starts true and changes only in the parameterized constructors, so an instance from the
	 * no-argument constructor reports true.
	 */
	private boolean reportConsensusStatsInVCF = true;

	public boolean reportConsensusStatsInVCF() {
		return reportConsensusStatsInVCF;
	}

	
	
	public int getAltReadsThresh() {
		return altReadsThresh;
	}

	public void setAltReadsThresh(int altReadsThresh) {
		this.altReadsThresh = altReadsThresh;
	}
	
	private float contaminationThreshold;

	public float getContaminationThreshold() {
		return contaminationThreshold;
	}

	public void setContaminationThreshold(float contaminationThreshold) {
		this.contaminationThreshold = contaminationThreshold;
	}

	/**
	 * Stays false unless setAIO is called; no constructor assigns it.
	 */
	public boolean isAIO() {
		return isAIO;
	}

	public boolean isNewSnppet() {
		return isNew;
	}
	
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * Accepts every record; it can be passed wherever the filter predicate below is expected.
	 */
	public static Predicate<SAMRecord> dummy = record->{return true;};
	
	// true when the record's "rd" attribute lists more than one value, or cannot be read
	public static Predicate<SAMRecord> filter = record-> {
		try {
			// A missing "rd" attribute gives null, so split throws and the catch returns true; a
			// non-String value fails the cast and also returns true. For example, "3,5" splits
			// into two values and returns true, while "7" returns false.
			String readDepth = (String)record.getAttribute("rd");
			String[] rdPerBarcode = readDepth.split(",");
			if(rdPerBarcode.length != 1) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return true;
		}
	};

	
	public boolean removeBarcodesWithOneRead = false;
	/**
	 * Remains -1 unless a molecular-barcode HALO branch reads AMPLIFICATION_LEVEL_BARCODE.
	 * getHSPredicate compares the weighted amplification level against this value, so it has to be
	 * set before that call.
	 */
	public int barcodeReadsThresh = -1;
	
	/**
	 * Only the five-argument constructor assigns this, parsing QUALITY_VALUE_THRESHOLD_LOW_FREQ as
	 * a single integer.
	 */
	private int calQThresh = 0;

	public int getCalQThresh() {
		return calQThresh;
	}

	public void setCalQThresh(int calQThresh) {
		this.calQThresh = calQThresh;
	}

	/**
	 * Set only by the five-argument constructor or setNew; otherwise it stays false.
	 */
	private boolean isNew;
	private boolean isAIO = false;
	
	/**
	 * Arrays other than baseQualityThreshold stay null here. turnOffFilters tolerates that through
	 * its null checks.
	 */
	public SnppetsFilter() {
		isAnyFilter = false;
		isFilterIndel = false;
		baseQualityThreshold = new int[] {0};
		minReadQuality = 0;
		mutationRate = 0.001F;
	}

	public SnppetsFilter(AnalysisMethod am, SureCallJobArguements arguements, String runtype, boolean isDesignList) {

		reportConsensusStatsInVCF = PipelineUtil.reportConsensusStatsInVCF(arguements.getJobArguements());

		HashMap paramMap = am.getParamHashMap();

		// Boolean.parseBoolean returns false for null, so a missing key turns the BAQ model off
		// rather than failing.
		isBaq = Boolean.parseBoolean((String)paramMap.get("USE_BAQ_MODEL"));
		
		if (Boolean.parseBoolean((String)paramMap.get("FILTER_TRACK_FLAG"))
				&& !GenomeBuildUtil.getValueForGenomeBuild((String)paramMap.get(IParameters.SELECTED_TRACK_TO_FILTER), arguements.getJobArguements().getGenomeBuild()).equalsIgnoreCase(""))
		{
			trackFileName = GenomeBuildUtil.getValueForGenomeBuild((String)paramMap.get("SELECTED_TRACK_FOLDER_PATH_TO_FILTER"), arguements.getJobArguements().getGenomeBuild()).split(",");
		}

		knownFileName = (String)paramMap.get("KNOWN_ONLY_VCF_FILE");

		isFilterIndel = false;
		
		
		regionFilterAvgReadDepth = ConvertStringToIntArray((String)paramMap.get("FILTER_VARIANTS_IN_REGIONS"), 0);

		homopolymerBases = ConvertStringToIntArray((String)paramMap.get("HOMOPOLYMER_BASES"), 2);

		mutationQualityTheshold = ConvertStringToIntArray((String)paramMap.get("VARIANT_QUALITY_FOR_POINT_MUTATION"), 0);
		indelQualityTheshold = ConvertStringToIntArray((String)paramMap.get("VARIANT_QUALITY_FOR_INDEL"), 0);

		baseQualityThreshold = ConvertStringToIntArray((String)paramMap.get("MIN_QUALITY_FOR_SNPPET_BASE"), 0);

		// Float.parseFloat throws NullPointerException on a missing key, so MIN_AF_LOW_FREQ,
		// MUTATION_RATE and QUALITY_VALUE_THRESHOLD must be present. MIN_MAPPING_QUALITY_FOR_READ
		// must be present too, since Integer.parseInt(null) throws NumberFormatException.
		minAlleleFreq = Float.parseFloat((String)paramMap.get("MIN_AF_LOW_FREQ"));
		// INDEX_HOPPING_FREQUENCY is optional and falls back to 0.
		if(paramMap.containsKey("INDEX_HOPPING_FREQUENCY")) {
			contaminationThreshold = Float.parseFloat((String) paramMap.get("INDEX_HOPPING_FREQUENCY"));
		}else {
			contaminationThreshold = 0;
		}
		
		mutationRate = Float.parseFloat((String)paramMap.get("MUTATION_RATE"));

		minReadQuality = Integer.parseInt((String)paramMap.get("MIN_MAPPING_QUALITY_FOR_READ"));

		varIndelSize = ConvertStringToFloatArray((String)paramMap.get("VARIANCE_IN_INDEL_SIZE"), 0.2F);

		// homopolymerBases needs at least one entry here. An input such as "," splits to an empty
		// array, and indexing it throws ArrayIndexOutOfBoundsException.
		stretch = homopolymerBases[0];

		varThresh = Float.parseFloat((String)paramMap.get("QUALITY_VALUE_THRESHOLD"));
		percentReadsForIndel = ConvertStringToFloatArray((String)paramMap.get("PERCENT_READS_SUPPORTING_INDEL"), 0.75F);

		// The design-list branch runs only for run types other than PAIR and FAMILY, compared
		// ignoring case. Every other combination, including no design list, takes the else branch.
		if(isDesignList && !runtype.equalsIgnoreCase("PAIR") && !runtype.equalsIgnoreCase("FAMILY")) {
			isAnyFilter = Boolean.parseBoolean((String)paramMap.get("INDEL_CALLING_REALIGNMENT_FLAG"));
			
			if(isAnyFilter) {
				isFilterIndel = Boolean.parseBoolean((String)paramMap.get("FILTER_INDELS_FLAG"));
			}

			// Only the first entry of the job's data list decides the assay and barcode handling.
			AbstractSureCallDataFile scd = (AbstractSureCallDataFile) arguements.getJobArguements().getSureCallDataFile().getDataList().get(0);
			ExtendedHashMap designInfo = scd.getDesignInfo();
			String ASSAY = (String)designInfo.get("ASSAY");
			designInfo.setChangeNeeded(false);
			boolean isBarcodeDesign = false;
			if(designInfo.containsKey("IS_MOLECULARBARCODE_DESIGN")){
				isBarcodeDesign = Boolean.valueOf(""+designInfo.get("IS_MOLECULARBARCODE_DESIGN"));;
			}
			// A switch on a null String throws NullPointerException, so a missing ASSAY fails
			// here. Any other assay name matches no case and leaves strandedness and the other
			// assay-specific arrays null.
			switch(ASSAY){
			case "ASSAY_HALO":
				strandedness = ConvertStringToFloatArray((String)paramMap.get("STRANDEDNESS"), 0F);

				fiveprimeVarPosition = ConvertStringToIntArray((String)paramMap.get("AVERAGE_VARIANT_POSITION"), 0);

				diffAvgQualSum = ConvertStringToIntArray((String)paramMap.get("DIFFERENCE_IN_AVERAGE_MISMATCH_QUALITY_SUM"), 0);

				threeprimeVarPosition = ConvertStringToIntArray((String)paramMap.get("DISTANCE_TO_3_INCHES"), 5);

				mappingQualityDifference = ConvertStringToIntArray((String)paramMap.get("MAPPING_QUALITY_DIFFERENCE"), 20);
				mutationReadDepthTheshold = ConvertStringToIntArray((String)paramMap.get("READ_DEPTH_FOR_POINT_MUTATION"), 5);
				// The parsed values only fix the array length; every entry is then overwritten
				// with -1. For example, "5,10" becomes [-1,-1], and an empty string becomes
				// [-1,-1,-1].
				IntStream.range(0, mutationReadDepthTheshold.length).forEach(i->mutationReadDepthTheshold[i]=-1);

				indelReadDepthTheshold = ConvertStringToIntArray((String)paramMap.get("READ_DEPTH_FOR_INDEL"), 0);
				IntStream.range(0, indelReadDepthTheshold.length).forEach(i->indelReadDepthTheshold[i]=-1);
				boolean molecularBarcodeDesign = MutationPipelineUtil.useMolecularBarcodes(arguements.getJobArguements().getSureCallDataFile(), 0);
				// Only the first list entry is used, defaulting to 1 when the parameter is empty.
				altReadsThresh = ConvertStringToIntArray((String)paramMap.get("MIN_READ_SUPPORTING_VA_HALO"), 1)[0];
				if(molecularBarcodeDesign) {
					// Aligned single-file input never removes single-read barcodes.
					if((Object) scd instanceof AlignedSingleSureCallDataFile) {
						removeBarcodesWithOneRead = false;
					} else {
						// Drops everything from the first '?' and swaps the extension for
						// ".properties", so "/data/s1.bam?x" becomes "/data/s1.bam" and then
						// "/data/s1.properties". A name without a dot makes substring throw
						// StringIndexOutOfBoundsException.
						String fileName = ((String)scd.getSampleProperties().get("SAMPLE_FILE")).split("\\?")[0];
						Path basePath = (new File(fileName)).toPath().getParent();
						String propertiesFileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".properties";
						// Files.list yields entries resolved against basePath, so the match
						// compares the full path text against the derived name, ignoring case.
						Predicate<Path> fileFilter = f->f.toString().equalsIgnoreCase(propertiesFileName);
						boolean propertiesExists = false;
						try {
							propertiesExists = Files.list(basePath).anyMatch(fileFilter);
						} catch (IOException e) {
							propertiesExists=false;
						}
						if(!propertiesExists)
							removeBarcodesWithOneRead = false;
						else {
							Properties properties = new Properties();
							try {
								properties.load(Files.newBufferedReader((new File(propertiesFileName)).toPath()));
							} catch (IOException e) {
								removeBarcodesWithOneRead = false;
							}
						}
					}
					// The HS alt-read threshold and the barcode amplification threshold replace
					// the earlier values only when removeBarcodesWithOneRead is true at this
					// point.
					if(removeBarcodesWithOneRead) {
						altReadsThresh = ConvertStringToIntArray((String)paramMap.get("MIN_READ_SUPPORTING_VA_HALO_HS"), 1)[0];		
						barcodeReadsThresh = ConvertStringToIntArray((String)paramMap.get("AMPLIFICATION_LEVEL_BARCODE"), 1)[0];
					}
				}
				break;
			case "ASSAY_SURESELECT":
				strandedness = ConvertStringToFloatArray((String)paramMap.get("STRANDEDNESS"), 0F);
				// SureSelect keeps only the lengths of these lists and writes -1 into each entry,
				// the same value turnOffFilters writes for the positional filters.
				IntStream.range(0, strandedness.length).forEach(i->strandedness[i]=-1);

				fiveprimeVarPosition = ConvertStringToIntArray((String)paramMap.get("AVERAGE_VARIANT_POSITION"), 0);
				IntStream.range(0, fiveprimeVarPosition.length).forEach(i->fiveprimeVarPosition[i]=-1);

				diffAvgQualSum = ConvertStringToIntArray((String)paramMap.get("DIFFERENCE_IN_AVERAGE_MISMATCH_QUALITY_SUM"), 0);
				IntStream.range(0, diffAvgQualSum.length).forEach(i->diffAvgQualSum[i]=-1);

				threeprimeVarPosition = ConvertStringToIntArray((String)paramMap.get("DISTANCE_TO_3_INCHES"), 5);
				IntStream.range(0, threeprimeVarPosition.length).forEach(i->threeprimeVarPosition[i]=-1);

				mappingQualityDifference = ConvertStringToIntArray((String)paramMap.get("MAPPING_QUALITY_DIFFERENCE"), 20);
				// Whatever the parameter says, each mapping-quality-difference entry becomes 30,
				// whereas turnOffFilters writes 0.
				IntStream.range(0, mappingQualityDifference.length).forEach(i->mappingQualityDifference[i]=30);

				// The default of 40 only matters for the length of the array, because every entry
				// is then set to -1.
				mutationReadDepthTheshold = ConvertStringToIntArray((String)paramMap.get("READ_DEPTH_FOR_POINT_MUTATION"), 40);
				IntStream.range(0, mutationReadDepthTheshold.length).forEach(i->mutationReadDepthTheshold[i]=-1);

				indelReadDepthTheshold = ConvertStringToIntArray((String)paramMap.get("READ_DEPTH_FOR_INDEL"), 0);
				IntStream.range(0, indelReadDepthTheshold.length).forEach(i->indelReadDepthTheshold[i]=-1);
				altReadsThresh = ConvertStringToIntArray((String)paramMap.get("MIN_READ_SUPPORTING_VA"), 1)[0];
			}

		} else {
			// The somatic values are parsed with Integer.parseInt, so these three keys are
			// required for PAIR and FAMILY runs.
			if(runtype.equalsIgnoreCase("PAIR") || runtype.equalsIgnoreCase("FAMILY")) {
				somaticReadDepth = Integer.parseInt((String)paramMap.get("READ_DEPTH_FOR_SOMATIC_MUTATION_SNP"));

				somaticVarQuality = Integer.parseInt((String)paramMap.get("VARIANT_QUALITY_FOR_SOMATIC_MUTATION_SNP"));

				somaticGenotypeQuality = Integer.parseInt((String)paramMap.get("GENOTYE_QUALITY_SNP"));
			}

			isAnyFilter = Boolean.parseBoolean((String)paramMap.get("INDEL_CALLING_REALIGNMENT_FLAG"));
			
			if(isAnyFilter) {
				isFilterIndel = Boolean.parseBoolean((String)paramMap.get("FILTER_INDELS_FLAG"));
			}

			regionFilterAvgReadDepth = ConvertStringToIntArray((String)paramMap.get("FILTER_VARIANTS_IN_REGIONS"), 0);

			strandedness = ConvertStringToFloatArray((String)paramMap.get("STRANDEDNESS"), 0F);

			fiveprimeVarPosition = ConvertStringToIntArray((String)paramMap.get("AVERAGE_VARIANT_POSITION"), 0);

			// parseBoolean itself does not throw on null, so this catch only fires when the stored
			// value is not a String (a ClassCastException), and then multiallelic reporting is
			// turned on.
			try {
				reportMultiallelic = Boolean.parseBoolean((String)paramMap.get("REPORT_MULTIPLE_ALLELES"));
			} catch (Exception e) {
				reportMultiallelic = true;
			}
			homopolymerBases = ConvertStringToIntArray((String)paramMap.get("HOMOPOLYMER_BASES"), 2);
			diffAvgQualSum = ConvertStringToIntArray((String)paramMap.get("DIFFERENCE_IN_AVERAGE_MISMATCH_QUALITY_SUM"), 0);
			threeprimeVarPosition = ConvertStringToIntArray((String)paramMap.get("DISTANCE_TO_3_INCHES"), 5);
			mappingQualityDifference = ConvertStringToIntArray((String)paramMap.get("MAPPING_QUALITY_DIFFERENCE"), 20);
			mutationQualityTheshold = ConvertStringToIntArray((String)paramMap.get("VARIANT_QUALITY_FOR_POINT_MUTATION"), 0);
			indelQualityTheshold = ConvertStringToIntArray((String)paramMap.get("VARIANT_QUALITY_FOR_INDEL"), 0);
			// mutationLowFreqQualityTheshold is assigned only in the non-design-list branches. The
			// design-list path leaves it null.
			mutationLowFreqQualityTheshold = ConvertStringToFloatArray((String)paramMap.get("QUALITY_VALUE_THRESHOLD_LOW_FREQ"), 5F);
			mutationReadDepthTheshold = ConvertStringToIntArray((String)paramMap.get("READ_DEPTH_FOR_POINT_MUTATION"), 5);
			// Here indel read depth comes from MINIMUM_READS_SUPPORTING_INDEL, whereas the
			// design-list branch reads READ_DEPTH_FOR_INDEL.
			indelReadDepthTheshold = ConvertStringToIntArray((String)paramMap.get("MINIMUM_READS_SUPPORTING_INDEL"), 0);

			baseQualityThreshold = ConvertStringToIntArray((String)paramMap.get("MIN_QUALITY_FOR_SNPPET_BASE"), 0);

			minAlleleFreq = Float.parseFloat((String)paramMap.get("MIN_AF_LOW_FREQ"));
			mutationRate = Float.parseFloat((String)paramMap.get("MUTATION_RATE"));

			minReadQuality = Integer.parseInt((String)paramMap.get("MIN_MAPPING_QUALITY_FOR_READ"));

			varIndelSize = ConvertStringToFloatArray((String)paramMap.get("VARIANCE_IN_INDEL_SIZE"), 0.2F);
			percentReadsForIndel = ConvertStringToFloatArray((String)paramMap.get("PERCENT_READS_SUPPORTING_INDEL"), 0.75F);
			stretch = homopolymerBases[0];

			varThresh = Float.parseFloat((String)paramMap.get("QUALITY_VALUE_THRESHOLD"));
		}
	}
	

	public SnppetsFilter(AnalysisMethod am, SureCallJobArguements arguements, String runtype, boolean isDesignList, boolean isNew) {
		reportConsensusStatsInVCF = PipelineUtil.reportConsensusStatsInVCF(arguements.getJobArguements());

		HashMap paramMap = am.getParamHashMap();

		isBaq = Boolean.parseBoolean((String)paramMap.get("USE_BAQ_MODEL"));
		
		if (Boolean.parseBoolean((String)paramMap.get("FILTER_TRACK_FLAG"))
				&& !GenomeBuildUtil.getValueForGenomeBuild((String)paramMap.get(IParameters.SELECTED_TRACK_TO_FILTER), arguements.getJobArguements().getGenomeBuild()).equalsIgnoreCase(""))
		{
			trackFileName = GenomeBuildUtil.getValueForGenomeBuild((String)paramMap.get("SELECTED_TRACK_FOLDER_PATH_TO_FILTER"), arguements.getJobArguements().getGenomeBuild()).split(",");
		}

		knownFileName = (String)paramMap.get("KNOWN_ONLY_VCF_FILE");

		isFilterIndel = false;
		
		
		regionFilterAvgReadDepth = ConvertStringToIntArray((String)paramMap.get("FILTER_VARIANTS_IN_REGIONS"), 0);

		homopolymerBases = ConvertStringToIntArray((String)paramMap.get("HOMOPOLYMER_BASES"), 2);

		mutationQualityTheshold = ConvertStringToIntArray((String)paramMap.get("VARIANT_QUALITY_FOR_POINT_MUTATION"), 0);
		indelQualityTheshold = ConvertStringToIntArray((String)paramMap.get("VARIANT_QUALITY_FOR_INDEL"), 0);

		baseQualityThreshold = ConvertStringToIntArray((String)paramMap.get("MIN_QUALITY_FOR_SNPPET_BASE"), 0);

		// The same key is parsed as a comma-separated float list elsewhere, but here it must be a
		// single integer. For example, "5" works, while "5,6" or "5.0" throws
		// NumberFormatException.
		int snppetQualityThresholdLowFreq = Integer.parseInt((String)paramMap.get("QUALITY_VALUE_THRESHOLD_LOW_FREQ"));
		calQThresh = snppetQualityThresholdLowFreq;
		minAlleleFreq = Float.parseFloat((String)paramMap.get("MIN_AF_LOW_FREQ"));
		mutationRate = Float.parseFloat((String)paramMap.get("MUTATION_RATE"));

		minReadQuality = Integer.parseInt((String)paramMap.get("MIN_MAPPING_QUALITY_FOR_READ"));

		varIndelSize = ConvertStringToFloatArray((String)paramMap.get("VARIANCE_IN_INDEL_SIZE"), 0.2F);
		this.isNew = isNew;

		stretch = homopolymerBases[0];

		varThresh = Float.parseFloat((String)paramMap.get("QUALITY_VALUE_THRESHOLD"));
		percentReadsForIndel = ConvertStringToFloatArray((String)paramMap.get("PERCENT_READS_SUPPORTING_INDEL"), 0.75F);

		if(paramMap.containsKey("INDEX_HOPPING_FREQUENCY")) {
			contaminationThreshold = Float.parseFloat((String) paramMap.get("INDEX_HOPPING_FREQUENCY"));
		}else {
			contaminationThreshold = 0;
		}
		
		// This value survives only on the design-list path, because the else branch below
		// overwrites it with false.
		try {
			reportMultiallelic = Boolean.parseBoolean((String)paramMap.get("REPORT_MULTIPLE_ALLELES"));
		} catch (Exception e) {
			reportMultiallelic = true;
		}

		if(isDesignList 
				&& !runtype.equalsIgnoreCase("PAIR") && !runtype.equalsIgnoreCase("FAMILY")
			) {
			
			isAnyFilter = Boolean.parseBoolean((String)paramMap.get("INDEL_CALLING_REALIGNMENT_FLAG"));

			if(isAnyFilter) {
				isFilterIndel = Boolean.parseBoolean((String)paramMap.get("FILTER_INDELS_FLAG"));
			}
			
			if(paramMap.containsKey("INDEX_HOPPING_FREQUENCY")) {
				contaminationThreshold = Float.parseFloat((String) paramMap.get("INDEX_HOPPING_FREQUENCY"));
			}else {
				contaminationThreshold = 0;
			}
			
			AbstractSureCallDataFile scd = (AbstractSureCallDataFile) arguements.getJobArguements().getSureCallDataFile().getDataList().get(0);
			ExtendedHashMap designInfo = scd.getDesignInfo();
			boolean molecularBarcodeDesign = false;
			String ASSAY = (String)designInfo.get("ASSAY");
			designInfo.setChangeNeeded(false);			
			// The flag is reset before the assay switch, so any assay other than a barcode HALO
			// design leaves it false.
			removeBarcodesWithOneRead = false;
			if(designInfo.containsKey("IS_MOLECULARBARCODE_DESIGN")){
				molecularBarcodeDesign = Boolean.valueOf(""+designInfo.get("IS_MOLECULARBARCODE_DESIGN"));;
			}
			switch(ASSAY){
			case "ASSAY_HALO":
				strandedness = ConvertStringToFloatArray((String)paramMap.get("STRANDEDNESS"), 0F);
				
				fiveprimeVarPosition = ConvertStringToIntArray((String)paramMap.get("AVERAGE_VARIANT_POSITION"), 0);
	
				diffAvgQualSum = ConvertStringToIntArray((String)paramMap.get("DIFFERENCE_IN_AVERAGE_MISMATCH_QUALITY_SUM"), 0);
	
				threeprimeVarPosition = ConvertStringToIntArray((String)paramMap.get("DISTANCE_TO_3_INCHES"), 5);
	
				mappingQualityDifference = ConvertStringToIntArray((String)paramMap.get("MAPPING_QUALITY_DIFFERENCE"), 20);
				
				mutationReadDepthTheshold = ConvertStringToIntArray((String)paramMap.get("READ_DEPTH_FOR_POINT_MUTATION"), 5);
				IntStream.range(0, mutationReadDepthTheshold.length).forEach(i->mutationReadDepthTheshold[i]=-1);
				indelReadDepthTheshold = ConvertStringToIntArray((String)paramMap.get("READ_DEPTH_FOR_INDEL"), 0);
				IntStream.range(0, indelReadDepthTheshold.length).forEach(i->indelReadDepthTheshold[i]=-1);
				
				// The utility's answer replaces the value read from IS_MOLECULARBARCODE_DESIGN, so
				// only this result decides the barcode handling below.
				molecularBarcodeDesign = MutationPipelineUtil.useMolecularBarcodes(arguements.getJobArguements().getSureCallDataFile(), 0);
				altReadsThresh = ConvertStringToIntArray((String)paramMap.get("MIN_READ_SUPPORTING_VA_HALO"), 1)[0];
				// Falls back from the HALO count to the HS count and then to 3. For example, HALO
				// "0" with HS "0" gives 3, while HALO "0" with HS empty gives the default of 1,
				// not 3.
				if(altReadsThresh <= 0) {
					altReadsThresh = ConvertStringToIntArray((String)paramMap.get("MIN_READ_SUPPORTING_VA_HALO_HS"), 1)[0];
					if(altReadsThresh <= 0)
					 altReadsThresh = 3;
				}
				
				if(molecularBarcodeDesign) {
										
					// barcodeReadsThresh has to be assigned before getHSPredicate, because that
					// method compares the histogram's weighted level against it.
					barcodeReadsThresh = ConvertStringToIntArray((String)paramMap.get("AMPLIFICATION_LEVEL_BARCODE"), 1)[0];

					removeBarcodesWithOneRead = getHSPredicate(scd, arguements);

					// Inside a barcode design the HS count always replaces the HALO count.
					// barcodeReadsThresh is zeroed when getHSPredicate returned false.
					if(molecularBarcodeDesign) {
						altReadsThresh = ConvertStringToIntArray((String)paramMap.get("MIN_READ_SUPPORTING_VA_HALO_HS"), 1)[0];
						if(!removeBarcodesWithOneRead)
							barcodeReadsThresh = 0;
					}
					
					// Applies the same fallback as before, so a non-positive HS count ends up as
					// 3.
					if(altReadsThresh <= 0) {
						altReadsThresh = ConvertStringToIntArray((String)paramMap.get("MIN_READ_SUPPORTING_VA_HALO_HS"), 1)[0];
						if(altReadsThresh <= 0)
						 altReadsThresh = 3;
					}
				}
				break;
			case "ASSAY_SURESELECT":
				strandedness = ConvertStringToFloatArray((String)paramMap.get("STRANDEDNESS"), 0F);
				IntStream.range(0, strandedness.length).forEach(i->strandedness[i]=-1);

				fiveprimeVarPosition = ConvertStringToIntArray((String)paramMap.get("AVERAGE_VARIANT_POSITION"), 0);
				IntStream.range(0, fiveprimeVarPosition.length).forEach(i->fiveprimeVarPosition[i]=-1);

				diffAvgQualSum = ConvertStringToIntArray((String)paramMap.get("DIFFERENCE_IN_AVERAGE_MISMATCH_QUALITY_SUM"), 0);
				IntStream.range(0, diffAvgQualSum.length).forEach(i->diffAvgQualSum[i]=-1);

				threeprimeVarPosition = ConvertStringToIntArray((String)paramMap.get("DISTANCE_TO_3_INCHES"), 5);
				IntStream.range(0, threeprimeVarPosition.length).forEach(i->threeprimeVarPosition[i]=-1);

				mappingQualityDifference = ConvertStringToIntArray((String)paramMap.get("MAPPING_QUALITY_DIFFERENCE"), 20);
				IntStream.range(0, mappingQualityDifference.length).forEach(i->mappingQualityDifference[i]=30);

				mutationReadDepthTheshold = ConvertStringToIntArray((String)paramMap.get("READ_DEPTH_FOR_POINT_MUTATION"), 5);
				IntStream.range(0, mutationReadDepthTheshold.length).forEach(i->mutationReadDepthTheshold[i]=-1);

				indelReadDepthTheshold = ConvertStringToIntArray((String)paramMap.get("READ_DEPTH_FOR_INDEL"), 0);
				IntStream.range(0, indelReadDepthTheshold.length).forEach(i->indelReadDepthTheshold[i]=-1);

				altReadsThresh = ConvertStringToIntArray((String)paramMap.get("MIN_READ_SUPPORTING_VA"), 1)[0];
			}

		} else {
			if(runtype.equalsIgnoreCase("PAIR")) {
				somaticReadDepth = Integer.parseInt((String)paramMap.get("READ_DEPTH_FOR_SOMATIC_MUTATION_SNP"));

				somaticVarQuality = Integer.parseInt((String)paramMap.get("VARIANT_QUALITY_FOR_SOMATIC_MUTATION_SNP"));

				somaticGenotypeQuality = Integer.parseInt((String)paramMap.get("GENOTYE_QUALITY_SNP"));
			}
			if(runtype.equalsIgnoreCase("FAMILY")) {
				// If READ_DEPTH_FOR_TRIO_ANALYSIS is absent, the trio depth stays 20; if it is
				// present but not an integer, parseInt throws.
				if(paramMap.get("READ_DEPTH_FOR_TRIO_ANALYSIS")==null){
					trioReadDepth = 20;
				}else{
					trioReadDepth = Integer.parseInt((String)paramMap.get("READ_DEPTH_FOR_TRIO_ANALYSIS"));
				}


			}
			// In this constructor every non-design-list run, including PAIR and FAMILY, gets its
			// alt-read threshold from MIN_READ_SUPPORTING_VA.
			altReadsThresh = ConvertStringToIntArray((String)paramMap.get("MIN_READ_SUPPORTING_VA"), 1)[0];

			isAnyFilter = Boolean.parseBoolean((String)paramMap.get("INDEL_CALLING_REALIGNMENT_FLAG"));

			if(isAnyFilter) {
				isFilterIndel = Boolean.parseBoolean((String)paramMap.get("FILTER_INDELS_FLAG"));
			}

			regionFilterAvgReadDepth = ConvertStringToIntArray((String)paramMap.get("FILTER_VARIANTS_IN_REGIONS"), 0);

			strandedness = ConvertStringToFloatArray((String)paramMap.get("STRANDEDNESS"), 0F);

			fiveprimeVarPosition = ConvertStringToIntArray((String)paramMap.get("AVERAGE_VARIANT_POSITION"), 0);

			// Overrides the REPORT_MULTIPLE_ALLELES value read earlier, so multiallelic reporting
			// is always off on this path.
			reportMultiallelic = false;
			homopolymerBases = ConvertStringToIntArray((String)paramMap.get("HOMOPOLYMER_BASES"), 2);
			diffAvgQualSum = ConvertStringToIntArray((String)paramMap.get("DIFFERENCE_IN_AVERAGE_MISMATCH_QUALITY_SUM"), 0);
			threeprimeVarPosition = ConvertStringToIntArray((String)paramMap.get("DISTANCE_TO_3_INCHES"), 5);
			mappingQualityDifference = ConvertStringToIntArray((String)paramMap.get("MAPPING_QUALITY_DIFFERENCE"), 20);
			mutationQualityTheshold = ConvertStringToIntArray((String)paramMap.get("VARIANT_QUALITY_FOR_POINT_MUTATION"), 0);
			indelQualityTheshold = ConvertStringToIntArray((String)paramMap.get("VARIANT_QUALITY_FOR_INDEL"), 0);
			mutationLowFreqQualityTheshold = ConvertStringToFloatArray((String)paramMap.get("QUALITY_VALUE_THRESHOLD_LOW_FREQ"), 5F);
			mutationReadDepthTheshold = ConvertStringToIntArray((String)paramMap.get("READ_DEPTH_FOR_POINT_MUTATION"), 5);
			indelReadDepthTheshold = ConvertStringToIntArray((String)paramMap.get("MINIMUM_READS_SUPPORTING_INDEL"), 0);

			baseQualityThreshold = ConvertStringToIntArray((String)paramMap.get("MIN_QUALITY_FOR_SNPPET_BASE"), 0);

			minAlleleFreq = Float.parseFloat((String)paramMap.get("MIN_AF_LOW_FREQ"));
			mutationRate = Float.parseFloat((String)paramMap.get("MUTATION_RATE"));

			minReadQuality = Integer.parseInt((String)paramMap.get("MIN_MAPPING_QUALITY_FOR_READ"));

			varIndelSize = ConvertStringToFloatArray((String)paramMap.get("VARIANCE_IN_INDEL_SIZE"), 0.2F);
			percentReadsForIndel = ConvertStringToFloatArray((String)paramMap.get("PERCENT_READS_SUPPORTING_INDEL"), 0.75F);
			stretch = homopolymerBases[0];

			varThresh = Float.parseFloat((String)paramMap.get("QUALITY_VALUE_THRESHOLD"));
		}
	}

	// Reads the "HG" histogram from the BAM program records and compares the weighted amplification level to barcodeReadsThresh
	private boolean getHSPredicate(AbstractSureCallDataFile scd, SureCallJobArguements arguements) {

		// Writes the field as well as returning it, so the caller's assignment and the field
		// always agree. Every early exit and every exception leaves it false.
		removeBarcodesWithOneRead = false;
		SamReader reader = null;
		String bamPath = null;
		try {
			// For aligned input the BAM is the data file itself; otherwise the job arguments
			// supply the output BAM for this data file.
			if((Object) scd instanceof AlignedSingleSureCallDataFile) {
				bamPath = ((AbstractSingleSureCallDataFile)(Object)scd).getFilePaths();
			} else {
				bamPath = arguements.getOutputBam(scd);
			}

			if(bamPath!=null && !bamPath.isEmpty()) {
				// SILENT validation keeps header or record format problems from aborting the read.
				reader = GenePanelUtility.getSamReaderFactory(ValidationStringency.SILENT, false).open(new File(bamPath));
				for(SAMProgramRecord record: reader.getFileHeader().getProgramRecords()) {
					String idValue = record.toString();
					for(Map.Entry<String,String> entry: record.getAttributes()) {
						String key = entry.getKey();
						String value = entry.getValue();
						if(key.equalsIgnoreCase("HG")) {
							// Strips the first character and the last two characters of the
							// attribute value, splits the rest on commas, skips empty pieces and
							// parses each piece as a double.
							double barcodeHistogram[] = Arrays.stream(value.substring(1, value.length()-2).split(","))
									.filter(s->!s.isEmpty())
									.mapToDouble(Double::parseDouble)
									.toArray();
							double sum  = Arrays.stream(barcodeHistogram).sum();
							// Bin i counts barcodes with i+1 reads. For example, a histogram
							// [4,2,2] has sum 8 and a weighted level of (1*4+2*2+3*2)/8 = 1.75,
							// which passes a barcodeReadsThresh of 1 but not one of 2.
							double weightedAmplificationLevel = IntStream
									.range(0, barcodeHistogram.length)
									.mapToDouble(i-> (i+1)*barcodeHistogram[i]).sum()/sum;

							// An empty or all-zero histogram divides 0 by 0, giving NaN. NaN
							// compared with >= is false, so the result is false.
							if(weightedAmplificationLevel >= barcodeReadsThresh)
								removeBarcodesWithOneRead=true;
							else
								removeBarcodesWithOneRead=false;
							// This break leaves only the attribute loop of the current program
							// record, so a later program record carrying HG can overwrite the
							// result.
							break;
						}
					}
				}
				reader.close();
				reader = null;
			}else {
				removeBarcodesWithOneRead = false;
			}
		}catch(Exception e) {
			removeBarcodesWithOneRead = false;
		}
		return removeBarcodesWithOneRead;
	}

	/**
	 * Boolean.parseBoolean never throws, so any entry other than "true" (in any case) becomes
	 * false.
	 */
	public boolean[] ConvertStringToBoolArray(String value, boolean defaultVal) {
		if(value != null && !value.isEmpty()) {
			String values[] = value.split(",");
			boolean param[] = new boolean[values.length];
			for (int i =0; i < param.length; i++) {
				param[i] = Boolean.parseBoolean(values[i]);
			}
			return param;
		} else {
			// An absent list yields exactly three default entries, the same length the float and
			// int helpers use.
			return new boolean[]{defaultVal, defaultVal, defaultVal};
		}
	}


	public float[] ConvertStringToFloatArray(String value, float defaultVal) {
		if(value != null && !value.isEmpty()) {
			String values[] = value.split(",");
			float param[] = new float[values.length];
			for (int i =0; i < param.length; i++) {
				param[i] = Float.parseFloat(values[i]);
			}
			return param;
		} else {
			return new float[]{defaultVal, defaultVal, defaultVal};
		}
	}

	/**
	 * For example, "10,20" gives [10,20]. Integer.parseInt does not trim, so " 20" throws
	 * NumberFormatException, while null or "" gives [d,d,d] for the default d.
	 */
	public int[] ConvertStringToIntArray(String value, int defaultVal) {
		if(value != null && !value.isEmpty()) {
			String values[] = value.split(",");
			int param[] = new int[values.length];
			for (int i =0; i < param.length; i++) {
				param[i] = Integer.parseInt(values[i]);
			}
			return param;
		} else {
			return new int[]{defaultVal, defaultVal, defaultVal};
		}
	}

	public static void main(String[] args) {
	}

	/**
	 * Mutates the existing arrays in place. Positional filters get -1, mapping-quality difference
	 * and homopolymer entries get 0, and stretch gets -1. Null arrays are skipped, so this is also
	 * safe after the no-argument constructor.
	 */
	public void turnOffFilters() {
		if(fiveprimeVarPosition != null) {
			for (int i = 0; i < fiveprimeVarPosition.length; i++) {
				fiveprimeVarPosition[i] = -1;
			}
		}

		if(threeprimeVarPosition != null) {
			for (int i = 0; i < threeprimeVarPosition.length; i++) {
				threeprimeVarPosition[i] = -1;
			}
		}

		if(mappingQualityDifference != null) {

			for (int i = 0; i < mappingQualityDifference.length; i++) {
				mappingQualityDifference[i] = 0;
			}
		}
		if(homopolymerBases != null) {

			for (int i = 0; i < homopolymerBases.length; i++) {
				homopolymerBases[i] = 0;
			}
		}
		stretch = -1;
	}

	public void setAIO(boolean isAIO) {
		this.isAIO = isAIO;
	}
}
