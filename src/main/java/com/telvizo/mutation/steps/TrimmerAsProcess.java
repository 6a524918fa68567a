/*
 * Runs read trimming as a standalone program. main parses one packed argument string into a map,
 * and then one of two paths runs: the SGTrimmer path or the Trimmer path. Each path's init method
 * copies its settings from the map into fields. It must run before the matching call method,
 * because the call methods read only those fields. The call method trims each comma-separated
 * input chunk in turn and writes the names of the trimmed files and the metrics under the job
 * folder; the SGTrimmer path also writes running read counts. Any trimming failure ends the run
 * with an IllegalStateException.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.variants.Algorithms.InlineUmiSureSelectHSV2;
import com.telvizo.variants.Algorithms.Trimmer;
import com.telvizo.variants.Algorithms.params.TrimmerParams;
import com.telvizo.variants.Algorithms.sgTrimmer.SGTrimmer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * TrimmerAsProcess is used to initiase and execte trimmer process.
 */

public class TrimmerAsProcess {

	private int transformEncoding;
	private int maskBases;
	private int qualityTrim;
	private double minfractionRead;
	private int minAdaptorOverlapinBases;
	private boolean isHalo;
	private boolean isXT;
	private boolean doAdaptorTrimming;
	private float scoreThreshold;
	private int minOverlap;
	private boolean isMolecularBarcodeDesign;
	private float similarityTh;
	private boolean isXTHS2;
	private String pair1ReadDarkBase;
	private String pair2ReadDarkBase;
	private boolean isIDEE_FXE;
	/**
	 * Read-group values keyed by name; SAMPLE_ID from this map is passed along whenever metrics
	 * are written.
	 */
	private HashMap<String, String> sampleRGInfo;
	/**
	 * Comma-separated lists of input files, one entry per chunk; entries of pair1 and pair2 are
	 * matched by index.
	 */
	private String pair1;
	private String pair2;
	private TrimmerParams trimParams;
	private int matesOverlap;
	private boolean isOld;
	private boolean isIllumina;
	private boolean isMultiSplitFastqCase;
	private String jobFolderPath;
	/**
	 * Result of the latest Process call, shared across chunks: a chunk whose PreProcess returns
	 * false sees the value left by the chunk before it, and false on the first chunk.
	 */
	private boolean trimmed;
	private String trimmedFileName;
	/**
	 * Collects read-count lines over all chunks on the SGTrimmer path; the console info file is
	 * rewritten from it after each chunk.
	 */
	private StringBuffer sb;
	private String readInfoForConsoleFileName;

	/**
	 * main() will be call SGTrimer and OldTrimmer way of execution depending on flags.
	 *
	 * @param args
	 */
	public static void main(String[] args) {
		// args[0] is split on '|' into entries and each entry on ':' into key and value, so
		// isOld:false|qualityTrim:20 gives isOld=false and qualityTrim=20.
		HashMap<Object, Object> trimmerArgs = convertStringToObjectMap(args[0], ":", "|");
		//initilazing trimmer as process
		TrimmerAsProcess trimmerAsProcess = new TrimmerAsProcess();
		// The SGTrimmer path runs only when isOld is present and does not read as true; a missing
		// isOld key, or isOld:true, selects the Trimmer path.
		if (trimmerArgs != null && trimmerArgs.get("isOld") != null && !Boolean.valueOf(String.valueOf(trimmerArgs.get("isOld")))) {
			//initiliazing inputs for use
			trimmerAsProcess.initVariables(trimmerArgs);
			//SGTrimmer execution
			trimmerAsProcess.callTrimmer();
		} else {
			//initiliazing inputs for old trimmer
			trimmerAsProcess.initVariablesForOldTrimmer(trimmerArgs);
			//call old trimmer
			trimmerAsProcess.callOldTrimmer();
		}
	}

