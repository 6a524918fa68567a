// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.snpSift.lang.expression;

import ca.mcgill.mcb.pcingola.vcf.VcfEffect;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

/**
 * A field of a VCF entry by name: a column (CHROM, POS, ID, REF, ALT, QUAL, FILTER, FORMAT), a
 * sub-field of the first effect in EFF ('EFF.GENE', 'EFF.IMPACT', ...) or an INFO field.
 */
public class Field {
	private final String name;
	private boolean exceptionIfNotFound = true;

	public Field(String name) {
		this.name = name;
	}

	/**
	 * The field's value; when the entry has none: an exception, or null if told not to throw
	 */
	public String getFieldString(VcfEntry vcfEntry) {
		String value;
		switch (name) {
		case "CHROM":
			return vcfEntry.getChromosomeNameOri();
		case "POS":
			return Integer.toString(vcfEntry.getStart() + 1);
		case "ID":
			return vcfEntry.getId();
		case "REF":
			return vcfEntry.getRef();
		case "ALT":
			return vcfEntry.getAltsStr();
		case "QUAL":
			return Double.toString(vcfEntry.getQuality());
		case "FILTER":
			return vcfEntry.getFilterPass();
		case "FORMAT":
			value = vcfEntry.getFormat();
			break;
		default:
			if (name.startsWith("EFF.")) {
				String eff = vcfEntry.getInfo("EFF");
				value = eff == null || eff.isEmpty() ? null : new VcfEffect(eff.split(",")[0]).get(name);
			} else value = vcfEntry.getInfo(name);
		}
		if (value == null && exceptionIfNotFound) throw new RuntimeException("No field '" + name + "' in entry: " + vcfEntry);
		return value;
	}

	public String getName() {
		return name;
	}

	public void setExceptionIfNotFound(boolean exceptionIfNotFound) {
		this.exceptionIfNotFound = exceptionIfNotFound;
	}
}
