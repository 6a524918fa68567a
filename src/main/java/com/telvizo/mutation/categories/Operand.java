/*
 * Declares an enum with no constants, so no values of it can exist.
 */
package com.telvizo.mutation.categories;

public enum Operand {
}
