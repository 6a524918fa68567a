/*
 * Defers loading genotypes until first use. The object starts on a shared empty list. The first
 * getGenotypes() call, which every inherited List method makes, runs process(), which asks the
 * reader for the data once, swaps in the returned list and drops the pending data. Until then,
 * size() and isEmpty() answer from the count given at construction without loading.
 */
package com.telvizo.mutation.entities.collections;

import com.telvizo.mutation.entities.Genotype;

import java.util.ArrayList;
import java.util.List;

/**
 * Genotypes that are read lazily from an OnDemandReader on first access.
 */
public class OnDemandGenotypes extends Genotypes {
    /**
     * Shared by every instance as the placeholder list until a load replaces it.
     */
    private final static List<Genotype> dummy = new ArrayList<>(0);

    private OnDemandReader reader;
    private Object datatoLoad;

    public static class OnDemandData {
        final ArrayList<Genotype> genotypes;

        public OnDemandData(ArrayList<Genotype> genotypes) {
            this.genotypes = genotypes;
        }
    }

    public interface OnDemandReader {
        OnDemandData read(final Object o);
    }

    /**
     * Reported by size() and isEmpty() only before loading; it is not compared with the size of
     * the list that is loaded.
     */
    final int nUnloaded;

    public OnDemandGenotypes(final OnDemandReader onDemandReader, final Object dataForOnDemandReader, final int n) {
        super(dummy);
        this.reader = onDemandReader;
        this.datatoLoad = dataForOnDemandReader;
        this.nUnloaded = n;
    }

    boolean loaded = false;

    /**
     * Runs the reader at most once per object; clearing datatoLoad afterwards makes isOnDemand()
     * return false.
     */
    public void process() {
        if (!loaded) {
            genotypes = reader.read(datatoLoad).genotypes;
            loaded = true;
            datatoLoad = null;
        }
    }


    @Override
    public List<Genotype> getGenotypes() {
        process();
        return genotypes;
    }

    @Override
    public boolean isEmpty() {
        // Once loaded, the answer comes from the real list, so an add or remove made after loading
        // is reflected.
        return (loaded) ? super.isEmpty() : (nUnloaded == 0);
    }

    @Override
    public int size() {
        return (loaded) ? super.size() : nUnloaded;
    }

    public Object getUnLoadedData() {
        return datatoLoad;
    }

    public static void main(String[] args) {

    }
}
