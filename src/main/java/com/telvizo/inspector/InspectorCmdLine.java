package com.telvizo.inspector;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.TextCigarCodec;
import htsjdk.samtools.ValidationStringency;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Translocation caller: finds junctions between two chromosomes in a sample's reads and writes
 * them as breakend pairs to &lt;output&gt;.vcf.
 *
 * Arguments: [-A "aligner command"] [-Q min mapping quality] [-M max mismatches (NM)]
 * [-m min supporting reads] [-O min clipped length] [-D breakpoint distance] [-F min aligned length
 * of the other part] [-l covered intervals BED] BAM output.
 *
 * Evidence: split reads (a primary alignment clipped by at least -O bases whose SA alignment on
 * another chromosome covers at least -F bases) and read pairs whose mates lie on another
 * chromosome. With -A, clipped parts of reads without an SA alignment are aligned by the command
 * (it gets a FASTQ file as its last argument and writes SAM) and count as split reads. Evidence of
 * the same orientation is clustered: split-read breakpoints within -D bases, read pairs within -D
 * plus the median insert size of the proper pairs. A cluster is called when at least -m reads
 * support it and one of its breakpoints lies in a covered interval.
 */
public class InspectorCmdLine {

	private static Logger objLogger = Logger.getLogger(InspectorCmdLine.class.getName());

	private String alignerCommand;
	private int minMappingQuality = 30;
	private int maxMismatches = 3;
	private int minReads = 5;
	private int minClip = 15;
	private int maxDistance = 30;
	private int minFlank = 15;
	private String coveredIntervals;
	private String bam;
	private String output;

	private final List<Junction> evidence = new ArrayList<>();
	private final List<Integer> insertSizes = new ArrayList<>();
	private final Map<String, Clip> clips = new LinkedHashMap<>();
	private final Map<Junction, Integer> splitReads = new HashMap<>();
	private final Map<Junction, Integer> readPairs = new HashMap<>();
	private final Map<Junction, Integer> support = new HashMap<>();
	private SAMFileHeader header;

	/**
	 * One side of a junction: the breakpoint position (1-based) and whether the sequence kept at
	 * it lies left of it (the alignment ends at the breakpoint) or right of it.
	 */
	static class Side {
		final String chr;
		final int pos;
		final boolean left;

		Side(String chr, int pos, boolean left) {
			this.chr = chr;
			this.pos = pos;
			this.left = left;
		}
	}

	/**
	 * One read's evidence for a junction of two chromosomes, or a called cluster of them.
	 */
	static class Junction {
		Side a;
		Side b;
		final String readName;
		final boolean split;

		Junction(Side a, Side b, String readName, boolean split) {
			this.a = a;
			this.b = b;
			this.readName = readName;
			this.split = split;
		}
	}

	/**
	 * A clipped part of a read without SA alignment, waiting for the aligner.
	 */
	static class Clip {
		final Side anchor;
		final String readName;
		final String bases;
		final String qualities;

		Clip(Side anchor, String readName, String bases, String qualities) {
			this.anchor = anchor;
			this.readName = readName;
			this.bases = bases;
			this.qualities = qualities;
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		InspectorCmdLine caller = new InspectorCmdLine();
		caller.parseArguments(args);
		caller.run();
	}

