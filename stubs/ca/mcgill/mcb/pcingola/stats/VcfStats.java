// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.stats;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

/**
 * Counts of VCF entries sampled, by kind of change
 */
public class VcfStats {
	private final CountByType countByChangeType = new CountByType();

	public void sample(VcfEntry vcfEntry) {
		countByChangeType.inc(String.valueOf(vcfEntry.getChangeType()), 1);
	}
}
