package com.telvizo.copynumber.cnppet;

import com.telvizo.copynumber.cnppet.utils.MathUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

/**
 * Finds loss of heterozygosity: stretches of SNPs along a chromosome arm whose calls are almost all
 * homozygous. Reads the SNP calls of a VCF (at the design SNP positions when a design SNP file is
 * given), writes their B-allele fractions to the SNP output file, and adds each LOH region as an
 * "LOH" line to the segments file.
 */
public class LOHFinder {

	private final String vcfFile;
	private final String designSNPFile;
	private final double lohThreshold;
	private final int numProbesFilter;
	private final Path snpOutput;
	private final String jobFolder;
	private Path segments;
	/**
	 * With no split for a chromosome, all of its SNPs fall on its "p" arm.
	 */
	private HashMap<String, Integer> pqSplit = new HashMap<>();
	private double lohScoreThresh = 6.0;
	private float maxAFForHet = 0.8f;
	private float minAFForHet = 0.2f;
	private float hetToleranceFraction = 0.1f;
	private int minPointsFilter = 10;
	private int minSizeFilter = 2000000;
	private boolean doMergeFilter;

	/**
	 * @param lohThreshold    a call is homozygous when its allele fraction is at least this, or at
	 *                        most one minus this
	 * @param numProbesFilter fewest SNPs in an LOH region
	 */
	public LOHFinder(String vcfFile, String designSNPFile, double lohThreshold, int numProbesFilter, Path snpOutput,
			String jobFolder) {
		this.vcfFile = vcfFile;
		this.designSNPFile = designSNPFile;
		this.lohThreshold = lohThreshold;
		this.numProbesFilter = numProbesFilter;
		this.snpOutput = snpOutput;
		this.jobFolder = jobFolder;
	}

	public LOHFinder(String vcfFile, String designSNPFile, double lohThreshold, int numProbesFilter, Path snpOutput,
			String jobFolder, Path segments) {
		this(vcfFile, designSNPFile, lohThreshold, numProbesFilter, snpOutput, jobFolder);
		this.segments = segments;
	}

	public void setSegments(Path segments) {
		this.segments = segments;
	}

	public void setPQSplit(HashMap<String, Integer> pqSplit) {
		this.pqSplit = pqSplit;
	}

	/**
	 * Smallest score of a region: minus log10 of the chance of its homozygous calls if each SNP were
	 * heterozygous with probability one half.
	 */
	public void setLohScorethresh(double lohScoreThresh) {
		this.lohScoreThresh = lohScoreThresh;
	}

	public void setMaxAFForHet(float maxAFForHet) {
		this.maxAFForHet = maxAFForHet;
	}

	public void setMinAFForHet(float minAFForHet) {
		this.minAFForHet = minAFForHet;
	}

	public void setHetToleranceFraction(float hetToleranceFraction) {
		this.hetToleranceFraction = hetToleranceFraction;
	}

	/**
	 * Most heterozygous calls allowed inside an LOH region.
	 */
	public void setMinPointsFilter(int minPointsFilter) {
		this.minPointsFilter = minPointsFilter;
	}

	public void setMinSizeFilter(int minSizeFilter) {
		this.minSizeFilter = minSizeFilter;
	}

	/**
	 * When set, regions of an arm that lie next to each other are joined before the filters.
	 */
	public void setDoMergeFilter(boolean doMergeFilter) {
		this.doMergeFilter = doMergeFilter;
	}

	/**
	 * Writes the SNP output and adds the LOH regions to the segments file.
	 */
	public void callAOH() throws IOException {
		List<Snp> snps = readSnps();
		writeSnpOutput(snps);
		List<Region> regions = findRegions(snps);
		// Without a segments file, only the SNP output is written.
		if (segments != null) {
			addToSegments(regions);
		}
	}

	/**
	 * As callAOH; an all-in-one segments file gets its LOH lines in its own layout.
	 */
	public void doAIO() throws IOException {
		// The layout is detected in addToSegments, so this runs the same steps.
		callAOH();
	}

