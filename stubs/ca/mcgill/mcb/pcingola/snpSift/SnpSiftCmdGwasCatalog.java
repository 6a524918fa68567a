// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.snpSift;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.interval.Chromosome;
import ca.mcgill.mcb.pcingola.util.Gpr;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Annotates a VCF file with a GWAS catalog: a tab separated file whose header names the columns
 * 'Chr_id' (chromosome), 'Chr_pos' (one-based position) and 'Disease/Trait'. Entries at a
 * catalog position get INFO GWASCAT = the traits there (comma separated, blanks as '_').
 * Arguments: catalog.txt file.vcf
 */
public class SnpSiftCmdGwasCatalog {
	public static final String INFO_NAME = "GWASCAT";
	private final String catalogFile;
	private final String vcfFile;
	private HashMap<String, List<String>> traitsByPos;

	public SnpSiftCmdGwasCatalog(String[] args) {
		if (args.length != 2) throw new IllegalArgumentException("Usage: gwasCat catalog.txt file.vcf");
		catalogFile = args[0];
		vcfFile = args[1];
	}

	/**
	 * Read the catalog
	 */
	public void readDb() {
		traitsByPos = new HashMap<String, List<String>>();
		BufferedReader reader = Gpr.reader(catalogFile);
		if (reader == null) throw new RuntimeException("Cannot read GWAS catalog '" + catalogFile + "'");
		try {
			String line = reader.readLine();
			if (line == null) throw new RuntimeException("Empty GWAS catalog '" + catalogFile + "'");
			List<String> header = java.util.Arrays.asList(line.split("\t"));
			int chrCol = header.indexOf("Chr_id"), posCol = header.indexOf("Chr_pos"), traitCol = header.indexOf("Disease/Trait");
			if (chrCol < 0 || posCol < 0 || traitCol < 0) throw new RuntimeException("GWAS catalog '" + catalogFile + "' needs columns Chr_id, Chr_pos and Disease/Trait");
			while ((line = reader.readLine()) != null) {
				String[] f = line.split("\t", -1);
				if (f.length <= Math.max(chrCol, Math.max(posCol, traitCol)) || f[chrCol].isEmpty() || f[posCol].isEmpty()) continue;
				String key = key(f[chrCol], Gpr.parseIntSafe(f[posCol]));
				traitsByPos.computeIfAbsent(key, k -> new ArrayList<String>()).add(f[traitCol].trim().replaceAll("[\\s;=,]+", "_"));
			}
			reader.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static String key(String chr, int pos) {
		return Chromosome.simpleName(chr) + ":" + pos;
	}

	/**
	 * Write the annotated VCF file
	 */
	public void annotate(String outputFile) throws IOException {
		if (traitsByPos == null) readDb();
		VcfFileIterator vcf = new VcfFileIterator(vcfFile);
		vcf.addHeader("##INFO=<ID=" + INFO_NAME + ",Number=.,Type=String,Description=\"GWAS catalog trait\">");
		try (BufferedWriter out = new BufferedWriter(new FileWriter(outputFile))) {
			out.write(vcf.getHeader());
			out.write("\n");
			for (VcfEntry ve : vcf) {
				List<String> traits = traitsByPos.get(key(ve.getChromosomeNameOri(), ve.getStart() + 1));
				if (traits != null) ve.addInfo(INFO_NAME, String.join(",", traits));
				out.write(ve.toString());
				out.write("\n");
			}
		}
		vcf.close();
	}
}
