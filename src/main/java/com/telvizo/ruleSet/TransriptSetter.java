package com.telvizo.ruleSet;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.ruleSet.ImportRuleSetForAnalysis.Rule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes the transcript a CHANGE_TRANSCRIPT rule names the selected primary effect of its variant.
 */
public class TransriptSetter {

	private final List<VcfEntry> variants;
	private final List<Rule> rules;

	public TransriptSetter(List<VcfEntry> variants, List<Rule> rules) {
		this.variants = variants;
		this.rules = rules;
	}

	/**
	 * The variants whose selected effect changes, with the index (in the EFF value) of the effect
	 * on the rule's transcript. A variant without that transcript keeps its effect.
	 */
	public Map<VcfEntry, Integer> apply() {
		Map<VcfEntry, Integer> changed = new LinkedHashMap<>();
		for (VcfEntry variant : variants) {
			String effects = variant.getInfo("EFF");
			// A variant without EFF is skipped even if a rule names it.
			if (effects == null) {
				continue;
			}
			for (Rule rule : rules) {
				if (!rule.isFor(variant)) {
					continue;
				}
				int count = effects.split(",").length;
				for (int i = 0; i < count; i++) {
					String[] transcript = variant.getPrimaryEffectTranscript(effects, i, "EFF.GENE");
					// Matched against the rule's TRANSCRIPT_ID; a rule without one matches no
					// effect.
					if (transcript != null && rule.getValue(2) != null && rule.getValue(2).equals(transcript[0])) {
						// An effect that is already selected is left out of the result.
						if (!Integer.toString(i).equals(variant.getInfo("SEL_PRIMARY_EFF"))) {
							changed.put(variant, i);
						}
						break;
					}
				}
				// Only the first rule naming the variant is used, even when its transcript is not
				// found.
				break;
			}
		}
		return changed;
	}
}
