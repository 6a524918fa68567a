// Stand-in for the outside "org.flings.beam" copy number library (not served by any registry),
// written from this project's callers.
package org.flings.beam.copynumber;

import htsjdk.samtools.util.Interval;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.flings.beam.copynumber.params.Graphical2DSegmenterParams;
import org.flings.beam.evidence.IntervalEvidence;
import org.flings.beam.evidence.LogRatioEvidence;
import org.flings.beam.evidence.LogRatios;

/**
 * Segments log ratios along each chromosome into stretches of equal level (binary segmentation
 * with a t test at the parameters' significance level) and writes the stretches whose mean departs
 * from zero as gains or losses to ltempSeg0.txt in the job folder, with the mean B-allele
 * deviation of the SNPs inside, the genes they overlap and their confidence. The called
 * stretches make one clone, whose cell fraction getCloneProps estimates from their levels.
 */
public class GraphicalModel2DSegmenter {

	private final LogRatios logRatios;
	private final Graphical2DSegmenterParams params;
	private Path initialLogRatios;
	private Path initialBPs;
	private List cnvInts;
	private Path bafPath;
	private boolean cacheBAF;
	private List<String> genes = new ArrayList<>();
	private Path jobFolder;
	/** Mean log ratio and number of points of each stretch that doSegmentation wrote. */
	private final List<double[]> called = new ArrayList<>();

	public GraphicalModel2DSegmenter(LogRatios logRatios, Graphical2DSegmenterParams params) {
		this.logRatios = logRatios;
		this.params = params;
	}

	/**
	 * Log ratio file read when no log ratios were given: tab-separated, with the sequence name in
	 * column 3, start and end in columns 4 and 5 and the ratio in column 6.
	 */
	public void setInitialLogRatios(Path initialLogRatios) {
		this.initialLogRatios = initialLogRatios;
	}

	public void setInitialBPs(Path initialBPs) {
		this.initialBPs = initialBPs;
	}

	public void setCnvInts(List cnvInts) {
		this.cnvInts = cnvInts;
	}

	/**
	 * SNP file: chromosome, position and B-allele fraction per line.
	 */
	public void setBafPath(Path bafPath) {
		this.bafPath = bafPath;
	}

	public void setCacheBAF(boolean cacheBAF) {
		this.cacheBAF = cacheBAF;
	}

	/**
	 * Gene lines as the design's GeneData.bed has them: name, chromosome, start and end in the first
	 * four columns.
	 */
	public void setGenes(List<String> genes) {
		this.genes = genes;
	}

	public void setJobFolder(Path jobFolder) {
		this.jobFolder = jobFolder;
	}

	public void doSegmentation() throws IOException {
		List<LogRatioEvidence> points = logRatios != null ? logRatios.getEvidence() : readLogRatios();
		points.sort(Comparator.comparing((LogRatioEvidence e) -> e.getEvidence().getInterval().getContig())
				.thenComparingInt(e -> e.getEvidence().getInterval().getStart()));
		double noise = noise(points);
		List<Baf> bafs = readBafs();
		NormalDistribution normal = new NormalDistribution();
		double zCut = normal.inverseCumulativeProbability(1 - params.getAlpha() / 2);
		called.clear();
		try (BufferedWriter w = Files.newBufferedWriter(jobFolder.resolve("ltempSeg0.txt"))) {
			int from = 0;
			while (from < points.size()) {
				String chr = contig(points.get(from));
				int to = from;
				while (to < points.size() && contig(points.get(to)).equals(chr)) {
					to++;
				}
				List<int[]> segments = new ArrayList<>();
				split(points, from, to, noise, zCut, segments);
				segments.sort(Comparator.comparingInt(s -> s[0]));
				for (int[] s : segments) {
					double mean = mean(points, s[0], s[1]);
					int n = s[1] - s[0];
					double z = noise > 0 ? Math.abs(mean) / (noise / Math.sqrt(n)) : 0;
					double confidence = 2 * normal.cumulativeProbability(z) - 1;
					if (Math.abs(mean) < 2 * noise || confidence < 1 - params.getAlpha()) {
						continue;
					}
					called.add(new double[] { mean, n });
					int start = points.get(s[0]).getEvidence().getInterval().getStart();
					int end = points.get(s[1] - 1).getEvidence().getInterval().getEnd();
					w.write(chr + "\t" + start + "\t" + end + "\t" + mean + "\t" + n + "\t" + 2 * Math.pow(2, mean)
							+ "\t" + (mean > 0 ? "AMP" : "DEL") + "\t" + (end - start) + "\t"
							+ overlappingGenes(chr, start, end) + "\t" + bafDeviation(bafs, chr, start, end) + "\t"
							+ confidence + "\n");
				}
				from = to;
			}
		}
	}

