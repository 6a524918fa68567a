// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.interval;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A genome: its chromosomes (by simple name) and its genes
 */
public class Genome extends Marker implements Iterable<Chromosome> {
	private static final long serialVersionUID = 1L;
	private final LinkedHashMap<String, Chromosome> chromosomes = new LinkedHashMap<String, Chromosome>();
	private final List<Gene> genes = new ArrayList<Gene>();
	private String version;

	public Genome(String version) {
		super(null, 0, Integer.MAX_VALUE, 1, version);
		this.version = version;
		type = ca.mcgill.mcb.pcingola.snpEffect.ChangeEffect.EffectType.GENOME;
	}

	/**
	 * The chromosome of this name, created on first use
	 */
	public synchronized Chromosome getOrCreateChromosome(String chrName) {
		String name = Chromosome.simpleName(chrName);
		Chromosome chr = chromosomes.get(name);
		if (chr == null) {
			chr = new Chromosome(this, 0, 0, 1, name);
			chromosomes.put(name, chr);
		}
		return chr;
	}

	public List<Gene> getGenes() {
		return genes;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public Iterator<Chromosome> iterator() {
		return chromosomes.values().iterator();
	}
}
