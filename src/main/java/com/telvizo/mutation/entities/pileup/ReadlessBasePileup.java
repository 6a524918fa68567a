/*
 * Summarises the reads covering one genomic position as counts and qualities per base, with no
 * reads kept. AddRead follows a read's CIGAR to the element covering the offset and sends it to
 * UpdatePileup or UpdatePileupForDeletions; UpdatePileupForIns records insertions. Along the way,
 * forward- and reverse-strand reference and alternate counters are kept, and the first matched
 * base becomes the reference when none was set. The Likelihood methods then compute log10
 * likelihoods of the observed bases for a given alternate allele fraction, and CalcAltVsRefLogOdds
 * compares two such fractions.
 */
package com.telvizo.mutation.entities.pileup;

import com.telvizo.variants.common.Utils;

import gnu.trove.iterator.TByteIterator;
import gnu.trove.list.TByteList;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TByteArrayList;
import gnu.trove.map.hash.TByteFloatHashMap;
import gnu.trove.map.hash.TByteIntHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.TByteSet;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

// basepileup does not store individual reads
// only stores counts and base quals for bases,
// also calculates by-base log likelihood scores
public class ReadlessBasePileup extends BasePileup implements Comparable<ReadlessBasePileup> {
  
  // stores highest base qual for each base
  public TByteIntHashMap baseQualityMap;

  // stores count for each base
  public TByteIntHashMap baseCountMap;
  
  /**
   * Per-base median and spread of quality scores; Likelihood(byte, double) falls back to the
   * highest quality when a median is zero.
   */
  public TByteFloatHashMap baseMedianMap;
  public TByteFloatHashMap baseSigmaMap;

  public TObjectIntHashMap<String> insQualityMap;
  public TObjectIntHashMap<String> insCountMap;

  public boolean hasIns = false;
  public boolean hasDel = false;

  public String delString = "";
  

  /**
   * Genomic position this pileup describes; reads are indexed against it by subtracting their
   * alignment start.
   */
  protected final int position;

  public boolean isRefSet = false;

  // forward-strand reference count
  protected int refCount = 0;

  // reverse-strand counts
  protected int refRevCount = 0;
  protected int altRevCount = 0;
  protected int minBaseQual = 0;


  private boolean[] somatics = null;
  private boolean somatic = false;
  private float[] risks = null;
  private float[] odds = null;
  
  /**
   * Ten-slot float state, all zeros until replaced through setVarState.
   */
  private float[] varState = new float[10];
  

  // forward-strand alt count
  protected int altCount = 0;

  /**
   * Set by CalcAltVsRefLogOdds to the log10 likelihoods at the alternate and reference
   * frequencies.
   */
  private double lodAlt;
  private double lodRef;
  
  public int getRefRevCount() {
    return refRevCount;
  }

  public void setRefRevCount(int refRevCount) {
    this.refRevCount = refRevCount;
  }

  public int getAltRevCount() {
    return altRevCount;
  }

  public void setAltRevCount(int altRevCount) {
    this.altRevCount = altRevCount;
  }
  
  /**
   * Moves the named base's whole map count from the alternate counter to the forward reference
   * counter and zeroes both reverse counters. It then deletes that base from all four per-base
   * maps. For example, with altCount 5 and a count of 3 for the base, refCount grows by 3 and
   * altCount drops to 2.
   */
  @Override
  public void setRefBase(byte name) {
    this.refBase = name;
    if (baseCountMap.keySet().contains(name)) {
      this.refCount += this.baseCountMap.get(name);
      this.altCount -= this.baseCountMap.get(name);

      this.refRevCount = 0;
      this.altRevCount = 0;
    }
    this.baseCountMap.remove(name);
    this.baseQualityMap.remove(name);
    this.baseMedianMap.remove(name);
    this.baseSigmaMap.remove(name);
    this.isRefSet = true;
  }

  /**
   * Unlike the single-argument override, this changes no counts or maps; incrementCounts uses it
   * to fix the first observed base as reference.
   */
  public void setRefBase(byte name, boolean isRefSet) {
    this.refBase = name;
    this.isRefSet = isRefSet;
  }

  public float[] getVarState() {
    return varState;
  }

