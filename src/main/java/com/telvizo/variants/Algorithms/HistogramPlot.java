/*
 * Reads a metrics file whose lines are key=value pairs grouped under single strand and duplex
 * consensus headers, and turns each comma-separated histogram it finds into a PNG chart. The
 * constructor parses the file into two maps. plotAndSaveChart then asks decideCharts which of up
 * to four charts have data. For each one, plotChart builds a fresh Chart in the shared chart field
 * and derives ranges, percentages, mean and median, and GenerateChartAxis and chartLookAndFeel add
 * axes, series and reference lines. Fields such as chart, mean_median and medianIndex carry
 * results between these steps, so the helpers must run in that order.
 */
package com.telvizo.variants.Algorithms;

import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.jidesoft.chart.Chart;
import com.jidesoft.chart.Legend;
import com.jidesoft.chart.PointShape;
import com.jidesoft.chart.annotation.AutoPositionedLabel;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.AxisPlacement;
import com.jidesoft.chart.axis.DefaultNumericTickCalculator;
import com.jidesoft.chart.axis.Tick;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.chart.style.PointStyle;
import com.jidesoft.chart.util.ChartUtils;
import com.jidesoft.range.NumericRange;
import com.jidesoft.range.Range;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.UIManager;

/**
 * Each instance is tied to one metrics file, parsed once on construction; plotting then reuses
 * instance fields as scratch state passed between helper calls.
 */
public class HistogramPlot {
	/**
	 * Width and height in pixels of every chart, used as a square Dimension in plotChart.
	 */
	private int IMG_SZ = 600;

	/**
	 * Total of the last Y array passed to calculateFrequency, overwritten for each chart.
	 */
	private double sumationOfY = 0.0f;

	/**
	 * Chart currently being built; plotChart replaces it, and the axis, style and legend helpers
	 * all draw onto it, so it must be set before any of them run.
	 */
	Chart chart = null;
	private String propertyFile;
	/**
	 * Incremented twice per chart and passed to the mean and median model builders.
	 */
	private int count = 0;
	/**
	 * Index into the current chart's arrays chosen by calculateCutomMedianMean and read back by
	 * GenerateChartAxis to place the median line.
	 */
	int medianIndex = 0;
	private String joboutputFolder;
	String figureName = null;
	ChartModel yLeftModel = null;
	ChartModel yRightModel = null;
	/**
	 * Holds key=value lines read after the single strand header; in old mode every key=value line
	 * lands here.
	 */
	private Map<String, String> singleStrandConsensusMetrics = null;
	/**
	 * Holds key=value lines seen before any header or after the duplex header.
	 */
	private Map<String, String> duplexConsensusMetrics = null;
	/**
	 * Mean and Median of the current chart, written by plotChart and read by GenerateChartAxis.
	 */
	HashMap<String, Double> mean_median = null;
	/**
	 * Chart kinds queued by decideCharts, in drawing order; the list is never cleared, so each
	 * call to plotAndSaveChart appends to what earlier calls left.
	 */
	ArrayList<String> chartDecider = new ArrayList<>();

	private double FrequencyData[];
	private double[] singlereadsPerBcHistogram_XWithin;
	private double[] singlereadsPerBcHistogram_YWithin;
	private double[] singlereadsPerBcHistogram_XOutside;
	private double[] singlereadsPerBcHistogram_YOutside;

	private double[] duplexreadsPerBcHistogram_XWithin;
	private double[] duplexreadsPerBcHistogram_YWithin;
	private double[] duplexreadsPerBcHistogram_XOutside;
	private double[] duplexreadsPerBcHistogram_YOutside;

	private JobArguments jobArguments;

	/**
	 * When true, the whole file is read as one single strand section and each histogram is a
	 * single Y list whose X values are numbered 1..n.
	 */
	private boolean isOldLocatItUsed = false;

	/**
	 * Draws the charts for one sample metrics file into a fixed folder, for running by hand.
	 */
	public static void main(String[] args) {
		new HistogramPlot("D:\\Properties/",
				"C:\\Users\\sample_user\\Downloads\\allDefault_SSHS_V2.properties").plotAndSaveChart(
						"NA18507_200ng_repl2_S6_L001_R1_001.fastq_96.png");
	}


	/**
	 * Same as the three-argument form with the old single-list layout turned off.
	 */
	public HistogramPlot(String joboutputFolder, String propertyFile) {
		this(joboutputFolder, propertyFile, false);	
	}
	
	/**
	 * Parsing happens here, so the maps exist (possibly empty) before any plotting or getter call.
	 * A missing file is reported inside readPropertiesFile and leaves both maps empty; only a
	 * failure while closing the reader reaches this catch.
	 */
	public HistogramPlot(String joboutputFolder, String propertyFile, boolean isOldLocatItUsed) {
		this.joboutputFolder = joboutputFolder;
		this.isOldLocatItUsed = isOldLocatItUsed;
		this.propertyFile = propertyFile;
		try {
			readPropertiesFile(this.propertyFile);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println(" In HistogramPlot.java , " + "Failed to read Property file");
		}

	}

