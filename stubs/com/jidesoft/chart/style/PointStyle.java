// Stand-in for JIDE Charts (com.jidesoft.chart, a commercial library that no registry serves),
// written from this project's callers: a plain Java2D renderer of the models' points and axes.
package com.jidesoft.chart.style;

import com.jidesoft.chart.PointShape;

import java.awt.Color;

/**
 * Colour, shape and size of drawn points.
 */
public class PointStyle {

	private final Color color;
	private final PointShape shape;
	private final int size;

	public PointStyle(Color color, PointShape shape, int size) {
		this.color = color;
		this.shape = shape;
		this.size = size;
	}

	public Color getColor() {
		return color;
	}

	public PointShape getShape() {
		return shape;
	}

	public int getSize() {
		return size;
	}
}
