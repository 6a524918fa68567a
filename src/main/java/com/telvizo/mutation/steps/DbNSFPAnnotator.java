/*
 * Looks up dbNSFP columns for a batch of VCF variants in tabix-indexed files and returns them
 * keyed by chromosome:start:first alternate. A system property picks between per-chromosome files
 * and split files located through BinarySearchWithComparator, whose chromosome list is built at
 * the start of call(). Both lookups share one open TabixReader, the current chromosome or file
 * name, and a header index mapping requested columns to file columns, so entries grouped by
 * chromosome avoid reopening files. After all entries are done the reader is closed and the column
 * names per chromosome are merged into the same result map.
 */
package com.telvizo.mutation.steps;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.utility.PipelineUtil;

import htsjdk.tribble.readers.TabixReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

public class DbNSFPAnnotator implements Callable<HashMap<String,String[]>> {

	private ArrayList<VcfEntry> vcfEntries ;
	/**
	 * Shared by both lookups and reused across entries; closed at the end of call().
	 */
	private TabixReader tabixReader=null;
	private String tabixChrName=null;
	private String tabixFileName=null;
	/**
	 * headerIndex[k] is the file column of the k-th requested column found in the header, or -1
	 * when fewer were found than requested.
	 */
	private int[] headerIndex;
	/**
	 * Column names stored per chromosome when its header is read, later copied into the result
	 * under the bare chromosome name.
	 */
	private HashMap<String,String[]> headerText = new HashMap<String, String[]>();
	/**
	 * Only its keys are used, to pick header columns; its size sets the length of each value
	 * array.
	 */
	private HashMap<String,String> dbSNFPAnnotationDetails;
	private String dbSNFPFolder;
	private String dbNSFPVersion;

	private int level;

	/**
	 * Construct and keep only the first non-null entry of each inner list.
	 * @param level
	 * @param dbSNFPFolder
	 * @param dbNSFPVersion
	 * @param vcfEntries
	 * @param dbSNFPAnnotationDetails
	 */
	public DbNSFPAnnotator(int level,String dbSNFPFolder,String dbNSFPVersion, ArrayList<ArrayList<VcfEntry>> vcfEntries, HashMap<String,String> dbSNFPAnnotationDetails) {
		this.level = level;

		this.vcfEntries = new ArrayList<VcfEntry>();
		// A null outer or inner list throws NullPointerException here; the same first-non-null
		// filter as in DBAnnotator applies.
		for (ArrayList<VcfEntry> list : vcfEntries) {
			for (VcfEntry vcfEntry : list) {
				if(vcfEntry != null){
					this.vcfEntries.add(vcfEntry);
					break;
				}
			}
		}

		this.dbSNFPAnnotationDetails = dbSNFPAnnotationDetails;
		this.dbSNFPFolder = dbSNFPFolder;
		this.dbNSFPVersion = dbNSFPVersion;
	}

	@Override
	public HashMap<String,String[]> call() throws Exception {	
		HashMap<String,String[]> annotationInfo = new HashMap<String, String[]>();
		String[] dbNSFPAnnotations;
		// Property defaults to false, selecting the per-chromosome file lookup.
		if(PipelineUtil.getBooleanProperty("USE_NEW_DBNSFPANNOTATOR", false)){
			// Must run before the loop, since getSplittedDbNSFPAnnotations resolves file names
			// from the list built here.
			BinarySearchWithComparator.createListForChromosomeInfo(dbSNFPFolder, dbNSFPVersion);
			for (VcfEntry vcfEntry : vcfEntries) {
				dbNSFPAnnotations = getSplittedDbNSFPAnnotations(vcfEntry);
				// Entries yielding null get no key in the result.
				if(dbNSFPAnnotations!=null)
					annotationInfo.put(vcfEntry.getChromosomeName()+":"+vcfEntry.getStart()+":"+vcfEntry.getAlts()[0], dbNSFPAnnotations);
			}			
		}else{
			for (VcfEntry vcfEntry : vcfEntries) {
				dbNSFPAnnotations = getDbNSFPAnnotations(vcfEntry);
				if(dbNSFPAnnotations!=null)
					annotationInfo.put(vcfEntry.getChromosomeName()+":"+vcfEntry.getStart()+":"+vcfEntry.getAlts()[0], dbNSFPAnnotations);
			}
		}
		if(tabixReader != null)
			tabixReader.close();
		// Header rows share the map with variant keys, told apart by the missing colon-separated
		// start and alternate.
		for (String key : headerText.keySet()) {
			annotationInfo.put(key,headerText.get(key));
		}
		return annotationInfo;
	}


