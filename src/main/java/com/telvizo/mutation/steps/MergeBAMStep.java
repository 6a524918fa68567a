/*
 * Deprecated class that only creates a logger and defines no behavior.
 */
package com.telvizo.mutation.steps;

import org.apache.log4j.Logger;

@Deprecated
public class MergeBAMStep  {
     private static Logger objLogger = Logger.getLogger(MergeBAMStep.class.getName());
}
