/*
 * Builds a table over every ordered trio of the ten unordered diploid genotypes on A, C, G and T,
 * which makes 10 × 10 × 10 = 1000 rows. Each row holds the number of distinct bases, a code g_inf,
 * a probability g_t_prob, a trio probability derived from the mutation rate, two flags and four
 * per-base priors. GetSNPConfigurations runs the loops and, for each trio, calls getSNPPriors to
 * fill the shared g_priors array, sets the shared fields g_inf and g_t_prob, then calls
 * setSNPLines to copy all of them into one ten-float row. Rows are read from these instance
 * fields, so that order must hold, and two builds running on one object at once would mix rows.
 */
package com.telvizo.variants.Algorithms.snppet.models;

import gnu.trove.map.hash.TCustomHashMap;
import gnu.trove.set.TCharSet;
import gnu.trove.set.hash.TCharHashSet;
import gnu.trove.strategy.IdentityHashingStrategy;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;

public class SnppetTrioModel extends SnppetsModel {
	/**Expected SNP rate**/
	private float g_polyRate;
	private boolean isDefault = true;

	/**likelihood rate expected in case of 4 base pileup**/
	private double g_kMinLike = 1E-26;
	
	/**
	 * The constructor sets this from mRate; trio probabilities are 1 - rate, rate or rate squared.
	 */
	private double g_Mrate = 0;  /**Mutation rate**/
	private double g_IndelMrate = 0; /**Indel Mutation Rate**/

	/**FDR factor**/
	private double g_kIndelFDR = 0.05;
	/**Temporary storage for priors**/
	private float[] g_priors = new float[4];

	/**
	 * g_t_prob and g_inf are scratch values that each branch below sets for the current trio just
	 * before setSNPLines reads them.
	 */
	private double g_t_prob;
	private int g_inf;

	public SnppetTrioModel(int ploidy, float mRate, float polyRate, boolean defaultModel) {
		
		super(ploidy, mRate);
		this.g_polyRate = polyRate;
		this.isDefault = defaultModel;
		this.g_Mrate = mRate;
		g_priors = new float[4];
	}

	public static void DefaultModel(){
	}

