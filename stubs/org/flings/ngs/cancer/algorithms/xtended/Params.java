// Stand-in for the outside org.flings library (not served by any package registry), written from the project's callers.
package org.flings.ngs.cancer.algorithms.xtended;

import htsjdk.samtools.util.Interval;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Settings of the extended paired caller, made from command-line style flag/value pairs:
 * -D tumor BAM, -N normal BAM, -R reference, -t threads, -w work folder, -M mode ("local": this
 * machine's threads), -B target BED, and -a the significance level of a copy number breakpoint
 * (0.01 when not given). The sample files, the significance level and the model matrix made from
 * it are shared by the whole run, as are the CNV settings.
 */
public class Params {

	/** The significance level when the arguments give none. */
	private static final double DEFAULT_ALPHA = 0.01;
	/** Copy number states of the segmentation model: 0 to 4 copies. */
	private static final int COPY_NUMBER_STATES = 5;

	public static File tumorSampleFile;
	private static String cnvGenesDefinition;
	private static ConcurrentMap<String, List<Interval>> cnvIntervals = new ConcurrentHashMap<String, List<Interval>>();
	private static boolean cnvIntervalSet;
	private static String sampleType;
	private static int gmIterations;
	private static double alpha;
	private static double[][] gMatrix;

	private final Map<String, String> options = new HashMap<String, String>();

	public Params(String[] args) {
		if (args.length % 2 != 0) {
			throw new IllegalArgumentException("flag without a value: " + args[args.length - 1]);
		}
		for (int i = 0; i < args.length; i += 2) {
			if (!args[i].startsWith("-") || args[i].length() < 2) {
				throw new IllegalArgumentException("expected a flag, found: " + args[i]);
			}
			options.put(args[i].substring(1), args[i + 1]);
		}
		if (options.get("D") != null) {
			tumorSampleFile = new File(options.get("D"));
		}
		alpha = options.get("a") != null ? Double.parseDouble(options.get("a")) : DEFAULT_ALPHA;
		if (!(alpha > 0 && alpha < 1)) {
			throw new IllegalArgumentException("significance level must lie between 0 and 1: " + alpha);
		}
		gMatrix = transitions(alpha, COPY_NUMBER_STATES);
	}

	/**
	 * The model's state transitions between neighbouring positions: a position keeps the state of
	 * the one before with probability 1 - alpha and moves to each other state with an equal share
	 * of alpha.
	 */
	private static double[][] transitions(double alpha, int states) {
		double[][] m = new double[states][states];
		for (int i = 0; i < states; i++) {
			for (int j = 0; j < states; j++) {
				m[i][j] = i == j ? 1 - alpha : alpha / (states - 1);
			}
		}
		return m;
	}

	/** The value of a flag (without its "-"), or null when the arguments do not give it. */
	public String getOption(String flag) {
		return options.get(flag);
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
