/*
 * Finds copy-number gains and deletions by comparing a sample's coverage with a reference's
 * coverage over the same intervals. Process turns the coverage into log2 ratios and denoises them
 * with DenoiseTV at a falling series of parameter values. At each value, computeCNchanges records
 * intervals whose denoised value lies outside the Tukey fences and whose raw ratio passes a
 * threshold; repeats raise numFound. The hits are then merged by location and sorted by numFound
 * and score, and createCNVIntervalFile writes them as SEG text. readCoverage builds the coverage
 * maps the constructor takes.
 */
package com.telvizo.variants.Algorithms.CNV;

import com.telvizo.variants.Algorithms.Algorithm;
import com.telvizo.variants.Algorithms.CNV.Aberration.AberrationType;
import com.telvizo.variants.Algorithms.params.IParams;

import htsjdk.samtools.util.Interval;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

import org.apache.commons.math3.stat.StatUtils;

public class CNVAnalysis implements Algorithm {
	/**
	 * Keys are interval strings contig:start-end; value[0] is the depth and value[1] the depth
	 * over the mean of all intervals. Every key must also be a key of covSample.
	 */
	private LinkedHashMap<String, double[] > covRef = null; //reference coverage per interval: depth and normalized depth
	private LinkedHashMap<String, double[] > covSample = null; //sample coverage per interval
	private DenoiseTV dTV=null;
	/**
	 * Filled by computeCNchanges across all denoising passes, then replaced by the merged list in
	 * Process.
	 */
	private List<Aberration> aberrationLst=null;
	    
    /**
     * Both thresholds apply to the raw log2 ratio, not the denoised one: a ratio of -0.6 is about
     * 0.66 of the reference depth, and 0.3 is about 1.23 times it.
     */
    private double DELETION_THRESHOLD=-0.6;
    private double GAIN_AMP_THRESHOLD=0.3;
    
    /**
     * Intervals whose normalized reference depth is not above 0.015 are left out of the analysis.
     */
    private double normDepthThreshold=15d/1000d;
        
    private String sampleId="";
    
    /**
     * Number of denoising values Process plans to try; createCNVIntervalFile divides numFound by
     * it.
     */
    private int searchSteps=0;
    
    private float searchStepSize = 0.1f;//step size for reducing search parameter
    
    private ForkJoinPool forkJoinPool=ForkJoinPool.commonPool();

	public CNVAnalysis(LinkedHashMap<String, double[] > covRef, LinkedHashMap<String, double[] > covSample, String sampleId) {
		super();
		this.covRef = covRef;
		this.covSample = covSample;
		this.aberrationLst = new ArrayList<Aberration>();
		this.sampleId=sampleId;
		this.searchSteps=0;
	}

	/**
	 * Leaves every field null or at its initial value, so PreProcess returns false; main uses it
	 * only to run mergeAberrations on a list it sets directly.
	 */
	public CNVAnalysis(String s, String s1, String s2) {
	}

	@Override
	public boolean PreProcess() {
		
		if(this.covRef==null || this.covSample==null){
			return false;
		}
					
		return true;
	}

	@Override
	public boolean Process() throws Exception {
		
		double[] lruCNARray=null;
		double[] denoiseSignal=null;
		double sicEstSearchValue;
		double lambdaStopSearch=0.1;
		List<String> intervalLst=null;
		//1)compute normalized log2 ratio
		LinkedHashMap<String,Double> logRatio =computeLogRatio(this.normDepthThreshold);
		
		// computeLogRatio returns a LinkedHashMap, so index i of this array, of intervalLst and of
		// every denoised signal all refer to the same interval.
		lruCNARray = new double[logRatio.values().size()];
		intervalLst = new ArrayList(logRatio.keySet());
		//place into an array file
		int index=0;
		for(Map.Entry<String,Double> entry: logRatio.entrySet()){
			lruCNARray[index++]=entry.getValue();
		}
		
		//2)run TV denoising
		//3)SIC estimation 
		dTV = new DenoiseTV(lruCNARray,20d,1000);
		dTV.PreProcess();
		
		sicEstSearchValue = dTV.SICcriterion();
		// For example, an estimate of 1.0 with stop 0.1 and step 0.1 gives round(0.9 / 0.1) = 9
		// steps.
		this.searchSteps = Math.round((float)(sicEstSearchValue-lambdaStopSearch)/this.searchStepSize);
		
		//4)Compute change in copy number
		while(sicEstSearchValue>lambdaStopSearch){
			denoiseSignal = dTV.generateDenoised(sicEstSearchValue);
		
			computeCNchanges(denoiseSignal,intervalLst,lruCNARray);
			
			//lower the search value
			sicEstSearchValue -= this.searchStepSize;
		}
		
		//merge overlapping aberrations
		List<Aberration> tmpLst = mergeAberrations();
		aberrationLst.clear();//kill all prev entries
		aberrationLst.addAll(tmpLst);
		
		//order into a priority list and return
		Collections.sort(aberrationLst,new AberrationCompare());
		
		return true;
		
	}
	
