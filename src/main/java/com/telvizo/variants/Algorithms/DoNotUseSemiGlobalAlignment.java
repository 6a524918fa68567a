/*
 * Aligns string a against string b with a dynamic-programming score matrix, then traces back from
 * the bottom-right cell to find where b begins in a. The constructor only sizes the matrix;
 * scoreMatrix must fill it before any traceback, and align and getAlignedAdaptor call it
 * themselves. The match, mismatch and gap scores are fields read by both the fill and the
 * traceback, so they must not change between the two. getAlignedAdaptor passes a per-base view of
 * a to getTrimStart, which can fall back to exact prefix searches of b within a.
 */
package com.telvizo.variants.Algorithms;

public class DoNotUseSemiGlobalAlignment {  
    private String aString =null ;
    private String bString = null;
    private char[] ac ;
    private char[] bc;
    /**
     * Sized (length of a + 1) by (length of b + 1) in the constructor; row 0 and column 0 hold the
     * gap-only scores.
     */
    private int[][] score ; 
    private int match = 1;
    private int missMatch = -1;
    private int deletion = -2;
    private int offset = 0;
    private String alignment;
    private int minOverlap = 1; // minimal overlap is 1.
    private boolean isIllumina = true;
    
    //If string b is trimmed, give the location in a where to cut.
    public int getAlignedAdaptor(){
        int alignedStart = -1;
       scoreMatrix();
       // Each traceback step writes one column and uses up at least one base, so a+b columns are
       // always enough; columns are filled right to left from index ts-1.
       int ts = ac.length + bc.length;
       char topRow[] = new char[ts];
       char bottomRow[] = new char[ts];
       int ai = ac.length;
       int bi = bc.length;
       int ti = ts-1;
       while ((ai>0) && (bi>0) && (ti>=0)) {
            int cur = getScore(ai, bi);
            int diagonal = getScore(ai - 1, bi - 1);
            int left = getScore(ai, bi - 1);
            int above = getScore(ai - 1, bi);
            // Gap moves are checked before the diagonal, so on a tie the traceback takes a base of
            // b against a gap first, then a base of a against a gap, and only then a pair.
            if (cur == (left+deletion)) {
                topRow[ti] = '-';
                bottomRow[ti] = bc[bi-1];
                bi-- ;
            } else if (cur == (above+deletion)) {
                topRow[ti] = ac[ai-1];
                bottomRow[ti] = '-';
                ai--;
            } else if (cur == ( diagonal+ simmilarity(ai, bi))) {
                // A blank marks a matched pair; a mismatched pair keeps its bases and counts as an error.
                boolean isMatch = ac[ai-1] == bc[bi-1];
                topRow[ti] = isMatch ? ' ' : ac[ai-1];
                bottomRow[ti] = isMatch ? ' ' : bc[bi-1];
                ai--;
                bi--;
            } else {
                // Reached when no neighbour explains the current cell, for example when a score
                // setter was called after the matrix was filled.
                throw new RuntimeException("This should never happen!");
            }
            ti--;
        }
       
       
        while ((ai>0) && (ti>=0)) {
            topRow[ti] = ac[ai-1];
            bottomRow[ti] = '-';
            ti--;
            ai--;
        }
        while ((bi>0) && (ti>=0)) {
            topRow[ti] = '-';
            bottomRow[ti] = bc[bi-1];
            ti--;
            bi--;
        }
       
       offset = 0;
        while ((ti+1+offset<ts) && (topRow[ti+1+offset]==' ')) {
            offset++;
        }

        
        // We need to support the idea to cut the adaptor.
        char readRow[] = new char[ac.length];
        int ri = 0;
        // Copies every column that is not a gap in a, so readRow holds exactly one slot per base
        // of a, in order: a blank where that base paired with an equal base of b, otherwise the
        // base itself.
        for (int i = ti+1; i<ts; i++) {
            if (topRow[i] != '-') {
                readRow[ri++] = topRow[i];
            }
        }
        return getTrimStart(readRow);
    }
    
    /**
     * Number of non-blank slots getTrimStart tolerates while scanning back from the end of a
     * before it stops.
     */
    private int allowedErrInAdaptor =0;
    
