/*
 * Annotates a VCF file in chunks, one fork/join task per chunk. compute pulls entries that pass
 * the track and optional backbone/spike-in filters from the shared iterator in the conveyor. It
 * turns each entry into a tab-separated query row, and doWork posts those rows to the remote MASTR
 * service. In parallel, doWork runs the effect annotator and, when enabled, the database annotator
 * on the shared pool. Each task forks the next chunk's task with a fresh latch, merges every
 * result into its own entries, and then waits on its own write latch before appending them to the
 * shared writer. Only then does it release the next chunk, so chunks are written in read order
 * while their annotation overlaps. A task that finds the iterator empty waits for its
 * predecessor's write and counts down finishSignal, which ends the chain.
 */
package com.telvizo.mutation.steps;

import ca.mcgill.mcb.pcingola.interval.Markers;
import ca.mcgill.mcb.pcingola.util.GPRException;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.job.AnalysisType;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.job.util.MASTRAnnotationUtil;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.PrecisStrings;
import com.telvizo.mutation.steps.annotations.ITrackAnnotator;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.variants.Algorithms.SureCallDecisionRule;
import com.telvizo.variants.annotation.KnowledgeServiceDataConveyor;
import com.telvizo.variants.common.VariantPrecis;

import htsjdk.samtools.util.Interval;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import scala.actors.threadpool.Arrays;

/**
 * Each instance owns one chunk (vcfEntries, idEntriesMap, buffer), while everything shared across
 * chunks is reached through ksDataConveyor.
 */
public class KnowledgeServerReportGenerator extends RecursiveAction{


	private static final long serialVersionUID = 1L;

	private Properties prop;

	private KnowledgeServiceDataConveyor ksDataConveyor;

	/**
	 * Level of the object
	 * specially for ForkJoinTask to track and generate report for different level tasks
	 */
	private int level;

	/**
	 * @see {@link KnowledgeServiceDataConveyor}
	 */
	private CountDownLatch writeSignal;
	/**
	 * Counted down only by the task whose chunk comes out empty, after every earlier chunk has
	 * been written.
	 */
	private CountDownLatch finishSignal;

	/**
	 * Static so that every chunk shares it: the console failure message in getMASTRResponse is
	 * written once, not once per failing chunk.
	 */
	private static boolean IS_FAILURE_MSG_ADDED_IN_CONSOLE = false ;

	/**
	 * One rule per category; assignCategory uses the array position as the category id and
	 * names.length-1 as the default.
	 */
	private SureCallDecisionRule[] categorizationRules;
	private String[] names;
	private VariantPrecis precis;
	/**
	 * Entries of this chunk in read order; this includes skipped mitochondrial entries, which are
	 * written out but never queried.
	 */
	private ArrayList<VcfEntry> vcfEntries;
	/**
	 * Maps the per-chunk row id sent in the query back to its entry, so response rows can be
	 * matched by their first column.
	 */
	private HashMap<Integer, VcfEntry> idEntriesMap;
	/**
	 * Created lazily on the first accepted entry; if it is still null after reading, the chunk is
	 * empty and the chain ends.
	 */
	private StringBuffer buffer;

	/**
	 * Build label written into every query row; the constructor switches it to GRCh38 when the job
	 * build is hg38.
	 */
	private String genomeBuildStr = "GRCh37";
	private int genomeBuildInt= 1;
	
	private static final Logger logger =  Logger.getLogger(KnowledgeServerReportGenerator.class.getName());

    /**
     * Instance fields read from pipeline properties at construction, defaulting to true; they set
     * intersect mode on the annotation and filter track annotators.
     */
    boolean useIntersect_Annotator = PipelineUtil.getBooleanProperty("USE_INTERSECT_FOR_ANNOTATING", true);
    boolean useIntersect_Filter = PipelineUtil.getBooleanProperty("USE_INTERSECT_FOR_FILTERING", true);

    /**
     * Per-chromosome SNP intervals, loaded lazily from the AIO design file.
     */
    private Map<String, List<Interval>> SNPCoveredIntervals ; 
    
    /**
     * Added to VcfEntry.getStart() to give the position that is sent in the query rows.
     */
    private int offset = 1;
    
    /**
     * Codes stored in ONESEQ_DESIGN_TYPE: 0 when both backbone and spike-in intervals overlap, -1
     * for backbone only, 1 for spike-in only.
     */
    public static byte COMMON = 0;
    public static byte BB = -1;
    public static byte SPIKIN = 1;

