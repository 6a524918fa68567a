// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.interval;

import ca.mcgill.mcb.pcingola.snpEffect.ChangeEffect.EffectType;

import java.util.ArrayList;
import java.util.List;

/**
 * A gene of the gene model: its transcripts are markers of type TRANSCRIPT whose children are
 * markers of type EXON.
 */
public class Gene extends Marker {
	private static final long serialVersionUID = 1L;
	private final String geneName;
	private final List<Marker> transcripts = new ArrayList<Marker>();
	private final List<Marker> exons = new ArrayList<Marker>();

	public Gene(Chromosome parent, int start, int end, int strand, String id, String geneName) {
		super(parent, start, end, strand, id);
		this.geneName = geneName;
		type = EffectType.GENE;
	}

	public Marker addTranscript(int start, int end, String trId) {
		Marker tr = new Marker(this, start, end, strand, trId);
		tr.type = EffectType.TRANSCRIPT;
		transcripts.add(tr);
		return tr;
	}

	public void addExon(Marker transcript, int start, int end, String exId) {
		Marker ex = new Marker(transcript, start, end, strand, exId);
		ex.type = EffectType.EXON;
		exons.add(ex);
	}

	/**
	 * Exons of a transcript
	 */
	public List<Marker> exons(Marker transcript) {
		List<Marker> list = new ArrayList<Marker>();
		for (Marker ex : exons)
			if (ex.getParent() == transcript) list.add(ex);
		return list;
	}

	public String getGeneName() {
		return geneName;
	}

	public List<Marker> getTranscripts() {
		return transcripts;
	}
}
