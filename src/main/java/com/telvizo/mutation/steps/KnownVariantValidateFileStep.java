/*
 * Validates an imported known-variant file in a Spring Batch step and splits it into one BED file
 * per variant site. execute reads the file names from the job properties, then calls
 * splitVariantSiteFile. That method reads the converted input line by line and opens a new site at
 * each site-start line, or a default site named after the input when a header or record comes
 * first. It checks each record, writes rows to the site's BED file and per-chromosome files, and
 * records errors in a status map. execute then sorts each valid site, deletes its working folder,
 * and publishes the sites, statuses and entries as job properties.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.entities.KnownVariantEntry;
import com.telvizo.genepanel.entities.KnownVariantSite;
import com.telvizo.genepanel.utility.BedUtil;
import com.telvizo.genepanel.utility.GenePanelUtility;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.utils.ConsoleWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class KnownVariantValidateFileStep extends BasicStep {

	private static Logger objLogger = Logger.getLogger(KnownVariantValidateFileStep.class.getName());
	/**
	 * Shared by every instance. It is replaced with a new set each time the split moves to a
	 * different site name, and the same set object is handed to the site through
	 * setChromosomeNames, so each site keeps the set built while its rows were written.
	 */
	static Set<String> chromosomeNames = new HashSet<String>();
	/**
	 * Holds one entry per record across all sites. It stays null until execute installs an empty
	 * list, and addInKVEntryList needs that list.
	 */
	List<KnownVariantEntry> variantKVList = null;

	public KnownVariantValidateFileStep() {
	}

	/**
	 * Method: beforeStep Parameters: StepExecution execution Return: void This
	 * will be called by framework
	 */
	@Override
	public void beforeStep(StepExecution stepExecution) {
		objLogger.debug("beforeStep KnownVariantValidateFile started..");
	}
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {

		ConsoleWriter.writeToFile(true, Messages.getMessage(152566)+" "+Messages.getMessage(150461));
		setVariantKVList(new ArrayList<KnownVariantEntry>());
		Map<String, KnownVariantSite> newSitesMap = null;
		
		// inputFileName must contain a dot. If it has none, lastIndexOf returns -1 and substring
		// throws. For "panel.v2.txt" the base name is "panel.v2".
		String inputFileName = (String)sureCallJobArgs.getJobArguements().getJobProperties().get("inputFileName");
		String inputFilePath = (String)sureCallJobArgs.getJobArguements().getJobProperties().get("inputFilePath");
		String newInputFile = (String)sureCallJobArgs.getJobArguements().getJobProperties().get("newInputFile");
		String baseName = inputFileName.substring(0, inputFileName.lastIndexOf("."));
		
		// The joined original path is only given to each KnownVariantSite as its source. The file
		// actually read is newInputFile.
		inputFilePath = inputFilePath + "/" + inputFileName; 
		// Input map for KV_STATUS
		HashMap<String, String> kvStatusMap = new HashMap<String, String>();
		// kvStatusMap is filled by the split. Its keys are message texts, so each kind of error
		// keeps only the last offending line.
		newSitesMap = splitVariantSiteFile(inputFilePath, newInputFile, baseName, kvStatusMap);
		for(KnownVariantSite knownVariantSite : newSitesMap.values()) {			
			File sitesFolder = PipelineUtil.getSitesFolder();			
			// This path, sitesFolder/siteID/siteName, is the per-chromosome folder that the split
			// created for the site.
			File varSiteGroup = new File(sitesFolder, knownVariantSite.getSiteID());
			File varSiteFolder = new File(varSiteGroup, knownVariantSite.getSiteName());
			// The property is overwritten for every site. The TreeMap iterates in name order, so
			// after the loop it holds the folder of the last site name.
			sureCallJobArgs.getJobArguements().addJobProperty("VARIANT_SITE_FOLDER_PATH", varSiteFolder.getAbsolutePath());
			/*
			 * Sort the site bed file if it is valid and update its row count.
			 */
			if(knownVariantSite.isValidBedFile() == true && knownVariantSite.getColumnNames()!= null && knownVariantSite.getRowCount() > 0) {
				// The site's BED file sits beside its folder as siteGroup/siteName.bed, which is
				// the file pwBedFile wrote.
				File varSiteBedFile = new File(varSiteFolder.getAbsolutePath() + ".bed");
				String varSiteTracksFilePath = varSiteFolder + File.separator;
				// Column names are stored separated by ';', so "Gene;chr;start" becomes the header
				// "#Gene\tchr\tstart".
				String headerString = "#" +knownVariantSite.getColumnNames().replace(";", "\t");
				// The row count returned by the sort replaces the count taken while splitting.
				int rowCount = BedUtil.sort(varSiteBedFile, varSiteTracksFilePath, knownVariantSite.getChromosomeNames(), true,  headerString, true );
				knownVariantSite.setRowCount(rowCount);
			}else {
				knownVariantSite.setValidBedFile(false);
			}			
			/*
			 * Delete the variant site folder
			 */
			try {
				// The per-chromosome folder is only a working area, so it is deleted for every
				// site, valid or not. A failure here is printed and does not stop the step.
				FileUtils.deleteDirectory(varSiteFolder);
			} catch (IOException e) {	
				e.printStackTrace();
			}			
		}
		/*
		 * Remove the new input file
		 */
		sureCallJobArgs.getJobArguements().getJobProperties().remove("newInputFile");
		// Later steps read these keys, so the names must stay unchanged.
		sureCallJobArgs.getJobArguements().addJobProperty("NEW_VARIANTS_MAP", newSitesMap);
		sureCallJobArgs.getJobArguements().addJobProperty("KV_STATUS_MAP", kvStatusMap);		
		sureCallJobArgs.getJobArguements().addJobProperty("KNOWN_VARIANT_LIST", getKVEntryList());
		
		// The converted input has been fully read by now. The result of delete is not checked.
		File file = new File(newInputFile);
		if(file.exists())
			file.delete();
		
		ConsoleWriter.writeToFile(true, Messages.getMessage(152566)+" "+Messages.getMessage(150462));
		return RepeatStatus.FINISHED;
	}
	
	/**
	 * Method: afterStep Parameters: StepExecution execution Return:
	 * ExitStatus Executed automatically at the end of the step.
	 */
	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		objLogger.debug("afterStep KnownVariantValidateFile completed..");
		// This returns COMPLETED whatever the validation found. Problems reach the job only
		// through KV_STATUS_MAP and the site validity flags.
		return ExitStatus.COMPLETED;
	}	
	

	public List<KnownVariantEntry> getKVEntryList() {
		return variantKVList;
	}

	public void setVariantKVList(List<KnownVariantEntry> variantKVList) {
		this.variantKVList = variantKVList;
	}
	
	/**
	 * Each non-empty line falls into one of three cases. A site-start line opens a named site, but
	 * only before any default site exists. Header lines, records and lines with the other accepted
	 * prefixes go into the current site. Any other line is reported. A site stays valid only while
	 * none of its lines fails a check.
	 */
	public Map<String, KnownVariantSite> splitVariantSiteFile(String inputFilePath, String newInputFile, String baseFileName,
			HashMap<String, String> kvStatusMap) {
		File sitesFolder = PipelineUtil.getSitesFolder();
		// This is a comma-separated list of allowed characters for the reference allele. They are
		// compared one character at a time, ignoring case.
		String validAllele = PipelineUtil.getProperty("VALID_ALLELE_VALUES");
		String[] validAlleleArray = validAllele.split(",");
		String prevSiteName = null;
		String prevChrs = null;
		BufferedReader br = null;
		String sCurrentLine = null;
		// The TreeMap gives execute the sites in site-name order.
		Map<String, KnownVariantSite> siteMap = new TreeMap<String, KnownVariantSite>();
		// Numbers sites that have no usable name. With base "kv", the first unnamed site becomes
		// "kv_1" and the next "kv_2". Named sites do not use a number.
		int i = 1;
		int lineCount = 0;
		// Once a site-start line has opened a site, a later header goes into that site instead of
		// creating the default site.
		boolean siteStartFlag = false;
		boolean isDataStarted = false;
		PrintWriter pwBedFile = null;
		PrintWriter pwChrFile = null;
		try {
			File kvFile = new File(newInputFile);
			String vfname = kvFile.getName();
			vfname = vfname.substring(0, vfname.indexOf("."));
			String baseName = baseFileName; 
			/*
			 * baseName = original file name without extension
			 */
			String fileName = "";
			String siteName = null;
			String currentSite = null;
			int rowCount = 0;
			boolean isDefaultSite = false;
			ArrayList<String> columnValues = new ArrayList<String>();
			/*
			 *  maps <chr:start-end> to the variant types seen there, to detect duplicate variants
			 */
			Map<String, Set<String>> chrMap = new HashMap<String, Set<String>>();
			/*
			 * duplicateVariantList maintains all duplicate variants.
			 */
			List<String> duplicateVariantList = new ArrayList<String>();
			// The widest record seen so far across the whole file. It is not reset per site, and
			// headerless sites use it to generate their column names.
			int maxNoOfColumns = 0;
			/*
			 * Check if Header is defined(#Gene	chr	start	refallele	altallele)
			 */
			boolean isHeader = false;
			br = new BufferedReader(new FileReader(newInputFile));
			
			while ((sCurrentLine = br.readLine()) != null) {
				// The count is incremented before empty lines are skipped, so blank lines count.
				// The first-line check below depends on this count.
				lineCount++;
				if(sCurrentLine.isEmpty())
					continue;
				
				boolean isTrackToTest = false;
				isTrackToTest = sCurrentLine.toLowerCase().startsWith(Messages.getMessage(150560));
				// Site-start lines are matched in lower case. Once the default site exists, they
				// go to the second case and are added to that site.
				if(sCurrentLine.toLowerCase().startsWith(Messages.getMessage(151593)) && !isDefaultSite ) {
					if (pwBedFile != null ) {
						 pwBedFile.close();
					 }
					siteStartFlag = true;
					isHeader = false;
					// The name is taken from the text between the first and second '=', with
					// quotes removed and trimmed. Only the first space-separated word is kept, and
					// only if there is more than one word. For example, "exome extra" gives
					// "kv_exome", while a single word falls back to a numbered name.
					if(sCurrentLine.split("=").length > 1) {
						String siteNameString = "";
						String sitePart =  sCurrentLine.split("=")[1];
						if(sitePart.contains("\"")){
							sitePart = sitePart.replaceAll("\"", "");
							sitePart = sitePart.trim();
						}
						if(sitePart.split(" ").length > 1) {
							siteNameString = sitePart.split(" ")[0];
						}						
						// The name becomes a file and folder name, so it must be a single path
						// element.
						if(siteNameString !=  null && !siteNameString.isEmpty() && isPlainFileName(siteNameString)) {
							siteName = new String(baseName + "_" +siteNameString);
						} else {
							siteName = new String(baseName + "_" +i++);
						}
					} else {
						siteName = new String(baseName + "_" + i++);
					}
					fileName = new String(siteName+".bed");
					KnownVariantSite variantSite = new KnownVariantSite(siteName, inputFilePath);
					rowCount = 0;
					// chrMap is reset for each site, so duplicates are found only within one site.
					// duplicateVariantList is not reset and collects duplicates from all sites.
					chrMap = new HashMap<String, Set<String>>();
					File varSiteGroup = new File(sitesFolder, variantSite.getSiteID());
					if(!varSiteGroup.exists())
						varSiteGroup.mkdirs();
					currentSite = siteName;
					// A second site with the same name replaces the earlier one in the map.
					siteMap.put(currentSite,variantSite);
					
					// Create an input file
					File outFile = new File(varSiteGroup, fileName);
					if (outFile.exists()) {
						outFile.delete();
					}
				    pwBedFile = new PrintWriter(outFile);
					variantSite.setValidBedFile(true);
				} else if(sCurrentLine.toLowerCase().startsWith(Messages.getMessage(151593)) || isTrackToTest || sCurrentLine.startsWith("#")) {
					// The default site is created only for the first such line, and only if no
					// site-start line came before it. It takes the base name with no suffix, and
					// isDefaultSite stops it being created twice.
					if(!isDataStarted && !siteStartFlag && !isDefaultSite) {
						if (pwBedFile != null ) {
							 pwBedFile.close();
						 }
						isDefaultSite = true;
						siteName = new String(baseName);
						fileName = new String(siteName+".bed");
						currentSite = siteName;
						KnownVariantSite variantSite = new KnownVariantSite(siteName, inputFilePath);
						rowCount = 0;
						File varSiteGroup = new File(sitesFolder, variantSite.getSiteID());
						if(!varSiteGroup.exists())
							varSiteGroup.mkdirs();
						siteMap.put(currentSite, variantSite);
						// Create an input file
						File outFile = new File(varSiteGroup, fileName);
						if (outFile.exists()) {
							outFile.delete();
						}
					    pwBedFile = new PrintWriter(outFile);
					}
					// A line with the other accepted prefix that is the first counted line marks
					// the site valid without starting a header.
					if(isTrackToTest && lineCount == 1) {						
						siteMap.get(currentSite).setValidBedFile(true);
						isHeader = false;
					}
					/*
					 * Process Header (#Gene	chromsome_Name	start	refallele	altallele)
					 */
					if(isHeader == false && sCurrentLine.startsWith("#") && !isDefaultSite) {
						isHeader = true;			
						siteMap.get(currentSite).setValidBedFile(true);
						columnValues = new ArrayList<String>();
						String columnNames[] = sCurrentLine.split("\t");
						StringBuilder columnBuilder = new StringBuilder();
						for (int counter = 0; counter < columnNames.length; counter++) {
							columnBuilder.append(columnNames[counter].trim());
							columnValues.add(columnNames[counter].trim());							
							if (counter < columnNames.length-1) {								
								columnBuilder.append("\t");
							}
						}
						sCurrentLine = columnBuilder.toString();					
					}else if(isHeader == false && sCurrentLine.startsWith("#") && isDefaultSite) {
						isHeader = true;
						siteMap.get(currentSite).setValidBedFile(true);
						columnValues = new ArrayList<String>();
						String columnNames[] = sCurrentLine.split("\t");
						StringBuilder columnBuilder = new StringBuilder();
						for (int counter = 0; counter < columnNames.length; counter++) {
							columnBuilder.append(columnNames[counter].trim());
							columnValues.add(columnNames[counter].trim());							
							if (counter < columnNames.length-1) {								
								columnBuilder.append("\t");
							}
						}
						sCurrentLine = columnBuilder.toString();
					}
					/*
					 * Process variant record (chr1          1331500         1332000         1_1331500_---_I 0       .       1331500 1332000 96,206,114)
					 */
					else if (!sCurrentLine.startsWith("#")) {
							// Records are read as chromosome, start, end, reference allele and
							// type. An invalid chromosome marks the site invalid, but parsing
							// continues so that later errors on the line are also recorded.
							String currentLineRecords[] = sCurrentLine.split(Messages.getMessage(150411));
							String currentLineChr = currentLineRecords[0];
							if(!BedUtil.isValidChrName(currentLineChr)) {
								kvStatusMap.put(Messages.getMessage(151624), Messages.getMessage(151624) + "\n" + getErrorLine(sCurrentLine));
								siteMap.get(currentSite).setValidBedFile(false);
							}
							try {
								// A non-numeric position is caught as NumberFormatException. Fewer
								// than five fields are caught as ArrayIndexOutOfBoundsException.
								int pos = Integer.parseInt(currentLineRecords[1]);
								int endPos = Integer.parseInt(currentLineRecords[2]);
								String refAllele = currentLineRecords[3];
								String tempSnpType = currentLineRecords[4];
								if(pos > endPos){
									kvStatusMap.put(Messages.getMessage(151620), Messages.getMessage(151620) + "\n" + getErrorLine(sCurrentLine));
									siteMap.get(currentSite).setValidBedFile(false);
								}
								/*
								 * Check for no duplicate variant within the Variant site  - start
								 */
								String chromosomePos = currentLineChr + ":" +pos+"-"+endPos;
								if(chrMap.containsKey(chromosomePos)) {
									Set<String> setAlt = chrMap.get(chromosomePos);									
									if(setAlt.contains(tempSnpType.toUpperCase())) {
										siteMap.get(currentSite).setValidBedFile(false);
										duplicateVariantList.add(chromosomePos);										
									} else {
										setAlt.add(tempSnpType.toUpperCase());
									}
								} else {
									Set<String> alternateList = new HashSet<String>();
									alternateList.add(tempSnpType.toUpperCase());
									chrMap.put(chromosomePos, alternateList);
								}
								/*
								 * Check for no duplicate variant within the Variant site - end
								 */
								if((endPos-pos) == 1 && ((refAllele.length() == 1 && tempSnpType.equalsIgnoreCase("SNP")) || (refAllele.length() > 1 && tempSnpType.equalsIgnoreCase("INSERTION")) )) {
									System.out.println("Import validation successfull");
								}else if((endPos-pos) > 1 && (refAllele.length() < (endPos-pos)) && tempSnpType.equalsIgnoreCase("DELETION")) {
									System.out.println("Import validation successfull");
								}else {
										// The error code depends on the type, with a general code
										// for any other type. The message is filled in with the
										// type and "chr:start".
										int errorCode = 152459;
										if(tempSnpType.equalsIgnoreCase("SNP")) {
											errorCode = 151625;
										}else if(tempSnpType.equalsIgnoreCase("INSERTION") ){
											errorCode = 152043;
										}else if(tempSnpType.equalsIgnoreCase("DELETION")) {
											errorCode = 152044;
										}
									kvStatusMap.put(Messages.applyPattern(errorCode, new Object[] {tempSnpType,currentLineRecords[0]+":"+String.valueOf(pos)}),
												Messages.applyPattern(errorCode, new Object[] {tempSnpType,currentLineRecords[0]+":"+String.valueOf(pos)}) + "\n" + getErrorLine(sCurrentLine));
									siteMap.get(currentSite).setValidBedFile(false);
								}
								/*
								 * Validate the characters of the reference allele
								 */
								if(!isValidAllele(validAlleleArray, currentLineRecords))
								{
									kvStatusMap.put(Messages.getMessage(151626), Messages.getMessage(151626)+ "\n" + getErrorLine(sCurrentLine));
									siteMap.get(currentSite).setValidBedFile(false);
								}
								
							} catch (NumberFormatException ex) {
								kvStatusMap.put(Messages.getMessage(151621), Messages.getMessage(151621)+ "\n" + getErrorLine(sCurrentLine));
								siteMap.get(currentSite).setValidBedFile(false);
							} catch (ArrayIndexOutOfBoundsException ex) {
								kvStatusMap.put(Messages.getMessage(151795), Messages.getMessage(151795)+ "\n" + getErrorLine(sCurrentLine));
								siteMap.get(currentSite).setValidBedFile(false);
							}
							
					}
					/*
					 * Store the header columns as the site's column names (#Gene	chromsome_Name	start	refallele	altallele)
					 */
					if (isHeader == true  && sCurrentLine.startsWith("#")) {
						columnValues = new ArrayList<String>();
						String columnNames[] = sCurrentLine.split("\t");
						//while check for starting tab
						if(sCurrentLine.startsWith("\t")){
							sCurrentLine =sCurrentLine.replaceFirst("\t", "");	
						}					
						StringBuilder column = new StringBuilder();
						for (int counter = 0; counter < columnNames.length; counter++) {
							if (counter != columnNames.length - 1) {
								if(counter==0) {
									columnNames[counter]=columnNames[counter].replaceAll("#", "");
								}
								column.append(columnNames[counter].trim() + ";");
							} else {
								column.append(columnNames[counter].trim());							
							}
							columnValues.add(columnNames[counter]);
						}
						siteMap.get(currentSite).setColumnNames(column.toString());
					}
					// A site with no header gets generated names from its site name and the widest
					// record so far. Records with fewer than three tab-separated fields are
					// reported.
					if (isHeader == false) {
						String currentLineRecords[] = sCurrentLine.split("\t");
						if(currentLineRecords.length > maxNoOfColumns) {
							maxNoOfColumns = currentLineRecords.length;
						}
						if(currentLineRecords.length >= 3) {
							siteMap.get(currentSite).setColumnNames(GenePanelUtility.getTrackColumnString(siteName + "_", maxNoOfColumns, ";", true));
						}else {
							kvStatusMap.put(Messages.getMessage(151623), Messages.getMessage(151623)+ "\n" + getErrorLine(sCurrentLine));
							siteMap.get(currentSite).setValidBedFile(false);
						}
					}
					// Every record is counted and added to the entry list, invalid ones included.
					// Only header lines replace columnValues, so records use the most recent
					// header's cells, or an empty list before any header.
					if (!sCurrentLine.startsWith("#")) {
						rowCount++;
						addInKVEntryList(columnValues,sCurrentLine, siteMap.get(currentSite).getSiteID());
					}
					siteMap.get(currentSite).setRowCount(rowCount);
					// Header and record lines, once accepted, go into the site's BED file, which
					// execute later sorts.
					pwBedFile.println(sCurrentLine);
					/*
					 * Write the data line to the per-chromosome file of the site
					 */
					if (!sCurrentLine.startsWith("#")) {
							// The chromosome set and the previous chromosome are reset when the
							// site name changes.
							if (prevSiteName == null || !(prevSiteName.equalsIgnoreCase(siteName)) ) {
								prevChrs = null;
								prevSiteName = siteName;
								System.out.println("previousSiteName = "+prevSiteName);
								System.out.println("currentSite = "+ siteName);
								chromosomeNames = new HashSet<String>();
							}
							String currentLineData[] = sCurrentLine.split("\t");
							// A record whose first field contains '_' or is not a plain file name
							// stays in the BED file and the counts, but `continue` keeps it out of
							// the per-chromosome files.
							if (currentLineData[0].split("_").length > 1 || !isPlainFileName(currentLineData[0])) {
								continue;
							}
							String group = new File(sitesFolder, siteMap.get(currentSite).getSiteID()).getAbsolutePath();
							String trackFolderPath = new File(group, siteName).getAbsolutePath();								
							if (!(new File(trackFolderPath).exists())) {
								new File(trackFolderPath).mkdir();
							}
							// A writer is reopened in append mode only when the chromosome
							// changes. Rows of one chromosome that are split up by others still
							// end up in the same file. Each line is flushed.
							if (prevChrs == null || !prevChrs.equals(currentLineData[0])) {
								prevChrs = currentLineData[0];
								chromosomeNames.add(prevChrs.trim());
								siteMap.get(currentSite).setChromosomeNames(chromosomeNames);
								File chrFile = new File(trackFolderPath, (currentLineData[0] + ".bed"));							
								if (pwChrFile != null) {
									pwChrFile.close();
								}
								pwChrFile = new PrintWriter(new FileWriter(chrFile, true));
							}
							if (pwChrFile != null) {
								pwChrFile.println(sCurrentLine);
								pwChrFile.flush();
							}
						
					}
				}else {
					kvStatusMap.put(Messages.getMessage(151686), Messages.getMessage(151686) + "\n" + getErrorLine(sCurrentLine));
					if (currentSite != null)
						siteMap.get(currentSite).setValidBedFile(false);
					System.out.println("found unnecessory line : "+sCurrentLine+" on line NO "+lineCount);
					lineCount--;
				}				
			}
			/*
			 * Check for duplicate variants
			 */
			if(duplicateVariantList.size() > 0) {
				// Each site holding a duplicate was marked invalid when the duplicate was found.
				sureCallJobArgs.getJobArguements().addJobProperty("DUPLICATE_VARIANT_LIST", duplicateVariantList);
			}
		} catch (Exception e) {
			// Any failure becomes a RuntimeException, so the step fails instead of returning a
			// partial map.
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// The last open writers and the reader are closed here on every path.
			try {
				if (pwBedFile != null ) {
					 pwBedFile.close();
				 }
				if (pwChrFile != null) {
					pwChrFile.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return siteMap;
	}
	/*
	 * errorLine creation chr:<start> - <end> > <ref_allele> <alt_allele>
	 */
	private String getErrorLine(String sCurrentLine) {
		// Builds text like "chr1:100 - 101 > A SNP". A missing field becomes an empty string, and
		// an unreadable number becomes 0. A 0 is replaced by the raw field, so a start of "abc"
		// appears as "abc".
		StringBuilder errorLine = new StringBuilder();
		String currentLineRecords[] = sCurrentLine.split("\t");
		String chrName = getSubValueAt(currentLineRecords, 0);
		int startVal = getIntSubValueAt(currentLineRecords, 1);
		int endVal = getIntSubValueAt(currentLineRecords, 2);
		String referAllele = getSubValueAt(currentLineRecords, 3);
		String altAllele = getSubValueAt(currentLineRecords, 4);
		errorLine.append(chrName+":"+((startVal==0)?getSubValueAt(currentLineRecords, 1):startVal));
		errorLine.append(" - "+((endVal==0)?getSubValueAt(currentLineRecords, 2):endVal));
		errorLine.append(" > "+referAllele+" "+altAllele);
		return errorLine.toString();
	}
	/*
	 * A name taken from the imported file must be a single path element.
	 */
	private static boolean isPlainFileName(String name) {
		// The names are equal only when the name has no directory part. "exome" passes, but "../x"
		// gives "x" and fails.
		return new File(name).getName().equals(name);
	}
	/**
	 * An index out of range prints the stack trace and returns an empty string.
	 */
	private String getSubValueAt(String[] currentLineRecords,int index) {
		String returnString = "";
		try {
			returnString = currentLineRecords[index];
		} catch (Exception e) {			
			e.printStackTrace();
		}
		return returnString;
	}
	/**
	 * A missing or non-numeric field prints the stack trace and returns 0.
	 */
	private int getIntSubValueAt(String[] currentLineRecords,int index) {
		int returnVal = 0;
		try {
			returnVal = Integer.parseInt(currentLineRecords[index]);
		} catch (Exception e) {			
			e.printStackTrace();
		}
		return returnVal;
	}	
	
	private void addInKVEntryList(ArrayList<String> columnValues, String sCurrentLine, String siteId) {
		// The record is split on tabs and paired with the current column names and the site's ID.
		KnownVariantEntry knownVariantEntry = PipelineUtil.getKnownVariantEntry(columnValues, sCurrentLine.split("\t"), siteId);		
		getKVEntryList().add(knownVariantEntry);
	}
	
	// Checks that every character of the reference allele is one of the valid allele values.
	private static boolean isValidAllele(String[] validAlleleArray, String[] currentLineRecords) {
		// Every character of the reference must match an allowed value, ignoring case, and the
		// check stops at the first one that fails. With A,C,G,T allowed, "acN" fails at N. An
		// empty reference returns false because the loop never runs.
		boolean returnVal = false;
		String refAllele = currentLineRecords[3];
		for (int charPos = 0; charPos < refAllele.length(); charPos++) {
			String charStr = refAllele.substring(charPos, charPos + 1);
			for(String allelePart : validAlleleArray) {
				if(charStr.equalsIgnoreCase(allelePart)) {
					returnVal = true;
					break;
				} else {
					returnVal = false;
				}
			}
			if (!returnVal) {
				break;
			}
		}
		return returnVal;
	}
}
