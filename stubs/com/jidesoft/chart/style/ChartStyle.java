// Stand-in for JIDE Charts (com.jidesoft.chart, a commercial library that no registry serves),
// written from this project's callers: a plain Java2D renderer of the models' points and axes.
package com.jidesoft.chart.style;

import com.jidesoft.chart.PointShape;

import java.awt.Color;

/**
 * How a model is drawn: as a line, as points, or both.
 */
public class ChartStyle {

	private static final int POINT_SIZE = 6;

	private Color lineColor;
	private PointStyle pointStyle;
	private boolean pointsVisible;
	private boolean linesVisible;
	private int lineWidth = 1;

	/**
	 * A line of this colour.
	 */
	public ChartStyle(Color color) {
		this(color, false, true);
	}

	/**
	 * Points of this colour and shape.
	 */
	public ChartStyle(Color color, PointShape shape) {
		this.pointStyle = new PointStyle(color, shape, POINT_SIZE);
		this.lineColor = color;
		this.pointsVisible = true;
	}

	/**
	 * Points of the first colour and shape; the second colour is for lines, when shown.
	 */
	public ChartStyle(Color pointColor, PointShape shape, Color lineColor) {
		this(pointColor, shape);
		this.lineColor = lineColor;
	}

	public ChartStyle(Color color, boolean pointsVisible, boolean linesVisible) {
		this.lineColor = color;
		this.pointStyle = new PointStyle(color, PointShape.CIRCLE, POINT_SIZE);
		this.pointsVisible = pointsVisible;
		this.linesVisible = linesVisible;
	}

	public Color getLineColor() {
		return lineColor;
	}

	public PointStyle getPointStyle() {
		return pointStyle;
	}

	public void setPointStyle(PointStyle pointStyle) {
		this.pointStyle = pointStyle;
		this.pointsVisible = true;
	}

	public boolean isPointsVisible() {
		return pointsVisible;
	}

	public void setPointsVisible(boolean pointsVisible) {
		this.pointsVisible = pointsVisible;
	}

	public boolean isLinesVisible() {
		return linesVisible;
	}

	public int getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
	}
}
