// Stand-in for JIDE Charts (com.jidesoft.chart, a commercial library that no registry serves),
// written from this project's callers: a plain Java2D renderer of the models' points and axes.
package com.jidesoft.chart;

import com.jidesoft.chart.annotation.AutoPositionedLabel;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.AxisPlacement;
import com.jidesoft.chart.axis.Tick;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.InvertibleTransform;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.NumericRange;
import com.jidesoft.range.Range;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A chart of models drawn against an x axis and one or more y axes: each model as a line and/or
 * points in its style, with axes, ticks, labels, title and added drawables.
 */
public class Chart extends JPanel {

	private static final int LEFT = 70;
	private static final int RIGHT = 70;
	private static final int TOP = 40;
	private static final int BOTTOM = 60;

	private final Map<ChartModel, ChartStyle> models = new LinkedHashMap<>();
	private final Map<ChartModel, Axis> modelAxes = new IdentityHashMap<>();
	private final List<Axis> extraYAxes = new ArrayList<>();
	private final List<JComponent> drawables = new ArrayList<>();
	private Axis xAxis = new Axis();
	private Axis yAxis = new Axis();
	private AutoPositionedLabel title;
	private boolean verticalGridLinesVisible = true;
	private boolean horizontalGridLinesVisible = true;

	public Chart(Dimension size) {
		setPreferredSize(size);
		setSize(size);
		setBackground(Color.white);
	}

	public void setTitle(String title) {
		this.title = new AutoPositionedLabel(title);
	}

	public JComponent getTitle() {
		return title;
	}

	public Axis getXAxis() {
		return xAxis;
	}

	public void setXAxis(Axis xAxis) {
		this.xAxis = xAxis;
	}

	public Axis getYAxis() {
		return yAxis;
	}

	public void setYAxis(Axis yAxis) {
		this.yAxis = yAxis;
	}

	public void addYAxis(Axis axis) {
		extraYAxes.add(axis);
	}

	public Chart addModel(ChartModel model) {
		return addModel(model, new ChartStyle(Color.black));
	}

	public Chart addModel(ChartModel model, ChartStyle style) {
		models.put(model, style);
		return this;
	}

	/**
	 * Adds a model drawn against the given y axis instead of the main one.
	 */
	public Chart addModel(ChartModel model, Axis axis) {
		addModel(model);
		modelAxes.put(model, axis);
		return this;
	}

	public void setStyle(ChartModel model, ChartStyle style) {
		models.put(model, style);
	}

	public ChartStyle getStyle(ChartModel model) {
		return models.get(model);
	}

	public List<ChartModel> getModels() {
		return new ArrayList<>(models.keySet());
	}

	public void addDrawable(JComponent drawable) {
		drawables.add(drawable);
	}

	/**
	 * The flag is ignored in this stub, so nothing is ever animated, unlike JIDE Charts, where it
	 * decides whether the chart animates when first shown.
	 */
	public void setAnimateOnShow(boolean animate) {
	}

	/**
	 * The flag is ignored here, and drawXAxis and drawYAxis draw every tick label in range with no
	 * overlap check, whereas JIDE Charts uses this flag to decide whether overlapping tick labels
	 * may be drawn.
	 */
	public void setAllowTickLabelOverlap(boolean allow) {
	}

	public void setVerticalGridLinesVisible(boolean visible) {
		verticalGridLinesVisible = visible;
	}

	public void setHorizontalGridLinesVisible(boolean visible) {
		horizontalGridLinesVisible = visible;
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth();
		int h = getHeight();
		g.setColor(getBackground());
		g.fillRect(0, 0, w, h);
		int plotW = Math.max(1, w - LEFT - RIGHT);
		int plotH = Math.max(1, h - TOP - BOTTOM);

		if (title != null) {
			g.setColor(Color.black);
			g.setFont(g.getFont().deriveFont(Font.BOLD));
			FontMetrics fm = g.getFontMetrics();
			g.drawString(title.getLabel(), Math.max(2, (w - fm.stringWidth(title.getLabel())) / 2), TOP / 2 + 5);
			g.setFont(g.getFont().deriveFont(Font.PLAIN));
		}

		Scale x = new Scale(xAxis, models.keySet(), true);
		Map<Axis, Scale> yScales = new IdentityHashMap<>();
		yScales.put(yAxis, new Scale(yAxis, modelsOn(yAxis), false));
		for (Axis a : extraYAxes) {
			yScales.put(a, new Scale(a, modelsOn(a), false));
		}

		// grid, axes and ticks
		g.setColor(Color.black);
		g.drawRect(LEFT, TOP, plotW, plotH);
		drawXAxis(g, x, plotW, plotH);
		for (Map.Entry<Axis, Scale> e : yScales.entrySet()) {
			drawYAxis(g, e.getKey(), e.getValue(), plotW, plotH);
		}

		// models
		g.clipRect(LEFT, TOP, plotW + 1, plotH + 1);
		for (Map.Entry<ChartModel, ChartStyle> e : models.entrySet()) {
			ChartModel model = e.getKey();
			ChartStyle style = e.getValue();
			Axis axis = modelAxes.getOrDefault(model, yAxis);
			Scale y = yScales.getOrDefault(axis, yScales.get(yAxis));
			int prevX = 0;
			int prevY = 0;
			boolean hasPrev = false;
			for (int i = 0; i < model.getPointCount(); i++) {
				ChartPoint p = model.getPoint(i);
				double px = x.toUnit(p.getX());
				double py = y.toUnit(p.getY());
				if (Double.isNaN(px) || Double.isNaN(py) || Double.isInfinite(px) || Double.isInfinite(py)) {
					hasPrev = false;
					continue;
				}
				int sx = LEFT + (int) Math.round(px * plotW);
				int sy = TOP + plotH - (int) Math.round(py * plotH);
				if (style.isLinesVisible() && hasPrev) {
					g.setColor(style.getLineColor());
					g.setStroke(new BasicStroke(Math.max(1, style.getLineWidth())));
					g.drawLine(prevX, prevY, sx, sy);
				}
				if (style.isPointsVisible()) {
					int size = Math.max(3, style.getPointStyle().getSize());
					g.setColor(style.getPointStyle().getColor());
					if (style.getPointStyle().getShape() == PointShape.SQUARE) {
						g.fillRect(sx - size / 2, sy - size / 2, size, size);
					} else {
						g.fillOval(sx - size / 2, sy - size / 2, size, size);
					}
				}
				prevX = sx;
				prevY = sy;
				hasPrev = true;
			}
		}
		g.dispose();

		for (JComponent d : drawables) {
			Dimension size = d.getPreferredSize();
			d.setSize(size);
			Graphics dg = graphics.create(d.getX(), d.getY(), size.width, size.height);
			d.paint(dg);
			dg.dispose();
		}
	}

