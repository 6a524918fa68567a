package com.telvizo.genepanel.utility;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Looks message text up by number or by key. The message catalog is not part of this program, so
 * a lookup answers with the id (or key) itself, for example getMessage(151465) gives "151465".
 */
public class Messages {

	private Messages() {
	}

	public static String getMessage(int id) {
		return String.valueOf(id);
	}

	public static String getMessage(String key) {
		return key;
	}

	public static String getMessagesOrNull(String key) {
		return key;
	}

	/**
	 * The message of the id, with {0}, {1} ... in it replaced by the arguments.
	 */
	public static String applyPattern(int id, Object[] arguments) {
		// The pattern is the id, which has no {0}, so the arguments are dropped: applyPattern(7,
		// args) gives "7".
		return MessageFormat.format(getMessage(id), arguments);
	}

	public static Locale getApplicationDisplayLocale() {
		// Follows the JVM default locale, read on every call.
		return Locale.getDefault();
	}
}