	public String getJoboutputFolder() {
		return joboutputFolder;
	}

	public void setJoboutputFolder(String joboutputFolder) {
		this.joboutputFolder = joboutputFolder;
	}

	/**
	 * Parses the properties file into duplex and single strand consensus metrics.
	 * 
	 * @param propertyFile
	 * @throws IOException
	 */
	private void readPropertiesFile(String propertyFile) throws IOException {

		BufferedReader in = null;

		// Maps are created before the file is opened, so they exist and are empty even when
		// opening fails.
		singleStrandConsensusMetrics = new HashMap<>();
		duplexConsensusMetrics = new HashMap<>();

		try {
			in = new BufferedReader(new FileReader(propertyFile));
			String line = null;
			// Section flag; starting false means lines before any header go to the duplex map.
			boolean SingleStrandConsensus = false;
			while ((line = in.readLine()) != null) {

				// && binds before ||, so in old mode every line turns the flag on, and the duplex
				// header check below can turn it off only for the header line itself.
				if (!line.isEmpty() && line.equalsIgnoreCase("single strand consensus metrics:") || isOldLocatItUsed) {
					SingleStrandConsensus = true;
				}

				if (!line.isEmpty() && line.equalsIgnoreCase("duplex consensus metrics:")) {
					SingleStrandConsensus = false;
				}

				// split drops trailing empty strings, so "KEY=" gives one part and is reported
				// instead of stored; "A=1,2" stores A as "1,2"; text after a second = is lost; a
				// repeated key keeps its last value; spaces around keys and values are kept.
				if (SingleStrandConsensus && line.contains("=")) {
					String val[] = line.split("=");
					if(val.length > 1)
						singleStrandConsensusMetrics.put(val[0], val[1]);
					else
						System.out.println("single strand consensus metrics: Data not present ");
				}

				// Same rule for the duplex map; the flag is tested both ways, so each key=value
				// line goes to exactly one map.
				if (!SingleStrandConsensus && line.contains("=")) {
					String val[] = line.split("=");
					if(val.length > 1)
						duplexConsensusMetrics.put(val[0], val[1]);
					else
						System.out.println("duplex consensus metrics: Data not present ");
					
				}

			}

		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			System.out.println(" In readPropertiesFile() , " + "Failed to read Property file");
		} catch (IOException ex) {
			ex.printStackTrace();
			System.out.println(" In readPropertiesFile() , " + "Failed to read Property file");
		} finally {
			// The reader is closed even when a read fails; an error from close is the only
			// IOException that leaves this method.
			if (in != null) {
				in.close();
			}
		}

	}

	/**
	 * Queues duplex charts before single strand ones. A chart is queued only when its keys are
	 * present: both X and Y keys, or in old mode its single list key. A present key may still hold
	 * an empty value.
	 */
	private void decideCharts() {

		/** Considering Duplex Consensus Metrics charts **/
		if (!duplexConsensusMetrics.isEmpty()) {

			if (duplexConsensusMetrics.containsKey("READ_PAIRS_PER_BC_HISTOGRAM_X") && duplexConsensusMetrics.containsKey("READ_PAIRS_PER_BC_HISTOGRAM_Y")) {
				chartDecider.add("DUPLEX_WITHIN");
			}

			if (duplexConsensusMetrics.containsKey("READ_PAIRS_PER_BC_NOT_COVERED_HISTOGRAM_X") && duplexConsensusMetrics.containsKey("READ_PAIRS_PER_BC_NOT_COVERED_HISTOGRAM_Y")) {
				chartDecider.add("DUPLEX_OUTSIDE");
			}

		} else {
			System.out.println("No data for Duplex Consensus Metrics");
		}

		/** Considering Single Consensus Metrics Charts **/
		if (!singleStrandConsensusMetrics.isEmpty()) {
			if (isOldLocatItUsed) {

				if (singleStrandConsensusMetrics.containsKey("READS_PER_BC_HISTOGRAM")) {
					chartDecider.add("SINGLE_WITHIN");
				}

				if (singleStrandConsensusMetrics.containsKey("READS_PER_BC_NOT_COVERED_HISTOGRAM")) {
					chartDecider.add("SINGLE_OUTSIDE");
				}

			}else {
				
				if (singleStrandConsensusMetrics.containsKey("READ_PAIRS_PER_BC_HISTOGRAM_X") && singleStrandConsensusMetrics.containsKey("READ_PAIRS_PER_BC_HISTOGRAM_Y")) {
					chartDecider.add("SINGLE_WITHIN");
				}

				if (singleStrandConsensusMetrics.containsKey("READ_PAIRS_PER_BC_NOT_COVERED_HISTOGRAM_X") && singleStrandConsensusMetrics.containsKey("READ_PAIRS_PER_BC_NOT_COVERED_HISTOGRAM_Y")) {
					chartDecider.add("SINGLE_OUTSIDE");
				}
				
			}

		} else {
			System.out.println("No data for Single Strand Consensus Metrics");
		}

	}

