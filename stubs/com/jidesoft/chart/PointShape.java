// Stand-in for JIDE Charts (com.jidesoft.chart, a commercial library that no registry serves),
// written from this project's callers: a plain Java2D renderer of the models' points and axes.
package com.jidesoft.chart;

/**
 * Shape of a drawn point.
 */
public enum PointShape {
	CIRCLE, SQUARE
}
