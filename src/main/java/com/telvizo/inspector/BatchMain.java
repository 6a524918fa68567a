package com.telvizo.inspector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Grades the translocation calls of a job folder into confidence levels, written as
 * level1.vcf .. level3.vcf beside them (the step keeps each call at its highest level):
 * level 1, at least readsThreshold supporting reads; level 2, also both split reads and read
 * pairs; level 3, a call of the assembling structural-variant caller (run on the BAM when asked)
 * with at least the score limit.
 *
 * Arguments of main and Process: the job folder, then the flags "aio" (keep only calls with a
 * breakend in the gene track given by setGenes) and "r" (run the assembling caller given to the
 * constructor), then the BAM. main has neither a caller nor a gene track, so it grades the calls
 * without them; the step calls it when no assembling caller runs, and again when one has failed.
 */
public class BatchMain {

	private static Logger objLogger = Logger.getLogger(BatchMain.class.getName());

	/** Each call is written only at its highest level (reduced level files), else at every level it reaches. */
	public static boolean reduxConfigParam = true;
	/** Supporting reads a call needs for level 1. */
	public static int readsThreshold = 5;

	private static final Pattern BREAKEND = Pattern.compile("[\\[\\]]([^\\[\\]:]+):(\\d+)[\\[\\]]");

	private final String bam;
	private final String svVcf;
	private final String assemblyBam;
	private final String outputVcf;
	private final String referenceGenome;
	private final String svCaller;
	private String genes;
	private int limit;
	private boolean reportPartnerInCCDSOnly;
	private File ccdsFile;

	/**
	 * One translocation: its two breakend lines (as split columns) and its level.
	 */
	static class Call {
		final String[] first;
		final String[] second;
		int level;

		Call(String[] first, String[] second) {
			this.first = first;
			this.second = second;
		}
	}

	/**
	 * @param bam the sample's reads
	 * @param svVcf the VCF the assembling caller writes
	 * @param assemblyBam the assembly BAM the assembling caller writes
	 * @param outputVcf the assembling caller's VCF as read back
	 * @param referenceGenome reference FASTA of the build
	 * @param svCaller command of the assembling caller (GRIDSS); none when empty
	 */
	public BatchMain(String bam, String svVcf, String assemblyBam, String outputVcf, String referenceGenome, String svCaller) {
		this.bam = bam;
		this.svVcf = svVcf;
		this.assemblyBam = assemblyBam;
		this.outputVcf = outputVcf;
		this.referenceGenome = referenceGenome;
		this.svCaller = svCaller;
	}

