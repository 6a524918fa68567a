// Stand-in for JIDE Charts (com.jidesoft.chart, a commercial library that no registry serves),
// written from this project's callers: a plain Java2D renderer of the models' points and axes.
package com.jidesoft.chart.annotation;

/**
 * A label placed by the chart (a title or an axis label).
 */
public class AutoPositionedLabel extends AbstractLabel {

	public AutoPositionedLabel(String label) {
		super(label);
	}
}
