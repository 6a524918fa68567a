package com.telvizo.genepanel.entities.jdbcDao;

import com.telvizo.genepanel.entities.AbstractGPREntity;
import com.telvizo.genepanel.entities.ResultFileEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cnvESDao: the segments of a job's CNV result file (cnv_segment), as the CNV converter hands
 * them over; the columns after the end are kept together, tab separated.
 */
public class JDBCCnvDao extends AbstractJDBCDao {

	private static final Map<String, String> STATEMENTS = new HashMap<>();
	static {
		// values: job id, file name, sample name, chromosome, start, end, remaining columns
		STATEMENTS.put("INSERT_CNV_SEGMENT",
				"INSERT INTO cnv_segment (job_id, file_name, sample_name, chromosome, start_position, end_position, segment_values) "
						+ "VALUES (?, ?, ?, ?, ?, ?, ?)");
	}

	public JDBCCnvDao() {
		super(STATEMENTS);
	}

	@Override
	public void saveEntity(AbstractGPREntity entity) {
		if (!(entity instanceof ResultFileEntity)) {
			super.saveEntity(entity);
		}
		ResultFileEntity cnv = (ResultFileEntity) entity;
		List<Object[]> segments = new ArrayList<>();
		for (String[] row : cnv.getRows()) {
			// Columns from the fourth on are joined back with tabs; a row of exactly three columns
			// stores "" and a shorter row throws. Example: {"chr1", " 100", "200", "1.5", "amp"}
			// stores "1.5\tamp".
			String rest = String.join("\t", Arrays.copyOfRange(row, 3, row.length));
			// Only start and end are trimmed; the chromosome is stored as the converter gave it.
			segments.add(new Object[] { cnv.getJobID(), cnv.getFileName(), cnv.getSampleName(), row[0], row[1].trim(),
					row[2].trim(), rest });
		}
		// All segments of the file go in one batch.
		updateBatch("INSERT_CNV_SEGMENT", segments);
	}
}
