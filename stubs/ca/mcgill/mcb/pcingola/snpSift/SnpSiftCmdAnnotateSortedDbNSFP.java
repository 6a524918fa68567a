// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.snpSift;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.interval.Chromosome;
import ca.mcgill.mcb.pcingola.util.Gpr;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Annotates a VCF file from dbNSFP: every file of a folder (name order) is tab separated, its
 * first line a header ('#' allowed) and its first columns chromosome, one-based position, ref and
 * alt. An entry whose chromosome, position, REF and an ALT match a line gets each further column
 * with a value (not '.') as INFO 'dbnsfp' + column name (blanks, ';' and '=' as '_').
 * Arguments: [-v] dbNSFP_folder file.vcf
 */
public class SnpSiftCmdAnnotateSortedDbNSFP {
	/**
	 * SnpSift's dbnsfp command names the added fields 'dbNSFP_' plus the column name; this stub
	 * uses 'dbnsfp' with no separator.
	 */
	public static final String INFO_PREFIX = "dbnsfp";
	private boolean verbose;
	private String dbFolder;
	private String vcfFile;

	public SnpSiftCmdAnnotateSortedDbNSFP(String[] args) {
		List<String> rest = new ArrayList<String>();
		for (String a : args) {
			if (a == null) continue;
			if (a.equals("-v")) verbose = true;
			else rest.add(a);
		}
		if (rest.size() != 2) throw new IllegalArgumentException("Usage: dbnsfp [-v] dbNSFP_folder file.vcf");
		dbFolder = rest.get(0);
		vcfFile = rest.get(1);
	}

	private static String key(String chr, int pos, String ref, String alt) {
		return Chromosome.simpleName(chr) + ":" + pos + ":" + ref.toUpperCase() + ":" + alt.toUpperCase();
	}

	private static String clean(String s) {
		return s.trim().replaceAll("[\\s;=]+", "_");
	}

	/**
	 * Write the annotated VCF file
	 */
	public void run(String outputFile) throws IOException {
		VcfFileIterator vcf = new VcfFileIterator(vcfFile);
		List<VcfEntry> entries = vcf.load();

		// Keys wanted
		HashSet<String> wanted = new HashSet<String>();
		for (VcfEntry ve : entries)
			for (String alt : ve.getAlts())
				wanted.add(key(ve.getChromosomeNameOri(), ve.getStart() + 1, ve.getRef(), alt));

		// Scan the database files for them
		HashMap<String, String[]> rowByKey = new HashMap<String, String[]>();
		HashMap<String, String[]> headerByKey = new HashMap<String, String[]>();
		File[] files = new File(dbFolder).listFiles();
		if (files == null) throw new IOException("Cannot read dbNSFP folder '" + dbFolder + "'");
		Arrays.sort(files);
		for (File file : files) {
			if (!file.isFile() || file.getName().startsWith(".")) continue;
			if (verbose) System.err.println("Reading dbNSFP file '" + file + "'");
			BufferedReader reader = Gpr.reader(file.getPath());
			if (reader == null) throw new IOException("Cannot read '" + file + "'");
			String line = reader.readLine();
			if (line == null) {
				reader.close();
				continue;
			}
			String[] columns = (line.startsWith("#") ? line.substring(1) : line).split("\t");
			while ((line = reader.readLine()) != null) {
				String[] f = line.split("\t", -1);
				if (f.length < 4) continue;
				String k = key(f[0], Gpr.parseIntSafe(f[1]), f[2], f[3]);
				if (wanted.contains(k) && !rowByKey.containsKey(k)) {
					rowByKey.put(k, f);
					headerByKey.put(k, columns);
				}
			}
			reader.close();
		}

		// Annotate and write
		LinkedHashSet<String> added = new LinkedHashSet<String>();
		for (VcfEntry ve : entries) {
			for (String alt : ve.getAlts()) {
				String k = key(ve.getChromosomeNameOri(), ve.getStart() + 1, ve.getRef(), alt);
				String[] row = rowByKey.get(k);
				if (row == null) continue;
				String[] columns = headerByKey.get(k);
				for (int i = 4; i < row.length && i < columns.length; i++) {
					if (row[i].isEmpty() || row[i].equals(".")) continue;
					String name = INFO_PREFIX + clean(columns[i]);
					ve.addInfo(name, clean(row[i]));
					added.add(name);
				}
				break;
			}
		}

		for (String name : added)
			vcf.addHeader("##INFO=<ID=" + name + ",Number=A,Type=String,Description=\"dbNSFP " + name.substring(INFO_PREFIX.length()) + "\">");
		try (BufferedWriter out = new BufferedWriter(new FileWriter(outputFile))) {
			out.write(vcf.getHeader());
			out.write("\n");
			for (VcfEntry ve : entries) {
				out.write(ve.toString());
				out.write("\n");
			}
		}
	}
}
