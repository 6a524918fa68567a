package com.telvizo.mutation.eutils.exception;

/**
 * Checked exception carrying no message or cause.
 */
public class NoIntervalsSetException extends Exception  {

	/**
   
 * Constructs a default <code> NoIntervalsSetException </code> . */

   public NoIntervalsSetException() {
      super();
   }
}
