/*
 * Carries the objects one annotation run needs: a fork-join pool, the VCF entry iterator, the
 * annotated-output writer, the snpEff config, annotator and rules factories, track properties and
 * interval forests. Steps can pass this one object instead of many. Instance fields are reached
 * only through plain accessors with no checks or copying, so every holder of a conveyor shares the
 * same references. Static fields hold process-wide settings, and two of them are filled when the
 * class loads.
 */
package com.telvizo.variants.annotation;

import ca.mcgill.mcb.pcingola.interval.tree.IntervalForest;
import ca.mcgill.mcb.pcingola.snpEffect.Config;
import ca.mcgill.mcb.pcingola.stats.ChangeEffectResutStats;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.PropertyFileReaderWriter;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.steps.annotations.IAnnotator;
import com.telvizo.variants.Algorithms.SureCallRulesFactory;
import com.telvizo.variants.Algorithms.factory.AnnotatorFactory;

import java.io.BufferedWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ForkJoinPool;

/**
 * This data conveyor holds the service references and data objects thus enabling them to be called as needed
 *
 */
public class KnowledgeServiceDataConveyor
{
	private ForkJoinPool threadPool;	

	/**
	 * A single iterator that is consumed as entries are read. Any code that shares this conveyor
	 * advances the same position.
	 */
	private Iterator<VcfEntry> vcfFileIterator;	
	
	private BufferedWriter annotatedFileWriter;
	
	private String effectsConfig;	

	private Config config;
	
	private AnnotatorFactory annotatorFactory;

	private SureCallJobArguements sureCallJobArguements;
	
	private SureCallRulesFactory ScRulesfactory;
	
	/**
	 * Properties are mutable, so callers that read them through the getter see later changes too.
	 */
	private Properties selectedTrackDetails; // Track details (name, version etc.)
	
	private IAnnotator trackFilterAnnotator;
	
	/**
	 * Defaults to false until a caller sets it.
	 */
	private boolean useBBSpikinFilter = false;
	
	/**
	 * Defaults to false until a caller sets it.
	 */
	private boolean doNotConsiderChrMDataForQry = false;
		
	private IntervalForest bbIntervalForest;
	
	private IntervalForest spikinIntervalForest;
	
	private List<ChangeEffectResutStats> stats;
	
	private Properties ncbiProp;
	
	private boolean reportSNPFromDesign;

	/**
	 * These public static values are mutable and shared by every conveyor in the process, so
	 * changing one affects all runs.
	 */
	public static int MAX_ROWS_IN_VCF = 1000;
	
	public static int MAX_ATTEMPT_FOR_FUTURE_GET = 5;
	
	public static int TIME_OUT_FOR_WAIT = 10000;
	
	public static boolean WAIT_TO_COMPLETE = true;
	
	/**
	 * Null until some caller assigns it.
	 */
	public static String MASTR_ANNOTATIONS_QURY;
	
	
	public static boolean useAnnotation = true;
	
	/**
	 * Read once during class initialization, before any conveyor exists.
	 */
	public static Properties BACKBONE_CONFIG_Properties = PropertyFileReaderWriter.readFile("BACKBONE_CONFIG");
	
	public static String P_VAL_INFO_NAME = "pValue";
	
	/**
	 * Declared above the static block, so its false initializer runs first and the block's
	 * assignment is kept.
	 */
	public static boolean isOverWTAnnoValFrmTrk = false;
	
	private IntervalForest cytoBandforest;
	
	private String geneOMIMFile;
	
	static {
		// Reads the property that controls whether values from tracks overwrite existing
		// annotation values.
		String overWriteProperty =PipelineUtil.getProperty("OVERWRITE_VALUES_WHILE_ANNOTATING_FROM_TRACKS");
		// If the property is absent, the flag keeps its false default.
		if(overWriteProperty != null){
			try{
				// new Boolean(String) is true only for "true" in any letter case. For example,
				// "TRUE" gives true, while "yes" or "1" gives false.
				isOverWTAnnoValFrmTrk = new Boolean(overWriteProperty);
			}catch(Exception ex){
				isOverWTAnnoValFrmTrk = false;
			}
		}
		
		
	}
		
	public Properties getNcbiProp() {
		return ncbiProp;
	}

	public void setNcbiProp(Properties ncbiProp) {
		this.ncbiProp = ncbiProp;
	}

