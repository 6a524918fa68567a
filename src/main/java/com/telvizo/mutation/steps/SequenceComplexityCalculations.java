package com.telvizo.mutation.steps;

import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Scores low sequence complexity from trinucleotide counts using an entropy score and a DUST
 * score, both scaled by 100.
 */
public class SequenceComplexityCalculations {
	private char alphabet[] = { 'A', 'T', 'G', 'C' };
	private HashMap<String, Integer> initNucPatternCounts=null;
	private int nucPatternLen=3;
	private HashMap<String, Double> entropyScores=null;
	private HashMap<String, Double> DUSTscores=null;
	
	public SequenceComplexityCalculations(){
		this.initNucPatternCounts=new HashMap<String, Integer>();
		// Fills the template with all 4^3 = 64 triplets over A, T, G, C, each set to 0.
		this.buildHashtable(nucPatternLen, alphabet, "");
		
		entropyScores=new HashMap<String, Double>();
		DUSTscores=new HashMap<String, Double>();
	}
	
	/* construct set of possible nucleotide combinations to initialize */
	public void buildHashtable(int finalLength, char[] alphabet, String tuple){
		
		String tempTuple;
	
		if(tuple.length() == finalLength) {
			initNucPatternCounts.put(tuple, 0); /*initialize nucleotide pattern count*/
			 
		} else {
			for(int c=0; c < alphabet.length ; c++) {
				tempTuple = tuple;
				this.buildHashtable( finalLength, alphabet, tuple + alphabet[c]);
				tuple = tempTuple;
			}
		}
	}
	
	public int[] computeNucFreqSingle(String query) {
		String nucComb="";
		
		/* make sure we always use a fresh copy of the hashmap */
		HashMap<String, Integer> nucPatternCounts=new HashMap<String, Integer>(initNucPatternCounts);
	
		/* Si(k) - no. of possible subsequences of length k (for query Si) */
		for(int tupleStartPos=0; tupleStartPos <= query.length() - nucPatternLen; tupleStartPos++) 
		{
			nucComb = query.substring(tupleStartPos, tupleStartPos + nucPatternLen);
			
			// Triplets that have any letter other than A, T, G or C (such as N or lowercase) are
			// not counted, yet seqLen-2 below still includes them.
			if(nucPatternCounts.containsKey(nucComb)) 
			{
				nucPatternCounts.replace(nucComb, nucPatternCounts.get(nucComb) + 1);
			}
			
		}
		
		// The values come in HashMap order, which is not tied to a triplet; both scores only add
		// over all counts, so the order has no effect.
		return ArrayUtils.toPrimitive(nucPatternCounts.values().toArray( new Integer[nucPatternCounts.values().size()] ));
	}
	
	public void computeComplexityScores(String[] querySet) {
		int[] nucleotidePatternCounts=null;
		double entropyScore, DUSTscore;
		
		/* for each query */
		for(String query: querySet) {
		
			nucleotidePatternCounts=this.computeNucFreqSingle(query);
			entropyScore=computeEntropyScore(nucleotidePatternCounts, query.length());
			DUSTscore=this.computeDUSTscore(nucleotidePatternCounts, query.length());
			
			entropyScores.put(query, entropyScore);
			DUSTscores.put(query, DUSTscore);
		}
		
	}
	
	public double[] computeComplexityScores(byte[] query) {
		int[] nucleotidePatternCounts=null;
		double entropyScore, DUSTscore;
		
		// Bytes are decoded with the platform default charset; the scores treat only uppercase A,
		// T, G, C as counted.
		String queryString=new String(query);
		nucleotidePatternCounts=this.computeNucFreqSingle(queryString);
		entropyScore=computeEntropyScore(nucleotidePatternCounts, queryString.length());
		DUSTscore=this.computeDUSTscore(nucleotidePatternCounts, queryString.length());
		return new double[] {entropyScore, DUSTscore};
	}
	
	public double computeEntropyScore(int[] arrNucleotidePatternCounts, int seqLen) {
	
		double[] probValuesNucl=new double[arrNucleotidePatternCounts.length];  
		double[] logValuesNucl=new double[arrNucleotidePatternCounts.length]; 
		
		/* if seqLen - 2 < 64, the log base is seqLen - 2 
		 * else it is 64, as there are 64 possible triplet combinations */
		int logBase=seqLen < 66 ? seqLen - 2 : 64;
		double entropyScore=0.0;
				
		for(int index=0; index < arrNucleotidePatternCounts.length; index++) {
			
			//calculate probability for-all triplet combination
			probValuesNucl[index]=(arrNucleotidePatternCounts[index]*1.0)/(seqLen - 2);
			
			//calculate log of all prob values in base logBase
			if(probValuesNucl[index] == 0) {
				logValuesNucl[index] = 0;
			} else {
				logValuesNucl[index] = logOfBase(logBase, probValuesNucl[index]);
			}
			entropyScore += probValuesNucl[index] * logValuesNucl[index];
		}	
		
		//calculate final score and % of LC of the sequence
		entropyScore = entropyScore==0.0 ? 0 : (-100)*entropyScore;
				
		return entropyScore;
	}
	
	public double computeDUSTscore(int[] arrNucleotidePatternCounts, int seqLen) {
		double DUSTscore=0.0, repeatConstant=0.0;
		
		/* this is the expected counts of trinucleotide repeats in a sequence of (seqLen - 2) residues 
		repeatConstant = 32 for seqlen 66 */
		repeatConstant=((seqLen - 2)*(seqLen - 2 - 1)*1.0) / (2*(seqLen - 2 - 1));
		
		
		for(int index=0; index < arrNucleotidePatternCounts.length; index++) {
			
			// Each triplet adds c(c-1)/2 pairs; for example "TTTTTTTTTTTTTTTTTTT" (19 long) has c
			// = 17, so 136*100/(8.5*16) = 100.
			DUSTscore += (arrNucleotidePatternCounts[index]*(arrNucleotidePatternCounts[index] - 1)*100.0)/(2*repeatConstant*(seqLen - 2 - 1));
			
		}
		
		return DUSTscore;
	}
	
	/* logarithm of num in the given base */
		public double logOfBase(int base, double num) {
		        return Math.log(num) / Math.log(base);
		}
		
	public HashMap<String, Double> getDUSTscores() {
		return DUSTscores;
	}

	public HashMap<String, Double> getComplexityScores() {
		return entropyScores;
	}
	
	public static void main(String args[]) {
		String[] sequences={"TTTTTTTTTTTTTTTTTTT", "TATATATATATATATATA", "TAGTAGTAGTAGTAGTAGTAGTAGTAGTAGTAGTAGTAGTAGTAGTAGTAGTAGTAGTAGTAGTAGTAGTAGTAG", "ATTATTCATCGATAAAGAATTTACCAAAACTTTTATTTTTAGTTGACACATTGCGTATATTTATGGATAACAGTGTGATATTTTGATTCTTGTATTCATTGGGGAAGATTCAATCAAGCT"};
		SequenceComplexityCalculations objSeqCompScore=new SequenceComplexityCalculations();
		objSeqCompScore.computeComplexityScores(sequences);
	}
}
