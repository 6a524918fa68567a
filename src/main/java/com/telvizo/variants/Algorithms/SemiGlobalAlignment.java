/*
 * Aligns a read (a) against an adapter (b) with a dynamic-programming score matrix and uses the
 * traceback to find where the adapter begins in the read, so the read can be trimmed there.
 * scoreMatrix fills the matrix from the match, mismatch and gap scores. align, getAlignedAdaptor
 * and getAlignmentStart then walk back from the bottom-right cell, filling two alignment rows from
 * right to left. getAlignedAdaptor hands its read row to getTrimStart, which counts matched
 * columns near the read end and falls back on exact searches for adapter prefixes.
 */
package com.telvizo.variants.Algorithms;

/**
 * Semi-global alignment algorithm is used to trim off the adapter from the end
 * of the read.
 */
public class SemiGlobalAlignment {

    /**
     * The alignment
     */
    private String alignment;

    /**
     * The strings serve the prefix searches in getTrimStart; the char arrays serve the matrix and
     * the traceback.
     */
    private String aString = null;
    private String bString = null;

    private char[] aChars;
    private char[] bChars;
    /**
     * score[i][j] holds the best score for the first i read characters against the first j adapter
     * characters, so each dimension is one longer than its string to cover empty prefixes.
     */
    private int[][] score;
    /**
     * Defaults give +1 for equal characters, -1 for unequal ones and -2 per gap; the gap score
     * also seeds row 0 and column 0.
     */
    private int match = 1;
    private int missMatch = -1;
    private int deletion = -2;
    /**
     * Number of leading matched (blank) columns in the read row of the last traceback; every
     * traceback method resets it.
     */
    private int offset = 0;
    /**
     * Adapter overlaps shorter than this near the read end are rejected in getTrimStart.
     */
    private int minOverlap = 1;
    private boolean isIllumina = true;
    /**
     * Count of non-matching columns tolerated while getTrimStart scans back from the read end.
     */
    private int allowedErrInAdaptor = 0;

    /**
     * @return the minOverlap
     */
    public int getMinOverlap() {
        return minOverlap;
    }

    /**
     * @param minOverlap
     *            the minOverlap to set
     */
    public void setMinOverlap(int minOverlap) {
        this.minOverlap = minOverlap;
    }

    /**
     * @return the allowedErrInAdaptor
     */
    public int getAllowedErrInAdaptor() {
        return allowedErrInAdaptor;
    }

    /**
     * @param allowedErrInAdaptor
     *            the allowedErrInAdaptor to set
     */
    public void setAllowedErrInAdaptor(int allowedErrInAdaptor) {
        this.allowedErrInAdaptor = allowedErrInAdaptor;
    }

    /**
     * Initializes the alignment of the read a against the adapter b.
     */
    public SemiGlobalAlignment(String a, String b, int minOverlap, int allowedErrInAdaptor) {
        // Nothing is scored here; the matrix stays all zero until scoreMatrix runs.
        score = new int[a.length() + 1][b.length() + 1];
        aString = a;
        bString = b;
        aChars = a.toCharArray();
        bChars = b.toCharArray();
        this.minOverlap = minOverlap;
        this.allowedErrInAdaptor = allowedErrInAdaptor;
    }

    public SemiGlobalAlignment(String a, String b, int minOverlap, int allowedErrInAdaptor, boolean isIllumina) {
        score = new int[a.length() + 1][b.length() + 1];
        aString = a;
        bString = b;
        aChars = a.toCharArray();
        bChars = b.toCharArray();
        this.minOverlap = minOverlap;
        this.allowedErrInAdaptor = allowedErrInAdaptor;
        this.isIllumina = isIllumina;
    }

    /**
     * Scores the matrix and builds the alignment string.
     * 
     * @return the alignment.
     */
    public String align() {
        // Scoring must come before the traceback; the result is a gap summary built by
        // calcAlignments, not two full rows.
        scoreMatrix();
        calcAlignments();
        return alignment;
    }

