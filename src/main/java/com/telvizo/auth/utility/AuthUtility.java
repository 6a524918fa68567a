package com.telvizo.auth.utility;

import java.util.Locale;

/**
 * Facts about the machine the program runs on.
 */
public class AuthUtility {

	/** True on Windows, whose paths are limited in length. */
	public static final boolean isWin32 = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("win");

	/**
	 * Holds only the constant and is not instantiated.
	 */
	private AuthUtility() {
	}
}
