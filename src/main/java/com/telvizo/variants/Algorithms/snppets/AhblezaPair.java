/*
 * Runs paired tumor and normal variant calling over the loci in coords, groups each locus's calls
 * into somatic, ambiguous and non-somatic VCF entries, and writes them with writeSamplePaired.
 * Process is the entry point. For an AIOSureCallDataFile it first sets up padding and the filter
 * track, then calls RunPair, keeps copies of the loci and runs an IndelSnppet over the same
 * coords. It then pairs the SNP and indel loci by index. Per-locus entries come from
 * GetPairVCFEntries, which calls GetSomaticEntryForSNP to build VCF text and pick a status from
 * the tumor and normal allele frequencies. For AIO data, FinalFilter then re-reads the three
 * outputs and keeps entries inside the track, SNP-padded and padded gene intervals, using the
 * fields Process set.
 */
package com.telvizo.variants.Algorithms.snppets;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.AIOSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.GenomeBuildUtil;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.TumorSureCallDataFile;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.CandidateIndel;
import com.telvizo.mutation.entities.CandidateSNP;
import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.LocusUtils;
import com.telvizo.variants.Algorithms.snppet.likelihoods.Likelihood;
import com.telvizo.variants.Algorithms.snppet.models.SnppetsModel;
import com.telvizo.variants.common.Utils;

import gnu.trove.map.hash.TIntObjectHashMap;

import htsjdk.samtools.util.Interval;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/**
 * Fields such as coords, dataFiles, inputFiles, isAIO, applyPadding, selectedTrack, appliedTrack,
 * headerLines, SnppetFilters and hasNoSNPProbes are not declared here and are inherited from
 * PairedSnppets.
 */
public class AhblezaPair extends PairedSnppets {

	/**
	 * Created in Process over the same coords. The array from its getFirst is read at the same
	 * indexes as annLoci.
	 */
	private IndelSnppet indelSnppet;
	/**
	 * Set once in the constructor and passed to RunPair and IndelSnppet. It also decides whether
	 * tumor-only entries get a real Observation value or an empty one.
	 */
	private boolean isMatched = false;

	/**
	 * Read only in FinalFilter. When true and genomicRegions is non-empty, the user regions are
	 * merged into the track intervals.
	 */
	private boolean isAdvanceFilterSel = false;
	/**
	 * Semicolon-separated "contig:start-stop" regions, for example "chr1:100-200;chr2:5-9".
	 */
	private String genomicRegions = "";
	private final String PROBE_TYPE = "PROBE_TYPE";
	private final String PADDINGINFO = "PADDINGINFO";
	private final String SNP_SPECIFIC = "SNP_SPECIFIC";
	private final String GENERIC = "GENERIC";
	private final String SNP_PROBE_PADDING_INDEX = "SNP_PROBE_PADDING_INDEX";
	private final String REGION_PADDING = "REGION_PADDING_INDEX";

	/**
	 * Floor used by logNormalize in log10 mode. A log probability below it, or an infinite one, is
	 * replaced by the shifted input value.
	 */
	public final double LOG10_P_OF_ZERO = -1.0E6;

	/**
	 * Copies of the loci after RunPair. Index i must describe the same region as the indel locus
	 * at index i.
	 */
	private List<Locus> annLoci = new ArrayList<>();

	/**
	 * Track intervals grouped by contig. Loaded in FinalFilter only when appliedTrack is true, and
	 * searched by the track predicate.
	 */
	private ConcurrentMap<String, List<Interval>> beds = new ConcurrentHashMap<String, List<Interval>>();

	/**
	 * Receives the merged track and user regions per contig, then replaces beds.
	 */
	private ConcurrentMap<String, List<Interval>> resultantMap = new ConcurrentHashMap<String, List<Interval>>();

	/**
	 * Path of the SNP track from the design info. Set in Process only when SNP probes exist, and
	 * loaded in FinalFilter.
	 */
	private String snp = null;
	/**
	 * SNP track intervals per contig, widened by regionPadding on both sides. They stay empty if
	 * the SNP file is absent.
	 */
	private ConcurrentMap<String, List<Interval>> snpbeds = new ConcurrentHashMap<String, List<Interval>>();

	/**
	 * Parsed from REGION_PADDING in Process. It pads SNP intervals and is passed to
	 * getSNPGenesPadded.
	 */
	private int regionPadding = 0;

	/**
	 * After FinalFilter this holds the absolute paths of the three backup copies, in the order
	 * somatic, ambiguous, non-somatic.
	 */
	private ArrayList<String> fullfiles = new ArrayList<String>();

	/**
	 * @return the fullfiles
	 */
	public ArrayList<String> getFullfiles() {
		// A null or empty list falls back to the job's output VCF list, so callers get the raw
		// outputs until FinalFilter has made backups.
		if (fullfiles == null || (fullfiles != null && fullfiles.isEmpty())) {
			fullfiles = snppetParameters.getOutputVCFList();
		}

		return fullfiles;
	}

	/**
	 * Works out isMatched from the data file. An AIO file reads the IS_MATCHED_NORMAL sample
	 * property, and a tumor file reads the TUMOR_NORMAL_SAMPLES_FLAG analysis parameter.
	 */
	public AhblezaPair(SureCallJobArguements snppetParameters) {
		super(snppetParameters);
		ISureCallDataFile dataFile = snppetParameters.getJobArguements()
				.getSureCallDataFile();
		ArrayList dataList = dataFile.getDataList();
		AbstractSureCallDataFile abstractDataFile = (AbstractSureCallDataFile) dataFile;

		if (abstractDataFile instanceof AIOSureCallDataFile) {
			try {
				// A missing key gives String.valueOf(null), which is "null" and parses as false.
				// The catch covers a failure reading the properties themselves.
				isMatched = Boolean.valueOf(String.valueOf(abstractDataFile
						.getSampleProperties().get("IS_MATCHED_NORMAL")));
			} catch (Exception e) {
				// In the fallback, the first element of the data list is used, and only if it has
				// the key. Otherwise isMatched keeps its false default.
				if (((AbstractSureCallDataFile) dataList.get(0)).getSampleProperties()
						.containsKey("IS_MATCHED_NORMAL")) {
					isMatched = Boolean
							.parseBoolean(String
									.valueOf(((AbstractSureCallDataFile) dataList
											.get(0)).getSampleProperties()
											.get("IS_MATCHED_NORMAL")));
				}
			}

		} else if (abstractDataFile instanceof TumorSureCallDataFile) {
			HashMap hm = dataFile.getAnalysisMethod().getParamHashMap();
			if (hm.get("TUMOR_NORMAL_SAMPLES_FLAG") != null) {
				// Only a value that reads "true" after trimming, in any case, sets matched. Any
				// other value leaves it false.
				if (Boolean
						.valueOf(((String) hm.get("TUMOR_NORMAL_SAMPLES_FLAG"))
								.toString().trim())) {
					isMatched = true;
				}
			}
		}
	}

	/**
	 * Chunk size grows with the number of loci. 2,000 loci give max(100, 40) = 100, 8,000 give
	 * 160, 10,000 give 200, and 50,000 give max(500, 50) = 500. So just past 10,000 the size jumps
	 * to 500.
	 */
	@Override
	public int decideChunk() {

		if (coords.length > 10000) {
			return Math.max(500, coords.length / 1000);
		} else {
			return Math.max(100, coords.length / 50);
		}
	}