	/**
	 * This function is used to instantiate and initiate all the inputs required for SGTrimmer use from trimmerArgs.
	 *
	 * @param trimmerArgs
	 */
	private void initVariables(HashMap<Object, Object> trimmerArgs) {
		// Numbers go through String.valueOf, so a missing key becomes the text null and
		// Integer.valueOf throws NumberFormatException; a missing boolean key reads as false
		// instead.
		transformEncoding = Integer.valueOf(String.valueOf(trimmerArgs.get("transformEncoding")));
		maskBases = Integer.valueOf(String.valueOf(trimmerArgs.get("maskBases")));
		qualityTrim = Integer.valueOf(String.valueOf(trimmerArgs.get("qualityTrim")));
		minfractionRead = Double.valueOf(String.valueOf(trimmerArgs.get("minfractionRead")));
		minAdaptorOverlapinBases = Integer.valueOf(String.valueOf(trimmerArgs.get("minAdaptorOverlapinBases")));
		isHalo = Boolean.valueOf(String.valueOf(trimmerArgs.get("isHalo")));
		isXT = Boolean.valueOf(String.valueOf(trimmerArgs.get("isXT")));
		doAdaptorTrimming = Boolean.valueOf(String.valueOf(trimmerArgs.get("doAdaptorTrimming")));
		scoreThreshold = Float.valueOf(String.valueOf(trimmerArgs.get("scoreThreshold")));
		minOverlap = Integer.valueOf(String.valueOf(trimmerArgs.get("minOverlap")));
		similarityTh = Float.valueOf(String.valueOf(trimmerArgs.get("similarityTh")));
		isMolecularBarcodeDesign = Boolean.valueOf(String.valueOf(trimmerArgs.get("isMolecularBarcodeDesign")));
		// An absent key leaves these string fields null.
		pair1ReadDarkBase = (String) trimmerArgs.get("pair1ReadDarkBase");
		pair2ReadDarkBase = (String) trimmerArgs.get("pair2ReadDarkBase");
		isXTHS2 = Boolean.valueOf(String.valueOf(trimmerArgs.get("isXTHS2")));
		isIDEE_FXE = Boolean.valueOf(String.valueOf(trimmerArgs.get("isIDEE_FXE")));
		sampleRGInfo = PipelineUtil.convertStringToMap((String) trimmerArgs.get("sampleRGInfo"));
		pair1 = (String) trimmerArgs.get("splitPair1");
		pair2 = (String) trimmerArgs.get("splitPair2");
		matesOverlap = Integer.valueOf(String.valueOf(trimmerArgs.get("matesOverlap")));
		isOld = Boolean.valueOf(String.valueOf(trimmerArgs.get("isOld")));
		isIllumina = Boolean.valueOf(String.valueOf(trimmerArgs.get("isIllumina")));
		isMultiSplitFastqCase = Boolean.valueOf(String.valueOf(trimmerArgs.get("isMultiSplitFastqCase")));
		jobFolderPath = (String) trimmerArgs.get("jobFolderPath");
		trimmedFileName = (String) trimmerArgs.get("trimmedFileName");
		readInfoForConsoleFileName = (String) trimmerArgs.get("readInfoForConsoleFileName");

		// Fresh buffer for the read-count lines that callTrimmer appends for every chunk.
		sb = new StringBuffer();

		// The core settings are bundled once and shared by every chunk's trimmer; setOldTrim
		// records which path built them.
		trimParams = new TrimmerParams(transformEncoding, maskBases, qualityTrim, minfractionRead, minAdaptorOverlapinBases,
				matesOverlap);
		//for adding flag to know which trimmer as to use
		trimParams.setOldTrim(isOld);
	}