	/**
	 * Writes clone.properties in the job folder and gives its values: one clone (the stretches of
	 * ltempSeg0.txt) and the fraction of cells that carry it. A stretch at copy ratio r = 2^mean
	 * is read as one copy gained or lost in a fraction 2|r - 1| of diploid cells (at most 1); the
	 * clone's fraction is their mean, weighted by the stretches' points. Without called stretches
	 * the whole sample is the clone (1.0).
	 */
	public Properties getCloneProps() throws IOException {
		double weighted = 0;
		double points = 0;
		for (double[] c : called) {
			weighted += c[1] * Math.min(1, 2 * Math.abs(Math.pow(2, c[0]) - 1));
			points += c[1];
		}
		Properties props = new Properties();
		props.setProperty("no_of_clones", "1");
		props.setProperty("CLONE_FRACTION", String.valueOf(points > 0 ? weighted / points : 1.0));
		try (OutputStream out = Files.newOutputStream(jobFolder.resolve("clone.properties"))) {
			props.store(out, "clones");
		}
		return props;
	}

	private void split(List<LogRatioEvidence> points, int from, int to, double noise, double zCut,
			List<int[]> segments) {
		int best = -1;
		double bestT = zCut;
		double total = 0;
		for (int i = from; i < to; i++) {
			total += points.get(i).getLogRatio();
		}
		double left = 0;
		for (int k = from + 1; k < to; k++) {
			left += points.get(k - 1).getLogRatio();
			int n1 = k - from;
			int n2 = to - k;
			if (n1 < 2 || n2 < 2 || noise <= 0) {
				continue;
			}
			double t = Math.abs(left / n1 - (total - left) / n2) / (noise * Math.sqrt(1.0 / n1 + 1.0 / n2));
			if (t > bestT) {
				bestT = t;
				best = k;
			}
		}
		if (best < 0) {
			segments.add(new int[] { from, to });
		} else {
			split(points, from, best, noise, zCut, segments);
			split(points, best, to, noise, zCut, segments);
		}
	}

	private List<LogRatioEvidence> readLogRatios() throws IOException {
		List<LogRatioEvidence> points = new ArrayList<>();
		for (String line : Files.readAllLines(initialLogRatios)) {
			String[] cols = line.split("\t");
			Interval i = new Interval(cols[2], Integer.parseInt(cols[3]), Integer.parseInt(cols[4]));
			points.add(new LogRatioEvidence(new IntervalEvidence(i), Double.parseDouble(cols[5])));
		}
		return points;
	}

	private List<Baf> readBafs() throws IOException {
		List<Baf> bafs = new ArrayList<>();
		if (bafPath == null || !Files.exists(bafPath)) {
			return bafs;
		}
		for (String line : Files.readAllLines(bafPath)) {
			String[] cols = line.split("\t");
			if (cols.length >= 3) {
				bafs.add(new Baf(cols[0], Integer.parseInt(cols[1]), Double.parseDouble(cols[2])));
			}
		}
		return bafs;
	}

	/**
	 * Mean distance of the B-allele fractions inside the segment from one half; 0 without SNPs.
	 */
	private static double bafDeviation(List<Baf> bafs, String chr, int start, int end) {
		double sum = 0;
		int n = 0;
		for (Baf b : bafs) {
			if (b.chr.equals(chr) && b.pos >= start && b.pos <= end) {
				sum += Math.abs(b.baf - 0.5);
				n++;
			}
		}
		return n == 0 ? 0 : sum / n;
	}

	private String overlappingGenes(String chr, int start, int end) {
		List<String> names = new ArrayList<>();
		for (String gene : genes) {
			String[] cols = gene.split("\t");
			// a line of the design's GeneData.bed: gene, chromosome, start, end, tracks
			if (cols.length >= 4 && cols[1].equals(chr) && Integer.parseInt(cols[2]) <= end
					&& Integer.parseInt(cols[3]) >= start) {
				names.add(cols[0]);
			}
		}
		return String.join(",", names);
	}

	private static String contig(LogRatioEvidence e) {
		return e.getEvidence().getInterval().getContig();
	}

	private static double mean(List<LogRatioEvidence> points, int from, int to) {
		double sum = 0;
		for (int i = from; i < to; i++) {
			sum += points.get(i).getLogRatio();
		}
		return sum / (to - from);
	}

	/**
	 * Spread of the differences between neighbouring log ratios of a chromosome, over the square
	 * root of two.
	 */
	private static double noise(List<LogRatioEvidence> points) {
		List<Double> diffs = new ArrayList<>();
		for (int i = 1; i < points.size(); i++) {
			if (contig(points.get(i)).equals(contig(points.get(i - 1)))) {
				diffs.add(points.get(i).getLogRatio() - points.get(i - 1).getLogRatio());
			}
		}
		if (diffs.size() < 2) {
			return 0;
		}
		double m = diffs.stream().mapToDouble(Double::doubleValue).average().getAsDouble();
		double ss = diffs.stream().mapToDouble(d -> (d - m) * (d - m)).sum();
		return Math.sqrt(ss / (diffs.size() - 1)) / Math.sqrt(2);
	}

	private static final class Baf {
		final String chr;
		final int pos;
		final double baf;

		Baf(String chr, int pos, double baf) {
			this.chr = chr;
			this.pos = pos;
			this.baf = baf;
		}
	}
}
