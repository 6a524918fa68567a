/*
 * Assembles candidate haplotypes and genotype calls for a list of BAM regions by fork/join
 * recursion. compute splits the region list in two until a task holds at most one region, runs
 * DoTask on that region, and folds sibling results together with Merge. DoTask assembles
 * haplotypes against the reference, filters the region's reads, scores those reads against the
 * assembled haplotypes with a pairwise likelihood, and genotypes the top-ranked ones into calls.
 * Each subtask opens its own SamReader from the BAM path and closes it when its compute finishes.
 * The reference, the assembly and read-filter parameters and one Haplotypes accumulator are passed
 * down by reference and shared by the whole task tree.
 */
package com.telvizo.variants.Algorithms.tasks;

import com.telvizo.genepanel.utility.GenePanelUtility;
import com.telvizo.mutation.entities.BAMRegion;
import com.telvizo.mutation.entities.Haplotype;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entities.collections.Alleles;
import com.telvizo.mutation.entities.collections.Calls;
import com.telvizo.mutation.entities.collections.Haplotypes;
import com.telvizo.mutation.entities.collections.Variants;
import com.telvizo.variants.Algorithms.params.AssembleParams;
import com.telvizo.variants.Algorithms.params.ReadFilterParams;
import com.telvizo.variants.Algorithms.snppet.Assembler;
import com.telvizo.variants.Algorithms.snppet.Genotyper;
import com.telvizo.variants.Algorithms.snppet.likelihoods.ILike;
import com.telvizo.variants.Algorithms.snppet.likelihoods.LikelihoodFactory;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.CloserUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RecursiveTask;

/**
 * create a proper haplotypes which are defined as the haplotypes and a call set.
 */
public class HaplotypeTask extends RecursiveTask<Haplotypes> implements ISureCallTask<List<BAMRegion>, Haplotypes> {
  
  private static final long serialVersionUID = 1488284004329666295L;
  /**
   * Leaf threshold. compute runs DoTask directly when the task holds this many regions or fewer,
   * so with 1 every leaf handles a single region.
   */
  volatile int ACCEPTABLESIZE = 1;
  /**
   * Number of regions this task covers, returned by GetTaskSize. Every constructor sets it, and
   * setRegions keeps it in step with the list.
   */
  volatile int currentsize = -1;
  /**
   * Replaced in every constructor: null in the first two, and the reader's file header in the
   * others.
   */
  private SAMFileHeader header = new SAMFileHeader();
  private String bamfilePath = null;
  private List<BAMRegion> regions;
  private HashMap<String, List<BAMRegion>> commonMap = null;
  private ReferenceSequence reference = null;
  /**
   * The accumulator that GetTaskSplit hands to every subtask, so all tasks of one tree merge into
   * the same Haplotypes object.
   */
  private Haplotypes haplotypes = null;
  /**
   * Passed to the Genotyper in DoTask, so it must be open whenever DoTask does real work.
   */
  private SamReader reader = null;
  private AssembleParams localAssemblyParams = null;
  private ReadFilterParams readFilter = null;
  /**
   * when false, DoTask and Merge skip the work and return their defaults.
   */
  private boolean isInvokePairedEnd = true;
  /**
   * true when this task opened its own reader in the path constructor and closes it after compute.
   */
  private boolean ownsReader = false;

  /**
   * @return the haplotypes
   */
  public Haplotypes getHaplotypes() {
    return haplotypes;
  }

  /**
   * @param haplotypes
   *          the haplotypes to set
   */
  public void setHaplotypes(Haplotypes haplotypes) {
    this.haplotypes = haplotypes;
  }

  /**
   * @return the reference
   */
  public ReferenceSequence getReference() {
    return reference;
  }

  /**
   * @param reference
   *          the reference to set
   */
  public void setReference(ReferenceSequence reference) {
    this.reference = reference;
  }

  /**
   * @return the commonMap
   */
  public HashMap<String, List<BAMRegion>> getCommonMap() {
    return commonMap;
  }