	private List<Snp> readSnps() throws IOException {
		Map<String, List<int[]>> design = readDesign();
		List<Snp> snps = new ArrayList<>();
		for (String line : Files.readAllLines(new File(vcfFile).toPath())) {
			if (line.startsWith("#") || line.isEmpty()) {
				continue;
			}
			String[] cols = line.split("\t");
			// Keeps single-base REF and ALT only, which drops indels, multi-allelic ALTs and "."
			// no-calls. Fewer than 8 columns means no INFO.
			if (cols.length < 8 || cols[3].length() != 1 || cols[4].length() != 1 || cols[4].equals(".")) {
				continue;
			}
			int pos = Integer.parseInt(cols[1]);
			// With a design, a chromosome absent from it loses all its SNPs.
			if (design != null && !inDesign(design.get(cols[0]), pos)) {
				continue;
			}
			double af = alleleFraction(cols);
			if (!Double.isNaN(af)) {
				snps.add(new Snp(cols[0], pos, af));
			}
		}
		// Orders by chromosome number, then by name for chromosomes with the same number, then by
		// position. findRegions relies on position order within an arm.
		snps.sort(Comparator.comparingInt((Snp s) -> MathUtils.ChrAsInt(s.chr)).thenComparing(s -> s.chr)
				.thenComparingInt(s -> s.pos));
		return snps;
	}

	/**
	 * Design SNP intervals per chromosome, from the first three columns of the design SNP file (a
	 * zip of one BED entry, as the design job writes "x_covered.bed_SNP.zip", or plain text);
	 * null when there is no such file, so that every SNP is used.
	 */
	private Map<String, List<int[]>> readDesign() throws IOException {
		if (designSNPFile == null || !new File(designSNPFile).exists()) {
			return null;
		}
		Map<String, List<int[]>> design = new HashMap<>();
		List<String> lines;
		if (designSNPFile.endsWith(".zip")) {
			try (ZipInputStream zip = new ZipInputStream(new FileInputStream(designSNPFile))) {
				// Only the first zip entry is read.
				zip.getNextEntry();
				lines = new BufferedReader(new InputStreamReader(zip, StandardCharsets.UTF_8)).lines()
						.collect(Collectors.toList());
			}
		} else {
			lines = Files.readAllLines(new File(designSNPFile).toPath());
		}
		for (String line : lines) {
			String[] cols = line.split("\t");
			// Skips header or track lines whose start and end are not plain numbers.
			if (cols.length < 3 || !cols[1].matches("\\d+") || !cols[2].matches("\\d+")) {
				continue;
			}
			design.computeIfAbsent(cols[0], k -> new ArrayList<>())
					.add(new int[] { Integer.parseInt(cols[1]), Integer.parseInt(cols[2]) });
		}
		return design;
	}