	/**
	 * Writes one PNG per queued chart into joboutputFolder, naming each by inserting a suffix
	 * before the extension of outputimageName, e.g. "run.png" gives "run_ONTARGET.png" and
	 * "run_OFFTARGET_DUPLEX.png". The name must contain a dot, because lastIndexOf returns -1
	 * otherwise and substring then throws.
	 */
	public void plotAndSaveChart(String outputimageName) {

		String inputfigureName = outputimageName;

		int lastIndexOfDot = inputfigureName.lastIndexOf(".");

		String ext = inputfigureName.substring(lastIndexOfDot);
		String imageName = inputfigureName.substring(0, lastIndexOfDot);

		Chart chart = null;

		decideCharts();

		for (int i = 0; i < chartDecider.size(); i++) {
			String key = chartDecider.get(i);
			// Reset so each chart's file name is set only by its own case.
			figureName = null;

			switch (key) {
			case "SINGLE_WITHIN":
				/** Single Within Plot and data Filling **/

				if (isOldLocatItUsed) {

					// An empty value skips parsing and leaves the field holding the array from an
					// earlier call, or null if there was none.
					if (!singleStrandConsensusMetrics.get("READS_PER_BC_HISTOGRAM").isEmpty())
						this.singlereadsPerBcHistogram_YWithin = getDataAsDouble(
								singleStrandConsensusMetrics.get("READS_PER_BC_HISTOGRAM"));

					// The old layout has no X list, so bins are numbered from 1: three counts give
					// X = 1, 2, 3.
					this.singlereadsPerBcHistogram_XWithin = new double[singlereadsPerBcHistogram_YWithin.length];
					for (int j = 0; j < singlereadsPerBcHistogram_XWithin.length; j++) {
						singlereadsPerBcHistogram_XWithin[j] = j + 1;
					}

				} else {

					// The new layout reads X and Y separately; their lengths may differ, and
					// GenerateModel pads the shorter one.
					if (!singleStrandConsensusMetrics.get("READ_PAIRS_PER_BC_HISTOGRAM_Y").isEmpty()) {
						this.singlereadsPerBcHistogram_YWithin = getDataAsDouble(
								singleStrandConsensusMetrics.get("READ_PAIRS_PER_BC_HISTOGRAM_Y"));

					}

					if (!singleStrandConsensusMetrics.get("READ_PAIRS_PER_BC_HISTOGRAM_X").isEmpty()) {
						this.singlereadsPerBcHistogram_XWithin = getDataAsDouble(
								singleStrandConsensusMetrics.get("READ_PAIRS_PER_BC_HISTOGRAM_X"));

					}
				}

				// plotChart also stores the returned chart in the chart field.
				chart = plotChart(singlereadsPerBcHistogram_XWithin, singlereadsPerBcHistogram_YWithin, key);
				figureName = imageName + "_ONTARGET" + ext;
				break;

			case "SINGLE_OUTSIDE":
				/** Single outside Plot and data Filling **/

				if (isOldLocatItUsed) {

					if (!singleStrandConsensusMetrics.get("READS_PER_BC_NOT_COVERED_HISTOGRAM").isEmpty())
						singlereadsPerBcHistogram_YOutside = getDataAsDouble(
								singleStrandConsensusMetrics.get("READS_PER_BC_NOT_COVERED_HISTOGRAM"));

					// Bins are numbered from 1, as for the on-target chart.
					singlereadsPerBcHistogram_XOutside = new double[singlereadsPerBcHistogram_YOutside.length];
					for (int j = 0; j < singlereadsPerBcHistogram_XOutside.length; j++) {
						singlereadsPerBcHistogram_XOutside[j] = j + 1;
					}

				} else {

					if (!singleStrandConsensusMetrics.get("READ_PAIRS_PER_BC_NOT_COVERED_HISTOGRAM_Y").isEmpty()) {
						this.singlereadsPerBcHistogram_YOutside = getDataAsDouble(
								singleStrandConsensusMetrics.get("READ_PAIRS_PER_BC_NOT_COVERED_HISTOGRAM_Y"));
					}

					if (!singleStrandConsensusMetrics.get("READ_PAIRS_PER_BC_NOT_COVERED_HISTOGRAM_X").isEmpty()) {
						this.singlereadsPerBcHistogram_XOutside = getDataAsDouble(
								singleStrandConsensusMetrics.get("READ_PAIRS_PER_BC_NOT_COVERED_HISTOGRAM_X"));
					}
				}
				chart = plotChart(singlereadsPerBcHistogram_XOutside, singlereadsPerBcHistogram_YOutside, key);
				figureName = imageName + "_OFFTARGET" + ext;
				break;

			case "DUPLEX_WITHIN":
				/** Duplex Within Plot and Data Filling **/

				if (!duplexConsensusMetrics.get("READ_PAIRS_PER_BC_HISTOGRAM_Y").isEmpty())
					this.duplexreadsPerBcHistogram_YWithin = getDataAsDouble(
							duplexConsensusMetrics.get("READ_PAIRS_PER_BC_HISTOGRAM_Y"));

				// X and Y are parsed independently; an empty value keeps whichever array the field
				// already held.
				if (!duplexConsensusMetrics.get("READ_PAIRS_PER_BC_HISTOGRAM_X").isEmpty())
					this.duplexreadsPerBcHistogram_XWithin = getDataAsDouble(
							duplexConsensusMetrics.get("READ_PAIRS_PER_BC_HISTOGRAM_X"));

				chart = plotChart(duplexreadsPerBcHistogram_XWithin, duplexreadsPerBcHistogram_YWithin, key);

				figureName = imageName + "_ONTARGET_DUPLEX" + ext;
				break;

			case "DUPLEX_OUTSIDE":
				/** Duplex Outside Plot and Data Filling **/
				if (!duplexConsensusMetrics.get("READ_PAIRS_PER_BC_NOT_COVERED_HISTOGRAM_Y").isEmpty()) {
					this.duplexreadsPerBcHistogram_YOutside = getDataAsDouble(
							duplexConsensusMetrics.get("READ_PAIRS_PER_BC_NOT_COVERED_HISTOGRAM_Y"));
				}

				// As above, an empty X value leaves the earlier off-target duplex X array in
				// place.
				if (!duplexConsensusMetrics.get("READ_PAIRS_PER_BC_NOT_COVERED_HISTOGRAM_X").isEmpty()) {
					this.duplexreadsPerBcHistogram_XOutside = getDataAsDouble(
							duplexConsensusMetrics.get("READ_PAIRS_PER_BC_NOT_COVERED_HISTOGRAM_X"));
				}

				chart = plotChart(duplexreadsPerBcHistogram_XOutside, duplexreadsPerBcHistogram_YOutside, key);
				figureName = imageName + "_OFFTARGET_DUPLEX" + ext;
				break;

			default:
				System.out.println(" Inavalid Chart Type Entered .....plotAndSaveChart()");
				break;

			}

			// The chart is placed in a JWindow that is never shown and packed, so Swing lays it
			// out at its preferred size before the panel is rendered to PNG.
			JWindow jWin = new JWindow();
			JPanel jPanel = (JPanel) jWin.getContentPane();
			jPanel.setLayout(new FlowLayout());
			jPanel.add(chart);
			jWin.pack();
			jWin.repaint();
			jPanel.validate();
			jPanel.repaint();

			try {
				ChartUtils.writePngToFile(jPanel, new File(joboutputFolder, figureName));
				ChartUtils.writePngToFile(jPanel, new File(joboutputFolder, figureName));

				// Disposing releases the window's native resources; it runs only when writing
				// succeeds.
				jWin.dispose();

			} catch (Exception e) {
				// A failed write is printed, and the loop moves on to the next chart.
				e.printStackTrace();
			}
		}

	}

