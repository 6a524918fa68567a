package com.telvizo.variants.Algorithms.snppet.models;

import com.telvizo.mutation.entities.CandidateIndel;
import com.telvizo.mutation.entities.CandidateSNP;
import com.telvizo.mutation.entities.pileup.LocusBasePileup;
import com.telvizo.mutation.entities.pileup.LocusPedigreePileup;
import com.telvizo.mutation.entities.pileup.LocusPileup;

import gnu.trove.iterator.TByteIterator;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.iterator.TIntObjectIterator;
import gnu.trove.list.TIntList;
import gnu.trove.map.hash.TByteIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TByteSet;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TByteHashSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class SnppetPedigreeModel
{
/**
 * Calls must exceed this probability strictly. Anything at or below it marks the position as
 * failed.
 */
private static final double VARIANT_PROB_THRESHOLD = .95;
private static final String FORWARD_SLASH = "/";
public static final int CHILD_INDEX = 0;
public static final int MOTHER_INDEX = 1;
public static final int FATHER_INDEX = 2;
/**
 * The child needs at least this many reads for an alt allele to stay in the candidate set.
 */
public static final int MIN_BASE_COUNT = 2;
private static final String HOM_ALT1 = "HOM_ALT1";
private static final String HOM_ALT2 = "HOM_ALT2";
private static final String HET_REF_ALT1 = "HET_REF_ALT1";
private static final String HET_REF_ALT2 = "HET_REF_ALT2";
private static final String HET_ALT1_ALT2 = "HET_ALT1_ALT2";
private static final String TRI_REF_ALT1_ALT2 = "TRI_REF_ALT1_ALT2";

// filtering thresholds
private int MIN_DEPTH = 10;
/**
 * A child alt fraction at or below this value drops the candidate in pedigreeReadDepthFilter.
 */
private double ALT_FREQ = 0.1;
/**
 * Indels with fewer supporting reads than this, in the member being called, are not reported when
 * both parents are present.
 */
private int MIN_INDEL_READS = 4;
/**
 * This is the minimum total of the child's reads over all non-reference alleles.
 */
private int MIN_ALT_DEPTH = 2;

private List<LocusPileup> pedigreePileups;
/**
 * This is rebuilt for every candidate position, so it holds only the current position's counts.
 */
private HashMap<Byte,Integer> altCountMap;


public SnppetPedigreeModel(LocusPedigreePileup pileup) {
	this.pedigreePileups = pileup.getPedigreePileups();
}

/**
 * Calls the variants of every trio member and clears the pileups at positions that failed.
 * @return the variants keyed by trio member index
 * @throws InterruptedException
 * @throws UnsupportedEncodingException 
 */
public Map<Integer, TIntObjectHashMap<List>> getPedigreeVariants() throws InterruptedException, UnsupportedEncodingException
{
	// This set is shared by all members. It holds offsets within the locus, not genomic
	// coordinates, because they index the pileup arrays directly.
	TIntHashSet failedPositionSet = new TIntHashSet();
	Map<Integer, TIntObjectHashMap<List>> variants
					= new HashMap<Integer, TIntObjectHashMap<List>>();
	//run processing for each individual trio member
	for (int i = 0; i < this.pedigreePileups.size(); i++)
	{
		//check for SNPs for each trio member
		variants.put(i, getMemberVariants(i,this.pedigreePileups, failedPositionSet));
	}
	//clear the pileups of all trio members at the failed positions
	for (int i = 0; i < this.pedigreePileups.size(); i++){
		LocusBasePileup[] basePileups = this.pedigreePileups.get(i).getPileup();
		TIntIterator iter = failedPositionSet.iterator();
		while(iter.hasNext()) {
			// Failed positions from every member are cleared in every member's pileup, so a
			// position that fails for one trio member is removed for all three. This runs only
			// after all members are called, so later members still see the data.
			basePileups[iter.next()]=null;
		}
	}
	return variants;
}

/**
 * Calls the SNPs, deletions and insertions of one trio member.
 * @return SNPs under key 0, deletions under key 1 and insertions under key 2
 */
private TIntObjectHashMap<List> getMemberVariants(Integer trioReadIndex, List<LocusPileup> trioPileups, TIntSet failedPositionSet) throws InterruptedException, UnsupportedEncodingException
{
	// Sized for the three lists stored under keys 0 to 2.
	TIntObjectHashMap<List> variants =
					new TIntObjectHashMap<List>(3,.9f);
	List<CandidateSNP> snpCandidates = new LinkedList<CandidateSNP>();
	List<CandidateIndel> delCandidates = new LinkedList<CandidateIndel>();
	List<CandidateIndel> insCandidates = new LinkedList<CandidateIndel>();

	LocusBasePileup pileup = null;
	int finalPosition;
	int candidatePosition;
	LocusPileup locusPileup = trioPileups.get(trioReadIndex);
	int startLocus = locusPileup.getLocus().getStart();
	LocusBasePileup[] bpPileup = locusPileup.getPileup();
	// loop through the candidate snps then determine the likely variants
	for(TIntIterator it = locusPileup.getCandidateSNPs().iterator(); it.hasNext();)
	{
		candidatePosition = it.next();
		finalPosition = startLocus+candidatePosition;
		if(!this.pedigreeReadDepthFilter(candidatePosition, trioPileups.get(CHILD_INDEX), trioPileups.get(MOTHER_INDEX), trioPileups.get(FATHER_INDEX), MIN_DEPTH, ALT_FREQ)){continue;}
		// get an array of all alleles described in the trio
		byte[] alts = null;

		pileup = bpPileup[candidatePosition];
		alts = pileup.getAlts();
		// Mother and father are read at the fixed indices 1 and 2, whichever member is being
		// called.
		byte[] altsM = trioPileups.get(MOTHER_INDEX).getPileup()[candidatePosition].getAlts();
		byte[] altsF = trioPileups.get(FATHER_INDEX).getPileup()[candidatePosition].getAlts();

		//no alternate alleles
		if(alts == null || alts.length == 0){continue;}

		byte refBp = pileup.getRefBase();

		// store all the possible non-reference alleles for the whole family
		TByteSet altBpSet = new TByteHashSet(alts);
		altBpSet.addAll(altsM);
		altBpSet.addAll(altsF);
		// Removing the reference base leaves only non-reference alleles. An empty set means no alt
		// allele is present in the trio.
		altBpSet.remove(refBp); //the reference base is not an alternative allele
		
		if(altBpSet.size() == 0) continue;


		//filtering - keep only alleles with a count of at least MIN_BASE_COUNT in the child
		TByteIterator altIter = altBpSet.iterator();
		int highDepthAlleleCount = 0;
		altCountMap = new HashMap<Byte,Integer>();
		int combinedAltCount = 0;
		while(altIter.hasNext())
		{

			Byte bp = altIter.next();

			//get the count for this allele
			Integer childAlt = pileup.getCountForBase(bp);
			Integer motherAlt = trioPileups.get(MOTHER_INDEX).getPileup()[candidatePosition].getCountForBase(bp);
			Integer fatherAlt = trioPileups.get(FATHER_INDEX).getPileup()[candidatePosition].getCountForBase(bp);
			Integer totalAltCnt = (childAlt + motherAlt + fatherAlt);
			// Only the child's counts are summed here. Alleles that the MIN_BASE_COUNT test
			// removes below still add to this total.
			combinedAltCount += childAlt;
			// This map keeps trio-wide totals for every allele with any reads, including alleles
			// removed from altBpSet below. The ranking that uses it can therefore pick an allele
			// no longer in the set.
			if(totalAltCnt > 0){ altCountMap.put(bp, totalAltCnt);}

			if(childAlt >= MIN_BASE_COUNT){
				highDepthAlleleCount++;
			}
			else
			{
				altIter.remove();
			}
		}
		//require a minimum alt read depth in the child
		if (combinedAltCount < MIN_ALT_DEPTH){
			continue;
		}


		if (highDepthAlleleCount > 1) {
			//when an indel is present, keep only the most frequent alt allele
			int indelFlag[] = pileup.getIndelCounts();
			if (indelFlag[0]>0 || indelFlag[1] > 0) {
				// The allele with the highest trio-wide count is kept. If the child's reads for it
				// were below MIN_BASE_COUNT, it is already gone from altBpSet, so the set ends up
				// empty and the check further down skips the position.
				Byte mostFrequentBp = resolveMultiAllelic(altCountMap).keySet().iterator().next();
				TByteIterator iter = altBpSet.iterator();
				while(iter.hasNext()) {
					byte next = iter.next();
					if (next != refBp && next!= mostFrequentBp) {
						iter.remove();
					}
				}
			}
		}

		//if more than 2 alternative alleles are possible, keep only the two most frequent ones
		if (highDepthAlleleCount > 1 && altCountMap.size() > 2) {
			// Two next() calls are safe because this branch requires more than two entries in
			// altCountMap.
			Iterator<Byte> sortedAlleles = resolveMultiAllelic(altCountMap).keySet().iterator();
			Byte bp1 = sortedAlleles.next();
			Byte bp2 = sortedAlleles.next();

			TByteIterator iter = altBpSet.iterator();
			while(iter.hasNext()) {
				byte currBp = iter.next();
				if (currBp != refBp && currBp!= bp1 && currBp != bp2) {
					iter.remove();
				}
			}
		}

		// The pruning above can empty the set, so this check has to come after it.
		if(altBpSet.size() == 0) continue;

		// Only one or two remaining alt alleles are analysed. Any larger set falls through with no
		// call and no failed mark.
		if(altBpSet.size() == 1) //bi-allelic case
		{
			runBiallelicAnalysis(trioReadIndex, trioPileups, altBpSet, refBp, candidatePosition, snpCandidates, failedPositionSet);
		}
		else if(altBpSet.size() == 2) //tri-allelic case
		{
			runTriallelicAnalysis(trioReadIndex, trioPileups, altBpSet, refBp, candidatePosition, snpCandidates, failedPositionSet);
		}
	}
	// insertion

	TIntList candidateIns = locusPileup.getCandidateIns();
	if( candidateIns != null && !candidateIns.isEmpty())
	{
		TIntObjectHashMap altIns = locusPileup.getAltIns();
		for (TIntIterator it = candidateIns.iterator(); it.hasNext();) {
			candidatePosition = it.next();
			finalPosition = startLocus+candidatePosition;
			if (altIns != null) {
				if (altIns.containsKey(candidatePosition)) { //do an analysis
					pileup = bpPileup[candidatePosition];
					if (pileup == null) {
						continue;
					} else if (pileup.hasIns()) {
						//only runs this analysis if current locus is an insertion boundary
						//Decide the likely config (insertion vs reference)
						// based on probabilities
						runInsertionAnalysis(trioReadIndex, trioPileups, pileup.getInsAlt(), pileup.getRefBase(), candidatePosition, insCandidates, finalPosition, pileup, locusPileup);
					}
				}
			}
		}
	}

	//deletion
	TIntList candidateDels = locusPileup.getCandidateDels();
	if( candidateDels != null && !candidateDels.isEmpty())
	{
		TIntObjectHashMap delRef = locusPileup.getDelRef();
		// All entries of delRef are visited, and only those also in candidateDels are analysed.
		for(TIntObjectIterator it1 = delRef.iterator(); it1.hasNext();) {
			it1.advance();
			int candidatePosition1 = it1.key();
			// The deleted reference sequence is uppercased, so its first byte becomes the
			// reference base passed to the analysis.
			String altDel = ((String) it1.value()).toUpperCase();
			if (delRef != null) {
				if (delRef.containsKey(candidatePosition1) && candidateDels.contains(candidatePosition1)) {
					pileup = bpPileup[candidatePosition1];
					if (pileup == null) continue;
					//Decide the likely config (deletion vs reference)
					// based on probabilities
					Byte refBp1 = new Byte(altDel.getBytes()[0]);
					// The genomic position passed here is one before startLocus plus offset.
					runDeletionAnalysis(trioReadIndex, trioPileups, altDel, refBp1, candidatePosition1, delCandidates, (startLocus + candidatePosition1 - 1), pileup, locusPileup);
				}
			}
		}
	}

	variants.put(0, snpCandidates);
	variants.put(1, delCandidates);
	variants.put(2, insCandidates);
	return variants;
}

/**
 * Calls the genotype at one position with a single alt allele. It adds a candidate if the chosen
 * genotype's probability exceeds VARIANT_PROB_THRESHOLD and marks the position as failed
 * otherwise.
 */
private void runBiallelicAnalysis(Integer trioReadIndex, List<LocusPileup> trioPileups, TByteSet altBpSet, byte refBp, Integer candidatePosition, List<CandidateSNP> snpCandidates, TIntSet failedPositionSet) throws InterruptedException
{
	Byte altBp = altBpSet.iterator().next();
	int position = candidatePosition;
	IPedigreeMember member = null;
	PedigreeTree pedigree;
	IPedigreeMember rootNode = null;
	BiPedigreeMember child = new BiPedigreeMember(trioPileups.get(CHILD_INDEX),0.01);
	BiPedigreeMember mother = new BiPedigreeMember(trioPileups.get(MOTHER_INDEX),0.01);
	BiPedigreeMember father = new BiPedigreeMember(trioPileups.get(FATHER_INDEX),0.01);

	List<IPedigreeMember> trio = setupTrioPedigree(child, mother, father);
	member = trio.get(trioReadIndex);

	//set the positions of each gene track
	for(IPedigreeMember n: trio){
		// The member being called is not updated here, so that fixHypothesisPedigreeMember can pin
		// its genotype for each hypothesis below.
		if(!n.equals(member))
			n.updatePedigreeMember(position);
		if(n.isRoot()) rootNode = n;
	}
	// Only the child is linked to parents by setupTrioPedigree, so for the mother and father the
	// else branch runs.
	if(member.getMother() != null && member.getFather() != null)
	{

		//step1 - likelihood if the member is hom alt
		List<Byte> bpGenotype = new ArrayList<Byte>();
		bpGenotype.add(new Byte(altBp));
		bpGenotype.add(new Byte(altBp));
		member.fixHypothesisPedigreeMember(position, bpGenotype);
		pedigree = new PedigreeTree(rootNode);
		Double homAltType1 = pedigree.computeLikelihood();
		
		//step2 - likelihood if the member is het
		bpGenotype = new ArrayList<Byte>();
		bpGenotype.add(new Byte(altBp));
		bpGenotype.add(new Byte(refBp));
		member.fixHypothesisPedigreeMember(position, bpGenotype);
		pedigree = new PedigreeTree(rootNode);
		Double maxValue = pedigree.computeLikelihood();

		
		//step3 - likelihood without a fixed hypothesis
		member.updatePedigreeMember(position);
		pedigree = new PedigreeTree(rootNode);
		Double cur = pedigree.computeLikelihood();
		
		double diffHom = Math.abs(homAltType1 - cur); 
		double diffHet = Math.abs(maxValue - cur); 
		Map<String, Double> pileupProbMap = member.getTransitionalProbabilities().getPileupProbMap();
		String genotypeKey = null;
		// The hypothesis whose fixed likelihood lies closest to the unconstrained likelihood is
		// taken as the call. The het hypothesis wins ties.
		if (diffHom < diffHet)
		{	//homozygous selection
			byte[] bpKey = new byte[] {altBp.byteValue(), altBp.byteValue()};
			genotypeKey = new String(bpKey);
			Double prob = pileupProbMap.get(genotypeKey);
			if(prob > VARIANT_PROB_THRESHOLD)
			{
				CandidateSNP snpCandidate = initSNP(bpKey, member, position, genotypeKey, prob, homAltType1, altBpSet);
				snpCandidates.add(snpCandidate);
			}
			else
			{
				failedPositionSet.add(position);
			}
			
		}
		else
		{//heterozygous selection
			byte[] bpKey = new byte[] {altBp.byteValue(), refBp};
			genotypeKey= new String (bpKey);
			// The probability map keys are ordered allele pairs, so a het genotype is the sum of
			// both orders. For example "AG" is summed with "GA".
			String genotypeKeyReverse = genotypeKey.substring(1, 2) + genotypeKey.substring(0, 1);
			Double prob = pileupProbMap.get(genotypeKey) + pileupProbMap.get(genotypeKeyReverse);

			if(prob > VARIANT_PROB_THRESHOLD)
			{

				CandidateSNP snpCandidate = initSNP(bpKey, member, position, genotypeKey, prob, maxValue, altBpSet);
				snpCandidates.add(snpCandidate);
			}
			else
			{
				failedPositionSet.add(position);
			}
		}
	}
	else //query no mom or dad
	{

		// This key is hom alt even when genotypeKey is het. initSNP uses bpKey only to pick which
		// of its bases has the most reads.
		final byte[] bpKey = new byte[] {altBp.byteValue(), altBp.byteValue()};
		//get most likely genotype & its likelihood from pfm
		final String genotypeKey = getMostLikelyGenotype(member, position, altBpSet);
		
		double prob = 0.0;
		Map<String, Double> pileupProbMap = member.getTransitionalProbabilities().getPileupProbMap();
		
		//handle for whether the genotype is hom or het and account for permutations
		String allele1 = genotypeKey.substring(0,1);
		String allele2 = genotypeKey.substring(1,2);
	
		// A hom key such as "GG" has only one order. A het key needs both orders summed.
		if (allele1.equals(allele2)){
			prob = pileupProbMap.get(genotypeKey);
		}	
		else{
			String key2 = allele2 + allele1;
			//string together probs from each genotype permutation.
			prob = pileupProbMap.get(genotypeKey) + pileupProbMap.get(key2);
		}
				
		if(prob > VARIANT_PROB_THRESHOLD)
		{
			CandidateSNP snpCandidate = initSNP(bpKey, member, position, genotypeKey, prob, prob, altBpSet);
			snpCandidates.add(snpCandidate);
		}
		else
		{
			failedPositionSet.add(position);
		}
	}
}

/**
 * Calls the genotype at one position with two alt alleles. It adds a candidate or marks the
 * position as failed, using the same threshold as the biallelic case.
 */
private void runTriallelicAnalysis(Integer trioReadIndex, List<LocusPileup> trioPileups, TByteSet altBpSet, byte refBp, Integer candidatePosition, List<CandidateSNP> snpCandidates, TIntSet failedPositionSet) throws InterruptedException
{	


	TByteIterator altIter = altBpSet.iterator();
	//first alternative allele
	Byte altType1 = altIter.next();
	//second alternative allele
	Byte altType2 = altIter.next();
	
	
	
	int position = candidatePosition;		
	IPedigreeMember querymember = null;
	PedigreeTree pedigree;
	IPedigreeMember rootNode = null;
	TriPedigreeMember child = new TriPedigreeMember(trioPileups.get(CHILD_INDEX),0.01);
	TriPedigreeMember mother = new TriPedigreeMember(trioPileups.get(MOTHER_INDEX),0.01);
	TriPedigreeMember father = new TriPedigreeMember(trioPileups.get(FATHER_INDEX),0.01);

	List<IPedigreeMember> trio = setupTrioPedigree(child, mother, father);
	querymember = trio.get(trioReadIndex);
	
	//set the positions of each gene track
	for(IPedigreeMember n: trio){
		if(!n.equals(querymember))
			n.updatePedigreeMember(position);
		if(n.isRoot()) rootNode = n;
	}
	
	//case 1: something with a mom and dad
	if(querymember.getMother() != null && querymember.getFather() != null)
	{
		final Map<String, Double> likelihoods = new HashMap<String, Double>();
		final Map<String, List<Byte>> geno = new HashMap<String, List<Byte>>();
		//a new hypothesis list is created for every hypothesis
		List<Byte> child0 = new ArrayList<Byte>();
		
		//hypothesis: hom alt1
		child0.add(new Byte(altType1));
		child0.add(new Byte(altType1));
		child0.add(new Byte(altType1));
		querymember.fixHypothesisPedigreeMember(position, child0);
		pedigree = new PedigreeTree(rootNode);
		Double homAltType1 = pedigree.computeLikelihood();
		likelihoods.put(HOM_ALT1, homAltType1);
		geno.put(HOM_ALT1, child0);

		//hypothesis: hom alt2
		child0 = new ArrayList<Byte>();
		child0.add(new Byte(altType2));
		child0.add(new Byte(altType2));
		child0.add(new Byte(altType2));
		querymember.fixHypothesisPedigreeMember(position, child0);
		pedigree = new PedigreeTree(rootNode);
		Double homAltType2 = pedigree.computeLikelihood();
		likelihoods.put(HOM_ALT2, homAltType2);
		geno.put(HOM_ALT2, child0);

		//hypothesis: het ref/alt1
		child0 = new ArrayList<Byte>();
		child0.add(new Byte(refBp));
		child0.add(new Byte(altType1));
		querymember.fixHypothesisPedigreeMember(position, child0);
		pedigree = new PedigreeTree(rootNode);
		Double hetRefAl1 = pedigree.computeLikelihood();
		likelihoods.put(HET_REF_ALT1, hetRefAl1);
		geno.put(HET_REF_ALT1, child0);

		//hypothesis: het ref/alt2
		child0 = new ArrayList<Byte>();
		child0.add(new Byte(refBp));
		child0.add(new Byte(altType2));
		querymember.fixHypothesisPedigreeMember(position, child0);
		pedigree = new PedigreeTree(rootNode);
		Double hetRefAl2 = pedigree.computeLikelihood();
		likelihoods.put(HET_REF_ALT2, hetRefAl2);
		geno.put(HET_REF_ALT2, child0);

		//hypothesis: het alt1/alt2
		child0 = new ArrayList<Byte>();
		child0.add(new Byte(altType1));
		child0.add(new Byte(altType2));
		querymember.fixHypothesisPedigreeMember(position, child0);
		pedigree = new PedigreeTree(rootNode);
		Double hetAlt1Alt2 = pedigree.computeLikelihood();
		likelihoods.put(HET_ALT1_ALT2, hetAlt1Alt2);
		geno.put(HET_ALT1_ALT2, child0);

		//hypothesis: tri-allelic ref/alt1/alt2
		child0 = new ArrayList<Byte>();
		child0.add(new Byte(refBp));
		child0.add(new Byte(altType1));
		child0.add(new Byte(altType2));
		querymember.fixHypothesisPedigreeMember(position, child0);
		pedigree = new PedigreeTree(rootNode);
		Double triRefAlt = pedigree.computeLikelihood();
		likelihoods.put(TRI_REF_ALT1_ALT2, triRefAlt);
		geno.put(TRI_REF_ALT1_ALT2, child0);

		//likelihood without a fixed hypothesis
		querymember.updatePedigreeMember(position);
		pedigree = new PedigreeTree(rootNode);
		Double modelCurrent = pedigree.computeLikelihood();

		//pick the hypothesis closest to the unconstrained likelihood
		String closestHypothesis = "";
		double diff=Double.MAX_VALUE;
		// The loop order over HashMap keys is unspecified, so which key wins an exact tie is too.
		for(String key: likelihoods.keySet()){
			Double value = likelihoods.get(key);
			double cur = Math.abs(value-modelCurrent); 
			if (cur < diff)
			{	
				diff = cur;
				closestHypothesis = key;
			}
		}

		//handle for whether the genotype is hom or het and account for permutations
		Map <String, Double> pileupProbMap = querymember.getTransitionalProbabilities().getPileupProbMap();
		List<Byte> msgGeno = geno.get(closestHypothesis);
		byte[] bpKey = new byte[msgGeno.size()];
		for(int i=0; i<bpKey.length; i++){
			bpKey[i] = msgGeno.get(i).byteValue();
		}
		final String genotypeKey = getMostLikelyTriallelicGenotype(querymember, position, altBpSet);

		// The probability is read for the triallelic genotype key, not for the hypothesis picked
		// above. The picked hypothesis only supplies bpKey, the permutation count and the
		// likelihood.
		double tempProb = pileupProbMap.get(genotypeKey);
		
		//keep track of unique alleles per permutation
		Set<Byte> uniqueAlleles = new HashSet<Byte>(msgGeno);
		double lowestLike = likelihoods.get(closestHypothesis);

		//account for permutations
		switch (uniqueAlleles.size()){
			case 2:  tempProb *= 3;
			break;
			case 3:  tempProb *= 6;
			break;
	    }

		if (tempProb > VARIANT_PROB_THRESHOLD){
			
			CandidateSNP snpCandidate = initSNP(bpKey, querymember, position, genotypeKey, tempProb, lowestLike, altBpSet);
	
			snpCandidates.add(snpCandidate);
		}
		else
		{
			failedPositionSet.add(position);
		}
	}
	else
	{
		querymember.updatePedigreeMember(position);
		Map <String, Double> pileupProbMap = querymember.getTransitionalProbabilities().getPileupProbMap();
		final String genotypeKey = getMostLikelyTriallelicGenotype(querymember, position, altBpSet);

		double tempProb = pileupProbMap.get(genotypeKey);

		// The triallelic key is three bytes long, so bpKey here has three entries.
		final byte[] bpKey = genotypeKey.getBytes();
	
		//keep track of unique alleles per permutation
		Set<String> uniqueAlleles = new HashSet<String>();
		for(int i=0; i<genotypeKey.length(); i++){
			 uniqueAlleles.add(genotypeKey.substring(i,i+1));
		}

		//account for permutations - the key string is not permuted
		switch (uniqueAlleles.size()){
			case 2:  {tempProb *= 3;
			break;
			}
			case 3:  {tempProb *= 6;
			break;
			}
		}

		if((tempProb > VARIANT_PROB_THRESHOLD))
		{
			
			double stayingLikelihood = tempProb;
			final CandidateSNP snpCandidate = initSNP(bpKey, querymember, position, genotypeKey, tempProb, stayingLikelihood, altBpSet);
			snpCandidates.add(snpCandidate);

		}
		else
		{
			failedPositionSet.add(position);
		}
	}
}


private void runInsertionAnalysis(Integer trioReadIndex, List<LocusPileup> trioPileups, String altBpSet, byte refBp, Integer candidatePosition, List<CandidateIndel> insCandidates, Integer finalPosition2, LocusBasePileup pileup, LocusPileup locusPileup) throws InterruptedException
{

	int position = candidatePosition;
	IPedigreeMember querymember = null;
	PedigreeTree pedigree;
	IPedigreeMember rootNode = null;

	InsertPedigreeMember child = new InsertPedigreeMember(trioPileups.get(CHILD_INDEX),0.01);
	InsertPedigreeMember mother = new InsertPedigreeMember(trioPileups.get(MOTHER_INDEX),0.01);
	InsertPedigreeMember father = new InsertPedigreeMember(trioPileups.get(FATHER_INDEX),0.01);
	// the current tracks in each member
	List<IPedigreeMember> trio = setupTrioPedigree(child, mother, father);
	querymember = trio.get(trioReadIndex);

	// set each member's gene track
	for(IPedigreeMember n: trio){
		if(!n.equals(querymember))
			n.updatePedigreeMember(position);
		if(n.isRoot()) rootNode = n;
	}
	int [] insertCount = pileup.getIndelCounts(); //0 position is for deletion, 1 for insertion
	int [] refCount = pileup.getRefCounts();
	int depth = pileup.getDepth();
	LocusBasePileup[] bpPileup = locusPileup.getPileup();

	CandidateIndel insCandidate = new CandidateIndel(insertCount[1]);
	insCandidate.setSingleConsensusRead(pileup.getSingleConsensusRead());
	insCandidate.setDuplexConsensusRead(pileup.getDuplexConsensusRead());
	if(querymember.getMother() != null && querymember.getFather() != null)
	{
		querymember.updatePedigreeMember(position);

		pedigree = new PedigreeTree(rootNode);
		Double maxValue = pedigree.computeLikelihood();

		//Get probability of reference homozygous alleles
		Double refProb = querymember.getTransitionalProbabilities().getPileupProbMap().get(String.valueOf((char)refBp) + (char)(refBp));

		// An insertion with fewer supporting reads than MIN_INDEL_READS returns without adding a
		// candidate and without marking the position as failed.
		if (insertCount[1] < MIN_INDEL_READS) {
			return;
		}

		LocusBasePileup currPileup = pileup;
		// Position 0 has no preceding base, so the current pileup is used instead. A null
		// preceding pileup falls back the same way.
		if (position > 0) {
			currPileup = bpPileup[position - 1];
		}
		if (currPileup == null) {
			currPileup = pileup;
		}

		CandidateIndel indel = insCandidate;
		// describe the insertion
		{
			indel.setDel(false);
			TIntObjectHashMap altIns = locusPileup.getAltIns();
			String insSeq = (String)altIns.get(position);
			indel.setAlt(insSeq);
			indel.setRef(insSeq.charAt(0) + "");
			byte altQual = pileup.getInsQuality()[1];
			byte refQual = pileup.getRefQuality();
			{
				//DP4 of child, mother and father with the indel counts as alt counts
				ArrayList<Integer> DP4 = new ArrayList<Integer>();
				int[] dp4 = pileup.getDP4();
				int[] indelCount = pileup.getIndelCounts();
				// Slots 2 and 3 of each member's four DP4 values are replaced with that member's
				// deletion and insertion counts before the twelve values are combined.
				dp4[2]=indelCount[0];
				dp4[3]=indelCount[1];
				IntStream.range(0, dp4.length).forEach(i -> DP4.add(dp4[i]));
				int[] dp4m = querymember.getMother().getLocusPileup().getPileup()[position].getDP4();
				int[] indelCountm = querymember.getMother().getLocusPileup().getPileup()[position].getIndelCounts();
				dp4m[2]=indelCountm[0];
				dp4m[3]=indelCountm[1];
				IntStream.range(0, dp4m.length).forEach(i -> DP4.add(dp4m[i]));
				int[] dp4f = querymember.getFather().getLocusPileup().getPileup()[position].getDP4();
				int[] indelCountf = querymember.getFather().getLocusPileup().getPileup()[position].getIndelCounts();
				dp4f[2]=indelCountf[0];
				dp4f[3]=indelCountf[1];
				IntStream.range(0, dp4f.length).forEach(i -> DP4.add(dp4f[i]));
				// The total is the sum of all twelve values, child then mother then father.
				int totalDepth = DP4.stream().mapToInt(Integer::intValue).sum();
				indel.setTotalDepth(totalDepth);
				
				int dp4c[] = DP4.stream().mapToInt(Integer::intValue).toArray();
				indel.setDP4(dp4c);
				indel.setAltQuality(altQual);
				indel.setDP4(dp4c);
				indel.setDirectionalDP4(pileup.getDirectionalDP4());
				indel.setRefQuality(refQual);
				// Only the child's four values are used here. For example 10, 8, 3, 2 gives
				// (8+2)/(10+3) ≈ 0.77. Float division by zero yields Infinity or NaN rather than
				// throwing.
				indel.setStrandedness((float)(dp4c[1]+dp4c[3])/(dp4c[0]+dp4c[2]));
				// The reported start is one before the pileup position. The end adds the length of
				// the inserted sequence.
				indel.setPosition(pileup.getPosition()-1);
				indel.setStart(pileup.getPosition()-1);
				indel.setEnd(indel.getStart()+((String)altIns.get(position)).length());
				indel.setTotalDepth(totalDepth);
				indel.setIndexOnLocus(position);
				float[] trioStatus = {refProb.floatValue(),maxValue.floatValue()};
				indel.trioStatus=trioStatus;

				TIntObjectHashMap altAllele = querymember.getLocusPileup().getAltIns();
				String paternalGT = "hom";
				if(querymember.getFather() != null){
					paternalGT = getMostLikelyIndelGenotype(querymember.getFather(), position);    	
				}
				// A het parent is written as the reference base followed by that parent's inserted
				// sequence. A hom parent is written as the reference base alone.
				String paternalAllele = paternalGT.equals("hom") ?  (char)pileup.getRefBase()+"" : (char)pileup.getRefBase()+(querymember.getFather().getLocusPileup().getPileup()[position]).getInsAlt();

				String maternalGT = "hom";
				if(querymember.getMother() != null){
					maternalGT = getMostLikelyIndelGenotype(querymember.getMother(), position);    	
				}
				String maternalAllele = maternalGT.equals("hom") ?  (char)pileup.getRefBase()+"" : (char)pileup.getRefBase()+(querymember.getMother().getLocusPileup().getPileup()[position]).getInsAlt();

				// The proband allele is the altIns value at this position.
				String probandGT = altAllele == null ? (char)pileup.getRefBase()+"" : (String) altAllele.get(position);
				indel.trioGenotype=probandGT.toUpperCase() + FORWARD_SLASH + maternalAllele.toUpperCase() + FORWARD_SLASH + paternalAllele.toUpperCase();
	
				int paternalAltReads = (querymember.getFather().getLocusPileup().getPileup()[position]).getAltCount();
				// Allele fraction is altCount over the DP4 sum plus altCount. For example 5 alt
				// reads with a DP4 sum of 20 gives 5/25 = 0.2.
				double patAF = ((double)paternalAltReads*1.0)/(double)(dp4f[0]+dp4f[1]+dp4f[2]+dp4f[3]+paternalAltReads);
	
				int maternalAltReads = (querymember.getMother().getLocusPileup().getPileup()[position]).getAltCount();		
				double matAF = ((double)maternalAltReads*1.0)/(double)(dp4m[0]+dp4m[1]+dp4m[2]+dp4m[3]+maternalAltReads);
				double[] af = {matAF,patAF};
				indel.setParentAF(af);
				insCandidates.add(indel);
			}
		}
	}
	else //query no mom or dad
	{
		// Without both parents, no read-count threshold is applied and only the member's own DP4
		// is stored.
		CandidateIndel indel = insCandidate;
		indel.setDP4(pileup.getDP4());
		insCandidates.add(indel);
	}
}
private void runDeletionAnalysis(Integer trioReadIndex, List<LocusPileup> trioPileups, String altBpSet, Byte refBp1, int candidatePosition, List<CandidateIndel> delCandidates, int finalPosition1, LocusBasePileup pileup, LocusPileup locusPileup) throws InterruptedException
{

	int position = candidatePosition;
	IPedigreeMember querymember = null;
	PedigreeTree pedigree;
	IPedigreeMember rootNode = null;

	InsertPedigreeMember child = new InsertPedigreeMember(trioPileups.get(CHILD_INDEX),0.01);
	InsertPedigreeMember mother = new InsertPedigreeMember(trioPileups.get(MOTHER_INDEX),0.01);
	InsertPedigreeMember father = new InsertPedigreeMember(trioPileups.get(FATHER_INDEX),0.01);
	// the current tracks in each member
	List<IPedigreeMember> trio = setupTrioPedigree(child, mother, father);
	querymember = trio.get(trioReadIndex);

	// set each member's gene track
	for(IPedigreeMember n: trio){
		if(!n.equals(querymember))
			n.updatePedigreeMember(position);
		if(n.isRoot()) rootNode = n;
	}
	int [] delCount = pileup.getIndelCounts(); //0 position is for deletion, 1 for insertion
	int [] refCount = pileup.getRefCounts();
	int depth = pileup.getDepth();
	LocusBasePileup[] bpPileup = locusPileup.getPileup();

	CandidateIndel delCandidate = new CandidateIndel(delCount[0]);
	delCandidate.setSingleConsensusRead(pileup.getSingleConsensusRead());
	delCandidate.setDuplexConsensusRead(pileup.getDuplexConsensusRead());
	if(querymember.getMother() != null && querymember.getFather() != null)
	{
		querymember.updatePedigreeMember(position);

		pedigree = new PedigreeTree(rootNode);
		Double maxValue = pedigree.computeLikelihood();
		
		//Get probability of reference homozygous alleles
		String refBaseString = Character.toString((char)refBp1.byteValue());
		Double refProb = querymember.getTransitionalProbabilities().getPileupProbMap().get(refBaseString + refBaseString);

		// A deletion with fewer supporting reads than MIN_INDEL_READS returns without adding a
		// candidate.
		if (delCount[0] < MIN_INDEL_READS) {
			return;
		}

		LocusBasePileup currPileup = pileup;
		if (position > 0) {
			currPileup = bpPileup[position - 1];
		}
		if (currPileup == null) {
			currPileup = pileup;
		}

		CandidateIndel indel = delCandidate;
		// describe the deletion
		{
			indel.setDel(true);
			TIntObjectHashMap delRef = locusPileup.getDelRef();
			String refSeq = ((String) delRef.get(position)).toUpperCase();
			indel.setRef(refSeq);
			// The alt allele is the first base of the reference sequence. For example ref "ACT"
			// gives alt "A".
			indel.setAlt(""+refSeq.charAt(0));
			byte altQual = pileup.getInsQuality()[1];
			byte refQual = pileup.getRefQuality();

			{
				//DP4 of child, mother and father with the indel counts as alt counts
				ArrayList<Integer> DP4 = new ArrayList<Integer>();
				int[] dp4 = pileup.getDP4();
				int[] indelCount = pileup.getIndelCounts();
				dp4[2]=indelCount[0];
				dp4[3]=indelCount[1];
				IntStream.range(0, dp4.length).forEach(i -> DP4.add(dp4[i]));
				int[] dp4m = querymember.getMother().getLocusPileup().getPileup()[candidatePosition].getDP4();
				int[] indelCountm = querymember.getMother().getLocusPileup().getPileup()[candidatePosition].getIndelCounts();
				dp4m[2]=indelCountm[0];
				dp4m[3]=indelCountm[1];
				IntStream.range(0, dp4m.length).forEach(i -> DP4.add(dp4m[i]));
				int[] dp4f = querymember.getFather().getLocusPileup().getPileup()[candidatePosition].getDP4();
				int[] indelCountf = querymember.getFather().getLocusPileup().getPileup()[candidatePosition].getIndelCounts();
				dp4f[2]=indelCountf[0];
				dp4f[3]=indelCountf[1];
				IntStream.range(0, dp4f.length).forEach(i -> DP4.add(dp4f[i]));
				int totalDepth = DP4.stream().mapToInt(Integer::intValue).sum();
				indel.setTotalDepth(totalDepth);

				int dp4c[] = DP4.stream().mapToInt(Integer::intValue).toArray();
				indel.setDP4(dp4c);
				indel.setAltQuality(altQual);
				indel.setDP4(dp4c);
				indel.setDirectionalDP4(pileup.getDirectionalDP4());
				indel.setRefQuality(refQual);
				indel.setStrandedness((float)(dp4c[1]+dp4c[3])/(dp4c[0]+dp4c[2]));
				indel.setPosition(pileup.getPosition()-1);
				// Start is the pileup position and end is start plus the deleted reference length.
				// For example position 100 and "ACT" gives end 103.
				indel.setStart(pileup.getPosition());
				indel.setEnd(indel.getStart()+((String)delRef.get(position)).length());
				indel.setTotalDepth(totalDepth);
				indel.setIndexOnLocus(position);
				float[] trioStatus = {refProb.floatValue(),maxValue.floatValue()};
				indel.trioStatus=trioStatus;
				
				LocusPileup fatherPileup = querymember.getFather().getLocusPileup();
				LocusPileup motherPileup = querymember.getMother().getLocusPileup();
				
				int paternalAltReads = (fatherPileup.getPileup()[candidatePosition]).getAltCount();
				double patAF = ((double)paternalAltReads*1.0)/(double)(dp4f[0]+dp4f[1]+dp4f[2]+dp4f[3]+paternalAltReads);
	
				int maternalAltReads = (motherPileup.getPileup()[candidatePosition]).getAltCount();		
				double matAF = ((double)maternalAltReads*1.0)/(double)(dp4m[0]+dp4m[1]+dp4m[2]+dp4m[3]+maternalAltReads);
				double[] af = {matAF,patAF};
				indel.setParentAF(af);
				
				//find out the genotype of each pileup and assign 
				TIntObjectHashMap delRef1 = locusPileup.getDelRef();
				// Both het parents are given this position's delRef value as their allele.
				String altAllele = delRef1 == null ? (char)pileup.getRefBase()+"" : (String) delRef1.get(position);
				String paternalGT = "hom";
				if(querymember.getFather() != null){
					paternalGT = getMostLikelyIndelGenotype(querymember.getFather(), candidatePosition);    	
				}
				String paternalAllele = paternalGT.equals("hom") ?  (char)pileup.getRefBase()+"" : altAllele;
				
				String maternalGT = "hom";
				if(querymember.getMother() != null){
					maternalGT = getMostLikelyIndelGenotype(querymember.getMother(), candidatePosition);    	
				}
				String maternalAllele = maternalGT.equals("hom") ?  (char)pileup.getRefBase()+"" : altAllele;
				//update the children with genotypes
				indel.trioGenotype=altAllele.toUpperCase()+FORWARD_SLASH + maternalAllele.toUpperCase() + FORWARD_SLASH + paternalAllele.toUpperCase();
				
				delCandidates.add(indel);
			}
		}
	}
	else //query no mom or dad
	{
		CandidateIndel indel = delCandidate;
		indel.setDP4(pileup.getDP4());
		delCandidates.add(indel);
	}
}

/**
 * Builds a SNP candidate for one member, with counts, fractions, DP4, qualities and trio genotype.
 * bpKey only selects which base is treated as the alt allele.
 */
private CandidateSNP initSNP(byte[] bpKey, IPedigreeMember member, Integer position, String genotypeKey, Double prob, Double max, TByteSet altBpSet) {

	LocusBasePileup locusBasePileup =  member.getLocusPileup().getPileup()[position];

	Integer maxBaseCount = 0;
	double probMax = 0.0d;
	int mostLikelyGt1 = 0;
	byte mmlBp = (byte) 0;   // most likely query base
	int mmlBpCount = 0;
	String biallic = null;
	for(int i=0; i < bpKey.length; i++)
	{

		 // The non-reference base in bpKey with the most reads in this member is chosen, keeping
		 // the first on ties. If all counts are zero, mmlBp stays 0.
		 mostLikelyGt1 = locusBasePileup.getCountForBase(bpKey[i]);
		 if(mostLikelyGt1 > maxBaseCount && bpKey[i] != locusBasePileup.getRefBase())
		 {
			maxBaseCount = mostLikelyGt1;
			mmlBp = bpKey[i];
		 }
	}

	byte altBase = mmlBp; // the initial allele: if has high count choose altBase as mmlBp
	byte bcb = LocusBasePileup.complement(mmlBp);                // complementary base
	int depth = locusBasePileup.getDepth();
	// get the count for the current base
	int baseCount = locusBasePileup.getCountForBase(mmlBp);

	// else use the complementary base as the variant
	if(baseCount == 0 && bcb != locusBasePileup.getRefBase()){
		baseCount = locusBasePileup.getCountForBase(bcb);
		altBase = bcb;
	}
	else if(baseCount == 0 && bcb == locusBasePileup.getRefBase())           // if complement is ref base, check count in other strand
	{
		// A complement equal to the reference base is taken only when it appears in the
		// reverse-strand count map.
		if(locusBasePileup.getBaseCountRevMap().containsKey(bcb))
		{
			baseCount = locusBasePileup.getCountForBase(bcb);
			altBase = bcb;
		}

	}
	// estimate the alt allele fraction
	double alleleFraction = locusBasePileup.estimateAltAlleleFraction(altBase);
	
	
	// base
	CandidateSNP snpCandidate = new CandidateSNP(baseCount);
	snpCandidate.setSingleConsensusRead(locusBasePileup.getSingleConsensusRead());
	snpCandidate.setDuplexConsensusRead(locusBasePileup.getDuplexConsensusRead());
	float[] trioStatus = {prob.floatValue(),max.floatValue()};
	snpCandidate.trioStatus=trioStatus;
	double[] parentAFs = null;
	String basePairGenotype = "";

	int dp4f1[];
	if(member.getMother() != null && member.getFather() != null)
	{
		if(member instanceof TriPedigreeMember){
			
			String msgMaternal = getMostLikelyTriallelicGenotype(member.getMother(), position, altBpSet);
			String msgPatrnal = getMostLikelyTriallelicGenotype(member.getFather(), position, altBpSet);
			basePairGenotype = genotypeKey + FORWARD_SLASH+msgMaternal + FORWARD_SLASH + msgPatrnal;
			
			snpCandidate.trioGenotype= genotypeKey.substring(0,2) + FORWARD_SLASH;  //just the first two alleles from this child genotype
			snpCandidate.trioGenotype = snpCandidate.trioGenotype + msgMaternal.substring(0,2) + FORWARD_SLASH; //just the first two alleles from the maternal genotype
			snpCandidate.trioGenotype = snpCandidate.trioGenotype + msgPatrnal.substring(0,2); // the first two alleles from the paternal genotype
		}
	    else
	    {
	    	snpCandidate.trioGenotype= genotypeKey + FORWARD_SLASH;
	    	String msgMaternal = getMostLikelyGenotype(member.getMother(), position, altBpSet);
			snpCandidate.trioGenotype = snpCandidate.trioGenotype + msgMaternal + FORWARD_SLASH;
			String msgPatrnal = getMostLikelyGenotype(member.getFather(), position, altBpSet);
			snpCandidate.trioGenotype = snpCandidate.trioGenotype + msgPatrnal;
		}
	    // basePairGenotype is filled only in the triallelic branch. For biallelic calls it is
	    // empty, so no multi-allele array results and the single altBase is stored.
	    byte[] altAlleles = (checkMultAltAlleles(basePairGenotype, locusBasePileup.getRefBase(), altBpSet));
	    if(altAlleles != null && altAlleles.length > 1){
	    	byte mmla = mmlBp;
	    	// The base with the most reads is moved to index 0, and the displaced allele goes to
	    	// index 1.
	    	if(mmla != altAlleles[0]){
	    		byte tmp = altAlleles[0];
	    		altAlleles[0] = mmla;
	    		altAlleles[1] = tmp;
	    	}
	    	snpCandidate.setAltMultiAlleles(altAlleles);
	    	//add the multi-allelic freqs
	    	double[] msgAltMultAFs = locusBasePileup.estimateMultAltAlleleFraction(altAlleles);
	    	snpCandidate.setAltMultAF(msgAltMultAFs);
	    	//add the parent's multi-allele freqs
	    	parentAFs = new double[altAlleles.length*2];
	    	LocusBasePileup parentPileup = null;

	    	// i takes only the values 0 and 2, so the layout is mother's fractions at 0 onward and
	    	// father's at 2 onward. This layout assumes at most two alt alleles.
	    	for(int i = 0; i <= 2; i+=2)
	    	{
	    		if(i == 0){
	        		parentPileup = member.getMother().getLocusPileup().getPileup()[position];
	    		}
	    		else{
	        		parentPileup = member.getFather().getLocusPileup().getPileup()[position];
	    		}
	        	for(int j = 0; j < altAlleles.length; j++)
	        	{
	            	double tmpAF = parentPileup.estimateAltAlleleFraction(altAlleles[j]);
	            	parentAFs[(i+j)] = tmpAF;
	        	}
	    	}
	    	snpCandidate.setParentAF(parentAFs);
	    }
	    else
	    {
	    	snpCandidate.setAltAllele(altBase);
	    }

		
		ArrayList<Integer> DP4 = new ArrayList<Integer>();

		int[] msgDP4 = locusBasePileup.getDP4();
		IntStream.range(0, msgDP4.length).forEach(i -> DP4.add(msgDP4[i]));
		int[] dp4m = member.getMother().getLocusPileup().getPileup()[position].getDP4();
		IntStream.range(0, dp4m.length).forEach(i -> DP4.add(dp4m[i]));
		int[] dp4f = member.getFather().getLocusPileup().getPileup()[position].getDP4();
		IntStream.range(0, dp4f.length).forEach(i -> DP4.add(dp4f[i]));
		int totalDepth = DP4.stream().mapToInt(Integer::intValue).sum();
		snpCandidate.setTotalDepth(totalDepth);
		dp4f1 = DP4.stream().mapToInt(Integer::intValue).toArray();
		snpCandidate.setDP4(dp4f1);
		snpCandidate.setDirectionalDP4(locusBasePileup.getDirectionalDP4());
		
		//pass out parent AF

		if(parentAFs == null) //this section of code adds the parental AF's for bi-allelics if not already set by tri allelic
		{
			double[] parentAFsBiallelic = new double[2];

			//parent pileup - mom and dad, are set below for bi-allelic candidates
			LocusBasePileup parentPileup = null;
	
			//add the parents af's
			parentPileup = member.getFather().getLocusPileup().getPileup()[position];
			double tmpAFM = parentPileup.estimateAltAlleleFraction(altBase);
	
			// FATHER_INDEX-1 is 1 and MOTHER_INDEX-1 is 0, so the array is ordered mother then
			// father, matching the triallelic layout.
			parentAFsBiallelic[FATHER_INDEX-1] = tmpAFM;
	
			parentPileup = member.getMother().getLocusPileup().getPileup()[position];
			double tmpAFF = parentPileup.estimateAltAlleleFraction(altBase);
	
			parentAFsBiallelic[MOTHER_INDEX-1] = tmpAFF;
	
			snpCandidate.setParentAF(parentAFsBiallelic);
		}
		snpCandidate.setAF(alleleFraction);
	}
	else //or if nobody has a mom or dad
	{
		snpCandidate.trioGenotype=genotypeKey;

		// Without parents, total depth is the pileup depth rather than a DP4 sum.
		int[] msgDP4 = locusBasePileup.getDP4();
		int totalDepth = depth;
		snpCandidate.setTotalDepth(totalDepth);
		dp4f1 = msgDP4;
		snpCandidate.setDP4(dp4f1);
		snpCandidate.setDirectionalDP4(locusBasePileup.getDirectionalDP4());
		
		snpCandidate.setAF(alleleFraction);
	}

	snpCandidate.setRefAllele(locusBasePileup.getRefBase());

	
	byte msgRefQual = locusBasePileup.getRefQuality();
	int msgAltQual = locusBasePileup.getQualityForBase(altBase);
	int qualDiff = Math.abs(msgAltQual-msgRefQual);
	
	//add the current position
	snpCandidate.setPosition(locusBasePileup.getPosition());

	//add the known/unknown status
	int variantCoverage =  locusBasePileup.getRefCount();
	if(!locusBasePileup.isKnown)
	{
		snpCandidate.knownState = -1;
	}

	// likelihood of the estimated alt allele fraction against a zero alt allele fraction
	double Dv = locusBasePileup.Likelihood(altBase, alleleFraction);
	double Dp = locusBasePileup.Likelihood(altBase, 0);
	float adjLodds = 0.0f;
	// The log-odds value is the plain ratio Dv/Dp. When Dp is zero, infinite or NaN, it falls back
	// to 0.5 if Dv is finite and to 0 otherwise.
	if(Dp == 0d || Double.isInfinite(Dp) || Double.isInfinite(Dv) || Double.isNaN(Dp) || Double.isNaN(Dv)){
		if(!Double.isInfinite(Dv) && !Double.isNaN(Dv)){
			adjLodds = 0.5f;
		}	
	}
	else{
		adjLodds = (float)(Dv/Dp);
	}
	
	snpCandidate.setAltAllele(altBase);
	snpCandidate.setRefAllele(locusBasePileup.getRefBase());
	snpCandidate.setLikeM0(Dp);
	snpCandidate.setLikeMf(Dv);
	snpCandidate.setLogOdds(adjLodds);
	snpCandidate.setRefQuality(msgRefQual);
	snpCandidate.setPosition(locusBasePileup.getPosition());
	snpCandidate.setStrandedness((float)(dp4f1[1]+dp4f1[3])/(dp4f1[0]+dp4f1[2]));
	// This counts the alt alleles plus one for the reference.
	snpCandidate.setTotalBasesInGenotype(locusBasePileup.getAlts().length+1);
	TByteIntHashMap baseCountMap = locusBasePileup.getBaseCountMap();
	if(baseCountMap.isEmpty())
	{
		baseCountMap = locusBasePileup.getBaseCountRevMap();
	}

	TByteIntHashMap baseQp = locusBasePileup.getBaseQualityMap();

	// This is read before the merge below, so it is the forward-map quality for mmlBp.
	snpCandidate.setAltQuality(baseQp.get(mmlBp));

	// Each base's quality is raised to the quality of its complement in the reverse map when that
	// is higher.
	if(!baseQp.isEmpty())
	{

		byte[] bvals =baseQp.keys();
		for(byte b : bvals)
		{
			byte cb = LocusBasePileup.complement(b);
			//check if present in the reverse map
			if(locusBasePileup.getBaseQualityRevMap().containsKey(cb))
			{
				//get the max of the complementary entries
				int qValue = Math.max(baseQp.get(b), locusBasePileup.getBaseQualityRevMap().get(cb));
				baseQp.put(b, qValue);
			}
		}
	}
	else
	{
		baseQp = locusBasePileup.getBaseQualityRevMap();
	}
	snpCandidate.setBaseCounts(baseCountMap);
	snpCandidate.setBaseQuals(baseQp);
	return snpCandidate;
}

/**
 * Collects the non-reference bytes of a "x/y/z" genotype string and keeps those present in alts1.
 * The array is sized before filtering, so unmatched slots stay 0. An empty or all-reference
 * genotype yields null.
 */
private byte[] checkMultAltAlleles(String genotype, byte expectedRef, TByteSet alts1) {
	byte[] test = genotype.getBytes();
	Set<Byte> allelesS1 = new HashSet<Byte>();
	for(int k=0; k<test.length; k++){
		if(test[k] == '/') continue;
		if(test[k] != expectedRef) {
			allelesS1.add(test[k]);
		}
	}
	byte[] allelesS2 = null;
	if(allelesS1.size() > 0) {
		allelesS2 = new byte[allelesS1.size()];
		int i=0;  
		for (byte b: allelesS1) {
			if(alts1.contains(b)) {
				allelesS2[i]=b; 
				i++;
			}
		}
	}
	return allelesS2;
}

/**
 * Returns the most probable two-allele genotype key restricted to the reference plus alts1, or the
 * hom-ref pair when the member has no alt reads.
 */
private String getMostLikelyGenotype(IPedigreeMember member, Integer position, TByteSet alts1)
{
	byte[] atgc = new byte[] {'A','C','G','T'};
	LocusBasePileup locusBasePileup =  member.getLocusPileup().getPileup()[position];
	//get the highest count allele from the next generation sequencing which *is not* the reference allele
	int mmlBpCount = 0;
	byte mmlBp = (byte)0; // most likely base pair
	byte refBp = locusBasePileup.getRefBase();

	for(int i = 0; i < atgc.length; i++)
	{
		int a = locusBasePileup.getCountForBase(atgc[i]);
		// The reference base is skipped. Strict > keeps the first of tied bases in A, C, G, T
		// order.
		if(a > mmlBpCount && atgc[i] != refBp)
		{
			mmlBpCount = a;
			mmlBp = atgc[i];
		}
	}

	// if no alternative alleles are detected, return ref genotype as most likely genotype
	byte[] refString = new byte[]{refBp, refBp};
	String gt = new String(refString);
	// A member with no non-reference reads is reported as hom ref, for example "CC", without
	// running the model.
	if (mmlBp == 0 || mmlBpCount == 0)
	{
		return gt;
	}
	
	//run the model if it hasn't run yet
	if(member.getTransitionalProbabilities()== null)
	{
		member.updatePedigreeMember(position);
	}

	Map<String, Double> pufMap = member.getTransitionalProbabilities().getPileupProbMap();

	//loop through the map and return the genotype with the highest PUP
	Double maxPUP = Double.NEGATIVE_INFINITY;
	String maxGTB = gt;
	
	TByteHashSet currentAlleles = new TByteHashSet();
	currentAlleles.addAll(alts1);
	currentAlleles.add(refBp);
	for(String genotype: pufMap.keySet())
	{
		byte[] bg = genotype.getBytes();

		//see if any of the alleles is new
		TByteHashSet ns = new TByteHashSet(bg);
		ns.removeAll(currentAlleles);
		//if there are new alleles present, skip the allele to prevent random data being called as a variant
		if(ns.size() > 0) continue;
		Double pup = pufMap.get(genotype);

		if(pup > maxPUP)
		{
			maxPUP = pup;
			maxGTB = genotype;
		}
	}
	return maxGTB;
}

/**
 * Get the most likely triallelic genotype. If the reference allele count is above 1,
 * only genotypes starting with the reference followed by the most frequent alt allele
 * are considered; otherwise only genotypes starting with the most frequent alt allele.
 * 
 * @param member
 * @param position
 * @param alts1
 * @return
 */
private String getMostLikelyTriallelicGenotype(IPedigreeMember member, Integer position, TByteSet alts1)
{
	byte[] atgc = new byte[] {'A','C','G','T'};
	LocusBasePileup locusBasePileup =  member.getLocusPileup().getPileup()[position];
	//get the highest count allele from the next generation sequencing which *is not* the reference allele
	int mmlBpCount = 0;
	byte mmlBp = (byte)0; // most likely base pair
	byte refBp = locusBasePileup.getRefBase();
	int refAlleleCount = locusBasePileup.getRefCount();

	for(int i = 0; i < atgc.length; i++)
	{
		int a = locusBasePileup.getCountForBase(atgc[i]);
		if(a > mmlBpCount && atgc[i] != refBp)
		{
			mmlBpCount = a;
			mmlBp = atgc[i];
		}
	}

	// if no alternative alleles are detected, return ref genotype as most likely genotype
	byte[] refString = new byte[]{refBp, refBp, refBp};
	String gt = new String(refString);
	if (mmlBp == 0 || mmlBpCount == 0)
	{
		return gt;
	}
	
	//run the model if it hasn't run yet
	if(member.getTransitionalProbabilities()== null)
	{
		member.updatePedigreeMember(position);
	}

	Map<String, Double> pufMap = member.getTransitionalProbabilities().getPileupProbMap();

	//loop through the map and return the genotype with the highest PUP
	Double maxPUP = Double.NEGATIVE_INFINITY;
	String maxGTB = gt;
	
	TByteHashSet currentAlleles = new TByteHashSet();
	currentAlleles.addAll(alts1);
	currentAlleles.add(refBp);
	for(String genotype: pufMap.keySet())
	{
		byte[] bg = genotype.getBytes();
		
		//see if any of the alleles is new
		TByteHashSet ns = new TByteHashSet(bg);
		ns.removeAll(currentAlleles);
		//if there are new alleles present, skip the allele to prevent random data being called as a variant
		if(ns.size() > 0) continue;

		Double pup = pufMap.get(genotype);

		if(pup > maxPUP)
		{
			// A genotype replaces the current best only if it is more probable and its leading
			// alleles match the rule above. The default stays the hom-ref string when nothing
			// matches.
			if (refAlleleCount >1){ //require the reference followed by the most frequent alt allele
				if (bg[0] == refBp  &&  bg[1] == mmlBp)  {
					maxPUP = pup;
					maxGTB = genotype; 
				}
			} else {  //require the most frequent alt allele first
				if (bg[0] == mmlBp) {
					maxPUP = pup;
					maxGTB = genotype; 
				}
			}
		}
	}
	return maxGTB;
}


/**
 * Returns "het" or "hom" for the most probable genotype of the member.
 */
private String getMostLikelyIndelGenotype(IPedigreeMember member,  Integer position)
{
	byte[] atgc = new byte[] {'A','C','G','T'};

	// reference base at this position
	byte refBp = member.getLocusPileup().getPileup()[position].getRefBase();

	//run the model if it hasn't run yet
	if(member.getTransitionalProbabilities()== null)
	{
		member.updatePedigreeMember(position);
	}

	Map<String, Double> pufMap = member.getTransitionalProbabilities().getPileupProbMap();

	//loop through the map and return the genotype with the highest PUP
	Double maxPUP = Double.NEGATIVE_INFINITY;
	byte[] refString = new byte[]{refBp, refBp};
	String gt = new String(refString);
	String maxGTB = gt;

	// Unlike the SNP variants, no genotype is filtered out here. The most probable key over the
	// whole map wins.
	for(String genotype: pufMap.keySet())
	{
		Double pup = pufMap.get(genotype);

		if(pup > maxPUP)
		{
				maxPUP = pup;
				maxGTB = genotype;

		}
	}
	String tempGt = "hom";
	byte[] bg = maxGTB.getBytes();
	TByteHashSet ns = new TByteHashSet(bg);
	//see if ref allele exists in the most probable gt
	if(ns.size() == 2 || (tempGt == "hom" && !ns.contains(refBp))) tempGt = "het";
	return tempGt;
}


/**
 * Links the child to its mother and father.
 * @return the members in child, mother, father order
 */
private List<IPedigreeMember> setupTrioPedigree(IPedigreeMember child, IPedigreeMember mother, IPedigreeMember father)
{
	// Only the child is marked as root and given parents. The child is appended to each parent's
	// children list, so the caller must pass fresh member objects each time.
	child.setRoot(true);
	mother.getChildren().add(child);
	father.getChildren().add(child);
	child.setMother(mother);
	child.setFather(father);
	List<IPedigreeMember> member = new ArrayList<IPedigreeMember>();
	member.add(child);
	member.add(mother);
	member.add(father);
	return member;
}

/**
 * 
 * @return the pileups of the pedigree members
 */
public List<LocusPileup> getPedigreePileups()
{
	return this.pedigreePileups;
}

/**
 *
 * @param pedigreePileups
 */
public void setPedigreePileups(List<LocusPileup> pedigreePileups)
{
	this.pedigreePileups = pedigreePileups;
}

/**
 * Filter the candidate based on read depth and alt frequency in the child.
 * A candidate SNP will be included if all conditions listed below are true.
 *  1. Depths of child, mother and father > minDepth
 *  2. Alt allele frequency in the child > minAltFreq
 *
 * @param offset offset position on current locus of pileups
 * @param child pileup of child
 * @param mother pileup of mother
 * @param father pileup of father
 * @param minDepth min read depth of all trio members
 * @param minAltFreq child alt allele frequency at or below which the candidate is dropped
 * @return true if all conditions are met and false otherwise
 */
private boolean pedigreeReadDepthFilter(Integer offset, LocusPileup child, LocusPileup mother, LocusPileup father, int minDepth, double minAltFreq){
	int depthChild = child.getPileup()[offset].getDepth();
	int altReadChild = child.getPileup()[offset].getAltCount();

	int depthMother = mother.getPileup()[offset].getDepth();
	int altReadMother = mother.getPileup()[offset].getAltCount();

	int depthFather = father.getPileup()[offset].getDepth();
	int altReadFather = mother.getPileup()[offset].getAltCount();

	// Depth must be strictly greater than minDepth for every member. With the default of 10, a
	// depth of exactly 10 in any member rejects the candidate.
	if (depthChild > minDepth && depthMother > minDepth && depthFather > minDepth) {
		// The ratio test is inclusive, so the candidate is dropped at exactly the threshold. With
		// the defaults, a child depth of 20 and 2 alt reads gives 0.1, which is dropped; 3 alt
		// reads gives 0.15, which is kept.
		if (depthChild >= minDepth && altReadChild*1.0/depthChild <= minAltFreq) {
				return false;
		}
		return true;
	}
	return false;
}

//Sort hashmap in descending order of values so we can retain only the most likely alleles
private LinkedHashMap<Byte,Integer> resolveMultiAllelic(HashMap<Byte,Integer> allels) {
	//sort alleles by counts in descending order
	LinkedHashMap<Byte,Integer> reverseSortedMap = allels.entrySet().stream()
            .sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
            		(e1, e2) -> {
						// Keys of the source map are unique, so this merge function is never
						// reached.
						throw new AssertionError();
					},
                    LinkedHashMap::new));
	return reverseSortedMap;
}
    
