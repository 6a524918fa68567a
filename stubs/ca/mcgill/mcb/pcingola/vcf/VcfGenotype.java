// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.vcf;

import java.util.LinkedHashMap;

/**
 * One sample's genotype fields of a VCF entry (keys from the FORMAT column)
 */
public class VcfGenotype {
	private final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

	public VcfGenotype(String format, String genotypeStr) {
		String[] keys = format.split(":");
		String[] vals = genotypeStr.split(":");
		for (int i = 0; i < keys.length; i++)
			values.put(keys[i], i < vals.length ? vals[i] : ".");
	}

	/**
	 * Value of a FORMAT key, null when the format has no such key
	 */
	public String get(String key) {
		return values.get(key);
	}

	/**
	 * The values joined by ':', as in the VCF line
	 */
	@Override
	public String toString() {
		return String.join(":", values.values());
	}
}