	/**
	 * Finds the smallest value, clamped to at most zero so axes start at the origin: {3, 7, 2}
	 * gives 0, {-4, 5} gives -4. An empty array throws, so callers check the length first.
	 */
	private double calculateMin(double arr[]) {

		double min = arr[0];

		for (int i = 1; i < arr.length; i++) {
			if (arr[i] < min) {
				min = arr[i];
			}
		}

		if (min > 0) {
			min = 0;
		}

		return min;
	}

	/**
	 * Finds the largest value; like calculateMin it needs at least one element.
	 */
	private double calculateMax(double arr[]) {

		double max = arr[0];

		for (int i = 1; i < arr.length; i++) {
			if (arr[i] > max) {
				max = arr[i];
			}
		}

		return max;
	}

	private double calculateSum(double data[]) {
		double total = 0;
		for (int i = 0; i < data.length; i++)
			total += data[i];
		return total;
	}

	// Calculate respective frequency for data
	private double[] calculateFrequency(double data[]) {

		// Converts counts to percentages of their total, e.g. {1, 3} gives 25 and 75. An empty
		// array yields an empty result, and an all-zero array gives NaN entries from 0/0. The
		// total is also kept in sumationOfY.
		double frequencyData[] = new double[data.length];
		if (data.length != 0) {

			sumationOfY = calculateSum(data);
			for (int i = 0; i < data.length; i++) {
				frequencyData[i] = (data[i] / sumationOfY) * 100f;
			}
		}
		return frequencyData;
	}

