/*
 * Builds feature files and a SNP archive for a design and for its backbone and custom component
 * designs, then indexes the design folder. beforeStep resolves the folder paths, adds the backbone
 * folder to the component folder map and opens the bigWig reader when its file exists. execute
 * creates features for the design's region file and then for each component, and writes the
 * overlap with the SNP_1000GFile tabix file into a zip. It then builds the indexes and sets
 * IS_IMPORT_COMPLETED. The error flag is shared across every createFeatureFile call and is read in
 * afterStep to choose the status.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.job.util.DesignJobUtil;
import com.telvizo.genepanel.job.util.MutationJobUtil;
import com.telvizo.mutation.entities.CoveredInterval;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.utils.DesignUtil;
import com.google.code.externalsorting.ExternalSort;

import htsjdk.tribble.readers.TabixReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

import org.broad.igv.bbfile.BBFileReader;

public class DesignDataGenerationStep extends DesginDownloadBasicStep {

	private static Logger objLogger = Logger.getLogger(DesignDataGenerationStep.class.getName());
	private File designFolder;
	private String bedFileName;
	private SequenceComplexityCalculations complexityCalculator;
	/**
	 * Path to a bigWig file. When the path is missing or the file does not exist, bbReader stays
	 * null and is passed on as null.
	 */
	private String bbFileName;
	private String referenceGnome;
	/**
	 * Replaced with a new ReferenceSequence on each createFeatureFile call and read by
	 * processEachInterval.
	 */
	private ReferenceSequence seq;
	private BBFileReader bbReader = null;
	private String gprDesignId;
	private String dbSNPFile100G;
	private String backboneDesignId;
	private List<String> customDesignIds;
	//set when a generated feature file is empty
	private boolean  error=false;

	//Map to store the designfolderpah of the custom design and backboen deisgn.
	private Map<String,String> customDesignIDFolderPath;

	public DesignDataGenerationStep() {
		complexityCalculator= new SequenceComplexityCalculations();
	}

	@Override
	public void beforeStep(StepExecution stepExecution) {
		objLogger.debug("beforeStep Started");
		String designFolderPath = (String) jobArgument.getJobProperties().get("DESIGN_FOLDER_PATH");
		designFolder = new File(designFolderPath);
		backboneDesignId = (String) jobArgument.getJobProperties().get("BACKBONE_DESIGN_ID");
		customDesignIds = (List<String>)jobArgument.getJobProperties().get("CUSTOM_DESIGN_ID");
		bedFileName = (String) jobArgument.getJobProperties().get("BED_FILE_PATH_STRING");
		if(bedFileName==null || ! bedFileName.isEmpty() || !bedFileName.endsWith(".bed")) {
			bedFileName = DesignUtil.getCoveredBed(designFolderPath).getName();
		}
		String backboneDesignFolderPath = (String) jobArgument.getJobProperties().get("BACKBONE_DESIGN_FOLDER_PATH");
		customDesignIDFolderPath = (Map<String, String>) jobArgument.getJobProperties().get("CUSTOM_DESIGN_ID_FOLDER_PATH");
		// Adding the backbone to the job's component map lets getFolderPathForDesignId resolve the
		// backbone and custom designs the same way.
		if(customDesignIDFolderPath != null && backboneDesignFolderPath != null)
			customDesignIDFolderPath.put(backboneDesignId, backboneDesignFolderPath);

		referenceGnome = jobArgument.getGenomeReference();
		bbFileName = (String) jobArgument.getJobProperties().get("BIGWIG_FILEPATH");
		gprDesignId = (String) jobArgument.getJobProperties().get("GPR_DESIGN_ID");
		// new File(null) throws NullPointerException, so a missing BIGWIG_FILEPATH is mapped to an
		// empty path that never exists.
		File file = new File(bbFileName == null ? "" : bbFileName);
		if (bbFileName != null && file.exists()) {
			try {
				bbReader = new BBFileReader(bbFileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		file.getParentFile();
		dbSNPFile100G = (String) jobArgument.getJobProperties().get("SNP_1000GFile");
		objLogger.debug("beforeStep end");
	}

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		objLogger.debug("execute started");
		// Locates the design's region file in the folder using the given name suffixes. The same
		// file drives both the feature file and the SNP zip.
		File covered = DesignUtil.getFilePath(designFolder, "covered.bed","target.bed", "covered_probes.bed");
		createFeatureFile(covered);
		createFeatureFileForComponents();
		intersectWithDesign(covered);

		objLogger.debug("Generating Index files started in " + designFolder );
		MutationJobUtil.createTabIndexFilesForBedFiles(designFolder);
		objLogger.debug("Generating Index files completed");

		updateImportCompletedValue();
		objLogger.debug("execute end");
		return RepeatStatus.FINISHED;
	}

	/**
	 * Prefers a non-blank folder from the component map. Otherwise it joins DESIGN_DIR_PATH and
	 * the id; for example, "/data/designs" and "D1" give "/data/designs/D1".
	 */
	private String getFolderPathForDesignId(String customDesignId){

		if(customDesignIDFolderPath !=null && customDesignIDFolderPath .get(customDesignId)!=null && !customDesignIDFolderPath .get(customDesignId).trim().isEmpty()) {
			return customDesignIDFolderPath .get(customDesignId);
		} else
			return	(String) jobArgument.getJobProperties().get("DESIGN_DIR_PATH") +File.separator+ customDesignId;
	}

	private void createFeatureFileForComponents ()  {
		//Create feature file for backbone Design.
		createFeatureFile(DesignUtil.getCoveredBed(getFolderPathForDesignId(backboneDesignId)));

		// customDesignIds must be set in the job properties, since forEach on null throws.
		customDesignIds.forEach(customDesignId -> {
			createFeatureFile( DesignUtil.getCoveredBed(getFolderPathForDesignId(customDesignId)));
		});
	}

	private void createFeatureFile(File bedFile) {
		objLogger.debug("Generating feature file STARTED for: " + bedFile.getAbsolutePath());
		try {
			// Every ".bed" in the path is removed before the suffix is added, so
			// "/d/P1_covered.bed" becomes "/d/P1_covered_features.txt".
			String tmpFilePath = bedFile.getAbsolutePath().replace(".bed", "") + "_features.txt";
			File outputFile = new File(tmpFilePath);
			// An existing feature file is reused, so a rerun does not rebuild it.
			if(!outputFile.exists()) {
				BufferedWriter writer = new BufferedWriter(new FileWriter(tmpFilePath));
				seq = new ReferenceSequence(referenceGnome);
				if(!processEachInterval(bedFile,writer)) {
					objLogger.debug("execute1 end");
					outputFile.delete();
				}
			}else{
				objLogger.debug(outputFile.getAbsolutePath()+" Feature file ALREADY EXISTS..");
			}
			// A feature file deleted after a failed write has length 0, just like an empty one, so
			// both cases set error and the step is later marked Failed.
			if (outputFile.length()==0) {
				error=true;
			}
			objLogger.debug("Generating feature file COMPLETED");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		objLogger.debug("afterStep started");
		if(!error && stepExecution.getFailureExceptions().isEmpty()) {
		designDao.updateEntityData(null, "UPDATE_GPR_DESIGN_DETAILS_SET_VALUE_WHERE_ATTRIBUTE_IS_AND_DESIGN_ID_IS", 
				new Object[]{"Import Successful", "DESIGN_STATUS", gprDesignId}, null);
		} else {
			designDao.updateEntityData(null, "UPDATE_GPR_DESIGN_DETAILS_SET_VALUE_WHERE_ATTRIBUTE_IS_AND_DESIGN_ID_IS", 
					new Object[]{"Failed", "DESIGN_STATUS", gprDesignId}, null);
		}
		objLogger.debug("afterStep completed");
		return ExitStatus.COMPLETED;
	}

	private boolean processEachInterval(File bedFile,BufferedWriter writer) {
		// With no reference sequence nothing is written and the writer is left open.
		// processEachInterval returns false when reading or writing the intervals fails.
		if (seq != null) {
			try (BufferedWriter out = writer; BufferedReader design = new BufferedReader(new FileReader(bedFile));) {
				// Each tab-split line becomes a CoveredInterval. Lines for which none is built are
				// dropped, and the rest are written in input order.
				design.lines()
				.map(line -> line.split("\t"))
				.map(arr -> DesignJobUtil.createCoveredInterval(arr,seq,bbReader,complexityCalculator))
				.filter(cv -> cv != null)
				.forEach(cv -> writeToFile(cv,writer));
				writer.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	private void sortFile(String tmpFilePath) throws IOException {
		// The header row with first column "Chr" sorts first. Rows on the same chromosome compare
		// by start position as a number. Otherwise X, Y and M count as 23, 24 and 25, so "X"
		// against "2" compares 23 with 2 and places X after 2.
		Comparator<String> c = new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				String[] token1 = o1.split("\t");
				String[] token2 = o2.split("\t");
				// header line goes first
				if (token1[0].equalsIgnoreCase("Chr"))
					return -1;
				if (token2[0].equalsIgnoreCase("Chr"))
					return 1;

				if (token1[0].equals(token2[0]))
					return Integer.valueOf(token1[1]).compareTo(Integer.valueOf(token2[1]));

				if (token1[0].equalsIgnoreCase("X"))
					token1[0] = "23";
				else if (token1[0].equalsIgnoreCase("Y"))
					token1[0] = "24";
				else if (token1[0].equalsIgnoreCase("M"))
					token1[0] = "25";

				if (token2[0].equalsIgnoreCase("X"))
					token2[0] = "23";
				else if (token2[0].equalsIgnoreCase("Y"))
					token2[0] = "24";
				else if (token2[0].equalsIgnoreCase("M"))
					token2[0] = "25";


				return Integer.valueOf(token1[0]).compareTo(Integer.valueOf(token2[0]));
			}
		};
		// Sorts the file named tmpFilePath plus "_unsorted" in batches and merges the results into
		// tmpFilePath.
		List<File> l = ExternalSort.sortInBatch(new File(tmpFilePath + "_unsorted"), c);
		ExternalSort.mergeSortedFiles(l, new File(tmpFilePath), c);
	}
	private void writeToFile(CoveredInterval cv,BufferedWriter writer) {
		try {
			// IOExceptions here are only printed, so writing continues with the next interval.
			writer.write(cv.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void intersectWithDesign(File designFileName) throws IOException {
		objLogger.debug("intersectWithDesign started");
		String fileName = designFileName.getAbsolutePath();
		objLogger.debug("Generating .ZIP FILE for: " + fileName);
		TabixReader r = new TabixReader(dbSNPFile100G);
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(designFileName)));
		// For "/d/P1_covered.bed", the zip is "/d/P1_covered.bed_SNP.zip" and its single entry is
		// "P1_covered.bed_SNP.bed".
		String zipFile = fileName.replace(designFileName.getName(), designFileName.getName()+ "_SNP.zip");
		FileOutputStream fout = new FileOutputStream(zipFile);
		ZipOutputStream zos = new ZipOutputStream(fout);
		String zipEntryName =new File(zipFile).getName().replaceFirst(".zip", ".bed");
		zos.putNextEntry(new ZipEntry(zipEntryName ));;
		// Each line of the design file is searched in the SNP tabix file, and every resulting line
		// goes into the same zip entry.
		br.lines().map(line -> DesignJobUtil.searchLines(line,r,objLogger))
		.forEach(str -> writeFile(str, zos));
		zos.closeEntry();
		zos.close();
		br.close();
		objLogger.debug("Generated .ZIP FILE for: " + fileName);
		objLogger.debug("intersectWithDesign end");
	}

	private void writeFile(ArrayList<String> str, ZipOutputStream zos) {
		for (String line : str) {
			try {
				// Bytes use the platform default charset, and nothing is added between lines.
				zos.write(line.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
			;
		}
	}

	/**
	 * Runs intersectWithDesign outside the batch job on fixed local paths.
	 */
	public static void main(String[] args) {

		DesignDataGenerationStep obj = new DesignDataGenerationStep();
		try {
			obj.bbReader = new BBFileReader(obj.bbFileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		obj.referenceGnome = "C:/Agilent/Agilent_SureCall_3.0.0.1/Server/CommonStorage/GenomeReferences/hg19/hg19/hg19.fasta";
		obj.bbFileName = "C:/Tech/SharedData/wgEncodeCrgMapabilityAlign40mer.bigWig";
		obj.seq = new ReferenceSequence(obj.referenceGnome);
		try {
			obj.intersectWithDesign(new File("D:/Agilent/Agilent_SureCall_3.0.0.37/Server/CommonStorage/gprdesigns/OneSeqDesign14214083671841554341601/Merged_Oneseq_covered.bed"));
		} catch (IOException e) {
			e.printStackTrace();
		};
	}
	private void updateImportCompletedValue() {
		// Called at the end of execute, after the indexes are built. It runs regardless of the
		// error flag, which only affects DESIGN_STATUS in afterStep.
		designDao.updateEntityData(null, "UPDATE_GPR_DESIGN_DETAILS_SET_VALUE_WHERE_ATTRIBUTE_IS_AND_DESIGN_ID_IS", 
				new Object[]{Boolean.TRUE, "IS_IMPORT_COMPLETED", gprDesignId}, null);
	}
}
