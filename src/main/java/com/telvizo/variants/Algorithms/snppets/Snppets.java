/*
 * Runs a variant-calling pass over target regions and writes the calls as VCF files in the job
 * folder. It handles one aligned read file, a tumor/normal pair, or a child/mother/father trio.
 * PreProcess must run first: it reads the job arguments, picks the sample layout from the
 * data-file subtype, checks that each input and its .bai index exist, loads the sorted target
 * regions and builds the snpEff Config. Process then dispatches on the analysisType set there and
 * runs the matching phased task on the shared fork-join pool. It filters each locus's candidates
 * into VcfEntry records and hands the collected list to a writer. The writers sort the records,
 * emit a header and rows, split paired and trio rows into per-sample files by their Interpretation
 * INFO value, and record every written path with setOutputVCFList.
 */
package com.telvizo.variants.Algorithms.snppets;

import ca.mcgill.mcb.pcingola.snpEffect.Config;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.entities.AnalysisMethod;
import com.telvizo.genepanel.job.SampleInfo;
import com.telvizo.genepanel.job.util.MutationJobUtil;
import com.telvizo.genepanel.job.util.MutationPipelineUtil;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.AIOSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.AlignedSingleSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.PropertyFileReaderWriter;
import com.telvizo.genepanel.utility.TrioSureCallDataFile;
import com.telvizo.genepanel.utility.TumorSureCallDataFile;
import com.telvizo.mutation.application.SureCallFJPool;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.GenomicCoordinates;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entities.collections.CandidateVariants;
import com.telvizo.mutation.steps.NCBIAnnotationDetails;
import com.telvizo.variants.Algorithms.Algorithm;
import com.telvizo.variants.Algorithms.SureCallRulesFactory;
import com.telvizo.variants.Algorithms.factory.AnnotatorFactory;
import com.telvizo.variants.Algorithms.factory.SequenceFactory;
import com.telvizo.variants.Algorithms.params.AssembleParams;
import com.telvizo.variants.Algorithms.params.IParams;
import com.telvizo.variants.Algorithms.params.ReadFilterParams;
import com.telvizo.variants.Algorithms.tasks.PhasedAnnotationTask;
import com.telvizo.variants.Algorithms.tasks.PhasedHaplotypeTask;
import com.telvizo.variants.Algorithms.tasks.PhasedPairSnppetTask;
import com.telvizo.variants.Algorithms.tasks.PhasedSingleSnppetTask;
import com.telvizo.variants.Algorithms.tasks.PhasedTrioSnppetTask;
import com.telvizo.variants.common.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Phaser;
import java.util.concurrent.RecursiveTask;

/**
 * Per-job state lives in instance fields: PreProcess fills them, and the Run, write and header
 * methods read them.
 */
public class Snppets implements Algorithm {

	/**
	 * Job arguments that supply paths, sample names and the analysis method. Every Run, write and
	 * header method dereferences them, so they must be set through a constructor,
	 * SureCallJobArguements or setParameters before PreProcess.
	 */
	private SureCallJobArguements snppetParameters = null;
	/**
	 * Input data descriptor; its runtime subtype in PreProcess decides analysisType and how many
	 * input paths are collected.
	 */
	private AbstractSureCallDataFile dataFiles = null;
	/**
	 * PreProcess also assigns 4 for an AIOSureCallDataFile; Process has no case for 4, so with
	 * that layout Process returns false.
	 */
	private int analysisType = 0;// pass 0 for Single 1 for Tumor Normal pair 2 for
							// trio
	private String[] inputFiles = null;
	/**
	 * Target regions read from the analyzable-target file and sorted; the phased tasks receive
	 * this array as their loci.
	 */
	private GenomicCoordinates[] coords = null;

	private List<RecursiveTask> snppetTasks = new ArrayList<RecursiveTask>();

	private String targets = null;
	/**
	 * Parallel to inputFiles: entry i is the absolute path of input i with ".bai" appended.
	 */
	private String[] indexFiles;

	/**
	 * Filled at the start of each Run method; its parameter map supplies thresholds and flags as
	 * strings.
	 */
	private AnalysisMethod analysisMethod;
	/**
	 * PreProcess replaces this with the result of decideChunk, which is also 100.
	 */
	private int chunkProcess = 100;

	/**
	 * Effects config path from the job arguments; used to build config and passed on to the
	 * annotation task.
	 */
	private String effectsConfig;
	private Config config;
	/**
	 * Path of input1.vcf in the job folder. PreProcess seeds it with a one-line placeholder, and
	 * the chosen writer later overwrites it with the full VCF.
	 */
	private String outputName;

	public SureCallJobArguements getSnppetParameters() {
		return snppetParameters;
	}

	/**
	 * Stores the job arguments; the void return type makes this an ordinary method named after the
	 * type, not a constructor.
	 */
	public void SureCallJobArguements(SureCallJobArguements snppetParameters) {
		this.snppetParameters = snppetParameters;
	}

	public List<RecursiveTask> getSnppetTasks() {
		return snppetTasks;
	}

	public void setSnppetTasks(List<RecursiveTask> snppetTasks) {
		this.snppetTasks = snppetTasks;
	}

	public String getOutputName() {
		return outputName;
	}

	public void setOutputName(String outputName) {
		this.outputName = outputName;
	}
	
	

	/**
	 * A null argument leaves snppetParameters null; any IParams that is not a
	 * SureCallJobArguements fails the cast with ClassCastException.
	 */
	public Snppets(IParams params) {
		if (params != null) {
			this.snppetParameters = (SureCallJobArguements) params;

		}
	}

	/**
	 * Leaves snppetParameters null, so setParameters or SureCallJobArguements must run before
	 * PreProcess.
	 */
	public Snppets() {

	}

	public Snppets(SureCallJobArguements params) {
		this.snppetParameters = params;
		
	}