	/**
	 * Reads a tab separated depth of coverage file:
	 * contig:start-end  value1  value2
	 * @param fileName
	 * @return
	 */
	 public LinkedHashMap<Interval, double[]> readDOCfile(
			String fileName) {

		LinkedHashMap<Interval, double[]> coverageLst = new LinkedHashMap<Interval, double[]>(500, 0.75f);

		try (BufferedReader br = new BufferedReader(new FileReader(fileName));) {

			String sCurrentLine = "";

			while ((sCurrentLine = br.readLine()) != null) {
				String[] cols = sCurrentLine.split("\t");

				String[] contigPosition = cols[0].split(":");
				String[] positions = contigPosition[1].split("-");
				Interval ret = new Interval(contigPosition[0], Integer.parseInt(positions[0]), Integer.parseInt(positions[1]));
								
				double[] lruVal=new double[2];
				lruVal[0]= new Double(cols[1]);
				lruVal[1]= new Double(cols[2]);
				
				coverageLst.put(ret, lruVal);
				
			}
			br.close();
			
		}catch (IOException e) {
			e.printStackTrace();
		}

		return coverageLst;
	}
	
	
	/**
	 * The coverage of a BAM file over the intervals of a BED file, as the constructor takes it:
	 * per interval ("chr:start-end", zero based, end included) its mean read depth and that depth
	 * over the mean of all intervals.
	 */
	public static LinkedHashMap<String, double[]> readCoverage(String bamFile, String bedFile) throws IOException {
		List<Interval> intervals = new ArrayList<Interval>();
		try (BufferedReader br = new BufferedReader(new FileReader(bedFile))) {
			String line;
			while ((line = br.readLine()) != null) {
				String[] cols = line.split("\t");
				// Skips header or track lines whose start or end is not a plain number.
				if (cols.length < 3 || !cols[1].matches("\\d+") || !cols[2].matches("\\d+"))
					continue;
				// BED starts are zero based and BED ends exclusive, so the BED line 'chr1 100 200'
				// becomes the one-based closed Interval chr1:101-200.
				intervals.add(new Interval(cols[0], Integer.parseInt(cols[1]) + 1, Integer.parseInt(cols[2])));
			}
		}
		LinkedHashMap<String, double[]> coverage = new LinkedHashMap<String, double[]>(intervals.size() * 2, 0.5f);
		double total = 0;
		for (Coverage cov : new IntervalParallel().countOccurrencesInParallel(intervals, bamFile, 1)) {
			// Mean of the per-base depths of the interval.
			double depth = StatUtils.mean(Arrays.stream(cov.getDepths()).asDoubleStream().toArray());
			Interval intv = cov.getInterval();
			// Stored back as zero based with the end included: chr1:101-200 gives the key
			// chr1:100-199.
			coverage.put(intv.getContig() + ":" + (intv.getStart() - 1) + "-" + (intv.getEnd() - 1), new double[] { depth, 0 });
			total += depth;
		}
		for (double[] value : coverage.values())
			value[1] = total > 0 ? value[0] * coverage.size() / total : 0;
		return coverage;
	}

