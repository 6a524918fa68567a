/*
 * Bundles three per-sample LocusPileups covering one locus so they can be post-processed as a
 * trio. The constructor copies the locus, quality thresholds, depth filter, reference and sequence
 * from the first pileup only, and sets up an empty per-position paired-pileup array plus candidate
 * SNP, insertion and deletion lists. PostProcessTrioPileups depends on hasComponents and
 * componentPileups staying set. Clearing the flag through setHasComponents drops the components
 * and makes later post-processing calls return false.
 */
package com.telvizo.mutation.entities.pileup;

import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.ReferenceSequence;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.IOException;

public class LocusTrioPileup {

  private Locus locus = null;
  /**
   * One slot per position of the locus, sized from the locus length in the constructor and left
   * empty there.
   */
  private LocusBasePairedPileup[] pileup = null;
  private int minMapQual;
  private int minBaseQual;
  private byte[] seq;
  private ReferenceSequence ref;
  /**
   * Each candidate array holds two int lists, both empty after construction.
   */
  private TIntList[] candidateSNPs = null;
  private TIntList[] candidateIns = null;
  private TIntList[] candidateDels = null;
  private TIntObjectHashMap<String> altInsTum = null;
  private TIntObjectHashMap<String> delRefTum = null;
  private TIntObjectHashMap<String> altInsNorm = null;
  private TIntObjectHashMap<String> delRefNorm = null;
  private int readDepthFilter;
  /**
   * The three pileups passed to the constructor, in argument order; null once hasComponents has
   * been set to false.
   */
  private LocusPileup[] componentPileups;
  private boolean hasComponents;

  public LocusBasePairedPileup[] getPileup() {
    return pileup;
  }

  public void setPileup(LocusBasePairedPileup[] pileup) {
    this.pileup = pileup;
  }

  public TIntList[] getCandidateSNPs() {
    return candidateSNPs;
  }

  public void setCandidateSNPs(TIntList[] candidateSNPs) {
    this.candidateSNPs = candidateSNPs;
  }

  public TIntList[] getCandidateDels() {
    return candidateDels;
  }

  public void setCandidateDels(TIntList[] candidateDels) {
    this.candidateDels = candidateDels;
  }

  public TIntList[] getCandidateIns() {
    return candidateIns;
  }

  public void setCandidateIns(TIntList[] candidateIns) {
    this.candidateIns = candidateIns;
  }

  public boolean isHasComponents() {
    return hasComponents;
  }

  public void setHasComponents(boolean hasComponents) {
    // Turning the flag off discards any existing components, so PostProcessTrioPileups returns
    // false until setComponentPileups is called again; turning it on keeps them.
    if (!hasComponents) {
      this.componentPileups = null;
    }
    this.hasComponents = hasComponents;
  }

  public LocusPileup[] getComponentPileups() {
    return componentPileups;
  }

  public void setComponentPileups(LocusPileup[] componentPileups) {
    this.componentPileups = componentPileups;
  }

  /**
   * The second and third pileups are stored only as components; every copied setting comes from
   * pileup1, so pileup1 must not be null.
   */
  public LocusTrioPileup(LocusPileup pileup1, LocusPileup pileup2, LocusPileup pileup3) throws Exception {

    locus = pileup1.getLocus();
    this.pileup = new LocusBasePairedPileup[this.locus.getLength()];
    locus.getStart();
    this.minMapQual = pileup1.getMinMapQual();
    this.minBaseQual = pileup1.getMinBaseQual();
    this.readDepthFilter = pileup1.getReadDepthFilter();
    this.candidateSNPs = new TIntList[] { new TIntArrayList(), new TIntArrayList() };
    this.candidateDels = new TIntList[] { new TIntArrayList(), new TIntArrayList() };
    this.candidateIns = new TIntList[] { new TIntArrayList(), new TIntArrayList() };
    this.ref = pileup1.getRef();
    this.seq = pileup1.getSeq();
    
    componentPileups = new LocusPileup[3];
    componentPileups[0] = pileup1;
    componentPileups[1] = pileup2;
    componentPileups[2] = pileup3;
    
    hasComponents = true;
  }

  /**
   * Returns false when the components were cleared, are not exactly three, or the first two
   * components have loci of different lengths; the third component's length is not compared.
   * Otherwise all three are post-processed in order 0, 1, 2 and true is returned.
   */
  public boolean PostProcessTrioPileups() throws IOException {
   
    if (this.componentPileups == null || !this.isHasComponents()) {
      return false;
    }
    
    LocusPileup lp[] = getComponentPileups();
    
    if (lp == null || lp.length != 3) {
      return false;
    }

    if (lp[0].getLocus().getLength() != lp[1].getLocus().getLength()) {
      // the locus length must be the same
      return false;
    } 
    
    lp[0].PostProcessPileups();
    lp[1].PostProcessPileups();
    lp[2].PostProcessPileups();
      
    // The same references read from getComponentPileups are written back, so the array's contents
    // do not change.
    componentPileups[0] = lp[0];
    componentPileups[1] = lp[1];
    componentPileups[2] = lp[2];
    
    return true;
  }

  public static void main(String[] args) {

  }

  public void free() {
    
  }

}
