package com.telvizo.genepanel.utility;

/**
 * A failure of the pipeline, wrapping its cause.
 */
public class GPRException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so every caller must catch it or declare it.
	 */
	public GPRException(Throwable cause) {
		super(cause);
	}
}
