/*
 * Builds one QC report PDF per sample as a Spring Batch step. beforeStep reads the job properties
 * and each sample's data file into parallel arrays indexed by sample position. It also waits for
 * any exon-table writer threads and collects below-threshold exon cells, either from a shared job
 * property or from each sample's _ExonsBelowThreshold.bed file. For each sample, execute writes a
 * <sampleId>_qc.xml file from its _QCMetrics.properties, chart image paths and the exon table,
 * then renders that XML through an XSLT stylesheet and Apache FOP into <sampleId>_QCreport.pdf and
 * lists the generated files on the console. beforeStep must fill the arrays and the static
 * threshold before execute runs, and when the QC metric flag is false both methods return early.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.job.util.IReportGeneratorTagKeys;
import com.telvizo.genepanel.job.util.MutationJobUtil;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.AbstractSingleSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.GenePanelDateUtil;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.ReferenceUtil;
import com.telvizo.utils.ClasspathUriResolver;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.utils.ExtendedHashMap;
import com.telvizo.utils.ReportUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.fop.apps.FOURIResolver;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

/*
 * 
 * This class is responsible for generating the QC report. 
 * 
 */
public class ReportGeneratorStep extends BasicStep {
	/**
	 * Output directory from the "jobOutputDir" job property. The per-sample metrics properties,
	 * qc.xml, chart PNGs and PDF are all read from or written under it.
	 */
	String outputFilePath;
	/**
	 * Stylesheet stream chosen in beforeStep (CNV or standard). It is consumed once, when execute
	 * builds the single Transformer shared by all samples.
	 */
	InputStream xsltfile;

	/**
	 * These arrays are parallel: index i refers to the i-th data file of the data set, and
	 * beforeStep sizes each of them to dataSetSize.
	 */
	String[] inputBamNames;
	/**
	 * Sample type per sample, or "" when the data file has no SAMPLE_TYPE. execute uses non-empty
	 * values as message keys for the console labels.
	 */
	String[] analyizedFileTypes;

	/**
	 * Assay type per sample; addQCChartSection reads only entry 0.
	 */
	String[] assayTypes;

	private String[] sample_ids;

	/**
	 * Full paths under the job folder. Entries stay null for data files that are not
	 * AbstractSingleSureCallDataFile, and execute maps null to an empty path so exists() is false.
	 */
	private String[] coverageFiles;
	private String[] regionBelowFiles;
	private String[] exonBelowFiles;
	private String[] sample_names;

	/**
	 * PDF file of the sample being processed; execute reassigns it for each sample.
	 */
	private File pdffile;

	/**
	 * One list of exon table cells per sample, in data set order, flattened four cells per table
	 * row. execute reads entry i for sample i.
	 */
	private ArrayList<ArrayList<String>> exonTableList = new ArrayList<ArrayList<String>>();

	/**
	 * Raw QC metric flag. Only a non-null value that does not parse as true skips the report, so a
	 * missing flag still produces reports.
	 */
	private String isQCStepSelected;
	private JobArguments jobArguments;
	private String jobFolderPath;

	/**
	 * Static, so the value read from the analysis parameters in beforeStep is shared by all
	 * instances. writeExonTable parses it as an int for the fourth column heading, e.g. "20" gives
	 * "... &lt; 20".
	 */
	private static String threshold = "20";

	// Get an instance of class Logger from Log4j API
	private static Logger objLogger = Logger.getLogger(ReportGeneratorStep.class.getName());

