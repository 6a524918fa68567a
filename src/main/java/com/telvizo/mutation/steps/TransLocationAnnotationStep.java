/*
 * Batch tasklet step that adds gene annotations to a sample's translocation VCF and rewrites that
 * file in place. beforeStep may point the analysis parameters at the newest annotation version and
 * works out the VCF path beside the first output VCF. execute annotates only if that file exists.
 * Each data line is looked up through the DBAnnotator for its own position and for its mate
 * position from MATEPOS. Found gene names are merged into the INFO field, and only header lines
 * and lines that gained a gene are written to a temporary file that then replaces the original.
 * The info map and writer are instance state shared by the private helpers, so annotateEntry
 * relies on parseInfoAndGetmateEntry filling info before getAnnotatedInfoString consumes it.
 */
package com.telvizo.mutation.steps;

import ca.mcgill.mcb.pcingola.interval.Chromosome;

import com.telvizo.genepanel.entities.AnalysisMethod;
import com.telvizo.genepanel.job.AnalysisType;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.proxy.ProxyUtil;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.ui.utils.ElasticSearchAnnotationUtil;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.utils.ExtendedList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class TransLocationAnnotationStep extends BasicStep {
	private static Logger objLogger = Logger.getLogger(TransLocationAnnotationStep.class.getName());
	private static String vcfHeaders;
	private static CopyOnWriteArrayList<String> entries = new CopyOnWriteArrayList<String>();
	private DBAnnotator dbAnnotator;
	private File transLocationVCF;
	private AnalysisMethod analysisMethod;
	private String[] dbAnnotationHeader;
	/**
	 * Position of the GENE column in the annotator's header, or -1 when it is absent; at -1 no
	 * gene is ever added, so no data line qualifies for output.
	 */
	private int geneIndex;
	/**
	 * INFO entries of the line being processed. Rebuilt by parseInfoAndGetmateEntry and set to
	 * null by getAnnotatedInfoString, so it is valid only between those two calls. Being a
	 * HashMap, it does not keep the input order of INFO entries.
	 */
	private HashMap<String, String> info;
	private BufferedWriter writer;
	/**
	 * Loaded from the design gene file on first use and reused for every later line.
	 */
	private ArrayList<String> geneListFromDesignGeneFile;

	public DBAnnotator getDbAnnotator() {
		return dbAnnotator;
	}

	public void setDbAnnotator(DBAnnotator dbAnnotator) {
		this.dbAnnotator = dbAnnotator;
	}

	@Override
	public void beforeStep(StepExecution stepExecution) {
		try {

			@SuppressWarnings({ "unchecked", "rawtypes" })
			JobArguments jobArgs = sureCallJobArgs.getJobArguements();
			AnalysisMethod analysisMethod = jobArgs.getSureCallDataFile().getAnalysisMethod();
			// String.valueOf turns a missing entry into "null", which Boolean.valueOf reads as
			// false.
			boolean useLatestSourceForAnnotationFlag = Boolean.valueOf(String.valueOf(analysisMethod.getParamMap().get(IParameters.USE_LATEST_SOURCE_FOR_ANNOTATION_FLAG)));
			if (useLatestSourceForAnnotationFlag) {
				String latestAnnotationVersionFolderName = ElasticSearchAnnotationUtil.getLatestAnnotationVersion(jobArgs.getGenomeBuild());
				// The version resolves to an absolute folder under the annotation folder. If
				// either the version or the folder is unknown, null is stored, replacing any
				// earlier selection.
				if (latestAnnotationVersionFolderName != null) {
					String annotationFolderPath = PipelineUtil.getAnnotationFolderPath(jobArgs.getGenomeBuild());
					if (annotationFolderPath != null) {
						File latestAnnotationVersion = new File(annotationFolderPath, latestAnnotationVersionFolderName);
						latestAnnotationVersionFolderName = latestAnnotationVersion.getAbsolutePath();
					} else
						latestAnnotationVersionFolderName = null;
				}
				analysisMethod.getParamMap().put(IParameters.SELECTED_VERSION_OF_ANNOTATIONS, latestAnnotationVersionFolderName);
			}
			
			objLogger.debug(PipelineUtil.getDebugMsg(1130, "beforeStep"));
			ISureCallDataFile sureCallDataFile = sureCallJobArgs.getJobArguements().getSureCallDataFile();
			this.analysisMethod = sureCallDataFile.getAnalysisMethod();
			ArrayList<AbstractSureCallDataFile> dataFileList = sureCallDataFile.getDataList();
			ExtendedList<String> outputVCFList = sureCallJobArgs.getOutputVCFList();
			// transLocationVCF stays null when translocation is not run, and execute then skips
			// annotation. With first output /out/S1.vcf and sample S1, the path is
			// /out/S1_translocation.vcf.
			if (PipelineUtil.runtransLocation(sureCallJobArgs)) {
				String sampleID = dataFileList.get(0).getSampleInfo().getSampleID();
				String transLocationVCF = sampleID + "_translocation.vcf";
				this.transLocationVCF = new File(new File(outputVCFList.get(0)).getParentFile().getAbsolutePath(),
						transLocationVCF);
			}
			objLogger.debug(PipelineUtil.getDebugMsg(1131, "beforeStep"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext context) throws Exception {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "execute"));
		// Stored as text; an absent entry leaves setversion false.
		String cellbase = analysisMethod.getParamHashMap()
				.get(IParameters.VERSION_OF_ANNOTATIONS_FLAG);
		boolean setversion = false;
		if(cellbase!=null){
			setversion = Boolean.valueOf(cellbase);
		}
		ProxyUtil.getSetProxySetting();
		// get annotation for variants
		if (transLocationVCF != null && transLocationVCF.exists()) {
			getAnnotationsForVCF(setversion,transLocationVCF);
		}
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "execute"));
		// Spring Batch treats a null RepeatStatus from a tasklet as FINISHED.
		return null;
	}

	private void getAnnotationsForVCF(boolean setversion,File transLocationVCF) {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "getAnnotationsForVCF"));
		// Each array returned by getAnnotation is indexed by the same positions as these column
		// names.
		dbAnnotationHeader = dbAnnotator.getColumnNameList();
		List<String> headerList = new ArrayList<String>();
		Collections.addAll(headerList, dbAnnotationHeader);
		geneIndex = -1;
		if (headerList.contains("GENE")) {
			geneIndex = headerList.indexOf("GENE");
		}
		annotateVCF(transLocationVCF.getAbsolutePath());
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "getAnnotationsForVCF"));
	}

	private void annotateVCF(String vcfFileName) {
		try {
			// Output goes to the path with "annotated" appended, e.g. s.vcf becomes
			// s.vcfannotated, which then replaces s.vcf. Variants that gain no gene are therefore
			// absent from the final file.
			writer = new BufferedWriter(new FileWriter(vcfFileName + "annotated"));
			Stream<String> stream = Files.lines(Paths.get(vcfFileName));
			stream.forEach(vcfString -> annotateEntry(vcfString));
			stream.close();
			writer.flush();
			writer.close();
			Files.move(Paths.get(vcfFileName + "annotated"), Paths.get(vcfFileName), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			e.printStackTrace();
			// Rethrown unchecked so the step fails, and the original file is replaced only after a
			// complete write.
			throw new RuntimeException("Translocation VCF annotation failed for " + vcfFileName, e);
		}
	}

	private void annotateEntry(String vcfLine) {
		boolean isAnnoated = false;
		// Header lines bypass parsing and are written unchanged.
		if (!vcfLine.startsWith("#")) {
			String[] vcfStrings = vcfLine.split("\t");
			if (vcfStrings.length >= 7) {
				String chromosome = vcfStrings[0];
				String position = vcfStrings[1];

				// The key is the 0-based span of the REF allele: POS 100 with REF "AC" gives
				// <chrom>:99:101, where Chromosome.simpleName normalises the chromosome name.
				String key = Chromosome.simpleName(chromosome) + ":" + (Integer.valueOf(position) - 1) + ":"
						+ (Integer.valueOf(position) - 1 + vcfStrings[3].length());
				String[] annotations = dbAnnotator.getAnnotation(key);
				String infoString = vcfStrings[7];
				// The mate span reuses this line's REF length. This call also rebuilds info, which
				// the loop below edits.
				String mateEntry = parseInfoAndGetmateEntry(infoString, vcfStrings[3].length());
				String[] mateAnnotations = dbAnnotator.getAnnotation(mateEntry);
				// For each annotator column, the existing INFO entry of that name is dropped. Only
				// GENE is then added back, from this position's annotation, the mate's, or both.
				for (int l = 0; l < dbAnnotationHeader.length; l++) {
					if (dbAnnotationHeader[l] != null) {
						info.remove(dbAnnotationHeader[l]);
					}
					if (dbAnnotationHeader[l] != null && annotations[l] != null && dbAnnotationHeader[l].equalsIgnoreCase("GENE")) {
						String geneName = annotations[l];
						boolean isGeneValid = isThisGeneValid(geneName);
						// The gene must also pass the AIO design filter in isThisGeneValid.
						if (geneName != null && geneIndex != -1 && isGeneValid) {
							isAnnoated = true;
							info.put(dbAnnotationHeader[l], geneName);
						}
					}
					
					// The mate lookup may be null, and a literal "null" gene is ignored. Own gene
					// ABL1 and mate gene BCR give GENE=ABL1|BCR; if only the mate passes, the
					// result is GENE=BCR.
					if (dbAnnotationHeader[l] != null && mateAnnotations != null && mateAnnotations[l] != null
							&& !mateAnnotations[l].equalsIgnoreCase("null")
							&& dbAnnotationHeader[l].equalsIgnoreCase("GENE")) {
						String geneName = mateAnnotations[l];
						boolean isGeneValid = isThisGeneValid(geneName);
						if (geneName != null && geneIndex != -1 && isGeneValid) {
							isAnnoated = true;
							String geneData = info.get(dbAnnotationHeader[l]);
							if (geneData != null)
								geneName = geneData + "|" + geneName;
							info.remove(dbAnnotationHeader[l]);
							info.put(dbAnnotationHeader[l], geneName);
						}
					}
					
				}
				// Lines without a gene are printed to stdout, and the write check below leaves
				// them out of the file.
				if (!isAnnoated) {
					System.out.println(Arrays.toString(annotations) + vcfLine);
				}
			}
			// The line is re-joined with tabs, with the rebuilt INFO in column 8. This also runs
			// for unannotated lines and clears info.
			vcfLine = "";
			vcfStrings[7] = getAnnotatedInfoString();
			for (int i = 0; i < vcfStrings.length; i++) {
				if (i < (vcfStrings.length - 1))
					vcfLine += vcfStrings[i] + "\t";
				else
					vcfLine += vcfStrings[i];
			}
		}

		try {
			if ((writer != null && isAnnoated) || vcfLine.startsWith("#")) {
				writer.write(vcfLine + "\n");
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Outside AIO analyses, or for a null name, every gene passes. In AIO, a gene passes only if
	 * it is listed in the design gene track named by AIO_DESIGN_GENE_TRACK in the first data
	 * file's design info.
	 */
	private boolean isThisGeneValid(String genename){
		boolean isValid = true;
		if(isAIO() && genename != null){
			// get design track
			AbstractSureCallDataFile abstractSureCallDataFile = sureCallJobArgs.getJobArguements().getSureCallDataFile().getDataList().get(0);
			HashMap<String,Object> designInfo = abstractSureCallDataFile.getDesignInfo();
			Object obj = designInfo.get("AIO_DESIGN_GENE_TRACK");
			File designGeneFile = new File(obj.toString());
			if(geneListFromDesignGeneFile == null){
				geneListFromDesignGeneFile = getGeneListFromDesignGeneFile(designGeneFile);
			}
			return geneListFromDesignGeneFile.contains(genename);
		}
		return isValid;
		
	}
	
	/**
	 * Collects the first column of tab-separated rows whose fifth column contains "tl" in any
	 * case; a row "BCR\tx\tx\tx\tTL" adds BCR. A missing file gives an empty list, and a read
	 * error returns whatever was collected so far. Being static synchronized, concurrent loads run
	 * one at a time.
	 */
	public static synchronized ArrayList<String> getGeneListFromDesignGeneFile(File designGeneFile){
		ArrayList<String> list = new ArrayList<String>();
		if(designGeneFile.exists()){
			String sCurrentLine = null;
			try (BufferedReader br = new BufferedReader(new FileReader(designGeneFile))) {
				while ((sCurrentLine = br.readLine()) != null) {
					if (sCurrentLine.isEmpty()) {
						continue;
					}
					String[] temp = sCurrentLine.split("\t");
					if(temp.length > 4){
						if(temp[4].toLowerCase().contains("TL".toLowerCase())){
							list.add(temp[0]);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		return list;
	}
	/**
	 * Joins info as key=value, or as the bare key for flags, separated by ';' in map iteration
	 * order. A SOMATIC or DENOVO flag after the first entry is upper-cased and skipped when ";"
	 * plus the flag already appears.
	 */
	private String getAnnotatedInfoString() {
		String infoString = "";
		for (String key : info.keySet()) {
			String value = info.get(key);
			String data = value == null ? key : key + "=" + value;

			if (infoString == null || infoString.isEmpty()) {
				infoString = data;
			} else {
				if (!infoString.endsWith(";")) {
					infoString = infoString + ";";
				}

				if (data.equalsIgnoreCase("SOMATIC") || data.equalsIgnoreCase("DENOVO")) {
					if (!infoString.contains(";" + data))
						infoString = infoString + data.toUpperCase();
				} else {
					infoString = infoString + data;
				}
			}

		}
		info = null;
		return infoString;
	}
	
	/**
	 * "SVTYPE=BND;MATEPOS=chr2:500;SOMATIC" stores SVTYPE→BND, MATEPOS→chr2:500 and SOMATIC→null;
	 * a value containing '=' keeps only the text before its next '='. With REF length 1, MATEPOS
	 * chr2:500 gives <chr2 simple name>:499:500, and a MATEPOS without ':' gives null.
	 */
	private String parseInfoAndGetmateEntry(String infoString, int refLength) {
		info = new HashMap<String, String>();
		String[] parts = infoString.split(";");
		for (String str : parts) {
			str.split(",");
			String[] subs = str.split("=");
			if (subs.length > 1) {
				info.put(subs[0], subs[1]);
			} else if (subs.length == 1 && !subs[0].isEmpty()) {
				info.put(subs[0], null);
			}
			
		}
		
		String mateEntry = null;
		String matePos = info.get("MATEPOS");
		String mateChr = null;
		if(matePos.contains(":")){
			mateChr = matePos.split(":")[0];
			matePos = matePos.split(":")[1];
			mateEntry =  Chromosome.simpleName(mateChr) + ":" + (Integer.valueOf(matePos) - 1) + ":"
					+ (Integer.valueOf(matePos) - 1 + refLength);

		}
		return mateEntry;
	}
	
	/**
	 * Any exception while reading the analysis type counts as not AIO.
	 */
	private boolean isAIO(){
		try {
			if(AnalysisType.AIO.equals(sureCallJobArgs.getJobArguements().getAnalysisType())){
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
}