	public TCustomHashMap<String, float[]> GetSNPConfigurations() throws Exception{

		// Identity hashing compares keys by reference, and every key is a freshly concatenated
		// String, so the map ends with 1000 entries, and only the exact key objects, as used in
		// main, can retrieve them.
		TCustomHashMap<String, float[]> snpMap = new TCustomHashMap<String, float[]>(new IdentityHashingStrategy());
		int i,j,k;
		String gString2, gString3;
		// One row per trio, indexed by snpcount - 1, which runs from 0 to 999.
		float[][] t_arr = new float[1000][10];
		// Column n of the two arrays forms one genotype with its alleles in ACGT order, giving AA,
		// AC, AG, AT, CC, CG, CT, GG, GT, TT.
		String[] gString1 = { "A","A","A","A","C","C","C","G","G","T" }; 
		String[] gString0 = { "A","C","G","T","C","G","T","G","T","T" };
		int l=0, snpcount=0;

		// The key puts genotype j first, k second and i third; for example i=0, j=1, k=2 gives
		// "AC/AG/AA" and temp "ACAGAA".
		for(i=0; i<10; i++) {
			for(j=0; j<10; j++) {
				for(k=0; k<10; k++) {
					snpcount++;
					float trioProb = (float)(1-g_Mrate);
					float f2=0, f3=1;
					Set<String> snpSet = new HashSet<String>();
					gString2 = gString1[j];
					snpSet.add(gString1[j]);
					gString2 += gString0[j];
					snpSet.add(gString0[j]);
					gString2+= "/";
					gString3 = gString2;
					gString3+= gString1[k];
					snpSet.add(gString1[k]);
					gString3+= gString0[k];
					snpSet.add(gString0[k]);
					gString3+= "/";
					
					gString3+= gString1[i];
					snpSet.add(gString1[i]);
					gString3+= gString0[i];
					snpSet.add(gString0[i]);
					
					int tripLetSize = snpSet.size();
					String temp = "" + gString1[j] + gString0[j] + gString1[k] + gString0[k] + gString1[i]+ gString0[i];
					// Must run before setSNPLines, because setSNPLines copies whatever g_priors
					// holds at that moment.
					getSNPPriors(temp, tripLetSize, false);
					
					// With all four bases present, the row always gets g_inf 9, g_t_prob 0, f2 0,
					// f3 1 and trioProb 1 - rate.
					if(snpSet.size() == 4) {
						g_t_prob = 0; g_inf = 9;
						f2 = 0; f3=1;
						snpMap = setSNPLines(gString3, tripLetSize, trioProb, f2, f3, t_arr, l, snpcount-1, snpMap);   	
					} else if (snpSet.size() == 3) {  /**Split into cases of Mendelian and non-Mendelian **/
						g_inf = 9;
						// == compares String references; it matches equal letters here only
						// because every array element is a string literal, and Java interns
						// literals. The test passes when one allele of the first genotype occurs
						// in the third and the other in the second, in either order; "AC/AA/CG"
						// passes, with A from AA and C from CG.
						if( (gString1[j] == gString1[i] || gString1[j] == gString0[i]) &&
								(gString0[j] == gString1[k] || gString0[j] == gString0[k]) ||
								(gString1[j] == gString1[k] || gString1[j] == gString0[k]) &&
								(gString0[j] == gString1[i] || gString0[j] == gString0[i])) {  //tripleT Scenario
							f2 = 0;	f3 = 1;
							// With "AC/AA/CG", the first genotype is heterozygous and AA is
							// homozygous, so g_t_prob becomes 0.5. A homozygous first genotype, or
							// two heterozygous others, gives 0.25.
							if ( gString1[j] == gString0[j]) {
								g_t_prob = 0.25f;
							} else if ((gString1[k] != gString0[k]) && (gString1[i] != gString0[i]))
								g_t_prob = 0.25f;
							else
								g_t_prob = 0.5; 
						} else { //triple Scenario
							// With "AA/CC/CG", A occurs in neither other genotype, so trioProb is
							// rate squared; if any one allele is shared, it is rate.
							if (gString1[j] != gString1[i] && gString1[j] != gString0[i] &&
									gString1[j] != gString1[k] && gString1[j] != gString0[k] &&
									gString0[j] != gString1[i] && gString0[j] != gString0[i] &&
									gString0[j] != gString1[k] && gString0[j] != gString0[k])
								trioProb = (float)(g_Mrate*g_Mrate);
							else
								trioProb = (float)g_Mrate;
							g_t_prob = 1;
							f2 = 1; f3 = 0;
						}
						snpMap = setSNPLines(gString3, tripLetSize, trioProb, f2, f3, t_arr, l, snpcount-1, snpMap);
					} else { // at most two distinct bases
						// A homozygous first genotype takes code 6, 7, 8 or 9, depending on
						// whether the third and second genotypes are homozygous; the checks after
						// this may overwrite that code.
						if (gString1[j] == gString0[j]) {
							if ((gString1[i] == gString0[i]) && (gString1[k] == gString0[k])) {
								g_inf = 6;
								g_t_prob = 1;
							} else if((gString1[i] != gString0[i]) && (gString1[k] == gString0[k])) {
								g_inf = 7;
								g_t_prob = 0.5;
							} else if((gString1[k] != gString0[k]) && (gString1[i] == gString0[i])) {
								g_inf = 8;
								g_t_prob = 0.5;
							}
							else if((gString1[k] != gString0[k]) && (gString1[i] != gString0[i])){
								g_inf = 9;
								g_t_prob = 0.25f;
							}
						} else {
							// A heterozygous first genotype always takes code 9 here, with
							// g_t_prob 1 only when both other genotypes are homozygous.
							g_inf = 9;

							if ((gString1[k] == gString0[k]) && (gString1[i] == gString0[i])) {
								g_t_prob = 1;
							} else if ((gString1[i] != gString0[i]) && (gString1[k] == gString0[k])) {
								g_t_prob = 0.5;
							} else if ((gString1[k] != gString0[k]) && (gString1[i] == gString0[i])) {
								g_t_prob = 0.5;
							} else if ((gString1[i] != gString0[i]) && (gString1[k] != gString0[k])) {
								g_t_prob = 0.5;
							}
						}
						if (g_inf == 0) throw new Exception("Problems in assigning trio configurations");
						// Each counter is 0 or 1 and records whether one allele of the first
						// genotype occurs in the second (x, x1) or third (x0, x1_0) genotype; a1
						// or a2 marks an allele found in neither.
						int x=0, x0=0, x1=0, x1_0=0, a1=0, a2=0;
						if ((gString1[j] == gString0[k]) || (gString1[j] == gString1[k])) 
							x++;
						if ((gString1[j] == gString0[i]) || (gString1[j] == gString1[i]))
							x0++;
						if((x==0) && (x0==0))
							a1 = 1;
						if ((gString0[j] == gString1[k]) || (gString0[j] == gString0[k]))
							x1++;
						if ((gString0[j] == gString1[i]) || (gString0[j] == gString0[i]))
							x1_0++;
						if ((x1==0) && (x1_0==0))
							a2 = 1;

						x+= x1;
						x0+=x1_0;

						if((a1==0) || (a2==0)) {
							if (x==0)
								g_inf = 1; // first genotype shares no allele with the second
							else if (x0==0) 
								g_inf = 2; // first genotype shares no allele with the third
						}

						if ((a1 == 1) || (a2 == 1)) // an allele of the first genotype appears in neither other genotype
							g_inf = 3;

						// Code 1 becomes 5 when the first genotype has A or G and the second has C
						// first or T second, or when the first has C or T and the second has A
						// first or G second; otherwise it becomes 4. "AA/CC/AA" gives 5 and
						// "AA/GG/AA" gives 4.
						if(g_inf == 1) {
							g_t_prob = 1;
							trioProb = (float)g_Mrate;
							if ( ((((temp.charAt(0)=='A') || (temp.charAt(1)=='A')) ||
									(((temp.charAt(0)=='G') || (temp.charAt(1)=='G'))))
								) &&

								((temp.charAt(2) == 'C') || (temp.charAt(3) == 'T'))) 
									g_inf = 5;
							else if ((((temp.charAt(0)=='C') || (temp.charAt(1)=='C')) ||
									(((temp.charAt(0)=='T') || (temp.charAt(1)=='T')) ))
								 && 
									((temp.charAt(2) == 'A') || (temp.charAt(3) == 'G'))) 
									g_inf = 5;
							else
								g_inf = 4;
							f2 = 1; f3=0;
						} else if (g_inf == 2) {

							// The same test as for code 1, applied to the third genotype at
							// characters 4 and 5.
							g_t_prob = 1;
							trioProb = (float)g_Mrate;
							if ( ((((temp.charAt(0)=='A') || (temp.charAt(1)=='A')) ||
									(((temp.charAt(0)=='G') || (temp.charAt(1)=='G'))))
								) &&

								((temp.charAt(4) == 'C') || (temp.charAt(5) == 'T'))) 
									g_inf = 5;
							else if ((((temp.charAt(0)=='C') || (temp.charAt(1)=='C')) ||
									(((temp.charAt(0)=='T') || (temp.charAt(1)=='T')) ))
								 && 
									((temp.charAt(4) == 'A') || (temp.charAt(5) == 'G'))) 
									g_inf = 5;
							else
								g_inf = 4;
							f2 = 1; f3=0;
						} else if (g_inf == 3) {
							g_t_prob = 1;
							// The flags record presence, not counts; each is set to 1 at most
							// once.
							int aCount=0, cCount = 0, tCount=0, gCount=0;
							for (int count =0; count<temp.length(); count++) {
								char tmp = temp.charAt(count);
								if (tmp == 'C') cCount =1;
								else if (tmp == 'T') tCount =1;
								else if (tmp == 'A') aCount =1;
								else if (tmp == 'G') gCount =1;
							}
							// A homozygous first genotype keeps code 3 and gets rate squared;
							// "CC/AA/AA" lands here.
							if (gString1[j]==gString0[j]) {
								trioProb = (float)(g_Mrate*g_Mrate);
							} else {
								// "AG/AA/AA" has both A and G, so it takes code 4; "AC/AA/AA" has
								// neither pair, so it takes code 5.
								if(cCount==1 && tCount ==1) {
									g_inf = 4;
									trioProb = (float)(g_Mrate);
								}
								else if (aCount==1 && gCount==1) {
									g_inf = 4;
									trioProb = (float)(g_Mrate);
								} else {
									g_inf = 5;
									trioProb = (float)(g_Mrate);
								}
							}
							f2 = 1; f3=0;
						} else {
							// Codes 6 to 9 keep trioProb at 1 - rate.
							f2 = 1; f3=0;
						}
						snpMap = setSNPLines(gString3, tripLetSize, trioProb, f2, f3, t_arr, l, snpcount-1, snpMap);						
					}
				}
			}
		}
		return snpMap;
	}

