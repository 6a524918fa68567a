/*
 * Copies a design's track file into the design folder and derives per-design outputs from it, as
 * one tasklet step. beforeStep loads job properties into fields and sets an initial design status;
 * execute relies on those fields. execute copies the files, writes a combined interval file, gene
 * files, merged intervals, a feature file and a zipped extract from a tabix-indexed file, then
 * splits the track file by chromosome and records row counts and output paths. afterStep reports
 * elapsed time and sets the final status. The output-writing methods share designFolder,
 * designName and gprDesignId, and the gene files also use the absolutePath field.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.job.util.DesignJobUtil;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.PropertyFileReaderWriter;
import com.telvizo.mutation.entities.CoveredInterval;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entityhandlers.DesignImporter;

import htsjdk.tribble.readers.TabixReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

import org.broad.igv.bbfile.BBFileReader;

import scala.actors.threadpool.Arrays;

/**
 * Takes jobArgument and designDao from the base step type.
 */
public class AIODesignCopySplitStep extends DesginDownloadBasicStep {

	private File designFolder;
	private String gprDesignId;
	private String designName;
	/**
	 * Set by beforeStep with System.nanoTime and subtracted in afterStep to report the step's
	 * duration.
	 */
	private long start = 0;
	private String jobName;
	/**
	 * When non-empty, execute splits the downloaded files ending in probes_aio.bed instead of the
	 * copied track file.
	 */
	private List<String> downloadedFiles;
	private String aioAllTrackFile;
	private String aioGeneFile;
	private String bedFileName;
	private Logger objLogger = Logger.getLogger(AIODesignCopySplitStep.class.getName());
	private ReferenceSequence sequence;
	/**
	 * Stays null when no bigwig path is configured, the file is absent or opening fails; it is
	 * then passed as null to createCoveredInterval.
	 */
	private BBFileReader bbReader = null;
	/**
	 * Path of the tabix-indexed file queried once per merged interval when the zip file is built.
	 */
	private String dbSNPFile100G ;
	private SequenceComplexityCalculations complexityCalculator = new SequenceComplexityCalculations(); 
	private boolean updateFlag = true;
	/**
	 * Output folder for GeneData.bed and TL_GeneData.bed, set by each generateGeneDataFile call.
	 */
	private String absolutePath;
	
