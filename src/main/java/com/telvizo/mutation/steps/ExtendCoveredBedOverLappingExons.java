/*
 * Reads a panel BED of exons and a covered-region BED, and for each chromosome in the exon file
 * pairs every covered region with the exons it overlaps. It then stretches covered regions toward
 * exon edges when the gap is within a configurable threshold, merges the results and appends them
 * to an "_Extended" copy of the covered file. startFindOverlap fixes the order: initVariables
 * creates the output files and maps, read_ExonData fills completeExonInfoMap, then
 * searchCoveredRegionsOverExons, extendCoveredRegions and writeExtendedCoveredRegionsToFile run
 * per chromosome. Covered regions touching no exon are grouped under MISSED_LOCUSINFO and may
 * instead be widened to swallow nearby exons. Counts from every stage collect in summaryMap and
 * are appended to a "_Summary.txt" file at the end.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.utility.PipelineUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/** This class identifies all overlapping exons/exon in the panel bed file for each
 * "covered region" in the input file
 * condition to decide whether or not a panel is overlapping covered region
 * e1 covered_s1-covered_e1, panel s2-e2
 * there are 5 possible scenarios
 * 	1.	panel-------------------------------->
 * 		covered(o)----------->
 * 	2.	panel---------------------------->
 * 		covered	----------------
 * 	3.	panel		---------------------------->
 * 		covered	-------------------------
 * 	4.	panel						----------------
 * 		covered ---------------------
 * 	5.	panel					------------------------------
 * 		covered				-----------------------------
 * 	In this class, for a panel region, all covered regions will either be
 * 	i.	completely overlapping 							
 * 	ii. 	partially overlapping	
 */
