/*
 * Calls SNPs and indels for a child and its two parents at one locus, then labels each child SNP
 * with a value looked up from a trio genotype table. The constructor builds a SnppetTrioModel and
 * keeps its SNP configuration map. call post-processes the trio pileup, runs callSingle on the
 * child and on whichever parents pass the variant and depth checks, and stores the resulting maps
 * on the Locus. callSingle screens each candidate position with DoesPileupPassSNPFilter and each
 * alternate base with DoesBasePassFilter before it builds CandidateSNP and CandidateIndel objects.
 * For each child SNP, a key of child, mother and father genotypes is built from determineZygosity
 * and atSameLocation, and the matching float array is stored on that SNP.
 */
package com.telvizo.variants.Algorithms.snppets;

import com.telvizo.mutation.entities.CandidateIndel;
import com.telvizo.mutation.entities.CandidateSNP;
import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.pileup.LocusBasePileup;
import com.telvizo.mutation.entities.pileup.LocusPileup;
import com.telvizo.mutation.entities.pileup.LocusTrioPileup;
import com.telvizo.variants.Algorithms.snppet.models.SnppetTrioModel;

import gnu.trove.list.TIntList;
import gnu.trove.map.hash.TByteIntHashMap;
import gnu.trove.map.hash.TCustomHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Trio calling from bam pileups: the child's SNPs are annotated
 * by looking up the child/mother/father genotype configuration
 * in the trio model.
 */
public class TrioLookupCaller {

	//parameters for the mutation model

	/**
	 * log-space model parameters
	 */
	protected double logF,
			logOneMinusF,
			logHalf;
	/**
	 * reference base with case information
	 */
	protected byte ref;

	//parameters used in filtering TRIOS
	/**
	 * minimum alternate allele frequency
	 * 0-1
	 */
	private float minAltFreq=0.01F;

	/**
	 * minimum likelihood ratio for a SNP call
	 */
	private float thresh;

	/**
	 * experiment-wide mutation rate
	 */
	private float mutationRate=0.001F;

	/**
	 * minimum read depth
	 */
	private int minReadDepth;

	/**
	 * likelihood ratio threshold
	 */
	private int CLRTheshold=10;



	/**
	 * trio pileup and underlying objects
	 */
	private LocusTrioPileup trio;


	private boolean hasDenovo;

	/**
	 * underlying snppets trio model
	 */
	private SnppetTrioModel trioModel;

	/**
	 * Genotype configuration table taken from the trio model. Keys are two-character child, mother
	 * and father genotypes joined by "/", for example "GA/AA/AA" for a heterozygous child with
	 * both parents homozygous for reference A. Each value is copied to a child SNP as trioStatus.
	 */
	private TCustomHashMap<String, float[]> lookupSNP;

	/**
	 * Thresholds shared by the filter methods. Its per-member arrays are indexed 0 for the child,
	 * 1 for the mother and 2 for the father.
	 */
	private SnppetsFilter filters;



	public SnppetsFilter getFilters() {
		return filters;
	}


	public void setFilters(SnppetsFilter filters) {
		this.filters = filters;
	}

	/**
	 * @return the cLRTheshold
	 */
	public int getCLRTheshold() {
		return CLRTheshold;
	}


	/**
	 * @param cLRTheshold the cLRTheshold to set
	 */
	public void setCLRTheshold(int cLRTheshold) {
		CLRTheshold = cLRTheshold;
	}



	/**
	 *
	 * @param trio
	 * @param minFreq
	 * @param depth
	 * @param thresh
	 * @param mutationRate
	 * @param maxFreq
	 * @param filters
	 * @throws Exception
	 */
	public TrioLookupCaller(LocusTrioPileup trio,
			float minFreq,
			int[] depth,
			float thresh,
			float mutationRate,
			float maxFreq,
			SnppetsFilter filters ) throws Exception {
		super();



		// The allele frequency and depth come from filters, not from the minFreq and depth
		// arguments, so both callers and tests must set these values on the SnppetsFilter.
		minAltFreq=filters.minAlleleFreq;
		minReadDepth=filters.mutationReadDepthTheshold[0];
		this.trio=trio;
		this.thresh=thresh;
		this.mutationRate=mutationRate;
		float	MISS_RATE=1e-8F;

		// The model is built once per caller with the given mutation rate and a fixed miss rate of
		// 1e-8. Every locus passed to call is then keyed against this same table.
		trioModel=new SnppetTrioModel(2,mutationRate,MISS_RATE,false);
		// The lookup table must exist before call runs, because every branch of call reads it for
		// each child SNP.
		lookupSNP=trioModel.GetSNPConfigurations();

		this.filters=filters;



	}




