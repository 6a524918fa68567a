// Stand-in for JIDE Charts (com.jidesoft.chart, a commercial library that no registry serves),
// written from this project's callers: a plain Java2D renderer of the models' points and axes.
package com.jidesoft.chart.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Writing charts to image files.
 */
public final class ChartUtils {

	private ChartUtils() {
	}

	/**
	 * Paints the component (at its preferred size when it has no size yet, with its children laid
	 * out) into an image and writes that as a PNG file.
	 */
	public static void writePngToFile(Component component, File file) throws FileNotFoundException {
		if (component.getWidth() <= 0 || component.getHeight() <= 0) {
			Dimension size = component.getPreferredSize();
			component.setSize(Math.max(1, size.width), Math.max(1, size.height));
		}
		layout(component);
		BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			component.printAll(g);
		} finally {
			g.dispose();
		}
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory()) {
			throw new FileNotFoundException(file.getPath());
		}
		try {
			ImageIO.write(image, "png", file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void layout(Component component) {
		if (component instanceof Container) {
			Container container = (Container) component;
			container.doLayout();
			for (Component child : container.getComponents()) {
				layout(child);
			}
		}
	}
}
