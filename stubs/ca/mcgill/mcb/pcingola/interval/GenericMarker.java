// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.interval;

/**
 * A marker read from a tab separated file, keeping the whole line
 */
public class GenericMarker extends Marker {
	private static final long serialVersionUID = 1L;
	private final String line;

	public GenericMarker(Marker parent, int start, int end, String id, String line) {
		super(parent, start, end, 1, id);
		this.line = line;
		type = ca.mcgill.mcb.pcingola.snpEffect.ChangeEffect.EffectType.GENERIC;
	}

	public String getLine() {
		return line;
	}
}
