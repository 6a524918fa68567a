/*
 * Builds per-gene variant summaries and run statistics at the end of a mutation job, as a Spring
 * Batch step. For analysis type 5, execute first counts copy-number, small-variant and
 * translocation hits per gene into one map and writes a line for each design gene to Summary.txt.
 * It then runs SnpSift Ts/Tv on every output VCF and stores each result in the shared job
 * arguments, which are saved as JSON. afterStep runs later and reads those stored results back.
 * afterStep also trims and saves the job context, may delete intermediate files, and writes
 * variantStat.txt with variant counts, densities and the Ts/Tv results.
 */
package com.telvizo.mutation.steps;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.snpSift.SnpSiftCmdTsTv;
import ca.mcgill.mcb.pcingola.stats.TsTvStats;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.entities.design.AioDesignGene;
import com.telvizo.genepanel.entities.design.GPRDesign;
import com.telvizo.genepanel.job.util.MutationJobUtil;
import com.telvizo.genepanel.job.util.MutationPipelineUtil;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.BedUtil;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.SegFileGeneAnnotator;
import com.telvizo.mutation.entities.SummaryLine;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.utils.ExtendedList;

import htsjdk.samtools.util.Interval;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.repeat.RepeatStatus;

public class CleanUpStep extends BasicStep {
	
	public CleanUpStep() {
		super();
	}
	
	private static Logger objLogger = Logger.getLogger(CleanUpStep.class.getName());	
	
