package com.telvizo.variants.Algorithms.snppet;

import com.telvizo.mutation.entities.BAMRegion;
import com.telvizo.mutation.entities.Haplotype;
import com.telvizo.variants.Algorithms.params.AssembleParams;

import java.util.List;

/**
 * Implementations assemble the reads of a region against the reference haplotype and return the
 * haplotypes that Genotyper then genotypes.
 */
public interface IAssemble {

    /**
     * Assemble call from SNPPET
     *
     * @param region             -  region to be assembled to identify events
     * @param referenceHaplotype - reference haplotype
     * @param refBases           - ref bases for Smith Waterman alignment
     * @param assembleParams     - assembly parameters
     * @return List of haplotypes from the region
     */
    List<Haplotype> assemble(BAMRegion region, final Haplotype referenceHaplotype, final byte[] refBases, AssembleParams assembleParams);
}
