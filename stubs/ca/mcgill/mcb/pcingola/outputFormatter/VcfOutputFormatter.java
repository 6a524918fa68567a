// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.outputFormatter;

import ca.mcgill.mcb.pcingola.interval.Gene;
import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.interval.SeqChange;
import ca.mcgill.mcb.pcingola.snpEffect.ChangeEffect;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import java.util.LinkedHashSet;

/**
 * Formats the effects of a VCF entry as an EFF info value: comma separated
 * 'EFFECT(IMPACT|FUNCLASS|CODON|AA|AA_LEN|GENE|BIOTYPE|CODING|TRID|EXID|GT)', where only the
 * region is known: codon, amino acid, functional class, biotype and coding fields stay empty. GT is the number of
 * the ALT (1 for the first) the effect is of.
 */
public class VcfOutputFormatter extends OutputFormatter {
	private VcfEntry vcfEntry;

	/**
	 * New section for an entry: forget the effects so far
	 */
	public void startSection(VcfEntry vcfEntry) {
		this.vcfEntry = vcfEntry;
		changeEffects.clear();
	}

	/**
	 * Section of one change of the entry (effects go on adding to the entry's section)
	 */
	public void startSection(SeqChange seqChange) {
	}

	/**
	 * End of a change's section: nothing is printed here, the effects are read with getEffectString
	 */
	public void printSection(SeqChange seqChange) {
	}

	/**
	 * EFF value for the entry's effects (distinct effects, in the order added)
	 */
	public String getEffectString(VcfEntry vcfEntry) {
		LinkedHashSet<String> effs = new LinkedHashSet<String>();
		for (ChangeEffect ce : changeEffects) {
			Gene gene = ce.getGene();
			Marker tr = ce.getTranscript();
			Marker ex = ce.getExon();
			String gt = "";
			SeqChange sc = ce.getSeqChange();
			if (sc != null && vcfEntry != null) {
				String[] alts = vcfEntry.getAlts();
				for (int i = 0; i < alts.length; i++)
					if (alts[i].equals(sc.getChange())) gt = Integer.toString(i + 1);
			}
			String geneName = gene != null ? gene.getGeneName() : "";
			effs.add(ce.getEffectType() + "(" + ce.getEffectImpact() + "|||||" + geneName + "|" //
					+ "|" + "|" + (tr != null ? tr.getId() : "") + "|" + (ex != null ? ex.getId() : "") + "|" + gt + ")");
		}
		return String.join(",", effs);
	}
}
