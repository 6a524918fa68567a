/*
 * Builds the genotype likelihood state for one pedigree member at one locus, using two alleles.
 * updatePedigreeMember takes the member's entry from the shared locus pileup and turns Phred-style
 * qualities into per-base error probabilities. It keeps counts for the reference base and for one
 * alternate base, then passes both to a BiTransitionalProbabilities object, which fills the
 * genotype and transition probabilities. getPileupProb reads the map filled by the most recent
 * update, so updatePedigreeMember must run first. The other methods get and set inherited fields.
 */
package com.telvizo.variants.Algorithms.snppet.models;

import com.telvizo.mutation.entities.pileup.LocusBasePileup;
import com.telvizo.mutation.entities.pileup.LocusPileup;

import gnu.trove.map.hash.TByteIntHashMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class InsertPedigreeMember extends PedigreeMember {

  /**
   * Returned by getAllelicType to mark this member as using the two-allele model.
   */
  public static final String ALLELIC_TYPE = "BIALLELIC";

  public InsertPedigreeMember(LocusPileup locusPileup, Double snpModelMismatchProb) throws InterruptedException {
    super(locusPileup, snpModelMismatchProb);
  }

  @Override
  public void updatePedigreeMember(Integer memberIndex) {
    // memberIndex is unboxed, so a null index throws NullPointerException, and it must fall inside
    // the pileup array.
    LocusBasePileup locusBasePileup = locusPileup.getPileup()[memberIndex.intValue()];
    Map<Byte, Double> baseErrorProbMap = computeBaseErrorProbMap(locusBasePileup);
    Byte refAllele = locusBasePileup.getRefBase();
    alleleCountMap = new HashMap<Byte, Integer>();
    alleleCountMap.put(refAllele, locusBasePileup.getRefCount());
    // The key set has one entry for every base in BASES, so removing the reference leaves every
    // other base as a candidate alternate.
    Set<Byte> altAlleles = new TreeSet<Byte>(baseErrorProbMap.keySet());
    altAlleles.remove(refAllele);
    // TreeSet sorts by signed byte value, so the alternate is the smallest non-reference key; with
    // keys 'A','C','G','T' and reference 'C', it is 'A'. If no other key remains, next() throws
    // NoSuchElementException.
    Byte altAllele = altAlleles.iterator().next();
    alleleCountMap.put(altAllele, locusBasePileup.getAltCount());
    // A new object replaces the previous one on each call, so the probabilities always reflect the
    // latest pileup for this member.
    transitionalProbabilities = new BiTransitionalProbabilities(baseErrorProbMap);
    transitionalProbabilities.computeGenotypeProbs(alleleCountMap);
    transitionalProbabilities.computeGenotypeTransitionProbs(alleleCountMap);
  }

  /**
   * Each base gets an error probability of 10^(-q/10) from its quality q: the reference uses the
   * pileup's reference quality, and other bases use their own entry in the quality map. A base
   * with no entry gets mismatchProb directly, with no conversion.
   */
  private Map<Byte, Double> computeBaseErrorProbMap(LocusBasePileup locusBasePileup) {
    TByteIntHashMap baseQualityMap = locusBasePileup.getBaseQualityMap();
    // Unboxed below, so a null reference quality throws NullPointerException.
    Byte refQual = locusBasePileup.getRefQuality();
    byte refBase = locusBasePileup.getRefBase();
    Map<Byte, Double> baseErrorProbMap = new HashMap<Byte, Double>();
    for (Byte base : BASES) {
      // Byte.equals autoboxes the primitive refBase, so the test compares values, not references.
      if (base.equals(refBase)) {
        Integer qual = refQual.intValue();
        // a reference quality of zero is treated as quality 10
        if (qual.intValue() == 0) {
          qual = 10;
        }
        // For example, reference quality 20 gives 10^-2 = 0.01, and quality 0 becomes 10, which
        // gives 0.1.
        baseErrorProbMap.put(base, Math.pow(10.0, -(qual.intValue())/10.0));
      } else if (baseQualityMap != null && baseQualityMap.containsKey(base)) {
        // containsKey is checked first, so get never returns the map's no-entry value here.
        baseErrorProbMap.put(base, Math.pow(10.0, -Integer.valueOf(baseQualityMap.get(base.byteValue())).intValue()/10.0));
      } else {
        baseErrorProbMap.put(base, mismatchProb);
      }
    }
    return baseErrorProbMap;
  }

  @Override
  public String getAllelicType() {
    return ALLELIC_TYPE;
  }

  @Override
  public Double getPileupProb(String genotype) {
    // Returns null when the genotype is not a key of the map.
    return transitionalProbabilities.getPileupProbMap().get(genotype);
  }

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
  public void setTransitionalProbabilities(ITransitionalProbabilities transitionalProbabilities) {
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

  @Override
  public LocusPileup getLocusPileup() {
    return locusPileup;
  }

  @Override
  public void setLocusPileup(LocusPileup locusPileup) {
    this.locusPileup = locusPileup;

  }
}
