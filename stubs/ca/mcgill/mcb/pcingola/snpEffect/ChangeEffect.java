// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.snpEffect;

import ca.mcgill.mcb.pcingola.interval.Gene;
import ca.mcgill.mcb.pcingola.interval.Interval;
import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.interval.SeqChange;

import java.util.ArrayList;
import java.util.List;

/**
 * Effect of a sequence change on a marker. Only the region a change falls in is known (no codon
 * level prediction), so every effect has impact MODIFIER.
 */
public class ChangeEffect implements Cloneable {

	public enum EffectType {
		NONE, GENOME, CHROMOSOME, GENE, TRANSCRIPT, EXON, INTRON, UPSTREAM, DOWNSTREAM, INTERGENIC, GENERIC, ANNOTATED
	}

	public enum EffectImpact {
		HIGH, MODERATE, LOW, MODIFIER
	}

	private final SeqChange seqChange;
	private Marker marker;
	private EffectType effectType = EffectType.NONE;
	private String message = "";

	public ChangeEffect(SeqChange seqChange) {
		this.seqChange = seqChange;
	}

	public static List<ChangeEffect> emptyResults() {
		return new ArrayList<ChangeEffect>();
	}

	public void set(Marker marker, EffectType effectType, String message) {
		this.marker = marker;
		this.effectType = effectType;
		this.message = message;
	}

	/**
	 * A list holding this effect
	 */
	public List<ChangeEffect> newList() {
		List<ChangeEffect> list = new ArrayList<ChangeEffect>();
		list.add(this);
		return list;
	}

	public EffectType getEffectType() {
		return effectType;
	}

	public EffectImpact getEffectImpact() {
		// The impact is always MODIFIER in this stub; SnpEff itself derives the impact from the
		// effect type.
		return EffectImpact.MODIFIER;
	}

	public String getMessage() {
		return message;
	}

	public SeqChange getSeqChange() {
		return seqChange;
	}

	/**
	 * Gene the marker belongs to, or null
	 */
	public Gene getGene() {
		for (Interval m = marker; m != null; m = m.getParent())
			if (m instanceof Gene) return (Gene) m;
		return null;
	}

	/**
	 * Transcript the marker belongs to, or null
	 */
	public Marker getTranscript() {
		for (Marker m = marker; m != null; m = m.getParent())
			if (m.getType() == EffectType.TRANSCRIPT) return m;
		return null;
	}

	/**
	 * Exon the marker is, or null
	 */
	public Marker getExon() {
		return marker != null && marker.getType() == EffectType.EXON ? marker : null;
	}
}
