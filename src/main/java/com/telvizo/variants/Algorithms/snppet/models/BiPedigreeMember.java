/*
 * Builds the per-locus likelihood model for one pedigree member under a model where each genotype
 * has one or two distinct bases. For a chosen pileup position it turns Phred qualities into
 * per-base error probabilities, tallies the reference count and each distinct alternate count, and
 * passes both to a new BiTransitionalProbabilities, which computes genotype, pileup and transition
 * probabilities. updatePedigreeMember scores the observed counts, while
 * fixHypothesisPedigreeMember spreads the same read total over a hypothesised genotype. Each call
 * replaces the alleleCountMap and transitionalProbabilities fields, so getPileupProb reflects only
 * the most recent call.
 */
package com.telvizo.variants.Algorithms.snppet.models;

import com.telvizo.mutation.entities.pileup.LocusBasePileup;
import com.telvizo.mutation.entities.pileup.LocusPileup;

import gnu.trove.iterator.TByteIterator;
import gnu.trove.map.hash.TByteIntHashMap;
import gnu.trove.set.TByteSet;
import gnu.trove.set.hash.TByteHashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BiPedigreeMember extends PedigreeMember {
	
	public final static String ALLELIC_TYPE="BIALLELIC";
	
	public BiPedigreeMember(LocusPileup locusPileup, Double mismatchProb) throws InterruptedException{
		super(locusPileup,mismatchProb);
	}
	
	@Override
	public void updatePedigreeMember(Integer pileupId) {
		// pileupId indexes the locus pileup array and must lie inside its bounds.
		LocusBasePileup locusBasePileup = locusPileup.getPileup()[pileupId];
		Map<Byte,Double> baseErrorProbMap= computeBaseErrorProbMap(locusBasePileup);
		byte r = locusBasePileup.getRefBase();
		// A fresh map on every call keeps counts from an earlier position out of this one.
		alleleCountMap=new HashMap<>();
		alleleCountMap.put(r, locusBasePileup.getRefCount());
		// count alt alleles
		byte[] alts = locusBasePileup.getAlts();
		// The set collapses repeated alternate entries and skips any equal to the reference, so
		// the reference entry keeps getRefCount instead of being overwritten by getCountForBase.
		TByteSet altSet = new TByteHashSet();
		for(byte alt:alts){
			if(alt != r){
				altSet.add(alt);
			}
		}
		TByteIterator altIterator = altSet.iterator();
		while(altIterator.hasNext()){
			byte alt=altIterator.next();
			alleleCountMap.put(alt, locusBasePileup.getCountForBase(alt));
		}
		// Order matters: computeGenotypeTransitionProbs reads the per-genotype base probabilities
		// that computeGenotypeProbs fills in.
		transitionalProbabilities = new BiTransitionalProbabilities(baseErrorProbMap);
		transitionalProbabilities.computeGenotypeProbs(alleleCountMap);
		transitionalProbabilities.computeGenotypeTransitionProbs(alleleCountMap);
	}

	@Override
	public void fixHypothesisPedigreeMember(Integer pileupId,
			List<Byte> encodedHypothesis) {
		// The hypothesis needs at least two entries; equal bases mean a homozygous genotype.
		byte a1 = encodedHypothesis.get(0);
		byte a2= encodedHypothesis.get(1);
		LocusBasePileup locusBasePileup = locusPileup.getPileup()[pileupId];
		Map<Byte,Double> baseErrorProbMap= computeBaseErrorProbMap(locusBasePileup);
		byte r = locusBasePileup.getRefBase();
		// alleleCountMap still holds the observed counts; only the probability model below sees
		// the hypothetical ones.
		alleleCountMap=new HashMap<>();
		alleleCountMap.put(r, locusBasePileup.getRefCount());
		// count alt alleles
		byte[] alts = locusBasePileup.getAlts();
		TByteSet altSet = new TByteHashSet();
		for(byte alt:alts){
			if(alt != r){
				altSet.add(alt);
			}
		}
		TByteIterator altIterator = altSet.iterator();
		while(altIterator.hasNext()){
			byte alt=altIterator.next();
			alleleCountMap.put(alt,locusBasePileup.getCountForBase(alt));
		}
		// Sums the reference and alternate counts to get the read total that the hypothesis
		// redistributes.
		Integer totalReads=0;
		for(Byte nucleotide:alleleCountMap.keySet()){
			totalReads+=alleleCountMap.get(nucleotide);
		}
		fixedHypothesisCountMap=new HashMap<>();
		// Example: 7 reads with hypothesis A,A gives A=7; with hypothesis A,C the integer halving
		// gives A=3 and C=3, so the odd read is not counted.
		if(a1==a2){
			fixedHypothesisCountMap.put(a1, totalReads);
		}else{
			Integer divAlleleReads= totalReads/2;
			fixedHypothesisCountMap.put(a1, divAlleleReads);
			fixedHypothesisCountMap.put(a2, divAlleleReads);
		}
		transitionalProbabilities = new BiTransitionalProbabilities(baseErrorProbMap);
		transitionalProbabilities.computeGenotypeProbs(fixedHypothesisCountMap);
		transitionalProbabilities.computeGenotypeTransitionProbs(fixedHypothesisCountMap);
	}
	
	@Override
	public Double getPileupProb(String genotype) {
		// Reads the normalised pileup probability from the model built by the latest update or fix
		// call; a genotype string that was not scored gives null.
		return transitionalProbabilities.getPileupProbMap().get(genotype);
	}

	/**
	 * Builds a per-base error probability for each entry of BASES: the reference base uses the
	 * reference quality, other bases use their entry in the quality map, and bases with no quality
	 * fall back to mismatchProb.
	 */
	private Map<Byte,Double> computeBaseErrorProbMap(LocusBasePileup locusBasePileup) {
		TByteIntHashMap qualMap =locusBasePileup.getBaseQualityMap();
		Byte qual = locusBasePileup.getRefQuality();
		byte refAllele = locusBasePileup.getRefBase();
		Map<Byte,Double> baseErrorProbMap = new HashMap<>();
		for(Byte nucleotide : BASES){
			if(nucleotide.equals(refAllele)){
				Integer q = qual.intValue();
				// A reference quality of 0 is replaced by 40, which gives an error probability of
				// 10^-4.
				if(q==0){
					q = 40; //not sure this is a right choice
				}
				// Phred conversion: q=30 gives 10^(-3) = 0.001.
				baseErrorProbMap.put(nucleotide, Math.pow(10,(-q/10.0)));
			}else{
				if(qualMap !=null && qualMap.containsKey(nucleotide)){
					Integer q=qualMap.get(nucleotide);
					baseErrorProbMap.put(nucleotide, Math.pow(10,(-q/10.0)));
				}else{
					baseErrorProbMap.put(nucleotide, mismatchProb);// this mismatch probability happens only when qual map is being skipped or it is error
				}
			}
		}
		return baseErrorProbMap;
	}

	@Override
	public String getAllelicType() {
		return ALLELIC_TYPE;
	}

	//===================== getters and setters==============================
	@Override
	public int getGenerationLevel() {
		return generationLevel;
	}
	@Override
	public void setGenerationLevel(int generationLevel) {
		this.generationLevel = generationLevel;
	}
	@Override
	public IPedigreeMember getMother() {
		return mother;
	}
	@Override
	public void setMother(IPedigreeMember mother) {
		this.mother = mother;
	}
	@Override
	public IPedigreeMember getFather() {
		return father;
	}
	@Override
	public void setFather(IPedigreeMember father) {
		this.father = father;
	}
	@Override
	public List<IPedigreeMember> getChildren() {
		return children;
	}
	@Override
	public void setChildren(List<IPedigreeMember> children) {
		this.children = children;
	}
	@Override
	public IPedigreeMember getRecursiveSuccessor() {
		return recursiveSuccessor;
	}
	@Override
	public void setRecursiveSuccessor(IPedigreeMember recursiveSuccessor) {
		this.recursiveSuccessor = recursiveSuccessor;
	}
	
	@Override
	public IPedigreeMember getRecursivePredecessor() {
		return recursivePredecessor;
	}
	@Override
	public void setRecursivePredecessor(IPedigreeMember recursivePredecessor) {
		this.recursivePredecessor = recursivePredecessor;
	}
	@Override
	public boolean isRoot() {
		return root;
	}
	@Override
	public void setRoot(boolean root) {
		this.root = root;
	}

	@Override
	public Byte getRefAllele() {
		return refAllele;
	}

	@Override
	public void setRefAllele(Byte refAllele) {
		this.refAllele = refAllele;
	}


	@Override
	public Map<Byte, Integer> getAlleleCountMap() {
		return alleleCountMap;
	}


	@Override
	public void setAlleleCountMap(Map<Byte, Integer> alleleCountMap) {
		this.alleleCountMap = alleleCountMap;
	}


	@Override
	public Double getMismatchProb() {
		return mismatchProb;
	}


	@Override
	public void setMismatchProb(Double mismatchProb) {
		this.mismatchProb = mismatchProb;
	}


	@Override
	public Map<List<String>, Double> getCondProbs() {
		return condProbs;
	}


	@Override
	public void setCondProbs(Map<List<String>, Double> condProbs) {
		this.condProbs = condProbs;
	}


	@Override
	public ITransitionalProbabilities getTransitionalProbabilities() {
		return transitionalProbabilities;
	}

	@Override
	public void setTransitionalProbabilities(
			ITransitionalProbabilities transitionalProbabilities) {
		this.transitionalProbabilities = transitionalProbabilities;
	}

	@Override
	public Integer getMemberId() {
		return memberId;
	}

	@Override
	public void setMemberId(Integer memberId) {
		this.memberId = memberId;
	}

	@Override
	public Integer getMotherId() {
		return motherId;
	}

	@Override
	public void setMotherId(Integer motherId) {
		this.motherId = motherId;
	}

	@Override
	public Integer getFatherId() {
		return fatherId;
	}

	@Override
	public void setFatherId(Integer fatherId) {
		this.fatherId = fatherId;
	}
	/**
	 * Update and fix calls read the pileup at pileupId from this object, so replacing it changes
	 * what later calls score.
	 */
	@Override
	public LocusPileup getLocusPileup() {
		return locusPileup;
	}
	@Override
	public void setLocusPileup(LocusPileup locusPileup) {
		this.locusPileup = locusPileup;
	}

}
