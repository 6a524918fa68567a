package com.telvizo.variants.Algorithms.sgTrimmer;

import com.telvizo.mutation.entities.PhredEncoding;
import com.telvizo.mutation.entities.Sequence;
import com.telvizo.variants.Algorithms.InlineUmiSureSelectHSV2;
import com.telvizo.variants.Algorithms.params.TrimmerParams;
import com.telvizo.variants.common.SequenceUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Trims the reads of a pair of FASTQ files as the TrimmerParams say: the adaptor read through at
 * the 3' end (found where the two mates overlap), then low quality 3' ends, then low quality bases
 * masked as N. A pair in which either read ends up shorter than the minimum fraction of its
 * original length is discarded. Trimmed reads go to "_Cut_" FASTQ files beside the input.
 */
public class SGTrimmer {

	private final String pair1;
	private final String pair2;
	private final TrimmerParams params;
	private final boolean isIllumina;
	private final float scoreThreshold;
	private final int minOverlap;
	private final float similarityTh;
	private final boolean doAdaptorTrimming;
	private final boolean isHalo;
	private final boolean isMolecularBarcodeDesign;
	private final String pair1ReadDarkBase;
	private final String pair2ReadDarkBase;
	private final boolean isXT;
	private InlineUmiSureSelectHSV2 decoder;
	private String defaultOutputFilePair1;
	private String defaultOutputFilePair2;
	private boolean idee_fixe;
	private HashMap<String, String> rgInfo;
	private final List<String> trimmedFileNames = new ArrayList<String>();
	private final TrimmerCounter counter = new TrimmerCounter();
	/** Reads that Auto Detect looks at. */
	private static final int ENCODING_READS = 1000;

	public SGTrimmer(String pair1, String pair2, TrimmerParams params, boolean isIllumina, float scoreThreshold,
			int minOverlap, float similarityTh, boolean doAdaptorTrimming, boolean isHalo,
			boolean isMolecularBarcodeDesign, String pair1ReadDarkBase, String pair2ReadDarkBase, boolean isXT) {
		this.pair1 = pair1;
		this.pair2 = pair2;
		this.params = params;
		this.isIllumina = isIllumina;
		this.scoreThreshold = scoreThreshold;
		this.minOverlap = minOverlap;
		this.similarityTh = similarityTh;
		this.doAdaptorTrimming = doAdaptorTrimming;
		this.isHalo = isHalo;
		this.isMolecularBarcodeDesign = isMolecularBarcodeDesign;
		this.pair1ReadDarkBase = pair1ReadDarkBase;
		this.pair2ReadDarkBase = pair2ReadDarkBase;
		this.isXT = isXT;
	}

	/**
	 * The trimmed file's name: the input's folder, then prefix, the input's name without its
	 * FASTQ extensions, "_Cut_" and the index, e.g. "/d/S1_R1.fastq.gz" gives "/d/S1_R1_Cut_0.fastq.gz".
	 */
	public String createCutFastqFileName(String input, String prefix, int index) {
		File in = new File(input);
		String name = in.getName().replaceFirst("(\\.fastq|\\.fq)?(\\.gz)?$", "");
		return new File(in.getAbsoluteFile().getParentFile(), prefix + name + "_Cut_" + index + ".fastq.gz").getPath();
	}

	public boolean PreProcess() {
		if (params == null || pair1 == null || pair2 == null) {
			return false;
		}
		return new File(pair1).canRead() && new File(pair2).canRead();
	}

