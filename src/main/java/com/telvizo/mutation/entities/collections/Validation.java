package com.telvizo.mutation.entities.collections;

/**
 * Checks a Variants record can run on itself when it is built.
 * ALLELES: there is a reference allele first and no allele is listed twice.
 * GENOTYPES: every called genotype allele is one of the record's alleles.
 */
public enum Validation {
	/**
	 * Variants runs ALLELES before GENOTYPES whenever both are asked for.
	 */
	ALLELES, GENOTYPES
}
