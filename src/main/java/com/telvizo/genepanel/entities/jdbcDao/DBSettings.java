package com.telvizo.genepanel.entities.jdbcDao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Connection settings of the PostgreSQL database that every JDBC DAO of the entity context uses
 * (the "DBSettings" bean): host, port, database name, user and password.
 */
public class DBSettings {

	private String host;
	/**
	 * 0 until set; no default port is put into the URL.
	 */
	private int port;
	private String database;
	private String user;
	private String password;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUrl() {
		return "jdbc:postgresql://" + host + ":" + port + "/" + database;
	}

	/**
	 * Values are sent as untyped text (stringtype=unspecified), so the server reads each bound
	 * value as the type of the column it meets.
	 */
	public Connection openConnection() throws SQLException {
		Properties properties = new Properties();
		// Properties rejects null values, so user and password must be set before a connection is
		// opened.
		properties.setProperty("user", user);
		properties.setProperty("password", password);
		properties.setProperty("stringtype", "unspecified");
		// Gives up connecting after 5 seconds instead of blocking the caller.
		properties.setProperty("connectTimeout", "5");
		return DriverManager.getConnection(getUrl(), properties);
	}
}
