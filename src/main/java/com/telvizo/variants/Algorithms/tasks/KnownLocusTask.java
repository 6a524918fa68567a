package com.telvizo.variants.Algorithms.tasks;

import com.telvizo.mutation.entities.KnownLocus;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entities.pileup.KnownLocusPileup;
import com.telvizo.mutation.entityhandlers.SureCallSamReader;
import com.telvizo.variants.Algorithms.snppets.SnppetsFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Phaser;

/**
 * Fills pileups and updates entries for a range of known loci in parallel; the Phaser lets the
 * root wait until every subtask has arrived.
 */
public class KnownLocusTask extends PhasedTask<KnownLocus[]> {
  private static final long serialVersionUID = -8336071647313166995L;
  protected final SureCallSamReader files;
  protected final KnownLocus[] loci;
  private final int process;
  private KnownLocusPileup[] pileups = null;
  private ReferenceSequence ref = null;
  private SnppetsFilter filter = null;
  /**
   * this is sample (bam) file index
   */
  int sampleIndex = 0;

  public KnownLocus[] getLoci() {
    return loci;
  }

  /**
   * @return the pileups
   */
  public KnownLocusPileup[] getPileups() {
    return pileups;
  }

  /**
   * @param pileups
   *          the pileups to set
   */
  public void setPileups(KnownLocusPileup[] pileups) {
    this.pileups = pileups;
  }

  private int decideChunk() {
    if (loci.length > 10000) {
      // The chunk grows with the range: more than 10000 loci over a span of 200000 gives max(50,
      // 200) = 200.
      return Math.max(50, (right - left) / 1000);
    } else if (loci.length > 1000) {
      return Math.max(100, (right - left) / 500);
    } else {
      return Math.max(50, (right - left) / 100);
    }
  }

  public KnownLocusTask(KnownLocus[] loci, SureCallSamReader file, Phaser phaser,
      SnppetsFilter filter, KnownLocusPileup[] pileups, ReferenceSequence referesource,
      int sampleIndex) {
    // The public constructor makes the root task over all indexes, 0 through loci.length-1, which
    // isRoot relies on.
    this(0, loci.length - 1, phaser, loci, file, filter, pileups, referesource, sampleIndex);
  }

  protected KnownLocusTask(int left, int right, Phaser phaser, KnownLocus[] loci,
      SureCallSamReader files, SnppetsFilter filter, KnownLocusPileup[] pileups,
      ReferenceSequence refSource, int index) {
    super(left, right, phaser);
    this.files = files;
    this.loci = loci;
    // Each task registers with the phaser as it is built, and non-root tasks deregister at the end
    // of compute().
    this.phaser.register();
    this.ref = refSource;


    this.filter = filter;
    this.pileups = pileups;
    process = this.decideChunk();

    this.sampleIndex = index;
  }

  @Override
  protected KnownLocus[] compute() {
    // Splits off the first chunk [left, left+process] and the rest [left+process, right], so the
    // shared boundary index falls in both ranges.
    if (right - left > process) {
      try {
        // Each subtask gets its own reader copied from this task's reader, so queries do not share
        // one reader; each subtask closes its copy when it is done.
        SureCallSamReader s1 = new SureCallSamReader(files);
        SureCallSamReader s2 = new SureCallSamReader(files);

        KnownLocusTask task1 =
            new KnownLocusTask(left, left + process, phaser, loci, s1, filter, pileups, ref,
                sampleIndex);
        KnownLocusTask task2 =
            new KnownLocusTask(left + process, right, phaser, loci, s2, filter, pileups, ref,
                sampleIndex);
        // Both halves are forked and never joined; completion is tracked only through the phaser.
        task1.fork();
        task2.fork();
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else {
      this.process();
    }

    if (isRoot()) {
      // The root waits here until every registered subtask has arrived and deregistered.
      phaser.arriveAndAwaitAdvance();
      return this.loci;
    }
    phaser.arriveAndDeregister();
    // A subtask's reader is the copy its parent opened for it; the root's belongs to the caller.
    files.close();
    // Moves left forward after deregistering; nothing in this class reads it again.
    left += process;
    return this.loci;
  }

  private KnownLocus[] process() {
    // Handles at most process loci starting at left; the index right is reached by this loop only
    // when it is the last index of the array, since other ranges share it with the next range.
    int end = (right == loci.length - 1) ? right + 1 : Math.min(left + process, right);
    try {
      for (int i = 0; i < end - left; i++) {
        List records = this.files.query(this.loci[left + i], false);
        if (records == null || records.isEmpty()) {
          records = new ArrayList<>();
        }

        Double[] references = null;
        KnownLocusPileup pi =
            new KnownLocusPileup(loci[left + i], loci[left + i].getEntries(), records,
                filter, this.sampleIndex);
        if (pi != null) {
          // Each task writes only its own indexes of the shared pileups and loci arrays.
          this.pileups[left + i] = pi;

          this.loci[left + i].setEntries(pi.getEntries());
          this.loci[left + i].setFilteredVCFEntries(pi.getFilteredVCFEntries());
        }
      }
      return this.loci;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Check if this is the root task.
   * 
   * @return
   */
  @Override
  protected boolean isRoot() {
    // Only the task spanning the whole array counts as root.
    return (left == 0) && (right == loci.length - 1);
  }

  /**
   * @param args
   */
  public static void main(String[] args) {

  }

}
