/*
 * Extends the Algorithm contract with normalization operations. It covers a median normalization
 * of a float array with a flag and factor; normalizing one region, one sample's regions, a pair of
 * regions or a pair of samples; several named samples; a Diagnose call taking a string; and
 * undoing normalization through a given Normalizer. Four of the methods take trailing string
 * options.
 */
package com.telvizo.variants.Algorithms;

import com.telvizo.variants.Algorithms.suresnp.DesignRegion;
import com.telvizo.variants.Algorithms.suresnp.Region;

import java.util.List;

public interface Normalizer extends Algorithm {
    float[] MedianNormalize(float[] values, boolean flag, float factor);

    DesignRegion NormalizeSingleRegion(DesignRegion region, String... options);

    List<? extends Region> NormalizeSingleSample(List<? extends Region> regions, String... options);

    DesignRegion NormalizePair(DesignRegion first, DesignRegion second, String... options);

    List<? extends Region> NormalizePairedSamples(List<? extends Region> first, List<? extends Region> second,
                                                  String... options);

    List<? extends Region> NormalizeMultiSamples(String[] names, List<? extends Region>... samples);

    void Diagnose(String value);

    List<? extends Region> UndoNormalization(Normalizer normalizer, List<? extends Region>... samples);
}