	public boolean Process() throws Exception {
		String out1 = defaultOutputFilePair1 != null ? defaultOutputFilePair1 : createCutFastqFileName(pair1, "", 0);
		String out2 = defaultOutputFilePair2 != null ? defaultOutputFilePair2 : createCutFastqFileName(pair2, "", 0);
		// Output is appended only when an explicit output path was set and that file already
		// exists, so repeated runs into one default output add to it. Derived "_Cut_" names are
		// always overwritten.
		boolean append = defaultOutputFilePair1 != null && new File(out1).exists();
		// The shift is found once, from pair1 only, and used for both mates.
		int shift = encodingShift(params, pair1);
		try (BufferedReader r1 = open(pair1); BufferedReader r2 = open(pair2);
				Writer w1 = create(out1, append); Writer w2 = create(out2, append)) {
			String[] read1;
			String[] read2;
			// read2 is read only after read1 yielded a record. The loop ends with the shorter
			// file, and records left over in the longer one are never read.
			while ((read1 = next(r1)) != null && (read2 = next(r2)) != null) {
				counter.countIn();
				// The original lengths are kept before any cut. The minimum-fraction test and the
				// "trimmed" count compare against them, not against the adaptor-cut length.
				int len1 = read1[1].length();
				int len2 = read2[1].length();
				if (doAdaptorTrimming) {
					int insert = insertLength(read1[1], read2[1]);
					if (insert >= 0) {
						// Adaptor cutting runs before quality trimming, on the untrimmed bases, so
						// the overlap is judged on full reads.
						cut(read1, Math.min(insert, len1));
						cut(read2, Math.min(insert, len2));
					}
				}
				boolean changed1 = trimRead(read1, params, shift);
				boolean changed2 = trimRead(read2, params, shift);
				// With fraction 0.5 and a 100-base read, 49 bases drop the pair and 50 keep it. An
				// empty read always drops the pair, even at fraction 0. Dropped pairs count as in
				// but not as out.
				if (read1[1].length() < params.getMinfractionRead() * len1
						|| read2[1].length() < params.getMinfractionRead() * len2
						|| read1[1].isEmpty() || read2[1].isEmpty()) {
					continue;
				}
				// A pair counts once as trimmed, whichever mate changed.
				if (changed1 || changed2 || read1[1].length() < len1 || read2[1].length() < len2) {
					counter.countTrimmed();
				}
				write(w1, read1);
				write(w2, read2);
				counter.countOut();
			}
		}
		// Names are recorded once, even when Process appends to the same outputs again.
		if (!trimmedFileNames.contains(out1)) {
			trimmedFileNames.add(out1);
			trimmedFileNames.add(out2);
		}
		return true;
	}

	/**
	 * Where the insert ends when the pair reads through it: the length at which read 1 and the
	 * reverse complement of read 2 overlap (at least matesOverlap bases, at most one mismatch in
	 * ten), or -1 when they do not read through.
	 */
	private int insertLength(String s1, String s2) {
		String rc2 = reverseComplement(s2);
		// At least 1, so an empty overlap can never match. matesOverlap 10 with an adaptor overlap
		// of 5 tries 10 bases first.
		int minLen = Math.max(params.getMatesOverlap(), Math.max(1, params.getMinAdaptorOverlapinBases()));
		int maxInsert = Math.min(s1.length(), rc2.length());
		// Shorter inserts are tried first, so the shortest overlap that passes wins.
		for (int insert = minLen; insert < maxInsert; insert++) {
			// read 1 [0, insert) against the last insert bases of rc2 over the shared part
			int offset = rc2.length() - insert;
			int mismatches = 0;
			// Integer division: insert 25 allows 2 mismatches and insert 9 allows none. The scan
			// stops once the limit is passed.
			for (int i = 0; i < insert && mismatches <= insert / 10; i++) {
				if (s1.charAt(i) != rc2.charAt(offset + i)) {
					mismatches++;
				}
			}
			if (mismatches <= insert / 10) {
				return insert;
			}
		}
		return -1;
	}

