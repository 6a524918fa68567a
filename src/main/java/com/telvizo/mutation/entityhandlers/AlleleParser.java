/*
 * Declares a public class in this package with no members.
 */
package com.telvizo.mutation.entityhandlers;

public class AlleleParser {
}
