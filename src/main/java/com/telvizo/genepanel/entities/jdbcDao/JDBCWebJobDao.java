package com.telvizo.genepanel.entities.jdbcDao;

import java.util.HashMap;
import java.util.Map;

/**
 * The jobDao of the pipeline jobs: the job's summary row (status and stored execution context,
 * job_summary) and its properties, one row per key (job_properties). The saving step hands it
 * the folder of the job it saves.
 */
public class JDBCWebJobDao extends AbstractJDBCDao {

	private static final Map<String, String> STATEMENTS = new HashMap<>();
	static {
		// values: status, job id
		STATEMENTS.put("UPDATE_JOB_STATUS", "UPDATE job_summary SET job_status = ? WHERE job_id = ?");
		// values: job id
		STATEMENTS.put("SELECT_EXECUTION_CONTEXT_FROM_JOB_SUMMARY_TABLE_WHERE_JOB_ID",
				"SELECT execution_context FROM job_summary WHERE job_id = ?");
		// values: job id, the criterion KEY
		STATEMENTS.put("COUNT_FOR_USER_ID",
				"SELECT COUNT(*) FROM job_properties WHERE job_id = ? AND property_key = ?");
		// values: job id, key, value
		STATEMENTS.put("INSERT_SAMPLE_INFO_INTO_JOB_PROPERTIES_TABLE",
				"INSERT INTO job_properties (job_id, property_key, property_value) VALUES (?, ?, ?)");
		// values: value, key, job id
		STATEMENTS.put("UPDATE_SAMPLE_INFO_INTO_JOB_PROPERTIES_TABLE",
				"UPDATE job_properties SET property_value = ? WHERE property_key = ? AND job_id = ?");
	}

	/**
	 * Only held for the saving step; no statement here reads it.
	 */
	private String jobFolderPath;

	public JDBCWebJobDao() {
		super(STATEMENTS);
	}

	public String getJobFolderPath() {
		return jobFolderPath;
	}

	public void setJobFolderPath(String jobFolderPath) {
		this.jobFolderPath = jobFolderPath;
	}

	@Override
	protected Object[] getParameters(String queryName, String entityID, Object value, Map<String, ?> criteria) {
		switch (queryName) {
		case "UPDATE_JOB_STATUS":
			// The status comes first because the SET precedes the WHERE in the SQL.
			return new Object[] { value, entityID };
		case "SELECT_EXECUTION_CONTEXT_FROM_JOB_SUMMARY_TABLE_WHERE_JOB_ID":
			return new Object[] { entityID };
		case "COUNT_FOR_USER_ID":
			// The KEY criterion is the property key counted for this job.
			return new Object[] { entityID, criterion(criteria, "KEY") };
		default:
			// The property statements take value as an Object[] in placeholder order: {job id,
			// key, value} for the insert, {value, key, job id} for the update.
			return (Object[]) value;
		}
	}

	/**
	 * COUNT_FOR_USER_ID answers an Integer.
	 */
	@Override
	public Object getEntityData(String entityID, String queryName, Map<String, ?> criteria) {
		Object value = super.getEntityData(entityID, queryName, criteria);
		if ("COUNT_FOR_USER_ID".equals(queryName)) {
			// COUNT(*) comes back as whatever number type the driver picks; callers get an
			// Integer.
			return toInteger(value);
		}
		return value;
	}
}
