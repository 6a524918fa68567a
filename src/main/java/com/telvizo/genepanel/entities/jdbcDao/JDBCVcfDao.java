package com.telvizo.genepanel.entities.jdbcDao;

import com.telvizo.genepanel.entities.AbstractGPREntity;
import com.telvizo.genepanel.entities.ResultFileEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The "vcfDAO" (and customVcfDao): a job's VCF file (vcf_file) and its entries (vcf_entry), as
 * the VCF converter hands them over.
 */
public class JDBCVcfDao extends AbstractJDBCDao {

	private static final Map<String, String> STATEMENTS = new HashMap<>();
	static {
		// values: job id, file name, sample name, user name, file path
		STATEMENTS.put("INSERT_VCF_FILE",
				"INSERT INTO vcf_file (job_id, file_name, sample_name, user_name, file_path) VALUES (?, ?, ?, ?, ?)");
		// values: job id, file name, CHROM, POS, ID, REF, ALT, QUAL, FILTER, INFO
		STATEMENTS.put("INSERT_VCF_ENTRY",
				"INSERT INTO vcf_entry (job_id, file_name, chromosome, position, variant_id, ref, alt, qual, filter, info) "
						+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
	}

	public JDBCVcfDao() {
		super(STATEMENTS);
	}

	@Override
	public void saveEntity(AbstractGPREntity entity) {
		if (!(entity instanceof ResultFileEntity)) {
			super.saveEntity(entity);
		}
		ResultFileEntity vcf = (ResultFileEntity) entity;
		// The file row goes in as its own statement before the batch of its entries.
		update("INSERT_VCF_FILE", vcf.getJobID(), vcf.getFileName(), vcf.getSampleName(), vcf.getUserName(),
				vcf.getFilePath());
		List<Object[]> entries = new ArrayList<>();
		for (String[] row : vcf.getRows()) {
			// Ten values: job id, file name, then the eight VCF columns CHROM to INFO.
			Object[] values = new Object[10];
			values[0] = vcf.getJobID();
			values[1] = vcf.getFileName();
			// Only the first eight columns are copied, so FORMAT and sample columns are dropped. A
			// row shorter than eight columns throws.
			System.arraycopy(row, 0, values, 2, 8);
			entries.add(values);
		}
		updateBatch("INSERT_VCF_ENTRY", entries);
	}
}
