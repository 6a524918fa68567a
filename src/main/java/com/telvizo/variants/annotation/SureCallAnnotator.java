/*
 * Splits a tab-separated clinical annotation file and an optional RefSeq gene file into one text
 * file per chromosome, joining rows that share a chromosome, start and end key.
 * AnnotateChromosomeWise opens one reader per source and walks the chromosomes in the order given
 * by chrs. For each chromosome it reads the matching block of clinical lines and then of RefSeq
 * lines into the shared merged map, and writeChrom prints that map. Both inputs must be ordered by
 * that chromosome list, because the readers only move forward. A line read past the end of one
 * block is held in pendingClinical or pendingRefSeq for the next chromosome, and merged is rebuilt
 * on every pass.
 */
package com.telvizo.variants.annotation;

import ca.mcgill.mcb.pcingola.interval.Genome;
import ca.mcgill.mcb.pcingola.snpEffect.Config;
import ca.mcgill.mcb.pcingola.snpEffect.SnpEffectPredictor;
import ca.mcgill.mcb.pcingola.util.Gpr;

import com.telvizo.genepanel.utility.ChromosomeUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Snpeff predictor that also keeps its own Annotations collection; save hands both to
 * AnnotationSerializer.
 */
public class SureCallAnnotator extends SnpEffectPredictor implements Serializable {

	private static final long serialVersionUID = 483952223508960964L;

	/**
	 * Receives every marker passed to add, alongside the inherited markers list.
	 */
	protected Annotations annotations;

	/**
	 * Maps a row key (chromosome_start_end, or the id column in parseClinical) to the columns
	 * gathered for it, in first-insertion order, so output rows keep the order of the input lines.
	 * A repeated key appends more columns to the same row.
	 */
	private LinkedHashMap<String, List<String>> merged = new LinkedHashMap<String, List<String>>();
	/**
	 * Header column names of the clinical file, used by parseClinical to name the info columns of
	 * each row.
	 */
	private String[] clinicalFields = null;
	private String[] gwasFields = null;
	private String[] cosmicFields = null;
	private String[] dbsfnpFields = null;
	private static final int[] useDBCoumns = { 2, 3, 4, 5, 7, 9, 11, 13, 15,
			17, 18, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32 };
	private String[] refSeqFields = { "Chrom", "Start", "Stop", "RefSeqGene",
			"OMIMId", "desc" };

	/**
	 * Line currently being read; the error handlers print it as the offending line.
	 */
	protected String line;
	public final String CLINICAL = "CLINICAL";
	public final String COSMIC = "COSMIC";
	public final String GWAS = "GWAS";
	public final String dbSFNP = "dbSFNP";
	public final String refSeq = "RefSeq";

	/**
	 * Defines the chromosome order: a chromosome's position in this array decides whether a line
	 * counts as earlier or later than the one being processed.
	 */
	public static final String[] chrs = ChromosomeUtil.getChrNames().toArray(new String[0]);
	

	/**
	 * One reader per source type. CLINICAL, COSMIC, GWAS and dbSFNP are matched ignoring case; any
	 * other type is stored under its exact spelling, so RefSeq is only found when given as
	 * "RefSeq".
	 */
	HashMap<String, BufferedReader> sourcesMap = new HashMap<String, BufferedReader>();
	/**
	 * Clinical and RefSeq lines read ahead that belong to a later chromosome, carried between
	 * chromosome passes.
	 */
	private String pendingClinical = null;
	private String pendingRefSeq = null;