	/**
	 *
	 * @param l locus to annotate with the trio calls
	 * @return the locus
	 * @throws IOException
	 */
	public Locus call(Locus l) throws IOException {

		// Every other step depends on this post-processing. If it returns false, the locus is
		// marked as having no variants for all three members and returned.
		if (trio.PostProcessTrioPileups()) {

			// The pileups are indexed as 0 child, 1 mother and 2 father. The same index selects
			// the per-member thresholds in filters.
			LocusPileup[] trioPileups = trio.getComponentPileups();
			TIntObjectHashMap<List> varmapChild=null;
			TIntObjectHashMap<List> varmapFather=null;
			TIntObjectHashMap<List> varmapMother=null;

			//call the child

			if (trioPileups[0].hasVariants() &&
					!(trioPileups[0].getAvgReadDepth()<filters.regionFilterAvgReadDepth[0])) {
				// The child is called only when its pileup has variants and its average read depth
				// is not below regionFilterAvgReadDepth[0]. Otherwise varmapChild stays null and
				// haschildVariants is false.
				varmapChild=this.callSingle(trioPileups[0],0);
				l.setChildVars(varmapChild);
				l.haschildVariants=true;
			}
			else {
				l.haschildVariants=false;

			}
			//now check the parents

			if (!trioPileups[1].hasVariants() && !trioPileups[2].hasVariants()) {
				// Neither parent has variants, so each child SNP is keyed with both parents
				// homozygous for the reference base.
				l.hasFatherVariants=false;
				l.hasMotherVariants=false;
				//both parents are taken as homozygous reference
				if (!l.haschildVariants || varmapChild==null) return l;
				List<CandidateSNP> kidSnps;
				kidSnps=varmapChild.get(0);
				if (kidSnps==null || kidSnps.isEmpty()) return l;

				// Each child SNP whose key is found in the table gets that table value and the key
				// itself. A SNP with no match keeps whatever trioStatus and trioGenotype it had
				// before.
				for (CandidateSNP snp:kidSnps) {
					byte alt=snp.getAltAllele();
					byte ref=snp.getRefAllele();
					int zyg=0;
					String key;
					float[] vals;
					// The parent part of the key repeats the SNP's reference base four times. For
					// reference A this is "/AA/AA".
					String genoKey="/"+(char)ref+""+(char)ref+"/"+(char)ref+""+(char)ref;
					zyg=this.determineZygosity(snp);
					// The child part is alt then ref for a heterozygous call, or alt twice when
					// determineZygosity returns 1. For alt G and reference A this gives "GA" or
					// "GG", and with the parent part the full key is "GA/AA/AA" or "GG/AA/AA".
					key=""+(char)alt+""+(char)ref;
					if (zyg>0) key=""+(char)alt+""+(char)alt;
					key=key+genoKey;
					// The exact lookup is followed by a scan of every key. That scan replaces vals
					// with the first key that equals the built key after trimming, ignoring case,
					// so the scan result takes precedence when both match.
					vals=lookupSNP.get(key);

					//fall back to a trimmed, case-insensitive key match
					for (String aKey:lookupSNP.keySet()) {
						if (aKey.trim().equalsIgnoreCase(key.trim())) {
							vals=lookupSNP.get(aKey);
							break;
						}
					}

					if (vals!=null) {
						snp.trioStatus=vals;
						snp.trioGenotype=key;
					}
				}
				varmapChild.put(0, kidSnps);
				l.setChildVars(varmapChild);

				//TODO filter the kid for informative mutations
			}
			else {
				List<CandidateSNP> kidSnps;
				List<CandidateSNP> monSnps;
				List<CandidateSNP> dadSnps;
				// Both parent parts start as a bare "/" and are rebuilt for each child SNP below.
				String momKey="/";
				String dadKey="/";
				String key;
				float[] vals;
				int zyg;
				// The mother branch is taken only when her pileup has variants and her average
				// depth is not below regionFilterAvgReadDepth[1]. The father gets the same test
				// with index 2 inside it.
				if (trioPileups[1].hasVariants() &&
						!(trioPileups[1].getAvgReadDepth()<filters.regionFilterAvgReadDepth[1])) {

					if (trioPileups[2].hasVariants() &&
							!(trioPileups[2].getAvgReadDepth()<filters.regionFilterAvgReadDepth[2])) {
						varmapMother=this.callSingle(trioPileups[1],1);
						l.setMotherVars(varmapMother);
						varmapFather=this.callSingle(trioPileups[2],2);
						l.setFatherVars(varmapFather);

						//annotate the child's SNPs with the parents' genotypes at the same position
						if (l.haschildVariants) {

							// varmapChild is non-null here, because haschildVariants is set true
							// only where callSingle has filled it.
							kidSnps=varmapChild.get(0);
							if (kidSnps==null || kidSnps.isEmpty()) {

							}
							else {

								monSnps=varmapMother.get(0);
								dadSnps=varmapFather.get(0);

								// Both parents were called, but neither produced SNP candidates.
								// Keying then proceeds exactly as in the no-parent-variant case,
								// with both parents as reference.
								if ((monSnps==null || monSnps.isEmpty()) && (dadSnps==null || dadSnps.isEmpty())) {

									for (CandidateSNP snp:kidSnps) {
										byte alt=snp.getAltAllele();
										byte ref=snp.getRefAllele();
										String genoKey="/"+(char)ref+""+(char)ref+"/"+(char)ref+""+(char)ref;
										zyg=this.determineZygosity(snp);
										key=""+(char)alt+""+(char)ref;
										if (zyg>0) key=""+(char)alt+""+(char)alt;
										key=key+genoKey;
										vals=lookupSNP.get(key);

										//fall back to a trimmed, case-insensitive key match
										for (String aKey:lookupSNP.keySet()) {
											if (aKey.trim().equalsIgnoreCase(key.trim())) {
												vals=lookupSNP.get(aKey);
												break;
											}
										}

										if (vals!=null) {
											snp.trioStatus=vals;
											snp.trioGenotype=key;
										}
									}
									varmapChild.put(0, kidSnps);
									l.setChildVars(varmapChild);

								}
								else {
									CandidateSNP comparator;
									// A parent with no SNP at the child SNP's position is keyed as
									// homozygous reference. Otherwise the parent's own dp4 decides
									// heterozygous or homozygous alt, but the child's alt allele
									// is written in either case.
									for (CandidateSNP snp:kidSnps) {

										byte alt=snp.getAltAllele();
										byte ref=snp.getRefAllele();

										// Each parent part is reset for every child SNP, so one
										// SNP's match cannot carry over to the next.
										momKey="/"+(char)ref+""+(char)ref;
										if (monSnps!=null && !monSnps.isEmpty()) {
											// The mother's genotype at this position is found by
											// atSameLocation, which depends on her SNP list being
											// in ascending position order.
											comparator=this.atSameLocation(snp, monSnps);
											if (comparator!=null) {
												zyg=this.determineZygosity(comparator);
												momKey="/"+(char)alt+""+(char)ref;

												if (zyg>0) {
													momKey="/"+(char)alt+""+(char)alt;
												}


											}
										}


										dadKey="/"+(char)ref+""+(char)ref;
										if (dadSnps!=null && !dadSnps.isEmpty()) {
											comparator=this.atSameLocation(snp, dadSnps);
											if (comparator!=null) {

												zyg=this.determineZygosity(comparator);
												dadKey="/"+(char)alt+""+(char)ref;
												if (zyg>0) {
													dadKey="/"+(char)alt+""+(char)alt;
												}

											}
										}



										// The child part is built last and placed first. For a
										// heterozygous child with alt T, reference C, a
										// heterozygous mother and a father without a matching SNP,
										// the key is "TC/TC/CC".
										comparator=snp;
										zyg=this.determineZygosity(comparator);
										key=""+(char)alt+""+(char)ref;

										if (zyg>0) {
											key=""+(char)alt+""+(char)alt;
										}



										key=key+momKey+dadKey;


										vals=lookupSNP.get(key);


										//fall back to a trimmed, case-insensitive key match
										for (String aKey:lookupSNP.keySet()) {
											if (aKey.trim().equalsIgnoreCase(key.trim())) {
												vals=lookupSNP.get(aKey);
												break;
											}
										}

										if (vals!=null) {
											snp.trioStatus=vals;
											snp.trioGenotype=key;
										}
									}
									varmapChild.put(0, kidSnps);
									l.setChildVars(varmapChild);
								}
							}
						}
					}
					else {
						// The father fails the variant or depth test, so only the mother is
						// called. The father part is then fixed at homozygous reference inside
						// momKey.
						l.hasFatherVariants=false;
						varmapMother=this.callSingle(trioPileups[1],1);
						l.setMotherVars(varmapMother);

						//annotate the child's SNPs with the mother's genotype at the same position
						if (l.haschildVariants) {

							kidSnps=varmapChild.get(0);
							if (kidSnps==null || kidSnps.isEmpty()) {

							}
							else {

								monSnps=varmapMother.get(0);

								if ((monSnps==null || monSnps.isEmpty())) {

									for (CandidateSNP snp:kidSnps) {
										byte alt=snp.getAltAllele();
										byte ref=snp.getRefAllele();
										String genoKey="/"+(char)ref+""+(char)ref+"/"+(char)ref+""+(char)ref;
										zyg=this.determineZygosity(snp);
										key=""+(char)alt+""+(char)ref;
										if (zyg>0) key=""+(char)alt+""+(char)alt;
										key=key+genoKey;
										vals=lookupSNP.get(key);

										//fall back to a trimmed, case-insensitive key match
										for (String aKey:lookupSNP.keySet()) {
											if (aKey.trim().equalsIgnoreCase(key.trim())) {
												vals=lookupSNP.get(aKey);
												break;
											}
										}

										if (vals!=null) {
											snp.trioStatus=vals;
											snp.trioGenotype=key;
										}
									}
									varmapChild.put(0, kidSnps);
									l.setChildVars(varmapChild);

								}
								else {

									CandidateSNP comparator;

									for (CandidateSNP snp : kidSnps) {
										byte alt = snp.getAltAllele();
										byte ref = snp.getRefAllele();

										// momKey here carries both parent parts. With no matching
										// maternal SNP it is "/CC/CC" for reference C.
										momKey = "/" + (char) ref + "" + (char) ref +
												"/" + (char) ref + "" + (char) ref;
										comparator = this.atSameLocation(snp, monSnps);
										if (comparator != null) {
											zyg = this.determineZygosity(comparator);
											// The mother part follows the matching SNP's zygosity
											// while the father part stays reference. For example,
											// a heterozygous mother with alt T and reference C
											// gives "/TC/CC".
											momKey = "/" + (char) alt + "" + (char) ref + "/" + (char) ref + (char) ref;

											if (zyg > 0) {
												momKey = "/" + (char) alt + "" + (char) alt + "/" + (char) ref + (char) ref;
											}
										}

										comparator = snp;
										zyg = this.determineZygosity(comparator);
										key = "" + (char) alt + "" + (char) ref;

										if (zyg > 0) {
											key = "" + (char) alt + "" + (char) alt;
										}


										key = key + momKey;


										vals = lookupSNP.get(key);


										//fall back to a trimmed, case-insensitive key match
										for (String aKey:lookupSNP.keySet()) {
											if (aKey.trim().equalsIgnoreCase(key.trim())) {
												vals=lookupSNP.get(aKey);
												break;
											}
										}

										if (vals!=null) {
											snp.trioStatus=vals;
											snp.trioGenotype=key;
										}
									}
									varmapChild.put(0, kidSnps);
									l.setChildVars(varmapChild);

								}






							}
						}
					}
				}
				else {
					// This branch is reached when the mother lacks variants or falls below her
					// depth threshold. The father is called without a depth check, and callSingle
					// returns empty lists if his pileup has no variants.
					l.hasMotherVariants=false;
					varmapFather=this.callSingle(trioPileups[2],2);
					l.setFatherVars(varmapFather);

					//annotate the child's SNPs with the father's genotype at the same position
					if (l.haschildVariants) {

						kidSnps=varmapChild.get(0);

						if (kidSnps==null || kidSnps.isEmpty()) {

						}
						else {
							dadSnps=varmapFather.get(0);

							if ((dadSnps==null || dadSnps.isEmpty())) {

								for (CandidateSNP snp:kidSnps) {
									byte alt=snp.getAltAllele();
									byte ref=snp.getRefAllele();
									String genoKey="/"+(char)ref+""+(char)ref+"/"+(char)ref+""+(char)ref;
									zyg=this.determineZygosity(snp);
									key=""+(char)alt+""+(char)ref;
									if (zyg>0) key=""+(char)alt+""+(char)alt;
									key=key+genoKey;
									vals=lookupSNP.get(key);

									//fall back to a trimmed, case-insensitive key match
									for (String aKey:lookupSNP.keySet()) {
										if (aKey.trim().equalsIgnoreCase(key.trim())) {
											vals=lookupSNP.get(aKey);
											break;
										}
									}

									if (vals!=null) {
										snp.trioStatus=vals;
										snp.trioGenotype=key;
									}
								}
								varmapChild.put(0, kidSnps);
								l.setChildVars(varmapChild);

							}
							else {

								CandidateSNP comparator;

								for (CandidateSNP snp : kidSnps) {
									byte alt = snp.getAltAllele();
									byte ref = snp.getRefAllele();

									// The variable named momKey holds both parent parts here. The
									// mother is fixed at reference, and the father part is filled
									// from his matching SNP.
									momKey = "/" + (char) ref + "" + (char) ref +
											"/" + (char) ref + "" + (char) ref;
									comparator = this.atSameLocation(snp, dadSnps);
									if (comparator != null) {
										zyg = this.determineZygosity(comparator);
										// With the father heterozygous for alt T over reference C,
										// the parent parts become "/CC/TC". A homozygous father
										// gives "/CC/TT".
										momKey = "/" + (char) ref + "" + (char) ref + "/" + (char) alt + (char) ref;

										if (zyg > 0) {
											momKey = "/" + (char) ref + "" + (char) ref + "/" + (char) alt + (char) alt;
										}
									}


									comparator = snp;
									zyg = this.determineZygosity(comparator);
									key = "" + (char) alt + "" + (char) ref;

									if (zyg > 0) {
										key = "" + (char) alt + "" + (char) alt;
									}


									key = key + momKey;


									// The key is trimmed before the exact lookup in this branch
									// only. The case-insensitive scan below still runs on the
									// trimmed key.
									vals = lookupSNP.get(key.trim());


									//fall back to a trimmed, case-insensitive key match
									for (String aKey:lookupSNP.keySet()) {
										if (aKey.trim().equalsIgnoreCase(key.trim())) {
											vals=lookupSNP.get(aKey);
											break;
										}
									}

									if (vals!=null) {
										snp.trioStatus=vals;
										snp.trioGenotype=key;
									}
								}
								varmapChild.put(0, kidSnps);
								l.setChildVars(varmapChild);

							}
						}

					}
				}


			}

		}
		else {
			// The locus is returned with all three member flags false when post-processing fails.
			// No call maps are attached to it in that case.
			l.setHasVariants(false);
			l.haschildVariants=false;
			l.hasMotherVariants=false;
			l.hasFatherVariants=false;
		}

		return l;

	}