    /**
     * Scores the matrix and traces back like calcAlignments, except that mismatched pairs keep
     * their read character. It returns getTrimStart's position where the adapter begins, or -1,
     * and does not set the alignment field.
     */
    public int getAlignedAdaptor() {
        int trimStart = -1;

        scoreMatrix();

        // Each traceback step consumes at least one character, so there are at least maxLen steps
        // and the loops below fill every cell, stopping once i passes 0.
        int maxLen = Math.max(aChars.length, bChars.length); // The length of
        // the alignment

        char[] alignAChars = new char[maxLen];
        char[] alignBChars = new char[maxLen];

        int i = maxLen - 1; // Current position in alignment array
        int a = aChars.length;
        int b = bChars.length;

        while (a > 0 && b > 0 && i >= 0) // While matching, traceback ...
        {
            int Fij = getScore(a, b);
            int FiMinus1Jminus1 = getScore(a - 1, b - 1);
            int FiJMinus1 = getScore(a, b - 1);
            int FiMinus1J = getScore(a - 1, b);

            // Ties are broken in a fixed order: gap in the read, then gap in the adapter, then the
            // diagonal, so equal-scoring paths always resolve the same way.
            if (Fij == FiJMinus1 + deletion) {
                alignAChars[i] = '-';
                alignBChars[i] = bChars[b - 1];
                b--;
            } else if (Fij == FiMinus1J + deletion) {
                alignAChars[i] = aChars[a - 1];
                alignBChars[i] = '-';
                a--;
            } else if (Fij == FiMinus1Jminus1 + simmilarity(a, b)) {
                // A blank marks a matched pair; a mismatched pair keeps its bases and counts as an error.
                boolean isMatch = aChars[a - 1] == bChars[b - 1];
                alignAChars[i] = isMatch ? ' ' : aChars[a - 1];
                alignBChars[i] = isMatch ? ' ' : bChars[b - 1];
                a--;
                b--;
            } else {
                // Reached only when the matrix was not filled with the current scoring values,
                // since a filled cell always equals one of the three candidates.
                throw new RuntimeException("This should never happen!");
            }
            i--;
        }

        // copy trailing stuff
        while (a > 0 && i >= 0) {
            alignAChars[i] = aChars[a - 1];
            alignBChars[i] = '-';
            a--;
            i--;
        }

        while (b > 0 && i >= 0) {
            alignAChars[i] = '-';
            alignBChars[i] = bChars[b - 1];
            b--;
            i--;
        }

        offset = 0;
        // For example, a row that opens with two matched columns sets offset to 2.
        while (offset < maxLen && (alignAChars)[offset] == ' ') {
            offset++;
        }
        trimStart = getTrimStart(alignAChars);
        return trimStart;
    }

    /**
     * Finds the position in the read where the adapter starts, or -1.
     */
    private int getTrimStart(char[] alignAChars) {
        int trimStart = -1;
        // The scan covers the last len(b) columns: a 20-base read and an 8-base adapter give
        // startTest 12, so columns 19 down to 13 are checked.
        int startTest = aChars.length - bChars.length;
        int numErr = 0;
        // Each blank column moves trimStart left. Gaps and mismatches count as errors, and the
        // scan stops once they exceed allowedErrInAdaptor, so with 0 allowed the first non-match
        // seen from the end ends it.
        for (int ctr = alignAChars.length - 1; ctr > startTest; ctr--) {
            if (alignAChars[ctr] == ' ') {
                trimStart = ctr;
            } else {
                numErr++;
                if (numErr > allowedErrInAdaptor) {
                    break;
                }
                continue;
            }
        }

        // A hit too near the end is dropped: with a 20-base read and minOverlap 3, any trimStart
        // above 17 becomes -1.
        if (trimStart > aChars.length - minOverlap) {
            trimStart = -1;
        }

        if (trimStart == -1) {
            // try between the sequence and the entire primer.
            // we should look for partial primers at the end of the read
            int maxTest = bString.length();
            int startPos = -1;
            // Longest adapter prefixes are tried first, down to length minOverlap + 1, so a prefix
            // of exactly minOverlap characters is never tried.
            for (int adapterTest = maxTest; adapterTest > minOverlap; adapterTest--) {
                String partialAdapter = bString.substring(0, adapterTest);

                startPos = aString.lastIndexOf(partialAdapter);
                // The last occurrence counts only if it ends at or beyond len(a) - len(b), for
                // example index 12 for a 20-base read and an 8-base adapter; otherwise a shorter
                // prefix is tried.
                if (startPos != -1 && startPos + partialAdapter.length() >= (aString.length() - bChars.length)) {
                    return startPos;
                }
                startPos = -1;

            }
            // Any qualifying hit has already returned, so this is -1.
            return startPos;
        }

        // look for a partial adapter in the part of the read before trimStart
        int maxTest = bString.length();
        int startPos = -1;
        for (int adapterTest = maxTest; adapterTest > minOverlap; adapterTest--) {
            String partialAdapter = bString.substring(0, adapterTest);

            // Only the read before the aligned hit is searched, so a full or partial adapter copy
            // earlier in the read can move the trim point left.
            startPos = aString.substring(0, trimStart).lastIndexOf(partialAdapter);
            if (startPos != -1 && startPos + partialAdapter.length() >= (aString.length() - bChars.length)) {
                // The hit is already a position in the whole read, since the prefix starts at 0.
                break;
            }
            startPos = -1;
        }

        if (startPos != -1) {
            // The earlier of the two positions wins, which trims more of the read.
            trimStart = Math.min(trimStart, startPos);
        }

        return trimStart;
    }

