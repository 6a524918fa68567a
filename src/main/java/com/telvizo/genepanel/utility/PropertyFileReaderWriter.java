package com.telvizo.genepanel.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import com.telvizo.genepanel.constants.ApplicationConfig;

/**
 * Reads the application settings (the classpath resource ApplicationConfig names) and the other
 * property files the settings point at.
 */
public class PropertyFileReaderWriter {

	private static Logger objLogger = Logger.getLogger(PropertyFileReaderWriter.class.getName());

	private static Properties applicationProperties;

	public PropertyFileReaderWriter() {
	}

	/**
	 * The application settings, read once from the configured resource.
	 */
	public static synchronized Properties getApplicationProperties() {
		// The settings are read only once until reload. A missing resource gives empty settings,
		// and those are cached too.
		if (applicationProperties == null) {
			applicationProperties = load(ApplicationConfig.getApplicationConfigFile());
		}
		return applicationProperties;
	}

	/**
	 * Forgets the settings read so far, so the next call reads the configured resource again.
	 */
	public static synchronized void reload() {
		// Callers that already hold the old Properties object keep it.
		applicationProperties = null;
	}

	public static String getApplicationProperty(String key) {
		return getApplicationProperties().getProperty(key);
	}

	/**
	 * Reads a property file named by an application setting (for example "NCBI_CONFIG"), or, when
	 * no setting has that name, the file or classpath resource of that path. A file that cannot
	 * be found gives empty properties. A system property of the same name as a key of the file
	 * overrides the file's value whenever the key is read (getProperty), so that a test can point
	 * a URL of the NCBI settings at its own server.
	 */
	public static Properties readFile(String nameOrPath) {
		// The name is first tried as a setting key; only when that fails is it used as a path.
		String path = getApplicationProperty(nameOrPath);
		if (path == null || path.trim().isEmpty())
			path = nameOrPath;
		return load(path.trim(), new Properties() {
			private static final long serialVersionUID = 1L;

			@Override
			public String getProperty(String key) {
				// Only keys present in the file can be overridden. The override applies to
				// getProperty alone, so get and iteration still give the file's values.
				String value = containsKey(key) ? System.getProperty(key) : null;
				return value != null ? value : super.getProperty(key);
			}
		});
	}

	private static Properties load(String path) {
		return load(path, new Properties());
	}

	private static Properties load(String path, Properties properties) {
		// A null stream is allowed here: try-with-resources skips close on null.
		try (InputStream in = open(path)) {
			if (in != null) {
				properties.load(in);
			} else {
				objLogger.warn("Property file not found: " + path);
			}
		} catch (IOException e) {
			// The file is still returned, holding whatever was loaded before the error.
			objLogger.error("Property file not readable: " + path, e);
		}
		return properties;
	}

	private static InputStream open(String path) throws IOException {
		File file = new File(path);
		// A file on disk wins over a classpath resource with the same path.
		if (file.isFile())
			return new FileInputStream(file);
		// The leading "/" makes the resource lookup start at the classpath root, not at this
		// class's package.
		String resource = path.startsWith("/") ? path : "/" + path;
		return PropertyFileReaderWriter.class.getResourceAsStream(resource);
	}
}
