// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.util;

/**
 * Unchecked: callers use it both inside and outside try blocks.
 */
public class GPRException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public GPRException(String message) {
		super(message);
	}
}
