/*
 * Renders QC charts from coverage tables and read-depth files, and writes each chart as a PNG into
 * the job folder given at construction. The three table plotters read a table whose first column
 * is a depth and whose other columns hold cumulative counts. They turn each row into a percentage
 * point and hand the chart to printCharts, which builds the file name from a title. The comparison
 * path works separately. createReferenceComparisonPlot may first build a padded, merged interval
 * file through getUniqueIntervals, then returns one chart model per reference, and
 * plotMultipleReferenceComparisonPlots draws those models together with a legend. createQQplot
 * pairs two depth files line by line into a scatter plot.
 */
package com.telvizo.copynumber.QCMetrics;

import com.telvizo.genepanel.entities.AnalysisMethod;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.ReferenceUtil;
import com.jidesoft.chart.Chart;
import com.jidesoft.chart.Legend;
import com.jidesoft.chart.PointShape;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.DefaultNumericTickCalculator;
import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.axis.Tick;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.InvertibleTransform;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.chart.util.ChartUtils;
import com.jidesoft.range.NumericRange;
import com.jidesoft.range.Range;

import gnu.trove.list.array.TDoubleArrayList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JPanel;
import javax.swing.JWindow;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;

/**
 * This class contains methods for generating standard QC plots.
 * <p>
 * <p>
 * 1)Coverage (fraction of target sequence covered at a given read depth) vs
 * read depth
 * <p>
 * 2)Coverage (fraction of target sequence covered at a fraction of the average
 * read depth) vs read depth fraction
 * <p>
 * 3)Bucketed uniformity of coverages of target sequences bounded;
 */
public class QCChartPlotterUtility {

    /**
     * Pixel height of every chart, and the side of the square image that printCharts and the Q-Q
     * plot paint into.
     */
    private final int IMG_SZ = 500;
    /**
     * Width used by the coverage and uniformity charts: 500 + 65 = 565 pixels.
     */
    private final int IMG_RCvsRD_SZ = IMG_SZ + 65;
    /**
     * Directory that receives every PNG; each file name is appended after a "/".
     */
    private String jobFolder;

    public QCChartPlotterUtility(String jobFolder) {
        this.jobFolder = jobFolder;
    }

