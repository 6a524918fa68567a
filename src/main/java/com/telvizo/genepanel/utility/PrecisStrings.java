package com.telvizo.genepanel.utility;

/**
 * The text for a variant's known state. The catalog of these texts is not part of this program,
 * so the answer is the state number itself, for example getKnownInfo(2) gives "2".
 */
public class PrecisStrings {

	private PrecisStrings() {
	}

	/**
	 * Any int is accepted, negative ones too: getKnownInfo(-1) gives "-1".
	 */
	public static String getKnownInfo(int knownState) {
		return String.valueOf(knownState);
	}
}
