/*
 * Splits a stream of VCF entries, merged from one or more inputs, into chunks of up to
 * MAX_ROWS_IN_VCF rows, annotates each chunk from several sources and writes it out. Each chunk
 * task reads its rows through iterators and look-ahead slots it shares with the other chunks, then
 * forks the task for the next chunk. It submits dbNSFP, SnpEff, optional database and CNV backbone
 * annotators to the pool and queries the NCBI Variation Reporter over HTTP, falling back to the
 * ClinVarAnnotator and DesignAnnotator tasks when that yields no variants. The nested VcfAnnotator
 * applies the collected maps to the entries, splitting the rows further. A chain of latches keeps
 * writing in chunk order: a chunk waits on the latch it was given and releases the one it hands
 * on, and the chunk that finds no rows counts down the shared finish latch.
 */
package com.telvizo.mutation.steps;

import ca.mcgill.mcb.pcingola.snpEffect.Config;
import ca.mcgill.mcb.pcingola.stats.ChangeEffectResutStats;
import ca.mcgill.mcb.pcingola.util.GPRException;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.annotation.util.SurecallAnnotationUtil;
import com.telvizo.genepanel.constants.Keys;
import com.telvizo.genepanel.job.AnalysisType;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.job.util.MutationJobUtil;
import com.telvizo.genepanel.proxy.ProxyUtil;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.GenePanelUtility;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.PrecisStrings;
import com.telvizo.genepanel.utility.PropertyFileReaderWriter;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.BAMRegion;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.steps.annotations.IAnnotator;
import com.telvizo.mutation.steps.annotations.ITrackAnnotator;
import com.telvizo.mutation.steps.filebasedAnnotations.DesignAnnotator;
import com.telvizo.utils.CustomList;
import com.telvizo.utils.CytoSeqDesignFiles;
import com.telvizo.utils.DesignUtil;
import com.telvizo.utils.ExtendedHashMap;
import com.telvizo.variants.Algorithms.SureCallDecisionRule;
import com.telvizo.variants.Algorithms.SureCallRulesFactory;
import com.telvizo.variants.Algorithms.factory.AnnotatorFactory;
import com.telvizo.variants.common.Utils;
import com.telvizo.variants.common.VariantPrecis;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Annotates chunks of VCF entries from several sources and writes them out in order.
 */
public class NCBIVariationReportGenerator extends RecursiveAction {

    private final static Logger log = Logger.getLogger(NCBIVariationReportGenerator.class.getName());
    private static final long serialVersionUID = 1L;

    /**
     * Seconds allowed per get attempt in waitToGetAnnotation when WAIT_TO_COMPLETE is false; the
     * constructor replaces it from the TIME_OUT_FOR_WAIT property and keeps 10 if that value does
     * not parse.
     */
    public int TIME_OUT_FOR_WAIT = 10;
    /**
     * Header name that VcfAnnotator writes into the VCF ID column instead of an INFO field; it is
     * also the first slot of the NCBI map's HEADER array.
     */
    private static final String ID = "ID";
    /**
     * Rows per chunk. Because it is static, a value read by any constructor applies to every
     * instance, including chunks already reading.
     */
    private static int MAX_ROWS_IN_VCF = 500;
    /**
     * Number of timed get attempts per annotation task when not waiting for completion; static,
     * like MAX_ROWS_IN_VCF.
     */
    private static int MAX_ATTEMPT_FOR_FUTURE_GET = 5;

    /**
     * VCF text sent to NCBI: the header followed by the chunk's non-indel entries. It stays null
     * when the chunk reads no rows, and compute uses that to detect the end of input.
     */
    private StringBuffer buffer;
    /**
     * Look-ahead slots, one per input, shared by every task of the chain; a slot holds an entry
     * already read but not yet placed in a row, and null means it must be refilled.
     */
    private VcfEntry[] currentEntries;
    /**
     * One iterator per input, shared across the chain, so each chunk continues from where the
     * previous one stopped reading.
     */
    private Iterator<VcfEntry>[] currentEntryIterator;

    /**
     * Rows read by this chunk; compute stops reading once it reaches MAX_ROWS_IN_VCF.
     */
    private int rowCnt = 0;
    private Properties prop;
    /**
     * Rows of this chunk. Each inner list has one slot per input, holding that input's entry at
     * the row's position or null; the field is set to null after writing.
     */
    private ArrayList<ArrayList<VcfEntry>> vcfEntries;
    private NCBIAnnotationDetails annotationDetails;
    private HashMap<String, String> dbSNFPAnnotationDetails;
    private String dbSNFPFolder;
    private BufferedWriter[] writers;
    /**
     * Latch this chunk waits on before writing. The previous chunk counts it down after its own
     * write, which keeps the output in chunk order.
     */
    private CountDownLatch writeSignal;
    private String vcfHeaders;
    private ForkJoinPool threadPool;
    // NCBI
    private boolean useProxy;
    private String proxyDomain;
    private String proxyHost;
    private String proxyPort;
    private String proxyUser;
    private String proxyPassword;
    private String effectsConfig;
    private Config config;

    private int level;
    /**
     * Shared by the whole chain and counted down only by the chunk that finds no more rows.
     */
    private CountDownLatch finishSignal;
    private AnnotatorFactory annotatorFactory;
    private SureCallJobArguements sureCallJobArguements;
    /**
     * Decision rules and category names per factory. VcfAnnotator indexes both by input position,
     * and a factory whose createRules or getNames throws leaves its slot null.
     */
    private SureCallDecisionRule[][] categorizationRules;
    private String[][] names;
    private SureCallRulesFactory[] factories;
    /**
     * Track properties per input position, used by VcfAnnotator to add track annotations to that
     * input's entries.
     */
    private Properties[] selectedTrackDetailsForAnnotating;
    /**
     * Filtering track annotators per input position; an entry their track does not cover is
     * skipped while reading.
     */
    private ArrayList<IAnnotator> filterTrackAnnotatorList;

    private boolean isOverwriteAnnotatedValuesFromTracks = false;
    private HashMap<String, String> renameDBSNFPAnnotationHeader;
    private boolean writeFiles = true;
    private boolean filterIndel = false;
    private boolean useAnnotationFlag;
    private VariantPrecis precis;
    private List<ChangeEffectResutStats> stats;
    private boolean waitToComplete = true;
    private String dbNSFPVersion;
    /**
     * Per-input indel settings filled by initIndelFileValues: fraction of supporting reads,
     * allowed spread of realigned indel lengths, and BAM path.
     */
    float[] thresholdValues = null;
    double[] varianceInIndelValues = null;
    String[] bamFiles = null;

    public boolean isWriteFiles() {
	return writeFiles;
    }

    public void setWriteFiles(boolean writeFiles) {
	this.writeFiles = writeFiles;
    }