	/**
	 * write a SEG style file
	 * 
	 * @param folder
	 * @param score
	 * @return
	 */
	public String createCNVIntervalFile(String folder, double score) {

		String absFileName = sampleId + "_CNV.seg";

		try (BufferedWriter buff = new BufferedWriter(new FileWriter(new File(folder, absFileName)) );) {

			buff.write("#type=GENE_EXPRESSION\n");
			buff.write("'ID" + "\t" + "chrom" + "\t" + "Start" + "\t" + "End"
					+ "\t" + "Aberration" + "\t" + "ReadDepth" + "\t"+"score"+"\t"+"LogRatio"+"\n");
			
			// With no aberrations, only the two header lines are written; try-with-resources still
			// closes the writer.
			if(this.aberrationLst.isEmpty())
				return new File(folder,absFileName).getAbsolutePath();
			
			for(Aberration aber: this.aberrationLst){
								
				if(aber==null)
					continue;
				
				if(aber.getScore()<score)
					continue;
				
				String[] posLst = aber.getIntv().split(":");
				String[] posLst1 = posLst[1].split("-");

				String chrom = posLst[0];
				int startTmp = Integer.parseInt(posLst1[0]);
				int endPos = Integer.parseInt(posLst1[1]);

				buff.write(sampleId + "\t" + chrom + "\t" + (startTmp + 1) + "\t"
						+ (endPos + 1) + "\t" + aber.getType() + "\t" + String.format("%8.1f", aber.getScore())
						+ "\t"+String.format("%4.2f", (aber.getNumFound()*1f/this.searchSteps))+"\t"+aber.getLogRatio() + "\n");

			}

			buff.close();
		}catch (IOException e) {
			e.printStackTrace();
			
		}

		return new File(folder,absFileName).getAbsolutePath();

	}
	
	/**
	 * log10 of the ratio over log10(2) is the log2 ratio: sample depth 20 against reference depth
	 * 10 gives 1. The result keeps the order of covRef.
	 */
	public LinkedHashMap<String,Double> computeLogRatio(double normDepthThreshold){
		LinkedHashMap<String,Double>  lruResult = new LinkedHashMap<String,Double> (covRef.size()*2,0.5f);
		
		double lruMeanRefCov=0d;
		double lruMeanSampleCov=0d;
		double totalRefCov=0d;
		double totalSampleCov=0d;
		
		for(Map.Entry<String, double[]> lruRefCov:covRef.entrySet()){
			String key = lruRefCov.getKey();
			double depthRef = lruRefCov.getValue()[0];
			
			double depthSample = covSample.get(key)[0];
			double normRefDepth = lruRefCov.getValue()[1];
							
			// A zero sample depth is replaced by 0.001 so the logarithm stays finite.
			if(depthSample==0.0d){
				depthSample=0.001d;
			}
			 
			//keep only intervals whose normalized reference depth passes the threshold
			if(normRefDepth>normDepthThreshold){
				lruResult.put(key, (Math.log10(depthSample/depthRef))/Math.log10(2.0));
			}
		}
		
		return lruResult;
	}
	
	private void createAberrationLst(ConcurrentHashMap<Integer,Integer> ampFreq,ConcurrentHashMap<Integer,Integer> delFreq,double[] lruCNAarray, List<String> intervalLst){
		Aberration aber=null;
		double lru=0d;
				
		String lruAmp="";
		String lruDel="";
		
		
		
		// generate a lst of aberrations
		for(Map.Entry<Integer,Integer> entry:ampFreq.entrySet()){
			int index = entry.getKey();
			int numFound = entry.getValue();
			lruAmp = intervalLst.get(index);
			lru = this.findIntervalDepthScore(lruAmp);
			
			if(lruCNAarray[index]> this.GAIN_AMP_THRESHOLD){
				//create a gain
				aber = new Aberration(lruAmp,lru,AberrationType.GAIN,lruCNAarray[index],numFound);
				aberrationLst.add(aber);
			}
			
			if(lruCNAarray[index]< this.DELETION_THRESHOLD){
				//create a deletion
				aber = new Aberration(lruAmp,lru,AberrationType.DELETION,lruCNAarray[index],numFound);
				aberrationLst.add(aber);
				
			}
		}
	
		for(Map.Entry<Integer,Integer> entry:delFreq.entrySet()){
			int index = entry.getKey();//pos and depth
			int numFound = entry.getValue();
			lruDel = intervalLst.get(index);
			lru = this.findIntervalDepthScore(lruDel);
			
			if(lruCNAarray[index]< this.DELETION_THRESHOLD){
				//create a deletion
				aber = new Aberration(lruDel,lru,AberrationType.DELETION,lruCNAarray[index],numFound);
				aberrationLst.add(aber);
			}
		}
		
	}
		
	
	
