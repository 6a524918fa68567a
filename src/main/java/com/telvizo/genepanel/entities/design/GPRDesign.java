package com.telvizo.genepanel.entities.design;

import com.telvizo.genepanel.entities.AbstractGPREntity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A design as the design DAO reads it: its id, name and BED file path, with its details
 * (DESIGN_STATUS, IS_IMPORT_COMPLETED, ROW_COUNT_MAP, ...) as entity attributes.
 */
public class GPRDesign extends AbstractGPREntity {

	private static final long serialVersionUID = 1L;

	/**
	 * The constructor does not set it; it is null until setBedFilePath.
	 */
	private String bedFilePath;

	public GPRDesign(String designID, String designName) {
		this.entityID = designID;
		this.entityName = designName;
	}

	public String getDesignID() {
		return entityID;
	}

	public String getDesignName() {
		return entityName;
	}

	public String getBedFilePath() {
		return bedFilePath;
	}

	public void setBedFilePath(String bedFilePath) {
		this.bedFilePath = bedFilePath;
	}

	/**
	 * Reads a design gene file (gene, chromosome, start, stop, gene type, tab separated, further
	 * columns kept in the row), in file order. Comment, track and browser lines, lines with fewer
	 * than five columns and lines whose start or stop is not a number are skipped.
	 */
	public static ArrayList<AioDesignGene> getGeneListFromDesignGeneFile(File designGeneFile) throws IOException {
		ArrayList<AioDesignGene> genes = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(designGeneFile))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Empty lines and comment, track and browser lines carry no gene.
				if (line.isEmpty() || line.startsWith("#") || line.startsWith("track") || line.startsWith("browser")) {
					continue;
				}
				String[] columns = line.split("\t");
				// Gene, chromosome, start, stop and gene type are all needed; a shorter line would
				// fail on columns[4].
				if (columns.length < 5) {
					continue;
				}
				int start;
				int stop;
				// A non-numeric start or stop, such as a header row, skips the line rather than
				// failing the read. Values beyond the int range are skipped too.
				try {
					start = Integer.parseInt(columns[2].trim());
					stop = Integer.parseInt(columns[3].trim());
				} catch (NumberFormatException e) {
					continue;
				}
				// The fields are trimmed, but the raw line is kept for toString.
				genes.add(new AioDesignGene(columns[0].trim(), columns[1].trim(), start, stop, columns[4].trim(), line));
			}
		}
		return genes;
	}
}