    /**
     * Here are the allowed error in an adaptor.
     * @return the number of allowed Err.
     */
    public int getAllowedErrInAdaptor() {
        return allowedErrInAdaptor;
    }

    public void setAllowedErrInAdaptor(int allowedErrInAdaptor) {
        this.allowedErrInAdaptor = allowedErrInAdaptor;
    }
    
    
    
    //This interface gets back adapters and the number of mis matches before we cut the adaptor.
    private int getTrimStart (char[] topRow) {
        int toRet = -1; 
        // The scan stops above this index, so it covers only the last (length of b minus 1) slots
        // of a; for a of length 10 and b of length 3 that is slots 9 and 8. When b is longer than
        // a, every slot is covered.
        int minStart = ac.length - bc.length;
        
        
        // Each blank met moves toRet left, and the scan stops once the errors exceed the
        // allowance. Example with no errors allowed and the last three slots G, blank, blank:
        // toRet becomes n-1, then n-2, and the G stops the scan, giving n-2.
        int err = 0;
        //This section cuts the last part of sequence when it is believed belong to adaptor.
        for (int ic = topRow.length -1; ic>minStart; ic--){
            if(topRow[ic] == ' '){
                toRet = ic;
            }
            else{
                err++;
                if(err > allowedErrInAdaptor){
                    break;
                }
            }
        }
        
         //More than min-overlap.
       if(toRet > ac.length - minOverlap) 
           toRet = -1;
        
          // A cut leaving fewer than minOverlap bases after it was reset to -1 just above. The
          // fallback tries prefixes of b from longest down to length minOverlap+1, taking the last
          // occurrence of each in a. A hit counts only if it reaches into the last (length of b)
          // characters of a: for lengths 150 and 34 this needs start plus prefix length of at
          // least 116.
          if(toRet == -1){
           int temp =  bString.length();
           String st = null;
           int ret = -1;
           for (int ic = temp; ic > minOverlap; ic--){
               st = bString.substring(0, ic);
               ret = aString.lastIndexOf(st);
               if(ret != -1){
                   if(ret + st.length() >= aString.length() - bc.length )
                        return ret;
                    else
                       ret = -1;
               }
           }
           return ret;
       }
       else{
           //We are trying to find right part of adapter but - stripping 
           int temp =  bString.length();
           String st = null;
           int ret = -1;
           // This is the same prefix search, run only on the part of a before toRet, so a hit must
           // end at or before the cut. The first qualifying hit ends the loop, and the earlier of
           // the two starts is returned.
           for (int ic = temp; ic > minOverlap; ic--){
               st = bString.substring(0, ic);
               ret = aString.substring(0, toRet).lastIndexOf(st); 
               if(ret != -1){
                   if(ret + st.length() >= aString.length() - bc.length ){
                        // ret is already a start index in a; the smaller of it and toRet is kept
                        // below.
                        break;
                    }
                    else
                       ret = -1;
               }
           }
           if(ret != -1){
               toRet = Math.min(toRet, ret);
           }
       }
        
        return toRet;
    }
    
    public int getMinOverlap() {
        return minOverlap;
    }

    public void setMinOverlap(int minOverlap) {
        this.minOverlap = minOverlap;
    }
    
    
    
    /**
     * Stores both strings and sizes the matrix without scoring; isIllumina keeps its default of
     * true.
     */
    public DoNotUseSemiGlobalAlignment(String stringA, String stringB, int minOverlap, int allowedErrInAdaptor){
        score = new int[stringA.length()+1][stringB.length()+1];
        this.aString = stringA;
        this.bString = stringB;
        this.ac= stringA.toCharArray();
        this.bc=stringB.toCharArray();
        this.minOverlap = minOverlap;
        this.allowedErrInAdaptor = allowedErrInAdaptor;
    }
    
    public DoNotUseSemiGlobalAlignment(String stringA, String stringB
            , int minOverlap, int allowedErrInAdaptor, boolean isIllumina ){
        score = new int[stringA.length()+1][stringB.length()+1];
        this.aString = stringA;
        this.bString = stringB;
        this.ac= stringA.toCharArray();
        this.bc=stringB.toCharArray();
        this.minOverlap = minOverlap;
        this.allowedErrInAdaptor = allowedErrInAdaptor;
        this.isIllumina = isIllumina;
    }
    