    /**
     * This method plots coverage vs read depth.
     *
     * @param contentStorage
     * @param column
     * @param type
     * @param prefix
     * @param isConsolidatedStats
     * @throws FileNotFoundException
     */
    public void plotCoverageVsDepth(int[][] contentStorage, int column, String type, String prefix,
                                    boolean isConsolidatedStats) throws FileNotFoundException {
        // Builds a curve from a cumulative table. Each row's count is divided by the last row's
        // count, and the y value is the percentage not yet reached. For example, a row count of 50
        // against a last-row count of 200 plots (1 - 0.25) * 100 = 75 at that row's depth.
        final DefaultChartModel datamodel = new DefaultChartModel(type + "  " + Messages.getMessage(151328));


        Chart chart = new Chart(new Dimension(IMG_RCvsRD_SZ, IMG_SZ)); // creating
        // a
        // chart

        int i = 0;
        // The denominator comes from the last row; with consolidated stats, the counts in column
        // and column + 1 are added together, both here and for every row below.
        int maxReads = 0;
        if (!isConsolidatedStats)
            maxReads = contentStorage[contentStorage.length - 1][column];
        else
            maxReads = (contentStorage[contentStorage.length - 1][column] + contentStorage[contentStorage.length - 1][column + 1]);

        if (!isConsolidatedStats) {
            // The loop starts at 1, so row 0 is left off the log-scaled x axis. The float cast
            // keeps the division from truncating to 0 before it is subtracted from 1.
            for (i = 1; i < contentStorage.length; i++) {
                datamodel.addPoint(contentStorage[i][0], (1 - (float) contentStorage[i][column] / maxReads) * 100);
            }
        } else {
            for (i = 1; i < contentStorage.length; i++) {
                datamodel.addPoint(contentStorage[i][0],
                        (1 - (float) (contentStorage[i][column] + contentStorage[i][column + 1]) / maxReads) * 100);
            }
        }

        chart.setAnimateOnShow(false);
        // create and add an X axis. approximate the minimum from area accepted
        // by log transform
        NumericAxis yAxis = null;
        Axis xAxis = null;
        // xMax gives the axis range 20 percent of headroom past the last row's depth.
        // xMaxNoOverhang adds 10 percent and bounds the tick labels, so the largest tick sits
        // inside the visible range.
        double xMax = contentStorage.length == 0 ? 100 : contentStorage[contentStorage.length - 1][0] * 1.2;
        double xMaxNoOverhang = contentStorage.length == 0 ? 100 : contentStorage[contentStorage.length - 1][0] * 1.1;

        yAxis = new NumericAxis(0, 100, Messages.getMessage(151631) + " " + type + " " + Messages.getMessage(151632));
        xAxis = new NumericAxis(1, xMax, Messages.getMessage(151630));
        // The tick calculator ignores the range it is handed and builds every tick from
        // xMaxNoOverhang, which the anonymous class captures.
        xAxis.setTickCalculator(new DefaultNumericTickCalculator() {
            @Override
            public Tick[] calculateTicks(Range<Double> floatRange) {
                // Creates a collection of ticks.
                int[] snapIntervalLengths = {1, 5, 10, 20, 30, 50, 100};
                List<Tick> tickList = new ArrayList<>();
                boolean genericSpacing = true;

                // Snap values below xMaxNoOverhang become ticks. The first snap value that reaches
                // it stops the loop and turns off the log-spaced ticks, so those ticks appear only
                // when xMaxNoOverhang is above 100.
                for (int i = 0; i < snapIntervalLengths.length; i++) {
                    if (snapIntervalLengths[i] < xMaxNoOverhang)
                        tickList.add(new Tick(snapIntervalLengths[i], "" + snapIntervalLengths[i]));
                    else {
                        genericSpacing = false;
                        break;
                    }
                }

                if (genericSpacing) {
                    // Trace for a last depth of 1000, giving xMaxNoOverhang = 1100. log10(1100 /
                    // 1.2) is about 2.962, so steps = 2 * 2 + 2 = 6 and logStepSize = (2.962 - 2)
                    // / 6, about 0.160. The markers start at 10^2.160 = 144, then 209, then 302,
                    // and the series ends with a final tick at 1100.
                    int steps = ((int) (Math.log10(xMaxNoOverhang / 1.2)) * 2) + 2;
                    double logStepSize = (Math.log10(xMaxNoOverhang / 1.2) - Math.log10(100)) / steps;
                    if (logStepSize > 0) {
                        for (int i = 1; i < steps; i++) {
                            int nextMarker = (int) (Math.pow(10, 2 + (i * logStepSize)));
                            tickList.add(new Tick(nextMarker, "" + nextMarker));
                        }
                        // The closing tick sits at xMaxNoOverhang, truncated to an int.
                        tickList.add(new Tick((int) (xMaxNoOverhang), "" + (int) (xMaxNoOverhang)));
                    }
                }
                return tickList.toArray(new Tick[tickList.size()]);
            }
        });
        xAxis.setTickFont(new Font("Arial", Font.PLAIN, 11));
        // Tick labels are turned a quarter turn so the closely spaced log ticks can still be read.
        xAxis.setTickLabelRotation(Math.PI / 2);
        xAxis.setTicksVisible(true);

        chart.setYAxis(yAxis);
        chart.setXAxis(xAxis);

        // The x axis uses base-10 scaling. Its range starts at 1 because log10 of 0 is not finite.
        xAxis.setAxisTransform(new LogTransform());
        chart.setAllowTickLabelOverlap(true);

        ChartStyle chartstyle = new ChartStyle(Color.red);
        chartstyle.setLineWidth(2);
        chart.setAnimateOnShow(false);
        chart.addModel(datamodel, chartstyle);
        // The title uses the sample id returned by PipelineUtil, while the file name keeps the
        // full prefix.
        chart.setTitle(PipelineUtil.getsampleIdWithoutTimeStamp(prefix) + " " + type + "-" + Messages.getMessage(151328));
        printCharts(chart, prefix + " " + type + "-" + Messages.getMessage(151328));
    }

