// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.interval;

import ca.mcgill.mcb.pcingola.snpEffect.ChangeEffect;

import java.util.List;

/**
 * An interval of a given kind (gene, exon, annotation...)
 */
public class Marker extends Interval {
	private static final long serialVersionUID = 1L;
	protected ChangeEffect.EffectType type = ChangeEffect.EffectType.NONE;

	public Marker() {
	}

	public Marker(Marker parent, int start, int end, int strand, String id) {
		super(parent, start, end, strand, id);
	}

	public ChangeEffect.EffectType getType() {
		return type;
	}

	/**
	 * Effect of a change on this marker: this marker's type when they overlap, nothing otherwise
	 */
	public List<ChangeEffect> seqChangeEffect(SeqChange seqChange, ChangeEffect changeEffect) {
		if (!intersects(seqChange)) return ChangeEffect.emptyResults();
		changeEffect.set(this, type, "");
		return changeEffect.newList();
	}

	/**
	 * One tab separated line: type, own id, parent id, start, end, id, strand (ids from the serializer)
	 */
	public String serializeSave(MarkerSerializer serializer) {
		return type + "\t" + serializer.getIdByMarker(this) + "\t" + (parent != null ? serializer.getIdByMarker(parent) : -1) //
				+ "\t" + start + "\t" + end + "\t" + id + "\t" + strand;
	}
}