	/**
	 * Only the statistics part is inside the try block, so an exception there is printed and the
	 * step still returns FINISHED; the summary part sits outside it, and createAIOSummaryFile
	 * handles its own errors.
	 */
	@SuppressWarnings("resource")
	@Override
	public RepeatStatus execute(StepContribution arg0, ChunkContext arg1) {
		
		objLogger.debug("CleanUpStep Started");
		
		System.out.println("#CleanUpStep this.sureCallJobArgs.getAnalysisType() "+this.sureCallJobArgs.getAnalysisType());
		// analysis type 5: AIO design
		if(this.sureCallJobArgs.getAnalysisType() == 5) {
			
			// Design settings come from the first data file only; the gene track path is read
			// under the key AIO_DESIGN_GENE_TRACK.
			HashMap<?, ?> designInfoMap = ((HashMap<?, ?>)((AbstractSureCallDataFile)this.sureCallJobArgs.getJobArguements().getSureCallDataFile().getDataList().get(0)).getDesignInfo());
			
			Object designGeneFileObject = designInfoMap.get("AIO_DESIGN_GENE_TRACK");
			File aioDesignFile = new File(designGeneFileObject.toString());
			
			//get small and Seg vcf file name and createSummary file.
			
			ExtendedList<String> outputVCFList = this.sureCallJobArgs.getOutputVCFList();
			List<String> outputCNVList = this.sureCallJobArgs.getOutputCNVList();
			// Only the first small-variant VCF and the first CNV output feed the summary, so both
			// lists must be non-empty here.
			String smallVariantVCF = outputVCFList.get(0);
			String segFile = outputCNVList.get(0);
			
			File statFile = new File(this.sureCallJobArgs.getJobFolderPath(), "Summary.txt");
			
			
			
			ExtendedList<String> outputVcflist = this.sureCallJobArgs.getOutputVCFList();
			
			// For sample ID S1 this gives S1_translocation.vcf, resolved in the same folder as the
			// first output VCF.
			String translocationVCFFileName = ((AbstractSureCallDataFile)this.sureCallJobArgs.getJobArguements().getSureCallDataFile().getDataList().get(0)).getSampleInfo().getSampleID()+"_translocation"+".vcf"; //Sample_ID_translocation.vcf
			
			File TransLocationVCF = new File(new File(outputVcflist.get(0)).getParentFile().getAbsolutePath(),translocationVCFFileName);
			
			ConsoleWriter.writeToFile(true, "Summary creation started");
			
			createAIOSummaryFile(aioDesignFile, smallVariantVCF, segFile, statFile,TransLocationVCF);
			
			ConsoleWriter.writeToFile(true, "Summary creation completed");
		}
		
		try {
			ConsoleWriter.writeToFile(true,
					Messages.getMessage(150486) + " " + Messages.getMessage(150461));
			// To get statistics information.
			for (String strSmallVariant : sureCallJobArgs.getOutputVCFList()) {
				// Each result string is appended to the job arguments so that afterStep can write
				// the same results into variantStat.txt without running SnpSift again.
				TsTvStats objTstv = new SnpSiftCmdTsTv(new String[] { "tstv", "HOM", strSmallVariant }).run();
				sureCallJobArgs.addTsTVResult(objTstv.toString());

			}
			ConsoleWriter.writeToFile(true, "Transition/Transversions Result");
			String arrSplittedTsTV[];
			for (String tempTsTv : sureCallJobArgs.getTsTVResult()) {
				arrSplittedTsTV = PipelineUtil.formatTsTVResult(tempTsTv);
				for (int count = 0; count < arrSplittedTsTV.length; count++) {
					// Ratio text such as "Infinity" or "NaN" is shown as "NA" both on the console
					// and, through the same code in afterStep, in the stats file.
					if (arrSplittedTsTV[count].indexOf("Infinity") > -1 || arrSplittedTsTV[count].indexOf("NaN") > -1) {
						arrSplittedTsTV[count] = arrSplittedTsTV[count].replaceAll("Infinity", "NA");
						arrSplittedTsTV[count] = arrSplittedTsTV[count].replaceAll("NaN", "NA");
					}
					tempTsTv = arrSplittedTsTV[count];
					ConsoleWriter.writeToFile(true, tempTsTv.replace("\t", "    "));

				}
				ConsoleWriter.writeToFile(true, "--------------------------------------------");
			}
			// Saving after the loop means the stored JSON already includes the Ts/Tv results added
			// above.
			MutationJobUtil.saveSureCallJobArgumentJSON(this.getSureCallJobArgs());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return RepeatStatus.FINISHED;
	}
	
	/**
	 * Counts are added in a fixed order: CNV counts from the seg file start the map, then SNP and
	 * translocation counts go into the same SummaryLine objects, so a gene hit by all three ends
	 * up with one combined line. A null seg result becomes an empty map so the later updates still
	 * have a map to fill. Any exception is printed and "Summary creation failed" goes to the
	 * console; the file may then be missing.
	 */
	private static void createAIOSummaryFile(File aioDesignGeneDataFile,String vcfFileName, String segFileFullPath, File aioSummaryFileToCreate, File transLocationVCF) {
		try {
			System.out.println("**aioDesignGeneDataFile "+aioDesignGeneDataFile.getAbsolutePath());
			System.out.println("** vcfFileName "+vcfFileName);
			System.out.println("** segFile "+segFileFullPath);
			System.out.println("** summaryFile "+aioSummaryFileToCreate);
			
			Map<String, SummaryLine> aioGeneMap = null;
			ArrayList<AioDesignGene> designGeneList = GPRDesign.getGeneListFromDesignGeneFile(aioDesignGeneDataFile); //convert design bed to gene list
			
			Map<String, SummaryLine> segGeneCountMap = SegFileGeneAnnotator.getGeneCountFromSegFile(segFileFullPath);
			
			if(segGeneCountMap == null) {
				segGeneCountMap = new HashMap<String,SummaryLine>();
			}
			System.out.println("CNV gene count " + segGeneCountMap);
			
			updateSNPSummary(segGeneCountMap, vcfFileName);
			System.out.println("SNP gene count " + segGeneCountMap);
			
			updateTranslocationSummary(segGeneCountMap, transLocationVCF);
			System.out.println("Trans gene count " + segGeneCountMap);
			
			if(segGeneCountMap != null) {
				writeSummaryFile(segGeneCountMap,designGeneList, aioSummaryFileToCreate);
			}
		} catch(Exception e) {
			e.printStackTrace();
			ConsoleWriter.writeToFile(true, "Summary creation failed");
		}
	}
	
	/**
	 * Each record's GENE INFO value may name several genes separated by "|" or ","; for example
	 * "ALK|EML4" becomes "ALK,EML4" and then two names. Names are trimmed and put in a set, so a
	 * record that names a gene twice adds only one translocation to it. Genes not yet in the map
	 * get a new SummaryLine. A null file is skipped; a read error is printed, and counts added
	 * before it remain in the map.
	 */
	public static void updateTranslocationSummary(Map<String, SummaryLine> geneCountMap, File transLocationVCF){
		try{
			
			if(transLocationVCF != null) {
				
				System.out.println("##updateTranslocationSummary transLocationVCF.getAbsolutePath() "+transLocationVCF.getAbsolutePath());
			
				VcfFileIterator transVcfFileIterator = new VcfFileIterator(transLocationVCF.getAbsolutePath());
				
				// load() reads every entry of the file before the per-record counting starts.
				transVcfFileIterator.load().forEach((vcfEntry) -> {
					
					
					String geneName = vcfEntry.getInfo("GENE");
					if (geneName != null && !geneName.isEmpty()) {
						
						if(geneName.contains("|")) {
							String[] genes = geneName.split("\\|");

							geneName = "";
							int i = 0;

							// Joins every part but the last with commas and then appends the last
							// one, so the string can be split on "," the same way as plain comma
							// lists.
							for (; i < genes.length - 1; i++) {
								geneName += genes[i] + ",";
							}
							if (genes.length > 0) {
								geneName += genes[i];
							}
						}
						
						Set<String> designGeneList = new HashSet<String>();
						
						String designGene[] = geneName.split(",");
						for (int i = 0; i < designGene.length; i++) {
							
							if (!designGene[i].trim().isEmpty()) {
								designGeneList.add(designGene[i].trim());
							}
						}
						
						for(String designGeneAnn: designGeneList) {
						
							if (!designGeneAnn.trim().isEmpty()) {
								
								SummaryLine summaryLine = geneCountMap.get(designGeneAnn);
								if (summaryLine != null) {
									
									summaryLine.incrementTrans();
									geneCountMap.put(designGeneAnn, summaryLine);
								}else {
									System.out.println("@Am Translocation addDesignGenesOnly adding other gene "+designGeneAnn);
									summaryLine = new SummaryLine(designGeneAnn);
									summaryLine.incrementTrans();
									geneCountMap.put(designGeneAnn, summaryLine);
								}
							}
						}
					}
				});
			}
		}catch(Exception e) {
			e.printStackTrace();
			
		}
	}

	/**
	 * The EFF.GENE INFO value is used whole as the map key, with no splitting or trimming, so a
	 * record adds one SNP count to exactly one key. Records without that field are skipped. Any
	 * exception is printed, and counts added before it stay in the map.
	 */
	public static void updateSNPSummary(Map<String, SummaryLine> geneCountMap, String vcfFileName){
		try{
			VcfFileIterator vcfFileIterator = new VcfFileIterator(vcfFileName);
			
			vcfFileIterator.load().forEach((vcfEntry) -> {
				
				String geneName = vcfEntry.getInfo("EFF.GENE");
				if (geneName != null && !geneName.isEmpty()) {
					SummaryLine summaryLine = geneCountMap.get(geneName);
					if (summaryLine != null) {
						summaryLine.incrementSnps();
						geneCountMap.put(geneName, summaryLine);
					} else {
						summaryLine = new SummaryLine(geneName);
						summaryLine.incrementSnps();
						geneCountMap.put(geneName, summaryLine);
					}
				 }
			});
			
			
		}catch(Exception e) {
			e.printStackTrace();
			
		}
	}


	/**
	 * Lines follow the order of the design gene list, and lookups match the gene name exactly,
	 * case included. Genes that have counts but are not in the design are never written. A design
	 * gene with no counts still gets a line from a new SummaryLine. A failed write is printed and
	 * the loop goes on with the next gene.
	 */
	private static void writeSummaryFile(Map<String, SummaryLine> geneCountMap, ArrayList<AioDesignGene> designGeneList, File aioSummaryFileToCreate) {
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(aioSummaryFileToCreate));
			designGeneList.forEach(designGene -> {
				String designGeneName = designGene.getGene();
				SummaryLine designAnnotatedLine = geneCountMap.get(designGeneName);
				if(designAnnotatedLine != null) {
					System.out.println("design gene found in SNP/CNV/TRANSLOCATION "+designGeneName);
					designAnnotatedLine.setAioDesignGene(designGene);
					try {
						bw.write(designAnnotatedLine.toString()+"\n");
					}catch(Exception ee) {
						ee.printStackTrace();
					}
				}else {
					System.out.println("design gene NOT found in SNP/CNV/TRANSLOCATION "+designGeneName);
					designAnnotatedLine  = new SummaryLine(designGeneName);
					designAnnotatedLine.setAioDesignGene(designGene);
					try {
						bw.write(designAnnotatedLine.toString()+"\n");
					}catch(Exception ee) {
						ee.printStackTrace();
					}
				}
			});
			bw.close();
		}catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Linear search with a case-insensitive compare; returns the first match, or null when the
	 * list is null or has no match.
	 */
	private AioDesignGene isDesignGene(ArrayList<AioDesignGene> designGeneList, String ggeneName) {
		if(designGeneList == null) {
			return null;
		}
		for(AioDesignGene aioDesignGene: designGeneList) {
			if(aioDesignGene.getGene().equalsIgnoreCase(ggeneName)) {
				return aioDesignGene;
			}
		}
		return null;
	}
	