	/**
	 * Scans check until a position equals the SNP's position. Smaller positions are skipped, and
	 * the scan stops at the first larger one. This means a match placed after a larger position is
	 * not found, so the list must be in ascending position order. The method returns null when
	 * there is no match or the list is empty.
	 */
	private CandidateSNP atSameLocation(CandidateSNP snp, List<CandidateSNP> check) {
		int pos=snp.getPosition();
		for(CandidateSNP checked:check) {
			int oPos=checked.getPosition();
			if (oPos<pos) continue;
			if (oPos>pos) break;
			if (oPos==pos) return checked;
		}

		return null;
	}


	/**
	 * Returns 1 for homozygous alt and 0 otherwise, from the alt share of the SNP's dp4 counts.
	 * The SNP must carry a dp4 array of at least four entries.
	 */
	public int determineZygosity(CandidateSNP snp) {
		int zyg=0;
		int all=0;
		int alt=0;
		int[] dp4=snp.getDP4();
		// dp4[2] and dp4[3] are summed as alt reads and dp4[0] and dp4[1] as the rest. A dp4
		// summing to zero gives a NaN frequency, which compares false and so returns 0.
		alt=dp4[2]+dp4[3];
		all=alt+dp4[0]+dp4[1];
		float freq=(float)alt/all;

		// The call is 1 (homozygous alt) only when the alt share of dp4 is strictly above 0.7, and
		// 0 (heterozygous) otherwise. For example, dp4 {3,3,8,6} gives 14 alt reads out of 20, a
		// share of 0.7, and so yields 0.
		zyg=(freq>.7)?1:0;
		return zyg;
	}





