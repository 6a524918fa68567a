/*
 * Calls variants on a tumor/normal sample pair and writes them as VCF. Process adjusts settings
 * for AIO data files (region padding, a track filter, SNP-track annotation of coords), then
 * RunPairedSample runs a PhasedPairSnppetTask over coords in the shared fork-join pool. For each
 * locus with variants, GetPairVCFEntries routes candidates through ResolveLocusForTumor or
 * ResolveLocusForBoth into paired, tumor and normal VcfEntry lists, labelled by statusflag as
 * somatic 0, germline 1, ambiguous 2 or multiallele 3. writeSamplePaired filters these by
 * SnppetFilters thresholds and writes one paired file plus one file per sample. coords and the
 * flags isAIO, applyPadding, appliedTrack and hasNoSNPProbes carry state between steps.
 */
package com.telvizo.variants.Algorithms.snppets;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;
import ca.mcgill.mcb.pcingola.vcf.VcfGenotype;

import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.AIOSureCallDataFile;
import com.telvizo.genepanel.utility.GenomeBuildUtil;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.TumorSureCallDataFile;
import com.telvizo.mutation.application.SureCallFJPool;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.CandidateIndel;
import com.telvizo.mutation.entities.CandidateSNP;
import com.telvizo.mutation.entities.DiploidGenotype;
import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.LocusUtils;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.variants.Algorithms.factory.SequenceFactory;
import com.telvizo.variants.Algorithms.snppet.likelihoods.Likelihood;
import com.telvizo.variants.Algorithms.snppet.models.SnppetsModel;
import com.telvizo.variants.Algorithms.tasks.snppetTasks.PhasedPairSnppetTask;
import com.telvizo.variants.common.Utils;

