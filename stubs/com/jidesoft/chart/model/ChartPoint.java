// Stand-in for JIDE Charts (com.jidesoft.chart, a commercial library that no registry serves),
// written from this project's callers: a plain Java2D renderer of the models' points and axes.
package com.jidesoft.chart.model;

/**
 * A point of a chart model.
 */
public class ChartPoint {

	private final double x;
	private final double y;

	public ChartPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
