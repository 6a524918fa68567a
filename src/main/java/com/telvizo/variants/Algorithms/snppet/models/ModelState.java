package com.telvizo.variants.Algorithms.snppet.models;

/**
 * State a {@link Model} carries between build, fit and refinement. The models in use keep none.
 */
public class ModelState {
}
