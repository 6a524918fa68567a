// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.vcf;

/**
 * One effect of an EFF info value: 'EFFECT(IMPACT|FUNCLASS|CODON|AA|AA_LEN|GENE|BIOTYPE|CODING|TRID|EXID|GT)'
 * (effects are comma separated in the EFF value).
 */
public class VcfEffect {
	public static final String[] FIELDS = { "IMPACT", "FUNCLASS", "CODON", "AA", "AA_LEN", "GENE", "BIOTYPE", "CODING", "TRID", "EXID", "GT" };
	public static final String[] IMPACTS = { "HIGH", "MODERATE", "LOW", "MODIFIER" };

	private final String effect;
	private final String[] values;

	public VcfEffect(String effectStr) {
		String s = effectStr.trim();
		int open = s.indexOf('(');
		if (open < 0) {
			effect = s;
			values = new String[0];
		} else {
			effect = s.substring(0, open);
			int close = s.lastIndexOf(')');
			values = s.substring(open + 1, close > open ? close : s.length()).split("\\|", -1);
		}
	}

	/**
	 * Value of a field ("EFFECT" or one of FIELDS, with or without an 'EFF.' prefix), null when absent
	 */
	public String get(String fieldName) {
		String name = fieldName.startsWith("EFF.") ? fieldName.substring(4) : fieldName;
		if (name.equals("EFFECT")) return effect;
		for (int i = 0; i < FIELDS.length; i++)
			if (FIELDS[i].equals(name)) return i < values.length ? values[i] : null;
		return null;
	}

	/**
	 * Rank of the impact: 0 for HIGH .. 3 for MODIFIER, 4 when unknown
	 */
	public int impactRank() {
		String impact = get("IMPACT");
		for (int i = 0; i < IMPACTS.length; i++)
			if (IMPACTS[i].equalsIgnoreCase(impact)) return i;
		return IMPACTS.length;
	}
}
