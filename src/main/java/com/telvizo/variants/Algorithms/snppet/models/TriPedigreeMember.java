/*
 * Models one member of a pedigree at a three-allele locus. For a chosen position in its pileup, it
 * tallies the reference and alternate base counts, turns base qualities into per-base error
 * probabilities, and passes both to a TriTransitionalProbabilities that scores every three-allele
 * genotype. updatePedigreeMember scores the observed counts. fixHypothesisPedigreeMember instead
 * scores the total count split evenly over a hypothesised allele set. Both overwrite
 * alleleCountMap and transitionalProbabilities, so getPileupProb reflects whichever of the two ran
 * last.
 */
package com.telvizo.variants.Algorithms.snppet.models;

import com.telvizo.mutation.entities.pileup.LocusBasePileup;
import com.telvizo.mutation.entities.pileup.LocusPileup;

import gnu.trove.iterator.TByteIterator;
import gnu.trove.map.hash.TByteIntHashMap;
import gnu.trove.set.TByteSet;
import gnu.trove.set.hash.TByteHashSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TriPedigreeMember extends PedigreeMember {

    /**
     * Value returned by getAllelicType, marking this member as the three-allele kind.
     */
    public static final String ALLELIC_TYPE = "TRIALLELIC";

    /**
     * The pileup and the fallback mismatch probability go to the superclass; mismatchProb is later
     * used for any base that has no quality value.
     */
    public TriPedigreeMember(LocusPileup locusPileup, Double mismatchProb)
            throws InterruptedException {
        super(locusPileup, mismatchProb);
    }

    @Override
    public void updatePedigreeMember(final Integer idx) {
        // idx selects one position from the pileup array; an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        LocusBasePileup locusBasePileup = super.locusPileup.getPileup()[idx];
        Map<Byte, Double> baseErrorProbMap = computeBaseErrorProbMap(locusBasePileup);
        // get the reference allele
        final Byte refAllele = locusBasePileup.getRefBase();
        // add the refAllele to the alleleCountMap
        alleleCountMap = new HashMap<Byte, Integer>();
        // The map is new on each call, so counts from an earlier position never carry over. The
        // local refAllele is separate from the refAllele field, which this method leaves
        // unchanged.
        alleleCountMap.put(refAllele, locusBasePileup.getRefCount());
        // get the alt bases
        final byte[] alts = locusBasePileup.getAlts();
        // Gathering alts into a set drops repeats and skips the reference. Each alt base then gets
        // one count lookup, and the reference count put above is never overwritten.
        TByteSet altBases = new TByteHashSet();
        for (final byte alt : alts) {
            if (alt != refAllele) {
                altBases.add(alt);
            }
        }
        TByteIterator iter = altBases.iterator();
        while (iter.hasNext()) {
            byte altBase = iter.next();
            alleleCountMap.put(altBase, locusBasePileup.getCountForBase(altBase));
        }
        // A new probability object is built on each call, so results from a previous position or
        // hypothesis are replaced rather than merged.
        TransitionalProbabilities transitionalProbabilities = new TriTransitionalProbabilities(
                baseErrorProbMap);
        // The genotype probabilities must be computed first, because the transition step
        // recomputes pileup probabilities from them.
        transitionalProbabilities.computeGenotypeProbs(alleleCountMap);
        transitionalProbabilities.computeGenotypeTransitionProbs(alleleCountMap);
        this.transitionalProbabilities = transitionalProbabilities;
    }

    @Override
    public void fixHypothesisPedigreeMember(final Integer idx, final List<Byte> hypothesisAlleles) {
        // The number of distinct hypothesis alleles decides the split below; duplicates in the
        // list collapse here.
        Set<Byte> alleleSet = new HashSet<Byte>(hypothesisAlleles);
        LocusBasePileup locusBasePileup = super.locusPileup.getPileup()[idx];
        Map<Byte, Double> baseErrorProbMap = computeBaseErrorProbMap(locusBasePileup);
        // Here we just need to get all the alternate alleles
        final Byte refAllele = locusBasePileup.getRefBase();

        // add the refAllele to the alleleCountMap
        alleleCountMap = new HashMap<Byte, Integer>();
        // Observed counts are rebuilt exactly as in updatePedigreeMember and left in
        // alleleCountMap, but only their total feeds the hypothesis.
        alleleCountMap.put(refAllele, locusBasePileup.getRefCount());
        // get the alt bases
        final byte[] alts = locusBasePileup.getAlts();
        TByteSet altBases = new TByteHashSet();
        for (final byte alt : alts) {
            if (alt != refAllele) {
                altBases.add(alt);
            }
        }
        TByteIterator iter = altBases.iterator();
        while (iter.hasNext()) {
            byte altBase = iter.next();
            alleleCountMap.put(altBase, locusBasePileup.getCountForBase(altBase));
        }

        // Calculate the totalAlleleCount
        Integer totalAlleleCount = 0;
        // Total of reference and alternate reads. An empty pileup gives 0, which makes every
        // hypothesis count 0.
        for (final Byte allele : alleleCountMap.keySet()) {
            totalAlleleCount += alleleCountMap.get(allele);
        }

        fixedHypothesisCountMap = new HashMap<Byte, Integer>();
        Integer numAlleles = alleleSet.size();
        // If the hypothesis contains one allele, set the current allele count equals to totalAlleleCount
        if (numAlleles.intValue() == 1) {
            // One distinct allele takes the whole total; for example, 9 reads under hypothesis {A}
            // give A=9.
            fixedHypothesisCountMap.put(hypothesisAlleles.get(0), totalAlleleCount);
        } else if (numAlleles == 2) {
            // Integer division drops the remainder: 7 reads over {A, C} give A=3 and C=3, so the
            // split sums to 6.
            Integer alleleCount = totalAlleleCount / 2;
            Iterator<Byte> iterator = alleleSet.iterator();
            fixedHypothesisCountMap.put(iterator.next(), alleleCount);
            fixedHypothesisCountMap.put(iterator.next(), alleleCount);
        } else {
            // Three or more distinct alleles: the first three list entries each get total/3, so 10
            // reads give 3 apiece. Entries past the third are not used.
            Integer alleleCount = totalAlleleCount / 3;
            fixedHypothesisCountMap.put(hypothesisAlleles.get(0), alleleCount);
            fixedHypothesisCountMap.put(hypothesisAlleles.get(1), alleleCount);
            fixedHypothesisCountMap.put(hypothesisAlleles.get(2), alleleCount);
        }
        // Scoring uses the fixed counts, not alleleCountMap, but keeps the error probabilities
        // observed at this position.
        TransitionalProbabilities transitionalProbabilities = new TriTransitionalProbabilities(
                baseErrorProbMap);
        transitionalProbabilities.computeGenotypeProbs(fixedHypothesisCountMap);
        transitionalProbabilities.computeGenotypeTransitionProbs(fixedHypothesisCountMap);
        this.transitionalProbabilities = transitionalProbabilities;

    }

    /**
     * Returns the normalised weight of genotype from the last computation, or null if the string
     * is not a key of pileupProbMap. transitionalProbabilities must already be set by one of the
     * two update methods.
     */
    @Override
    public Double getPileupProb(final String genotype) {
        return transitionalProbabilities.getPileupProbMap().get(genotype);
    }

    /**
     * Converts Phred qualities to error probabilities with pError = 10^(-Q/10); Q=20 gives 0.01
     * and Q=30 gives 0.001.
     */
    private Map<Byte, Double> computeBaseErrorProbMap(final LocusBasePileup locusBasePileup) {
        TByteIntHashMap baseQualityMap = locusBasePileup.getBaseQualityMap();
        Byte refQuality = locusBasePileup.getRefQuality();
        byte refBase = locusBasePileup.getRefBase();
        Map<Byte, Double> baseErrorProbMap = new HashMap<Byte, Double>();
        // Every base in BASES gets an entry. The reference uses refQuality, other bases use their
        // entry in baseQualityMap, and bases with no quality (or a null map) fall back to
        // mismatchProb.
        for (Byte byteBase : BASES) {
            if (byteBase.equals(refBase)) {
                Integer qualScore = new Integer(refQuality);
                // Dividing by a double keeps the fraction; integer division would turn Q=25 into
                // an exponent of -2 instead of -2.5.
                double exponent = -qualScore / (double) 10;
                double pError = Math.pow(10, exponent);
                baseErrorProbMap.put(byteBase, pError);
            } else if (baseQualityMap != null && baseQualityMap.containsKey(byteBase)) {
                Integer qualScore = new Integer(baseQualityMap.get(byteBase));
                double exponent = -qualScore / (double) 10;
                double pError = Math.pow(10, exponent);
                baseErrorProbMap.put(byteBase, pError);
            } else {
                baseErrorProbMap.put(byteBase,
                        mismatchProb);
            }
        }

        return baseErrorProbMap;
    }

    @Override
    public String getAllelicType() {
        return TriPedigreeMember.ALLELIC_TYPE;
    }

    /**
     * The accessors below read and write the inherited fields with no checks. Setting
     * transitionalProbabilities or alleleCountMap by hand replaces what the update methods
     * computed.
     */
    @Override
    public int getGenerationLevel() {
        return generationLevel;
    }

    @Override
    public void setGenerationLevel(final int generationLevel) {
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
    public ITransitionalProbabilities getTransitionalProbabilities() {
        return transitionalProbabilities;
    }

    @Override
    public void setTransitionalProbabilities(ITransitionalProbabilities transitionalProbabilities) {
        this.transitionalProbabilities = transitionalProbabilities;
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

    /**
     * Exposes the evenly split counts written by fixHypothesisPedigreeMember; updatePedigreeMember
     * leaves this map untouched.
     */
    public Map<Byte, Integer> getFixedHypothesisCountMap() {
        return fixedHypothesisCountMap;
    }

    public void setFixedHypothesisCountMap(Map<Byte, Integer> fixedHypothesisCountMap) {
        this.fixedHypothesisCountMap = fixedHypothesisCountMap;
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
    public boolean isRoot() {
        return root;
    }

    @Override
    public void setRoot(boolean root) {
        this.root = root;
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
    public LocusPileup getLocusPileup() {
        return locusPileup;
    }

    @Override
    public void setLocusPileup(LocusPileup locusPileup) {
        this.locusPileup = locusPileup;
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

}
