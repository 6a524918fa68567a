/*
 * Draws QC charts with the JIDE chart library and writes each one as a PNG. printCoveragePlots
 * turns a Frequency of per-base read depths into a curve of the share of bases deeper than each
 * depth, plots it on a log x axis, and saves it under a name taken from the chart title.
 * createQQplot pairs the quantile lines of a reference file and a sample file.
 * createReferenceComparisonPlot builds one model per sample of log-ratio spread against binned
 * reference depth, and plotMultipleReferenceComparisonPlots overlays those models, as main does.
 * createQQplot and plotMultipleReferenceComparisonPlots write into joboutputFolder, so
 * setJoboutputFolder must be called before them, while printCoveragePlots takes its folder as an
 * argument.
 */
package com.telvizo.copynumber.QCMetrics;

import com.telvizo.copynumber.cnppet.utils.StringUtil;
import com.telvizo.genepanel.constants.QCMetricKeys;
import com.jidesoft.chart.Chart;
import com.jidesoft.chart.Legend;
import com.jidesoft.chart.PointShape;
import com.jidesoft.chart.annotation.AbstractLabel;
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
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JPanel;
import javax.swing.JWindow;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.stat.Frequency;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;

/*
 * Utility class to generate plots from QCMetrics data
 */

public class QCMetricsPlotter {

	/**
	 * Side length in pixels of every chart and of the off-screen images the charts are printed
	 * into.
	 */
	private int IMG_SZ = 500;
	private String sampleId = "";
	private String joboutputFolder = "";
	private double[] logRatioFitParams;

	public QCMetricsPlotter(String sampleId){

		this.sampleId = sampleId;
	}

	/**
	 * The PNG name comes from the chart title, so regionNameForTargetFile also shapes the name of
	 * the file saved in jobOutputFolder.
	 */
	public void printCoveragePlots(Frequency readDepths, String regionNameForTargetFile,String jobOutputFolder){

		Chart chart;
		double[][] dataPoints = null;

		dataPoints = targetCoveredVsDepth(readDepths);
		chart = plotCoverageVsDepth(dataPoints,regionNameForTargetFile);
		saveCharts(chart, jobOutputFolder);

	}

	/**
	 * Returns one row per distinct depth, in ascending order because Frequency iterates its values
	 * sorted. Each row holds the depth and 1 minus the cumulative share at or below it, which is
	 * the fraction of bases deeper than it. Depths {0,0,5,10} give (0,0.5), (5,0.25), (10,0).
	 * Values must have been added as whole numbers, which Frequency stores as Long, or the cast
	 * throws ClassCastException.
	 */
	private static double[][] targetCoveredVsDepth(Frequency readDepths){
		int i = 0;
		// read depth -> fraction of bases covered beyond that depth
		double[][] uniqueDepthCounts = new double[readDepths.getUniqueCount()][2];	

		for (Iterator<Comparable<?>> itr = readDepths.valuesIterator(); itr.hasNext();) {

			Long data = (Long) itr.next();
			int readDepth = (new Long(data)).intValue();		
			double percentage = readDepths.getCumPct(readDepth);

			uniqueDepthCounts[i][0] = readDepth;
			uniqueDepthCounts[i][1] = 1-percentage;
			i++;

		}	
		return uniqueDepthCounts;
	}


