package com.telvizo.variants.Algorithms;

/**
 * we don't have any parameters now so this is just a place holder
 */
public class AgilentSNPParameters {

	/**
	 * Construction always throws, so no instance of this class can be made.
	 */
	public AgilentSNPParameters() throws Exception {
		throw new Exception("Not yet implemented");
	}

}