	/**
	 * Runs on forkJoinPool, which is the common fork join pool.
	 */
	public void computeCNChangesParallel(double[] denoiseSignal,ConcurrentHashMap<Integer,Integer> ampFreq, ConcurrentHashMap<Integer,Integer> delFreq){
		
		
		
        // Compute the upper and lower bounds
        double q1 = StatUtils.percentile(denoiseSignal,25);
        double q3 = StatUtils.percentile(denoiseSignal, 75);

			
		AberrationDetector lruResult = new AberrationDetector(denoiseSignal,ampFreq,delFreq,q1 - 1.5 * (q3 - q1), q3 + 1.5 * (q3 - q1));
		
		this.forkJoinPool.invoke(lruResult);
			
		

	}
	
	
	/**
	 * 
	 * @param denoiseSignal
	 * @param intervalLst
	 * @param lruCNAarray
	 */
	public void computeCNchanges(double[] denoiseSignal,List<String> intervalLst,double[] lruCNAarray){
		
		Aberration aber=null;
		double lru=0d;
				
		//1)find change in copyNumber
	
		// Compute the upper and lower bounds
        double q1 = StatUtils.percentile(denoiseSignal,25);
        double q3 = StatUtils.percentile(denoiseSignal, 75);

		for(int i=0;i<denoiseSignal.length;i++){
			aber=null;
			lru=0d;
			
			// True only when some value lies outside [q1, q3]; a constant signal records nothing.
			if((StatUtils.min(denoiseSignal) < q1 || StatUtils.max(denoiseSignal) > q3)){
				
				if(denoiseSignal[i]< (q1 - 1.5 * (q3 - q1))){			
					//position of low dip
					String low = intervalLst.get(i);
					
					//find depth associated with interval
					lru = this.findIntervalDepthScore(low);
					
					if(lruCNAarray[i]< this.DELETION_THRESHOLD){
						//create a deletion
						aber = new Aberration(low,lru,AberrationType.DELETION,lruCNAarray[i]);
					}
				}
				
				if(denoiseSignal[i]> (q3 + 1.5 * (q3 - q1))){			
					//position of high peak
					String high = intervalLst.get(i);
					lru = this.findIntervalDepthScore(high);
																	
					if(lruCNAarray[i]> this.GAIN_AMP_THRESHOLD){
						//create a gain
						aber = new Aberration(high,lru,AberrationType.GAIN,lruCNAarray[i]);
					}
					
				}
				
				// An aberration already in the list is matched by interval string alone; its count
				// is raised and the new object is dropped.
				if(aber!=null){//check if list already has this intv
					
					boolean exists=false;
					for(Aberration cmpAber:this.aberrationLst){
						if(cmpAber.getIntv().equals(aber.getIntv())){
							exists=true;
							cmpAber.incrNumFound();
							break;
						}
					}
					
					if(exists==false)
						this.aberrationLst.add(aber);
					}			
			}
			
		}
		

	}
	
	
	/**
	 * Sorts aberrationLst by location in place, then walks it once. Each entry is folded into the
	 * running one when the running interval, extended two bases at its end, intersects it and the
	 * types match. The merged entry keeps the running start, takes the next entry's end, averages
	 * score and log ratio pairwise and keeps the larger count. For example,
	 * chr10:104491428-104491547 and chr10:104491547-104491847 become chr10:104491428-104491847.
	 * Returns an empty list for an empty input.
	 */
	private List<Aberration> mergeAberrations(){
		
		Aberration mergedAber=null;
		Aberration tmpAber=null;
		List<Aberration> mergedAberLst = new ArrayList<>();
		
		Collections.sort(this.aberrationLst, new CNVAnalysis.AberrationCompareLocation());
		if(this.aberrationLst.isEmpty() ==false){
				
			Iterator<Aberration> it = this.aberrationLst.iterator();
			mergedAber = it.next();//first entry is merged
				
			while(it.hasNext()){
				tmpAber = it.next();
				
				//merge if they are nearby (within 2 bases) or intersecting intervals of the same type
				if(mergedAber.getIntervalObject().pad(0, 2).intersects(tmpAber.getIntervalObject()) && tmpAber.getType().equals(mergedAber.getType())){
				
					//then merge two aberrations
					Interval tmpIntv = new Interval(mergedAber.getIntervalObject().getContig(),mergedAber.getIntervalObject().getStart(),tmpAber.getIntervalObject().getEnd());
					mergedAber = new Aberration(tmpIntv.getContig()+":"+tmpIntv.getStart()+"-"+tmpIntv.getEnd(),
							(mergedAber.getScore()+tmpAber.getScore())/2,mergedAber.getType(),
							(mergedAber.getLogRatio()+tmpAber.getLogRatio())/2,
							Math.max(mergedAber.getNumFound(), tmpAber.getNumFound()));
					
				}else{
					mergedAberLst.add(mergedAber);
					mergedAber = tmpAber;
				}
			}
			mergedAberLst.add(mergedAber);//add the last merged aberration
		}				
		
		return mergedAberLst;
		
	}
	
