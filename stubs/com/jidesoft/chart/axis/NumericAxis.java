// Stand-in for JIDE Charts (com.jidesoft.chart, a commercial library that no registry serves),
// written from this project's callers: a plain Java2D renderer of the models' points and axes.
package com.jidesoft.chart.axis;

import com.jidesoft.range.NumericRange;
import com.jidesoft.range.Range;

/**
 * A numeric axis over a given range.
 */
public class NumericAxis extends Axis {

	public NumericAxis(double min, double max, String label) {
		super(new NumericRange(min, max), label);
	}

	public NumericAxis(Range<Double> range, String label) {
		super(range, label);
	}
}