	private static String reverseComplement(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = s.length() - 1; i >= 0; i--) {
			// Case is ignored and the result is upper case. Anything other than A, C, G or T
			// becomes N.
			switch (Character.toUpperCase(s.charAt(i))) {
			case 'A': sb.append('T'); break;
			case 'C': sb.append('G'); break;
			case 'G': sb.append('C'); break;
			case 'T': sb.append('A'); break;
			default: sb.append('N');
			}
		}
		return sb.toString();
	}

	private static void cut(String[] read, int length) {
		// Sequence and quality are cut together, keeping the equal lengths that next requires.
		read[1] = read[1].substring(0, length);
		read[3] = read[3].substring(0, length);
	}

	/**
	 * How far the reads' quality characters lie above Sanger's ('!' = 33) for the encoding code
	 * that AlignerParams sets: 0 Auto Detect (found from the lowest quality of the first
	 * ENCODING_READS reads of the file, as the Synchronizer does from its first read), 1 Phred +33,
	 * 2 Phred +64, 3 Sanger. Phred +64 gives 31.
	 */
	public static int encodingShift(TrimmerParams params, String fastq) throws IOException {
		switch (params.getTransformEncoding()) {
		case 0:
			try (BufferedReader in = open(fastq)) {
				SequenceUtils utils = new SequenceUtils();
				String[] read;
				for (int n = 0; n < ENCODING_READS && (read = next(in)) != null; n++) {
					utils.processSequence(new Sequence(read[0], read[1], read[2], read[3], PhredEncoding.SANGER.getOffset()));
				}
				return utils.getEncoding().getOffset() - PhredEncoding.SANGER.getOffset();
			}
		case 2:
			return PhredEncoding.ILLUMINA.getOffset() - PhredEncoding.SANGER.getOffset();
		default:
			return 0;
		}
	}

	/**
	 * Cuts the 3' end back to the last base of at least qualityTrim and masks bases below maskBases
	 * as N. read is the four FASTQ lines; shift is encodingShift's. Qualities are read as Sanger
	 * (character - 33), so qualityTrim is on that scale as AlignerParams gives it (Phred +64
	 * already adds 31); Auto Detect adds the shift found, as the Synchronizer does.
	 *
	 * @return whether a base was cut or masked
	 */
	public static boolean trimRead(String[] read, TrimmerParams params, int shift) {
		int offset = PhredEncoding.SANGER.getOffset();
		// The shift is added only for Auto Detect. With qualityTrim 20 and shift 31, a base needs
		// character - 33 >= 51, so 'T' (84) is kept.
		int qualityTrim = params.getQualityTrim() + (params.getTransformEncoding() == 0 ? shift : 0);
		String qual = read[3];
		int end = qual.length();
		// qualityTrim 0 turns cutting off. Only the 3' end is cut, up to the last good base, so an
		// all-low read becomes empty.
		if (params.getQualityTrim() > 0) {
			while (end > 0 && qual.charAt(end - 1) - offset < qualityTrim) {
				end--;
			}
		}
		// Decided before the cut, while qual still has its full length.
		boolean changed = end < qual.length();
		cut(read, end);
		if (params.getMaskBases() > 0) {
			char[] seq = read[1].toCharArray();
			for (int i = 0; i < seq.length; i++) {
				// Here the shift is subtracted for every encoding. Bases that are already N do not
				// count as a change.
				if (read[3].charAt(i) - offset - shift < params.getMaskBases() && seq[i] != 'N') {
					seq[i] = 'N';
					changed = true;
				}
			}
			read[1] = new String(seq);
		}
		return changed;
	}

	public static BufferedReader open(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		// Compression is chosen by the ".gz" suffix alone.
		if (path.endsWith(".gz")) {
			in = new GZIPInputStream(in);
		}
		return new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
	}

	public static Writer create(String path, boolean append) throws IOException {
		OutputStream out = new FileOutputStream(path, append);
		if (path.endsWith(".gz")) {
			out = new GZIPOutputStream(out);
		}
		return new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.US_ASCII));
	}

	public static String[] next(BufferedReader r) throws IOException {
		String header = r.readLine();
		if (header == null) {
			return null;
		}
		// A record is exactly four lines. The header and '+' lines are not checked; only the
		// sequence and quality lengths must agree.
		String[] read = { header, r.readLine(), r.readLine(), r.readLine() };
		if (read[3] == null || read[1].length() != read[3].length()) {
			throw new IOException("truncated or malformed FASTQ record: " + header);
		}
		return read;
	}

	public static void write(Writer w, String[] read) throws IOException {
		for (String line : read) {
			w.write(line);
			// Lines always end in '\n', whatever the platform.
			w.write('\n');
		}
	}

	public void setDefaultOutputFilePair1(String defaultOutputFilePair1) {
		this.defaultOutputFilePair1 = defaultOutputFilePair1;
	}

	public void setDefaultOutputFilePair2(String defaultOutputFilePair2) {
		this.defaultOutputFilePair2 = defaultOutputFilePair2;
	}

	public void setIdee_fixe(boolean idee_fixe) {
		this.idee_fixe = idee_fixe;
	}

	public void setRGInfo(HashMap<String, String> rgInfo) {
		this.rgInfo = rgInfo;
	}

	public List<String> getTrimmedFileNames() {
		return trimmedFileNames;
	}

	public TrimmerCounter getCounter() {
		return counter;
	}
}
