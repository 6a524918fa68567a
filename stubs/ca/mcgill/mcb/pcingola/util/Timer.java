// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time-stamped progress messages
 */
public class Timer {
	static final long START = System.currentTimeMillis();

	/**
	 * Show a message on stderr, prefixed by the time elapsed since start
	 */
	public static void showStdErr(String msg) {
		long elapsed = System.currentTimeMillis() - START;
		System.err.println(String.format("%02d:%02d:%02d.%03d", elapsed / 3600000, (elapsed / 60000) % 60, (elapsed / 1000) % 60, elapsed % 1000) //
				+ " " + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "\t" + msg);
	}
}
