// Stand-in for the outside org.flings library (not served by any package registry), written from the project's callers.
package org.flings.ngs.cancer.algorithms.xtended;

import htsjdk.samtools.util.Interval;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Settings of the extended paired caller, made from command-line style flag/value pairs (the
 * tumor sample after -D, the normal after -N). The CNV settings are shared by the whole run.
 */
public class Params {

	public static File tumorSampleFile;
	private static String cnvGenesDefinition;
	private static ConcurrentMap<String, List<Interval>> cnvIntervals = new ConcurrentHashMap<String, List<Interval>>();
	private static boolean cnvIntervalSet;
	private static String sampleType;
	private static int gmIterations;
	// the significance level of the segment calls, as the segmenter's settings have it by default
	private static double alpha = 0.01;
	private static double[][] gMatrix;

	private final String[] args;

	public Params(String[] args) {
		this.args = args;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("-D".equals(args[i])) {
				tumorSampleFile = new File(args[i + 1]);
			}
		}
	}

	public static String getCNVgenesDefintion() {
		return cnvGenesDefinition;
	}

	public static void setCNVgenesDefintion(String path) {
		cnvGenesDefinition = path;
	}

	public static ConcurrentMap<String, List<Interval>> getCNVIntervals() {
		return cnvIntervals;
	}

	public static void setCNVIntervals(ConcurrentMap<String, List<Interval>> intervals) {
		cnvIntervals = intervals;
	}

	public static void setCNVIntervalSet(boolean set) {
		cnvIntervalSet = set;
	}

	public static void setSampleType(String type) {
		sampleType = type;
	}

	public static void setGMIterations(int iterations) {
		gmIterations = iterations;
	}

	public static double getAlpha() {
		return alpha;
	}

	public static double[][] getGMatrix() {
		return gMatrix;
	}
}
