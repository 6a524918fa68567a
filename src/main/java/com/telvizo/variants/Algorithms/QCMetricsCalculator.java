/*
 * Computes read, depth and quality metrics for one sample BAM against a target BED, a covered BED,
 * an optional coverage BED and an exon annotation, then writes them as XML, properties, text, BED
 * and PNG outputs. PreProcess builds empty overlap detectors. Process loads the interval files and
 * exons into them, streams every record through analyzeRecord to fill per-base Coverage arrays and
 * QCMetricsContainer counters, and computeBaitCoverageMetrics turns those into depth statistics
 * and charts. All state lives in instance fields, so setAssayType and setPlatform must be called
 * before PreProcess, and the output methods only after Process.
 */
package com.telvizo.variants.Algorithms;

import ca.mcgill.mcb.pcingola.fileIterator.GenericMarkerFileIterator;
import ca.mcgill.mcb.pcingola.interval.Chromosome;
import ca.mcgill.mcb.pcingola.interval.GenericMarker;
import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.interval.Markers;
import ca.mcgill.mcb.pcingola.interval.tree.IntervalForest;
import ca.mcgill.mcb.pcingola.interval.tree.IntervalTree;

import com.telvizo.copynumber.QCMetrics.QCCoverageData;
import com.telvizo.genepanel.job.util.MutationPipelineUtil;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.GenePanelUtility;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.ReferenceUtil;
import com.telvizo.genepanel.utility.TrioSureCallDataFile;
import com.telvizo.genepanel.utility.TumorSureCallDataFile;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.utils.ExtendedHashMap;
import com.telvizo.variants.Algorithms.CNV.Coverage;
import com.telvizo.variants.Algorithms.CNV.CoverageInformation;
import com.telvizo.variants.Algorithms.params.IParams;
import com.jidesoft.chart.Chart;
import com.jidesoft.chart.annotation.AbstractLabel;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.DefaultNumericTickCalculator;
import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.axis.Tick;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.InvertibleTransform;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.chart.util.ChartUtils;
import com.jidesoft.range.NumericRange;
import com.jidesoft.range.Range;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMValidationError;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.CoordMath;
import htsjdk.samtools.util.FormatUtil;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.IntervalList;
import htsjdk.samtools.util.OverlapDetector;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.math3.stat.Frequency;
import org.apache.log4j.Logger;

public class QCMetricsCalculator implements Algorithm
{
	private static Logger objLogger = Logger.getLogger(QCMetricsCalculator.class.getName());

	private String AlgoName = "QCMetrics";
	private String analyzableTargetBed;
	private String coveredBed;

	/**
	 * Target and covered intervals parsed with the BAM header; analyzableTargetIntv supplies the
	 * territory size and is dropped after the scan, while coveredIntv is the source that
	 * padIntervals pads.
	 */
	private IntervalList analyzableTargetIntv = null;
	private IntervalList coveredIntv = null;
	/**
	 * Holds the merged target intervals while exons are loaded, then is reassigned to the merged
	 * covered intervals; processExonsBelowRegion depends on the first contents.
	 */
	private List<Interval> uniqueBaits;

	/**
	 * Negated into the left buffer of every detector; at zero the detectors report plain
	 * coordinate overlaps.
	 */
	private int OFF_BAIT_PADDING = 0;
	/**
	 * Width and height in pixels of every chart and of the scratch images printCharts draws into.
	 */
	private int IMG_SZ = 500;

	/**
	 * Each detector is loaded with the same Interval objects that key its stats map, so an
	 * interval returned by getOverlaps can be used directly as the lookup key.
	 */
	private OverlapDetector<Interval> analyzebleTargetDetector = null;
	private OverlapDetector<Interval> coveredDetector= null;
	private OverlapDetector<Interval> coverageDetector= null;

	/**
	 * analyzableTargetStats and badIntervalsStats hold separate Coverage objects for the same
	 * merged target keys and receive identical addBase calls; the first feeds the summary metrics,
	 * the second the below-threshold BED.
	 */
	private HashMap<Interval, Coverage> analyzableTargetStats = null;
	private HashMap<Interval, Coverage> coveredStats = null;
	/**
	 * Rows of the coverage text output: either the coverage BED regions as CoverageInformation or,
	 * with no coverage BED, the covered-region entries copied in after the scan.
	 */
	private LinkedHashMap<Interval, Coverage> coverageList = null;
	private LinkedHashMap<Interval, Coverage> badIntervalsStats = null;

	/**
	 * createBadIntervalsFile writes nothing unless this is true.
	 */
	private boolean createBadInterValBedFile = false;

	/**
	 * Depth threshold passed to the Coverage below-threshold queries and printed in output
	 * headers; it stays 20 unless a longer constructor sets it.
	 */
	private int badIntervalThreshold =  Integer.parseInt("20");
	private QCMetricsContainer qcMetrics = new QCMetricsContainer();
	private SAMFileHeader header= null;
	/**
	 * Counts of every base quality value from reads that pass the mapping checks in analyzeRecord;
	 * computeBaitCoverageMetrics walks it in ascending order to find the median.
	 */
	private Frequency baseQVHist = new Frequency();

	private String sampleId;
	private String bamFile;
	private String annotationFolderPath;
	private String assayType ="";
	private String platformType ="";
	/**
	 * Created only for the padded assay type and loaded from covered intervals padded by
	 * region_padding and by twice region_padding.
	 */
	private OverlapDetector<Interval> baitPaddedDetector= null;
	private OverlapDetector<Interval> baitPadded2xDetector = null;

	/**
	 * Built at the end of computeBaitCoverageMetrics and written by printCharts, which needs all
	 * four to be non-null.
	 */
	private Chart TargetDepthChart1;
	private Chart TargetDepthChart2;
	private Chart TargetNormDepthChart1;
	private Chart targetUniformityChart1;

	/**
	 * Bases added on each side of covered intervals for the first padded detector; the second
	 * detector uses double this value.
	 */
	private int region_padding = 0;
	/**
	 * Holds the formatted median quality taken from the overall QC map in
	 * createMetricsOutputProperty, so it is null until that method runs.
	 */
	private Object medianBaseQV;

	private String ampliconfile ="";
	/**
	 * Read length that sequencableRegions uses to cut long amplicons into end windows.
	 */
	private int designReadLen = 100;
	/**
	 * Exon intervals found under targets, keyed like the exonsDetector contents;
	 * createBadIntervalsFile reads per-exon depth from here and then sets it to null.
	 */
	private LinkedHashMap<Interval, Coverage> exonsCoverageMap = null;
	private OverlapDetector<Interval> exonsDetector = null;
	private ArrayList<String>  badExonTableList = new ArrayList<String>();
	/**
	 * exonSet stops an exon that overlaps several targets from being registered twice; exonSet and
	 * exonsList are cleared once exonsDetector is loaded.
	 */
	private Set<Marker>	exonSet = new HashSet<Marker>();
	private List<Interval> exonsList=new ArrayList<Interval>();
	private Map<Integer, Interval> exonsStartMap = new HashMap<Integer, Interval>();
	/**
	 * True when the exon file produced at least one chromosome tree; it gates exon coverage
	 * loading and the exon BED output.
	 */
	private boolean createExonFile = false;
	/**
	 * Exon markers grouped by chromosome, kept after loading so bad positions can be stabbed back
	 * to the exons containing them.
	 */
	private IntervalForest forest = null;
	private String coverageBed;
	/**
	 * Set only by the nine-argument constructor; the other constructors leave it false, so the
	 * covered regions become the coverage rows.
	 */
	private boolean isCoverageBedFileAvilable;
	/**
	 * Optional receiver of the sorted depth array and per-interval averages; when null that step
	 * is skipped.
	 */
	private QCCoverageData sampleSeq = null;
	/**
	 * Passed to getMetricsForInputFile; when false and no properties file exists yet, the
	 * duplicate metric is left out.
	 */
	private boolean isRemoveDuplicates;

	public ArrayList<String> getBadExonTableList() {
		return badExonTableList;
	}


	public void setBadExonTableList(ArrayList<String> badExonTableList) {
		this.badExonTableList = badExonTableList;
	}


	/**
	 * Leaves the threshold at 20, bad-interval output off and the annotation path null, so
	 * getExonFilePath falls back to the configured alternative location.
	 */
	public QCMetricsCalculator(String analyzableTargetBed, String coveredBed,
			String bamFile, String sampleId) {
		this.analyzableTargetBed = analyzableTargetBed;
		this.coveredBed = coveredBed;
		this.bamFile = bamFile;
		this.sampleId = sampleId;
	}

	/**
	 * Full constructor used by main; besides the thresholds it decides from coverageBed whether a
	 * separate set of coverage regions is tracked.
	 */
	public QCMetricsCalculator(String analyzableTargetBed, String coveredBed,
			String bamFile, int badIntervalThreshold,
			boolean createBadInterValBedFile, String sampleId, String annotationPath, String coverageBed, boolean isRemoveDuplicates)
	{
		this.analyzableTargetBed = analyzableTargetBed;
		this.coveredBed = coveredBed;
		this.bamFile = bamFile;
		this.createBadInterValBedFile = createBadInterValBedFile;
		this.badIntervalThreshold = badIntervalThreshold;
		this.sampleId = sampleId;
		this.annotationFolderPath = annotationPath;
		this.isRemoveDuplicates = isRemoveDuplicates;
		this.coverageBed = coverageBed;

		// An empty coverage path or either NA marker, compared without regard to case, counts as
		// no coverage BED.
		if(this.coverageBed != null && !this.coverageBed.isEmpty()
				&& !this.coverageBed.equalsIgnoreCase("<NA>") && !this.coverageBed.equalsIgnoreCase("<<NA>>"))
		{
			isCoverageBedFileAvilable = true;
		}
		else
		{
			isCoverageBedFileAvilable = false;
		}
	}

	/**
	 * Accepts prefilled stats maps, but initializeSingleThread replaces analyzableTargetStats and
	 * coveredStats, so these values last only while Process has not run.
	 */
	public QCMetricsCalculator(String analyzableTargetBed, String coveredBed,
			String bamFile, int badIntervalThreshold, boolean createBadInterValBedFile,
			String sampleId, String annotationPath, HashMap<Interval, Coverage> analyzableTargetStats, HashMap<Interval, Coverage> coveredStats) {
		this.analyzableTargetBed = analyzableTargetBed;
		this.coveredBed = coveredBed;
		this.bamFile = bamFile;
		this.createBadInterValBedFile = createBadInterValBedFile;
		this.badIntervalThreshold = badIntervalThreshold;
		this.sampleId = sampleId;
		this.annotationFolderPath = annotationPath;
		this.analyzableTargetStats = analyzableTargetStats;
		this.coveredStats = coveredStats;
	}


	/**
	 * Returns false without a BAM or target BED path, in which case the detectors stay null. Assay
	 * type and platform are copied into the container here, so they must already be set.
	 */
	@Override
	public boolean PreProcess() {

		if (bamFile == null || analyzableTargetBed == null)
		{
			return false;
		}
		else
		{
			analyzebleTargetDetector = new OverlapDetector<Interval>(-OFF_BAIT_PADDING, 0);

			exonsDetector = new OverlapDetector<Interval>(0,0);  // No padding for exons

			coveredDetector= new OverlapDetector<Interval>(-OFF_BAIT_PADDING, 0);

			coverageDetector = new OverlapDetector<Interval>(-OFF_BAIT_PADDING, 0);

			qcMetrics.assayType=this.assayType;
			qcMetrics.platform=this.platformType;

			//SureSelect padded bait detectors
			if(assayType.equals("ASSAY_SURESELECT"))
			{
				//With padding defined by user
				baitPaddedDetector= new OverlapDetector<Interval>(-OFF_BAIT_PADDING, 0);
				//With 2x padding
				baitPadded2xDetector= new OverlapDetector<Interval>(-OFF_BAIT_PADDING, 0);
			}

			return true;
		}
	}


	/**
	 * Opens the BAM with lenient validation and stores its header before initializeSingleThread,
	 * because extractIntervalList builds every IntervalList from that header and drops intervals
	 * on contigs it lacks.
	 */
	@Override
	public boolean Process() throws Exception
	{
		SamReader reader = GenePanelUtility.getSamReaderFactory(
				ValidationStringency.LENIENT, false).open(new File(bamFile));

		header = reader.getFileHeader();

		initializeSingleThread();

		analyzeBamFile(reader);

		// qcFileName becomes the output name used later by printMetricsOutput and
		// printMetricsOutput1.
		qcMetrics.qcFileName = sampleId + "qc.xml";

		// The reader can close before the summary because computeBaitCoverageMetrics works only
		// from the in-memory Coverage maps.
		reader.close();

		computeBaitCoverageMetrics();
		return true;
	}