    public String align(){
        scoreMatrix();
        calcAlignments();
        return alignment;
    }
    
    // Traces back through the score matrix and builds the alignment string.
    void calcAlignments() {
       int ts = ac.length + bc.length;
       char topRow[] = new char[ts];
       char bottomRow[] = new char[ts];
       int ai = ac.length;
       int bi = bc.length;
       int ti = ts-1;
       while ((ai>0) && (bi>0) && (ti>=0)) {
            int cur = getScore(ai, bi);
            int diagonal = getScore(ai - 1, bi - 1);
            int left = getScore(ai, bi - 1);
            int above = getScore(ai - 1, bi);
            if (cur == (left+deletion)) {
                topRow[ti] = '-';
                bottomRow[ti] = bc[bi-1];
                bi-- ;
            } else if (cur == (above+deletion)) {
                topRow[ti] = ac[ai-1];
                bottomRow[ti] = '-';
                ai--;
            } else if (cur == ( diagonal+ simmilarity(ai, bi))) {
                // Matches and mismatches both leave blank columns here, so only gap columns reach
                // the alignment string.
                topRow[ti] = ' ';
                bottomRow[ti] = ' ';
                ai--;
                bi--;
            } else {
                throw new RuntimeException("This should never happen!");
            }
            ti--;
        }
       
       
        while ((ai>0) && (ti>=0)) {
            topRow[ti] = ac[ai-1];
            bottomRow[ti] = '-';
            ti--;
            ai--;
        }
        while ((bi>0) && (ti>=0)) {
            topRow[ti] = '-';
            bottomRow[ti] = bc[bi-1];
            ti--;
            bi--;
        }
       
       offset = 0;
        while ((ti+1+offset<ts) && (topRow[ti+1+offset]==' ')) {
            offset++;
        }

        // Example: the columns (gap, G), (gap, T), (C, gap) give "-GT+C". A minus opens bases
        // found only in b and a plus opens bases found only in a. Columns left of the traced
        // region still hold the char default and are skipped like blanks.
        StringBuffer ab = new StringBuffer();
        char prevOperation = ' ';
        for (int i = 0; i<ts; i++) {
             if (topRow[i]=='-') {
               if (prevOperation != '-') {
                 ab.append('-');
               }
               ab.append(bottomRow[i]);
               prevOperation = '-';
            } else if (bottomRow[i]=='-') {
               if (prevOperation != '+') {
                   ab.append('+');
               }
               ab.append(topRow[i]);
               prevOperation = '+';
            }
        }
        alignment = ab.toString();
    }
    
    
    /**
     * Uses the matrix as it stands and does not fill it; with the default scores an all-zero
     * matrix fits no move, so the traceback throws. Returns the index in a of the leftmost paired
     * column, or -1 if there is none, and rebuilds the alignment string as well.
     */
    public int getAlignmentStart() {
        int toRet = -1;
        float match = 0;
       int ts = ac.length + bc.length;
       char topRow[] = new char[ts];
       char bottomRow[] = new char[ts];
       int ai = ac.length;
       int bi = bc.length;
       int ti = ts-1;
       while ((ai>0) && (bi>0) && (ti>=0)) {
            int cur = getScore(ai, bi);
            int diagonal = getScore(ai - 1, bi - 1);
            int left = getScore(ai, bi - 1);
            int above = getScore(ai - 1, bi);
            if (cur == (left+deletion)) {
                topRow[ti] = '-';
                bottomRow[ti] = bc[bi-1];
                bi-- ;
            } else if (cur == (above+deletion)) {
                topRow[ti] = ac[ai-1];
                bottomRow[ti] = '-';
                ai--;
            } else if (cur == ( diagonal+ simmilarity(ai, bi))) {
                topRow[ti] = ' ';
                bottomRow[ti] = ' ';
                // Overwritten at each pair while the traceback moves left, so the last value kept
                // is the earliest paired base of a.
                toRet = ai-1;
                match++;
                ai--;
                bi--;
            } else {
                throw new RuntimeException("This should never happen!");
            }
            ti--;
        }
       
       
        while ((ai>0) && (ti>=0)) {
            topRow[ti] = ac[ai-1];
            bottomRow[ti] = '-';
            ti--;
            ai--;
        }
        while ((bi>0) && (ti>=0)) {
            topRow[ti] = '-';
            bottomRow[ti] = bc[bi-1];
            ti--;
            bi--;
        }
       
       offset = 0;
        while ((ti+1+offset<ts) && (topRow[ti+1+offset]==' ')) {
            offset++;
        }

        StringBuffer ab = new StringBuffer();
        char prevOperation = ' ';
        for (int i = 0; i<ts; i++) {
             if (topRow[i]=='-') {
               if (prevOperation != '-') {
                 ab.append('-');
               }
               ab.append(bottomRow[i]);
               prevOperation = '-';
            } else if (bottomRow[i]=='-') {
               if (prevOperation != '+') {
                   ab.append('+');
               }
               ab.append(topRow[i]);
               prevOperation = '+';
            }
        }
        alignment = ab.toString();
        return toRet;
    }
    
    
    public int getAligmentScore() {
        return getScore(ac.length, bc.length);
    }
    