	/**
	 * 
	 * @param level
	 * @param writeSignal
	 * @param finishSignal
	 * @param ksDataConveyor
	 */
	public KnowledgeServerReportGenerator(int level, CountDownLatch writeSignal,
			CountDownLatch finishSignal,
			KnowledgeServiceDataConveyor ksDataConveyor) {
		this.level = level;
		this.writeSignal = writeSignal;
		this.finishSignal = finishSignal;
		this.ksDataConveyor = ksDataConveyor;
		
		vcfEntries = new ArrayList<VcfEntry>();
		idEntriesMap = new HashMap<Integer, VcfEntry>();

		// If creating the rules throws, the exception is only printed and categorizationRules and
		// names stay null.
		try {
			categorizationRules = ksDataConveyor.getScRulesfactory().createRules();
			names = ksDataConveyor.getScRulesfactory().getNames();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        // The comparison ignores case, so "HG38" also selects GRCh38; any other build keeps the
        // GRCh37 defaults.
        if (ksDataConveyor.getSureCallJobArguements().getJobArguements().getGenomeBuild().equalsIgnoreCase("hg38")){
            genomeBuildStr = "GRCh38";
            genomeBuildInt= 2;
        }
		this.precis = new VariantPrecis(ksDataConveyor.getSureCallJobArguements());
	}


	/**
	 * Reads at most MAX_ROWS_IN_VCF queried entries for this chunk and builds the query text, then
	 * either ends the chain (no entries) or runs doWork. Entries beyond the cap stay in the shared
	 * iterator for the next chunk's task.
	 */
	@Override
	protected void compute() {

		long start = Calendar.getInstance().getTimeInMillis();
		
		VcfEntry vcfEntry = null;
		String chr;
		int id = 0;
		int chrInt;
		String alt;
		String indexesStr;
		// Each row is id, build, chromosome, position, ref and alt. For example, entry 0 on
		// chromosome 1 with start 12345, ref A and alt G gives "0\tGRCh37\t1\t12346\tA\tG".
		String prefix = "\t" + genomeBuildStr + "\t" ;

		// getNextEntry has already appended the entry to vcfEntries, so an entry skipped below is
		// still written out later.
		while ((vcfEntry = getNextEntry()) != null) {
            
        	if(buffer == null) {
        		
        		getKsDataConveyor();
				buffer = new StringBuffer(KnowledgeServiceDataConveyor.MASTR_ANNOTATIONS_QURY);
				
        	}
			// Chromosome numbers 23 and 24 become X and Y; any other number is used as its decimal
			// text, e.g. 7 gives "7".
			chrInt = (int)(vcfEntry.getChromosomeNum());
			chr = chrInt == 23 ? "X" : (chrInt ==24 ? "Y" : chrInt+"");
			
			// Chromosome 25 is queried as MT, unless the conveyor says to leave mitochondrial data
			// out of the query; then no row or id is made for it.
			if(chrInt == 25){
				
				if(!getKsDataConveyor().isDoNotConsiderChrMDataForQry()){
					
					chr = "MT";
					
				}else {
					
					continue;
				}
			}
			
			// Default allele is the first ALT; for a multi-allelic site it is replaced by the
			// allele named in the first sample's genotype.
			alt = vcfEntry.getAlts()[0];
			
			try{
				
				// The genotype is read from the first sample column. For "1/2:…", index1 is the
				// text after the last "/" ("2") and index2 is the single character before it
				// ("1"), giving alt indices 1 and 0. The later index wins, so ALT[1] is used.
				// "0/0" gives the ref and "1/0" gives ALT[0]. A genotype without "/" makes
				// substring throw; that exception is caught and printed, and the first ALT is
				// kept.
				if(vcfEntry.getAltsStr().contains(",") && vcfEntry.genotypeFieldsStr!=null && vcfEntry.genotypeFieldsStr.contains("\t")){
					
					indexesStr = vcfEntry.genotypeFieldsStr.split("\t")[0];
					String index1 = "";
					String index2 = "";
					
					int lastIndex  = indexesStr.lastIndexOf("/");
					
					if(indexesStr.contains(":")){
						
						index1 = indexesStr.substring(lastIndex+1, indexesStr.indexOf(":"));
						index2 = indexesStr.substring(lastIndex-1, lastIndex);
						
					}else {
						
						index1 = indexesStr.substring(lastIndex+1,indexesStr.length());
						index2 = indexesStr.substring(lastIndex-1, lastIndex);
						
					}
					
					int alt1Index = Integer.parseInt(index1)-1;
					int alt2Index = Integer.parseInt(index2)-1;
					
					if(alt1Index==-1 && alt2Index == -1){
						alt = vcfEntry.getRef();
					}else if(alt2Index > -1 && alt1Index==-1){
						alt = vcfEntry.getAlts()[alt2Index];
					}else {
						alt = vcfEntry.getAlts()[alt1Index];
					}
					
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			// Ids start at 0 in every chunk, which is why each chunk keeps its own idEntriesMap
			// instead of a shared one.
			buffer
			.append(id + prefix + chr + "\t" +
					(vcfEntry.getStart() + offset) + "\t" + vcfEntry.getRef() + "\t" + alt + "\n");
			
			// update map
			idEntriesMap.put(id, vcfEntry);
			
			id++;
			// Only queried rows count toward the cap; skipped mitochondrial entries do not.
			if (id >= KnowledgeServiceDataConveyor.MAX_ROWS_IN_VCF) {
				break;
			}
		}
		System.out.println("Time taken to read and applying Track filter (Milli) " + (System.currentTimeMillis() - start));
		// No entry was queried, so this is the end of the chain. The task still waits for its
		// predecessor's write signal, so finishSignal fires only after all earlier chunks are on
		// disk, and it forks no successor.
		if(buffer == null){
			
			try {
				this.writeSignal.await();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			finishSignal.countDown();
			return;
		}

		doWork();
		
		// Per-chunk data is dropped once doWork has written it, so that finished chunks do not
		// hold memory while later tasks run.
		vcfEntries = null;
		idEntriesMap = null;
		buffer = null;
		
		try {
			
			getKsDataConveyor().getAnnotatedFileWriter().flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fork/join of the new task and perform all the operations for the KnowledgeServiceDataConveyor
	 */
	private void doWork() {
		
		// Starts the local annotators, fetches the remote annotations, forks the next chunk,
		// merges all results, and then writes in chunk order. The finally block makes the fork,
		// the wait, the write and the latch release happen even when annotation throws, so later
		// chunks are never left waiting.
		long ts1 = System.currentTimeMillis();
		logger.debug("Started KnowledgeServerReportGenerator -doWork() for chunk level:" + level );

		JobArguments jobArgs = getKsDataConveyor().getSureCallJobArguements().getJobArguements();

		ForkJoinPool threadPool = getKsDataConveyor().getThreadPool();

		// Submitted before the remote call so that effect prediction runs while the MASTR request
		// is in flight.
		SnpEffectAnnotatorNew snpEffectsAnnotator =new SnpEffectAnnotatorNew(level, getKsDataConveyor().getEffectsConfig(), getKsDataConveyor().getConfig(), vcfEntries, precis);

		ForkJoinTask<?> snpEffAnnotForkJoinTask = threadPool.submit(snpEffectsAnnotator);

		ForkJoinTask<?> dbAnnotatorForkJoinTask = null;
		DBAnnotator dbAnnotator = null;

		CountDownLatch latch = null;

		// The database annotator runs only when the static useAnnotation switch is on; otherwise
		// its task and result stay null.
		if (KnowledgeServiceDataConveyor.useAnnotation) {

			dbAnnotator = new DBAnnotator(level , getKsDataConveyor().getAnnotatorFactory(), getKsDataConveyor().getSureCallJobArguements(), vcfEntries);

			dbAnnotatorForkJoinTask = getKsDataConveyor().getThreadPool()
					.submit(dbAnnotator);
		}
		// This latch is the next chunk's writeSignal. It is counted down only after this chunk has
		// written, which forces chunk N+1 to write after chunk N.
		latch = new CountDownLatch(1);

		KnowledgeServerReportGenerator nextChunk = new KnowledgeServerReportGenerator(level + 1, latch, finishSignal,getKsDataConveyor());
		// Starts as the message for local-only annotation and is replaced only when the remote
		// response is non-empty.
		String annotationSourceType = Messages.getMessage(150933);

		

		long ts = System.currentTimeMillis();
		boolean forked = false;

		try{
			String respStr = null;
			
				long ts2 = System.currentTimeMillis();
				
				respStr = getMASTRResponse(); 

				long ts3 = System.currentTimeMillis();
				logger.debug("Total time required to fetch annotations from MASTR for chunk level:" + level + " is " + (ts3 -ts2));


			// On a null or empty response the entries keep their own values and only the local
			// annotators contribute.
			if(respStr == null || respStr.isEmpty()){

				System.out.println("Fetching MASTR annotation Failed Level:"+level);

			}
			else {
				System.out.println("Fetching MASTR annotation successful Level:"+level);
				annotationSourceType = Messages.getMessage(152668);
				
				// parse MASTR response and update entries
				long ts21 = System.currentTimeMillis();
				updateEntriesForMastrAnnotations(respStr);
				long ts31 = System.currentTimeMillis();
				logger.debug("Total time required to parse MASTR Response completed for chunk level:" + level + " is " + (ts31 -ts21));
				
			}
			
			// Forked after the remote call so the next chunk can read and query while this one
			// waits for its annotators. The forked flag stops the finally block from forking it a
			// second time.
			nextChunk.fork();
			forked = true;
			
			
			ConcurrentHashMap<String, String> effectsMap = null;

			if (snpEffAnnotForkJoinTask != null) {
				// waitToGetAnnotation can return null after a timeout or failure. The whole
				// annotateVCFEntries step is then skipped, so no category, zygosity or p-value is
				// set for this chunk.
				effectsMap = (ConcurrentHashMap<String, String>) waitToGetAnnotation(snpEffAnnotForkJoinTask, "snpEffectAnnotator");
			}
			
			getKsDataConveyor().getStats().add(snpEffectsAnnotator.getChangeEffectResutStats());

			HashMap<String, String[]> dbRespMap = null;

			if (dbAnnotatorForkJoinTask != null) {

				dbRespMap = (HashMap<String, String[]>) waitToGetAnnotation(dbAnnotatorForkJoinTask, "dbAnnotator");
			}

			// Every chunk sets this job property, so the chunk that reaches this line last decides
			// the stored value.
			jobArgs.addJobProperty("ANNOTATION_SOURCE_TYPE", annotationSourceType);
			logger.debug("Annotation source used :" + annotationSourceType + ": for chunk level:" + level);
			
		    long ts4 = System.currentTimeMillis();
		    //Updates the entries in memory with the received annotations. Not writing to file here
			if(effectsMap != null) {
				
				annotateVCFEntries(effectsMap, dbRespMap);
			}
			long ts5 = System.currentTimeMillis();
			logger.debug("Total time required for annotateVCFEntries() for chunk level:" + level + " is " + (ts5 -ts4));
			effectsMap = null;
			dbRespMap = null;
			
			
			ts = System.currentTimeMillis();

		}catch (Exception e) {
			e.printStackTrace();
		}finally {

			if(!forked) {
				nextChunk.fork();
			}

			try { 
				// Blocks until the previous chunk has written; the first chunk's latch comes from
				// the caller.
				writeSignal.await();
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
			long ts5 = System.currentTimeMillis();
			logger.debug("waiting time to start writing chunk level:" + level + " is " + (ts5 -ts));
			 
			
			long ts6 = System.currentTimeMillis();
			
			writeVCFFiles();
			
			long ts7 = System.currentTimeMillis();
			logger.debug("time required to write chunk level:" + level + " is " + (ts7 -ts6));
			
			try {
				
				getKsDataConveyor().getAnnotatedFileWriter().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Counted down last, after the write and flush, so the next chunk never interleaves
			// its lines with this one's.
			latch.countDown();
		}
		long ts8 = System.currentTimeMillis();
		logger.debug("Completed KnowledgeServerReportGenerator -doWork() for chunk level:" + level + " is " + (ts8 -ts1));
	}

	/**
	 * For each entry, the effect and database results are looked up by "chromosome:start:first
	 * ALT" and applied: EFF, the primary effect, reordered HGVS and the OMIM id. The method then
	 * adds the p-value, zygosity, category, optional track columns and chromosome arm. A lookup
	 * succeeds only when the annotator built its key in exactly this form. Example key:
	 * "1:12345:G", with the 0-based start and no offset.
	 */
	private  void annotateVCFEntries(ConcurrentHashMap<String, String> effectsMap, 
            HashMap<String, String[]> dbAnnotMap) {

		vcfEntries.stream().forEach(vcfEntry -> {
			
			String[] dbFieldsHeader = null;
			String[] dbFieldsVal = null;
			
			if(dbAnnotMap != null && !dbAnnotMap.isEmpty())
				dbFieldsHeader = dbAnnotMap.get("HEADER");
			
			String effVal = null;
			String key = vcfEntry.getChromosomeName() + ":" + vcfEntry.getStart() + ":" + vcfEntry.getAlts()[0];
			
			effVal = effectsMap.get(key);
			
			// handle effect annotation
			if(effVal != null){
				
				// Removing before adding replaces any value the entry already had.
				vcfEntry.removeInfo("EFF");
				
				vcfEntry.addInfo("EFF", effVal);
				
				try {
					String selPrimaryEff = vcfEntry.getIndexForPrimaryEffect(effVal);
					
					vcfEntry.removeInfo("SEL_PRIMARY_EFF");
					vcfEntry.addInfo("SEL_PRIMARY_EFF", selPrimaryEff);
					
					// Reorders the HGVS groups so they follow the transcript order of the new
					// effect list.
					final String uniqueSortedValue = sortHGVSAsPerEffect((String)vcfEntry.getInfo().get("HGVS"), effVal, vcfEntry);
					
					vcfEntry.removeInfo("HGVS");
					
					vcfEntry.addInfo("HGVS", uniqueSortedValue);
					
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				String[] effTokens = effVal.split(",");

				// set OMIM ID
					
				try {
					
					// An OMIM id is derived from the primary effect's gene only when the entry has
					// none, or has a blank or "." value. The shared gene map acts as a cache: a
					// miss reads the gene file once and stores the result, even an empty one, for
					// later entries.
					if(vcfEntry.getInfo().get("OMIM_ID") == null || 
							((String)vcfEntry.getInfo().get("OMIM_ID")).trim().equals("") || ((String)vcfEntry.getInfo().get("OMIM_ID")).trim().equals(".")){
						
						// Checks that the selected primary effect index falls within the effect
						// tokens. With 3 tokens, index 2 passes and index 3 does not.
						if(effVal!=null && effTokens.length > Integer.parseInt(vcfEntry.getInfo("SEL_PRIMARY_EFF"))){
							
							String[] geneTranscript = vcfEntry.getPrimaryEffectTranscript(effVal, Integer.parseInt(vcfEntry.getInfo("SEL_PRIMARY_EFF")), "EFF.GENE");
							String geneName = geneTranscript.length > 1 ? geneTranscript[1] : null;
							
							if(geneName != null && !geneName.isEmpty()){
								
								// The old value is removed first, so a gene with no OMIM id leaves
								// the entry without one.
								vcfEntry.removeInfo("OMIM_ID");
								
								if(KnowledgeServerVariantsAnnotationStep.getGeneMorbidMap().keySet().contains(geneName)){
									
									String omimId = KnowledgeServerVariantsAnnotationStep.getGeneMorbidMap().get(geneName);
									
									if(omimId != null && !omimId.isEmpty())
										vcfEntry.addInfo("OMIM_ID", "OMIM:" + omimId);
									
									logger.debug(geneName + " Using existing gene/omim SNP " + omimId);
									
								}else{
									
									String omimId = MASTRAnnotationUtil.getOMIMwithGeneFromFile(geneName, getKsDataConveyor().getGeneOMIMFile(), false);
									
									logger.debug(geneName + " Fetched OMIM for gene SNP " + omimId);
									
									if(omimId != null && !omimId.isEmpty())
										vcfEntry.addInfo("OMIM_ID", "OMIM:" + omimId);
									
									KnowledgeServerVariantsAnnotationStep.getGeneMorbidMap().put(geneName, omimId);
								}
							}
						}
					}
					
					// Runs even when an OMIM id already existed, and drops it when the primary
					// effect's gene name is empty.
					if(effTokens.length > Integer.parseInt(vcfEntry.getInfo("SEL_PRIMARY_EFF"))){
						
						String[] geneTranscript = vcfEntry.getPrimaryEffectTranscript(effVal, Integer.parseInt(vcfEntry.getInfo("SEL_PRIMARY_EFF")), "EFF.GENE");
						String geneName = geneTranscript.length > 1 ? geneTranscript[1] : null;

						if(geneName != null && geneName.isEmpty())
							vcfEntry.removeInfo("OMIM_ID");
					}
				}catch (Exception e) {
					logger.error("Error while calculating OMIM gene/morbid " + e.getMessage() + "\n" + "SEL_PRIMARY_EFFECT for entry" + vcfEntry.getInfo("SEL_PRIMARY_EFF"));
				}
				
			}else {
				
				// An entry without an effect annotation also loses any OMIM id.
				vcfEntry.removeInfo("OMIM_ID");
			}

			/* Adding only those columns for which index mapping is complete */
			if(dbFieldsHeader != null){
				
				dbFieldsVal = dbAnnotMap.get(key);
				
				if(dbFieldsVal != null && dbFieldsHeader.length == dbFieldsVal.length){
				
					List<String> headerList = new ArrayList<String>();
					
					Collections.addAll(headerList, dbFieldsHeader);
					
					int geneIndex = -1;
					
					// Remembered so annotateOMIMID can pick the OMIM id that sits at the same
					// position as the entry's gene.
					if(headerList.contains("GENE"))
						geneIndex = headerList.indexOf("GENE");
					
					String annotHeaderVal = null;
					
					for(int i =0; i < dbFieldsHeader.length; i++){

						if(dbFieldsHeader[i] == null || dbFieldsVal[i] == null)
							continue;

						if(dbFieldsHeader[i].equalsIgnoreCase("rsId")){

							if((vcfEntry.getId() == null || vcfEntry.getId().equals("")) && dbFieldsVal[i].contains(",")){
							}
						}else if(dbFieldsHeader[i].equalsIgnoreCase("OMIM_ID")){

							String omimId = dbFieldsVal[i];
							
							if(omimId != null && geneIndex != -1){
								
								annotateOMIMID(dbFieldsHeader, vcfEntry, dbFieldsVal, geneIndex, i, omimId);
							}else{
								
									vcfEntry.removeInfo(dbFieldsHeader[i]);
									vcfEntry.addInfo(dbFieldsHeader[i], omimId);
							}
							
						}else {

							annotHeaderVal = dbFieldsVal[i];

							vcfEntry.removeInfo(dbFieldsHeader[i]);
							vcfEntry.addInfo(dbFieldsHeader[i],annotHeaderVal);
						}
					}
				}
			}
			vcfEntry.removeInfo(KnowledgeServiceDataConveyor.P_VAL_INFO_NAME);
			// QUAL is Phred-scaled: the p-value is 10^(-QUAL/10). Example: QUAL 30 gives 0.001.
			vcfEntry.addInfo(KnowledgeServiceDataConveyor.P_VAL_INFO_NAME, Double.toString(Math.pow(10, -1 * vcfEntry.getQuality() / 10)));
			
			calculateZygosity(vcfEntry);
			
			// Falls back to the last category when no rule scores above zero.
			assignCategory(vcfEntry, categorizationRules,names.length-1);
			
			
			// Track columns are added only when a track has been selected for this job and the
			// factory returns an annotator for it.
			if(getKsDataConveyor().getSelectedTrackDetails()!=null){
				@SuppressWarnings("unchecked")
				ITrackAnnotator trackExtnAnnotator = (ITrackAnnotator) getKsDataConveyor().getAnnotatorFactory().getTrackAnnotator(getKsDataConveyor().getSelectedTrackDetails());
				if(trackExtnAnnotator!=null)
					annotateUsingTrack(vcfEntry, trackExtnAnnotator, KnowledgeServiceDataConveyor.isOverWTAnnoValFrmTrk);
			}
			
			// The arm value is looked up by the entry's span and its original chromosome name, and
			// is added only when the lookup finds one.
			String cytoBandArmVal = MASTRAnnotationUtil.getChrIndelArmVal(getKsDataConveyor().getCytoBandforest(),
																		  vcfEntry.getStart(), 
																		  vcfEntry.getEnd(), 
																		  vcfEntry.getChromosomeNameOri());
			
			if(cytoBandArmVal != null)
				vcfEntry.addInfo("CHR_INDEL_ARM", cytoBandArmVal);
			
		});
	}

	/**
	 * Sets the Zygosity info (HOM, HET or LowAF) from the entry's allele frequency
	 * @param vcfEntry
	 */
	private VcfEntry calculateZygosity(VcfEntry vcfEntry) {
		
		// Reads the allele frequency from the first sample's AF FORMAT field when FORMAT has one,
		// otherwise from INFO AF1, and keeps only the first of a comma list. For example,
		// "0.42,0.10" gives 0.42, which is HET. The cut-offs are 0.75 and above for HOM, 0.15 up
		// to 0.75 for HET, and below 0.15 for LowAF. If AF is absent or cannot be parsed, the
		// exception is swallowed before the old Zygosity is removed, so any earlier value stays.
		HashMap<String, Object> info = vcfEntry.getInfo();
		double alleleFreq = 0;
		
		try{
			
			String alleleFreqStr = "";
			String format = vcfEntry.getFormat();
			if(format != null && format.contains("AF")){


				List<String> formatList = Arrays.asList(format.split(":"));
				int index = formatList.indexOf("AF");

				alleleFreqStr = vcfEntry.genotypeFieldsStr.split("\t")[0].split(":")[index];

			}else{


				alleleFreqStr = (String) info.get("AF1");
			}
			if(alleleFreqStr.contains(",")){

				alleleFreqStr= alleleFreqStr.split(",")[0];
			}

			alleleFreq = Float.parseFloat(alleleFreqStr);

			vcfEntry.removeInfo("Zygosity");

			if(alleleFreq >= 0.75){

				vcfEntry.addInfo("Zygosity", "HOM");

			}else if(0.15 <= alleleFreq && alleleFreq < 0.75){

				vcfEntry.addInfo("Zygosity", "HET");

			}else if(alleleFreq < 0.15){

				vcfEntry.addInfo("Zygosity", "LowAF");
			}
		}catch (Exception e) {
		}
		return vcfEntry;
	}
	
	/**
	 * @param effect
	 * @param hgvs
	 */
	private  String sortHGVSAsPerEffect(String hgvs, String effect, VcfEntry vcfEntry)  {


		// Rebuilds HGVS so the i-th group matches the transcript of the i-th effect. For hgvs
		// "(c.1A>G,p.M1V,NM_1),(c.2A>G,p.X,NM_2)" and transcripts NM_2 and NM_3, NM_2 picks the
		// second group. NM_3 matches nothing and gets the placeholder "(c.1A>G,,)". The result is
		// "(c.2A>G,p.X,NM_2),(c.1A>G,,)". An empty effect list gives "".
		if(effect == null) {
			
			System.err.println("effect is null for entry with start:" + vcfEntry.getStart() +" with hgvs: " + hgvs);
			return hgvs;
		}

		if(hgvs == null)
			return null;

		String[] effArr = effect.split(",");
		
		// When an effect has no transcript, a name with a nanoTime suffix is used instead; it
		// matches no HGVS group, so that position gets the placeholder.
		String defTranscript = "EMPTY_TRANSCRIPT";

		ArrayList<String> transcriptList = new ArrayList<String>();

		if(effArr.length >0){

			for(int i = 0 ;i < effArr.length ; i++){

				String[] effectArr = vcfEntry.getPrimaryEffectTranscript(effArr[i], 0, "EFF.EFFECT");
				
				if(effectArr != null && effectArr.length>=2 ){

					if(effectArr[1] != null){
					
						// When the transcript text contains "|", its second pipe field is taken as
						// the transcript, or the first field if there is only one.
						if(effectArr[1].contains("|")){
	
							String[] effectArr2 = effectArr[1].split("\\|");
	
							if(effectArr2.length >=2)
								transcriptList.add(effectArr2[1]);
							else
								transcriptList.add(effectArr2[0]);
						}else{
	
							transcriptList.add(effectArr[1]);
						}
						
					}else{
						
						transcriptList.add(defTranscript + "_" + System.nanoTime());
					}
				}
			}
		}
		
		StringBuffer sb = new StringBuffer();

		String base = "";
		
		// The placeholder base is the first comma field with its leading "(" removed; a
		// single-field hgvs leaves it empty.
		if(hgvs.contains(",")){
			
			base = hgvs.split(",")[0];

			if(base.startsWith("("))
				base = base.replaceFirst("[\\(]", "");
		}
		
		String hgvsArr[] = null;
		
		// Splitting on ")," keeps each group's opening "(" but drops its closing ")", which is
		// added back before appending.
		if(hgvs.contains("),"))
			hgvsArr = hgvs.split("[\\)][\\,]");
		else
			hgvsArr = hgvs.split("[\\)]");

		for(int i=0; i< transcriptList.size(); i++){
			
			String effectName = transcriptList.get(i);

			boolean found = false;
			
			for(int j=0; j< hgvsArr.length; j++){
				
				if(hgvsArr[j] == null || effectName == null)
					continue;

				// Takes the first group whose text contains the transcript, so two effects with
				// the same transcript both get that group.
				if(hgvsArr[j].contains(effectName)){
					
					found = true;
					
					if(sb.toString().endsWith(")"))
						sb.append(",");
					
					String strVal = hgvsArr[j].endsWith(")") ? hgvsArr[j] : hgvsArr[j] + ")";
					
					sb.append(strVal);
					
					break;
				}
			}
			if(!found){
				
				if(sb.toString().endsWith(")"))
					sb.append(",("+base+",,)");
				else
					sb.append("("+base+",,)");
			}
		}

		// Closes a result whose last group had lost its ")".
		if(!sb.toString().endsWith(")") && sb.length() > 0)
			sb.append(")");
		
		return sb.toString();
	}
	
	
	/**
	 * For a value such as "OMIM:111,222" and a GENE column "G1,G2", an entry whose EFF.GENE is G2
	 * gets "OMIM:222". If the gene is not in the list, or there are fewer ids than genes, an empty
	 * string is stored. If the entry has no EFF.GENE, the part after the first colon is stored
	 * without its prefix. A value with no colon is stored as it is.
	 */
	private void annotateOMIMID(String[] dbFieldsHeader, VcfEntry vcfEntry, 
			String[] dbFieldsVal, int geneIndex, int i, String omimId) {
		/* Get current transcript and its index  */
		String currentTranscript = vcfEntry.getInfo("EFF.GENE");

		if(omimId.split(":").length > 1){

			String omimIdPrefix = omimId.split(":")[0];
			omimId = omimId.split(":")[1];
			
			if(currentTranscript != null){

				String[] geneArr = dbFieldsVal[geneIndex].split(",");
				
				List<String> geneList = new ArrayList<>();
				
				Collections.addAll(geneList, geneArr);
				
				int currGeneIndex = geneList.indexOf(currentTranscript);

				String[] omimIdArr = null;
				String selOmimId = "";

				omimIdArr = omimId.split(",");

				if(currGeneIndex != -1 && omimIdArr.length > currGeneIndex){

					String tempOmimId = omimIdArr[currGeneIndex];
					
					if(tempOmimId == null || tempOmimId.trim().isEmpty())
						selOmimId = "";
					else
						selOmimId = omimIdPrefix + ":" + tempOmimId;

				}
					
					vcfEntry.removeInfo(dbFieldsHeader[i]);
					vcfEntry.addInfo(dbFieldsHeader[i], selOmimId);

			}else{
				
				vcfEntry.removeInfo(dbFieldsHeader[i]);
				vcfEntry.addInfo(dbFieldsHeader[i], omimId);
			}
			
		}else{
			
			vcfEntry.removeInfo(dbFieldsHeader[i]);
			vcfEntry.addInfo(dbFieldsHeader[i], omimId);
		}
	}


	/**
	 * Keeps the highest-scoring rule, and on a tie the later one wins because of ">=". Since 0.0f
	 * == -0.0f, a zero score never selects a rule, so only positive scores count. For example,
	 * scores 0.2, 0.5 and 0.5 give category 2. A rule that throws is skipped; the error is printed
	 * only when its message begins with "No such field".
	 */
	private void assignCategory(VcfEntry vcfEntry,SureCallDecisionRule[] rules,int defaultCategory){
		float maxScore = 0.0f;
		float score = 0.0f;

		int categoryId = defaultCategory;
		for(int i = 0; i < rules.length; i++) {
			try {
				score = rules[i].evaluate(vcfEntry);
				if ((score >= maxScore) && !(score == -0.0f)) {
					maxScore = score;
					categoryId = i;
				}
			} catch (Throwable t) {
				if(t.getMessage() != null && t.getMessage().startsWith("No such field")){
					t.printStackTrace();
				}
			}
		}
		
		vcfEntry.removeInfo("Category");

		vcfEntry.addInfo("Category",""+categoryId);
	}

	/**
	 * Copies each track column that has a non-null value. In overwrite mode, non-ID columns are
	 * added or updated and the ID column replaces the VCF ID. Otherwise a column is added under
	 * its own name only when getInfoFlag reports it as not set; else it goes under the name plus a
	 * suffix, as does the ID column. Any exception is printed and the remaining columns are
	 * skipped.
	 */
	private  void annotateUsingTrack(VcfEntry vcfEntry,ITrackAnnotator<VcfEntry> trackAnnotator, boolean isOverWriteValue){

		try {
		
			trackAnnotator.setIsIntersect(useIntersect_Annotator);
			
			String[] trackValues = trackAnnotator.getAnnotations(vcfEntry);
	
			String[] headerFields = trackAnnotator.getAnnotatedColumns();
	
			if(trackValues!=null){
	
				String idFieldString = Messages.getMessage("ID");
	
				for(int i = 0; i<headerFields.length; i++){
	
					if(headerFields[i] == null || trackValues[i] == null)
						continue;
	
					if(!headerFields[i].equalsIgnoreCase(idFieldString)){
	
						if(isOverWriteValue){
							
							try {
								
								if(vcfEntry.getInfo(headerFields[i]) == null )
									vcfEntry.addInfo(headerFields[i], trackValues[i]);
								else
									vcfEntry.updateInfo(headerFields[i], trackValues[i]);
								
							} catch (GPRException e) {
								
								e.printStackTrace();
							}
							
						}else if(!vcfEntry.getInfoFlag(headerFields[i]))
							vcfEntry.addInfo(headerFields[i], trackValues[i]);
						else
							vcfEntry.addInfo(headerFields[i]+"_"+Messages.getMessage(151471), trackValues[i]);
							
					}else{
	
						if(isOverWriteValue)
							vcfEntry.setId(trackValues[i]);
						else
							vcfEntry.addInfo(headerFields[i]+"_"+Messages.getMessage(151471), trackValues[i]);
					}
				}
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}

	}
	/**
	 * Writes the entries of this chunk to the annotated file
	 */
	private void writeVCFFiles() {

		// Runs only after this chunk's writeSignal has opened, and writes each non-null entry as
		// one line to the shared writer. A failed line is logged and skipped, so the rest still
		// get written.
		for(int i = 0;  i < vcfEntries.size() ; i++){
			
			if(vcfEntries.get(i) != null){
				
				VcfEntry vcfEntry = vcfEntries.get(i);
				
				try {
					
					getKsDataConveyor().getAnnotatedFileWriter().write(vcfEntry.toString() + "\n");
					
				}catch (Exception e) {
					logger.error("Error while writing entry to file: " + vcfEntry.toString() + "\n");
					e.printStackTrace();
				}
			}
		}
		vcfEntries = null;
	}

	/**
	 * POSTs the query text to the base URL joined with the variants-table URL. The timeout is read
	 * from MASTR_URL_TIMEOUT_POST_SEC and defaults to 30 seconds. The method returns the body only
	 * on HTTP 200, and returns null for an empty buffer, a non-200 status or any exception.
	 */
	private String getMASTRResponse() {

		if(buffer != null && buffer.toString().length() > 0) {

			String respStr = null;

			Properties prop = getKsDataConveyor().getNcbiProp();
			int timeOut = Integer.parseInt(prop.getProperty("MASTR_URL_TIMEOUT_POST_SEC", "30"));

			String baseQryURL = prop.getProperty("MASTR_REPORTER_BASE_URL") + prop.getProperty("MASTR_REPORTER_VARIANTS_TABLE_URL");
			String mastrQryStr = null;

			mastrQryStr = buffer.toString();

			try{

				CloseableHttpResponse httpResponse = MASTRAnnotationUtil.executePOSTForData(mastrQryStr, baseQryURL, timeOut);

				// The body is read before the status check so it can be printed when the status is
				// not 200.
				respStr = EntityUtils.toString(httpResponse.getEntity());

				if(httpResponse.getStatusLine().getStatusCode() != 200){

					logger.error("Variants annotation failed at level " + level);
					System.out.println("Variants annotation query url\n" + baseQryURL);
					System.out.println("Variants response \n" + respStr);
					System.out.println("Variants annotation query data\n" + mastrQryStr);
					
					if(!IS_FAILURE_MSG_ADDED_IN_CONSOLE){
						
						IS_FAILURE_MSG_ADDED_IN_CONSOLE = true;
						ConsoleWriter.writeToFile(true,Messages.getMessage(152769));
					}

					respStr = null;
				}

			}catch (Exception e) {
					
				if(!IS_FAILURE_MSG_ADDED_IN_CONSOLE){
					
					IS_FAILURE_MSG_ADDED_IN_CONSOLE = true;
					ConsoleWriter.writeToFile(true,Messages.getMessage(152769));
				}
				
				logger.error("Variants annotation failed at level " + level);
				System.out.println("Variants annotation failed at level " + level);
				System.out.println("Variants annotation query url\n" + baseQryURL);
				System.out.println("Variants annotation query data\n" + mastrQryStr);
				e.printStackTrace();

				respStr = null;
			}
			return respStr;
		}
		return null;
	}


	/**
	 * Each response line is tab-separated, with the query row id in column 0. Columns 6 to 15
	 * carry the dbSNP id, three HGVS parts, SIFT, GERP++, clinical significance, OMIM, global MAF
	 * and the 1000 Genomes AF. Missing or empty columns become "". Lines whose first column is not
	 * an integer are skipped, and so are ids this chunk did not send.
	 */
	private void updateEntriesForMastrAnnotations(String respStr) {

		String[] lines = respStr.split("\n");

		List<String> resplinesList = new ArrayList<String>(Arrays.asList(lines));
		
		resplinesList.stream().forEach(line -> {
			
			String[] data = line.split("\t");
			
			try{
			
				int idInt = -1;
				
				try{
					
					idInt = Integer.parseInt(data[0]);
					
				}catch (Exception e) {
					// Return inside the lambda only skips this line; processing continues with the
					// next one.
					return;
				}
				
				VcfEntry vcfEntry = idEntriesMap.get(idInt);
	
				if(vcfEntry != null){
	
					// add annotations in to vcf
	
					vcfEntry.setId(getValueAtIndex(data, 6, ""));//dbsnp_id
	
					vcfEntry.addInfo("HGVS", "(" + getValueAtIndex(data, 7, "") + "," + getValueAtIndex(data, 8, "") +"," +getValueAtIndex(data, 9, "") + ")");
	
					vcfEntry.addInfo("dbnsfpSIFT_score", getValueAtIndex(data, 10, ""));
	
					vcfEntry.addInfo("dbnsfpGERP++_RS",  getValueAtIndex(data, 11, ""));
	
					vcfEntry.addInfo("CLINICAL_SIGNIFICANCE", getValueAtIndex(data, 12, ""));
	
					String omimId = getValueAtIndex(data, 13, "");
					// The OMIM prefix is added only to a non-empty id, so "" stays "" and "612345"
					// becomes "OMIM:612345".
					omimId = omimId.equals("") ? "" : "OMIM:" + omimId;
	
					vcfEntry.addInfo("OMIM_ID", omimId);
					
					
					String globalMaf = getValueAtIndex(data, 14, "");
					// Keeps the text after the last "=", e.g. "A=0.12" gives "0.12".
					if(globalMaf.contains("=")){
						
						globalMaf = globalMaf.substring(globalMaf.lastIndexOf("=") + 1, globalMaf.length());
					}
					vcfEntry.addInfo("GLOBAL_MAF",globalMaf);
	
					String dbnsfp1000Gp1 = getValueAtIndex(data, 15, "");
					
					if(dbnsfp1000Gp1!= null && !dbnsfp1000Gp1.isEmpty()){
						
						if(dbnsfp1000Gp1.contains("=")){
							
							// Keeps the text between the first and second "=", trimmed, e.g.
							// "AF=0.3" gives "0.3".
							dbnsfp1000Gp1 = dbnsfp1000Gp1.split("=")[1].trim();
						}
						
						vcfEntry.addInfo("dbnsfp1000Gp1_AF",dbnsfp1000Gp1);
					}
				}
				
			}catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
	
	
	/**
	 * Returns defValue when the index is past the end of the array or the field is null or empty;
	 * for example, index 14 on a 10-field row gives defValue.
	 */
	private String getValueAtIndex(String[] dataArr, int index, String defValue){
		
		String val = defValue;
		
		if(dataArr.length>index){
			
			if(dataArr[index] != null && !dataArr[index].isEmpty())
				val = dataArr[index];
		}
		
		return val;
	}

	/**
	 * Get the next vcf entry based on the iterator
	 * @return
	 */
	private VcfEntry getNextEntry() {

		// Takes the next entry that passes the filters from the iterator shared by all chunks and
		// records it for writing; returns null once the iterator is exhausted.
		VcfEntry vcfEntry = getNextEntryApplyingFilter(getKsDataConveyor().getVcfFileIterator(),0);
		if(vcfEntry == null)
			return null;

		vcfEntries.add(vcfEntry);

		return vcfEntry;
	}
	/**
	 * @param vcfIterator
	 * @param idIntVal
	 * @return
	 */
	private VcfEntry getNextEntryApplyingFilter(Iterator<VcfEntry> vcfIterator,int idIntVal) {

		// Returns the first entry from the iterator that no filter rejects, or null at the end of
		// input.
		if(!vcfIterator.hasNext())
			return null;

		VcfEntry vcfEntry = vcfIterator.next();

		boolean isFiltered = isFilteredOut(vcfEntry);
		String info = vcfEntry.getInfo("InspectedState");
		
		// A first entry that the track filter rejects is still returned when it carries
		// InspectedState. Its state is switched to another known value when it matches either of
		// two known values. Entries read in the loop below are skipped whenever a filter rejects
		// them, whether or not they carry that info.
		if(isFiltered && info != null){
			
			if(!info.isEmpty() && (info.equalsIgnoreCase(PrecisStrings.getKnownInfo(1)) || 
				    info.equalsIgnoreCase(PrecisStrings.getKnownInfo(4))) ){
				
				String knownVal = PrecisStrings.getKnownInfo(12);
			    
			    try {
					vcfEntry.updateInfo("InspectedState", knownVal);
				} catch (GPRException e) {
					e.printStackTrace();
				}
			}
			
			return vcfEntry;
		}
		
		//Backbone filter
		//Spikin filter
		
		if(!isFiltered && getKsDataConveyor().isUseBBSpikinFilter())
			isFiltered = isFilteredByBBSpikin(vcfEntry);
		
		while(isFiltered){

			if(!vcfIterator.hasNext())
				return null;

			vcfEntry = vcfIterator.next();

			isFiltered = isFilteredOut(vcfEntry);
			if(!isFiltered && getKsDataConveyor().isUseBBSpikinFilter())
				isFiltered = isFilteredByBBSpikin(vcfEntry);

		}

		//since everything seems fine return a valid Entry
		return vcfEntry;
	}

	/**
	 * Queries the backbone and spike-in interval forests on the entry's original chromosome name
	 * and records the design-type code. The condition reduces to: reporting from design is off,
	 * and the entry is either outside both designs or is backbone only. For example, a
	 * spike-in-only entry with reporting off is kept with type "1". With reporting on, no entry is
	 * filtered.
	 */
	private boolean isFilteredByBBSpikin(VcfEntry entry) {
		
		boolean isFiltered = false;
		
		ca.mcgill.mcb.pcingola.interval.Interval entryInterval = new ca.mcgill.mcb.pcingola.interval.Interval(null, entry.getStart(), entry.getEnd(), 45, null);
		
		Markers backboneIntervals = getKsDataConveyor().getBbIntervalForest().getTree(entry.getChromosomeNameOri()).query(entryInterval);
		Markers spikinIntervals = getKsDataConveyor().getSpikinIntervalForest().getTree(entry.getChromosomeNameOri()).query(entryInterval);

		String val = "";
		boolean isSelected = true;

		// Removed first, so a filtered entry carries no earlier design type.
		entry.removeInfo("ONESEQ_DESIGN_TYPE");

		if(backboneIntervals.size() > 0 && spikinIntervals.size() > 0){

			val = "" + KnowledgeServerReportGenerator.COMMON;

		}else if(backboneIntervals.size() > 0){

			val = "" + KnowledgeServerReportGenerator.BB;

		}else if(spikinIntervals.size() > 0)
			val = ""+KnowledgeServerReportGenerator.SPIKIN;
		else {
			isSelected = false;
		}

		if(!getKsDataConveyor().isReportSNPFromDesign() && 
				(getKsDataConveyor().isReportSNPFromDesign() || !isSelected || val.equals("-1"))){
			
			logger.debug("Skipped Interval By BackBone:" + entry.toString() + "\n");
			
			isFiltered = true;
			
		}else{
			
			isFiltered = false;
			
			entry.addInfo("ONESEQ_DESIGN_TYPE", val);
		}

		return isFiltered;
	}
	
	/**
	 * Applies only to non-AIO jobs that have a filter track. The entry is rejected when the
	 * annotator returns no values for it, that is, when the filter track gives it nothing.
	 * Filtering mode is switched on for the call and back off afterwards, because the same
	 * annotator object is reached by every chunk.
	 */
	private boolean isFilteredOut(VcfEntry vcfEntry) {

		boolean isFiltered = false;
		
		if(!isAIOJob() && getKsDataConveyor().getTrackFilterAnnotator() != null){
			
			@SuppressWarnings("unchecked")
			ITrackAnnotator<VcfEntry> filterTrackTree = (ITrackAnnotator<VcfEntry>) getKsDataConveyor().getTrackFilterAnnotator();
			filterTrackTree.setIsFiltering(true);
			filterTrackTree.setIsIntersect(useIntersect_Filter);
			
			if(filterTrackTree!=null){

				String[] filterTrackValues =  filterTrackTree.getAnnotations(vcfEntry);

				isFiltered = true;

				if(filterTrackValues!=null && filterTrackValues.length > 0){

					isFiltered = false;
				}
			}
			
			filterTrackTree.setIsFiltering(false);
		}

		return isFiltered;
	}

	/**
	 * Waits for the result of the task.
	 * Unless WAIT_TO_COMPLETE is set, it gives up after MAX_ATTEMPT_FOR_FUTURE_GET attempts
	 * of TIME_OUT_FOR_WAIT seconds each and cancels the task
	 * @param task
	 * @param taskToWaitFor
	 * @return return value of the task
	 */
	private <T> T waitToGetAnnotation(ForkJoinTask<T> task, String taskToWaitFor) {
		
		// In bounded mode, an interrupt or execution error also counts as one attempt. For
		// example, 3 attempts of 10 seconds each give up after about 30 seconds, and null is
		// returned then.
		long ts2 = System.currentTimeMillis();
		logger.debug("Fetching annotations from " + taskToWaitFor + " for chunk level:" + level);
		
		T resultObj = null;
		
		try{
			
			if(task != null){
				
				if(getKsDataConveyor().WAIT_TO_COMPLETE){
					
					try {
						
						resultObj = task.get();
						
					} catch (InterruptedException e) {
						logger.error("InterruptedException for " + taskToWaitFor);
					} catch (ExecutionException e) {
						logger.error("ExecutionException for " + taskToWaitFor);
					}
				}else{
					
					int count = 0;
					
					while(resultObj == null && count++ < getKsDataConveyor().MAX_ATTEMPT_FOR_FUTURE_GET){
						
						try{
							
							resultObj = task.get(getKsDataConveyor().TIME_OUT_FOR_WAIT, TimeUnit.SECONDS);
							
						}catch (InterruptedException e) {
							
							logger.error(count + "InterruptedException for " + taskToWaitFor);
							
						} catch (ExecutionException e) {
							
							logger.error(count + "ExecutionException for " + taskToWaitFor);
							
						} catch (TimeoutException e) {
							
							logger.error(count + "TimeoutException for " + taskToWaitFor);
						}
					}
					
					// cancel is called even after success. It returns false for a task that has
					// already completed, so the message appears only when the task was still
					// running.
					boolean isCancelled = task.cancel(true);
					if(isCancelled){
						
						System.out.println("The thread was cancelled for " + taskToWaitFor + " for chunk level:" + level + " As it took more than given time");
						logger.debug("The thread was cancelled for " + taskToWaitFor + " for chunk level:" + level + " As it took more than given time");
					}
				}
			}
		}catch (Exception e) {
			logger.error("Exception logger : Cancelled for " + taskToWaitFor + " for chunk level:" + level + " As it took more than given time");
		}
		
		long ts3 = System.currentTimeMillis();
		logger.debug("Total time required to fetch annotations from " + taskToWaitFor + " for chunk level:" + level + " is " + (ts3 -ts2));
		
		return resultObj;
	}

	public Properties getProp() {
		return prop;
	}

	public void setProp(Properties prop) {
		this.prop = prop;
	}

	public KnowledgeServiceDataConveyor getKsDataConveyor() {
		return ksDataConveyor;
	}

	public void setKsDataConveyor(KnowledgeServiceDataConveyor ksDataConveyor) {
		this.ksDataConveyor = ksDataConveyor;
	}

	public CountDownLatch getWriteSignal() {
		return writeSignal;
	}

	public void setWriteSignal(CountDownLatch writeSignal) {
		this.writeSignal = writeSignal;
	}

	public SureCallDecisionRule[] getCategorizationRules() {
		return categorizationRules;
	}

	public void setCategorizationRules(SureCallDecisionRule[] categorizationRules) {
		this.categorizationRules = categorizationRules;
	}

	public String[] getNames() {
		return names;
	}

	public void setNames(String[] names) {
		this.names = names;
	}

	public VariantPrecis getPrecis() {
		return precis;
	}

	public void setPrecis(VariantPrecis precis) {
		this.precis = precis;
	}

	public ArrayList<VcfEntry> getVcfEntries() {
		return vcfEntries;
	}

	public void setVcfEntries(ArrayList<VcfEntry> vcfEntries) {
		this.vcfEntries = vcfEntries;
	}

	public StringBuffer getBuffer() {
		return buffer;
	}

	public void setBuffer(StringBuffer buffer) {
		this.buffer = buffer;
	}

	/**
	 * True when the job's analysis type equals the AIO value; isFilteredOut uses this to skip the
	 * filter track for AIO jobs.
	 */
	private boolean isAIOJob() {
		return (ksDataConveyor.getSureCallJobArguements().getAnalysisType()==AnalysisType.AIO.getValue());
	}

	 
	private boolean isValidAIOSNP(VcfEntry vcfEntry) {
	    		 
		boolean isFiltered = true;

		try {
			if (isAIOJob()) {

				isFiltered = false;
				
				Object aioDesignFilePathObj = ksDataConveyor.getSureCallJobArguements().getJobArguements().getSureCallDataFile().getDataList().get(0).getDesignInfo().get("AIO_DESIGN_COMBINED_TRACK");
				
				File aiodesignFilePath = new File(aioDesignFilePathObj.toString());
				
				if(SNPCoveredIntervals == null){
					
					SNPCoveredIntervals = getSNPCoveredIntervals(aiodesignFilePath);
				}

	    		List<Interval> intervals = SNPCoveredIntervals.get(vcfEntry.getChromosomeNameOri().trim());
	    		
	    		int start = vcfEntry.getStart() + offset;
	    		if (intervals != null) {
	    			for (Interval i : intervals) {
						if (i.getStart() <= start && start <= i.getEnd()) {
							isFiltered = true;
							KnowledgeServerVariantsAnnotationStep.isAllSNPVariantsFilteredOut = false;
							break;
						}
					}
					
				}
	    		
	    		
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	    return isFiltered;
	}

	private static synchronized Map<String, List<Interval>> getSNPCoveredIntervals(File aioDesignFile){
		    		
		Map<String, List<Interval>> SNPCoveredIntervals = new HashMap<String, List<Interval>>();
    	
    	if(aioDesignFile.exists()){
    		
	    	try (BufferedReader bufferedReader = new BufferedReader(new FileReader(aioDesignFile))){
		    	String line;
		    	while ((line = bufferedReader.readLine()) != null) {
		    		
		    		if (!line.isEmpty()) {
		    			
		    			String[] fields = line.split("\t");
		    			
		    			
		    			if (fields.length >= 4 && fields[3].toLowerCase().contains("SNP".toLowerCase())) {
		    				
		    				Interval interval = new Interval(fields[0], Integer.valueOf(fields[1]), Integer.valueOf(fields[2]));
		    				
		    				List<Interval> snpCoveredIntList = null;
		    				
		    				snpCoveredIntList = SNPCoveredIntervals.get(fields[0]);
		    				
		    				if(snpCoveredIntList == null){
		    					
		    					snpCoveredIntList = new ArrayList<Interval>();
		    				}

		    				snpCoveredIntList.add(interval);
		    				
		    				SNPCoveredIntervals.put(fields[0].trim(), snpCoveredIntList);
		    			}
		
		    		}
		    	}
	    		    
	    	}catch (Exception e) {
				
	    		e.printStackTrace();
			}
    	}
        return SNPCoveredIntervals;
	}

}