	/**
	 * Loads interval sets in a fixed order: targets, then the exons under those targets while
	 * uniqueBaits still holds the targets, then covered intervals, the optional coverage BED and,
	 * for the padded assay, the padded covered intervals.
	 */
	private void initializeSingleThread() {
		objLogger.debug("Coverage File Path" + coverageBed);

		// create an IntervalList object from bedFile and get the unique base
		// count
		analyzableTargetIntv = extractIntervalList(analyzableTargetBed);
		// getUniqueIntervals merges overlapping intervals, so each target base lies in at most one
		// key and its depth is not counted twice.
		uniqueBaits = analyzableTargetIntv.getUniqueIntervals();
		// Each interval is both key and value, so getOverlaps returns the very objects used as
		// HashMap keys below.
		analyzebleTargetDetector.addAll(uniqueBaits, uniqueBaits);

		// A capacity of twice the count with load factor 0.5 lets every interval fit without
		// rehashing.
		analyzableTargetStats = new HashMap<Interval, Coverage>(uniqueBaits.size() * 2, 0.5f);
		badIntervalsStats = new LinkedHashMap<Interval, Coverage>(uniqueBaits.size() * 2, 0.5f);

		for (Interval i : uniqueBaits)
		{
			analyzableTargetStats.put(i, new Coverage(i, 0));
			badIntervalsStats.put(i, new Coverage(i, 0));
		}

		// For all exons inside / overlapping targeted regions
		processExonsBelowRegion();

		// The list copy is cleared at once; exonSet and exonsList are needed only to load
		// exonsDetector, while exonsCoverageMap keeps the exon keys.
		List<Marker> genericMarkerArray = new ArrayList<Marker>(exonSet);
		exonsDetector.addAll(exonsList, exonsList);
		exonSet.clear();
		genericMarkerArray.clear();
		exonsList.clear();

		// The merged target count becomes the denominator of the per-region read percentages.
		qcMetrics.numRegions = uniqueBaits.size();

		// create an IntervalList object from coveredbedFile and get the unique
		// base count
		coveredIntv = extractIntervalList(coveredBed);
		uniqueBaits.clear();
		uniqueBaits = coveredIntv.getUniqueIntervals();
		coveredDetector.addAll(uniqueBaits, uniqueBaits);
		coveredStats = new HashMap<Interval, Coverage>(uniqueBaits.size() * 2, 0.5f);

		for (Interval i : uniqueBaits)
		{
			coveredStats.put(i, new Coverage(i, 0));
		}

		//Without a coverage bed the covered regions are filled in after the BAM is read
		if(!isCoverageBedFileAvilable)
			coverageList = new LinkedHashMap<Interval, Coverage>(uniqueBaits.size() * 2, 0.5f);

		else
		{
			//create an IntervalList object from the coverage bed file
			List<Interval> custuniqueBaits = extractIntervalList(coverageBed).getUniqueIntervals();

			// Without a coverage BED this detector stays empty, and analyzeRecord queries it only
			// when isCoverageBedFileAvilable is true.
			coverageDetector.addAll(custuniqueBaits, custuniqueBaits);

			coverageList = new LinkedHashMap<Interval, Coverage>(custuniqueBaits.size() * 2, 0.5f);

			for (Interval i : custuniqueBaits)
			{
				// Coverage BED regions get CoverageInformation values so createCoverageFile can
				// print them without converting.
				coverageList.put(i, new CoverageInformation(i, 0));
			}
		}

		// Padding is applied to covered intervals, not targets, and each padded list is merged
		// before loading; with region_padding 100, covered interval 1000..1200 becomes 900..1300
		// and 800..1400.
		if (assayType.equals("ASSAY_SURESELECT"))
		{
			//With padding defined by user
			IntervalList bed1xpad = padIntervals(region_padding);
			baitPaddedDetector.addAll(bed1xpad.getUniqueIntervals(), bed1xpad.getUniqueIntervals());

			//With 2x padding
			IntervalList bed2xpad = padIntervals(region_padding*2);
			baitPadded2xDetector.addAll(bed2xpad.getUniqueIntervals(), bed2xpad.getUniqueIntervals());

			qcMetrics.padding = region_padding;
		}
	}



	/**
	 * Reads every exon marker into an IntervalForest, then for each merged target queries the tree
	 * of its chromosome and registers each newly seen overlapping exon with zero depth. Any
	 * exception is printed; if it happens before createExonFile is set, no exon output is produced
	 * and QC continues.
	 */
	private void processExonsBelowRegion()
	{
		try
		{
			//Create interval forest for exon regions
           forest = new IntervalForest();

           GenericMarkerFileIterator exonFileIterator = new GenericMarkerFileIterator(getExonFilePath(), 0, 1, 2, 0);

           for (Iterator<GenericMarker> iterator = exonFileIterator.iterator(); iterator.hasNext(); )
           {
               GenericMarker marker = iterator.next();
               forest.add(marker);
           }

			Iterator<IntervalTree> treeIterator = forest.iterator();

           // An empty forest leaves createExonFile false, which turns off exon coverage and the
           // exon BED.
           createExonFile = treeIterator.hasNext();

           if(createExonFile){

           	int j = 0;

				//Create Exon Coverage map
				exonsCoverageMap = new LinkedHashMap<Interval, Coverage>();

				for(Interval interval : uniqueBaits)
				{
					String sequence = interval.getSequence();

					IntervalTree tree = forest.getTree(sequence);

					// Targets on chromosomes that have no exons are skipped.
					if (tree == null)
						continue;

					Chromosome chrId =exonFileIterator.getChromosome(sequence);

					int intervalStart = interval.getStart();
					int intervalEnd = interval.getEnd();

					// The target span becomes a query marker, so the tree returns every exon that
					// overlaps it.
					Marker marker = new Marker(chrId, intervalStart, intervalEnd, 1, null);

					Markers closestMarkers = tree.query(marker);

					if (closestMarkers.isEmpty()) {
						continue;
					}
					else {
						ArrayList<Marker> markersFound = closestMarkers.markers;

						for (Iterator<Marker> nearbyMarkerIterator = markersFound.iterator(); nearbyMarkerIterator.hasNext(); )
						{
							Marker nearbyMarker = nearbyMarkerIterator.next();

							// An exon is added only once, even when several targets overlap it.
							if (!exonSet.contains(nearbyMarker)) {

									// j counts every added exon because j++ runs on each pass;
									// only the first five and every hundredth are logged.
									if(j++ < 5)
											objLogger.debug("adding exon: " + nearbyMarker.getStart() +":"+ nearbyMarker.getEnd());

									else if( 0 == j%100)
										objLogger.debug(j + " exons added. Adding exon: " + nearbyMarker.getStart() + ":" + nearbyMarker.getEnd());

										// The exon keeps the marker's start and end unchanged, and
										// this Interval is the key shared by exonsCoverageMap and
										// exonsDetector.
										Interval intervalExon = new Interval(sequence, nearbyMarker.getStart(), nearbyMarker.getEnd());

										exonsCoverageMap.put(intervalExon, new Coverage(intervalExon, 0));

										exonSet.add(nearbyMarker);
										exonsList.add(intervalExon);

										// Exons that share a start position overwrite one another
										// in exonsStartMap.
										exonsStartMap.put(intervalExon.getStart(), intervalExon);
							}//if
						} //nearby marker iterator
					}//closestmarkers not empty
			 	} //interval

				objLogger.debug(j + " exons added total.");

           } //Create Exon File

		} catch (Exception e) {
			System.err.println("Problem loading the exons file or the exons from the file: " + e );
			e.printStackTrace();
		}

	} //method

	@Override
	public String getAlgoName() {
		return AlgoName;
	}

	/**
	 * These interface methods do not return results; callers read getQcMetrics or the written
	 * outputs.
	 */
	@Override
	public HashMap<? extends Object, ? extends Object> getOutputInfo() {
			return null;
	}

	@Override
	public Object GetOutPut() {
		return null;
	}

	@Override
	public IParams getParameters() {
		return null;
	}

	/**
	 * The argument is ignored; configuration comes from the constructors and setters.
	 */
	@Override
	public void setParameters(IParams objParam) throws Exception{

	}


	/**
	 * Streams all records through analyzeRecord and uses record hash codes to tell a bad record
	 * from an iterator that no longer advances.
	 */
	private void analyzeBamFile(SamReader reader) {

		SAMRecordIterator it = reader.iterator();
		int total = 0;
		int badCount = 0;
		int currentHash=0;
		int previousHash=0;
		// The territory is stored before the scan because computeBaitCoverageMetrics sizes its
		// depth array from it.
		qcMetrics.analyzableTargetTerritory = analyzableTargetIntv.getUniqueBaseCount();

		while (it.hasNext()) {
			total++;
			try {
				// If it.next throws, currentHash keeps its old value, the hashes match and the
				// scan stops with incompleteMetrics set; if analyzeRecord throws, currentHash
				// already holds the new record, so the record is counted as bad and reading
				// continues.
				previousHash=currentHash;
				SAMRecord nextRecord = it.next();
				currentHash=nextRecord.hashCode();
				analyzeRecord(nextRecord);
			} catch (Exception e) {
				if(previousHash!=currentHash){
					badCount++;
				}
				else{
					objLogger.error("BAM iterator not progressing due to possible corrupt .bam file");
					qcMetrics.incompleteMetrics = true;
					break;
				}
			}
		}

		// Integer percent of reads removed by collapsing, truncated; 1000 uncollapsed with 850
		// kept gives (150*100)/1000 = 15. The check avoids dividing by zero when no reads were
		// seen.
		if(qcMetrics.total_uncollapsedreads > 0)
			qcMetrics.moleculeDuplicatePer = ((qcMetrics.total_uncollapsedreads - qcMetrics.total_reads) *100)/qcMetrics.total_uncollapsedreads;
		objLogger.debug("Number of bad records: " + badCount + "Number of records: "+total);

		// without a coverage bed, the covered regions are written to the coverage file
		if(!isCoverageBedFileAvilable)
			coverageList.putAll(coveredStats);

		// putAll above copies the entries, so clearing coveredStats later leaves coverageList
		// filled. Dropping the detectors means analyzeRecord cannot run again until PreProcess and
		// Process are repeated.
		baitPaddedDetector = null;
		baitPadded2xDetector = null;

		analyzebleTargetDetector  = null;
		coveredDetector= null;
		analyzableTargetIntv=null;
		exonsDetector = null;
	}

