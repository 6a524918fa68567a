/*
 * Holds one chromosome interval parsed from text, with the chromosome name interned and the stop
 * stored as the parsed value minus one, e.g. 100 and 200 give 100 and 199; instances sort by start
 * alone.
 */
package com.telvizo.mutation.steps;

import java.util.Arrays;
import java.util.stream.IntStream;

final class QuickInterval implements Comparable<QuickInterval> {
    String chr;
    int start;
    int stop;
    boolean isBackbone;

    QuickInterval(String chr, String start, String stop, boolean isBackbone) {
        this.chr    = chr.intern();
        this.start  = Integer.parseInt(start);
        this.stop   = Integer.parseInt(stop) - 1;

        this.isBackbone = isBackbone;
    }

    public String getChr() {
        return chr;
    }

    public IntStream getStream() {
        // Yields start then the negated stop, e.g. 100 and 199 give 100 and -199.
        return Arrays.stream(new int[] {start, -1 * stop});
    }

    @Override
    public int compareTo(QuickInterval o) {
        return Integer.compare(start, o.start);
    }
}