	private static boolean inDesign(List<int[]> intervals, int pos) {
		if (intervals == null) {
			return false;
		}
		for (int[] i : intervals) {
			// BED starts are 0-based and ends exclusive, while VCF positions are 1-based. For
			// example, BED 100–101 holds VCF position 101.
			if (pos > i[0] && pos <= i[1]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Alternate allele fraction of a VCF line: from the sample's AD, else from the DP4 or AF info.
	 */
	private static double alleleFraction(String[] cols) {
		// Only the first sample column is read.
		if (cols.length > 9) {
			String[] keys = cols[8].split(":");
			String[] values = cols[9].split(":");
			for (int i = 0; i < keys.length && i < values.length; i++) {
				if (keys[i].equals("AD")) {
					String[] ad = values[i].split(",");
					if (ad.length >= 2 && !ad[0].equals(".")) {
						double ref = Double.parseDouble(ad[0]);
						double alt = Double.parseDouble(ad[1]);
						// Zero depth falls through to DP4, then AF.
						if (ref + alt > 0) {
							return alt / (ref + alt);
						}
					}
				}
			}
		}
		for (String info : cols[7].split(";")) {
			if (info.startsWith("DP4=")) {
				String[] dp4 = info.substring(4).split(",");
				// DP4 is ref-forward, ref-reverse, alt-forward, alt-reverse. For example,
				// DP4=3,2,4,1 gives 5/10 = 0.5.
				double ref = Double.parseDouble(dp4[0]) + Double.parseDouble(dp4[1]);
				double alt = Double.parseDouble(dp4[2]) + Double.parseDouble(dp4[3]);
				if (ref + alt > 0) {
					return alt / (ref + alt);
				}
			}
		}
		for (String info : cols[7].split(";")) {
			if (info.startsWith("AF=") || info.startsWith("AF1=")) {
				// Only the first AF value is used.
				return Double.parseDouble(info.substring(info.indexOf('=') + 1).split(",")[0]);
			}
		}
		return Double.NaN;
	}

	private void writeSnpOutput(List<Snp> snps) throws IOException {
		try (BufferedWriter w = Files.newBufferedWriter(snpOutput)) {
			for (Snp s : snps) {
				// HET is tested first, so a fraction in both ranges is labelled HET. One in
				// neither range is labelled NA.
				w.write(s.chr + "\t" + s.pos + "\t" + s.af + "\t" + (isHet(s) ? "HET" : isHom(s) ? "HOM" : "NA") + "\n");
			}
		}
	}

	private boolean isHet(Snp s) {
		return s.af >= minAFForHet && s.af <= maxAFForHet;
	}

	private boolean isHom(Snp s) {
		return s.af >= lohThreshold || s.af <= 1 - lohThreshold;
	}

	/**
	 * Per chromosome arm, grows a region from each homozygous call for as long as the share of
	 * heterozygous calls in it stays within the tolerance, then keeps the regions that pass the
	 * size, SNP count, heterozygous count and score filters.
	 */
	private List<Region> findRegions(List<Snp> snps) {
		// Iteration follows the order list rather than the TreeMap, keeping the sorted chromosome
		// order; the TreeMap would put "10p" before "2p".
		Map<String, List<Snp>> arms = new TreeMap<>();
		List<String> order = new ArrayList<>();
		for (Snp s : snps) {
			Integer split = pqSplit.get(s.chr);
			// Positions at or after the split go to the q arm.
			String arm = s.chr + (split != null && s.pos >= split ? "q" : "p");
			if (!arms.containsKey(arm)) {
				order.add(arm);
			}
			arms.computeIfAbsent(arm, k -> new ArrayList<>()).add(s);
		}
		List<Region> regions = new ArrayList<>();
		for (String arm : order) {
			List<Snp> list = arms.get(arm);
			List<Region> found = new ArrayList<>();
			int i = 0;
			int gapFrom = 0;
			while (i < list.size()) {
				if (!isHom(list.get(i))) {
					i++;
					continue;
				}
				int hom = 0;
				int het = 0;
				int end = i;
				int lastHom = i;
				for (int j = i; j < list.size(); j++) {
					Snp s = list.get(j);
					if (isHet(s)) {
						het++;
					} else if (isHom(s)) {
						hom++;
					}
					// With tolerance 0.1, 9 homs and 1 het continue (1 ≤ 1.0). A second het stops
					// the region (2 > 1.1). The region's first call is always homozygous.
					if (het > hetToleranceFraction * (hom + het)) {
						break;
					}
					end = j;
					if (isHom(s)) {
						lastHom = j;
					}
				}
				// Trimmed back so a region never ends on a het or NA call.
				end = Math.min(end, lastHom);
				Region region = makeRegion(list, i, end);
				// The gap holds the calls skipped since the previous region, all of them
				// non-homozygous. mergeNeighbours uses its counts.
				if (gapFrom < i) {
					Region gap = makeRegion(list, gapFrom, i - 1);
					region.gapSnps = gap.numSnps;
					region.gapHet = gap.numHet;
					region.gapHom = gap.numHom;
				}
				found.add(region);
				// Regions within an arm never overlap.
				i = end + 1;
				gapFrom = i;
			}
			if (doMergeFilter) {
				found = mergeNeighbours(found);
			}
			for (Region r : found) {
				// Size is stop minus start in bases, so a one-SNP region has size 0.
				if (r.numSnps >= numProbesFilter && r.numHet <= minPointsFilter && r.stop - r.start >= minSizeFilter
						&& r.score() >= lohScoreThresh) {
					regions.add(r);
				}
			}
		}
		return regions;
	}

	private Region makeRegion(List<Snp> list, int from, int to) {
		Region r = new Region(list.get(from).chr, list.get(from).pos, list.get(to).pos);
		for (int k = from; k <= to; k++) {
			Snp s = list.get(k);
			r.numSnps++;
			if (isHet(s)) {
				r.numHet++;
			} else if (isHom(s)) {
				r.numHom++;
			}
		}
		return r;
	}

	/**
	 * Joins each region to the one before it while the joined region's share of heterozygous calls
	 * stays within the tolerance.
	 */
	private List<Region> mergeNeighbours(List<Region> found) {
		List<Region> merged = new ArrayList<>();
		for (Region r : found) {
			// last may already be merged; r's gap counts cover only the SNPs between last's stop
			// and r.
			Region last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
			if (last != null && last.numHet + r.gapHet + r.numHet <= hetToleranceFraction
					* (last.numHet + r.gapHet + r.numHet + last.numHom + r.gapHom + r.numHom)) {
				// The merged region keeps last's start.
				last.stop = r.stop;
				last.numSnps += r.gapSnps + r.numSnps;
				last.numHet += r.gapHet + r.numHet;
				last.numHom += r.gapHom + r.numHom;
			} else {
				merged.add(r);
			}
		}
		return merged;
	}

	/**
	 * Rewrites the segments file with the LOH regions added. A segments file of all-in-one layout
	 * (ltempSeg0.txt: the plain layout's seven columns, then size, genes, B-allele deviation and
	 * confidence) gets lines of that layout, any other the plain layout.
	 */
	private void addToSegments(List<Region> regions) throws IOException {
		List<String> header = new ArrayList<>();
		List<String> lines = new ArrayList<>();
		if (Files.exists(segments)) {
			for (String line : Files.readAllLines(segments)) {
				String[] cols = line.split("\t");
				(cols.length > 1 && cols[1].matches("\\d+") ? lines : header).add(line);
			}
		}
		// The layout follows the first data line. A missing or data-less file gets the plain
		// layout.
		boolean aio = !lines.isEmpty() && lines.get(0).split("\t").length >= 11;
		for (Region r : regions) {
			int size = r.stop - r.start;
			if (aio) {
				lines.add(r.chr + "\t" + r.start + "\t" + r.stop + "\t0.0\t" + r.numSnps + "\t2.0\tLOH\t" + size + "\t\t\t1.0");
			} else {
				lines.add(r.chr + "\t" + r.start + "\t" + r.stop + "\t0.0\t" + r.numSnps + "\t2.0\tLOH");
			}
		}
		// The sort is stable, so at equal chromosome and start, existing lines stay before the
		// added LOH lines.
		lines.sort(Comparator.comparingInt((String l) -> MathUtils.ChrAsInt(l.split("\t")[0]))
				.thenComparingInt(l -> Integer.parseInt(l.split("\t")[1])));
		header.addAll(lines);
		// The whole file is rewritten.
		Files.write(segments, header);
	}

	private static final class Snp {
		final String chr;
		final int pos;
		final double af;

		Snp(String chr, int pos, double af) {
			this.chr = chr;
			this.pos = pos;
			this.af = af;
		}
	}

	private static final class Region {
		final String chr;
		final int start;
		int stop;
		int numSnps;
		int numHet;
		int numHom;
		int gapSnps;
		int gapHet;
		int gapHom;

		Region(String chr, int start, int stop) {
			this.chr = chr;
			this.start = start;
			this.stop = stop;
		}

		double score() {
			// This equals -log10(0.5^numHom). The default threshold 6.0 needs 20 homozygous calls:
			// 19 gives 5.72, 20 gives 6.02.
			return numHom * Math.log10(2);
		}
	}
}