	/**
	 * Query and get the dbNSFP annotations.
	 * @param vcfEntry
	 * @return
	 */
	private String[] getDbNSFPAnnotations(VcfEntry vcfEntry){
		String[] nsfpAnnotationData = null;
		String[] alternates = vcfEntry.getAlts();
		// Entries with no alternates, or whose only alternate is ".", are not looked up.
		if(alternates != null && (alternates.length != 1 || !alternates[0].equals("."))){
			try {
				String chr = vcfEntry.getChromosomeName();
				int pos = vcfEntry.getStart();
				if(tabixReader == null || !chr.equals(tabixChrName)){
					if(tabixReader != null)
						tabixReader.close();
					// The reader is reopened only when the chromosome changes, so input sorted by
					// chromosome opens each file once.
					tabixReader = new TabixReader(dbSNFPFolder+"/"+dbNSFPVersion+"_variant.chr"+chr+".bgzip");
					String[] firstLine = tabixReader.readLine().split("\t");
					String[] dbSNFPAnnotationColumns = new String[dbSNFPAnnotationDetails.size()];
					headerIndex = new int[dbSNFPAnnotationDetails.size()];
					Arrays.fill(headerIndex, -1);
					int counter=0;
					// Requested columns are recorded in header order, not map order; example:
					// requested {SIFT_score, X}, header "chr pos ref alt SIFT_score" gives
					// headerIndex {4, -1} and names {SIFT_score, null}.
					for(int i=0;i<firstLine.length;i++){
						if(dbSNFPAnnotationDetails.get(firstLine[i]) != null){
							headerIndex[counter] = i;
							dbSNFPAnnotationColumns[counter++]=firstLine[i];
						}
					}
					headerText.put(chr,dbSNFPAnnotationColumns);
					tabixChrName = chr;
				}
				// The region runs from start+1 to start+1, so start 99 on chromosome 1 queries
				// "1:100-100".
				TabixReader.Iterator queryResult = tabixReader.query(chr+":"+(pos+1)+"-"+(pos+1));
				if(queryResult == null){// Marker not found in the dbNSFP
					return nsfpAnnotationData;
				}
				String result = null;
				String[] splittedLine;
				String value;
				boolean isAltFound;
				// Allocated once any result iterator exists, so a position with no matching
				// alternate returns an all-null array rather than null.
				nsfpAnnotationData = new String[headerIndex.length];
				while((result = queryResult.next()) != null){
					splittedLine = result.split("\t");
					isAltFound=false;
					for(int i=0;i<alternates.length;i++){
						// The fourth field of the row is compared with each of the entry's
						// alternates; any match takes the row.
						if(alternates[i].equals(splittedLine[3])){
							isAltFound = true;
							break;
						}
					}
					value = null;
					if(isAltFound){
						for(int i=0;i<headerIndex.length;i++){
							// A missing column or a "." value leaves the slot as is; later
							// matching rows overwrite earlier values, with ';' turned into ',' and
							// spaces into '_'.
							value =".";
							if(headerIndex[i]>=0 && headerIndex[i]<splittedLine.length){
								value = splittedLine[headerIndex[i]].replace(';', ',');
								value = value.replace('\t', '_');
								value = value.replace(' ', '_');
							}
							if(!value.equalsIgnoreCase(".")){
								nsfpAnnotationData[i] = value;
							}
						}
					}
				}
			} catch (NumberFormatException e) {
				// After an error the method returns whatever was filled so far, or null if the
				// array was not yet allocated.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();

			}
		}
		return nsfpAnnotationData;
	}

	/**
	 * Query and get the splitted dbNSFP annotations.
	 * @param vcfEntry
	 * @return
	 */
	private String[] getSplittedDbNSFPAnnotations(VcfEntry vcfEntry){
		String[] nsfpAnnotationData = null;
		String[] alternates = vcfEntry.getAlts();
		if(alternates == null || (alternates.length == 1 && alternates[0].equals("."))){
			return nsfpAnnotationData;
		}
		try {
				String chr = vcfEntry.getChromosomeName();
				int pos = vcfEntry.getStart();
				// The split file is resolved from chromosome and start+1; null means no file
				// covers the position and nothing is returned.
				String fileNameForChrmosomePos = BinarySearchWithComparator.getFileNameForChrmosomePos(chr,pos+1);
				if(fileNameForChrmosomePos==null)return nsfpAnnotationData;
				// Folder and file name are joined with no separator added.
				String filePath = dbSNFPFolder+fileNameForChrmosomePos+".gz";				

				// Reopen the reader only when the split file changes
				if(tabixFileName == null || !filePath.equals(tabixFileName)){
					if(tabixReader != null)
						tabixReader.close();
					tabixReader = new TabixReader(filePath);
					tabixFileName = filePath;

				}
				// The header is re-read only when the chromosome changes, not whenever the split
				// file changes.
				if(tabixChrName == null || !chr.equals(tabixChrName)){
				String[] firstLine = tabixReader.readLine().split("\t");
				String[] dbSNFPAnnotationColumns = new String[dbSNFPAnnotationDetails.size()];
				headerIndex = new int[dbSNFPAnnotationDetails.size()];
				Arrays.fill(headerIndex, -1);
				int counter=0;
				for(int i=0;i<firstLine.length;i++){
					if(dbSNFPAnnotationDetails.get(firstLine[i]) != null){
						headerIndex[counter] = i;
						dbSNFPAnnotationColumns[counter++]=firstLine[i];
					}
				}
				headerText.put(chr,dbSNFPAnnotationColumns);
				tabixChrName = chr;
				}
				TabixReader.Iterator queryResult = tabixReader.query(chr+":"+(pos+1)+"-"+(pos+1));
				if(queryResult == null){// Marker not found in the dbNSFP
					return nsfpAnnotationData;
				}
				String result = null;
				String[] splittedLine;
				String value;
				boolean isAltFound;
				// As in getDbNSFPAnnotations, a found region returns an array even if no alternate
				// matches.
				nsfpAnnotationData = new String[headerIndex.length];
				while((result = queryResult.next()) != null){
					splittedLine = result.split("\t");
					isAltFound=false;
					for(int i=0;i<alternates.length;i++){
						if(alternates[i].equals(splittedLine[3])){
							isAltFound = true;
							break;
						}
					}
					value = null;
					if(isAltFound){
						for(int i=0;i<headerIndex.length;i++){
							value =".";
							if(headerIndex[i]>=0 && headerIndex[i]<splittedLine.length){
								value = splittedLine[headerIndex[i]].replace(';', ',');
								value = value.replace('\t', '_');
								value = value.replace(' ', '_');
							}
							if(!value.equalsIgnoreCase(".")){
								nsfpAnnotationData[i] = value;
							}
						}
					}
				}
			} 
		catch (NumberFormatException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nsfpAnnotationData;
	}	
}