    // Gets us the alignment of two strings.
    public String getAlignment() {
        return alignment;
    }
    public int getOffset() {
        return offset;
    }
    
    // A[row, column] is score of A-chars[0..(i-1)] compared with B[0..(j-1)].
    int getScore(int ai, int bi) {
        return score[ai][bi];
    }
    
    /**
     * Row 0 and column 0 get the gap penalty times their index, for example -6 for three leading
     * gaps at the default -2, so unmatched leading bases of either string are charged. Filling
     * rows top to bottom and left to right makes each cell's three neighbours ready before it is
     * computed.
     */
    void scoreMatrix() {

        
        // Init
        for (int ai = 0; ai<=ac.length; ai++) {
            setScore(ai, 0, deletion*ai);
        }
        for (int bi = 0; bi<=bc.length; bi++) {
            setScore(0, bi, deletion*bi);
        }

        // populate
        for (int ai = 1; ai<=ac.length; ai++) {
            for (int bi = 1; bi<=bc.length; bi++) {
                setScore(ai, bi,
                         Math.max(getScore(ai-1, bi-1) + simmilarity(ai, bi),
                               Math.max(getScore(ai-1, bi) + deletion,
                                         getScore(ai, bi-1) + deletion)));
            }
        }
    
    }
    
    // Those are some functions which allows us to modify similarity scores.
    public void setDeletion(int deletion) {
        // A new value takes effect at the next fill; changing a score between the fill and a
        // traceback makes the traceback's checks disagree with the matrix.
        this.deletion = deletion;
    }

    public void setMatch(int match) {
        this.match = match;
    }

    public void setMissMatch(int missMatch) {
        this.missMatch = missMatch;
    }
    
    void setScore(int ai, int bi, int value) {
        score[ai][bi] = value;
    }
    
    /**
     * The indices are matrix coordinates, one past the character positions. The comparison is
     * exact, so upper and lower case differ and N matches only N.
     */
    int simmilarity(int ai, int bi) {
        if (ac[ai-1]!=bc[bi-1]) {
            return missMatch;
        } else {
            return match;
        }
    }
    
    /**
     * Sample run: the first string ends with the opening bases of the second, with a minimum
     * overlap of 1 and no allowed errors; it prints the stored alignment and the final score.
     */
    public static void main(String[] args) {
        DoNotUseSemiGlobalAlignment sa = new DoNotUseSemiGlobalAlignment("CCCGAGCCCGCGGTTCGGACCCCTGCCCTTCCTTCCCCGCAGTGCCCTCACCATAAGCGTTTCCACCGTGTCTCCGACATCTTGGGGTTGCAGCAGCGACGGACGTGAGTTCTGAATCATTGGAGATGAGGAGATCGGAAGAGCACACGTC", 
                "AGATCGGAAGAGCACACGTCTGAACTCCAGTCAC",1, 0);
        sa.getAlignedAdaptor();
        System.out.println(sa.getAlignment());
        System.out.println(sa.getAligmentScore());
    }


    
}