  public void setVarState(float[] varState) {
    this.varState = varState;
  }

  public float[] getOdds() {
    return odds;
  }

  public void setOdds(float[] odds) {
    this.odds = odds;
  }

  public float[] getRisks() {
    return risks;
  }

  public void setRisks(float[] risks) {
    this.risks = risks;
  }

  public boolean isSomatic() {
    return somatic;
  }

  public void setSomatic(boolean somatic) {
    this.somatic = somatic;
  }

  public boolean[] getSomatics() {
    return somatics;
  }

  public void setSomatics(boolean[] somatics) {
    // A null or empty array clears the somatic flag but keeps any array stored earlier.
    if (somatics != null && somatics.length > 0) {
      this.somatics = somatics;
      this.somatic = true;
    } else {
      this.somatic = false;
    }
  }

  /**
   * Sums the forward and reverse reference counters.
   */
  public int getRefCount() {
    return this.refCount + this.refRevCount;
  }

  /**
   * Returns bases other than the reference and its complement that have a nonzero count. Because
   * removal goes through the key-set view, those keys are also deleted from baseCountMap, so
   * calling this changes the pileup.
   */
  public byte[] getAlts() {

    TByteSet bbset = this.baseCountMap.keySet();
    TByteIterator iter = bbset.iterator();
    TByteList keysToRemove = new TByteArrayList();
    while (iter.hasNext()) {
      byte kk = iter.next();
      if (kk == this.refBase || kk == complement(this.refBase)) {
        keysToRemove.add(kk);
      } else if (this.baseCountMap.get(kk) == 0) {
        // Removal from the key-set view, which also removes the entry from baseCountMap, is deferred.
        keysToRemove.add(kk);
      }
    }
    for (int kr = 0; kr < keysToRemove.size(); kr++) {
      bbset.remove(keysToRemove.get(kr));
    }

    return bbset.toArray(new byte[0]);

  }

  public int getAltCount() {
    return this.altCount + this.altRevCount;
  }

  public int getCount() {
    return this.getRefCount() + this.getAltCount();
  }

  /**
   * Zeroes only the strand alternate counters; baseCountMap entries stay.
   */
  public void setNoAlts() {
    this.altCount = 0;
    this.altRevCount = 0;
  }

  /**
   * Per-base maps start with room for four keys at load factor 0.9; missing keys read as zero
   * through the Trove get calls below.
   */
  public ReadlessBasePileup(int position, int minMapQual, int minBaseQual) {
    this.baseQualityMap = new TByteIntHashMap(4, 0.9f);
    this.baseCountMap = new TByteIntHashMap(4, 0.9f);
    this.baseMedianMap = new TByteFloatHashMap(4, 0.9f);
    this.baseSigmaMap = new TByteFloatHashMap(4, 0.9f);
   
    this.position = position;
    this.minBaseQual = minBaseQual;
    this.hasIns = false;
    this.insQualityMap = new TObjectIntHashMap<String>();
    this.insCountMap = new TObjectIntHashMap<String>();

  }

  
  public int getPosition() {
    return position;
  }

  /**
   * Unlike getAlts, this leaves baseCountMap untouched and keeps the complement of the reference
   * base; it only drops the reference itself and zero counts.
   */
  public TByteList getAltBases() {
    TByteList keys = new TByteArrayList();
    for (byte k : this.baseCountMap.keys()) {
      if (k == this.refBase) {
        continue;
      }
      if (this.baseCountMap.get(k) != 0) {
        keys.add(k);
      }
    }
    return keys;
  }

  public List<String> getInsertions() {
    Set<String> certainKeys = this.insCountMap.keySet();
    List<String> keys = new ArrayList<String>();

    for (String s : certainKeys) {
      keys.add(s);
    }
    return keys;
  }

  /**
   * Every pair of pileups compares equal, so sorting leaves their order unchanged.
   */
  @Override
  public int compareTo(ReadlessBasePileup otherReadlessBI) {
    return 0;
  }

  public static void main(String[] args) {

  }

