/*
 * Holds the per-locus state of one pedigree individual: links to its parents and children, links
 * to neighbours along a walk toward children and toward parents, numeric ids for itself and its
 * parents, its locus pileup, reference allele, allele counts, a mismatch probability and
 * conditional probabilities keyed by string lists. Every getter returns the stored object itself
 * and every setter stores the reference it is given, so a caller that changes a returned list or
 * map changes this member's state. Which constructor is used decides whether the collections exist
 * before any setter runs.
 */
package com.telvizo.variants.Algorithms.snppet.models;

import com.telvizo.mutation.entities.pileup.LocusBasePileup;
import com.telvizo.mutation.entities.pileup.LocusPileup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PedigreeMember implements IPedigreeMember {

	/**please don't change the order the array Bases are sorted*/
	public static final List<Byte> BASES = Arrays.asList(new Byte[]{'A','C','G','T'});

	/**
	 * Value reported by getAllelicType for every instance, whatever its data.
	 */
	public static final String ALLELIC_TYPE="ALLELIC";
	protected int generationLevel;
	/**
	 * Parent links hold objects, while motherId and fatherId hold numbers; nothing here keeps the
	 * two in step, so code that sets one must set the other itself.
	 */
	protected IPedigreeMember mother;
	protected IPedigreeMember father;
	protected List<IPedigreeMember> children;
	protected IPedigreeMember recursiveSuccessor; // in direction of child
	protected IPedigreeMember recursivePredecessor; // in the direction of parent
	protected ITransitionalProbabilities transitionalProbabilities;

	Byte refAllele;
	/**
	 * Keyed by the base as a byte, like the entries of BASES; the map is whatever a caller passes
	 * to setAlleleCountMap and stays null until then.
	 */
	Map<Byte,Integer> alleleCountMap;
	Map<Byte,Integer> fixedHypothesisCountMap;
	Double mismatchProb;

	protected boolean root;
	/**
	 * Keys are lists, which hash and compare by content, so a list changed after it was used as a
	 * key can no longer find its entry.
	 */
	protected Map<List<String>,Double> condProbs;
	
	protected LocusPileup locusPileup;
	protected Integer memberId;
	protected Integer motherId;
	protected Integer fatherId;

	/**
	 * Leaves children and condProbs null, so getChildren().add or getCondProbs().put throws until
	 * setChildren and setCondProbs have run.
	 */
	public PedigreeMember(){
	}

	/**
	 * Only this constructor creates the empty children list and conditional-probability map, so
	 * members built this way can be linked and filled at once.
	 */
	public PedigreeMember(LocusPileup locusPileup, Double mismatchProb) throws InterruptedException {

		this.locusPileup = locusPileup;
		this.mismatchProb = mismatchProb;
		this.children = new ArrayList<IPedigreeMember>();
		this.condProbs = new HashMap<List<String>,Double>();
	}

	@Override
	public void updatePedigreeMember(Integer pileupIndex) {

	}
	@Override
	public void fixHypothesisPedigreeMember(Integer pileupIndex, List<Byte> alleleHypoList) {

	}
	
	@Override
	public Double getPileupProb(String genotype){
		return null;
	}
	
	private Map<Byte,Double> computeBaseErrorProbMap(LocusBasePileup locusBasePileup){
		return null;	
	}

	
	@Override
	public String getAllelicType() {
		return ALLELIC_TYPE;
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
		// Returns the live list, so adding a child through it is the same as adding it to this
		// member.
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
	/**
	 * Needs locusPileup to be set and index to lie within the pileup array, or a
	 * NullPointerException or ArrayIndexOutOfBoundsException follows; with index 3 the fourth slot
	 * becomes null.
	 */
	public void setLocusBasePileup2Null(int index) {
		this.locusPileup.getPileup()[index]=null;
	}
} //end PedigreeMember
