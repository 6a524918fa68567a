/*
 * Holds only an empty main method, so running it does nothing.
 */
package com.telvizo.variants.Algorithms.suresnp;

public class BamRegionParser {

	public static void main(String[] args)
	{

	}

}
