/*
 * Adds a private input-file list and an empty main method to SNPCallerParameters.
 */
package com.telvizo.variants.Algorithms.params;

import java.util.List;

public class SnppetsParams extends SNPCallerParameters {
	private List<String> inputFiles = null;
	
	public static void main (String args[]){
	
	}
	
}
