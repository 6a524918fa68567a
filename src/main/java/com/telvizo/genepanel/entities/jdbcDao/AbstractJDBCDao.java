package com.telvizo.genepanel.entities.jdbcDao;

import com.telvizo.genepanel.entities.AbstractGPREntity;
import com.telvizo.genepanel.entities.dao.IGPREntityDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Base of the JDBC DAOs: a catalog of named statements (one SQL text with ? parameters each) and
 * the running of one statement with its values bound. Each call opens its own connection from
 * the DBSettings and closes it.
 */
public abstract class AbstractJDBCDao implements IGPREntityDao {

	private static Logger objLogger = Logger.getLogger(AbstractJDBCDao.class.getName());

	/**
	 * Statement name to SQL text, fixed for each subclass and passed once to the constructor.
	 */
	private final Map<String, String> statements;
	protected DBSettings dbSettings;

	protected AbstractJDBCDao(Map<String, String> statements) {
		this.statements = statements;
	}

	public DBSettings getDbSettings() {
		return dbSettings;
	}

	public void setDbSettings(DBSettings dbSettings) {
		this.dbSettings = dbSettings;
	}

	@Override
	public boolean checkConnection() {
		try (Connection connection = dbSettings.openConnection()) {
			// Waits up to 5 seconds for the check. Any SQLException, including one while opening,
			// answers false.
			return connection.isValid(5);
		} catch (SQLException e) {
			objLogger.error("No connection to " + dbSettings.getUrl() + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * The values of the named statement, in the order of its ? parameters, taken from the
	 * arguments of getEntityData or updateEntityData; by default the value holds them.
	 */
	protected Object[] getParameters(String queryName, String entityID, Object value, Map<String, ?> criteria) {
		// getEntityData passes a null value, so a subclass whose queries take values must override
		// this.
		return (Object[]) value;
	}

	@Override
	public Object getEntityData(String entityID, String queryName, Map<String, ?> criteria) {
		// Checks the name first, so an unknown name fails with IllegalArgumentException before any
		// parameters are built.
		getStatement(queryName);
		List<Object[]> rows = query(queryName, getParameters(queryName, entityID, null, criteria));
		// Only the first column of the first row is answered; no row answers null.
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	@Override
	public int updateEntityData(String entityID, String queryName, Object value, Map<String, ?> criteria) {
		getStatement(queryName);
		return update(queryName, getParameters(queryName, entityID, value, criteria));
	}

	@Override
	public AbstractGPREntity getEntityByID(String entityID) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " reads no entity by id");
	}

	@Override
	public void saveEntity(AbstractGPREntity entity) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " saves no " + entity.getClass().getSimpleName());
	}

	protected String getStatement(String queryName) {
		String sql = statements.get(queryName);
		if (sql == null) {
			throw new IllegalArgumentException("No statement named " + queryName + " in " + getClass().getSimpleName());
		}
		return sql;
	}

	protected static Object criterion(Map<String, ?> criteria, String key) {
		// A null criteria map reads as no criterion, so the value is null.
		return criteria == null ? null : criteria.get(key);
	}

	/**
	 * Runs the named query; each row is answered as its column values.
	 */
	protected List<Object[]> query(String queryName, Object... parameters) {
		String sql = getStatement(queryName);
		try (Connection connection = dbSettings.openConnection();
				PreparedStatement statement = connection.prepareStatement(sql)) {
			bind(statement, parameters);
			List<Object[]> rows = new ArrayList<>();
			try (ResultSet resultSet = statement.executeQuery()) {
				// The column count is read once. getObject counts from 1, hence i + 1.
				int columns = resultSet.getMetaData().getColumnCount();
				while (resultSet.next()) {
					Object[] row = new Object[columns];
					for (int i = 0; i < columns; i++) {
						row[i] = resultSet.getObject(i + 1);
					}
					rows.add(row);
				}
			}
			return rows;
		} catch (SQLException e) {
			// An SQLException becomes an unchecked IllegalStateException that keeps the cause, as
			// IGPREntityDao states.
			throw new IllegalStateException(queryName + " failed: " + e.getMessage(), e);
		}
	}

	protected int update(String queryName, Object... parameters) {
		// A single value list still runs in its own transaction through updateBatch.
		return updateBatch(queryName, Collections.singletonList(parameters));
	}

	/**
	 * Runs the named statement once for each list of values, in one transaction.
	 */
	protected int updateBatch(String queryName, List<Object[]> parameterRows) {
		String sql = getStatement(queryName);
		try (Connection connection = dbSettings.openConnection()) {
			// Commits by hand, so either all rows are written or none.
			connection.setAutoCommit(false);
			int count = 0;
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				for (Object[] parameters : parameterRows) {
					bind(statement, parameters);
					// Sums the rows written over all runs; two value lists that each update one
					// row answer 2.
					count += statement.executeUpdate();
				}
				connection.commit();
			} catch (SQLException e) {
				// Rolls back before rethrowing so no part of the batch stays written; the outer
				// catch wraps the exception.
				connection.rollback();
				throw e;
			}
			return count;
		} catch (SQLException e) {
			throw new IllegalStateException(queryName + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Every value is bound as its text; the connection leaves text untyped, so the server reads it
	 * as the type of the column it meets.
	 */
	private static void bind(PreparedStatement statement, Object[] parameters) throws SQLException {
		for (int i = 0; i < parameters.length; i++) {
			Object parameter = parameters[i];
			if (parameter == null) {
				// Types.OTHER leaves the type of the null to the server, like the text values.
				statement.setNull(i + 1, Types.OTHER);
			} else {
				// Bound as text: an Integer 5 is sent as "5" and read as the column's type.
				statement.setString(i + 1, parameter.toString());
			}
		}
	}

	protected static Integer toInteger(Object value) {
		// Any Number the driver answers, such as a Long, is narrowed with intValue; null stays
		// null.
		return value == null ? null : Integer.valueOf(((Number) value).intValue());
	}
}