  /**
   * @param commonMap
   *          the commonMap to set
   */
  public void setCommonMap(HashMap<String, List<BAMRegion>> commonMap) {
    this.commonMap = commonMap;
  }

  /**
   * @return the regions
   */
  public List<BAMRegion> getRegions() {
    return regions;
  }

  /**
   * @param regions
   *          the regions to set
   */
  public void setRegions(List<BAMRegion> regions) {
    this.regions = regions;
    // Keeps GetTaskSize in step with the new list. A null list throws here.
    currentsize = regions.size();
  }

  /**
   * @return the localAssemblyParams
   */
  public AssembleParams getLocalAssemblyParams() {
    return localAssemblyParams;
  }

  /**
   * @param localAssemblyParams
   *          the localAssemblyParams to set
   */
  public void setLocalAssemblyParams(AssembleParams localAssemblyParams) {
    this.localAssemblyParams = localAssemblyParams;
  }

  /**
   * @return the isInvokePairedEnd
   */
  public boolean isInvokePairedEnd() {
    return isInvokePairedEnd;
  }

  /**
   * @param isInvokePairedEnd
   *          the isInvokePairedEnd to set
   */
  public void setInvokePairedEnd(boolean isInvokePairedEnd) {
    this.isInvokePairedEnd = isInvokePairedEnd;
  }

  /**
   * @return the readFilter
   */
  public ReadFilterParams getReadFilter() {
    return readFilter;
  }

  /**
   * @param readFilter
   *          the readFilter to set
   */
  public void setReadFilter(ReadFilterParams readFilter) {
    this.readFilter = readFilter;
  }

  /**
   * @return the header
   */
  public SAMFileHeader getHeader() {
    return header;
  }

  /**
   * @param header
   *          the header to set
   */
  public void setHeader(SAMFileHeader header) {
    this.header = header;
  }

  /**
   * @return the reader
   */
  public SamReader getReader() {
    return reader;
  }

  /**
   * @param reader
   *          the reader to set
   */
  public void setReader(SamReader reader) {
    this.reader = reader;
  }

  /**
   * Both this constructor and the next leave isInvokePairedEnd false, so DoTask returns an empty
   * Haplotypes and Merge returns its first argument until setInvokePairedEnd(true) is called.
   */
  public HaplotypeTask() {
    this.bamfilePath = null;
    this.header = null;
    this.regions = new ArrayList<BAMRegion>();
    this.isInvokePairedEnd = false;
    this.currentsize = this.regions.size();
    this.haplotypes = new Haplotypes();
  }

  /**
   * Keeps the path and header but opens no reader, so setReader is needed before DoTask can
   * genotype.
   */
  public HaplotypeTask(String bamfilePath, SAMFileHeader header) {
    this.bamfilePath = bamfilePath;
    this.header = header;
    this.regions = new ArrayList<BAMRegion>();
    this.isInvokePairedEnd = false;
    this.currentsize = this.regions.size();
    this.haplotypes = new Haplotypes();
  }

  /**
   * Used for subtasks. It opens a reader on the file with SILENT validation and marks it owned, so
   * compute closes it. isInvokePairedEnd keeps its field default of true, and the given haplotypes
   * object is stored as is.
   */
  public HaplotypeTask(String bamfilePath, List<BAMRegion> regions, Haplotypes haplotypes) {
    this.bamfilePath = bamfilePath;
    this.reader =
        GenePanelUtility.getSamReaderFactory(ValidationStringency.SILENT, true).open(
            new File(bamfilePath));
    this.ownsReader = true;
    this.header = this.reader.getFileHeader();
    this.regions = regions;
    this.currentsize = this.regions.size();
    this.haplotypes = haplotypes;
  }