	public void setGenes(String genes) {
		this.genes = genes;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setReportPartnerInCCDSOnly(boolean reportPartnerInCCDSOnly) {
		this.reportPartnerInCCDSOnly = reportPartnerInCCDSOnly;
	}

	public void setCcdsFile(File ccdsFile) {
		this.ccdsFile = ccdsFile;
	}

	public static void main(String[] args) throws IOException {
		new BatchMain(args[args.length - 1], null, null, null, null, null).Process(args);
	}

	/**
	 * Grades the calls of the job folder's *_translocation.vcf, with those of the assembling caller
	 * when "r" is given, and writes the level files. Throws when the assembling caller fails.
	 */
	public void Process(String[] args) throws IOException {
		File jobFolder = new File(args[0]);
		List<String> flags = Arrays.asList(args).subList(1, args.length);
		List<Call> calls = new ArrayList<>();
		File[] callerVcfs = jobFolder.listFiles((dir, name) -> name.endsWith("_translocation.vcf"));
		if (callerVcfs != null) {
			for (File vcf : callerVcfs) {
				for (Call call : readCalls(vcf)) {
					int sr = intInfo(call.first, "SR");
					int pe = intInfo(call.first, "PE");
					if (sr + pe >= readsThreshold) {
						call.level = sr > 0 && pe > 0 ? 2 : 1;
						calls.add(call);
					}
				}
			}
		}
		if (flags.contains("r") && svCaller != null && !svCaller.trim().isEmpty()) {
			runSvCaller();
			for (Call call : readCalls(new File(outputVcf))) {
				if (!call.first[5].equals(".") && Double.parseDouble(call.first[5]) >= limit) {
					call.level = 3;
					calls.add(call);
				}
			}
		}
		List<Region> geneRegions = flags.contains("aio") && genes != null ? readRegions(new File(genes)) : new ArrayList<>();
		if (!geneRegions.isEmpty()) {
			calls.removeIf(call -> !Region.contains(geneRegions, call.first) && !Region.contains(geneRegions, call.second));
		}
		// the partner of a gene's breakend (with no gene track, either breakend) must lie in a CCDS region
		if (reportPartnerInCCDSOnly && ccdsFile != null) {
			List<Region> ccds = readRegions(ccdsFile);
			calls.removeIf(call -> !(Region.contains(geneRegions, call.first) || Region.contains(ccds, call.first))
					|| !(Region.contains(geneRegions, call.second) || Region.contains(ccds, call.second)));
		}
		writeLevels(jobFolder, calls);
	}

	/**
	 * Runs the assembling caller: reference, output VCF, assembly BAM, then the sample's BAM.
	 */
	private void runSvCaller() throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList(svCaller.trim().split("\\s+")));
		command.addAll(Arrays.asList("-r", referenceGenome, "-o", svVcf, "-a", assemblyBam, bam));
		try {
			int exit = new ProcessBuilder(command).inheritIO().start().waitFor();
			if (exit != 0) {
				throw new IOException("Structural-variant caller ended with " + exit + ": " + command);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}

	/**
	 * The translocations of a VCF: breakends joining two chromosomes, paired by MATEID (or PARID),
	 * each in our INFO form (SVTYPE, MATEID, MATEPOS, SR, PE).
	 */
	private static List<Call> readCalls(File vcf) throws IOException {
		Map<String, String[]> breakends = new LinkedHashMap<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(vcf))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#") || line.trim().isEmpty()) {
					continue;
				}
				String[] columns = line.split("\t");
				Matcher mate = BREAKEND.matcher(columns[4]);
				if (columns.length < 8 || !mate.find() || mate.group(1).equals(columns[0])) {
					continue;
				}
				String mateId = info(columns, "MATEID") != null ? info(columns, "MATEID") : info(columns, "PARID");
				String pe = info(columns, "PE") != null ? info(columns, "PE") : info(columns, "RP");
				columns[7] = "SVTYPE=BND;MATEID=" + mateId + ";MATEPOS=" + mate.group(1) + ":" + mate.group(2) + ";SR="
						+ intInfo(columns, "SR") + ";PE=" + (pe == null ? "0" : pe);
				breakends.put(columns[2], columns);
			}
		}
		List<Call> calls = new ArrayList<>();
		for (String[] first : breakends.values()) {
			String[] second = breakends.get(info(first, "MATEID"));
			if (second != null && first[2].compareTo(second[2]) < 0) {
				calls.add(new Call(first, second));
			}
		}
		return calls;
	}

	private static String info(String[] columns, String key) {
		for (String field : columns[7].split(";")) {
			if (field.startsWith(key + "=")) {
				return field.substring(key.length() + 1);
			}
		}
		return null;
	}

	private static int intInfo(String[] columns, String key) {
		String value = info(columns, key);
		return value == null ? 0 : (int) Double.parseDouble(value.split(",")[0]);
	}

	/**
	 * A region of a BED-like file (chromosome, 0-based start, end).
	 */
	static class Region {
		final String chr;
		final int start;
		final int end;

		Region(String chr, int start, int end) {
			this.chr = chr;
			this.start = start;
			this.end = end;
		}

		static boolean contains(List<Region> regions, String[] breakend) {
			int pos = Integer.parseInt(breakend[1]);
			for (Region region : regions) {
				if (region.chr.equals(breakend[0]) && pos > region.start && pos <= region.end) {
					return true;
				}
			}
			return false;
		}
	}

	private static List<Region> readRegions(File file) throws IOException {
		List<Region> regions = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split("\t");
				if (line.startsWith("#") || fields.length < 3 || !fields[1].trim().matches("\\d+") || !fields[2].trim().matches("\\d+")) {
					continue;
				}
				regions.add(new Region(fields[0], Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim())));
			}
		}
		return regions;
	}

	private static void writeLevels(File jobFolder, List<Call> calls) throws IOException {
		Map<Integer, List<Call>> byLevel = new HashMap<>();
		for (Call call : calls) {
			for (int level = reduxConfigParam ? call.level : 1; level <= call.level; level++) {
				byLevel.computeIfAbsent(level, l -> new ArrayList<>()).add(call);
			}
		}
		for (Map.Entry<Integer, List<Call>> levelCalls : byLevel.entrySet()) {
			File file = new File(jobFolder, "level" + levelCalls.getKey() + ".vcf");
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
				writer.write(InspectorCmdLine.HEADER);
				for (Call call : levelCalls.getValue()) {
					writer.write(String.join("\t", call.first) + "\n");
					writer.write(String.join("\t", call.second) + "\n");
				}
			}
			objLogger.info(levelCalls.getValue().size() + " translocations at level " + levelCalls.getKey() + " in " + file);
		}
	}
}
