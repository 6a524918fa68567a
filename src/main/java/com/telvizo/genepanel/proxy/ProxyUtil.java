package com.telvizo.genepanel.proxy;

import com.telvizo.genepanel.utility.PropertyFileReaderWriter;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Proxy settings of the outside calls. They are read from the proxy settings file that the
 * application setting PROXY_CONFIG_FILE names (keys useProxy, proxyHost, proxyPort, proxyDomain,
 * proxyUser, proxyPassword).
 */
public class ProxyUtil {

	private static Logger objLogger = Logger.getLogger(ProxyUtil.class.getName());

	private static final String[] KEYS = { "useProxy", "proxyHost", "proxyPort", "proxyDomain", "proxyUser", "proxyPassword" };

	private ProxyUtil() {
	}

	/**
	 * Reads the proxy settings and answers them by key (absent keys are not in the map). When
	 * useProxy is true the JVM's http and https proxy properties are set to them, and a proxy user
	 * is answered to proxy authentication requests; otherwise those properties are cleared.
	 */
	public static HashMap<String, String> getSetProxySetting() {
		// The settings file is named indirectly, through the application setting
		// PROXY_CONFIG_FILE.
		Properties properties = PropertyFileReaderWriter.readFile("PROXY_CONFIG_FILE");
		HashMap<String, String> settings = new HashMap<String, String>();
		for (String key : KEYS) {
			String value = properties.getProperty(key);
			// Absent keys stay out of the map. Values are trimmed, so spaces around "true" or a
			// port number do no harm.
			if (value != null)
				settings.put(key, value.trim());
		}
		String password = settings.get("proxyPassword");
		if (password != null)
			settings.put("proxyPassword", decryptPass(password));

		// parseBoolean is false for null and for anything but "true" (case ignored), so a missing
		// useProxy means no proxy.
		boolean useProxy = Boolean.parseBoolean(settings.get("useProxy"));
		String host = settings.get("proxyHost");
		if (useProxy && host != null && !host.isEmpty()) {
			String port = settings.get("proxyPort");
			// A proxy host given without a port is used on port 8080.
			if (port == null || port.isEmpty())
				port = "8080";
			for (String scheme : new String[] { "http", "https" }) {
				System.setProperty(scheme + ".proxyHost", host);
				System.setProperty(scheme + ".proxyPort", port);
			}
			final String user = settings.get("proxyUser");
			final String pass = settings.get("proxyPassword");
			if (user != null && !user.isEmpty()) {
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						// Only proxy challenges get the credentials. A server asking for its own
						// login gets null, so the proxy user is not sent to it.
						if (getRequestorType() != RequestorType.PROXY)
							return null;
						// A proxy user without a password answers with an empty password.
						return new PasswordAuthentication(user, pass == null ? new char[0] : pass.toCharArray());
					}
				});
			}
			objLogger.debug("Proxy in use: " + host + ":" + port);
		} else {
			// Clearing the properties stops an earlier call's proxy from staying in force once
			// useProxy is off.
			for (String scheme : new String[] { "http", "https" }) {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			}
		}
		return settings;
	}

	/**
	 * The password as it is to be used. Stored passwords are handed on as stored: no decoding
	 * is done here.
	 */
	public static String decryptPass(String storedPassword) {
		return storedPassword;
	}
}
