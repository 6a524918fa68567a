package com.telvizo.variants.Algorithms.factory;

/**
 * The kinds of annotator the AnnotatorFactory hands out.
 */
public enum AnnotatorType {
	/**
	 * This is the only type. It and any other value give an AnnotatorForFile.
	 */
	ELASTIC_SEARCH_ANNOTATOR
}