  /**
   * Reads whose alignment span does not cover the position are ignored. locusCM sums the lengths
   * of on-genome CIGAR elements passed. If M and D both count as on-genome, then with 10M2D5M and
   * offSet 11 the first element gives 0+10<11 and is skipped, and the D element reaches 12 and
   * records a deletion.
   */
  public void AddRead(SAMRecord rec, int offSet, int minQual, byte prevBase) {

    final int recStart = rec.getAlignmentStart();
    final int recEnd = rec.getAlignmentEnd();
    if (recStart > this.position || recEnd < this.position) {
      return;
    }

    int locusCM = 0;
    for (CigarElement ce : rec.getCigar().getCigarElements()) {
      if (BasePileup.ON_GENOME_OPERATORS.contains(ce.getOperator())) {
        // Skips whole CIGAR elements that end before the offset; the first element that reaches
        // the offset is applied once and the loop then stops.
        if (locusCM + ce.getLength() < offSet) {
          locusCM += ce.getLength();
          continue;
        } else if (ce.getOperator() == CigarOperator.D) {
          UpdatePileupForDeletions(rec, prevBase);
          break;
        } else {
          this.UpdatePileup(rec, minQual, ce.getOperator());
          break;
        }
      }
    }
  }

  /**
   * The read index is the position minus the alignment start, with no CIGAR adjustment; a base
   * below qualTrhushold is dropped before any counter changes. A base that is kept first updates
   * the strand counters inside getBase. It is then counted in baseCountMap, complemented for
   * reverse reads, while baseQualityMap keeps the highest quality seen for it.
   */
  public void UpdatePileup(SAMRecord rec, int qualTrhushold, CigarOperator operator) {
    int readBaseinxex = this.position - rec.getAlignmentStart();
    // An index at or past the read length is rejected here.
    if (readBaseinxex >= rec.getReadLength() || readBaseinxex < 0) {
      return;
    }

    int qual = rec.getBaseQualities()[readBaseinxex];
    if (qual < qualTrhushold) {
      return;
    }
    byte addedBase = 'N';
    // A read on the negative strand is treated as reversed, whatever its pair flags.
    final boolean reverseRead = rec.getReadNegativeStrandFlag();

    addedBase = getBase(operator, readBaseinxex, rec, reverseRead);

    if (addedBase == 'N')
      return;
    if(reverseRead)
      addedBase=complement(addedBase);
    this.baseCountMap.put(addedBase, 1 + this.baseCountMap.get(addedBase));

    int mqm = this.baseQualityMap.get(addedBase);

    this.baseQualityMap.put(addedBase, Math.max(qual, mqm));

  }
  /**
   * Same flow as the three-argument UpdatePileup, except the quality is taken from the caller's
   * array at the read index, so that array must be at least as long as the read.
   */
  public void UpdatePileup(SAMRecord rec, int qualTrhushold, CigarOperator operator, byte[] qualities) {
    int readBaseinxex = this.position - rec.getAlignmentStart();
    if (readBaseinxex >= rec.getReadLength() || readBaseinxex < 0) {
      return;
    }

    int qual = qualities[readBaseinxex];// qualities supplied by the caller
    if (qual < qualTrhushold) {
      return;
    }
    byte addedBase = 'N';
    final boolean reverseRead = rec.getReadNegativeStrandFlag();

    addedBase = getBase(operator, readBaseinxex, rec, reverseRead);

    if (addedBase == 'N')
      return;
    if(reverseRead)
      addedBase=complement(addedBase);
    this.baseCountMap.put(addedBase, 1 + this.baseCountMap.get(addedBase));

    int mqm = this.baseQualityMap.get(addedBase);

    this.baseQualityMap.put(addedBase, Math.max(qual, mqm));

  }
    
  /**
   * A deletion returns 'D' without changing any counter; every other returned base has already
   * been counted on its strand by incrementCounts.
   */
  protected byte getBase(CigarOperator operator, int readBaseinxex, SAMRecord rec, boolean reverseRead) {

    if (operator == CigarOperator.D)
      return 'D';
    if (readBaseinxex >= rec.getReadLength()) {
      return 'N';
    }
    final byte readBase = rec.getReadBases()[readBaseinxex];
    this.incrementCounts(readBase, operator, reverseRead);
    return readBase;
  }

