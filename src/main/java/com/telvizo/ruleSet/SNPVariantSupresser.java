package com.telvizo.ruleSet;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.ruleSet.ImportRuleSetForAnalysis.Rule;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Suppresses the variants that a rule set's SUPPRESS_VARIANT rules name, and those lying in the
 * regions of its selected SNP track.
 */
public class SNPVariantSupresser {

	private static Logger objLogger = Logger.getLogger(SNPVariantSupresser.class.getName());

	private final List<VcfEntry> variants;
	private final List<Rule> autoSuppress;
	private final String trackName;
	private final String trackFile;
	private final double overlapPercentage;

	public SNPVariantSupresser(List<VcfEntry> variants, List<Rule> autoSuppress, String trackName, String trackFile,
			double overlapPercentage) {
		this.variants = variants;
		this.autoSuppress = autoSuppress;
		this.trackName = trackName;
		this.trackFile = trackFile;
		this.overlapPercentage = overlapPercentage;
	}

	/**
	 * The suppressed variants, each with its Suppress value ("true"). A track region suppresses a
	 * variant it overlaps; with useOverlapPercentage it must cover at least the rule set's overlap
	 * percentage of the variant's REF bases.
	 */
	public Map<VcfEntry, String> applySupression(boolean useOverlapPercentage) throws IOException {
		// Read again on each call; with no track file, only SUPPRESS_VARIANT rules apply.
		List<Rule> track = ImportRuleSetForAnalysis.readTrack(trackFile);
		Map<VcfEntry, String> suppressed = new LinkedHashMap<>();
		int byTrack = 0;
		for (VcfEntry variant : variants) {
			boolean hit = false;
			// Named variants are checked first and are never counted as suppressed by track.
			for (Rule rule : autoSuppress) {
				if (rule.isFor(variant)) {
					hit = true;
					break;
				}
			}
			// The loop ends at the first covering region, so byTrack counts variants, not regions.
			for (int i = 0; !hit && i < track.size(); i++) {
				// The end is inclusive, hence +1. REF "ACG" at start 99 gives [99,102), and region
				// [100,200) covers 2 of 3 bases, about 66.7.
				double covered = track.get(i).percentCovered(variant.getChromosomeNameOri(), variant.getStart(),
						variant.getEnd() + 1);
				if (covered > 0 && (!useOverlapPercentage || covered >= overlapPercentage)) {
					hit = true;
					byTrack++;
				}
			}
			if (hit) {
				// The LinkedHashMap keeps the variants' order.
				suppressed.put(variant, "true");
			}
		}
		objLogger.info(suppressed.size() + " variants suppressed, " + byTrack + " by track " + trackName);
		return suppressed;
	}
}
