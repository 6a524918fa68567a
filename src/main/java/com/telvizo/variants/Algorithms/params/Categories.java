package com.telvizo.variants.Algorithms.params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's variant categories: each category name with its list of attributes. An attribute is
 * a condition on one VCF field, written "FIELD OPERATOR VALUE" (for example "EFF.IMPACT = HIGH" or
 * "QUAL >= 30"), or a bare field name that holds when the field is present. Categories keep the
 * order of the map they are made from; the last one is the default category.
 */
public class Categories {

	/**
	 * LinkedHashMap keeps insertion order, which fixes the category numbers.
	 */
	private final LinkedHashMap<String, List<String>> categories = new LinkedHashMap<String, List<String>>();

	public Categories(Map<String, ? extends List<String>> categoryAttributes) {
		if (categoryAttributes != null) {
			for (Map.Entry<String, ? extends List<String>> e : categoryAttributes.entrySet()) {
				// Each list is copied, and a null list becomes empty.
				List<String> attributes = new ArrayList<String>();
				if (e.getValue() != null) {
					attributes.addAll(e.getValue());
				}
				this.categories.put(e.getKey(), attributes);
			}
		}
	}

	/**
	 * @return category name to attribute list, in category order
	 */
	public Map<String, List<String>> getCategories() {
		// This is the live map, so changes made to it alter the categories.
		return categories;
	}

	public int NumberofCategories() {
		return categories.size();
	}

	/**
	 * Each category as one filter expression: its attributes in brackets, joined with "|".
	 */
	public HashMap<String, String> getExpressions() {
		// The LinkedHashMap keeps category order behind the HashMap type.
		HashMap<String, String> expressions = new LinkedHashMap<String, String>();
		for (Map.Entry<String, List<String>> e : categories.entrySet()) {
			StringBuilder sb = new StringBuilder();
			for (String attribute : e.getValue()) {
				if (sb.length() > 0) {
					sb.append(" | ");
				}
				// ["QUAL >= 30", " EFF.IMPACT = HIGH"] gives "(QUAL >= 30) | (EFF.IMPACT = HIGH)".
				// No attributes gives "".
				sb.append("(").append(attribute.trim()).append(")");
			}
			expressions.put(e.getKey(), sb.toString());
		}
		return expressions;
	}
}