	@Override
	public boolean Process() throws Exception {

		JobArguments jargs = snppetParameters.getJobArguements();
		ISureCallDataFile dataFile = jargs.getSureCallDataFile();
		HashMap hm = dataFile.getAnalysisMethod().getParamHashMap();
		Properties props = dataFile.getAnalysisMethod().getParamMap();

		// Padding, the filter track and the SNP annotation are set up only for AIO data files.
		// Other files go straight to RunPair with those fields unchanged.
		if (dataFiles instanceof AIOSureCallDataFile) {
			isAIO = true;
			SnppetFilters.setAIO(isAIO);
			boolean paddingFlag = Boolean.parseBoolean((String) hm
					.get("REGION_PADDING_FLAG"));
			// REGION_PADDING must be present and numeric here, or parseInt throws and Process
			// fails before any calling.
			regionPadding = Integer.parseInt((String) hm.get("REGION_PADDING"));
			// Padding is applied only when the flag is set and the amount is positive. A zero or
			// negative value leaves applyPadding unchanged.
			if (paddingFlag && regionPadding > 0)
				applyPadding = true;

			isAdvanceFilterSel = Boolean.parseBoolean((String) hm
					.get("ADVANCE_FILTER_FLAG"));
			genomicRegions = (String) hm.get("ADVANCE_FILTER_GENOMIC_REGIONS");

			// Defaults to false when the property is not set. It only matters when no filter track
			// flag is given.
			boolean overridedefaultTrackfilter = PipelineUtil
					.getBooleanProperty("OVERRIDE_DEFAULT_TRACK_FILTERING_EXONS",
							false);

			/**
			 * PRIORITY: defined filter track > override (no filtering) >
			 * default track from the properties
			 */

			if (Boolean.parseBoolean(((String) hm
					.get(IParameters.FILTER_TRACK_FLAG)).toString())) {
				// This branch and the default branch read the same property for the genome build.
				// Both stop the job if the path is empty or does not exist on disk.
				selectedTrack = GenomeBuildUtil.getValueForGenomeBuild(
						props.getProperty("SELECTED_TRACK_FOLDER_PATH_TO_FILTER"),
						jargs.getGenomeBuild());

				if (selectedTrack == null || selectedTrack.isEmpty()
						|| !new File(selectedTrack).exists())
					throw new RuntimeException(
							"selected track for filter could not be read");

				// appliedTrack decides later whether FinalFilter loads the track intervals and
				// filters on them.
				appliedTrack = checkTrackFormat(selectedTrack);

			} else if(overridedefaultTrackfilter){
				// With the override, no track is used. FinalFilter then filters only on SNP
				// padding and padded gene regions.
				selectedTrack = null;
				appliedTrack = false;
			}else {

				selectedTrack = GenomeBuildUtil
						.getValueForGenomeBuild(props
								.getProperty("SELECTED_TRACK_FOLDER_PATH_TO_FILTER"),
								jargs.getGenomeBuild());
				if (selectedTrack == null || selectedTrack.isEmpty()
						|| !new File(selectedTrack).exists())
					throw new RuntimeException(
							"selected track for filter could not be read");

				appliedTrack = checkTrackFormat(selectedTrack);
				// no track selected and no override: apply default track
				System.out.println("using default filtering on exons");
			}

			// The SNP annotation must run before RunPair so the calls see the annotated
			// coordinates.
			if (!hasNoSNPProbes) {
				// do snp padding
				snp = (String) dataFiles.getDesignInfo().get(
						"AIO_DESIGN_SNP_TRACK");
				coords = LocusUtils.AnnotateCoordinatesWithSNPTrack(coords,
						snp, snppetParameters, true);

			}
		}
		
		// RunPair returns the processed loci, which replace coords. Everything after this point
		// uses that array.
		coords=RunPair(isMatched, coords);
		
		// Snapshot taken before the indel pass reuses coords, so annLoci keeps the SNP results.
		setAnnotatedLoci(coords);
		
		// The indel caller gets the same coords, input and index files and pairing mode, so its
		// loci line up by index with annLoci.
		indelSnppet = new IndelSnppet(snppetParameters);
		indelSnppet.setCoords(coords);
		indelSnppet.setinputFiles(inputFiles);
		indelSnppet.setindexFiles(indexFiles);
		indelSnppet.setPair(isMatched);
		indelSnppet.Process();

		// Only the first result is used. The loop below indexes it by annLoci positions, so it
		// must be at least as long as annLoci.
		Locus[] somatic = indelSnppet.getFirst();
		indelSnppet.getSecond();

		List<VcfEntry> list_som = new ArrayList<VcfEntry>();
		List<VcfEntry> list_amb = new ArrayList<VcfEntry>();
		List<VcfEntry> list_nsm = new ArrayList<VcfEntry>();
		// This iterator is used only as the owner when building VcfEntry objects for the output.
		VcfFileIterator vcf = new VcfFileIterator(outputName);

		// Loci are paired by index and used only when contig (ignoring case), start and stop agree
		// and at least one side has variants. Pairs that differ are skipped without error.
		for (int i = 0; i < annLoci.size(); i++) {
			Locus original = annLoci.get(i);
			Locus indel = somatic[i];
			if ((original.getChr().equalsIgnoreCase(indel.getChr()))
					&& (original.getStart() == indel.getStart())
					&& (original.getStop() == indel.getStop())
					&& (original.HasVariants() || indel.HasVariants())) {
				TIntObjectHashMap vcfentries = GetPairVCFEntries(original,indel,
						outputName, vcf);
				if ((vcfentries != null) && (!vcfentries.isEmpty())) {
					// Map keys 0, 1 and 2 hold the somatic, ambiguous and non-somatic lists. A
					// missing key means that group is empty for the locus.
					if (vcfentries.containsKey(0))
						list_som.addAll((List<VcfEntry>) vcfentries.get(0));
					if (vcfentries.containsKey(1))
						list_amb.addAll((List<VcfEntry>) vcfentries.get(1));
					if (vcfentries.containsKey(2))
						list_nsm.addAll((List<VcfEntry>) vcfentries.get(2));
				}

			}

		}

		try {
			// A write failure is only printed. Process still goes on to FinalFilter and returns
			// true.
			writeSamplePaired(outputName, list_som, list_amb, list_nsm);

		} catch (IOException e) {
			e.printStackTrace();
		}

		// FinalFilter reads the first three paths of the output VCF list, so it must run after
		// they have been written.
		if (isAIO)
			FinalFilter();
		vcf = null;
		coords = null;
		return true;
	}

	/*
	 * Adds the indel entries of the indel locus to the ambiguous entries of
	 * the original locus and resolves snps and indels together.
	 */
	private TIntObjectHashMap<List<VcfEntry>> GetPairVCFEntries(
			Locus original,Locus indel, String outputName, VcfFileIterator vcf) {
		// A locus without indels falls back to the SNP-only grouping unchanged.
		if (!indel.hasIndels())
			return GetPairVCFEntries(original, outputName, vcf);

		List<VcfEntry> vcfentries = new ArrayList<VcfEntry>();
		
		// Each deletion becomes a VCF entry. It is skipped if its AF1 is below minAlleleFreq and
		// kept only if its alt count reaches altReadsThresh. Any exception, such as a missing AF1,
		// drops that candidate silently.
		if(indel.hasDels) {
			int len = indel.getCandidateDels().size();
			List<CandidateIndel> cid = indel.getCandidateDels();
			for (int j = 0; j < len; j++) {
				try {
					VcfEntry vce = LocusUtils.GetEntryForInDel(vcf,
							cid.get(j), j, indel);
					// reject indels below the minimum allele frequency
					if (vce.getInfoFloat("AF1")<SnppetFilters.minAlleleFreq)
						continue;
					if (cid.get(j).getAltCount() >= SnppetFilters.altReadsThresh) //noise thresh
						vcfentries.add(vce);
				} catch (Exception exception) {
				}
			}
		}

		// Insertions pass the same allele-frequency and alt-read filters as deletions.
		if (indel.hasIns) {
			List<CandidateIndel> citem = indel.getCandidateIns();
			int len = citem.size();
			for (int k = 0; k < len; k++) {
				try {
					VcfEntry vce = LocusUtils.GetEntryForInDel(vcf,
							citem.get(k), k, indel);
					// reject indels below the minimum allele frequency
					if (vce.getInfoFloat("AF1")<SnppetFilters.minAlleleFreq)
						continue;
					if (citem.get(k).getAltCount() >= SnppetFilters.altReadsThresh) //noise thresh
						vcfentries.add(vce);
				} catch (Exception exception) {
				}
			}
		}
		
		//resolve these indels and snps together
		Collections.sort(vcfentries);
		// The SNP grouping for the original locus. Only its ambiguous list is merged with the
		// indels, and the somatic and non-somatic lists are returned as they are.
		TIntObjectHashMap vcfhm=GetPairVCFEntries(original, outputName, vcf);
		
		List<VcfEntry> temporal_amb = new ArrayList<VcfEntry>();
		
		// With no ambiguous SNP list, temporal_amb stays an empty new list, so the indels go
		// through Resolve alone.
		if(vcfhm.containsKey(1))
			temporal_amb=(List<VcfEntry>)vcfhm.get(1);
		
		List<VcfEntry> ambiguous=null;
		if(temporal_amb!=null) {
			temporal_amb.addAll(vcfentries);
			// Resolve removes long alleles and duplicates across the combined SNP and indel
			// entries.
			ambiguous=Resolve(temporal_amb,SnppetFilters.reportMultiallelic);
		}
		else
			ambiguous=vcfentries;
		
		Collections.sort(ambiguous);
		// Key 1 is always set here, even to an empty list, and replaces whatever the SNP grouping
		// had under it.
		vcfhm.put(1, ambiguous);
		return vcfhm;
	}

