// Stand-in for JIDE Charts (com.jidesoft.chart, a commercial library that no registry serves),
// written from this project's callers: a plain Java2D renderer of the models' points and axes.
package com.jidesoft.chart.axis;

import com.jidesoft.chart.annotation.AutoPositionedLabel;
import com.jidesoft.chart.model.InvertibleTransform;
import com.jidesoft.range.Range;

import java.awt.Font;

/**
 * An axis of a chart: its range (null to fit the data), label, ticks and an optional transform
 * such as a log scale.
 */
public class Axis {

	private Range<Double> range;
	private AutoPositionedLabel label;
	private AxisPlacement placement = AxisPlacement.LEADING;
	private DefaultNumericTickCalculator tickCalculator = new DefaultNumericTickCalculator();
	private Font tickFont;
	private double tickLabelRotation;
	private boolean ticksVisible = true;
	private InvertibleTransform<Double> axisTransform;

	public Axis() {
	}

	public Axis(Range<Double> range) {
		this.range = range;
	}

	public Axis(Range<Double> range, String label) {
		this(range);
		setLabel(label);
	}

	public Range<Double> getRange() {
		return range;
	}

	public void setRange(Range<Double> range) {
		this.range = range;
	}

	public AutoPositionedLabel getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = new AutoPositionedLabel(label);
	}

	public void setLabel(AutoPositionedLabel label) {
		this.label = label;
	}

	public AxisPlacement getPlacement() {
		return placement;
	}

	public void setPlacement(AxisPlacement placement) {
		this.placement = placement;
	}

	public DefaultNumericTickCalculator getTickCalculator() {
		return tickCalculator;
	}

	public void setTickCalculator(DefaultNumericTickCalculator tickCalculator) {
		this.tickCalculator = tickCalculator;
	}

	public Font getTickFont() {
		return tickFont;
	}

	public void setTickFont(Font tickFont) {
		this.tickFont = tickFont;
	}

	public double getTickLabelRotation() {
		return tickLabelRotation;
	}

	public void setTickLabelRotation(double tickLabelRotation) {
		this.tickLabelRotation = tickLabelRotation;
	}

	public boolean isTicksVisible() {
		return ticksVisible;
	}

	public void setTicksVisible(boolean ticksVisible) {
		this.ticksVisible = ticksVisible;
	}

	public InvertibleTransform<Double> getAxisTransform() {
		return axisTransform;
	}

	public void setAxisTransform(InvertibleTransform<Double> axisTransform) {
		this.axisTransform = axisTransform;
	}
}