	/**
	 * This method does a set up for the variables we need to run the steps from the sureCallJobArgs.
	 */
	@Override
	public void beforeStep(final StepExecution stepExecution) {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "beforeStep"));
		jobArguments = sureCallJobArgs.getJobArguements();
		jobFolderPath = sureCallJobArgs.getJobFolderPath();
		ExtendedHashMap hashMap = jobArguments.getJobProperties();
		hashMap.setChangeNeeded(false);
		outputFilePath = (String) hashMap.get("jobOutputDir");
		String analysisType = (String) hashMap.get("ANALYSIS_TYPE");
		// Only the ANALYSIS_TYPE value CNV, in any letter case, selects the CNV stylesheet; a
		// missing type falls through to the standard one.
		if(analysisType != null && analysisType.equalsIgnoreCase("CNV"))
		{
			xsltfile = ReportGeneratorStep.class.getResourceAsStream("/config/QC_CNV.xsl");
		}
		else{
			xsltfile = ReportGeneratorStep.class.getResourceAsStream("/config/QC.xsl");
		}
		ISureCallDataFile sureCallDataFile = jobArguments.getSureCallDataFile();
		Properties paramMap = sureCallDataFile.getAnalysisMethod().getParamMap();
		// Overwrites the static threshold used by every later writeExonTable call.
		threshold = paramMap.getProperty(IParameters.READ_DEPTH_THRESHOLD);
		ArrayList<AbstractSureCallDataFile> dataSet = sureCallDataFile.getDataList();
		isQCStepSelected = (String) paramMap.get(IParameters.QC_METRIC_FLAG);
		// Returning here leaves the per-sample arrays unset; execute checks the same flag first
		// and returns before touching them.
		if ((isQCStepSelected != null) && (!(Boolean.parseBoolean(isQCStepSelected)))) {
			objLogger.debug(PipelineUtil.getDebugMsg(1131,
					"beforeStep QC Not selected"));
			return;

		} else {
			// The writer threads are joined before QCREPORT_BAD_EXONS_TABLE is read, so the list
			// they fill is complete when it is converted.
			List<Thread> list = (List<Thread>) hashMap.get("WritingThreads");
			if (list != null && !list.isEmpty()) {
				waitForWritingExonTable(list);
			}
			// The loop count comes from MutationJobUtil rather than directly from dataSet.size(),
			// and every array and index below uses this count.
			int dataSetSize = MutationJobUtil.getDataFileSizeForAIO(sureCallDataFile, dataSet.size());

			// Converts the per-sample maps into flat cell lists. Entry i is stored on data file i
			// as a string property, so the list must hold at least dataSetSize entries.
			List<List<String>> badExonTableList = getBadExonTableList((List<LinkedHashMap<String, String>>) hashMap
					.get("QCREPORT_BAD_EXONS_TABLE"));
			if (badExonTableList != null) {

				for (int i = 0; i < dataSetSize; i++) {
					jobArguments.getSureCallDataFile().getDataList().get(i)
							.setProperty("QCREPORT_BAD_EXONS_TABLE", PipelineUtil.convertListToString(badExonTableList.get(i)));
				}
			}

			inputBamNames = new String[dataSetSize];
			analyizedFileTypes = new String[dataSetSize];
			assayTypes = new String[dataSetSize];

			sample_ids = new String[dataSetSize];
			coverageFiles = new String[dataSetSize];
			regionBelowFiles = new String[dataSetSize];
			exonBelowFiles = new String[dataSetSize];
			sample_names = new String[dataSetSize];
			for (int i = 0; i < dataSetSize; i++) {
				AbstractSureCallDataFile dataFile = dataSet.get(i);
				// Data files that are not single data files get a null name here.
				inputBamNames[i] = dataFile instanceof AbstractSingleSureCallDataFile ? ((AbstractSingleSureCallDataFile) dataFile).getFilePaths() : null;
				sample_ids[i] = dataFile.getSampleInfo().getSampleID();
				sample_names[i] = dataFile.getSampleInfo().getSampleName();
				if (dataFile instanceof AbstractSingleSureCallDataFile) {
					coverageFiles[i] = jobFolderPath + File.separator + ((AbstractSingleSureCallDataFile) dataFile).getCoverageFilePath();
					regionBelowFiles[i] = jobFolderPath + File.separator + dataFile.getSampleInfo().getSampleID() + "_RegionsBelowThreshold.bed";
					exonBelowFiles[i] = jobFolderPath + File.separator + dataFile.getSampleInfo().getSampleID() + "_ExonsBelowThreshold.bed";
				}
				// A missing SAMPLE_TYPE becomes an empty string, which execute prints without a
				// message lookup.
				if (dataFile.getSampleProperties().get("SAMPLE_TYPE") != null) {
					if (((String) dataFile.getSampleProperties().get("SAMPLE_TYPE")) != "") {
						analyizedFileTypes[i] = (String) dataFile.getSampleProperties().get("SAMPLE_TYPE");
					} else {
						analyizedFileTypes[i] = " " + (String) dataFile.getSampleProperties().get("SAMPLE_TYPE");
					}
				} else {
					analyizedFileTypes[i] = "";
				}
				assayTypes[i] = (String) dataFile.getDesignInfo().get("ASSAY");

				// Reads the stored string back as a list. When that list is empty,
				// getExonsFromFile fills it in place from the sample's BED file.
				ArrayList<String> convertStringToList = PipelineUtil.convertStringToList((String) dataFile.getProperty("QCREPORT_BAD_EXONS_TABLE"));

				getExonsFromFile(i, convertStringToList);

				// Added in loop order, so the exonTableList index matches the sample index used in
				// execute.
				exonTableList.add(convertStringToList);

				// Removing the shared entries once they are copied means later readers of the job
				// properties see neither the table nor the finished threads. Repeating the removal
				// on later iterations has no further effect.
				hashMap.remove("QCREPORT_BAD_EXONS_TABLE");
				hashMap.remove("WritingThreads");
			}
		}
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "beforeStep"));
	}

	/**
	 * Blocks until every thread in the list that is still alive has finished. An interrupt is
	 * printed, and the wait continues with the next thread.
	 */
	private void waitForWritingExonTable(List<Thread> list) {
		for (Thread thread : list) {
			if(thread.isAlive()){
				try {
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Flattens each sample's map into one cell list: every key is split on tabs and its value is
	 * appended after the parts. A key "G1\tT1\t3" with value "15" yields the cells G1, T1, 3, 15,
	 * which is one four-cell exon table row. Null input returns null, so the caller skips copying.
	 */
	private List<List<String>> getBadExonTableList(List<LinkedHashMap<String, String>> linkedHashMaps)
	{
		List<List<String>> badExons = new ArrayList<List<String>>();
		if(linkedHashMaps == null){
			return null;
		}
		for (LinkedHashMap<String, String> linkedHashMap : linkedHashMaps) {
			List<String> temp = new ArrayList<String>();
			Set<String> keySet = linkedHashMap.keySet();
			for (String key : keySet) {
				String[] split = key.split("\t");
				temp.addAll(Arrays.asList(split));
				temp.add(linkedHashMap.get(key));
			}
			badExons.add(temp);
		}
		return badExons;
	}
	/**
	 * Fallback used only when the sample has no cells yet. It reads
	 * <jobFolder>/<sampleId>_ExonsBelowThreshold.bed and appends fields to the caller's list in
	 * place. A missing file leaves the list empty, and read errors are printed.
	 */
	private void getExonsFromFile(int i, ArrayList<String> convertStringToList) {
		
		if(convertStringToList == null || convertStringToList.isEmpty())
		{
		File badExonsTableFile = new File(jobFolderPath, sample_ids[i] + "_ExonsBelowThreshold.bed");
		if(badExonsTableFile.exists()){
			try {
				BufferedReader br = new BufferedReader(new FileReader(badExonsTableFile));
				String strLine = "", reportLine = "";
				while ((strLine = br.readLine()) != null) {
					strLine = strLine.trim();
					// Header and comment lines starting with '#' contribute no cells.
					if(strLine.startsWith("#")){
						continue;
					}
					String[] splits = strLine.split("\t");
					// The first three tab-separated fields are skipped. For
					// "chr1\t100\t200\tG1\tT1\t3\t15" the cells added are G1, T1, 3 and 15.
					for(int j=3;j<splits.length;j++){
						convertStringToList.add(splits[j]);
					}
				}
				br.close();
			} catch (FileNotFoundException e) {
				
				e.printStackTrace();
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
	}
		
	}

	/**
	 * This method is responsible for formatting the pdf and listing the
	 * generated report files in the console.
	 */
	public RepeatStatus execute(final StepContribution contri, final ChunkContext chunkContext) throws Exception {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "execute"));
		// Same check as beforeStep. When QC is not selected the per-sample arrays were never
		// created, so returning here is required.
		if ((isQCStepSelected != null) && (!(Boolean.parseBoolean(isQCStepSelected)))) {
			return RepeatStatus.FINISHED;

		}
		StreamSource xsltSource = new StreamSource(xsltfile);

		// One FOP factory and one user agent serve all samples in this run.
		FopFactory fopFactory = FopFactory.newInstance();

		FOUserAgent foUserAgent = fopFactory.newFOUserAgent();

		try {

			// Loads the FOP configuration from the classpath before any Fop is created.
			Configuration cfg = new DefaultConfigurationBuilder().build(ReportGeneratorStep.class.getResourceAsStream("/config/PDFConfig.xml"));
			fopFactory.setUserConfig(cfg);
			FOURIResolver ur = (FOURIResolver) fopFactory.getURIResolver();
			// Resources referenced during rendering are resolved through ClasspathUriResolver.
			ur.setCustomURIResolver(new ClasspathUriResolver());
			// Built once from xsltfile. That stream cannot be read again, so this transformer is
			// reused for every sample.
			Transformer transformer = ReportUtil.getTransformer(xsltSource);
			// inputBamNames.length equals dataSetSize, so every per-sample array is indexed within
			// bounds.
			for (int i = 0; i < inputBamNames.length; i++) {

				// The PDF is rendered into memory and written to disk only after the transform
				// completes.
				OutputStream out = new ByteArrayOutputStream();
				File coverageFile = new File(coverageFiles[i] == null ? "" : coverageFiles[i]);
				Fop fop = fopFactory.newFop("application/pdf", foUserAgent, out);

				SAXResult res = new SAXResult(fop.getDefaultHandler());
				// Each sample has its own try block, so an exception for one sample is printed and
				// the loop moves on to the next.
				try {
					final File qcxmlFile = new File(outputFilePath, sample_ids[i] + "_qc.xml");

					// Must run before the transform, because it writes the qc.xml file that the
					// next line reads.
					generateXML(sample_ids[i], inputBamNames[i], sample_names[i], exonTableList.get(i));

					// The stylesheet turns the XML into XSL-FO, which is streamed into FOP's
					// handler; FOP renders the PDF bytes into out.
					transformer.transform(new StreamSource(qcxmlFile), res);
					pdffile = new File(outputFilePath, sample_ids[i] + "_QCreport.pdf");
					FileOutputStream fosPdf = new FileOutputStream(pdffile);
					OutputStream outPdf = new BufferedOutputStream(fosPdf);
					fosPdf = new FileOutputStream(pdffile);
					fosPdf.write(((ByteArrayOutputStream) out).toByteArray());
					fosPdf.close();

					outPdf.close();
					// Non-empty sample types are trimmed and looked up as message keys for the
					// console label; an empty type is printed as is.
					String typeProbe = analyizedFileTypes[i];
					if (analyizedFileTypes[i] != null && (!analyizedFileTypes[i].equalsIgnoreCase(""))) {
						typeProbe = Messages.getMessage(analyizedFileTypes[i].trim());
					}

					ConsoleWriter.writeToFile(true, Messages.getMessage(150122) + ":" + typeProbe, false);

					// Each generated file is listed as a blue underlined HTML link. If the PDF is
					// missing, a message is printed instead.
					if (pdffile.exists()) {
						ConsoleWriter.writeToFile(true, "<html><font color=\"#0000ff\"><u>" + pdffile.getAbsolutePath() + "</u></font></html>",
								false);
					} else {
						ConsoleWriter.writeToFile(true, Messages.getMessage(150987), false);
					}

					// The coverage, region and exon BED files are listed only when they exist.
					// Null paths were mapped to "", so those samples skip these entries.
					if (coverageFile.exists()) {
						ConsoleWriter.writeToFile(true, Messages.getMessage(152204) + ":" + typeProbe, false);
						ConsoleWriter.writeToFile(true, "<html><font color=\"#0000ff\"><u>" + coverageFile.getAbsolutePath() + "</u></font></html>",
								false);
					}

					File rgnBelowThr = new File(regionBelowFiles[i] == null ? "" : regionBelowFiles[i]);

					if (rgnBelowThr.exists()) {
						ConsoleWriter.writeToFile(true, Messages.getMessage(152349) + ":" + typeProbe, false);
						ConsoleWriter.writeToFile(true,
								"<html><font color=\"#0000ff\"><u>" + rgnBelowThr.getAbsolutePath() + "</u></font></html>", false);
					}
					File exonBelowThr = new File(exonBelowFiles[i] == null ? "" : exonBelowFiles[i]);

					if (exonBelowThr.exists()) {
						ConsoleWriter.writeToFile(true, Messages.getMessage(152350) + ":" + typeProbe, false);
						ConsoleWriter.writeToFile(true,
								"<html><font color=\"#0000ff\"><u>" + exonBelowThr.getAbsolutePath() + "</u></font></html>", false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "execute"));
		return RepeatStatus.FINISHED;
	}

	/**
	 * Reports completion regardless of per-sample errors, which execute only prints.
	 */
	@Override
	public ExitStatus afterStep(final StepExecution stepExecution) {
		return ExitStatus.COMPLETED;
	}

	/**
	 * Builds the QC XML for one sample. It reads metrics from <sampleId>_QCMetrics.properties in
	 * the output directory and, for CNV jobs, extra metrics from a noise properties file in the
	 * same directory, then passes both maps to printMetricsOutput. If the metrics file cannot be
	 * read, the error is printed and no new XML is written.
	 */
	private void generateXML(String sampleId, String inputBamName, String sampleAlias, ArrayList<String> exonList) {
		File propertiesFile = new File(outputFilePath, sampleId + "_QCMetrics.properties");

		try {
			TreeMap<Object, MultiMap> metricsMap = getMetricsMap(propertiesFile);
			TreeMap<Object, MultiMap> cnvMetricsMap = new TreeMap<Object, MultiMap>();
			// get the additional cnv metrics map using noise properties file
			if (isCNVAnalysis()) {
				File dir = propertiesFile.getParentFile();
				// Matches only files whose name equals the NOISE_PROPERTIES_FILE property, which
				// defaults to "noise.properties".
				File[] noiseProp = dir.listFiles(new FilenameFilter() {
					String fileName = PipelineUtil.getProperty("NOISE_PROPERTIES_FILE",
							"noise.properties");

					@Override
					public boolean accept(File dir, String name) {
						if (name.equals(fileName)) {
							return true;
						}
						return false;
					}
				});
				// The noise file is used only when exactly one match exists; otherwise the CNV map
				// stays empty and the CNV section has no groups.
				if (noiseProp != null && noiseProp.length == 1) {
					cnvMetricsMap = getMetricsMap(noiseProp[0]);
				}
			}
			printMetricsOutput(metricsMap, cnvMetricsMap, sampleId, inputBamName, sampleAlias, exonList);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses a metrics properties file into group, then metric, then the metric's list of values.
	 * StringTokenizer treats "###!!" as a set of delimiter characters, so any run of '#' or '!'
	 * separates tokens. The TreeMap keeps groups in natural key order.
	 */
	private TreeMap<java.lang.Object, MultiMap> getMetricsMap(File propertiesFile) throws FileNotFoundException, IOException {
		Properties metricsProperties = new Properties();
		Object key;
		key = null;
		// Load the properties file
		FileInputStream in;
		in = new FileInputStream(propertiesFile);

		metricsProperties.load(in);
		in.close();
		Iterator<Map.Entry<Object, Object>> entryIter = metricsProperties.entrySet().iterator();

		TreeMap<Object, MultiMap> qcMetricsHash = new TreeMap<Object, MultiMap>();
		while (entryIter.hasNext()) {
			Map.Entry<Object, Object> e = entryIter.next();

			String pivot = e.getKey().toString();

			StringTokenizer st = new StringTokenizer(pivot, "###!!");

			// Each key needs at least two tokens, because nextToken throws otherwise; tokens after
			// the second are ignored. The key "Coverage###!!Mean" gives group Coverage and metric
			// Mean.
			Object qcGroupKey = st.nextToken();
			Object metricKey = st.nextToken();

			// MultiValueMap collects repeated puts for one key into a list instead of replacing
			// the value.
			MultiMap qcMapData = (MultiMap) qcMetricsHash.get(qcGroupKey);

			if (qcMapData == null) {
				qcMapData = new MultiValueMap();
				qcMetricsHash.put(qcGroupKey, qcMapData);
			}
			String value = e.getValue().toString();
			// The value "Mean depth###!!120.5" adds "Mean depth" and then "120.5" under its
			// metric, and addMetrics reads them as description (index 0) and value (index 1).
			st = new StringTokenizer(value, "###!!");
			while (st.hasMoreTokens()) {
				qcMapData.put(metricKey, st.nextToken());
			}
		}

		return qcMetricsHash;
	}

	/**
	 * This function writes the QC report data of a sample to its XML file.
	 */
	public void printMetricsOutput(final TreeMap<Object, MultiMap> metricsMap, final TreeMap<Object, MultiMap> cnvMetricsMap, final String sampleID,
			final String inputBamName, final String sampleAlias, final ArrayList<String> exonList) {

		// Writes <outputDir>/<sampleId>_qc.xml in a fixed element order. The order is: header
		// texts and fonts, sample attributes, author, metric groups, CNV metrics when applicable,
		// chart images, and finally the exon table.
		PrintWriter out = null;
		final Object noExonsAvailable = null;
		final Object noGenesAvailable = null;

		final Object noTranscriptsAvailable = null;
		// The date is formatted as two-digit day, abbreviated month name and four-digit year.
		String date = GenePanelDateUtil.getDateFormat("dd MMM yyyy").format(new Date());
		String sampleGender = PipelineUtil.getSampleGender(jobArguments);
		String refGender = PipelineUtil.getReferenceGender(jobArguments);
		String referenceName = PipelineUtil.getReferenceName(jobArguments);
		try {
			final File xmlFile = new File(outputFilePath, sampleID + "_qc.xml");
			// The same encoding, defaulting to UTF-16, is used both in the XML declaration and as
			// the writer's charset, so the two agree.
			final String encoding = PipelineUtil.getProperty("XML_ENCODING", "UTF-16");
			out = new PrintWriter(xmlFile, encoding);

			out.println("<?xml version=\"" + PipelineUtil.getProperty("XML_VERSION", "1.0") + "\" encoding=\"" + encoding + "\"?>");
			out.println("<qc>");
			
			// for not release software it should have flag is_not_release_version
			String isNotReleaseVersion = PipelineUtil.getProperty("IS_NOT_RELEASED_VERSION");
			// The flag element is written only when the property equals "true", ignoring case and
			// surrounding spaces.
			if (isNotReleaseVersion != null && isNotReleaseVersion.trim().equalsIgnoreCase("true")) {
				out.print("<IS_NOT_RELEASED_VERSION>");
				out.print(true);
				out.print("</IS_NOT_RELEASED_VERSION>");

			}
			
			Locale applicationlocale = Messages.getApplicationDisplayLocale();
			// Font names are looked up from a message text joined with the display locale, so each
			// locale can configure its own fonts. A missing property prints as "null".
			String fontName = PipelineUtil.getProperty(Messages.getMessage(151645)+"_"+applicationlocale.toString());
			String otherFontName = PipelineUtil.getProperty(Messages.getMessage(151646)+"_"+applicationlocale.toString());
			
			out.print("\t<common_font>");
			out.print(fontName);
			out.println("</common_font>");
			out.print("\t<sectionHeader_font>");
			out.print(otherFontName);
			out.println("</sectionHeader_font>");
			
			out.println("<research_only>" + Messages.getMessage(151068) + "</research_only>");
			out.println("<sureCallVersion>" + Messages.getMessage(152608) + Messages.getMessage(150000) + "</sureCallVersion>");

			out.println("<surecall_image>" + ReportUtil.getReportImage("QC_HEADER_IMAGE") + "</surecall_image>");
			out.println("<logo_image>/Config/reportImages/Agilent_logo.png</logo_image>");
			out.println("<pageText>" + IReportGeneratorTagKeys.page + "</pageText>");

			out.print("\t<tableHeader_image>");
			out.print("/Config/reportImages/TableHeader.png");
			out.println("</tableHeader_image>");

			out.println("<prepared_by>" + jobArguments.getUserDomain() + "</prepared_by>");
			out.println("<attributes>");

			out.println("<attribute>");
			out.println("<index>1</index>");
			out.println("<name>" + Messages.getMessage(151062) + " </name>");
			out.println("<value>" + sampleAlias + "</value>");
			out.println("</attribute>");			
			
			// The reference name attribute, and the reference gender attribute further down, are
			// added only when a reference name exists.
			if (referenceName != null) {
				out.println("<attribute>");
				out.println("<index>2</index>");
				out.println("<name>" + Messages.getMessage(151784) + ": </name>");
				out.println("<value>" + referenceName + "</value>");
				out.println("</attribute>");
			}
			
			out.println("<attribute>");
			out.println("<index>2</index>");
			out.println("<name>" + Messages.getMessage(151063) + " </name>");

			out.println("<value>" + date + "</value>");
			out.println("</attribute>");

			out.println("<attribute>");
			out.println("<index>2</index>");
			out.println("<name>" + Messages.getMessage(152684) + ": </name>");

			out.println("<value>" + sampleGender + "</value>");
			out.println("</attribute>");
			
			if (referenceName != null) {
				out.println("<attribute>");
				out.println("<index>2</index>");
				out.println("<name>" + Messages.getMessage(152685) + ": </name>");
				out.println("<value>" + refGender + "</value>");
				out.println("</attribute>");
			}
			
			out.println("<attribute>");
			out.println("<index>2</index>");
			out.println("<name>" + Messages.getMessage(152508) + ": </name>");
			// "hg19" remains only when jobArguments is null.
			String genomeBuild = "hg19";
			if(jobArguments != null){
				genomeBuild = jobArguments.getGenomeBuild();
			}
			out.println("<value>" + genomeBuild + "</value>");
			out.println("</attribute>");
			
			out.println("<attribute>");
			out.println("<index>2</index>");
			out.println("<name>" + Messages.getMessage(150350) + ": </name>");
			String designName = "";
			if(jobArguments != null){
				// The design name, the design ID and the fallback method name all come from the
				// first data file, so every sample's report shows the same design.
				designName = jobArguments.getSureCallDataFile().getDataList().get(0).getDesignInfo().get("DESIGN_NAME").toString();
			}
			out.println("<value>" + designName + "</value>");
			out.println("</attribute>");
			
			String design_id=null;
			// Any failure while reading DESIGN_ID is ignored. Missing or blank IDs are then
			// written as "NA".
			try{
				String outtemp=null;
				outtemp = jobArguments.getSureCallDataFile().getDataList().get(0).getDesignInfo().get("DESIGN_ID").toString(); 
				design_id=outtemp;
			}catch(Exception e)
			{
				
			}
			
			if(design_id==null || design_id.trim().isEmpty())
			{
				design_id = "NA";
			}
			out.println("<attribute>");
			out.println("<index>2</index>");
			out.println("<name>" + Messages.getMessage(150829) + ": </name>");
			out.println("<value>" + design_id + "</value>");
			out.println("</attribute>");
			
			
			out.println("<attribute>");
			out.println("<index>2</index>");
			out.println("<name>" + Messages.getMessagesOrNull("ANALYSIS_METHOD") + ": </name>");
			String methodName = "";
			if (jobArguments != null) {
				methodName = jobArguments.getSureCallDataFile().getAnalysisMethod().getName().toString();
			}
			// When the analysis method name is null or empty, the first sample's
			// SELECTED_ANALYSIS_METHOD is used instead.
			if(methodName == null || methodName.isEmpty())
			{
				methodName = jobArguments.getSureCallDataFile().getDataList().get(0).getSampleProperties().get("SELECTED_ANALYSIS_METHOD").toString();
			}
			out.println("<value>" + methodName + "</value>");
			out.println("</attribute>");
			
			out.println("</attributes>");
			
			

			out.println("<report_generated_by>");
			out.println("<prepared_by>");
			
			// A user name with exactly one underscore is split across two lines after the domain.
			// For example, "ab_cd" in domain "dom" prints "DOM \ AB " and then "CD"; any other
			// name prints on one line in upper case.
			String[] userNames = jobArguments.getUserName().toUpperCase().split("_");
			
			if(userNames.length == 2)
			{
				out.println(jobArguments.getUserDomain().toUpperCase() +" \\ "+ userNames[0] +" ");
				out.println(userNames[1]);
			
			}else{
				
				out.println(jobArguments.getUserDomain().toUpperCase() +" \\ "+ jobArguments.getUserName().toUpperCase());
				
			}
			
			out.println("</prepared_by>");
			out.println("</report_generated_by>");

			out.println("<report_generated_by_text>" + Messages.getMessage(151056) + "</report_generated_by_text>");
			out.println("<prepare_by_text>" + Messages.getMessage(151059) + "</prepare_by_text>");
			out.println("<sample_attr_text>" + Messages.getMessage(151060) + "</sample_attr_text>");

			out.println("<qc_metrics_text>" + Messages.getMessage(150541).toUpperCase() + "</qc_metrics_text>");
			int numberOfColumns = 0;

			// CNV metric groups are added only for CNV jobs; CNV charts are added for CNV or
			// REFERENCE jobs.
			boolean isCNVAnalysis = isCNVAnalysis();
			addMetricsSection(metricsMap, out);

			if (isCNVAnalysis) {
				addCNVMetricsSection(cnvMetricsMap, out);
			}

			addQCChartSection(sampleID, out);
			if (isCNVAnalysis || isReferenceAnalysis()) {
				addCNVChartSection(out);
			}

			out.println("<exon_table_text>" + "Exons table".toUpperCase() + "</exon_table_text>");
			writeExonTable(out, exonList);

			out.println("</qc>");
			out.flush();

		} catch (final FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (Exception e) {
			
			e.printStackTrace();
			return;
		} finally {
			// The writer is closed in finally whether or not an exception was printed, so the file
			// handle is released for the transform in execute.
			if (out != null) {
				
				out.close();
				out = null;
			}

		}
	}

	private boolean isCNVAnalysis() {
		boolean isCNV = false;
		// Concatenating "" turns a missing property into the text "null", which matches neither
		// CNV nor REFERENCE.
		String analysisType = jobArguments.getJobProperties().get("ANALYSIS_TYPE") + "";
		if (analysisType != null && analysisType.equalsIgnoreCase("CNV")) {
			isCNV = true;
		}
		return isCNV;
	}

	private boolean isReferenceAnalysis() {
		boolean isReferance = false;
		String analysisType = jobArguments.getJobProperties().get("ANALYSIS_TYPE") + "";
		if (analysisType != null && analysisType.equalsIgnoreCase("REFERENCE")) {
			isReferance = true;
		}
		return isReferance;
	}

	/**
	 * Writes one metricgroup element per group, in the TreeMap's key order, with the metrics
	 * inside each group sorted by name.
	 */
	private void addMetricsSection(TreeMap<java.lang.Object, MultiMap> metricsMap, PrintWriter out) {
		// Iterate through qcMap and printout each metric with its value

		for (Map.Entry<Object, MultiMap> entry : metricsMap.entrySet()) {

			out.println("  <metricgroup desc=\"" + entry.getKey().toString() + "\">");
			addMetrics(out, (MultiMap) entry.getValue(), true);
			out.println("  </metricgroup>");

		}
	}

	/**
	 * Same layout as addMetricsSection but uses the metricgroupCNV element, for the noise metrics.
	 */
	private void addCNVMetricsSection(TreeMap<java.lang.Object, MultiMap> metricsMap, PrintWriter out) {
		// Iterate through qcMap and printout each metric with its value

		for (Map.Entry<Object, MultiMap> entry : metricsMap.entrySet()) {

			out.println("  <metricgroupCNV desc=\"" + entry.getKey().toString() + "\">");
			addMetrics(out, (MultiMap) entry.getValue(), true);
			out.println("  </metricgroupCNV>");

		}
	}

	/**
	 * Each chart file name is the sample ID followed by message texts with all whitespace removed,
	 * joined by "-" and ending in ".png". Paths in the XML use forward slashes. Each image element
	 * carries two charts as name/path and name1/path1 attributes, built across several println
	 * calls.
	 */
	private void addQCChartSection(String sampleID, PrintWriter out) {
		out.println("<qc_charts_text>" + Messages.getMessage(151329).toUpperCase() + "</qc_charts_text>");

		String sampleIDWithoutTimeStamp = PipelineUtil.getsampleIdWithoutTimeStamp(sampleID);

		File chartFile = new File(outputFilePath, sampleID + Messages.getMessage(151331).replaceAll("\\s+", "") + "-" + Messages.getMessage(151328).replaceAll("\\s+", "") + ".png");

		out.println(" <image name=\"" + Messages.getMessage(151331) + "-" + Messages.getMessage(151328) + "\" path=\""
				+ chartFile.getAbsolutePath().replaceAll("\\\\", "/") + "\"");

		// Only the first sample's assay type is consulted; ASSAY_HALO selects a different name for
		// the second chart.
		String name1 = assayTypes[0].equals("ASSAY_HALO") ? Messages.getMessage(151503) : Messages.getMessage(151332);

		chartFile = new File(outputFilePath, sampleID + name1.replaceAll("\\s+", "") + "-" + Messages.getMessage(151328).replaceAll("\\s+", "") + ".png");

		out.println(" name1=\"" + name1 + "-" + Messages.getMessage(151328) + "\" path1=\"" + chartFile.getAbsolutePath().replaceAll("\\\\", "/")
				+ "\">");

		out.println("</image>");

		chartFile = new File(outputFilePath, sampleID + Messages.getMessage(151331).replaceAll("\\s+", "") + "-" + Messages.getMessage(151330).replaceAll("\\s+", "") + ".png");

		out.println(" <image name=\"" + Messages.getMessage(151331) + "-" + Messages.getMessage(151330) + "\" path=\""
				+ chartFile.getAbsolutePath().replaceAll("\\\\", "/") + "\"");

		chartFile = new File(outputFilePath, sampleID + Messages.getMessage(151331).replaceAll("\\s+", "") + "-" + Messages.getMessage(151356).replaceAll("\\s+", "") + ".png");

		out.println(" name1=\"" + Messages.getMessage(151331) + "-" + Messages.getMessage(151356) + "\" path1=\"" + chartFile.getAbsolutePath().replaceAll("\\\\", "/")
				+ "\">");

		out.println("</image>");

		File onTargetFile = new File(outputFilePath, sampleID + "_ONTARGET.png");
		File onTargetDuplexFile = new File(outputFilePath, sampleID + "_ONTARGET_DUPLEX.png");
		File offTargetFile = new File(outputFilePath, sampleID + "_OFFTARGET.png");
		File offTargetDuplexFile = new File(outputFilePath, sampleID + "_OFFTARGET_DUPLEX.png");

		// The on/off-target image element is opened only when at least one of the four PNGs
		// exists. Each following path line begins with the quote that closes the previous
		// attribute.
		if (onTargetFile.exists() || offTargetFile.exists() || onTargetDuplexFile.exists() || offTargetDuplexFile.exists()) {
			out.println(" <image name=\"" + Messages.getMessage(152572));
		}

		int count = 0;

		// count records whether the on-target chart was written. The off-target chart becomes path
		// when it is alone and path1 otherwise, while the duplex charts use path2 and path3.
		if (onTargetFile.exists()) {
			out.println("\" path=\"" + onTargetFile.getAbsolutePath().replaceAll("\\\\", "/"));
			count++;
		}

		if (offTargetFile.exists()) {
			if (count == 0) {
				out.println("\" path=\"" + offTargetFile.getAbsolutePath().replaceAll("\\\\", "/"));

			} else {
				out.println("\" path1=\"" + offTargetFile.getAbsolutePath().replaceAll("\\\\", "/"));
			}

		}

		if (onTargetDuplexFile.exists()) {
			out.println("\" path2=\"" + onTargetDuplexFile.getAbsolutePath().replaceAll("\\\\", "/"));
			count++;
		}

		if (offTargetDuplexFile.exists()) {
			if (count == 0) {
				out.println("\" path3=\"" + offTargetDuplexFile.getAbsolutePath().replaceAll("\\\\", "/"));

			} else {
				out.println("\" path3=\"" + offTargetDuplexFile.getAbsolutePath().replaceAll("\\\\", "/"));
			}
		}

		// Closes the element under the same condition that opened it, keeping the tags balanced.
		if (onTargetFile.exists() || offTargetFile.exists() || onTargetDuplexFile.exists() || offTargetDuplexFile.exists()) {
			out.println("\"></image>");
		}

	}

	/**
	 * Writes a CNV chart block for up to two fixed-name PNGs in the output directory. count
	 * numbers the attributes: the first existing chart gets name/path and the second gets
	 * name1/path1. Nothing is written when neither file exists.
	 */
	private void addCNVChartSection(PrintWriter out) {

		File file = new File(outputFilePath, "SampleReferenceQQ".replaceAll("\\s+", "") + ".png");
		String name = Messages.getMessage(151931);
		File chartFile1 = new File(outputFilePath, "ReferenceComparison".replaceAll("\\s+", "") + ".png");
		String name2 = Messages.getMessage(151932);
		if (file.exists() || chartFile1.exists()) {
			out.println(" <cnv_charts>");// xml opening tag
			out.println("<cnv_charts_text>" + Messages.getMessage(151930).toUpperCase() + "</cnv_charts_text>");
			out.print("<image ");
		}
		int count = 0;
		if (file.exists()) {
			out.print("name" + (count == 0 ? "" : count) + "=\"" + name + "\" path" + (count == 0 ? "" : count) + "=\""
					+ file.getAbsolutePath().replaceAll("\\\\", "/") + "\"");
			count++;
		}

		if (chartFile1.exists()) {
			out.print(" name" + (count == 0 ? "" : count) + "=\"" + name2 + "\" path" + (count == 0 ? "" : count) + "=\""
					+ chartFile1.getAbsolutePath().replaceAll("\\\\", "/") + "\"");
			count++;
		}

		if (file.exists() || chartFile1.exists()) {
			out.println("> </image>");
			out.println(" </cnv_charts>");// xml closing tag
		}
		
	}

	/**
	 * Writes the exon cells as rows of four cells, under four column headings. With 8 cells it
	 * writes row 1 with cells 1 to 4 and row 2 with cells 1 to 4; each cell carries its column
	 * index, rowIndex and text. An empty list writes the no-exons message instead of columns. The
	 * static threshold must hold an integer, because it is parsed for the fourth heading.
	 */
	private static void writeExonTable(PrintWriter out, ArrayList<String> badExonTableList) {
		String tab = "\t";
		out.println(tab + "<exon_table>");

		if (badExonTableList.isEmpty()) {
			out.print(tab + "<no_exons_available>");

			out.print(tab + "<no_exons_available>");
			out.print(Messages.getMessage(151665));
			out.println("</no_exons_available>");
			out.println("</no_exons_available>");
		} else {
			int rowIndex = 1;
			int colIndex = 1;
			out.println(tab + tab + "<columns>");
			out.println(tab + tab + tab + "<column>" + "<index>1</index>" + "<text>" + Messages.getMessage("GENE") + "</text>" + "</column>");
			out.println(tab + tab + tab + "<column>" + "<index>2</index>" + "<text>" + Messages.getMessage("Transcript") + "</text>" + "</column>");
			out.println(tab + tab + tab + "<column>" + "<index>3</index>" + "<text>" + "Exon#" + "</text>" + "</column>");
			out.println(tab + tab + tab + "<column>" + "<index>4</index>" + "<text>" + Messages.getMessage(151666) + " &lt; "
					+ Integer.parseInt(threshold) + "</text>" + "</column>");

			out.println(tab + tab + "</columns>");

			out.println(tab + tab + "<rows>");

			out.println(tab + tab + tab + "<row>");

			out.print(tab + tab + tab + tab + "<index>");
			out.print(rowIndex);
			out.println("</index>");
			out.println(tab + tab + tab + tab + tab + "<cells>");

			for (int index = 0; index < badExonTableList.size(); index++) {

				// At every fourth cell after the first, the current row is closed and the next one
				// opened, with the column index reset to 1.
				if (index != 0 && index % 4 == 0) {
					rowIndex++;
					colIndex = 1;

					out.println(tab + tab + tab + tab + tab + "</cells>");
					out.println(tab + tab + tab + "</row>");

					out.println(tab + tab + tab + "<row>");

					out.print(tab + tab + tab + tab + "<index>");
					out.print(rowIndex);
					out.println("</index>");
					out.println(tab + tab + tab + tab + tab + "<cells>");
				}

				out.print(tab + tab + tab + tab + tab + tab + "<cell>");

				out.print("<index>");
				out.print(colIndex++);
				out.print("</index>");

				out.print("<rowIndex>");
				out.print(rowIndex);
				out.print("</rowIndex>");

				out.print("<text>");
				out.print(badExonTableList.get(index));
				out.print("</text>");

				out.println("</cell>");

			}

			out.println(tab + tab + tab + tab + tab + "</cells>");
			out.println(tab + tab + tab + "</row>");
			out.println(tab + tab + "</rows>");
		}
		out.println(tab + "</exon_table>");

	}

	/**
	 * Writes a metric element for each metric of the group
	 */
	private static void addMetrics(PrintWriter out, MultiMap m, boolean sortByMetricName) {
		// Metric names are taken in natural order when sortByMetricName is set, which both callers
		// do, and otherwise in the map's key order.
		for (String metricName : ((sortByMetricName) ? sortNameKeys((Set<String>) m.keySet()) : (Set<String>) m.keySet())) {
			@SuppressWarnings("unchecked")
			ArrayList<String> metricData = (ArrayList<String>) m.get(metricName);
			// Every metric needs at least two values, holding its description and its value in the
			// order getMetricsMap added them.
			Object metricDesc = metricData.get(0);
			Object metricValue = metricData.get(1);

			// skip any values that are null
			if (metricDesc == null || metricValue == null) {
				continue;
			}

			// ReferenceUtil supplies the optional sub-metric flag and reference value. Each one
			// that is null drops its attribute, which gives the four element forms below.
			Object[] qcMetricValues = ReferenceUtil.getQCMetricValues(metricData);
			Object isSubMetric = qcMetricValues[0];
			Object refValue = qcMetricValues[1];

			if (isSubMetric != null) {
				if (refValue == null) {
					out.println("    <metric name=\"" + metricName + "\"  desc=\"" + metricDesc + "\"  isSubMetric=\"" + isSubMetric + "\">"
							+ metricValue + "</metric>");
				} else {
					out.println("    <metric name=\"" + metricName + "\"  desc=\"" + metricDesc + "\"  isSubMetric=\"" + isSubMetric
							+ "\"  refValue=\"" + refValue + "\">" + metricValue + "</metric>");
				}
			} else {
				if (refValue == null) {
					out.println("    <metric name=\"" + metricName + "\"  desc=\"" + metricDesc + "\">" + metricValue + "</metric>");
				} else {
					out.println("    <metric name=\"" + metricName + "\"  desc=\"" + metricDesc + "\"  refValue=\"" + refValue + "\">"
							+ metricValue + "</metric>");
				}
			}
		}
	}

	/*
	 * Helper functions to sort the keys based on names. This is useful for
	 * printing the metrics in the report in the user friendly order.
	 */

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Set<String> sortNameKeys(Set<String> joiningKeys) {
		// Natural-order comparator. Strings are split into alternating digit and non-digit runs
		// that are compared pairwise. Digit runs compare by length first and then digit by digit,
		// so "Metric2" sorts before "Metric10"; other runs use String.compareTo. When all compared
		// runs are equal, the shorter string sorts first.
		Comparator<String> comparator = new Comparator<String>() {

			@Override
			public int compare(String o1, String o2) {
				if (o1 instanceof String && o2 instanceof String) {

					String s1 = o1;
					String s2 = o2;
					int thisMarker = 0;
					int thatMarker = 0;
					int s1Length = s1.length();
					int s2Length = s2.length();

					while (thisMarker < s1Length && thatMarker < s2Length) {
						String thisChunk = getChunk(s1, s1Length, thisMarker);
						thisMarker += thisChunk.length();

						String thatChunk = getChunk(s2, s2Length, thatMarker);
						thatMarker += thatChunk.length();

						// If both chunks contain numeric characters, sort them
						// numerically
						int result = 0;
						// Leading zeros count toward the length, so "010" sorts after "9".
						if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
							// Simple chunk comparison by length.
							int thisChunkLength = thisChunk.length();
							result = thisChunkLength - thatChunk.length();
							// If equal, the first different number counts
							if (result == 0) {
								for (int i = 0; i < thisChunkLength; i++) {
									result = thisChunk.charAt(i) - thatChunk.charAt(i);
									if (result != 0) {
										return result;
									}
								}
							}
						} else {
							result = thisChunk.compareTo(thatChunk);
						}

						if (result != 0)
							return result;
					}

					return s1Length - s2Length;
				}

				return 0;
			}

			private final boolean isDigit(char ch) {
				// 48 to 57 are the character codes for '0' to '9', so only ASCII digits count.
				return ch >= 48 && ch <= 57;
			}

			/**
			 * Returns the run of digits or of non-digits that starts at marker
			 **/
			private final String getChunk(String s, int slength, int marker) {
				// Takes the character at marker, which must lie inside the string, then extends
				// while the digit or non-digit kind stays the same. For "Q30Bases", markers 0, 1
				// and 3 give "Q", "30" and "Bases".
				StringBuilder chunk = new StringBuilder();
				char c = s.charAt(marker);
				chunk.append(c);
				marker++;
				if (isDigit(c)) {
					while (marker < slength) {
						c = s.charAt(marker);
						if (!isDigit(c))
							break;
						chunk.append(c);
						marker++;
					}
				} else {
					while (marker < slength) {
						c = s.charAt(marker);
						if (isDigit(c))
							break;
						chunk.append(c);
						marker++;
					}
				}
				return chunk.toString();
			}
		};

		// The TreeSet keeps a single key among any the comparator ranks equal.
		SortedSet<String> sortedSet = new TreeSet<String>(comparator);
		sortedSet.addAll(joiningKeys);
		return sortedSet;
	}
}
