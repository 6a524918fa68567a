package com.telvizo.variants.Algorithms;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The decision rule of one category. Each attribute of the category is a condition
 * "FIELD OPERATOR VALUE" (operators =, ==, !=, >, >=, <, <=) or a bare field name; evaluate scores
 * a call by the fraction of the conditions it meets, from 0 (none) to 1 (all).
 *
 * Fields are the fixed VCF columns (CHROM, POS, ID, REF, ALT, QUAL, FILTER), a sub-field of the
 * effect annotation (EFF.EFFECT, EFF.IMPACT: met when any of the call's effects meets it), or an
 * INFO field. A field the call does not carry does not meet the condition. Numbers compare as
 * numbers, other values as text without regard to case.
 */
public class SureCallDecisionRule {

	/**
	 * At an equal position the earlier entry wins, so ">=" beats ">" and "==" beats "=" in "QUAL
	 * >= 30".
	 */
	private static final String[] OPERATORS = { ">=", "<=", "!=", "==", "=", ">", "<" };

	private final String name;
	private final List<String[]> conditions = new ArrayList<String[]>();

	public SureCallDecisionRule(String name, List<String> attributes) {
		this.name = name;
		for (String attribute : attributes) {
			String[] condition = parse(attribute.trim());
			if (condition != null) {
				conditions.add(condition);
			}
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Without conditions a rule scores 0.
	 */
	public float evaluate(VcfEntry entry) {
		if (conditions.isEmpty()) {
			return 0f;
		}
		int met = 0;
		for (String[] condition : conditions) {
			if (holds(entry, condition)) {
				met++;
			}
		}
		// For example, 2 of 3 conditions met scores about 0.667.
		return ((float) met) / conditions.size();
	}

	/**
	 * @return field, operator, value; operator and value null for a bare field; null when empty
	 */
	private static String[] parse(String attribute) {
		if (attribute.isEmpty()) {
			return null;
		}
		int best = -1;
		String op = null;
		for (String o : OPERATORS) {
			int idx = attribute.indexOf(o);
			// An operator at index 0 is not taken, because a field name must come before it.
			if (idx > 0 && (best < 0 || idx < best)) {
				best = idx;
				op = o;
			}
		}
		if (op == null) {
			return new String[] { attribute, null, null };
		}
		String value = attribute.substring(best + op.length()).trim();
		// One pair of matching quotes is removed. The length check leaves a lone quote character
		// as it is.
		if (value.length() > 1 && (value.startsWith("'") && value.endsWith("'") || value.startsWith("\"") && value.endsWith("\""))) {
			value = value.substring(1, value.length() - 1);
		}
		return new String[] { attribute.substring(0, best).trim(), op, value };
	}

	private static boolean holds(VcfEntry entry, String[] condition) {
		// A field with no values fails, even a bare one. A bare field holds on any value.
		for (String actual : values(entry, condition[0])) {
			if (condition[1] == null || compare(actual, condition[1], condition[2])) {
				return true;
			}
		}
		return false;
	}

	private static List<String> values(VcfEntry entry, String field) {
		List<String> values = new ArrayList<String>();
		String v = null;
		switch (field) {
		case "CHROM":
			v = entry.getChromosomeName();
			break;
		case "POS":
			// The position is one more than getStart(), the 1-based VCF column.
			v = "" + (entry.getStart() + 1);
			break;
		case "ID":
			v = entry.getId();
			break;
		case "REF":
			v = entry.getRef();
			break;
		case "ALT":
			v = entry.getAltsStr();
			break;
		case "QUAL":
			v = "" + entry.getQuality();
			break;
		case "FILTER":
			v = entry.getFilterPass();
			break;
		default:
			if (field.startsWith("EFF.")) {
				effectValues(entry.getInfo("EFF"), field.substring(4), values);
				return values;
			}
			v = entry.getInfo(field);
		}
		// An empty value counts as the field being absent.
		if (v != null && !v.isEmpty()) {
			values.add(v);
		}
		return values;
	}

	/**
	 * EFF holds comma separated effects "EFFECT(IMPACT|...)".
	 */
	private static void effectValues(String eff, String sub, List<String> values) {
		if (eff == null || eff.isEmpty()) {
			return;
		}
		// "MISSENSE(MODERATE|...)" gives EFFECT "MISSENSE" and IMPACT "MODERATE". An effect
		// without "(" gives its whole text as EFFECT and no IMPACT. Other sub-fields give no
		// values.
		for (String effect : eff.split(",")) {
			int open = effect.indexOf('(');
			if (sub.equals("EFFECT")) {
				values.add(open < 0 ? effect : effect.substring(0, open));
			} else if (sub.equals("IMPACT") && open >= 0) {
				values.add(effect.substring(open + 1).split("[|)]")[0]);
			}
		}
	}

	private static boolean compare(String actual, String op, String expected) {
		int cmp;
		try {
			// Numbers compare only when both sides parse, so "30.0" equals "30". Otherwise the
			// text comparison makes "high" equal "HIGH", and "10" sorts before "9".
			cmp = Double.compare(Double.parseDouble(actual), Double.parseDouble(expected));
		} catch (NumberFormatException e) {
			cmp = actual.compareToIgnoreCase(expected);
		}
		switch (op) {
		case ">=":
			return cmp >= 0;
		case "<=":
			return cmp <= 0;
		case "!=":
			return cmp != 0;
		case ">":
			return cmp > 0;
		case "<":
			return cmp < 0;
		// This branch covers both "=" and "==".
		default:
			return cmp == 0;
		}
	}
}
