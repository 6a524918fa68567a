package com.telvizo.genepanel.utility;

import java.text.SimpleDateFormat;

/**
 * Date formats for reports and file names.
 */
public class GenePanelDateUtil {

	private GenePanelDateUtil() {
	}

	/**
	 * A new format of the pattern in the application's display locale.
	 */
	public static SimpleDateFormat getDateFormat(String pattern) {
		// A new instance on every call, since SimpleDateFormat is not thread-safe; don't share one
		// across threads.
		return new SimpleDateFormat(pattern, Messages.getApplicationDisplayLocale());
	}
}