	private Map<String, SummaryLine> getCNVGeneSummary(String segFileFullPath){
		return SegFileGeneAnnotator.getGeneCountFromSegFile(segFileFullPath);
	}
	
	/**
	 * PreprocessorParams is removed before the property file is written, so the context passed to
	 * that call no longer holds it. DELETE_TEMP_FILES controls cleanup: when it is missing or any
	 * case of "true" (Boolean.valueOf), files are deleted; any other value, such as "yes", keeps
	 * them. variantStat.txt then gets the counts section followed by the Ts/Tv results stored by
	 * execute. Errors while writing are printed and do not change the COMPLETED status.
	 */
	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		
		final JobExecution jobExecution = stepExecution.getJobExecution();
		final ExecutionContext jobExecutionContext = jobExecution.getExecutionContext();
		
		/********* Remove Pre Processor param and commission Pre Processor Properties ***************/
		jobExecutionContext.remove("PreprocessorParams");
		
		MutationPipelineUtil.createPropertyFileForExecutionContext(jobExecutionContext, jobExecution.getId());
		
		String jobFolder = getSureCallJobArgs().getJobArguements().getJobFolder();
		String deleteTemp = PipelineUtil.getProperty("DELETE_TEMP_FILES");
		if((deleteTemp == null) || (Boolean.valueOf(deleteTemp))) {
			cleanUpJobFolder(jobFolder); //delete intermediate files
		}