	/**
	 * Treats yData as counts at the X positions. Mean is Σx·y / Σy: x = {1, 2, 3}, y = {4, 3, 2}
	 * gives 16 / 9. The median index is the first bin where the running Σx·y passes half its total
	 * (8 here, first passed at index 1 with 10), unless that bin is the last. xData must be at
	 * least as long as yData.
	 */
	private HashMap<String, Double> calculateCutomMedianMean(double xData[], double yData[]) {
		double sum = 0.0f;

		HashMap<String, Double> mean_median = new HashMap<>();

		// Starting index before the scan: odd lengths above one give 1, while even lengths and
		// lengths 0 or 1 give 0. It stays in place when no bin passes half or the passing bin is
		// the last.
		medianIndex = ((yData.length / 2) + yData.length) > 1 ? (yData.length % 2) : 0;
		double medNum = 0;
		double xnumBind = 0.0f;
		double xynumBind = 0.0f;
		double meanNum = 0.0f;

		for (int i = 0; i < yData.length; i++) {
			xnumBind += yData[i];
			xynumBind += xData[i] * yData[i];
		}

		meanNum = xynumBind / xnumBind;
		sum = xynumBind / 2.0f;
		double cont = 0.0f;
		
		// median index is where the cumulative x*y first exceeds half of the total
		double yIntermediate = 0.0f;
		for (int i = 0; i < yData.length; i++) {
			yIntermediate += (xData[i] * yData[i]);
			if (sum < yIntermediate) {	
				if (i + 1 < yData.length) {	
					medianIndex = i;	
				}			
				break;
			}
		}

		// Median stores the count at that index, while GenerateChartAxis draws the median line at
		// the X value of the same index: in the example above Median is y[1] = 3 and the line sits
		// at x[1] = 2. An empty yData makes this lookup throw.
		medNum = yData[medianIndex];

		// Store mean & median
		mean_median.put("Mean", meanNum);
		mean_median.put("Median", medNum);
		return mean_median;
	}

	/**
	 * Spans the clamped minimum to the maximum, or 0..0 for an empty array.
	 */
	private NumericRange calculateRange(double data[]) {

		NumericRange Range = null;

		double min = 0.0;
		double max = 0.0;

		if (data.length != 0) {
			min = calculateMin(data);
			max = calculateMax(data);
		}
		Range = new NumericRange(min, max);

		return Range;
	}

	/**
	 * Builds the three axes, title, series models, legend and mean and median lines on the chart
	 * field. plotChart must have set chart, mean_median and medianIndex first.
	 */
	private Chart GenerateChartAxis(NumericRange xRange, NumericRange yRange, NumericRange frequencyYRange, double xData[], double yData[], double frequencyData[],String chartDecider) {

		System.out.println("Generating chart Axis.. for : " + chartDecider);
		Axis xAxis = null;
		Axis yAxis = null;
		Axis yAxis2 = null;

		// X-Axis Plotting
		xAxis = new Axis(xRange);
		xAxis.setLabel(new AutoPositionedLabel(Messages.getMessage(152749)));

		// Y-Axis(rightSide) Plotting
		yAxis2 = new Axis(yRange);
		yAxis2.setPlacement(AxisPlacement.TRAILING);

		yAxis2.setLabel(new AutoPositionedLabel(Messages.getMessage(152750)));
		yAxis2.getLabel().setRotation(-Math.PI / 2);

		// Y-Axis(Leftside) plotting
		yAxis = new Axis(frequencyYRange);
		yAxis.setLabel(new AutoPositionedLabel(Messages.getMessage(152751)));

		// Ticks ignore the given range: a climbs 10, 20, ... until it reaches 100, then one more
		// step adds 110, giving eleven labels for the 0–100 percentage axis.
		yAxis.setTickCalculator(new DefaultNumericTickCalculator() {
			@Override
			public Tick[] calculateTicks(Range<Double> range) {
				List<Tick> ticks = new ArrayList<Tick>();
				int tickSize = 10;

				if (tickSize > 0) {
					int a = 5;
					int digt = 1;
					while (a < 100) {
						a = digt * tickSize;
						ticks.add(new Tick(a, "" + a));
						digt++;
					}
					int lastTick = (int) ticks.get(ticks.size() - 1).getPosition() + tickSize;
					ticks.add(new Tick(lastTick, "" + lastTick));
				}
				return ticks.toArray(new Tick[ticks.size()]);
			}
		});

		chart.setXAxis(xAxis);
		chart.setYAxis(yAxis);
		chart.addYAxis(yAxis2); // by default its 0. We add another region
										// so its 1,in short the index
		// Hide grid
		chart.setVerticalGridLinesVisible(false);
		chart.setHorizontalGridLinesVisible(false);

		// The title text is looked up by message id for each chart kind.
		switch (chartDecider) {
		case "SINGLE_WITHIN":
			chart.setTitle(Messages.getMessage(152752));
			Messages.getMessage(152752);		
			break;

		case "SINGLE_OUTSIDE":
			chart.setTitle(Messages.getMessage(152753));
			Messages.getMessage(152753);
			break;

		case "DUPLEX_WITHIN":
			chart.setTitle(Messages.getMessage(152754));
			Messages.getMessage(152754);	
			break;

		case "DUPLEX_OUTSIDE":
			chart.setTitle(Messages.getMessage(152755));
			Messages.getMessage(152755);	
			break;

		default:
			System.out.println(" Inavalid Chart Type Entered .....GenerateChartAxis()");
			break;
		}

		// The left model pairs X with percentages and the right model pairs X with raw counts;
		// both are padded to the longer array.
		yLeftModel = createYLeftModel(xData, frequencyData);
		yRightModel = createYRightModel(xData, yData);

		// The legend title argument is never used. The median line is placed at the X value at
		// the median index.
		this.drawLegend(Messages.getMessage(152752), yRightModel, yLeftModel);
		// count increments after each use, so the first chart passes 0 and 1 and the second passes
		// 2 and 3.
		ChartModel meanModel = createMeanModel(mean_median.get("Mean"), frequencyYRange, count++);
		ChartModel medianModel = createMedianModel(xData[medianIndex], frequencyYRange, count++);
		return chartLookAndFeel(yLeftModel, yRightModel, meanModel, medianModel, yAxis2);
	}

