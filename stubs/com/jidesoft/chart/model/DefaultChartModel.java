// Stand-in for JIDE Charts (com.jidesoft.chart, a commercial library that no registry serves),
// written from this project's callers: a plain Java2D renderer of the models' points and axes.
package com.jidesoft.chart.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A chart model that holds its points in the order they were added.
 */
public class DefaultChartModel implements ChartModel {

	private String name;
	private final List<ChartPoint> points = new ArrayList<>();

	public DefaultChartModel() {
		this("");
	}

	public DefaultChartModel(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DefaultChartModel addPoint(double x, double y) {
		return addPoint(new ChartPoint(x, y));
	}

	public DefaultChartModel addPoint(ChartPoint point) {
		points.add(point);
		return this;
	}

	@Override
	public int getPointCount() {
		return points.size();
	}

	@Override
	public ChartPoint getPoint(int index) {
		return points.get(index);
	}
}