public class ExtendCoveredBedOverLappingExons
{
	private static final Logger objLogger 		= Logger.getLogger(ExtendCoveredBedOverLappingExons.class.getName());
	/**
	 * Input paths come from the constructor; the output and summary paths are derived from the
	 * covered path in initVariables.
	 */
	private String exonFileName, coveredFileName, outputCoveredFilePath, summaryPath;
	private boolean isTraceabilityON;
	private static String TAB_DELIMITER 		= "\t";
	/**
	 * Static, so shared by all instances; initVariables overwrites it from config, and an
	 * unparsable config value leaves whatever it already held, 100 on first use.
	 */
	private static int DIFFERENCE_THRESHOLD 	= 100;
	/**
	 * Chromosome name to its distinct exons, in the order each first appears in the exon file;
	 * that order drives the per-chromosome loop and so the output order.
	 */
	private LinkedHashMap<String, LinkedHashSet<LocusInfo>> completeExonInfoMap;
	/**
	 * Summary key to value, written once as key=value lines in insertion order at the end of
	 * startFindOverlap.
	 */
	private LinkedHashMap<String, String> summaryMap;
	/**
	 * Sentinel key under which searchCoveredRegionsOverExons files covered regions that overlap no
	 * exon; it matches by chromosome, start and stop only.
	 */
	private LocusInfo MISSED_LOCUSINFO 		= new LocusInfo("",0,0,null);
	/**
	 * Levels understood by log; any other value falls through to debug.
	 */
	int FATAL= 0, ERROR = 1, WARN = 2, DEBUG=3;
	/**
	 * Bases added by the last checkNeighbouringExonForNonOverlappingCoveredRegions call, read by
	 * extendCoveredRegions straight after that call.
	 */
	private int exSize=0;
	public static void main(String[] args) {
		String exonFileName = null, coveredFileName = null;
		// Both paths are required; with any other argument count they stay null and initVariables
		// rejects the run.
		if(args!=null && args.length==2){
			exonFileName 	= args[0];
			coveredFileName = args[1];
		}
		ExtendCoveredBedOverLappingExons obj = new ExtendCoveredBedOverLappingExons(exonFileName,coveredFileName);
		String status = obj.startFindOverlap();
		System.out.println("Status: "+status);
	}
	/**
	 * Sends the message to log4j at the chosen level and also echoes it to standard output.
	 */
	private void log(int logType, String msg) {
		if(logType==this.FATAL)
			objLogger.fatal(msg);
		else if(logType==this.ERROR)
			objLogger.error(msg);
		else if(logType==this.WARN)
			objLogger.warn(msg);
		else
			objLogger.debug(msg);
		System.out.println(msg);
	}
	/* Set variables data
	 * */
	private boolean initVariables(){
		//Null checks
		if(this.exonFileName==null){
			log(ERROR,"Exon file name is null.");
			return false;
		}else if(this.coveredFileName==null){
			log(ERROR,"Covered file name is null.");
			return false;
		}
		//Not file exist checks
		if(!new File(this.exonFileName).exists()){
			log(ERROR,"Exon file does not exist : "+this.exonFileName);
			return false;
		}
		File coveredFile = new File(this.coveredFileName);
		if(!coveredFile.exists()){
			log(ERROR,"Covered file does not exist : "+coveredFile);
			return false;
		}
		//create new file for extended covered regions
		int dotIndex = (this.coveredFileName.lastIndexOf("."));
		if(dotIndex<0){ dotIndex = this.coveredFileName.length(); }
		this.outputCoveredFilePath= this.coveredFileName.substring(0,dotIndex) + "_Extended" + this.coveredFileName.substring(dotIndex);
		Path path = Paths.get(this.outputCoveredFilePath);
		try {
			// Both files are recreated empty because every later write appends; rows left from an
			// earlier run would otherwise remain.
			Files.deleteIfExists(path);
			Files.createFile(path);
			this.summaryPath = this.coveredFileName.substring(0,dotIndex) + "_Summary.txt";
			Files.deleteIfExists(Paths.get(this.summaryPath));
			Files.createFile(Paths.get(this.summaryPath));
			log(DEBUG,"Output file: "+outputCoveredFilePath);
		} 
		catch(Exception e){
			log(ERROR,"OutPath cannot be created : "+e.getMessage());
			e.printStackTrace();
			return false;
		}
		//read threshold from config
		String overlapThreshold = PipelineUtil.getProperty("EXON_COVERED_DIFFERENCE_THRESHOLD", "100");
		try { DIFFERENCE_THRESHOLD = Integer.parseInt(overlapThreshold); }
		catch(Exception e) {
			log(ERROR,"EXON_COVERED_DIFFERENCE_THRESHOLD incorrect in config, using default value 100 : "+ e.getMessage());
			e.printStackTrace();
		}
		String traceability = PipelineUtil.getProperty("EXON_COVERED_DIFFERENCE_TRACEABILITY", "false");
		try { this.isTraceabilityON = Boolean.parseBoolean(traceability); }
		catch(Exception e) { e.printStackTrace();}
		// The maps are created only here, so read_ExonData and the later steps must run after this
		// returns true.
		completeExonInfoMap = new LinkedHashMap<>();
		summaryMap 			= new LinkedHashMap<>();
		return true;
	}
	
