package com.telvizo.genepanel.utility;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SAMTextHeaderCodec;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks on the files a step reads (present, a BAM, sorted, indexed) and the header a BAM is reheadered with.
 */
public class BamUtil {

	/** BAMs a sort command wrote in this run. */
	private static final Set<String>			sortedBams			= ConcurrentHashMap.newKeySet();

	/** BAMs restricted to a BED file in this run, with that BED file. */
	private static final Map<String, String>	intersectedBams		= new ConcurrentHashMap<String, String>();

	private BamUtil() {
	}

	/** True when the path names an existing file or folder. */
	public static boolean checkFile(String filePath) {
		// Existence only: a folder passes too.
		return filePath != null && !filePath.isEmpty() && new File(filePath).exists();
	}

	/** True when the path names a BAM file that can be read. */
	public static boolean checkBAMFile(String filePath) {
		if (filePath == null) {
			return false;
		}
		File file = new File(filePath);
		return file.isFile() && file.canRead();
	}

	/** The index of a BAM is its full name plus ".bai" (s1.bam, s1.bam.bai). */
	public static boolean checkIfIndexFileIsPresent(String bamFilePath) {
		// Only name.bam.bai is looked for; s1.bai next to s1.bam is not found.
		return bamFilePath != null && new File(bamFilePath + ".bai").isFile();
	}

	/**
	 * True when a sort command of this run wrote the BAM, or its header says it is sorted by coordinate. A BAM that
	 * cannot be read counts as unsorted.
	 */
	public static boolean isBAMSorted(String bamFilePath) {
		if (bamFilePath == null) {
			return false;
		}
		// The key is the absolute path, so relative and absolute spellings of one BAM match. A
		// sort recorded in this run is trusted without reading the header.
		if (sortedBams.contains(new File(bamFilePath).getAbsolutePath())) {
			return true;
		}
		if (!checkBAMFile(bamFilePath)) {
			return false;
		}
		try (SamReader reader = openReader(bamFilePath)) {
			// Any sort order other than coordinate, including unsorted and unknown, counts as not
			// sorted.
			return reader.getFileHeader().getSortOrder() == SAMFileHeader.SortOrder.coordinate;
		} catch (Exception e) {
			return false;
		}
	}

	/** Records that a sort command wrote this BAM. */
	public static void setSorted(String bamFilePath) {
		// The path must not be null.
		sortedBams.add(new File(bamFilePath).getAbsolutePath());
	}

	/** Records that this BAM holds only the reads within the BED file. */
	public static void setIntersected(String bamFilePath, String bedFilePath) {
		// A null BED is stored as "", because ConcurrentHashMap refuses null values.
		intersectedBams.put(new File(bamFilePath).getAbsolutePath(), bedFilePath == null ? "" : bedFilePath);
	}

	/**
	 * The BAM's header, as SAM text, with its read groups replaced by the one the job gives (RGID, RGSM, RGLB, RGPL,
	 * RGPU, ... of rgValues; the sample is sampleName; DESIGN_NAME and PLATFORM_TYPE stand for a missing library and
	 * platform) and each sequence name prefixed with "chr" where it lacks it.
	 */
	public static String addInfo(String bamFilePath, HashMap<String, String> rgValues, String sampleName) throws IOException {
		SAMFileHeader header;
		try (SamReader reader = openReader(bamFilePath)) {
			// The reader is closed right after, and the clone is what gets edited. The BAM file is
			// never changed; only SAM text is returned.
			header = reader.getFileHeader().clone();
		}

		String id = rgValues.get("RGID");
		// rgValues must hold RGID; it becomes the ID of the one read group.
		SAMReadGroupRecord readGroup = new SAMReadGroupRecord(id);
		for (Map.Entry<String, String> entry : rgValues.entrySet()) {
			String key = entry.getKey();
			// Four-letter keys "RG??" become the attribute after "RG", e.g. RGSM gives SM. RGID is
			// already the record's ID, and null values are skipped.
			if (key.length() == 4 && key.startsWith("RG") && !key.equals("RGID") && entry.getValue() != null) {
				readGroup.setAttribute(key.substring(2), entry.getValue());
			}
		}
		// DESIGN_NAME is used only when no RGLB was given.
		if (readGroup.getLibrary() == null && rgValues.get("DESIGN_NAME") != null) {
			readGroup.setLibrary(rgValues.get("DESIGN_NAME"));
		}
		if (readGroup.getPlatform() == null && rgValues.get("PLATFORM_TYPE") != null) {
			readGroup.setPlatform(rgValues.get("PLATFORM_TYPE"));
		}
		// sampleName overrides any RGSM.
		if (sampleName != null) {
			readGroup.setSample(sampleName);
		}
		List<SAMReadGroupRecord> readGroups = new ArrayList<SAMReadGroupRecord>();
		readGroups.add(readGroup);
		// The BAM's own read groups are all replaced by this single one.
		header.setReadGroups(readGroups);

		List<SAMSequenceRecord> sequences = new ArrayList<SAMSequenceRecord>();
		for (SAMSequenceRecord record : header.getSequenceDictionary().getSequences()) {
			String name = record.getSequenceName();
			// Names that already start with "chr" are kept; "1" becomes "chr1" and "MT" becomes
			// "chrMT".
			if (name.startsWith("chr")) {
				sequences.add(record);
			} else {
				// The new record carries the length and every other attribute (such as M5 or UR)
				// over.
				SAMSequenceRecord renamed = new SAMSequenceRecord("chr" + name, record.getSequenceLength());
				for (Map.Entry<String, String> attribute : record.getAttributes()) {
					renamed.setAttribute(attribute.getKey(), attribute.getValue());
				}
				sequences.add(renamed);
			}
		}
		// The sequences keep their order, so the reference indices of the reads still match the
		// dictionary.
		header.setSequenceDictionary(new SAMSequenceDictionary(sequences));

		StringWriter writer = new StringWriter();
		new SAMTextHeaderCodec().encode(writer, header);
		return writer.toString();
	}

	private static SamReader openReader(String bamFilePath) {
		// LENIENT reads headers and records that stray from the SAM spec instead of failing on
		// them.
		return SamReaderFactory.makeDefault().validationStringency(ValidationStringency.LENIENT).open(new File(bamFilePath));
	}
}