	/**
	 * Returns false when an input file or its index is missing, or when no target rows were read;
	 * in those cases the annotator setup is skipped. Otherwise it returns true. It must succeed
	 * before Process, which relies on analysisType, inputFiles, indexFiles, coords and outputName
	 * set here.
	 */
	@Override
	public boolean PreProcess() {

		targets = snppetParameters.getAnalyzableTargetPath_ForExtendedRegions();
		dataFiles = snppetParameters.getSureCallInputFile();

		outputName = snppetParameters.getJobFolderPath() + File.separator + "input1.vcf";
		
		File f = new File (outputName);
		
		BufferedWriter bw;
		// FileWriter truncates any existing file, so a rerun in the same folder starts from just
		// the placeholder line; a write failure is printed and setup continues.
		try {
			bw = new BufferedWriter(new FileWriter(f));
			bw.write("#Vcf4.1\n");
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		// Setup Input files and output file
		if (dataFiles instanceof AIOSureCallDataFile) {
			inputFiles = new String[2];
			analysisType = 4;
			inputFiles[0] = ((AIOSureCallDataFile) dataFiles).getTumorFile(); // Tumor File
			inputFiles[1] = ((AIOSureCallDataFile) dataFiles).getNormalFile(); // Normal File

		} else if (dataFiles instanceof TumorSureCallDataFile) {
			inputFiles = new String[2];
			analysisType = 1;

			inputFiles[0] = ((TumorSureCallDataFile) dataFiles).getTumorFile(); // Tumor File
			inputFiles[1] = ((TumorSureCallDataFile) dataFiles).getNormalFile(); // Normal File

		} else if (dataFiles instanceof TrioSureCallDataFile) {
			inputFiles = new String[3];
			analysisType = 2;
			TrioSureCallDataFile ts = (TrioSureCallDataFile) dataFiles;
			inputFiles[0] = ts.getChildFilePath(); // Child File
			inputFiles[1] = ts.getMotherFilePath(); // Mother File
			inputFiles[2] = ts.getFatherFilePath(); // Father File

		} else {
			inputFiles = new String[1];
			AlignedSingleSureCallDataFile s = (AlignedSingleSureCallDataFile) dataFiles;
			inputFiles[0] = s.getFilePaths();
		}

		indexFiles = new String[inputFiles.length];

		// Each input needs a sibling index named after it: for /data/s1.bam the check looks for
		// /data/s1.bam.bai. The first missing file ends the loop with false.
		for (int i = 0; i < inputFiles.length; i++) {
			File f1 = new File(inputFiles[i]);
			if (!f1.exists())
				return false; // input file does not exist

			indexFiles[i] = f1.getAbsolutePath() + ".bai";
			File f2 = new File(indexFiles[i]);
			if (!f2.exists())
				return false; // index file does not exists
		}

		coords = getCoords();
		if (coords == null || coords.length == 0)
			return false; // Absolutely something went wrong

		this.setChunkProcess(decideChunk());
		// Setup Anontator
		effectsConfig = snppetParameters.getEffectsConfig();
		String genomeBuild = snppetParameters.getJobArguements().getGenomeBuild();
		String genomeReference = snppetParameters.getJobArguements().getGenomeReference();
		// When the genome reference has a data directory, Config gets it as a third argument; a
		// null result selects the two-argument form.
		String dataDirPath = MutationPipelineUtil.getDataDirPath(genomeReference);
		if (dataDirPath != null)
			config = new Config(genomeBuild, effectsConfig, dataDirPath);
		else
			config = new Config(genomeBuild, effectsConfig);

		return true;

	}

	/**
	 * Fixed at 100 whatever the input size.
	 */
	private int decideChunk() {
		return 100;
	}

	/**
	 * Skips leading lines that start with # or are blank, then takes the first data line's
	 * tab-separated column count as the format. Only exactly 3 columns (a chromosome name and two
	 * integer positions) are parsed; any other count leaves the list empty, and PreProcess then
	 * returns false. For "chr1\t100\t200" it adds GenomicCoordinates("chr1", ChrAsInt("chr1"),
	 * 100, 200).
	 */
	private GenomicCoordinates[] getCoords() {
		List<GenomicCoordinates> finalList = new ArrayList<GenomicCoordinates>();

		try (BufferedReader br = new BufferedReader(new FileReader(targets))) {
			String sCurrentLine = br.readLine();
			while (sCurrentLine.startsWith("#") || sCurrentLine.trim().isEmpty()) {
				sCurrentLine = br.readLine();
			}

			String[] srrays = sCurrentLine.split("\t");
			int ch;
			switch (srrays.length) {
			// Lines after the first data line get no # or blank check, so each must have at least
			// three columns, the second and third parsable as integers.
			case 3:
				ch = Utils.ChrAsInt(srrays[0]);
				finalList.add(new GenomicCoordinates(srrays[0], ch, Integer.parseInt(srrays[1]),
						Integer.parseInt(srrays[2])));
				sCurrentLine = br.readLine();
				while (sCurrentLine != null) {
					String[] spl = sCurrentLine.split("\t");
					ch = Utils.ChrAsInt(spl[0]);
					finalList.add(new GenomicCoordinates(spl[0], ch, Integer.parseInt(spl[1]), Integer.parseInt(spl[2])));
					sCurrentLine = br.readLine();
				}
			// Case 3 falls through to here after its loop, which changes nothing.
			default:
				break;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Sorted by GenomicCoordinates' natural ordering, so the tasks see loci in that order.
		Collections.sort(finalList);
		return finalList.toArray(new GenomicCoordinates[] {});

	}


	
	/**
	 * Static form of the instance reader for any target path, with the same skip rules, the same
	 * 3-column requirement and the same sorting.
	 */
	public static GenomicCoordinates[] getCoords(String tPath) {
		List<GenomicCoordinates> finalList = new ArrayList<GenomicCoordinates>();

		try (BufferedReader br = new BufferedReader(new FileReader(tPath))) {
			String sCurrentLine = br.readLine();
			while (sCurrentLine.startsWith("#") || sCurrentLine.trim().isEmpty()) {
				sCurrentLine = br.readLine();
			}

			String[] srrays = sCurrentLine.split("\t");
			int ch;
			switch (srrays.length) {
			case 3:
				ch = Utils.ChrAsInt(srrays[0]);
				finalList.add(new GenomicCoordinates(srrays[0], ch, Integer.parseInt(srrays[1]),
						Integer.parseInt(srrays[2])));
				sCurrentLine = br.readLine();
				while (sCurrentLine != null) {
					String[] spl = sCurrentLine.split("\t");
					ch = Utils.ChrAsInt(spl[0]);
					finalList.add(new GenomicCoordinates(spl[0], ch, Integer.parseInt(spl[1]), Integer.parseInt(spl[2])));
					sCurrentLine = br.readLine();
				}
			default:
				break;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Collections.sort(finalList);
		return finalList.toArray(new GenomicCoordinates[] {});

	}

	
	/**
	 * Dispatches on the analysisType set by PreProcess: 0 single, 1 paired, 2 trio. Any other
	 * value, including the 4 set for AIOSureCallDataFile, returns false without running anything.
	 */
	@Override
	public boolean Process() throws Exception {
		boolean flag = false;
		switch (analysisType) {
			case 0: // Single
				flag =  RunSingleSample();
				break;
	
			case 1: // Paired
				flag =  RunPairedSample();
				break;
	
			case 2: // Trio
				flag =  RunTrioSample();
				break;
	
			default:
				break;
		}
	
		return flag;
	}

	/**
	 * Trio flow: resolve the analysis method, read the thresholds, run PhasedTrioSnppetTask over
	 * all coords, filter each locus's candidates, turn survivors into VcfEntry records and write
	 * them with writeTrioSample. It returns true once it reaches the end; errors from reference
	 * building, the task and writing are printed rather than returned.
	 */
	private boolean RunTrioSample() throws Exception {
		// If the job-argument chain throws, the method is taken from dataFiles, which must then be
		// an AlignedSingleSureCallDataFile.
		try {
			analysisMethod = snppetParameters.getJobArguements().getSureCallDataFile().getAnalysisMethod();

		} catch (Exception ex) {
			analysisMethod = ((AlignedSingleSureCallDataFile) dataFiles).getAnalysisMethod();

		}

		// Each parameter value is cast to String and parsed, so a missing key or a non-integer
		// value throws NumberFormatException out of the method.
		int lowFreq_Threshold = Integer
				.parseInt((String) (analysisMethod.getParamHashMap().get("QUALITY_VALUE_THRESHOLD_LOW_FREQ")));
		//
		// Setup Data RULE Left from Caller
		int minGQ = Integer.parseInt(
				(String) (analysisMethod.getParamHashMap().get("MIN_QUALITY_FOR_BASE")));/*
																							 * GT
																							 * Q
																							 * for
																							 * VCF
																							 */
		int minRD_Threshold = Integer
				.parseInt((String) (analysisMethod.getParamHashMap().get("READ_DEPTH_THRESHOLD")));
		//
		GenomicCoordinates[] g1 = null;
		ReferenceSequence reference = null;
		try {
			reference = SequenceFactory.MakeReference(snppetParameters);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Boolean baqModel = Boolean
				.parseBoolean((String) (analysisMethod.getParamHashMap().get("USE_BAQ_MODEL")));
		baqModel = true;

		PhasedTrioSnppetTask pss = null;
		try {
			// All three input files go to one task; the chunk argument here is 1, where the
			// single-sample path passes its computed size.
			pss = new PhasedTrioSnppetTask(new Phaser(), coords, inputFiles, indexFiles, 1, lowFreq_Threshold,
					minGQ, minRD_Threshold, reference, baqModel);
			// invoke blocks until the whole task finishes, so getLoci below reads finished loci.
			SureCallFJPool.GetFJPool().invoke(pss);
			g1 = pss.getLoci();
			if (g1 == null || g1.length == 0) {
				g1 = pss.getLoci();
			}

		}

		catch (Exception e) {
			e.printStackTrace();

		}

		// Loci without variants, or whose filtered list is null or empty, are skipped without
		// setEntries; the others get trio entries built against outputName.
		for (GenomicCoordinates gen : g1) {
			if (gen.HasVariants() == false)
				continue;
			List finallst = null;
			List filter = CandidateVariants.FilterCandidateVariants(gen.getCandidates(), snppetParameters);
			if (filter == null || filter.isEmpty())
				continue;
			finallst = filter;
			gen.setEntries(CandidateVariants.getEntriesForTrioCandidates(finallst, this.outputName));
			finallst = null;
		}

		List<VcfEntry> lst = new ArrayList<VcfEntry>();
		// Takes entries only from loci that have variants and a non-zero entry count; the order
		// does not matter because the writer sorts.
		for (GenomicCoordinates gen : g1) {

			if (gen.HasVariants() && gen.getEntSize() != 0) {
				List<VcfEntry> l = gen.getEntries();
				lst.addAll(l);
			}
		}

		try {

			this.writeTrioSample(this.outputName, lst);
			lst = null;
			pss = null;
			// The pool is shut down only after a successful write; an IOException from the writer
			// jumps to the catch before this line.
			SureCallFJPool.shutdownPool(SureCallFJPool.GetFJPool());
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Writes the combined file to tString, plus one <name>.vcf per sample in the job folder
	 * holding the records routed to it. Sample names come from the SampleInfo list, which needs at
	 * least one entry.
	 */
	private void writeTrioSample(String tString, List<VcfEntry> lst) throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(tString));
		String sample1 = ((SampleInfo) snppetParameters.getSampleInfo().get(0)).getSampleName();
		// sample2 and sample3 come from the second and third SampleInfo names, when present.
		// A missing or empty name falls back to the default below.
		String sample2 = snppetParameters.getSampleInfo().size() > 1
				? ((SampleInfo) snppetParameters.getSampleInfo().get(1)).getSampleName() : null;
		String sample3 = snppetParameters.getSampleInfo().size() > 2
				? ((SampleInfo) snppetParameters.getSampleInfo().get(2)).getSampleName() : null;

		// With one SampleInfo named S1, the files are S1.vcf, Mother.vcf and Father.vcf. Two
		// samples with the same name share one file path.
		if (sample1 == null || sample1.isEmpty())
			sample1 = "Child";

		if (sample2 == null || sample2.isEmpty())
			sample2 = "Mother";

		if (sample3 == null || sample3.isEmpty())
			sample3 = "Father";

		String sample1FileName = snppetParameters.getJobFolderPath() + File.separator + sample1 + ".vcf";
		String sample2FileName = snppetParameters.getJobFolderPath() + File.separator + sample2 + ".vcf";
		String sample3FileName = snppetParameters.getJobFolderPath() + File.separator + sample3 + ".vcf";
		// The writers opened after this block truncate these files again, so each ends with the
		// header and its routed rows.
		try {
			BufferedWriter btw1 = new BufferedWriter(new FileWriter(sample1FileName));
			BufferedWriter btw2 = new BufferedWriter(new FileWriter(sample2FileName));
			BufferedWriter btw3 = new BufferedWriter(new FileWriter(sample3FileName));

			btw1.write("#Vcf4.1\n");
			btw2.write("#Vcf4.1\n");
			btw3.write("#Vcf4.1\n");

			btw1.close();
			btw2.close();
			btw3.close();

			File f1 = new File(sample1FileName);
			File f2 = new File(sample2FileName);
			File f3 = new File(sample3FileName);

			f1.createNewFile();
			f2.createNewFile();
			f3.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
		}

		BufferedWriter f1 = new BufferedWriter(new FileWriter(sample1FileName));
		BufferedWriter f2 = new BufferedWriter(new FileWriter(sample2FileName));
		BufferedWriter f3 = new BufferedWriter(new FileWriter(sample3FileName));

		// Sorts the caller's list in place by VcfEntry's natural ordering, so all four outputs
		// share one record order.
		Collections.sort(lst);
		String header = getHeaderTrioSample(sample1, sample2, sample3);

		bw.write(header);
		bw.write("\n");

		f1.write(header);
		f1.write("\n");

		f2.write(header);
		f2.write("\n");

		f3.write(header);
		f3.write("\n");

		for (VcfEntry ve : lst) {
			if (ve == null)
				continue;

			String ver = ve.toString(true, "\t") + "\n";

			String interpretation = ve.getInfo("Interpretation");

			// Routing uses the Interpretation INFO value, ignoring case: CHILD goes to the first
			// sample's file, MOTHER to the second, and anything else, a missing value included, to
			// the third.
			if (interpretation != null && interpretation.equalsIgnoreCase("CHILD"))
				f1.write(ver);
			else if (interpretation != null && interpretation.equalsIgnoreCase("MOTHER"))
				f2.write(ver);
			else
				f3.write(ver);

			// Every record also goes to the combined file, whatever its routing.
			bw.write(ver);

		}

		bw.close();
		f2.close();
		f1.close();
		f3.close();

		// Output list order is the combined file, then the sample files in child, mother, father
		// order.
		ArrayList<String> lstF = new ArrayList<String>();
		lstF.add(tString);
		lstF.add(sample1FileName);
		lstF.add(sample2FileName);
		lstF.add(sample3FileName);

		this.snppetParameters.setOutputVCFList(lstF);

	}

	/**
	 * Paired flow, the same as the trio flow except that it runs PhasedPairSnppetTask on the tumor
	 * and normal inputs, builds entries with getEntriesForPairCandidates and writes with
	 * writePairedSample.
	 */
	private boolean RunPairedSample() throws Exception {
		try {
			analysisMethod = snppetParameters.getJobArguements().getSureCallDataFile().getAnalysisMethod();

		} catch (Exception ex) {
			analysisMethod = ((AlignedSingleSureCallDataFile) dataFiles).getAnalysisMethod();

		}

		int lowFreq_Threshold = Integer
				.parseInt((String) (analysisMethod.getParamHashMap().get("QUALITY_VALUE_THRESHOLD_LOW_FREQ")));

		// Setup Data RULE Left from Caller

		int minGQ = Integer.parseInt((String) (analysisMethod.getParamHashMap().get("MIN_QUALITY_FOR_BASE")));/*
				 																			 * GT
				 																			 * Q
				 																			 * for
				 																			 * VCF
				 																			 */

		int minRD_Threshold = Integer
				.parseInt((String) (analysisMethod.getParamHashMap().get("READ_DEPTH_THRESHOLD")));

		GenomicCoordinates[] g1 = null;
		ReferenceSequence reference = null;
		try {
			reference = SequenceFactory.MakeReference(snppetParameters);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Boolean baqModel = Boolean
				.parseBoolean((String) (analysisMethod.getParamHashMap().get("USE_BAQ_MODEL")));
		baqModel = true;

		PhasedPairSnppetTask pss = null;
		try {
			pss = new PhasedPairSnppetTask(new Phaser(), coords, inputFiles, indexFiles, 1, lowFreq_Threshold,
					minGQ, minRD_Threshold, reference, baqModel);
			SureCallFJPool.GetFJPool().invoke(pss);
			g1 = pss.getLoci();
			if (g1 == null || g1.length == 0) {
				g1 = pss.getLoci();
			}

		}

		catch (Exception e) {
			e.printStackTrace();

		}

		for (GenomicCoordinates gen : g1) {

			if (gen.HasVariants() == false)
				continue;

			List finallst = null;
			List filter = CandidateVariants.FilterCandidateVariants(gen.getCandidates(), snppetParameters);
			if (filter == null || filter.isEmpty())
				continue;
			finallst = filter;
			// Entries are built against outputName, the same path the writer fills afterwards.
			gen.setEntries(CandidateVariants.getEntriesForPairCandidates(finallst, this.outputName));
			finallst = null;

		}

		List<VcfEntry> lst = new ArrayList<VcfEntry>();
		for (GenomicCoordinates gen : g1) {

			if (gen.HasVariants() && gen.getEntSize() != 0) {
				List<VcfEntry> l = gen.getEntries();
				lst.addAll(l);
			}
		}

		try {

			this.writePairedSample(this.outputName, lst);
			lst = null;
			pss = null;
			SureCallFJPool.shutdownPool(SureCallFJPool.GetFJPool());
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Single-sample flow: runs PhasedSingleSnppetTask on the first input only and optionally
	 * filters candidates. It then runs PhasedHaplotypeTask over all loci before collecting and
	 * writing the entries.
	 */
	private boolean RunSingleSample() throws Exception  {
		try {
			analysisMethod = snppetParameters.getJobArguements().getSureCallDataFile().getAnalysisMethod();

		} catch (Exception ex) {
			analysisMethod = ((AlignedSingleSureCallDataFile) dataFiles).getAnalysisMethod();

		}

		int lowFreq_Threshold = Integer
				.parseInt((String) (analysisMethod.getParamHashMap().get("QUALITY_VALUE_THRESHOLD_LOW_FREQ")));
		// Setup Data RULE Left from Caller

		int minGQ = Integer.parseInt((String) (analysisMethod.getParamHashMap().get("MIN_QUALITY_FOR_BASE")));/*
				 																			 * GT
				 																			 * Q
				 																			 * for
				 																			 * VCF
				 																			 */

		int minRD_Threshold = Integer
				.parseInt((String) (analysisMethod.getParamHashMap().get("READ_DEPTH_THRESHOLD")));

		GenomicCoordinates[] g1 = null;
		// Chunk size follows the target count but never falls below 50: 300 regions give 300/10 =
		// 30, raised to 50; 2000 regions give 200.
		int ch_size = Math.max(50, (coords.length / 10));
		ReferenceSequence reference = null;
		try {
			reference = SequenceFactory.MakeReference(snppetParameters);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Unlike the paired and trio flows, the parsed USE_BAQ_MODEL value is passed on as read; a
		// missing key parses as false.
		Boolean baqModel = Boolean
				.parseBoolean((String) (analysisMethod.getParamHashMap().get("USE_BAQ_MODEL")));

		try {
			PhasedSingleSnppetTask pss = new PhasedSingleSnppetTask(new Phaser(), coords, inputFiles[0], indexFiles[0],
					ch_size, lowFreq_Threshold, minGQ, minRD_Threshold, reference, baqModel);
			SureCallFJPool.GetFJPool().invoke(pss);
			g1 = pss.getLoci();
		
			  if(g1==null||g1.length==0) { 
				  g1 = pss.getLoci(); 
				  }

		}

		catch (Exception e) {
			e.printStackTrace();

		}

		// By now loci have all variants
		for (GenomicCoordinates gen : g1) {
			
			if (gen.HasVariants()==false)
				continue;
			
			List candidates = gen.getCandidates();
			List finallst = null;
			List filter = new ArrayList();
			// indel realignment for pass 1
			boolean indelRealignment = Boolean.parseBoolean(
					(String) (analysisMethod.getParamHashMap().get("INDEL_CALLING_REALIGNMENT_FLAG")));
			// With INDEL_CALLING_REALIGNMENT_FLAG true, candidates go through
			// FilterCandidateVariants; otherwise every candidate is kept. The flag is read from
			// the same map at each locus, so every locus gets the same answer.
			if (indelRealignment) {
				filter = CandidateVariants.FilterCandidateVariants(candidates, snppetParameters);
			} else {
				filter = candidates;
			}

			if (filter == null || filter.isEmpty())
				continue;
			finallst = filter;
			gen.setEntries(CandidateVariants.getEntriesForCandidates(finallst, this.outputName));
			filter = null;
			finallst= null;
		}
	
	
		// Read-filter and assembly settings come from the static builders below.
		ReadFilterParams filterParams = MakeReadFilterParams(snppetParameters);
		AssembleParams assembleParams = MakeAssembleParams(snppetParameters);

		int chunkSize = 50;
		// Runs over every locus in chunks of 50, reading all input files and using the same
		// reference as the calling task.
		PhasedHaplotypeTask hapClubTask = new PhasedHaplotypeTask(new Phaser(), g1, inputFiles, chunkSize, filterParams, assembleParams);
		hapClubTask.setReference(reference);
		
		// invoke runs the task to completion; get then returns its result or throws what the task
		// threw.
		SureCallFJPool.GetFJPool().invoke(hapClubTask);

	
		
		try {
			// The haplotype task's loci are used only when the calling pass returned none;
			// otherwise g1 from that pass is kept.
			hapClubTask.get();
			if(g1==null||g1.length==0) { 
				  g1 = hapClubTask.getLoci(); 
				  }
		} catch (InterruptedException | ExecutionException e1) {
			e1.printStackTrace();
		}
		
		
		int ch_size1 = 100;
		List<VcfEntry> lst = new ArrayList<VcfEntry>();
		for (GenomicCoordinates gen : g1) {
			
			if (gen.HasVariants() && gen.getEntSize() != 0) {
				List<VcfEntry> l = gen.getEntries();
				lst.addAll(l);
			}
		}

		try {

			this.writeSingleSample(this.outputName, lst);
			lst = null;
			g1 = null;
			SureCallFJPool.shutdownPool(SureCallFJPool.GetFJPool());
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Writes the combined file to tString and one <name>.vcf per sample in the job folder. Records
	 * whose Interpretation is SOMATIC, in any case, go to the first sample's file, and all others
	 * to the second. With names missing, the files are DefaultSample1.vcf and DefaultSample2.vcf.
	 */
	public void writePairedSample(String tString, List<VcfEntry> lst) throws IOException {

		BufferedWriter bw = new BufferedWriter(new FileWriter(tString));
		String sample1 = ((SampleInfo) snppetParameters.getSampleInfo().get(0)).getSampleName();
		// The second sample name comes from the second SampleInfo, when present. A missing or
		// empty name falls back to the default below.
		String sample2 = snppetParameters.getSampleInfo().size() > 1
				? ((SampleInfo) snppetParameters.getSampleInfo().get(1)).getSampleName() : null;

		if (sample1 == null || sample1.isEmpty())
			sample1 = "DefaultSample1";

		if (sample2 == null || sample2.isEmpty())
			sample2 = "DefaultSample2";

		String sample1FileName = snppetParameters.getJobFolderPath() + File.separator + sample1 + ".vcf";
		String sample2FileName = snppetParameters.getJobFolderPath() + File.separator + sample2 + ".vcf";
		// The writers opened after this block truncate these files again, leaving the header and
		// the routed rows.
		try {
			BufferedWriter btw1 = new BufferedWriter(new FileWriter(sample1FileName));
			BufferedWriter btw2 = new BufferedWriter(new FileWriter(sample2FileName));

			btw1.write("#Vcf4.1\n");
			btw2.write("#Vcf4.1\n");

			btw1.close();
			btw2.close();

			File f1 = new File(sample1FileName);
			File f2 = new File(sample2FileName);

			f1.createNewFile();
			f2.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
		}

		BufferedWriter f1 = new BufferedWriter(new FileWriter(sample1FileName));
		BufferedWriter f2 = new BufferedWriter(new FileWriter(sample2FileName));

		Collections.sort(lst);
		String header = getHeaderPairSample(sample1, sample2);

		bw.write(header);
		bw.write("\n");

		f1.write(header);
		f1.write("\n");

		f2.write(header);
		f2.write("\n");

		for (VcfEntry ve : lst) {
			if (ve == null)
				continue;

			String ver = ve.toString(true, "\t") + "\n";

			String interpretation = ve.getInfo("Interpretation");

			if (interpretation != null && interpretation.equalsIgnoreCase("SOMATIC"))
				f1.write(ver);
			else
				f2.write(ver);

			bw.write(ver);

		}

		bw.close();
		f2.close();
		f1.close();

		// Output list order: combined, first sample, second sample.
		ArrayList<String> lstF = new ArrayList<String>();
		lstF.add(tString);
		lstF.add(sample1FileName);
		lstF.add(sample2FileName);

		this.snppetParameters.setOutputVCFList(lstF);

	}

	/**
	 * Writes one VCF to tString: a header with one sample column, then the sorted records,
	 * skipping null entries. It creates no per-sample file, so the output list holds only tString.
	 */
	public void writeSingleSample(String tString, List<VcfEntry> lst) throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(tString));
		String sample = ((SampleInfo) snppetParameters.getSampleInfo().get(0)).getSampleName();

		if (sample == null || sample.isEmpty())
			sample = "DefaultSample";

		Collections.sort(lst);
		bw.write(getHeaderSingleSample(sample));
		bw.write("\n");

		for (VcfEntry ve : lst) {

			if (ve == null)
				continue;

			String ver = ve.toString(true, "\t") + "\n";
			bw.write(ver);

		}

		bw.close();

		ArrayList<String> lstF = new ArrayList<String>();
		lstF.add(tString);
		this.snppetParameters.setOutputVCFList(lstF);

	}

	/**
	 * Emits file format, genome build (written as both GenomeBuild and reference), the GeneratedBy
	 * release string, INFO and FORMAT definitions including SOMATIC and Interpretation, then the
	 * column line with both sample names. There is no trailing newline; callers add it.
	 */
	private String getHeaderPairSample(String sampleOne, String sampleTwo) {
		StringBuffer header = new StringBuffer();
		header.append("##fileformat=VCFv4.1");
		header.append("\n");

		String genomeBuild = "";
		String VERSION = snppetParameters.getJobArguements().getReleasedVersion();

		if (snppetParameters != null && snppetParameters.getJobArguements() != null)
			genomeBuild = snppetParameters.getJobArguements().getGenomeBuild();

		header.append("##GenomeBuild=" + genomeBuild);
		header.append("\n");
		header.append("##GeneratedBy=" + VERSION);
		header.append("\n");
		header.append("##reference=" + genomeBuild);
		header.append("\n");
		header.append("##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Raw read depth\">");
		header.append("\n");
		header.append(
				"##INFO=<ID=DP4,Number=4,Type=Integer,Description=\"# high-quality ref-forward bases, ref-reverse, alt-forward and alt-reverse bases\">");
		header.append("\n");
		header.append(
				"##INFO=<ID=MQ,Number=1,Type=Float,Description=\"Root-mean-square mapping quality of covering reads\">");
		header.append("\n");
		header.append("##INFO=<ID=AF1,Number=1,Type=Float,Description=\"estimate of the first ALT allele frequency\">");
		header.append("\n");
		header.append("##INFO=<ID=AN,Number=1,Type=Float,Description=\"Total number of alleles in called genotypes\">");
		header.append("\n");
		header.append("##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">");
		header.append("\n");
		header.append(
				"##FORMAT=<ID=PL,Number=1,Type=Integer,Description=\"List of Phred-scaled genotype likelihoods\">");
		header.append("\n");
		header.append("##FORMAT=<ID=GQ,Number=1,Type=Integer,Description=\"Genotype Quality\">");
		header.append("\n");
		header.append(
				"##INFO=<ID=SOMATIC,Number=0,Type=Flag,Description=\"Indicates if record is a somatic mutation\">");
		header.append("\n");
		header.append(
				"##INFO=<ID=Interpretation,Number=1,Type=String,Description=\"Indicates if record is a somatic mutation\">");
		header.append("\n");
		header.append("#CHROM");
		header.append("\t");
		header.append("POS");
		header.append("\t");
		header.append("ID");
		header.append("\t");
		header.append("REF");
		header.append("\t");
		header.append("ALT");
		header.append("\t");
		header.append("QUAL");
		header.append("\t");
		header.append("FILTER");
		header.append("\t");
		header.append("INFO");
		header.append("\t");
		header.append("FORMAT");
		header.append("\t");
		header.append(sampleOne);
		header.append("\t");
		header.append(sampleTwo);

		return header.toString();
	}

	/**
	 * Same as the paired header with a third sample column.
	 */
	private String getHeaderTrioSample(String sampleOne, String sampleTwo, String sampleThree) {
		StringBuffer header = new StringBuffer();
		header.append("##fileformat=VCFv4.1");
		header.append("\n");

		String genomeBuild = "";
		String VERSION = snppetParameters.getJobArguements().getReleasedVersion();

		if (snppetParameters != null && snppetParameters.getJobArguements() != null)
			genomeBuild = snppetParameters.getJobArguements().getGenomeBuild();

		header.append("##GenomeBuild=" + genomeBuild);
		header.append("\n");
		header.append("##GeneratedBy=" + VERSION);
		header.append("\n");
		header.append("##reference=" + genomeBuild);
		header.append("\n");
		header.append("##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Raw read depth\">");
		header.append("\n");
		header.append(
				"##INFO=<ID=DP4,Number=4,Type=Integer,Description=\"# high-quality ref-forward bases, ref-reverse, alt-forward and alt-reverse bases\">");
		header.append("\n");
		header.append(
				"##INFO=<ID=MQ,Number=1,Type=Float,Description=\"Root-mean-square mapping quality of covering reads\">");
		header.append("\n");
		header.append("##INFO=<ID=AF1,Number=1,Type=Float,Description=\"estimate of the first ALT allele frequency\">");
		header.append("\n");
		header.append("##INFO=<ID=AN,Number=1,Type=Float,Description=\"Total number of alleles in called genotypes\">");
		header.append("\n");
		header.append("##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">");
		header.append("\n");
		header.append(
				"##FORMAT=<ID=PL,Number=1,Type=Integer,Description=\"List of Phred-scaled genotype likelihoods\">");
		header.append("\n");
		header.append("##FORMAT=<ID=GQ,Number=1,Type=Integer,Description=\"Genotype Quality\">");
		header.append("\n");
		header.append(
				"##INFO=<ID=SOMATIC,Number=0,Type=Flag,Description=\"Indicates if record is a somatic mutation\">");
		header.append("\n");
		header.append(
				"##INFO=<ID=Interpretation,Number=1,Type=String,Description=\"Indicates if record is a somatic mutation\">");
		header.append("\n");
		header.append("#CHROM");
		header.append("\t");
		header.append("POS");
		header.append("\t");
		header.append("ID");
		header.append("\t");
		header.append("REF");
		header.append("\t");
		header.append("ALT");
		header.append("\t");
		header.append("QUAL");
		header.append("\t");
		header.append("FILTER");
		header.append("\t");
		header.append("INFO");
		header.append("\t");
		header.append("FORMAT");
		header.append("\t");
		header.append(sampleOne);
		header.append("\t");
		header.append(sampleTwo);
		header.append("\t");
		header.append(sampleThree);

		return header.toString();
	}

	/**
	 * Same metadata lines as the paired header minus the SOMATIC and Interpretation INFO
	 * definitions, with one sample column.
	 */
	private String getHeaderSingleSample(String sampleOne) {
		StringBuffer header = new StringBuffer();
		header.append("##fileformat=VCFv4.1");
		header.append("\n");

		String genomeBuild = "";
		String VERSION = snppetParameters.getJobArguements().getReleasedVersion();

		if (snppetParameters != null && snppetParameters.getJobArguements() != null)
			genomeBuild = snppetParameters.getJobArguements().getGenomeBuild();

		header.append("##GenomeBuild=" + genomeBuild);
		header.append("\n");
		header.append("##GeneratedBy=" + VERSION);
		header.append("\n");
		header.append("##reference=" + genomeBuild);
		header.append("\n");
		header.append("##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Raw read depth\">");
		header.append("\n");
		header.append(
				"##INFO=<ID=DP4,Number=4,Type=Integer,Description=\"# high-quality ref-forward bases, ref-reverse, alt-forward and alt-reverse bases\">");
		header.append("\n");
		header.append(
				"##INFO=<ID=MQ,Number=1,Type=Float,Description=\"Root-mean-square mapping quality of covering reads\">");
		header.append("\n");
		header.append("##INFO=<ID=AF1,Number=1,Type=Float,Description=\"estimate of the first ALT allele frequency\">");
		header.append("\n");
		header.append("##INFO=<ID=AN,Number=1,Type=Float,Description=\"Total number of alleles in called genotypes\">");
		header.append("\n");
		header.append("##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">");
		header.append("\n");
		header.append(
				"##FORMAT=<ID=PL,Number=1,Type=Integer,Description=\"List of Phred-scaled genotype likelihoods\">");
		header.append("\n");
		header.append("##FORMAT=<ID=GQ,Number=1,Type=Integer,Description=\"Genotype Quality\">");
		header.append("\n");

		header.append("#CHROM");
		header.append("\t");
		header.append("POS");
		header.append("\t");
		header.append("ID");
		header.append("\t");
		header.append("REF");
		header.append("\t");
		header.append("ALT");
		header.append("\t");
		header.append("QUAL");
		header.append("\t");
		header.append("FILTER");
		header.append("\t");
		header.append("INFO");
		header.append("\t");
		header.append("FORMAT");
		header.append("\t");
		header.append(sampleOne);

		return header.toString();
	}

	/**
	 * Assembles a PhasedAnnotationTask over the given loci. It gathers the dbNSFP folder two
	 * levels above the job folder, INFO descriptions for dbNSFP and NCBI fields, NCBI properties,
	 * the category map and the snpEff settings, and lists result.vcf in the job folder as the
	 * first output path. config and effectsConfig come from PreProcess, so that must run first.
	 */
	private PhasedAnnotationTask MakePhasedAnnotationTask(GenomicCoordinates[] g1, int minGQ) {
		String jobPath = snppetParameters.getJobFolderPath();
		// For job folder /runs/a/b/job the parent of the parent is /runs/a, giving
		// /runs/a/dbNSFP2.0b3.
		String pathThree = Paths.get(jobPath).getParent().getParent().toAbsolutePath().toString();
		String dbNSFPNewPath2 = pathThree + "/dbNSFP2.0b3";
		HashMap<String, String> dbnsfpDetails = MakedbSNFPAnnotationDetails();
		ISureCallDataFile ssManger = snppetParameters.getJobArguements().getSureCallDataFile();
		Properties param = ssManger.getAnalysisMethod().getParamMap();

		// Make the Pahse annottaor Parameteer
		SureCallRulesFactory[] rule = new SureCallRulesFactory[1];
		// Both one-slot arrays are passed to the task; rule[0] is not assigned here, and prop[0]
		// is set only by the loop below.
		Properties[] prop = new Properties[1];

		List outputFileslist = new ArrayList();
		ArrayList<AbstractSureCallDataFile> dataFile = ssManger.getDataList();

		Properties props = new Properties();
		// Properties come from getNCBIPropertiesFromS3 first; a null or empty result, or any
		// exception, falls back to the NCBI_CONFIG property file.
		try {
			props = MutationJobUtil.getNCBIPropertiesFromS3();
			if (props == null || props.isEmpty())
				props = PropertyFileReaderWriter.readFile("NCBI_CONFIG");
		} catch (Exception e) {
			props = PropertyFileReaderWriter.readFile("NCBI_CONFIG");
		}

		String categoryMapString = param.getProperty(IParameters.CATAGORY_NAME_AND_ATTRIBUTE_LIST_MAP_STRING);
		Object obj = param.get(IParameters.TRACK_BASED_ANNOTATIONS_FLAG);
		// Every pass makes the same check. With a non-empty data list and
		// TRACK_BASED_ANNOTATIONS_FLAG equal to true, prop[0] ends up holding the parameter map;
		// otherwise it stays null.
		for (int i = 0; i < dataFile.size(); i++) {
			try {
				if (obj != null && Boolean.valueOf(obj.toString())) {
					prop[0] = param;
				}
			} catch (Exception ex) {
			}
		}

		HashMap<String, String> mapValue = new HashMap<String, String>();
		LinkedHashMap<String, List<String>> hMap = new LinkedHashMap<String, List<String>>();
		// A null or blank category string leaves mapValue empty; otherwise each value string is
		// also split into a list kept in hMap under the same key.
		if (!(categoryMapString == null || categoryMapString.trim().isEmpty())) {

			mapValue = PipelineUtil.convertStringToMap(categoryMapString);
			for (Map.Entry<String, String> mp : mapValue.entrySet()) {

				List<String> list1 = PipelineUtil.convertStringToList(mp.getValue());
				hMap.put(mp.getKey(), list1);
			}

		}

		outputFileslist.add(0, new File(jobPath).getAbsolutePath() + File.separator + "result.vcf");

		NCBIAnnotationDetails ncbiDetails = makeNCBIdetails();

		AnnotatorFactory annotatorFactory = AnnotatorFactory.getInstance();
		PhasedAnnotationTask phasedAnnoTask = new PhasedAnnotationTask(new Phaser(), g1, dbNSFPNewPath2, dbnsfpDetails,
				mapValue, ncbiDetails, props, this.effectsConfig, config, annotatorFactory, snppetParameters, rule,
				prop, minGQ, 0, outputFileslist);
		return phasedAnnoTask;

	}

	/**
	 * Fixes the INFO names and descriptions for the six NCBI annotation fields: PubMed citations,
	 * clinical significance, allele origin, global MAF, HGVS and pValue.
	 */
	private NCBIAnnotationDetails makeNCBIdetails() {

		NCBIAnnotationDetails ncbiAnnotationDetails = new NCBIAnnotationDetails();
		ncbiAnnotationDetails.setPubmedInfoName("PUBMED_CITATIONS");
		ncbiAnnotationDetails.setPubmedInfoDescription("Citations in Pubmed");

		ncbiAnnotationDetails.setClinicalSignificanceInfoName("CLINICAL_SIGNIFICANCE");
		ncbiAnnotationDetails.setClinicalSignificanceInfoDescription("Clinical Significance in NCBI");

		ncbiAnnotationDetails.setAlleleOriginInfoName("ALLELE_ORIGIN");
		ncbiAnnotationDetails.setAlleleOriginInfoDescription("Allele Origin in NCBI");

		// GLOBAL_MAF
		ncbiAnnotationDetails.setGmafInfoName("GLOBAL_MAF");
		ncbiAnnotationDetails.setGmafInfoDescription("Global Minor Allele  freq. NCBI");

		// HGVS
		ncbiAnnotationDetails.setHgvsInfoName("HGVS");
		ncbiAnnotationDetails.setHgvsInfoDescription("HGVS genomic ID, HGVS coding DNA ID and HGVS protein IDs");

		// pValue
		ncbiAnnotationDetails.setPvalInfoName("pValue");
		ncbiAnnotationDetails.setPvalInfoDescription("pValue");

		return ncbiAnnotationDetails;
	}

	/**
	 * Maps each of fifteen dbNSFP column names to the description text used for its INFO header.
	 */
	private HashMap<String, String> MakedbSNFPAnnotationDetails() {
		HashMap<String, String> dbnsfpDetails = new HashMap<String, String>();

		dbnsfpDetails.put("Ensembl_transcriptid", "Ensembl transcript ids (separated by ',')");
		dbnsfpDetails.put("Uniprot_acc", "Uniprot accession number. (separated by ',')");
		dbnsfpDetails.put("Interpro_domain",
				" domain or conserved site on which the variant locates. Domain annotations come from Interpro database. The number in the brackets following a specific domain is the count of times Interpro assigns the variant position to that domain, typically coming from different predicting databases. Multiple entries. (separated by ',')");
		dbnsfpDetails.put("SIFT_score",
				"SIFT score, If a score is smaller than 0.05 the corresponding NS is predicted as 'D(amaging)' otherwise it is predicted as 'T(olerated)'");
		dbnsfpDetails.put("Polyphen2_HVAR_pred",
				"Polyphen2 prediction based on HumVar, 'D' ('probably damaging'), 'P' ('possibly damaging') and 'B' ('benign') (separated by ',')");
		dbnsfpDetails.put("GERP++_NR", "GERP++ neutral rate");
		dbnsfpDetails.put("GERP++_RS", "GERP++ RS score, the larger the score, the more conserved the site.");
		dbnsfpDetails.put("29way_logOdds",
				"SiPhy score based on 29 mammals genomes. The larger the score, the more conserved the site.");
		dbnsfpDetails.put("1000Gp1_AF", "Alternative allele frequency in the whole 1000Gp1 data.");
		dbnsfpDetails.put("1000Gp1_AFR_AF", "Alternative allele frequency in the 1000Gp1 African descendent samples.");
		dbnsfpDetails.put("1000Gp1_EUR_AF",
				"Alternative allele frequency in the 1000Gp1 European descendent samples.");
		dbnsfpDetails.put("1000Gp1_AMR_AF", "Alternative allele frequency in the 1000Gp1 American descendent samples.");
		dbnsfpDetails.put("1000Gp1_ASN_AF", "Alternative allele frequency in the 1000Gp1 Asian descendent samples.");
		dbnsfpDetails.put("ESP5400_AA_AF",
				"Alternative allele frequency in the Afrian American samples of the NHLBI GO Exome Sequencing Project (ESP5400 data set).");
		dbnsfpDetails.put("ESP5400_EA_AF",
				"Alternative allele frequency in the European American samples of the NHLBI GO Exome Sequencing Project (ESP5400 data set).");
		return dbnsfpDetails;
	}

	/**
	 * Builds read-filter settings from the job's analysis method. It uses a fixed length threshold
	 * of 24, plus MIN_QUALITY_FOR_READ and FIX_MATES_FLAG parsed from strings. The first data
	 * file's sample name is the only attribute to remove, and one empty string is the invalid-read
	 * reason. The data list must have at least one entry.
	 */
	public static ReadFilterParams MakeReadFilterParams(SureCallJobArguements snppetParameters2) {
		// int maxLengthThreshold, int minQuality, boolean fixMates,
		// List<String> removeAttributeList, List<String> invalidReadReasonList
		ISureCallDataFile ssManger = snppetParameters2.getJobArguements().getSureCallDataFile();

		AbstractSureCallDataFile dataFile = (AbstractSureCallDataFile) ssManger.getDataList().get(0);

		HashMap hs = ssManger.getAnalysisMethod().getParamHashMap();

		// Hard Coded Length Threshold
		int maxLengthThreshold = 24;

		// A missing MIN_QUALITY_FOR_READ throws NumberFormatException, while a missing
		// FIX_MATES_FLAG parses as false.
		int minQuality = Integer.parseInt((String) (hs.get("MIN_QUALITY_FOR_READ")));

		boolean fixMates = Boolean.parseBoolean((String) (hs.get("FIX_MATES_FLAG")));

		String sureCallSampleName = dataFile.getSampleInfo().getSampleName();
		// A null sample name becomes an empty string, so the list holds a non-null element.
		if (sureCallSampleName == null)
			sureCallSampleName = "";

		List<String> removeAttributeList = new ArrayList<String>();
		removeAttributeList.add(sureCallSampleName);

		List<String> invalidReadReasonList = new ArrayList<String>();
		invalidReadReasonList.add("");

		ReadFilterParams readFilterParams = new ReadFilterParams(maxLengthThreshold, minQuality, fixMates,
				removeAttributeList, invalidReadReasonList);

		return readFilterParams;

	}

	/**
	 * Returns fixed assembly settings, minimum mer 3 and pruning level 8; the argument is not
	 * read.
	 */
	public static AssembleParams MakeAssembleParams(SureCallJobArguements snppetParameters2) {
		AssembleParams sp = new AssembleParams();
		sp.setMinAllowedMer(3);
		sp.setPruningLevel(8);

		return sp;
	}

	public static void main(String[] args) {

	}

	/**
	 * A non-SureCallJobArguements argument throws ClassCastException, which is rethrown unchanged;
	 * a null argument sets the field to null.
	 */
	@Override
	public void setParameters(IParams SSjobArguemt) throws Exception {
		try {
			this.snppetParameters = ((SureCallJobArguements) SSjobArguemt);

		} catch (Exception ex) {

			throw ex;
		}
	}

	@Override
	public IParams getParameters() {
		return this.snppetParameters;
	}

	/**
	 * These three getters return null; the written VCF paths are stored on the job arguments
	 * through setOutputVCFList instead.
	 */
	@Override
	public String getAlgoName() {
		return null;
	}

	@Override
	public HashMap getOutputInfo() {
		return null;
	}

	@Override
	public Object GetOutPut() {
		return null;
	}
	public int getChunkProcess() {
		return chunkProcess;
	}

	public void setChunkProcess(int chunkProcess) {
		this.chunkProcess = chunkProcess;
	}

}
