/*
 * Holds settings for an assembly step: a per-instance pruning level and minimum allowed mer, plus
 * class-wide values reached through static getters.
 */
package com.telvizo.variants.Algorithms.params;

public class AssembleParams {
    private int pruningLevel = 2;
    /**
     * Static and mutable, so setOverlapSequencekmer changes the value seen by every instance;
     * getOverlapSequencekmer, getOverlapsequencekmer and getOverlapSequenceKMer all return this
     * same field.
     */
    private static int overlapSequencekmer = 5;
    
    private final static int num_paths = 11;
    private final static byte MIN_QUALITY = 16;
    private final static int KMER_STEP_SIZE = 6;
    /**
     * Stays -1 until setMinAllowedMer is called.
     */
    private int minAllowedMer= -1;
    
    public static int getOverlapSequencekmer() {
        return overlapSequencekmer;
    }

    public static void setOverlapSequencekmer(int value) {
        overlapSequencekmer = value;
    }

    public static int getOverlapsequencekmer() {
        return overlapSequencekmer;
    }

    public int getPruningLevel() {
        return pruningLevel;
    }

    public void setPruningLevel(int value) {
        pruningLevel = value;
    }

        

    public static int getOverlapSequenceKMer() {
        return overlapSequencekmer;
    }
    
    public static int getNumPaths() {
        return num_paths;
    }

    public static byte getMinQuality() {
        return MIN_QUALITY;
    }

    public static int getKmerStepSize() {
        return KMER_STEP_SIZE;
    }
    
    
    
    
	public static void main(String[] args)
	{
	}

	/**
	 * @return the minAllowedMer
	 */
	public int getMinAllowedMer() {
		return minAllowedMer;
	}

	/**
	 * @param minAllowedMer the minAllowedMer to set
	 */
	public void setMinAllowedMer(int minAllowedMer) {
		this.minAllowedMer = minAllowedMer;
	}

	

}
