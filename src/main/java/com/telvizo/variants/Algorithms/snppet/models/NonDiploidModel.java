/*
 * Implements the Variants/Alleles Model contract and carries a ploidy value. build and
 * setModelState have empty bodies, fit, calculate, refine, getModelState and getType return null,
 * and main does nothing, so only the ploidy accessors have any effect.
 */
package com.telvizo.variants.Algorithms.snppet.models;

import com.telvizo.mutation.entities.collections.Alleles;
import com.telvizo.mutation.entities.collections.Variants;

public class NonDiploidModel implements Model<Variants, Alleles> {
	/**
	 * The default of 2 is always replaced, because the only constructor assigns the ploidy it is
	 * given.
	 */
	private int ploidy = 2;
	public int getPloidy() {
		return ploidy;
	}
	public void setPloidy(int ploidy) {
		this.ploidy = ploidy;
	}

	public NonDiploidModel(int ploidy){
		this.ploidy = ploidy;
	}
	
    public static void main(String[] args) {
                
	}
	@Override
	public void build(Variants targetSet, Alleles hypotheses,
			boolean fixedHypotheses, boolean printFlag) {
		
	}
	@Override
	public Variants fit(Variants variants, Alleles alleles,
			boolean fixedHypotheses, boolean printFlag) {
		return null;
	}
	@Override
	public Variants calculate(Variants variants, Alleles alleles,
			boolean fixedHypotheses, boolean printFlag) {
		return null;
	}
	@Override
	public Variants refine(Variants variants, boolean fixedHypotheses,
			boolean printFlag) {
		return null;
	}
	@Override
	public ModelState getModelState() {
		return null;
	}
	@Override
	public void setModelState(ModelState modelState) {
		
	}
	@Override
	public String getType() {
		return null;
	}

}
