package com.telvizo.genepanel.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * QC metrics of a reference job, as its QC metrics properties file holds them: each key is
 * "&lt;group&gt;###!!&lt;metric&gt;" and each value "&lt;description&gt;###!!&lt;value&gt;[###!!&lt;third&gt;[###!!&lt;fourth&gt;]]".
 */
public class ReferenceUtil {

	private static final String		SEPARATOR	= "###!!";
	/**
	 * The separator is quoted so it is matched literally.
	 */
	private static final Pattern	SPLITTER	= Pattern.compile(Pattern.quote(SEPARATOR));

	private ReferenceUtil() {
	}

	/**
	 * The QC metrics properties file of a job folder: "QCMetrics.properties", else the first
	 * "&lt;sample&gt;_QCMetrics.properties" (not the CNV one); null when there is none.
	 */
	public static String getQCMetricPropertiesFilePath(String jobFolder) {
		File folder = new File(jobFolder);
		File plain = new File(folder, "QCMetrics.properties");
		if (plain.isFile()) {
			return plain.getAbsolutePath();
		}
		File[] files = folder.listFiles();
		// Null when the folder is missing or not a folder.
		if (files == null) {
			return null;
		}
		// listFiles gives no fixed order. Sorting by name makes "first" repeatable, e.g.
		// A_QCMetrics.properties before B_QCMetrics.properties.
		Arrays.sort(files);
		for (File file : files) {
			String name = file.getName();
			if (file.isFile() && name.endsWith("_QCMetrics.properties") && !name.endsWith("_CNVQCMetrics.properties")) {
				return file.getAbsolutePath();
			}
		}
		return null;
	}

	/** The metrics by group, each as "&lt;description&gt;:&lt;value&gt;". */
	public static HashMap<String, ArrayList<String>> getQCMetricsMap(String propertiesFilePath) throws IOException {
		return getQCMetricsMap(propertiesFilePath, true);
	}

	/**
	 * The metrics by group, each as "&lt;description&gt;:&lt;value&gt;" when byDescription, else as
	 * "&lt;metric&gt;:&lt;value&gt;" (e.g. "ReadDepthAvg:1,234.56").
	 */
	public static HashMap<String, ArrayList<String>> getQCMetricsMap(String propertiesFilePath, boolean byDescription)
			throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(propertiesFilePath)) {
			properties.load(in);
		}
		HashMap<String, ArrayList<String>> metricsMap = new HashMap<String, ArrayList<String>>();
		// stringPropertyNames has no fixed order, so within a group the metrics do not follow file
		// order.
		for (String key : properties.stringPropertyNames()) {
			// With limit 2, a metric name that itself contains the separator stays whole in [1].
			String[] groupAndMetric = SPLITTER.split(key, 2);
			// Trailing empty parts are dropped, so a value like "Depth###!!" has length 1 and is
			// skipped.
			String[] descriptionAndValue = SPLITTER.split(properties.getProperty(key));
			// Keys or values without the separator are skipped silently.
			if (groupAndMetric.length < 2 || descriptionAndValue.length < 2) {
				continue;
			}
			String label = byDescription ? descriptionAndValue[0] : groupAndMetric[1];
			ArrayList<String> metrics = metricsMap.get(groupAndMetric[0]);
			if (metrics == null) {
				metrics = new ArrayList<String>();
				metricsMap.put(groupAndMetric[0], metrics);
			}
			// For example, key "Reads###!!ReadDepthAvg" with value "Average depth###!!1,234.56"
			// adds "Average depth:1,234.56" to "Reads".
			metrics.add(label + ":" + descriptionAndValue[1]);
		}
		return metricsMap;
	}

	/**
	 * The third and fourth entries of a metric (description, value, ...), null where the metric has none.
	 */
	public static Object[] getQCMetricValues(List<?> metricData) {
		// The result always has two slots; a list of two or fewer entries gives {null, null}.
		Object[] values = new Object[2];
		if (metricData.size() > 2) {
			values[0] = metricData.get(2);
		}
		if (metricData.size() > 3) {
			values[1] = metricData.get(3);
		}
		return values;
	}

	/** The reference's value of the metric with that description in the group, or null when it has none. */
	public static String getRefMetricValue(Map<String, ArrayList<String>> refQCMap, String group, String description) {
		ArrayList<String> metrics = refQCMap.get(group);
		if (metrics == null) {
			return null;
		}
		// The first label that matches wins, and the value is everything after the prefix, e.g.
		// "Depth:1:2" gives "1:2".
		String prefix = description + ":";
		for (String metric : metrics) {
			if (metric.startsWith(prefix)) {
				return metric.substring(prefix.length());
			}
		}
		return null;
	}
}
