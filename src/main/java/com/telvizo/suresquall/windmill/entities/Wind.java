package com.telvizo.suresquall.windmill.entities;

/**
 * One pileup column of a streamed BAM: the reference base and the counts of each base read there,
 * and the variant called on it.
 */
public class Wind {

	private static final char[] BASES = { 'A', 'C', 'G', 'T' };

	private final String chr;
	private final int pos;
	private final char ref;
	/**
	 * Counts of A, C, G and T, in the order of BASES. Any other byte, such as N, is never counted.
	 */
	private final int[] counts = new int[4];
	/**
	 * Holds the squares of counted bases only. As an int, at mapping quality 60 it holds about
	 * 596,000 bases.
	 */
	private int mapQualitySquares;
	private char alt = '.';
	private String genotype = "./.";

	public Wind(String chr, int pos, char ref) {
		this.chr = chr;
		this.pos = pos;
		this.ref = ref;
	}

	public void addBase(byte base, int mapQuality) {
		// Lower-case bases are counted like upper-case ones.
		int i = indexOf((char) Character.toUpperCase(base));
		if (i >= 0) {
			counts[i]++;
			mapQualitySquares += mapQuality * mapQuality;
		}
	}

	public int getDepth() {
		return counts[0] + counts[1] + counts[2] + counts[3];
	}

	public int getCount(char base) {
		int i = indexOf(base);
		return i < 0 ? 0 : counts[i];
	}

	public char getRef() {
		return ref;
	}

	/**
	 * The most frequent base other than the reference one.
	 */
	public char getTopAlt() {
		char best = '.';
		int bestCount = 0;
		for (int i = 0; i < 4; i++) {
			// The strict comparison keeps the earlier base of ACGT on a tie, and a zero count
			// never wins, so '.' means no non-reference base was seen.
			if (BASES[i] != ref && counts[i] > bestCount) {
				best = BASES[i];
				bestCount = counts[i];
			}
		}
		return best;
	}

	public void setCall(char alt, String genotype) {
		this.alt = alt;
		this.genotype = genotype;
	}

	private static int indexOf(char base) {
		for (int i = 0; i < 4; i++) {
			if (BASES[i] == base) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A VCF line with DP, AF1 and MQ in INFO and the genotype in the sample column.
	 */
	public String toVcfLine() {
		int depth = getDepth();
		// The zero-depth guards keep an empty column from dividing by zero. An unset alt '.'
		// counts 0.
		double af = depth == 0 ? 0 : (double) getCount(alt) / depth;
		// Example: mapping qualities 60 and 40 give sqrt((3600 + 1600) / 2), written as 51.0.
		double mq = depth == 0 ? 0 : Math.sqrt((double) mapQualitySquares / depth);
		return chr + "\t" + pos + "\t.\t" + ref + "\t" + alt + "\t.\tPASS\tDP=" + depth + ";AF1="
				+ String.format(java.util.Locale.ROOT, "%.4f", af) + ";MQ=" + String.format(java.util.Locale.ROOT, "%.1f", mq) + "\tGT\t" + genotype;
	}

	/**
	 * The VCF header of a single-sample output, ending with the column line of the sample.
	 */
	public static String getHeaderSingleSample(String sampleName, String genomeBuild, String version) {
		StringBuilder header = new StringBuilder();
		header.append("##fileformat=VCFv4.1\n");
		header.append("##GenomeBuild=").append(genomeBuild).append("\n");
		header.append("##GeneratedBy=").append(version).append("\n");
		// The reference line carries the genome build name, not a file path.
		header.append("##reference=").append(genomeBuild).append("\n");
		header.append("##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Raw read depth\">\n");
		header.append("##INFO=<ID=MQ,Number=1,Type=Float,Description=\"Root-mean-square mapping quality of covering reads\">\n");
		header.append("##INFO=<ID=AF1,Number=1,Type=Float,Description=\"estimate of the first ALT allele frequency\">\n");
		header.append("##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">\n");
		header.append("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\t").append(sampleName).append("\n");
		return header.toString();
	}
}
