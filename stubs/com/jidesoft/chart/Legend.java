// Stand-in for JIDE Charts (com.jidesoft.chart, a commercial library that no registry serves),
// written from this project's callers: a plain Java2D renderer of the models' points and axes.
package com.jidesoft.chart;

import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.style.ChartStyle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * The names of a chart's models beside their colours, in the given number of columns.
 */
public class Legend extends JPanel {

	private static final int ROW_HEIGHT = 18;
	private static final int COLUMN_WIDTH = 260;

	private final Chart chart;
	private final int columns;
	private final List<ChartModel> excluded = new ArrayList<>();

	public Legend(Chart chart, int columns) {
		this.chart = chart;
		this.columns = Math.max(1, columns);
		setBackground(Color.white);
	}

	public void addExcludedModels(ChartModel model) {
		excluded.add(model);
	}

	private List<ChartModel> shownModels() {
		List<ChartModel> shown = new ArrayList<>(chart.getModels());
		shown.removeAll(excluded);
		return shown;
	}

	@Override
	public Dimension getPreferredSize() {
		int rows = (shownModels().size() + columns - 1) / columns;
		return new Dimension(columns * COLUMN_WIDTH, Math.max(1, rows) * ROW_HEIGHT + 4);
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		List<ChartModel> shown = shownModels();
		for (int i = 0; i < shown.size(); i++) {
			int x = (i % columns) * COLUMN_WIDTH + 4;
			int y = (i / columns) * ROW_HEIGHT + 4;
			ChartStyle style = chart.getStyle(shown.get(i));
			g.setColor(style.getLineColor());
			g.fillRect(x, y + 3, 10, 10);
			g.setColor(Color.black);
			g.drawString(String.valueOf(shown.get(i).getName()), x + 16, y + 13);
		}
	}
}
