/*
 * Calls variants for a trio of samples and writes the results as VCF text: one combined file whose
 * records carry trio observations, and one file per sample. Process runs a phased trio task over
 * the loci in coords and takes back the loci it returns. For each locus with variants it builds
 * per-sample entries and combined trio entries from the candidate SNPs. Four lists are filled
 * across all loci, thinned by Resolve, and filtered by thresholds from SnppetFilters while they
 * are written. Job arguments must be set, by the constructor or setParameters, before Process,
 * because they supply the analysis parameters, reference, sample names and output folder.
 */
package com.telvizo.variants.Algorithms.snppets;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;
import ca.mcgill.mcb.pcingola.vcf.VcfGenotype;

import com.telvizo.genepanel.utility.TrioSureCallDataFile;
import com.telvizo.mutation.application.SureCallFJPool;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.CandidateSNP;
import com.telvizo.mutation.entities.DiploidGenotype;
import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.variants.Algorithms.factory.SequenceFactory;
import com.telvizo.variants.Algorithms.params.IParams;
import com.telvizo.variants.Algorithms.snppet.likelihoods.Likelihood;
import com.telvizo.variants.Algorithms.snppet.models.SnppetsModel;
import com.telvizo.variants.Algorithms.tasks.snppetTasks.PhasedTrioSnppetTask;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Phaser;

import org.apache.log4j.Logger;

/**
 * This class contains the routine to process a trio subject (child, mother, father).
 */
public class TrioSnppet extends BaseSnppets implements ISnppet {

	/**
	 * Logger for debug notes when AF1 is clamped, and for an error when a per-sample file is
	 * reported as not created.
	 */
	private static Logger objLogger = Logger.getLogger(TrioSnppet.class.getName());

	/**
	 * Leaves snppetParameters to be supplied later through one of the setParameters overloads.
	 */
	public TrioSnppet() {
		super();

	}

	/**
	 * Set Parameters to be used for this snppet
	 */
	@Override
	public void setParameters(IParams snppetParams) throws Exception {
		// A null argument leaves any parameters already set in place; a non-null one must be a
		// SureCallJobArguements or the cast throws ClassCastException.
		if (snppetParams != null) {
			this.snppetParameters = (SureCallJobArguements) snppetParams;
		}
	}

	/**
	 * @param args
	 *            - list of arguements for the snppets. These will determine the quality threshold parameters etc
	 */
	public TrioSnppet(SureCallJobArguements args) {
		// These arguments later supply the analysis method, reference, sample names, genome build
		// and job folder.
		super();

		this.snppetParameters = args;
	}

	/**
	 * Decides the chunk size for partitioning based on the number of loci to be processed
	 */
	@Override
	public int decideChunk() {

		// Chunk size grows with the number of loci but has a floor. Above 10,000 loci it is
		// loci/1000 with a minimum of 500; otherwise it is loci/100 with a minimum of 100. For
		// example, 50,000 loci give max(500, 50) = 500, 2,000,000 give 2000, and 5,000 give
		// max(100, 50) = 100.
		int nThreshold = 10000;
		int nChunkSize = 1000;
		int nDivideBy = 100;
		if (coords.length > nThreshold) {
			return Math.max(500, coords.length / nChunkSize);
		} else {
			return Math.max(100, coords.length / nDivideBy);
		}
	}

	/**
	 * this is the caller for the main trio subject routine.
	 *
	 */
	public boolean Process() throws Exception {
		// Returns false when the reference cannot be built or writing fails, and true once output
		// has been written.
		return RunTrioSample();
	}

