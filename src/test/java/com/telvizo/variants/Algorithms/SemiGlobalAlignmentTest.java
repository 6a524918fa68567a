/*
 * Checks where the adapter is found when only its first seven bases end the read.
 */
package com.telvizo.variants.Algorithms;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The adapter search that the read trimmer (Synchronizer) rests on. */
public class SemiGlobalAlignmentTest {

    private static final String ADAPTER = "AGATCGGAAGAGC";

    @Test
    public void findsAPartialAdapterRunningOffTheRead() {
        String insert = "TTGCCAGGTACCATGAGTCCGATTGA";
        // AGATCGG is the adapter's first seven bases, and the insert is 26 long.
        SemiGlobalAlignment alignment = new SemiGlobalAlignment(insert + "AGATCGG", ADAPTER, 3, 0);
        assertEquals(insert.length(), alignment.getAlignedAdaptor());
    }
}
