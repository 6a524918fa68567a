// Stand-in for JIDE Charts (com.jidesoft.chart, a commercial library that no registry serves),
// written from this project's callers: a plain Java2D renderer of the models' points and axes.
package com.jidesoft.chart.axis;

/**
 * A labelled tick at a position of an axis.
 */
public class Tick {

	private final double position;
	private final String label;

	public Tick(double position, String label) {
		this.position = position;
		this.label = label;
	}

	public double getPosition() {
		return position;
	}

	public String getLabel() {
		return label;
	}
}