	/**
	 * Adds the four models to the chart field with their colours: a blue percentage line without
	 * points on the left axis, red counts on the trailing axis, and orange mean and green median
	 * vertical lines.
	 */
	private Chart chartLookAndFeel(ChartModel yLeftModel, ChartModel yRightModel, ChartModel modelMean,
			ChartModel modelMedians, Axis yAxis2) {
		ChartStyle yLeftChartStyle = new ChartStyle(Color.blue);
		yLeftChartStyle.setLineWidth(1);
		yLeftChartStyle.setPointsVisible(false);
		chart.setAnimateOnShow(false);

		chart.addModel(yLeftModel, yLeftChartStyle);
		// Attaching to yAxis2 scales this series by the raw count range instead of 0–100.
		chart.addModel(yRightModel, yAxis2);

		// Modify points style on yRightModel Model
		chart.setStyle(yRightModel, new ChartStyle(Color.red, true, true));

		// Mean & Median Styling
		ChartStyle mean = new ChartStyle(Color.orange);
		mean.setLineWidth(1);
		// A point size of 0 leaves the line itself as the visible mark.
		mean.setPointStyle(new PointStyle(Color.orange, PointShape.CIRCLE, 0));
		chart.addModel(modelMean, mean);

		ChartStyle median = new ChartStyle(Color.green);
		median.setLineWidth(1);
		median.setPointStyle(new PointStyle(Color.green, PointShape.CIRCLE, 0));
		chart.addModel(modelMedians, median);

		return chart;
	}

	/**
	 * Order matters: percentages, ranges and mean and median must exist before GenerateChartAxis
	 * reads them. The left axis is fixed at 0–100 because its values are percentages. The
	 * percentages are also kept in the FrequencyData field.
	 */
	private Chart plotChart(double xData[], double yData[], String decider) {

		chart = new Chart(new Dimension(IMG_SZ, IMG_SZ));
		NumericRange xRange = null;
		NumericRange yRange = null;
		NumericRange frequencyRangeY_Axis = null;
		double frequencyData[];

		xRange = calculateRange(xData);
		frequencyData = FrequencyData = calculateFrequency(yData);
		frequencyRangeY_Axis = new NumericRange(0.0, 100.0);
		yRange = calculateRange(yData);
		mean_median = calculateCutomMedianMean(xData, yData);
		chart = GenerateChartAxis(xRange, yRange, frequencyRangeY_Axis, xData, yData, frequencyData,decider);
		return chart;
	}

	/**
	 * yIndex must be 0 or 1, which names the model; any other value leaves model null. The loop
	 * runs to the longer length. Past the shorter array's end, the padded coordinate is 0 and the
	 * other keeps its value from the last real point, so x of length 2 with y of length 3 gives a
	 * third point (0, y[1]).
	 */
	private DefaultChartModel GenerateModel(HashMap<String, Object> calculateModel_Dependent, double xData[],
			double yData[], int yIndex) {

		DefaultChartModel model = null;
		if (yIndex == 0) {
			model = new DefaultChartModel("Left Y Axis: Frequency");
		}
		if (yIndex == 1) {
			model = new DefaultChartModel("Right Y Axis: Reads per barcode");
		}

		double xvalue = 0.0f;
		double yvalue = 0.0f;

		for (int i = 0; i < (int) calculateModel_Dependent.get("outer_len"); i++) {

			if (i >= (int) calculateModel_Dependent.get("inner_len")) {
				// Just Plot point with zero value on one of the axis which has higher dimension
				// of data
				if ((boolean) calculateModel_Dependent.get("x_range"))
					xvalue = 0.0f;
				if ((boolean) calculateModel_Dependent.get("y_range"))
					yvalue = 0.0f;

				if ((int) calculateModel_Dependent.get("outer_len") == 0
						&& (int) calculateModel_Dependent.get("inner_len") == 0) {
					// Set zero if both have no value
					xvalue = 0.0f;
					yvalue = 0.0f;
				}

			} else {
				xvalue = xData[i];
				yvalue = yData[i];
			}

			model.addPoint(new ChartPoint(xvalue, yvalue));

		}

		return model;
	}

