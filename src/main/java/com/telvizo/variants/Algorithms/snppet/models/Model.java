package com.telvizo.variants.Algorithms.snppet.models;

/**
 * Interface Model creates a generic algorithmic model that:
 * 1. Given a Variants and an Allele structure and some state, builds the model.
 * 2. Fit or refit the model to the given structures.
 * 3. Calculate the model on the given structures.
 * 
 */
public interface Model<T, A> {
	/**
	 * Builds the model from a target set and hypotheses; fixedHypotheses keeps hypotheses
	 * unchanged and printFlag toggles printing.
	 */
	public void build(T targetSet, A hypotheses, boolean fixedHypotheses, boolean printFlag);
	public T fit(T variants, A alleles, boolean fixedHypotheses, boolean printFlag);
	public T calculate(T variants, A alleles, boolean fixedHypotheses, boolean printFlag);
	/**
	 * Refinement takes no allele structure and works only on the given variants.
	 */
	public T refine(T variants, boolean fixedHypotheses, boolean printFlag);
	public ModelState getModelState();
	public void setModelState(ModelState modelState);
	public String getType();
	
}
