// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.snpEffect;

import ca.mcgill.mcb.pcingola.interval.Gene;
import ca.mcgill.mcb.pcingola.interval.Genome;
import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.interval.Markers;
import ca.mcgill.mcb.pcingola.interval.SeqChange;
import ca.mcgill.mcb.pcingola.interval.tree.IntervalForest;
import ca.mcgill.mcb.pcingola.snpEffect.ChangeEffect.EffectType;

import java.util.List;

/**
 * Finds the markers a change hits: the genome's genes (exon, intron, up/downstream, intergenic)
 * and the markers added to it.
 */
public class SnpEffectPredictor {
	protected Genome genome;
	protected Markers markers = new Markers();
	protected int upDownStreamLength = 5000;
	protected boolean useChromosomes = true;
	protected IntervalForest forest;
	protected IntervalForest geneForest;

	public SnpEffectPredictor(Genome genome) {
		this.genome = genome;
	}

	public void add(Marker marker) {
		markers.add(marker);
	}

	/**
	 * Index the added markers and the genome's genes (chromosomes are never indexed here, so
	 * setUseChromosomes changes nothing)
	 */
	public void buildForest() {
		forest = new IntervalForest();
		for (Marker m : markers)
			forest.add(m);
		forest.build();

		geneForest = new IntervalForest();
		if (genome != null) for (Gene gene : genome.getGenes())
			geneForest.add(gene);
		geneForest.build();
	}

	/**
	 * Added markers that overlap the marker
	 */
	public Markers intersects(Marker marker) {
		if (forest == null) buildForest();
		return forest.query(marker);
	}

	/**
	 * Effects of a change: the region it falls in for every gene within up/downstream length, or
	 * INTERGENIC, and the effects of the added markers it hits.
	 */
	public List<ChangeEffect> seqChangeEffect(SeqChange seqChange) {
		if (forest == null) buildForest();
		List<ChangeEffect> results = ChangeEffect.emptyResults();

		Marker around = new Marker(seqChange.getParent(), seqChange.getStart() - upDownStreamLength, seqChange.getEnd() + upDownStreamLength, 1, "");
		for (Marker m : geneForest.query(around)) {
			Gene gene = (Gene) m;
			if (gene.intersects(seqChange)) {
				boolean inTranscript = false;
				for (Marker tr : gene.getTranscripts()) {
					if (!tr.intersects(seqChange)) continue;
					inTranscript = true;
					Marker hit = tr;
					EffectType type = EffectType.INTRON;
					for (Marker ex : gene.exons(tr)) {
						if (ex.intersects(seqChange)) {
							hit = ex;
							type = EffectType.EXON;
							break;
						}
					}
					ChangeEffect ce = new ChangeEffect(seqChange);
					ce.set(hit, type, "");
					results.add(ce);
				}
				if (!inTranscript) {
					ChangeEffect ce = new ChangeEffect(seqChange);
					ce.set(gene, EffectType.GENE, "");
					results.add(ce);
				}
			} else {
				// Before the gene's start on the plus strand (after its end on the minus strand) is upstream
				boolean before = seqChange.getEnd() < gene.getStart();
				boolean upstream = gene.getStrand() >= 0 ? before : !before;
				Marker tr = gene.getTranscripts().isEmpty() ? gene : gene.getTranscripts().get(0);
				ChangeEffect ce = new ChangeEffect(seqChange);
				ce.set(tr, upstream ? EffectType.UPSTREAM : EffectType.DOWNSTREAM, "");
				results.add(ce);
			}
		}

		if (results.isEmpty()) {
			ChangeEffect ce = new ChangeEffect(seqChange);
			ce.set(seqChange.getChromosome(), EffectType.INTERGENIC, "");
			results.add(ce);
		}

		for (Marker m : forest.query(seqChange))
			results.addAll(m.seqChangeEffect(seqChange, new ChangeEffect(seqChange)));
		return results;
	}

	public Genome getGenome() {
		return genome;
	}

	public void setUpDownStreamLength(int upDownStreamLength) {
		this.upDownStreamLength = upDownStreamLength;
	}

	public void setUseChromosomes(boolean useChromosomes) {
		this.useChromosomes = useChromosomes;
	}
}
