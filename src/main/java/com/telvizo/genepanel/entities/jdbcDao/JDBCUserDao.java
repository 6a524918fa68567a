package com.telvizo.genepanel.entities.jdbcDao;

import java.util.HashMap;
import java.util.Map;

/**
 * The userDao: the id of a user known by name and domain (user_info).
 */
public class JDBCUserDao extends AbstractJDBCDao {

	private static final Map<String, String> STATEMENTS = new HashMap<>();
	static {
		// values: the criteria USER_NAME, USER_DOMAIN; no value for an unknown user
		STATEMENTS.put("SELECT_USER_ID_WHERE_USER_NAME_AND_DOMAIN_IS",
				"SELECT user_id FROM user_info WHERE user_name = ? AND user_domain = ?");
	}

	public JDBCUserDao() {
		super(STATEMENTS);
	}

	@Override
	protected Object[] getParameters(String queryName, String entityID, Object value, Map<String, ?> criteria) {
		// Every statement here is bound from the criteria in this order; entityID and value are
		// not used.
		return new Object[] { criterion(criteria, "USER_NAME"), criterion(criteria, "USER_DOMAIN") };
	}
}
