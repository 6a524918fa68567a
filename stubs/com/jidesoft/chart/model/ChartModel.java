// Stand-in for JIDE Charts (com.jidesoft.chart, a commercial library that no registry serves),
// written from this project's callers: a plain Java2D renderer of the models' points and axes.
package com.jidesoft.chart.model;

/**
 * A named series of points.
 */
public interface ChartModel {

	String getName();

	int getPointCount();

	ChartPoint getPoint(int index);
}