	/**
	 * Writes only the overall QC group as Java properties into qcFileName under outFolder.
	 */
	public void printMetricsOutput1(String outFolder)
	{
		// Save this to properties file
		Properties prop = new Properties();
		MultiMap mmap = qcMetrics.getOverallQC();
		Set<String> set= mmap.keySet();
		for (String s : set) {
			prop.setProperty(s,((Number) mmap.get(s)).toString());
		}

		try {
			File dir = new File(outFolder);
			File file = new File(dir, qcMetrics.qcFileName);
			prop.store(new FileOutputStream(file), "QC metrics 1");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Writes all metric groups as XML to qcFileName in outFolder and returns that path, even when
	 * writing failed.
	 */
	public String printMetricsOutput(String outFolder)
	{
		PrintWriter writer=null ;
		try {
			File dir1 = new File(outFolder);
			File file1= new File(dir1, qcMetrics.qcFileName);
			// One encoding property, defaulting to UTF-16, sets both the writer charset and the
			// XML declaration, so declared and actual encodings agree.
			writer = new PrintWriter(file1, PipelineUtil.getProperty("XML_ENCODING", "UTF-16"));
			writer.println("<?xml version=\"1.0\" encoding=\"" + PipelineUtil.getProperty("XML_ENCODING", "UTF-16") +"\"?>");
			writer.println("<qc>");
			writer.println("  <sample>"+ (new File(bamFile)).getName()+"</sample>");

			//Input file related info
			writer.println("  <metricgroup desc=\"" + Messages.getMessage(151820)+"\">");
			addMetrics(writer, qcMetrics.getMetricsForInputFile(isRemoveDuplicates, false, false), true);

			writer.println("  <metricgroup desc=\"" + Messages.getMessage(151100)+"\">");
			addMetrics(writer, qcMetrics.getOverallQC(),true);
			writer.println("  <metricgroup desc=\"" + Messages.getMessage(151101)+"\">");
			addMetrics(writer, qcMetrics.getTargetQC(),true);
			writer.println("  <metricgroup desc=\"" + Messages.getMessage(151102)+"\">");
			addMetrics(writer, qcMetrics.getTargetRegionStats(),true);
			writer.println("  <metricgroup desc=\"" + Messages.getMessage(151103)+"\">");
			addMetrics(writer, qcMetrics.getTargetBaseStats(),true);
			writer.println("</qc>");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}
		finally
		{
		   if(writer!=null)
			  writer.close();
		}

		return outFolder+"/"+qcMetrics.qcFileName;
	}

	/**
	 * Every MultiValueMap key holds a list built by two puts, description first and value second,
	 * so index 0 goes into desc and index 1 becomes the element text.
	 */
	private static void addMetrics(PrintWriter writer, MultiMap mmap, boolean nameSort)
	{
		Set<String> keyset = mmap.keySet();
 		if(nameSort)
 		{
 			// Natural ordering puts numbered keys in numeric order, such as PctRegion5Read before
 			// PctRegion10Read.
 			keyset = sortNameKeys(keyset);
		}

		Iterator<String> it = keyset.iterator();

		while(it.hasNext())
		{
			String key = it.next();
			ArrayList<Object> list = (ArrayList<Object>) mmap.get(key);
			writer.println("    <metric name=\"" + key + "\"  desc=\"" + list.get(0) + "\">"
				+ list.get(1) + "</metric>");
		}
		writer.println("  </metricgroup>");
	}


 	/**
 	 * Same as the longer overload, with no reference columns.
 	 */
 	public void createMetricsOutputProperty(String outFolder, ArrayList<String> consoleInfo, ISureCallDataFile dataFile,
 			int jobThreadNumber)
 	{
 		createMetricsOutputProperty(false, outFolder, consoleInfo, dataFile, jobThreadNumber);
 	}

	/**
	 * Merges this sample's metric groups into sampleId_QCMetrics.properties, loading any existing
	 * file first so earlier entries remain, with each key prefixed by its group label. When
	 * includeReference is true, reference values come from the job folder named in the sample
	 * properties; if that lookup fails an empty map is used.
	 */
	public void createMetricsOutputProperty(boolean includeReference, String outFolder, ArrayList<String> consoleInfo, 
			ISureCallDataFile dataFile, int jobThreadNumber)
	{
		dataFile.getDataList().get(jobThreadNumber).getSampleProperties().get("SELECTED_REFERENCE");
		// String.valueOf turns a missing folder entry into the text null instead of throwing.
		String jobFolder = String.valueOf(dataFile.getDataList().get(jobThreadNumber).getSampleProperties().get("REFERENCE_JOB_FOLDER"));
		
		// getDuplicateCounts returns -1 when no duplicate metrics file exists;
		// getMetricsForInputFile shows that as 0.
		qcMetrics.dupreads = getDuplicateCounts(outFolder);

		Properties prop;
		try {
			boolean isAppend = false;
			prop = new Properties();
			File dir = new File(outFolder);
			File file = new File(dir, this.sampleId+"_QCMetrics.properties");

			if(file.exists())
			{
				prop.load(new FileInputStream(file));
				// An existing file sets isAppend, which lets the duplicate metric through even
				// when duplicates were not removed.
				isAppend = true;
			}

			boolean isHaloDesign = isHaloDesign(dataFile);
			HashMap<String, ArrayList<String>> refQCMap = new HashMap<String, ArrayList<String>>();
			
			try
			{	if(includeReference)
					refQCMap = ReferenceUtil.getQCMetricsMap(ReferenceUtil.getQCMetricPropertiesFilePath(jobFolder));
			}
			catch(Exception e)
			{
				System.err.println("Error while getting Reference qc Metric ");
			}

			addPropertiesFor(prop,qcMetrics.getMetricsForInputFile(isRemoveDuplicates, isAppend, isHaloDesign), 
				Messages.getMessage(151820), true, consoleInfo, includeReference, refQCMap);

			MultiMap overallQC = qcMetrics.getOverallQC();
			// Index 1 of the QVMedian list is the formatted value, kept for getMedianBaseQV.
			setMedianBaseQV(((ArrayList<?>)overallQC.get("QVMedian")).get(1));
			addPropertiesFor(prop,overallQC, Messages.getMessage(151100), true, consoleInfo, includeReference, refQCMap);

			addPropertiesFor(prop,qcMetrics.getTargetQC(), Messages.getMessage(151101), true, consoleInfo, includeReference, refQCMap);
			addPropertiesFor(prop,qcMetrics.getTargetRegionStats(), Messages.getMessage(151102), true, consoleInfo, includeReference, refQCMap);
			addPropertiesFor(prop,qcMetrics.getTargetBaseStats(), Messages.getMessage(151103), true, consoleInfo, includeReference, refQCMap);

			// Barcode metrics use the overload without reference columns.
			if(MutationPipelineUtil.useMolecularBarcodes(dataFile, jobThreadNumber))
			{
				addPropertiesFor(prop,qcMetrics.getMolecularBarCodeMetrics(outFolder,sampleId), Messages.getMessage(151827), true, consoleInfo);
			}

			FileOutputStream osOut = new FileOutputStream(file);
			prop.store(osOut, this.sampleId+"_QCMetrics.properties");

			osOut.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks for design info on the data file itself, then on the first entry of a tumor or trio
	 * data list; any exception, including a failed cast of dataFile, is printed and yields false.
	 */
	private boolean isHaloDesign(ISureCallDataFile dataFile)
	{
		boolean hloDesign = false;
		try
		{
				ExtendedHashMap designInfo = ((AbstractSureCallDataFile)dataFile).getDesignInfo();

				if(designInfo != null)
				{
					hloDesign = isHalo(designInfo);
				}
				else
				{
						ArrayList<?> sampleTempList = null;

						AbstractSureCallDataFile absTempDataFile = null;
						if(dataFile instanceof TumorSureCallDataFile)
						{
							sampleTempList = ((TumorSureCallDataFile) dataFile).getDataList();

						}
						else if (dataFile instanceof TrioSureCallDataFile)
						{
							sampleTempList = ((TrioSureCallDataFile) dataFile).getDataList();
						}

						if (sampleTempList != null)
						{
							absTempDataFile = (AbstractSureCallDataFile) sampleTempList.get(0);

							if(absTempDataFile != null)
							{
								designInfo = absTempDataFile.getDesignInfo();
								if (designInfo != null)
									hloDesign = isHalo(designInfo);
							}
						}
				}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return hloDesign;
	}


	/**
	 * True only when the ASSAY entry equals the assay constant compared here; a missing entry
	 * gives false.
	 */
	private boolean isHalo(HashMap<String, Object> map) {
		boolean isHalo = false;
		Object obj = map.get("ASSAY");

		if (obj != null)
			isHalo = obj.equals("ASSAY_HALO");

		return isHalo;
	}


	/**
	 * Writes fixed CNV metrics only when sampleId_CNVQCMetrics.properties does not exist yet; the
	 * file is created empty and loaded before filling, and an existing file is left unchanged.
	 */
	public void createCNVMetricsOutputProperty(String outFolder, ArrayList<String> selConsInfo, AbstractSureCallDataFile dataFile)
	{
		Properties prop;
		try {
			prop = new Properties();
			File dir = new File(outFolder);
			File file = new File(dir, this.sampleId+"_CNVQCMetrics.properties");

			if(!file.exists())
			{
				file.createNewFile();
				prop.load(new FileInputStream(file));
			}
			else
			{
			   return;
			}

			// isReference is false, so the null reference map is never read.
			addPropertiesFor(prop,qcMetrics.getCNVCallingAlgorithmMetrics(), Messages.getMessage(151919),
				true,selConsInfo, false, null);

			FileOutputStream osOut = new FileOutputStream(file);
			prop.store(osOut, this.sampleId+"_CNVQCMetrics.properties");
			osOut.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Writes one row per coverageList entry: the CoverageInformation text, then the percent and
	 * the count of bases below badIntervalThreshold. Plain Coverage values from covered regions
	 * are wrapped in a new CoverageInformation so every row has the same layout; nothing is
	 * written when coverageList is null or empty.
	 */
	public void createCoverageFile(String outFolder)
	{

		if(coverageList == null || coverageList.isEmpty())
			return;

		BufferedWriter bw;

		String outFile = sampleId +"_CoverageInfo.txt";

		try {
			bw = new BufferedWriter(new FileWriter(new File(outFolder,outFile)));
			bw.write(Messages.getMessage(151832)+"\n");
			Iterator<Map.Entry<Interval, Coverage>> iter = coverageList.entrySet().iterator();

			CoverageInformation covInfo = null;
			while (iter.hasNext())
			{
				@SuppressWarnings("unused")
				Interval interval;
				Map.Entry<Interval,Coverage> entry = iter.next();
				interval = entry.getKey();


				if(entry.getValue() instanceof CoverageInformation)
				{
					covInfo = (CoverageInformation) entry.getValue();
				}
				else
				{
					covInfo = new CoverageInformation(entry.getValue());
				}

				bw.write(covInfo.toString() + "\t" + covInfo.getPercentofBasesBelowThreshold(badIntervalThreshold)
						+"\t" + covInfo.getBasesBelowThreshold(badIntervalThreshold)+"\n");
			}

			if(bw != null)
			bw.close();
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Merges runs of consecutive locations into intervals that start one below the run's first
	 * value and end at its last value; 101, 102, 103, 107 give 100..103 and 106..107. Only
	 * neighbours in list order merge, so the list must be ascending, and null gives an empty list.
	 */
	private List<Interval> getBadIntervalList(String chr, List<Integer> badloc)
	{
		List<Interval> badlocMerged = new ArrayList<Interval>();

		if(badloc == null)
			return badlocMerged ;


		for(int j=0; j< badloc.size(); j++)
		{
			int startPos = badloc.get(j)-1;
			int endPos = badloc.get(j);
			while(((j+1) < badloc.size()) && badloc.get(j)+1 == badloc.get(j+1))
			{
				j = j+1;
				endPos = badloc.get(j);
			}

			badlocMerged.add(new Interval(chr, startPos, endPos));
		}

		return badlocMerged;
	}


	/**
	 * Writes a BED of below-threshold runs per target interval and, when exons were loaded, each
	 * exon line touched by a bad position with its percent of bad bases appended, also filling
	 * badExonTableList with four entries per such exon. It returns early unless
	 * createBadInterValBedFile is set and target stats exist, and releases the exon maps when
	 * done.
	 */
	public void createBadIntervalsFile(String outFolder)
	{

		if(badIntervalsStats == null || badIntervalsStats.isEmpty() || (!createBadInterValBedFile))
			return;


	    String outFile = sampleId +"_RegionsBelowThreshold.bed";
	    String outFileExons = sampleId +"_ExonsBelowThreshold.bed";

		try {
			BufferedWriter bw = null;
			if(createExonFile){
				bw = new BufferedWriter(new FileWriter(new File(outFolder,outFileExons)));
			    // Both headers carry the threshold through message patterns.
			    bw.write(Messages.applyPattern(151269, new Object[]{Integer.valueOf(badIntervalThreshold)})+"\n");
			}

			BufferedWriter	badBW = new BufferedWriter(new FileWriter(new File(outFolder,outFile)));
			badBW.write(Messages.applyPattern(151033, new Object[]{Integer.valueOf(badIntervalThreshold)})+"\n");
			Iterator<Map.Entry<Interval, Coverage>> iter = badIntervalsStats.entrySet().iterator();


			// The TreeSet keeps exons in Marker order and drops an exon hit by several bad
			// positions; markerExons maps each marker to the Interval key used in
			// exonsCoverageMap.
			Set<Marker> markerSet = new TreeSet<Marker>();
			Map<Marker, Interval> markerExons = new HashMap<Marker, Interval>();

			while (iter.hasNext()) {
				Map.Entry<Interval,Coverage> entry = iter.next();
				Interval interval = entry.getKey();
				Coverage covInfo = entry.getValue();

				if(covInfo.isAnyBaseBelowThreshold(badIntervalThreshold))
				{
					List<Integer> badloc = covInfo.getBadLocations(badIntervalThreshold);

					List<Interval> mergedbad = getBadIntervalList(interval.getSequence(), badloc);

					// Write errors inside the lambda are caught per line because the lambda cannot
					// throw IOException.
					mergedbad.forEach(i ->
					{
						try {
							badBW.write(i.getSequence() + "\t" + i.getStart() +"\t"+ i.getEnd()+"\n");
						} catch (Exception e) {
							e.printStackTrace();
						}
					});

					// For all bad locations collect the exons containing them
					if(createExonFile){
						// Each bad location is stabbed into its chromosome's exon tree, collecting
						// every exon that contains it.
						List<Integer> badlocExons = covInfo.getBadLocations(badIntervalThreshold);
						for(int j= 0; j< badlocExons.size(); j++)
						{
							IntervalTree tree = forest.getTree(interval.getSequence());

							if (tree == null)
								continue;

							Markers closestMarkers = tree.stab(badlocExons.get(j));

							if (!closestMarkers.isEmpty()){
								ArrayList<Marker> markersFound = closestMarkers.markers;

								for (Iterator<Marker> nearbyMarkerIterator = markersFound.iterator(); nearbyMarkerIterator.hasNext(); )
								{
									Marker nearbyMarker = nearbyMarkerIterator.next();

										markerSet.add(nearbyMarker);
										markerExons.put(nearbyMarker, new Interval(interval.getSequence(), nearbyMarker.getStart(), nearbyMarker.getEnd()));

								} //nearby marker iterator
						  	}//closestmarkers not empty
						}//badloc
					} // write exons
				}
		   	}

			if(createExonFile){
				Iterator<Marker> nMIter = markerSet.iterator();
				// Only exon lines with exactly six whitespace-separated columns get a percentage
				// and table entries; other exon lines are written unchanged.
				int exonColumnCount = 6;
				while (nMIter.hasNext()) {
					Marker nearbyMarker = nMIter.next();

						if(nearbyMarker instanceof GenericMarker)
						{
							String line = ((GenericMarker)nearbyMarker).getLine();

							String[] columns = line.split("\\s+");
							if(columns.length == exonColumnCount)
							{
								Interval intervalExon = markerExons.get(nearbyMarker);
								Coverage covInfoExon = exonsCoverageMap.get(intervalExon);
								if(covInfoExon != null)
								{
									// Columns three to five of the exon line plus the percent
									// string form one table row of four entries.
									badExonTableList.add(columns[3]);
									badExonTableList.add(columns[4]);
									badExonTableList.add(columns[5]);

									int[] exonDepth = covInfoExon.getDepths();
									// Fraction of the exon's bases below threshold, shown as a
									// percent with up to two decimals; 25 of 300 bases gives
									// 0.0833 and the text 8.33.
									double percentageBadExonBases = (double)covInfoExon.getCountofBasesBelowThreshold(badIntervalThreshold) /
											exonDepth.length;

									DecimalFormat df = new DecimalFormat("###.##");
									String pctBadExonBases = df.format(percentageBadExonBases*100);

									if( pctBadExonBases == null || pctBadExonBases.isEmpty()){
										pctBadExonBases = "";
									}

									line += "\t" + pctBadExonBases;

									badExonTableList.add(pctBadExonBases + "%");

								}

							}

							bw.write(line +"\n");
						}
	   		   	}
			} // create exon file
			exonsCoverageMap = null;
			exonsStartMap = null;

		  	badBW.close();
			if(bw != null)
			bw.close();
			markerSet.clear();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Uses the configured alternative location when no annotation folder was given or the property
	 * requests it, then appends Exons.bed; the field itself is overwritten with the full file
	 * path.
	 */
	private String getExonFilePath()
	{
		if(this.annotationFolderPath == null ||  PipelineUtil.getBooleanProperty("USE_OTHER_DIR_FOR_EXON_FILE", false))
	 	{
			this.annotationFolderPath = PipelineUtil.getProperty("EXON_FILE_OTHER_LOCATION");
	   	}

		if(this.annotationFolderPath != null)
			this.annotationFolderPath=this.annotationFolderPath+File.separator+"Exons.bed";

		return this.annotationFolderPath;
	}



	/**
	 * Overload without reference columns.
	 */
	private static void addPropertiesFor(Properties prop, MultiMap mmap, String sampleId, boolean is_sort, ArrayList<String> selConsInfo)
	{
		addPropertiesFor(prop, mmap, sampleId, is_sort, selConsInfo, false, null);
	}


	/**
	 * Adds each metric under the label argument, the separator ###!! and the metric key, joining
	 * description, value and, when present, the sample and reference values with the same
	 * separator. A missing reference value is looked up in refQCMap when isReference is set and
	 * otherwise becomes a single space. An error on one metric is printed and the others are still
	 * added.
	 */
	private static void addPropertiesFor(Properties prop, MultiMap mmap, String sampleId, boolean is_sort, ArrayList<String> selConsInfo,
		boolean isReference, HashMap<String, ArrayList<String>> refQCMap)
	{
		Set<String> keyset = mmap.keySet();
		String starStr = " *";
 		if(is_sort)
 		{
 			keyset = sortNameKeys(keyset);
		}

		Iterator<String> it = keyset.iterator();

		while(it.hasNext())
		{
			try
			{
				String key = it.next();
				ArrayList<?> list = (ArrayList<?>) mmap.get(key);
				Object text = list.get(0);
				Object value = list.get(1);

				if(text != null && value != null)
				{
					// getQCMetricValues gives the sample value first and the reference value
					// second; either may be null.
					Object[] objArr = ReferenceUtil.getQCMetricValues(list);
					Object refValue = objArr[1];
					Object sampleValue = objArr[0];

					if(refValue == null && isReference && refQCMap != null)
					{
						// The starred metric is stored in the reference map under its label plus
						// the star suffix, so the lookup key includes it.
						if(isStarMetrics(text)) 
							refValue = ReferenceUtil.getRefMetricValue(refQCMap, sampleId, String.valueOf(text + starStr));
						else
							refValue = ReferenceUtil.getRefMetricValue(refQCMap, sampleId, String.valueOf(text));
					}

					if(refValue == null)
						refValue = " ";

					// The suffix is added before the console check below, so selConsInfo must
					// contain the starred label for that metric to be echoed.
					if(isStarMetrics(text))
					{
						text = text + starStr;
					}

					if(sampleValue != null)
					{
						if(isReference)
							prop.put(sampleId + "###!!"+ key, text.toString() + "###!!" + value.toString() + "###!!" + sampleValue + "###!!" + refValue);
						else
							prop.put(sampleId + "###!!"+ key, text.toString() + "###!!" + value.toString() + "###!!" + sampleValue);
					}
					else
					{
						if(isReference)
							prop.put(sampleId + "###!!"+ key, text.toString() + "###!!" + value.toString() + "###!!" + refValue);
						else
							prop.put(sampleId + "###!!"+ key, text.toString() + "###!!" + value.toString());
					}
				}
				if(text !=null && selConsInfo.contains(text.toString().trim()))
				{
					ConsoleWriter.writeToFile(true, text.toString() +": "+ value.toString());
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only a description equal to message 151104 is starred; getOverallQC uses that message as the
	 * NumHQReads description.
	 */
	private static boolean isStarMetrics(Object text)
	{
		return Messages.getMessage(151104).trim().equalsIgnoreCase(String.valueOf(text).trim());
	}

	/**
	 * Adds one record to the counters and Coverage arrays. Records dropped early never reach
	 * total_reads, and only mapped, nonzero-MAPQ reads that pass the vendor check add bases,
	 * qualities or depth.
	 */
	private void analyzeRecord(SAMRecord record)
	{
		// isValid stays 1 only when every validation error is the missing-from-header one; any
		// other error drops the record uncounted. Because indexOf must exceed 0, the text has to
		// appear after the start of the message.
		int isValid = 1;
		List <SAMValidationError> er = record.isValid();

		if(er != null)
		{
			for(SAMValidationError e : er)
			{
				if(e.getMessage().indexOf("SAMRecord not found in header")>0)
				{
					isValid &=1;
				}
				else
					isValid &=0;
			}
			if(isValid == 0)
				return;
		}


		// A record whose XA attribute names a chr contig, or a secondary alignment, counts as
		// multiply mapped and goes no further.
		if (record.getAttribute("XA") != null && ((String) record.getAttribute("XA")).indexOf("chr") > -1)
		{
			qcMetrics.multiplyMapped++;
			return;
		}

		if (record.getNotPrimaryAlignmentFlag())
		{
			qcMetrics.multiplyMapped++;
			return;
		}


		qcMetrics.total_reads++;

		// An Integer XI attribute adds its value to the uncollapsed total, otherwise one is added;
		// this total feeds moleculeDuplicatePer.
		Object ob = record.getAttribute("XI");
		if(ob != null && ob instanceof Integer)
			qcMetrics.total_uncollapsedreads += ((Integer)ob);
		else
			qcMetrics.total_uncollapsedreads++;

		if (!record.getReadUnmappedFlag() && record.getMappingQuality() != 0 && !record.getReadFailsVendorQualityCheckFlag())
		{
			qcMetrics.totalHQreads++;
			qcMetrics.totalHQbases += record.getReadLength();

			byte[] qv = record.getBaseQualities();

			for (int i = 0; i < qv.length; i++)
			{
				baseQVHist.addValue(qv[i]);
			}

			// reqReadInt runs from alignment start to end, so it can overlap an interval that
			// falls in a deletion or skipped gap; the per-block position checks below count only
			// bases that truly align there.
			Collection<Interval> anyoverlaps = null;
			Interval reqReadInt = new Interval(record.getReferenceName(), record.getAlignmentStart(),
					record.getAlignmentEnd());

			int base_count = 0;
			anyoverlaps = coveredDetector.getOverlaps(reqReadInt);
			if (anyoverlaps != null && !anyoverlaps.isEmpty())
			{
				qcMetrics.numCoveredReads++;
				for(Interval interval : anyoverlaps)
				{
					Coverage coveredInt = coveredStats.get(interval);
					coveredInt.incrementReadCnt();
					for (AlignmentBlock block : record.getAlignmentBlocks())
					{
						// CoordMath.getEnd gives the inclusive end start+length-1; a block at 100
						// of length 50 covers 100..149 and, against interval 120..200, adds depth
						// at offsets 0..29 and 30 to base_count.
						int end = CoordMath.getEnd(block.getReferenceStart(),block.getLength());
						for (int i =block.getReferenceStart();i<=end; i++)
						{
							if(i>=interval.getStart() && i<=interval.getEnd()){
								base_count++;
								coveredInt.addBase(i-interval.getStart());
							}
						}
					}
				}
			}
			// Sum of bases inside covered intervals, later logged as a specificity ratio in
			// printMetrics.
			qcMetrics.numSequencableBases =qcMetrics.numSequencableBases + base_count;


			// Per base coverage for the regions of the coverage bed file
			if(isCoverageBedFileAvilable)
			{
				Collection<Interval> coverageOverlaps = coverageDetector.getOverlaps(reqReadInt);
				if (coverageOverlaps != null && !coverageOverlaps.isEmpty())
				{
					for(Interval interval : coverageOverlaps)
					{
						Coverage coveredInt = coverageList.get(interval);

						coveredInt.incrementReadCnt();
						for (AlignmentBlock block : record.getAlignmentBlocks())
						{

							int end = CoordMath.getEnd(block.getReferenceStart(),block.getLength());
							for (int i =block.getReferenceStart();i<=end; i++)
							{
								if(i>=interval.getStart() && i<=interval.getEnd()){
									coveredInt.addBase(i-interval.getStart());
								}
							}
						}
					}
				}
			}

			// check if sureselect bases 1x and 2x numreads
			if (assayType.equals("ASSAY_SURESELECT"))
			{
				// The padded detectors only count reads; no per-base depth is kept for them.
				anyoverlaps.clear();
				anyoverlaps = baitPadded2xDetector.getOverlaps(reqReadInt);
				if (anyoverlaps != null && !anyoverlaps.isEmpty())
				{
					qcMetrics.numSurePadded2xBaitReads++;
				}
				if(anyoverlaps != null)
					anyoverlaps.clear();

				anyoverlaps = baitPaddedDetector.getOverlaps(reqReadInt);
				if (anyoverlaps != null && !anyoverlaps.isEmpty())
				{
					qcMetrics.numSurePaddedBaitReads++;
				}
			}


			if(anyoverlaps != null)
				anyoverlaps.clear();

			anyoverlaps = analyzebleTargetDetector.getOverlaps(reqReadInt);

			// Only alignment blocks are summed, so clipped, inserted and deleted positions are
			// excluded from the aligned total.
			int total_reads_alignmentblock= 0;
			for (AlignmentBlock block : record.getAlignmentBlocks())
			{

				total_reads_alignmentblock+=block.getLength();
			}
			int mapped_base_count_to_pad = 0;

			// A read touching a target adds its in-target bases to numTargetBases and its other
			// aligned bases to nearBaitTargetBases; a read touching none adds all aligned bases to
			// offBaitBases. With 100 aligned bases and 70 inside targets, 70 and 30 are added.
			if (anyoverlaps != null && !anyoverlaps.isEmpty())
			{
				qcMetrics.numAnalyzableTargetReads++;
				for(Interval interval : anyoverlaps)
				{
					Coverage interval_covered = analyzableTargetStats.get(interval);
					Coverage badIntervalStats  =badIntervalsStats.get(interval);

					interval_covered.incrementReadCnt();

					for (AlignmentBlock block : record.getAlignmentBlocks())
					{

						int end = CoordMath.getEnd(block.getReferenceStart(),block.getLength());
						for (int i =block.getReferenceStart();i<=end; i++)
						{
							if(i>=interval.getStart() && i<=interval.getEnd())
							{
								mapped_base_count_to_pad++;
								interval_covered.addBase(i-interval.getStart());
								badIntervalStats.addBase(i-interval.getStart());
							}
						}
					}
				}

				qcMetrics.numTargetBases = qcMetrics.numTargetBases + mapped_base_count_to_pad;
				qcMetrics.nearBaitTargetBases = qcMetrics.nearBaitTargetBases + (total_reads_alignmentblock
   					- mapped_base_count_to_pad);
			}
			else
			{
				qcMetrics.offBaitBases = qcMetrics.offBaitBases + total_reads_alignmentblock;
			}

			// Per base coverage of the exons
			anyoverlaps = exonsDetector.getOverlaps(reqReadInt);

			if (anyoverlaps != null && !anyoverlaps.isEmpty())
			{
				for(Interval interval : anyoverlaps)
				{
					Coverage interval_covered = exonsCoverageMap.get(interval);

					// Detector hits without a coverage entry are skipped.
					if( interval_covered != null){
     					for (AlignmentBlock block : record.getAlignmentBlocks())
   					    {
   						    int end = CoordMath.getEnd(block.getReferenceStart(),block.getLength());
   						    for (int i =block.getReferenceStart();i<=end; i++)
   						    {
   							    if(i>=interval.getStart() && i<=interval.getEnd())
   							    {
   								     interval_covered.addBase(i-interval.getStart());
   							    }
   					 	    }
   					    }
					}
				}
			}
		}

	}

	/**
	 * Turns the filled Coverage maps into territory depth statistics, region and base threshold
	 * counts, the median base quality and the four charts. It needs the BAM scan to have finished,
	 * and it clears coveredStats once read.
	 */
	private void computeBaitCoverageMetrics()
	{
		// One slot per target base; the target depth arrays together must hold exactly
		// analyzableTargetTerritory values to fill it.
		int[] total_read_arr = new int[(int) qcMetrics.analyzableTargetTerritory];
		int index = 0;
		double total_depth = 0.0;

		// depth distribution of the analyzable target bases
		Frequency targetDepthFreq = new Frequency();
		// depth distribution of the covered region bases
		Frequency coveredDepthFreq = new Frequency();

		for (Coverage cov_value : coveredStats.values())
		{
			int[] depths = cov_value.getDepths();
			for (int depth : depths)
			{
				coveredDepthFreq.addValue(depth);
			}
		}
		coveredStats.clear();

		HashMap<Interval, Double> intervalAvgReadDepthMap = new HashMap<Interval, Double>();
		for (Coverage cov_value : analyzableTargetStats.values())
		{
			int[] depths = cov_value.getDepths();
			double interval_depth = 0.0;
			for (int depth : depths)
			{
				total_read_arr[index++] = depth;
				total_depth += depth;
				targetDepthFreq.addValue(depth);
				interval_depth += depth;
			}
			// Average depth per target interval, passed on to sampleSeq.
			double avgDepth = interval_depth / depths.length;
			intervalAvgReadDepthMap.put(cov_value.getInterval(), avgDepth);
		}

		// Percent of covered-region bases with zero depth; 50 of 1000 gives 5.0.
		qcMetrics.fracZeroCoveredRegion = ((coveredDepthFreq.getCount(0) * 100f) / coveredDepthFreq.getSumFreq());

		// Average depth across the territory, truncated to a whole number.
		qcMetrics.avgReadDepth = new Double(total_depth / qcMetrics.analyzableTargetTerritory).longValue();

		// Sorting happens in place, so sampleSeq also receives the sorted array.
		Arrays.sort(total_read_arr);

		// The array length equals the territory T, so this index reduces to (int)(T*0.5) - 1; for
		// T = 10 it is 4, the lower of the two middle values.
		int median_loc = (int) (total_read_arr.length - 1 - qcMetrics.analyzableTargetTerritory + (int) (qcMetrics.analyzableTargetTerritory * 0.5));
		qcMetrics.medianReadDepth = total_read_arr[median_loc];

		if (sampleSeq != null)
		{
			sampleSeq.setDepths(total_read_arr);
			sampleSeq.setAvgReadDepth(qcMetrics.avgReadDepth);
			sampleSeq.setAvgReadDepthIntvs(intervalAvgReadDepthMap);
			sampleSeq.writeQuantileFile();
			sampleSeq.writeReferenceReadDepthFile();
		}

		// Chart generation
		double[][] freqValues1;

		// Depth rows with the fraction above each feed both target charts; the covered-region
		// chart uses its own distribution.
		freqValues1 = targetCoveredVsDepth(targetDepthFreq);
		TargetDepthChart1 = plotCoverageVsDepth(freqValues1, Messages.getMessage(151331));
		TargetNormDepthChart1 = plotCoverageVsNormalizedDepth(freqValues1, qcMetrics.avgReadDepth,
				Messages.getMessage(151331));
		TargetDepthChart2 = plotCoverageVsDepth(targetCoveredVsDepth(coveredDepthFreq),
				assayType.equals("ASSAY_HALO") ? Messages.getMessage(151503) : Messages.getMessage(151332));
		targetUniformityChart1 = plotUniformity(targetDepthFreq, qcMetrics.avgReadDepth, Messages.getMessage(151331));

		for (Iterator<Map.Entry<Interval, Coverage>> it = analyzableTargetStats.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<Interval, Coverage> pairs = it.next();
			Coverage cov_value = pairs.getValue();
			// Bins are nested, so a region with 150 quality reads is counted at 1, 5, 10, 20, 50
			// and 100.
			int numQualityReads = cov_value.getNumQualityReads();
			if (numQualityReads >= 1)
			{
				qcMetrics.noTargetReads1++;
				if (numQualityReads >= 5)
				{
					qcMetrics.noTargetReads5++;
					if (numQualityReads >= 10)
					{
						qcMetrics.noTargetReads10++;
						if (numQualityReads >= 20)
						{
							qcMetrics.noTargetReads20++;
							if (numQualityReads >= 50)
							{
								qcMetrics.noTargetReads50++;
								if (numQualityReads >= 100)
								{
									qcMetrics.noTargetReads100++;
									if (numQualityReads >= 200)
									{
										qcMetrics.noTargetReads200++;
										if (numQualityReads >= 500)
										{
											qcMetrics.noTargetReads500++;
											if (numQualityReads >= 1000)
											{
												qcMetrics.noTargetReads1000++;
												if (numQualityReads >= 5000)
												{
													qcMetrics.noTargetReads5000++;
													if (numQualityReads >= 10000)
													{
														qcMetrics.noTargetReads10000++;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			int[] depths = cov_value.getDepths();

			// Every target base counts once in totalTargetBases and in each bin it reaches; a base
			// at depth 250 adds to bins 1x through 200x.
			for (int i = 0; i < depths.length; i++)
			{
				qcMetrics.totalTargetBases++;
				if (depths[i] >= 1)
				{
					qcMetrics.targetBases1x++;
					if (depths[i] >= 5)
					{
						qcMetrics.targetBases5x++;
						if (depths[i] >= 10)
						{
							qcMetrics.targetBases10x++;
							if (depths[i] >= 20)
							{
								qcMetrics.targetBases20x++;
								if (depths[i] >= 50)
								{
									qcMetrics.targetBases50x++;
									if (depths[i] >= 100)
									{
										qcMetrics.targetBases100x++;
										if (depths[i] >= 200)
										{
											qcMetrics.targetBases200x++;
											if (depths[i] >= 500)
											{
												qcMetrics.targetBases500x++;
												if (depths[i] >= 1000)
												{
													qcMetrics.targetBases1Kx++;
													if (depths[i] >= 5000)
													{
														qcMetrics.targetBases5Kx++;
														if (depths[i] >= 10000)
														{
															qcMetrics.targetBases10Kx++;
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// A window of 20 reads either side of the median, so a median of 100 counts depths
				// 80..120.
				if ((depths[i] >= qcMetrics.medianReadDepth - 20) && (depths[i] <= qcMetrics.medianReadDepth + 20))
					qcMetrics.noTargetBases20foldMedian++;

			}

		}

		// Integer average length over reads counted in totalHQreads, skipped when there are none.
		if (qcMetrics.totalHQreads > 0) qcMetrics.avgReadLength = new Long(qcMetrics.totalHQbases/qcMetrics.totalHQreads).intValue();

		// Distinct qualities come out in ascending order and the loop stops at the first whose
		// cumulative share reaches one half; qualities 20, 30 and 37 at 30, 40 and 30 percent stop
		// at 30.
		Iterator<?> baseQIter = baseQVHist.valuesIterator();

		while (baseQIter.hasNext())
		{
			qcMetrics.medianQV = (Long) baseQIter.next();
			if (baseQVHist.getCumPct(qcMetrics.medianQV) >= 0.5) break;
		}
	}

	/**
	 * Builds an IntervalList in the BAM header's coordinates from a BED file, keeping only lines
	 * that start with chr and name a contig the header knows; other lines are skipped. A missing
	 * or unreadable file is printed and gives a partial or empty list, which is still sorted.
	 */
	private IntervalList extractIntervalList(String bedFile) {
		IntervalList returnIntervalList = new IntervalList(header);
		String inline = null;
		FormatUtil format_util = new FormatUtil();

		SAMSequenceDictionary sequenceDictionary = returnIntervalList.getHeader().getSequenceDictionary();

		BufferedReader read_bed = null;
		try {
			read_bed = new BufferedReader(new FileReader(bedFile));

			while ((inline = read_bed.readLine()) != null)
			{
				if (inline.trim().length() != 0)
				{
					if (inline.startsWith("chr"))
					{
						String[] fields = inline.split("\t");
						String sequence_name = fields[0];
						// BED starts are zero-based and BED ends exclusive, while Interval is
						// one-based and inclusive, so one is added to the start. A line
						// "chr1 100 200" becomes 101..200.
						int start = format_util.parseInt(fields[1]) + 1;
						int end = format_util.parseInt(fields[2]);

						// Length=0 size regions are discarded

						if (end < start) continue;

						Interval intervalRead = new Interval(sequence_name, start, end, false, "");

						if (sequenceDictionary.getSequence(sequence_name) == null)
						{
							objLogger.debug("Ignoring interval for unknown reference: " + intervalRead);
							continue;
						}

						returnIntervalList.add(intervalRead);
					}
				}
			}
		} catch (java.io.FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				read_bed.close();
			} catch (Exception e) {
			}
		}

		returnIntervalList.sort();

		return returnIntervalList;
	}

	/**
	 * Reads sampleId.duplicates.metrics.txt, where the header row starts with LIBRARY and the next
	 * non-comment line holds the values. It returns twice the paired duplicates plus the unpaired
	 * ones, sets percentDuplicate, and returns -1 when the file does not exist.
	 */
	private int getDuplicateCounts(String folderPath)
	{
		File dupFile = new File(folderPath, sampleId+".duplicates.metrics.txt" );

		int dups = 0;
		int unpairedRead = 0;
		int pairedRead = 0;
		if(dupFile.exists())
		{
			String line ="";
			String headers = "";
			String values = "";
			try(BufferedReader br = new BufferedReader(new FileReader(dupFile))){
				while( (line = br.readLine()) !=null)
				{
					if(line.startsWith("#") || line.isEmpty())
					{
						continue;
					}
					 else if(line.startsWith("LIBRARY"))
					 {
						 headers = line;
						 continue;
					 }
					 else
					 {
						 if(headers != null)
						 {
							 values = line;
							 break;
						 }
					 }
				}

					// Splitting on single whitespace characters yields empty tokens for runs of
					// spaces; isWhitespace below ignores those.
					String[] tokens = headers.split("\\s");
					String[] tvalues = values.split("\\s");
                    // With more value tokens than headers, the extra words are taken as part of
                    // the library name; space starts at -1 so the name's first word is not
                    // counted. Header LIBRARY UNPAIRED_READ_DUPLICATES with values my lib 5 gives
                    // space 1, so header index 1 reads value index 2.
                    int space = -1;
					if(tokens.length < tvalues.length)
					{
						// count the non numeric tokens of the value line
						for( int i=0; i<tvalues.length; i++)
						{
							if(!StringUtils.isWhitespace(tvalues[i]) && !StringUtils.isNumeric(tvalues[i])
									&& tvalues[i].indexOf(".") <= -1)
							{
								space = space+1;
							}
						}
					}
					else
					{
						space = 0;
					}

					// If the counts still differ, no value is read and the result is 0.
					if(tokens.length == tvalues.length - space)	
					{
						for(int i=0; i<tokens.length;i++)
						{
							if(tokens[i].equals("UNPAIRED_READ_DUPLICATES"))
								unpairedRead = Integer.parseInt(tvalues[i+space]);

							if(tokens[i].equals("READ_PAIR_DUPLICATES"))
								pairedRead =  2 * Integer.parseInt(tvalues[i+space]);

							if(tokens[i].equals("PERCENT_DUPLICATION"))
								qcMetrics.percentDuplicate =  Float.parseFloat(tvalues[i+space]);


						}
					}			


			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			dups =  pairedRead + unpairedRead;

			return dups;
		}

		else
		{
			return -1;
		}


	}

	/**
	 * Pads each covered interval by pad bases on both sides; the list is neither sorted nor
	 * merged, so callers take getUniqueIntervals.
	 */
	private IntervalList padIntervals(int pad)
	{
		IntervalList pad_intervallist = new IntervalList(header);

		Interval pad_intervall = null;

		for (Iterator<Interval> bedit = coveredIntv.iterator(); bedit.hasNext();)
		{
			pad_intervall = bedit.next();
			pad_intervallist.add(pad_intervall.pad(pad, pad));
		}

		return pad_intervallist;
	}


	// Graphical code
	private double[][] targetCoveredVsDepth(Frequency freq) {

		// One row per distinct depth in ascending order, holding the depth and the fraction of
		// values strictly above it; depths 0, 5 and 10 with counts 2, 3 and 5 give rows (0, 0.8),
		// (5, 0.5) and (10, 0).
		double[][] returnDoubleArray = new double[freq.getUniqueCount()][2];

		int i = 0;
		for (Iterator<?> iter = freq.valuesIterator(); iter.hasNext();)
		{
			int indx = new Long((Long) iter.next()).intValue();
			double cumPct = freq.getCumPct(indx);

			returnDoubleArray[i][0] = indx;
			returnDoubleArray[i++][1] = (1 - cumPct);

		}

		return returnDoubleArray;
	}

	/**
	 * Plots the percent of bases above each depth on a log depth axis starting at 1. Row 0, the
	 * lowest depth, is left out, which keeps a zero depth off the log axis when zero occurs.
	 */
	private Chart plotCoverageVsDepth(double[][] freqValues, String chartLabel)
	{
		DefaultChartModel model1 = new DefaultChartModel(
				chartLabel + "  " + Messages.getMessage(151328));

		Chart chart = new Chart(new Dimension(IMG_SZ,IMG_SZ));

		for (int i = 1; i < freqValues.length; i++)
			model1.addPoint(freqValues[i][0], freqValues[i][1] * 100);

		chart.setAnimateOnShow(false);

		NumericAxis yAxis = new NumericAxis(0.00, 100.00, Messages.getMessage(151631) +" " + chartLabel+" "+Messages.getMessage(151632));
		NumericAxis xAxis = new NumericAxis(1.00, ((freqValues.length == 0) ? 100 : freqValues[freqValues.length
				- 1][0] * 1.2), Messages.getMessage(151630));

		// Ticks stop at 1.1 times the largest depth, while the axis itself runs to 1.2 times.
		final double x_axis_end = ((freqValues.length == 0) ? 100
				: freqValues[freqValues.length - 1][0] * 1.10);

		xAxis.setTickCalculator(new DefaultNumericTickCalculator() {

			@Override
			public Tick[] calculateTicks(Range<Double> range) {

				int[] order_depths =
				{ 1, 5, 10, 20, 30, 50, 100 };
				List<Tick> tickList = new ArrayList<Tick>();
				boolean flag = true;
				for (int k = 0; k < order_depths.length; k++)
				{
					if (order_depths[k] < x_axis_end)
					{
						tickList.add(new Tick(order_depths[k], "" + order_depths[k]));
					}
					else
					{
						flag = false;
						break;
					}
				}

				// beyond 100, place log spaced ticks up to the axis end
				if (flag)
				{
					// When every fixed tick is below the end, extra ticks are spread evenly in log
					// space above 100; for a largest depth of 1000 the end is 1100 and the ticks
					// are about 144, 209, 302, 438, 633 and then 1100.
					int CALIBRATION = 2;
					int exp_start = 2;
					double exp_freq = (Math.log10(x_axis_end / 1.2) - Math.log10(100));
					exp_freq = exp_freq / (double) ((int) Math.log10(x_axis_end / 1.2) * CALIBRATION + 2);

					if (exp_freq > 0)
					{
						for (int i = 1; i < (int) Math.log10(x_axis_end / 1.2) * CALIBRATION + 2; i++)
						{
							int depth_exp = (int) Math.pow(10, exp_start + i * exp_freq);
							tickList.add(new Tick(depth_exp, "" + depth_exp));
						}

						tickList.add(new Tick((int) x_axis_end, "" + (int) x_axis_end));
					}
				}

				return tickList.toArray(new Tick[tickList.size()]);
			}
		});

		xAxis.setTickFont(new Font("Arial", Font.PLAIN, 11));
		xAxis.setTickLabelRotation(Math.PI / 2);
		xAxis.setTicksVisible(true);

		chart.setYAxis(yAxis);
		chart.setXAxis(xAxis);
		// The log transform needs positive values, which the axis start of 1 provides.
		xAxis.setAxisTransform(new LogTransform());
		chart.setAllowTickLabelOverlap(true);

		ChartStyle defaultStyle1 = new ChartStyle(Color.red);
		defaultStyle1.setLineWidth(2);
		chart.setAnimateOnShow(false);
		chart.addModel(model1, defaultStyle1);

		chart.setTitle(PipelineUtil.getsampleIdWithoutTimeStamp(sampleId) + " "+chartLabel+"-" + Messages.getMessage(151328));

		return chart;
	}

	/**
	 * Plots cumulative percent of bases against depth divided by base_depth, so 1.0 marks the
	 * average, and adds a blue step at 1.0 as a reference curve.
	 */
	private Chart plotUniformity(Frequency freq, double base_depth, String chartLabel)
	{
		DefaultChartModel model1 = new DefaultChartModel(chartLabel + " " + Messages.getMessage(151356));
		Chart chart = new Chart(new Dimension(IMG_SZ,IMG_SZ));
		double max_cum_pct = 0;
		for (Iterator<?> iter = freq.valuesIterator(); iter.hasNext();)
		{
			int indx = new Long((Long) iter.next()).intValue();
			double normDepth = indx * 1.00 / base_depth;
			double cumPct = freq.getCumPct(indx);
			max_cum_pct = cumPct > max_cum_pct ? cumPct : max_cum_pct;

			model1.addPoint(normDepth, cumPct * 100);
		}

		NumericRange y_range = new NumericRange(0.00, max_cum_pct * 100);

		NumericRange x_range = new NumericRange(0.00, 2.00);

		NumericAxis yAxis = new NumericAxis(y_range, Messages.getMessage(151631) +" " + chartLabel +" "+Messages.getMessage(151632));
		NumericAxis xAxis = new NumericAxis(x_range, Messages.getMessage(151633));

		ChartStyle defaultStyle1 = new ChartStyle(Color.red);
		defaultStyle1.setLineWidth(2);
		chart.setAnimateOnShow(false);
		chart.setYAxis(yAxis);
		chart.setXAxis(xAxis);
		chart.addModel(model1, defaultStyle1);

		DefaultChartModel diag_model = new DefaultChartModel();
		diag_model.addPoint(0.00, 0.00);
		diag_model.addPoint(1.00, 0.00);
		diag_model.addPoint(1.00, 100.00);
		diag_model.addPoint(2.00, 100.00);

		ChartStyle diag_ChartStyle = new ChartStyle(Color.blue);
		diag_ChartStyle.setLineWidth(1);
		chart.addModel(diag_model, diag_ChartStyle);
		chart.setTitle(PipelineUtil.getsampleIdWithoutTimeStamp(sampleId) + " "+chartLabel+"-" + Messages.getMessage(151356));
		return chart;
	}


	/**
	 * Plots the percent of bases above each depth against average depth divided by that depth,
	 * skipping depth zero; with average 200 a depth of 50 plots at x 4.
	 */
	private Chart plotCoverageVsNormalizedDepth(double[][] freqValues, double avg_read_depth,
			String chartLabel) {

		DefaultChartModel model1 = new DefaultChartModel(Messages.getMessage(151330) + " " + chartLabel);

		Chart chart = new Chart(new Dimension(IMG_SZ,IMG_SZ));
		for (int i = 0; i < freqValues.length; i++)
		{
			if (freqValues[i][0] != 0) model1.addPoint(1.00 / (freqValues[i][0] * 1.00 / avg_read_depth),
					freqValues[i][1] * 100);

		}

		double x_axis_end = 100.00;

		try
		{
			// The axis ends at 1.1 times the average over the second row's depth; with fewer than
			// two rows the index error is printed and 100 stays.
			x_axis_end = avg_read_depth * 1.10f / freqValues[1][0];
		}
		catch (java.lang.ArrayIndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}

		NumericRange y_range = new NumericRange(0.00, 100);

		NumericRange x_range = new NumericRange(1.00, x_axis_end);

		NumericAxis yAxis = new NumericAxis(y_range, Messages.getMessage(151631) + " " + chartLabel + " "+Messages.getMessage(151632));
		Axis xAxis = new Axis(x_range, Messages.getMessage(151634));

		xAxis.setAxisTransform(new LogTransform());
		ChartStyle defaultStyle1 = new ChartStyle(Color.red);
		defaultStyle1.setLineWidth(2);
		chart.setAnimateOnShow(false);

		chart.addModel(model1, defaultStyle1);
		chart.setYAxis(yAxis);
		chart.setXAxis(xAxis);
		chart.setTitle(PipelineUtil.getsampleIdWithoutTimeStamp(sampleId) + " "+chartLabel+"-" + Messages.getMessage(151330));
		return chart;
	}

	/**
	 * Saves the four charts as PNG files named by their titles with whitespace removed, printing
	 * each to a throwaway image first. The chart fields are set only by
	 * computeBaitCoverageMetrics, so Process must have run.
	 */
	public void printCharts(String outFolder) throws FileNotFoundException
	{
		String name = ((AbstractLabel) (Object) TargetDepthChart1.getTitle()).getLabel().replaceAll("\\s+", "");
		Graphics graphics = new BufferedImage(IMG_SZ, IMG_SZ, BufferedImage.TYPE_INT_RGB).getGraphics();
		TargetDepthChart1.print(graphics);
		ChartUtils.writePngToFile(TargetDepthChart1, new File(outFolder + "/" + name + ".png"));

		name = ((AbstractLabel) (Object) this.TargetDepthChart2.getTitle()).getLabel().replaceAll("\\s+", "");
		graphics = new BufferedImage(IMG_SZ, IMG_SZ, BufferedImage.TYPE_INT_RGB).getGraphics();
		TargetDepthChart2.print(graphics);
		ChartUtils.writePngToFile(TargetDepthChart2, new File(outFolder + "/" + name + ".png"));

		name = ((AbstractLabel) (Object) this.TargetNormDepthChart1.getTitle()).getLabel().replaceAll("\\s+", "");
		graphics = new BufferedImage(IMG_SZ, IMG_SZ, BufferedImage.TYPE_INT_RGB).getGraphics();
		TargetNormDepthChart1.print(graphics);
		ChartUtils.writePngToFile(TargetNormDepthChart1, new File(outFolder + "/" + name + ".png"));

		name = ((AbstractLabel) (Object) this.targetUniformityChart1.getTitle()).getLabel().replaceAll("\\s+", "");
		graphics = new BufferedImage(IMG_SZ, IMG_SZ, BufferedImage.TYPE_INT_RGB).getGraphics();
		targetUniformityChart1.print(graphics);
		ChartUtils.writePngToFile(targetUniformityChart1, new File(outFolder + "/" + name + ".png"));

	}

	public void writeQQplotData(boolean isReference, AbstractSureCallDataFile dataFile){
		dataFile.getSampleProperties().get("SELECTED_REFERENCE");
	}

	/**
	 * Base-10 log axis transform and its inverse, used for the depth axes.
	 */
	class LogTransform implements InvertibleTransform<Double>
	{
		@Override
		public Double transform(Double value) {
			return Math.log10(value);
		}

		@Override
		public Double inverseTransform(Double value) {
			return Math.pow(10, value);
		}
	}

	public void setAmpliconfile(String ampliconfile)
	{
		this.ampliconfile = ampliconfile;
	}

	/**
	 * Reads ampliconfile and writes the regions a read of designReadLen can reach to a file whose
	 * path is the lowercased amplicon path with amplicons replaced by sequencable. Amplicons up to
	 * twice the read length stay whole; longer ones become one read-length window at each end.
	 */
	private List<Interval> sequencableRegions() {

		List<Interval> uniqueIntervalList = null;

		IntervalList returnIntervalList = new IntervalList(header);
		String inline = null;
		FormatUtil format_util = new FormatUtil();

		SAMSequenceDictionary sequenceDictionary = returnIntervalList.getHeader().getSequenceDictionary();

		BufferedReader read_bed = null;
		PrintWriter pw = null;
		try {
			read_bed = new BufferedReader(new FileReader(ampliconfile));

			pw = new PrintWriter(new FileWriter(ampliconfile.toLowerCase().replaceAll("amplicons", "sequencable")));

			while ((inline = read_bed.readLine()) != null)
			{
				if (inline.trim().length() != 0)
				{
					if (inline.startsWith("chr"))
					{
						String[] fields = inline.split("\t");
						String sequence_name = fields[0];
						int start = format_util.parseInt(fields[1]);
						int end = format_util.parseInt(fields[2]);

						String regionName = fields[3].isEmpty() ? ""
								: fields[3];

						Interval intervalRead1 = null;
						Interval intervalRead2 = null;
						// BED starts are used as they are and the exclusive end becomes end - 1;
						// with designReadLen 100, amplicon 1000..1500 exceeds 200 and gives
						// 1000..1099 and 1400..1499.
						if (sequenceDictionary.getSequence(sequence_name) != null && end - start <= 2 * designReadLen)
						{
							intervalRead1 = new Interval(sequence_name, start, end - 1, false, regionName);
							returnIntervalList.add(intervalRead1);
							continue;
						}

						intervalRead1 = new Interval(sequence_name, start, start + designReadLen - 1, false,
								regionName);
						intervalRead2 = new Interval(sequence_name, end - designReadLen, end - 1, false, regionName);

						if (sequenceDictionary.getSequence(sequence_name) == null)
						{
							objLogger.debug("Ignoring interval for unknown reference: " + intervalRead1);
							continue;
						}

						returnIntervalList.add(intervalRead1);
						returnIntervalList.add(intervalRead2);
					}
				}
			}

			returnIntervalList.sort();
			uniqueIntervalList = returnIntervalList.getUniqueIntervals();

			for (Interval i : uniqueIntervalList)
			{
				// The end is written back in exclusive form.
				pw.println(i.getSequence()+"\t"+i.getStart()+"\t"+(i.getEnd()+1) +"\t"+i.getName());
			}

			pw.close();


		} catch (java.io.FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				read_bed.close();
			} catch (Exception e) {
			}
		}

		return uniqueIntervalList;
	}

	// Sorts the keys so that embedded numbers are compared numerically
	private static Set<String> sortNameKeys(Set<String> keyset)
	{
	    // Compares keys chunk by chunk, a chunk being a run of digits or of non-digits; digit
	    // chunks compare by length and then digit by digit, others as strings. Keys
	    // 1NoiseEstimate, 2NoOfWindowsUsed and 3LengthOfWindow therefore print in that order, and
	    // PctRegion5Read precedes PctRegion10Read.
	    SortedSet<String> sortedSet = new TreeSet<String>(new Comparator<String>()
	    {
	        @Override
	        public int compare(String o1, String o2) {
		        String str1 = "";
		        String str2 = "";

		        if((o1 instanceof String) && (o2 instanceof String))
		    	{
		    		str1 = o1;
		    		str2 = o2;
		    	}

		        int str1_length = 0;
		        int str2_length = 0;
		        int str1_chunk_length = 0;
		        int str1_index = 0;
		        int str2_index = 0;
		        int result = 0;

			    /* Move through the strings and compare */
		        str1_length = str1.length();
		        str2_length = str2.length();

			    while (str1_index < str1_length && str2_index < str2_length)
			    {
			        String str1_chunk = getChunk(str1, str1_length, str1_index);
			        str1_index += str1_chunk.length();

			        String str2_chunk = getChunk(str2, str2_length, str2_index);
			        str2_index += str2_chunk.length();

			        if (isDigit(str1_chunk.charAt(0)) && isDigit(str2_chunk.charAt(0)))
			        {
			            str1_chunk_length = str1_chunk.length();
			            result = str1_chunk_length - str2_chunk.length();
			            if (result == 0)
			            {
			                for (int i = 0; i < str1_chunk_length; i++) 
			                {
			                    result = str1_chunk.charAt(i) - str2_chunk.charAt(i);
			                    if (result != 0)
			                    {
			                        return result;
			                    }
			                }
			            }
			        }
			        else
			        {
			            result = str1_chunk.compareTo(str2_chunk);
			        }

			        if (result != 0)
			        {
			            return result;
			        }
			    }

			    // When all compared chunks match, the shorter key sorts first.
			    return str1_length - str2_length;
		    }

		    private final boolean isDigit(char ch)  
		    { 
		        return ch >= 48 && ch <= 57; 
		    } 
	
		    /**
		     * Length of string is passed in for improved efficiency (only need to calculate it once)
		     **/
		    private final String getChunk(String s, int slength, int marker)
		    {
		        // Returns the longest run of one kind, digits or non-digits, starting at marker.
		        StringBuilder chunk = new StringBuilder();
		        char c = s.charAt(marker);
		        chunk.append(c);
		        marker++;
		        if (isDigit(c))
		        {
		            while (marker < slength)
		            {
		                c = s.charAt(marker);
		                if (!isDigit(c))
		                {
		                    break;
		                }
		                chunk.append(c);
		                marker++;
		            }
		        }
		        else
		        {
		            while (marker < slength) 
		            {
		                c = s.charAt(marker);
		                if (isDigit(c))
		                {
		                    break;
		                }
		                chunk.append(c);
		                marker++;
		            }
		        }
		        return chunk.toString();
		    }
	    });

		sortedSet.addAll(keyset);
	    return sortedSet;
	}


	public QCCoverageData getSampleSeq() {
		return sampleSeq;
	}

	public void setSampleSeq(QCCoverageData sampleSeq) {
		this.sampleSeq = sampleSeq;
	}

	public QCMetricsContainer getQcMetrics()
	{
		return qcMetrics;
	}


	public void setDesignReadLen(int designReadLen) {
		this.designReadLen = designReadLen;
	}

	public String getAssayType()
	{
		return assayType;
	}

 	public void setAssayType(String assayType)
 	{
 		this.assayType = assayType;
 	}

 	public void setPlatform(String platformType) {
		this.platformType = platformType;
	}

	public int getRegion_padding() {
		return region_padding;
	}

	public void setRegion_padding(int region_padding) {
		this.region_padding = region_padding;
	}

	public Object getMedianBaseQV() {
		return medianBaseQV;
	}

	public void setMedianBaseQV(Object medianBaseQV) {
		this.medianBaseQV = medianBaseQV;
	}

	/**
	 * Runs PreProcess and Process on fixed local paths with a QCCoverageData receiver, so its
	 * quantile and reference depth outputs are written; no metric output method is called.
	 */
	public static void main(String args[])
	{
		String basedir = "C:/agilent/Agilent_SureCall_3.0.0.37/Server/CommonStorage/";

		String bedFile = basedir + "gprdesigns/GPRDesign1421930429930279655052/covered.bed";
		String bedFile2 = basedir + "gprdesigns/GPRDesign1421930429930279655052/covered.bed";
		String bedFile3 = basedir + "gprdesigns/gprdesign1421930429930279655052/covered_padded_100.bed";
		String annotationFolderPath = basedir+"Annotations/V2";
		String bamfile = "C:/agilent/Data/QXT/L001_N701-N501_MCSC6614DNA1_Sorted_22Jan2015_13_18_41_772.mdup.bam";
		QCMetricsCalculator cal = new QCMetricsCalculator(bedFile, bedFile2, bamfile, 20, true,
				"6_S1_L001_R1_001.fastq_22Jan2015_08_38_19_178", annotationFolderPath, bedFile3, true);

		cal.sampleSeq = new QCCoverageData();
		cal.sampleSeq.setJoboutputFolder("C:/agilent/Data/AML");
		cal.sampleSeq.setRef(true);

        // Replaces the sample ID given to the constructor before processing.
        cal.sampleId = "NA10831";


		try {
			if (cal.PreProcess())
			{
				cal.Process();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same parsing as the private overload for any sample ID, but percentDuplicate and the other
	 * metrics stay untouched.
	 */
	public int getDuplicateCounts(String folderPath, String sampleID)
	{
		File dupFile = new File(folderPath, sampleID+".duplicates.metrics.txt" );

		int dups = 0;
		int unpairedRead = 0;
		int pairedRead = 0;
		if(dupFile.exists())
		{
			String line ="";
			String headers = "";
			String values = "";
			try(BufferedReader br = new BufferedReader(new FileReader(dupFile))){
				while( (line = br.readLine()) !=null)
				{
					if(line.startsWith("#") || line.isEmpty())
					{
						continue;
					}
					 else if(line.startsWith("LIBRARY"))
					 {
						 headers = line;
						 continue;
					 }
					 else
					 {
						 if(headers != null)
						 {
							 values = line;
							 break;
						 }
					 }
				}

					String[] tokens = headers.split("\\s");
					String[] tvalues = values.split("\\s");
                    int space = -1;
					if(tokens.length < tvalues.length)
					{
						// count the non numeric tokens of the value line
						for( int i=0; i<tvalues.length; i++)
						{
							if(!StringUtils.isWhitespace(tvalues[i]) && !StringUtils.isNumeric(tvalues[i])
									&& tvalues[i].indexOf(".") <= -1)
							{
								space = space+1;
							}
						}
					}
					else
					{
						space = 0;
					}

					if(tokens.length == tvalues.length - space)	
					{
						for(int i=0; i<tokens.length;i++)
						{
							if(tokens[i].equals("UNPAIRED_READ_DUPLICATES"))
								unpairedRead = Integer.parseInt(tvalues[i+space]);

							if(tokens[i].equals("READ_PAIR_DUPLICATES"))
								pairedRead =  2 * Integer.parseInt(tvalues[i+space]);


						}
					}			


			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			dups =  pairedRead + unpairedRead;

			return dups;
		}

		else
		{
			return -1;
		}


	}



	/**
	 * Counters filled during the scan and summary; each get method builds a MultiValueMap where
	 * every key gets its description first and its value second, the order addMetrics and
	 * addPropertiesFor rely on.
	 */
	private static class QCMetricsContainer
	{
		long total_reads, total_uncollapsedreads, totalHQreads, totalHQbases, numAnalyzableTargetReads, analyzableTargetTerritory, multiplyMapped,
				numTargetBases, numSequencableBases, nearBaitTargetBases, offBaitBases, avgReadDepth, medianReadDepth, numCoveredReads, medianQV,
				moleculeDuplicatePer;

		int avgReadLength, totalTargetBases, targetBases1x, targetBases5x, targetBases10x, targetBases20x, targetBases50x, targetBases100x,
				targetBases200x, targetBases500x, targetBases1Kx, targetBases5Kx, targetBases10Kx, noTargetBases20foldMedian, numRegions,
				noTargetReads1, noTargetReads5, noTargetReads10, noTargetReads20, noTargetReads50, noTargetReads100, noTargetReads200, noTargetReads500,
				noTargetReads1000, noTargetReads5000, noTargetReads10000, numSurePaddedBaitReads, numSurePadded2xBaitReads, padding, dupreads;
		private float percentDuplicate;

		String qcFileName;
		double UnifThrq, fracZeroCoveredRegion;
		NumberFormat formatterM = new DecimalFormat("#,###,###");
		NumberFormat formatterD = new DecimalFormat("0.00");
		boolean incompleteMetrics;
		String assayType, platform;
		QCMetricsContainer()
		{
			total_reads = 0;
			total_uncollapsedreads = 0;
			totalHQreads = 0;
			totalHQbases = 0;
			numAnalyzableTargetReads = 0;
			analyzableTargetTerritory = 0;
			multiplyMapped = 0;
			numTargetBases = 0;
			numSequencableBases = 0;
			nearBaitTargetBases = 0;
			offBaitBases = 0;
			avgReadDepth = 0;
			medianReadDepth = 0;
			numCoveredReads = 0;
			medianQV = 0;
			avgReadLength = 0;
			totalTargetBases = 0;
			targetBases1x = 0;
			targetBases5x = 0;
			targetBases10x = 0;
			targetBases20x = 0;
			targetBases50x = 0;
			targetBases100x = 0;
			targetBases200x = 0;
			targetBases500x = 0;
			targetBases1Kx = 0;
			targetBases5Kx = 0;
			targetBases10Kx = 0;
			noTargetBases20foldMedian = 0;
			numRegions = 0;
			noTargetReads1 = 0;
			noTargetReads5 = 0;
			noTargetReads10 = 0;
			noTargetReads20 = 0;
			noTargetReads50 = 0;
			noTargetReads100 = 0;
			noTargetReads200 = 0;
			noTargetReads500 = 0;
			noTargetReads1000 = 0;
			noTargetReads5000 = 0;
			noTargetReads10000 = 0;
			numSurePaddedBaitReads =0;
			numSurePadded2xBaitReads =0;
			padding = 0;
			dupreads=0;
			moleculeDuplicatePer=0;
			percentDuplicate =  0;
			qcFileName = "";
			UnifThrq = 0;
			fracZeroCoveredRegion = 0;
			formatterM = new DecimalFormat("#,###,###");
			formatterD = new DecimalFormat("0.00");
			incompleteMetrics = false;
			assayType = "";
			platform = "";
		}

		/**
		 * Adds the duplicate count with its percent when isHalo would not match the design and
		 * isAllowedToAdd agrees; a -1 count shows as 0, and percentDuplicate 0.1234 shows as
		 * 12.34%.
		 */
		MultiMap getMetricsForInputFile(boolean removeDuplicates, boolean isInsertIfFound, boolean isHaloDesign)
		{
			MultiMap mmap = new MultiValueMap();
			boolean isAllowToAdd = isAllowedToAdd(removeDuplicates, isInsertIfFound);
			if ( !isHaloDesign && isAllowToAdd)
			{
	     		if(dupreads < 0)
	     			dupreads = 0;
	
				mmap.put("NumReadDuplicates", Messages.getMessage(151821));
				mmap.put("NumReadDuplicates", formatterM.format(dupreads) + " (" + formatterD.format(percentDuplicate*100) + "%)");
			  	
			}
			return mmap;
		}

		/**
		 * False only when duplicates were not removed and no existing properties file is being
		 * appended.
		 */
		boolean isAllowedToAdd(boolean isRemoveDuplicates, boolean isInsertIfFound)
		{
			if(!isInsertIfFound && !isRemoveDuplicates)
			{
				return false;
			}
			return true;
		}

		/**
		 * Read percentages divide by totalHQreads; the multiply-mapped line is left out for one
		 * platform, and padded read counts appear only for the padded assay with padding above
		 * zero, labelled with the padding and twice it.
		 */
		MultiMap getOverallQC()
		{
			MultiMap mmap = new MultiValueMap();
			mmap.put("NumAllReads", Messages.getMessage(151357));
			mmap.put("NumAllReads", formatterM.format(total_reads));

			mmap.put("NumHQReads", Messages.getMessage(151104));
			mmap.put("NumHQReads", formatterM.format(totalHQreads));

			if (!platform.equals("Ion Torrent")){
			mmap.put("NumMultiReads", Messages.getMessage(151355));
			mmap.put("NumMultiReads", formatterM.format(multiplyMapped) + " ("
					+ formatterD.format((multiplyMapped * 100f/totalHQreads)) + "%)");
			}

			mmap.put("ReadLengthAvg", Messages.getMessage(151105));
			mmap.put("ReadLengthAvg", new Integer(avgReadLength));

			mmap.put("TotalHQBases", Messages.getMessage(151106));
			mmap.put("TotalHQBases", formatterM.format(totalHQbases));

			mmap.put("QVMedian", Messages.getMessage(151107));
			mmap.put("QVMedian", formatterM.format(medianQV));

			// The covered-read and zero-coverage labels change for one assay type, while the
			// values stay the same.
			if(assayType.equals("ASSAY_HALO"))
			{
				mmap.put("NumReadsCovered", Messages.getMessage(151487));
				mmap.put("PctZeroCoveredRegion", Messages.getMessage(151502));
			}
			else
			{
				mmap.put("NumReadsCovered", Messages.getMessage(151108));
				mmap.put("PctZeroCoveredRegion", Messages.getMessage(151110));
			}

			mmap.put("NumReadsCovered", formatterM.format(numCoveredReads) + " ("
					+ formatterD.format((numCoveredReads * 100f/totalHQreads)) + "%)");
			mmap.put("PctZeroCoveredRegion", formatterD.format(fracZeroCoveredRegion));

			if (assayType.equals("ASSAY_SURESELECT") && (new Integer(padding)).intValue() > 0)
			{
				mmap.put("Numreads1xbp", Messages.applyPattern(151354,new String[] {(new Integer(padding)).toString()}));
				mmap.put("Numreads1xbp", formatterM.format(numSurePaddedBaitReads) + " ("
						+ formatterD.format((numSurePaddedBaitReads * 100f/totalHQreads)) + "%)");

				mmap.put("Numreads2xbp", Messages.applyPattern(151354,new String[] {(new Integer(padding*2)).toString()}));
				mmap.put("Numreads2xbp", formatterM.format(numSurePadded2xBaitReads) + " ("
						+ formatterD.format((numSurePadded2xBaitReads * 100f/totalHQreads)) + "%)");
			}

			return mmap;
		}

		/**
		 * Fixed zero values; the leading digits of the keys set their order after sortNameKeys.
		 */
		public MultiMap getCNVCallingAlgorithmMetrics()
		{
			MultiMap mmap = new MultiValueMap();
			mmap.put("1NoiseEstimate", Messages.getMessage(151916));
			mmap.put("1NoiseEstimate", new Double(0));
			mmap.put("3LengthOfWindow", Messages.getMessage(151918));
			mmap.put("3LengthOfWindow","0 kb");
			mmap.put("2NoOfWindowsUsed", Messages.getMessage(151917));
			mmap.put("2NoOfWindowsUsed", new Long(0));
			return mmap;
		}

		/**
		 * Combines moleculeDuplicatePer with the filtered-barcode count from sampleID.properties
		 * in folderPath. A blank or dash value becomes 0 and commas are removed before parsing, so
		 * 1,234 is formatted back as 1,234; if the file cannot be read only the duplicate
		 * percentage is returned.
		 */
		public MultiMap getMolecularBarCodeMetrics(String folderPath, String sampleID)
		{
			MultiMap mmap = new MultiValueMap();
			mmap.put("MoleculeDuplPer", Messages.getMessage(151828));
			mmap.put("MoleculeDuplPer", new Long(moleculeDuplicatePer));
			try {
				System.out.println("Executing**");
				File sampleFile = new File(folderPath, sampleID+".properties");
				FileInputStream fis = new FileInputStream(sampleFile);
				Properties properties = new Properties();
				properties.load(fis);

				System.out.println("Properties loaded from file "+ sampleFile.getAbsolutePath());
				System.out.println("Properties  "+ properties.getProperty("NUMBER_BARCODES_FILTERED_FOR_BASE_QUALITY"));
				System.out.println("Properties displayed "+ properties.get("NUMBER_BARCODES_FILTERED_FOR_BASE_QUALITY"));
				mmap.put("BarCodeFiltered_BaseQuality", Messages.getMessage(152615));
				String text = properties.getProperty("NUMBER_BARCODES_FILTERED_FOR_BASE_QUALITY");

				if(text == null || text.trim().isEmpty() || text.trim().equals("-"))
				{
					text = "0";
					mmap.put("BarCodeFiltered_BaseQuality", text);
				}
				else
				{
					text = text.replaceAll(",", "");
					mmap.put("BarCodeFiltered_BaseQuality", formatterM.format(Double.valueOf(text)));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			System.out.println("MoleculeDuplPer"+mmap.get("MoleculeDuplPer"));
			System.out.println("BarCodeFiltered_BaseQuality"+mmap.get("BarCodeFiltered_BaseQuality"));


			return mmap;
		}

		/**
		 * Average and median depth as whole numbers, on-target reads with their share of
		 * totalHQreads, on-target bases and the territory length.
		 */
		MultiMap getTargetQC()
		{
			MultiMap mmap = new MultiValueMap();
			mmap.put("ReadDepthAvg", Messages.getMessage(151111));
			mmap.put("ReadDepthAvg", new Long(avgReadDepth));
			mmap.put("ReadDepthMedian", Messages.getMessage(151112));
			mmap.put("ReadDepthMedian", new Long(medianReadDepth));
			mmap.put("NumTargetReads", Messages.getMessage(151358));

			mmap.put("NumTargetReads", formatterM.format(numAnalyzableTargetReads) + " ("
					+ formatterD.format((numAnalyzableTargetReads * 100f/totalHQreads)) + "%)");
			mmap.put("NumTargetReadBases", Messages.getMessage(151113));
			mmap.put("NumTargetReadBases", formatterM.format(numTargetBases));

			mmap.put("LenTargetBases", Messages.getMessage(151114));
			mmap.put("LenTargetBases", formatterM.format(analyzableTargetTerritory));

			return mmap;

		}


		/**
		 * Each bin is a percent of numRegions; 12 of 40 regions gives 30.00.
		 */
		MultiMap getTargetRegionStats()
		{
			MultiMap mmap = new MultiValueMap();
			mmap.put("PctRegion1Read", Messages.getMessage(151116));
			mmap.put("PctRegion1Read", formatterD.format((noTargetReads1 * 100f/numRegions)));
			mmap.put("PctRegion5Read", Messages.getMessage(151635));
			mmap.put("PctRegion5Read", formatterD.format((noTargetReads5 * 100f/numRegions)));
			mmap.put("PctRegion10Read", Messages.getMessage(151636));
			mmap.put("PctRegion10Read", formatterD.format((noTargetReads10 * 100f/numRegions)));
			mmap.put("PctRegion20Read", Messages.getMessage(151117));
			mmap.put("PctRegion20Read", formatterD.format((noTargetReads20 * 100f/numRegions)));
			mmap.put("PctRegion50Read", Messages.getMessage(151913));
			mmap.put("PctRegion50Read", formatterD.format((noTargetReads50 * 100f/numRegions)));
			mmap.put("PctRegion100Read", Messages.getMessage(151118));
			mmap.put("PctRegion100Read", formatterD.format((noTargetReads100 * 100f/numRegions)));
			mmap.put("PctRegion200Read", Messages.getMessage(151914));
			mmap.put("PctRegion200Read", formatterD.format((noTargetReads200 * 100f/numRegions)));
			mmap.put("PctRegion500Read", Messages.getMessage(151119));
			mmap.put("PctRegion500Read", formatterD.format(((float)noTargetReads500 * 100f/numRegions)));
			mmap.put("PctRegion1000Read", Messages.getMessage(151120));
			mmap.put("PctRegion1000Read", formatterD.format((noTargetReads1000 * 100f/numRegions)));
			mmap.put("PctRegion5000Read", Messages.getMessage(151121));
			mmap.put("PctRegion5000Read", formatterD.format((noTargetReads5000 * 100f/numRegions)));
			mmap.put("PctRegion10000Read", Messages.getMessage(151122));
			mmap.put("PctRegion10000Read", formatterD.format((noTargetReads10000 * 100f/numRegions)));

			return mmap;
		}

		/**
		 * Each bin is a percent of the target territory; 900 of 1000 bases at 20x gives 90.00.
		 */
		MultiMap getTargetBaseStats()
		{
			MultiMap mmap = new MultiValueMap();
			mmap.put("PctTargetBases1x", Messages.getMessage(151116));
			mmap.put("PctTargetBases1x", formatterD.format((targetBases1x * 100f/analyzableTargetTerritory)));
			mmap.put("PctTargetBases5x", Messages.getMessage(151635));
			mmap.put("PctTargetBases5x", formatterD.format((targetBases5x * 100f/analyzableTargetTerritory)));
			mmap.put("PctTargetBases10x", Messages.getMessage(151636));
			mmap.put("PctTargetBases10x", formatterD.format((targetBases10x* 100f/analyzableTargetTerritory)));
			mmap.put("PctTargetBases20x", Messages.getMessage(151117));
			mmap.put("PctTargetBases20x", formatterD.format((targetBases20x* 100f/analyzableTargetTerritory)));
			mmap.put("PctTargetBases50x", Messages.getMessage(151913));
			mmap.put("PctTargetBases50x", formatterD.format((targetBases50x* 100f/analyzableTargetTerritory)));
			mmap.put("PctTargetBases100x", Messages.getMessage(151118));
			mmap.put("PctTargetBases100x", formatterD.format((targetBases100x* 100f/analyzableTargetTerritory)));
			mmap.put("PctTargetBases200x", Messages.getMessage(151914));
			mmap.put("PctTargetBases200x", formatterD.format((targetBases200x* 100f/analyzableTargetTerritory)));
			mmap.put("PctTargetBases500x", Messages.getMessage(151119));
			mmap.put("PctTargetBases500x", formatterD.format((targetBases500x* 100f/analyzableTargetTerritory)));
			mmap.put("PctTargetBases1000x", Messages.getMessage(151120));
			mmap.put("PctTargetBases1000x", formatterD.format((targetBases1Kx* 100f/analyzableTargetTerritory)));
			mmap.put("PctTargetBases5000x", Messages.getMessage(151121));
			mmap.put("PctTargetBases5000x", formatterD.format((targetBases5Kx* 100f/analyzableTargetTerritory)));
			mmap.put("PctTargetBases10000x", Messages.getMessage(151122));
			mmap.put("PctTargetBases10000x", formatterD.format((targetBases10Kx* 100f/analyzableTargetTerritory)));
			return mmap;
		}

		/**
		 * Logs raw counts and ratios for debugging; the specificity and on-target base ratios
		 * divide by totalHQbases.
		 */
		void printMetrics()
		{
			objLogger.debug("Median Base Quality:\t\t" + this.medianQV);
			objLogger.debug("Total HQ uniquely mapped reads:\t\t" + this.totalHQreads);
			objLogger.debug("Average Read length:\t\t" + this.avgReadLength);
			objLogger.debug("Total number of mapped bases:\t\t" + this.totalHQbases);
			objLogger.debug("Number of reads on Target:\t\t" + this.numAnalyzableTargetReads);
			objLogger.debug("Percentage reads on Target:\t\t" + numAnalyzableTargetReads*1.0f/totalHQreads);
			objLogger.debug("Specificity Sequencable:\t\t" + ((float) numSequencableBases*1.0f/totalHQbases));
			objLogger.debug("Percentage mapped bases on Target:\t\t" + (float) numTargetBases*1.0f/totalHQbases);
			objLogger.debug("Average Read Depth:\t\t" + this.avgReadDepth);
			objLogger.debug("Median Read Depth:\t\t" + this.medianReadDepth);
			objLogger.debug("Pct zero coverage for covered region:\t\t" + this.fracZeroCoveredRegion);
			objLogger.debug("BAM iterator problem: "+incompleteMetrics);
		}

	}
}
