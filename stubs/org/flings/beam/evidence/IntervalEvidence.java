// Stand-in for the outside "org.flings.beam" copy number library (not served by any registry),
// written from this project's callers.
package org.flings.beam.evidence;

import htsjdk.samtools.util.Interval;

/**
 * A genomic interval that carries evidence.
 */
public class IntervalEvidence {

	private final Interval interval;

	public IntervalEvidence(Interval interval) {
		this.interval = interval;
	}

	public Interval getInterval() {
		return interval;
	}
}
