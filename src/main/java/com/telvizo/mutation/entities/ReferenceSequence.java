/*
 * Reads bases from an indexed FASTA reference, opening the reader lazily on first use and keeping
 * it until close. Every public method is synchronized on the instance, so the lazy open, the reads
 * and close never interleave. After close, the next read opens the reader again.
 */
package com.telvizo.mutation.entities;

import com.telvizo.genepanel.utility.ChromosomeUtil;

import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.reference.IndexedFastaSequenceFile;
import htsjdk.samtools.reference.ReferenceSequenceFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class ReferenceSequence {
  private String fasta;
  private ReferenceSequenceFile indexedFastaSequenceFile;
  
  public ReferenceSequence(String fasta) {
    super();
    this.fasta = fasta;
  }
  /**
   * htsjdk takes one-based inclusive bounds, so start+1 with end unchanged converts a zero-based
   * start and exclusive end: start 0, end 100 returns bases 1 to 100, which is 100 bases.
   */
  public synchronized byte[] getSequence(String chrom,int start,int end) throws IOException {
    getIndexedSequenceFile();
    return indexedFastaSequenceFile.getSubsequenceAt(chrom,start+1,end).getBases();
  }

  /**
   * The chromosome name is turned into an index into the dictionary's sequence list. That
   * sequence's length is both cached into chromLenMap under the given name and returned. The
   * method returns -1 when opening the reference throws FileNotFoundException.
   */
  public synchronized int getMaxValueForChrom(String chrom, HashMap < String, Integer > chromLenMap) {
    try {
      getIndexedSequenceFile();
      SAMSequenceDictionary samSequenceDictionary = indexedFastaSequenceFile.getSequenceDictionary();
      int seqNumFromChrNumber = ChromosomeUtil.getSequenceNumberForChromosome(chrom);
      
      chromLenMap.put(chrom, samSequenceDictionary.getSequences().get(seqNumFromChrNumber).getSequenceLength());
      
      return samSequenceDictionary.getSequences().get(seqNumFromChrNumber).getSequenceLength();
    }
    catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    return -1;
  }
  
  public synchronized byte[] getSequenceUpperCase(String chrom,int start,int end) throws IOException {
    getIndexedSequenceFile();
    String str = new String(indexedFastaSequenceFile.getSubsequenceAt(chrom,start+1,end).getBases());
    return str.toUpperCase().getBytes();
  }
  
  /**
   * A path naming an existing local file is opened as an indexed FASTA; any other string goes to
   * IndexedFastaSequenceReader instead.
   */
  private void getIndexedSequenceFile() throws FileNotFoundException {
    if (indexedFastaSequenceFile==null) {
      File fastaf = new File(fasta);
      if(fastaf.exists()) {
        indexedFastaSequenceFile = new IndexedFastaSequenceFile(fastaf);
      } else {
        indexedFastaSequenceFile = new IndexedFastaSequenceReader(fasta);  
      }
    }
  }

  /**
   * Frees the reference to the indexedFastaSequenceFile.
   */
  public synchronized void close() {
	  if (indexedFastaSequenceFile != null) {
	    try {
	      indexedFastaSequenceFile.close();
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	  }
	  indexedFastaSequenceFile = null; 
  }
  
  public static void main(String[] args) {
    try {
      ReferenceSequence sequence = new ReferenceSequence("http://reference-data.example/PipelineTest/hg19.fasta");
      System.out.println(sequence.getSequence("chr1", 0, 100));
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    
  }
}
