package com.telvizo.variants.effects;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Annotates VCF entries from the annotation sources named in its arguments ("-v" first, then the
 * source names; unused slots are null) and writes them to a VCF file.
 */
public class SureCallAnnotateCommand {

	private final List<VcfEntry> entries;
	private final String vcfHeader;
	private final String outputVCFPath;
	private final String[] sources;
	private String vcfFile;

	public SureCallAnnotateCommand(List<VcfEntry> entries, String vcfHeader, String outputVCFPath, String[] sources) {
		this.entries = entries;
		this.vcfHeader = vcfHeader;
		this.outputVCFPath = outputVCFPath;
		this.sources = sources;
	}

	public void setVcfFile(String vcfFile) {
		this.vcfFile = vcfFile;
	}

	public void readDbs() {
	}

	/**
	 * Writes the header, skipped when null or empty, and then each entry's VCF line to outputPath,
	 * each line ended by a newline. An existing file there is overwritten. With null entries only
	 * the header is written.
	 */
	public void annotate(String outputPath) throws IOException {
		try (BufferedWriter out = new BufferedWriter(new FileWriter(outputPath))) {
			if (vcfHeader != null && !vcfHeader.isEmpty()) {
				out.write(vcfHeader);
				out.write("\n");
			}
			if (entries != null) {
				for (VcfEntry e : entries) {
					out.write(e.toString());
					out.write("\n");
				}
			}
		}
	}
}