    /**
     * Traces back through the scored matrix and condenses the rows into a gap summary: each run of
     * read gaps becomes '-' plus the adapter characters opposite it, and each run of adapter gaps
     * becomes '+' plus the read characters. Matched and mismatched pairs both become blanks and
     * add nothing.
     */
    void calcAlignments() {
        int maxLen = Math.max(aChars.length, bChars.length); // The length of
        // the alignment

        char[] alignAChars = new char[maxLen];
        char[] alignBChars = new char[maxLen];

        int i = maxLen - 1; // Current position in alignment array
        int a = aChars.length;
        int b = bChars.length;

        while (a > 0 && b > 0 && i >= 0) // While matching, traceback ...
        {
            int Fij = getScore(a, b);
            int FiMinus1Jminus1 = getScore(a - 1, b - 1);
            int FiJMinus1 = getScore(a, b - 1);
            int FiMinus1J = getScore(a - 1, b);

            if (Fij == FiJMinus1 + deletion) {
                alignAChars[i] = '-';
                alignBChars[i] = bChars[b - 1];
                b--;
            } else if (Fij == FiMinus1J + deletion) {
                alignAChars[i] = aChars[a - 1];
                alignBChars[i] = '-';
                a--;
            } else if (Fij == FiMinus1Jminus1 + simmilarity(a, b)) {
                alignAChars[i] = ' ';
                alignBChars[i] = ' ';
                a--;
                b--;
            } else {
                throw new RuntimeException("This should never happen!");
            }
            i--;
        }

        // copy trailing stuff
        while (a > 0 && i >= 0) {
            alignAChars[i] = aChars[a - 1];
            alignBChars[i] = '-';
            a--;
            i--;
        }

        while (b > 0 && i >= 0) {
            alignAChars[i] = '-';
            alignBChars[i] = bChars[b - 1];
            b--;
            i--;
        }

        offset = 0;
        while (offset < maxLen && (alignAChars)[offset] == ' ') {
            offset++;
        }

        // construct the adapter masked string
        StringBuffer alignmentStrBuf = new StringBuffer();
        // Matched columns do not reset lastChar, so two gap runs of the same kind split by matches
        // share one marker. Example: columns (-,A), (-,G), (T,-) give -AG+T.
        char lastChar = ' ';

        for (int ctr = 0; ctr < maxLen; ctr++) {
            // check if aChars has an adapter
            if (alignAChars[ctr] == '-') {
                if (lastChar != '-') {
                    alignmentStrBuf.append('-');
                }
                alignmentStrBuf.append(alignBChars[ctr]);
                lastChar = '-';
            } else if (alignBChars[ctr] == '-') {
                if (lastChar != '+') {
                    alignmentStrBuf.append('+');
                }
                alignmentStrBuf.append(alignAChars[ctr]);
                lastChar = '+';
            }
        }

        alignment = alignmentStrBuf.toString();
    }