	/**
	 *
	 * @param lp
	 * @param pileupIndex index of the trio member (0 child, 1 mother, 2 father)
	 * @return map of candidate lists: 0 SNPs, 1 deletions, 2 insertions
	 * @throws IOException
	 */
	public TIntObjectHashMap<List> callSingle(LocusPileup lp, int pileupIndex)
	throws IOException {
		// The map always holds three lists, even when nothing passes the filters: 0 for SNPs, 1
		// for deletions and 2 for insertions. Callers can therefore call get(0) without a null
		// check.
		TIntObjectHashMap<List> snps=new TIntObjectHashMap<List>(3,.9F);
		List varsnps=new LinkedList();
		List varindels=new LinkedList();
		List varins=new LinkedList();
		snps.put(0,varsnps);
		snps.put(1, varindels);
		snps.put(2, varins);

		//TODO put locusisndel and locusisins filter here

		if (!lp.hasVariants()) return snps;

		// Each candidate value is used directly as an index into the pileup array. A candidate
		// outside the array's range throws.
		TIntList candidates=lp.getCandidateSNPs();
		LocusBasePileup[] pileup=lp.getPileup();

		double freq;

		// This uses the filter's minimum allele frequency, not the minFreq given to the
		// constructor.
		float minFreq=filters.minAlleleFreq;

		if (candidates!=null && !candidates.isEmpty()) {
			int ssize=candidates.size();
			int candidate=-1;

			for(int i=0;i<ssize;i++) {
				candidate=candidates.get(i);
				LocusBasePileup lbp=pileup[candidate];

				// The pileup-level filter runs once per position, before any alternate base is
				// examined. For a known site it may record a pileup state even when the position
				// is rejected.
				if (lbp==null || !this.DoesPileupPassSNPFilter(lbp,filters,pileupIndex))
					continue;


				int[] dp4;
				byte alt;
				byte[] alts=lbp.getAlts();
				if (alts==null || alts.length==0) continue;

				int alleles=0;

				for (int j=0;j<alts.length;j++) {
					alt=alts[j];
					// DoesBasePassFilter only decides whether the base survives. Its returned
					// candidate is discarded, and a fresh CandidateSNP is built below from the
					// same pileup.
					if (this.DoesBasePassFilter(alt, lbp, filters, pileupIndex) == null)continue;

					freq=lbp.estimateAltAlleleFraction(alt);
					int depth=lbp.getDepth();
					int altCount=lbp.getCountForBase(alt);
					// A base needs both a fraction of at least minFreq and an alt read count of at
					// least altReadsThresh. For example, with minFreq 0.01 and altReadsThresh 3, a
					// base with 2 alt reads is dropped whatever its fraction.
					if (freq<minFreq || altCount<filters.altReadsThresh) continue;

					CandidateSNP candidateSnp=new CandidateSNP(altCount);

					//likelihood ratio of the estimated allele fraction against no alt allele
					double likeMf=lbp.Likelihood(alt,freq);
					double like0=lbp.Likelihood(alt,0.0);

					float clr=0.0F;
					// The ratio is likelihood at the estimated fraction over likelihood at
					// fraction zero. When the zero-fraction likelihood is exactly 0, clr stays 0.
					if (like0!=0.0)clr=(float) (likeMf/like0);

					// This gate is stricter than the one in DoesBasePassFilter: any ratio below
					// thresh drops the base here, whatever its frequency or alt share. For
					// example, with thresh 10, a ratio of 8 is dropped.
					if (clr<this.thresh) continue;


					candidateSnp.setAltAllele(alts[j]);
					candidateSnp.setRefAllele(lbp.getRefBase());
					int altQual=lbp.getQualityForBase(alts[j]);
					byte refQual=lbp.getRefQuality();
					int qualDiff=Math.abs(altQual-refQual);

					dp4=lbp.getDP4(alts[j]);




					candidateSnp.setTotalDepth(depth);
					candidateSnp.setAltQuality(altQual);
					candidateSnp.setDP4(dp4);
					candidateSnp.setDirectionalDP4(lbp.getDirectionalDP4());
					candidateSnp.setFiveprime(lbp.getAverage5primeoffset());
					candidateSnp.setThreeprime(lbp.getAverage3primeoffset());

					candidateSnp.setLikeM0(like0);
					candidateSnp.setLikeMf(likeMf);
					candidateSnp.setLogOdds(clr);
					candidateSnp.setRefQuality(refQual);
					candidateSnp.setPosition(lbp.getPosition());
					// Strandedness is (dp4[1]+dp4[3]) over (dp4[0]+dp4[2]). For dp4 {10,5,4,2}
					// this is 7/14 = 0.5. Float division makes an all-zero denominator give
					// Infinity or NaN rather than throw.
					candidateSnp.setStrandedness((float)(dp4[1]+dp4[3])/(dp4[0]+dp4[2]));
					// Counts the alternate bases at the position plus one for the reference. Two
					// alts give 3.
					candidateSnp.setTotalBasesInGenotype(alts.length+1);


					TByteIntHashMap baseCountMap=lbp.getBaseCountMap();
					// Base counts fall back to the reverse-strand map when the forward map is
					// empty.
					if (baseCountMap.isEmpty())
						baseCountMap=lbp.getBaseCountRevMap();

					TByteIntHashMap baseQualityMap=lbp.getBaseQualityMap();

					// For each forward-strand base, the quality stored is the larger of its own
					// quality and that of its complement in the reverse-strand map. Forward A at
					// 25 with reverse T at 31 becomes 31. This writes into the map returned by
					// getBaseQualityMap.
					if (!baseQualityMap.isEmpty()) {
						byte comp;
						for (byte baser:baseQualityMap.keys()) {
							comp=LocusBasePileup.complement(baser);
							if (lbp.getBaseQualityRevMap().containsKey(comp))
								baseQualityMap.put(baser, Math.max(baseQualityMap.get(baser),lbp.getBaseQualityRevMap().get(comp)));
						}
					}
					else baseQualityMap=lbp.getBaseQualityRevMap();

					candidateSnp.setBaseCounts(baseCountMap);
					candidateSnp.setBaseQuals(baseQualityMap);


					varsnps.add(candidateSnp);



				}

			}

		}//done snps

		//indels
		//TODO figure out if there are any overlapping indels right before and right after.
		//in the indel pileup pass
		TIntList candidateDels=lp.getCandidateDels();
		if (candidateDels!=null && !candidateDels.isEmpty()) {
			int size=candidateDels.size();
			int pos;
			LocusBasePileup pile;



			byte refBase;


			TIntObjectHashMap delref=lp.getDelRef();

			for (int i=0;i<size;i++) {
				pos=candidateDels.get(i);

				// A deletion candidate is used only when getDelRef has an entry for its position.
				// That entry is the reference string, and its tail past the first character
				// becomes the alt.
				if (!delref.containsKey(pos)) continue;

				pile=pileup[pos];
				if (pile==null || !pile.hasDel()) continue;

				refBase=pile.getRefBase();

				int[] indelCounts=pile.getIndelCounts();
				int realdepth=pile.getDepth();
				// Deletions are filtered on frequency only, with no depth or read-count threshold.
				freq=(float)pile.estimateAltAlleleFractionForDel();
				if (freq<minFreq) continue;

				CandidateIndel cand=new CandidateIndel(indelCounts[0]);

				cand.setDel(true);
				// For a reference string "ACT", the alt is "CT" and the ref is "ACT".
				String s=(String)delref.get(pos);
				cand.setAlt(s.substring(1,s.length()));
				cand.setRef((String)delref.get(pos));

				int[] dp4;
				// Deletions get a synthetic dp4 of {depth, 0, deletion count, 0}. Alt quality is
				// fixed at 16 because no per-read deletion quality is read here.
				dp4=new int[4];
				dp4[0]=realdepth;dp4[1]=0;
				dp4[2]=indelCounts[0];dp4[3]=0;
				int altQual=16;
				byte refQual=pile.getRefQuality();

				int qualDiff=Math.abs(altQual-refQual);




				cand.setAltQuality(altQual);
				cand.setDP4(dp4);
				cand.setDirectionalDP4(pile.getDirectionalDP4());
				cand.setFiveprime(pile.getAverage5primeoffset());
				cand.setRefQuality(refQual);
				cand.setThreeprime(pile.getAverage3primeoffset());
				// Entries 1 and 3 of the synthetic dp4 are zero, so strandedness is 0 whenever
				// depth plus count is positive.
				cand.setStrandedness((float)(dp4[1]+dp4[3])/(dp4[0]+dp4[2]));
				cand.setPosition(pile.getPosition());
				cand.setTotalDepth(realdepth);
				varindels.add(cand);



			}

		}

		TIntList candidateIns=lp.getCandidateIns();
		if (candidateIns!=null && !candidateIns.isEmpty()) {
			int size=candidateIns.size();
			int pos;
			LocusBasePileup pile;



			// An insertion candidate needs an inserted sequence in getAltIns at its position and a
			// pileup marked as having an insertion.
			TIntObjectHashMap insertions=lp.getAltIns();

			for (int i=0;i<size;i++) {
				pos=candidateIns.get(i);


				if (!insertions.containsKey(pos)) continue;
				pile=pileup[pos];
				if (pile==null || !pile.hasIns()) continue;



				int[] indelCounts=pile.getIndelCounts();
				int[] refCounts=pile.getRefCounts();
				int realdepth=pile.getDepth();
				freq=(float)pile.estimateAltAlleleFractionForIns();
				if (freq<minFreq) continue;
				// Unlike deletions, insertions must also meet the member's
				// mutationReadDepthTheshold.
				if (realdepth<filters.mutationReadDepthTheshold[pileupIndex]) continue;

				CandidateIndel cand=new CandidateIndel(indelCounts[1]);
				cand.setDel(false);
				// The alt is the inserted sequence from the map, and the ref is the single
				// reference base at the position.
				cand.setAlt((String)insertions.get(pos));
				cand.setRef(""+(char)pile.getRefBase());

				int[] dp4;
				dp4=new int[4];
				dp4[0]=realdepth;dp4[1]=0;
				dp4[2]=indelCounts[1];dp4[3]=0;
				// Insertions take their count from indelCounts[1] and their quality from
				// getInsQuality()[1], while deletions use indelCounts[0].
				int altQual=pile.getInsQuality()[1];
				byte refQual=pile.getRefQuality();

				int qualDiff=Math.abs(altQual-refQual);


				cand.setAltQuality(altQual);
				cand.setDP4(dp4);
				cand.setDirectionalDP4(pile.getDirectionalDP4());
				cand.setFiveprime(pile.getAverage5primeoffset());
				cand.setRefQuality(refQual);
				cand.setThreeprime(pile.getAverage3primeoffset());
				cand.setStrandedness((float)(dp4[1]+dp4[3])/(dp4[0]+dp4[2]));
				cand.setPosition(pile.getPosition());
				cand.setTotalDepth(realdepth);

				varins.add(cand);


			}

		}

		if (!varsnps.isEmpty()) snps.put(0,varsnps);
		if (!varins.isEmpty()) snps.put(1, varindels);
		if (!varindels.isEmpty()) snps.put(2, varins);
		return snps;
	}