		// write counts of calls in stats file
		try {
			BufferedWriter objWriter = new BufferedWriter(
					new FileWriter(sureCallJobArgs.getJobFolderPath() + File.separator + "variantStat.txt"));
			// An empty list here, as when no VCF path is recorded in the state, leaves only the
			// Ts/Tv section in the file.
			for (String strValuesToWrite : getTypeCountStringToWrite(sureCallJobArgs)) {
				objWriter.write(strValuesToWrite);
				objWriter.flush();
			}

			String arrSplittedTsTV[];
			objWriter.write("\n\n\n");
			objWriter.write("Transition/Transversions Result");
			objWriter.write("\n");
			objWriter.write("------------------------------------------------------------------------------------------------");
			objWriter.write("\n");
			for (String tempTsTv : sureCallJobArgs.getTsTVResult()) {
				arrSplittedTsTV = PipelineUtil.formatTsTVResult(tempTsTv);
				for (int count = 0; count < arrSplittedTsTV.length; count++) {
					if (arrSplittedTsTV[count].indexOf("Infinity") > -1 || arrSplittedTsTV[count].indexOf("NaN") > -1) {
						arrSplittedTsTV[count] = arrSplittedTsTV[count].replaceAll("Infinity", "NA");
						arrSplittedTsTV[count] = arrSplittedTsTV[count].replaceAll("NaN", "NA");
					}
					objWriter.write(arrSplittedTsTV[count] + "\n");
				}
				objWriter.write("------------------------------------------------------------------------------------------------");
				objWriter.write("\n");
				objWriter.flush();
			}
			objWriter.close();
		} catch (Exception e) {
			System.out.println("Error while writing stats in stats file");
			e.printStackTrace();
		}

		ConsoleWriter.writeToFile(true,
				Messages.getMessage(150486) + " " + Messages.getMessage(150462));

