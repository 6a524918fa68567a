package com.telvizo.mutation.steps.filebasedAnnotations;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.steps.annotations.IAnnotator;
import com.telvizo.variants.Algorithms.factory.AnnotatorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Annotates variants from the job's design VCF file, as ClinVarAnnotator does from ClinVar: the
 * first non-null entry of each group is annotated, keyed "chr:position:firstAlt" (1-based
 * position), and "HEADER" holds the column names. Returns null when the design file has no
 * annotator or there is nothing to annotate.
 */
public class DesignAnnotator implements Callable<HashMap<String, String[]>> {

	private final ArrayList<VcfEntry> vcfEntries = new ArrayList<VcfEntry>();
	private IAnnotator designAnnotator;

	public DesignAnnotator(AnnotatorFactory annotatorFactory, SureCallJobArguements sureCallJobArguements,
			ArrayList<ArrayList<VcfEntry>> vcfEntries) {
		String designVcf = sureCallJobArguements.getDesignVCFFile();
		if (designVcf != null && !designVcf.trim().isEmpty()) {
			// A null or blank design path leaves the annotator null, and call then returns null.
			designAnnotator = annotatorFactory.getAnnotatorFor(designVcf);
		}
		if (vcfEntries != null) {
			for (ArrayList<VcfEntry> group : vcfEntries) {
				// Only the first non-null entry of a group is kept; a group that is all nulls adds
				// nothing.
				for (VcfEntry entry : group) {
					if (entry != null) {
						this.vcfEntries.add(entry);
						break;
					}
				}
			}
		}
	}

	@Override
	public HashMap<String, String[]> call() throws Exception {
		if (designAnnotator == null || vcfEntries.isEmpty())
			return null;
		HashMap<String, String[]> annotatedData = new HashMap<String, String[]>();
		for (VcfEntry vcfEntry : vcfEntries) {
			String[] values = designAnnotator.getAnnotations(vcfEntry);
			// Entries with no matching record (null) or with no values are left out of the map.
			if (values != null && values.length > 0) {
				// getStart is 0-based, so +1 gives the VCF POS: start 99 with ALT T on chr1 gives
				// "chr1:100:T".
				annotatedData.put(vcfEntry.getChromosomeName() + ":" + (vcfEntry.getStart() + 1) + ":"
						+ vcfEntry.getAlts()[0], values);
			}
		}
		// Added even when no entry matched, so a non-null result always holds "HEADER".
		annotatedData.put("HEADER", designAnnotator.getAnnotatedColumns());
		return annotatedData;
	}
}
