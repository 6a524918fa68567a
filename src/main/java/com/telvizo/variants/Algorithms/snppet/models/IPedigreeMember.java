package com.telvizo.variants.Algorithms.snppet.models;

import com.telvizo.mutation.entities.pileup.LocusPileup;

import java.util.List;
import java.util.Map;

/**
 * This interface class defines the methods and fields available for any pedigree member.
 */
public interface IPedigreeMember {

    /**
     * This method can be called to update the pedigree member allele prior
     * probabilities, dependent on the specific model.
     *
     * @param sampleCount
     */
    public void updatePedigreeMember(Integer sampleCount);

    /**
     * This method fixed the allele state in pedigree and updates the members of the pedigree
     * connected to the stated individuals, based on the respective connections (transitional probabilities and priors).
     *
     * @param sampleIndex
     * @param hypothesis
     */
    public void fixHypothesisPedigreeMember(Integer sampleIndex, List<Byte> hypothesis);

    /**
     * This method gets the specific probability from the pileup probability map for a specific genotype.
     *
     * @param genotype
     * @return
     */
    public Double getPileupProb(String genotype);

    /**
     * This method gets the allelic type of the current member.
     *
     * @return
     */
    public String getAllelicType();

    /**
     * This method get the pedigree member generation level.
     *
     * @return
     */
    public int getGenerationLevel();

    /**
     * This method sets the pedigree member generation level.
     *
     * @param generationLevel
     */
    public void setGenerationLevel(int generationLevel);

    /**
     * This method gets the mother of the current member.
     *
     * @return
     */
    public IPedigreeMember getMother();

    /**
     * This method sets the mother of the current member.
     *
     * @param mother
     */
    public void setMother(IPedigreeMember mother);

    /**
     * This method gets the father of the current member.
     *
     * @return
     */
    public IPedigreeMember getFather();

    /**
     * This method sets the father of the current member.
     *
     * @param father
     */
    public void setFather(IPedigreeMember father);

    /**
     * This method gets the list of children of the current member.
     *
     * @return
     */
    public List<IPedigreeMember> getChildren();

    /**
     * This method sets the list of children of the current member.
     *
     * @param children
     */
    public void setChildren(List<IPedigreeMember> children);

    /**
     * This method gets the recursive successor of the current pedigree member.
     *
     * @return
     */
    public IPedigreeMember getRecursiveSuccessor();

    /**
     * This method sets the recursive successor of the current pedigree member.
     *
     * @param successor
     */
    public void setRecursiveSuccessor(IPedigreeMember successor);

    /**
     * This method gets the recursive predecessor of the current pedigree member.
     *
     * @return
     */
    public IPedigreeMember getRecursivePredecessor();

    /**
     * This method sets the recursive predecessor of the current pedigree member.
     *
     * @param predecessor
     */
    public void setRecursivePredecessor(IPedigreeMember predecessor);

    /**
     * This method checks if the current pedigree member doesn't have any successors.
     *
     * @return
     */
    public boolean isRoot();

    /**
     * This method sets the boolean value for marking the current pedigree member or not
     * as a root of the pedigree.
     *
     * @param root
     */
    public void setRoot(boolean root);

    /**
     * This method gets the reference allele of the current member.
     *
     * @return
     */
    public Byte getRefAllele();

    /**
     * This method sets the current member's reference allele.
     *
     * @param refAllele
     */
    public void setRefAllele(Byte refAllele);

    /**
     * This method gets the allele count map of the current pedigree member.
     *
     * @return
     */
    public Map<Byte, Integer> getAlleleCountMap();

    /**
     * This method sets the allele count map of the current pedigree member.
     *
     * @param alleleCountMap
     */
    public void setAlleleCountMap(Map<Byte, Integer> alleleCountMap);

    /**
     * This method gets the current member's mismatch probability.
     *
     * @return
     */
    public Double getMismatchProb();

    /**
     * This method sets the current member's mismatch probability.
     *
     * @param mismatchProbability
     */
    public void setMismatchProb(Double mismatchProbability);

    /**
     * This method gets the conditional map of the current pedigree member.
     *
     * @return
     */
    public Map<List<String>, Double> getCondProbs();

    /**
     * This method sets the conditional probability map of the current pedigree member.
     *
     * @param condProbs
     */
    public void setCondProbs(Map<List<String>, Double> condProbs);

    /**
     * This method gets the current member's transitional probabilities model.
     *
     * @return
     */
    public ITransitionalProbabilities getTransitionalProbabilities();

    /**
     * This method sets the transitional probabilities model to the current pedigree member.
     *
     * @param transitionalProbabilities
     */
    public void setTransitionalProbabilities(ITransitionalProbabilities transitionalProbabilities);

    /**
     * This method gets the sample member index of the current pedigree member.
     *
     * @return
     */
    public Integer getMemberId();

    /**
     * This method sets the current pedigree member index.
     *
     * @param memberId
     */
    public void setMemberId(Integer memberId);

    /**
     * This method returns the current member's mother id.
     *
     * @return
     */
    public Integer getMotherId();

    /**
     * This method sets the mother id of the current member.
     *
     * @param motherId
     */
    public void setMotherId(Integer motherId);

    /**
     * This method gets the current pedigree member's father id.
     *
     * @return
     */
    public Integer getFatherId();

    /**
     * This method sets the father id of the current pedigree member.
     *
     * @param fatherId
     */
    public void setFatherId(Integer fatherId);

    /**
     * This method gets the locus pileup of the current pedigree member.
     *
     * @return
     */
    public LocusPileup getLocusPileup();

    /**
     * This method sets the locus pileup to the current pedigree member.
     *
     * @param locusPileup
     */
    public void setLocusPileup(LocusPileup locusPileup);
}