	/**
	 * Packs loop bounds and padding flags into a map: lengths 5 and 3 give outer_len 5, inner_len
	 * 3, y_range true and x_range false, and equal lengths set both flags false.
	 */
	private HashMap<String, Object> calculateModel_Dependent(double[] xData, double[] yData) {

		HashMap<String, Object> calculateModel_Dependent = new HashMap<>();

		int xDimenSize = xData.length;
		int yDimenSize = yData.length;

		boolean x_Padded = false;
		boolean y_Padded = false;

		int objectSize_forLoop = 0;
		int inner_len = 0;

		// deciding higher dimension, So that we can fill at-least zeroes into axis with
		// fewer dimension
		if (xDimenSize > yDimenSize) {
			objectSize_forLoop = xDimenSize;
			inner_len = yDimenSize;
			// x data longer, y gets padded with zeroes

			y_Padded = true;
		} else if (xDimenSize < yDimenSize) {
			objectSize_forLoop = yDimenSize;
			inner_len = xDimenSize;
			// y data longer, x gets padded with zeroes
			x_Padded = true;
		} else if (xDimenSize == yDimenSize) {
			objectSize_forLoop = yDimenSize;
			inner_len = xDimenSize;
			// both are equal ..
			x_Padded = false;
			y_Padded = false;
		}

		calculateModel_Dependent.put("outer_len", objectSize_forLoop);
		calculateModel_Dependent.put("inner_len", inner_len);
		calculateModel_Dependent.put("x_range", x_Padded);
		calculateModel_Dependent.put("y_range", y_Padded);

		return calculateModel_Dependent;
	}

	// Create Y Left Model
	private ChartModel createYLeftModel(double[] xData, double[] yData) {

		DefaultChartModel model = new DefaultChartModel();
		HashMap<String, Object> calculateModel_Dependent = new HashMap<>();

		calculateModel_Dependent = calculateModel_Dependent(xData, yData);
		// Index 0 names this the frequency series.
		model = GenerateModel(calculateModel_Dependent, xData, yData, 0);

		return model;
	}

	// Create Y Right Model
	private ChartModel createYRightModel(double[] xData, double[] yData) {

		DefaultChartModel model = new DefaultChartModel();
		HashMap<String, Object> calculateModel_Dependent = new HashMap<>();
		calculateModel_Dependent = calculateModel_Dependent(xData, yData);
		// Index 1 names this the reads-per-barcode series.
		model = GenerateModel(calculateModel_Dependent, xData, yData, 1);

		return model;
	}

	// Draw Mean
	private ChartModel createMeanModel(double d, NumericRange YRange, int a) {
		// Draws a vertical line at X = d from 0 to the top of YRange, labelled with d to at most
		// three decimals, so 16/9 shows as 1.778.
		DecimalFormat df = new DecimalFormat("#.###");

		DefaultChartModel model = new DefaultChartModel("Average Amplification Level (" + df.format(d) + ")");
		model.addPoint(d, 0.0d);
		model.addPoint(d, YRange.getMax());

		return model;
	}

	// Draw Median
	private ChartModel createMedianModel(double d, NumericRange YRange, int a) {
		// The line is drawn at X = d, the X value at the median index.
		DecimalFormat df = new DecimalFormat("#.###");

		// Same vertical line as the mean, placed at the median bin's X value.
		DefaultChartModel model = new DefaultChartModel(
				"Median Amplification Level" + " (" + df.format(d) + ")");
		model.addPoint(d, 0.0d);
		model.addPoint(d, YRange.getMax());

		return model;
	}

	// Legend Draw
	private void drawLegend(String title, ChartModel yRightModel, ChartModel yLeftModel) {

		// Both data series are excluded, so the legend lists only the mean and median lines with
		// their formatted values, placed at a fixed pixel offset of (250, 70) inside the 600-pixel
		// chart.
		Legend legend = new Legend(chart, 1);
		legend.addExcludedModels(yRightModel);
		legend.addExcludedModels(yLeftModel);
		legend.setBackground(UIManager.getColor("Panel.background").brighter());
		legend.setLocation(250, 70);
		chart.addDrawable(legend);
	}

