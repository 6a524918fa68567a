// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * General purpose helpers
 */
public class Gpr {

	/**
	 * Print a debug message to stderr, prefixed by the calling class and line
	 */
	public static void debug(String msg) {
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		String where = st.length > 2 ? st[2].getClassName() + "." + st[2].getMethodName() + ":" + st[2].getLineNumber() : "";
		System.err.println(where + "\t" + msg);
	}

	/**
	 * Is this a URL (as opposed to a local path)?
	 */
	public static boolean isURL(String path) {
		if (path == null) return false;
		String p = path.toLowerCase();
		return p.startsWith("http://") || p.startsWith("https://") || p.startsWith("ftp://");
	}

	/**
	 * Parse an int; 0 when the string is not a number
	 */
	public static int parseIntSafe(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Parse a double; 0 when the string is not a number
	 */
	public static double parseDoubleSafe(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * A reader for a (possibly gzipped) file; null when the file can not be opened
	 */
	public static BufferedReader reader(String fileName) {
		if (fileName == null) return null;
		File f = new File(fileName);
		if (!f.canRead()) {
			// Try the gzipped file
			f = new File(fileName + ".gz");
			if (!f.canRead()) return null;
		}
		try {
			InputStream is = new FileInputStream(f);
			if (f.getName().endsWith(".gz")) is = new GZIPInputStream(is);
			return new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		} catch (IOException e) {
			return null;
		}
	}
}