  /**
   * Uses the caller's reader, which this task never closes. isInvokePairedEnd stays true, so
   * DoTask does real work.
   */
  public HaplotypeTask(String bamfilePath, SamReader reader, List<BAMRegion> regions) {
    // The reader's file path, which DoTask and the subtasks of GetTaskSplit open again by path.
    this.bamfilePath = bamfilePath;
    this.reader = reader;
    this.header = this.reader.getFileHeader();
    this.regions = regions;
    this.currentsize = this.regions.size();
    this.haplotypes = new Haplotypes();
  }

  @Override
  public int GetTaskSize() {
    return this.currentsize;
  }

  @Override
  public void SetTaskSize(int size) {
  }

  @Override
  public ISureCallAction<Haplotypes> getSubAction(int index) {
    return null;
  }

  @Override
  public void DoAction() {

  }

  @Override
  public List<ISureCallTask<List<BAMRegion>, Haplotypes>> GetSubTasks(int index) {
    return null;
  }

  @Override
  public List<ISureCallTask<List<BAMRegion>, Haplotypes>> GetTaskSplit(int height) {
    // Returns two subtasks for more than one region, one for exactly one region, and an empty list
    // for zero.
    List<ISureCallTask<List<BAMRegion>, Haplotypes>> tasks =
        new ArrayList<ISureCallTask<List<BAMRegion>, Haplotypes>>();

    if (this.currentsize > 1) {
      List<BAMRegion> temp =
          new ArrayList<BAMRegion>();

      List<BAMRegion> temp2 =
          new ArrayList<BAMRegion>();

      // The first half takes splitPos regions when splitPos is 1 and splitPos + 1 otherwise. So 2
      // regions split 1+1, 3 split 1+2, 4 split 3+1, 5 split 3+2 and 8 split 5+3. Both halves are
      // always non-empty and smaller than the parent, so the recursion ends.
      int splitPos = this.currentsize;
      splitPos /= 2;

      /**
       * remember indexOf starts from 0.
       */
      if (splitPos == 1) {
        temp.addAll(this.regions.subList(0, splitPos));
        temp2.addAll(this.regions.subList(splitPos, this.regions.size()));
      } else {
        temp.addAll(this.regions.subList(0, splitPos + 1));
        temp2.addAll(this.regions.subList(splitPos + 1, this.regions.size()));

      }
        // Each subtask opens its own reader on bamfilePath and receives this task's reference,
        // parameters and shared accumulator. Subtasks made here have isInvokePairedEnd true
        // whatever this task's flag is.
        HaplotypeTask t = new HaplotypeTask(this.bamfilePath, temp, this.haplotypes);
        t.setReference(this.reference);
        t.setLocalAssemblyParams(this.localAssemblyParams);
        t.setReadFilter(this.readFilter);

        HaplotypeTask t2 = new HaplotypeTask(this.bamfilePath, temp2, this.haplotypes);
        t2.setReference(this.reference);
        t2.setLocalAssemblyParams(this.localAssemblyParams);
        t2.setReadFilter(this.readFilter);

        tasks.add(t);
        tasks.add(t2);
    } else if(this.currentsize == 1){
      List<BAMRegion> temp =
          new ArrayList<BAMRegion>();
      temp.addAll(this.regions);

      HaplotypeTask t = new HaplotypeTask(this.bamfilePath, temp, this.haplotypes);
      t.setReference(this.reference);
      t.setLocalAssemblyParams(this.localAssemblyParams);
      t.setReadFilter(this.readFilter);

      tasks.add(t);
    }
    return tasks;
  }

  @Override
  public List<ISureCallTask<List<BAMRegion>, Haplotypes>> GetTasksOfSize(int size,
      int chunkSizePerTask) {
    return null;
  }

  @Override
  public Haplotypes Merge(Haplotypes branch1, Haplotypes branch2) {
    // A disabled task passes the first branch through untouched and ignores the second.
    if (!this.isInvokePairedEnd) return branch1;

    // Both branches are folded into the shared accumulator, and that same object is returned. The
    // root's result is therefore the accumulator it handed to every subtask.
    this.haplotypes.MergeHaplotypes(branch1);
    this.haplotypes.MergeHaplotypes(branch2);

    return this.haplotypes;
  }

