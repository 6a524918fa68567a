// Stand-in for the outside org.flings library (not served by any package registry), written from the project's callers.
package org.flings.vcf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Converts a VCF file to VCF 4.2. Arguments: variant kind ("SNP"), export format, input VCF,
 * output VCF. The output says "##fileformat=VCFv4.2", has a "##contig" line for every sequence of
 * the dictionary (the lines of a sequence dictionary, "@SQ SN:name LN:length"), declares every
 * INFO field its records use, and has no white space inside INFO values (it becomes "_").
 * The two flags are taken as given; they do not change the conversion.
 */
public class FormatConverter {

	public static void convertVCF(String[] args, boolean flag, boolean isGermline) throws Exception {
		convertVCF(args, flag, null, isGermline);
	}

	public static void convertVCF(String[] args, boolean flag, List<String> dictionary, boolean isDNA) throws Exception {
		if (args == null || args.length < 4) {
			throw new IllegalArgumentException("expected: kind format input.vcf output.vcf");
		}
		File input = new File(args[2]);
		if (!input.canRead()) {
			throw new IOException("VCF file not accessible: " + args[2]);
		}
		List<String> meta = new ArrayList<String>();
		String columnsLine = null;
		List<String[]> records = new ArrayList<String[]>();
		Set<String> infoKeys = new LinkedHashSet<String>();
		try (BufferedReader in = new BufferedReader(new FileReader(input))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.isEmpty()) continue;
				if (line.startsWith("##")) {
					if (!line.startsWith("##fileformat=")) meta.add(line);
				} else if (line.startsWith("#")) {
					columnsLine = line;
				} else {
					String[] f = line.split("\t", -1);
					if (f.length > 7 && !f[7].equals(".")) {
						StringBuilder info = new StringBuilder();
						for (String kv : f[7].split(";")) {
							if (kv.isEmpty()) continue;
							int eq = kv.indexOf('=');
							infoKeys.add(eq < 0 ? kv : kv.substring(0, eq));
							if (info.length() > 0) info.append(';');
							info.append(kv.replaceAll("\\s+", "_"));
						}
						f[7] = info.length() == 0 ? "." : info.toString();
					}
					records.add(f);
				}
			}
		}
		List<String> header = new ArrayList<String>();
		header.add("##fileformat=VCFv4.2");
		header.addAll(meta);
		if (dictionary != null) {
			for (String sq : dictionary) {
				if (!sq.startsWith("@SQ")) continue;
				String name = null, length = null;
				for (String field : sq.split("\t")) {
					if (field.startsWith("SN:")) name = field.substring(3);
					else if (field.startsWith("LN:")) length = field.substring(3);
				}
				if (name == null || hasMeta(meta, "##contig=<ID=" + name + ",", "##contig=<ID=" + name + ">")) continue;
				header.add("##contig=<ID=" + name + (length != null ? ",length=" + length : "") + ">");
			}
		}
		for (String key : infoKeys) {
			if (!hasMeta(meta, "##INFO=<ID=" + key + ",", "##INFO=<ID=" + key + ">")) {
				header.add("##INFO=<ID=" + key + ",Number=.,Type=String,Description=\"" + key + "\">");
			}
		}
		header.add(columnsLine != null ? columnsLine : "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO");
		File output = new File(args[3]);
		if (output.getAbsoluteFile().getParentFile() != null) output.getAbsoluteFile().getParentFile().mkdirs();
		try (BufferedWriter out = new BufferedWriter(new FileWriter(output))) {
			for (String h : header) {
				out.write(h);
				out.write("\n");
			}
			for (String[] f : records) {
				out.write(String.join("\t", f));
				out.write("\n");
			}
		}
	}

	private static boolean hasMeta(List<String> meta, String prefix, String whole) {
		for (String m : meta) {
			if (m.startsWith(prefix) || m.equals(whole)) return true;
		}
		return false;
	}
}
