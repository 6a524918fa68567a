package com.telvizo.ruleSet;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.ruleSet.ImportRuleSetForAnalysis.Rule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives variants the category their RECATEGORIZE rule names.
 */
public class VariantRecategorizor {

	private final List<VcfEntry> variants;
	private final List<Rule> rules;
	private final boolean considerOldCategory;

	public VariantRecategorizor(List<VcfEntry> variants, List<Rule> rules, boolean considerOldCategory) {
		this.variants = variants;
		this.rules = rules;
		this.considerOldCategory = considerOldCategory;
	}

	/**
	 * The variants whose category changes, with the new category. Only rules made under the job's
	 * category template apply (category numbers belong to a template); when the old category is
	 * considered, a rule applies only to a variant whose Category is still the rule's old one.
	 */
	public Map<VcfEntry, String> apply(String templateName) {
		Map<VcfEntry, String> recategorized = new LinkedHashMap<>();
		for (VcfEntry variant : variants) {
			String category = variant.getInfo("Category");
			for (Rule rule : rules) {
				// String.valueOf keeps a missing TEMPLATE column from throwing; such a rule is
				// skipped for any real template name.
				if (!rule.isFor(variant) || !String.valueOf(rule.getValue(2)).equals(templateName)) {
					continue;
				}
				// A variant without a Category never equals the rule's old category here, so it is
				// skipped.
				if (considerOldCategory && !String.valueOf(rule.getValue(3)).equals(category)) {
					continue;
				}
				String newCategory = rule.getValue(4);
				// A variant already in the new category, or a rule without one, changes nothing.
				if (newCategory != null && !newCategory.equals(category)) {
					recategorized.put(variant, newCategory);
				}
				// The first applicable rule ends the search even when it changed nothing. Rules
				// skipped above do not end it.
				break;
			}
		}
		return recategorized;
	}
}