	/**
	 * Writes four priors in ACGT order into g_priors and returns nothing. temp must hold at least
	 * six bases, and only its last four, the second and third genotypes, are examined.
	 */
	public void getSNPPriors(String temp, int condition, boolean normalize) throws Exception{

		char[] tempChar = temp.substring(2, temp.length()).toCharArray();
		char[] nChar = {'A', 'C', 'G', 'T'};
		int x;
		float th2 = g_polyRate;

		TCharSet charSet = new TCharHashSet();
		charSet.add(tempChar[0]);
		charSet.add(tempChar[1]);
		charSet.add(tempChar[2]);
		charSet.add(tempChar[3]);
		int tempConditionSize = charSet.size();

		for (int i =0; i< 4; i++) {
			// Branches are tried in this order: four distinct bases in the trio, three distinct in
			// the last two genotypes, three in the trio, and only then counting per base.
			if (condition > 3) {
				g_priors[i] = (float)g_kMinLike;
			} else if(tempConditionSize==3){
				g_priors[i] = 9.661837E-9f;
			} else if (condition==3) {
				g_priors[i] = th2*th2;
			} else {
				// Reached only when the whole trio has at most two distinct bases.
				x=0;
				for (int j =0; j<4; j++) {
					if (tempChar[j] == nChar[i])
						x++;		/**How many times present in the sequence**/
				}
				if (x!=0) {
					if (x>0) {
						if (x==4)
							g_priors[i] = (float)0.993010;
						else if (x==3)
							g_priors[i] = (float)0.000477600;
						else if (x==2) {
							// "AA/CC" gives A a count of 2 with both genotypes homozygous, so A
							// gets 7.96E-5f; "AC/AC" gives both bases a count of 2 with both
							// genotypes heterozygous.
							if ((tempChar[0] == tempChar[1]) && (tempChar[2] == tempChar[3]))
								g_priors[i] = 7.96E-5f;
							else if ((tempChar[0] != tempChar[1]) && (tempChar[2] != tempChar[3]))
								g_priors[i] = 0.0003184f;
							else 
								throw new Exception("invalid configurations");
						} else if (x==1) {
							g_priors[i] = 0.0001592f;
						} else {
							throw new Exception("invalid priors");
						}
					} else {
						throw new Exception("invalid priors");
					}
				} else {
					// A base that is absent gets its prior from the number of distinct bases in
					// the last two genotypes.
					if (tempConditionSize==1)
						g_priors[i] = 0.0002388f;
					else if(tempConditionSize==2)
						g_priors[i] = 9.661836E-9f;
					else
						g_priors[i] = th2*th2;
				}
			}
		}
		// GetSNPConfigurations passes false, so table rows hold unscaled priors.
		if (normalize)
			for(int i5=0; i5<4; i5++) g_priors[i5] = (float)(0.75*g_priors[i5]);
	}
	