  /**
   * For reverse reads the complemented base is compared with the reference, and for forward reads
   * the base as read. When no reference is set, the first M or EQ base becomes the reference and
   * counts as one forward reference observation.
   */
  private void incrementCounts(byte base, CigarOperator operator, boolean reverseRead) {
    byte baseOut = base;
    byte ref = this.refBase;

    if (reverseRead) {
      baseOut = complement(base);
    }

    if (operator == CigarOperator.EQ || operator == CigarOperator.M) {
      if (!this.isRefSet) {
        this.setRefBase(base, true);
        this.isRefSet = true;
        refCount++;
      } else if (reverseRead) {
        if (baseOut == this.refBase) {
          refRevCount++;
        } else {
          altRevCount++;
        }
      } else {
        if (base == this.refBase) {
          refCount++;
        } else {
          altCount++;
        }
      }

    } else {
      if (reverseRead) {
        if (baseOut == this.refBase) {
          refRevCount++;
        } else {
          altRevCount++;
        }
      } else {
        if (base == this.refBase) {
          refCount++;
        } else {
          altCount++;
        }
      }
    }
  }

  public static byte[] reverseComplement(byte[] seq) {
    byte[] out = new byte[seq.length];
    for (int i = 0; i < seq.length; i++) {
      out[i] = complement(seq[(seq.length - 1) - i]);
    }
    return out;
  }

  /**
   * Lower-case bases map to upper-case complements; any other byte, such as 'N' or 'D', is
   * returned unchanged.
   */
  public static byte complement(byte in) {
    switch (in) {
    case 'A':
    case 'a':
      return 'T';
    case 'C':
    case 'c':
      return 'G';
    case 'G':
    case 'g':
      return 'C';
    case 'T':
    case 't':
      return 'A';
    }
    return in;
  }

  /**
   * Uses both strands; for example 3 alternate and 7 reference observations give 0.3, and an empty
   * pileup gives 0.
   */
  public float estimateTotalAltAlleleFraction() {
    if (this.getCount() == 0) {
      return 0;
    }
    return (float) this.getAltCount() / this.getCount();
  }

  /**
   * At least two alternate observations, or any insertion, are required.
   */
  public boolean hasAlt() {

    return (this.getAltCount() > 1 || this.hasIns);
  }


  /**
   * Adds the complement's count to the alternate base's count before dividing by alternate plus
   * reference. For example, alt count 3, complement count 1 and reference count 6 give 4/10 = 0.4.
   * The result is 0 when hasAlt is false or the alternate base's best quality is below
   * minBaseQual.
   */
  public double estimateAltAlleleFraction(byte altBase) {
    if (!hasAlt()) {
      return 0;
    }
    if (this.baseQualityMap.get(altBase) < this.minBaseQual) {
      return 0;
    }

    double alt = this.baseCountMap.get(altBase);
    double comp = 0;

    if (this.baseCountMap.containsKey(complement(altBase))) {
      comp = this.baseCountMap.get(complement(altBase));
    }

    double total = alt + comp + this.getRefCount();

    if (total == 0)
      return 0;

    return (alt + comp) / total;
  }

  /**
   * Both log10 likelihoods are kept in lodAlt and lodRef, and their difference is the log10
   * likelihood ratio of the two frequencies.
   */
  public double CalcAltVsRefLogOdds(byte altbase, double alt_freq, double ref_freq){
	  lodAlt = Likelihood(altbase, refBase, alt_freq);
	  lodRef = Likelihood(altbase, refBase, ref_freq);
	  return lodAlt - lodRef;
  }

  public double getLodAlt() {
    return lodAlt;
  }

  public void setLodAlt(double lodAlt) {
    this.lodAlt = lodAlt;
  }

  public double getLodRef() {
    return lodRef;
  }

  public void setLodRef(double lodRef) {
    this.lodRef = lodRef;
  }
  
