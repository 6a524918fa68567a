package com.telvizo.genepanel.utility;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

/**
 * Small helpers of the analysis steps: BAM reader factories, the aligner folder, VCF text
 * unescaping, chromosome names of RefSeq accessions and track column names.
 */
public class GenePanelUtility {

	/**
	 * Leading zeros are dropped and the ".version" is optional, so "NC_000001" and "NC_000001.11"
	 * both give 1.
	 */
	private static final Pattern REFSEQ_CHROMOSOME = Pattern.compile("^NC_0*(\\d+)(\\.\\d+)?$");

	private GenePanelUtility() {
	}

	/**
	 * A BAM reader factory with the validation stringency.
	 *
	 * @param cacheIndexes true keeps the BAM index in memory, for readers that query regions
	 */
	public static SamReaderFactory getSamReaderFactory(ValidationStringency stringency, boolean cacheIndexes) {
		SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(stringency);
		if (cacheIndexes)
			factory = factory.enable(SamReaderFactory.Option.CACHE_FILE_BASED_INDEXES);
		return factory;
	}

	/**
	 * The folder of the aligners (setting GENE_ALIGNER_DIR, else the tool folder SAM_TOOL_DIR), or
	 * null when neither is set.
	 */
	public static String getGeneAlignerPath() {
		String path = PipelineUtil.getProperty("GENE_ALIGNER_DIR");
		// A blank setting counts as unset; the path is trimmed and made absolute against the
		// working folder.
		if (path == null || path.trim().isEmpty())
			path = PipelineUtil.getProperty("SAM_TOOL_DIR");
		return path == null || path.trim().isEmpty() ? null : new File(path.trim()).getAbsolutePath();
	}

	/**
	 * Turns the characters VCF escapes back: %3A ':', %3B ';', %3D '=', %25 '%', %2C ',', %0D, %0A
	 * and %09 (case of the hex digits ignored).
	 */
	public static String convertVCFCharsTONormal(String text) {
		if (text == null)
			return null;
		// %25 goes last so an escaped percent stays literal: "%253A" gives "%3A", not ":".
		return text.replaceAll("(?i)%3A", ":").replaceAll("(?i)%3B", ";").replaceAll("(?i)%3D", "=")
				.replaceAll("(?i)%2C", ",").replaceAll("(?i)%0D", "\r").replaceAll("(?i)%0A", "\n")
				.replaceAll("(?i)%09", "\t").replaceAll("%25", "%");
	}

	/**
	 * Turns every %XX escape of the text back into its character (UTF-8); text that is not
	 * validly escaped is answered as VCF unescaping gives it.
	 */
	public static String convertVCFCharsTONormal1(String text) {
		if (text == null)
			return null;
		try {
			// URLDecoder would turn '+' into a blank; escaping it first keeps a literal plus.
			return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8.name());
		} catch (Exception e) {
			return convertVCFCharsTONormal(text);
		}
	}

	/**
	 * The chromosome of a RefSeq chromosome accession: "NC_000001.10" gives "1", NC_000023 "X",
	 * NC_000024 "Y", NC_012920 "MT". Any other text is answered unchanged.
	 */
	public static String getChromosomeAsString(String accession) {
		if (accession == null)
			return null;
		Matcher matcher = REFSEQ_CHROMOSOME.matcher(accession.trim());
		// The match runs on the trimmed text, but a non-match answers the original, blanks
		// included.
		if (!matcher.matches())
			return accession;
		int number = Integer.parseInt(matcher.group(1));
		switch (number) {
		case 23:
			return "X";
		case 24:
			return "Y";
		case 12920:
			return "MT";
		default:
			return String.valueOf(number);
		}
	}

	/**
	 * Names for the columns of a track: the prefix with the column number after it, joined by the
	 * separator; "S_", 3, ";" gives "S_1;S_2;S_3" when numbering from one, "S_0;S_1;S_2"
	 * otherwise.
	 */
	public static String getTrackColumnString(String prefix, int count, String separator, boolean fromOne) {
		StringBuilder text = new StringBuilder();
		int first = fromOne ? 1 : 0;
		// A count of zero or less gives "".
		for (int i = 0; i < count; i++) {
			if (i > 0)
				text.append(separator);
			text.append(prefix).append(first + i);
		}
		return text.toString();
	}
}
