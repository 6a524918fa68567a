/*
 * Writes a coverage plot from a depth frequency table into a temporary folder, then checks that
 * exactly one PNG is made, that its name starts with the expected prefix and that it has red curve
 * pixels. A second case gives a folder that does not exist and expects no exception and no folder.
 */
package com.telvizo.copynumber.QCMetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.commons.math3.stat.Frequency;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QCMetricsPlotterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each depth from 1 to 200 is added once, so every count in the table is 1.
	 */
	private static Frequency depths() {
		Frequency f = new Frequency();
		for (long d = 1; d <= 200; d++) {
			f.addValue(d);
		}
		return f;
	}

	@Test
	public void coveragePlotIsWrittenAsPngShowingTheCurve() throws Exception {
		File dir = tmp.newFolder("job");
		new QCMetricsPlotter("S1_1490000000000").printCoveragePlots(depths(), "Target", dir.getPath());

		File[] pngs = dir.listFiles((d, n) -> n.endsWith(".png"));
		assertEquals(1, pngs.length);
		// The file name must start with the part of the sample name before the underscore,
		// followed by the plot label.
		assertTrue(pngs[0].getName().startsWith("S1Target-"));
		BufferedImage image = ImageIO.read(pngs[0]);
		int red = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				int rgb = image.getRGB(x, y) & 0xffffff;
				// A pixel counts as red when its red channel is above 200 and its green and blue
				// channels are both below 80. More than 50 such pixels must be found.
				if ((rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) < 80 && (rgb & 0xff) < 80) {
					red++;
				}
			}
		}
		assertTrue("the coverage curve is drawn in red", red > 50);
	}

	@Test
	public void missingOutputFolderWritesNothingAndDoesNotThrow() throws Exception {
		File missing = new File(tmp.getRoot(), "absent");
		new QCMetricsPlotter("S1").printCoveragePlots(depths(), "Target", missing.getPath());
		assertTrue(!missing.exists());
	}
}
