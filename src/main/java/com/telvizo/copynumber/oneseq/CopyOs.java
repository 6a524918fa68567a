package com.telvizo.copynumber.oneseq;

import com.telvizo.copynumber.cnppet.utils.MathUtils;
import com.telvizo.copynumber.params.CnppetParams;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Copy number of a sample against a reference sample over the probes of a design feature file.
 * Reads are counted per probe in both BAM files, turned into median-centred log2 ratios, segmented
 * along each chromosome (or chromosome arm) and the segments that pass the thresholds of the
 * parameters are called as gains or losses. Writes logRatios.txt and segments.txt in the output
 * folder.
 */
public class CopyOs {

	private final String sampleFile;
	private final String referenceFile;
	private final int method;
	private final Path outputFolder;
	private final CnppetParams params;
	private final List<Probe> probes = new ArrayList<>();
	private boolean splitPqArm = true;
	private int numXReference = 2;
	private int numYReference = 1;
	private double noise = Double.NaN;

	/**
	 * @param featureFile       backbone feature file
	 * @param customFeatureFile custom design feature file, also used when mode is not 0
	 * @param mode              0 uses the backbone probes only, any other value both designs
	 * @param method            1 discards reads with mapping quality 0 (multiple hits)
	 * @throws IOException when a feature file cannot be read
	 */
	public CopyOs(String sampleFile, String referenceFile, String featureFile, String customFeatureFile,
			String summaryFeatureFile, int mode, int method, float winFrac, Path outputFolder, Path cytobandFile,
			CnppetParams params) throws IOException {
		this.sampleFile = sampleFile;
		this.referenceFile = referenceFile;
		this.method = method;
		this.outputFolder = outputFolder;
		this.params = params;
		readProbes(featureFile);
		// The custom file is read only for a non-zero mode and a path other than the backbone;
		// overlapping probes from both files stay separate entries.
		if (mode != 0 && customFeatureFile != null && !customFeatureFile.equals(featureFile)) {
			readProbes(customFeatureFile);
		}
		// splitRegions, derivativeSpread and merge need probes grouped by chromosome and ordered
		// by start. The name tiebreak keeps apart names that share a number, such as "chr1" and
		// "1", or all -1.
		probes.sort(Comparator.comparingInt((Probe p) -> MathUtils.ChrAsInt(p.chr)).thenComparing(p -> p.chr)
				.thenComparingInt(p -> p.start));
	}

	public void setSplitPqArm(boolean splitPqArm) {
		this.splitPqArm = splitPqArm;
	}

	public void setNumXReference(int numXReference) {
		this.numXReference = numXReference;
	}

	public void setNumYReference(int numYReference) {
		this.numYReference = numYReference;
	}

	/**
	 * Noise of the log ratios: the spread of the differences between neighbouring probes divided by
	 * the square root of two. NaN before a run.
	 */
	public double getNoise() {
		return noise;
	}