	/**
	 * Checks a pileup against the read depth, read position, strand,
	 * homopolymer and multiallelic filters
	 * @param look
	 * @param filters
	 * @param index index of the trio member
	 * @return true if the pileup passes
	 */
	private boolean DoesPileupPassSNPFilter(LocusBasePileup look, SnppetsFilter filters, int index) {

		// For a known site, state 1 is set first, and each failing filter below overwrites it with
		// its own code before returning false.
		if (look.isKnown)look.setPileupState(1);

		// With isAnyFilter off, every pileup passes and no further state is set.
		if (filters.isAnyFilter) {
			int depth=look.getDepth();
			// Depth must reach the member's threshold. For example, with a threshold of 10 for the
			// child, a depth of 9 fails.
			if (look.getDepth()<filters.mutationReadDepthTheshold[index]) {
				if (look.isKnown)look.setPileupState(5);
				return false;
			}

			// Compares the average 5' offset divided by getTotalAltswithIndels against the
			// member's minimum. The 3' check below is built the same way.
			if (look.getAverage5primeoffset()/look.getTotalAltswithIndels()<filters.fiveprimeVarPosition[index]) {
				if (look.isKnown)look.setPileupState(8);
				return false;
			}

			if (look.getAverage3primeoffset()/look.getTotalAltswithIndels()<filters.threeprimeVarPosition[index]) {
				if (look.isKnown)look.setPileupState(9);
				return false;
			}

			if (filters.strandedness[index]>0) {
				int[] dp4AltAll=look.getTotalAltCountsByStrand();
				int[] refs=look.getRefCounts();
				// The ratio is the first-strand alt plus ref count over the second-strand count.
				// For alts {6,4} and refs {10,10} it is 16/14, about 1.14. Float division means a
				// zero denominator gives Infinity or NaN, and neither is below the threshold.
				if ((float)(dp4AltAll[0]+refs[0])/(dp4AltAll[1]+refs[1])<filters.strandedness[index]) {

					if (look.isKnown)look.setPileupState(14);
					return false;
				}
			}


			// Fails only when the stretch is strictly longer than the limit. With a limit of 5, a
			// stretch of 6 fails and 5 passes.
			if (filters.homopolymerBases[index]>0 && (look.getStretch()>filters.homopolymerBases[index])) {
				if (look.isKnown)look.setPileupState(15);
				return false;
			}
			//reduce multiallelic sites to a single allele when they are not reported
			if (!filters.reportMultiallelic) {

				int bases=0;
				if (!look.getBaseCountMap().isEmpty()) {
					bases+=look.getBaseCountMap().keys().length;
				}
				if (!look.getBaseCountRevMap().isEmpty()) {
					bases+=look.getBaseCountRevMap().keys().length;
				}

				// Only one base key across the forward and reverse count maps: the pileup passes.
				if (bases==1) return true;
				byte[] known=look.getKnownAlt();
				// No known alternate allele recorded for this site: the pileup passes.
				if (known==null || known.length==0) return true;

				if (known.length>=1)return true;

				//TODO make heterozygous filter more comprehensive
				byte maxBase='N';
				int max=-1;
				byte maxRevBase='N';
				int maxRev=-1;
				int i=0;

				if (!look.getBaseCountMap().isEmpty()) {
					for (byte base:look.getBaseCountMap().keys()) {
						i=look.getBaseCountMap().get(base);
						if (i>max) {
							max=i;
							maxBase=base;
						}
					}
				}

				if (!look.getBaseCountRevMap().isEmpty()) {
					for (byte base:look.getBaseCountRevMap().keys()) {
						i=look.getBaseCountRevMap().get(base);
						if (i>max) {
							maxRev=i;
							maxRevBase=base;
						}
					}
				}

				if ((maxBase==maxRevBase && maxBase=='N') || (max<=0 && maxRev<=0)) {
					return false;
				}

				//keep only the dominant base on each strand
				byte keeper;

				//no forward-strand base
				if (maxBase=='N') {
					keeper=LocusBasePileup.complement(maxRevBase);
					for (byte base:look.getBaseCountRevMap().keys()) {
						if (base!=maxRevBase) {
							look.getBaseCountRevMap().remove(base);
							if (look.isKnown && base==known[0]) {
								look.setPileupState(3);
							}
						}
					}
					for (byte base:look.getBaseCountMap().keys()) {
						if (base!=LocusBasePileup.complement(keeper)) {
							look.getBaseCountMap().remove(base);
							if (look.isKnown && base==known[0]) {
								look.setPileupState(3);
							}
						}
					}
				}
				//no reverse-strand base
				else if (maxRevBase=='N') {
					keeper=maxBase;
					for (byte base:look.getBaseCountMap().keys()) {
						if (base!=keeper) {
							look.getBaseCountMap().remove(base);
							if (look.isKnown && base==known[0]) {
								look.setPileupState(3);
							}
						}
					}
					for (byte base:look.getBaseCountRevMap().keys()) {
						if (base!=LocusBasePileup.complement(keeper)) {
							look.getBaseCountRevMap().remove(base);
							if (look.isKnown && base==known[0]) {
								look.setPileupState(3);
							}
						}
					}
				}
				//the strands disagree: go with the strand with the higher count
				else if (maxBase!=LocusBasePileup.complement(maxRevBase)) {
					if (maxRev>max){
						keeper=LocusBasePileup.complement(maxRevBase);
						for (byte base:look.getBaseCountRevMap().keys()) {
							if (base!=keeper) {
								look.getBaseCountRevMap().remove(base);
								if (look.isKnown && base==known[0]) {
									look.setPileupState(3);
								}
							}
						}
						for (byte base:look.getBaseCountMap().keys()) {
							if (base!=LocusBasePileup.complement(keeper)) {
								look.getBaseCountMap().remove(base);
								if (look.isKnown && base==known[0]) {
									look.setPileupState(3);
								}
							}
						}
					}
					else {
						keeper=maxBase;
						for (byte base:look.getBaseCountMap().keys()) {
							if (base!=keeper) {
								look.getBaseCountMap().remove(base);
								if (look.isKnown && base==known[0]) {
									look.setPileupState(3);
								}
							}
						}
						for (byte base:look.getBaseCountRevMap().keys()) {
							if (base!=LocusBasePileup.complement(keeper)) {
								look.getBaseCountRevMap().remove(base);
								if (look.isKnown && base==known[0]) {
									look.setPileupState(3);
								}
							}
						}
					}

				}
				//the normal case, biallelic
				else {
					//maxBase is the forward strand, maxRevBase the reverse strand
					keeper=maxBase;
					for (byte base:look.getBaseCountMap().keys()) {
						if (base!=keeper) {
							look.getBaseCountMap().remove(base);
							if (look.isKnown && base==known[0]) {
								look.setPileupState(3);
							}
						}
					}
					for (byte base:look.getBaseCountRevMap().keys()) {
						if (base!=LocusBasePileup.complement(keeper)) {
							look.getBaseCountRevMap().remove(base);
							if (look.isKnown && base==known[0]) {
								look.setPileupState(3);
							}
						}
					}
				}

				if (keeper=='N') {
					if (look.isKnown)look.setPileupState(14);
					return false;
				}


			}
			return true;
		}
		else return true;
	}