	public SureCallAnnotator(Genome genome)
	{
		super(genome);
		this.annotations = new Annotations();
	}

	
	/**
	 * Builds both output paths as dataDir/genomeVersion/<name>.bin and passes them with this
	 * annotator to the serializer.
	 */
	public void save(Config config)
	{		
		String annotationFile = config.getDirData() + "/"
				+ config.getGenome().getVersion() + "/SureCallAnnotations.bin";
		String serializerFile = config.getDirData() + "/"
				+ config.getGenome().getVersion()
				+ "/SureCallAnnotationDetails.bin";
		AnnotationSerializer serializer = new AnnotationSerializer();
		serializer.save(annotationFile, serializerFile, this);
	}
	// Read clinical annotations from a tab separated file with a header line
	private void ReadClinical(String fileName) throws Exception {
		int numAdded = 0;
		// A null reader makes the method return quietly, without reading or printing a total.
		BufferedReader clinicalReader = Gpr.reader(fileName);
		int lineNum = 0;
		if (clinicalReader == null)
			return;

		try {
			line = clinicalReader.readLine();
			// The header sets clinicalFields, which parseClinical uses to name the columns of
			// every later row.
			clinicalFields = line.split("\t");

			// check for format
			if (clinicalFields.length < 7)
				throw new Exception("Invalid file : need at least 6 columns");

			lineNum++;

			lineNum = 1;
			// Any failure, including one in the header, is logged with the current line and its
			// count, then rethrown unchecked.
			while (clinicalReader.ready()) {
				line = clinicalReader.readLine();
				if (parseClinical(line))
					numAdded++;
				lineNum++;
			}

		} catch (Exception e) {
			Gpr.debug("Offending line (lineNum: " + lineNum + "): '" + line
					+ "'");
			throw new RuntimeException(e);
		}
		clinicalReader.close();
		System.out.println(((numAdded > 0) ? "\n" : "") + "\tTotal: "
				+ numAdded + " added.");

	}

	// Parse a clinical line and merge its info columns under its id