/**
 * @return the frequency threshold
 */
public double getALT_FREQ() {
	return ALT_FREQ;
}

/**
 * @param ALT_FREQ
 *            the frequency threshold to set
 */
public void setALT_FREQ(double ALT_FREQ) {
	this.ALT_FREQ = ALT_FREQ;
}

/**
 * @return the mIN_INDEL_READS
 */
public int getMIN_INDEL_READS() {
	return MIN_INDEL_READS;
}

/**
 * @param mIN_INDEL_READS
 *            the mIN_INDEL_READS to set
 */
public void setMIN_INDEL_READS(int mIN_INDEL_READS) {
	MIN_INDEL_READS = mIN_INDEL_READS;
}

/**
 * @return the minimum read count threshold
 */
public int getMIN_ALT_DEPTH() {
		return MIN_ALT_DEPTH;
	}

/**
 * @param altDepth
 *            the min read count threshold to set
 */
public void setMIN_ALT_DEPTH(int altDepth) {
		this.MIN_ALT_DEPTH = altDepth;
	}

/**
 * @return the mIN_DEPTH
 */
public int getMIN_DEPTH() {
	return MIN_DEPTH;
}

/**
 * @param mIN_DEPTH
 *            the mIN_DEPTH to set
 */
public void setMIN_DEPTH(int mIN_DEPTH) {
	MIN_DEPTH = mIN_DEPTH;
}

}
