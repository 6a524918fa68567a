// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.stats;

import ca.mcgill.mcb.pcingola.interval.Genome;
import ca.mcgill.mcb.pcingola.snpEffect.ChangeEffect;

/**
 * Counts of effects by type and by functional class (no functional class is known without codon
 * level prediction, so that count stays empty)
 */
public class ChangeEffectResutStats {
	private final Genome genome;
	private final CountByType countByEffect = new CountByType();
	private final CountByType countByFunctionalClass = new CountByType();

	public ChangeEffectResutStats(Genome genome) {
		this.genome = genome;
	}

	public void sample(ChangeEffect changeEffect) {
		countByEffect.inc(changeEffect.getEffectType().toString(), 1);
	}

	public void merge(ChangeEffectResutStats other) {
		countByEffect.merge(other.countByEffect);
		countByFunctionalClass.merge(other.countByFunctionalClass);
	}

	public CountByType getCountByEffect() {
		return countByEffect;
	}

	public CountByType getCountByFunctionalClass() {
		return countByFunctionalClass;
	}
}
