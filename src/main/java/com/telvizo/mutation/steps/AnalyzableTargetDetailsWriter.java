/*
 * Writes per-target read-depth statistics, below-threshold regions and the exons they hit to files
 * under the output directory from one consumer thread. The constructor opens the files, writes
 * their headers, loads exons from the BED file into an interval tree and starts the thread. The
 * thread takes data points from the inherited queue until a PoisonRecord arrives, then closes
 * every file. badExons and the files are complete only once that thread has ended, which
 * getWritingThread lets a caller wait for.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.utility.Messages;
import com.telvizo.surecall.bamprocessor.ReadDepthStatisticsList;
import com.telvizo.surecall.qcmetric.ExonIntervalTree;
import com.telvizo.surecall.qcmetric.ExonIterval;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

final class AnalyzableTargetDetailsWriter extends ReadDepthStatisticsList {

	private BufferedWriter readDepthWriter;
	private BufferedWriter badExonWriter;
	private BufferedWriter badIntervalWriter;
	private BufferedWriter coverageInfoWriter;
	private ExonIntervalTree exonTree;
	/**
	 * Maps an exon's extra info to its percent below threshold in insertion order; filled only by
	 * the writing thread.
	 */
	private LinkedHashMap<String, String> badExons = new LinkedHashMap<String, String>();

	public LinkedHashMap<String, String> getBadExons() {
		return badExons;
	}

	private Thread writingThread;
	/**
	 * Depth threshold, used here only in the header text.
	 */
	int badIntervalThreshold;

	public Thread getWritingThread() {
		return writingThread;
	}

	public AnalyzableTargetDetailsWriter(final String outDir, final String sampleName,
			final int badIntervalThreshold, boolean isCoverage, String exonBedFile) throws IOException {
		this.badIntervalThreshold = badIntervalThreshold;
		badExonWriter = new BufferedWriter(new FileWriter(outDir + "/" + sampleName + "_ExonsBelowThreshold.bed"));
		final String ExonHeader = "#" + Messages.getMessage(151068) + "\n";
		badExonWriter.write(ExonHeader);
		final String headerBedFileExons = Messages.applyPattern(151269,
				new Object[] { Integer.valueOf(this.badIntervalThreshold) }) + "\n";
		badExonWriter.write(headerBedFileExons);

		badIntervalWriter = new BufferedWriter(
				new FileWriter(outDir + "/" + sampleName + "_RegionsBelowThreshold.bed"));
		badIntervalWriter.write(ExonHeader);

		final String headerBedFileRegions = Messages.applyPattern(151033,
				new Object[] { Integer.valueOf(this.badIntervalThreshold) }) + "\n";
		badIntervalWriter.write(headerBedFileRegions);

		readDepthWriter = new BufferedWriter(new FileWriter(outDir + "/" + sampleName + "_referenceReadDepth.txt"));
		if (isCoverage) {
			coverageInfoWriter = new BufferedWriter(new FileWriter(outDir + "/" + sampleName + "_CoverageInfo.txt"));
			coverageInfoWriter.write(ExonHeader);
			final String headerCoverageInfo = Messages.getMessage(151832)
					+ "\n";
			coverageInfoWriter.write(headerCoverageInfo);
		}
		// Bounded to 100000 data points; producers that use put block while it is full.
		dataPoints = new ArrayBlockingQueue<>(100000);
		exonTree = new ExonIntervalTree();
		exonTree.generateExonForest(exonBedFile);
		writingThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// consume data points until the poison record arrives
				int totalDatapoints = 0;
				final DecimalFormat df = new DecimalFormat("###.##");
				// Each data point gives one row: location, average, min, max and percent below
				// threshold, plus the formatted bad intervals when present.
				while (true) {
					DataPoint dp = null;
					try {
						dp = dataPoints.take();
						// The poison record is the only exit and take has no time-out, so without
						// it the thread runs on and the files stay open.
						if (dp instanceof PoisonRecord) {
							SamBamPreprocessingStep.objLogger
									.debug("Total Datapoints processed in AnalyzableTargetDetailsWriter: "
											+ totalDatapoints);
							readDepthWriter.close();
							badExonWriter.close();
							badIntervalWriter.close();
							if (isCoverage) {
								coverageInfoWriter.close();
							}

							break;
						}
						totalDatapoints++;
						String badIntervalList = dp.getBadIntervalList();
						StringBuffer sb = new StringBuffer();
						sb.append(df.format(dp.getStats().getAverage()));
						sb.append("\t");
						// This min/max pair means no depth value was ever recorded for the target,
						// so the row reports 100 percent below threshold and the whole target
						// becomes its bad interval.
						if (dp.getStats().getMin() == Integer.MAX_VALUE && dp.getStats().getMax() == Integer.MIN_VALUE) {
							sb.append("0"); // We are outside the bounds of the
											// bam file. Not a possible value.
							sb.append("\t");
							sb.append("0"); // We are outside the bounds of the
											// bam file. Not a possible value.
							sb.append("\t");
							sb.append("100");
							badIntervalList = dp.getLocationTabSep();
						} else {
							sb.append(dp.getStats().getMin());
							sb.append("\t");
							sb.append(dp.getStats().getMax());
							sb.append("\t");
							sb.append(df.format(dp.getStats().getPerBasesBelowThresh()));
						}
						if (badIntervalList != null) {
							sb.append("\t");// Display
											// badIntervalList in different
											// format for coverage info file
							sb.append(getFormattedStringForCoverageInfo(badIntervalList));
							// Each semicolon-separated interval is written as its own BED line and
							// then matched against the exon tree.
							if(badIntervalWriter != null) {
								String[] badIntervals = badIntervalList.split(";");
								for(int i=0;i<badIntervals.length;i++) {
									badIntervalWriter.write(badIntervals[i]+"\n");
								}
								calculateExonBelowThreshold(badIntervals);
							}
						}
						sb.append("\n");
						readDepthWriter.write(dp.getLocation() + "\t" + sb.toString());
						if (isCoverage) {
							coverageInfoWriter.write(dp.getLocationTabSep() + "\t" + sb.toString());
						}
					} catch (final Throwable fae) {
						// A failure on one data point is printed and the loop goes on; if it
						// happened while closing on the poison record, the loop still ends.
						fae.printStackTrace();
						if (dp instanceof PoisonRecord) {
							break;
						}
					}
				}
			}

		});
		writingThread.start();
	}

	/**
	 * For example "chr1\t100\t200;chr2\t5\t9" becomes "chr1:100-200;chr2:5-9;" with a trailing
	 * semicolon; each interval needs at least three tab fields.
	 */
	String getFormattedStringForCoverageInfo(String badIntervalList) {
		String formattedString = "";
		String intervalArray[] = badIntervalList.split(";");
		for (String intervalString : intervalArray) {
			String intervalArr[] = intervalString.split("\t");
			formattedString = formattedString + intervalArr[0] + ":" + intervalArr[1] + "-" + intervalArr[2] + ";";
		}
		return formattedString;
	}

	/**
	 * For each exon the tree reports as hit, computes the percent of its bases below threshold,
	 * records it in badExons and writes the exon line; exons with zero bases below are neither
	 * recorded nor written.
	 */
	private void calculateExonBelowThreshold(String[] badIntervals) {

		DecimalFormat df = new DecimalFormat("###.##");
		NumberFormat formatter = new DecimalFormat("0.0E0");
		formatter.setRoundingMode(RoundingMode.HALF_UP);
		formatter.setMinimumFractionDigits(2);
		final List<ExonIterval> exonsBelowThresholdList = (List<ExonIterval>) (List) exonTree
				.getExonBelowThreshold(badIntervals);

		for (ExonIterval each : exonsBelowThresholdList) {
			boolean skip = false;
			if (!each.isAddedIntable()) {

				int exonSize = each.getSizeOfExon();
				int basesBelowThreshold = each.getCountofBasesBelowThreshold();
				double fractionBelow = (double) basesBelowThreshold / (double) exonSize;
				// With 50 of 200 bases this gives "25"; 1 of 100000 gives 0.001, which "###.##"
				// rounds to "0", so the scientific form "1.00E-3" is used instead.
				String percentText = df.format(fractionBelow * 100);

				float roundedPercent = df.parse(percentText, new ParsePosition(0)).floatValue();

				if (roundedPercent == 0.00 && fractionBelow != 0) {
					percentText = formatter.format(fractionBelow * 100);
				}

				if (fractionBelow != 0) {
					each.setPercentage(percentText + "%");
					badExons.put(each.getExtraInfo(), percentText);
				} else {
					skip = true;
				}

			} else {

				// For an exon already marked as added, replace changes its badExons value only if
				// the key is present, and keeps its original position.
				int exonSize = each.getSizeOfExon();
				int basesBelowThreshold = each.getCountofBasesBelowThreshold();
				double fractionBelow = (double) basesBelowThreshold / (double) exonSize;
				String percentText = df.format(fractionBelow * 100);
				float roundedPercent = df.parse(percentText, new ParsePosition(0)).floatValue();

				if (roundedPercent == 0.00 && fractionBelow != 0) {
					percentText = formatter.format(fractionBelow * 100);
				}

				if (fractionBelow != 0) {
					each.setPercentage(percentText + "%");
					badExons.replace(each.getExtraInfo(), percentText);
				} else {
					skip = true;
				}
			}

			try {
				if (!skip) {
					badExonWriter.write(each.toString());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

}
