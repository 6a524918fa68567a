// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.interval;

/**
 * A chromosome of a genome; its id is the simple name ("chr1" -> "1")
 */
public class Chromosome extends Marker {
	private static final long serialVersionUID = 1L;

	public Chromosome(Genome genome, int start, int end, int strand, String name) {
		super(genome, start, end, strand, simpleName(name));
		type = ca.mcgill.mcb.pcingola.snpEffect.ChangeEffect.EffectType.CHROMOSOME;
	}

	/**
	 * Chromosome name without its "chr" / "chromo" / "chromosome" prefix (any case)
	 */
	public static String simpleName(String chrName) {
		if (chrName == null) return null;
		String name = chrName.trim();
		String lower = name.toLowerCase();
		for (String prefix : new String[] { "chromosome", "chromo", "chr" }) {
			if (lower.startsWith(prefix)) {
				name = name.substring(prefix.length());
				break;
			}
		}
		if (name.startsWith(":") || name.startsWith("_")) name = name.substring(1);
		return name;
	}

	/**
	 * Number of the chromosome: 1..22 as is, X = 23, Y = 24, M / MT = 25, anything else 0
	 */
	public double chromosomeNum() {
		String n = id.toUpperCase();
		if (n.equals("X")) return 23;
		if (n.equals("Y")) return 24;
		if (n.equals("M") || n.equals("MT")) return 25;
		try {
			return Integer.parseInt(n);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
