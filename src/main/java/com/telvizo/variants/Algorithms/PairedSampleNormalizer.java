package com.telvizo.variants.Algorithms;

import com.telvizo.variants.Algorithms.params.IParams;
import com.telvizo.variants.Algorithms.params.NormalizerParams;
import com.telvizo.variants.Algorithms.suresnp.DesignRegion;
import com.telvizo.variants.Algorithms.suresnp.Region;

import java.util.HashMap;
import java.util.List;

/**
 * 
 * Normalizer that will operate on a tumor sample against its matched normal.
 * 
 */
public class PairedSampleNormalizer implements Normalizer {

    private NormalizerParams params = null;

    /**
     * The params are stored as given. They are not checked for null.
     */
    public PairedSampleNormalizer(NormalizerParams inParams) {
        params = inParams;
    }

    @Override
    public void setParameters(IParams params) throws Exception {
        // Throws ClassCastException if the params are not NormalizerParams.
        this.params = (NormalizerParams) params;
    }

    @Override
    public IParams getParameters() {
        return params;
    }

    @Override
    public boolean PreProcess() {
        // Always false, so a caller that checks this result treats the step as failed.
        return false;
    }

    /**
     * Always false and never throws, despite the throws clause.
     */
    @Override
    public boolean Process() throws Exception {
        return false;
    }

    /**
     * Returns null, so a caller that matches by algorithm name needs to handle null.
     */
    @Override
    public String getAlgoName() {
        return null;
    }

    @Override
    public HashMap<? extends Object, ? extends Object> getOutputInfo() {
        return null;
    }

    @Override
    public float[] MedianNormalize(float[] inData, boolean flagFlippedSign,
            float percentileForNormalization) {
        return null;
    }

    @Override
    public DesignRegion NormalizeSingleRegion(DesignRegion region,
            String... sampleNames) {
        return null;
    }

    @Override
    public List<? extends Region> NormalizeSingleSample(
            List<? extends Region> sample, String... sampleName) {
        return null;
    }

    @Override
    public DesignRegion NormalizePair(DesignRegion tumorRegion,
            DesignRegion refRegion, String... sampleID) {
        return null;
    }

    @Override
    public List<? extends Region> NormalizePairedSamples(
            List<? extends Region> tumorSample,
            List<? extends Region> normalSample, String... sampleID) {
        return null;
    }

    @Override
    public List<? extends Region> NormalizeMultiSamples(String[] sampleID,
            List<? extends Region>... multiSamples) {
        return null;
    }

    @Override
    public void Diagnose(String matchSampleID) {

    }

    @Override
    public List<? extends Region> UndoNormalization(Normalizer normalizer,
            List<? extends Region>... data) {
        return null;
    }

    @Override
    public Object GetOutPut() {
        return null;
    }

}
