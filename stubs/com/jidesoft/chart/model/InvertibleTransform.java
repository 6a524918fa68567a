// Stand-in for JIDE Charts (com.jidesoft.chart, a commercial library that no registry serves),
// written from this project's callers: a plain Java2D renderer of the models' points and axes.
package com.jidesoft.chart.model;

/**
 * A transform of axis values (such as a log scale) and its inverse.
 */
public interface InvertibleTransform<T> {

	T transform(T value);

	T inverseTransform(T value);
}
