/*
 * Deprecated empty class that declares no fields or methods.
 */
package com.telvizo.mutation.steps;

@Deprecated
public class ModifyBAMHeader {

}
