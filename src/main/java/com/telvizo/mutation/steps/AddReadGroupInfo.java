/*
 * Deprecated class with no members or behavior.
 */
package com.telvizo.mutation.steps;

@Deprecated
public class AddReadGroupInfo {

}
