/*
 * Declares only a logger and has no behavior.
 */
package com.telvizo.mutation.steps;

import org.apache.log4j.Logger;

public class ReorderBAM {
	
	private static Logger objLogger = Logger.getLogger(ReorderBAM.class.getName());
	
	
	
}
