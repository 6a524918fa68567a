package com.telvizo.variants.Algorithms;

import com.telvizo.variants.Algorithms.params.Categories;

import java.util.List;
import java.util.Map;

/**
 * Makes one decision rule per category, in category order, so that a rule's index in the array
 * is the category number written to the "Category" INFO field.
 */
public class SureCallRulesFactory {

	private final Categories categories;

	public SureCallRulesFactory(Categories categories) {
		this.categories = categories;
	}

	/**
	 * The order comes from the Categories map, so rules[i] and getNames()[i] name the same
	 * category.
	 */
	public SureCallDecisionRule[] createRules() {
		Map<String, List<String>> cats = categories.getCategories();
		// No categories gives an empty array.
		SureCallDecisionRule[] rules = new SureCallDecisionRule[cats.size()];
		int i = 0;
		for (Map.Entry<String, List<String>> e : cats.entrySet()) {
			rules[i++] = new SureCallDecisionRule(e.getKey(), e.getValue());
		}
		return rules;
	}

	public String[] getNames() {
		return categories.getCategories().keySet().toArray(new String[0]);
	}
}
