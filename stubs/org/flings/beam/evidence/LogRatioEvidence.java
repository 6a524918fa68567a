// Stand-in for the outside "org.flings.beam" copy number library (not served by any registry),
// written from this project's callers.
package org.flings.beam.evidence;

/**
 * The log ratio measured over an interval.
 */
public class LogRatioEvidence {

	private final IntervalEvidence evidence;
	private final double logRatio;

	public LogRatioEvidence(IntervalEvidence evidence, double logRatio) {
		this.evidence = evidence;
		this.logRatio = logRatio;
	}

	public IntervalEvidence getEvidence() {
		return evidence;
	}

	public double getLogRatio() {
		return logRatio;
	}
}
