package com.telvizo.surecall;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Opens the files the pipeline reads, whether a local path or a URL (a reference or design kept on a server).
 */
public class SamBamUtil {

	private SamBamUtil() {
	}

	/**
	 * A stream on the file, or null when it cannot be opened (a missing local file, an unreachable URL).
	 */
	public static InputStream getStreamReader(String path) {
		if (path == null) {
			return null;
		}
		try {
			File file = new File(path);
			// An existing local file wins, even when the path also looks like a URL.
			if (file.isFile()) {
				return new FileInputStream(file);
			}
			// Only a path containing "://" is opened as a URL; any other non-file path gives null.
			if (path.contains("://")) {
				return new URL(path).openStream();
			}
		} catch (IOException e) {
			// Failures come back as null, so callers check for null rather than catch.
			return null;
		}
		return null;
	}

	/** A text reader on the file, or null when it cannot be opened. */
	public static BufferedReader getReader(String path) {
		InputStream stream = getStreamReader(path);
		if (stream == null) {
			return null;
		}
		// Always decoded as UTF-8, whatever the platform default.
		return new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
	}
}
