/*
 * Builds per-variant annotation rows from a set of annotators, one annotator per text file found
 * in a selected annotation-version folder. Every constructor ends in init(), which reads the
 * version flag from the job's analysis parameters, lets the factory prepare its holder when the
 * flag is set, and then creates the annotators once. call() annotates each stored VcfEntry and
 * adds a header row, while getAnnotation annotates a single chr:start:end key. Values and header
 * are both produced by walking the same annotator array, so their positions line up.
 */
package com.telvizo.mutation.steps;

import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.steps.annotations.IAnnotator;
import com.telvizo.variants.Algorithms.factory.AnnotatorFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import scala.actors.threadpool.Arrays;

public class DBAnnotator implements Callable<HashMap<String , String[]>> {
	
	/**
	 * Entries annotated by call(); left null by the three-argument constructor until setVcfEntries
	 * is used, and call() returns null while it is null or empty.
	 */
	private ArrayList<VcfEntry> vcfEntries ;
	
	private JobArguments jobArgument;
	
	private int level;
	
	 /**
	  * Set only in init() from the analysis parameter; while false, call() and getAnnotation both
	  * return null.
	  */
	 boolean isVersionOfAnnotationSelected = false;
	 
	 private boolean isAnnotatorListInitialized = false;
	
	/**
	 * Built once in init() from the selected folder's files; a slot is null when the factory gives
	 * no annotator for a file name, and such slots are skipped by annotateEntry and
	 * getColumnNameList alike.
	 */
	private IAnnotator[] annotatorList;
	
	private AnnotatorFactory annotatorFactory;

	/**
	 * Construct and keep only the first non-null entry of each inner list.
	 * @param level
	 * @param annotatorFactory
	 * @param vcfEntries
	 * @param sureCallJobArguements
	 */
	public DBAnnotator(int level,AnnotatorFactory annotatorFactory,ArrayList<ArrayList<VcfEntry>> vcfEntries, SureCallJobArguements sureCallJobArguements) {
		this.level = level;
		this.jobArgument = sureCallJobArguements.getJobArguements() ;
		// A null outer list leaves vcfEntries null; an inner list with no non-null entry adds
		// nothing, so [[null, e1, e2], [], [e3]] keeps [e1, e3].
		if(vcfEntries != null){
			this.vcfEntries = new ArrayList<VcfEntry>();
			for (ArrayList<VcfEntry> list : vcfEntries) {
				for (VcfEntry vcfEntry : list) {
					if(vcfEntry != null){
						this.vcfEntries.add(vcfEntry);
						break;
					}
				}
			}
		}
		this.annotatorFactory = annotatorFactory;
		init();
	} 

	public DBAnnotator(int level,AnnotatorFactory annotatorFactory, SureCallJobArguements sureCallJobArguements,ArrayList<VcfEntry> vcfEntries) {
		this.level = level;
		this.jobArgument = sureCallJobArguements.getJobArguements() ;
		// The list is stored as given, with no filtering of null entries.
		this.vcfEntries = vcfEntries;
		this.annotatorFactory = annotatorFactory;
		init();
	} 
	
	public DBAnnotator(int level,AnnotatorFactory annotatorFactory, SureCallJobArguements sureCallJobArguements) {
		this.level = level;
		this.jobArgument = sureCallJobArguements.getJobArguements() ;
		this.annotatorFactory = annotatorFactory;
		init();
	} 
	
