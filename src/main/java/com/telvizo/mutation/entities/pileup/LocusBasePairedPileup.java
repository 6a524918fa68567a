package com.telvizo.mutation.entities.pileup;

import gnu.trove.iterator.TByteIterator;
import gnu.trove.list.TByteList;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TByteArrayList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TByteIntHashMap;
import gnu.trove.map.hash.TByteObjectHashMap;
import gnu.trove.set.TByteSet;

import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

/**
 * 
 * For a given base position, counts the base calls,
 * their quality for two samples in paired fashion. This is 
 * paired pileup format; it can be built empty for a position or
 * from two LocusBasePileup objects.
 *
 */
public class LocusBasePairedPileup extends BasePileup{
private int position;
private int minBaseQual;
// this maps bases to 2 values with index 0 for the first sample and 1 for the second
private TByteObjectHashMap<TIntList> baseQualityMap = new TByteObjectHashMap<TIntList>(4,0.9f);
private TByteObjectHashMap<TIntList> baseCountMap = new TByteObjectHashMap<TIntList>(4,0.9f);
private byte[] indelQuals;
private int[] refCounts, totalAltCounts;
// per-sample counts in each direction
private int[][] directionalCount=null;
private float[] average5primeoffset= new float[2];
private TByteObjectHashMap<TIntList> baseQualityRevMap;

private TByteObjectHashMap<TIntList> baseCountRevMap;

public int getPosition() {
	return position;
}

public void setPosition(int position) {
	this.position = position;
}

public byte[] getIndelQuals() {
	return indelQuals;
}

public void setIndelQuals(byte[] indelQuals) {
	this.indelQuals = indelQuals;
}

// max reference base quality for each sample
private byte[] refQuality= new byte[2];

public byte[] getRefQuality() {
	return refQuality;
}

public byte getRefQuality(int sample) {
	return refQuality[sample];
}

public void setRefQuality(byte[] refQuality) {
	this.refQuality = refQuality;
}

public double Likelihood(byte alt, byte ref, double fraction, int sample)
{
	// likelihood of fraction, given that alt is the alternate allele and ref is the reference allele
	// we must assume that every non-reference, non alternate allele comes from a sample that is homozygous for some other variant.
	double l=0;
	
	for(byte b:baseCountMap.keys())
	{
		// Phred quality to error probability: quality 20 gives 10^-2 = 0.01. Terms here are per
		// base, not weighted by count.
		double errorProb=Math.pow(10, getQualityForBase(b, sample) /-10.0);
		if(b==ref) l+=Math.log10( (fraction)*(errorProb /3.0 ) +  (1-fraction)* (1.0- errorProb));
		else if (b==alt) l+=Math.log10( (fraction)*(1-errorProb ) +  (1-fraction)*   ( errorProb/3.0));
		else l+=Math.log10( 2*errorProb/3.0) ;
	}

	return l;
}
public double Likelihood(byte alt, double fraction, int sample)
{
	// likelihood of fraction, given that alt is the alternate allele and the reference base is the reference allele
	// we must assume that every non-reference, non alternate allele comes from a sample that is homozygous for some other variant.
	double l=0;
	
	// The reference base is added to the key list so it is scored even though UpdatePileup never
	// puts it in the count maps; if it is also a key it is scored twice.
	byte[] bases=new byte[baseCountMap.keys().length+1];
	System.arraycopy(baseCountMap.keys(), 0, bases, 0, baseCountMap.keys().length);
	bases[bases.length-1]=this.getRefBase();
	int refcount=getRefCount(sample);
	byte refQual=getRefQuality(sample);
	
	for(byte b:bases)
	{
		float qual= getQualityForBase(b, sample);
		int basecount=getCountForBase(b, sample);
		double errorProb=Math.pow(10, getQualityForBase(b, sample) /-10.0);
		// The reference term uses the reference strand counts and the stored maximum reference
		// quality rather than the map values for the base.
		if(b==refBase) {
			errorProb=Math.pow(10, refQual /-10.0);
			
			// Each term is weighted by its read count; e.g. quality 30 gives errorProb 0.001, and
			// at fraction 0.5 a reference read adds log10(0.5*0.000333+0.5*0.999) ≈ -0.301.
			l+=refcount*(Math.log10( (fraction)*(errorProb /3.0 ) +  (1-fraction)* (1.0- errorProb)));
		
			
		}
		
		else if (b==alt){
				l+=basecount*(Math.log10( (fraction)*(1-errorProb ) +  (1-fraction)*   ( errorProb/3.0)));
				}
		else{
				l+=basecount*(Math.log10( 2*errorProb/3.0)) ;
		}

	}

	return l;
}


public double Likelihood(int sample)
{
	// likelihood at a fixed fraction of 0.5
	double theta=0.5;
	double l=0;
	// we must assume that every non-reference, non alternate allele comes from a sample that is homozygous for some other variant.

	for(byte b:baseCountMap.keys())
	{
		double errorProb=Math.pow(10, getQualityForBase(b, sample) /-10.0);
		// The theta of 0.5 is a fixed heterozygous fraction; every non-reference base other than
		// 78 is scored as the alternate.
		if(b==this.refBase) l+=Math.log10( (theta)*(errorProb /3.0 ) +  (1-theta)* (1.0- errorProb));
		else if (b!=78) l+=Math.log10( (theta)*(1-errorProb ) +  (1-theta)*   ( errorProb/3.0));
		else l+=Math.log10( 2*errorProb/3.0) ;
	}

	return l;
}


public boolean hasVariants(int sample) {
	boolean val=false;
	// totalAltCounts holds sample 0 in slots 0 and 1 and sample 1 in slots 2 and 3, forward then
	// reverse; other sample values give false.
	if(sample == 0) val= (this.totalAltCounts[0]+this.totalAltCounts[1]> 0) || hasIndels(0);
	else if (sample== 1) val=  (this.totalAltCounts[2]+this.totalAltCounts[3]> 0) || hasIndels(1);
	return val;
}

public boolean hasIndels(int sample) {
	boolean val=false;
	// indelCounts holds deletions then insertions: slots 0,1 for sample 0 and 2,3 for sample 1.
	if(sample == 0) val= (this.indelCounts[0]+this.indelCounts[1]> 0);
	else if (sample== 1) val= (this.indelCounts[2]+this.indelCounts[3]> 0);
	return val;
}

public boolean hasVariants() {
	return hasVariants(0) || hasVariants(1);
}

public static byte complement(byte b){
	switch (b)
	{
	case 'a':
	case 'A':
		return 'T';
	case 'g':
	case 'G':
		return 'C';
	case 'c':
	case 'C':
		return 'G';
	case 't':
	case 'T':
		return 'A';
	default:
		return b;		
	}
}

public int getQualityForBase(byte b, int sample)
{
	int quality=0;
	if(this.baseQualityMap.containsKey(b)) quality= this.baseQualityMap.get(b).get(sample);
	int qForwardStrand=quality;
	quality=0;
	byte c=complement(b);
	if(this.baseQualityRevMap.containsKey(c)) quality= this.baseQualityRevMap.get(c).get(sample);
	// The stronger of the two strands' maximum qualities is used, and a base absent from both
	// gives 0, meaning error probability 1.
	return Math.max(qForwardStrand, quality);
}
public double estimateAltAlleleFraction(byte b, int sample){
	// fraction of the depth supporting the given base, zero if there are no alts or the base quality is too low
	if(getAltCount(sample) ==0) return 0.0;
	if(this.getQualityForBase(b, sample)< this.minBaseQual)  return 0.0;
	double count=this.getCountForBase(b, sample);

  	return depth[sample]==0?1.0:(count /depth[sample]);
}
public int getDepth(int sample) { return depth[sample]; }
// number of high quality reads
private int[] depth = {1, 1};

public int getCountForBase(byte b, int sample)
{
	int count=0;
	if(this.baseCountMap.containsKey(b)) count+=this.baseCountMap.get(b).get(sample);

	int countForwardStrand=count;
	count=0;
	byte c=complement(b);
	if(this.baseCountRevMap.containsKey(c)) count= this.baseCountRevMap.get(c).get(sample);

	// Forward and reverse counts are summed, so this is the total for the base over both strands.
	return count+countForwardStrand;
}
public int getAltCount(int sample)
{
	int val=0;
	if(sample==0) val=this.totalAltCounts[0]+this.totalAltCounts[1];
	else val = totalAltCounts[2]+ totalAltCounts[3];
	return val;
}
public int getRefCount(int sample )
{
	int val=0;
	if(sample==0)val= this.refCounts[0]+this.refCounts[1];
	else val = this.refCounts[2]+this.refCounts[3];
	return val;
}

public LocusBasePairedPileup( int position, int sampleSize, int minBaseQual )
{
	this.position=position;
	this.minBaseQual=minBaseQual;
	
	// Four slots: sample 0 forward and reverse, then sample 1 forward and reverse.
	this.refCounts=new int[4];	
	
	this.baseQualityRevMap= new TByteObjectHashMap<TIntList>(4,0.9f);

	this.baseCountRevMap= new TByteObjectHashMap<TIntList>(4,0.9f);
	this.totalAltCounts=new int[4];
	this.indelQuals=new byte[4];
	// Slots 0 and 2 hold deletion quality for each sample; slots 1 and 3 hold insertion quality.
	this.indelQuals[0]=16; // 1 in 40 error rate if there is a deletion
	this.indelQuals[2]=16;
	this.setIndelCounts(new int[4]);
	this.setInsAlt(new byte[]{'N','N'});
	this.average5primeoffset=new float[2];
	this.average3primeoffset=new float[2];
	
	this.directionalCount=new int[2][];
	directionalCount[0]=new int[4];
	directionalCount[1]=new int[4];
}
/**
 * Combines two single-sample pileups: the statistics of the first one go
 * to index 0 and those of the second one to index 1 of each list.
 * @param l1
 * @param l2
 */
public LocusBasePairedPileup( LocusBasePileup l1, LocusBasePileup l2 )
{
	baseQualityMap= new TByteObjectHashMap<TIntList>(4,0.9f);
	baseCountMap=new TByteObjectHashMap<TIntList>(4,0.9f);
	position=l1.getPosition();
	minBaseQual=l1.getMinBaseQual();
	
	refCounts=new int[4];	
	
	baseQualityRevMap= new TByteObjectHashMap<TIntList>(4,0.9f);
	baseCountRevMap= new TByteObjectHashMap<TIntList>(4,0.9f);
	this.totalAltCounts=new int[4];
	this.indelQuals=new byte[4];
	this.indelQuals[0]=16; // 1 in 40 error rate if there is a deletion
	this.indelQuals[2]=16;
	// Deletion and insertion counts: l1's in slots 0 and 1, l2's in slots 2 and 3.
	this.setIndelCounts(new int[]{l1.getIndelCounts()[0], l1.getIndelCounts()[1], l2.getIndelCounts()[0], l2.getIndelCounts()[1]});
	this.setInsAlt(new byte[]{'N','N'});
	this.average5primeoffset=new float[2];
	this.average3primeoffset=new float[2];
	
	TByteIntHashMap firstCounts=l1.getBaseCountMap();
	TByteIntHashMap secondCounts=l2.getBaseCountMap();
	for(byte b:firstCounts.keys())
	{
		// Lists from the first pileup hold its value at index 0 and 0 at index 1 for the second sample.
		TIntList vals = new TIntArrayList();
		vals.add(firstCounts.get(b)); vals.add(0);
		this.baseCountMap.put(b, vals);
	}
	for(byte b:secondCounts.keys())
	{
		TIntList vals = new TIntArrayList();
		// A base only in the second pileup gets a 0 for the first sample so the second value lands
		// at index 1; a base only in the first pileup keeps 0 at index 1.
		if(!this.baseCountMap.containsKey(b)) {vals.add(0); vals.add(secondCounts.get(b));this.baseCountMap.put(b, vals);}
		else {
			vals=this.baseCountMap.get(b);
			vals.set(1, secondCounts.get(b));
			this.baseCountMap.put(b, vals);
			
		}
	}
	TByteIntHashMap firstQualities=l1.getBaseQualityMap();
	TByteIntHashMap secondQualities=l2.getBaseQualityMap();
	for(byte b:firstQualities.keys())
	{
		TIntList vals = new TIntArrayList();
		vals.add(firstQualities.get(b)); vals.add(0);
		this.baseQualityMap.put(b, vals);
	}
	for(byte b:secondQualities.keys())
	{
		TIntList vals = new TIntArrayList();
		if(!this.baseQualityMap.containsKey(b)) {vals.add(0); vals.add(secondQualities.get(b));this.baseQualityMap.put(b, vals);}
		else {
			vals=this.baseQualityMap.get(b);
			vals.set(1, secondQualities.get(b));
			this.baseQualityMap.put(b, vals);
			
		}
	}
	
	TByteIntHashMap firstRevCounts=l1.getBaseCountRevMap();
	TByteIntHashMap secondRevCounts=l2.getBaseCountRevMap();
	for(byte b:firstRevCounts.keys())
	{
		TIntList vals = new TIntArrayList();
		vals.add(firstRevCounts.get(b)); vals.add(0);
		this.baseCountRevMap.put(b, vals);
	}
	for(byte b:secondRevCounts.keys())
	{
		TIntList vals = new TIntArrayList();
		if(!this.baseCountRevMap.containsKey(b)) {vals.add(0); vals.add(secondRevCounts.get(b));this.baseCountRevMap.put(b, vals);}
		else {
			vals=this.baseCountRevMap.get(b);
			vals.set(1, secondRevCounts.get(b));
			this.baseCountRevMap.put(b, vals);
			
		}
	}
	TByteIntHashMap firstRevQualities=l1.getBaseQualityRevMap();
	TByteIntHashMap secondRevQualities=l2.getBaseQualityRevMap();
	for(byte b:firstRevQualities.keys())
	{
		TIntList vals = new TIntArrayList();
		vals.add(firstRevQualities.get(b)); vals.add(0);
		this.baseQualityRevMap.put(b, vals);
	}
	for(byte b:secondRevQualities.keys())
	{
		TIntList vals = new TIntArrayList();
		if(!this.baseQualityRevMap.containsKey(b)) {vals.add(0);vals.add(secondRevQualities.get(b));this.baseQualityRevMap.put(b, vals);}
		else {
			vals=this.baseQualityRevMap.get(b);
			vals.set(1, secondRevQualities.get(b));
			this.baseQualityRevMap.put(b, vals);
			
		}
	}
	
	// Reference counts keep the strand split: l1 forward and reverse in slots 0 and 1, l2 in slots
	// 2 and 3.
	refCounts[0]=l1.getRefCounts()[0];
	refCounts[1]=l1.getRefCounts()[1];
	refCounts[2]=l2.getRefCounts()[0];
	refCounts[3]=l2.getRefCounts()[1];
	this.totalAltCounts[0]=l1.getAltCount();
	this.totalAltCounts[1]=0;
	this.totalAltCounts[2]=l2.getAltCount();
	this.totalAltCounts[3]=0;
	this.indelQuals[0]=16; // 1 in 40 error rate if there is a deletion
	this.indelQuals[2]=16;
	this.indelQuals[1]=l1.getIndelQuals()[1];
	this.indelQuals[3]=l2.getIndelQuals()[1];

	
	this.directionalCount=new int[2][];
	directionalCount[0]=new int[4];
	directionalCount[1]=new int[4];
}

private int[] indelCounts;
public int[] getIndelCounts() {
	return indelCounts;
}
private float[] average3primeoffset=new float[2];
public void setIndelCounts(int[] indelCounts) {
	this.indelCounts = indelCounts;
}
private byte[] insAlt;
public byte getInsAlt(int sample) {
	return insAlt[sample];
}
public void setInsAlt(byte[] insAlt) {
	this.insAlt = insAlt;
}
public void setInsAlt(byte insAlt, int sample) {
	this.insAlt[sample] = insAlt;
}
public double estimateAltAlleleFractionForDel(int sample){
	if(sample==0) {
		double count=this.indelCounts[0];
	  	return depth[sample]==0?1.0:(count /depth[sample]);
	}else {
		double count=this.indelCounts[2];
	  	return depth[sample]==0?1.0:(count /depth[sample]);
	}
	
}
public double estimateAltAlleleFractionForIns(int sample){
	if(sample==0) {
		double count=this.indelCounts[1];
	  	return depth[sample]==0?1.0:(count /depth[sample]);
	}else {
		double count=this.indelCounts[3];
	  	return depth[sample]==0?1.0:(count /depth[sample]);
	}
	
}

/**
 * Adds the base of the read at this position to the pileup of the given sample.
 * 
 * @param read
 * @param minBaseQuality
 * @param minMapQuality
 * @param operator
 * @param quals
 * @param shift1
 * @param sample
 */
public void UpdatePileup(SAMRecord read, int minBaseQuality, int minMapQuality, CigarOperator operator, byte[] quals, int shift1, int sample) {
	
	// Offset of this locus within the read; a read that starts after the locus or ends before it
	// gives an offset outside [0, read length) and adds nothing.
	int offset= this.position-read.getAlignmentStart()-shift1;
	
	if(offset>=read.getReadLength()||offset<0){
		return;
	}
	// The base quality filter runs before the mapping quality filter, but both return before depth
	// is counted, so depth only counts reads passing both.
	byte qual=quals[offset];//we use baseQuality[offset] further down
	if(qual<minBaseQuality){
		return;
	}
	if(read.getMappingQuality()<minMapQuality){
		return;
	}
	// Depth starts at 1 per sample, not 0, so after n passing reads it is n+1; fractions divided
	// by depth are slightly low because of this.
	depth[sample]++;
	
	int insCode='N';
	
	// distance from ends can be a confounding variant, so it needs to be tracked
	boolean readNegativeStrandFlag = read.getReadNegativeStrandFlag();
	// A reverse-strand read is taken as negative strand here, whatever its pair flags.
	boolean negativeStrand = readNegativeStrandFlag;
	if(!negativeStrand){
		// These are running sums, not averages: each passing read adds its distance from either
		// end, so a caller must divide by the read count.
		average5primeoffset[sample]+=offset;
		setAverage3primeoffset(getAverage3primeoffset(sample)+(read.getReadLength()-offset),sample);
	}
	else {
		
		setAverage3primeoffset(getAverage3primeoffset(sample)+(offset),sample); 
		average5primeoffset[sample]+=(read.getReadLength()-offset);
	}
	// getBase also updates ref, alt and indel counts, so those counts include reads that later
	// return early on 'N', insertions or reference bases.
	byte base = getBase(operator, offset, read, negativeStrand, sample);
	if(base=='N') return;
	if(base=='D') return;
	
	if ( operator == CigarOperator.I)
	{	
		indelQuals[sample==0?1:3]=(byte) Math.max( indelQuals[sample==0?1:3],qual);
		this.setInsAlt(base, sample);
		return;
	} else if(base==this.refBase){
		refQuality[sample]=(byte) Math.max( refQuality[sample],qual);
		return;
	}
	// Negative-strand bases are stored under their complement in the reverse maps; getCountForBase
	// and getQualityForBase complement again to merge both strands.
	if(negativeStrand){
		
		// A new entry has two slots, one per sample, so get(sample) works for either sample;
		// existing lists are changed in place.
		TIntList fisherCount = new TIntArrayList();
		fisherCount.add(0); fisherCount.add(0);			
		TIntList fisherQ = new TIntArrayList();
		fisherQ.add(0); fisherQ.add(0);	
		byte compBase = complement(base);
		if(this.baseCountRevMap.containsKey(compBase)) {fisherCount=this.baseCountRevMap.get(compBase); fisherCount.set(sample, fisherCount.get(sample)+1);}
		else fisherCount.set(sample, 1);
		baseCountRevMap.put(compBase, fisherCount);
		// Quality kept per base and sample is the maximum seen, not a sum or mean.
		if(baseQualityRevMap.containsKey(compBase)) {fisherQ=this.baseQualityRevMap.get(compBase); fisherQ.set(sample, Math.max( qual,fisherQ.get(sample)));}
		else fisherQ.set(sample, qual);
		baseQualityRevMap.put(compBase,fisherQ);
		
	} else {
		TIntList fisherCount = new TIntArrayList();
		fisherCount.add(0);		fisherCount.add(0);	

		TIntList fisherQ = new TIntArrayList();
		fisherQ.add(0);		fisherQ.add(0);	
		if(baseCountMap.containsKey(base)) 
			{
				fisherCount=this.baseCountMap.get(base);
				fisherCount.set(sample, fisherCount.get(sample)+1);
			}
		else{
			fisherCount.set(sample, 1);
		}
		
		this.baseCountMap.put(base, fisherCount);
		
	

		if(baseQualityMap.containsKey(base)) 
		{
			fisherQ=this.baseQualityMap.get(base);
			fisherQ.set(sample, Math.max( qual,fisherQ.get(sample)));
		}
		else {
			fisherQ.set(sample, qual);
		}
		baseQualityMap.put(base, fisherQ);
	}
}



/**
 * Determines the base at the given offset of the read and updates the counts.
 * Deletions are returned as 'D'; offsets beyond the read length give 'N'.
 * @param operator
 * @param offset
 * @param read
 * @param negativeStrand
 * @param sample
 * @return the base
 */
protected byte getBase(CigarOperator operator, int offset, SAMRecord read, boolean negativeStrand, int sample)
{
	
	// The read base is read before the length check below, so an offset past the bases array
	// throws rather than giving 'N'.
	byte base=read.getReadBases()[offset];
	
	int insBase='N';
	if ( operator == CigarOperator.D)
	{
		base='D';
	} 
	
	else if ( operator == CigarOperator.I)
	{	
			// The insertion code computed here is not returned; an insertion returns the raw read
			// base.
			switch(base)
			{
				case 'A': insBase='W'; break;
				case 'C': insBase='X'; break;
				case 'G': insBase='Z'; break;
				case 'T': insBase='Y'; break;
			}

	}
	if(offset>=read.getReadLength()){
		return 'N';
	}
	incrementCounts(base, operator, negativeStrand, sample);
	return base;
}
private void incrementCounts(byte base, CigarOperator operator, boolean negativeStrand, int sample)
{
	

	byte baseU= base;
	if (operator == CigarOperator.EQ || operator == CigarOperator.M) { // this base is aligned to the reference
		if(negativeStrand)
		{
			if(baseU==this.refBase) {
				if(sample==0) this.refCounts[1]++;
				else this.refCounts[3]++;
			}
			else {
				if(sample==0){
					this.totalAltCounts[1]++;
				}else {
					this.totalAltCounts[3]++;
				}
				
			}
		} else {
			if(baseU==this.refBase) {
				if(sample==0) this.refCounts[0]++;
				else this.refCounts[2]++;
			}
			else 
			{
				if(sample==0){
					this.totalAltCounts[0]++;
				}else {
					this.totalAltCounts[2]++;
				}
				
			}
		}
	}else if (operator == CigarOperator.D)
	{
		if(negativeStrand)
		{	if(sample==0){
			this.totalAltCounts[1]++;
			indelCounts[0]++;
			}else {
				this.totalAltCounts[3]++;
				indelCounts[2]++;
			}
		}
		else {
			if(sample==0){
				this.totalAltCounts[0]++;
				indelCounts[0]++;
			}else {
				this.totalAltCounts[2]++;
				indelCounts[2]++;
			}
			
		}
	}else if (operator == CigarOperator.I)
	{
		if(negativeStrand)
		{	if(sample==0){
			this.totalAltCounts[1]++;
			indelCounts[1]++;
			}else {
				this.totalAltCounts[3]++;
				indelCounts[3]++;
			}
		}
		else {
			if(sample==0){
				this.totalAltCounts[0]++;
				indelCounts[1]++;
			}else {
				this.totalAltCounts[2]++;
				indelCounts[3]++;
			}
		}
	}
}
public float getAverage3primeoffset(int sample) {
	return average3primeoffset[sample];
}
public void setAverage3primeoffset(float average3primeoffset, int sample) {
	this.average3primeoffset[sample] = average3primeoffset;
}
public float getAverage5primeoffset(int sample) {
	return average5primeoffset[sample];
}
public void setAverage5primeoffset(float average5primeoffset, int sample) {
	this.average5primeoffset[sample] = average5primeoffset;
}


public boolean hasDel( int sample ) {		
	if(sample==0) return indelCounts[0]>0;
	return indelCounts[2]>0;
}

public boolean hasIns( int sample) {		
	if(sample==0) return indelCounts[1]>0;
	return indelCounts[3]>0;
}
public static void main(String[] args)
{
}

/**
 * return the alt bases
 * @return
 */
public byte[] getAlts(int sample)
{
	// All keys are copied first and the reference and bases with no reads in this sample on either
	// strand are removed afterwards, so the result follows the map's key order.
	TByteList alts=new TByteArrayList();
	TByteSet l= baseCountMap.keySet();
	alts.addAll(l);
	TByteIterator i=l.iterator();
	
	TByteList removals= new TByteArrayList();
	while(i.hasNext())
	{
		byte b=i.next();
		if(b==refBase) removals.add(b);
		else
		{
			// A base with no forward reads for the sample is kept if its complement has
			// reverse-strand reads for the sample.
			if(baseCountMap.get(b).get(sample)<1){
				boolean isPresent=(!this.baseCountRevMap.isEmpty()&&this.baseCountRevMap.containsKey(complement(b)));
				if( isPresent &&	this.baseCountRevMap.get( complement(b)).get(sample)>0){
				}// the base is still present on the reverse strand
				else {
					removals.add(b);
				}
				
		}		
		
		}
	}
	for(int count=0;count<removals.size();count++) alts.remove(removals.get(count));
	for(byte c:baseCountRevMap.keys()) {
		byte b=complement(c);
		if(b!=refBase && !alts.contains(b) && baseCountRevMap.get(c).get(sample)>0) alts.add(b);
	}
	if(alts==null||alts.isEmpty()) return new byte[]{};
	byte[] arr=new byte[alts.size()];
	for(int count=0;count<arr.length;count++) arr[count]=alts.get(count);
	return arr;
}


/**
 * return the count and ref
 * @return
 */
public int[] getDP4(byte alt, int sample)
{
	int[] dp4=new int[4];
	// The reference slots come from the strand counts of the sample asked for.
	dp4[0]=this.refCounts[sample==0?0:2];
	dp4[1]=this.refCounts[sample==0?1:3];
	if(this.baseCountMap.containsKey(alt)) {
	dp4[2]=this.baseCountMap.get(alt).get(sample);
	}
	if(this.baseCountRevMap.containsKey(complement(alt))){
	dp4[3]=this.baseCountRevMap.get(complement(alt)).get(sample);
	}
	
	// E.g. depth 21 with 3 forward and 2 reverse alt reads gives reference estimates of 7 and 8;
	// each is floored at 0.
	if(dp4[0]+dp4[1]==0){ // without reference counts, estimate them from half the depth minus the alt counts on each strand
		dp4[0]=Math.max(0,depth[sample]/2-dp4[2]) ;
		dp4[1]=Math.max(0,depth[sample]/2-dp4[3]) ;

	}
	return dp4;
}
public int[] getDirectionalDP4(int sample) {
	// Returns the array itself, so callers can change the stored counts.
	return directionalCount[sample];
}
public TByteObjectHashMap<TIntList> getBaseCountRevMap() {
	return baseCountRevMap;
}
public TByteObjectHashMap<TIntList> getBaseCountMap() {
	return baseCountMap;
}
public TByteObjectHashMap<TIntList> getBaseQualityMap() {
	return baseQualityMap;
}
public TByteObjectHashMap<TIntList> getBaseQualityRevMap() {
	return baseQualityRevMap;
}
public int[] getRefCounts() {
	return refCounts;
}
public byte[] getInsQuality() {
	return this.indelQuals;
}


}