  /**
   * Adds one term per distinct base, not per read, using the error rate q = 10^(-Q/10) of that
   * base's highest quality; for example, Q 30 gives q = 0.001. Bases that are neither ref nor alt
   * contribute log10(2q/3).
   */
  public double Likelihood(byte altBase, byte refBase, double freq) {
    double llh = 0.;
    for (byte nt : this.baseCountMap.keys()) {
      double q = Math.pow(10.0, this.baseQualityMap.get(nt) / (-10.0));
      if (nt == refBase) { // For ref base
        llh += Math.log10(freq * q / 3.0 + (1.0 - freq) * (1.0 - q));
      } else if (nt == altBase) { // for alt base
        llh += Math.log10(freq * (1.0 - q) + (1.0 - freq) * q / 3.0);
      } else { // for other non-called base
        llh += Math.log10(2.0 * q / 3.0);
      }

    }
    return llh;
  }
  
  
  /**
   * When the median-to-sigma ratio exceeds 0.2 and the base has reads, baseCount qualities are
   * drawn by getError and each adds its own term. Otherwise the single-quality term is multiplied
   * by baseCount. For example, median 30 and sigma 5 give skew 6, so sampling is used and the
   * result differs between calls. The reference compared here is the refBase field.
   */
  public double Likelihood(byte altBase, double freq) {
    double llh = 0.;
    for (byte nt : this.baseCountMap.keys()) {
      int qscore = this.baseQualityMap.get(nt);
      float medianQscore  = this.baseMedianMap.get(nt);
      float sigmaQscore = this.baseSigmaMap.get(nt);
      float skew = 0;
      int baseCount = this.baseCountMap.get(nt);
      
      if(medianQscore == 0)
       medianQscore = qscore;
      if(sigmaQscore > 0)
       skew = medianQscore/sigmaQscore;
      else
       skew = medianQscore;
      
      double q = Math.pow(10.0, qscore / (-10.0));
      if (nt == refBase) {
        if(skew > 0.2 && (baseCount > 0)) {  //For ref base
          int[] error = getError(medianQscore, sigmaQscore, baseCount);
          for(int i=0; i < error.length; i++){
        	double w = Math.pow(10.0, error[i] / (-10.0));
            llh += Math.log10(freq * w / 3.0 + (1.0 - freq) * (1.0 - w));
          }
        }
        else{
         llh += baseCount*Math.log10(freq * q / 3.0 + (1.0 - freq) * (1.0 - q));
        }
      } else if (nt == altBase) { // for alt base
    	if(skew > 0.2 && (baseCount > 0)) {
          int[] error = getError(medianQscore, sigmaQscore, baseCount);
          for(int i=0; i < error.length; i++){
        	double w = Math.pow(10.0, error[i] / (-10.0));
            llh += Math.log10(freq * (1.0 - w) + (1.0 - freq) * w / 3.0);
          }
        }
    	else{
         llh += baseCount*Math.log10(freq * (1.0 - q) + (1.0 - freq) * q / 3.0);
        }
      } else { // for other non-called base
    	if(skew > 0.2 && (baseCount > 0)) {
            int[] error = getError(medianQscore, sigmaQscore, baseCount);
            for(int i=0; i < error.length; i++){
              llh += Math.log10(2.0 * Math.pow(10.0, error[i] / (-10.0)) / 3.0);
            }
          }
    	else{
          llh += baseCount*Math.log10(2.0 * q / 3.0);
    	}
      }

    }
    return llh;
  }
  
  // draws baseCount quality scores from a normal distribution truncated at 3 sigma
  protected int[] getError(float medianQscore, float sigmaQscore, int baseCount) {
	  // Draws are rejection-sampled: a value truncated to int is kept only if it lies within
	  // median ± 3 sigma, so the loop runs until baseCount values are accepted.
	  ThreadLocalRandom rng = ThreadLocalRandom.current();
	  float lowerbound = medianQscore - 3*sigmaQscore;
	  float upperbound = medianQscore + 3*sigmaQscore;
	  
	  int[] error = new int[baseCount];
	  for(int i=0; i<baseCount; ){
		  int val = (int) (medianQscore + sigmaQscore*rng.nextGaussian());
		  if(val < lowerbound || val > upperbound)
			  continue;
		  else{
			  error[i] = val;
			  i++;
		  }		  
	  }
	return error;
  }