	private void parseArguments(String[] args) {
		List<String> positional = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "-A":
				alignerCommand = args[++i];
				break;
			case "-Q":
				minMappingQuality = Integer.parseInt(args[++i]);
				break;
			case "-M":
				maxMismatches = Integer.parseInt(args[++i]);
				break;
			case "-m":
				minReads = Integer.parseInt(args[++i]);
				break;
			case "-O":
				minClip = Integer.parseInt(args[++i]);
				break;
			case "-D":
				maxDistance = Integer.parseInt(args[++i]);
				break;
			case "-F":
				minFlank = Integer.parseInt(args[++i]);
				break;
			case "-l":
				coveredIntervals = args[++i];
				break;
			// Any other argument, including an unknown option, counts as positional, and exactly
			// two are required.
			default:
				positional.add(args[i]);
			}
		}
		if (positional.size() != 2) {
			throw new IllegalArgumentException("Expected BAM and output after the options: " + Arrays.toString(args));
		}
		bam = positional.get(0);
		output = positional.get(1);
	}

	private void run() throws IOException, InterruptedException {
		try (SamReader reader = open(SamInputResource.of(new File(bam)))) {
			header = reader.getFileHeader();
			for (SAMRecord record : reader) {
				collect(record);
			}
		}
		if (alignerCommand != null && !clips.isEmpty()) {
			alignClips();
		}
		List<Junction> calls = cluster();
		objLogger.info(evidence.size() + " reads join two chromosomes, " + calls.size() + " translocations called in " + bam);
		write(calls);
	}

	private static SamReader open(SamInputResource input) {
		return SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT).open(input);
	}

	/**
	 * Accepts mapped primary alignments that are not duplicates and passed the vendor check,
	 * within -Q and -M. A missing NM tag passes the mismatch limit.
	 */
	private boolean usable(SAMRecord record) {
		Integer nm = record.getIntegerAttribute("NM");
		return !record.getReadUnmappedFlag() && !record.isSecondaryOrSupplementary() && !record.getDuplicateReadFlag()
				&& !record.getReadFailsVendorQualityCheckFlag() && record.getMappingQuality() >= minMappingQuality
				&& (nm == null || nm <= maxMismatches);
	}

	private void collect(SAMRecord record) {
		if (!usable(record)) {
			return;
		}
		// Only first-of-pair records count, so each pair adds one size. A TLEN of 0 adds none.
		if (record.getReadPairedFlag() && record.getProperPairFlag() && record.getFirstOfPairFlag()
				&& record.getInferredInsertSize() != 0) {
			insertSizes.add(Math.abs(record.getInferredInsertSize()));
		}
		// Only first-of-pair records count, so each cross-chromosome pair gives one piece of
		// evidence.
		if (record.getReadPairedFlag() && !record.getMateUnmappedFlag() && record.getFirstOfPairFlag()
				&& !record.getMateReferenceName().equals(record.getReferenceName())) {
			Integer mateQuality = record.getIntegerAttribute("MQ");
			// A missing MQ tag does not exclude the pair.
			if (mateQuality == null || mateQuality >= minMappingQuality) {
				// a forward read lies left of the breakpoint, a reverse one right of it
				Side side = new Side(record.getReferenceName(),
						record.getReadNegativeStrandFlag() ? record.getAlignmentStart() : record.getAlignmentEnd(),
						!record.getReadNegativeStrandFlag());
				String mateCigar = record.getStringAttribute("MC");
				// The mate end is its start plus the reference length of its MC CIGAR minus 1:
				// 5000 and "100M" give 5099. Without MC, this read's length is used instead.
				int mateEnd = record.getMateAlignmentStart()
						+ (mateCigar != null ? TextCigarCodec.decode(mateCigar).getReferenceLength() : record.getReadLength()) - 1;
				Side mate = new Side(record.getMateReferenceName(),
						record.getMateNegativeStrandFlag() ? record.getMateAlignmentStart() : mateEnd,
						!record.getMateNegativeStrandFlag());
				evidence.add(new Junction(side, mate, record.getReadName(), false));
			}
		}
		Cigar cigar = record.getCigar();
		int leading = clipped(cigar.getFirstCigarElement());
		int trailing = clipped(cigar.getLastCigarElement());
		if (Math.max(leading, trailing) < minClip) {
			return;
		}
		// The larger clip decides the anchor, and on a tie the trailing clip wins. For example,
		// 70M30S at 1000 gives breakpoint 1069, kept left.
		Side anchor = trailing >= leading ? new Side(record.getReferenceName(), record.getAlignmentEnd(), true)
				: new Side(record.getReferenceName(), record.getAlignmentStart(), false);
		String sa = record.getStringAttribute("SA");
		if (sa != null) {
			for (String alignment : sa.split(";")) {
				Side other = supplementary(alignment);
				if (other != null && !other.chr.equals(anchor.chr)) {
					evidence.add(new Junction(anchor, other, record.getReadName(), true));
					// Only the first SA alignment on another chromosome that passes the limits
					// counts, so a read gives at most one split junction.
					break;
				}
			}
		} else if (alignerCommand != null) {
			boolean right = anchor.left;
			CigarElement clip = right ? cigar.getLastCigarElement() : cigar.getFirstCigarElement();
			// Only soft-clipped bases are in the read string, so hard clips cannot be sent to the
			// aligner.
			if (clip.getOperator() == CigarOperator.SOFT_CLIP) {
				String bases = record.getReadString();
				String qualities = record.getBaseQualityString();
				// A 100-base read with a 20-base trailing clip gives bases 80 to 99.
				int from = right ? bases.length() - clip.getLength() : 0;
				int to = from + clip.getLength();
				// The running count names the clip in the FASTQ, so each aligned record finds its
				// clip by read name. The keys stay distinct because entries are never removed.
				clips.put(Integer.toString(clips.size()), new Clip(anchor, record.getReadName(), bases.substring(from, to),
						qualities.equals("*") ? null : qualities.substring(from, to)));
			}
		}
	}

	private static int clipped(CigarElement element) {
		return element.getOperator().isClipping() ? element.getLength() : 0;
	}

	/**
	 * The breakpoint of an SA alignment ("chr,pos,strand,CIGAR,mapQ,NM"): at the end next to its
	 * larger clip; null when it fails the quality, mismatch or length limits.
	 */
	private Side supplementary(String alignment) {
		String[] fields = alignment.split(",");
		// The fields are 0 chromosome, 1 position, 3 CIGAR, 4 mapping quality and 5 NM. Entries
		// with fewer than six fields are skipped.
		if (fields.length < 6 || Integer.parseInt(fields[4]) < minMappingQuality
				|| Integer.parseInt(fields[5]) > maxMismatches) {
			return null;
		}
		Cigar cigar = TextCigarCodec.decode(fields[3]);
		int start = Integer.parseInt(fields[1]);
		int length = cigar.getReferenceLength();
		if (length < minFlank) {
			return null;
		}
		// On equal clips the start is the breakpoint. 30S70M at 500 gives 500, kept right; 70M30S
		// at 500 gives 569, kept left.
		if (clipped(cigar.getFirstCigarElement()) >= clipped(cigar.getLastCigarElement())) {
			return new Side(fields[0], start, false);
		}
		return new Side(fields[0], start + length - 1, true);
	}

	/**
	 * Aligns the clipped parts with the -A command and turns those aligned to another chromosome
	 * into split-read evidence.
	 */
	private void alignClips() throws IOException, InterruptedException {
		File fastq = File.createTempFile("clips", ".fastq");
		try {
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(fastq))) {
				for (Map.Entry<String, Clip> clip : clips.entrySet()) {
					String bases = clip.getValue().bases;
					String quals = clip.getValue().qualities;
					writer.write("@" + clip.getKey() + "\n" + bases + "\n+\n"
							+ (quals != null ? quals : String.join("", Collections.nCopies(bases.length(), "I"))) + "\n");
				}
			}
			// The command is split on whitespace with no quoting, and the FASTQ path is appended
			// as its last argument.
			List<String> command = new ArrayList<>(Arrays.asList(alignerCommand.trim().split("\\s+")));
			command.add(fastq.getAbsolutePath());
			Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			// Reads the aligner's output before waiting for its exit, so the aligner cannot stall
			// on a full output pipe. Its stderr goes to this process's stderr for the same reason.
			try (SamReader aligned = open(SamInputResource.of(process.getInputStream()))) {
				for (SAMRecord record : aligned) {
					Clip clip = clips.get(record.getReadName());
					// usable also drops unmapped, secondary and supplementary records, so each
					// clip yields at most one alignment.
					if (clip == null || !usable(record) || record.getCigar().getReferenceLength() < minFlank
							|| record.getReferenceName().equals(clip.anchor.chr)) {
						continue;
					}
					// A clip that follows the breakpoint (anchor kept left) starts at it when
					// aligned forward; one that precedes it ends there.
					boolean startsAtBreak = clip.anchor.left != record.getReadNegativeStrandFlag();
					Side other = startsAtBreak ? new Side(record.getReferenceName(), record.getAlignmentStart(), false)
							: new Side(record.getReferenceName(), record.getAlignmentEnd(), true);
					evidence.add(new Junction(clip.anchor, other, clip.readName, true));
				}
			}
			// A non-zero exit fails the run, although evidence from the output read so far has
			// already been added.
			int exit = process.waitFor();
			if (exit != 0) {
				throw new IOException("Aligner ended with " + exit + ": " + alignerCommand);
			}
		} finally {
			// The FASTQ is removed even when the aligner fails.
			fastq.delete();
		}
	}

	private int index(String chr) {
		return header.getSequenceIndex(chr);
	}

	/**
	 * Groups the evidence by chromosomes and orientation and clusters it by breakpoint distance;
	 * the called clusters, each as one junction with its breakpoints and support.
	 */
	private List<Junction> cluster() throws IOException {
		int insert = 0;
		if (!insertSizes.isEmpty()) {
			Collections.sort(insertSizes);
			// Takes the upper median for an even count: sizes 300, 310, 320, 330 give 320. The
			// insert stays 0 without proper pairs, so pair clusters then use -D alone.
			insert = insertSizes.get(insertSizes.size() / 2);
		}
		Map<String, List<Junction>> groups = new LinkedHashMap<>();
		for (Junction junction : evidence) {
			// Puts the chromosome with the lower header index first, so evidence of the same
			// junction seen from either chromosome lands in one group. This swaps the sides of the
			// evidence in place.
			if (index(junction.a.chr) > index(junction.b.chr)) {
				Side side = junction.a;
				junction.a = junction.b;
				junction.b = side;
			}
			String key = junction.a.chr + "\t" + junction.a.left + "\t" + junction.b.chr + "\t" + junction.b.left;
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(junction);
		}
		Map<String, List<int[]>> covered = readIntervals();
		List<Junction> calls = new ArrayList<>();
		for (List<Junction> group : groups.values()) {
			// Clustering is greedy over this order. Each junction joins the first cluster whose
			// first member lies within the window on both sides, so a cluster spreads at most one
			// window from its first member, not from its latest one.
			group.sort(Comparator.comparingInt((Junction j) -> j.a.pos).thenComparingInt(j -> j.b.pos));
			List<List<Junction>> clusters = new ArrayList<>();
			for (Junction junction : group) {
				List<Junction> joined = null;
				for (List<Junction> cluster : clusters) {
					Junction first = cluster.get(0);
					// Split reads pinpoint the breakpoint, while a read pair only bounds it, so
					// any pair widens the window by the median insert: -D 30 and insert 320 give
					// 350.
					int window = maxDistance + (first.split && junction.split ? 0 : insert);
					if (Math.abs(first.a.pos - junction.a.pos) <= window && Math.abs(first.b.pos - junction.b.pos) <= window) {
						joined = cluster;
						break;
					}
				}
				if (joined == null) {
					joined = new ArrayList<>();
					clusters.add(joined);
				}
				joined.add(junction);
			}
			for (List<Junction> cluster : clusters) {
				Junction call = call(cluster);
				// Support counts distinct read names. Both mates share a name, so a pair and its
				// split reads count once.
				Set<String> reads = new HashSet<>();
				for (Junction junction : cluster) {
					reads.add(junction.readName);
				}
				// Without -l, every cluster reaching -m reads is called.
				if (reads.size() >= minReads && (covered == null || inside(covered, call.a) || inside(covered, call.b))) {
					calls.add(call);
					// The three count maps are keyed by this call object, and Junction keeps
					// Object identity for equals and hashCode, so write must look up the very
					// instances returned here.
					splitReads.put(call, count(cluster, true));
					readPairs.put(call, count(cluster, false));
					support.put(call, reads.size());
				}
			}
		}
		return calls;
	}

	private static int count(List<Junction> cluster, boolean split) {
		Set<String> reads = new HashSet<>();
		for (Junction junction : cluster) {
			if (junction.split == split) {
				reads.add(junction.readName);
			}
		}
		return reads.size();
	}

	/**
	 * The breakpoints of a cluster: the most frequent split-read breakpoint, or else the read-pair
	 * end nearest to the junction.
	 */
	private static Junction call(List<Junction> cluster) {
		Map<String, Integer> votes = new HashMap<>();
		Junction best = null;
		int bestVotes = 0;
		for (Junction junction : cluster) {
			if (junction.split) {
				int v = votes.merge(junction.a.pos + ":" + junction.b.pos, 1, Integer::sum);
				if (v > bestVotes) {
					bestVotes = v;
					best = junction;
				}
			}
		}
		// Ties between breakpoints go to the one that reached the top count first in the sorted
		// order.
		if (best != null) {
			return new Junction(best.a, best.b, null, true);
		}
		Junction first = cluster.get(0);
		int a = first.a.pos;
		int b = first.b.pos;
		// All members share the group's orientation. A side kept left takes the largest end and a
		// side kept right the smallest: the ends nearest the junction.
		for (Junction junction : cluster) {
			a = first.a.left ? Math.max(a, junction.a.pos) : Math.min(a, junction.a.pos);
			b = first.b.left ? Math.max(b, junction.b.pos) : Math.min(b, junction.b.pos);
		}
		return new Junction(new Side(first.a.chr, a, first.a.left), new Side(first.b.chr, b, first.b.left), null, false);
	}

	/**
	 * Covered intervals by chromosome (0-based start, end) from the -l BED file; null without one.
	 */
	private Map<String, List<int[]>> readIntervals() throws IOException {
		// An empty -l value means no interval filter, the same as none.
		if (coveredIntervals == null || coveredIntervals.isEmpty()) {
			return null;
		}
		Map<String, List<int[]>> intervals = new HashMap<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(coveredIntervals))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split("\t");
				// Comment, track and browser lines are skipped, as are lines with fewer than three
				// tab-separated fields.
				if (line.startsWith("#") || line.startsWith("track") || line.startsWith("browser") || fields.length < 3) {
					continue;
				}
				intervals.computeIfAbsent(fields[0], k -> new ArrayList<>())
						.add(new int[] { Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()) });
			}
		}
		return intervals;
	}

	private static boolean inside(Map<String, List<int[]>> covered, Side side) {
		List<int[]> intervals = covered.get(side.chr);
		if (intervals != null) {
			for (int[] interval : intervals) {
				// BED starts are 0-based and ends exclusive, so "chr1 100 200" covers 1-based
				// positions 101 to 200.
				if (side.pos > interval[0] && side.pos <= interval[1]) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Breakend notation of the ALT column for the side kept at this breakpoint and its mate.
	 */
	static String alt(Side side, Side mate) {
		// A side kept left at chr1:100 with a mate kept right at chr5:200 gives N[chr5:200[.
		String bracket = mate.left ? "]" : "[";
		String joined = bracket + mate.chr + ":" + mate.pos + bracket;
		return side.left ? "N" + joined : joined + "N";
	}

	/**
	 * Header of the translocation VCFs.
	 */
	static final String HEADER = "##fileformat=VCFv4.2\n"
			+ "##source=InspectorCmdLine\n"
			+ "##ALT=<ID=BND,Description=\"Breakend\">\n"
			+ "##INFO=<ID=SVTYPE,Number=1,Type=String,Description=\"Type of structural variant\">\n"
			+ "##INFO=<ID=MATEID,Number=.,Type=String,Description=\"ID of the mate breakend\">\n"
			+ "##INFO=<ID=MATEPOS,Number=.,Type=String,Description=\"Chromosome:position of the mate breakend\">\n"
			+ "##INFO=<ID=SR,Number=1,Type=Integer,Description=\"Split reads supporting the junction\">\n"
			+ "##INFO=<ID=PE,Number=1,Type=Integer,Description=\"Read pairs supporting the junction\">\n"
			+ "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n";

	/**
	 * One breakend line: its mate's ID and position in MATEID and MATEPOS, the support as QUAL.
	 */
	static String record(Side side, Side mate, String id, String mateId, int quality, String info) {
		return side.chr + "\t" + side.pos + "\t" + id + "\tN\t" + alt(side, mate) + "\t" + quality + "\tPASS\tSVTYPE=BND;MATEID="
				+ mateId + ";MATEPOS=" + mate.chr + ":" + mate.pos + info + "\n";
	}

	private void write(List<Junction> calls) throws IOException {
		// Calls are sorted by the header index of the first side, then its position. The IDs
		// follow this order.
		calls.sort(Comparator.comparingInt((Junction j) -> index(j.a.chr)).thenComparingInt(j -> j.a.pos));
		// ".vcf" is appended unless the output already ends with it.
		String path = output.endsWith(".vcf") ? output : output + ".vcf";
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(path))) {
			writer.write(HEADER);
			int n = 0;
			for (Junction call : calls) {
				n++;
				String id = "TL" + n;
				String info = ";SR=" + splitReads.get(call) + ";PE=" + readPairs.get(call);
				// Each call becomes two lines, TLn_1 and TLn_2, each naming the other as its mate.
				// QUAL is the distinct read support.
				writer.write(record(call.a, call.b, id + "_1", id + "_2", support.get(call), info));
				writer.write(record(call.b, call.a, id + "_2", id + "_1", support.get(call), info));
			}
		}
	}
}
