/*
 * Empty abstract base class with no members; NormalizerFactory extends it.
 */
package com.telvizo.variants.Algorithms.factory;

public abstract class AlgorithmFactoryBuilder {
}
