// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.interval;

/**
 * A sequence change: an interval with its reference and changed bases (for an interval read
 * from a BED file, only the coordinates and a score).
 */
public class SeqChange extends Marker {
	private static final long serialVersionUID = 1L;

	public enum ChangeType {
		SNP, MNP, INS, DEL, MIXED, INTERVAL
	}

	private String reference = "";
	private String change = "";
	private ChangeType changeType = ChangeType.INTERVAL;
	private double score;

	public SeqChange(Marker parent, int start, int end, String id) {
		super(parent, start, end, 1, id);
	}

	/**
	 * A change of reference bases 'reference' at 'start' into 'change'
	 */
	public SeqChange(Marker parent, int start, String reference, String change, String id) {
		super(parent, start, start + Math.max(reference.length(), 1) - 1, 1, id);
		this.reference = reference;
		this.change = change;
		this.changeType = changeType(reference, change);
	}

	/**
	 * Kind of change of ref into alt
	 */
	public static ChangeType changeType(String ref, String alt) {
		if (ref.length() == alt.length()) return ref.length() == 1 ? ChangeType.SNP : ChangeType.MNP;
		return ref.length() < alt.length() ? ChangeType.INS : ChangeType.DEL;
	}

	public String getReference() {
		return reference;
	}

	public String getChange() {
		return change;
	}

	public ChangeType getChangeType() {
		return changeType;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}
}