	public static void main(String args[]){
		
		try{
			// Runs a build with ploidy 2, mutation rate 0.001 and polymorphism rate 1e-8, then
			// writes one tab-separated line per entry: the key followed by its ten values.
			SnppetTrioModel st = new SnppetTrioModel(2, 0.001f, 0.00000001f, false);
			TCustomHashMap<String, float[]> m= st.GetSNPConfigurations();
			String tab = "\t";
			File statText = new File("C:\\Users\\sampleuser\\testsnp.txt");
			FileWriter fw = new FileWriter(statText);
			BufferedWriter bw = new BufferedWriter(fw);
			// Lines come out in the map's iteration order, not in the order of the build loops.
			for(String key : m.keySet()){
				String line = key;
				float[] values = m.get(key);
				for(int i=0; i< values.length; i++){
					line+=tab+ values[i];
				}
				bw.write(line+"\n");
			}
			bw.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Stores the current scratch state under gString3: distinct-base count, g_inf, g_t_prob,
	 * trioProb, f2, f3 and the four priors. Parameter l plays no part in the result.
	 */
	TCustomHashMap<String, float[]> setSNPLines(String gString3,
			/**the snp in question**/int type1, /**it is a triplet or 4 letter snp**/float trioProb,
			float f2, float f3, float[][] t_arr, int l, int snpcount, TCustomHashMap<String, float[]> snpMap){
		// The row is replaced by a new array, and the map value is that same array, so a later
		// write to t_arr[snpcount] would change the stored entry.
		t_arr[snpcount] = new float[10];
		t_arr[snpcount][0] = type1;
		t_arr[snpcount][1] = g_inf;
		t_arr[snpcount][2] = (float)g_t_prob;
		t_arr[snpcount][3] = trioProb;
		t_arr[snpcount][4] = f2;
		t_arr[snpcount][5] = f3;
		t_arr[snpcount][6] = g_priors[0];
		t_arr[snpcount][7] = g_priors[1];
		t_arr[snpcount][8] = g_priors[2];
		t_arr[snpcount][9] = g_priors[3];

		snpMap.put(gString3, t_arr[snpcount]);
		return snpMap;
	}

}