import gnu.trove.list.TIntList;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Phaser;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class PairedSnppets extends BaseSnppets implements ISnppet {
	private static Logger objLogger = Logger.getLogger(PairedSnppets.class.getName());

	/**
	 * Set to true by Process when dataFiles is an AIOSureCallDataFile, or directly through setAIO.
	 * Process never resets it to false. It is passed to every AssignBaitAndPaddingStatus call that
	 * annotates an output record.
	 */
	protected boolean isAIO = false;
	/**
	 * True only when REGION_PADDING_FLAG parses as true and REGION_PADDING is above zero. For
	 * example, a flag of "true" with a padding of 0 leaves it false.
	 */
	protected boolean applyPadding = false;
	protected Locus[] paddedSNPs = new Locus[0];
	/**
	 * Track file path resolved for the job's genome build. It stays null when default track
	 * filtering is overridden.
	 */
	protected String selectedTrack = null;
	/**
	 * True only when selectedTrack passed checkTrackFormat. Only then does Process annotate coords
	 * with that track, and its value is handed on to each bait and padding annotation.
	 */
	protected boolean appliedTrack = false;
	/**
	 * While false, which is its initial value, Process annotates coords with the design's SNP
	 * track. It is also passed to each bait and padding annotation.
	 */
	protected boolean hasNoSNPProbes = false;
	/**
	 * Number of '#' lines that checkTrackFormat saw in the last track file it read. It is left
	 * unchanged when that file had none.
	 */
	protected int headerLines = 0;
	public PairedSnppets() {
		super();
	}

	public PairedSnppets(SureCallJobArguements snppetParameters) {
		super(snppetParameters);
		// The parameters are stored here as well because every later step reads analysis settings,
		// sample names and the job folder from snppetParameters.
		this.snppetParameters = snppetParameters;
	}

	/**
	 * Picks the work-unit size for PhasedPairSnppetTask from coords.length, with a floor of 500
	 * above 10000 loci and 200 otherwise. For example, 2,000,000 loci give 2000, 20,000 give 500
	 * (20 raised to the floor), exactly 10,000 give 200, and 5,000 give 200 (100 raised to the
	 * floor). coords must be set before the call.
	 */
	public int decideChunk() {
		int chunkSize = 0;
		if (coords.length > 10000) {
			chunkSize = coords.length / 1000;
			chunkSize = Math.max(500, chunkSize);

		} else {
			chunkSize = coords.length / 50;
			chunkSize = Math.max(200, chunkSize);
		}

		return chunkSize;

	}

	/**
	 * Runs the whole pipeline and returns RunPairedSample's success flag. Only AIO data files get
	 * the padding, track and SNP-track setup. Any other data file goes straight to the paired run
	 * with coords unchanged.
	 */
	public boolean Process() throws Exception {
		if(dataFiles instanceof AIOSureCallDataFile) {
			isAIO = true;
			//set aio
			SnppetFilters.setAIO(isAIO);

			JobArguments jobArguements = snppetParameters.getJobArguements();

			HashMap paramHashMap = jobArguements.getSureCallDataFile().getAnalysisMethod().getParamHashMap();

			// parseInt throws NumberFormatException if REGION_PADDING is absent or not numeric, so
			// both keys must be present in the analysis parameters even when padding is off.
			boolean isPadding = Boolean.parseBoolean((String) paramHashMap.get("REGION_PADDING_FLAG"));
			int paddingValue = Integer.parseInt((String) paramHashMap.get("REGION_PADDING"));

			if(isPadding && paddingValue > 0)
				applyPadding = true;

			Properties paramMap = jobArguements.getSureCallDataFile().getAnalysisMethod().getParamMap();
			boolean overrideDefaultTrackFiltering = PipelineUtil.getBooleanProperty("OVERRIDE_DEFAULT_TRACK_FILTERING_EXONS",false);

			// Three ways to choose a track: an explicit filter flag uses the selected track, the
			// OVERRIDE_DEFAULT_TRACK_FILTERING_EXONS property turns track filtering off, and
			// otherwise the same selected track path is used as the default exon filter. In both
			// track cases a missing or empty path aborts the run with a RuntimeException.
			if(Boolean.parseBoolean(((String) paramHashMap.get(IParameters.FILTER_TRACK_FLAG)).toString())) {
				selectedTrack = GenomeBuildUtil.getValueForGenomeBuild(paramMap.getProperty("SELECTED_TRACK_FOLDER_PATH_TO_FILTER"), jobArguements.getGenomeBuild());
				if((selectedTrack == null || selectedTrack.isEmpty()) || !(new File(selectedTrack).exists())) {
					throw new RuntimeException("selected track for filter could not be read");
				}

				// A track that fails the format check is not fatal. appliedTrack stays false, so
				// coords are simply not annotated with it.
				appliedTrack = checkTrackFormat(selectedTrack);

			} else if(overrideDefaultTrackFiltering) {
				selectedTrack = null;
				appliedTrack = false;

			} else {
				//default filtering on exons
				selectedTrack = GenomeBuildUtil.getValueForGenomeBuild(paramMap.getProperty("SELECTED_TRACK_FOLDER_PATH_TO_FILTER"), jobArguements.getGenomeBuild());
				if((selectedTrack == null || selectedTrack.isEmpty()) || !(new File(selectedTrack).exists())) {
					throw new RuntimeException("selected track for filter could not be read");
				}

				appliedTrack = checkTrackFormat(selectedTrack);
				System.out.println("using default filtering on exons");
			}

			//if does not have no snp probes
			if(!(this.hasNoSNPProbes)) {
				// The design's SNP track is applied first and the selected track second. Each call
				// replaces coords with its returned array, so the second annotation works on the
				// output of the first.
				String snpTrackPath = (String) dataFiles.getDesignInfo().get("AIO_DESIGN_SNP_TRACK");
				coords = LocusUtils.AnnotateCoordinatesWithSNPTrack(coords, snpTrackPath, this.snppetParameters, true);
			}

			//annotating coords based on preference set
			if(appliedTrack)
				coords = LocusUtils.AnnotateCoordinatesWithSNPTrack(coords, selectedTrack, this.snppetParameters, false);

		}

		return RunPairedSample();
	}

	/**
	 * Checks that every non-header line of a tab-separated track has at least three columns with
	 * integers in columns two and three. For example, "chr1\t100\t200" passes, while "chr1\t100",
	 * "chr1\tx\t200" and an empty line fail. Header lines are gathered as a side effect of the
	 * filter. Because findAny stops at the first bad line, the header count then covers only the
	 * lines read so far. An unreadable file returns false.
	 */
	protected boolean checkTrackFormat(String filePath) {
		Stream.Builder<String> headerLineBuilder = Stream.builder();

		Predicate<String> isBadLine = (lineText) -> {
			if(lineText.startsWith("#")) {headerLineBuilder.add(lineText); return false;}
			String[] line = lineText.split("\t");
			if(line.length < 3) return true;
			try {
				Integer.parseInt(line[1]);
				Integer.parseInt(line[2]);
			} catch (Exception e) {return true;}
			return false;
		};

		try {
			Optional<String> firstBadLine = Files.lines(new File(filePath).toPath()).filter(isBadLine).findAny();
			List<String> headerLineList = headerLineBuilder.build().collect(Collectors.toList());
			if(headerLineList != null && !headerLineList.isEmpty()) headerLines = headerLineList.size();
			return !firstBadLine.isPresent();
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * Sets up the read-level pass over coords and runs it to completion, replacing coords with the
	 * loci the task returns. The analysis method comes from the job arguments. If that lookup
	 * throws, dataFiles must be a TumorSureCallDataFile, otherwise the cast fails.
	 * MIN_QUALITY_FOR_BASE and QUALITY_VALUE_THRESHOLD_LOW_FREQ must parse as integers.
	 */
	protected void RunPair(boolean isAligned) throws Exception {

		try {
			analysisMethod = snppetParameters.getJobArguements().getSureCallDataFile().getAnalysisMethod();
		} catch (Exception e) {
			analysisMethod = ((TumorSureCallDataFile)dataFiles).getAnalysisMethod();
		}

		int lowFreqQualityThrshold = Integer.parseInt((String) analysisMethod.getParamHashMap().get("QUALITY_VALUE_THRESHOLD_LOW_FREQ"));
		int mutationBaseQualityThreshold = Integer.parseInt((String) analysisMethod.getParamHashMap().get("MIN_QUALITY_FOR_BASE"));
		int chunkSize = decideChunk();

		ReferenceSequence reference = null;

		try {
			reference = SequenceFactory.MakeReference(snppetParameters);
		} catch (IOException e) {
			throw e;
		}

		boolean useBaq = Boolean.parseBoolean((String) analysisMethod.getParamHashMap().get("USE_BAQ_MODEL"));

		PhasedPairSnppetTask pairTask = null;
		try {
			// A fresh Phaser is created for each run. invoke blocks the caller until the task and
			// all its subtasks finish in the shared pool, so coords can be read right after.
			pairTask = new PhasedPairSnppetTask(new Phaser(), coords, inputFiles, indexFiles, chunkSize, SnppetFilters.minReadQuality, mutationBaseQualityThreshold,
					SnppetFilters.mutationReadDepthTheshold,SnppetFilters, reference, useBaq, isAligned);

			SureCallFJPool.GetFJPool().invoke(pairTask);
			coords = pairTask.getLoci();
			if (coords == null || coords.length == 0) {
				coords = pairTask.getLoci();
			}
		} catch (Exception e) {
			throw e;
		}
		return;
	}

	/**
	 * Same pass as the one-argument form, but over the given loci, and it returns the result
	 * instead of replacing coords. The chunk size is still derived from the coords field through
	 * decideChunk, not from coordsLoci.
	 */
	protected Locus[] RunPair(boolean isAligned, Locus[] coordsLoci) throws Exception {

		try {
			analysisMethod = snppetParameters.getJobArguements().getSureCallDataFile().getAnalysisMethod();
		} catch (Exception e) {
			analysisMethod = ((TumorSureCallDataFile)dataFiles).getAnalysisMethod();
		}

		int lowFreqQualityThrshold = Integer.parseInt((String) analysisMethod.getParamHashMap().get("QUALITY_VALUE_THRESHOLD_LOW_FREQ"));
		int mutationBaseQualityThreshold = Integer.parseInt((String) analysisMethod.getParamHashMap().get("MIN_QUALITY_FOR_BASE"));
		int chunkSize = decideChunk();

		ReferenceSequence reference = null;

		try {
			reference = SequenceFactory.MakeReference(snppetParameters);
		} catch (IOException e) {
			throw e;
		}

		boolean useBaq = Boolean.parseBoolean((String) analysisMethod.getParamHashMap().get("USE_BAQ_MODEL"));

		PhasedPairSnppetTask pairTask = null;
		try {
			pairTask = new PhasedPairSnppetTask(new Phaser(), coordsLoci, inputFiles, indexFiles, chunkSize, SnppetFilters.minReadQuality, mutationBaseQualityThreshold,
					SnppetFilters.mutationReadDepthTheshold,SnppetFilters, reference, useBaq, isAligned);

			SureCallFJPool.GetFJPool().invoke(pairTask);
			Locus[] localCoords = pairTask.getLoci();
			if (localCoords == null || localCoords.length == 0) {
				localCoords = pairTask.getLoci();
			}

			return localCoords;

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Failures inside RunPair are printed and the method returns false. Loci without variants are
	 * skipped. A locus is freed
	 * only after it yielded entries.
	 */
	private boolean RunPairedSample() {
		try {
			// isAligned is false for this run. Any failure in the task is printed and reported as
			// false, and no output files are written.
			RunPair(false);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// These three lists collect keys 0, 1 and 2 of GetPairVCFEntries across all loci: paired
		// records, tumor-only records and normal-only records.
		List<VcfEntry> somatics = new ArrayList<VcfEntry>();
		List<VcfEntry> tumorEntries = new ArrayList<VcfEntry>();
		List<VcfEntry> normalEntries = new ArrayList<VcfEntry>();

		// One iterator over the output path is shared by every VcfEntry built below.
		// writeSamplePaired later overwrites that same path with the paired results.
		VcfFileIterator vcf_file_iterator = new VcfFileIterator(outputName);

		for (Locus l : coords) {
			if (l.HasVariants()) {

				TIntObjectHashMap<List<VcfEntry>> entries = GetPairVCFEntries(l, outputName, vcf_file_iterator);

				if (entries != null && !entries.isEmpty()) {
					if(entries.containsKey(0)) {somatics.addAll(entries.get(0));}
					if(entries.containsKey(1)) {tumorEntries.addAll(entries.get(1));}
					if(entries.containsKey(2)) {normalEntries.addAll(entries.get(2));}

					l.free();
				}

			}
		}

		try {
			writeSamplePaired(outputName, somatics, tumorEntries, normalEntries);

			//close resources
			coords = null;
			// coords is dropped and the shared pool is shut down only after a successful write. On
			// an IOException the method returns false before reaching these lines.
			SureCallFJPool.shutdownPool(SureCallFJPool.GetFJPool());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Routes a locus to one of three resolvers and returns its non-empty lists keyed 0 (paired), 1
	 * (tumor) and 2 (normal), each sorted by VcfEntry order. Both flags set goes to
	 * ResolveLocusForBoth. No normal variants goes to ResolveLocusForTumor. The remaining case,
	 * normal variants only, is handled inline. An empty map means nothing at this locus produced a
	 * record.
	 */
	public TIntObjectHashMap<List<VcfEntry>> GetPairVCFEntries(Locus locus, String filePath, VcfFileIterator vcfiter) {
		TIntObjectHashMap<List<VcfEntry>> entries_return = new TIntObjectHashMap<List<VcfEntry>>(2, 0.90F);
		List<List<VcfEntry>> entries = new ArrayList<List<VcfEntry>>();

		if(locus.hasTumorVariants && locus.haNormalVariants) {
			entries = ResolveLocusForBoth(locus, filePath, vcfiter);

		} else if(!locus.haNormalVariants) {
			// Reached when the locus has no normal variants, whatever hasTumorVariants says.
			entries = ResolveLocusForTumor(locus, filePath, vcfiter);

		} else if(locus.haNormalVariants) {
			// Only normal variants remain in this branch. Only the key-0 candidates are written,
			// as normal-only records, and the loop index serves as each record's id. Rejected
			// candidates (statusflag -1) and weak-evidence ones are skipped. A candidate whose
			// record cannot be built, for example because ref equals alt, is dropped silently.
			TIntObjectHashMap<List<CandidateSNP>> normalVariants = locus.getNormalVariants();
			if(normalVariants == null || normalVariants.get(0) == null) return entries_return;
			List<CandidateSNP> normalSnps = normalVariants.get(0);

			List<VcfEntry> pairedEntries = new LinkedList<>();
			List<VcfEntry> tumorEntries = new LinkedList<>();
			List<VcfEntry> normalEntries = new LinkedList<>();

			for(int i = 0; i < normalSnps.size(); i++) {

				CandidateSNP normalSnp = normalSnps.get(i);

				if(normalSnp.statusflag == -1 || normalSnp.isWeakEvidence()) continue;

				try {
					normalEntries.add(LocusUtils.AssignBaitAndPaddingStatus(GetNormalEntryForSNP(vcfiter, normalSnp, i, locus.getChr()), locus, isAIO, applyPadding, this.hasNoSNPProbes, appliedTrack));
				} catch (Exception e) {
					continue;
				}
			}

			entries.add(pairedEntries);
			entries.add(tumorEntries);
			entries.add(normalEntries);
		}

		// An empty outer list comes from a resolver's early return when there were no usable
		// candidates.
		if(entries.isEmpty()) return entries_return;

		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i) == null || entries.get(i).isEmpty()) continue;

			// Sorting each list per locus uses VcfEntry's natural order. writeSamplePaired sorts
			// the merged lists again across all loci.
			Collections.sort(entries.get(i));

			entries_return.put(i, entries.get(i));
		}

		return entries_return;
	}

	/**
	 * Tumor-only resolution. The SNP candidates at key 0 get paired-style records. The indels from
	 * keys 1 and 2 follow without bait/padding annotation, also where key 0 holds no SNPs.
	 */
	private List<List<VcfEntry>> ResolveLocusForTumor(Locus l, String outputFile, VcfFileIterator vcfiter) {
		TIntObjectHashMap<List<CandidateSNP>> candidateSNPs = l.getTumorVariants();

		List<List<VcfEntry>> entries = new ArrayList<List<VcfEntry>>();
		List<VcfEntry> pairedEntries = new LinkedList<>();
		List<VcfEntry> tumorEntries = new LinkedList<>();

		List<VcfEntry> normalEntries = new LinkedList<>();

		int unique = 0;

		// With no key-0 list the result is an empty outer list, which GetPairVCFEntries turns into
		// an empty map even if indels exist at keys 1 and 2.
		if(candidateSNPs == null || candidateSNPs.isEmpty() || candidateSNPs.get(0) == null) return entries;

		List<CandidateSNP> tumorSnps = candidateSNPs.get(0);

		for(int i = 0; i < tumorSnps.size(); i++) {
			CandidateSNP snp = tumorSnps.get(i);

			if(snp.statusflag == -1 || snp.isWeakEvidence()) continue;

			// With companionList cleared and null passed as the normal, the records carry
			// tumor-only depth, and their status is whatever statusflag the candidate already
			// holds.
			snp.companionList = null;

			try {
				List<VcfEntry> snpEntries = GetSomaticEntryForSNP(vcfiter, snp, null, unique, l.getChr());

				pairedEntries.add(LocusUtils.AssignBaitAndPaddingStatus(snpEntries.get(0), l, isAIO, applyPadding, this.hasNoSNPProbes, appliedTrack));
				tumorEntries.add(LocusUtils.AssignBaitAndPaddingStatus(snpEntries.get(1), l, isAIO, applyPadding, this.hasNoSNPProbes, appliedTrack));

				// unique counts only records that were built, so the SNP records get consecutive
				// ids starting at 0.
				unique++;

			} catch (Exception e) {
				continue;
			}

		}

		//now inserting indels
		List<CandidateSNP> indels = candidateSNPs.get(1);
		// The key-2 list is appended in place onto the locus's own key-1 list. Both keys must be
		// present, and every element must be a CandidateIndel, because the cast below sits outside
		// the try and a failure there ends the whole locus.
		indels.addAll(candidateSNPs.get(2));

		for(int i = 0; i < indels.size(); i++) {
			CandidateIndel snp = (CandidateIndel) indels.get(i);
			if(snp.statusflag == -1) continue;
			snp.companionList = null;

			try {
				List<VcfEntry> snpEntries = GetSomaticEntryForSNP(vcfiter, snp, null, unique, l.getChr());

				pairedEntries.add(snpEntries.get(0));
				tumorEntries.add(snpEntries.get(1));

			} catch (Exception e) {
				continue;
			}
		}

		entries.add(pairedEntries);
		entries.add(tumorEntries);
		entries.add(normalEntries);

		return entries;
	}

	/**
	 * Resolves a locus that reported both tumor and normal variants. Key 0 is read from both maps
	 * before any branch, so both must hold a key-0 list. There are three cases: no tumor SNPs
	 * means all normal candidates become germline normal-only records; no normal SNPs means all
	 * tumor candidates become somatic; otherwise the tumor candidates are paired to normal ones
	 * and classified in GetSomaticEntryForSNP. Key-1 and key-2 lists are merged in place into the
	 * key-0 lists of the locus.
	 */
	private  List<List<VcfEntry>> ResolveLocusForBoth(Locus l, String outputFile, VcfFileIterator vcfiter) {
		TIntObjectHashMap<List<CandidateSNP>> candidateSNPs = l.getTumorVariants();
		TIntObjectHashMap<List<CandidateSNP>> candidateSNPs_normal = l.getNormalVariants();

		List<List<VcfEntry>> entries = new ArrayList<List<VcfEntry>>();
		List<VcfEntry> pairedEntries = new LinkedList<>();
		List<VcfEntry> tumorEntries = new LinkedList<>();

		List<VcfEntry> normalEntries = new LinkedList<>();
		int unique = 0;

		if(candidateSNPs == null || candidateSNPs.isEmpty() || candidateSNPs.get(0).isEmpty()) {
			if(candidateSNPs_normal == null || candidateSNPs_normal.isEmpty() || candidateSNPs_normal.get(0).isEmpty()) {
				return entries;
			} else {
				//only normal variants, all are germline
				List<CandidateSNP> normalSnps = candidateSNPs_normal.get(0);
				normalSnps.addAll(candidateSNPs_normal.get(1));
				normalSnps.addAll(candidateSNPs_normal.get(2));

				for(int i = 0; i < normalSnps.size(); i++) {
					CandidateSNP snp = normalSnps.get(i);
					if(snp.statusflag == -1) continue;
					// Forced to germline (1) because with no tumor evidence nothing at this locus
					// can be somatic. Weak evidence is not checked in this branch, unlike the
					// normal-only path of GetPairVCFEntries.
					snp.statusflag = 1;
					snp.companionList = null;

					try {
						normalEntries.add(LocusUtils.AssignBaitAndPaddingStatus(GetNormalEntryForSNP(vcfiter, snp, i, l.getChr()), l, isAIO, applyPadding, this.hasNoSNPProbes, appliedTrack));
					} catch (Exception e) {
						continue;
					}
				}

				entries.add(pairedEntries);
				entries.add(tumorEntries);
				entries.add(normalEntries);

				return entries;

			}
		} else if(candidateSNPs_normal == null || candidateSNPs_normal.isEmpty() || candidateSNPs_normal.get(0).isEmpty()) {
			//set all to somatic
			List<CandidateSNP> tumorSnps = candidateSNPs.get(0);
			List<CandidateSNP> tumorIndels = candidateSNPs.get(1);
			tumorIndels.addAll(candidateSNPs.get(2));

			tumorSnps.addAll(tumorIndels);

			for(int i = 0; i < tumorSnps.size(); i++) {
				CandidateSNP snp = tumorSnps.get(i);
				if(snp.statusflag == -1) continue;
				// Without normals, every non-rejected tumor candidate is set to 0 (somatic).
				// Rejected (-1) candidates are skipped.
				snp.statusflag = 0;
				snp.companionList = null;
				try {
					// The weak-evidence check comes after the status is set, so a skipped
					// candidate still leaves here with statusflag 0.
					if(snp.isWeakEvidence())
						continue;

					List<VcfEntry> snpEntries = GetSomaticEntryForSNP(vcfiter, snp, null, unique, l.getChr());

					pairedEntries.add(LocusUtils.AssignBaitAndPaddingStatus(snpEntries.get(0), l, isAIO, applyPadding, this.hasNoSNPProbes, appliedTrack));
					tumorEntries.add(LocusUtils.AssignBaitAndPaddingStatus(snpEntries.get(1), l, isAIO, applyPadding, this.hasNoSNPProbes, appliedTrack));

					unique++;

				} catch (Exception e) {
					continue;
				}
			}

			entries.add(pairedEntries);
			entries.add(tumorEntries);
			entries.add(normalEntries);

			return entries;

		} else {
			//add indel candidates to snp
			List<CandidateSNP> tumorSnps = candidateSNPs.get(0);
			List<CandidateSNP> tumorIndels = candidateSNPs.get(1);
			tumorIndels.addAll(candidateSNPs.get(2));

			tumorSnps.addAll(tumorIndels);

			// normalSnps is the locus's key-0 normal list, so after these appends
			// candidateSNPs_normal.get(0) is that same list. The loop bound below therefore covers
			// the indels as well.
			List<CandidateSNP> normalSnps = candidateSNPs_normal.get(0);
			normalSnps.addAll(candidateSNPs_normal.get(1));
			normalSnps.addAll(candidateSNPs_normal.get(2));

			//push all normals
			for(int i = 0; i <  candidateSNPs_normal.get(0).size(); i++) {
				try {
					if(normalSnps.get(i).isWeakEvidence()) continue;
					// unique is still 0 at this point, so each normal record's id is its index in
					// the merged normal list.
					normalEntries.add(LocusUtils.AssignBaitAndPaddingStatus(GetNormalEntryForSNP(vcfiter, normalSnps.get(i), unique + i, l.getChr()), l, isAIO, applyPadding, this.hasNoSNPProbes, appliedTrack));
				} catch (Exception e) {
					continue;
				}
			}

			//pair tumor variants with their normal companions
			List<CandidateSNP> resolvedTumorSnps = ResolveCompanions(tumorSnps, normalSnps);
			for(int i = 0; i < resolvedTumorSnps.size(); i++) {
				CandidateSNP snp = resolvedTumorSnps.get(i);
				if(snp.statusflag == -1) continue;
				// The paired candidate set by ResolveCompanions goes to GetSomaticEntryForSNP,
				// which derives the germline, ambiguous or multiallele status by comparing allele
				// fractions with it.
				CandidateSNP normalSnp = snp.getPairedSNP();

				try {
					//skip when both tumor and normal evidence are weak
					if(snp.isWeakEvidence() && normalSnp.isWeakEvidence()) continue;
					List<VcfEntry> snpEntries = GetSomaticEntryForSNP(vcfiter, snp, normalSnp, unique, l.getChr());

					pairedEntries.add(LocusUtils.AssignBaitAndPaddingStatus(snpEntries.get(0), l, isAIO, applyPadding, this.hasNoSNPProbes, appliedTrack));
					tumorEntries.add(LocusUtils.AssignBaitAndPaddingStatus(snpEntries.get(1), l, isAIO, applyPadding, this.hasNoSNPProbes, appliedTrack));

					unique++;

				} catch (Exception e) {
					continue;
				}
			}
		}

		entries.add(pairedEntries);
		entries.add(tumorEntries);
		entries.add(normalEntries);

		return entries;

	}

	/**
	 * Returns every non-rejected candidate of l, in order, each with a paired candidate from r set
	 * where one matches by position and alt allele. Indices in companionList are tried first,
	 * ignoring any at or past r.size(). For example, companionList [5, 2] with r of size 4 skips 5
	 * and tests r.get(2). If no listed index matches, or the list is null or empty, hasPaired
	 * scans all of r. Unmatched candidates are still returned.
	 */
	protected List<CandidateSNP> ResolveCompanions(List<CandidateSNP> l, List<CandidateSNP> r) {
		List<CandidateSNP> _n = new ArrayList<CandidateSNP>();

		for(CandidateSNP m : l) {
			if(m.statusflag == -1) continue;

			if(m.companionList == null || m.companionList.isEmpty()) {
				_n.add(hasPaired(m, r));
			} else {
				TIntList c_pos = m.companionList;
				boolean ispaired = false;
				for(int s = 0; s < c_pos.size(); s++) {
					if(c_pos.get(s) < r.size()) {
						CandidateSNP p = r.get(c_pos.get(s));
						if(p.getPosition() == m.getPosition() && p.getAltAllele() == m.getAltAllele()) {
							ispaired = true;
							m.setPairedSNP(p);

							_n.add(m);
							break;
						}
					}
				}

				if(!ispaired) _n.add(hasPaired(m, r));
			}
		}

		return _n;
	}

	/**
	 * Linear scan of l that pairs t with the first candidate having the same position and alt
	 * allele. If none matches, t's companionList is cleared. t itself is returned in both cases,
	 * so the caller can add it unconditionally.
	 */
	private CandidateSNP hasPaired(CandidateSNP t, List<CandidateSNP> l) {
		boolean isPaired = false;
		for(int i = 0; i < l.size(); i++) {
			CandidateSNP n = l.get(i);
			if(n.getPosition() == t.getPosition() && n.getAltAllele() == t.getAltAllele()) {
				isPaired = true;
				t.setPairedSNP(n);
				break;
			}
		}

		if(!isPaired) {
			t.companionList = null;
		}

		return t;
	}

	/**
	 * Assigns statusflag by companion count. No companion gives 0. More than one gives 3. With
	 * exactly one, the companion is looked up by index: a missing companion gives 0 when clr is
	 * not -1 and 2 otherwise. A present companion with the same alt allele gives germline 1 when
	 * the normal fraction is at least 0.9 times the tumor fraction and both exceed 0.10. For
	 * example, tumor DP4 30,30,20,20 with depth 100 gives af1 0.4, and normal alt 20+20 over 100
	 * gives 0.4 ≥ 0.36, so the flag is 1.
	 */
	private List<CandidateSNP> resolve(TIntObjectHashMap<List<CandidateSNP>> t, TIntObjectHashMap<List<CandidateSNP>> n, Locus l) {
		List<CandidateSNP> _n = new ArrayList<CandidateSNP>();
		if(t == null || t.isEmpty() || t.get(0).isEmpty()) {
			if(n == null || n.isEmpty() || n.get(0).isEmpty()) {
				return _n;
			}

			//only normal variants, all are germline
			List<CandidateSNP> n0_0 = n.get(0);
			// Normal-only case: every key-0 normal candidate is marked germline and unpaired, and
			// none are filtered by statusflag.
			for(int i = 0; i < n.get(0).size(); i++) {
				CandidateSNP m = n0_0.get(i);
				m.statusflag = 1;
				m.companionList = null;
				_n.add(m);
			}
			return _n;
		}

		List<CandidateSNP> _t0_0 = t.get(0);

		if(n == null || n.isEmpty() || n.get(0).isEmpty()) {
			//set all to somatic
			for(CandidateSNP m : _t0_0) {
				m.statusflag = 0;
				m.companionList = null;
				_n.add(m);
			}
		}

		List<CandidateSNP> _n0_0 = n.get(0);

		for(int s = 0; s < _t0_0.size(); s++) {
			CandidateSNP m = _t0_0.get(s);

			if(m.statusflag == -1) continue;

			CandidateSNP companion = null;
			if(m.companionList == null || m.companionList.isEmpty()) {
				m.statusflag = 0;
			} else if(m.companionList.size() > 1) {
				m.statusflag = 3;
				_n.add(m);
			} else {
				//contains only one refno
				companion = isContainedIn(_n0_0, l, m.companionList.get(0));
				if(companion == null) {
					if(m.clr != -1.0F) {
						m.statusflag = 0; //found new mutation
					} else {
						m.statusflag = 2; //not confident of any conclusion, so put as ambigious
					}
				} else {

					// Tumor fraction is one minus the ref-strand share, clamped to 1.0 above and
					// raised to 0.1 below zero. The normal fraction is the alt-strand share of the
					// companion's depth.
					int[] tdp = m.getDP4();
					float af1 = 0.0F;
					if(tdp != null) {
						af1 = 1.0F - (float)(tdp[0]+tdp[1]) / (float)m.getTotalDepth();

						if(af1 > 1) {
							objLogger.debug("af1 is " + af1 + " which is greater than 1 so setting it to 1.0");
							af1 = 1.0F;
						} else if(af1 < 0) {
							objLogger.debug("af1 is " + af1 + " which is less than 0 so setting it to 0.1");
							af1 = 0.1F;
						}

						String stdp4 = "" + tdp[0] + "," + tdp[1] + "," + tdp[2] + "," + tdp[3];

						int[] ndp = companion.getDP4();
						float naf1 = 0.0F;
						if(ndp != null)
							naf1 = (float)(ndp[2]+ndp[3]) / (float)companion.getTotalDepth();

						if(companion.getAltAllele() == m.getAltAllele()) {
							if(naf1 >= (0.9*af1) && naf1 > 0.10 && af1 > 0.10) {
								//passed for germline
								m.statusflag = 1;
							}
						}
					}
				}

				_n.add(m);

			}
		}

		return _n;
	}

	/**
	 * Returns the candidate at index pos, or null when pos is past the end of the list. pos must
	 * not be negative, since get would throw.
	 */
	private CandidateSNP isContainedIn(List<CandidateSNP> candidates, Locus l2, int pos) {
		CandidateSNP _n = null;

		if((candidates.size() - 1) < pos) return _n;
		return candidates.get(pos);
	}

	/**
	 * Builds one normal-only VCF record. It writes the fields CHROM, POS, an empty ID, REF, ALT,
	 * QUAL, "Pass" and INFO as a tab-separated line plus a GT:PL:GQ column, then parses that line
	 * into a VcfEntry. An indel uses its ref and alt strings at getPosition() with no anchor
	 * shift. It throws when ref equals alt (ignoring case) or when DP4 is null, and callers catch
	 * this and drop the candidate.
	 */
	protected VcfEntry GetNormalEntryForSNP(VcfFileIterator vcfiter, CandidateSNP normal, int uniqueid, String chromosome) throws Exception {

		SnppetsModel mSnppetModel = new SnppetsModel(2, 0.0001F);

		double[] oldlikelihoods = mSnppetModel.getGenotypeLikelihoods(normal);

		StringBuffer buff = new StringBuffer();
		String TAB = "\t";
		buff.append(chromosome);

		buff.append(TAB);
		buff.append(normal.getPosition());
		buff.append(TAB);
		buff.append("");
		buff.append(TAB);
		String def = "";

		String ref_val = "";
		String alt_val = "";

		if(normal instanceof CandidateIndel) {
			alt_val = def + ((CandidateIndel) normal).getAlt();
			ref_val = def + ((CandidateIndel) normal).getRef();
		} else {
			alt_val = def + (char)normal.getAltAllele();
			ref_val = def + (char)normal.getRefAllele();
		}

		if(ref_val.equalsIgnoreCase(alt_val)) {
			throw new Exception("invalid alt");
		}



		buff.append(ref_val);

		buff.append(TAB);
		buff.append(alt_val);
		buff.append(TAB);
		// QUAL is |log10(logOdds) × 10 × alt quality|, capped at 255 and truncated. For example,
		// logOdds 10 with alt quality 20 gives 1 × 10 × 20 = 200, while logOdds 100 with alt
		// quality 30 gives 600, which is capped to 255.
		int qval = (int)Math.min(255, Math.abs(Math.log10(normal.getLogOdds()) * 10.0 * normal.getAltQuality()));
		buff.append(qval);
		buff.append(TAB);
		buff.append("Pass");
		buff.append(TAB);

		StringBuffer buff3 = new StringBuffer();
		String sc = ";";
		buff3.append("DP");
		buff3.append("=");
		buff3.append(normal.getTotalDepth());
		buff3.append(sc);

		int[] dp4 = normal.getDP4();
		int[] s_dp4 = normal.getDirectionalDP4();

		// The two ref-strand counts are lowered by one, never below zero, before the fraction and
		// the DP4 text use them.
		dp4[0] = Math.max(0, dp4[0] - 1);
		dp4[1] = Math.max(0, dp4[1] - 1);

		s_dp4[0] = Math.max(0, s_dp4[0] - 1);
		s_dp4[1] = Math.max(0, s_dp4[1] - 1);

		float afl = 0.0F;

		if(dp4 != null) {
			// AF is one minus the ref share of total depth. For example, lowered ref counts 10 and
			// 9 at depth 40 give 1 − 19/40 = 0.525. A value above 1 is clamped to 1.0, and a
			// negative value is set to 0.1.
			afl = 1.0F - (float)(dp4[0]+dp4[1]) / (float)normal.getTotalDepth();

			if(afl > 1) {
				objLogger.debug("af1 is " + afl + " which is greater than 1 so setting it to 1.0");
				afl = 1.0F;
			} else if(afl < 0) {
				objLogger.debug("af1 is " + afl + " which is less than 0 so setting it to 0.1");
				afl = 0.1F;
			}

			String stdp4 = "" + dp4[0] + "," + dp4[1] + "," + dp4[2] + "," + dp4[3];

			buff3.append("DP4");
			buff3.append("=");
			buff3.append(stdp4);
			buff3.append(sc);

			// STDP4 repeats the DP4 string. The lowered directional counts in s_dp4 are not
			// written into the record.
			buff3.append("STDP4");
			buff3.append("=");
			buff3.append(stdp4);
			buff3.append(sc);

			buff3.append("AF1");
			buff3.append("=");
			buff3.append("" + afl);
			buff3.append(sc);

			buff3.append("AF");
			buff3.append("=");
			buff3.append("" + afl);
			buff3.append(sc);

			buff3.append("AN");
			buff3.append("=");
			buff3.append(normal.getTotalBasesInGenotype());

			buff3.append(sc);

			buff3.append("MQ");
			buff3.append("=");
			buff3.append( Math.max(normal.getAltQuality(), normal.getRefQuality()));

			boolean print_genotypes = true;

			String set = buff.toString() + buff3.toString();
			VcfEntry vcfEntry = new VcfEntry(vcfiter, set, uniqueid, true);

			if(print_genotypes) {
				String _gt_id_name = "GT:PL:GQ";
				String _gt = getGenotype(normal, afl);

				String set_geno = buff.toString() + buff3.toString() + TAB + _gt_id_name + TAB + _gt;
				// The record is parsed again with the genotype column appended, and that second
				// entry is the one returned.
				vcfEntry = new VcfEntry(vcfiter, set_geno, uniqueid, true);
			}

			return vcfEntry;
		} else {
			throw new Exception("dp4 not set");
		}
	}

	/**
	 * Builds a pair of SNP records like GetSomaticEntryForSNP, but DP is the tumor depth alone,
	 * status is taken from statusflag unchanged, and the default normal genotype is
	 * "1/1:0,255,255:255". It returns the two-sample record first and the tumor-only record
	 * second. A statusflag outside 0 to 3 leaves the second element null.
	 */
	private List<VcfEntry> GetEntryForSNP(VcfFileIterator vcfiter, CandidateSNP tumor, CandidateSNP companion, int uniqueid, String chromosome) throws Exception {

		SnppetsModel mSnppetModel = new SnppetsModel(2, 0.0001F);

		double[] oldlikelihoods = mSnppetModel.getGenotypeLikelihoods(tumor);
		int mstatus = tumor.statusflag;

		List<VcfEntry> main_vcfEntries = new ArrayList<VcfEntry>();

		StringBuffer buff = new StringBuffer();
		String TAB = "\t";
		buff.append(chromosome);

		buff.append(TAB);
		buff.append(tumor.getPosition());
		buff.append(TAB);
		buff.append("");
		buff.append(TAB);

		String alt_val = "" + (char)tumor.getAltAllele();
		String ref_val = "" + (char)tumor.getRefAllele();

		if(ref_val.equalsIgnoreCase(alt_val)) {
			throw new Exception("invalid alt");
		}

		buff.append(ref_val);

		buff.append(TAB);
		buff.append(alt_val);
		buff.append(TAB);
		int qval = (int)Math.min(255, Math.abs(Math.log10(tumor.getLogOdds()) * 10.0 * tumor.getAltQuality()));
		buff.append(qval);
		buff.append(TAB);
		buff.append("Pass");
		buff.append(TAB);

		StringBuffer buff3 = new StringBuffer();
		String sc = ";";
		buff3.append("DP");
		buff3.append("=");
		buff3.append(tumor.getTotalDepth());
		buff3.append(sc);

		int[] dp4 = tumor.getDP4();
		int[] s_dp4 = tumor.getDirectionalDP4();

		dp4[0] = Math.max(0, dp4[0] - 1);
		dp4[1] = Math.max(0, dp4[1] - 1);

		s_dp4[0] = Math.max(0, s_dp4[0] - 1);
		s_dp4[1] = Math.max(0, s_dp4[1] - 1);

		float afl = 0.0F;

		if(dp4 != null) {
			afl = 1.0F - (float)(dp4[0]+dp4[1]) / (float)tumor.getTotalDepth();

			if(afl > 1) {
				objLogger.debug("af1 is " + afl + " which is greater than 1 so setting it to 1.0");
				afl = 1.0F;
			} else if(afl < 0) {
				objLogger.debug("af1 is " + afl + " which is less than 0 so setting it to 0.1");
				afl = 0.1F;
			}

			String stdp4 = "" + dp4[0] + "," + dp4[1] + "," + dp4[2] + "," + dp4[3];

			buff3.append("DP4");
			buff3.append("=");
			buff3.append(stdp4);
			buff3.append(sc);

			buff3.append("STDP4");
			buff3.append("=");
			buff3.append(stdp4);
			buff3.append(sc);

			buff3.append("AF1");
			buff3.append("=");
			buff3.append("" + afl);
			buff3.append(sc);

			buff3.append("AF");
			buff3.append("=");
			buff3.append("" + afl);
			buff3.append(sc);

			buff3.append("AN");
			buff3.append("=");
			buff3.append(tumor.getTotalBasesInGenotype());

			buff3.append(sc);

			buff3.append("MQ");
			buff3.append("=");
			buff3.append( Math.max(tumor.getAltQuality(), tumor.getRefQuality()));

			boolean print_genotypes = true;

			String set = buff.toString() + buff3.toString();
			VcfEntry vcfEntry = new VcfEntry(vcfiter, set, uniqueid, true);

			if(print_genotypes) {
				String _gt_id_name = "GT:PL:GQ";

				String _gt = "1/1:0,255,255:255";
				String _3gt = "" + (char)tumor.getRefAllele() + "/" +  (char)tumor.getRefAllele() ;
				String _tgt = null;

				_tgt = getGenotype(tumor, afl);

				if(companion != null) {
					int c_dp4[] = companion.getDP4();
					float s_afl = 0.0F;

					if(c_dp4 != null) {
						// The companion's fraction is its alt-strand share of depth, which
						// getGenotype uses to weight the normal genotype.
						s_afl = (float)(c_dp4[2]+c_dp4[3]) / (float)companion.getTotalDepth();
					}

					_gt = getGenotype(companion, s_afl);

					//assigning different genotypes
					_3gt = "" + (char)companion.getAltAllele() + "/" + (char)tumor.getRefAllele();
				}

				if(_tgt == null || _tgt.isEmpty())
					_tgt = _gt;

				String pair_geno = buff.toString() + buff3.toString() + TAB + _gt_id_name + TAB + _tgt + TAB + _gt;
				String svcf_geno = buff.toString() + buff3.toString() + TAB + _gt_id_name + TAB + _tgt ;

				String gts = "" + (char)tumor.getAltAllele() + "/" + (char)tumor.getRefAllele() + "," + _3gt;

				vcfEntry = new VcfEntry(vcfiter, pair_geno, uniqueid, true);

				VcfEntry n = vcfEntry;
				VcfEntry n2 = null;

				switch (mstatus) {
				case 0: //put under somatics
					n.addInfo("SOMATIC");
					n.addInfo("Observation", "SOMATIC");
					n.addInfo("CLR", "" + tumor.clr);
					n.addInfo("GTS", "" + gts);

					n2 = new VcfEntry(vcfiter, svcf_geno, uniqueid, true);
					break;
				case 1:
					n.addInfo("Observation", "GERMLINE");
					n.addInfo("GTS", "" + gts);

					n2 = new VcfEntry(vcfiter, svcf_geno, uniqueid, true);
					break;

				case 2:
					n.addInfo("Observation", "AMBIGUOUS");
					n.addInfo("GTS", "" + gts);

					n2 = new VcfEntry(vcfiter, svcf_geno, uniqueid, true);
					break;

				case 3:
					n.addInfo("SOMATIC");

					n.addInfo("Observation", "Multiallele");
					if(tumor.clr != -1) {
						n.addInfo("CLR", "" + tumor.clr);
						n.addInfo("GTS", "" + gts);
					}

					n2 = new VcfEntry(vcfiter, svcf_geno, uniqueid, true);
					break;

				default:
					break;
				}

				main_vcfEntries.add(n);
				main_vcfEntries.add(n2);
			}

			return main_vcfEntries;
		} else {
			throw new Exception("dp4 not set");
		}
	}

	/**
	 * Builds the two records for one tumor candidate. Index 0 holds the paired record with tumor
	 * and normal genotype columns. Index 1 holds the tumor-only record with just the tumor column.
	 * normal may be null, and the tumor-only path passes null. Status starts at statusflag, is
	 * revised against the normal, and then a low tumor alt count downgrades a somatic or
	 * multiallele call. It throws when ref equals alt or DP4 is null.
	 */
	private List<VcfEntry> GetSomaticEntryForSNP(VcfFileIterator vcfiter, CandidateSNP tumor, CandidateSNP normal, int uniqueid, String chromosome) throws Exception {

		SnppetsModel mSnppetModel = new SnppetsModel(2, 0.0001F);

		double[] oldlikelihoods = mSnppetModel.getGenotypeLikelihoods(tumor);
		int mstatus = tumor.statusflag;

		List<VcfEntry> main_vcfEntries = new ArrayList<VcfEntry>();

		StringBuffer buff = new StringBuffer();
		String TAB = "\t";
		buff.append(chromosome);

		buff.append(TAB);
		// An indel is written at its anchor base, the one before it, with its ref and alt strings.
		buff.append(tumor instanceof CandidateIndel ? tumor.getPosition() - 1 : tumor.getPosition());
		buff.append(TAB);
		buff.append("");
		buff.append(TAB);

		String alt_val = tumor instanceof CandidateIndel ? ((CandidateIndel) tumor).getAlt() : "" + (char)tumor.getAltAllele();
		String ref_val = tumor instanceof CandidateIndel ? ((CandidateIndel) tumor).getRef() : "" + (char)tumor.getRefAllele();

		if(ref_val.equalsIgnoreCase(alt_val)) {
			throw new Exception("invalid alt");
		}

		buff.append(ref_val);

		buff.append(TAB);
		buff.append(alt_val);
		buff.append(TAB);
		int qval = (int)Math.min(255, Math.abs(Math.log10(tumor.getLogOdds()) * 10.0 * tumor.getAltQuality()));
		buff.append(qval);
		buff.append(TAB);
		buff.append("Pass");
		buff.append(TAB);

		StringBuffer buff3 = new StringBuffer();
		String sc = ";";
		buff3.append("DP");
		buff3.append("=");

		// With a normal, DP is the sum of both depths. For example, tumor 80 plus normal 60 writes
		// DP=140.
		if(normal == null) {
			buff3.append(tumor.getTotalDepth());
		} else {
			buff3.append(tumor.getTotalDepth() + normal.getTotalDepth());
		}
		buff3.append(sc);

		int[] dp4 = tumor.getDP4();
		int[] s_dp4 = tumor.getDirectionalDP4();

		dp4[0] = Math.max(0, dp4[0] - 1);
		dp4[1] = Math.max(0, dp4[1] - 1);

		s_dp4[0] = Math.max(0, s_dp4[0] - 1);
		s_dp4[1] = Math.max(0, s_dp4[1] - 1);

		float afl = 0.0F;

		if(dp4 != null) {
			afl = 1.0F - (float)(dp4[0]+dp4[1]) / (float)tumor.getTotalDepth();

			if(afl > 1) {
				objLogger.debug("af1 is " + afl + " which is greater than 1 so setting it to 1.0");
				afl = 1.0F;
			} else if(afl < 0) {
				objLogger.debug("af1 is " + afl + " which is less than 0 so setting it to 0.1");
				afl = 0.1F;
			}
			// An indel's DP4 holds the depth as its ref count; it carries its own allele fraction.
			if(tumor instanceof CandidateIndel) afl = (float) tumor.getAF();

			String stdp4 = "" + dp4[0] + "," + dp4[1] + "," + dp4[2] + "," + dp4[3];

			// Without a normal, DP4N shows zero ref counts followed by the tumor's own alt counts,
			// and AFN stays 0.
			int[] n_dp4 = new int[]{0,0,dp4[2],dp4[3]};
			int n_alt_count = 0;
			float n_afl = 0.0F;

			if(normal != null) {
				n_dp4 = normal.getDP4();
				n_alt_count = normal.getAltCount();

				//decrement dp4 for normal too
				n_dp4[0] = Math.max(0, n_dp4[0] - 1);
				n_dp4[1] = Math.max(0, n_dp4[1] - 1);

				if(n_dp4 != null) {
					// AFN is the normal's alt-strand share of its depth. For example, DP4
					// 20,20,10,10 at depth 60 is lowered to 19,19,10,10, which gives 20/60 ≈
					// 0.333.
					n_afl = (float)(n_dp4[2]+n_dp4[3]) / (float)normal.getTotalDepth();
				}
			}

			String normal4 = "" + n_dp4[0] + "," + n_dp4[1] + "," + n_dp4[2] + "," + n_dp4[3];

			buff3.append("DP4");
			buff3.append("=");
			buff3.append(stdp4);
			buff3.append(sc);

			buff3.append("DP4N");
			buff3.append("=");
			buff3.append(normal4);
			buff3.append(sc);

			buff3.append("STDP4");
			buff3.append("=");
			buff3.append(stdp4);
			buff3.append(sc);

			buff3.append("AF1");
			buff3.append("=");
			buff3.append("" + afl);
			buff3.append(sc);

			buff3.append("AF");
			buff3.append("=");
			buff3.append("" + afl);
			buff3.append(sc);

			buff3.append("AFN=" + n_afl);
			buff3.append(sc);

			buff3.append("AN");
			buff3.append("=");
			buff3.append(tumor.getTotalBasesInGenotype());

			buff3.append(sc);

			buff3.append("MQ");
			buff3.append("=");
			buff3.append( Math.max(tumor.getAltQuality(), tumor.getRefQuality()));

			boolean print_genotypes = true;

			String set = buff.toString() + buff3.toString();
			VcfEntry vcfEntry = new VcfEntry(vcfiter, set, uniqueid, true);

			if(print_genotypes)
			{
				String _gt_id_name = "GT:PL:GQ";

				// These defaults apply when there is no normal: a reference-homozygous normal
				// genotype, and ref/ref as the normal part of GTS.
				String _gt = "0/0:0,255,255:255";
				String _3gt = ref_val + "/" + ref_val;
				String _tgt = null;

				_tgt = getGenotype(tumor, afl);

				// tumorAltCount is the tumor alt count. It gates somatic calls below against
				// SnppetFilters.somaticReadDepth.
				int tumorAltCount = tumor.getAltCount();
				if(normal != null) {
					int normalAltCount = normal.getAltCount();
					int n_stdp4[] = normal.getDP4();
					n_stdp4[0] = Math.max(0, n_stdp4[0] - 1);
					n_stdp4[1] = Math.max(0, n_stdp4[1] - 1);

					float s_afl = 0.0F;

					if(n_stdp4 != null) {
						s_afl = (float)(n_stdp4[2]+n_stdp4[3]) / (float)normal.getTotalDepth();
					}

					_gt = getGenotype(normal, s_afl);

					//assigning different genotypes
					_3gt = "" + (char)normal.getAltAllele() + "/" + (char)tumor.getRefAllele();

					// Same alt allele: germline (1) when the normal fraction exceeds the tumor
					// fraction and the tumor fraction exceeds 0.10, otherwise ambiguous (2) when
					// the normal fraction exceeds 0.10. If neither holds, the incoming status is
					// kept. For example, tumor 0.40 with normal 0.45 gives 1, normal 0.30 gives 2,
					// and normal 0.05 keeps the status. A different alt gives multiallele (3).
					if(normal.getAltAllele() == tumor.getAltAllele()) {
						if(s_afl > afl && afl > 0.10   )
							mstatus = 1;
						else if(s_afl > 0.10)
							mstatus = 2;
					} else {
						mstatus = 3;
					}

				}

				if(_tgt == null || _tgt.isEmpty())
					_tgt = _gt;

				String pair_geno = buff.toString() + buff3.toString() + TAB + _gt_id_name + TAB + _tgt + TAB + _gt;
				String svcf_geno = buff.toString() + buff3.toString() + TAB + _gt_id_name + TAB + _tgt ;

				// GTS holds the tumor alleles, then the normal part. For example, a tumor A>G with
				// no normal writes "G/A,A/A".
				String gts = alt_val + "/" + ref_val + "," + _3gt;

				vcfEntry = new VcfEntry(vcfiter, pair_geno, uniqueid, true);

				VcfEntry n = vcfEntry;
				VcfEntry n2 = null;

				//too few tumor reads for a somatic call
				if((mstatus == 0 || mstatus == 3) && tumorAltCount < SnppetFilters.somaticReadDepth ) {
					mstatus = 2;
				}

				// A status outside 0 to 3 adds no INFO tags and leaves the second element null.
				// That null lands in the tumor list, and writeSamplePaired skips it.
				switch (mstatus) {
				case 0: //put under somatics
					n.addInfo("SOMATIC");
					n.addInfo("Observation", "SOMATIC");

					if(tumor.clr != -1) {
						n.addInfo("CLR", "" + tumor.clr);

					}
					n.addInfo("GTS", "" + gts);

					n2 = new VcfEntry(vcfiter, svcf_geno, uniqueid, true);
					break;
				case 1:
					n.addInfo("Observation", "GERMLINE");
					n.addInfo("GTS", "" + gts);

					n2 = new VcfEntry(vcfiter, svcf_geno, uniqueid, true);
					break;

				case 2:
					n.addInfo("Observation", "AMBIGUOUS");
					n.addInfo("GTS", "" + gts);

					n2 = new VcfEntry(vcfiter, svcf_geno, uniqueid, true);
					break;

				case 3:
					n.addInfo("SOMATIC");
					n.addInfo("Observation", "Multiallele");
					if(tumor.clr != -1) {
						n.addInfo("CLR", "" + tumor.clr);
						n.addInfo("GTS", "" + gts);
					}

					n2 = new VcfEntry(vcfiter, svcf_geno, uniqueid, true);
					break;

				default:
					break;
				}

				main_vcfEntries.add(n);
				main_vcfEntries.add(n2);
			}

			return main_vcfEntries;
		} else {
			throw new Exception("dp4 not set");
		}
	}


	public String getAlgoName() { return "PairedSnppet"; }

	/**
	 * Writes the paired file at outputFile and one single-sample file per sample, named after the
	 * sample in the job folder, then records the three paths in that order on the parameters.
	 * Sample info must hold at least two entries: the first names the tumor column and file, the
	 * second the normal. Empty names fall back to DefaultSample1 and DefaultSample2. The paired
	 * file is opened before the names are read, so a failure there leaves it truncated.
	 */
	public void writeSamplePaired(String outputFile, List<VcfEntry> somatics, List<VcfEntry> tumorEntries, List<VcfEntry> normalEntries) throws IOException {
		BufferedWriter bwo = new BufferedWriter(new FileWriter(outputFile));


		String sampleName = snppetParameters.getSampleInfo().get(0).getSampleName();

		if (sampleName == null || sampleName.isEmpty())
			sampleName = "DefaultSample1";

		String sampleName2 = snppetParameters.getSampleInfo().get(1).getSampleName();

		if (sampleName2 == null || sampleName2.isEmpty())
			sampleName2 = "DefaultSample2";

		String tumorvcfPath = snppetParameters.getJobFolderPath() + File.separator + sampleName + ".vcf";
		String normalvcfPath = snppetParameters.getJobFolderPath() + File.separator + sampleName2 + ".vcf";

		try {
			BufferedWriter t1 = new BufferedWriter(new FileWriter(tumorvcfPath));
			BufferedWriter t2 = new BufferedWriter(new FileWriter(normalvcfPath));

			t1.write("#Vcf4.1" + "\n");
			t2.write("#Vcf4.1" + "\n");

			t1.close();
			t2.close();

			boolean tres = new File(tumorvcfPath).createNewFile();
			boolean nres = new File(normalvcfPath).createNewFile();

			if(!tres || !nres)
				objLogger.error("file could not be created" + tumorvcfPath);
		} catch (Exception e) {
			throw e;
		}

		BufferedWriter bwt1 = new BufferedWriter(new FileWriter(tumorvcfPath));
		BufferedWriter bwn1 = new BufferedWriter(new FileWriter(normalvcfPath));

		bwo.write(getHeaderPairSample(sampleName, sampleName2));

		bwo.write("\n");

		bwt1.write(getHeaderSingleSample(sampleName));
		bwt1.write("\n");

		bwn1.write(getHeaderSingleSample(sampleName2));
		bwn1.write("\n");

		// All three lists are sorted across loci so that each file is written in VcfEntry order.
		Collections.sort(somatics);
		Collections.sort(tumorEntries);
		Collections.sort(normalEntries);

		int cntTP1 = 0;
		int cntTP2 = 0;
		int cntTP3 = 0;

		try {
			for (VcfEntry e1 : somatics) {
				if(e1 == null) continue;

				// Only SOMATIC-flagged records face the variant-quality and genotype-quality
				// thresholds. Germline and ambiguous records pass both. For example, with
				// somaticVarQuality 20, a SOMATIC record at QUAL 15 is dropped while a GERMLINE
				// one at 15 is kept.
				if(e1.getInfoFlag("SOMATIC") && e1.getQuality() < SnppetFilters.somaticVarQuality) continue;

				boolean hasCall = true;
				List<VcfGenotype> genotypes = e1.getVcfGenotypes();

				if(genotypes != null && !genotypes.isEmpty()) {
					// GQ of the first sample column must parse as an integer. Any exception in
					// this loop is printed and ends the loop, so later somatic records are not
					// written, but the file is still closed.
					int genotypeQual = Integer.parseInt(genotypes.get(0).get("GQ"));
					hasCall = !(e1.getInfoFlag("SOMATIC") && genotypeQual < SnppetFilters.somaticGenotypeQuality);
				}

				if(!hasCall) {

					continue;
				}

				bwo.write(e1.toString() + "\n");
				cntTP1++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		bwo.close();

		for (VcfEntry e : tumorEntries) {
			if(e == null) continue;

			// Tumor records below mutationQualityTheshold[0] are dropped, and so is QUAL 0 even
			// when the threshold allows it.
			if(e.getQuality() < SnppetFilters.mutationQualityTheshold[0])continue;

			if(e.getQuality() != 0)
				bwt1.write(e.toString() + "\n");
			else
				continue;
			cntTP2++;
		}

		bwt1.close();

		for(VcfEntry e : normalEntries) {
			if(e == null) continue;


			// Normal records use the second threshold, mutationQualityTheshold[1], and QUAL 0 is
			// likewise dropped.
			if(e.getQuality() < SnppetFilters.mutationQualityTheshold[1])
				continue;

			if(e.getQuality() != 0)
				bwn1.write(e.toString() + "\n");
			else
				continue;
			cntTP3++;
		}

		bwn1.close();

		ArrayList<String> strSet = new ArrayList<String>();
		strSet.add(outputFile);
		strSet.add(tumorvcfPath);
		strSet.add(normalvcfPath);

		this.snppetParameters.setOutputVCFList(strSet);
	}

	/**
	 * Writes the same three files as writeSamplePaired, but every somatic record below
	 * somaticVarQuality is dropped, flagged or not. Each paired record is also matched to tumor
	 * and normal records through anchorinList, with anchors ref1 and ref2 moving forward through
	 * the sorted lists. The normal file here is filtered with mutationQualityTheshold[0].
	 */
	public void writePairedSample(String outputFile, List<VcfEntry> somatics, List<VcfEntry> tumorEntries, List<VcfEntry> normalEntries) throws IOException {
		BufferedWriter bwo = new BufferedWriter(new FileWriter(outputFile));

		String sampleName = this.snppetParameters.getSampleInfo().get(0).getSampleName();

		if (sampleName == null || sampleName.isEmpty())
			sampleName = "DefaultSample1";

		String sampleName2 = this.snppetParameters.getSampleInfo().get(1).getSampleName();

		if (sampleName2 == null || sampleName2.isEmpty())
			sampleName2 = "DefaultSample2";

		String tumorvcfPath = snppetParameters.getJobFolderPath() + File.separator + sampleName + ".vcf";
		String normalvcfPath = snppetParameters.getJobFolderPath() + File.separator + sampleName2 + ".vcf";

		try {
			BufferedWriter t1 = new BufferedWriter(new FileWriter(tumorvcfPath));
			BufferedWriter t2 = new BufferedWriter(new FileWriter(normalvcfPath));

			t1.write("#Vcf4.1" + "\n");
			t2.write("#Vcf4.1" + "\n");

			t1.close();
			t2.close();

			boolean tres = new File(tumorvcfPath).createNewFile();
			boolean nres = new File(normalvcfPath).createNewFile();

			if(!tres || !nres)
				objLogger.error("file could not be created" + tumorvcfPath);
		} catch (Exception e) {
			throw e;
		}

		BufferedWriter bwt1 = new BufferedWriter(new FileWriter(tumorvcfPath));
		BufferedWriter bwn1 = new BufferedWriter(new FileWriter(normalvcfPath));

		bwo.write(getHeaderPairSample(sampleName, sampleName2));

		bwo.write("\n");

		bwt1.write(getHeaderSingleSample(sampleName));
		bwt1.write("\n");

		bwn1.write(getHeaderSingleSample(sampleName2));
		bwn1.write("\n");

		Collections.sort(somatics);
		Collections.sort(tumorEntries);
		Collections.sort(normalEntries);

		//Assuming all three are sorted, now match them
		int cntTP1 = 0;
		int cntTP2 = 0;
		int cntTP3 = 0;

		boolean hastumors = false;
		boolean hasnormals = false;

		VcfEntry ref1 = null;
		VcfEntry ref2 = null;

		if (tumorEntries != null && !tumorEntries.isEmpty()) {
			hastumors = true;
			ref1 = tumorEntries.get(0);
		}

		if (normalEntries != null && !normalEntries.isEmpty()) {
			hasnormals = true;
			ref2 = normalEntries.get(0);
		}

		try {
			for (VcfEntry e1 : somatics) {
				if(e1 == null) continue;

				if(e1.getQuality() < SnppetFilters.somaticVarQuality) continue;

				VcfEntry _tumor = e1;
				VcfEntry _normal = e1;

				int presenttumor = -1;
				int presentnormal = -1;

				if(hastumors) {
					// A match moves the anchor to the found record, so the next, later-sorted
					// somatic record searches from there instead of from the list start.
					presenttumor = anchorinList(e1, ref1, tumorEntries);

					if(presenttumor != -1) {
						_tumor = tumorEntries.get(presenttumor);
						ref1 = _tumor;
					}
				}

				if(hasnormals) {
					presentnormal = anchorinList(e1, ref2, normalEntries);

					if(presentnormal != -1) {
						_normal = normalEntries.get(presentnormal);
						ref2 = _normal;
					}
				}

				List<VcfGenotype> vars = e1.getVcfGenotypes();

				if(vars != null && !vars.isEmpty()) {
					int genotypeQual = Integer.parseInt(vars.get(0).get("GQ"));
					boolean hasCall = !(genotypeQual < SnppetFilters.somaticGenotypeQuality);
					boolean sameCall = hastumors && hasnormals && presenttumor != -1 && presentnormal != -1 &&
						  (_tumor.getStart() == _normal.getStart() &&
						    _tumor.isSnp() && _normal.isSnp() && _tumor.getAlts()[0].equalsIgnoreCase(_normal.getAlts()[0]) && e1.getStart() == _tumor.getStart() && e1.getAlts()[0].equalsIgnoreCase(_tumor.getAlts()[0]));
				}

				boolean tumorGT = false;
				boolean normalGT = false;

				int genotypeshandler = 0;
				// The matched tumor record's first genotype replaces slot 0 of the list from
				// getVcfGenotypes, and the matched normal's replaces slot 1.
				if(hastumors && presenttumor != -1) {
					List<VcfGenotype> org = _tumor.getVcfGenotypes();
					if(vars.size() > genotypeshandler && org != null && !org.isEmpty()) {
						VcfGenotype t = org.get(0);
						if(t != null) {
							vars.set(genotypeshandler, t);
							tumorGT = false;
						}
					}
				}

				genotypeshandler++;

				if(hasnormals && presentnormal != -1) {
					List<VcfGenotype> org = _normal.getVcfGenotypes();
					if(vars.size() > genotypeshandler && org != null && !org.isEmpty()) {
						VcfGenotype t = org.get(0);
						if(t != null) {
							vars.set(genotypeshandler, t);
							normalGT = false;
						}
					}
				}

				//assign tumor and normal genotypes
				if(tumorGT || normalGT) {
					e1.setVcfGenotypes((ArrayList<VcfGenotype>) vars);

					String gts = e1.getInfo("GTS");

					if(gts != null && !gts.isEmpty() && gts.indexOf(",") != -1) {

						String[] _gts = gts.split(",");

						if(tumorGT) {
							_gts[0] = _tumor.getAlts()[0] + "/" + _tumor.getRef();
						}

						if(normalGT) {
							_gts[1] = _normal.getAlts()[0] + "/" + _normal.getRef();
						}


						String general2 = _gts[0] + "," + _gts[1];
						try {
							e1.updateInfo("GTS", general2);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}


				}

				bwo.write(e1.toString() + "\n");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		bwo.close();

		for (VcfEntry e : tumorEntries) {
			if(e == null) continue;

			if(e.getQuality() < SnppetFilters.mutationQualityTheshold[0])continue;

			if(e.getQuality() != 0)
				bwt1.write(e.toString() + "\n");
			else
				continue;
			cntTP2++;
		}

		bwt1.close();

		for(VcfEntry e : normalEntries) {
			if(e == null) continue;


			if(e.getQuality() < SnppetFilters.mutationQualityTheshold[0])
				continue;

			if(e.getQuality() != 0)
				bwn1.write(e.toString() + "\n");
			else
				continue;
			cntTP3++;
		}

		bwn1.close();

		ArrayList<String> strSet = new ArrayList<String>();
		strSet.add(outputFile);
		strSet.add(tumorvcfPath);
		strSet.add(normalvcfPath);

		this.snppetParameters.setOutputVCFList(strSet);
	}

	/**
	 * Finds the index in sorted list l of a record starting where sk starts, searching forward
	 * from anchor k, or returns -1. Chromosomes compare through Utils.ChrAsInt. If sk's chromosome
	 * sorts before k's, the result is -1. If it sorts after, the anchor walks forward until the
	 * chromosomes match. A match also needs sk's end at or past k's start, and both records must
	 * be SNPs or both non-SNPs.
	 */
	private int anchorinList(VcfEntry sk, VcfEntry k, List<VcfEntry> l) {
		int cmp1 = Utils.ChrAsInt(sk.getChromosomeNameOri());
		int cmp2 = Utils.ChrAsInt(k.getChromosomeNameOri());

		if(cmp1 < cmp2) return -1;

		boolean hasPass = false;

		if(cmp1 != cmp2) {
			for(int m = l.indexOf(k); m < l.size() && cmp1 > cmp2; m++) {
				k = l.get(m);
				cmp2 = Utils.ChrAsInt(k.getChromosomeNameOri());

				if(cmp2 == cmp1) {
					hasPass = true;
					break;
				}
			}
		} else {
			hasPass = true;
		}

		if(!hasPass) return -1;

		if(sk.getEnd() >= k.getStart() && (!sk.isSnp() || k.isSnp()) && (!k.isSnp() || sk.isSnp())) {
			int pos = l.indexOf(k);
			boolean isPresent = false;

			// While sk starts past k's end, k advances one record per step. After an advance, the
			// k tested at step m is l.get(m - 1), which is why a match returns one less than m.
			// The guard keeps the result at zero or above.
			for(int m = pos; m < l.size(); m++) {
				if(sk.getStart() > k.getEnd()) {
					k = l.get(m);
					continue;
				}

				if(sk.getStart() == k.getStart()) {
					pos = m;
					isPresent = true;
				}

				break;
			}

			if(isPresent) {
				if(pos > 0) pos = pos -1;
				return pos;
			}

			return -1;
		}
		else
			return -1;
	}

	/**
	 * Builds the paired header: VCF 4.1 meta lines, genome build (empty when the job arguments are
	 * missing), the released version, INFO and FORMAT definitions, and a column line with the two
	 * sample names, tumor first. There is no trailing newline, so the caller writes one.
	 */
	private String getHeaderPairSample(String s1, String s2) {
		StringBuffer sheader = new StringBuffer();
		sheader.append("##fileformat=VCFv4.1");
		sheader.append("\n");
		String genomeBuild = "";
		String agilentSoftwareVersion = this.snppetParameters.getJobArguements().getReleasedVersion();

		if(this.snppetParameters != null && this.snppetParameters.getJobArguements() != null)
			genomeBuild = this.snppetParameters.getJobArguements().getGenomeBuild();

		sheader.append("##GenomeBuild=" + genomeBuild);
		sheader.append("\n");
		sheader.append("##GeneratedBy=" + agilentSoftwareVersion);
		sheader.append("\n");
		sheader.append("##reference=" + genomeBuild);
		sheader.append("\n");

		sheader.append("##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Raw read depth\">");
		sheader.append("\n");
		sheader.append("##INFO=<ID=DP4,Number=4,Type=Integer,Description=\"# high-quality ref-forward bases, ref-reverse, alt-forward and alt-reverse bases\">");
		sheader.append("\n");
		sheader.append("##INFO=<ID=MQ,Number=1,Type=Float,Description=\"Root-mean-square mapping quality of covering reads\">");
		sheader.append("\n");
		sheader.append("##INFO=<ID=AF1,Number=1,Type=Float,Description=\"estimate of the first ALT allele frequency\">");
		sheader.append("\n");
		sheader.append("##INFO=<ID=AN,Number=1,Type=Float,Description=\"Total number of alleles in called genotypes\">");
		sheader.append("\n");
		sheader.append("##INFO=<ID=CLR,Number=1,Type=Integer,Description=\"Log ratio of genotype likelihoods with and without the constraint\">");
		sheader.append("\n");
		sheader.append("##INFO=<ID=GTS,Number=1,Type=String,Description=\"Genotypes of all samples in IUPAC codes\">");
		sheader.append("\n");
		sheader.append("##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">");
		sheader.append("\n");
		sheader.append("##FORMAT=<ID=PL,Number=G,Type=Integer,Description=\"List of Phred-scaled genotype likelihoods\">");
		sheader.append("\n");
		sheader.append("##FORMAT=<ID=GQ,Number=1,Type=Integer,Description=\"Genotype Quality\">");
		sheader.append("\n");
		sheader.append("##INFO=<ID=SOMATIC,Number=0,Type=Flag,Description=\"Indicates if record is a somatic mutation\">");
		sheader.append("\n");
		sheader.append("##INFO=<ID=Observation,Number=1,Type=String,Description=\"Indicates if record is a somatic mutation\">");
		sheader.append("\n");

		//add COLUMN FIELDS
		sheader.append("#CHROM");
		sheader.append("\t");
		sheader.append("POS");
		sheader.append("\t");
		sheader.append("ID");
		sheader.append("\t");
		sheader.append("REF");
		sheader.append("\t");
		sheader.append("ALT");
		sheader.append("\t");
		sheader.append("QUAL");
		sheader.append("\t");
		sheader.append("FILTER");
		sheader.append("\t");
		sheader.append("INFO");

		sheader.append("\t");
		sheader.append("FORMAT");

		sheader.append("\t");
		sheader.append(s1);

		sheader.append("\t");
		sheader.append(s2);

		return sheader.toString();
	}

	/**
	 * Same header as getHeaderPairSample but with a single sample column, used for each per-sample
	 * file.
	 */
	private String getHeaderSingleSample(String s1) {
		StringBuffer sheader = new StringBuffer();
		sheader.append("##fileformat=VCFv4.1");
		sheader.append("\n");
		String genomeBuild = "";
		String agilentSoftwareVersion = this.snppetParameters.getJobArguements().getReleasedVersion();

		if(this.snppetParameters != null && this.snppetParameters.getJobArguements() != null)
			genomeBuild = this.snppetParameters.getJobArguements().getGenomeBuild();

		sheader.append("##GenomeBuild=" + genomeBuild);
		sheader.append("\n");
		sheader.append("##GeneratedBy=" + agilentSoftwareVersion);
		sheader.append("\n");
		sheader.append("##reference=" + genomeBuild);
		sheader.append("\n");

		sheader.append("##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Raw read depth\">");
		sheader.append("\n");
		sheader.append("##INFO=<ID=DP4,Number=4,Type=Integer,Description=\"# high-quality ref-forward bases, ref-reverse, alt-forward and alt-reverse bases\">");
		sheader.append("\n");
		sheader.append("##INFO=<ID=MQ,Number=1,Type=Float,Description=\"Root-mean-square mapping quality of covering reads\">");
		sheader.append("\n");
		sheader.append("##INFO=<ID=AF1,Number=1,Type=Float,Description=\"estimate of the first ALT allele frequency\">");
		sheader.append("\n");
		sheader.append("##INFO=<ID=AN,Number=1,Type=Float,Description=\"Total number of alleles in called genotypes\">");
		sheader.append("\n");
		sheader.append("##INFO=<ID=CLR,Number=1,Type=Integer,Description=\"Log ratio of genotype likelihoods with and without the constraint\">");
		sheader.append("\n");
		sheader.append("##INFO=<ID=GTS,Number=1,Type=String,Description=\"Genotypes of all samples in IUPAC codes\">");
		sheader.append("\n");
		sheader.append("##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">");
		sheader.append("\n");
		sheader.append("##FORMAT=<ID=PL,Number=G,Type=Integer,Description=\"List of Phred-scaled genotype likelihoods\">");
		sheader.append("\n");
		sheader.append("##FORMAT=<ID=GQ,Number=1,Type=Integer,Description=\"Genotype Quality\">");
		sheader.append("\n");
		sheader.append("##INFO=<ID=SOMATIC,Number=0,Type=Flag,Description=\"Indicates if record is a somatic mutation\">");
		sheader.append("\n");
		sheader.append("##INFO=<ID=Observation,Number=1,Type=String,Description=\"Indicates if record is a somatic mutation\">");
		sheader.append("\n");

		//add COLUMN FIELDS
		sheader.append("#CHROM");
		sheader.append("\t");
		sheader.append("POS");
		sheader.append("\t");
		sheader.append("ID");
		sheader.append("\t");
		sheader.append("REF");
		sheader.append("\t");
		sheader.append("ALT");
		sheader.append("\t");
		sheader.append("QUAL");
		sheader.append("\t");
		sheader.append("FILTER");
		sheader.append("\t");
		sheader.append("INFO");

		sheader.append("\t");
		sheader.append("FORMAT");

		sheader.append("\t");
		sheader.append(s1);

		return sheader.toString();
	}

	@Override
	public void setChunkProcess(int chunkProcess) {
		this.chunkProcess = chunkProcess;
	}

	/**
	 * Picks the genotype whose PL is lowest. Because of <=, ties go to the later index, so PL
	 * "30,0,0" gives index 2 and "1/1". GQ is 100 × 10^(−x/10), truncated, where x is the GQ log
	 * value for the chosen genotype. An all-zero PL is rewritten as "0,100,100" with GQ 100, which
	 * with the tie rule yields "1/1:0,100,100:100". Any exception returns the fixed
	 * "1/1:0,255,255:255".
	 */
	public String getGenotype(CandidateSNP m) {
		SnppetsModel mSnppetModel = null;
		String gt_return = "";
		try {
			mSnppetModel = new SnppetsModel(2, 0.0001F);

			double[] likelihoods = mSnppetModel.getGenotypeLikelihoods(m);

			int index = -1;
			double minPL = Double.POSITIVE_INFINITY;

			DiploidGenotype referenceGenotype = DiploidGenotype.createDiploidGenotype(m.getRefAllele(), m.getAltAllele());
			DiploidGenotype[] diploidGenotypes = new DiploidGenotype[3];
			diploidGenotypes[0] = DiploidGenotype.createDiploidGenotype(m.getRefAllele(), m.getRefAllele());
			diploidGenotypes[1] = DiploidGenotype.createDiploidGenotype(m.getRefAllele(), m.getAltAllele());
			diploidGenotypes[2] = DiploidGenotype.createDiploidGenotype(m.getAltAllele(), m.getAltAllele());

			SnppetsModel.extractRefHetHom(likelihoods, m.getRefAllele(), m.getAltAllele(), diploidGenotypes);

			String plString = Likelihood.convertLikelihoodsToPLString(likelihoods, diploidGenotypes);

			String[] parts = plString.split(",");
			//decide index of the lowest PL
			for (int k = 0; k < parts.length; k++) {
				int next = Integer.parseInt(parts[k]);
				if (next <= minPL) {
					index = k;

					minPL = Integer.parseInt(parts[k]);
				}

			}

			//return String format
			String gt = "*/*";
			// In this overload index 0 is written as "0/0".
			switch (index) {
			case 0:
				gt = "0/0";
				referenceGenotype = DiploidGenotype.createDiploidGenotype(m.getRefAllele(), m.getRefAllele());
				break;
			case 1:
				gt = "0/1";
				break;
			case 2:
				gt = "1/1";
				referenceGenotype = DiploidGenotype.createDiploidGenotype(m.getAltAllele(), m.getAltAllele());
				break;

			default:
				break;

			}

			String gq = "";

			gq = (int)(100 * Math.pow(10, ((-1.0 * Likelihood.getGQLog10FromLikelihoods(referenceGenotype.ordinal(), likelihoods)/ 10.0))))  + "";

			if(plString.trim().equalsIgnoreCase("0,0,0"))	{
				plString = "0,100,100";
				gq = "100";
			}

			gt_return = gt + ":" + plString + ":" + gq;
			return gt_return;
		} catch (Exception e) {
			gt_return = "1/1" + ":" + "0,255,255" + ":" + "255";
			return gt_return;
		}
	}

	/**
	 * Calls a diploid genotype for one candidate from three likelihoods (ref/ref, ref/alt,
	 * alt/alt), reweighted by the observed alt fraction afl, and returns "GT:PL:GQ". Throws if the
	 * likelihood model throws, unlike the one-argument overload, which falls back to a fixed
	 * string. An indel gets the indel model's genotype, as the single sample's indel records do.
	 */
	protected String getGenotype(CandidateSNP m, float afl) {
		if(m instanceof CandidateIndel) return LocusUtils.getGenotypeIndel((CandidateIndel) m, afl);
		SnppetsModel mSnppetModel = null;
		mSnppetModel = new SnppetsModel(2, 0.0001F);

		double[] likelihoods = mSnppetModel.getGenotypeLikelihoods(m);
		DiploidGenotype gTemp = DiploidGenotype.createDiploidGenotype(m.getRefAllele(), m.getAltAllele());
		int index = -1;
		double maxLikelihood = Double.NEGATIVE_INFINITY;

		DiploidGenotype[] diploidGenotypes = new DiploidGenotype[3];
		diploidGenotypes[0] = DiploidGenotype.createDiploidGenotype(m.getRefAllele(), m.getRefAllele());
		diploidGenotypes[1] = DiploidGenotype.createDiploidGenotype(m.getRefAllele(), m.getAltAllele());
		diploidGenotypes[2] = DiploidGenotype.createDiploidGenotype(m.getAltAllele(), m.getAltAllele());

		likelihoods = SnppetsModel.extractRefHetHom(likelihoods, m.getRefAllele(), m.getAltAllele(), diploidGenotypes);

		//weight likelihoods by the observed allele frequency
		if(afl > 0.3F && afl < 0.75F) {
			// Weighting by afl: between 0.3 and 0.75 the alt/alt likelihood is scaled by afl.
			// Below 0.2 alt/alt is scaled by afl and ref/alt by 1 − afl. Above 0.8 ref/alt is
			// scaled by 1 − afl. For example, afl 0.1 multiplies alt/alt by 0.1 and ref/alt by
			// 0.9, while 0.25 and 0.78 leave all three unchanged.
			likelihoods[2] *= (double) afl;
		}

		if(afl < 0.2) {
			likelihoods[2] *= (double) afl;
			likelihoods[1] *= (double) (1.0F - afl);
		} else if(afl > 0.8) {
			likelihoods[1] *= (double) (1.0F - afl);
		}

		double[] normalized = LocusUtils.logNormalize(likelihoods, false, false);

		// PL is built from the weighted likelihoods, while the genotype choice and GQ use their
		// log-normalized form.
		String plString = Likelihood.convertLikelihoodsToPLString(likelihoods);

		String[] parts = plString.split(",");


		//decide index
		for (int k = 0; k < normalized.length; k++) {
			// Ties go to the later index because of >=.
			if (normalized[k] >= maxLikelihood) {
				index = k;
				maxLikelihood = normalized[k];
			}

		}

		// Any afl between 0.3 and 0.75 forces the heterozygous call, whatever the likelihoods say.
		// For example, afl 0.5 always gives "0/1".
		if(afl > 0.3F && afl < 0.75F) {
			index = 1;

		}

		//return String format
		String gt = "*/*";
		switch (index) {
		case 0:
			gt = "0/0";
			gTemp = DiploidGenotype.createDiploidGenotype(m.getRefAllele(), m.getRefAllele());
			break;
		case 1:
			gt = "0/1";
			gTemp = DiploidGenotype.createDiploidGenotype(m.getRefAllele(), m.getAltAllele());
			break;
		case 2:
			gt = "1/1";
			gTemp = DiploidGenotype.createDiploidGenotype(m.getAltAllele(), m.getAltAllele());
			break;

		default:
			break;

		}

		String gq = "";

		// GQ is the chosen genotype's normalized value times 100, clamped to 0–99 and truncated.
		// For example, 0.874 gives 87.
		gq = (int)Math.max(0, Math.min(99, normalized[index]*100.0)) + "";

		// Above 0.95 the call is forced to "1/1:0,0,255:99", overriding both the weighting and the
		// forced heterozygous call.
		if(afl > 0.95) {gt = "1/1";plString = "0,0,255";gq = "99";}

		gt = gt + ":" + plString + ":" + gq;
		return gt;
	}

	public static void main(String[] args) {
	}

	@Override
	public void setParameters(SureCallJobArguements parameters) throws Exception {
		// Only the parameters are replaced. analysisMethod and the other settings derived from
		// them are read again at the next RunPair.
		this.snppetParameters = parameters;
	}

	public void setAIO(boolean aio) {
		// Process overwrites this with true for AIO data files, so setting false only holds for
		// other data files.
		this.isAIO = aio;
	}
}
