// Stand-in for the outside "org.flings.beam" copy number library (not served by any registry),
// written from this project's callers.
package org.flings.beam.evidence;

import java.util.List;

/**
 * The log ratios of a sample, in genome order.
 */
public class LogRatios {

	private final List<LogRatioEvidence> evidence;

	public LogRatios(List<LogRatioEvidence> evidence) {
		this.evidence = evidence;
	}

	public List<LogRatioEvidence> getEvidence() {
		return evidence;
	}
}
