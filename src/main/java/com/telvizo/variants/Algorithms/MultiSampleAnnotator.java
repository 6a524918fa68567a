/*
 * Marks multi-sample VCF records as somatic or de novo and rewrites the VCF file in place.
 * PreProcess loads the records and header from inputVCFPath when useFileNotEntries is set.
 * vcfHeader has no setter, so Process needs that load, plus records and at least one info tag;
 * otherwise it returns false without touching the file. Process then copies the file to a .bak
 * backup, deletes it, and writes a new file with GTS and SOMATIC or DENOVO definitions added to
 * the header. Each record gets a GTS value listing the sample genotypes as letters, plus a flag
 * when every tag threshold and the genotype quality threshold pass.
 */
package com.telvizo.variants.Algorithms;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;
import ca.mcgill.mcb.pcingola.vcf.VcfGenotype;

import com.telvizo.genepanel.utility.BamUtil;
import com.telvizo.variants.Algorithms.params.IParams;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class MultiSampleAnnotator implements Algorithm {

	private String AlgoName = "MultiSampleAnnotator";
	private static Logger objLogger = Logger.getLogger(Annotator.class
			.getName());

	private List<VcfEntry> entries = null;
	private String inputVCFPath = null;
	/**
	 * 1 or 3 selects somatic flagging and 2 selects de novo; records are written only for these
	 * values, so any other value leaves just the header in the output.
	 */
	private int analysisType = -1;
	private String vcfHeader = null;
	/**
	 * Maps an INFO key to its minimum value; every key must pass for a record to be flagged.
	 */
	private HashMap<String, Double> infoTags = null;
	private boolean useFileNotEntries = false;

	/**
	 * A record is flagged only if its lowest sample GQ is strictly above this value.
	 */
	private int genoQualThreshold = 10;
	public MultiSampleAnnotator() {

	}

	@Override
	public boolean PreProcess() {

		// Having only entries is accepted here, but Process still writes to inputVCFPath and needs
		// a header that only the file branch below sets.
		if (entries == null && inputVCFPath == null) {
			objLogger.error("Please set entries or vcf File Name",
					new Exception("Please set enties or vcf File Name"));
			return false;

		}

		if (useFileNotEntries == true) {
			if (!BamUtil.checkFile(inputVCFPath)) {
				objLogger.error("the input VCF" + inputVCFPath
						+ " does not exist", new Exception("the input VCF"
						+ inputVCFPath + " does not exist"));
				return false;
			}

			VcfFileIterator iterator = new VcfFileIterator(inputVCFPath);
			entries = iterator.load();
			vcfHeader = iterator.getHeader();
			iterator.close();

		}

		return true;
	}

	/**
	 * A repeated tag replaces its earlier threshold.
	 */
	public void addInfoTag(String tag, double threshold) {

		if (infoTags == null) {
			infoTags = new HashMap();
		}

		infoTags.put(tag, new Double(threshold));

	}

	@Override
	public boolean Process() throws Exception {

		if (infoTags == null || vcfHeader == null || entries == null
				|| vcfHeader.isEmpty() || entries.isEmpty()) {

			return false;

		}

		String genotypeAnnotationTag = "";

		// Must run before the FileWriter opens, since it copies the original and then deletes it;
		// the writer then creates the file anew.
		createBackupVcfCopy(inputVCFPath);
	
		Set<String> keyset = infoTags.keySet();

		
		BufferedWriter bw = new BufferedWriter(new FileWriter(inputVCFPath));
		// The header is changed before it is written, once per Process call.
		addTagToHeader();
		bw.write(vcfHeader);

		for (VcfEntry entry : entries) {
			List<VcfGenotype> gens = entry.getVcfGenotypes();

			String ref = entry.getRef();
			String[] alts = entry.getAlts();
			String infoStr = entry.getInfoStr();
			
			List<String> allGTs= new ArrayList<String>();
			List<Integer> allGQs= new ArrayList<Integer>();
			
			
			for (VcfGenotype genotype: gens)
			{
				
				String gt=genotype.get("GT");
				String convertedGT=convertGenotypeToLetters(gt, ref, alts);
				allGTs.add(convertedGT);
				
				
				String GQstr=genotype.get("GQ");
				// A missing or non-numeric GQ counts as failing the quality threshold.
				Integer GQ;
				try {
					GQ= Integer.parseInt(GQstr);
				} catch (NumberFormatException e) {
					GQ= Integer.MIN_VALUE;
				}
				allGQs.add(GQ);
			}
			
			
				
				
			entry.addInfo("GTS", StringUtils.collectionToCommaDelimitedString(allGTs));
			
		
			if (analysisType == 1 || analysisType == 3) {

				int isSomatic = 1;
			
				//will assume a all samples have same minimum criteria available
				for (String s : keyset) {

					int passesTag = 0;
					
					// Thresholds below 1 are raised to 1: with a threshold of 0.5, a value of 0.8
					// fails, while DP 25 against 20 passes. The &= on 0/1 values keeps isSomatic
					// at 1 only if all tags pass.
					passesTag = ((entry.getInfoFloat(s) >= Math.max(infoTags.get(s)
							.doubleValue(), 1)) ? 1 : 0);

					isSomatic &= passesTag;
				}
			
				
				// Uses the lowest GQ across samples, so one low or unparsable GQ blocks the flag;
				// a record with no genotypes makes Collections.min throw.
				isSomatic &= ((Collections.min(allGQs) > genoQualThreshold) ? 1
							: 0);
			
				if (isSomatic!=0)
				{
					entry.addInfo("SOMATIC");
					bw.write(entry.toString() + "\n");
				}
				
				else
				{
					bw.write(entry.toString() + "\n");
				}
				
			}

			if (analysisType == 2) {

				// Applies the same tag and GQ rules as the somatic branch, but flags DENOVO
				// instead.
				int isDenovo = 1;
				
				//will assume a all samples have same minimum criteria available
				for (String s : keyset) {

					int passesTag = 0;

				
					passesTag = ((entry.getInfoFloat(s) >= Math.max(infoTags.get(s)
							.doubleValue(), 1)) ? 1 : 0);

					isDenovo &= passesTag;
				}

				isDenovo &= ((Collections.min(allGQs) > genoQualThreshold) ? 1
						: 0);
			

				if ( isDenovo!=0 )
				{
					
					entry.addInfo("DENOVO");	
					bw.write(entry.toString() + "\n");
				}
				
				else 
				{
					bw.write(entry.toString() + "\n");
				}
				
			}
		
		}

		bw.close();

		return true;
	}

	/**
	 * @return the inputVCFPath
	 */
	public String getInputVCFPath() {
		return inputVCFPath;
	}

	/**
	 * @param inputVCFPath
	 *            the inputVCFPath to set
	 */
	public void setInputVCFPath(String inputVCFPath) {
		this.inputVCFPath = inputVCFPath;
	}

	/**
	 * @return the analysisType
	 */
	public int getAnalysisType() {
		return analysisType;
	}

	/**
	 * @param analysisType
	 *            the analysisType to set
	 */
	public void setAnalysisType(int analysisType) {
		this.analysisType = analysisType;
	}

	/**
	 * @return the useFileNotEntries
	 */
	public boolean isUseFileNotEntries() {
		return useFileNotEntries;
	}

	/**
	 * @param useFileNotEntries
	 *            the useFileNotEntries to set
	 */
	public void setUseFileNotEntries(boolean useFileNotEntries) {
		this.useFileNotEntries = useFileNotEntries;
	}

	public void createBackupVcfCopy(String vcfFilename) throws IOException {

		Path source = Paths.get(vcfFilename);
		String backup = vcfFilename + ".bak";
		Path bkp = Paths.get(backup);
		// Files.copy fails if the target exists, so an old backup is removed first.
		if (Files.exists(bkp)) {
			Files.delete(bkp);
		}
		Files.copy(source, bkp);

		// Deleting the original leaves the backup as the only copy until Process writes the new
		// file.
		new File(vcfFilename).delete();

	}

	private void addTagToHeader() {

		String tag1 = "##INFO=<ID=GTS,Number=1,Type=String,Description=\"Genotypes of all samples in IUPAC codes\">\n";

		if (analysisType == 1 || analysisType == 3) {
			String tag = tag1
					+ "##INFO=<ID=SOMATIC,Number=0,Type=Flag,Description=\"Indicates if record is a somatic mutation\">\n";

			StringBuffer headerBuffer = new StringBuffer(vcfHeader);
			// Definitions go just before the first ##FORMAT line; a header without one makes
			// indexOf return -1, and insert then throws.
			headerBuffer.insert(headerBuffer.indexOf("##FORMAT"), tag);
			vcfHeader = headerBuffer.toString() + "\n";

		}

		else if (analysisType == 2) {
			String tag = tag1
					+ "##INFO=<ID=DENOVO,Number=0,Type=Flag,Description=\"Indicates if record is a denovo mutation\">\n";

			StringBuffer headerBuffer = new StringBuffer(vcfHeader);
			headerBuffer.insert(headerBuffer.indexOf("##FORMAT"), tag);
			vcfHeader = headerBuffer.toString() + "\n";
		}

		else {
			// Other analysis types add no definitions, only the trailing newline.
			vcfHeader = vcfHeader + "\n";
		}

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
		return this.AlgoName;
	}

	@Override
	public HashMap getOutputInfo() {
		return null;
	}

	@Override
	public Object GetOutPut() {
		return null;
	}

	/**
	 * Any non-zero called allele maps to the first alt, and a missing allele "." stays ".". With ref A and alt G, "0/1" gives "A/G" and "1/2"
	 * gives "G/G". At least two alleles are required.
	 */
	private String convertGenotypeToLetters(String gt, String ref,
			String[] alts) {

		// Splits on either separator, so phased "0|1" and unphased "0/1" both give ["0","1"].
		String[] alleles = gt.split("[/|]");

		if (alleles.length == 0)
			alleles = gt.split("|");

		String a1 = alleles[0].equals("0") ? ref : (alleles[0].equals(".") ? "." : alts[0]);
		String a2 = alleles[1].equals("0") ? ref : (alleles[1].equals(".") ? "." : alts[0]);
		
		return a1 + "/" + a2;

	}

	/**
	 * @return the genoQualThreshold
	 */
	public int getGenoQualThreshold() {
		return genoQualThreshold;
	}

	/**
	 * @param genoQualThreshold
	 *            the genoQualThreshold to set
	 */
	public void setGenoQualThreshold(int genoQualThreshold) {
		this.genoQualThreshold = genoQualThreshold;
	}

	/**
	 * Runs a somatic pass against a local file, with CLR and DP thresholds of 20.
	 */
	public static void main(String[] args) {

		String inputVCF = "C:\\agilent\\Agilent_SureCall_2.0.0.12\\Server\\CommonStorage\\WorkflowOutput\\NA10831_19Nov2013_15_33_47_426\\input1.vcf";
		MultiSampleAnnotator ms = new MultiSampleAnnotator();
		ms.setInputVCFPath(inputVCF);
		ms.setAnalysisType(1);
		ms.addInfoTag("CLR", 20.0);
		ms.addInfoTag("DP", 20.0);
		ms.setGenoQualThreshold(10);
		ms.setUseFileNotEntries(true);
		ms.PreProcess();
		try {
			ms.Process();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
