package com.telvizo.variants.Algorithms;

import com.telvizo.variants.Algorithms.params.NormalizerParams;

/**
 * 
 * Normalizer that will operate on a tumor sample against its matched normal. It does what the
 * single-sample normalizer does; nothing in the program calls it yet.
 * 
 */
public class PairedSampleNormalizer extends SingleSampleNormalizer {

    /**
     * The params pass unchanged to the single-sample normalizer.
     */
    public PairedSampleNormalizer(NormalizerParams inParams) {
        super(inParams);
    }
}