	/**
	 * Must run before execute: every path, name and id used later is read here from the job
	 * properties.
	 */
	@Override
	public void beforeStep(StepExecution stepExecution) {
		objLogger.debug("beforeStep Started");
		start = System.nanoTime();
		this.aioAllTrackFile = (String) jobArgument.getJobProperties().get("AIO_TRACK_FILE");
		this.aioGeneFile = (String) jobArgument.getJobProperties().get("GeneData.bed");
		this.bedFileName = (String) jobArgument.getJobProperties().get("BED_FILE_PATH_STRING");
		this.designFolder = new File((String) jobArgument.getJobProperties().get("DESIGN_FOLDER_PATH"));
		this.gprDesignId = (String) jobArgument.getJobProperties().get("GPR_DESIGN_ID");
		this.designName = (String) jobArgument.getJobProperties().get("DESIGN_NAME");
		this.jobName = (String) jobArgument.getJobProperties().get("DESIGN_JOB_NAME");
		this.downloadedFiles = (List<String>) jobArgument.getJobProperties().get("DOWNLOADED_FILES");
		// The reference sequence is used only by generateFeatureFile.
		this.sequence = new ReferenceSequence(jobArgument.getGenomeReference());
		String strBigWigFile = (String) jobArgument.getJobProperties().get("BIGWIG_FILEPATH");
		this.gprDesignId = (String) jobArgument.getJobProperties().get("GPR_DESIGN_ID");
		File bigWigFile = strBigWigFile != null ? new File(strBigWigFile) : null;
		// The reader is opened only for an existing file; an IOException is printed and the step
		// goes on with a null reader.
		if(strBigWigFile != null && bigWigFile.exists()) {
			try {
				bbReader = new BBFileReader(strBigWigFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (bigWigFile != null) bigWigFile.getParentFile();
		this.dbSNPFile100G = (String) jobArgument.getJobProperties().get("SNP_1000GFile");
		
		/* Update Initial State of Design */
		designDao.updateEntityData(null, "UPDATE_GPR_DESIGN_DETAILS_SET_VALUE_WHERE_ATTRIBUTE_IS_AND_DESIGN_ID_IS", 
				new Object[]{Messages.getMessage(151472), "DESIGN_STATUS", gprDesignId}, null);
		/* Update Initial State of Design - END */
		objLogger.debug("beforeStep Completed");
	}

	/**
	 * The combined interval and gene files are built from the source track path, while chromosome
	 * splitting uses the copy (or the downloaded probe files), so the order of these calls matters
	 * only in that the copy must exist before splitting.
	 */
	public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) throws Exception {
		objLogger.debug("execute Started");
		try {
			ArrayList<File> designCopy = copyFilesToDesignFolder();
			objLogger.debug("Copy AIO Tracks to design folder- completed");
			generateCombinedIntervalFileAfterSorting(aioAllTrackFile);
			generateGeneDataFile(aioAllTrackFile, null);
			for (Iterator<File> fileListIterator = designCopy.iterator(); fileListIterator.hasNext();) {
				File aioTracksFile = fileListIterator.next();
				// A fresh importer per copied file keeps chromosome split state from leaking
				// between files; the copy list holds exactly one file.
				DesignImporter designImporter = new DesignImporter(designFolder.getAbsolutePath(), designName);
				Map<String, Integer> resultMap = new HashMap<>();
				objLogger.debug("AIO Tracks getting seggregated by chromosome started");
				// Each downloaded path ending in probes_aio.bed, matched without regard to case,
				// is split with a null second argument; otherwise the copied track file is split
				// with "Covered".
				if(downloadedFiles != null && !downloadedFiles.isEmpty()) {
					 downloadedFiles.forEach(path ->{
						 		if(path.toLowerCase().endsWith("probes_aio.bed")) {
									designImporter.seggregateFileByChrom(path, null);
					 			}
					 		});
				} else {
					designImporter.seggregateFileByChrom(aioTracksFile.getAbsolutePath(), "Covered");
				}
				objLogger.debug("AIO Tracks getting seggregated by chromosome completed");
				// The counts keyed by name become the ROW_COUNT_MAP_AIO detail row in
				// addMapToDBTable.
				Map<String, Integer> countMap = designImporter.sortChromosomeFiles(true);
				objLogger.debug("AIO Tracks getting Sorted by chromosome completed");
				resultMap.putAll(countMap);
				addMapToDBTable(resultMap);
			}
		} catch (FileNotFoundException fnf) {
			// FileNotFoundException is caught before its parent IOException; both are rethrown so
			// the step fails, and afterStep then leaves the status unchanged.
			System.err.println(fnf.getMessage() + " in the specified directory.");
			throw fnf;
		} catch (IOException e) {
			System.err.println(e.getMessage());
			objLogger.debug("AIO execute ERROR "+ e.getMessage());
			throw e;
		}
		objLogger.debug("AIO execute Completed");
		return RepeatStatus.FINISHED;
	}


	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		objLogger.debug("AIO afterStep Started");
		// Elapsed nanoseconds since beforeStep are formatted by PipelineUtil for the console.
		long stop = System.nanoTime();
		System.out.println("design copy/split/target file generation operation completed in : " + PipelineUtil.formatTime(stop - start));
		// The CYTOSEQ job name leaves the design status as it is, and every other job marks it
		// Import Successful when the step ran without failure.
		if(!this.jobName.equalsIgnoreCase("CYTOSEQ_DESIGN_DOWNLOAD_JOB_NAME") && stepExecution.getFailureExceptions().isEmpty()) {
			designDao.updateEntityData(null, "UPDATE_GPR_DESIGN_DETAILS_SET_VALUE_WHERE_ATTRIBUTE_IS_AND_DESIGN_ID_IS", 
					new Object[] {"Import Successful", "DESIGN_STATUS", gprDesignId}, null);
		}
		objLogger.debug("AIO afterStep Completed");
		// The step reports COMPLETED whatever failures were recorded; only the status update above
		// depends on them.
		return ExitStatus.COMPLETED;
	}

	/**
	 * Stores the counts map as one string row, then inserts one detail row per optional output
	 * file, and only when that file exists on disk.
	 */
	private void addMapToDBTable(final Map<String, Integer> resultMap) {
		String rowCntMap = PipelineUtil.convertMapToString(resultMap);
		// replaceAll rewrites every SNV in the whole string, keys and values alike, e.g. "SNV=12"
		// becomes "SNP=12".
		rowCntMap = rowCntMap.replaceAll("SNV","SNP");
		designDao.updateEntityData(null, "INSERT_INTO_GPR_DESIGN_DETAILS", new Object[] { gprDesignId, "ROW_COUNT_MAP_AIO", rowCntMap }, null);
		// SNP BED FILE
		File snpFile = new File(designFolder + File.separator + designName + "_SNP.bed");
		// The _SNP, _CNV, _TL and _GenomicBackbone BED files are not written by this class's own
		// methods; each is recorded only if present.
		if(snpFile.exists()) {
			designDao.updateEntityData(null, "INSERT_INTO_GPR_DESIGN_DETAILS", new Object[] { gprDesignId, "AIO_DESIGN_SNP_TRACK", snpFile.getAbsolutePath() }, null);
		}
		// CNV BED FILE
		File cnvFile = new File(designFolder + File.separator + designName + "_CNV.bed");
		if(cnvFile.exists()) {
			designDao.updateEntityData(null, "INSERT_INTO_GPR_DESIGN_DETAILS", new Object[] { gprDesignId, "AIO_DESIGN_CNV_TRACK", cnvFile.getAbsolutePath() }, null);
		}
		// TL BED FILE
		File tlFile = new File(designFolder + File.separator + designName + "_TL.bed");
		if(tlFile.exists()) {
			designDao.updateEntityData(null, "INSERT_INTO_GPR_DESIGN_DETAILS", new Object[] { gprDesignId, "AIO_DESIGN_TRANSLOCATION_TRACK", tlFile.getAbsolutePath() }, null);
		}
		//COMBINED INTERVAL FILE
		File combinedIntFile = new File(this.designFolder, "CombinedInterval.bed");
		if(combinedIntFile.exists()) {
			designDao.updateEntityData(null, "INSERT_INTO_GPR_DESIGN_DETAILS", new Object[] { gprDesignId, "AIO_DESIGN_COMBINED_TRACK", combinedIntFile.getAbsolutePath() }, null);
		}
		//GENE FILE
		File geneFile = new File(this.designFolder, "GeneData.bed");
		if(geneFile.exists()) {
			designDao.updateEntityData(null, "INSERT_INTO_GPR_DESIGN_DETAILS", new Object[] { gprDesignId, "AIO_DESIGN_GENE_TRACK", geneFile.getAbsolutePath() }, null);
		}
		//TL GENE FILE
		File geneFileTL = new File(this.designFolder, "TL_GeneData.bed");
		if(geneFileTL.exists()) {
			designDao.updateEntityData(null, "INSERT_INTO_GPR_DESIGN_DETAILS", new Object[] { gprDesignId, "AIO_DESIGN_TL_GENE_TRACK", geneFileTL.getAbsolutePath() }, null);
		}
		//BACKBONE FILE
		File genomicBackboneFile = new File(designFolder + File.separator +designName + "_GenomicBackbone.bed");
		if(genomicBackboneFile.exists()) {
			designDao.updateEntityData(null, "INSERT_INTO_GPR_DESIGN_DETAILS", new Object[] { gprDesignId, "AIO_BACKBONE_TRACK", genomicBackboneFile.getAbsolutePath() }, null);
		}
		//AIO FEATURE FILE
		File aioFeature = new File(designFolder + File.separator + "AIO_features.txt");
		if(aioFeature.exists()) {
			designDao.updateEntityData(null, "INSERT_INTO_GPR_DESIGN_DETAILS", new Object[] { gprDesignId, "AIO_FEATURE_TRACK", aioFeature.getAbsolutePath() }, null);
		}
		//SNP.ZIP FILE
		File blatInputFile = new File(designFolder + File.separator + designName + "_SNP.zip");
		if(blatInputFile.exists()) {
			designDao.updateEntityData(null, "INSERT_INTO_GPR_DESIGN_DETAILS", new Object[] { gprDesignId, "AIO_SNP_ZIP_FILE", blatInputFile.getAbsolutePath() }, null);
		}
	}



	/**
	 * Copies the optional gene file as GeneData.bed and the track file under its own name; only
	 * the track copy is returned and marked read-only.
	 */
	private ArrayList<File> copyFilesToDesignFolder() throws IOException {

		ArrayList<File> designCopy = new ArrayList<>();
		File aioTracksFile = new File(aioAllTrackFile);
		if(aioGeneFile != null && aioGeneFile.isEmpty() == false && new File(aioGeneFile).exists()) {
			File designCopy1 = new File(designFolder.getAbsolutePath(), "GeneData.bed");
			// generateGeneDataFile later opens GeneData.bed in the design folder for writing, so
			// this copy is replaced there.
			copyFile(new File(aioGeneFile), designCopy1);
		}
		File designCopy1 = new File(designFolder.getAbsolutePath(), aioTracksFile.getName());
		copyFile(aioTracksFile, designCopy1);
		designCopy.add(designCopy1);

		for (Iterator<File> designIterator = designCopy.iterator(); designIterator.hasNext();) {
			File design = designIterator.next();
			// The return value of setReadOnly is ignored, so a failure to mark the copy goes
			// unnoticed.
			design.setReadOnly();
		}
		return designCopy;
	}

	/**
	 * An existing destination is kept as is, so a rerun reuses the earlier copy even if the source
	 * has changed.
	 */
	private void copyFile(File srcFile, File destFile) throws IOException {
		if (! destFile.exists()) {
			FileUtils.copyFile(srcFile, destFile);
		}
	}

	/**
	 * Collects intervals of the tracks listed in TRACK_TO_CONSIDER_FOR_COMBINED_INTERVAL_FILE,
	 * grouping the track labels of equal intervals, writes them sorted to CombinedInterval.bed and
	 * passes the sorted list on for merging.
	 */
	private void generateCombinedIntervalFileAfterSorting(String aioAllTrackFile) {
		objLogger.debug("Generating CombinedInterval.bed, feature.txt and GeneData.bed in Job Folder - Started");
		HashMap<AIODesignInterval, HashSet<String>> map  = new HashMap<>();
		try (BufferedReader br = new BufferedReader(new FileReader(new File(aioAllTrackFile)))) {
			String line;
			boolean flag = false;
			String currentTrackName = null;
			Properties configProperties = PropertyFileReaderWriter.readFile("SUREDESIGN_CONFIG_FILE");
			String tracksToConsider = configProperties.getProperty("TRACK_TO_CONSIDER_FOR_COMBINED_INTERVAL_FILE");
			ArrayList<String> tracksToConsiderList = PipelineUtil.convertStringToList(tracksToConsider, ","); 
			while ((line = br.readLine()) != null) {
				line = line.trim();
				// A line starting with track, in any case, begins a new track; data lines before
				// the first track line are ignored because flag is false.
				if (line.toLowerCase().startsWith("track")) {
					flag = false;
					// The track name is the text inside the first pair of double quotes, so a
					// track line needs a quoted name; spaces become underscores, e.g. "Gene Panel"
					// becomes Gene_Panel.
					String[] split = line.split("\"");
					currentTrackName = split[1].replaceAll(" ", "_");
					if (currentTrackName.equalsIgnoreCase("SNV")) currentTrackName = "SNP";
					if(tracksToConsiderList.contains(currentTrackName)) {
						flag = true;
					}
				} else {
					AIODesignInterval interval = null;
					String trackColVal = "";
					// Lines with fewer than two tab fields, such as blanks, yield no interval and
					// are skipped.
					if (line.split("\t").length > 1) {
						String[] split2 = line.split("\t");
						if(split2.length > 4) {
							// A fifth column is kept after "::", e.g. chr1 100 200 x 0.5 under
							// track SNV is stored as SNP::0.5.
							trackColVal = "::"+split2[4];
						}
						interval = new AIODesignInterval(split2[0], Integer.parseInt(split2[1]), Integer.parseInt(split2[2]), line);
					}
					if (flag && interval != null) {
						// Equal intervals, as AIODesignInterval defines equality, share one label
						// set, so a region in several tracks gets all their labels.
						if (map.keySet().contains(interval)) {
							HashSet<String> set = map.get(interval);
							set.add(currentTrackName+trackColVal);
						} else {
							HashSet<String> set = new HashSet<>();
							set.add(currentTrackName+trackColVal);
							map.put(interval, set);
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			// Read failures are only printed; whatever was collected so far is still written.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ArrayList<AIODesignInterval> keySet = new ArrayList<>(map.keySet());
		// Sorting uses AIODesignInterval's natural ordering; the later chromosome grouping keeps
		// this order.
		Collections.sort(keySet);
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(new File(this.designFolder.getAbsolutePath(), "CombinedInterval.bed")))) {
			keySet.stream().forEach((i) -> {
				try {
					HashSet<String> trackNameSet = map.get(i);
					// The labels are appended to the interval's own text; gettrackNmColVal decides
					// whether values get a second column.
					bw.write(i.toString()+""+gettrackNmColVal(trackNameSet) + "\n");
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		processIntervalsAndCreateFiles(keySet);
	}

	/**
	 * If every label carries a value, returns names and values as two comma lists in the same set
	 * order, e.g. {SNP::0.5, CNV::1} gives SNP,CNV then a tab then 0.5,1. As soon as one label has
	 * no value, the whole set is returned comma-joined as stored, e.g. SNP::0.5,TL.
	 */
	private String gettrackNmColVal(HashSet<String> trackNameSet) {
		String trackNames = null;
		String trackValues = null;
		StringBuffer sbTrackNames = new StringBuffer();
		StringBuffer sbTrackValues = new StringBuffer();
		for (String inputString: trackNameSet) {
			// "TL::" splits to one part, so an empty value counts as no value.
			if(inputString.contains("::") && inputString.split("::").length > 1) {
				String[] split = inputString.split("::");
				sbTrackNames.append(split[0]+",");
				sbTrackValues.append(split[1]+",");
			} else {
				return String.join(",", trackNameSet);
			}
		}
		if(sbTrackNames.toString().endsWith(","))
			trackNames = sbTrackNames.toString().substring(0, sbTrackNames.length() - 1);
		if((sbTrackValues != null) && sbTrackValues.toString().endsWith(","))
			trackValues = sbTrackValues.toString().substring(0, sbTrackValues.length() - 1);
		
		return trackNames +"\t" + trackValues;

	}

	/**
	 * Writes GeneData.bed and TL_GeneData.bed to absolutePath, or to the design folder when it is
	 * null, from tracks listed in TRACK_TO_CONSIDER_FOR_GENEDATA_FILE. Each gene named in column
	 * four gets one interval per chromosome spanning all its lines; genes seen on more than one
	 * chromosome are dropped.
	 */
	public void generateGeneDataFile(String aioAllTrackFile, String absolutePath) {
		objLogger.debug("Generating GeneData.bed file in Job Folder - Started");
		Map<String, AIODesignInterval> map = new TreeMap<>();
		Map<String, AIODesignInterval> geneTLHMap1 = new TreeMap<>();
		String currentTrackName = null; //track name written to the bed file
		try (BufferedReader br = new BufferedReader(new FileReader(new File(aioAllTrackFile)))) {
			String line;
			boolean flag = false;
			String geneName = null;
			String geneKey = null;
			// Reused for every track line and cleared after its first two values are read.
			List<String> trackList = new ArrayList<>();
			Properties configProperties = PropertyFileReaderWriter.readFile("SUREDESIGN_CONFIG_FILE");
			String tracksToConsider = configProperties.getProperty("TRACK_TO_CONSIDER_FOR_GENEDATA_FILE");
			ArrayList<String> tracksToConsiderList = PipelineUtil.convertStringToList(tracksToConsider, ","); 
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.toLowerCase().startsWith("track")) {
					updateFlag = true;
					flag = false;
					// quoted values of the track line: track name, then description
					Pattern p = Pattern.compile("\"([^\"]*)\"");
					Matcher m = p.matcher(line);
					while (m.find()) {
						trackList.add(m.group(1));
					}
					// A track line needs at least two quoted values, the name and a description;
					// fewer makes get(1) throw.
					currentTrackName = trackList.get(0);
					String trackDescription = trackList.get(1);
					trackList.clear();
					if (currentTrackName.equalsIgnoreCase("SNV")) {
						currentTrackName = "SNP";
					} else if (currentTrackName.equalsIgnoreCase("GenomicBackbone") && trackDescription.contains("25KB")) {
						// A GenomicBackbone track whose description contains 25KB is flagged in
						// the design details.
						designDao.updateEntityData(null, "INSERT_INTO_GPR_DESIGN_DETAILS", new Object[] {gprDesignId, "IS_25KB_BACKBONE", true}, null);
					}
					if(tracksToConsiderList.contains(currentTrackName)) {
						flag = true;
					}
				} else {
					AIODesignInterval interval = null;
					if (flag) {
						if (line.split("\t").length > 1) {
							String[] split2 = line.split("\t");
							// Data lines here need at least four tab fields; only a fourth field
							// containing | names genes.
							if(split2[3] != null && split2[3].contains("|")) {
								String[] split = split2[3].split("\\|");
								// The text after the first | is a comma list of genes, e.g. chr2
								// 10 50 x|BRCA1,TP53 gives keys BRCA1|chr2 and TP53|chr2.
								String[] geneList = split[1].split(",");
								for(String geneName1 : geneList) {
									geneKey =  geneName1+"|"+split2[0];
									AIODesignInterval intervalGene = new AIODesignInterval(split2[0], Integer.parseInt(split2[1]), Integer.parseInt(split2[2]), line);
									intervalGene.setTrackName(currentTrackName);
									// Keys are gene|chromosome in a TreeMap, so output is in
									// string order of the keys; repeats widen the stored interval
									// and add the track name.
									if (map.get(geneKey)!= null) {
										updateEntry(map.get(geneKey), intervalGene);
									} else {
										map.put(geneKey, intervalGene);
									}
									// The TL map only takes lines from the TL track; its merges
									// widen coordinates but keep the name TL.
									if (geneTLHMap1.get(geneKey) != null && currentTrackName.equalsIgnoreCase("TL")) {
										updateStartStop(geneTLHMap1.get(geneKey), intervalGene);
									} else if(currentTrackName.equalsIgnoreCase("TL")) {
										AIODesignInterval intervalTL = new AIODesignInterval(split2[0], Integer.parseInt(split2[1]), Integer.parseInt(split2[2]), line);
										intervalTL.setTrackName(currentTrackName);
										geneTLHMap1.put(geneKey, intervalTL);
									}
								}
							}
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Stored in the field so the TL file below goes to the same folder.
		if(absolutePath == null) {
			this.absolutePath = this.designFolder.getAbsolutePath();
		} else {
			this.absolutePath = absolutePath;
		}
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(new File(this.absolutePath, "GeneData.bed")));
				) {
			// skipMultipleGene removes entries from map itself and returns that same map.
			Map<String, AIODesignInterval> skipMultipleGene = skipMultipleGene(map);
			ArrayList<AIODesignInterval> intervalsCoords = new ArrayList<>();
			for (Entry<String, AIODesignInterval> entry: skipMultipleGene.entrySet()) {
				try {
					String key = entry.getKey();
					// Keys whose gene part looks like chr3:100-200 are gathered and written after
					// the named genes, ordered by interval; the pattern needs digits after chr, so
					// e.g. chrX:1-5 is written as a named gene.
					Pattern patternCoordinates = Pattern.compile( "chr\\d+:\\d+-\\d+");
					Matcher matcherPatternCoordinates = patternCoordinates.matcher(key);
					if(matcherPatternCoordinates.find()) {
						intervalsCoords.add(entry.getValue());
						Collections.sort(intervalsCoords);
					} else {
						AIODesignInterval value = entry.getValue();
						// One row per gene: name, chromosome, start, stop and comma-joined tracks,
						// e.g. BRCA1 chr2 10 50 SNP,TL.
						bw.write(key.split("\\|")[0]+"\t"+value.getChr()+"\t"+value.getStart()+"\t"+value.getStop()+"\t"+value.getTrackName()+"\n");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(intervalsCoords.size() > 0) {
				intervalsCoords.stream().forEach((i1) -> {
					// The first column is rebuilt from the merged coordinates, so it can differ
					// from the original coordinate name.
					String key = i1.getChr()+":"+ i1.getStart() +"-"+ i1.getStop();
					try {
						bw.write(key+"\t"+i1.getChr()+"\t"+i1.getStart()+"\t"+i1.getStop()+"\t"+i1.getTrackName()+"\n");
					} catch (IOException e) {
						e.printStackTrace();
					}
				});
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		//For TL GENE DATA -FIle Creation Begin
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(new File(this.absolutePath, "TL_GeneData.bed")));
				) {
			// Same filtering and ordering as GeneData.bed, applied to the TL-only map.
			Map<String, AIODesignInterval> skipMultipleGene = skipMultipleGene(geneTLHMap1);
			ArrayList<AIODesignInterval> intervalsCoords = new ArrayList<>();
			for (Entry<String, AIODesignInterval> entry: skipMultipleGene.entrySet()) {
				try {
					String key = entry.getKey();
					Pattern patternCoordinates = Pattern.compile( "chr\\d+:\\d+-\\d+");
					Matcher matcherPatternCoordinates = patternCoordinates.matcher(key);
					if(matcherPatternCoordinates.find()) {
						intervalsCoords.add(entry.getValue());
						Collections.sort(intervalsCoords);
					} else {
						AIODesignInterval value = entry.getValue();
						bw.write(key.split("\\|")[0]+"\t"+value.getChr()+"\t"+value.getStart()+"\t"+value.getStop()+"\t"+value.getTrackName()+"\n");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(intervalsCoords.size() > 0) {
				intervalsCoords.stream().forEach((i1) -> {
					String key = i1.getChr()+":"+ i1.getStart() +"-"+ i1.getStop();
					try {
						bw.write(key+"\t"+i1.getChr()+"\t"+i1.getStart()+"\t"+i1.getStop()+"\t"+i1.getTrackName()+"\n");
					} catch (IOException e) {
						e.printStackTrace();
					}
				});
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		//For TL GENE DATA - File Creation End
	}

	/**
	 * Widens old to cover new and appends new's track unless already listed, e.g. SNP plus TL
	 * gives SNP,TL, and SNP plus SNP stays SNP.
	 */
	private void updateEntry(AIODesignInterval oldVal, AIODesignInterval newVal) {
		String oldTrack = oldVal.getTrackName();
		String newTrack = newVal.getTrackName();
		updateStartStop(oldVal, newVal);
		if(!Arrays.asList(oldTrack.split(",")).contains(newTrack)) {
			oldVal.setTrackName(oldTrack+","+newTrack);
		}
	}

	/**
	 * Keeps the envelope of both intervals whether or not they overlap, e.g. 100-200 and 500-600
	 * give 100-600.
	 */
	private void updateStartStop(AIODesignInterval oldVal, AIODesignInterval newVal) {
		if( newVal.getStart() < oldVal.getStart()) {
			oldVal.setStart( newVal.getStart());
		}
		if( oldVal.getStop() < newVal.getStop()) {
			oldVal.setStop( newVal.getStop());
		}
	}

	/**
	 * Replaces old's coordinates with new's outright instead of widening them.
	 */
	private void updateTLStartStop(AIODesignInterval oldVal, AIODesignInterval newVal) {
		oldVal.setStart( newVal.getStart());
		oldVal.setStop( newVal.getStop());

	}

	/**
	 * A gene symbol keyed on more than one chromosome is removed entirely, e.g. TP53|chr17 and
	 * TP53|chr5 both go.
	 */
	private Map<String, AIODesignInterval> skipMultipleGene(Map<String, AIODesignInterval> map) {
		Set<String> duplicates = findDuplicates(map.keySet());
		for(String gene :duplicates) {
			System.out.println("Removed duplicate/Multimapped gene "+gene);
			map.remove(gene);
		}
		return map;
	}

	/**
	 * Groups keys by the text before the first | and returns every key of any group with more than
	 * one member.
	 */
	private Set<String> findDuplicates(Set<String> keys) {
		HashSet<String> duplicates = new HashSet<String>();
		HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		keys.stream().forEach( (gene) -> {
			String[] split = gene.split("\\|");
			ArrayList<String> list = map.get(split[0]);
			if(list == null) {
				list = new ArrayList<>();
			}
			list.add(gene);
			map.put(split[0], list);
		});
		map.keySet().forEach((genesym)-> {
			ArrayList<String> duplicateGene = map.get(genesym);
			if(duplicateGene != null && duplicateGene.size() > 1) {
				duplicates.addAll(duplicateGene);
			}
		});
		return duplicates;
	}

	/**
	 * Merges overlapping intervals per chromosome, writes the merged list to TempMerged.txt and
	 * uses it for the feature file and the zipped extract.
	 */
	private void processIntervalsAndCreateFiles(ArrayList<AIODesignInterval> keySet) {

		ArrayList<AIODesignInterval> resultList = new ArrayList<>();
		// groupingBy keeps each chromosome's intervals in keySet's sorted order and never creates
		// an empty list, which mergeIntervals needs.
		Map<String, List<AIODesignInterval>> regionMap = keySet.stream().collect(Collectors.groupingBy(AIODesignInterval::getChr));

		// region processing
		Set<String> regionMapKeySet = regionMap.keySet();
		for (String regionMapKey : regionMapKeySet) {
			// A HashSet loses order, hence the sort after all chromosomes are merged.
			Set<AIODesignInterval> mergedSet = new HashSet<>();
			mergeIntervals(mergedSet, regionMap.get(regionMapKey), regionMapKey);
			resultList.addAll(mergedSet);
			
		}
		Collections.sort(resultList);
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(new File(this.designFolder.getAbsolutePath(), "TempMerged.txt")))) {
			resultList.stream().forEach((i) -> {
				try {
					bw.write(i.toString() + "\n");
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
			objLogger.debug("ERROR: While creating SNP.zip: " + e.getMessage());
		}
		generateFeatureFile(resultList);
		try {
			// A failure to open the tabix file or create the zip is only printed and logged, and
			// the step continues.
			generateSNPZIPFile(resultList);
		} catch (IOException e1) {
			e1.printStackTrace();
			objLogger.debug("ERROR: While creating SNP.zip: " + e1.getMessage());
		}
	}

	/**
	 * Walks one chromosome's intervals with a running interval, merging each next one whose range
	 * touches it and emitting it otherwise. Ends touching count, e.g. 100-200, 200-300, 400-500
	 * give 100-300 and 400-500. Merged intervals are built with empty line text; unmerged ones
	 * keep their original line.
	 */
	private void mergeIntervals(Set<AIODesignInterval> mergedSet, List<AIODesignInterval> region, String chrom) {
		AIODesignInterval firstInterval = region.get(0);
		for (int index = 1; index < region.size(); index++) {
			AIODesignInterval secondInterval = region.get(index);
			if (firstInterval.getStart() <= secondInterval.getStart()
					&& firstInterval.getStop() >= secondInterval.getStart()) {
				firstInterval = new AIODesignInterval(chrom, firstInterval.getStart(),
						Math.max(firstInterval.getStop(), secondInterval.getStop()), "");
			} else if (firstInterval.getStart() > secondInterval.getStart()
					&& firstInterval.getStart() <= secondInterval.getStop()) {
				firstInterval = new AIODesignInterval(chrom, secondInterval.getStart(),
						Math.max(firstInterval.getStop(), secondInterval.getStop()), "");
			} else {
				mergedSet.add(firstInterval);
				firstInterval = secondInterval;
			}
		}
		mergedSet.add(firstInterval);
	}

	/**
	 * Writes one zip holding a single entry named after the zip with .bed, e.g. D1_SNP.zip holds
	 * D1_SNP.bed.
	 */
	private void generateSNPZIPFile(ArrayList<AIODesignInterval> keySet) throws IOException {
		objLogger.debug("Generating SNP.ZIP FILE for: "+ aioAllTrackFile);
		objLogger.debug("Generating SNP.ZIP FILE using: "+ dbSNPFile100G);
		// The TabixReader constructor throws IOException when the file cannot be opened, and then
		// no zip is created.
		TabixReader tabixReader = new TabixReader(dbSNPFile100G);
		String zipFilePath = this.designFolder.getAbsolutePath()+File.separator+ designName+ "_SNP.zip";
		FileOutputStream fos = new FileOutputStream(zipFilePath);
		ZipOutputStream zos = new ZipOutputStream(fos);
		String entry_name = new File(zipFilePath).getName().replaceFirst(".zip", ".bed");
		ZipEntry ze = new ZipEntry(entry_name);
		zos.putNextEntry(ze);
		// Each interval's text is the region queried; matching lines go to the open entry in
		// interval order.
		keySet.stream().map((interval) -> DesignJobUtil.searchLines(interval.toString(), tabixReader, objLogger)).forEach((lineList) -> writeSNPZIPFile(lineList, zos));
		zos.closeEntry();
		zos.close();
		objLogger.debug("Generated SNP.ZIP FILE Completed");
	}

	/**
	 * Bytes use the platform default charset; a failed write is printed and the next line is still
	 * tried.
	 */
	private void writeSNPZIPFile(ArrayList<String> lineList, ZipOutputStream zos) {
		for (String line : lineList) {
			try {
				zos.write(line.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * For each merged interval a CoveredInterval is built from its tab-split text, the reference
	 * sequence, the bigwig reader and the complexity calculator; null results are skipped.
	 */
	private void generateFeatureFile(ArrayList<AIODesignInterval> keySet) {
		objLogger.debug("Generating Feature.txt started");
		File outputFile = new File(this.designFolder.getAbsolutePath(), "AIO_features.txt");
		objLogger.debug("Generating Feature.txt "+ outputFile.getAbsolutePath());
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile))) {
			keySet.stream().forEach((i) -> {
				CoveredInterval coveredInterval = DesignJobUtil.createCoveredInterval(i.toString().split("\t"), sequence, bbReader, complexityCalculator);
				if (coveredInterval != null) {
					try {
						// Written with no separator added, so the row format comes from
						// CoveredInterval.toString.
						bw.write(coveredInterval.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			objLogger.debug("Error while writing feature file:"+ e.getMessage());
		}
		objLogger.debug("Generating Feature.txt completed");
	}

	public String getAioAllTrackFile() {
		return aioAllTrackFile;
	}

	/**
	 * beforeStep reassigns this field from the job properties, replacing any value set here
	 * beforehand.
	 */
	public void setAioAllTrackFile(String aioAllTrackFile) {
		this.aioAllTrackFile = aioAllTrackFile;
	}

	public String getBedFileName() {
		return bedFileName;
	}

	public void setBedFileName(String bedFileName) {
		this.bedFileName = bedFileName;
	}

}