	//get depth info of an interval from the reference coverage
	private double findIntervalDepthScore(String interval){
		// Uses value[1], the normalized depth; the interval must be a key of covRef, or the lookup
		// fails with a NullPointerException.
		double depth=0;

		//for each interval find corresponding depth score
		depth = covRef.get(interval)[1];		
		
		//return the interval scores
		return depth;		
		
	}
	
	@Override
	public void setParameters(IParams params) throws Exception {
		
				
			
	}

	@Override
	public IParams getParameters() {
		
		return null;
	}

	@Override
	public String getAlgoName() {
		
		return null;
	}

	@Override
	public HashMap<? extends Object, ? extends Object> getOutputInfo() {
		
		return null;
	}

	@Override
	public Object GetOutPut() {
		
		return null;
	}

	public double getDELETION_THRESHOLD() {
		return DELETION_THRESHOLD;
	}

	public void setDELETION_THRESHOLD(double dELETION_THRESHOLD) {
		DELETION_THRESHOLD = dELETION_THRESHOLD;
	}

	public double getGAIN_AMP_THRESHOLD() {
		return GAIN_AMP_THRESHOLD;
	}

	public void setGAIN_AMP_THRESHOLD(double gAIN_AMP_THRESHOLD) {
		GAIN_AMP_THRESHOLD = gAIN_AMP_THRESHOLD;
	}

	public double getNormDepthThreshold() {
		return normDepthThreshold;
	}

	public void setNormDepthThreshold(double normDepthThreshold) {
		this.normDepthThreshold = normDepthThreshold;
	}