    /**
     * Same traceback and summary as calcAlignments, but the matrix is read without being refilled,
     * so align or getAlignedAdaptor must run first. Returns the read index of the leftmost
     * diagonal step, or -1 if the path has none.
     */
    public int getAlignmentStart() {
        // should call score matrix first to set the score

        boolean isMatched = false;
        int alignmentStart = -1;

        int maxLen = Math.max(aChars.length, bChars.length); // The length of
        // the alignment

        char[] alignAChars = new char[maxLen];
        char[] alignBChars = new char[maxLen];

        int i = maxLen - 1; // Current position in alignment array
        int a = aChars.length;
        int b = bChars.length;

        while (a > 0 && b > 0 && i >= 0) // While matching, traceback ...
        {
            int Fij = getScore(a, b);
            int FiMinus1Jminus1 = getScore(a - 1, b - 1);
            int FiJMinus1 = getScore(a, b - 1);
            int FiMinus1J = getScore(a - 1, b);

            if (Fij == FiJMinus1 + deletion) {
                alignAChars[i] = '-';
                alignBChars[i] = bChars[b - 1];
                b--;
            } else if (Fij == FiMinus1J + deletion) {
                alignAChars[i] = aChars[a - 1];
                alignBChars[i] = '-';
                a--;
            } else if (Fij == FiMinus1Jminus1 + simmilarity(a, b)) {
                alignAChars[i] = ' ';
                alignBChars[i] = ' ';
                // Overwritten at each diagonal step; the traceback moves right to left, so the
                // value kept belongs to the leftmost one.
                alignmentStart = a - 1;
                isMatched = true;
                a--;
                b--;
            } else {
                throw new RuntimeException("This should never happen!");
            }
            i--;
        }

        // copy trailing stuff
        while (a > 0 && i >= 0) {
            alignAChars[i] = aChars[a - 1];
            alignBChars[i] = '-';
            a--;
            i--;
        }

        while (b > 0 && i >= 0) {
            alignAChars[i] = '-';
            alignBChars[i] = bChars[b - 1];
            b--;
            i--;
        }

        offset = 0;
        while (offset < maxLen && (alignAChars)[offset] == ' ') {
            offset++;
        }

        // construct the adapter masked string
        StringBuffer alignmentStrBuf = new StringBuffer();
        char lastChar = ' ';

        for (int ctr = 0; ctr < maxLen; ctr++) {
            // check if aChars has an adapter
            if (alignAChars[ctr] == '-') {
                if (lastChar != '-') {
                    alignmentStrBuf.append('-');
                }
                alignmentStrBuf.append(alignBChars[ctr]);
                lastChar = '-';
            } else if (alignBChars[ctr] == '-') {
                if (lastChar != '+') {
                    alignmentStrBuf.append('+');
                }
                alignmentStrBuf.append(alignAChars[ctr]);
                lastChar = '+';
            }

        }

        alignment = alignmentStrBuf.toString();
        return alignmentStart;

    }

    /**
     * Score of the whole read against the whole adapter; it is zero until the matrix is scored.
     */
    public int getAligmentScore() {
        return getScore(aChars.length, bChars.length);
    }

    public String getAlignment() {
        return alignment;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Indices are prefix lengths, from 0 up to the string length inclusive.
     */
    int getScore(int i, int j) {
        return score[i][j];
    }

    /**
     * Example with defaults: read A against adapter A gives row 0 = 0,-2, column 0 = 0,-2 and cell
     * (1,1) = max(0+1, -2-2, -2-2) = 1.
     */
    void scoreMatrix() {
        for (int a = 0; a <= aChars.length; a++) {
            setScore(a, 0, deletion * a);
        }
        for (int b = 0; b <= bChars.length; b++) {
            setScore(0, b, deletion * b);
        }
        for (int a = 1; a <= aChars.length; a++) {
            for (int b = 1; b <= bChars.length; b++) {
                setScore(a, b, Math.max(getScore(a - 1, b - 1) + simmilarity(a, b),
                        Math.max(getScore(a - 1, b) + deletion, getScore(a, b - 1) + deletion)));
            }
        }
    }

    /**
     * @param deletion
     *            to set
     */
    public void setDeletion(int deletion) {
        // The scoring setters apply to the next scoreMatrix and to every traceback; changing them
        // between scoring and traceback can reach the RuntimeException there.
        this.deletion = deletion;
    }

    /**
     * @param match
     *            to set
     */
    public void setMatch(int match) {
        this.match = match;
    }

    /**
     * @param missMatch
     *            to set
     */
    public void setMissMatch(int missMatch) {
        this.missMatch = missMatch;
    }

    void setScore(int i, int j, int alignmentScore) {
        score[i][j] = alignmentScore;
    }

    /**
     * Takes 1-based positions, matching the matrix indices, and compares characters exactly, so
     * upper and lower case count as a mismatch.
     */
    int simmilarity(int a, int b) {
        if (aChars[a - 1] == bChars[b - 1]) {
            return match;
        } else
            return missMatch;
    }

    /**
     * Runs getAlignedAdaptor on a sample read and adapter with no errors allowed, discards the
     * trim position, and prints the alignment field and the end-cell score.
     */
    public static void main(String[] args) {
        String a = "CCCGAGCCCGCGGTTCGGACCCCTGCCCTTCCTTCCCCGCAGTGCCCTCACCATAAGCGTTTCCACCGTGTCTCCGACATCTTGGGGTTGCAGCAGCGACGGACGTGAGTTCTGAATCATTGGAGATGAGGAGATCGGAAGAGCACACGTC";
        String b = "AGATCGGAAGAGCACACGTCTGAACTCCAGTCAC";
        int minOverlap = 1;
        int allowedErrors = 0;
        SemiGlobalAlignment sgAlignment = new SemiGlobalAlignment(a, b, minOverlap, allowedErrors);
        sgAlignment.getAlignedAdaptor();
        System.out.println(sgAlignment.getAlignment());
        System.out.println(sgAlignment.getAligmentScore());
    }

}