    /**
     * This method plots read depth normalized coverage vs normalized read depth
     * for both forward and reverse reads.
     *
     * @param contentStorage
     * @param column
     * @param averageReadDepth
     * @param type
     * @param prefix
     * @throws FileNotFoundException
     */
    public void plotCoverageVsNormalizedDepth(int[][] contentStorage, int column, long averageReadDepth, String type,
                                              String prefix) throws FileNotFoundException {

        // Plots coverage against average depth divided by the row's depth. For example, an average
        // of 100 and a row depth of 50 gives x = 2, so lower depths land further right.
        final DefaultChartModel datamodel = new DefaultChartModel(Messages.getMessage(151330) + " " + type);

        Chart chart = new Chart(new Dimension(IMG_RCvsRD_SZ, IMG_SZ)); // creating
        // a
        // chart

        int maxReads = contentStorage[contentStorage.length - 1][column];

        for (int i = 0; i < contentStorage.length; i++) {
            // Rows with depth 0 are skipped because their x value would divide by zero.
            if (contentStorage[i][0] != 0)
                datamodel.addPoint(1.0 / (contentStorage[i][0] * 1F / averageReadDepth),
                        (1 - (contentStorage[i][column] / (float) maxReads)) * 100);
        }
        double maxDataValue = 100;
        try {
            // The upper x bound is average * 1.1 divided by the depth in row 1. For example, an
            // average of 100 with a row-1 depth of 10 gives 11. A table with fewer than two rows
            // throws here; the exception is printed and the bound stays at 100.
            maxDataValue = averageReadDepth * 1.1F / contentStorage[1][0]; // 10%
            // headroom.

        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        NumericRange yrange = new NumericRange(0, 100);
        // The x range starts at 1 so the log transform below stays finite.
        NumericRange xrange = new NumericRange(1, maxDataValue);
        NumericAxis yAxis = new NumericAxis(yrange, Messages.getMessage(151631) + " " + type + " " + Messages.getMessage(151632));
        Axis xAxis = new Axis(xrange, Messages.getMessage(151634));
        xAxis.setAxisTransform(new LogTransform());
        ChartStyle style = new ChartStyle(Color.red);
        style.setLineWidth(2);
        chart.setAnimateOnShow(false);

        chart.addModel(datamodel, style);
        chart.setYAxis(yAxis);
        chart.setXAxis(xAxis);

        chart.setTitle(
                PipelineUtil.getsampleIdWithoutTimeStamp(prefix) + " " + type + "-" + Messages.getMessage(151330));
        printCharts(chart, prefix + " " + type + "-" + Messages.getMessage(151330));
    }

    /**
     * This method writes the reference comparison models into one plot with a
     * legend.
     *
     * @param datamodel
     * @param prefix
     */
    public void plotMultipleReferenceComparisonPlots(final DefaultChartModel[] datamodel, String prefix) {

        // Palette for the first models; the legend identifies each model by its colour.
        Color[] colours = new Color[]{Color.red, Color.blue, Color.magenta, Color.orange, Color.green, Color.black,
                Color.pink, Color.yellow};
        Color old = Color.red;

        String name = "ReferenceComparison";

        Chart chart = new Chart(new Dimension(IMG_SZ, IMG_SZ)); // creating a
        // chart

        chart.setTitle("Reference comparison plot - " + new File(prefix).getName().replace("_referenceReadDepth.txt", ""));

        // The legend is bound to the chart and is later placed in its own panel below it.
        Legend legend = new Legend(chart, 2);
        for (int i = 0; i < datamodel.length; i++) {
            Color color;
            // Models at indexes 0 to 6 take palette colours in order; the model at index 7 and any
            // later ones are drawn dark grey.
            if (i < colours.length - 1) {
                color = colours[i];
            } else {
                color = Color.darkGray;
            }

            ChartStyle style = new ChartStyle(color, PointShape.CIRCLE, color);

            // The chart returned by addModel is kept so that later models and the axes act on it.
            chart = chart.addModel(datamodel[i], style);
        }
        Axis axisX;
        Axis axisY;
        try {

            axisX = chart.getXAxis();

            // The axis ranges are fixed, x from 0 to 3 and y from 0 to 1, whatever the data holds.
            int max = 3;
            int min = 1;
            axisX.setRange(new NumericRange(0, Math.ceil(max)));
            axisX.setLabel("Normalized Coverage w.r.t average read depth");

            axisY = chart.getYAxis();
            axisY.setRange(new NumericRange(0, Math.ceil(min)));
            axisY.setLabel("Standard deviation of log-ratios");

            chart.setAnimateOnShow(false);

            JPanel panel = new JPanel();
            panel.add(legend);

            // create window
            JWindow frame = new JWindow();
            // The undisplayed window hosts the chart and the legend, so pack() lays them out at
            // their preferred sizes before the pane is written. dispose() releases the window
            // afterwards.
            JPanel pane = ((JPanel) frame.getContentPane());
            pane.setLayout(new BorderLayout());
            pane.add(chart, BorderLayout.CENTER);
            pane.add(panel, BorderLayout.SOUTH);
            frame.pack();

            pane.validate();
            pane.repaint();

            // Write Chart panel to File

            ChartUtils.writePngToFile(pane, new File(jobFolder + "/" + name + ".png"));
            frame.dispose();

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This method returns file with unique Intervals and their averaged values
     *
     * @param filename
     * @param numPaddingBases
     */
    String getUniqueIntervals(String filename, int numPaddingBases) {
        // For example, "ref.txt" with padding 100 becomes "ref_100.txt".
        String outputFileName = filename.replace(".txt", "_" + numPaddingBases + ".txt");

        // An existing output file is returned without rereading the input, so the work runs once
        // per input file and padding.
        if (new File(outputFileName).exists())
            return outputFileName;

        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader(filename));

            String line = null;
            List<CoveredInterval> coveredIntervals = new ArrayList<CoveredInterval>();

            while ((line = br.readLine()) != null) {
                // Only non-blank lines that start with "chr" are parsed, so header lines are
                // skipped.
                if (line.trim().length() > 0 && line.startsWith("chr")) {

                    String[] splittedLine = line.split("\t");

                    // The colon and the dash both become tabs, so "chr1:100-200" splits into chr1,
                    // 100 and 200; the value comes from the second tab field.
                    String[] genomicLocation = splittedLine[0].replace(":", "\t").replace("-", "\t").split("\t");
                    String chr = genomicLocation[0].trim();
                    int from = Integer.parseInt(genomicLocation[1].trim());
                    int to = Integer.parseInt(genomicLocation[2].trim());
                    double val = Double.parseDouble(splittedLine[1].trim());

                    // The interval is widened by the padding, and stop is kept one past the end.
                    // For example, chr1:100-200 with padding 10 is stored as [90, 211).
                    coveredIntervals.add(new CoveredInterval(chr, from - numPaddingBases, to + numPaddingBases + 1, val));

                }
            }

            br.close();

            // Cluster overlapping intervals
            Collections.sort(coveredIntervals);

            ArrayList<CoveredInterval> lines = new ArrayList<CoveredInterval>();
            // At least one parsed line is needed. Otherwise get(0) throws
            // IndexOutOfBoundsException, which is not among the caught types and reaches the
            // caller.
            CoveredInterval ci = coveredIntervals.get(0);

            // the index only advances after a merge
            for (int i = 1; i < coveredIntervals.size(); ) {
                CoveredInterval ciNext = coveredIntervals.get(i);
                // The intersection test is inclusive, so intervals that only touch are merged as
                // well.
                if (ci.intersects(ciNext)) {
                    int fromCombi, toCombi;
                    if (ci.getStart() > ciNext.getStart()) {
                        fromCombi = ciNext.getStart();
                    } else {
                        fromCombi = ci.getStart();
                    }

                    if (ci.getStop() > ciNext.getStop()) {
                        toCombi = ci.getStop();
                    } else {
                        toCombi = ciNext.getStop();
                    }

                    int currlen = ci.getStop() - ci.getStart();
                    // nextlen is the full length of ciNext, so each piece is weighted by its own
                    // length.
                    int nextlen = ciNext.getStop() - ciNext.getStart();

                    // Compute weighted average
                    double valueCombi = ((currlen * ci.getValue() + nextlen * ciNext.getValue()) / (float) (currlen + nextlen));

                    // The merged interval becomes the running one, so a chain of overlapping
                    // intervals folds into a single output line.
                    ci = new CoveredInterval(ci.getChr(), fromCombi, toCombi, valueCombi);
                    i++;
                } else {
                    lines.add(ci);
                    ci = ciNext;
                }
            }
            // The last running interval is added after the loop, because the loop only emits an
            // interval when a gap follows it.
            lines.add(ci);

            BufferedWriter output = new BufferedWriter(new FileWriter(outputFileName));

            // Each interval's toString already ends in a newline. A failed write is reported, and
            // the remaining intervals are still attempted.
            lines.forEach(coveredInterval -> {
                try {
                    output.write(coveredInterval.toString());
                } catch (Exception e) {
                    System.err.println("Error while writting reference padded file");
                    e.printStackTrace();
                }
            });

            output.flush();
            output.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The name is returned even when reading or writing failed, so the file it names may not
        // exist.
        return outputFileName;
    }

    /**
     * This method generates a dataset for plotting the uniformity of reference
     * compared to sample
     *
     * @param xnId
     * @param bId
     * @param factor
     * @param numPaddingBases
     */
    public DefaultChartModel createReferenceComparisonPlot(String xnId, String bId,
                                                           String platform, double factor, int numPaddingBases) {

        String jobId = "";
        String sampleReference = "";
        HashMap<String, Double> sampleMetricsMap = new HashMap<String, Double>();
        HashMap<String, Double> modifiedReferenceMetricsMap = new HashMap<String, Double>();

        double confidence = 0;
        double highQualityLowerBound = 0;
        double highQualityHigherBound = 0;
        double max = -100;
        double min = 100;

        // The properties path is derived from the original bId before bId may be replaced below.
        // For example, "ref_referenceReadDepth.txt" maps to "ref_QCMetrics.properties".
        String referenceQCPropertiesFile = bId.replace("referenceReadDepth.txt", "QCMetrics.properties");

        // Because 100 / numBuckets is integer division, it gives 5, and the boundaries fall at the
        // 5th, 10th, and so on up to the 100th percentile.
        int numBuckets = 20;

        int versionComparisonResult = 0;

        try {

            // Job arguments are read from the directory that holds the reference file.
            JobArguments jobArguments = JobArguments.generateJobArguments(new File(bId).getParentFile());

            versionComparisonResult = PipelineUtil.versionComparator(jobArguments.getReleasedVersion(), "3.5.0.0");

            int padding = 0;

            if (versionComparisonResult >= 0) {
                AnalysisMethod getAnalysisMethod = jobArguments.getSureCallDataFile().getAnalysisMethod();
                // Boolean.valueOf turns a missing or non-"true" flag into false, and then the
                // padding stays 0.
                boolean isUseBackgroundAlleleRegionPadding = Boolean
                        .valueOf(getAnalysisMethod.getParamHashMap()
                                .get(IParameters.REGION_PADDING_FLAG));

                if (!isUseBackgroundAlleleRegionPadding) {
                    padding = 0;
                } else {
                    padding = Integer
                            .parseInt(getAnalysisMethod.getParamHashMap()
                                    .get(IParameters.REGION_PADDING));
                }
            }

            // The padded, merged file is regenerated unless the version comparison is non-negative
            // and the stored padding equals numPaddingBases.
            if (versionComparisonResult < 0 || padding != numPaddingBases)
                bId = getUniqueIntervals(bId, numPaddingBases);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        DefaultChartModel diffModel = new DefaultChartModel();

        HashMap<Double, ArrayList<Double>> metricsLogDiffMap = new HashMap<Double, ArrayList<Double>>();
        ArrayList<Double> sampleKeys = new ArrayList<Double>();
        TDoubleArrayList logDiffList = new TDoubleArrayList();

        try {

            HashMap<String, ArrayList<String>> qCMetricsMap = ReferenceUtil.getQCMetricsMap(
                    referenceQCPropertiesFile, false);

            ArrayList<String> targetRegionMetricsList = qCMetricsMap
                    .get("Overall metrics related to analyzable target regions");

            double referenceDepthAverage = 1;

            // For example, "ReadDepthAvg: 1,234.5" yields 1234.5 once the comma is removed. If no
            // entry matches, the average stays 1 and reference values are left unscaled; a later
            // matching entry overrides an earlier one.
            for (String metric : targetRegionMetricsList) {
                if (metric.contains("ReadDepthAvg")) {
                    referenceDepthAverage = Double.parseDouble(metric.split(":")[1].replace(",", ""));
                }
            }

            BufferedReader xnBr = new BufferedReader(new FileReader(xnId));
            BufferedReader bBr = new BufferedReader(new FileReader(bId));

            String xnLine;
            String bLine;

            // Both files advance one line at a time, and reading stops at the end of the shorter
            // one. Values are later matched by location key, not by line position.
            while ((xnLine = xnBr.readLine()) != null && (bLine = bBr.readLine()) != null) {

                // Lines for the X and Y chromosomes are excluded from both the sample and the
                // reference.
                if (!xnLine.startsWith("chrX") && !xnLine.startsWith("chrY")) {
                    String xnFields[] = xnLine.split("\t");
                    // Sample values are divided by factor. sampleKeys keeps every value, even when
                    // a location repeats and the map keeps only the last one.
                    Double xnValue = Double.parseDouble(xnFields[1]) / factor;
                    sampleMetricsMap.put(xnFields[0], xnValue);
                    sampleKeys.add(xnValue);

                }

                if (!bLine.startsWith("chrX") && !bLine.startsWith("chrY")) {
                    String bFields[] = bLine.split("\t");
                    double bValue = Double.parseDouble(bFields[1]);

                    // When the version comparison is negative, reference values are stored raw;
                    // otherwise they are divided by the reference average depth.
                    modifiedReferenceMetricsMap.put(bFields[0],
                            versionComparisonResult < 0 ? bValue : bValue / referenceDepthAverage);

                }

            }

            xnBr.close();
            bBr.close();

            double[] buckets = ArrayUtils
                    .toPrimitive(sampleKeys.toArray(new Double[sampleKeys.size()]));
            Arrays.sort(buckets);

            Percentile percentile = new Percentile();
            percentile.setData(buckets);

            double[] customRange = new double[numBuckets + 1];
            // Zero is the lower bound of the first bucket; findBucket tests value > lower, so zero
            // itself falls in no bucket.
            customRange[0] = 0;

            for (int i = 1; i < customRange.length; i++) {
                customRange[i] = percentile.evaluate(i * (100 / numBuckets));
            }

            for (String location : sampleMetricsMap.keySet()) {

                if (sampleMetricsMap.get(location) == null
                        || modifiedReferenceMetricsMap.get(location) == null)
                    continue;

                double xnNormalizedVal = sampleMetricsMap.get(location);
                double bNormalizedVal = modifiedReferenceMetricsMap.get(location);

                // Zero values are skipped because the log of a ratio involving zero is not finite.
                if (xnNormalizedVal == 0 || bNormalizedVal == 0)
                    continue;

                // The base-2 log ratio is 1 when the sample is twice the reference, and -1 when it
                // is half.
                double logRatio = (Math.log(xnNormalizedVal / bNormalizedVal))
                        / Math.log(2);

                logDiffList.add(logRatio);

                int bucket = findBucket(xnNormalizedVal, customRange);
                // Points are grouped by their bucket's midpoint. For example, boundaries 0.8 and
                // 1.0 give the key 0.9.
                double bucketNo = (customRange[bucket] + customRange[bucket - 1]) / 2;

                if (metricsLogDiffMap.containsKey(bucketNo)) {
                    ArrayList<Double> logDiffs = metricsLogDiffMap.get(bucketNo);
                    logDiffs.add(logRatio);
                    metricsLogDiffMap.replace(bucketNo, logDiffs);
                } else {
                    ArrayList<Double> logDiffs = new ArrayList<Double>();
                    logDiffs.add(logRatio);
                    metricsLogDiffMap.put(bucketNo, logDiffs);
                }

                max = logRatio > max ? logRatio : max;
                min = logRatio < min ? logRatio : min;

            }

            // The TreeSet orders the midpoints ascending, so points are added in increasing x.
            TreeSet<Double> sortedKeys = new TreeSet<Double>(metricsLogDiffMap.keySet());

            StandardDeviation sdEvaluator = new StandardDeviation();

            double maxStandardDeviation = 0;
            double xMax = 0;

            try {
                for (Double key : sortedKeys) {
                    ArrayList<Double> logDiffs = metricsLogDiffMap.get(key);

                    double[] metricsDiffArray = ArrayUtils.toPrimitive(logDiffs
                            .toArray(new Double[logDiffs.size()]));

                    // Commons Math StandardDeviation is bias-corrected by default (n - 1), so a
                    // bucket holding a single ratio yields 0 and is skipped below.
                    double stdDev = sdEvaluator.evaluate(metricsDiffArray);
                    maxStandardDeviation = maxStandardDeviation > stdDev ? maxStandardDeviation : stdDev;
                    xMax = xMax > key ? xMax : key;

                    stdDev = sdEvaluator.evaluate(metricsDiffArray);

                    // A bucket with zero spread is skipped and the remaining buckets are still
                    // plotted.
                    if (stdDev == 0) {
                        continue;
                    }

                    diffModel.addPoint(key, stdDev);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The model is named from bId's file name. When bId was swapped for a padded file,
            // such as one ending in "_referenceReadDepth_100.txt", the replace finds no match and
            // the full name remains.
            diffModel.setName(new File(bId).getName()
                    .replace("_referenceReadDepth.txt", ""));

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return diffModel;
    }

    /**
     * Returns the first index i where customRange[i-1] < value <= customRange[i]. For example,
     * boundaries {0, 0.5, 0.8} and value 0.6 give 2. A value at or below 0, or above the last
     * boundary, returns 0.
     */
    private int findBucket(double value, double[] customRange) {
        int bucket = 0;

        for (int i = 1; i < customRange.length; i++) {
            if (value > customRange[i - 1] && value <= customRange[i]) {
                bucket = i;
                break;
            }
        }
        return bucket;
    }

    /**
     * This method generates a q-q plot for the sample compared to reference
     *
     * @param xnId
     * @param bId
     */
    public void createQQplot(String xnId, String bId) {

        String jobId = "";
        String sampleReference = "";

        String name = "SampleReferenceQQ";
        double max = 0;

        ChartStyle chartstyle = new ChartStyle(Color.red, PointShape.CIRCLE);
        String title = "Sample Reference Q-Q plot";

        DefaultChartModel datamodel = new DefaultChartModel(title);

        DefaultChartModel diffModel = new DefaultChartModel();

        Chart chart = new Chart(new Dimension(IMG_SZ, IMG_SZ)); // creating a
        // chart
        chart.setTitle(title);

        try {

            BufferedReader xnBr = new BufferedReader(new FileReader(xnId));
            BufferedReader bBr = new BufferedReader(new FileReader(bId));

            String xnLine;
            String bLine;

            // Each line must have at least two tab-separated fields. x comes from the first file's
            // value and y from the second file's value; any parse or read failure is caught below,
            // and no PNG is written.
            while ((xnLine = xnBr.readLine()) != null && (bLine = bBr.readLine()) != null) {
                String xnFields[] = xnLine.split("\t");
                String bFields[] = bLine.split("\t");
                datamodel.addPoint(
                        Double.parseDouble(xnFields[1]),
                        Double.parseDouble(bFields[1]));

                max = max < Math.max(Double.parseDouble(xnFields[1]),
                        Double.parseDouble(bFields[1])) ? Math.max(
                        Double.parseDouble(xnFields[1]),
                        Double.parseDouble(bFields[1])) : max;
            }

            // The axis bound is the larger data value capped at 4, then rounded up. For example, a
            // maximum of 6.2 gives 4, and a maximum of 2.3 gives 3.
            double maxValue = max > 4 ? 4 : max;

            // A diagonal from the origin to (bound, bound) marks where both files agree; it is
            // added with the chart's default style.
            diffModel.addPoint(0, 0).addPoint(Math.ceil(maxValue),
                    Math.ceil(maxValue));

            chart.addModel(datamodel, chartstyle);
            chart.addModel(diffModel);
            Axis axisX;
            Axis axisY;

            axisX = chart.getXAxis();
            axisX.setRange(new NumericRange(0, Math.ceil(maxValue)));
            axisX.setLabel("Reference Quantiles");

            axisY = chart.getYAxis();
            axisY.setRange(new NumericRange(0, Math.ceil(maxValue)));
            axisY.setLabel("Sample Quantiles");

            chart.setAnimateOnShow(false);

            xnBr.close();
            bBr.close();

            // The chart is painted into an off-screen square image first, and the PNG is then
            // written from the chart component itself.
            BufferedImage imgbuff = new BufferedImage(IMG_SZ, IMG_SZ,
                    BufferedImage.TYPE_INT_RGB);
            chart.print(imgbuff.getGraphics());

            ChartUtils.writePngToFile(chart, new File(jobFolder + "/" + name
                    + ".png"));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * This method plots the bucketed uniformity of reads compared to that of a
     * theoretical homogeneous set in the same number of buckets.
     *
     * @param contentStorage
     * @param column
     * @param numAverage
     * @param type
     * @param prefix
     * @param isConsolidatedStats
     * @throws FileNotFoundException
     */
    public void plotUniformity(int[][] contentStorage, int column, double numAverage, String type, String prefix,
                               boolean isConsolidatedStats) throws FileNotFoundException {
        double maxval = 0;

        final DefaultChartModel datamodel = new DefaultChartModel(type + " " + Messages.getMessage(151356));
        // The chart grows one pixel wider for each character in type.
        Chart chart = new Chart(new Dimension(IMG_RCvsRD_SZ + type.length(), IMG_SZ)); // creating
        // a
        // chart
        for (int i = 0; i < contentStorage.length; i++) {
            // x is depth relative to the average. For example, a depth of 50 against an average of
            // 100 gives 0.5.
            double x = (contentStorage[i][0] * 1.0F) / numAverage;
            double y;
            // y is the row's cumulative count as a fraction of the last row's count; with
            // consolidated stats, the two adjacent columns are added first.
            if (!isConsolidatedStats)
                y = contentStorage[i][column] / (float) contentStorage[contentStorage.length - 1][column];
            else
                y = (contentStorage[i][column] + contentStorage[i][column + 1])
                        / (float) (contentStorage[contentStorage.length - 1][column]
                        + contentStorage[contentStorage.length - 1][column + 1]);
            // The peak fraction sets the top of the y axis, so the highest plotted percentage just
            // fits.
            maxval = y > maxval ? y : maxval;
            datamodel.addPoint(x, y * 100);
        }
        NumericRange yrange = new NumericRange(0, maxval * 100);
        // The x range is fixed at 0 to 2, so rows beyond twice the average fall outside the view.
        NumericRange xrange = new NumericRange(0, 2);

        NumericAxis yAxis = new NumericAxis(yrange, Messages.getMessage(151631) + " " + type + " " + Messages.getMessage(151632));
        NumericAxis xAxis = new NumericAxis(xrange, Messages.getMessage(151633));
        ChartStyle style = new ChartStyle(Color.red);
        style.setLineWidth(2);
        chart.setAnimateOnShow(false);

        chart.setYAxis(yAxis);
        chart.setXAxis(xAxis);
        chart.addModel(datamodel, style);

        final DefaultChartModel datamodel2 = new DefaultChartModel();
        // The blue line stays at 0 up to x = 1, rises to 100 there, and stays flat to x = 2: a
        // step at the average depth.
        datamodel2.addPoint(0, 0).addPoint(1, 0).addPoint(1, 100).addPoint(2, 100);
        ChartStyle style2 = new ChartStyle(Color.blue);
        style.setLineWidth(1);
        chart.addModel(datamodel2, style2);

        chart.setTitle(PipelineUtil.getsampleIdWithoutTimeStamp(prefix) + " " + type + "-" + Messages.getMessage(151356));
        printCharts(chart, prefix + " " + type + "-" + Messages.getMessage(151356));
    }

    /**
     * @param chart
     * @param title The method writes a chart to file
     */
    public void printCharts(Chart chart, String title) throws FileNotFoundException {
        // All whitespace is removed. For example, "S1 Forward-Coverage" is written as
        // "S1Forward-Coverage.png".
        String name = title.replaceAll("\\s+", "");
        BufferedImage imgbuff = new BufferedImage(IMG_SZ, IMG_SZ, BufferedImage.TYPE_INT_RGB);
        chart.print(imgbuff.getGraphics());

        ChartUtils.writePngToFile(chart, new File(jobFolder + "/" + name + ".png"));

    }

    /**
     * Runs the comparison path once: it builds one model for a sample against a single reference
     * with factor 14 and padding 100, then writes the combined plot.
     */
    public static void main(String[] args) {
        QCChartPlotterUtility qCChartPlotterUtility = new QCChartPlotterUtility(
                "//fileserver.example/CommonStorage/WorkflowOutput/NA08254_04Feb2016_07_50_45_690");

        String xnId = "//fileserver.example/CommonStorage/WorkflowOutput/NA08254_04Feb2016_07_50_45_690/NA08254_04Feb2016_07_50_45_690_referenceReadDepth.txt";
        String bIds[] = new String[]{
                "//fileserver.example/CommonStorage/WorkflowOutput/Reference_male_27Jan2016_11_43_59_109/Reference_male_27Jan2016_11_43_59_109_referenceReadDepth.txt"};

        ArrayList<DefaultChartModel> modelList = new ArrayList<DefaultChartModel>();

        for (String bId : bIds) {
            modelList.add(qCChartPlotterUtility.createReferenceComparisonPlot(xnId, bId, "Plot", 14, 100));
        }

        qCChartPlotterUtility.plotMultipleReferenceComparisonPlots(
                modelList.toArray(new DefaultChartModel[modelList.size()]), xnId);

    }

    /**
     * Maps axis values to and from their base-10 logarithm. Inputs of 0 or below give non-finite
     * results, which is why the axes that use it start at 1.
     */
    class LogTransform implements InvertibleTransform<Double> {

        @Override
        public Double transform(Double value) {
            return Math.log10(value);

        }

        @Override
        public Double inverseTransform(Double value) {
            return Math.pow(10, value);

        }

    }

    /**
     * A chromosome, a half-open span [start, stop) and a value. Instances sort by chromosome
     * number, then start, then stop.
     */
    class CoveredInterval implements Comparable<CoveredInterval> {
        String chr;
        int start;
        int stop;
        double value;

        public CoveredInterval(String chr, int start, int stop, double value) {
            this.chr = chr;
            this.start = start;
            this.stop = stop;
            this.value = value;

        }

        /**
         * Maps names to integers and compares them numerically, so chr10 sorts after chr9 rather
         * than lexically. A name left non-numeric after these steps throws NumberFormatException.
         */
        public int comparecHROM(String chr1, String chr2) {

            // The X, Y and M tests run on the whole name, so "chrX" becomes "23" before any prefix
            // is stripped. Both chrM and chrMT map to 25 and compare as equal.
            String substituteChr1 = chr1.contains("X") ? "23" : chr1.contains("Y") ? "24"
                    : chr1.contains("MT") ? "25" : chr1.contains("M") ? "25" : chr1;

            String substituteChr2 = chr2.contains("X") ? "23" : chr2.contains("Y") ? "24"
                    : chr2.contains("MT") ? "25" : chr2.contains("M") ? "25" : chr2;

            // The prefix tests lowercase the name, so "Chr" also matches. The "chr" prefix drops 3
            // characters, and the "chromosome" prefix drops 10.
            boolean chrExists1 = substituteChr1.toLowerCase().contains("chr");
            boolean chromosomeExists1 = substituteChr1.toLowerCase().contains("chromosome");

            boolean chrExists2 = substituteChr2.toLowerCase().contains("chr");
            boolean chromosomeExists2 = substituteChr2.toLowerCase().contains("chromosome");

            int chrInt1 = chrExists1 ? Integer.parseInt(substituteChr1.substring(3)) : chromosomeExists1
                    ? Integer.parseInt(substituteChr1.substring(10)) : Integer.parseInt(substituteChr1);
            int chrInt2 = chrExists2 ? Integer.parseInt(substituteChr2.substring(3)) : chromosomeExists2
                    ? Integer.parseInt(substituteChr2.substring(10)) : Integer.parseInt(substituteChr2);

            if (chrInt1 > chrInt2)
                return 1;
            else if (chrInt1 < chrInt2)
                return -1;
            else
                return 0;
        }

        /**
         * Writes the inclusive end, stop - 1, in the same form that getUniqueIntervals parses. For
         * example, [90, 211) is written as chr1:90-210.
         */
        public String toString() {
            return chr + ":" + start + "-" + (stop - 1) + "\t" + value + "\n";
        }

        /**
         * Chromosome names are compared without case, and the bounds inclusively. For example,
         * [0,10) and [10,20) count as intersecting because stop equals start.
         */
        boolean intersects(CoveredInterval other) {
            if (other == null || !this.getChr().equalsIgnoreCase(other.getChr()))
                return false;

            if (!(this.getStart() > other.getStop() || this.getStop() < other.getStart()))
                return true;
            else
                return false;

        }

        /**
         * Different chromosomes are ordered by comparecHROM; within one chromosome, by start and
         * then by stop.
         */
        @Override
        public int compareTo(CoveredInterval intervalItem) {
            if (!this.chr.equalsIgnoreCase(intervalItem.chr)) {
                return comparecHROM(this.chr, intervalItem.chr);

            } else if (this.start > intervalItem.start) {
                return 1;
            } else if (this.start < intervalItem.start) {
                return -1;
            } else if (this.stop > intervalItem.stop) {
                return 1;
            } else if (this.stop < intervalItem.stop) {
                return -1;
            } else {
                return 0;
            }
        }

        public String getChr() {
            return chr;
        }

        public int getStart() {
            return start;
        }

        public int getStop() {
            return stop;
        }

        public double getValue() {
            return value;
        }

    }

}