    /**
     * Constructor
     */
    public NCBIVariationReportGenerator(int level, ForkJoinPool threadPool, String dbSNFPFolder,
	    HashMap<String, String> dbSNFPAnnotationDetails, HashMap<String, String> renameDBSNFPAnnotationHeader,
	    NCBIAnnotationDetails annotationDetails, VcfEntry[] currentEntries,
	    Iterator<VcfEntry>[] currentEntryIterator, String header, Properties prop, BufferedWriter[] writers,
	    CountDownLatch writeSignal, CountDownLatch finishSignal, String effectsConfig, Config config,
	    AnnotatorFactory annotatorFactory, SureCallJobArguements sureCallJobArguements,
	    SureCallRulesFactory[] factories, Properties[] selectedTrackDetailsForAnnotating,
	    ArrayList<IAnnotator> filterTrackAnnotatorList, boolean useAnnotationFlag, List<ChangeEffectResutStats> stats) {

	this.useAnnotationFlag = useAnnotationFlag;
	this.level = level;
	this.currentEntries = currentEntries;
	this.currentEntryIterator = currentEntryIterator;
	this.prop = prop;
	this.vcfEntries = new ArrayList<ArrayList<VcfEntry>>();
	this.annotationDetails = annotationDetails;
	this.dbSNFPAnnotationDetails = dbSNFPAnnotationDetails;
	this.dbSNFPFolder = dbSNFPFolder;
	this.renameDBSNFPAnnotationHeader = renameDBSNFPAnnotationHeader;
	this.writers = writers;
	this.writeSignal = writeSignal;
	this.vcfHeaders = header;
	this.threadPool = threadPool;
	this.effectsConfig = effectsConfig;
	this.config = config;
	this.finishSignal = finishSignal;
	// Proxy settings are read once per task, before any HTTP request is built.
	detemineProxyDetails();
	this.annotatorFactory = annotatorFactory;
	this.sureCallJobArguements = sureCallJobArguements;
	this.factories = factories;
	names = new String[this.factories.length][];
	categorizationRules = new SureCallDecisionRule[this.factories.length][];
	// Rules and names are built eagerly so VcfAnnotator can look them up by input position without
	// further calls.
	for (int i = 0; i < factories.length; i++) {
	    try {
		categorizationRules[i] = this.factories[i].createRules();
		names[i] = this.factories[i].getNames();

	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	}

	this.selectedTrackDetailsForAnnotating = selectedTrackDetailsForAnnotating;
	this.filterTrackAnnotatorList = filterTrackAnnotatorList;
	precis = new VariantPrecis(this.sureCallJobArguements);
	// An unparsable TIME_OUT_FOR_WAIT value is printed and the field keeps its current value.
	String TIME_OUT_FOR_WAIT_STR = this.prop.getProperty("TIME_OUT_FOR_WAIT", "10");
	try {
	    TIME_OUT_FOR_WAIT = Integer.valueOf(TIME_OUT_FOR_WAIT_STR);
	} catch (NumberFormatException e) {
	    e.printStackTrace();
	}
	// Boolean.valueOf gives false for anything other than a case-insensitive "true", so any other
	// text switches to timed waiting.
	waitToComplete = Boolean.valueOf(this.prop.getProperty("WAIT_TO_COMPLETE", "true"));
	// The MAX_ROWS_IN_VCF key only gates this block; the chunk size itself is read from
	// NCBI_RECORD_CHUNK_SIZE. If that key is missing, Integer.valueOf(null) throws
	// NumberFormatException, which is caught and leaves the static unchanged.
	if (this.prop.containsKey("MAX_ROWS_IN_VCF")) {
	    String MAX_ROWS_IN_VCF_STR = (String) this.prop.get("NCBI_RECORD_CHUNK_SIZE");
	    try {
		MAX_ROWS_IN_VCF = Integer.valueOf(MAX_ROWS_IN_VCF_STR);
	    } catch (NumberFormatException e) {
		e.printStackTrace();
	    }
	    // The attempt count is replaced in the same way, only when the gating key is present and
	    // the value parses.
	    String MAX_ATTEMPT_FOR_FUTURE_GET_STR = (String) this.prop.get(Keys.MAX_ATTEMPT_FOR_FUTURE_GET);
	    try {
		MAX_ATTEMPT_FOR_FUTURE_GET = Integer.valueOf(MAX_ATTEMPT_FOR_FUTURE_GET_STR);
	    } catch (NumberFormatException e) {
		e.printStackTrace();
	    }

	}
	this.stats = stats;
    }

    /**
     * Reads rows until the input ends or MAX_ROWS_IN_VCF rows are taken, then annotates and writes
     * them through doWork, which also forks the next chunk.
     */
    @Override
    protected void compute() {

	long startTime = Calendar.getInstance().getTimeInMillis();

	 VcfEntry entry = null;
	 while ((entry = getNextEntry(currentEntries, currentEntryIterator)) != null) {
	     // The buffer is created lazily, so it stays null when no row is read, and the header is
	     // sent only once at its start.
	     if (buffer == null) {
			buffer = new StringBuffer();
			buffer.append(this.vcfHeaders);
	     }
	     // Indels are still counted and kept in vcfEntries for annotation and writing, but they
	     // are left out of the text sent to NCBI.
	     if(!entry.isInDel())
	     	buffer.append(entry.toString() + "\n");

	     rowCnt++;
	     // With the default of 500, this chunk takes rows 1 to 500 and the chunk forked in doWork
	     // starts reading at row 501.
	     if (rowCnt >= MAX_ROWS_IN_VCF) {
		break;
	     }
	 }

	 // No rows means this is the last task of the chain. It waits until the previous chunk has
	 // passed its write step before counting down finishSignal, and each chunk waits for its
	 // predecessor in the same way, so finishSignal is released after every earlier chunk.
	 if (buffer == null) {
	     try {
		 this.writeSignal.await();
	     } catch (InterruptedException e) {
	 	e.printStackTrace();
	     }
	     finishSignal.countDown();
	     return;
	 }
	 // doWork forks the next chunk itself; its return value is not used here.
	 doWork();
	 // Drops this chunk's references to rows, header and buffer so their memory can be reclaimed
	 // while later chunks run, then flushes each writer again.
	 if (writeFiles) {
	    vcfEntries = null;
	    vcfHeaders = null;
	    buffer = null;
	    currentEntries = null;
	    for (int i = 0; i < writers.length; i++) {

		try {
		    writers[i].flush();
		} catch (IOException ex) {
		    ex.printStackTrace();
		}
	    }
	 }
    }

    public ArrayList<ArrayList<VcfEntry>> getVcfEntries() {
    	return vcfEntries;
    }

    public void setVcfEntries(ArrayList<ArrayList<VcfEntry>> vcfEntries) {
    	this.vcfEntries = vcfEntries;
    }

    /**
     * Starts the annotators for this chunk, forks the next chunk, fetches NCBI or fallback
     * annotations, applies all maps, then waits its turn and writes. It returns the forked
     * next-chunk task.
     */
    private NCBIVariationReportGenerator doWork() {

    long startTime = System.currentTimeMillis();
    log.debug("Started NCBIVariationReportGenerator -doWork() for chunk level:"+this.level);
    // dbNSFP
	dbNSFPVersion = SurecallAnnotationUtil.getdbNSFPAnnoatationVersion(
		sureCallJobArguements.getJobArguements().getGenomeBuild());
	DbNSFPAnnotator dbSNFPAnnotator = new DbNSFPAnnotator(level, dbSNFPFolder,
		dbNSFPVersion, vcfEntries, dbSNFPAnnotationDetails);
	try {
	    if (PipelineUtil.getBooleanProperty("USE_NEW_DBNSFPANNOTATOR",false))
		BinarySearchWithComparator.createListForChromosomeInfo(this.dbSNFPFolder,
	    		this.dbNSFPVersion);
	}catch(Exception e) {
		e.printStackTrace();
	}
	// dbNSFP is submitted first so that it runs while the other tasks and the NCBI request are
	// prepared.
	ForkJoinTask<HashMap<String, String[]>> dbSNFPAnnotationTask = this.threadPool.submit(dbSNFPAnnotator);
	// backbone / spike-in annotation for CNV jobs
	JobArguments jobArgs = this.sureCallJobArguements.getJobArguements();
	String jobType = null;
	// The ANALYSIS_TYPE job property decides whether the backbone/spike-in task runs; only the
	// exact value "CNV" adds it.
	Object type = jobArgs.getJobProperties().get("ANALYSIS_TYPE");
	if (type != null) {
	    jobType = type.toString();
	}
	ForkJoinTask<HashMap<String, Byte>> backboneSpikinAnnotationTask = null;
	if (jobType != null && jobType.equals("CNV")) {
	    ExtendedHashMap annotatorInfo;
	    // Design folders come from the first data file of the job only.
	    AbstractSureCallDataFile abstractSureCallDataFile = jobArgs.getSureCallDataFile().getDataList().get(0);
	    annotatorInfo = abstractSureCallDataFile.getDesignInfo();
	    if (annotatorInfo != null) {
		String bbFolder = annotatorInfo.get("BACKBONE_DESIGN_FOLDER_PATH").toString();
		String custFolder = annotatorInfo.get("CUSTOM_DESIGN_FOLDER_PATH").toString();
		// Each design folder prefers its covered-region file and falls back to the target file
		// when the covered one is missing or cannot be found.
		File bbFile = DesignUtil.getFileFromDesignFolder(new File(bbFolder), CytoSeqDesignFiles.COVERED_FILE);
		if (bbFile == null || !bbFile.exists()) {
		    bbFile = DesignUtil.getFileFromDesignFolder(new File(bbFolder), CytoSeqDesignFiles.TARGET_FILE);
		}
		File custFile = DesignUtil.getFileFromDesignFolder(new File(custFolder),
			CytoSeqDesignFiles.COVERED_FILE);
		if (custFile == null || !custFile.exists()) {
		    custFile = DesignUtil.getFileFromDesignFolder(new File(custFolder),
			    CytoSeqDesignFiles.TARGET_FILE);
		}

		// Padding applies only when REGION_PADDING_FLAG parses as true. For example, flag "true"
		// with REGION_PADDING "50" gives 50, while a non-numeric padding resets it to 0.
		int regionPaddingAdj = 0;
		HashMap paramHash = jobArgs.getSureCallDataFile().getAnalysisMethod().getParamHashMap();
		try {
		    if (paramHash.get("REGION_PADDING_FLAG") != null
			    && Boolean.valueOf((String) paramHash.get("REGION_PADDING_FLAG"))) {
			regionPaddingAdj = Integer.parseInt((String) paramHash.get("REGION_PADDING"));
		    }
		} catch (NumberFormatException e) {
		    regionPaddingAdj = 0;
		}
		// Without both design files no backbone task is submitted and its map stays null, so this
		// chunk sets no ONESEQ_DESIGN_TYPE.
		if (custFile != null && bbFile != null) {
		    BackboneSpikinAnnotator backboneSpikinAnnotator = new BackboneSpikinAnnotator(0,
			    vcfEntries, bbFile.getAbsolutePath(), custFile.getAbsolutePath(), regionPaddingAdj);
		    backboneSpikinAnnotationTask = this.threadPool.submit(backboneSpikinAnnotator);
		}

	    }
	}

	SnpEffectAnnotator snpEffectAnnotator = new SnpEffectAnnotator(level, effectsConfig, config, vcfEntries,
		precis);
	// SnpEff runs for every chunk that has rows; its map supplies the EFF values and the effect
	// text used to order HGVS strings.
	ForkJoinTask<HashMap<String, String[]>> snpEffectTask = threadPool.submit(snpEffectAnnotator);

	// DBAnnotator
	ForkJoinTask<HashMap<String, String[]>> dbAnnotationTask = null;

	// The database annotator runs only when useAnnotationFlag is set; otherwise dbAnnotationTask
	// stays null and no DB annotations are applied.
	if (useAnnotationFlag) {
	    DBAnnotator dbAnnotator = new DBAnnotator(level, annotatorFactory, vcfEntries, sureCallJobArguements);
	    dbAnnotationTask = threadPool.submit(dbAnnotator);
	}

	// next split
	CountDownLatch countDownLatch = new CountDownLatch(1);
	// The next chunk shares the iterators, look-ahead slots, writers, pool and finishSignal. This
	// chunk has finished reading before the fork, so rows are read in order across the chain.
	NCBIVariationReportGenerator task3 = new NCBIVariationReportGenerator(level+1, threadPool, this.dbSNFPFolder, this.dbSNFPAnnotationDetails, this.renameDBSNFPAnnotationHeader, this.annotationDetails, this.currentEntries,
		this.currentEntryIterator, this.vcfHeaders, this.prop, this.writers, countDownLatch, this.finishSignal,
		this.effectsConfig, this.config, this.annotatorFactory, this.sureCallJobArguements, this.factories,
		this.selectedTrackDetailsForAnnotating, this.filterTrackAnnotatorList, this.useAnnotationFlag, this.stats);

	// Default source name, replaced below once NCBI or a fallback source supplies data.
	String annotationSourceUsed = Messages.getMessage(150933);

	// NCBI

	HashMap<String, String[]> ncbiAnotationMap = null;

	try {
		// The next chunk inherits writeFiles, so the whole chain either writes or skips writing.
		task3.setWriteFiles(this.writeFiles);
		task3.fork();
	    // USE_NCBI_VARIATIONREPORTER defaults to true; when false, responseStr stays null and the
	    // fallback sources are used.
	    boolean useNCBIFlag = PipelineUtil.getBooleanProperty(
		    "USE_NCBI_VARIATIONREPORTER", true);
	    String responseStr = null;
	    if (useNCBIFlag) {
	    	long startTime1 = System.currentTimeMillis();
	    	responseStr = getNCBIResponse();
	    	long endTime1 = System.currentTimeMillis();
	    	log.debug("Total time required to fetch annotations from NCBI for chunk level:"+this.level+" is "+(endTime1-startTime1));
	    }
	    
	    // The response is treated as tab-separated lines and parsed into a map keyed by
	    // chromosome, position and allele.
	    if (responseStr != null) {
	    	long startTime1 = System.currentTimeMillis();
		String[] ncbiResponseLines = responseStr
			.split("\n");
		ncbiAnotationMap = createNCBIAnotationMap(ncbiResponseLines);
		long endTime1 = System.currentTimeMillis();
		log.debug("Total time required to createNCBIAnotationMap() completed for chunk level:"+this.level+" is "+(endTime1-startTime1));
	    }
	} catch (Exception e) {
	    // fall back to the next annotation source
	}
	long waitStartTime = System.currentTimeMillis();
	try{
	// The map always holds a HEADER entry, so a size above 1 means NCBI returned at least one
	// variant. For example, HEADER plus three keys gives 4, and NCBI is named as the source.
	if (ncbiAnotationMap != null && ncbiAnotationMap.size() > 1) {
	    annotationSourceUsed = Messages.getMessage(151351);
	} else {
	    // Fallback path: the ClinVar task and then the design task are submitted and awaited one
	    // after the other.
	    ClinVarAnnotator clinVarAnnotator = new ClinVarAnnotator(level,
		    annotatorFactory, vcfEntries, sureCallJobArguements);
	    ForkJoinTask<HashMap<String, String[]>> clinVarAnnotationTask = threadPool
		    .submit(clinVarAnnotator);
	    ncbiAnotationMap = waitToGetAnnotation(clinVarAnnotationTask, "clinVarAnnotator");
	    DesignAnnotator designAnnotator = new DesignAnnotator(
		    annotatorFactory, sureCallJobArguements, vcfEntries);
		ForkJoinTask<HashMap<String, String[]>> designAnnotationTask = threadPool
			.submit(designAnnotator);
		HashMap<String, String[]> designAnnotationMap = waitToGetAnnotation(designAnnotationTask, "designAnnotator");
		// Only design data is available, so it replaces the empty ClinVar result.
		if (ncbiAnotationMap == null && designAnnotationMap != null
			&& designAnnotationMap.size() > 1) {
		    ncbiAnotationMap = designAnnotationMap;
		    annotationSourceUsed = Messages
			    .getMessage(151349);
		} else if (designAnnotationMap != null && ncbiAnotationMap != null
			&& designAnnotationMap.size() > 1) {
		    // For each design key: when ClinVar has an array whose text shows a null, null or
		    // blank slots are filled from the design array at the same position; otherwise the
		    // design array is stored under the key, replacing any ClinVar array. For example,
		    // ClinVar [a, null, c] and design [x, y, z] give [a, y, c].
		    for (Map.Entry<String, String[]> entry : designAnnotationMap
			    .entrySet()) {
			String key = entry.getKey();
			String[] clinVarInfoArray = ncbiAnotationMap.get(key);
			String[] designedBasedInfoArray = entry.getValue();
			if (clinVarInfoArray != null
				&& Arrays.toString(clinVarInfoArray).contains("null")) {
			    for (int i = 0; i < clinVarInfoArray.length; i++) {
				if (clinVarInfoArray[i] == null
					|| "".equalsIgnoreCase(clinVarInfoArray[i].trim())) {
				    if (designedBasedInfoArray[i] != null
					    && !"".equalsIgnoreCase(designedBasedInfoArray[i].trim()))
					clinVarInfoArray[i] = designedBasedInfoArray[i];

				}
			    }
			} else
			    ncbiAnotationMap.put(key, designedBasedInfoArray);
		    }
		    annotationSourceUsed = Messages
			    .getMessage(151349)
			    + ";"
			    + Messages.getMessage(151347);
		} else {
		    // When the design data is missing or holds only a header, ClinVar alone is named as
		    // the source, provided it returned a map.
		    if ((designAnnotationMap == null || designAnnotationMap
			    .size() == 1)
			    && ncbiAnotationMap != null)
			annotationSourceUsed = Messages
				.getMessage(151347);
		}
	}

	// The chosen source name is stored on the shared job arguments under ANNOTATION_SOURCE_TYPE.
	jobArgs.addJobProperty("ANNOTATION_SOURCE_TYPE",
		annotationSourceUsed);
	System.out.println("ANNOTATION_SOURCE: " + annotationSourceUsed);
	log.debug("Annotation source used for NCBI:"+annotationSourceUsed+": for chunk level:"+this.level);

	// These waits come after the NCBI request, so the dbNSFP, backbone, SnpEff and DB tasks run
	// during the HTTP round trip.
	HashMap<String, String[]> dbSNFPAnnotation  = waitToGetAnnotation(dbSNFPAnnotationTask, "dbSNFPAnnotator");
	
	//only get backbone annotation if CNV
	HashMap<String, Byte> backboneSpikinAnnotation = null;
	if (backboneSpikinAnnotationTask != null) {
		backboneSpikinAnnotation  = waitToGetAnnotation(backboneSpikinAnnotationTask, "backboneSpikinAnnotator");
	}
	
	HashMap<String, String[]> snpEffectAnnotation = waitToGetAnnotation(snpEffectTask, "snpEffectAnnotator");

	// The SnpEff statistics object is read only after its task has been awaited, and it is added
	// to the list shared by all chunks.
	stats.add(snpEffectAnnotator.getChangeEffectResutStats());

	HashMap<String, String[]> dbAnnotation = null;
	if (dbAnnotationTask != null) {
	    dbAnnotation = waitToGetAnnotation(dbAnnotationTask, "dbAnnotator");
	}
	long endTime1 = System.currentTimeMillis();
	// Applies every map to this chunk's rows in the pool; annotateVCFEntries blocks until all rows
	// are done.
	annotateVCFEntries(ncbiAnotationMap, dbSNFPAnnotation,
			this.renameDBSNFPAnnotationHeader,
			snpEffectAnnotation, dbAnnotation, backboneSpikinAnnotation);
	long endTime2 = System.currentTimeMillis();
	log.debug("Total time required for annotateVCFEntries() for chunk level:"+this.level+" is "+(endTime2-endTime1));
	endTime1 = endTime2;
	
	// Clears the map references so they can be reclaimed before this chunk waits for its turn to
	// write.
	dbSNFPAnnotation = null;
	ncbiAnotationMap = null;
	snpEffectAnnotation = null;
	dbAnnotation = null;
	backboneSpikinAnnotation = null;
	endTime2 = System.currentTimeMillis();
	waitStartTime = endTime2;

	} catch (ParseException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	} finally {

		// The finally block runs even when annotation throws. This chunk still waits its turn,
		// writes whatever rows it has and releases the next chunk; without the countDown, the rest
		// of the chain would block forever on its writeSignal.
		try {
			this.writeSignal.await();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		try {
			if (this.writeFiles) {
				long endTime3 = System.currentTimeMillis();
				log.debug("waiting time to start writing chunk level:"+this.level+" is "+(endTime3-waitStartTime));
				long writeStartTime = System.currentTimeMillis();
				writeVCFFiles();
				endTime3 = System.currentTimeMillis();
				log.debug("time required to write chunk level:"+this.level+" is "+(endTime3-writeStartTime));
				for (int i = 0; i < writers.length; i++) {
					try {
						writers[i].flush();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		countDownLatch.countDown();
	}
	long endTime1 = System.currentTimeMillis();
	log.debug("Completed NCBIVariationReportGenerator -doWork() for chunk level:"+this.level+" is "+(endTime1-startTime));

	return task3;

    }
    
    /**
     * Returns a task's result, or null when it fails, is interrupted or, in timed mode, does not
     * finish. With waitToComplete it blocks; otherwise it makes up to MAX_ATTEMPT_FOR_FUTURE_GET
     * timed attempts.
     */
    private <T> T waitToGetAnnotation(ForkJoinTask<T> forkJoinTask, String source) {
    	
    	long startTime1 = System.currentTimeMillis();
	    T map = null;
	    if (forkJoinTask != null) {
	    	if (!this.waitToComplete) {
	    	int cnt = 0;
	    		// cnt++ < MAX lets cnt run from 0 to MAX-1, so with the defaults there are 5
	    		// attempts of 10 seconds, about 50 seconds in total, before null is returned. A
	    		// task that failed throws ExecutionException on each attempt, so it uses up the
	    		// attempts without waiting.
	    		while (map == null && cnt++ < MAX_ATTEMPT_FOR_FUTURE_GET) {
	    		    try {
	    		    	
	    		    	map = forkJoinTask.get(TIME_OUT_FOR_WAIT,
	    			    TimeUnit.SECONDS);
	    		    } catch (InterruptedException e) {
	    		    	log.error(cnt+"InterruptedException for "+source);
	    		    } catch (ExecutionException e) {
	    		    	log.error(cnt+"ExecutionException for "+source);
	    		    } catch (TimeoutException e) {
	    		    	log.error(cnt+"TimeoutException for "+source);
	    		    }
	    		}
	    	}else {
	    		try {
	    	    	
	    	    	// Blocking get: an interrupt or task failure is logged and null is returned.
	    	    	map = forkJoinTask.get();
	    		    } catch (InterruptedException e) {
	    		    	log.error("InterruptedException for "+source);
	    		    } catch (ExecutionException e) {
	    		    	log.error("ExecutionException for "+source);
	    		    }	
	    	}
	
	    }
	    long endTime1 = System.currentTimeMillis();
	log.debug("Total time required to fetch annotations from "+source+" for chunk level:"+this.level+" is "+(endTime1-startTime1));
	    return map;
    }

    /**
     * Writes each row's entries to the writer at the same input position. A missing REF is filled
     * from the reference genome first, and in targeted reporting entries outside the design are
     * skipped.
     */
    private void writeVCFFiles() throws IOException {
	for (ArrayList<VcfEntry> arrayList : vcfEntries) {

	    for (int i = 0; i < arrayList.size(); i++) {
		if (arrayList.get(i) != null) {

		    VcfEntry entry = arrayList.get(i);
		    try {
			// A null or blank REF is read from the reference, from the entry start to the start
			// plus the length of the ALT text, and each byte is turned into one character.
			if (entry.getRef() == null
				|| entry.getRef().trim().isEmpty()
				|| entry.getRef().trim().equalsIgnoreCase("")) {
			    ReferenceSequence sequence = getGenomeSequence();
			    byte[] bases = sequence.getSequence(entry
				    .getChromosomeNameOri(), entry.getStart(),
				    entry.getStart()
					    + entry.getAltsStr().length());
			    StringBuilder strbuilder = new StringBuilder();
			    for (byte b : bases) {
				strbuilder.append((char) b);
			    }
			    entry.setRef(strbuilder.toString());
			}

		    } catch (Exception e) {
			// On failure the error messages are printed and the entry is still written with its
			// original REF.
			e.printStackTrace();
			try {
			    System.err
				    .println(Messages
					    .getMessage(150198)
					    + ":"
					    + Messages
						    .getMessage(151006));
			} catch (Exception e1) {
			    e1.printStackTrace();
			}
		    }
		    // printAll defaults to true for any analysis type other than CYTOSEQ.
		    // REPORT_SNP_FROM_TARGETED_REGION overrides it when present, so "true" restricts the
		    // output to targeted entries even for whole-genome jobs.
		    boolean wholeGenome = !sureCallJobArguements
			    .getJobArguements().getAnalysisType().equals(
				    AnalysisType.CYTOSEQ);
		    boolean printAll = wholeGenome;
		    HashMap paramHashMap = sureCallJobArguements
			    .getJobArguements().getSureCallDataFile()
			    .getAnalysisMethod().getParamHashMap();
		    if (paramHashMap
			    .get("REPORT_SNP_FROM_TARGETED_REGION") != null) {
			printAll = !Boolean
				.valueOf(
					(String) paramHashMap
						.get("REPORT_SNP_FROM_TARGETED_REGION"))
				.booleanValue();
		    }
		    boolean okToPrint = false;

		    // When not printing all, an entry is written only if ONESEQ_DESIGN_TYPE is set to
		    // something other than "-1"; VcfAnnotator sets that value from the backbone map.
		    if (printAll || ((!printAll)
			     && (entry.getInfo("ONESEQ_DESIGN_TYPE") != null)
			     && (!entry.getInfo("ONESEQ_DESIGN_TYPE")
				    .equals("-1")))) {
		    	okToPrint=true;
		    } 
		    // writers[i] belongs to input i, so each input's entries go to its own output.
		    if (okToPrint)
		    	writers[i].write(arrayList.get(i).toString() + "\n");
		
		}
	    }
	}
	vcfEntries = null;
    }

    /**
     * Runs one VcfAnnotator over all rows; invoke blocks until it and all of its subtasks are
     * done, so annotation finishes before writing.
     */
    private void annotateVCFEntries(HashMap<String, String[]> ncbiAnotationMap,
	    HashMap<String, String[]> dbSNFPAnotationMap,
	    HashMap<String, String> renameDBSNFPAnnotationHeader,
	    HashMap<String, String[]> snpEffectAnotationMap,
	    HashMap<String, String[]> dbAnnotationMap,
	    HashMap<String, Byte> backboneSpikinAnotationMap) throws IOException {

	threadPool.invoke(new VcfAnnotator(vcfEntries, 0, vcfEntries.size(),
		ncbiAnotationMap, dbSNFPAnotationMap, renameDBSNFPAnnotationHeader, snpEffectAnotationMap,
		dbAnnotationMap, backboneSpikinAnotationMap));

    }

    /**
     * Builds the NCBI map from the response lines. Consecutive lines with the same REF, allele and
     * position form one group whose extra columns collect in a list. Each group is stored under
     * "chromosome:position:allele" with a value array aligned to the HEADER entry.
     */
    private HashMap<String, String[]> createNCBIAnotationMap(String[] lines) {
    	System.out.println("createNCBIAnotationMap number of lines :"+lines.length);
	boolean showNCBIString = PipelineUtil.getBooleanProperty("SHOW_NCBI_RESPONSE_STRING", false);
	HashMap<String, String[]> annotationMap = new HashMap<String, String[]>();
	try {
	    String ref = null;
	    String chrNumber = null;
	    String hgvs = null;
	    String clinicSignificance = null;
	    String pubmedId = null;
	    
	    int pos = -1;
	    int mutationSyntax = 0;
	    String altInfo = null;

	    CustomList altList = new CustomList();

	    // getAnnotationArray fills an array of this header's length, and VcfAnnotator pairs each
	    // slot with the header at the same position.
	    String[] header = { ID, annotationDetails.getHgvsInfoName(), annotationDetails.getPubmedInfoName(), annotationDetails.getClinicalSignificanceInfoName(), annotationDetails.getAlleleOriginInfoName(), annotationDetails.getGmafInfoName() };

	    annotationMap.put("HEADER", header);
	    int len = lines.length;
	    for (int i = 0; i < len; i++) {
		String str = lines[i].trim();

		String errorCode = "Invalid line from NCBI Variation Reporter: " + str;
		// Any line starting with "#" is skipped, which also covers "##" meta lines.
		if (str.startsWith("##") || str.startsWith("#")) {
		    // Header Lines
		    continue;
		}

		String[] tokens = str.split("\t");

		if (tokens.length < 4) {
		    continue;
		}

		// Column 3 must hold an accession with "_" and "." to extract the chromosome.
		if (tokens[3].indexOf("_") == -1 || tokens[3].indexOf(".") == -1) {
		    continue;
		}

		// The digits between "_" and "." are parsed as an integer, which drops leading zeros. For
		// example, "NC_000007.13:1000" gives "7", while "NT_187361.1" gives "187361" and is
		// skipped by the length check.
		String chrNumberTemp = (Integer.valueOf(tokens[3].substring(tokens[3].indexOf("_") + 1, tokens[3].indexOf("."))) + "");
		if (chrNumberTemp.length() > 2) {
		    // skip long accession numbers
		    continue;
		}
		// The position starts after ":" (or at the start when there is none) and ends before "-".
		// For example, "NC_000007.13:1000-1002" gives "1000".
		int sqrEnd = tokens[3].indexOf(":");

		if (sqrEnd < 0)
		    sqrEnd = 0;
		else
		    sqrEnd += 1;
		String positionTemp = tokens[3].substring(sqrEnd);
		if (tokens[3].indexOf("-") > 0) {
		    positionTemp = tokens[3].substring(sqrEnd, tokens[3].indexOf("-"));
		}

		if (tokens[5] == null || tokens[5].isEmpty()) {

		    continue;
		}
		String altTemp=null;
		try {
		     // The allele comes from column 5; a line that raises ArrayIndexOutOfBoundsException
		     // here is skipped.
		     altTemp = getAlleleFromNCBIAnnotation(tokens[5]);
		}catch(ArrayIndexOutOfBoundsException e) {
			continue;
		}

		if (ref != null) {
		    // Same REF, allele and position as the open group: the line only adds its columns 9,
		    // 12 and 13 to the group's list, three values per line, with blanks for empty or
		    // absent columns.
		    if (tokens[4].equals(ref) & altInfo.equals(altTemp) & pos == Integer.parseInt(positionTemp) & tokens[4] != null & ref != null) {
			
			
			if (tokens.length > 9) {
			    String str1 = "";

			    if (!tokens[9].isEmpty()) {
				str1 =  handleSpecialCharsInString(tokens[9]);
				altList.add(str1);
			    } else {
				altList.add("");
			    }

			    if (tokens.length > 12) {
				if (!tokens[12].isEmpty()) {
					str1 = handleSpecialCharsInString(tokens[12]);
				    altList.add(str1);
				} else {
				    altList.add("");
				}
			    } else {
				altList.add("");
			    }

			    if (tokens.length > 13) {
				if (!tokens[13].isEmpty()) {
					str1 = handleSpecialCharsInString(tokens[13]);
				    altList.add(str1);
				} else {
				    altList.add("");
				}
			    } else {
				altList.add("");
			    }
			}

			continue;

		    } else {
			// A different key closes the open group: it is stored in the map and all group state
			// is reset before the new line opens its own group.
			getAnnotationArray(annotationMap, ref, chrNumber, pubmedId, hgvs, clinicSignificance,
				    pos, mutationSyntax, altList, altInfo,
				    header.length);

			    ref = null;
			    chrNumber = null;
			    pubmedId = null;
			    hgvs = null;
			    clinicSignificance = null;
			    pos = -1;
			    mutationSyntax = 0;
			    altInfo = null;
			    altList = new CustomList();
		    }
		}

		if (tokens[5] == null || tokens[5].isEmpty()) {
		    continue;
		}

		// Opens a new group from this line; chromosome and position were checked above.
		ref = tokens[4];
		chrNumber = chrNumberTemp;
		pos = Integer.parseInt(positionTemp);

		try {
		    altInfo = getAlleleFromNCBIAnnotation(tokens[5]);
		}catch(ArrayIndexOutOfBoundsException e) {
			continue;
		}
		// mutationSyntax is 1 when column 23 is non-empty and splitting it on ":" yields at least
		// one piece; otherwise it is 0.
		if (tokens.length > 23 && !tokens[23].isEmpty()) {

		    String SLP = tokens[23];
		    if (SLP.split(":").length > 0) {

			mutationSyntax = 1;
		    }
		} else {
		    mutationSyntax = 0;
		}

		// HGVS, clinical significance and PubMed fields use "@" when their column is empty or
		// absent.
		if (tokens.length > 18 && !tokens[18].isEmpty()) {

			tokens[18] =  handleSpecialCharsInString(tokens[18]);
			hgvs = tokens[18].trim();
		} else {
		    hgvs = "@";
		}

		if (tokens.length > 10 && !tokens[10].isEmpty()) {
		    clinicSignificance = tokens[10];
		} else {
		    clinicSignificance = "@";
		}

		if (tokens.length > 6 && !tokens[6].isEmpty()) {
		    // Only the text after the first space is kept; for example, "a b c" becomes "b c".
		    if (tokens[6].contains(" ")) {
			tokens[6] = tokens[6].substring(tokens[6]
				.indexOf(" ") + 1, tokens[6].length());
		    }

		    pubmedId = tokens[6];
		} else {
		    pubmedId = "@";
		}

		String str1 = "";

		// The first line of a group adds its columns 9, 12 and 13 in the same three-slot layout as
		// later lines.
		if (tokens.length > 9) {
		    if (!tokens[9].isEmpty()) {
			str1 = handleSpecialCharsInString(tokens[9]);
			altList.add(str1);
		    } else {
			str1 = "";
			altList.add(str1);
		    }

		    if (tokens.length > 12) {
			if (!tokens[12].isEmpty()) {
			    str1 = handleSpecialCharsInString(tokens[12]);
			} else {
			    str1 = "";
			}
			altList.add(str1);
		    } else {
			str1 = "";
			altList.add(str1);
		    }

		    if (tokens.length > 13) {
			if (!tokens[13].isEmpty()) {
				str1 = handleSpecialCharsInString(tokens[13]);
			} else {
				str1 ="";
			}
			altList.add(str1);
		    } else {
		    	str1 = "";
			altList.add(str1);
		    }
		}
	    }
	    // The loop stores a group only when the next key appears, so the last open group is stored
	    // here.
	    if (chrNumber != null) {
		getAnnotationArray(annotationMap, ref, chrNumber, pubmedId, hgvs, clinicSignificance, pos, mutationSyntax, altList, altInfo, header.length);
	    }
	} catch (Exception e) {
	    // Any exception stops parsing; the groups stored so far, plus HEADER, are still returned.
	    e.printStackTrace();
	}

	return annotationMap;
    }

    /**
     * Returns the single character after the first ">"; for example, "c.35G>A" gives "A". Without
     * ">", indexOf is -1 and the first character is returned, and alleles longer than one base are
     * cut to one.
     */
    private String getAlleleFromNCBIAnnotation(String cDNA) {
	int indexOfGreaterThan = cDNA.indexOf(">");
	return cDNA.substring(indexOfGreaterThan + 1, indexOfGreaterThan + 2);

    }

    /**
     * Stores one group under chromosome text, position and allele, such as a key ending in
     * ":1000:A". VcfAnnotator looks it up with entry start plus one. Six values fill the slots in
     * order: REF, the collected list text or "@", mutationSyntax, HGVS, significance and PubMed.
     */
    private void getAnnotationArray(HashMap<String, String[]> annotationMap, String ref, String chrNumber, String pubmedId, String hgvs, String clinicSignificance, int pos, int mutationSyntax, ArrayList<String> list, String str,
	    int size) {
	String chrInfo = GenePanelUtility.getChromosomeAsString(chrNumber);
	String[] annotationArray = new String[size];

	int counter = 0;

	String strTemp = list.toString();

	 annotationArray[counter++] = ref;


	if (!strTemp.isEmpty() && !strTemp.equalsIgnoreCase("@")) {
	    annotationArray[counter++] = strTemp;
	} else {
	    annotationArray[counter++] = "@";
	}

	annotationArray[counter++] = mutationSyntax+"";
	annotationArray[counter++] = hgvs;
	annotationArray[counter++] = clinicSignificance;
	annotationArray[counter++] = pubmedId+"";

	annotationMap.put(chrInfo + ":" + pos + ":" + str, annotationArray);

    }

    /**
     * Splits HGVS text on commas and keeps the first g. and first c. token and all p. tokens
     * joined with "|". "=" becomes "~" in p. tokens, and any token with del or ins becomes
     * "indel". For example, "x:g.5A>T,y:c.3A>T,z:p.K1N" is returned unchanged.
     */
    @SuppressWarnings("unused")
    @Deprecated
    private String parseHGVS(String hgvs) {
	String[] tokens = hgvs.split(",");
	String coding = "";
	String gDot = "";
	String cDot = "";
	String pDot = "";

	if (tokens != null && tokens.length > 0) {
	    for (int i = 0; i < tokens.length; i++) {
		String token = tokens[i];

		if (token.indexOf(":g.") != -1 && gDot.isEmpty()) {
		    if (token.indexOf("del") != -1 || token.indexOf("ins") != -1)
			token = "indel";

		    gDot = token;
		} else if (token.indexOf(":c.") != -1 && cDot.isEmpty()) {
		    if (token.indexOf("del") != -1 || token.indexOf("ins") != -1)
			token = "indel";

		    cDot = token;
		} else if (token.indexOf(":p.") != -1) {

		    if (!pDot.isEmpty()) {
			pDot += "|";
		    }
		    
		    if (token.indexOf("=") != -1) {
		    	token = token.replaceAll("=", "~");
			}
		    
		    if (token.indexOf("del") != -1 || token.indexOf("ins") != -1)
				token = "indel";

		    pDot += token;
		}
	    }
	}

	return gDot + "," + cDot + "," + pDot;
    }

    /**
     * Loads proxy settings for the NCBI request. Any Throwable while reading them leaves useProxy
     * false, and a blank useProxy value keeps it false.
     */
    private void detemineProxyDetails() {
    	useProxy = false;
    	HashMap proxySetting=null;
    	try {
    		proxySetting = ProxyUtil.getSetProxySetting();
    	} catch (Throwable e) {
    		// proxy settings unavailable
    		return;	
    	}
    	String useProxyString = (String) proxySetting.get("useProxy");
    	if (useProxyString != null && useProxyString.trim().length() > 0) {
    		useProxy = Boolean.valueOf(useProxyString);
    	}
    	
    	proxyDomain = (String) proxySetting.get("proxyDomain");
    	proxyHost = (String) proxySetting.get("proxyHost");
    	proxyPort = (String) proxySetting.get("proxyPort");
    	proxyUser = (String) proxySetting.get("proxyUser");
    	proxyPassword = (String) proxySetting.get("proxyPassword");
    }

    /**
     * Posts this chunk's VCF text to the URL in NCBI_VARIATION_REPORTER_URL as a multipart form
     * and returns the response body as UTF-8 text, or null when the request fails with a parse, IO
     * or argument error.
     */
    private String getNCBIResponse()
	    throws UnsupportedEncodingException {

	String responseStr = null;

	CloseableHttpClient httpClient = HttpClientBuilder.create().build();

	try {
	    HttpPost httpPost = new HttpPost(prop
		    .getProperty("NCBI_VARIATION_REPORTER_URL"));

	    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
	    builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		// source-assembly is sent only when an ASSEMBLY_ property exists for the job's genome
		// build, and api_version only when API_VERSION is set.
		if (prop.get("ASSEMBLY_" + sureCallJobArguements.getJobArguements().getGenomeBuild()) != null) {
		    ContentBody organismHttpEntity = new StringBody(prop
			    .get(
				    "ASSEMBLY_"+sureCallJobArguements.getJobArguements().getGenomeBuild())
			    .toString(), ContentType.MULTIPART_FORM_DATA);
		    builder.addPart("source-assembly",organismHttpEntity);
		}
		if (prop.getProperty("API_VERSION") != null) {
		    ContentBody fileHttpEntity = new StringBody(prop
			    .getProperty("API_VERSION"), ContentType.MULTIPART_FORM_DATA);
		    builder.addPart("api_version", fileHttpEntity);
		}
		// ORGANISM and FORMAT are required; if either is missing, the NullPointerException leaves
		// this method, and doWork's catch then uses the fallback sources.
		ContentBody organismHttpEntity = new StringBody(prop.get("ORGANISM")
			    .toString(), ContentType.MULTIPART_FORM_DATA);
		
		ContentBody fileHttpEntity = new StringBody(prop.get("FORMAT").toString(),
		ContentType.MULTIPART_FORM_DATA);
		// annot1 is sent as a single space, while the chunk text goes in annot as the file
		// temp.vcf.
		ContentBody emptyInputHttpEntity = new StringBody(" "
			.toString(), ContentType.MULTIPART_FORM_DATA);
		// getBytes() without a charset uses the platform default encoding.
		ContentBody inputBodyHttpEntity = new ByteArrayBody(buffer.toString()
			.getBytes(), ContentType.APPLICATION_OCTET_STREAM, "temp.vcf");

		builder.addPart("organism", organismHttpEntity);
		builder.addPart("in_format", fileHttpEntity);
		builder.addPart("annot1", emptyInputHttpEntity);
		builder.addPart("annot", inputBodyHttpEntity);
		httpPost.setEntity(builder.build());
	    // With a proxy, the default client is replaced by one that uses the proxy host and port
	    // with username/password credentials and does not follow redirects.
	    if (useProxy) {
	    	HttpHost proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort));
			UsernamePasswordCredentials credentials
			    = new UsernamePasswordCredentials(proxyUser, proxyPassword);
			AuthScope authScope = new AuthScope(proxyHost, Integer.parseInt(proxyPort));
			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(authScope, credentials);
		
			httpClient = HttpClientBuilder.create()
				    .setProxy(proxy)
				    .setDefaultCredentialsProvider(credentialsProvider)
				    .disableRedirectHandling()
				    .build();
		
	    }
	    MutationJobUtil.setProxy();
	    // Execute and get the response.
	    HttpResponse response = httpClient.execute(httpPost);
	    HttpEntity httpEntity = response.getEntity();
	    responseStr = EntityUtils.toString(httpEntity, "UTF-8");

	} catch (ParseException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	}catch (IllegalArgumentException e) {
	    e.printStackTrace();
	}finally {
		// The client's connection manager is shut down whether or not the request succeeded.
		httpClient.getConnectionManager().shutdown();
	}

	return responseStr;

    }

    /**
     * Returns the next row's first entry and appends the row to vcfEntries, or returns null when
     * all inputs are exhausted. A single input gives one-slot rows; several inputs are merged by
     * chromosome and start.
     */
    private VcfEntry getNextEntry(VcfEntry[] entries,
	    Iterator<VcfEntry>[] entryIterator) {
	if (entryIterator.length == 1) {
	    VcfEntry entry = getNextEntryApplyingFilter(entryIterator[0], 0);
	    if (entry == null)
		return null;

	    ArrayList<VcfEntry> listVcf = new ArrayList<VcfEntry>();
	    listVcf.add(entry);
	    vcfEntries.add(listVcf);
	    return entry;
	}
	int cntEntriesFinished = 0;
	// Only empty slots are refilled, so an entry read earlier but not yet emitted waits for its
	// row; the count of slots still empty after refilling detects the end of all inputs.
	for (int i = 0; i < entries.length; i++) {
	    if (entries[i] == null) {
		entries[i] = getNextEntryApplyingFilter(entryIterator[i], i);
		if (entries[i] == null) {
		    cntEntriesFinished++;
		}
	    }
	}
	if (cntEntriesFinished == entries.length) {
	    return null;
	}
	// getIndicesToWrite adds the row itself; every entry it selects is cleared from its slot so
	// the next call reads a replacement from that input.
	ArrayList<Integer> indices = getIndicesToWrite(entries);

	VcfEntry retEntry = null;
	if (indices != null && !indices.isEmpty()) {
	    retEntry = entries[indices.get(0)];
	    for (int i = 0; i < indices.size(); i++) {
		entries[indices.get(i)] = null;
	    }
	}
	return retEntry;
    }

    /**
     * Reads the next entry that passes the track filter for input index. A filtered entry that
     * carries InspectedState info is still returned, with its state changed to known info 12 when
     * it matches known info 1 or 4; other filtered entries are skipped.
     */
    private VcfEntry getNextEntryApplyingFilter(Iterator<VcfEntry> entryIterator, int index) {
	if (!entryIterator.hasNext())
	    return null;

	VcfEntry entry = entryIterator.next();

	boolean isFilteredOut = isFilteredOut(entry, index);

	String inspectedStateInfo = entry.getInfo("InspectedState");
	if (isFilteredOut && inspectedStateInfo != null) {
	    // reset InspectedState of filtered entries
	    if (!inspectedStateInfo.isEmpty()
		    && (inspectedStateInfo.equalsIgnoreCase(PrecisStrings.getKnownInfo(1))
			    || inspectedStateInfo.equalsIgnoreCase(PrecisStrings.getKnownInfo(4)))) {
		String newInspectedStateInfo = PrecisStrings.getKnownInfo(12);
		try {
		    entry.updateInfo("InspectedState", newInspectedStateInfo);
		} catch (GPRException e) {
		    e.printStackTrace();
		}

	    }
	    return entry;

	}
	// Skips filtered entries until one passes or the iterator ends, in which case the input counts
	// as exhausted.
	while (isFilteredOut) {
	    if (!entryIterator.hasNext())
		return null;

	    entry = entryIterator.next();
	  
	    isFilteredOut = isFilteredOut(entry, index);

	}

	return entry;

    }

    /**
     * An input with a filtering annotator keeps only entries its track annotates. The annotator is
     * switched into filtering mode for the lookup and back afterwards, and
     * USE_INTERSECT_FOR_FILTERING (default true) sets its intersect mode.
     */
    private boolean isFilteredOut(VcfEntry entry, int index) {
	boolean isFilteredOut = false;

	if (this.filterTrackAnnotatorList != null && this.filterTrackAnnotatorList.size()>index) {
	    
	    ITrackAnnotator trackAnnotator = (ITrackAnnotator) filterTrackAnnotatorList
		    .get(index);
	    trackAnnotator.setIsFiltering(true);
	    trackAnnotator.setIsIntersect(PipelineUtil.getBooleanProperty("USE_INTERSECT_FOR_FILTERING", true));
	    if (trackAnnotator != null) {
		String[] trackAnnoations = trackAnnotator.getAnnotations(entry);
		isFilteredOut = true;
		if (trackAnnoations != null && trackAnnoations.length > 0) {
		    isFilteredOut = false;
		}
	    }
	    trackAnnotator.setIsFiltering(false);
	    
	}
	return isFilteredOut;

    }

    /**
     * Fills the per-input indel settings from the analysis parameters. When there is one more
     * input than data files, slot 0 is taken to be the normal, the files fill slots from 1 and
     * slot 0 copies slot 1.
     */
    private void initIndelFileValues() {
	this.thresholdValues = new float[this.currentEntries.length];
	this.varianceInIndelValues = new double[this.currentEntries.length];
	this.bamFiles= new String[currentEntries.length];
	ISureCallDataFile dataFile = sureCallJobArguements.getJobArguements()
		.getSureCallDataFile();
	HashMap paramHashMap = dataFile.getAnalysisMethod().getParamHashMap();
	int cnt = 0, isNormalPresentAdj = 0;
	ArrayList<AbstractSureCallDataFile> list = dataFile.getDataList();
	String percentTumorInDels = (String) paramHashMap
	.get("PERCENT_READS_SUPPORTING_INDEL");
	String varianceInIndelSize = (String) paramHashMap
	.get("VARIANCE_IN_INDEL_SIZE");
	// Both arrays are indexed by slot, not by file. For example, with 3 inputs, 2 files and
	// PERCENT "70,60": slot 1 gets 0.60, slot 2 stays 0 because the list has no third value, and
	// slot 0 copies 0.60.
	if (this.currentEntries.length - 1 == list.size()) {
	    isNormalPresentAdj = 1;
	    cnt++;
	}
	String[] tumorDepthsArr = null;
	if (percentTumorInDels != null && !percentTumorInDels.trim().isEmpty()) {

	    tumorDepthsArr = percentTumorInDels.split(",");
	}
	String[] varianceDepthsArr = null;
	if (varianceInIndelSize != null
		&& !varianceInIndelSize.trim().isEmpty()) {
	    varianceDepthsArr = varianceInIndelSize.split(",");
	}
	Iterator<AbstractSureCallDataFile> iterator = list.iterator();
	while (iterator.hasNext()) {
	    AbstractSureCallDataFile abstractSureCallDataFile = iterator
		    .next();

	    if (tumorDepthsArr != null && tumorDepthsArr.length > cnt) {
		float defThreshold = 0.70F;
		float threshold = Float.parseFloat(tumorDepthsArr[cnt]);
		threshold = threshold / 100;
		this.thresholdValues[cnt] = threshold;
	    }

	    if (varianceDepthsArr != null && varianceDepthsArr.length > cnt) {
		double defVariance = 0.2; 
		double variance = Float.parseFloat(varianceDepthsArr[cnt]);
		this.varianceInIndelValues[cnt] = variance;
	    }
	    this.bamFiles[cnt]=this.sureCallJobArguements.getOutputBam(abstractSureCallDataFile);
	    cnt++;
	}

	if (isNormalPresentAdj == 1) {
	    this.thresholdValues[0] = this.thresholdValues[1];
	    this.varianceInIndelValues[0] = this.varianceInIndelValues[1];
	    this.bamFiles[0] = this.bamFiles[1];
	}
    }

    /**
     * Returns true to drop an entry. Missing or unparsable DP or DP4 drops it, as does depth below
     * 30, and with filterIndel an indel must also pass read-support and realignment-spread checks.
     */
    private boolean isEntryFilterOut(VcfEntry entry, int index) {

	try {
	    String infoDP = entry.getInfo("DP");
	    float depth = Float.parseFloat(infoDP);
	    String infoDP4 = entry.getInfo("DP4");

	    String[] infoDPArr = null;
	    try {
		infoDPArr = infoDP4.split(",");
	    } catch (Exception ex) {
		return true;
	    }

	    if (depth < 30) {
		return true;
	    }

	    if (filterIndel && entry.isInDel()) {

		String infoIS = entry.getInfo("IS");
		String[] isDepth = infoIS.split(",");
		float isTumorSupport = Float.parseFloat(isDepth[0]);
		float isNormalSupport = Float.parseFloat(isDepth[1]);
		String infoAC = entry.getInfo("AC");
		String[] infoACArr = infoAC.split(",");
		if (infoACArr == null || infoACArr.length != 1) {
		    return true;
		}

		// AC must hold exactly one value. With threshold 0.70, half is 0.35: tumor support 40 at
		// depth 100 gives 0.40 and passes, while normal support is compared to 0.35 as a raw
		// count.
		float altSpportingReads = Float.parseFloat(infoACArr[0]);

		// keep only indels whose supporting reads reach half the threshold
		if (((isTumorSupport / depth) >= (thresholdValues[index] / 2))
			&& (isNormalSupport >= (thresholdValues[index] / 2))) {
		    // Reads records around the entry with padding 100 on both sides; the second element of
		    // getBothseparate is taken as the realigned records, and none drops the entry.
		    BAMRegion bamRegion = BAMRegion.MakeBAMRegion(
			    this.bamFiles[index], entry.getChromosomeNameOri(),
			    entry.getStart(), entry.getEnd(), 100, false, 100,
			    false);

		    try {
			List<SAMRecord> realignedSamRecords = (List<SAMRecord>) bamRegion
				.getBothseparate().get(1);
			if (realignedSamRecords == null
				|| realignedSamRecords.isEmpty()) {
			    return true;
			} else {
			    double varianceAligned = examineAlts(
				    realignedSamRecords, entry);
			    // A relative spread above the input's configured variance drops the entry.
			    if (varianceAligned > varianceInIndelValues[index]) {
				return true;
			    }
			}
		    } catch (Exception bamException) {
			return true;

		    }

		} else {
		    return true;
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    return true;
	}

	return false;
    }

    /**
     * Collects the lengths of CIGAR elements that overlap the entry, walking each record from its
     * alignment start. Deletions only advance the position, elements ending before the start are
     * passed over and an element starting after the end stops the record.
     */
    private double examineAlts(List<SAMRecord> samRecords, VcfEntry entry) {
	List<Integer> indelLens = new ArrayList<Integer>();
	for (SAMRecord sam : samRecords) {
	    int startPos = sam.getAlignmentStart();
	    List<CigarElement> cigarsElements = sam.getCigar()
		    .getCigarElements();
	    for (CigarElement cigarElmt : cigarsElements) {
		int cigarLen = cigarElmt.getLength();

		if (cigarElmt.getOperator() == CigarOperator.D) {
		    // Advance startPos
		    startPos = startPos + cigarLen;
		} else {
		    if ((startPos + cigarLen) < entry.getStart()) {

			startPos = startPos + cigarLen;
			continue;
		    }
		    if (startPos > entry.getEnd()) {
			break;
		    }
		    indelLens.add(cigarElmt.getLength());
		    startPos = startPos + cigarLen;
		}
	    }

	}
	// The median falls back to 1 when calcMedian throws, for example on an empty list. The result
	// is standard deviation over median, so equal lengths give 0.
	float median = 1;
	try {
	    median = Utils.calcMedian(indelLens);
	} catch (Exception e) {
	}
	return Math.sqrt(Utils.calcVar(indelLens)) / median;
    }

    /**
     * Selects the slots holding the lowest chromosome and, among them, the lowest start, and
     * records them as a new row. For example, chr1:100, chr1:50, chr2:10 and empty give minimum
     * chromosome 1 and start 50, so only slot 1 is chosen and the row is [null, entry, null,
     * null].
     */
    private ArrayList<Integer> getIndicesToWrite(VcfEntry[] entries) {
	ArrayList<Integer> retVal = new ArrayList<Integer>(entries.length);
	double[] listCurPlusNull = new double[entries.length];

	double[] listSortedCurPlusNull = new double[entries.length];
	int[] listStartPositionPlusNull = new int[entries.length];
	for (int i = 0; i < listCurPlusNull.length; i++) {
	    if (entries[i] != null) {
		listCurPlusNull[i] = entries[i].getChromosomeNum();
		listSortedCurPlusNull[i] = entries[i].getChromosomeNum();
		listStartPositionPlusNull[i] = entries[i].getStart();
	    } else {
		// Empty slots get MAX_VALUE so they sort last and are never selected.
		listCurPlusNull[i] = Double.MAX_VALUE;
		listStartPositionPlusNull[i] = Integer.MAX_VALUE;
		listSortedCurPlusNull[i] = Double.MAX_VALUE;
	    }
	}
	Arrays.sort(listSortedCurPlusNull);
	for (int i = 0; i < listCurPlusNull.length; i++) {
	    // Entries on a later chromosome get start MAX_VALUE so that the start minimum is taken
	    // only among entries on the lowest chromosome.
	    if (listCurPlusNull[i] > listSortedCurPlusNull[0]) {
		listStartPositionPlusNull[i] = Integer.MAX_VALUE;
	    }
	}
	Arrays.sort(listStartPositionPlusNull);
	ArrayList<VcfEntry> vcfEntryList = new ArrayList<VcfEntry>();
	for (int i = 0; i < listStartPositionPlusNull.length; i++) {
	    if (entries[i] != null
		    && entries[i].getChromosomeNum() == listSortedCurPlusNull[0]
		    && entries[i].getStart() == listStartPositionPlusNull[0]) {
		retVal.add(i);
		vcfEntryList.add(entries[i]);
	    } else {
		vcfEntryList.add(null);
	    }
	}
	vcfEntries.add(vcfEntryList);
	return retVal;
    }

    /**
     * Escapes space, ";" and "=", which would otherwise break a VCF INFO field, where ";"
     * separates fields and "=" separates key and value; each is replaced by its own backslash
     * sequence.
     */
    private static String handleSpecialCharsInString(String strValue) {
	String updatedStrValue = strValue;
	
	if (strValue.contains(" ")) {
		updatedStrValue = updatedStrValue.replace(" ", "//\\@");
	}

	if (strValue.contains(";")) {
		updatedStrValue = updatedStrValue.replace(";", "//\\%");

	}

	if (strValue.contains("=")) {
		updatedStrValue = updatedStrValue.replace("=", "//\\&");
	}

	
	return updatedStrValue;
    }

    /**
     * Creates a new ReferenceSequence on each call, and writeVCFFiles calls it for each entry
     * missing its REF.
     */
    private ReferenceSequence getGenomeSequence() {
	String genomeName = sureCallJobArguements.getJobArguements()
		.getGenomeReference();
	return new ReferenceSequence(genomeName);

    }

    /**
     * Fork/join task that applies the annotation maps to rows from index from to index to
     * (exclusive), splitting the range in halves until a part has at most TASK_LEN rows.
     */
    class VcfAnnotator extends RecursiveAction {

	private static final long serialVersionUID = 1L;

	private ArrayList<ArrayList<VcfEntry>> vcfEntries;

	private int from;
	private int to;
	private static final int TASK_LEN = 50;
	private HashMap<String, String[]> ncbiAnotationMap;
	private HashMap<String, String[]> dbSNFPAnotationMap;
	private HashMap<String, String[]> snpEffectAnotationMap;
	private HashMap<String, String[]> dbAnnotationMap;
	private HashMap<String, String> renameDBSNFPAnnotationHeader;
	private HashMap<String, Byte> backboneSpikinAnnotationMap;
	private Properties props;
	/**
	 * Constructor
	 */
	public VcfAnnotator(ArrayList<ArrayList<VcfEntry>> vcfEntries, int from,
		int to, HashMap<String, String[]> ncbiAnotationMap,
		HashMap<String, String[]> dbSNFPAnotationMap,
		HashMap<String, String> renameDBSNFPAnnotationHeader,
		HashMap<String, String[]> snpEffectAnotationMap,
		HashMap<String, String[]> dbAnnotationMap,
		HashMap<String, Byte> backboneSpikinAnnotationMap) {

	    this.vcfEntries = vcfEntries;
	    this.from = from;
	    this.to = to;
	    this.renameDBSNFPAnnotationHeader = renameDBSNFPAnnotationHeader;
	    this.ncbiAnotationMap = ncbiAnotationMap;
	    this.dbAnnotationMap = dbAnnotationMap;
	    this.dbSNFPAnotationMap = dbSNFPAnotationMap;
	    this.snpEffectAnotationMap = snpEffectAnotationMap;
	    this.backboneSpikinAnnotationMap = backboneSpikinAnnotationMap;
	    PropertyFileReaderWriter propClient = new PropertyFileReaderWriter();
	    // BACKBONE_CONFIG is read again for each task and subtask; it maps backbone codes to
	    // design-type text.
	    props = PropertyFileReaderWriter.readFile("BACKBONE_CONFIG");

	}

	@Override
	protected void compute() {
	    // For example, 500 rows split into 250, then 125, then 62 and 63, then leaves of 31 or 32
	    // rows, each annotated by work.
	    if (to - from <= TASK_LEN) {
		work();
	    } else {

		int mid = (from + to) / 2;

		VcfAnnotator task1 = new VcfAnnotator(vcfEntries, from, mid,
			ncbiAnotationMap, dbSNFPAnotationMap,
			renameDBSNFPAnnotationHeader, snpEffectAnotationMap,
			dbAnnotationMap, backboneSpikinAnnotationMap);

		VcfAnnotator task2 = new VcfAnnotator(vcfEntries, mid, to,
			ncbiAnotationMap, dbSNFPAnotationMap,
			renameDBSNFPAnnotationHeader, snpEffectAnotationMap,
			dbAnnotationMap, backboneSpikinAnnotationMap);
		ForkJoinTask.invokeAll(task1, task2);

	    }
	}

	/**
	 * Annotates every entry of the assigned rows in turn with dbNSFP, SnpEff, NCBI, DB and
	 * backbone values, p-value, zygosity, category and track annotations.
	 */
	private void work() {
	    String[] highConseqHeaders = null;

	    String[] ncbiHeaders = null;

	    String[] dbHeaders = null;

	    if (ncbiAnotationMap != null) {
		ncbiHeaders = ncbiAnotationMap.get("HEADER");
	    }
	    
	    // A missing SnpEff map is replaced by an empty one so the lookups below give null instead
	    // of failing.
	    if(this.snpEffectAnotationMap==null) {
	    	this.snpEffectAnotationMap=new HashMap<String,String[]>();
	    }

	    if (dbAnnotationMap != null && !dbAnnotationMap.isEmpty()) {
		dbHeaders = dbAnnotationMap.get("HEADER");
	    }

	    long startTime=System.currentTimeMillis();
	    for (int k = from; k < to; k++) {
		ArrayList<VcfEntry> entries = vcfEntries.get(k);

		String[] effectOutPut = null;
		int i = 0;
		// i is the input position within the row. It is also advanced for null slots, so it stays
		// aligned with the effect output, rules, names and track settings.
		for (VcfEntry entry : entries) {

		    if (entry == null) {
			i++;	
			continue;
		    }
		    String chr = entry.getChromosomeName();

		    if (dbSNFPAnotationMap != null) {
			// The dbNSFP map stores its header array under the chromosome name and values under
			// "chr:start:alt".
			highConseqHeaders = dbSNFPAnotationMap.get(chr);
		    }

		    String key = chr + ":" + entry.getStart() + ":" + entry.getAlts()[0];

		    // The effect output is fetched once per row, from the first non-null entry's key;
		    // effectOutPut[i] then selects input i's value.
		    if(effectOutPut==null) {
		    		effectOutPut = snpEffectAnotationMap.get(key);
		    }
		    if (highConseqHeaders != null) {
		    	String[] highConCount = null;
			highConCount = dbSNFPAnotationMap.get(key);
			    
			    if (highConCount != null) {
				for (int a = 0; a < highConseqHeaders.length; a++) {

				    if (highConseqHeaders[a] != null) {
					    // A header listed in the rename map is written under its new name; in both
					    // cases the old value is removed first, so the field is replaced rather
					    // than added twice.
					    if (renameDBSNFPAnnotationHeader != null && renameDBSNFPAnnotationHeader.get(highConseqHeaders[a]) != null) {
									entry.removeInfo(renameDBSNFPAnnotationHeader.get(highConseqHeaders[a]));
									entry.addInfo(renameDBSNFPAnnotationHeader.get(highConseqHeaders[a]), highConCount[a]);
						} else {
						entry.removeInfo(highConseqHeaders[a]);
						entry.addInfo(highConseqHeaders[a], highConCount[a]);
					}
				    }
				}
			    }
			} 

		    // SEL_PRIMARY_EFF is derived from the same effect text that is stored in EFF.
		    if (effectOutPut != null && effectOutPut.length > i && effectOutPut[i]!=null)  {
				entry.removeInfo("EFF");
				entry.addInfo("EFF", effectOutPut[i]);
				String primaryETranscript= entry.getIndexForPrimaryEffect(effectOutPut[i]);
				entry.removeInfo("SEL_PRIMARY_EFF");
				entry.addInfo("SEL_PRIMARY_EFF", primaryETranscript);
		    }
		    
			if (ncbiHeaders != null) {
			    // NCBI keys use the one-based position parsed from the response, so the entry
			    // start is shifted by one here.
			    String keyNCBI = chr + ":" + (entry.getStart() + 1) + ":" + entry.getAlts()[0];
			    
			    String[] ncbiAnnotations = ncbiAnotationMap.get(keyNCBI);
			    if (ncbiAnnotations != null) {

					for (int a = 0; a < ncbiHeaders.length; a++) {
						if (ncbiHeaders[a] != null) {
							
							if (ncbiAnnotations.length > a && ncbiAnnotations[a] != null) {
								// An ID or rsId header sets the VCF ID column; HGVS text is first
								// reordered to follow this input's effects.
								if (ID.equals(ncbiHeaders[a]) || "rsId".equals(ncbiHeaders[a])) {
									entry.setId(ncbiAnnotations[a]);
								} else {
									if (ncbiHeaders[a].equals("HGVS")) {
										String effect = (effectOutPut != null && effectOutPut.length > i) ? effectOutPut[i] : null;

										ncbiAnnotations[a] = sortHGVSAsPerEffect(
												ncbiAnnotations[a], effect,
												entry, entry.getRef() + ">"
														+ entry.getAlts()[0]);
									}
									
									entry.removeInfo(ncbiHeaders[a]);
											entry.addInfo(ncbiHeaders[a],
													ncbiAnnotations[a]);
								}

							}
						}
					}
			    }

		    }

		    if (dbHeaders != null) {
			// DB values are applied only when their count matches the header count, since values
			// are paired with headers by position.
			String[] dbAnnotations = dbAnnotationMap.get(key);
			if (dbAnnotations != null
				&& dbHeaders.length == dbAnnotations.length) {
			    List<String> headerList = new ArrayList<String>();
			    Collections.addAll(headerList, dbHeaders);
			    int geneIndex = -1;
			    if (headerList.contains("GENE")) {
				geneIndex = headerList.indexOf("GENE");
			    }

			    for (int j = 0; j < dbHeaders.length; j++) {
				if (dbHeaders[j] != null && dbAnnotations[j] != null) {
				    // An rsId only fills an empty ID, and only when the value contains a comma, in
				    // which case the text before the first comma is used.
				    if (dbHeaders[j].equalsIgnoreCase("rsId")) {
					if ((entry.getId() == null
							|| entry.getId().equals("")) && dbAnnotations[j].contains(","))
						entry.setId(dbAnnotations[j].split(",")[0]);
				    } else {
					// The GENE value itself is not written; it is only used to pick the OMIM ID
					// that belongs to the entry's gene.
					if (dbHeaders[j]
						.equalsIgnoreCase("OMIM_ID")
						|| dbHeaders[j]
							.equalsIgnoreCase("GENE")) {
					    if (!dbHeaders[j]
							.equalsIgnoreCase("GENE")) {
						String omimID = dbAnnotations[j];
						if (omimID != null && geneIndex != -1) {
						    annotateOMIMID(dbHeaders, entry, dbAnnotations, geneIndex, j, omimID);
						} else {
						    entry.removeInfo(dbHeaders[j]);
						    entry.addInfo(dbHeaders[j],
							    omimID);
						}
					    }
					} else {
					    entry.removeInfo(
						    dbHeaders[j]);
					    entry.addInfo(dbHeaders[j],
						    dbAnnotations[j]);
					}
				    }
				}
			    }
			}
		    }

			if (backboneSpikinAnnotationMap != null) {

			    Byte backboneSpinInfo = backboneSpikinAnnotationMap.get(key);

			    if (backboneSpinInfo != null) {

					// The backbone code is looked up in BACKBONE_CONFIG, falling back to the code
					// itself, and the text after the last "###!!" becomes ONESEQ_DESIGN_TYPE.
					String onesegInfo = props.getProperty(backboneSpinInfo.toString(),backboneSpinInfo.toString());

					String[] onesegInfoArr = onesegInfo.split("###!!");

					entry.removeInfo("ONESEQ_DESIGN_TYPE");
					entry.addInfo("ONESEQ_DESIGN_TYPE",
					onesegInfoArr[onesegInfoArr.length - 1]);
		
				}
		 	
		    }

		    entry.removeInfo(annotationDetails.getPvalInfoName());
		    // Converts a Phred-style quality into a p-value; a quality of 20 gives 0.01.
		    double pval = Math.pow(10, (-1 * entry.getQuality() / 10));
		    entry.addInfo(annotationDetails.getPvalInfoName(), Double.toString(pval));

		    // Zygosity is set only when calcHeteroMultiAllele gives a value; null leaves any
		    // existing value in place.
		    Boolean hetMulti = entry.calcHeteroMultiAllele();

		    if (hetMulti != null) {
			entry.removeInfo("Zygosity");
			entry.addInfo("Zygosity", hetMulti ? "HET" : "HOM");
		    }

		    // The last category index of this input's names is the default when no rule gives a
		    // positive score.
		    assignCategory(entry, categorizationRules[i],
			    names[i].length - 1);
		    // The overwrite property is read for each entry and updates the outer task's field,
		    // which then applies to later entries as well.
		    String overwriteAnnotationFromTracks = PipelineUtil.getProperty("OVERWRITE_VALUES_WHILE_ANNOTATING_FROM_TRACKS");
		    if (overwriteAnnotationFromTracks != null) {
			try {
			    isOverwriteAnnotatedValuesFromTracks = new Boolean(overwriteAnnotationFromTracks);

			} catch (Exception ex) {

			}
		    }
		    // Track annotation applies only to inputs that have selected track properties, and
		    // only when the factory returns a track annotator.
		    if ((selectedTrackDetailsForAnnotating != null)
			    && i < selectedTrackDetailsForAnnotating.length
			    && (selectedTrackDetailsForAnnotating[i] != null)) {
			ITrackAnnotator trackAnnotator = (ITrackAnnotator) annotatorFactory
				.getTrackAnnotator(selectedTrackDetailsForAnnotating[i]);
			if (trackAnnotator != null) {
			    annotateUsingTrack(entry, trackAnnotator,
				    isOverwriteAnnotatedValuesFromTracks);
			}
		    }
		    
			
			i++;
		}
	    }
	    long endTime=System.currentTimeMillis();
	    log.debug("Total time required for VcfAnnotation Chunk: from ("+this.from+") to ("+this.to+"):"+(endTime-startTime));
	}

	/**
	 * Writes the OMIM ID for the entry's gene. The ID text is split on ":" and the comma list
	 * after the prefix is aligned with the comma list in the GENE value. For example,
	 * "OMIM:111,222" with GENE "G1,G2" and EFF.GENE "G2" gives "OMIM:222"; a gene not in the list
	 * gives "".
	 */
	private void annotateOMIMID(String[] dbHeaders, VcfEntry entry,
		String[] dbAnnotations, int geneIndex, int j, String omimID) {
	    String geneName = entry.getInfo("EFF.GENE");
	    String[] annotationsArr = omimID.split(":");
	    // Text without ":" is written unchanged.
	    if (annotationsArr.length > 1) {
		omimID = annotationsArr[1];
	    } else {
		entry.removeInfo(dbHeaders[j]);
		entry.addInfo(dbHeaders[j], omimID);
		return;
	    }
	    if (geneName != null) {
		String[] geneCategories = dbAnnotations[geneIndex].split(",");
		List<String> geneList = new ArrayList<String>();
		Collections.addAll(geneList, geneCategories);

		int index = geneList.indexOf(geneName);
		String[] omimCategories=null;
		String annotatedOmiId="";
		if (omimID!=null) {
			omimCategories = omimID.split(",");
			if (index != -1 && omimCategories.length > index) {
			    omimID = omimCategories[index];
			    if (omimID != null && !omimID.trim().isEmpty())
					annotatedOmiId = annotationsArr[0] + ":" + omimID;
			}
		}
		entry.removeInfo(dbHeaders[j]);
		entry.addInfo(dbHeaders[j], annotatedOmiId);
	    } else {
		entry.removeInfo(dbHeaders[j]);
		entry.addInfo(dbHeaders[j], omimID);
	    }
	}

	/**
	 * Reorders HGVS groups to follow the effects' transcript order, writing "(,,)" for a
	 * transcript with no matching group. For example, transcripts [T2, T1], HGVS "(T1 c.5A>G),(T2
	 * c.5A>G)" and alt "A>G" give "(T2 c.5A>G),(T1 c.5A>G)".
	 */
	private String sortHGVSAsPerEffect(String hgvs, String effectOp,
		VcfEntry entry, String alt) {
	    if (effectOp == null) {
		System.err
			.println("effect is null for entry with start:"
				+ entry.getStart() + " with hgvs: " + hgvs);
		return hgvs;
	    }
	    if (hgvs == null) {

		return null;
	    }

	    String[] eff = effectOp.split(",");
	    String emptyTranscriptSt = "EMPTY_TRANSCRIPT";
	    ArrayList<String> transcript = new ArrayList<String>();
	    if (eff.length > 0) {
		for (int i = 0; i < eff.length; i++) {
		    String pEffectStr[] = entry.getPrimaryEffectTranscript(
			    eff[i], 0, "EFF.EFFECT");
		    if (pEffectStr != null && pEffectStr.length >= 2) {

			if (pEffectStr[1] != null) {
			    if (pEffectStr[1].contains("|")) {
				String[] tokenTanscript = pEffectStr[1]
					.split("\\|");
				if (tokenTanscript.length >= 2) {
				    transcript.add(tokenTanscript[1]);
				} else {

				    transcript.add(tokenTanscript[0]);
				}

			    } else {
				transcript.add(pEffectStr[1]);
			    }
			} else {
			    // An effect without a transcript gets a placeholder that includes nanoTime, so it
			    // matches no HGVS group and yields "(,,)".
			    transcript.add(emptyTranscriptSt + "_" + System.nanoTime());
			}

		    }
		}

	    }

	    StringBuffer sortedHgvs = new StringBuffer();

	    String hgvsToken[] = null;
	    // Splitting on ")," keeps each group's opening text; the missing ")" is added back when
	    // the group is appended.
	    if (hgvs.contains("),")) {
		hgvsToken = hgvs.split("[)][,]");
	    } else {
		hgvsToken = hgvs.split("[)]");
	    }

	    // Only the first group containing both the transcript and the REF>ALT text is taken for
	    // each transcript.
	    for (int i = 0; i < transcript.size(); i++) {
		String eff_transcript = transcript.get(i);
		int flag = 0;
		final int contains = 1;
		for (int j = 0; j < hgvsToken.length; j++) {

		    if ((hgvsToken[j] != null && eff_transcript != null
			    && hgvsToken[j].contains(eff_transcript)
			    && alt != null && hgvsToken[j].contains(alt))) {
			flag++;

			if (sortedHgvs.toString().endsWith(")"))
			    sortedHgvs.append(",");
			sortedHgvs
				.append((hgvsToken[j].endsWith(")")) ? hgvsToken[j]
					: hgvsToken[j] + ")");
		
			break;

		    }
		}
		//If not contains
		if (flag!=contains) {
		    // flag is 0 or 1, since the inner loop stops at the first match.
		    if (sortedHgvs.toString().endsWith(")"))
			sortedHgvs.append(",(,,)");
		    else
			sortedHgvs.append("(,,)");
		}
	    }
	    // Closes the output when it does not end with ")".
	    if (!sortedHgvs.toString().endsWith(")") && sortedHgvs.length() > 0)
		sortedHgvs.append(")");

	    return sortedHgvs.toString();
	}

	/**
	 * Copies the track's annotations into the entry, pairing columns and values by position.
	 * Without overwrite, an existing value is kept and the new one goes under the column name with
	 * a suffix; with overwrite, values are added or updated, and the ID column sets the VCF ID.
	 */
	private void annotateUsingTrack(VcfEntry entry,
		ITrackAnnotator trackAnnotator,
		boolean isOverwriteAnnotatedValuesFromTracks) {
	    try {
		// USE_INTERSECT_FOR_ANNOTATING (default true) sets how the track matches the entry when
		// annotating.
		trackAnnotator.setIsIntersect(PipelineUtil.getBooleanProperty("USE_INTERSECT_FOR_ANNOTATING", true));
		String[] trackAnnoations = trackAnnotator.getAnnotations(entry);
		String[] trackColumns = trackAnnotator.getAnnotatedColumns();
		// Adding the entires with the columns mentioned in the properties
		if (trackAnnoations != null) {

		    String resourceIdColumn = Messages.getMessage(ID);
		    for (int i = 0; i < trackColumns.length; i++) {

			if (trackColumns[i] != null
				&& trackAnnoations[i] != null) {
			    if (!trackColumns[i].equalsIgnoreCase(resourceIdColumn)) {
					if (!isOverwriteAnnotatedValuesFromTracks) {
					    // A column for which getInfoFlag is true gets the suffixed name, so the
					    // earlier value survives.
					    if (!entry.getInfoFlag(trackColumns[i])) {
							entry.addInfo(trackColumns[i],
							trackAnnoations[i]);
					    } else {
							entry.addInfo(trackColumns[i] + "_"
							+ Messages.getMessage(151471),
							trackAnnoations[i]);
					    }
					} else {
					    try {
							if (entry.getInfo(trackColumns[i]) == null)
							entry.addInfo(trackColumns[i],
								trackAnnoations[i]);
							else
							entry.updateInfo(trackColumns[i],
								trackAnnoations[i]);
						} catch (GPRException e) { 
							e.printStackTrace();
						}
					}
			    } else {
					// The ID column replaces the VCF ID only in overwrite mode; otherwise it is
					// added as a suffixed INFO field.
					if (isOverwriteAnnotatedValuesFromTracks) {
					    entry.setId(trackAnnoations[i]);
					}else {
						entry.addInfo(trackColumns[i] + "_"
					+ Messages.getMessage(151471),
					trackAnnoations[i]);
					}
			    }
			}

		    }
		}

	    } catch (Exception e) {
		e.printStackTrace();
	    }

	}

	/**
	 * Stores in Category the index of the rule with the highest positive score, ties going to the
	 * later rule, or nc when none scores above zero. For example, scores [0.4, 0.0, 0.4] give
	 * category 2.
	 */
	private void assignCategory(VcfEntry entry,
		SureCallDecisionRule[] decisionRules, int nc) {
	    float evaluation = (float) 0.0;
	    float categ_eval = (float) 0.0;
	    int category = nc;
	    for (int i = 0; i < decisionRules.length; i++) {

		try {
		    if ((evaluation = decisionRules[i].evaluate(entry)) >= categ_eval) {
			// In float comparison -0.0F equals 0.0F, so a rule scoring zero of either sign never
			// takes the category, and negative scores fail the comparison above.
			if (evaluation != -0.0F) {
			    category = i;
			    categ_eval = evaluation;
			}
		    }
		} catch (Throwable error) {
		    // Errors from a rule are swallowed, so that rule is just skipped; only those whose
		    // message starts with "No such field" are printed.
		    if (error.getMessage().startsWith("No such field")) {
			error.printStackTrace();
		    }
		}

	    }
	    entry.removeInfo("Category");
	    entry.addInfo("Category", category + "");
	}
    }

}