  @Override
  public Haplotypes DoTask() {
    // A fresh result for this leaf, separate from the shared accumulator that Merge fills.
    Haplotypes haplotype = new Haplotypes();
    if (!this.isInvokePairedEnd) return haplotype;
    try {
      // Only the first region is processed, since compute reaches DoTask only with zero or one
      // region. An empty list throws here and is caught below, giving an empty result.
      BAMRegion currentregion = this.regions.get(0);

      // Builds a new region over the same chromosome, start and end, read from the BAM file by
      // path. Its reads and sequence feed assembly. The reference is set on both the new region
      // and the original.
      BAMRegion region = BAMRegion.MakeBAMRegion(this.bamfilePath,
          currentregion.getChromosome(), currentregion.getStart(), currentregion.getEnd(), 0, false, 100, true);
      region.setReference(this.reference);
      currentregion.setReference(this.reference);
      Assembler assembler = new Assembler();
      // Assembly starts from the region's reference haplotype and its sequence.
      List<Haplotype> temp =
          assembler.assemble(region, region.refHaplotype,region.getSequence(), localAssemblyParams);
      haplotype.AddHaplotypes(temp);
      
      if (haplotype.size() == 1)
        return haplotype; //If assembly was not able to find variation haplotype, there will be only reference haplotype

      // filter edits region in place and returns it, so the reads scored below are only the kept
      // ones.
      BAMRegion filteredRegion = this.filter(region);
      List<SAMRecord> filteredreads = filteredRegion.getReads();

      // The assembled haplotypes are dropped as well in this case.
      if (filteredreads == null || filteredreads.isEmpty()) return new Haplotypes(); // no reads
                                                                                     // for
                                                                                     // the current
                                                                                     // region
      Collections.sort(temp, new Haplotype.HaplotypeBaseComparator());
      // Starts at -1 so that the first haplotype always replaces it. temp holds at least two
      // haplotypes here, because a single one was returned earlier.
      int maxHaplotypeSize = -1;
      for (Haplotype t : temp) {
        if (t.size() > maxHaplotypeSize) maxHaplotypeSize = t.size();
      }

      LikelihoodFactory likelihoodfa =
          new LikelihoodFactory(region.getMaxReadLength(), maxHaplotypeSize);
      ILike likelihood = likelihoodfa.getLikelihood("PAIRWISE");

      // Scores the filtered reads against every assembled haplotype, then asks for the 12
      // top-ranked haplotypes by those scores for genotyping.
      Alleles alleles = likelihood.Compute(temp, region.getReads());
      List<Haplotype> rankHaplotypes = likelihood.GetTopRanked(temp, alleles, 12);

      Genotyper genotyper = new Genotyper();
      // An empty list is passed as the given alleles.
      List<Variants> givenAlleles = new ArrayList<Variants>();

      List<Calls> calls = genotyper.genotype(rankHaplotypes, alleles, region, this.reader, givenAlleles);

      List<Calls> realCalls = null;


      if (calls != null && !calls.isEmpty()) {
        realCalls = new ArrayList<Calls>();
        for (Calls c : calls) {
          if (c != null && c.returnThisCall) {
            if (c.isVariant()) {
              realCalls.add(c);
            }
          }
        }
      }

      // The genotyper's full call list is added to this leaf's result.
      haplotype.AddCalls(calls);


    } catch (Exception e) {
      // Any failure in assembly, filtering or genotyping is printed and yields an empty result, so
      // one region's failure does not fail the whole tree.
      e.printStackTrace();
      return new Haplotypes();
    }

    return haplotype;
  }