		objLogger.debug("CleanUpStep Completed");
		return ExitStatus.COMPLETED;
	}

	
	/**
	 * Get base info file path. 
	 * @return
	 */
	private String getBaseInfoPath() {
		
		Object igvWriteFlag = sureCallJobArgs.getJobArguements().getJobProperties().get("WRITE_TO_INPUT_LOCATION");
		boolean writeToSourceLocation = (igvWriteFlag == null) ? true : (boolean) igvWriteFlag;
		if(writeToSourceLocation){						
			String designDirPath = (String) ((AbstractSureCallDataFile)this.sureCallJobArgs.getJobArguements().getSureCallDataFile().getDataList().get(0)).getDesignInfo().get("DESIGN_DIR_PATH");
			return new File(designDirPath, "baseInfo.txt").getAbsolutePath();
		}else{	
			return new File(sureCallJobArgs.getJobFolderPath(), "baseInfo.txt").getAbsolutePath();
		}
	}
	
	/**
	 * Get String list of variant counts  
	 * @param sureCallJobArgs
	 * @return
	 */
	private List<String> getTypeCountStringToWrite(SureCallJobArguements sureCallJobArgs) {
		List<String> strList = new ArrayList<String>();
		ArrayList<Interval> delVariantList = new ArrayList<Interval>();
		Set<String> snpList = new HashSet<String>();
		Set<String> insList = new HashSet<String>();

		List<String> arrSmallVariant = sureCallJobArgs.getState().getOutPutVCFPathList();
		if (arrSmallVariant == null || arrSmallVariant.size() == 0) {
			return strList;
		} else {
			List<VcfEntry> vcfEntries = new ArrayList<VcfEntry>();
			VcfFileIterator vcfFileIterator = new VcfFileIterator(arrSmallVariant.get(0));
			for (VcfEntry vcfEntry : vcfFileIterator) {
				vcfEntries.add(vcfEntry);
			}
			double regionCount = 1;
			Properties objBaseInfo = new Properties();
			String baseInfoFile = getBaseInfoPath();
			
			try {
				objBaseInfo.load(new FileInputStream(baseInfoFile));

				String designName = (String) ((AbstractSureCallDataFile)this.sureCallJobArgs.getJobArguements().getSureCallDataFile().getDataList().get(0)).getDesignInfo().get("ASSAY");
				
				if (designName.equals("ASSAY_HALO")) {
					regionCount = Integer.parseInt(objBaseInfo.getProperty("ANALYZABLE_COUNT"));
				} else {
					regionCount = Integer.parseInt(objBaseInfo.getProperty("COVERED_PADDED_COUNT"));
				}
			
			} catch(FileNotFoundException fsnf){
				fsnf.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Integer totalVariant = 0;
			Integer snpCount = 0;
			Integer insCount = 0;
			Integer delCount = 0;

			int size = vcfEntries.size();
			for (int count = 0; count < size; count++) {
				VcfEntry entry = vcfEntries.get(count);
				if (entry.isSnp()) {
					snpCount++;
					totalVariant++;
					// getStart is 0-based, so a SNP at 0-based 99 on chr1 becomes "chr1:100". A
					// second record at the same position is counted once in the reported size.
					snpList.add(entry.getChromosomeName() + ":" + (entry.getStart() + 1));

				} else if (entry.isIns()) {
					insCount++;
					totalVariant++;
					insList.add(entry.getChromosomeName() + ":" + (entry.getStart() + 1));
				} else if (entry.isDel()) {
					delCount++;
					totalVariant++;
					// Deletions are kept as intervals so that overlapping ones can be merged; the
					// reported DELETION count is the number of merged intervals.
					delVariantList.add(
							new Interval(entry.getChromosomeName(), entry.getStart(), entry.getEnd()));
				}
			}
			ArrayList<Interval> lstMerged = BedUtil.merge(delVariantList, false);
			int deletionCount = 0;
			for (Interval interval : lstMerged) {
				// For each merged interval this adds end minus start minus 1; an interval from 100
				// to 105 adds 4 to the base total used for the deletion density.
				deletionCount += interval.getEnd() - interval.getStart() - 1;
			}
			NumberFormat formatter;
			// The pattern with at least two fraction digits gives scientific notation such as
			// 0.000123 -> "1.23E-4", rounded half up. A new formatter is built for each density.
			formatter = new DecimalFormat("0.0E0");
			formatter.setRoundingMode(RoundingMode.HALF_UP);
			formatter.setMinimumFractionDigits(2);
			// regionCount is a double, so this is not integer division: 3 SNPs over 1000 regions
			// gives 0.003, printed as "3.00E-3".
			String snpDensity = formatDecimals(snpList.size() / regionCount, formatter);
			formatter = new DecimalFormat("0.0E0");
			formatter.setRoundingMode(RoundingMode.HALF_UP);
			formatter.setMinimumFractionDigits(2);
			String insDensity = formatDecimals(insList.size() / regionCount, formatter);
			formatter = new DecimalFormat("0.0E0");
			formatter.setRoundingMode(RoundingMode.HALF_UP);
			formatter.setMinimumFractionDigits(2);

			String delDensity = formatDecimals(deletionCount / regionCount, formatter);
			// variant counts and densities (SNP, insertion, deletion)
			strList.add("\n" + "A. " + Messages.getMessage(152485) + ":\n" + "\tSNP: " + snpList.size() + "\n" + "\tINSERTION: "
					+ insList.size() + "\n" + "\tDELETION: " + (lstMerged.size()) + "\n\n");
			strList.add("B. " + Messages.getMessage(151666) + ": \n" + "\tSNP: " + snpDensity + " %\n" + "\tINSERTION: " + insDensity
					+ " %\n" + "\tDELETION :" + delDensity + " %");
		}
		return strList;
	}

	/**
	 * A zero value skips the formatter and prints as "0.0" from plain double-to-string conversion;
	 * every other value uses the scientific pattern.
	 */
	private String formatDecimals(double iInput, NumberFormat formatter) {

		String strOutput = "";
		if (iInput == 0) {
			strOutput = iInput + "";
		} else {
			strOutput = formatter.format(iInput);
		}
		return strOutput;
	}
	
	/**
	 * DELETE_TEMP_FILES_END_WITH holds comma-separated suffixes, such as ".bam,.sai". Entries are
	 * not trimmed, so a space after a comma becomes part of the suffix. Only files directly inside
	 * the job folder are checked, not subfolders. A file that cannot be deleted now is marked to
	 * be deleted when the JVM exits.
	 */
	private static void cleanUpJobFolder(final String jobFolder) {
		
		String suffixStr = PipelineUtil.getProperty("DELETE_TEMP_FILES_END_WITH");
		
		if(suffixStr != null){
			final List<String> suffixList = new ArrayList<String>();
			Collections.addAll(suffixList, suffixStr.split(","));			
			
			if(suffixList != null && !suffixList.isEmpty()){				
				File filesToDelete = new File(jobFolder);
				
				File intermediateFiles[] = filesToDelete.listFiles(new FilenameFilter() {
					
					@Override
					public boolean accept(File dir, String name) {
						for(String suffix : suffixList){
							if(name.endsWith(suffix)){
								return true;
							}
						}
						return false;
					}
				});	

				// listFiles returns null when the folder does not exist or cannot be read, in
				// which case nothing is deleted.
				if(intermediateFiles != null){
					for(File intermediateFile : intermediateFiles){
						if(!intermediateFile.delete()){
							intermediateFile.deleteOnExit();
						}
					}
				}	
			}
		}
	}
	
	/**
	 * Runs the summary builder by itself on fixed paths and prints the path of the resulting file.
	 */
	public static void main(String[] args) {
		String dir = "\\\\files.example\\CommonStorage\\";
		String designDir = "\\gprdesigns\\GPRDesign1526621036946659815829c891f6150e8b4d7db258fbce5448c858";
		String workflowDir = "\\WorkflowOutput\\HTSC111417_CAIO17_A1_S1_L002_R1_001.fastq_21May2018_18_16_10_07";
		
		File aioDesignGeneFile = new File(dir+designDir,"GeneData.bed");
		String vcfFile = dir+workflowDir+"\\HTSC111417_CAIO17_A1_S1_L002_R1_001.fastq_21May2018_18_16_10_07_1526907327384_VCF_4_2.vcf";
		String segFile = dir+workflowDir+"\\CombinedInterval.txt";
		
		File summaryFile = new File(dir+workflowDir,"summaryTest1.txt");
		File translocationFile = new File(dir+workflowDir,"\\HD723_user_18May2018_18_25_35_965_translocation.vcf");
		createAIOSummaryFile(aioDesignGeneFile, vcfFile, segFile, summaryFile, translocationFile);
		System.out.println(summaryFile);
	}
	
}