	/**
	 * Checks sorting and merging on eight gains: after sorting by location, only the two touching
	 * chr10 intervals merge, so seven remain.
	 */
	public static void main(String[] args) {
		
		ArrayList<Aberration> lst = new ArrayList<>();
		
		lst.add(new Aberration("chr1:32829738-32829933",10,AberrationType.GAIN,0.05));
		lst.add(new Aberration("chr2:54176213-54176404",10,AberrationType.GAIN,0.05));
		lst.add(new Aberration("chr2:54197715-54197884",10,AberrationType.GAIN,0.05));
		lst.add(new Aberration("chr10:104491428-104491547",10,AberrationType.GAIN,0.05));
		lst.add(new Aberration("chr10:104491547-104491847",10,AberrationType.GAIN,0.05));
		lst.add(new Aberration("chr20:61443534-61443787",10,AberrationType.GAIN,0.05));
		lst.add(new Aberration("chrX:3238675-3238813",10,AberrationType.GAIN,0.05));
		lst.add(new Aberration("chrX:108867889-108868010",10,AberrationType.GAIN,0.05));
		
				
		ArrayList<Aberration> lst2= new ArrayList<>();
		lst2.addAll(lst);
		Collections.shuffle(lst2,new Random());
		
				
		for(Aberration aber: lst2){
			System.out.print(aber.getIntv()+" ");
		}
		
		Collections.sort(lst2,new CNVAnalysis.AberrationCompareLocation());
		for(Aberration aber: lst2){
			System.out.print(aber.getIntv()+" ");
			
		}
		
		//make a new one
		CNVAnalysis cnva = new CNVAnalysis("test1","test2","test3");
		// The three-string constructor leaves aberrationLst null, so it is set directly here.
		cnva.aberrationLst=lst2;
		for(Aberration aber:cnva.mergeAberrations()){
			System.out.print(aber.getIntv()+" ");
			
		}
	}
	
	
	/**
	 * Orders by numFound descending and then by score descending; equal count and score compare as
	 * 0.
	 */
	class AberrationCompare implements Comparator{

		@Override
		public int compare(Object aber1, Object aber2) {

			Aberration lruAber1 = (Aberration)aber1;
			Aberration lruAber2 = (Aberration)aber2;
						
			if(lruAber1.getNumFound() > lruAber2.getNumFound() ){
				return -1;
			}
			
			if(lruAber1.getNumFound() < lruAber2.getNumFound() ){
				return 1;
			}
			
			if(lruAber1.getNumFound() == lruAber2.getNumFound() && lruAber1.getScore() > lruAber2.getScore()){
				return -1;
			}
			
			if(lruAber1.getNumFound() == lruAber2.getNumFound() && lruAber1.getScore() < lruAber2.getScore()){
				return 1;
			}
			
			
				
			return 0;
		}
		
	}
	
	/**
	 * Orders by chromosome and then by start. 'chr' is removed, X becomes 23 and Y becomes 24, and
	 * numeric names compare as numbers, so chr2 comes before chr10 and chrX before chrM. All other
	 * names get Integer.MAX_VALUE and are ordered by their full contig strings.
	 */
	static class AberrationCompareLocation implements Comparator{

		@Override
		public int compare(Object o1, Object o2) {
		
			int i1 = 0;
			int i2 = 0;
			String aux1 = null;
			String aux2 = null;
			
			Aberration a1 = (Aberration)o1;
			Aberration a2 = (Aberration)o2;
			
			Interval interval1 = a1.getIntervalObject();
			Interval interval2 = a2.getIntervalObject();	
			// chromosome position
			aux1 = interval1.getContig().replace("chr", "");
			aux2 = interval2.getContig().replace("chr", "");
			aux1 = aux1.equals("X") ? "23" : aux1;
			aux1 = aux1.equals("Y") ? "24" : aux1;
			aux2 = aux2.equals("X") ? "23" : aux2;
			aux2 = aux2.equals("Y") ? "24" : aux2;
			// i1 marks the first interval as the later one, i2 the second.
			if (chromIndex(aux1) > chromIndex(aux2)){
				i1++;
			}
			else if (chromIndex(aux1) < chromIndex(aux2)) {
				i2++;
			}
			else if (!interval1.getContig().equals(interval2.getContig())) {
				return interval1.getContig().compareTo(interval2.getContig());
			}
			// position inside chromosome
			if (interval1.getContig().equals(interval2.getContig())) {
				if (interval1.getStart() > interval2.getStart()) {
					i1++;
				}
				else if (interval1.getStart() < interval2.getStart()) {
					i2++;
				}
			}
			if (i1 > i2) { return 1; }
			else if (i1 < i2) { return -1; }
			else { return 0; }
		
		}

		private static int chromIndex(String chrom) {
			return chrom.matches("\\d+") ? Integer.parseInt(chrom) : Integer.MAX_VALUE;
		}
	
	}
	
	
}
