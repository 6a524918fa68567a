// Stand-in for JIDE Charts (com.jidesoft.chart, a commercial library that no registry serves),
// written from this project's callers: a plain Java2D renderer of the models' points and axes.
package com.jidesoft.chart.annotation;

import javax.swing.JComponent;

/**
 * A text label of a chart.
 */
public abstract class AbstractLabel extends JComponent {

	private final String label;
	private double rotation;

	protected AbstractLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public double getRotation() {
		return rotation;
	}

	public void setRotation(double rotation) {
		this.rotation = rotation;
	}
}