	public ExtendCoveredBedOverLappingExons(String exonFile,String coveredFile){
		this.exonFileName 		= exonFile;
		this.coveredFileName 	= coveredFile;
	}
	/**
	 * Returns a status message instead of throwing; a setup or exon-read failure stops the run,
	 * while a failure for one chromosome only skips that chromosome.
	 */
	public String startFindOverlap(){
		long sTime = System.currentTimeMillis();
		if(!initVariables()) {
			return "Input files were not found|no output write access, terminating process.";
		}
		if(!read_ExonData()){
			return "Exon Data could not be read, terminating process.";
		}
		// Only chromosomes present in the exon file are processed; covered rows on other
		// chromosomes are never read or written.
		Set<String> chromosomes = completeExonInfoMap.keySet();
		for(String chr : chromosomes){
			log(DEBUG,"Reading Covered bed data for chromosome "+chr);
			summaryMap.put("#-----"+chr,"-----------");
			// The exon set is copied into a list so the search can reach exons by index.
			LinkedHashMap<LocusInfo, ArrayList<LocusInfo>> overlapMap = searchCoveredRegionsOverExons(chr,new ArrayList<LocusInfo>(completeExonInfoMap.get(chr)));
			// Null means reading or parsing the covered file failed; a chromosome with no covered
			// rows still gives a map whose exons all map to null.
			if(overlapMap!=null){
				log(DEBUG,"\tExtending Covered region data for chromosome "+chr);
				ArrayList<LocusInfo> extendedCoveredRegions = extendCoveredRegions(overlapMap, chr);
				if(extendedCoveredRegions!=null){
					if(writeExtendedCoveredRegionsToFile(extendedCoveredRegions, chr))
						log(DEBUG,"Extended covered regions written to file for "+chr);
				}
			}else log(WARN,"No Covered region data was found for "+chr);
		}
		try {
			// Appended after any traceability rows written per chromosome, one key=value line per
			// entry.
			Files.write(Paths.get(summaryPath),()->summaryMap.entrySet().stream().<CharSequence>map(e->e.getKey()+"="+e.getValue()).iterator(), StandardOpenOption.APPEND);
		}catch(IOException e) {
			log(ERROR,"Error writing summary file "+e.getMessage());
			e.printStackTrace();
		}
		// Integer division, so a run under one second reports 0.
		return "Output file: "+this.outputCoveredFilePath+"\nProcess Completed in (sec): "+(System.currentTimeMillis()-sTime)/1000;
	}
	/* Read the bed exon or panel file and store exons in map
	 * */
	private boolean read_ExonData(){
		long sTime = System.currentTimeMillis();
		log(DEBUG,"Starting to read exon file..."+exonFileName);
		try(Stream<String> stream = Files.lines(Paths.get(exonFileName))) {
			// Every line needs at least three tab-separated columns with integer start and stop; a
			// header or malformed line throws, the catch returns false and the whole run stops.
			List<String> lines = stream.collect(Collectors.toList());
			// Counts raw lines, duplicates included.
			summaryMap.put("Total_Exon_Row_Count",lines.size()+"");
			log(DEBUG,"Total Exon Row Count: "+lines.size());
			for(String line : lines) {
				String[] numbers 	= line.split(TAB_DELIMITER);
				String chromosome 	= numbers[0].trim();
				int start 			= Integer.parseInt(numbers[1].trim());
				int stop			= Integer.parseInt(numbers[2].trim());
				//group exons chromosome wise, the set drops duplicates
				LinkedHashSet<LocusInfo> chrExonSet = completeExonInfoMap.get(chromosome);
				if(chrExonSet==null) {
					chrExonSet = new LinkedHashSet<LocusInfo>();
					completeExonInfoMap.put(chromosome, chrExonSet);
				}
				// A row repeating chromosome, start and stop collapses into the existing entry
				// because LocusInfo equality ignores the symbol.
				chrExonSet.add(new LocusInfo(chromosome,start,stop,null));
			}
			//count distinct exons per chromosome
			int exonCount=0;
			for(Entry<String, LinkedHashSet<LocusInfo>> entry : completeExonInfoMap.entrySet()) {
				// A local count for this chromosome, separate from the exSize field.
				int exSize =entry.getValue().size();
				exonCount+=exSize;
				log(DEBUG,"Exon size for "+entry.getKey()+"="+exSize);
			}
			summaryMap.put("Total_Exon_Row_Count_Non_Duplicate",exonCount+"");
			log(DEBUG,"Total Exon Row Count Non Duplicate: "+exonCount);
			log(DEBUG,"Time to read, create and remove duplicate Exon Data : "+(System.currentTimeMillis()-sTime));
		} catch(Exception e) {
			log(FATAL,e.getMessage());
			objLogger.fatal(e);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Finds overlap between panel exon regions and covered regions
	 * the original covered region is unchanged. 
	 * @param chr - chromosome name
	 * @param exonData - Exons list
	 * @return Map with key as an exon region and value as list of covered regions which overlaps the exon
	 */
	private LinkedHashMap<LocusInfo, ArrayList<LocusInfo>> searchCoveredRegionsOverExons(String chr, ArrayList<LocusInfo> exonData){
		long sTime = System.currentTimeMillis();
		try(Stream<String> stream = Files.lines(Paths.get(coveredFileName))) {
			// Matching the name plus a tab keeps chr1 from picking up chr10 rows; the covered file
			// is reread once per chromosome.
			List<String> coveredRegions = stream.filter(s -> s.startsWith(chr+"\t")).collect(Collectors.toList());
			if(coveredRegions==null){
				log(ERROR,"No data in exon file");
				return null;
			}
			int covered_SIZE 	= coveredRegions.size();
			int exonList_Size = exonData.size();
			log(DEBUG,chr+"\tCoveredSize="+covered_SIZE+"\tExonDataSize="+exonList_Size);
			summaryMap.put(chr+"_ExonSize_DuplicateRemoved",exonList_Size+"");
			summaryMap.put(chr+"_CoveredRegionSize",covered_SIZE+"");
			LinkedHashMap<LocusInfo, ArrayList<LocusInfo>> overlappingCoveredRegion = new LinkedHashMap<LocusInfo, ArrayList<LocusInfo>>();
			int CoveredNotOverlappingExon= 0;
			// Every exon is entered first with a null list, so exons no covered region touches
			// stay in the map, counted later as having no overlap, and the map keeps exon order.
			for(int exon=0; exon<exonList_Size; exon++){
				LocusInfo curExon = exonData.get(exon);
				overlappingCoveredRegion.put(curExon, null);
			}
			for(String coveredRow : coveredRegions){
				String[] cols= coveredRow.split(TAB_DELIMITER);
				String chromosome 	= cols[0].trim();
				int coveredStart 		= Integer.parseInt(cols[1].trim());
				int coveredStop 		= Integer.parseInt(cols[2].trim());
				// A three-column row has no gene symbol.
				String geneSymbol = cols.length > 3 ? cols[3].trim() : null;
				boolean isCoveredFoundInExons=false;
				//search for current covered region in exon list
				for(int exon=0; exon<exonList_Size; exon++){
					LocusInfo curExon = exonData.get(exon);
					// Together the four tests accept any two intervals that share at least one
					// position, endpoints inclusive; e.g. covered 100-200 and exon 200-300 count
					// as overlapping.
					if(	(coveredStart<=curExon.start 	&& coveredStop>=curExon.stop)
						 	|| 
						(coveredStart>=curExon.start 	&& coveredStop<=curExon.stop)
							||
						(coveredStart<=curExon.start 	&& coveredStop>=curExon.start && coveredStop<=curExon.stop)
							||
						(coveredStart>=curExon.start 	&& coveredStart<=curExon.stop && coveredStop>=curExon.stop)
					) {
						isCoveredFoundInExons=true;
						ArrayList<LocusInfo> tempList = overlappingCoveredRegion.get(curExon);
						if(tempList==null){
							tempList= new ArrayList<LocusInfo>();
							overlappingCoveredRegion.put(curExon, tempList);
						}
						// A covered row may overlap several exons; each exon gets its own new
						// LocusInfo, so later changes to one copy leave the others alone.
						tempList.add(new LocusInfo(chromosome,coveredStart,coveredStop,geneSymbol));
					}
				}//end of : for(int exon=0; exon<exonList_Size; exon++) --- each Exon
				//store info when covered region not present in exon files
				if(!isCoveredFoundInExons){
					ArrayList<LocusInfo> tempArr = overlappingCoveredRegion.get(MISSED_LOCUSINFO);
					if(tempArr==null){
						tempArr= new ArrayList<LocusInfo>();
						overlappingCoveredRegion.put(MISSED_LOCUSINFO, tempArr);
					}
					tempArr.add(new LocusInfo(chromosome,coveredStart,coveredStop,geneSymbol));
					CoveredNotOverlappingExon++;
				}
			}//end of : for(String coveredRow : coveredRegions) --- each Covered row
			int ExonsWithNoOverlap = 0,overlappedExons=0;
			for(Entry<LocusInfo, ArrayList<LocusInfo>> exonEntry : overlappingCoveredRegion.entrySet()) {
				if(exonEntry.getValue()==null   )ExonsWithNoOverlap++;
				else overlappedExons++;
			}
			// The sentinel entry has a non-null list whenever any row was missed, so it is counted
			// among overlapped exons and subtracted here; e.g. 10 exons, 7 overlapped and 3 missed
			// rows give 8 non-null entries, reported as 7.
			overlappedExons = overlappedExons - (CoveredNotOverlappingExon!=0?1:0);//remove missed
			summaryMap.put(chr+"_Exons_With_NoOverlap",ExonsWithNoOverlap+"");
			summaryMap.put(chr+"_OverLapped_Exons",overlappedExons+"");
			summaryMap.put(chr+"_Covered_NotOverlapping_Exons",CoveredNotOverlappingExon+"");
			log(DEBUG,"\tOverlappedExon="+overlappedExons +"\tExonsWithNoOverlap="+ExonsWithNoOverlap+"\t"
					+ "\tCoveredNotOverlappingExon="+CoveredNotOverlappingExon+ "\tReadTime="+(System.currentTimeMillis()-sTime));
			return overlappingCoveredRegion;
		} catch(Exception e) {
			objLogger.fatal(e);
			e.printStackTrace();
			// Any read or parse failure returns null, which the caller reports as no covered data
			// for the chromosome.
			return null;
		}
	}
	/**
	 * Function to create an extended list of covered regions
	 * Here,the covered region will be modified either by increasing it (covered region) or by extending
	 * covered regions from the missed list to neighbouring exons.
	 * Final list of covered regions is built with following rules :
	 * a. covered regions spanning the whole exon are kept as they are
	 * b. for exon with multiple covered regions, get min start and max stop with some formulae
	 * c. for current list :: if diff(covered,exon) less than threshold, then extend
	 * Overlapping regions in the final list are merged when written to file.
	 * 
	 * @param overlappingRegions - Map from searchCoveredRegionsOverExons()
	 * @param chr - chromosome name
	 * @return extendedList for chromosome
	 */
	private ArrayList<LocusInfo> extendCoveredRegions(LinkedHashMap<LocusInfo, ArrayList<LocusInfo>> overlappingRegions, String chr ){
		ArrayList<LocusInfo> newCoveredRegions= new ArrayList<LocusInfo>();
		ArrayList<String> traceabilityList = new ArrayList<String>();
		// The column header is added only for chr1, while rows are added for every chromosome
		// whenever traceability is on.
		if("chr1".equalsIgnoreCase(chr) && isTraceabilityON) {
			traceabilityList.add("OLD_COVERED_REGION\t NEW_COVERED_REGION\t EXON_REGION\t SIZE_CHANGE\t OVERLAP");
		}
		int  sizeOfModifiedOfCoveredRegions=0, countExonsWithMultiCoveredRegion=0, totalExtendedSize=0;
		for(Entry<LocusInfo, ArrayList<LocusInfo>> overlappingEntry : overlappingRegions.entrySet()) {
			LocusInfo curExon 							= overlappingEntry.getKey();
			ArrayList<LocusInfo> overlappingCovered = overlappingEntry.getValue();
			LocusInfo covered = null;
			// Cleared only for the sentinel; an exon whose list is null adds nothing to the
			// result.
			boolean coveredFound=true;
			if(curExon.equals(MISSED_LOCUSINFO)) {//covered region not overlapping any exon
				coveredFound=false;
				// Missed regions are returned whether or not they were widened, so every one
				// reaches the output.
				ArrayList<LocusInfo> nonoverlapList = this.checkNeighbouringExonForNonOverlappingCoveredRegions(overlappingCovered,chr, traceabilityList);
				totalExtendedSize+=this.exSize;
				newCoveredRegions.addAll(nonoverlapList);
			}
			//at least one covered region for current exon
			else if(overlappingCovered!=null){				
				if(overlappingCovered.size()==1){//only 1 covered overlapping to current exon
					coveredFound=true;
					// The single covered object is changed in place below; it is the copy made for
					// this exon alone.
					covered = overlappingCovered.get(0);
				}
				else if(overlappingCovered!=null && overlappingCovered.size()>1) { //multiple covered overlapping to current exon
					coveredFound=true;
					++countExonsWithMultiCoveredRegion;
					//get min and max start stop values to build single covered region for current exon
					int minStart = Integer.MAX_VALUE, maxStop=Integer.MIN_VALUE;
					for(int i=0; i<overlappingCovered.size(); i++) {
						covered = overlappingCovered.get(i);
						minStart = minStart< covered.start? minStart : covered.start;
						maxStop  = maxStop > covered.stop ? maxStop : covered.stop;
					}
					covered = new LocusInfo(covered.chr, minStart, maxStop, covered.symbol);
				}
				if(coveredFound) {
					int oldStart=covered.start, oldStop=covered.stop;
					// A region already spanning the whole exon is kept unchanged; each partial
					// case only moves an end lying inside the exon, and only when its gap to the
					// exon edge is at most DIFFERENCE_THRESHOLD.
					if(covered.start> curExon.start || covered.stop< curExon.stop ) {//if(partial overlap)
						// Both ends can move; e.g. exon 1000-1500, covered 1050-1450 and threshold
						// 100 give 1000-1500, counted as one modified region.
						if(covered.start>=curExon.start && covered.stop<=curExon.stop){ //covered lies inside exon
							boolean isChanged=false;
							if( curExon.stop-covered.stop    <=DIFFERENCE_THRESHOLD ) {covered.stop= curExon.stop; isChanged=true;}
							if(covered.start- curExon.start  <=DIFFERENCE_THRESHOLD ) {covered.start= curExon.start; isChanged=true;} 
							if(isChanged==true) sizeOfModifiedOfCoveredRegions++;
						}
						else if(covered.start<=curExon.start && covered.stop>= curExon.start && covered.stop<=curExon.stop){
							if( curExon.stop-covered.stop <=DIFFERENCE_THRESHOLD ) {covered.stop= curExon.stop; sizeOfModifiedOfCoveredRegions++;}
						}
						else if(covered.start>=curExon.start && covered.start<= curExon.stop && covered.stop>= curExon.stop ){
							if( covered.start- curExon.start <=DIFFERENCE_THRESHOLD ) {covered.start= curExon.start;	sizeOfModifiedOfCoveredRegions++;
							}
						}
					}//end of if(partial overlap)
					newCoveredRegions.add(covered);
					// Adds the bases gained, zero when nothing moved; for 1050-1450 widened to
					// 1000-1500 that is 50 + 50 = 100.
					totalExtendedSize += this.logChangedRegion(oldStart,oldStop,covered,curExon, traceabilityList,"Y");
				}
			}//end of : if(overlappingCovered!=null) inner if
		}//end of: for(Entry<LocusInfo, ArrayList<LocusInfo>> start
		summaryMap.put(chr+"_CountOf_Exons_With_MultipleCoveredRegion",countExonsWithMultiCoveredRegion+"");
		summaryMap.put(chr+"_CountOf_Modified_CoveredRegions",sizeOfModifiedOfCoveredRegions+"");
		summaryMap.put(chr+"_CountOf_FinalCoveredRegions",newCoveredRegions.size()+"");
		summaryMap.put(chr+"_ExtendedRegionSize",totalExtendedSize+"");	
		log(DEBUG,"\tCountExonsWithMultipleCoveredRegion="+countExonsWithMultiCoveredRegion+
				"\tModifiedCoveredRegionCount="+sizeOfModifiedOfCoveredRegions+
				"\tFinalCoveredRegions="+newCoveredRegions.size()+ "\tExtendedRegionSize="+ totalExtendedSize);
		if(traceabilityList.size()>0) {
			try {
				// Traceability rows go to the summary file, ahead of the summary lines written at
				// the end of the run.
				Files.write(Paths.get(summaryPath), traceabilityList, StandardOpenOption.APPEND);
				traceabilityList.clear();
			} catch (IOException e) {e.printStackTrace();}
		}
		return newCoveredRegions;
	}
	
 /**
  * Returns the bases added at both ends, old start minus new start plus new stop minus old stop;
  * with traceability on it also records old region, new region, exon, that difference and a flag,
  * Y for exon overlaps and N for neighbour widening.
  */
 private int logChangedRegion(int oldStart, int oldStop, LocusInfo covered, LocusInfo exon, ArrayList<String> traceabilityList,String overlap ) {
	 int difference = (oldStart-covered.start) + (covered.stop - oldStop); 
	 if(this.isTraceabilityON) {
		traceabilityList.add(covered.chr+":"+oldStart+"-"+oldStop+TAB_DELIMITER
				+covered.chr+":"+covered.start+"-"+covered.stop+TAB_DELIMITER+
				exon.chr+":"+exon.start+"-"+exon.stop+TAB_DELIMITER+(difference)+TAB_DELIMITER+overlap);
		}
	return difference;
 }
	/* write extended covered regions to the output covered file for each chromosome	
	 * */
	private boolean writeExtendedCoveredRegionsToFile(ArrayList<LocusInfo> extendedCoveredRegions, String chromosome){
		// Orders by start then stop; regions with equal start and stop count as one, so the first
		// added is kept whatever its symbol.
		TreeSet<LocusInfo> treeSet = new TreeSet<LocusInfo>(new Comparator<LocusInfo>() {
			@Override
			public int compare(LocusInfo a,LocusInfo b){
				int compareVal=Integer.compare(a.start,b.start);
				if(compareVal==0)
					compareVal=Integer.compare(a.stop,b.stop);
				return compareVal;
			}
		});
		treeSet.addAll(extendedCoveredRegions);
		ArrayList<LocusInfo> tempList	= new ArrayList<LocusInfo>(treeSet);
		ArrayList<String> FinalCoveredRegions = new ArrayList<String>();
		LocusInfo previousElement 			= null;
		//merge overlapping regions
		int i=0;
		while(i<tempList.size()){
			if(previousElement==null){
				previousElement=tempList.get(i);
				i++;
				continue;
			}
			LocusInfo curReg = tempList.get(i);
			// With the list sorted by start, a region merges when it starts at or before the
			// previous stop, taking its own symbol; e.g. 100-200, 150-300, 301-400 become 100-300
			// and 301-400, as touching but non-overlapping regions stay apart.
			if(curReg.start>=previousElement.start && curReg.start<=previousElement.stop){
				//merge
				previousElement = new LocusInfo(chromosome, previousElement.start, Math.max(previousElement.stop, curReg.stop), curReg.symbol);
			}else{
				FinalCoveredRegions.add(previousElement.toString());
				previousElement = curReg;
			}
			i++;
		}
		// Writes the last open region; an empty list writes nothing.
		if(previousElement!=null)
			FinalCoveredRegions.add(previousElement.toString());
		try {
			summaryMap.put(chromosome+"_CountOf_CoveredRegions_DuplicateRemoved",treeSet.size()+"");
			log(DEBUG,"\tCountOf_CoveredRegions_DuplicateRemoved="+treeSet.size());
			summaryMap.put(chromosome+"_CountOf_CoveredRegions_DuplicateRemoved_OverlapMerged",FinalCoveredRegions.size()+"");
			log(DEBUG,"\tCountOf_CoveredRegions_DuplicateRemoved_OverlapMerged="+FinalCoveredRegions.size());
			// Each line carries a trailing tab from LocusInfo.toString and follows the lines of
			// earlier chromosomes.
			Files.write(Paths.get(outputCoveredFilePath), FinalCoveredRegions, StandardOpenOption.APPEND);
			return true;
		}catch(IOException e) {e.printStackTrace();}
		return false;
	}
	/**
	 * Widens each region that overlaps no exon to take in every exon lying wholly within
	 * DIFFERENCE_THRESHOLD bases of it, changing the regions in place and returning the same list.
	 * E.g. threshold 100 and covered 1000-1100 give the window 900-1200; exon 1150-1190 fits, so
	 * the region becomes 1000-1190 and 90 bases are added. Exons only partly inside the window are
	 * ignored.
	 */
	private ArrayList<LocusInfo> checkNeighbouringExonForNonOverlappingCoveredRegions(ArrayList<LocusInfo> coveredList,String chromosome, ArrayList<String> traceabilityList) {
		ArrayList<LocusInfo> exons = new ArrayList<>(this.completeExonInfoMap.get(chromosome));
		int exC=0,tDiff=0;
		// Reset so the caller reads only this call's total, set at the end.
		exSize=0;
		for(int i=0; i<coveredList.size(); i++) {
			LocusInfo cc = coveredList.get(i);
			int s = cc.start-DIFFERENCE_THRESHOLD;
			int e = cc.stop + DIFFERENCE_THRESHOLD;
			ArrayList<LocusInfo> matchingExons = new ArrayList<>();
			for(int j=0; j<exons.size(); j++) {
				LocusInfo exon  	= exons.get(j);
				if( exon.start>=s && exon.stop<=e ) {
					matchingExons.add(exon);
				}
			}
			if(!matchingExons.isEmpty()) {
				++exC;
				int ss = cc.start, ee=cc.stop,oldStart=ss, oldStop=ee;
				for(int k=0; k<matchingExons.size(); k++) {
					ss= Math.min(ss, matchingExons.get(k).start);
					ee= Math.max(ee, matchingExons.get(k).stop );
				}
				oldStart =cc.start; oldStop=cc.stop;
				cc.start=ss; cc.stop=ee;
				// The first matching exon stands for all matches in the traceability row.
				tDiff += this.logChangedRegion(oldStart, oldStop, cc,matchingExons.get(0),traceabilityList,"N");
			}
		}
		summaryMap.put(chromosome+"_CountOf_Modified_NonCoveredRegions",exC+"");
		log(DEBUG,"\tNonCoveredRegions="+coveredList.size()+"\tCountOf_Modified_NonCoveredRegions="+exC);
		this.exSize = tDiff;
		return coveredList;
	}
	/*Inner class for storing chr,start,stop,hugo symbol */
	private class LocusInfo{
		public String chr;
		public int start,stop;
		public String symbol;
		public LocusInfo(String chr, int start, int stop, String symbol){
			this.chr 		= chr;
			this.start 		= start;
			this.stop 		= stop;
			this.symbol 	= symbol;
		}
		@Override
		public String toString(){
			// Tab-separated row ending in a tab; the symbol column is dropped when null.
			if(this.symbol!=null)
				return this.chr+TAB_DELIMITER+this.start+TAB_DELIMITER+this.stop+TAB_DELIMITER+this.symbol+TAB_DELIMITER;
			return this.chr+TAB_DELIMITER+this.start+TAB_DELIMITER+this.stop+TAB_DELIMITER;
		}
		
		@Override
	    public int hashCode(){
	        return this.chr.hashCode()+this.start+this.stop;
	    }
	    @Override
	    public boolean equals(Object o){
	        if (o == this)
	            return true;
	        if (!(o instanceof LocusInfo)) {
	            return false;
	        }
	        LocusInfo locusInfo=(LocusInfo)o;
	        if(this.chr.equals(locusInfo.chr) && this.start==locusInfo.start && this.stop==locusInfo.stop)
	        	return true;
	        else
	        	return false;
	    }

	}//end of : class LocusInfo
}//end of : class ExtendCoveredBedOverlappingExons