	public double[] getSinglereadsPerBcHistogram_XWithin() {
		return singlereadsPerBcHistogram_XWithin;
	}

	public void setSinglereadsPerBcHistogram_XWithin(double[] singlereadsPerBcHistogram_XWithin) {
		this.singlereadsPerBcHistogram_XWithin = singlereadsPerBcHistogram_XWithin;
	}

	public double[] getSinglereadsPerBcHistogram_YWithin() {
		return singlereadsPerBcHistogram_YWithin;
	}

	public void setSinglereadsPerBcHistogram_YWithin(double[] singlereadsPerBcHistogram_YWithin) {
		this.singlereadsPerBcHistogram_YWithin = singlereadsPerBcHistogram_YWithin;
	}

	public double[] getSinglereadsPerBcHistogram_XOutside() {
		return singlereadsPerBcHistogram_XOutside;
	}

	public void setSinglereadsPerBcHistogram_XOutside(double[] singlereadsPerBcHistogram_XOutside) {
		this.singlereadsPerBcHistogram_XOutside = singlereadsPerBcHistogram_XOutside;
	}

	public double[] getSinglereadsPerBcHistogram_YOutside() {
		return singlereadsPerBcHistogram_YOutside;
	}

	public void setSinglereadsPerBcHistogram_YOutside(double[] singlereadsPerBcHistogram_YOutside) {
		this.singlereadsPerBcHistogram_YOutside = singlereadsPerBcHistogram_YOutside;
	}

	public double[] getDuplexreadsPerBcHistogram_XWithin() {
		return duplexreadsPerBcHistogram_XWithin;
	}

	public void setDuplexreadsPerBcHistogram_XWithin(double[] duplexreadsPerBcHistogram_XWithin) {
		this.duplexreadsPerBcHistogram_XWithin = duplexreadsPerBcHistogram_XWithin;
	}

	public double[] getDuplexreadsPerBcHistogram_YWithin() {
		return duplexreadsPerBcHistogram_YWithin;
	}

	public void setDuplexreadsPerBcHistogram_YWithin(double[] duplexreadsPerBcHistogram_YWithin) {
		this.duplexreadsPerBcHistogram_YWithin = duplexreadsPerBcHistogram_YWithin;
	}

	public double[] getDuplexreadsPerBcHistogram_XOutside() {
		return duplexreadsPerBcHistogram_XOutside;
	}

	public void setDuplexreadsPerBcHistogram_XOutside(double[] duplexreadsPerBcHistogram_XOutside) {
		this.duplexreadsPerBcHistogram_XOutside = duplexreadsPerBcHistogram_XOutside;
	}

	public double[] getDuplexreadsPerBcHistogram_YOutside() {
		return duplexreadsPerBcHistogram_YOutside;
	}

	public void setDuplexreadsPerBcHistogram_YOutside(double[] duplexreadsPerBcHistogram_YOutside) {
		this.duplexreadsPerBcHistogram_YOutside = duplexreadsPerBcHistogram_YOutside;
	}

	public double[] getReadPairsRemvoedCovAndNonCov() {
		// Parses a comma list stored in the single strand map; an entry that is not a number
		// throws.
		return getDataAsDouble(singleStrandConsensusMetrics.get("READ_PAIRS_REMOVED_COV_NONCOV"));
	}

	public double[] getReadPairsFilteredCovAndNonCov() {
		return getDataAsDouble(singleStrandConsensusMetrics.get("READ_PAIRS_FILTERED_COV_NONCOV"));
	}

	private double[] getDataAsDouble(String csv) {
		// Splits on commas with PipelineUtil, then parses each piece with Double.valueOf, which
		// accepts surrounding whitespace but throws NumberFormatException for other non-numeric
		// text.
		String dataStr[] = PipelineUtil.convertStringToArray(csv, ",");
		double[] data = new double[dataStr.length];
		for (int i = 0; i < dataStr.length; i++) {
			data[i] = Double.valueOf(dataStr[i]);
		}
		return data;
	}

	public String getValueFromDuplexConsensusMetrics(String key) {		
		// Returns the stored string, or prints a message and returns null when the map is unset or
		// lacks the key.
		if (duplexConsensusMetrics != null && duplexConsensusMetrics.containsKey(key)
				&& duplexConsensusMetrics.get(key) != null) {
			return duplexConsensusMetrics.get(key);
		}
		System.out.println("Unable to fetch value from Duplex Consensus Matrix "+ key);
		return null;
	}

	public String getValueFromSingleConsensusMetrics(String key) {
		// Same lookup for the single strand map.
		if (singleStrandConsensusMetrics != null && singleStrandConsensusMetrics.containsKey(key)
				&& singleStrandConsensusMetrics.get(key) != null) {
			return singleStrandConsensusMetrics.get(key);
		}
		System.out.println("Unable to fetch value from Single Consensus Matrix "+ key);
		return null;
	}

}
