package com.telvizo.framework.converter;

import com.telvizo.genepanel.entities.ResultFileEntity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

/**
 * The "DesignVcfFileConverter" bean: each data line of a VCF becomes one row of its eight fixed
 * columns (CHROM POS ID REF ALT QUAL FILTER INFO); header lines are left out.
 */
public class DesignVcfFileConverter implements IVcfConverter {

	@Override
	public ResultFileEntity convertToGPREntity(String jobID, String fileName, String sampleName, String userName,
			String vcfFilePath) throws IOException {
		ResultFileEntity entity = new ResultFileEntity(jobID, fileName, sampleName, userName, vcfFilePath);
		try (BufferedReader reader = new BufferedReader(new FileReader(vcfFilePath))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Empty lines carry no data and are skipped too.
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				// A short line is padded with nulls and a long one is cut, so every row has
				// exactly eight columns. FORMAT and sample columns are dropped.
				String[] columns = Arrays.copyOf(line.split("\t"), 8);
				entity.getRows().add(columns);
			}
		}
		return entity;
	}
}
