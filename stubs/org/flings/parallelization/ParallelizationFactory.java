// Stand-in for the outside org.flings library (not served by any package registry), written from the project's callers.
package org.flings.parallelization;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.flings.ngs.cancer.algorithms.xtended.Params;

/**
 * Makes the Parallelization of a named kind of work over the regions of a target file (BED).
 * "ABStream" streams the reads of the tumor (-D) and the normal (-N) sample over each region,
 * one region a piece of work, on the parameters' thread count (-t; mode -M "local" only), and
 * writes ABStream.txt in the work folder (-w), one tab-separated line a region: number, name,
 * sequence, start (1-based), end, log2 ratio of the tumor's to the normal's depth (each over its
 * total over all regions), the tumor's and the normal's mean depth. A read counts when it is
 * mapped, primary and not a duplicate.
 */
public class ParallelizationFactory {

	private final String name;
	private final String targetPath;
	private Params params;

	public ParallelizationFactory(String name, String targetPath) {
		this.name = name;
		this.targetPath = targetPath;
	}

	public void setParams(Params params) {
		this.params = params;
	}

	public Parallelization getParallelization(String name) throws IOException {
		if (!"ABStream".equals(name)) {
			throw new IllegalArgumentException("unknown kind of work: " + name);
		}
		if (params == null) {
			throw new IllegalStateException("no parameters set for " + name);
		}
		String mode = params.getOption("M");
		if (mode != null && !mode.equals("local")) {
			throw new IllegalArgumentException("only local runs are possible here, not: " + mode);
		}
		File tumor = new File(required("D"));
		File normal = new File(required("N"));
		File out = new File(required("w"), "ABStream.txt");
		int threads = params.getOption("t") != null ? Integer.parseInt(params.getOption("t")) : 1;

		List<String[]> regions = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(targetPath).toPath())) {
			String[] cols = line.split("\t");
			if (line.isEmpty() || line.startsWith("#") || line.startsWith("track") || line.startsWith("browser")
					|| cols.length < 3) {
				continue;
			}
			regions.add(cols);
		}
		double[][] depths = new double[regions.size()][];
		List<Runnable> work = new ArrayList<Runnable>();
		for (int i = 0; i < regions.size(); i++) {
			final int index = i;
			final String[] region = regions.get(i);
			work.add(() -> {
				String chr = region[0];
				int start = Integer.parseInt(region[1]) + 1;
				int end = Integer.parseInt(region[2]);
				depths[index] = new double[] { meanDepth(tumor, chr, start, end), meanDepth(normal, chr, start, end) };
			});
		}
		Runnable whenDone = () -> {
			double tumorTotal = 0, normalTotal = 0;
			for (double[] d : depths) {
				tumorTotal += d[0];
				normalTotal += d[1];
			}
			try (PrintWriter w = new PrintWriter(out)) {
				for (int i = 0; i < regions.size(); i++) {
					String[] r = regions.get(i);
					String regionName = r.length > 3 ? r[3] : r[0] + ":" + (Integer.parseInt(r[1]) + 1) + "-" + r[2];
					double ratio = Math.log((depths[i][0] / tumorTotal) / (depths[i][1] / normalTotal)) / Math.log(2);
					w.print((i + 1) + "\t" + regionName + "\t" + r[0] + "\t" + (Integer.parseInt(r[1]) + 1) + "\t" + r[2] + "\t"
							+ ratio + "\t" + depths[i][0] + "\t" + depths[i][1] + "\n");
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		};
		return new Parallelization(work, threads, whenDone);
	}

	private String required(String flag) {
		String value = params.getOption(flag);
		if (value == null) {
			throw new IllegalArgumentException("the parameters give no -" + flag);
		}
		return value;
	}

	/** Aligned bases of the counted reads inside [start, end], over the region's length. */
	private static double meanDepth(File bam, String chr, int start, int end) {
		long bases = 0;
		try (SamReader reader = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT).open(bam);
				SAMRecordIterator it = reader.hasIndex() ? reader.queryOverlapping(chr, start, end) : reader.iterator()) {
			while (it.hasNext()) {
				SAMRecord r = it.next();
				if (r.getReadUnmappedFlag() || r.isSecondaryOrSupplementary() || r.getDuplicateReadFlag()
						|| !chr.equals(r.getReferenceName())) {
					continue;
				}
				bases += Math.max(0, Math.min(end, r.getAlignmentEnd()) - Math.max(start, r.getAlignmentStart()) + 1);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return (double) bases / (end - start + 1);
	}
}
