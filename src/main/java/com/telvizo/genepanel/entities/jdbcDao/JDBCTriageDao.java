package com.telvizo.genepanel.entities.jdbcDao;

import java.util.HashMap;
import java.util.Map;

/**
 * The triageDao: the rule sets applied to a job's results (applied_rule_set), with the user who
 * applied them.
 */
public class JDBCTriageDao extends AbstractJDBCDao {

	private static final Map<String, String> STATEMENTS = new HashMap<>();
	static {
		// values: job id, rule set name, user id
		STATEMENTS.put("INSERT_APPLIED_RULE_SET",
				"INSERT INTO applied_rule_set (job_id, rule_set_name, user_id) VALUES (?, ?, ?)");
	}

	/**
	 * Only the statement table differs from the base DAO; all behaviour is inherited.
	 */
	public JDBCTriageDao() {
		super(STATEMENTS);
	}
}
