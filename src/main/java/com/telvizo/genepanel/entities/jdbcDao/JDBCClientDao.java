package com.telvizo.genepanel.entities.jdbcDao;

import java.util.HashMap;
import java.util.Map;

/**
 * The "ClientDao": the number of jobs each client machine has submitted
 * (client_connection_info), keyed by the criterion MachineName.
 */
public class JDBCClientDao extends AbstractJDBCDao {

	private static final Map<String, String> STATEMENTS = new HashMap<>();
	static {
		// values: client name; no value when the client has no row
		STATEMENTS.put("SELECT_NUMBER_OF_JOBS_FROM_CLIENT_CONNECTION_INFO_WHERE_CLIENTNAME",
				"SELECT number_of_jobs FROM client_connection_info WHERE client_name = ?");
		// values: number of jobs, client name
		STATEMENTS.put("UPDATE_CLIENT_CONNECTION_INFO_SET_NUMBER_OF_JOBS_WHERE_CLIENTNAME",
				"UPDATE client_connection_info SET number_of_jobs = ? WHERE client_name = ?");
	}

	public JDBCClientDao() {
		super(STATEMENTS);
	}

	@Override
	protected Object[] getParameters(String queryName, String entityID, Object value, Map<String, ?> criteria) {
		// Every statement is keyed by the client name from the criterion MachineName; entityID is
		// not used.
		Object clientName = criterion(criteria, "MachineName");
		if (queryName.startsWith("UPDATE_")) {
			// The UPDATE binds the value and then the client name, matching the SET before WHERE
			// order.
			return new Object[] { value, clientName };
		}
		return new Object[] { clientName };
	}

	@Override
	public Object getEntityData(String entityID, String queryName, Map<String, ?> criteria) {
		// The stored number comes back as an Integer; no row answers null.
		return toInteger(super.getEntityData(entityID, queryName, criteria));
	}
}