  /**
   * Removes reads that are too short or poorly mapped and, if requested, reads whose mate maps
   * to another reference.
   * 
   * @param region
   * @return
   */
  private BAMRegion filter(BAMRegion region) {
    List<SAMRecord> filteredReads = new ArrayList<SAMRecord>();
    List<SAMRecord> reads = region.getReads();
    int maxReadLen = region.getMaxReadLength();
    // Length of the longest removed read, or -1 when nothing was removed.
    int maxFilteredRead = -1;

    // Reads shorter than the minimum read length are removed.
    int minReadLength = this.readFilter.getMinReadLength();
    // Reads with mapping quality below this are removed. readFilter must be set before DoTask
    // reaches filtering.
    int LowMapQ = this.readFilter.getMinMappingQuality();
    boolean filterBadMate = this.readFilter.isFilterBadMate();
    List<SAMRecord> oldReads = region.getReads();
    for (SAMRecord record : oldReads) {
      if (filterBadMate) {
        // Unpaired reads and reads with an unmapped mate never count as bad-mate reads.
        boolean pairedWithMappedMate = record.getReadPairedFlag() && !record.getMateUnmappedFlag();
        // Because && binds tighter than ||, a read is removed when it is paired with a mapped mate
        // on another reference, when it is too short, or when its mapping quality is low.
        if (pairedWithMappedMate
            && !record.getReferenceIndex().equals(record.getMateReferenceIndex())
            || record.getReadLength() < minReadLength || record.getMappingQuality() < LowMapQ) {
          filteredReads.add(record);
          int tem = record.getReadLength();
          // Uses >= so that ties still update. Example: removed lengths 100 then 150 leave 150.
          if (tem >= maxFilteredRead) maxFilteredRead = tem;
        }
      } else {
        if (record.getReadLength() < minReadLength || record.getMappingQuality() < LowMapQ) {
          filteredReads.add(record);
          int tem = record.getReadLength();
          if (tem >= maxFilteredRead) maxFilteredRead = tem;
        }
      }
    }
    /**
     * only touch the region when some reads were filtered out
     */
    if (maxFilteredRead != -1) {
      // The removal edits the list taken from getReads, which is then stored back in the region.
      reads.removeAll(filteredReads);
      // The one-argument setReads is used only when a removed read was as long as the region's
      // maximum read length. Example: with a maximum of 150, removing a 150-base read takes this
      // form, while removed reads of at most 149 bases use setReads(reads, false).
      if (maxFilteredRead >= maxReadLen)
        region.setReads(reads);
      else
        region.setReads(reads, false);
    }
    return region;
  }

  @Override
  public List<BAMRegion> ConvertInput(Haplotypes output) {
    return null;
  }

  @Override
  public Haplotypes ConvertOutput(List<BAMRegion> output) {
    return null;
  }

  @Override
  protected Haplotypes compute() {
    Haplotypes result = null;
    // Tasks at or below ACCEPTABLESIZE regions run DoTask. DoTask catches its own exceptions, so
    // this catch turns anything else into a null result.
    if (this.GetTaskSize() <= ACCEPTABLESIZE) {
      try {
        result = this.DoTask();
      } catch (Exception e) {
        result = null;
      }
    } else {
      // More than one region always yields two subtasks here.
      List<ISureCallTask<List<BAMRegion>, Haplotypes>> tasks = this.GetTaskSplit(this.GetTaskSize());

      HaplotypeTask task1 = (HaplotypeTask) tasks.get(0);
      HaplotypeTask task2 = (HaplotypeTask) tasks.get(1);

      // The first half is forked to the pool while this thread computes the second half and then
      // waits for the first. Merge receives the second half's result first.
      task1.fork();
      Haplotypes task2Result = task2.compute();
      Haplotypes task1Result = task1.join();

      result = this.Merge(task2Result, task1Result);
    }
    // The reader is closed on both the leaf and split paths, but only when this task opened it
    // itself. Subtasks hold their own readers, so closing this one does not affect them.
    if (this.ownsReader) {
      CloserUtil.close(this.reader);
    }
    return result;
  }

  
}