	private Chart plotCoverageVsDepth(final double[][] plotData,String regionNameForTargetFile){

		DefaultChartModel model = new DefaultChartModel(regionNameForTargetFile+QCMetricKeys.BLANK+QCMetricKeys.BLANK+QCMetricKeys.REGION_COVERED_VS_READ_DEPTH);
        Chart chart = new Chart(new Dimension(IMG_SZ, IMG_SZ));

		// Row 0 holds the lowest depth and is never plotted; when any base is uncovered that depth
		// is 0, which the log x axis would send to negative infinity. Fractions are scaled to
		// percentages to fit the 0 to 100 y axis.
		for (int j = 1; j < plotData.length; j++){
			model.addPoint(plotData[j][0], plotData[j][1]*100);
		}

		chart.setAnimateOnShow(false);
		final NumericAxis axisY = new NumericAxis(0, 100,QCMetricKeys.PERCENT_OF_STRING+QCMetricKeys.BLANK+regionNameForTargetFile + QCMetricKeys.BLANK + QCMetricKeys.BASES_STRING);
		// The axis starts at 1, where log10 is 0, and ends 20% past the highest depth, or at 100
		// when there are no rows.
		Axis axisX = new NumericAxis(1, plotData.length==0 ? 100 : (plotData[plotData.length -1][0]*1.2), QCMetricKeys.CUMULATIVE_READ_DEPTH);

		// Tick limit set 10% past the highest depth so that ticks stay inside the axis end: a top
		// depth of 250 gives an axis end of 300 and ticks below 275.
		final double xAxisEnd = plotData.length==0 ? 100 : (plotData[plotData.length -1][0]*1.1);

		final Font font = new Font("Arial", Font.PLAIN, 11);

		// Ticks depend only on xAxisEnd, not on the range passed in. The fixed values from 1 to
		// 100 are added while they stay below xAxisEnd, and the first one that does not stops all
		// further ticks.
		axisX.setTickCalculator(new DefaultNumericTickCalculator() {
			@Override
			public Tick[] calculateTicks(Range<Double> rangeDsiplayed) {
				int[] indicators = {1,5,10,20,30,50,100};
				List<Tick> tickList = new ArrayList<Tick>();
				boolean breaked = false;
				for (int i = 0; i < indicators.length; i++) {
					if(indicators[i] < xAxisEnd)
						tickList.add(new Tick(indicators[i], indicators[i] + ""));
					else {
						breaked = true;
						break;
					}
				}

				// Beyond 100, add log-spaced ticks up to the axis end
				if(!breaked) {
					// This block runs only when all seven fixed ticks fit, so xAxisEnd is above
					// 100. Ticks are spaced evenly in log10 from 100 up to xAxisEnd/1.2, using
					// more steps for larger depths, and then xAxisEnd itself is added. A top depth
					// of 1000 gives xAxisEnd 1100, a threshold near 917, six steps of about 0.16,
					// and ticks 144, 209, 302, 438, 633, then 1100. When xAxisEnd is 120 or less
					// the delta is not positive and nothing is added past 100.
					double logThreshold = xAxisEnd/1.2; 
					int pointsToHit = 2 + ((int) Math.log10(logThreshold))*2;
					double logTickDelta = (Math.log10(logThreshold) - Math.log10(100))/pointsToHit; 
					if(logTickDelta > 0) {
						for(int pointIndex = 1; pointIndex < pointsToHit; pointIndex++){
							int value = (int) Math.pow(10, 2 + pointIndex * logTickDelta);
							tickList.add(new Tick(value,value + ""));
						}
						int value = (int) xAxisEnd;
						tickList.add(new Tick(value, value + ""));		
					}
				}

				Tick[] ticks = new Tick[tickList.size()];
				return tickList.toArray(ticks);
			}

		});

		axisX.setTickFont(font);
		axisX.setTickLabelRotation(Math.PI/2);
		axisX.setTicksVisible(true);

		chart.setYAxis(axisY);
		chart.setXAxis(axisX);
		// Log scale on x, so equal ratios of depth get equal spacing: 1 to 10 spans as much as 10
		// to 100.
		axisX.setAxisTransform(new LogTransform());
		chart.setAllowTickLabelOverlap(true);
		ChartStyle styleLine = new ChartStyle(Color.red);
        styleLine.setLineWidth(2);

		chart.setAnimateOnShow(false);
		chart.addModel(model, styleLine);

		// saveCharts reads this title back to name the PNG, so changing the title renames the
		// output file.
		chart.setTitle(StringUtil.getsampleIdWithoutTimeStamp(this.sampleId)+QCMetricKeys.BLANK+regionNameForTargetFile+QCMetricKeys.DASH+QCMetricKeys.REGION_COVERED_VS_READ_DEPTH);

		return chart;
	}