	public void init(){
		System.out.println("Inside DBAnnotator init method "+level);
		if(jobArgument != null){
			// A missing or blank parameter leaves the flag false; Boolean.valueOf gives true only
			// for "true" in any letter case.
			String string = jobArgument.getSureCallDataFile().getAnalysisMethod()
					.getParamHashMap().get(IParameters.VERSION_OF_ANNOTATIONS_FLAG);
			if (string != null && !string.trim().isEmpty()) {
				try {
					isVersionOfAnnotationSelected = Boolean.valueOf(string);
					System.out.println("isVersionOfAnnotationSelected - "+isVersionOfAnnotationSelected);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if(isVersionOfAnnotationSelected){
			// This runs before getAnnotatorList below, so whenever the flag is set the holder is
			// prepared before any getAnnotatorFor call.
			annotatorFactory.initilizeAnnotatorHolder(jobArgument);
		}
		// The annotator list is still built when the flag is false; it is empty when no version
		// folder is selected.
		if(!isAnnotatorListInitialized){
			annotatorList = getAnnotatorList();
			isAnnotatorListInitialized = true;
		}
	}

	
	@Override
	public HashMap<String, String[]> call() throws Exception {
		HashMap<String , String[]> hashMap = null;
		if(isVersionOfAnnotationSelected() && vcfEntries != null && !vcfEntries.isEmpty()){
			hashMap = new HashMap<String , String[]>() ;
			for (VcfEntry vcfEntry : vcfEntries) {
				String[] annotateEntry = annotateEntry(vcfEntry, null);
				// Key is chromosome:start:first alternate, such as "1:12345:A"; further alternates
				// do not change it, and entries sharing all three parts overwrite each other.
				hashMap.put(vcfEntry.getChromosomeName()+":"+vcfEntry.getStart()+":"+vcfEntry.getAlts()[0], annotateEntry);
			}
			// The "HEADER" key holds the column names, in the same order as every value array
			// above.
			hashMap.put("HEADER", getColumnNameList());
		}
		return hashMap;
	}
	
	private File[] getAnnotationFileList(){
		//..Get files corresponding to the annotators
		String selectedVersion = jobArgument.getSureCallDataFile().getAnalysisMethod().getParamHashMap().get(IParameters.SELECTED_VERSION_OF_ANNOTATIONS);
		//Limit selected File types 
		FilenameFilter filenameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Any name ending in "txt" passes, with or without a dot before it.
				if(name.endsWith("txt")){
					return true;
				}
				return false;
			}
		} ;
		// listFiles returns null when the folder is missing or unreadable; an empty list is used
		// then.
		if(selectedVersion == null){
			return new File[0];
		}
		// The annotator order, and with it the column order, follows the order listFiles returns.
		File[] listFiles = new File(selectedVersion).listFiles(filenameFilter);
		return listFiles != null ? listFiles : new File[0];
	}
	
	private IAnnotator[] getAnnotatorList(){
		// Get file List
		File[] listFiles = getAnnotationFileList();
		//.. Create a list of annatator here. 
		IAnnotator[] listOfAnnotator = new IAnnotator[listFiles.length];
		
		for (int i = 0; i < listFiles.length; i++) {
			File file = listFiles[i];
			// The annotator is chosen from the file name alone, not the full path.
			listOfAnnotator[i] = annotatorFactory.getAnnotatorFor(file.getName());
		}
		return listOfAnnotator ;
	}
	
	/**
	 * Values are concatenated in annotator order; an annotator returning null adds one null value
	 * per column it declares, keeping later columns aligned with the header.
	 */
	public String[] annotateEntry(Marker vcfEntry, String chromosome){
		ArrayList<String> stringList = new ArrayList<String>();
		// Example: annotator A declares two columns and returns null, B returns {"x"}; the result
		// is {null, null, "x"}, matching the header {a1, a2, b1}.
		for (IAnnotator iAnnotator : annotatorList) {
			if(iAnnotator != null){
				String[] annotations = iAnnotator.getAnnotations(vcfEntry, chromosome);
				if(annotations != null){
					stringList.addAll(Arrays.asList(annotations));
				} else {
					String[] columns = iAnnotator.getAnnotatedColumns();
					if(columns != null){
						for (int i = 0; i < columns.length; i++) {
							stringList.add(null);
						}
					}
				}
			}
		}
		return stringList.toArray(new String[stringList.size()]);
	}
	
	/**
	 * Get the annotation for the marker 
	 * @param key = chr:start:end
	 * @return
	 */
	public String[] getAnnotation(String key){
		String[] annotations = null;
		if(isVersionOfAnnotationSelected() && key != null && !key.isEmpty()){
			String chromosome = null;
			// Get chr:start:end from key
			String[] split = key.split(":");
			// Example: "chr2:100:150" gives start 100, end 150, and "chr2" is passed separately
			// because the Marker has no parent; a key not splitting into exactly three parts
			// returns null, and non-numeric start or end throws NumberFormatException.
			if(split.length == 3){
				int end = Integer.valueOf(split[2]);
				int start = Integer.valueOf(split[1]);
				chromosome = split[0];
				Marker marker = new Marker(null, start, end, 0, null);
				annotations = annotateEntry(marker, chromosome);
				if(marker instanceof Marker){
					return annotations;
				}
			}
		}
		return null;
	}
	
	public String[] getColumnNameList(){
		ArrayList<String> stringList = new ArrayList<String>();
		// Applies the same null-skipping as annotateEntry, so header length equals value length
		// whenever each annotator returns as many values as it declares columns.
		for (IAnnotator iAnnotator : annotatorList) {
			if(iAnnotator != null){
				String[] annotatedColumns = iAnnotator.getAnnotatedColumns();
				if(annotatedColumns != null){
					stringList.addAll(Arrays.asList(annotatedColumns));
				}
			}
		}
		return stringList.toArray(new String[stringList.size()]);
	}

	public ArrayList<VcfEntry> getVcfEntries() {
		return vcfEntries;
	}

	public void setVcfEntries(ArrayList<VcfEntry> vcfEntries) {
		this.vcfEntries = vcfEntries;
	}

	public boolean isVersionOfAnnotationSelected() {
		return isVersionOfAnnotationSelected;
	}

	

}