  /**
   * The fraction is fixed at 0.5, and only 'N' is scored as uncalled; every base other than the
   * reference is scored as alternate.
   */
  public double Likelihood() {
    double llh = 0.;
    double freq = 0.5;
    for (byte nt : this.baseCountMap.keys()) {
      double q = Math.pow(10.0, this.baseQualityMap.get(nt) / (-10.0));
      if (nt == this.refBase) { // For ref base
        llh += Math.log10(freq * q / 3.0 + (1.0 - freq) * (1.0 - q));
      } else if (nt == 'N') { // for other non-called base
        llh += Math.log10(2.0 * q / 3.0);
      } else { // for alt base
        llh += Math.log10(freq * (1.0 - q) + (1.0 - freq) * q / 3.0);
      }

    }
    return llh;
  }

  
  /**
   * Median absolute deviation of the scores around the given median; for 28, 30 and 35 around 30,
   * the deviations are 2, 0 and 5.
   */
  public static double calculateMAD(TIntList baseQscores, float medianscore) {
	  float[] absDeviation = new float[baseQscores.size()];
	  for (int i = 0; i < absDeviation.length; i++) {
        final float v = baseQscores.get(i);
        absDeviation[i] = Math.abs(v - medianscore);
      }
	  double  MAD = Utils.calcMedianfloatArray(absDeviation);
      return MAD;
  }
  
  public static float calculatesigma(TIntList baseQscores, float medianscore) {
	  // 1.4826 is the usual factor that turns a median absolute deviation into a normal standard
	  // deviation; for example, MAD 2 gives about 2.965.
	  float sigma = (float) (1.4826*calculateMAD(baseQscores, medianscore)); //MAD to sigma conversion factor
	  return sigma;
  }
  
  
  /**
   * Sorts the caller's list in place; odd sizes return the middle value, and even sizes return the
   * mean of the two middle values, so 1, 3, 5, 7 give 4.
   */
  public static float getMedian(TIntList allvalues) {
	    allvalues.sort();
	    float median = 0.0f;
	    int size = allvalues.size();
	    
	    if (size % 2 == 1) {
	      median = allvalues.get((int) Math.floor(size / 2));
	    } else {
	      median = ((float) allvalues.get(size / 2) + allvalues.get((size / 2) - 1)) / 2.0f;
	    }
	    return median;
	  }
  
  
  /**
   * Returns the index of the base in getAltBases, or -1 when absent or when it is the reference.
   */
  public int hasaltBase(byte base) {
	  int hasbase = -1;
	  
	  TByteList bbset = getAltBases();
	  hasbase = bbset.indexOf(base);
	  return hasbase;
	  
  }
  
  /**
   * An index equal to the read length is accepted here because no read base or quality is read.
   * Each deletion is counted under 'D' with the fixed DELETION_QUAL, and the given previous base
   * is stored.
   */
  public  void UpdatePileupForDeletions(SAMRecord rec, byte prev){
    int readBaseinxex = this.position - rec.getAlignmentStart();
    if (readBaseinxex > rec.getReadLength() || readBaseinxex < 0) {
        return;
      }
      int qual=DELETION_QUAL;
      int base='D';
    	  this.baseCountMap.put((byte)base, 1 + this.baseCountMap.get((byte)base));
    	  this.baseQualityMap.put((byte)base, Math.max(qual, this.baseQualityMap.get((byte)base)));
    	  this.setPrevBase(prev);  
          this.hasDel=true;
    
  }

  public byte getPrevBase() {
    return prevBase;
  }

  public void setPrevBase(byte p) {
    prevBase = p;
  }

  private byte prevBase;

  /**
   * The insertion maps are recreated if either is null; each inserted string counts once per call.
   * Setting hasIns makes hasAlt true even without base alternates.
   */
  public void UpdatePileupForIns(String addedStringIns, byte prevBase, byte highestQscore) {
	 
    if (this.insCountMap == null || this.insQualityMap == null) {
      this.insCountMap = new TObjectIntHashMap<String>();
      this.insQualityMap = new TObjectIntHashMap<String>();
	}
	//update map with added ins data
    this.insCountMap.put(addedStringIns, 1 + this.insCountMap.get(addedStringIns));
	// Keeps the highest insertion quality seen for each inserted sequence.
	this.insQualityMap.put(addedStringIns, Math.max(highestQscore, this.insQualityMap.get(addedStringIns)));
    this.hasIns=true;
    this.prevBase=prevBase;
  }

}