	private List<ChartModel> modelsOn(Axis axis) {
		List<ChartModel> on = new ArrayList<>();
		for (ChartModel m : models.keySet()) {
			if (modelAxes.getOrDefault(m, yAxis) == axis) {
				on.add(m);
			}
		}
		return on;
	}

	private void drawXAxis(Graphics2D g, Scale x, int plotW, int plotH) {
		int base = TOP + plotH;
		for (Tick t : x.ticks()) {
			double u = x.toUnit(t.getPosition());
			if (!(u >= 0 && u <= 1)) {
				continue;
			}
			int sx = LEFT + (int) Math.round(u * plotW);
			if (verticalGridLinesVisible) {
				g.setColor(Color.lightGray);
				g.drawLine(sx, TOP, sx, base);
			}
			g.setColor(Color.black);
			g.drawLine(sx, base, sx, base + 4);
			if (xAxis.isTicksVisible()) {
				drawText(g, t.getLabel(), sx, base + 16, xAxis.getTickLabelRotation(), xAxis.getTickFont());
			}
		}
		if (xAxis.getLabel() != null) {
			drawText(g, xAxis.getLabel().getLabel(), LEFT + plotW / 2, getHeight() - 8, 0, null);
		}
	}

	private void drawYAxis(Graphics2D g, Axis axis, Scale y, int plotW, int plotH) {
		boolean trailing = axis.getPlacement() == AxisPlacement.TRAILING;
		int base = trailing ? LEFT + plotW : LEFT;
		for (Tick t : y.ticks()) {
			double u = y.toUnit(t.getPosition());
			if (!(u >= 0 && u <= 1)) {
				continue;
			}
			int sy = TOP + plotH - (int) Math.round(u * plotH);
			if (horizontalGridLinesVisible && axis == yAxis) {
				g.setColor(Color.lightGray);
				g.drawLine(LEFT, sy, LEFT + plotW, sy);
			}
			g.setColor(Color.black);
			g.drawLine(base, sy, trailing ? base + 4 : base - 4, sy);
			if (axis.isTicksVisible()) {
				drawText(g, t.getLabel(), trailing ? base + 24 : base - 24, sy + 4, 0, axis.getTickFont());
			}
		}
		if (axis.getLabel() != null) {
			double rotation = axis.getLabel().getRotation() != 0 ? axis.getLabel().getRotation() : -Math.PI / 2;
			drawText(g, axis.getLabel().getLabel(), trailing ? getWidth() - 10 : 14, TOP + plotH / 2, rotation, null);
		}
	}

	private static void drawText(Graphics2D g, String text, int x, int y, double rotation, Font font) {
		if (text == null) {
			return;
		}
		Font old = g.getFont();
		if (font != null) {
			g.setFont(font);
		}
		AffineTransform saved = g.getTransform();
		g.translate(x, y);
		g.rotate(rotation);
		g.setColor(Color.black);
		g.drawString(text, -g.getFontMetrics().stringWidth(text) / 2, 0);
		g.setTransform(saved);
		g.setFont(old);
	}

	/**
	 * Maps values of an axis to 0..1 across the plot, through the axis transform when it has one;
	 * without a range the axis spans its models' data.
	 */
	private static final class Scale {
		private final Axis axis;
		private final Range<Double> range;
		private final double lo;
		private final double hi;

		Scale(Axis axis, Iterable<ChartModel> models, boolean xValues) {
			this.axis = axis;
			Range<Double> r = axis.getRange();
			if (r == null) {
				double min = Double.POSITIVE_INFINITY;
				double max = Double.NEGATIVE_INFINITY;
				for (ChartModel m : models) {
					for (int i = 0; i < m.getPointCount(); i++) {
						double v = xValues ? m.getPoint(i).getX() : m.getPoint(i).getY();
						if (!Double.isNaN(v) && !Double.isInfinite(v)) {
							min = Math.min(min, v);
							max = Math.max(max, v);
						}
					}
				}
				if (min > max) {
					min = 0;
					max = 1;
				} else if (min == max) {
					max = min + 1;
				}
				r = new NumericRange(min, max);
			}
			this.range = r;
			this.lo = transform(r.minimum());
			this.hi = transform(r.maximum());
		}

		private double transform(double v) {
			InvertibleTransform<Double> t = axis.getAxisTransform();
			return t == null ? v : t.transform(v);
		}

		double toUnit(double v) {
			return hi == lo ? 0.5 : (transform(v) - lo) / (hi - lo);
		}

		Tick[] ticks() {
			return axis.getTickCalculator().calculateTicks(range);
		}
	}
}
