// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.snpSift;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.stats.TsTvStats;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

/**
 * Transition / transversion counts of a VCF file. Arguments: 'tstv' genotypeKind (HOM, HET or
 * ANY) file.vcf
 */
public class SnpSiftCmdTsTv {
	private final String genotypeKind;
	private final String vcfFile;

	public SnpSiftCmdTsTv(String[] args) {
		if (args.length != 3) throw new IllegalArgumentException("Usage: tstv [HOM|HET|ANY] file.vcf");
		genotypeKind = args[1];
		vcfFile = args[2];
	}

	public TsTvStats run() {
		if (ca.mcgill.mcb.pcingola.util.Gpr.reader(vcfFile) == null) throw new RuntimeException("Cannot read VCF file '" + vcfFile + "'");
		VcfFileIterator vcf = new VcfFileIterator(vcfFile);
		TsTvStats stats = new TsTvStats(vcf.getSampleNames(), genotypeKind);
		for (VcfEntry ve : vcf)
			stats.sample(ve);
		vcf.close();
		return stats;
	}
}
