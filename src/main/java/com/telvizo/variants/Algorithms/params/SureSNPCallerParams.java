/*
 * Builds the command pipeline for an mpileup-based caller from a key-value parameter map. The
 * constructor runs the base constructor, checks the algorithm name, and fills in the BAM, target
 * and interval paths from the map and the tool directory from a pipeline property. GetCommands
 * writes the amplicons to a BED file next to the output VCF, then returns an mpileup call, a
 * bcftools view call and a one-element array holding the output path. isBwa, read from the BAM
 * header, decides whether -C50 is added.
 */
package com.telvizo.variants.Algorithms.params;

import com.telvizo.genepanel.utility.PipelineUtil;

import htsjdk.samtools.util.Interval;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SureSNPCallerParams extends SNPCallerParameters implements IParams {
	private HashMap<String, String> paramMap = null;
	private static final long serialVersionUID = 1824480551258413704L;

	private String referenceFile;
	private String analyzableTargetIntervals;
	private String ampliconIntervals;
	private ReadFilterParams readFilter = null;
	public String bcftoolsPath = null;
	private boolean hasBCFInFolder = false;
	/**
	 * Shadows the base class field of the same name; setUseMpileup and UseMpileup here read and
	 * write only this copy.
	 */
	private boolean useMpileup = true;
	private String targets;
	private String outputFormat;

	public String getBcftoolsPath() {
		return bcftoolsPath;
	}

	public void setBcftoolsPath(String bcftoolsPath) {
		this.bcftoolsPath = bcftoolsPath;
	}

	public ReadFilterParams getReadFilter() {
		return readFilter;
	}

	public void setReadFilter(ReadFilterParams readFilter) {
		this.readFilter = readFilter;
	}

	public void setHasBCFInFolder(boolean bool) {
		hasBCFInFolder = bool;
	}

	public void setAmpliconIntervals(String intervals) {
		ampliconIntervals = intervals;
	}

	public String getTargets() {
		return targets;
	}

	public void setTargets(String targets) {
		this.targets = targets;
	}

	public String getOutputFormat() {
		return outputFormat;
	}

	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	// create the appropriate param object and populate it
	public SureSNPCallerParams(String algName, int analysisType,
			String assayType, String platform, HashMap<String, String> paramMap)
			throws Exception {
		super(algName, analysisType, assayType, platform);
		this.paramMap = paramMap;

		// Output goes to jobOutputDir plus input1.vcf; for example, "/jobs/7" gives
		// "/jobs/7/input1.vcf". GetCommands later writes its BED file into that same directory.
		outputName = paramMap.get("jobOutputDir") + File.separator
				+ "input1.vcf";

		// The name check is case-insensitive and runs after super, so assay or platform errors are
		// raised first.
		if (!algName.equalsIgnoreCase("SURESNPCALLER")) {
			throw new Exception("wrong parameters for chosen algorithm");
		}

		genomePath = paramMap.get("genomeReferencePath");

		outputName = paramMap.get("jobOutputDir") + File.separator
				+ "input1.vcf";

		
		// Every assay code leads to Configure_Halo, which sets inputBam, the interval paths and
		// the tool paths from the map.
		if (this.assayType == 0) {
			Configure_Halo(this.analysisType, this.platform, paramMap);
		} else {
			Configure_Halo(this.analysisType, this.platform, paramMap);
		}

	}

	public void setUseMpileup(boolean bool) {
		useMpileup = bool;
	}

	public String getReferenceFile() {
		return referenceFile;
	}

	public void setReferenceFile(String referenceFile) {
		this.referenceFile = referenceFile;
	}

	public String getAnalyzableTargetIntervals() {
		return analyzableTargetIntervals;
	}

	public void setAnalyzableTargetIntervals(String analyzableTargetIntervals) {
		this.analyzableTargetIntervals = analyzableTargetIntervals;
	}

	public boolean UseMpileup() {
		return useMpileup;
	}

	public String getAmpliconIntervals() {
		return ampliconIntervals;
	}

	// INTERNAL METHOD ONLY
	private List<String[]> GetCommands(String path) {
		// The result holds three arrays in this order: mpileup, then bcftools view, whose "-"
		// input reads standard input, then the output path.
		List<String[]> commands = null;
		commands = new ArrayList<String[]>();
		String[] cmd2 = null;
		if (isBwa()){
			String[] cmd1 = { getExePath(), "mpileup", "-E", "-C50", "-q", "0",
				"-Q", "0", "-d", "50000", "-l", path, "-uf", genomePath,
				getInputBam().get(0) };
			cmd2 = cmd1;
		}else{
			String[] cmd1 = { getExePath(), "mpileup", "-E", "-q", "0", "-Q",
					"0", "-d", "50000", "-l", path, "-uf", genomePath,
					getInputBam().get(0) };
			cmd2 = cmd1;
		}
		String[] cmd5 = { getBcftoolsPath(), "view", "-t", "0.001", "-p", "0.2", "-vcg", "-" };
		String[] cmd6 = { outputName };
		// BWA-aligned input adds -C50, making the array 19 long instead of 18 and moving each
		// later index up by one. The -l region file is targets, not the path argument.
		if (isBwa()){
			String[] cmd3stat = new String[19];
			cmd3stat[0] = getExePath();
			cmd3stat[1] = "mpileup";
			cmd3stat[2] = "-E";
			cmd3stat[3] = "-C50";
			cmd3stat[4] = "-q";
			cmd3stat[5] = "0";
			cmd3stat[6] = "-Q";
			cmd3stat[7] = "0";	
			cmd3stat[8] = "-o";
			cmd3stat[9] = "40";
			cmd3stat[10] = "-e";
			cmd3stat[11] = "20";
			cmd3stat[12] = "-d";
			cmd3stat[13] = "50000";
			cmd3stat[14] = "-l";
			cmd3stat[15] = targets;
			cmd3stat[16] = "-uf";
			cmd3stat[17] = genomePath;
			cmd3stat[18] = inputBam.get(0);
			commands.add(cmd3stat);
		}else{
			String[] cmd3stat = new String[18];
			cmd3stat[0] = getExePath();
			cmd3stat[1] = "mpileup";
			cmd3stat[2] = "-E";
			cmd3stat[3] = "-q";
			cmd3stat[4] = "0";
			cmd3stat[5] = "-Q";
			cmd3stat[6] = "0";
			cmd3stat[7] = "-o";
			cmd3stat[8] = "40";
			cmd3stat[9] = "-e";
			cmd3stat[10] = "20";
			cmd3stat[11] = "-d";
			cmd3stat[12] = "50000";
			cmd3stat[13] = "-l";
			cmd3stat[14] = targets;
			cmd3stat[15] = "-uf";
			cmd3stat[16] = genomePath;
			cmd3stat[17] = inputBam.get(0);
			commands.add(cmd3stat);
		}
		// The bcftools view arguments are the same for every input and alignment type.
		String[] cmd5stat = new String[10];
		cmd5stat[0] = getBcftoolsPath();
		cmd5stat[1] = "view";
		cmd5stat[2] = "-t";
		cmd5stat[3] = "0.001";
		cmd5stat[4] = "-p";
		cmd5stat[5] = "0.2";
		cmd5stat[6] = "-P";
		cmd5stat[7] = "flat";
		cmd5stat[8] = "-vcg";
		cmd5stat[9] = "-";
		commands.add(cmd5stat);
		commands.add(cmd6);

		return commands;
	}

	@Override
	public List<String[]> GetCommands(List<Interval> amplicons, String fname) {
		List<String[]> commands = new ArrayList<String[]>();
		try {
			// Both paths are the directory of outputName plus fname; for example,
			// "/jobs/7/input1.vcf" and "amp.bed" give "/jobs/7/amp.bed".
			String path = (new File(outputName)).getParent()
					+ File.separator + fname;
			String path2 = (new File(outputName)).getParent()
					+ File.separator + fname;

			// write the amplicon bed file
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(path));){
			// Writes one tab-separated line per interval (sequence, start, end, name), with
			// coordinates exactly as returned, such as "chr1 100 200 ampA". An empty list leaves
			// an empty file.
			for (Interval amp : amplicons) {
				writer.write(amp.getSequence() + "\t" + amp.getStart() + "\t"
						+ amp.getEnd() + "\t" + amp.getName() + "\n");
			}
		}
			commands = GetCommands(path2);
		} catch (Exception e) {
			// Any failure, whether writing the file or building the commands, is rethrown
			// unchecked with the cause attached.
			throw new RuntimeException("Could not write amplicon bed file", e);
		}
		return commands;
	}

	@Override
	public String getInputFiles() {
		return inputBam.get(0);
	}

	@Override
	public String getOutputFiles() {
		return outputName;
	}

	@Override
	public void setInputFiles(String inputParameterFile) {

		List<String> bam = new ArrayList<String>();
		// Replaces the list with a new one-element list; if isBwa has already run, its stored
		// result still reflects the earlier BAM.
		bam.add(inputParameterFile);
		inputBam = bam;
	}

	@Override
	public void setOutputFiles(String outputVCF) {
		outputName = outputVCF;

	}

	public boolean hasBCFInFolder() {
		return hasBCFInFolder;
	}

	/**
	 * get and set read and write the parameter map given to the constructor.
	 */
	public String get(String cmd) {
		return paramMap.get(cmd);

	}

	public void set(String key, String entry) {
		paramMap.put(key, entry);

	}

	private void Configure_Halo(int analysisType, int intplatform,
			HashMap<String, String> params) {
		outputFormat = "VCF";
		if (analysisType == 0) {

			// Keys missing from the map leave the matching fields null, and those nulls then show
			// up in the command arrays.
			List<String> bam = new ArrayList<String>();
			bam.add(params.get("inputBAMFilePath"));
			inputBam = bam;
			targets = params.get("targetIntervalsFilePath");
			ampliconIntervals = params.get("ampliconTargetIntervalsFilePath");
			analyzableTargetIntervals = params
					.get("analyzableTargetIntervalsFilePath");
			targets = params.get("targetIntervalsFilePath");
			// The tool directory comes from the SAM_TOOL_DIR property, and the bcftools path is
			// joined by plain concatenation, so the directory needs a trailing separator.
			exePath =  PipelineUtil.getProperty("SAM_TOOL_DIR");
			bcftoolsPath = exePath + "bcftools.exe";
		} else {
			List<String> bam = new ArrayList<String>();
			bam.add(params.get("inputBAMFilePath"));
			inputBam = bam;
			targets = params.get("targetIntervalsFilePath");
			ampliconIntervals = params.get("ampliconTargetIntervalsFilePath");
			analyzableTargetIntervals = params
					.get("analyzableTargetIntervalsFilePath");
			targets = params.get("targetIntervalsFilePath");
			exePath =  PipelineUtil.getProperty("SAM_TOOL_DIR");
			bcftoolsPath = exePath + "bcftools.exe";
		}
	}

	private void Configure_Mixed(int analysisType, int intplatform,
			HashMap<String, String> params) {
		// Delegates entirely to Configure_Halo with the same arguments.
		Configure_Halo(analysisType, intplatform, params);

	}

}