	/**
	 * This routine processes the trio subject using snppets paradigm to call mutations.
	 */
	private boolean RunTrioSample() {
		// The analysis method comes from the job arguments. If any step of that chain throws, for
		// example on a null link, it is read instead from the data files cast to
		// TrioSureCallDataFile.
		try {
			this.analysisMethod = snppetParameters.getJobArguements().getSureCallDataFile().getAnalysisMethod();
		} catch (Exception e) {
			this.analysisMethod = ((TrioSureCallDataFile) (Object) dataFiles).getAnalysisMethod();
		}

		// Both thresholds are parsed from the method's parameter map. A missing key makes
		// Integer.parseInt throw NumberFormatException, which is not caught here and leaves
		// Process.
		int nQualLF = Integer.parseInt(this.analysisMethod.getParamHashMap().get("QUALITY_VALUE_THRESHOLD_LOW_FREQ"));
		int nMinQualForBase =
				Integer.parseInt(this.analysisMethod.getParamHashMap().get("MIN_QUALITY_FOR_BASE"));
		// Uses the size of coords before the task runs.
		int nChunkSize = decideChunk();
		ReferenceSequence rs = null;
		try {
			// Without a reference nothing is called: the IOException is printed and the run
			// reports false.
			rs = SequenceFactory.MakeReference(snppetParameters);
		} catch (IOException e2) {

			e2.printStackTrace();
			return false;
		}
		// Boolean.parseBoolean yields false for a missing key, so the BAQ model is off unless the
		// parameter reads "true", case ignored.
		boolean useBaqModel =
				Boolean.parseBoolean(this.analysisMethod.getParamHashMap().get("USE_BAQ_MODEL"));
		// Call Snppets
		try {
			// A fresh Phaser goes to the task, which is run through the shared SureCall pool.
			// coords is then replaced by the loci the task reports, so the per-locus loop below
			// reads the task's results.
			PhasedTrioSnppetTask task =
					new PhasedTrioSnppetTask(new Phaser(), coords, inputFiles, indexFiles, nChunkSize, nQualLF,
							nMinQualForBase, SnppetFilters.mutationReadDepthTheshold, SnppetFilters, rs, useBaqModel);
			// execute
			SureCallFJPool.GetFJPool().invoke(task);
			// Get back coords
			coords = task.getLoci();
			if (coords == null || coords.length == 0) {
				coords = task.getLoci();
			}
		} catch (Exception e) {
			// A failure in the task is printed, and the run goes on with whatever coords holds at
			// that point.
			e.printStackTrace();
		}

		// create lists for the trio (denovo), child, mother and father VCF entries
		List<VcfEntry> denovoVCFEntries = new ArrayList<VcfEntry>();
		// These lists collect entries from every locus and are written only after all loci are
		// done.
		List<VcfEntry> childVCFEntries = new ArrayList<VcfEntry>();
		List<VcfEntry> motherVCFEntries = new ArrayList<VcfEntry>();
		List<VcfEntry> fatherVCFEntries = new ArrayList<VcfEntry>();

		// for each locus extract mutation information for all individuals
		// a hashmap is used to differentiate between different samples as well
		TIntObjectHashMap<List<VcfEntry>> entries = null;
		// One iterator on outputName is passed as the parent of every VcfEntry built below.
		// ResolveDenovoStatus closes it after each sample block.
		VcfFileIterator leftIterator = new VcfFileIterator(this.outputName);

		for (Locus loc : coords) {
			if (loc.HasVariants()) {

				try {
					// Keys in the returned map are 0 for combined trio entries, 1 for child, 2 for
					// mother and 3 for father. The map is empty when no sample has variants at
					// this locus.
					entries = ResolveDenovoStatus(loc, outputName, leftIterator);
					if (entries != null && !entries.isEmpty()) {
						if (entries.containsKey(0))
							denovoVCFEntries.addAll(entries.get(0));
						if (entries.containsKey(1))
							childVCFEntries.addAll(entries.get(1));
						if (entries.containsKey(2))
							motherVCFEntries.addAll(entries.get(2));
						if (entries.containsKey(3))
							fatherVCFEntries.addAll(entries.get(3));
						// The locus is freed only after its entries have been copied, and only
						// when the map had entries.
						loc.free();
						entries = null;
					}
				} catch (Exception e1) {
					// An error at one locus is printed, and the loop moves on to the next locus.
					e1.printStackTrace();
				}
			}
		}

		try {
			// References are dropped and the shared pool is shut down only after writing succeeds.
			// An exception from writing is printed and makes the run return false.
			writeTrioSample(outputName, denovoVCFEntries, childVCFEntries, motherVCFEntries, fatherVCFEntries);
			childVCFEntries = null;
			motherVCFEntries = null;
			denovoVCFEntries = null;
			fatherVCFEntries = null;
			coords = null;
			SureCallFJPool.shutdownPool(SureCallFJPool.GetFJPool());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private TIntObjectHashMap<List<VcfEntry>> ResolveDenovoStatus(Locus loc, String outputName,
			VcfFileIterator leftIterator) {

		// Each sample block reads only the candidate list under key 0 of that sample's variant
		// map. It turns each candidate into a VcfEntry, drops any candidate whose conversion
		// throws, and sorts the result. When any sample has variants, all four keys are filled,
		// some possibly with empty lists.
		TIntObjectHashMap<List<VcfEntry>> hashAllMutations = new TIntObjectHashMap<List<VcfEntry>>(4, 0.9F);
		List<VcfEntry> childVCFEntries = new LinkedList<VcfEntry>();
		List<VcfEntry> motherVCFEntries = new LinkedList<VcfEntry>();
		List<VcfEntry> fatherVCFEntries = new LinkedList<VcfEntry>();
		List<VcfEntry> denovoVCFEntries = new LinkedList<VcfEntry>();

		if (loc.haschildVariants || loc.hasMotherVariants || loc.hasFatherVariants) {

			if (loc.hasMotherVariants) {
				String chrom = loc.getChr();
				TIntObjectHashMap<List<CandidateSNP>> mothervars =
						(TIntObjectHashMap<List<CandidateSNP>>) loc.getMotherVars();
				if (mothervars != null && !mothervars.isEmpty()) {
					List<CandidateSNP> vars = mothervars.get(0);
					for (int i = 0; i < vars.size(); i++) {
						CandidateSNP var = vars.get(i);
						try {
							// The loop index becomes the index given to VcfEntry.
							VcfEntry entry = GetNormalEntryForSNP(leftIterator, var, i, chrom);
							motherVCFEntries.add(entry);
						} catch (Exception e) {
						}
					}
					Collections.sort(motherVCFEntries);
				}
				leftIterator.close();
			}

			if (loc.hasFatherVariants) {
				String chrom = loc.getChr();
				TIntObjectHashMap<List<CandidateSNP>> fathervars =
						(TIntObjectHashMap<List<CandidateSNP>>) loc.getFatherVars();

				if (fathervars != null && !fathervars.isEmpty()) {
					List<CandidateSNP> vars = fathervars.get(0);
					for (int i = 0; i < vars.size(); i++) {
						CandidateSNP var = vars.get(i);
						try {
							VcfEntry entry = GetNormalEntryForSNP(leftIterator, var, i, chrom);
							fatherVCFEntries.add(entry);
						} catch (Exception e) {
						}
					}
					Collections.sort(fatherVCFEntries);
				}
				leftIterator.close();
			}

			if (loc.haschildVariants) {
				String chrom = loc.getChr();
				TIntObjectHashMap<List<CandidateSNP>> childVars =
						(TIntObjectHashMap<List<CandidateSNP>>) loc.getChildVar();
				if (childVars != null && !childVars.isEmpty()) {
					List<CandidateSNP> vars = childVars.get(0);
					// Child entries need at least somaticReadDepth alternate reads; with a
					// threshold of 10, a candidate with 9 alt reads is skipped.
					int nDepth = SnppetFilters.somaticReadDepth;
					for (int i = 0; i < vars.size(); i++) {
						CandidateSNP var = vars.get(i);
						if (var.getAltCount() < nDepth) {
							continue;
						}
						try {

							VcfEntry entry = GetNormalEntryForSNP(leftIterator, var, i, chrom);

							childVCFEntries.add(entry);
						} catch (Exception e) {
						}
					}
					Collections.sort(childVCFEntries);
				}
				leftIterator.close();
			}
			// A second pass over the same child candidates builds the combined trio entries. It
			// has no read-depth check, and it skips candidates without a trio status, for which
			// null comes back.
			if (loc.haschildVariants) {
				String chrom = loc.getChr();
				TIntObjectHashMap<List<CandidateSNP>> childVars =
						(TIntObjectHashMap<List<CandidateSNP>>) loc.getChildVar();
				if (childVars != null && !childVars.isEmpty()) {
					List<CandidateSNP> vars = childVars.get(0);
					for (int i = 0; i < vars.size(); i++) {
						CandidateSNP var = vars.get(i);

						try {
							VcfEntry entry = GetDenovoResolvedEntryForSNP(leftIterator, var, i, chrom);
							if (entry != null)
								denovoVCFEntries.add(entry);
						} catch (Exception e) {
						}
					}
					Collections.sort(denovoVCFEntries);
				}
				leftIterator.close();
			}

			hashAllMutations.put(0, denovoVCFEntries);
			hashAllMutations.put(1, childVCFEntries);
			hashAllMutations.put(2, motherVCFEntries);
			hashAllMutations.put(3, fatherVCFEntries);
		}

		return hashAllMutations;
	}

	// modify status and genotype info
	private VcfEntry GetDenovoResolvedEntryForSNP(VcfFileIterator leftIterator, CandidateSNP var, int index,
			String chrom) throws Exception {

		// addFlag is a local constant true, so the genotype columns and trio annotations below are
		// always added.
		boolean addFlag = true;

		// Without a trio status there is nothing to classify, and the caller skips a null result.
		if (var.trioStatus == null) {
			return null;
		}
		// Status slots read here: [1] is the trio code; [0] to [3] form the CLR product; [0] is
		// the AN value; and [4] is a marker that is 1 for de novo in the default branch and 0 to
		// copy PL and GQ in the multiallelic branch.
		float[] status = var.trioStatus;
		String statusGeno = var.trioGenotype;

		int denovoStatus = (int) status[1];
		// The trio genotype is three two-letter genotypes joined by "/", such as "AA/AG/GG". Only
		// code 9 with three parts is refined. When exactly one of the second and third genotypes
		// differs from the first, the code becomes 6 if both are homozygous, 7 if only the second
		// is, and 8 otherwise. For example, "AA/AA/AG" gives 7.
		String[] alleles = statusGeno.split("/");
		if (alleles.length == 3 && denovoStatus == 9) {
			if (alleles[0].equalsIgnoreCase(alleles[1]) && !alleles[0].equalsIgnoreCase(alleles[2])) {
				char[] al1 = alleles[1].toCharArray();
				char[] al2 = alleles[2].toCharArray();
				if (al1[0] == al1[1] && al2[0] == al2[1]) {
					denovoStatus = 6;
				} else if (al1[0] == al1[1]) {
					denovoStatus = 7;
				} else {
					denovoStatus = 8;
				}
			} else if (!alleles[0].equalsIgnoreCase(alleles[1]) && alleles[0].equalsIgnoreCase(alleles[2])) {
				char[] al1 = alleles[1].toCharArray();
				char[] al2 = alleles[2].toCharArray();
				if (al1[0] == al1[1] && al2[0] == al2[1]) {
					denovoStatus = 6;
				} else if (al1[0] == al1[1]) {
					denovoStatus = 7;
				} else {
					denovoStatus = 8;
				}
			} else if (alleles[0].equalsIgnoreCase(alleles[1]) && alleles[0].equalsIgnoreCase(alleles[2])) {
				// All three genotypes equal: code -1 and marker -1 send the record to the default
				// branch, labelled Common.
				denovoStatus = -1;
				status[4] = -1;
			}

		}

		SnppetsModel model = new SnppetsModel(2, 0.0001f);
		model.getGenotypeLikelihoods(var);

		// Builds the columns CHROM, POS, an empty ID, REF, ALT, QUAL and FILTER, tab separated.
		StringBuffer line = new StringBuffer();
		String field = "\t";
		line.append(chrom);
		line.append(field);
		line.append(var.getPosition());
		line.append(field);
		line.append("");
		line.append(field);

		// Alleles are stored as character codes. Identical REF and ALT, case ignored, throw, and
		// the caller drops the candidate.
		String alt = "" + (char) var.getAltAllele();
		String ref = "" + (char) var.getRefAllele();
		if (ref.equalsIgnoreCase(alt)) {
			throw new Exception("invalid alt");
		}
		line.append(ref);
		line.append(field);
		line.append(alt);
		line.append(field);
		// QUAL is |10 · log10(logOdds) · altQuality|, capped at 255 and truncated. logOdds 100
		// with altQuality 3 gives 10 · 2 · 3 = 60; logOdds 1 gives 0.
		double quals =
				Math.min(255,
						Math.abs(10.0 * Math.log10(var.getLogOdds()) * var.getAltQuality()));
		int qual = (int) quals;
		line.append(qual);
		line.append(field);

		line.append("Pass");
		line.append(field);

		StringBuffer info = new StringBuffer();
		String infofield = ";";


		// INFO holds DP, DP4, STDP4, AF1, AN and MQ separated by semicolons, with no separator
		// after MQ.
		info.append("DP=");
		info.append(var.getTotalDepth());
		info.append(infofield);


		int dp4[] = var.getDP4();
		int sdp4[] = var.getDirectionalDP4();
		float af1 = 0;
		if (dp4 != null) {

			// AF1 is the non-reference share of depth, 1 − (ref-forward + ref-reverse) / total
			// depth; DP4 10,8,6,6 with depth 30 gives 1 − 18/30 = 0.4. Values above 1 become 1,
			// and negative values become 0.1.
			af1 = 1 - ((dp4[0] + dp4[1]) / ((float) var.getTotalDepth()));
			if (af1 > 1) {
				objLogger.debug("af1 is " + af1 + " which is greater than 1 so setting it to 1.0");
				af1 = 1;
			} else if (af1 < 0) {
				objLogger.debug("af1 is " + af1 + " which is less than 0 so setting it to 0.1");
				af1 = 0.1f;
			}
			String dp4field = dp4[0] + "," + dp4[1] + "," + dp4[2] + "," + dp4[3];
			// DP4 and STDP4 carry the same four counts from getDP4.
			String sdp4field = dp4field;
			info.append("DP4=");
			info.append(sdp4field);
			info.append(infofield);

			info.append("STDP4=");
			info.append(dp4field);
			info.append(infofield);

			info.append("AF1=");
			info.append("" + af1);
			info.append(infofield);

			info.append("AN=");
			// AN here is the truncated status[0], not the base count used in single-sample
			// entries.
			info.append("" + ((int) status[0]));
			info.append(infofield);

			info.append("MQ=");
			info.append(Math.max(var.getAltQuality(), var.getRefQuality()));

		} else {
			// A candidate without DP4 counts cannot be written; the exception makes the caller
			// drop it.
			throw new Exception("dp4 not set");
		}
		String txt = line.toString() + info.toString();

		// An eight-column entry, replaced below by one that carries the genotype columns.
		VcfEntry vcfEntry = new VcfEntry(leftIterator, txt, index, addFlag);

		if (addFlag) {
			// Three sample columns follow FORMAT, in this order: the genotype from getGenotype,
			// then the father column, then the child column, the last two built from the arrays
			// below.
			String gtField = "GT:PL:GQ";
			String normalGenotype = getGenotype(var);
			String gt = "common";
			// These defaults stay when no branch changes them, as in code 9 with a marker other
			// than 0.
			String[] childGenotype = new String[] { "1/1", "0,255,255", "255" };
			String[] fatherGenotype = new String[] { "1/1", "0,255,255", "255" };
			// g holds GT, PL and GQ. The two built columns reuse its PL and GQ, while their GT
			// follows the trio code.
			String[] g = normalGenotype.split(":");

			String GTSstr = "";
			// CLR uses the unrefined status[1], not the local code: min(status[0] · status[2] /
			// status[3] · status[1] · 255, 255). With status[0] 0.5, status[2] 1, status[3] 2 and
			// status[1] 1 it is 0.5 · 0.5 · 1 · 255 = 63.75.
			float clr = Math.min((status[0] * (status[2] / status[3]) * status[1]) * 255, 255);

			// GTS is the trio genotype reformatted by parseGenotype.
			GTSstr = parseGenotype(statusGeno);
			// Codes not listed among the cases, such as 0, 3 and -1, reach default. Marker 1 makes
			// a Denovo record with "0/0" in both built columns; any other marker makes a Common
			// record that copies g. Both default branches break, so control never falls into case
			// 1.
			switch (denovoStatus) {
			default:

				if (status[4] == 1) {
					gt = "Denovo";
					childGenotype[0] = "0/0";
					childGenotype[1] = g[1];
					childGenotype[2] = g[2];

					fatherGenotype[0] = "0/0";
					fatherGenotype[1] = g[1];
					fatherGenotype[2] = g[2];
					break;
				} else {
					gt = "Common";
					childGenotype[0] = g[0];
					childGenotype[1] = g[1];
					childGenotype[2] = g[2];

					fatherGenotype[0] = g[0];
					fatherGenotype[1] = g[1];
					fatherGenotype[2] = g[2];
					break;
				}

			case 1:
				gt = "Uniparental_Father";
				childGenotype[0] = "1/1";
				childGenotype[1] = g[1];
				childGenotype[2] = g[2];

				fatherGenotype[0] = "0/0";
				fatherGenotype[1] = g[1];
				fatherGenotype[2] = g[2];
				break;
			case 2:
				gt = "Uniparental_Mother";
				childGenotype[0] = "0/0";
				childGenotype[1] = g[1];
				childGenotype[2] = g[2];

				fatherGenotype[0] = "1/1";
				fatherGenotype[1] = g[1];
				fatherGenotype[2] = g[2];
				break;

			case 7:
				gt = "Mother Hom, Father Het";

				childGenotype[0] = "0/1";
				childGenotype[1] = g[1];
				childGenotype[2] = g[2];

				fatherGenotype[0] = "1/1";
				fatherGenotype[1] = g[1];
				fatherGenotype[2] = g[2];
				break;
			case 6:
				gt = "Trio_Homozygous";
				childGenotype[0] = "1/1";
				childGenotype[1] = g[1];
				childGenotype[2] = g[2];

				fatherGenotype[0] = "1/1";
				fatherGenotype[1] = g[1];
				fatherGenotype[2] = g[2];
				break;

			case 8:
				gt = "Mother Het, Father Hom";
				childGenotype[0] = "1/1";
				childGenotype[1] = g[1];
				childGenotype[2] = g[2];

				fatherGenotype[0] = "0/1";
				fatherGenotype[1] = g[1];
				fatherGenotype[2] = g[2];
				break;
			// Code 9 remains only when the refinement above did not apply, and GT stays "1/1".
			case 9:
				gt = "multiallelic";

				if (status[4] == 0) {
					childGenotype[1] = g[1];
					childGenotype[2] = g[2];
					fatherGenotype[1] = g[1];
					fatherGenotype[2] = g[2];
				}
				break;
			case 4:
				gt = "Uniparental_Transition";
				childGenotype[0] = "1/1";
				childGenotype[1] = g[1];
				childGenotype[2] = g[2];

				fatherGenotype[0] = "0/0";
				fatherGenotype[1] = g[1];
				fatherGenotype[2] = g[2];
				break;
			case 5:
				gt = "Uniparental_Transversion";
				childGenotype[0] = "1/1";
				childGenotype[1] = g[1];
				childGenotype[2] = g[2];

				fatherGenotype[0] = "0/0";
				fatherGenotype[1] = g[1];
				fatherGenotype[2] = g[2];
				break;

			}

			String fatherGt = fatherGenotype[0] + ":" + fatherGenotype[1] + ":" + fatherGenotype[2];
			String childGt = childGenotype[0] + ":" + childGenotype[1] + ":" + childGenotype[2];
			String newLine =
					line.toString() + info.toString() + field + gtField + field + normalGenotype + field + fatherGt
							+ field + childGt;

			// Rebuilt with the sample columns. Only Denovo records get the DENOVO flag and CLR,
			// and writeTrioSample filters on that flag; every record gets Observation and GTS.
			vcfEntry = new VcfEntry(leftIterator, newLine, index, addFlag);
			if (gt.equalsIgnoreCase("Denovo")) {
				vcfEntry.addInfo("DENOVO");
				vcfEntry.addInfo("CLR", clr + "");
			}

			vcfEntry.addInfo("Observation", gt);
			vcfEntry.addInfo("GTS", GTSstr + "");
		}
		return vcfEntry;
	}

	/**
	 * Reads characters 0, 1, 3, 4, 6 and 7, so "AA/AG/GG" becomes "A/A,A/G,G/G". A string shorter
	 * than eight characters throws StringIndexOutOfBoundsException, which drops the entry in
	 * ResolveDenovoStatus.
	 */
	private String parseGenotype(String genotype) {
		String gtStr = "";
		gtStr =
				genotype.charAt(0) + "/" + genotype.charAt(1) + "," + genotype.charAt(3) + "/"
						+ genotype.charAt(4) + "," + genotype.charAt(6) + "/" + genotype.charAt(7);
		return gtStr;
	}

	/**
	 * Lists of zero or one entry are returned as they are. The first pass drops entries whose REF
	 * or first ALT is longer than 50, raises quality 0 to 20, and thins consecutive entries that
	 * share a start position.
	 */
	private List<VcfEntry> Resolve(List<VcfEntry> vcfEntries) {
		if (vcfEntries.size() <= 1) {
			return vcfEntries;
		}
		List<VcfEntry> keptEntries = new ArrayList<VcfEntry>();
		List<VcfEntry> newentries = new ArrayList<VcfEntry>();

		int i = 1;
		// The first entry is added here and again when the loop reaches it, since i starts at 1
		// and v is the entry at i − 1. The pairwise pass below collapses such repeats for SNPs,
		// deletions and insertions.
		keptEntries.add(vcfEntries.get(0));
		while (i <= vcfEntries.size()) {

			VcfEntry v = vcfEntries.get(i - 1);
			if (((v.isMnp()) || (v.isMixedInDel())) && (v.getAlts()[0].length() > 50 || v.getRef().length() > 50)) {
				i = i + 1;
				continue;
			}
			if (v.getAlts()[0].length() > 50 || v.getRef().length() > 50) {
				i = i + 1;
				continue;
			}
			if (v.getQuality() == 0)
				v.setQuality(20);
			// keep the highest frequency entry among those at the same start
			while ((i < vcfEntries.size()) && (v.getStart() == vcfEntries.get(i).getStart())) {
				// The current entry is written to the kept list and stays current when its AF1 is
				// higher or its REF or ALT length differs from the next. Otherwise the next entry
				// replaces it; AF1 0.2 followed by 0.4 of equal lengths keeps 0.4.
				if (!(Float.parseFloat(v.getInfo("AF1")) <= Float.parseFloat(vcfEntries.get(i).getInfo("AF1")))
						|| (v.getAltsStr().length() != vcfEntries.get(i).getAltsStr().length())
						|| (v.getRef().length() != vcfEntries.get(i).getRef().length())) {
					keptEntries.add(v);
				} else
					v = vcfEntries.get(i);
				i = i + 1;
			}
			keptEntries.add(v);
			i = i + 1;
		}
		// Sorting puts entries at the same position next to each other for the pairwise pass.
		Collections.sort(keptEntries);
		if (keptEntries.size() <= 1) {
			return keptEntries;
		}
		// Each entry is compared with its predecessor. For two SNPs, two deletions or two
		// insertions on the same chromosome with the same start and first ALT, only the earlier is
		// kept and i skips the later. Every other predecessor is copied as it is.
		for (i = 1; i < keptEntries.size(); i++) {
			VcfEntry vi = keptEntries.get(i);
			VcfEntry vi_1 = keptEntries.get(i - 1);
			if (vi_1.isSnp() && vi.isSnp()) {

				if (vi.getChromosomeNameOri().equalsIgnoreCase(vi_1.getChromosomeNameOri())
						&& vi.getStart() == vi_1.getStart() && vi.getAlts()[0].equalsIgnoreCase(vi_1.getAlts()[0])) {
					newentries.add(vi_1);
					i = i + 1;
				} else {
					newentries.add(vi_1);
				}

			} else if (vi_1.isInDel() && vi.isInDel()) {
				if (vi_1.isDel() && vi.isDel()) {
					if (vi.getChromosomeNameOri().equalsIgnoreCase(vi_1.getChromosomeNameOri())
							&& vi.getStart() == vi_1.getStart() && vi.getAlts()[0].equalsIgnoreCase(vi_1.getAlts()[0])) {

						newentries.add(vi_1);
						i = i + 1;
					} else {
						newentries.add(vi_1);
					}
				} else if (vi_1.isIns() && vi.isIns()) {
					if (vi.getChromosomeNameOri().equalsIgnoreCase(vi_1.getChromosomeNameOri())
							&& vi.getStart() == vi_1.getStart() && vi.getAlts()[0].equalsIgnoreCase(vi_1.getAlts()[0])) {
						{
							newentries.add(vi_1);
							i = i + 1;
						}
					} else {
						newentries.add(vi_1);
					}

				} else {
					newentries.add(vi_1);
				}
			} else {
				newentries.add(vi_1);
			}
		}
		// add last entry if not added

		if (!newentries.contains(keptEntries.get(keptEntries.size() - 1))) {
			newentries.add(keptEntries.get(keptEntries.size() - 1));
		}

		return newentries;
	}

	/**
	 * Writes out the vcf's files for the trio subject processed. It also adds sampleName in the header along with
	 * sorting the variants in the vcf for each sample and filtering out variants whose ref or alt is longer than
	 * 50 bp.
	 *
	 * @param outputVCF
	 * @param denovoVCFEntries
	 * @param childVCFEntries
	 * @param motherVCFEntries
	 * @param fatherVCFEntries
	 * @throws IOException
	 */
	private void writeTrioSample(String outputVCF, List<VcfEntry> denovoVCFEntries, List<VcfEntry> childVCFEntries,
			List<VcfEntry> motherVCFEntries, List<VcfEntry> fatherVCFEntries) throws IOException {

		// Each list is thinned by Resolve before anything is written.
		childVCFEntries = Resolve(childVCFEntries);
		motherVCFEntries = Resolve(motherVCFEntries);
		denovoVCFEntries = Resolve(denovoVCFEntries);
		fatherVCFEntries = Resolve(fatherVCFEntries);

		// The combined file goes to the same path the iterator in RunTrioSample was opened on, and
		// FileWriter truncates it.
		BufferedWriter out = new BufferedWriter(new FileWriter(outputVCF));
		String trioFileHeader = "";

		String child = "";
		String mother = "";
		String father = "";
		try {
			// Sample names are taken by position: 0 child, 1 mother, 2 father. Null or empty names
			// become DefaultSample1, 2 and 3, and a missing position throws out of this method.
			child = this.snppetParameters.getSampleInfo().get(0).getSampleName();
			if (child == null || child.isEmpty())
				child = "DefaultSample1";
			mother = this.snppetParameters.getSampleInfo().get(1).getSampleName();
			if (mother == null || mother.isEmpty())
				mother = "DefaultSample2";
			father = this.snppetParameters.getSampleInfo().get(2).getSampleName();
			if (father == null || father.isEmpty())
				father = "DefaultSample3";
		} catch (Exception ex) {
			throw (ex);
		}


		// Per-sample files are named after the samples inside the job folder, so equal names lead
		// to one shared path.
		String child_outputVCF = this.snppetParameters.getJobFolderPath() + File.separator + child + ".vcf";
		String mother_outputVCF = this.snppetParameters.getJobFolderPath() + File.separator + mother + ".vcf";
		String father_outputVCF = this.snppetParameters.getJobFolderPath() + File.separator + father + ".vcf";

		try {

			// Each per-sample file is first created holding a one-line placeholder. The writers
			// opened below truncate it before the real header is written.
			BufferedWriter outtemp1 = new BufferedWriter(new FileWriter(child_outputVCF));
			BufferedWriter outtemp2 = new BufferedWriter(new FileWriter(mother_outputVCF));
			BufferedWriter outtemp3 = new BufferedWriter(new FileWriter(father_outputVCF));
			outtemp1.write("#Vcf4.1\n");
			outtemp2.write("#Vcf4.1\n");
			outtemp3.write("#Vcf4.1\n");
			outtemp1.close();
			outtemp2.close();
			outtemp3.close();
			File f1 = new File(child_outputVCF);
			boolean childCreated = f1.createNewFile();

			File f2 = new File(mother_outputVCF);
			boolean motherCreated = f2.createNewFile();

			File f3 = new File(father_outputVCF);
			boolean fatherCreated = f3.createNewFile();

			if (!childCreated || !motherCreated) {
				objLogger.error("file could not be created" + child_outputVCF);
			}

		} catch (Exception e) {
			throw e;
		}
		BufferedWriter outtemp1 = new BufferedWriter(new FileWriter(child_outputVCF));
		BufferedWriter outtemp2 = new BufferedWriter(new FileWriter(mother_outputVCF));
		BufferedWriter outtemp3 = new BufferedWriter(new FileWriter(father_outputVCF));

		// write header

		trioFileHeader = getHeaderTrioSample(child, mother, father);
		out.write(trioFileHeader);
		out.write("\n");

		trioFileHeader = getHeaderSingleSample(child);
		outtemp1.write(trioFileHeader);
		outtemp1.write("\n");

		trioFileHeader = getHeaderSingleSample(mother);
		outtemp2.write(trioFileHeader);
		outtemp2.write("\n");

		trioFileHeader = getHeaderSingleSample(father);
		outtemp3.write(trioFileHeader);
		outtemp3.write("\n");

		// Only records with the DENOVO flag face the somatic read-depth, variant-quality and
		// genotype-quality limits; other trio records are written whatever their depth and
		// quality. A DENOVO record with DP 12 under a depth limit of 15 is dropped.
		for (VcfEntry entry : denovoVCFEntries) {
			if (entry == null) {
				continue;
			}
			boolean status = entry.getInfoFlag("DENOVO");
			int depth = Integer.parseInt(entry.getInfo("DP"));
			double qual = entry.getQuality();
			if ((status && depth < SnppetFilters.somaticReadDepth)
					|| (status && qual < SnppetFilters.somaticVarQuality)) {
				continue;
			}
			boolean filtered = false;

			List<VcfGenotype> genotypes = entry.getVcfGenotypes();
			if (genotypes != null && !genotypes.isEmpty()) {
				// GQ is read from the first sample column, which getGenotype writes as an integer
				// string.
				int GQ = Integer.parseInt(genotypes.get(0).get("GQ"));
				if (status && GQ < SnppetFilters.somaticGenotypeQuality) {
					filtered = true;
				}
			}
			if (filtered)
				continue;
			out.write(entry.toString() + "\n");

		}

		out.close();
		// Per-sample quality limits come from mutationQualityTheshold: index 0 for child, 1 for
		// mother, 2 for father. Resolve has already raised quality 0 to 20 for the entries it
		// kept.
		for (VcfEntry entry : childVCFEntries) {
			if (entry == null || entry.getQuality() < SnppetFilters.mutationQualityTheshold[0])
				continue;
			double qual = entry.getQuality();
			if (qual == 0)
				continue;
			outtemp1.write(entry.toString() + "\n");
		}

		outtemp1.close();
		for (VcfEntry entry : motherVCFEntries) {
			if (entry == null || entry.getQuality() < SnppetFilters.mutationQualityTheshold[1])
				continue;
			double qual = entry.getQuality();
			if (qual == 0)
				continue;
			outtemp2.write(entry.toString() + "\n");
		}

		outtemp2.close();
		for (VcfEntry entry : fatherVCFEntries) {
			if (entry == null || entry.getQuality() < SnppetFilters.mutationQualityTheshold[2])
				continue;
			double qual = entry.getQuality();
			if (qual == 0)
				continue;
			outtemp3.write(entry.toString() + "\n");
		}

		outtemp3.close();

		// The four paths are handed back on the parameters in the order combined, child, mother,
		// father.
		List<String> listVCF = new ArrayList<String>();
		listVCF.add(outputVCF);
		listVCF.add(child_outputVCF);
		listVCF.add(mother_outputVCF);
		listVCF.add(father_outputVCF);
		snppetParameters.setOutputVCFList(listVCF);
	}

	private TIntObjectHashMap<List<VcfEntry>> GetTrioVCFEntries(Locus loc, String outputName,
			VcfFileIterator leftIterator) {

		// Builds keyed entry lists for one locus from the statusflag of each candidate, skipping
		// those flagged -1. Keys are added only for non-empty lists, so a caller must check
		// containsKey.
		TIntObjectHashMap<List<VcfEntry>> hashAllMutations = new TIntObjectHashMap<List<VcfEntry>>(2, 0.9F);
		List<VcfEntry> childVCFEntries = new LinkedList<VcfEntry>();
		List<VcfEntry> rightVCFEntries = new LinkedList<VcfEntry>();
		List<VcfEntry> leftVCFEntries = new LinkedList<VcfEntry>();
		List<VcfEntry> leftVCFEntries2 = new LinkedList<VcfEntry>();

		// When all three samples have variants, each child candidate yields a two-sample entry
		// under key 0 and a single-sample entry under key 1. Each mother candidate yields a
		// single-sample entry under key 2.
		if (loc.haschildVariants && loc.hasMotherVariants && loc.hasFatherVariants) {
			TIntObjectHashMap<List<CandidateSNP>> childVars = (TIntObjectHashMap<List<CandidateSNP>>) loc.getChildVar();
			TIntObjectHashMap<List<CandidateSNP>> leftvars = (TIntObjectHashMap<List<CandidateSNP>>) loc.getMotherVars();
			TIntObjectHashMap<List<CandidateSNP>> rightvars = (TIntObjectHashMap<List<CandidateSNP>>) loc.getFatherVars();
			List<CandidateSNP> vars = childVars.get(0);
			for (int i = 0; i < vars.size(); i++) {
				CandidateSNP var = vars.get(i);
				if (var.statusflag == -1) {
					continue;
				}
				CandidateSNP var2 = null;
				// The companion is the mother's candidate at the first index in companionList, and
				// it supplies the second genotype column.
				if (var.companionList != null) {
					List<CandidateSNP> vars2 = leftvars.get(0);
					int index = var.companionList.get(0);
					var2 = vars2.get(index);
				}
				try {
					List<VcfEntry> entries = GetEntryForSNP(leftIterator, var, var2, i, loc.getChr());
					childVCFEntries.add(entries.get(0));
					rightVCFEntries.add(entries.get(1));
				} catch (Exception e) {
				}
			}
			List<CandidateSNP> vars2 = leftvars.get(0);
			for (int j = 0; j < vars2.size(); j++) {
				CandidateSNP var = vars2.get(j);

				if (var.statusflag == -1) {
					continue;
				}
				try {
					VcfEntry entry = GetNormalEntryForSNP(leftIterator, var, j, loc.getChr());
					leftVCFEntries.add(entry);
				} catch (Exception e) {
				}
			}
		} else if (loc.hasMotherVariants == false) {
			TIntObjectHashMap<List<CandidateSNP>> rightvars = (TIntObjectHashMap<List<CandidateSNP>>) loc.getMotherVars();
			if (rightvars != null && !rightvars.isEmpty()) {
				List<CandidateSNP> vars = rightvars.get(0);
				for (int i = 0; i < vars.size(); i++) {
					CandidateSNP var = vars.get(i);
					if (var.statusflag == -1) {
						continue;
					}
					CandidateSNP var2 = null;
					try {
						List<VcfEntry> entries = GetEntryForSNP(leftIterator, var, var2, i, loc.getChr());
						rightVCFEntries.add(entries.get(1));
					} catch (Exception e) {
					}
				}
			}

		} else {
			if (loc.hasFatherVariants) {
				TIntObjectHashMap<List<CandidateSNP>> leftVars = (TIntObjectHashMap<List<CandidateSNP>>) loc.getFatherVars();
				List<CandidateSNP> vars2 = leftVars.get(0);
				for (int j = 0; j < vars2.size(); j++) {
					CandidateSNP var = vars2.get(j);

					if (var.statusflag == -1) {
						continue;
					}
					try {
						VcfEntry entry = GetNormalEntryForSNP(leftIterator, var, j, loc.getChr());
						leftVCFEntries2.add(entry);
					} catch (Exception e) {
					}
				}

			}

		}

		if (childVCFEntries != null && !childVCFEntries.isEmpty()) {
			Collections.sort(childVCFEntries);
			hashAllMutations.put(0, childVCFEntries);
		}
		if (rightVCFEntries != null && !rightVCFEntries.isEmpty()) {
			Collections.sort(rightVCFEntries);
			hashAllMutations.put(1, rightVCFEntries);
		}
		if (leftVCFEntries != null && !leftVCFEntries.isEmpty()) {
			Collections.sort(leftVCFEntries);
			hashAllMutations.put(2, leftVCFEntries);
		}
		if (leftVCFEntries2 != null && !leftVCFEntries2.isEmpty()) {
			Collections.sort(leftVCFEntries);
			hashAllMutations.put(2, leftVCFEntries);
		}

		return hashAllMutations;

	}

	private VcfEntry GetNormalEntryForSNP(VcfFileIterator leftIterator, CandidateSNP var, int index, String chrom)
			throws Exception {

		// Builds a single-sample entry with the same eight columns and INFO layout as the trio
		// entries, except that AN is the candidate's base count. One genotype column from
		// getGenotype follows.
		boolean addFlag = true;

		SnppetsModel model = new SnppetsModel(2, 0.0001f);
		model.getGenotypeLikelihoods(var);

		StringBuffer line = new StringBuffer();
		String field = "\t";
		line.append(chrom);
		line.append(field);
		line.append(var.getPosition());
		line.append(field);
		line.append("");
		line.append(field);

		String alt = "" + (char) var.getAltAllele();
		String ref = "" + (char) var.getRefAllele();
		if (ref.equalsIgnoreCase(alt)) {
			throw new Exception("invalid alt");
		}
		line.append(ref);
		line.append(field);
		line.append(alt);
		line.append(field);
		double quals =
				Math.min(255,
						Math.abs(10.0 * Math.log10(var.getLogOdds()) * var.getAltQuality()));
		int qual = (int) quals;
		line.append(qual);
		line.append(field);

		line.append("Pass");
		line.append(field);

		StringBuffer info = new StringBuffer();
		String infofield = ";";


		info.append("DP=");
		info.append(var.getTotalDepth());
		info.append(infofield);


		int dp4[] = var.getDP4();
		int sdp4[] = var.getDirectionalDP4();
		float af1 = 0;
		if (dp4 != null) {

			af1 = 1 - ((dp4[0] + dp4[1]) / ((float) var.getTotalDepth()));
			if (af1 > 1) {
				objLogger.debug("af1 is " + af1 + " which is greater than 1 so setting it to 1.0");
				af1 = 1;
			} else if (af1 < 0) {
				objLogger.debug("af1 is " + af1 + " which is less than 0 so setting it to 0.1");
				af1 = 0.1f;
			}
			String dp4field = dp4[0] + "," + dp4[1] + "," + dp4[2] + "," + dp4[3];
			String sdp4field = dp4field;
			info.append("DP4=");
			info.append(sdp4field);
			info.append(infofield);

			info.append("STDP4=");
			info.append(dp4field);
			info.append(infofield);

			info.append("AF1=");
			info.append("" + af1);
			info.append(infofield);

			info.append("AN=");
			info.append("" + (var.getTotalBasesInGenotype()));
			info.append(infofield);

			info.append("MQ=");
			info.append(Math.max(var.getAltQuality(), var.getRefQuality()));

		} else {
			throw new Exception("dp4 not set");
		}
		String txt = line.toString() + info.toString();

		VcfEntry vcfEntry = new VcfEntry(leftIterator, txt, index, addFlag);

		if (addFlag) {
			String gtField = "GT:PL:GQ";
			String genotype = getGenotype(var);

			String txt2 = line.toString() + info.toString() + field + gtField + field + genotype;
			// The entry is rebuilt with FORMAT and the genotype, replacing the eight-column one
			// above.
			vcfEntry = new VcfEntry(leftIterator, txt2, index, addFlag);
		}
		return vcfEntry;
	}

	/**
	 * Returns "GT:PL:GQ" for one candidate, with PLs from the model's likelihoods arranged as
	 * ref/ref, ref/alt and alt/alt. The smallest PL picks the index, and a later one wins ties, so
	 * PL 0,0,30 gives index 1. Any exception, including a null DP4, returns "1/1:0,255,255:255".
	 */
	public String getGenotype(CandidateSNP snp) {
		String gt = "./.";
		String gq = "";
		String pl = "0,0,0";
		try {
			SnppetsModel model = new SnppetsModel(2, 0.0001f);
			double[] likelihoods = model.getGenotypeLikelihoods(snp);

			// determine geno type
			int index = -1;
			// Starting at positive infinity makes the first PL set the index.
			double mostLikely = Double.POSITIVE_INFINITY;
			DiploidGenotype dg =
					DiploidGenotype.createDiploidGenotype(snp.getRefAllele(), snp.getAltAllele());
			DiploidGenotype[] models =
					{ DiploidGenotype.createDiploidGenotype(snp.getRefAllele(), snp.getRefAllele()),
							DiploidGenotype.createDiploidGenotype(snp.getRefAllele(), snp.getAltAllele()),
							DiploidGenotype.createDiploidGenotype(snp.getAltAllele(), snp.getAltAllele()) };

			SnppetsModel.extractRefHetHom(likelihoods, snp.getRefAllele(), snp.getAltAllele(), models);

			pl = Likelihood.convertLikelihoodsToPLString(likelihoods, models);

			String[] pls = pl.split(",");
			for (int i = 0; i < pls.length; i++) {
				if (Integer.parseInt(pls[i]) <= mostLikely) {
					mostLikely = Integer.parseInt(pls[i]);
					index = i;
				}
			}

			gt = "*/*";
			int dp4[] = snp.getDP4();
			float af1 = 1 - ((dp4[0] + dp4[1]) / ((float) snp.getTotalDepth()));
			if (af1 > 1) {
				objLogger.debug("af1 is " + af1 + " which is greater than 1 so setting it to 1.0");
				af1 = 1;
			} else if (af1 < 0) {
				objLogger.debug("af1 is " + af1 + " which is less than 0 so setting it to 0.1");
				af1 = 0.1f;
			}
			// An AF1 strictly between 0.3 and 0.75 forces index 0 whatever the PLs; AF1 0.4
			// therefore gives "1/0".
			if (af1 > 0.3f && af1 < 0.75f) {
				index = 0;
			}
			// Index 0 maps to "1/0", 1 to "0/0" and 2 to "1/1", and dg is set to match for the GQ
			// lookup.
			switch (index) {
			case 0:
				gt = "1/0";
				dg = DiploidGenotype.createDiploidGenotype(snp.getRefAllele(), snp.getAltAllele());
				break;
			case 1:
				gt = "0/0";
				dg = DiploidGenotype.createDiploidGenotype(snp.getRefAllele(), snp.getRefAllele());
				break;
			case 2:
				gt = "1/1";
				dg = DiploidGenotype.createDiploidGenotype(snp.getAltAllele(), snp.getAltAllele());
				break;
			}

			// GQ is 100 · 10^(−x/10), truncated, where x comes from getGQLog10FromLikelihoods for
			// the chosen genotype: x = 10 gives 10, and x = 0 gives 100.
			gq =
					(int) (100 * Math.pow(10, -1.0
							* Likelihood.getGQLog10FromLikelihoods(dg.ordinal(), likelihoods) / 10.0)) + "";


			// process PL
			if (pl.trim().equalsIgnoreCase("0,0,0")) {
				// An all-zero PL is replaced by 0,100,100 with GQ 100.
				pl = "0,100,100";
				gq = "100";
			}
			return gt + ":" + pl + ":" + gq;
		} catch (Exception e) {
			return "1/1:0,255,255:255";
		}


	}

	/**
	 * Builds the VCF 4.1 meta lines and the column header with three sample columns in the order
	 * child, mother, father, with no trailing newline.
	 */
	private String getHeaderTrioSample(String child, String mother, String father) {
		StringBuffer headerBuffer = new StringBuffer();
		String Gversion = "";
		String GenomeBuild = "";
		headerBuffer.append("##fileformat=VCFv4.1");
		headerBuffer.append("\n");
		Gversion = snppetParameters.getJobArguements().getReleasedVersion();

		if (this.snppetParameters != null && this.snppetParameters.getJobArguements() != null) {

			GenomeBuild = this.snppetParameters.getJobArguements().getGenomeBuild();
		}
		headerBuffer.append("##GenomeBuild=" + GenomeBuild);
		headerBuffer.append("\n");
		headerBuffer.append("##GeneratedBy=" + Gversion);
		headerBuffer.append("\n");
		headerBuffer.append("##reference=" + GenomeBuild);
		headerBuffer.append("\n");
		headerBuffer.append("##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Raw read depth\">");
		headerBuffer.append("\n");
		headerBuffer
				.append("##INFO=<ID=DP4,Number=4,Type=Integer,Description=\"# high-quality ref-forward bases, ref-reverse, alt-forward and alt-reverse bases\">");
		headerBuffer.append("\n");
		headerBuffer.append("##INFO=<ID=MQ,Number=1,Type=Float,Description=\"Root-mean-square mapping quality of covering reads\">");
		headerBuffer.append("\n");
		headerBuffer.append("##INFO=<ID=AF1,Number=1,Type=Float,Description=\"estimate of the first ALT allele frequency\">");
		headerBuffer.append("\n");
		headerBuffer.append("##INFO=<ID=AN,Number=1,Type=Float,Description=\"Total number of alleles in called genotypes\">");
		headerBuffer.append("\n");
		headerBuffer.append("##INFO=<ID=CLR,Number=1,Type=Integer,Description=\"Log ratio of genotype likelihoods with and without the constraint\">");
		headerBuffer.append("\n");
		headerBuffer.append("##INFO=<ID=GTS,Number=1,Type=String,Description=\"Genotypes of all samples in IUPAC codes\">");
		headerBuffer.append("\n");

		headerBuffer.append("##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">");
		headerBuffer.append("\n");
		headerBuffer.append("##FORMAT=<ID=PL,Number=G,Type=Integer,Description=\"List of Phred-scaled genotype likelihoods\">");
		headerBuffer.append("\n");
		headerBuffer.append("##FORMAT=<ID=GQ,Number=1,Type=Integer,Description=\"Genotype Quality\">");
		headerBuffer.append("\n");


		headerBuffer.append("##INFO=<ID=DENOVO,Number=0,Type=Flag,Description=\"Indicates if record is a somatic mutation\">");
		headerBuffer.append("\n");
		headerBuffer.append("##INFO=<ID=Observation,Number=1,Type=String,Description=\"Indicates if record is a somatic mutation\">");
		headerBuffer.append("\n");
		headerBuffer.append("#CHROM");
		headerBuffer.append("\t");
		headerBuffer.append("POS");
		headerBuffer.append("\t");
		headerBuffer.append("ID");
		headerBuffer.append("\t");
		headerBuffer.append("REF");
		headerBuffer.append("\t");
		headerBuffer.append("ALT");
		headerBuffer.append("\t");
		headerBuffer.append("QUAL");
		headerBuffer.append("\t");
		headerBuffer.append("FILTER");
		headerBuffer.append("\t");
		headerBuffer.append("INFO");
		headerBuffer.append("\t");
		headerBuffer.append("FORMAT");
		headerBuffer.append("\t");
		headerBuffer.append(child);
		headerBuffer.append("\t");
		headerBuffer.append(mother);
		headerBuffer.append("\t");
		headerBuffer.append(father);
		return headerBuffer.toString();
	}

	// builds a two-sample entry (with the companion's genotype) and a single-sample entry for a candidate SNP
	private List<VcfEntry> GetEntryForSNP(VcfFileIterator leftIterator, CandidateSNP var, CandidateSNP var2, int index,
			String chrom) throws Exception {

		// The candidate's statusflag chooses the annotations: 0 adds SOMATIC, CLR and GTS; 1 adds
		// GERMLINE; 2 adds AMBIGUOUS; 3 adds SOMATIC and Multiallele, with CLR and GTS only when
		// clr is not -1. The returned list holds two elements, and the second stays null for any
		// other code.
		boolean addFlag = true;
		SnppetsModel model = new SnppetsModel(2, 0.0001f);
		model.getGenotypeLikelihoods(var);

		int denovoStatus = var.statusflag;
		// create entries to be sent back
		List<VcfEntry> listVcfEntries = new ArrayList<VcfEntry>();
		StringBuffer line = new StringBuffer();
		String field = "\t";
		line.append(chrom);
		line.append(field);
		line.append(var.getPosition());
		line.append(field);
		line.append("");
		line.append(field);

		String alt = "" + (char) var.getAltAllele();
		String ref = "" + (char) var.getRefAllele();
		if (ref.equalsIgnoreCase(alt)) {
			throw new Exception("invalid alt");
		}
		line.append(ref);
		line.append(field);
		line.append(alt);
		line.append(field);
		double quals =
				Math.min(255,
						Math.abs(10.0 * Math.log10(var.getLogOdds()) * var.getAltQuality()));
		int qual = (int) quals;
		line.append(qual);
		line.append(field);

		line.append("Pass");
		line.append(field);
		StringBuffer info = new StringBuffer();
		String infofield = ";";

		info.append("DP=");
		info.append(var.getTotalDepth());
		info.append(infofield);

		int dp4[] = var.getDP4();
		int sdp4[] = var.getDirectionalDP4();
		float af1 = 0;
		if (dp4 != null) {

			af1 = 1 - ((dp4[0] + dp4[1]) / ((float) var.getTotalDepth()));
			if (af1 > 1) {
				objLogger.debug("af1 is " + af1 + " which is greater than 1 so setting it to 1.0");
				af1 = 1;
			} else if (af1 < 0) {
				objLogger.debug("af1 is " + af1 + " which is less than 0 so setting it to 0.1");
				af1 = 0.1f;
			}
			String dp4field = dp4[0] + "," + dp4[1] + "," + dp4[2] + "," + dp4[3];
			String sdp4field = dp4field;
			info.append("DP4=");
			info.append(sdp4field);
			info.append(infofield);

			info.append("STDP4=");
			info.append(dp4field);
			info.append(infofield);

			info.append("AF1=");
			info.append("" + af1);
			info.append(infofield);

			info.append("AN=");
			info.append("" + (var.getTotalBasesInGenotype()));
			info.append(infofield);

			info.append("MQ=");
			info.append(Math.max(var.getAltQuality(), var.getRefQuality()));

		} else {
			throw new Exception("dp4 not set");
		}
		String txt = line.toString() + info.toString();

		VcfEntry vcfEntry = new VcfEntry(leftIterator, txt, index, addFlag);

		if (addFlag) {
			// parse and add genotype information
			String gtField = "GT:PL:GQ";
			// Without a companion, the second column is the fixed "0/0:0,255,255:255" and the
			// parent genotype is REF/REF.
			String childgenotype = "0/0:0,255,255:255";

			String parentgenotype = (char) var.getRefAllele() + "/" + (char) var.getRefAllele();

			String genotype = getGenotype(var);
			// now in case the var2 exists process that as well

			if (var2 != null) {
				childgenotype = getGenotype(var2);
				parentgenotype = (char) var2.getAltAllele() + "/" + (char) var.getRefAllele();
			}

			if (genotype == null || genotype.isEmpty()) {
				genotype = childgenotype;
			}

			String alt_norm = (char) var.getAltAllele() + "/" + (char) var.getRefAllele();

			String txt2 =
					line.toString() + info.toString() + field + gtField + field + genotype + field + childgenotype;
			String txt3 = line.toString() + info.toString() + field + gtField + field + genotype;

			// GTS pairs ALT/REF with the parent genotype; REF A, ALT G and no companion give
			// "G/A,A/A".
			String GTSstr = alt_norm + "," + parentgenotype;
			VcfEntry vcfEntry1 = new VcfEntry(leftIterator, txt2, index, addFlag);
			VcfEntry vcfEntry2 = null;
			VcfEntry vcfEntry3 = null;
			switch (denovoStatus) {
			case 0:
				vcfEntry1.addInfo("SOMATIC");
				vcfEntry1.addInfo("Observation", "SOMATIC");
				vcfEntry1.addInfo("CLR", "" + var.clr);
				vcfEntry1.addInfo("GTS", GTSstr + "");
				vcfEntry2 = new VcfEntry(leftIterator, txt3, index, addFlag);
				break;
			case 1:
				vcfEntry1.addInfo("Observation", "GERMLINE");
				vcfEntry1.addInfo("GTS", GTSstr + "");
				vcfEntry2 = new VcfEntry(leftIterator, txt3, index, addFlag);
				break;
			case 2:
				vcfEntry1.addInfo("Observation", "AMBIGUOUS");
				vcfEntry1.addInfo("GTS", GTSstr + "");
				vcfEntry2 = new VcfEntry(leftIterator, txt3, index, addFlag);
				break;
			case 3:
				vcfEntry1.addInfo("SOMATIC");
				vcfEntry1.addInfo("Observation", "Multiallele");
				if (var.clr != -1) {
					vcfEntry1.addInfo("CLR", "" + var.clr);
					vcfEntry1.addInfo("GTS", GTSstr + "");
				}
				vcfEntry2 = new VcfEntry(leftIterator, txt3, index, addFlag);
				break;

			default:
				break;

			}
			listVcfEntries.add(vcfEntry1);
			listVcfEntries.add(vcfEntry2);

		}
		return listVcfEntries;
	}

	/**
	 * Same meta lines as the trio header, with a single sample column.
	 */
	private String getHeaderSingleSample(String sampleName) {
		StringBuffer headerBuffer = new StringBuffer();
		String Gversion = "";
		String GenomeBuild = "";
		headerBuffer.append("##fileformat=VCFv4.1");
		headerBuffer.append("\n");
		Gversion = snppetParameters.getJobArguements().getReleasedVersion();

		if (this.snppetParameters != null && this.snppetParameters.getJobArguements() != null) {

			GenomeBuild = this.snppetParameters.getJobArguements().getGenomeBuild();
		}
		headerBuffer.append("##GenomeBuild=" + GenomeBuild);
		headerBuffer.append("\n");
		headerBuffer.append("##GeneratedBy=" + Gversion);
		headerBuffer.append("\n");
		headerBuffer.append("##reference=" + GenomeBuild);
		headerBuffer.append("\n");
		headerBuffer.append("##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Raw read depth\">");
		headerBuffer.append("\n");
		headerBuffer
				.append("##INFO=<ID=DP4,Number=4,Type=Integer,Description=\"# high-quality ref-forward bases, ref-reverse, alt-forward and alt-reverse bases\">");
		headerBuffer.append("\n");
		headerBuffer.append("##INFO=<ID=MQ,Number=1,Type=Float,Description=\"Root-mean-square mapping quality of covering reads\">");
		headerBuffer.append("\n");
		headerBuffer.append("##INFO=<ID=AF1,Number=1,Type=Float,Description=\"estimate of the first ALT allele frequency\">");
		headerBuffer.append("\n");
		headerBuffer.append("##INFO=<ID=AN,Number=1,Type=Float,Description=\"Total number of alleles in called genotypes\">");
		headerBuffer.append("\n");
		headerBuffer.append("##INFO=<ID=CLR,Number=1,Type=Integer,Description=\"Log ratio of genotype likelihoods with and without the constraint\">");
		headerBuffer.append("\n");
		headerBuffer.append("##INFO=<ID=GTS,Number=1,Type=String,Description=\"Genotypes of all samples in IUPAC codes\">");
		headerBuffer.append("\n");

		headerBuffer.append("##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">");
		headerBuffer.append("\n");
		headerBuffer.append("##FORMAT=<ID=PL,Number=G,Type=Integer,Description=\"List of Phred-scaled genotype likelihoods\">");
		headerBuffer.append("\n");
		headerBuffer.append("##FORMAT=<ID=GQ,Number=1,Type=Integer,Description=\"Genotype Quality\">");
		headerBuffer.append("\n");


		headerBuffer.append("##INFO=<ID=DENOVO,Number=0,Type=Flag,Description=\"Indicates if record is a somatic mutation\">");
		headerBuffer.append("\n");
		headerBuffer.append("##INFO=<ID=Observation,Number=1,Type=String,Description=\"Indicates if record is a somatic mutation\">");
		headerBuffer.append("\n");
		headerBuffer.append("#CHROM");
		headerBuffer.append("\t");
		headerBuffer.append("POS");
		headerBuffer.append("\t");
		headerBuffer.append("ID");
		headerBuffer.append("\t");
		headerBuffer.append("REF");
		headerBuffer.append("\t");
		headerBuffer.append("ALT");
		headerBuffer.append("\t");
		headerBuffer.append("QUAL");
		headerBuffer.append("\t");
		headerBuffer.append("FILTER");
		headerBuffer.append("\t");
		headerBuffer.append("INFO");
		headerBuffer.append("\t");
		headerBuffer.append("FORMAT");
		headerBuffer.append("\t");
		headerBuffer.append(sampleName);
		return headerBuffer.toString();
	}

	/**
	 * Unlike the IParams overload, a null argument here clears the parameters.
	 */
	@Override
	public void setParameters(SureCallJobArguements argums) throws Exception {
		this.snppetParameters = argums;
	}

	public static void main(String[] args) {
	}


}