	/*
	 * Creates QQ plot using sample and reference files 
	 */
	public void createQQplot(String refDepthQuantileFile, String sampleDepthQuantileFile){

		double xMax =0;
		String yTitle = "";
		String xTitle = "";

		String chartTitle = "Sample Reference Q-Q plot";
		String fileName = "SampleReferenceQQ";

		ChartStyle pointStyle = new ChartStyle(Color.red, PointShape.CIRCLE);
		
		DefaultChartModel modelContent = new DefaultChartModel(chartTitle);
		DefaultChartModel modelDiagonal = new DefaultChartModel();

        Chart chart = new Chart(new Dimension(IMG_SZ, IMG_SZ));
		chart.setTitle(chartTitle);

		try
		{	

			BufferedReader br1 = new BufferedReader(new FileReader(refDepthQuantileFile));
			BufferedReader br2 = new BufferedReader(new FileReader(sampleDepthQuantileFile));

			String line1, line2;
			// Reads both files in step and stops at the end of the shorter one. Each pair of
			// second-column values becomes one point, with the reference value as x and the sample
			// value as y, and xMax tracks the largest value seen in either file.
			while ((line1 = br1.readLine()) != null && (line2 = br2.readLine()) != null) {

				String[] splits1 = line1.split("\t");
				String[] splits2 = line2.split("\t");

				modelContent.addPoint(Double.parseDouble(splits1[1]), Double.parseDouble(splits2[1]));
				xMax = (xMax < Math.max(Double.parseDouble(splits1[1]), Double.parseDouble(splits2[1]))) ? Math.max(Double.parseDouble(splits1[1]), Double.parseDouble(splits2[1])) : xMax;
			}

			// Both axes and the y = x guide line run from 0 to the ceiling of xMax, capped at 4: a
			// largest value of 2.3 gives 0 to 3, and points above 4 fall outside the axes.
			xMax = (xMax > 4) ? 4 : xMax;
			modelDiagonal.addPoint(0, 0).addPoint(Math.ceil(xMax), Math.ceil(xMax));

			chart.addModel(modelContent,pointStyle);
			chart.addModel(modelDiagonal);

			Axis xAxis = chart.getXAxis();
			xAxis.setRange(new NumericRange(0, Math.ceil(xMax)));
			xAxis.setLabel("Reference Quantiles");

			Axis yAxis = chart.getYAxis();
			yAxis.setRange(new NumericRange(0, Math.ceil(xMax)));
			yAxis.setLabel("Sample Quantiles");
			
			chart.setAnimateOnShow(false);

	      	br1.close();
			br2.close();
			
            chart.print(new BufferedImage(IMG_SZ, IMG_SZ, BufferedImage.TYPE_INT_RGB).getGraphics());
            // Each call overwrites SampleReferenceQQ.png in joboutputFolder. Any exception,
            // including one from a line without a second column, is printed, and no image is
            // written.
            ChartUtils.writePngToFile(chart, new File(joboutputFolder + "/" + fileName + ".png"));
		}
		
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If reading fails, the exception is printed and the model comes back with no points and no
	 * name.
	 */
	public DefaultChartModel createReferenceComparisonPlot(String refReadDepthFile, String sampleReadDepthFile, String plotTitle){

		String refLine = "";
		String sampleLine = "";

		HashMap<String,Double> refReadDepthChrws = new HashMap<String,Double>();
		HashMap<String,Double> sampleReadDepthChrws = new HashMap<String,Double>();
		double value1 = 0.0, value2 = 0.0, maxBinValue = 0.0; 
		double minLogRatio = -100, maxLogRatio = 100;
		double sampleDepth, refDepth;
		int binCount = 20;
		double xMax = 0.0, yMax=0.0;

		DefaultChartModel refComparisonModel = new DefaultChartModel();
		HashMap<Double, ArrayList<Double>> binnedReadLogRatios = new HashMap<Double, ArrayList<Double>>();
		ArrayList<Double> refDepthValues = new ArrayList<Double>();
		TDoubleArrayList logRatioValues = new TDoubleArrayList();

		try
		{			
			BufferedReader br1 = new BufferedReader(new FileReader(refReadDepthFile));
			BufferedReader br2 = new BufferedReader(new FileReader(sampleReadDepthFile));

			// Lines are paired by position. A pair is dropped when either line starts with chrX or
			// chrY, or when either depth is 0, so a zero never reaches the ratio's logarithm.
			while ((refLine = br1.readLine()) != null && (sampleLine = br2.readLine()) != null) {

				if(refLine.startsWith("chrX") || refLine.startsWith("chrY") || sampleLine.startsWith("chrX") || sampleLine.startsWith("chrY")){

					continue;
				}
				String[] splits1 = refLine.split("\t");
				String[] splits2 = sampleLine.split("\t");

				if((Double.parseDouble(splits1[1]) == 0.0) || (Double.parseDouble(splits2[1]) == 0.0)){
					continue;
				}

				// Each file is keyed by its own first column, and the sample value is later
				// fetched with the reference key. Both files must therefore list the same
				// intervals: a reference key missing from the sample map unboxes null and throws,
				// and the outer catch prints the exception.
				refReadDepthChrws.put(splits1[0], Double.parseDouble(splits1[1]));
				sampleReadDepthChrws.put(splits2[0], Double.parseDouble(splits2[1]));
				refDepthValues.add(Double.parseDouble(splits1[1]));
			}

			br1.close();
			br2.close();
	
			// Sorting and getting percentile values for ref depth coverage values
			Object[] x = refDepthValues.toArray();

			Double depthValues[] = new Double[x.length];

            for (int i = 0; i < x.length; i++) {
            	depthValues[i] = (Double) x[i];
            }
            
			double[] depthValuesPrimitive = ArrayUtils.toPrimitive(depthValues);
			Arrays.sort(depthValuesPrimitive);
			Percentile percentile = new Percentile();
			percentile.setData(depthValuesPrimitive);
			
			// Builds 21 bin edges: 0, then the 5th, 10th, ... 100th percentiles of the reference
			// depths, so each of the 20 bins holds about a twentieth of the intervals.
			// 100/binCount is integer division, giving 5 here.
			double[] ranges = new double[binCount+1];
			ranges[0] = 0.0;
			
			for(int i=1 ;i<ranges.length ; i++){
				ranges[i] = percentile.evaluate(i*(100/binCount));
			}

			for (String key : refReadDepthChrws.keySet()) {

				refDepth = refReadDepthChrws.get(key);
				sampleDepth = sampleReadDepthChrws.get(key);

				if( (refDepth == 0) || (sampleDepth == 0))
					continue;

				// Log base 2 of reference over sample depth: reference 1.0 and sample 0.5 give 1,
				// and equal depths give 0.
				value1 = Math.log(refDepth/sampleDepth)/Math.log(2);
				logRatioValues.add(value1);

				// A positive depth lies above edge 0 and at or below the 100th-percentile edge,
				// which is the largest reference depth. The bin is therefore 1 to 20, and
				// bucketCount-1 stays a valid index. The key is the bin midpoint: edges 0.8 and
				// 0.9 give 0.85.
				int bucketCount = findBucket(refDepth, ranges);
				double binValueKey = (ranges[bucketCount] + ranges[bucketCount-1])/2;
     		        				
				// Group log ratios by the midpoint of their depth bin
				if(binnedReadLogRatios.containsKey(binValueKey)){

					ArrayList<Double> tmpLogRatioValues = binnedReadLogRatios.get(binValueKey);
					tmpLogRatioValues.add(value1);
					binnedReadLogRatios.replace(binValueKey, tmpLogRatioValues);

				}
				else{

					ArrayList<Double> tmpLogRatioValues = new ArrayList<Double>();
					tmpLogRatioValues.add(value1);
					binnedReadLogRatios.put(binValueKey,tmpLogRatioValues);					
				}

				minLogRatio = value1 > minLogRatio ? value1 : minLogRatio;
				maxLogRatio = value1 < maxLogRatio ? value1 : maxLogRatio;
			}

			// TreeSet orders the bin midpoints, so points are added from low to high depth.
			// StandardDeviation defaults to the bias-corrected sample form, which divides by n -
			// 1.
			TreeSet<Double> keys = new TreeSet<Double>(binnedReadLogRatios.keySet());
			StandardDeviation evaluate = new StandardDeviation();

			try {

				for (Double key : keys) {

					ArrayList<Double> logRatiosInBin = binnedReadLogRatios.get(key);  
					double[] tmpLogRatioValues = ArrayUtils.toPrimitive(logRatiosInBin.toArray(new Double[logRatiosInBin.size()]));
					double tmpStd = evaluate.evaluate(tmpLogRatioValues);  

					xMax = xMax > tmpStd ? xMax : tmpStd;
					yMax = yMax > (key) ? yMax : (key);    		        	

					// A bin with zero spread, such as one holding a single value, is left off
					// the plot.
					if(evaluate.evaluate(tmpLogRatioValues) == 0)
						continue;

					// x is the bin's midpoint reference depth and y is the spread of that bin's
					// log ratios.
					refComparisonModel.addPoint((key), evaluate.evaluate(tmpLogRatioValues));            		     
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}

			// The model is named after the sample file, so S1_referenceReadDepth.txt becomes S1.
			refComparisonModel.setName(new File(sampleReadDepthFile).getName().replace("_referenceReadDepth.txt", ""));

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return refComparisonModel;
	}

	/**
	 * Overlays the models on fixed axes, x from 0 to 3 and y from 0 to 1, so points outside that
	 * window are not shown. The chart is written with the legend underneath as
	 * ReferenceComparison.png in joboutputFolder.
	 */
	public void plotMultipleReferenceComparisonPlots(DefaultChartModel[] models, String referenceFile){

		Color[] colors = {Color.red, Color.blue, Color.magenta, Color.orange, Color.green, Color.black, Color.pink, Color.yellow};
		Color colorUsed = Color.red;

		String fileName = "ReferenceComparison";

        Chart chart = new Chart(new Dimension(IMG_SZ, IMG_SZ));
		chart.setTitle("Reference comparison plot - "+new File(referenceFile).getName().replace("_referenceReadDepth.txt", ""));

		Legend legendFortitle = new Legend(chart, 2);  

		for(int i=0 ; i<models.length ; i++){

			// Indices 0 to 6 take the first seven colors in order, and every later model is dark
			// gray.
			if(i < colors.length-1)
				colorUsed = colors[i];
			else 
				colorUsed = Color.darkGray;

			ChartStyle pointStyle = new ChartStyle(colorUsed, PointShape.CIRCLE, colorUsed);

			chart = chart.addModel(models[i], pointStyle);
		}

		try
		{			
			Axis xAxis = chart.getXAxis();
			int xMax = 3, yMax=1;
			xAxis.setRange(new NumericRange(0, Math.ceil(xMax)));
			xAxis.setLabel("Normalized Coverage w.r.t average read depth");

			Axis yAxis = chart.getYAxis();
			yAxis.setRange(new NumericRange(0,Math.ceil(yMax)));
			yAxis.setLabel("Standard deviation of log-ratios");

			chart.setAnimateOnShow(false);

			JPanel p = new JPanel();
		    p.add(legendFortitle);

		    // Chart and legend are laid out in an undisplayed JWindow so that pack can size them
		    // before the panel is written. JWindow needs a display, so it throws HeadlessException
		    // in a headless JVM.
		    JWindow tmp = new JWindow();
	        JPanel panel = (JPanel) tmp.getContentPane();
	        panel.setLayout(new BorderLayout());
	        panel.add(chart, BorderLayout.CENTER);
	        panel.add(p, BorderLayout.SOUTH);
	        tmp.pack();
	        panel.validate();
	        panel.repaint();
	        ChartUtils.writePngToFile(panel, new File(joboutputFolder + "/"+ fileName +".png" ));  
	        tmp.dispose();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void createPowerCalculationPlot(){
	}

	/**
	 * Returns the first i with values[i-1] < refDepth <= values[i], or 0 when none matches. With
	 * edges {0, 0.5, 1.0}, 0.5 gives 1, 0.7 gives 2, and both 0 and 1.2 give 0.
	 */
	private int findBucket(double refDepth, double[] values){

		int bucketNumber = 0;
		double lowerLimit, upperLimit;

		for(int i=1 ; i<values.length ; i++){

			lowerLimit = values[i-1];
			upperLimit = values[i];

			if(refDepth > lowerLimit && refDepth <= upperLimit){

				bucketNumber = i;
				break;
			}
		}

		return bucketNumber;
	}


	private void saveCharts(Chart chart, String joboutputFolder){

		// The title label, with all whitespace removed, becomes the file name: a title "A B-C" is
		// saved as AB-C.png.
		String imageName = ((AbstractLabel) (Object) chart.getTitle()).getLabel().replaceAll("\\s+","");

        chart.print(new BufferedImage(IMG_SZ, IMG_SZ, BufferedImage.TYPE_INT_RGB).getGraphics());
		try {
			ChartUtils.writePngToFile(chart, new File(joboutputFolder + "/" + imageName + ".png" ));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}


	public String getJoboutputFolder() {
		return joboutputFolder;
	}
	public void setJoboutputFolder(String joboutputFolder) {
		this.joboutputFolder = joboutputFolder;
	}


	/*
	 * Builds demo reference comparison plots from the .txt files in a folder
	 */
	public static void main(String args[]){


		int k=1;
		String folderPath = "C:/ExampleProjects/SureCall/Data/refPlot/";
		QCMetricsPlotter plotter = new QCMetricsPlotter("test");
		plotter.setJoboutputFolder(folderPath);
		File resourcePlotsDir;
		List<File> allRefDepthFiles = null;
		ArrayList<DefaultChartModel> comparisonModels = new ArrayList<DefaultChartModel>();

		resourcePlotsDir = new File(folderPath);

		// Lists only the .txt files directly in the folder, since a null directory filter means
		// subfolders are not searched. The file at index k = 1 is the reference, and every other
		// file is compared with it. At least two files are needed, and which one lands at index 1
		// depends on listing order.
		allRefDepthFiles = new ArrayList<File>(FileUtils.listFiles(resourcePlotsDir, new WildcardFileFilter("*.txt"), null));

		for (int j = 0; j < allRefDepthFiles.size(); j++) {
			if(j != k){
				comparisonModels.add(plotter.createReferenceComparisonPlot(allRefDepthFiles.get(k).getAbsolutePath(), allRefDepthFiles.get(j).getAbsolutePath(), "Reference Plot "+j));
			}
		}

		DefaultChartModel[] chartModels = new DefaultChartModel[comparisonModels.size()];
		comparisonModels.toArray(chartModels);
		plotter.plotMultipleReferenceComparisonPlots(chartModels, allRefDepthFiles.get(k).getAbsolutePath());
	}

    /**
     * Base-10 log mapping for the coverage plot's x axis; inverseTransform undoes transform, so
     * chart positions map back to depths.
     */
    class LogTransform implements InvertibleTransform<Double> {
        @Override
        public Double transform(final Double x) {
            // An input of 0 gives negative infinity, and a negative input gives NaN.
            return Math.log10(x);
        }
        @Override
        public Double inverseTransform(final Double x) {
            return Math.pow(10,x);
        }
    }

}