	/**
	 * Runs the whole analysis; false when it fails or when no probe has reads in the reference.
	 */
	public boolean RunCopyNumber() {
		try {
			countReads(sampleFile, true);
			countReads(referenceFile, false);
			List<Probe> used = computeLogRatios();
			// No probe with reference reads, or no sample reads at all: no output files are
			// written.
			if (used.isEmpty()) {
				return false;
			}
			// Must come before segmentation, which uses the noise as its standard deviation.
			noise = derivativeSpread(used);
			writeLogRatios(used);
			List<Segment> calls = new ArrayList<>();
			for (List<Probe> region : splitRegions(used)) {
				for (Segment s : segment(region)) {
					if (isCall(s)) {
						calls.add(s);
					}
				}
			}
			// Merging relies on calls arriving in probe order, which the region loop keeps.
			writeSegments(params.isDoMerge() ? merge(calls) : calls);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void readProbes(String featureFile) throws IOException {
		for (String line : Files.readAllLines(new File(featureFile).toPath())) {
			String[] cols = line.split("\t");
			// Header lines and lines whose start or end is not plain digits are skipped; a digit
			// string too large for int throws.
			if (cols.length < 3 || line.startsWith("#") || !cols[1].matches("\\d+") || !cols[2].matches("\\d+")) {
				continue;
			}
			// Lines with fewer than seven columns bypass the filters.
			if (cols.length >= 7 && !passesFilters(cols)) {
				continue;
			}
			probes.add(new Probe(cols[0], Integer.parseInt(cols[1]), Integer.parseInt(cols[2])));
		}
	}

	/**
	 * The GC, entropy, DUST and mappability filters that the parameters enable, on columns 4 to 7
	 * of a feature line.
	 */
	private boolean passesFilters(String[] cols) {
		// All four scores are parsed even when no filter is on, so a non-numeric score column
		// throws from the constructor.
		double gc = Double.parseDouble(cols[3]);
		double entropy = Double.parseDouble(cols[4]);
		double dust = Double.parseDouble(cols[5]);
		double map = Double.parseDouble(cols[6]);
		// GC bounds are inclusive: with [0.3, 0.7], both 0.3 and 0.7 are kept.
		if (params.isGCFlag() && (gc < params.getGC()[0] || gc > params.getGC()[1])) {
			return false;
		}
		if (params.isEntropyFlag() && entropy < params.getMinEntropy()) {
			return false;
		}
		if (params.isDustFlag() && dust > params.getMaxDust()) {
			return false;
		}
		return !(params.isMapFlag() && map < params.getMinMappability());
	}

	/**
	 * Counts, for every probe, the primary, non-duplicate mapped reads that start inside it.
	 */
	private void countReads(String bam, boolean sample) throws IOException {
		try (SamReader reader = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT)
				.open(new File(bam))) {
			for (Probe p : probes) {
				int count = 0;
				// Probe starts are 0-based and ends inclusive in 1-based terms, so probe 100-200
				// queries bases 101 to 200.
				try (SAMRecordIterator it = reader.queryOverlapping(p.chr, p.start + 1, p.end)) {
					while (it.hasNext()) {
						SAMRecord r = it.next();
						// Only reads starting inside the probe count, so a read spanning two
						// adjacent probes is counted once. Method 1 also drops mapping quality 0.
						if (r.getReadUnmappedFlag() || r.isSecondaryOrSupplementary() || r.getDuplicateReadFlag()
								|| (method == 1 && r.getMappingQuality() == 0) || r.getAlignmentStart() <= p.start
								|| r.getAlignmentStart() > p.end) {
							continue;
						}
						count++;
					}
				}
				if (sample) {
					p.sampleCount = count;
				} else {
					p.referenceCount = count;
				}
			}
		}
	}

	/**
	 * log2 of the sample share over the reference share of each probe with reference reads,
	 * centred on the median of the autosomal probes.
	 */
	private List<Probe> computeLogRatios() {
		double sampleTotal = 0;
		double referenceTotal = 0;
		List<Probe> used = new ArrayList<>();
		for (Probe p : probes) {
			// Probes without reference reads are left out of the totals, the ratios and both
			// output files.
			if (p.referenceCount > 0) {
				sampleTotal += p.sampleCount;
				referenceTotal += p.referenceCount;
				used.add(p);
			}
		}
		if (sampleTotal == 0) {
			return new ArrayList<>();
		}
		for (Probe p : used) {
			// The 0.5 pseudocount keeps the log finite: sample 0 of 1000 against reference 10 of
			// 1000 gives log2(0.0005 / 0.0105), about -4.39.
			p.logRatio = log2(((p.sampleCount + 0.5) / sampleTotal) / ((p.referenceCount + 0.5) / referenceTotal));
		}
		// X, Y and M are left out, but names ChrAsInt cannot read give -1 and so count as
		// autosomal.
		double[] autosomal = used.stream().filter(p -> MathUtils.ChrAsInt(p.chr) < 23).mapToDouble(p -> p.logRatio)
				.toArray();
		// With no autosomal probe, the ratios stay uncentred.
		double centre = autosomal.length > 0 ? median(autosomal) : 0;
		for (Probe p : used) {
			p.logRatio -= centre;
		}
		return used;
	}

	/**
	 * Probes grouped by chromosome, and by arm when arms are split and the cytoband gives the
	 * chromosome's p/q boundary.
	 */
	private List<List<Probe>> splitRegions(List<Probe> used) {
		List<List<Probe>> regions = new ArrayList<>();
		List<Probe> current = null;
		String chr = null;
		boolean qArm = false;
		for (Probe p : used) {
			// The lookup uses the exact chromosome name, so cytoband and feature names must use
			// the same form, "chr1" or "1".
			Integer split = splitPqArm ? params.getPQSplits().get(p.chr) : null;
			// A probe starting exactly at the boundary belongs to the q arm.
			boolean q = split != null && p.start >= split;
			// A region ends at every chromosome or arm change; this depends on the sort order from
			// the constructor.
			if (current == null || !p.chr.equals(chr) || q != qArm) {
				current = new ArrayList<>();
				regions.add(current);
				chr = p.chr;
				qArm = q;
			}
			current.add(p);
		}
		return regions;
	}

	/**
	 * Binary segmentation: a region is split where the difference of the means on either side,
	 * in units of its standard error, is largest, as long as that exceeds the break penalty and
	 * the iteration limit is not reached.
	 */
	private List<Segment> segment(List<Probe> region) {
		List<int[]> pending = new ArrayList<>();
		List<int[]> done = new ArrayList<>();
		pending.add(new int[] { 0, region.size() });
		// Zero noise becomes 1e-6 to avoid dividing by zero; almost any mean difference then beats
		// the penalty.
		double sd = noise > 0 ? noise : 1e-6;
		int splits = 0;
		while (!pending.isEmpty()) {
			// Ranges are taken last in, first out, and the limit counts splits over the whole
			// region, so right halves are refined first when it is reached.
			int[] r = pending.remove(pending.size() - 1);
			int best = -1;
			double bestT = params.getBreakPenalty();
			if (splits < params.getIterationLimit()) {
				double total = 0;
				for (int i = r[0]; i < r[1]; i++) {
					total += region.get(i).logRatio;
				}
				double left = 0;
				// k is the first index of the right part; the running sum keeps each pass linear.
				for (int k = r[0] + 1; k < r[1]; k++) {
					left += region.get(k - 1).logRatio;
					int n1 = k - r[0];
					int n2 = r[1] - k;
					// Each side keeps at least two probes, so a range of fewer than four is never
					// split.
					if (n1 < 2 || n2 < 2) {
						continue;
					}
					// Five probes at 0 and five at 1 with sd 0.5 give 1 / (0.5 × sqrt(0.4)), about
					// 3.16.
					double t = Math.abs(left / n1 - (total - left) / n2) / (sd * Math.sqrt(1.0 / n1 + 1.0 / n2));
					// Strictly greater: a score equal to the penalty does not split, and ties keep
					// the leftmost k.
					if (t > bestT) {
						bestT = t;
						best = k;
					}
				}
			}
			if (best < 0) {
				done.add(r);
			} else {
				splits++;
				pending.add(new int[] { r[0], best });
				pending.add(new int[] { best, r[1] });
			}
		}
		// Finished ranges arrive in stack order; sorting by first index restores position order.
		done.sort(Comparator.comparingInt(r -> r[0]));
		List<Segment> segments = new ArrayList<>();
		for (int[] r : done) {
			// A segment spans from the start of its first probe to the end of its last.
			Segment s = new Segment(region.get(r[0]).chr, region.get(r[0]).start, region.get(r[1] - 1).end);
			for (int i = r[0]; i < r[1]; i++) {
				s.sum += region.get(i).logRatio;
				s.numPoints++;
			}
			segments.add(s);
		}
		return segments;
	}

	private boolean isCall(Segment s) {
		// All three thresholds are inclusive; size is in bases, stop minus start.
		return s.numPoints >= params.getMinProbes() && Math.abs(s.mean()) >= params.getMinLogRatio()
				&& s.stop - s.start >= params.getMinAberrationSize();
	}

	/**
	 * Joins neighbouring calls of the same kind on one chromosome that lie closer than the merge
	 * distance.
	 */
	private List<Segment> merge(List<Segment> calls) {
		List<Segment> merged = new ArrayList<>();
		for (Segment s : calls) {
			Segment last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
			// Kind is the sign of the mean; a mean of exactly 0 groups with losses. The merged
			// mean is weighted by probe count, since sums and counts add.
			if (last != null && last.chr.equals(s.chr) && (last.mean() > 0) == (s.mean() > 0)
					&& s.start - last.stop < params.getMergeDistance()) {
				last.stop = s.stop;
				last.sum += s.sum;
				last.numPoints += s.numPoints;
			} else {
				merged.add(s);
			}
		}
		return merged;
	}

	private void writeLogRatios(List<Probe> used) throws IOException {
		try (BufferedWriter w = Files.newBufferedWriter(outputFolder.resolve("logRatios.txt"))) {
			int i = 0;
			for (Probe p : used) {
				// Rows are numbered from 0 over the probes with reference reads only.
				w.write(i++ + "\t" + p.chr + ":" + p.start + "-" + p.end + "\t" + p.chr + "\t" + p.start + "\t" + p.end
						+ "\t" + p.logRatio + "\n");
			}
		}
	}

	/**
	 * One line per call: chromosome, start, stop, mean log ratio, number of probes, copy number
	 * and AMP or DEL.
	 */
	private void writeSegments(List<Segment> calls) throws IOException {
		try (BufferedWriter w = Files.newBufferedWriter(outputFolder.resolve("segments.txt"))) {
			for (Segment s : calls) {
				// A mean of -1 on an autosome gives 1 copy; a mean of 0.585 on X with two
				// reference copies gives about 3.
				double copies = referenceCopies(s.chr) * Math.pow(2, s.mean());
				w.write(s.chr + "\t" + s.start + "\t" + s.stop + "\t" + s.mean() + "\t" + s.numPoints + "\t" + copies
						+ "\t" + (s.mean() > 0 ? "AMP" : "DEL") + "\n");
			}
		}
	}

	/**
	 * Autosomes, M and unreadable names assume two copies.
	 */
	private int referenceCopies(String chr) {
		int index = MathUtils.ChrAsInt(chr);
		if (index == 23) {
			return numXReference;
		}
		if (index == 24) {
			return numYReference;
		}
		return 2;
	}

	/**
	 * Steps across a chromosome change are skipped. Dividing by sqrt(2) undoes the doubled
	 * variance of a difference of two noisy values.
	 */
	private static double derivativeSpread(List<Probe> used) {
		List<Double> diffs = new ArrayList<>();
		for (int i = 1; i < used.size(); i++) {
			if (used.get(i).chr.equals(used.get(i - 1).chr)) {
				diffs.add(used.get(i).logRatio - used.get(i - 1).logRatio);
			}
		}
		// A value of 0 is later replaced by 1e-6 in segment.
		if (diffs.size() < 2) {
			return 0;
		}
		double mean = diffs.stream().mapToDouble(Double::doubleValue).average().getAsDouble();
		double ss = diffs.stream().mapToDouble(d -> (d - mean) * (d - mean)).sum();
		return Math.sqrt(ss / (diffs.size() - 1)) / Math.sqrt(2);
	}

	private static double median(double[] values) {
		// Sorting a copy leaves the caller's array untouched; an empty array would fail here, so
		// callers check the length first.
		double[] v = values.clone();
		Arrays.sort(v);
		int n = v.length;
		// An even count averages the two middle values: {1, 2, 3, 4} gives 2.5.
		return n % 2 == 1 ? v[n / 2] : (v[n / 2 - 1] + v[n / 2]) / 2;
	}

	private static double log2(double x) {
		return Math.log(x) / Math.log(2);
	}

	/**
	 * Counts and log ratio are filled in place by countReads and computeLogRatios.
	 */
	private static final class Probe {
		final String chr;
		final int start;
		final int end;
		int sampleCount;
		int referenceCount;
		double logRatio;

		Probe(String chr, int start, int end) {
			this.chr = chr;
			this.start = start;
			this.end = end;
		}
	}

	/**
	 * The sum is kept instead of the mean so merged calls can add up; every segment holds at least
	 * one probe, so mean() never divides by zero.
	 */
	private static final class Segment {
		final String chr;
		final int start;
		int stop;
		double sum;
		int numPoints;

		Segment(String chr, int start, int stop) {
			this.chr = chr;
			this.start = start;
			this.stop = stop;
		}

		double mean() {
			return sum / numPoints;
		}
	}
}
