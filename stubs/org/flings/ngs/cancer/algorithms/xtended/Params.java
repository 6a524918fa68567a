// Stand-in for the outside org.flings library (not served by any package registry), written from the project's callers.
package org.flings.ngs.cancer.algorithms.xtended;

import htsjdk.samtools.util.Interval;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Settings of the extended paired caller. The sample files are the arguments it is made from:
 * the tumor sample first. The CNV settings are shared by the whole run.
 */
public class Params {

	public static File tumorSampleFile;
	private static String cnvGenesDefinition;
	private static ConcurrentMap<String, List<Interval>> cnvIntervals = new ConcurrentHashMap<String, List<Interval>>();
	private static boolean cnvIntervalSet;
	private static String sampleType;
	private static int gmIterations;
	private static double alpha;
	private static double[][] gMatrix;

	private final String[] args;

	public Params(String[] args) {
		this.args = args;
		if (args.length > 0) {
			tumorSampleFile = new File(args[0]);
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
