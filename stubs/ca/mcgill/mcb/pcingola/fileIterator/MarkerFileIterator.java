// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.fileIterator;

import ca.mcgill.mcb.pcingola.interval.Chromosome;
import ca.mcgill.mcb.pcingola.interval.Genome;
import ca.mcgill.mcb.pcingola.interval.Marker;

import java.io.BufferedReader;

/**
 * A file iterator giving markers. inOffset is the number of the first base in the file (0 or 1):
 * file positions minus inOffset are the zero-based marker positions.
 */
public abstract class MarkerFileIterator<M extends Marker> extends FileIterator<M> {
	protected Genome genome;
	protected int inOffset;
	protected boolean createChromos = true;

	public MarkerFileIterator(String fileName, int inOffset) {
		this(fileName, null, inOffset);
	}

	public MarkerFileIterator(String fileName, Genome genome, int inOffset) {
		super(fileName);
		this.genome = genome != null ? genome : new Genome("genome");
		this.inOffset = inOffset;
	}

	public MarkerFileIterator(BufferedReader reader, int inOffset) {
		super(reader);
		this.genome = new Genome("genome");
		this.inOffset = inOffset;
	}

	/**
	 * The chromosome of this name in the iterator's genome (created when missing, unless told not
	 * to: then null)
	 */
	public Chromosome getChromosome(String chromo) {
		if (createChromos) return genome.getOrCreateChromosome(chromo);
		for (Chromosome chr : genome)
			if (chr.getId().equals(Chromosome.simpleName(chromo))) return chr;
		return null;
	}

	public Genome getGenome() {
		return genome;
	}

	public void setCreateChromos(boolean createChromos) {
		this.createChromos = createChromos;
	}
}
