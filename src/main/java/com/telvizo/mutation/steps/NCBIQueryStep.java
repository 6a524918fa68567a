package com.telvizo.mutation.steps;

// stub, does nothing
public class NCBIQueryStep {
	
	/**
	 * Takes no arguments and does nothing.
	 */
	public static void queryNCBI() {
	}
}