	/**
	 * Makes .backup.vcf copies of the three outputs and points fullfiles at them. It then loads
	 * all entries, filters them against the track, SNP-padded and padded gene intervals, and
	 * rewrites the three groups through writeSamplePaired. If a copy fails, the error is printed
	 * and filtering still runs.
	 */
	public void FinalFilter() {

		// filter to check if the final call is part of the endogenous dna using
		// a bed file which specifies the region of interest

		String somatic_file=snppetParameters.getOutputVCFList().get(0);
		String ambiguous_file=snppetParameters.getOutputVCFList().get(1);
		String nosomatic_file=snppetParameters.getOutputVCFList().get(2);
		
		
		try {
			
			FileUtils.copyFile(new File(somatic_file), new File(somatic_file+".backup.vcf"));
			FileUtils.copyFile(new File(nosomatic_file), new File(nosomatic_file+".backup.vcf"));
			FileUtils.copyFile(new File(ambiguous_file), new File(ambiguous_file+".backup.vcf"));
			
			String ss=new File(somatic_file+".backup.vcf").getAbsolutePath();
			String sa=new File(ambiguous_file+".backup.vcf").getAbsolutePath();
			String sn=new File(nosomatic_file+".backup.vcf").getAbsolutePath();
			
			ArrayList<String> files=new ArrayList<String>();
			files.add(ss);
			files.add(sa);
			files.add(sn);
			
			setFullFiles(files);
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		// Each file is read fully into memory before anything is rewritten.
		VcfFileIterator somaticVcf = new VcfFileIterator(somatic_file);
		List<VcfEntry> somaticEntries = new ArrayList<VcfEntry>();
		Iterator<VcfEntry> itere = somaticVcf.iterator();
		while (itere.hasNext()) {
			VcfEntry v = itere.next();
			somaticEntries.add(v);
		}

		// ambiguous_file

		VcfFileIterator ambiguousVcf = new VcfFileIterator(ambiguous_file);
		List<VcfEntry> ambiguousEntries = new ArrayList<VcfEntry>();
		Iterator<VcfEntry> iter = ambiguousVcf.iterator();
		while (iter.hasNext()) {
			VcfEntry v = iter.next();
			ambiguousEntries.add(v);
		}

		// non somatic
		VcfFileIterator nonSomaticVcf = new VcfFileIterator(nosomatic_file);
		List<VcfEntry> nonSomaticEntries = new ArrayList<VcfEntry>();
		Iterator<VcfEntry> it = nonSomaticVcf.iterator();
		while (it.hasNext()) {
			VcfEntry v = it.next();
			nonSomaticEntries.add(v);
		}

		System.out.println("predicate");
		if (appliedTrack) {

			try {
				// Each row is split on tabs into contig, start and end. Header rows are skipped by
				// headerLines. A non-numeric field throws NumberFormatException, which is not
				// caught here and leaves FinalFilter.
				Function<String, Interval> mapper = s -> {
					String[] row = s.split("\t");
					return new Interval(row[0], Integer.parseInt(row[1]),
							Integer.parseInt(row[2]));
				};
				
				if (isAdvanceFilterSel && genomicRegions != null
						&& genomicRegions.length() > 0) {

					// Track intervals are sorted, then grouped by contig.
					beds = Files.lines(new File(selectedTrack).toPath())
							.skip(headerLines)
							.map(mapper).sorted()
							.collect(Collectors.groupingByConcurrent(Interval::getContig));

					// merge the data into beds
					StringTokenizer stk = new StringTokenizer(genomicRegions,
							";");
					// For example, "chr1:100-200;chr2:5-9" gives two tokens. A range that fails to
					// parse becomes 0-0, and a token without ":" throws on ks[1].
					int numRegions = stk.countTokens();
					ConcurrentMap<String, List<Interval>> entries = new ConcurrentHashMap<String, List<Interval>>();

					for (int i = 0; i < numRegions; i++) {
						String key = stk.nextToken();
						String[] ks = key.split(":");
						String contig = ks[0];
						String range = ks[1];
						int start = 0;
						int stop = 0;
						if (range != null) {
							String[] rs = range.split("-");
							try {
								start = Integer.parseInt(rs[0]);
								stop = Integer.parseInt(rs[1]);
							} catch (Exception ex) {
								start = 0;
								stop = 0;
							}
						}

						// User regions are collected per contig before merging.
						List<Interval> tobj = entries.get(contig);
						if (tobj == null)
							tobj = new ArrayList<Interval>();

						Interval in = new Interval(contig, start, stop, false, null);
						tobj.add(in);
						entries.put(contig, tobj);

					}

					// Merging walks only the track's contigs, so a user region on a contig absent
					// from the track is not added. Appended regions follow the sorted track
					// intervals, which only matters for order since lookups scan the whole list.
					for (String entry : beds.keySet()) {
						List<Interval> obj = beds.get(entry);

						if (obj == null)
							obj = new ArrayList<Interval>();

						List<Interval> other = entries.get(entry);
						if (other == null)
							other = new ArrayList<Interval>();

						obj.addAll(other);
						resultantMap.put(entry, obj);
					}

					beds = resultantMap;

				} else {

					beds = Files.lines(new File(selectedTrack).toPath())
							.skip(headerLines)
							.map(mapper).sorted()
							.collect(Collectors.groupingByConcurrent(Interval::getContig));

				}

			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		/**
		 * get padding regions specifically affecting the snp
		 * 
		 */

		if (!hasNoSNPProbes && (snp != null)) {

			// If the SNP file is missing, snpbeds stays empty. checkSnpPaddedTrack then rejects
			// every entry while SNP probes exist.
			if (new File(snp).exists()) {
				try {
					Function<String, Interval> mapper = s -> {
						String[] row = s.split("\t");
						return new Interval(row[0], Integer.parseInt(row[1]),
								Integer.parseInt(row[2]));
					};

					Stream.builder();
					// Unlike the track file, no header lines are skipped, so every line must be a
					// numeric row.
					snpbeds = Files.lines(new File(snp).toPath()).map(mapper)
							.sorted()
							.collect(Collectors.groupingByConcurrent(Interval::getContig));
					// add region padding

					Consumer<String> addSnpPadding = a -> {
						Function<Interval, Interval> padToRegion = mapVal -> {

							// Padding example: interval 50-300 with regionPadding 100 becomes
							// 0-400, because the start is clamped at 0.
							int start = Math.max(mapVal.getStart()
									- regionPadding, 0);
							int end = mapVal.getEnd() + regionPadding;
							return new Interval(mapVal.getContig(), start, end);
						};

						List<Interval> entries = snpbeds.get(a).stream()
								.map(padToRegion).sorted()
								.collect(Collectors.toList());
						snpbeds.put(a, entries);
					};

					// Only the values are replaced during the key walk, so the key set stays the
					// same.
					snpbeds.keySet().stream().forEach(addSnpPadding);

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// An entry passes when its start lies within any interval on its contig, with both ends
		// inclusive. An unknown contig fails.
		Predicate<VcfEntry> checkAccessibilityTrackNormalsomatic = (pair) -> {
			if (!appliedTrack)
				return false;

			String chr = pair.getChromosomeNameOri();
			int dx = pair.getStart();
			if (!beds.containsKey(chr))
				return false;

			Predicate<Interval> testLimitsStartEnd = (n) -> {
				return (n.getStart() <= dx) && (n.getEnd() >= dx);
			};

			Optional<Interval> nx = beds.get(chr).stream()
					.filter(testLimitsStartEnd).findAny();
			return nx.isPresent();

		};

		// When there are no SNP probes there is no SNP padding to apply, so every entry passes
		// this check.
		Predicate<VcfEntry> checkSnpPaddedTrack = (pair) -> {
			if (hasNoSNPProbes)
				return true;

			String chr = pair.getChromosomeNameOri();
			int dx = pair.getStart();
			// A contig with no padded SNP interval rejects the entry.
			if (!snpbeds.containsKey(chr))
				return false;

			Predicate<Interval> testLimitsStartEnd = (sf) -> {
				return (sf.getStart() <= dx) && (sf.getEnd() >= dx);
			};

			Optional<Interval> rf = snpbeds.get(chr).stream()
					.filter(testLimitsStartEnd).findAny();

			return rf.isPresent();

		};

		/*
		 * if user selects any track (bed) file Other wise just do snp
		 * padding...
		 */
		if (appliedTrack) {
			// With a track, an entry must pass both the SNP padding check and the track check.
			Predicate<VcfEntry> snpPaddedAndTrack = checkSnpPaddedTrack
					.and(checkAccessibilityTrackNormalsomatic);

			List<VcfEntry> somatic_valid = somaticEntries.stream().filter(snpPaddedAndTrack)
					.collect(Collectors.toList());
			List<VcfEntry> ambiguous_valid = ambiguousEntries.stream().filter(snpPaddedAndTrack)
					.collect(Collectors.toList());
			List<VcfEntry> none_valid = nonSomaticEntries.stream().filter(snpPaddedAndTrack)
					.collect(Collectors.toList());

			// creating a new padding to find snp padding ranges

			try {
				// Padded gene regions for the border check. If building them throws IOException,
				// the fallback writes the lists filtered only by the earlier predicates.
				ConcurrentMap<String, List<Interval>> others_padded_valid = LocusUtils
						.getSNPGenesPadded(snppetParameters.getJobArguements()
								.getSureCallDataFile(),
								regionPadding);

				// Keeps entries whose start falls inside a padded gene interval on the same
				// contig. Every entry passes when there are no SNP probes.
				Predicate<VcfEntry> borderRegions = (an) -> {
					if (hasNoSNPProbes)
						return true;

					// scenario where the snp probe is beyond region of interest
					// as defined in custom design
					String chr = an.getChromosomeNameOri();
					int dx = an.getStart();
					if (!others_padded_valid.containsKey(chr))
						return false;

					Predicate<Interval> testLimitsStartEnd = (sf) -> {
						return (sf.getStart() <= dx) && (sf.getEnd() >= dx);
					};

					Optional<Interval> rf = others_padded_valid.get(chr)
							.stream().filter(testLimitsStartEnd).findAny();

					return rf.isPresent();

				};

				List<VcfEntry> somatic_border = somatic_valid.stream().filter(borderRegions)
						.collect(Collectors.toList());
				List<VcfEntry> ambiguous_border = ambiguous_valid.stream()
						.filter(borderRegions).collect(Collectors.toList());
				List<VcfEntry> none_border = none_valid.stream().filter(borderRegions)
						.collect(Collectors.toList());

				// The lists here are already filtered, so the rewritten outputs hold only entries
				// that passed every predicate.
				writeSamplePaired(outputName, somatic_border, ambiguous_border,
						none_border);
			} catch (IOException ie) {
				// Fallback when the padded gene regions cannot be built. The written lists skip
				// the border check.
				try {
					writeSamplePaired(outputName, somatic_valid, ambiguous_valid,
							none_valid);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		else {

			// Without a track, only the SNP padding check applies before the border pass below.
			List<VcfEntry> somatic_valid = somaticEntries.stream()
					.filter(checkSnpPaddedTrack).collect(Collectors.toList());
			List<VcfEntry> ambiguous_valid = ambiguousEntries.stream()
					.filter(checkSnpPaddedTrack).collect(Collectors.toList());
			List<VcfEntry> none_valid = nonSomaticEntries.stream().filter(checkSnpPaddedTrack)
					.collect(Collectors.toList());
			/**
			 * do border thresholding; filter final calls near the selected gene
			 * ranges
			 * 
			 */

			// creating a new padding to find snp padding ranges

			try {
				ConcurrentMap<String, List<Interval>> others_padded_valid = LocusUtils
						.getSNPGenesPadded(snppetParameters.getJobArguements()
								.getSureCallDataFile(),
								regionPadding);

				Predicate<VcfEntry> borderRegions = (an) -> {
					if (hasNoSNPProbes)
						return true;

					// scenario where the snp probe is beyond region of interest
					// as defined in custom design
					String chr = an.getChromosomeNameOri();
					int dx = an.getStart();
					if (!others_padded_valid.containsKey(chr))
						return false;

					Predicate<Interval> testLimitsStartEnd = (sf) -> {
						return (sf.getStart() <= dx) && (sf.getEnd() >= dx);
					};

					Optional<Interval> rf = others_padded_valid.get(chr)
							.stream().filter(testLimitsStartEnd).findAny();

					return rf.isPresent();

				};

				List<VcfEntry> somatic_border = somatic_valid.stream().filter(borderRegions)
						.collect(Collectors.toList());
				List<VcfEntry> ambiguous_border = ambiguous_valid.stream()
						.filter(borderRegions).collect(Collectors.toList());
				List<VcfEntry> none_border = none_valid.stream().filter(borderRegions)
						.collect(Collectors.toList());

				writeSamplePaired(outputName, somatic_border, ambiguous_border,
						none_border);
			} catch (IOException ie) {
				try {
					writeSamplePaired(outputName, somatic_valid, ambiguous_valid,
							none_valid);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

	

	private void setFullFiles(ArrayList<String> files) {
		this.fullfiles = files;
	}

	/**
	 * Runs two passes over entries in list order. The first drops entries whose first alt or ref
	 * is longer than 60 characters and sets a quality of 0 to 20. Unless multiallelic sites are
	 * reported, it also thins runs of adjacent entries with the same start. The second pass
	 * removes neighbours with the same contig, start, first alt and type. Only adjacent entries
	 * are compared.
	 */
	private List<VcfEntry> Resolve(List<VcfEntry> temporal_amb,
			boolean reportMultilallelic) {

		if (temporal_amb.size() <= 1)
			return temporal_amb;

		List<VcfEntry> entries = new ArrayList<VcfEntry>();
		int i = 1;
		while (i <= temporal_amb.size()) {
			VcfEntry dt = temporal_amb.get(i - 1);

			if ((dt.isMnp() || dt.isMixedInDel())
					&& ((dt.getAlts()[0].length() > 60) || (dt.getRef()
							.length() > 60))) {
				i = i + 1;
				continue;
			}

			if ((dt.getAlts()[0].length() > 60) || (dt.getRef().length() > 60)) {
				i = i + 1;
				continue;
			}

			// A zero quality is replaced by 20, so later steps always see a non-zero quality.
			if (dt.getQuality() == 0)
				dt.setQuality(20d);

			if (reportMultilallelic) {
				entries.add(dt);
			} else {
				// With A (AF1 0.3) followed by B (AF1 0.2) at the same start and the same allele
				// lengths, A is added, then B is added after the loop. With A at 0.2 and B at 0.3,
				// dt moves to B and only B is kept. Different ref or alt lengths keep both.
				while ((i < temporal_amb.size())
						&& (dt.getStart() == temporal_amb.get(i).getStart())) {
					//check if is better than selected to date
					if ((Float.parseFloat(dt.getInfo("AF1")) > Float
							.parseFloat(temporal_amb.get(i).getInfo("AF1")))
							|| (dt.getAltsStr().length() != temporal_amb.get(i)
									.getAltsStr().length())
							|| (dt.getRef().length() != temporal_amb.get(i)
									.getRef().length())) {
						entries.add(dt);
						i++;
						dt = temporal_amb.get(i - 1);
						continue;
					} else {
						dt = temporal_amb.get(i);
						i++;
						continue;
					}

				}
				entries.add(dt);
			}
			i = i + 1;
		}

		// Sorting brings duplicates together for the neighbour pass below.
		Collections.sort(entries);

		if (entries.size() <= 1)
			return entries;

		List<VcfEntry> results = new ArrayList<VcfEntry>();
		int j = 1;
		// Each step compares entries j-1 and j. A duplicate of the earlier one is skipped by the
		// extra j++. For [S1, S1dup, S2], S1 is added and j jumps to 3, then S2 is added by the
		// check after the loop.
		while (j < entries.size()) {
			VcfEntry in = entries.get(j);
			VcfEntry in1 = entries.get(j - 1);

			// resolve snps first
			if (in1.isSnp() && in.isSnp()) {
				if ((in.getChromosomeNameOri().equalsIgnoreCase(in1
						.getChromosomeNameOri()))
						&&
				(in.getStart() == in1.getStart())
						&&
				(in.getAlts()[0]
								.equalsIgnoreCase(in1.getAlts()[0]))) {
					results.add(in1);
					j++;
				} else
					results.add(in1);
			} else
			// if indels
			if (in1.isInDel() && in.isInDel()) {
				if (in1.isDel() && in.isDel()) {
					if ((in.getChromosomeNameOri().equalsIgnoreCase(in1
							.getChromosomeNameOri()))
							&&
					(in.getStart() == in1.getStart())
							&&
					(in.getAlts()[0]
									.equalsIgnoreCase(in1.getAlts()[0]))) {
						results.add(in1);
						j++;
					} else
						results.add(in1);

				} else if (in1.isIns() && in.isIns()) {

					if ((in.getChromosomeNameOri().equalsIgnoreCase(in1
							.getChromosomeNameOri()))
							&& (in.getStart() == in1.getStart())
							&&
					(in.getAlts()[0]
									.equalsIgnoreCase(in1.getAlts()[0]))) {
						results.add(in1);
						j++;
					}
					else
						results.add(in1);

				} else
					results.add(in1);

			} else
				results.add(in1);
			j++;
		}

		// The last entry is never added inside the loop, so it is appended here unless the list
		// already contains it by equals.
		if (!results.contains(entries.get(entries.size() - 1)))
			results.add(entries.get((entries.size() - 1)));

		return results;
	}

	/**
	 * Groups one locus's SNP calls by which sides have variants: both, tumor only, or normal only.
	 * It returns the sorted non-empty lists under keys 0 (somatic), 1 (ambiguous) and 2
	 * (non-somatic). An empty map means nothing could be reported.
	 */
	@Override
	public TIntObjectHashMap<List<VcfEntry>> GetPairVCFEntries(Locus ll,
			String outputName, VcfFileIterator vcf) {

		TIntObjectHashMap<List<VcfEntry>> vcfentries = new TIntObjectHashMap<List<VcfEntry>>(
				2, 0.90f);

		List<List<VcfEntry>> results = new ArrayList<List<VcfEntry>>();

		if (ll.hasTumorVariants && ll.haNormalVariants) {
			// somatic, ambiguous and normal
			results = ResolveLocusForBoth(ll, outputName, vcf);
		} else if (!ll.haNormalVariants) {
			// only somatic in tumor present
			results = ResolveLocusForTumor(ll, outputName, vcf);
		} else if (ll.haNormalVariants) {
			// non somatic
			TIntObjectHashMap<List<CandidateSNP>> normal_variants = ll
					.getNormalVariants();
			// Only the key 0 normal candidates are reported here. Each becomes a non-somatic
			// entry, and the somatic and ambiguous lists stay empty.
			if ((normal_variants != null) && normal_variants.get(0) != null) {
				List<CandidateSNP> nvar = normal_variants.get(0);
				List<VcfEntry> somatic = new LinkedList<VcfEntry>();
				List<VcfEntry> ambiguous = new LinkedList<VcfEntry>();
				List<VcfEntry> nonegermline = new LinkedList<VcfEntry>();

				for (int i = 0; i < nvar.size(); i++) {
					CandidateSNP normal = nvar.get(i);
					// Rejected (status -1) and weak candidates are skipped. Any exception while
					// building an entry drops only that candidate.
					if (normal.statusflag == -1)
						continue;
					if (normal.isWeakEvidence())
						continue;

					try {
						VcfEntry vc = GetNormalEntryForSNP(vcf, normal, i,
								ll.getChr());
						vc = LocusUtils.AssignBaitAndPaddingStatus(vc, ll,
								isAIO, applyPadding, hasNoSNPProbes,
								appliedTrack);
						nonegermline.add(vc);
					} catch (Exception exp) {
					}
				}
				results.add(somatic);
				results.add(ambiguous);
				results.add(nonegermline);
			}
		}

		if (results.isEmpty())
			return vcfentries;
		for (int i = 0; i < results.size(); i++) {
			if (results.get(i) == null || (results.get(i).isEmpty()))
				continue;
			else {
				Collections.sort(results.get(i));
				vcfentries.put(i, results.get(i));
			}
		}
		return vcfentries;

	}

	private List<List<VcfEntry>> ResolveLocusForBoth(Locus ll,
			String outputName2, VcfFileIterator vcf) {
		TIntObjectHashMap<List<CandidateSNP>> tumor_variants = ll
				.getTumorVariants();
		TIntObjectHashMap<List<CandidateSNP>> normal_variants = ll
				.getNormalVariants();

		List<List<VcfEntry>> vc = new ArrayList<List<VcfEntry>>();
		List<VcfEntry> somatic = new LinkedList<VcfEntry>();
		List<VcfEntry> ambiguous = new LinkedList<VcfEntry>();
		List<VcfEntry> nonegermline = new LinkedList<VcfEntry>();
		int baseEntry = 0;

		if ((tumor_variants != null) && (!tumor_variants.isEmpty())) {
			// The key 1 and 2 tumor lists are appended in place into the key 0 list held by the
			// locus. Afterwards that list holds SNPs, then the key 1 and key 2 indels.
			List<CandidateSNP> tvar = tumor_variants.get(0);
			List<CandidateSNP> tvar_del = tumor_variants.get(1);
			tvar_del.addAll(tumor_variants.get(2));
			tvar.addAll(tvar_del);
			if ((normal_variants != null) && (!normal_variants.isEmpty())) {

				List<CandidateSNP> nvar = normal_variants.get(0);
				nvar.addAll(normal_variants.get(1));
				nvar.addAll(normal_variants.get(2));

				// nvar is the key 0 list itself, so its size here already includes the appended
				// entries. Every normal candidate is visited.
				for (int i = 0; i < normal_variants.get(0).size(); i++) {
					try {
						CandidateSNP normal = nvar.get(i);
						if (normal.isWeakEvidence())
							continue;
						VcfEntry vcx = GetNormalEntryForSNP(vcf, normal,
								baseEntry + i, ll.getChr());
						vcx = LocusUtils.AssignBaitAndPaddingStatus(vcx, ll,
								isAIO, applyPadding, hasNoSNPProbes,
								appliedTrack);
						nonegermline.add(vcx);
					} catch (Exception exp) {
					}
				}

				// ResolveCompanions pairs tumor and normal candidates. Each tumor candidate then
				// gives its normal through getPairedSNP, which may be null.
				List candidates = ResolveCompanions(tvar,
						nvar);
				for (int i = 0; i < candidates.size(); i++) {
					CandidateSNP tumor = (CandidateSNP) candidates.get(i);
					if (tumor.statusflag == -1)
						continue;
					CandidateSNP nor = tumor.getPairedSNP();
					try {
						if (tumor.isWeakEvidence())
							continue;

						// Index 0 of elist is the full tumor and normal entry, and index 1 is the
						// tumor-only entry.
						List<VcfEntry> elist = GetSomaticEntryForSNP(vcf, tumor,
								nor, baseEntry, ll.getChr());
						if (isAIO) {
							somatic.add(LocusUtils.AssignBaitAndPaddingStatus(
									elist.get(0), ll, isAIO,
									applyPadding, hasNoSNPProbes, appliedTrack));

							ambiguous.add(LocusUtils.AssignBaitAndPaddingStatus(
									elist.get(1), ll, isAIO,
									applyPadding, hasNoSNPProbes,
									appliedTrack));
						} else {
							somatic.add(elist.get(0));
							ambiguous.add(elist.get(1));
						}
						// baseEntry advances only after a successful build, so skipped or failed
						// candidates do not use up an index.
						baseEntry++;
					} catch (Exception exp) {
					}
				}

				vc.add(somatic);
				vc.add(ambiguous);
				vc.add(nonegermline);
				return vc;

			} else {
				// add everything as somatic
				for (CandidateSNP cf : tvar) {
					if (cf.statusflag == -1)
						continue;
					// Without normal variants every non-rejected tumor candidate is set to status 0
					// and goes through as somatic.
					cf.statusflag = 0;
					cf.companionList = null;
					try {
						if (cf.isWeakEvidence())
							continue;

						List<VcfEntry> elist = GetSomaticEntryForSNP(vcf, cf,
								null, baseEntry, ll.getChr());
						somatic.add(LocusUtils.AssignBaitAndPaddingStatus(
								elist.get(0), ll, isAIO,
								applyPadding, hasNoSNPProbes, appliedTrack));
						ambiguous.add(LocusUtils.AssignBaitAndPaddingStatus(
								elist.get(1), ll, isAIO,
								applyPadding, hasNoSNPProbes, appliedTrack));

						baseEntry++;
					} catch (Exception exp) {
					}

				}
				vc.add(somatic);
				vc.add(ambiguous);
				vc.add(nonegermline);
				return vc;
			}

		} else if ((normal_variants != null) && (!normal_variants.isEmpty())) {

			// add as all normal
			List<CandidateSNP> nvar = normal_variants.get(0);
			nvar.addAll(normal_variants.get(1));
			nvar.addAll(normal_variants.get(2));

			for (int j = 0; j < normal_variants.get(0).size(); j++) {
				CandidateSNP normal = nvar.get(j);
				if (normal.statusflag == -1)
					continue;

				// With no tumor variants, every non-rejected normal candidate is marked status 1
				// and written as non-somatic.
				normal.statusflag = 1;
				normal.companionList = null;
				try {
					VcfEntry vc_normal = GetNormalEntryForSNP(vcf, normal, j,
							ll.getChr());

					vc_normal = LocusUtils.AssignBaitAndPaddingStatus(
							vc_normal, ll, isAIO, applyPadding, hasNoSNPProbes,
							appliedTrack);
					nonegermline.add(vc_normal);
				} catch (Exception exp) {
				}
			}

			vc.add(somatic);
			vc.add(ambiguous);
			vc.add(nonegermline);
			return vc;
		}

		return vc;
	}

	private List<List<VcfEntry>> ResolveLocusForTumor(Locus ll,
			String outputName, VcfFileIterator vcf) {

		TIntObjectHashMap<List<CandidateSNP>> tumor_variants = ll
				.getTumorVariants();
		List<List<VcfEntry>> vc = new ArrayList<List<VcfEntry>>();
		List<VcfEntry> somatic = new LinkedList<VcfEntry>();
		List<VcfEntry> ambiguous = new LinkedList<VcfEntry>();
		List<VcfEntry> nonegermline = new LinkedList<VcfEntry>();
		int baseEntry = 0;

		// Tumor SNPs come from key 0, and indels from keys 1 and 2 below. Entries are added
		// without AssignBaitAndPaddingStatus, unlike the paired path.
		if ((tumor_variants != null) && (!tumor_variants.isEmpty())) {
			List<CandidateSNP> tvar = tumor_variants.get(0);
			for (int i = 0; i < tvar.size(); i++) {
				CandidateSNP tumor = tvar.get(i);
				if (tumor.statusflag == -1)
					continue;
				if (tumor.isWeakEvidence())
					continue;
				// add everything as somatic

				tumor.companionList = null;
				try {
					List<VcfEntry> elist = GetSomaticEntryForSNP(vcf, tumor,
							null, baseEntry, ll.getChr());
					somatic.add(elist.get(0));
					ambiguous.add(elist.get(1));
					baseEntry++;
				} catch (Exception exp) {
				}
			}

			// Indel candidates are filtered only on status -1. The key 2 list is appended in place
			// into the key 1 list held by the locus.
			List<CandidateSNP> tvar_del = tumor_variants.get(1);
			tvar_del.addAll(tumor_variants.get(2));

			for (int j = 0; j < tvar_del.size(); j++) {
				CandidateIndel cf = (CandidateIndel) tvar_del.get(j);
				if (cf.statusflag == -1)
					continue;

				cf.companionList = null;
				try {
					List<VcfEntry> elist = GetSomaticEntryForSNP(vcf, cf,
							null, baseEntry, ll.getChr());
					somatic.add(elist.get(0));
					ambiguous.add(elist.get(1));

				} catch (Exception exp) {
				}

			}

			vc.add(somatic);
			vc.add(ambiguous);
			vc.add(nonegermline);
			return vc;
		}

		return vc;
	}

	/**
	 * Builds the VCF line for one tumor candidate, with normal as the paired normal, which may be
	 * null. The returned list holds the full entry, the tumor-only entry and a third entry. The
	 * second and third may be null depending on the status.
	 */
	private List<VcfEntry> GetSomaticEntryForSNP(VcfFileIterator vcf,
			CandidateSNP tumor, CandidateSNP normal, int baseEntry, String chr)
			throws Exception {
		SnppetsModel snpp = new SnppetsModel(2, 1e-4f);
		snpp.getGenotypeLikelihoods(tumor);
		int statusFlag = tumor.statusflag;
		List<VcfEntry> results = new ArrayList<VcfEntry>();

		StringBuffer vcf1 = new StringBuffer();
		String tab = "\t";
		vcf1.append(chr);
		vcf1.append(tab);

		int pos = tumor.getPosition();
		if (tumor instanceof CandidateIndel) {
			// Indel positions are written one less than the candidate position, in line with VCF's
			// rule that an indel's POS is the base just before it.
			pos = pos - 1;
		}

		vcf1.append(pos);
		vcf1.append(tab);
		// The ID column is left empty.
		vcf1.append("");
		vcf1.append(tab);
		String alt_tmp = "";
		String ref_tmp = "";

		// alt_tmp receives the alternative and ref_tmp the reference. They are appended as ref_tmp
		// then alt_tmp, so the columns read REF then ALT. Equal alleles throw, and callers drop
		// the candidate.
		if (tumor instanceof CandidateIndel) {
			alt_tmp += ((CandidateIndel) tumor).getAlt();
			ref_tmp += ((CandidateIndel) tumor).getRef();
		} else {
			alt_tmp += (char) tumor.getAltAllele();
			ref_tmp += (char) tumor.getRefAllele();
		}

		if (!ref_tmp.equalsIgnoreCase(alt_tmp)) {
			vcf1.append(ref_tmp);
			vcf1.append(tab);
			vcf1.append(alt_tmp);
			vcf1.append(tab);
		} else
			throw new Exception("invalid alt");

		// QUAL = min(255, |log10(logOdds) * 10 * altQuality|). With logOdds 100 and altQuality 30
		// this gives 600, capped to 255. logOdds 1 gives 0, and logOdds 0 gives infinity, which is
		// also capped to 255.
		int gqAlt = (int) Math.min((double) 255,
				Math.abs(Math.log10(tumor.getLogOdds()) * 10.0D
						* (double) tumor.getAltQuality()));

		vcf1.append(gqAlt);
		vcf1.append(tab);
		vcf1.append("PASS");
		vcf1.append(tab);

		StringBuffer vcf2 = new StringBuffer();

		String semicolon = ";";
		vcf2.append("DP=");
		// With a normal, DP is the sum of tumor and normal depth.
		if (normal == null) {
			vcf2.append(tumor.getTotalDepth());
		} else {
			vcf2.append(tumor.getTotalDepth() + normal.getTotalDepth());
		}

		vcf2.append(semicolon);

		int[] dp4_tmp = tumor.getDP4();

		int[] dp4Direction = tumor.getDirectionalDP4();
		// The two reference counts are lowered by one and floored at zero before the allele
		// frequency is computed from them.
		dp4_tmp[0] = Math.max(0, dp4_tmp[0] - 1);
		dp4_tmp[1] = Math.max(0, dp4_tmp[1] - 1);
		dp4Direction[0] = Math.max(0, dp4Direction[0] - 1);
		dp4Direction[1] = Math.max(0, dp4Direction[1] - 1);
		float af = 0;
		if (dp4_tmp != null) {
			// adjusted alt
			if (tumor instanceof CandidateIndel)
				af = (float) ((CandidateIndel) tumor).getAF();
			else {
				// use adjusted ref
				af = 1 - (dp4_tmp[0] + dp4_tmp[1])
						/ (float) tumor.getTotalDepth();
				if (af > 1f)
					af = 1f;
				else if (af < 0f)
					af = 0.10f;
			}


			String dp4 = dp4_tmp[0] + "," + dp4_tmp[1] + "," + dp4_tmp[2]
					+ "," + dp4_tmp[3];
			String direction = null;
			if (dp4Direction != null) {
				direction = dp4Direction[0] + "," + dp4Direction[1] + ","
						+ dp4Direction[2] + "," + dp4Direction[3];
			}
			// With no normal, the normal DP4 is reported as zero ref counts plus the tumor's alt
			// counts.
			int[] EmpNROBS = new int[] { 0, 0, dp4_tmp[2], dp4_tmp[3] };
			float normalAf = 0f;
			int EmpNRALT = 0;

			if (normal != null) {
				if (tumor instanceof CandidateIndel) {
					normalAf = (float) normal.getAF();
				} else {
					// For a normal SNP, the normal frequency is the directional alt counts over
					// normal depth. For an indel, the normal's own AF is used.
					EmpNROBS = normal.getDirectionalDP4();
					EmpNRALT = normal.getAltCount();

					EmpNROBS[0] = Math.max(0, EmpNROBS[0] - 1);
					EmpNROBS[1] = Math.max(0, EmpNROBS[1] - 1);
					if (EmpNROBS != null)
						normalAf = (((float) EmpNROBS[2] + EmpNROBS[3]) / normal
								.getTotalDepth());
				}
			}

			String NormalDp4 = EmpNROBS[0] + "," + EmpNROBS[1] + ","
					+ EmpNROBS[2] + "," + EmpNROBS[3];
			// DP4 holds the directional tumor counts, DP4N the normal counts and STDP4 the
			// ref-adjusted tumor counts. AF1 and AF carry the same value.
			vcf2.append("DP4=");
			vcf2.append(direction);
			vcf2.append(semicolon);
			vcf2.append("DP4N=");
			vcf2.append(NormalDp4);
			vcf2.append(semicolon);
			vcf2.append("STDP4=");
			vcf2.append(dp4);
			vcf2.append(semicolon);
			vcf2.append("AF1=");
			vcf2.append("" + af);
			vcf2.append(semicolon);
			vcf2.append("AF=");
			vcf2.append("" + af);
			vcf2.append(semicolon);
			vcf2.append("AFN=" + normalAf);
			vcf2.append(semicolon);

		}

		vcf2.append("AN=");
		vcf2.append(tumor.getTotalBasesInGenotype());
		vcf2.append(semicolon);

		vcf2.append("MQ=");
		vcf2.append(Math.max(tumor.getAltQuality(), tumor.getRefQuality()));

		if (SnppetFilters != null && SnppetFilters.reportConsensusStatsInVCF()) {
			vcf2.append(semicolon + "SINGLE_CONSENSUS=" + tumor.getSingleConsensusRead()
					+ semicolon);
			vcf2.append("DUPLEX_CONSENSUS=" + tumor.getDuplexConsensusRead()
					+ semicolon);
		}

		// chr, pos, id, ref, alt, qual, filter and INFO make the eight fixed VCF columns shared by
		// every line built below.
		String entry_tmp = vcf1.toString() + vcf2.toString();
		VcfEntry vcx = new VcfEntry(vcf, entry_tmp, baseEntry, true);

		StringBuffer vcfs = new StringBuffer();
		// vcf[10]->format
		// vcf[11]->tumor
		// vcf[12]->normal

		String TGT = "GT:PL:GQ";
		// Genotype, PL and GQ reported for the normal column when no normal candidate is given.
		String NGT = "0/0:255,0,0:99";

		String geno_type = "";
		String resolve_ref1 = "";
		String resolve_ref2 = "";

		if (tumor instanceof CandidateIndel) {
			geno_type = getGenotypeIndel((CandidateIndel) tumor, af);
			// resolve_ref1 spells the genotype in bases. For example, "0/1" with ref A and alt G
			// becomes "A/G". The normal's part follows after a comma.
			resolve_ref1 += getGTstringIndel((CandidateIndel) tumor, geno_type);

			resolve_ref2 += ((CandidateIndel) tumor).getRef() + "/"
					+ ((CandidateIndel) tumor).getRef();

		} else {
			geno_type = getGenotype(tumor, af);
			resolve_ref1 += getGTstringSNP(tumor, geno_type);
			resolve_ref2 += (char) tumor.getRefAllele() + "/"
					+ (char) tumor.getRefAllele();

		}

		int tumorAltCount = tumor.getAltCount();
		resolve_ref1 += ",";
		if (normal != null) {
			// normal available; classify based on normal vcf[12]
			int[] dp4_normal = normal.getDP4();
			normal.getAltCount();
			dp4_normal[0] = Math.max(0, dp4_normal[0] - 1);
			dp4_normal[1] = Math.max(0, dp4_normal[1] - 1);
			float afr = 0f;

			if (dp4_normal != null) {
				// Normal alt fraction from the normal's adjusted DP4. For example, alt counts 6 +
				// 4 over depth 40 give 0.25.
				afr = (((float) dp4_normal[2] + dp4_normal[3]) / normal
						.getTotalDepth());
			}

			// format=vcf[10]... tumor=vcf[11]... normal=vcf[12]
			if (normal instanceof CandidateIndel) {
				NGT = getGenotypeIndel((CandidateIndel) normal, afr);
				resolve_ref1 += getGTstringIndel((CandidateIndel) normal,
						geno_type);
			} else {
				NGT = getGenotype(normal, afr);
				resolve_ref1 += getGTstringSNP(normal, geno_type);
			}

			// Same alt: with af 0.3 and afr 0.35 the status is germline (1). With af 0.4 and afr
			// 0.25 it is also 1, since 0.25 > 0.2. With af 0.9 and afr 0.3 it is ambiguous (2).
			// With afr 0.05 the tumor's own status is kept.
			if (normal.getAltAllele() == tumor.getAltAllele()) {
				// same alt in tumor and normal: classify by the normal
				// allele frequency
				if (afr > af && af > 0.1) {
					// normal has the higher frequency: germline
					statusFlag = 1;
				} else if ((afr > 0.5 * af) || (afr > 0.4))
					statusFlag = 1;
				else if (afr > 0.1)
					statusFlag = 2;
			} else {
				// the normal has a different alternative at this position
				statusFlag = 3;
			}
		} else {
			// no normal: report the reference alleles for the normal
			resolve_ref1 += resolve_ref2;

		}

		// If no tumor genotype was produced, the normal genotype string is used instead.
		if (geno_type == null || (geno_type != null && geno_type.isEmpty()))
			geno_type = NGT;

		// The full line adds FORMAT, tumor and normal sample columns. The tumor-only line below
		// leaves out the normal column.
		StringBuffer sb = new StringBuffer();
		sb.append(vcf1.toString());
		sb.append(vcf2.toString());
		sb.append(tab);
		sb.append(TGT);
		sb.append(tab);
		sb.append(geno_type);
		sb.append(tab);
		sb.append(NGT);
		vcfs = sb;

		String tumorOnlyVcfLine = vcf1.toString() + vcf2.toString() + tab + TGT + tab
				+ geno_type;

		VcfEntry vcf1Entry = new VcfEntry(vcf, vcfs.toString(), baseEntry, true);
		VcfEntry vcf2Entry = null;
		VcfEntry vcf3Entry = null;
		/**
		 * Determine if evidence is strong enough to be reported. Evidence is
		 * not enough if the alteration read count is below the somatic read
		 * depth
		 */
		int cutOffCount = SnppetFilters.somaticReadDepth;
		// Somatic or multiallelic calls with too few alt reads become ambiguous. For example, with
		// somaticReadDepth 5, an alt count of 3 turns status 0 into 2.
		if ((statusFlag == 0 || statusFlag == 3) && tumorAltCount < cutOffCount)
			statusFlag = 2;

		// Only statuses 0 to 3 create the second entry, and only germline and ambiguous create the
		// third. Any other status returns nulls in those positions.
		switch (statusFlag) {
		case 0:
			// somatic
			vcf1Entry.addInfo("SOMATIC");
			vcf1Entry.addInfo("Observation", "SOMATIC");
			if (tumor.clr != -1)
				vcf1Entry.addInfo("CLR", tumor.clr + "");

			vcf1Entry.addInfo("GTS", "" + resolve_ref1);

			vcf2Entry = new VcfEntry(vcf, tumorOnlyVcfLine, baseEntry, true);
			// The tumor-only entry carries the observation only for matched pairs, and an empty
			// value otherwise.
			if (isMatched)
				vcf2Entry.addInfo("Observation", "SOMATIC");
			else
				vcf2Entry.addInfo("Observation", "");

			break;
		case 1:
			// germline
			vcf1Entry.addInfo("Observation", "GERMLINE");
			vcf1Entry.addInfo("GTS", "" + resolve_ref1);

			vcf2Entry = new VcfEntry(vcf, tumorOnlyVcfLine, baseEntry, true);
			vcf3Entry = new VcfEntry(vcf, tumorOnlyVcfLine, baseEntry, true);

			if (isMatched)
				vcf2Entry.addInfo("Observation", "GERMLINE");
			else
				vcf2Entry.addInfo("Observation", "");

			break;
		case 2:
			// mixed
			vcf1Entry.addInfo("Observation", "AMBIGUOUS");

			vcf1Entry.addInfo("GTS", "" + resolve_ref1);

			vcf2Entry = new VcfEntry(vcf, tumorOnlyVcfLine, baseEntry, true);
			vcf3Entry = new VcfEntry(vcf, tumorOnlyVcfLine, baseEntry, true);
			if (isMatched)
				vcf2Entry.addInfo("Observation", "AMBIGUOUS");
			else
				vcf2Entry.addInfo("Observation", "");

			break;

		case 3:
			// multiallelic
			vcf1Entry.addInfo("SOMATIC");
			vcf1Entry.addInfo("Observation", "Multiallele");

			if (tumor.clr != -1) {
				vcf1Entry.addInfo("CLR", tumor.clr + "");
				// For multiallelic sites, GTS is added only when CLR has been computed.
				vcf1Entry.addInfo("GTS", "" + resolve_ref1);// do it if clr has
				// been computed
			}

			vcf2Entry = new VcfEntry(vcf, tumorOnlyVcfLine, baseEntry, true);
			break;
		}

		results.add(vcf1Entry);
		results.add(vcf2Entry);
		results.add(vcf3Entry);
		return results;
	}

	/**
	 * Only the GT field before the first ":" is used. Each allele "1" maps to the alt base and
	 * anything else to the ref base. For example, "0/1:..." with ref A and alt T gives "A/T".
	 */
	private String getGTstringSNP(CandidateSNP candidate, String string) {
		String[] splits = string.split(":");
		splits = splits[0].split("/");
		StringBuilder buff = new StringBuilder();
		for (String g : splits) {
			char s = g.equals("1") ? (char) candidate.getAltAllele() : (char) candidate
					.getRefAllele();
			buff.append(s + "/");
		}
		// remove last "/"
		if (buff.length() > 0)
			buff.setLength(buff.length() - 1);
		return buff.toString();
	}

	private String getGTstringIndel(CandidateIndel indel, String string) {
		String[] splits = string.split(":");
		splits = splits[0].split("/");
		StringBuilder buff = new StringBuilder();
		for (String g : splits) {
			// Same mapping as for SNPs, but with the indel's full ref and alt strings.
			String s = g.equals("1") ? indel.getAlt() : indel.getRef();
			buff.append(s + "/");
		}
		// remove last "/"

		if (buff.length() > 0)
			buff.setLength(buff.length() - 1);

		return buff.toString();
	}

	private String getGenotypeIndel(CandidateIndel indel, float af) {

		SnppetsModel snpp = new SnppetsModel(2, 1e-4f);
		double[] posteriors = snpp.getIndelGenotypeLikelihoods(indel);

		// The lowest PL selects the genotype: 0 hom-ref, 1 het, 2 hom-alt. Ties go to the later
		// index because of <=, as in the single sample's indel genotype: the model gives hom-ref
		// and het nearly the same likelihood (PL 0,0,5) once the alt reads pass 20%.
		String resolve_pl = Likelihood
				.convertLikelihoodsToPLString(posteriors);
		String[] pls = resolve_pl.split(",");
		int maxIndex = -1;
		int lowest = Integer.MAX_VALUE;
		for (int i = 0; i < pls.length; i++)
			if (Integer.parseInt(pls[i]) <= lowest) {
				lowest = Integer.parseInt(pls[i]);
				maxIndex = i;
			}

		// Starts as hom-alt, which also stays the call if no index was chosen.
		String vcf_tumor_call = "1/1";
		switch (maxIndex) {
		case 0:
			vcf_tumor_call = "0/0";
			break;
		case 1:
			vcf_tumor_call = "0/1";
			break;
		case 2:
			vcf_tumor_call = "1/1";
			break;
		}

		// GQ is the linear probability of the chosen genotype after normalisation, times 100,
		// clamped to 0-99. Posteriors [0, -1, -2] give about 0.90, 0.09 and 0.009.
		int genotypeQuality = (int) Math.max(
				0.0,
				Math.min(
						99.0,
						logNormalize(posteriors, false, false)[maxIndex] * 100.0));

		String resolve_gls = "" + genotypeQuality;
		// An allele frequency above 0.95 forces hom-alt with fixed PL "0,0,255" and GQ 99,
		// whatever the likelihoods say.
		if (af > 0.95) {
			vcf_tumor_call = "1/1";
			resolve_pl = "0,0,255";
			resolve_gls = "99";
		}

		return vcf_tumor_call + ":" + resolve_pl + ":" + resolve_gls;
	}

	/**
	 * Normalises log10 values. In the default mode it returns a new array of linear probabilities
	 * summing to 1, or their log10 if asked. When asprobabilities is true it only subtracts the
	 * maximum, in place, and returns the same array.
	 */
	private double[] logNormalize(double[] array, boolean log10,
			boolean asprobabilities) {
		double sum = 0.0;
		double maxValue = Utils.arrayMax(array);

		if (!asprobabilities) {
			double[] nArray = new double[array.length];
			// Subtracting the maximum before the power keeps 10^x from underflowing to zero
			// everywhere. For [-100, -101] this gives 1 and 0.1, not two values near zero.
			for (int i = 0; i < array.length; i++)
				nArray[i] = Math.pow(10, array[i] - maxValue);

			for (int i = 0; i < array.length; i++)
				sum += nArray[i];
			for (int i = 0; i < array.length; i++) {
				double x = nArray[i] / sum;
				if (log10) {
					x = Math.log10(x);
					if (x < LOG10_P_OF_ZERO || Double.isInfinite(x))
						x = array[i] - maxValue;
				}

				nArray[i] = x;
			}

			return nArray;

		} else {
			// shift so that the maximum becomes zero
			for (int i = 0; i < array.length; i++)
				array[i] -= maxValue;
			return array;
		}

	}

	public void setPaddedSNPs(Locus[] paddedSNPs) {
		this.paddedSNPs = paddedSNPs;
	}

	public void setAnnotatedLoci(Locus[] loci) {
		// Each locus is rebuilt with the Locus(Locus) constructor, so annLoci holds its own Locus
		// objects, separate from those in the array later handed to IndelSnppet.
		annLoci = Arrays.stream(loci).map(n -> new Locus(n))
				.collect(Collectors.toList());
		System.out.println(annLoci.size());
		// An empty array makes this get(0) throw IndexOutOfBoundsException.
		System.out.println(annLoci.get(0).toString());
	}

	public void setNoSNP(boolean noSNP) {
		// This flag turns off the SNP track annotation in Process and makes the SNP padding and
		// border checks pass every entry.
		this.hasNoSNPProbes = noSNP;
	}

	

}
