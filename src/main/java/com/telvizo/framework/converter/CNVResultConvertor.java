package com.telvizo.framework.converter;

import com.telvizo.genepanel.entities.ResultFileEntity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

/**
 * Each segment line of a CNV result file (chromosome, start, end, then the segment's values, tab
 * separated; in a seg file after the sample's id) becomes one row; header lines and lines whose
 * start or end is not a number are left out.
 */
public class CNVResultConvertor implements ICNVResultConvertor {

	@Override
	public ResultFileEntity convertToGPREntity(String jobID, String fileName, String sampleName, String userName,
			String cnvFilePath) throws IOException {
		// The entity keeps the file path. The rows keep the split columns, without a seg file's
		// sample column.
		ResultFileEntity entity = new ResultFileEntity(jobID, fileName, sampleName, userName, cnvFilePath);
		try (BufferedReader reader = new BufferedReader(new FileReader(cnvFilePath))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] columns = line.split("\t");
				// A seg file (the CNV caller's <sample>_CNV.seg) names the sample before the chromosome.
				if (columns.length > 3 && !isNumber(columns[1]) && isNumber(columns[2]) && isNumber(columns[3]))
					columns = Arrays.copyOfRange(columns, 1, columns.length);
				// The '#' test reads the raw line, so header lines are skipped even after a shift.
				// After a shift, columns[1] and columns[2] are start and end.
				if (line.startsWith("#") || columns.length < 3 || !isNumber(columns[1]) || !isNumber(columns[2])) {
					continue;
				}
				entity.getRows().add(columns);
			}
		}
		return entity;
	}

	/**
	 * Only whole numbers count, with spaces around allowed: "12" and " 12 " do, but "1.5" and ""
	 * do not.
	 */
	private static boolean isNumber(String text) {
		try {
			Long.parseLong(text.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
