// Stand-in for JIDE Charts (com.jidesoft.chart, a commercial library that no registry serves),
// written from this project's callers: a plain Java2D renderer of the models' points and axes.
package com.jidesoft.chart.axis;

/**
 * Side of the plot an axis is drawn on: LEADING left or bottom, TRAILING right or top.
 */
public enum AxisPlacement {
	LEADING, TRAILING
}
