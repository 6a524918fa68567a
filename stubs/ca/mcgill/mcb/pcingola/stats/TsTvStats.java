// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.stats;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;
import ca.mcgill.mcb.pcingola.vcf.VcfGenotype;

import java.util.List;

/**
 * Transitions (A<->G, C<->T) and transversions of the SNPs of each sample, counting only
 * genotypes of the asked kind: "HOM" (two equal ALT alleles), "HET" (two different alleles, one
 * ALT at least) or "ANY" (any genotype with an ALT allele).
 */
public class TsTvStats {
	private final List<String> sampleNames;
	private final String genotypeKind;
	private final long[] transitions, transversions;

	public TsTvStats(List<String> sampleNames, String genotypeKind) {
		this.sampleNames = sampleNames;
		this.genotypeKind = genotypeKind.toUpperCase();
		transitions = new long[sampleNames.size()];
		transversions = new long[sampleNames.size()];
	}

	public static boolean isTransition(String ref, String alt) {
		String change = ref.toUpperCase() + alt.toUpperCase();
		return change.equals("AG") || change.equals("GA") || change.equals("CT") || change.equals("TC");
	}

	public void sample(VcfEntry ve) {
		if (!ve.isSnp()) return;
		String[] alts = ve.getAlts();
		List<VcfGenotype> gts = ve.getVcfGenotypes();
		for (int i = 0; i < gts.size() && i < transitions.length; i++) {
			String gt = gts.get(i).get("GT");
			if (gt == null || gt.contains(".")) continue;
			String[] a = gt.split("[/|]");
			int alt = 0; // ALT allele counted (1-based)
			boolean hom = true;
			for (String allele : a) {
				if (!allele.equals(a[0])) hom = false;
				int n = Integer.parseInt(allele);
				if (n > 0) alt = n;
			}
			if (alt == 0 || alt > alts.length) continue;
			boolean count = genotypeKind.equals("ANY") || (genotypeKind.equals("HOM") ? hom : !hom);
			if (!count) continue;
			if (isTransition(ve.getRef(), alts[alt - 1])) transitions[i]++;
			else transversions[i]++;
		}
	}

	/**
	 * Comma separated table: a row of sample names and 'Total', then Transitions, Transversions
	 * and Ts/Tv rows (a ratio with no transversions prints as Infinity or NaN)
	 */
	@Override
	public String toString() {
		StringBuilder names = new StringBuilder("Sample");
		StringBuilder ts = new StringBuilder("Transitions");
		StringBuilder tv = new StringBuilder("Transversions");
		StringBuilder ratio = new StringBuilder("Ts/Tv");
		long tsTotal = 0, tvTotal = 0;
		for (int i = 0; i < transitions.length; i++) {
			names.append(',').append(sampleNames.get(i));
			ts.append(',').append(transitions[i]);
			tv.append(',').append(transversions[i]);
			ratio.append(',').append(String.format(java.util.Locale.ROOT, "%.3f", ((double) transitions[i]) / transversions[i]));
			tsTotal += transitions[i];
			tvTotal += transversions[i];
		}
		names.append(",Total");
		ts.append(',').append(tsTotal);
		tv.append(',').append(tvTotal);
		ratio.append(',').append(String.format(java.util.Locale.ROOT, "%.3f", ((double) tsTotal) / tvTotal));
		return names + "\n" + ts + "\n" + tv + "\n" + ratio + "\n";
	}
}
