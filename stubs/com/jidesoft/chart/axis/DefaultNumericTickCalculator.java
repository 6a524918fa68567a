// Stand-in for JIDE Charts (com.jidesoft.chart, a commercial library that no registry serves),
// written from this project's callers: a plain Java2D renderer of the models' points and axes.
package com.jidesoft.chart.axis;

import com.jidesoft.range.Range;

import java.util.ArrayList;
import java.util.List;

/**
 * Ticks at round steps (1, 2 or 5 times a power of ten), about ten over the displayed range.
 */
public class DefaultNumericTickCalculator {

	public Tick[] calculateTicks(Range<Double> range) {
		double min = range.minimum();
		double max = range.maximum();
		List<Tick> ticks = new ArrayList<>();
		if (!(max > min)) {
			ticks.add(new Tick(min, format(min)));
			return ticks.toArray(new Tick[0]);
		}
		double raw = (max - min) / 10;
		double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
		double step = magnitude * (raw / magnitude <= 1 ? 1 : raw / magnitude <= 2 ? 2 : raw / magnitude <= 5 ? 5 : 10);
		for (double v = Math.ceil(min / step) * step; v <= max + step * 1e-9; v += step) {
			ticks.add(new Tick(v, format(v)));
		}
		return ticks.toArray(new Tick[0]);
	}

	private static String format(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf((float) v);
	}
}