	public ForkJoinPool getThreadPool() {
		return threadPool;
	}

	public void setThreadPool(ForkJoinPool threadPool) {
		this.threadPool = threadPool;
	}

	public Iterator<VcfEntry> getVcfFileIterator() {
		return vcfFileIterator;
	}

	/**
	 * Stores the caller's iterator itself, not a copy.
	 */
	public void setVcfFileIterator(Iterator<VcfEntry> vcfFileIterator) {
		this.vcfFileIterator = vcfFileIterator;
	}

	public BufferedWriter getAnnotatedFileWriter() {
		return annotatedFileWriter;
	}

	/**
	 * Stores the caller's writer itself. Steps that write through it share one output stream, and
	 * its order depends on call order.
	 */
	public void setAnnotatedFileWriter(BufferedWriter annotatedFileWriter) {
		this.annotatedFileWriter = annotatedFileWriter;
	}

	public String getEffectsConfig() {
		return effectsConfig;
	}

	public void setEffectsConfig(String effectsConfig) {
		this.effectsConfig = effectsConfig;
	}

	public Config getConfig() {
		return config;
	}

	public void setConfig(Config config) {
		this.config = config;
	}

	public AnnotatorFactory getAnnotatorFactory() {
		return annotatorFactory;
	}

	public void setAnnotatorFactory(AnnotatorFactory annotatorFactory) {
		this.annotatorFactory = annotatorFactory;
	}

	public SureCallJobArguements getSureCallJobArguements() {
		return sureCallJobArguements;
	}

	public void setSureCallJobArguements(SureCallJobArguements sureCallJobArguements) {
		this.sureCallJobArguements = sureCallJobArguements;
	}

	public SureCallRulesFactory getScRulesfactory() {
		return ScRulesfactory;
	}

	public void setScRulesfactory(SureCallRulesFactory scRulesfactory) {
		this.ScRulesfactory = scRulesfactory;
	}
	
	public Properties getSelectedTrackDetails() {
		return selectedTrackDetails;
	}

	public void setSelectedTrackDetails(Properties selectedTrackDetails) {
		this.selectedTrackDetails = selectedTrackDetails;
	}

	public IAnnotator getTrackFilterAnnotator() {
		return trackFilterAnnotator;
	}

	public void setTrackFilterAnnotator(IAnnotator trackFilterAnnotator) {
		this.trackFilterAnnotator = trackFilterAnnotator;
	}

	
	
	public List<ChangeEffectResutStats> getStats() {
		return stats;
	}

	/**
	 * Keeps the caller's list reference, so additions made elsewhere show up through getStats.
	 */
	public void setStats(List<ChangeEffectResutStats> stats) {
		this.stats = stats;
	}


	public IntervalForest getBbIntervalForest() {
		return bbIntervalForest;
	}

	public void setBbIntervalForest(IntervalForest bbIntervalForest) {
		this.bbIntervalForest = bbIntervalForest;
	}

	public IntervalForest getSpikinIntervalForest() {
		return spikinIntervalForest;
	}

	public void setSpikinIntervalForest(IntervalForest spikinIntervalForest) {
		this.spikinIntervalForest = spikinIntervalForest;
	}

	

	public boolean isUseBBSpikinFilter() {
		return useBBSpikinFilter;
	}

	public void setUseBBSpikinFilter(boolean useBBSpikinFilter) {
		this.useBBSpikinFilter = useBBSpikinFilter;
	}

	public boolean isReportSNPFromDesign() {
		return reportSNPFromDesign;
	}

	public void setReportSNPFromDesign(boolean reportSNPFromDesign) {
		this.reportSNPFromDesign = reportSNPFromDesign;
	}

	public IntervalForest getCytoBandforest() {
		return cytoBandforest;
	}

	public void setCytoBandforest(IntervalForest cytoBandforest) {
		this.cytoBandforest = cytoBandforest;
	}

	public String getGeneOMIMFile() {
		return geneOMIMFile;
	}

	public void setGeneOMIMFile(String geneOMIMFile) {
		this.geneOMIMFile = geneOMIMFile;
	}

	public boolean isDoNotConsiderChrMDataForQry() {
		return doNotConsiderChrMDataForQry;
	}

	public void setDoNotConsiderChrMDataForQry(boolean doNotConsiderChrMDataForQry) {
		this.doNotConsiderChrMDataForQry = doNotConsiderChrMDataForQry;
	}

}