	protected boolean parseClinical(String line) {
		try {
			// Columns from the seventh on are stored under their header names. Header names that
			// repeat keep only the last value, and the HashMap returns values in no set order. A
			// row longer than the header throws inside and is rejected as false.
			String[] fields = line.split("\t");
			if (fields.length < 7)
				return false;

			String chromosomeName = fields[0];
			int start = parsePosition(fields[1]);
			int end = parsePosition(fields[2]);
			String id = fields[3];
			int strand = (fields[5].equals("-") ? -1 : 1);
			HashMap<String, String> infoTable = new HashMap<String, String>();
			for (int fieldCount = 6; fieldCount < fields.length; fieldCount++) {
				infoTable.put(clinicalFields[fieldCount], fields[fieldCount]);
			}

			if (id == null)
				id = chromosomeName + "_" + start + "_" + end;
			if (merged.containsKey(id)) {
				List<String> olditems = merged.get(id);
				olditems.addAll(infoTable.values());
			} else {
				List<String> l = new ArrayList<String>();
				l.addAll(infoTable.values());
				merged.put(id, l);
			}
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	// Parse a clinical line of the given chromosome and merge all its columns

	protected boolean parseClinicalChr(String line, String chromosomeNameFilter) {
		try {
			// Keeps every column of the row, not just the info columns. The key is always rebuilt
			// as chromosome_start_end; for example "chr1 100 100 …" merges under "chr1_100_100". A
			// second line at the same position adds its columns to that row.
			String[] fields = line.split("\t");
			if (fields.length < 7)
				return false;
			List<String> finalInfo = new ArrayList<String>();

			String chromosomeName = fields[0];
			if (!chromosomeName.equalsIgnoreCase(chromosomeNameFilter))
				return false;
			int start = parsePosition(fields[1]);
			int end = parsePosition(fields[2]);
			String id = fields[3];
			int strand = (fields[5].equals("-") ? -1 : 1);

			for (int fieldCount = 0; fieldCount < fields.length; fieldCount++) {
				finalInfo.add(fields[fieldCount]);
			}
			if (id == null)
				id = chromosomeName + "_" + start + "_" + end;
			id = chromosomeName + "_" + start + "_" + end;
			if (merged.containsKey(id)) {
				List<String> olditems = merged.get(id);
				olditems.addAll(finalInfo);
			} else {
				List<String> l = new ArrayList<String>();
				l.addAll(finalInfo);
				merged.put(id, l);
			}

			return true;
		} catch (Exception e) {

			return false;
		}

	}

	protected boolean parseRefSeqChr(String line, String chromosomeNameFilter) {
		try {
			// Keeps columns 0 to 3 and column 5 (column 4 is dropped), plus columns 12 and 13 when
			// present and non-empty. Returns true for a line of the filter chromosome even when it
			// has no description and so is not merged; the caller counts it as added.
			String[] fields = line.split("\t");
			if (fields.length < 6)
				return false;

			List<String> finalInfo = new ArrayList<String>();
			String chromosomeName = fields[0];
			if (!chromosomeName.equalsIgnoreCase(chromosomeNameFilter))
				return false;

			finalInfo.add(fields[0]);// chr
			int start = parsePosition(fields[1]);
			finalInfo.add(fields[1]);// start
			int end = parsePosition(fields[2]);
			finalInfo.add(fields[2]);// stop
			String id = fields[3];
			finalInfo.add(fields[3]);// geneId

			int strand = (fields[5].equals("-") ? -1 : 1);
			finalInfo.add(fields[5]);// strand

			boolean ifHasInfo = false;

			if (fields.length > 12 && fields[12] != null
					&& !fields[12].isEmpty()) {
				finalInfo.add(fields[12]);// desc
				ifHasInfo = true;
			}

			if (fields.length > 13 && fields[13] != null
					&& !fields[13].isEmpty()) {
				finalInfo.add(fields[13]);// info
			}

			// only entries with a description are merged
			if (ifHasInfo) {
				if (id == null)
					id = chromosomeName + "_" + start + "_" + end;
				id = chromosomeName + "_" + start + "_" + end;
				if (merged.containsKey(id)) {
					List<String> olditems = merged.get(id);
					olditems.addAll(finalInfo);
				} else {
					List<String> l = new ArrayList<String>();
					l.addAll(finalInfo);
					merged.put(id, l);
				}
			}
			return true;
		} catch (Exception e) {

			return false;
		}

	}

	/**
	 * Adds itemsToAdd to every merged row whose key range overlaps start..end, splitting each key
	 * on "_" into chromosome, start and end. The break assumes keys are in ascending start order.
	 * For example, with keys chr1_100_200 and chr1_300_400, the range 150..320 reaches both rows,
	 * while 210..250 reaches neither.
	 */
	private boolean intersects(int start, int end, List<String> itemsToAdd) {
		boolean ok = false;

		for (String mergedKey : merged.keySet()) {
			String[] mKey = mergedKey.split("_");
			int regionEnd = Integer.parseInt(mKey[2]);
			int regionStart = Integer.parseInt(mKey[1]);
			if (regionEnd < start)
				continue;
			else if (end < regionStart)
				break;
			else if (regionEnd >= start && regionStart <= end) {
				List<String> olditems = merged.get(mergedKey);
				olditems.addAll(itemsToAdd);
				ok = true;
			}
		}
		return ok;
	}

	/**
	 * Case-insensitive linear search. It returns -1 for a name not in chrs, which sorts below
	 * every listed chromosome, so callers skip such lines as earlier ones.
	 */
	private int getIndexChr(String chr) {
		int index = -1;
		for (int i = 0; i < chrs.length; i++)
			if (chrs[i].equalsIgnoreCase(chr)) {
				index = i;
				break;
			}
		return index;
	}

	// Read COSMIC
	private void ReadCOSMIC(String fileName) throws Exception {
		int numAdded = 0;
		int lineNum = 0;
		BufferedReader cosmicReader = Gpr.reader(fileName);
		if (cosmicReader == null)
			return;

		try {
			line = cosmicReader.readLine();
			// Same header check as the clinical reader, but it requires only six columns.
			cosmicFields = line.split("\t");

			// check for format
			if (cosmicFields.length < 6)
				throw new Exception("Invalid file : need at least 6 columns");

			lineNum++;

			lineNum = 1;
			while (cosmicReader.ready()) {
				line = cosmicReader.readLine();
				if (parseCOSMIC(line))
					numAdded++;
				lineNum++;
			}

		} catch (Exception e) {
			Gpr.debug("Offending line (lineNum: " + lineNum + "): '" + line
					+ "'");
			throw new RuntimeException(e);
		}
		cosmicReader.close();
		System.out.println(((numAdded > 0) ? "\n" : "") + "\tTotal: "
				+ numAdded + " added.");

	}

	protected boolean parseCOSMIC(String line) {
		try {
			// Accepts rows of seven or more columns and names the columns from the sixth on by the
			// COSMIC header. A row longer than the header throws inside and yields false.
			String[] fields = line.split("\t");
			if (fields.length < 7)
				return false;
			String chromosomeName = fields[0];
			int start = parsePosition(fields[1]);
			int end = parsePosition(fields[2]);
			String id = null;
			int strand = 1;
			HashMap<String, String> infoTable = new HashMap<String, String>();
			for (int fieldCount = 5; fieldCount < fields.length; fieldCount++) {
				infoTable.put(cosmicFields[fieldCount], fields[fieldCount]);
			}
			if (id == null)
				id = chromosomeName + "_" + start + "_" + end;
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	protected int parsePosition(String posStr) {
		return Gpr.parseIntSafe(posStr);
	}

	/**
	 * Keeps the marker in both the inherited predictor list and the local annotations.
	 */
	public void add(Annotation marker) {
		markers.add(marker);
		annotations.add(marker);

	}

	// split the files into chromosome respectively
	public void AnnotateChromosomeWise(String[] fileNames, String[] annTypes,
			String saveDir) throws IOException {
		// Resetting the readers and pending lines keeps one call's leftover lines out of the next
		// call.
		sourcesMap = new HashMap<String, BufferedReader>();
		pendingClinical = null;
		pendingRefSeq = null;
		// put all the files reader into a hash map
		for (int i = 0; i < annTypes.length; i++) {
			BufferedReader br = Gpr.reader(fileNames[i]);
			if (annTypes[i].equalsIgnoreCase(CLINICAL)) {
				if (br == null)
					throw new IOException("invalid file");

				// The clinical header is consumed here, so only data lines reach the
				// per-chromosome loop.
				line = br.readLine();
				clinicalFields = line.split("\t");
				if (clinicalFields.length < 7)
					throw new IOException(
							"Invalid file : need at least 6 columns");
				else
					sourcesMap.put(CLINICAL, br);
			}

			else if (annTypes[i].equalsIgnoreCase(COSMIC))
				sourcesMap.put(COSMIC, br);

			else if (annTypes[i].equalsIgnoreCase(GWAS))
				sourcesMap.put(GWAS, br);

			else if (annTypes[i].equalsIgnoreCase(dbSFNP))
				sourcesMap.put(dbSFNP, br);
			else
				sourcesMap.put(annTypes[i], br);

		}

		try {
			for (String chrName : chrs) {
				// Each chromosome starts with an empty map, so every output file holds only that
				// chromosome's rows.
				merged = new LinkedHashMap<String, List<String>>();

				BufferedReader brClinical = sourcesMap.get(CLINICAL);
				// One clinical line, left over from the previous chromosome or newly read, is taken
				// before the chromosome test; lines of earlier or unlisted chromosomes are skipped. It
				// decides whether this chromosome gets an output file, and if it matches it is merged first.
				line = (pendingClinical != null) ? pendingClinical : brClinical.readLine();
				pendingClinical = null;
				while (line != null && getIndexChr(line.split("\t")[0]) < getIndexChr(chrName))
					line = brClinical.readLine();
				// Once the clinical file runs out, the loop ends, and no file is written for the
				// chromosomes left in the list.
				if (line == null)
					break;

				String[] fields = line.split("\t");
				// check for format
				if (fields.length < 7)
					throw new IOException("invalid  file");
				String chromosomeName = fields[0];
				// A file saveDir/<chromosome>.txt is written only for chromosomes that have
				// clinical lines. RefSeq lines of chromosomes without such a file are skipped
				// later as earlier chromosomes.
				if (chromosomeName.equalsIgnoreCase(chrName)) {
					String chrFilePath = saveDir + File.separator
							+ chromosomeName + ".txt";
					BufferedWriter bw = new BufferedWriter(new FileWriter(
							chrFilePath));
					// The clinical block is merged before RefSeq, so on a shared key the clinical
					// columns come first in the row.
					parseClinicalChr(line, chromosomeName);
					ReadChrClinical(chromosomeName, brClinical);
					sourcesMap.put(CLINICAL, brClinical);
					BufferedReader brRefSeq = sourcesMap.get(refSeq);
					ReadChrRefSeq(chromosomeName, brRefSeq);
					sourcesMap.put(refSeq, brRefSeq);
					writeChrom(bw);
					bw.flush();
					bw.close();

				}
				else if (getIndexChr(chromosomeName) > getIndexChr(chrName))
					pendingClinical = line;
			}

		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Writes one row per key, with each value followed by a tab, so every row ends with a tab
	 * before its newline.
	 */
	private void writeChrom(BufferedWriter bw) throws IOException {

		for (String mergedKey : merged.keySet()) {
			List<String> values = merged.get(mergedKey);
			StringBuilder sb = new StringBuilder();
			for (String str : values) {
				sb.append(str);
				sb.append("\t");
			}
			sb.append("\n");
			bw.write(sb.toString());
		}
	}

	private void ReadChrClinical(String chromosomeNameFilter,
			BufferedReader clinicalReader) throws Exception {
		int numAdded = 0;
		if (clinicalReader == null)
			return;

		try {
			// Reading stops at the first line that is not of the filter chromosome or that fails
			// to parse. If that line belongs to a later chromosome it is kept for it; otherwise it is not added.
			while (clinicalReader.ready()) {
				// A line this method rejects for an earlier or unlisted chromosome is dropped, not
				// kept.
				line = clinicalReader.readLine();
				if (parseClinicalChr(line, chromosomeNameFilter))
					numAdded++;
				else {
					if (getIndexChr(line.split("\t")[0]) > getIndexChr(chromosomeNameFilter))
						pendingClinical = line;
					break;
				}
			}
			System.out.println("Read:Clinical  " + chromosomeNameFilter
					+ "count " + numAdded + "\n");
		} catch (Exception e) {
			Gpr.debug("Offending line (lineNum: " + "): '" + line + "'");
			throw new RuntimeException(e);
		}

	}

	private void ReadChrRefSeq(String chromosomeNameFilter,
			BufferedReader reader) throws Exception {
		int numAdded = 0;
		if (reader == null)
			return;

		try {
			// A line of a later chromosome ends this chromosome's block and is kept for it; header
			// lines and lines of earlier chromosomes are skipped.
			while (pendingRefSeq != null || reader.ready()) {
				// The pending line is used before the reader, even when the reader reports no more
				// input.
				line = (pendingRefSeq != null) ? pendingRefSeq : reader.readLine();
				pendingRefSeq = null;
				if (parseRefSeqChr(line, chromosomeNameFilter))
					numAdded++;
				else if (getIndexChr(line.split("\t")[0]) > getIndexChr(chromosomeNameFilter)) {
					pendingRefSeq = line;
					break;
				}
			}
			System.out.println("Read:Refseq  " + chromosomeNameFilter
					+ "count " + numAdded + "\n");
		} catch (Exception e) {
			Gpr.debug("Offending line (lineNum: " + "): '" + line + "'");
			throw new RuntimeException(e);
		}

	}

	/**
	 * Sample run: loads the hg19 snpEff configuration and splits one clinical file and one RefSeq
	 * file by chromosome into a folder, printing the stack trace on failure.
	 */
	public static void main(String[] args) {

		String snpEffDb = "hg19";
		String configFile = "H:\\SCRepos\\code\\MutationPipeline\\target\\classes\\config\\snpEff.config";
		Config config = new Config(snpEffDb, configFile);

		SureCallAnnotator annotator = new SureCallAnnotator(config.getGenome());
		String clinical = "H:\\flaggedSnp\\clinSNP_modified.txt";
		String RefSeq = "H:\\flaggedSnp\\Hs_hg19_Gene_20110426_cds.txt";
		
		String[] inputFiles = {clinical,RefSeq};
		String[] types = { annotator.CLINICAL,annotator.refSeq};
		String saveDir = "H:\\flaggedSnp\\temp";
		try
		{
			annotator.AnnotateChromosomeWise(inputFiles, types, saveDir);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}


	public Annotations getAnnotations() {
		return annotations;
	}


	public void setAnnotations(Annotations annotations) {
		this.annotations = annotations;
	}

}