	/**
	 * checks whether an alternate base passes the frequency, likelihood
	 * and quality filters
	 * @param alt
	 * @param look
	 * @param filters
	 * @param index index of the trio member
	 * @return the candidate SNP, or null if the base is filtered
	 */
	private CandidateSNP DoesBasePassFilter(byte alt,
			LocusBasePileup look, SnppetsFilter filters, int index) {
		// Frequency, depth and alt read count are read from the pileup again here, independently
		// of callSingle.
		double freq=look.estimateAltAlleleFraction(alt);
		int depth=look.getDepth();
		int alleles=look.getCountForBase(alt);

		CandidateSNP candidateSnp=new CandidateSNP(alleles);


		// Sets knownState on a candidate object that callers do not receive back when the base is
		// rejected.
		if (!look.isKnown) candidateSnp.knownState=-1;


		// For an unknown site, a low frequency or low alt count simply returns null. For a known
		// site, the pileup state is set to 14 when the frequency is also below minAltFreq, and to
		// 5 otherwise.
		if (freq<filters.minAlleleFreq || alleles< filters.altReadsThresh) {
			if (!look.isKnown) return null;
			look.setPileupState(1);
			if (freq<this.minAltFreq) {
				look.setPileupState(14);
			}
			else look.setPileupState(5);
			candidateSnp.knownState=look.getPileupState();
			return null;
		}



		//likelihood ratio of the estimated allele fraction against no alt allele
		double likeMf=look.Likelihood(alt,freq);
		double like0=look.Likelihood(alt,0.0);

		float clr=0.0F;

		// clr is the plain likelihood ratio only when both likelihoods are finite numbers and the
		// zero-fraction one is nonzero. It falls back to 0.5 when only likeMf is a finite number,
		// and otherwise stays 0.
		if (like0!=0.0 && !Double.isInfinite(like0) &&
				!Double.isInfinite(likeMf) &&
				!Double.isNaN(like0) && !Double.isNaN(likeMf)) clr=(float) (likeMf/like0);
		else if (!Double.isInfinite(likeMf) && !Double.isNaN(likeMf)) clr=(float).5;

		// With no alt and no ref reads this is 0/0 = NaN. The altRatio test below is then false,
		// so the base is not rejected by that test.
		float altRatio=(float)look.getAltCount()/(look.getAltCount()+look.getRefCount());

		// All three conditions must hold to reject the base. With thresh 10, a clr of 2, an alt
		// share of 0.03 and a frequency of 0.08 are rejected, while the same base with a frequency
		// of 0.12 passes.
		if (clr<this.thresh && (altRatio<0.05) && !(freq>0.1)) {
			if (!look.isKnown) return null;
			//known site: the candidate is still filled in, but rejected
			look.setPileupState(3);
			// Known sites record state 3 on the pileup. The method returns null on this path as
			// well.
			candidateSnp.knownState=look.getPileupState();

			candidateSnp.setAltAllele(alt);
			candidateSnp.setRefAllele(look.getRefBase());
			int altQual=look.getQualityForBase(alt);
			byte refQual=look.getRefQuality();
			int qualDiff=Math.abs(altQual-refQual);

			// This gate applies only when more than one reference read is present. With altQual 30
			// and refQual 12, the difference of 18 rejects the base when the member's
			// mappingQualityDifference is 15.
			if (look.getRefCount()>1 && (qualDiff>filters.mappingQualityDifference[index])) return null;
			int[] dp4=look.getDP4(alt);

			candidateSnp.setTotalDepth(depth);
			candidateSnp.setAltQuality(altQual);
			candidateSnp.setDP4(dp4);
			candidateSnp.setDirectionalDP4(look.getDirectionalDP4());
			candidateSnp.setFiveprime(look.getAverage5primeoffset());
			candidateSnp.setThreeprime(look.getAverage3primeoffset());

			candidateSnp.setLikeM0(like0);
			candidateSnp.setLikeMf(likeMf);
			candidateSnp.setLogOdds(clr);
			candidateSnp.setRefQuality(refQual);
			candidateSnp.setPosition(look.getPosition());
			candidateSnp.setStrandedness((float)(dp4[1]+dp4[3])/(dp4[0]+dp4[2]));
			candidateSnp.setTotalBasesInGenotype(look.getAlts().length+1);

			TByteIntHashMap baseCountMap=look.getBaseCountMap();
			if (baseCountMap.isEmpty())
				baseCountMap=look.getBaseCountRevMap();

			TByteIntHashMap baseQualityMap=look.getBaseQualityMap();

			if (!baseQualityMap.isEmpty()) {
				byte comp;
				for (byte baser:baseQualityMap.keys()) {
					comp=LocusBasePileup.complement(baser);
					if (look.getBaseQualityRevMap().containsKey(comp))
						baseQualityMap.put(baser, Math.max(baseQualityMap.get(baser),look.getBaseQualityRevMap().get(comp)));
				}
			}
			else baseQualityMap=look.getBaseQualityRevMap();

			candidateSnp.setBaseCounts(baseCountMap);
			candidateSnp.setBaseQuals(baseQualityMap);
			return null;
		}






		// A passing base gets the same quality gate and the same fields as a candidate in
		// callSingle.
		candidateSnp.setAltAllele(alt);
		candidateSnp.setRefAllele(look.getRefBase());
		int altQual=look.getQualityForBase(alt);
		byte refQual=look.getRefQuality();
		int qualDiff=Math.abs(altQual-refQual);

		// With at most one reference read, the quality difference is not checked at all.
		if (look.getRefCount()>1 && (qualDiff>filters.mappingQualityDifference[index])) return null;
		int[] dp4=look.getDP4(alt);




		candidateSnp.setTotalDepth(depth);
		candidateSnp.setAltQuality(altQual);
		candidateSnp.setDP4(dp4);
		candidateSnp.setDirectionalDP4(look.getDirectionalDP4());
		candidateSnp.setFiveprime(look.getAverage5primeoffset());
		candidateSnp.setThreeprime(look.getAverage3primeoffset());

		candidateSnp.setLikeM0(like0);
		candidateSnp.setLikeMf(likeMf);
		candidateSnp.setLogOdds(clr);
		candidateSnp.setRefQuality(refQual);
		candidateSnp.setPosition(look.getPosition());
		// As in callSingle, the strand ratio uses dp4 entries 1 and 3 over entries 0 and 2, with
		// float division.
		candidateSnp.setStrandedness((float)(dp4[1]+dp4[3])/(dp4[0]+dp4[2]));
		candidateSnp.setTotalBasesInGenotype(look.getAlts().length+1);


		TByteIntHashMap baseCountMap=look.getBaseCountMap();
		if (baseCountMap.isEmpty())
			baseCountMap=look.getBaseCountRevMap();

		TByteIntHashMap baseQualityMap=look.getBaseQualityMap();

		// Merges reverse-strand complement qualities into the forward-strand map, keeping the
		// maximum for each base, before the maps are attached.
		if (!baseQualityMap.isEmpty()) {
			byte comp;
			for (byte baser:baseQualityMap.keys()) {
				comp=LocusBasePileup.complement(baser);
				if (look.getBaseQualityRevMap().containsKey(comp))
					baseQualityMap.put(baser, Math.max(baseQualityMap.get(baser),look.getBaseQualityRevMap().get(comp)));
			}
		}
		else baseQualityMap=look.getBaseQualityRevMap();

		candidateSnp.setBaseCounts(baseCountMap);
		candidateSnp.setBaseQuals(baseQualityMap);






		// Any non-null return means the base passed. callSingle checks only for null and rebuilds
		// the candidate itself.
		return candidateSnp;
	}


	public static void main(String args[]) {



	}








}