	/**
	 * This function is used to call SGrimmer method and process its output.
	 */
	private void callTrimmer() {
		// Both lists are matched by index, so pair2 needs at least as many entries as pair1, or
		// splitPair2[j] throws ArrayIndexOutOfBoundsException.
		String[] splitPair1 = pair1.split(",");
		String[] splitPair2 = pair2.split(",");

		// More than one chunk means every chunk is pointed at one shared pair of output names.
		boolean flagForMultiSplit = splitPair1.length > 1 ? true : false;
		String defaultOutputFilePair1 = null;
		String defaultOutputFilePair2 = null;

		for (int j = 0; j < splitPair1.length; j++) //trimmer step
		{
			System.out.println("splitPair1[j] " + j + " " + splitPair1[j]);
			System.out.println("splitPair2[j] " + j + " " + splitPair2[j]);
			// A new trimmer for each chunk, so the counters read later in the loop come from this
			// chunk's trimmer.
			SGTrimmer trim = new SGTrimmer(splitPair1[j], splitPair2[j], trimParams, isIllumina, scoreThreshold, minOverlap,
					similarityTh, doAdaptorTrimming, isHalo, isMolecularBarcodeDesign, pair1ReadDarkBase, pair2ReadDarkBase, isXT);
			//Addition of reading HSv2xt inline barcode
			if (isXTHS2) {
				try {
					// Replaces the private decoder field of SGTrimmer with an
					// InlineUmiSureSelectHSV2 by reflection, before PreProcess and Process are
					// called; any failure is only printed, and the chunk goes on with the field as
					// the constructor left it.
					Field f = trim.getClass().getDeclaredField("decoder");
					f.setAccessible(true);
					f.set(trim, new InlineUmiSureSelectHSV2());
					System.out.println("Decoder added" + f.get(trim));
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			System.out.println("isMultiSplitFastqCase" + isMultiSplitFastqCase);
			if (flagForMultiSplit) {
				// Output names are derived once, from the first chunk's inputs with an empty
				// prefix and index 0, and then reused for every later chunk.
				if (j == 0) {
					String cutFastqFileNamePrefix = "";
					defaultOutputFilePair1 =
							trim.createCutFastqFileName(splitPair1[j], cutFastqFileNamePrefix, 0);
					defaultOutputFilePair2 =
							trim.createCutFastqFileName(splitPair2[j], cutFastqFileNamePrefix, 0);
					System.out.println("defaultOutputFilePair1" + defaultOutputFilePair1);
					System.out.println("defaultOutputFilePair2" + defaultOutputFilePair2);
				}
				trim.setDefaultOutputFilePair1(defaultOutputFilePair1);
				trim.setDefaultOutputFilePair2(defaultOutputFilePair2);
			}
			trim.setIdee_fixe(isIDEE_FXE);
			trim.setRGInfo(sampleRGInfo);
			System.out.println("New Trimmer used");
			// Process runs only when PreProcess returns true.
			boolean preProcessed = trim.PreProcess();
			System.out.println("trim.PreProcess() " + preProcessed);
			if (preProcessed) {
				try {
					trimmed = trim.Process();
					System.out.println("trim.Process() trimmed " + trimmed);
					if (!trimmed) {
						// A false return is routed through the same catch as an exception, so it
						// is logged and ends the run with the failure.
						throw new Exception("Trimmer process failed");
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("issues in trimming" + e.getMessage());
					System.out.println("trim.Process() issues in trimming ");
					throw new IllegalStateException("Trimmer process failed", e);
				}
			}

			// FileWriter truncates, so after the loop the names file holds the list from the last
			// chunk that was trimmed and returned names.
			if (trimmed) {
				// This local buffer shadows the field sb, which keeps collecting read counts for
				// the console file.
				StringBuffer sb = new StringBuffer();
				List<String> fileNames = trim.getTrimmedFileNames();
				if (fileNames != null && !fileNames.isEmpty()) {
					for (String eachTrimmedFileNames : fileNames) {
						System.out.println("each TrimmedFileNames " + eachTrimmedFileNames);
						sb.append(eachTrimmedFileNames);
						sb.append("\n");
					}

					try {
						File file = new File(jobFolderPath + "/" + trimmedFileName);
						if (!file.exists()) {
							file.createNewFile();
						}
						FileWriter fw = new FileWriter(file);
						fw.write(sb.toString());
						fw.flush();
						fw.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Metrics are written for every chunk that gets here, even when PreProcess skipped it.
			trim.getCounter().createMetricsOutputProperty(jobFolderPath, sampleRGInfo.get("SAMPLE_ID"), isMultiSplitFastqCase);

			// Counts at index 0 are scaled by multiplier: 1500 reads in with multiplier 2 prints
			// as 3,000, because the pattern groups digits by thousands.
			int multiplier = 1;
			if (splitPair2[j] != null) // if paired
			{
				multiplier = 2;
			}
			sb.append("Number of reads in untrimmed fastq file " + (j + 1) + ": " + new DecimalFormat("#,###,###").format(
					trim.getCounter().getNumReadsTrimmerIn()[0] * multiplier) + "\n");
			sb.append("Number of reads trimmed " + (j + 1) + ": " + new DecimalFormat("#,###,###").format(
					trim.getCounter().getNumTrimmed()[0] * multiplier) + "\n");
			// Discarded is reads in minus reads out: 1000 in and 940 out with multiplier 2 gives
			// 120.
			sb.append("Number of reads discarded " + (j + 1) + ": " + new DecimalFormat("#,###,###").format(
					(trim.getCounter().getNumReadsTrimmerIn()[0]
							- trim.getCounter().getNumReadsTrimmerOut()[0]) * multiplier) + "\n");
			// The whole accumulated buffer is written after each chunk, so the file ends with
			// three lines per chunk, numbered from 1.
			try {
				File file = new File(jobFolderPath + "/" + readInfoForConsoleFileName);
				if (!file.exists()) {
					file.createNewFile();
				}
				FileWriter fw = new FileWriter(file);
				fw.write(sb.toString());
				fw.flush();
				fw.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("after trim.getCounter().createMetricsOutputProperty ");
		}

	}

	/**
	 * This function is used to instantiate and initiate all the inputs required for Old Trimmer use from trimmerArgs.
	 *
	 * @param trimmerArgs
	 */
	private void initVariablesForOldTrimmer(HashMap<Object, Object> trimmerArgs) {
		System.out.println("inside initVariablesForOldTrimmer" + trimmerArgs);
		// Reads only a subset of the keys that initVariables reads; pair2,
		// readInfoForConsoleFileName, scoreThreshold, minOverlap and similarityTh stay unset,
		// since callOldTrimmer uses none of them.
		transformEncoding = Integer.valueOf(String.valueOf(trimmerArgs.get("transformEncoding")));
		maskBases = Integer.valueOf(String.valueOf(trimmerArgs.get("maskBases")));
		qualityTrim = Integer.valueOf(String.valueOf(trimmerArgs.get("qualityTrim")));
		minfractionRead = Double.valueOf(String.valueOf(trimmerArgs.get("minfractionRead")));
		minAdaptorOverlapinBases = Integer.valueOf(String.valueOf(trimmerArgs.get("minAdaptorOverlapinBases")));
		isHalo = Boolean.valueOf(String.valueOf(trimmerArgs.get("isHalo")));
		isOld = Boolean.valueOf(String.valueOf(trimmerArgs.get("isOld")));
		doAdaptorTrimming = Boolean.valueOf(String.valueOf(trimmerArgs.get("doAdaptorTrimming")));
		matesOverlap = Integer.valueOf(String.valueOf(trimmerArgs.get("matesOverlap")));
		isIllumina = Boolean.valueOf(String.valueOf(trimmerArgs.get("isIllumina")));
		sampleRGInfo = PipelineUtil.convertStringToMap((String) trimmerArgs.get("sampleRGInfo"));
		pair1 = (String) trimmerArgs.get("splitPair1");
		jobFolderPath = (String) trimmerArgs.get("jobFolderPath");
		trimmedFileName = (String) trimmerArgs.get("trimmedFileName");

		trimParams = new TrimmerParams(transformEncoding, maskBases, qualityTrim, minfractionRead, minAdaptorOverlapinBases,
				matesOverlap);
		//for adding flag to know which trimmer as to use
		trimParams.setOldTrim(isOld);
	}

	/**
	 * This function is used to call Old Trimmer method and process its output.
	 */
	private void callOldTrimmer() {
		System.out.println("inside callOldTrimmer");
		String[] splitPair1 = pair1.split(",");
		for (int j = 0; j < splitPair1.length; j++) {
			// Each chunk is trimmed on its own, with null passed for the second input.
			Trimmer trim = new Trimmer(splitPair1[j], null, trimParams, isIllumina, doAdaptorTrimming, isHalo);
			trim.setRGInfo(sampleRGInfo);
			boolean preProcessed = trim.PreProcess();
			if (preProcessed) {
				try {
					trimmed = trim.Process();
				} catch (Exception e) {
					// The flag is reset here only on an exception, which then ends the run. When
					// PreProcess fails, the previous chunk's value is kept.
					trimmed = false;
					e.printStackTrace();
					System.out.println("issues in trimming" + e.getMessage());
					throw new IllegalStateException("Trimmer process failed", e);
				}
			}

			// Unlike callTrimmer, the names file is written even when no names came back, leaving
			// it empty, and each trimmed chunk overwrites it.
			if (trimmed) {
				StringBuffer sb = new StringBuffer();
				List<String> fileNames = trim.getTrimmedFileNames();
				if (fileNames != null && !fileNames.isEmpty()) {
					for (String eachTrimmedFileNames : fileNames) {
						System.out.println("each TrimmedFileNames " + eachTrimmedFileNames);
						sb.append(eachTrimmedFileNames);
						sb.append("\n");
					}
				}
				try {
					File file = new File(jobFolderPath + "/" + trimmedFileName);
					if (!file.exists()) {
						file.createNewFile();
					}
					FileWriter fw = new FileWriter(file);
					fw.write(sb.toString());
					fw.flush();
					fw.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Metrics are written for each chunk whether or not it was trimmed, using the overload
			// without the multi-split flag.
			trim.getCounter().createMetricsOutputProperty(jobFolderPath, sampleRGInfo.get("SAMPLE_ID"));
			System.out.println("after trim.getCounter().createMetricsOutputProperty ");
		}
	}

	/**
	 * This functions returns the input in HashMap<Object, Object> form.
	 *
	 * @param input
	 * @param keyValueSeparator
	 * @param fieldSeparator
	 * @return resultHashMap
	 */
	private static HashMap<Object, Object> convertStringToObjectMap(String input, String keyValueSeparator,
			String fieldSeparator) {
		// StringTokenizer splits on any character of fieldSeparator and drops empty entries, so
		// a:1||b:2 gives two entries; a later duplicate key replaces the earlier value.
		try {
			LinkedHashMap<Object, Object> propertyMap = new LinkedHashMap<Object, Object>();
			String key = "";
			String value = "";
			String[] pair = null;
			boolean keyValuePairExist = false;

			// An empty input yields an empty map.
			if (!input.isEmpty()) {
				StringTokenizer tokens = new StringTokenizer(input, fieldSeparator);

				while (tokens.hasMoreTokens()) {
					String entry = tokens.nextToken();
					keyValuePairExist = false;
					if (entry.contains(keyValueSeparator)) {
						keyValuePairExist = true;
						// The limit of -1 keeps trailing empty parts, so k: maps k to an empty
						// string; keyValueSeparator is read as a regular expression.
						pair = entry.split(keyValueSeparator, -1);
					} else {
						// An entry with no separator gives one element and is skipped below.
						pair = entry.split(":");
					}

					if (pair.length < 2) {
						continue;
					}
					key = pair[0];
					value = pair[1];
					// Parts after the first separator are rejoined with ':', so path:a:b gives
					// path=a:b.
					if (keyValuePairExist && pair.length > 2) {
						for (int index = 2; index < pair.length; index++) {
							value = value + ":" + pair[index];
						}
					}
					propertyMap.put(key, value);
				}
			}

			return propertyMap;
		} catch (Exception e) {
			e.printStackTrace();
			return new LinkedHashMap<Object, Object>();
		}
	}
}
