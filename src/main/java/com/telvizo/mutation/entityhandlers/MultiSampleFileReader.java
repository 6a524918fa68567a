/*
 * Opens one indexed alignment reader per input file and runs pileup tasks across all of them on a
 * shared fork-join pool. The constructor checks that file and index paths pair up, then opens
 * every reader at once. Each query passes the whole reader array, the mapping and base quality
 * thresholds, and the current reference sequence into a phased task, and waits for it to finish.
 * Call close once all queries are done.
 */
package com.telvizo.mutation.entityhandlers;

import com.telvizo.mutation.application.SureCallFJPool;
import com.telvizo.mutation.entities.GenomicCoordinates;
import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entities.pileup.LocusPairPileup;
import com.telvizo.mutation.entities.pileup.Pileup;
import com.telvizo.variants.Algorithms.factory.SequenceFactory;
import com.telvizo.variants.Algorithms.tasks.PhasedPileupTask;
import com.telvizo.variants.Algorithms.tasks.snppetTasks.PhasedPairLocusPileupTask;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Phaser;

public class MultiSampleFileReader
{
        /**
         * Parallel to indexFiles: the reader at index i was built from files[i] and indexFiles[i].
         */
        private final String[] files;
        private final String[] indexFiles;
        private final SureCallSamReader[] readers;
        /**
         * Both thresholds are fixed at construction and forwarded unchanged to every task.
         */
        private final int mapQual;
        private final int baseQual;
        /**
         * Can be replaced through setRef, and each later query uses whatever value is current.
         */
        private ReferenceSequence ref = null;
        
        /**
         * get the ReferenceSequence ref
         * @return
         */
        public ReferenceSequence getRef() {
            return ref;
        }
        
        /**
         * set the ReferenceSequence ref
         * @param ref
         */
        public void setRef(ReferenceSequence ref) {
            this.ref = ref;
        }
        
        /**
         * uses all the read files for the sample
         * 
         * @param files
         * @param indexFiles
         * @throws IOException
         */
        public MultiSampleFileReader(final String[] files,final String[] indexFiles,final int mapQual,final int baseQual,ReferenceSequence ref)throws IOException
        {
                // This check runs before any reader is opened. For example, two data files with
                // one index throw an IOException and open nothing.
                if(files==null||indexFiles==null||files.length!=indexFiles.length)
                throw new IOException("invalid bam files and index pairing");

                this.files = files;
                this.indexFiles = indexFiles;
                // Sized like files so that the reader order matches the order of the pileup slots
                // in the result.
                this.readers = new SureCallSamReader[this.files.length];
                for(int idx=0;idx<readers.length;idx++)
                {
                        readers[idx] = new SureCallSamReader(new File(this.files[idx]),new File(this.indexFiles[idx]),false);
                }
                this.baseQual = baseQual;
                this.mapQual = mapQual;
                this.ref = ref;
        }

        public Pileup[] queryPileupFromFiles(final GenomicCoordinates gc)
        {
                // One result slot per input file, so two files give an array of length 2 that the
                // task fills.
                Pileup[] pileup = new Pileup[files.length];
                PhasedPileupTask ppt = new PhasedPileupTask(gc,readers,new Phaser(),mapQual,baseQual,pileup,ref,true);
                // invoke blocks until the task completes, so get then returns the finished result.
                SureCallFJPool.GetFJPool().invoke(ppt);
                try
                {
                        return ppt.get();
                }
                catch (InterruptedException | ExecutionException e)
                {
                        // On interruption or a wrapped task failure, the trace is printed and the
                        // method returns null, so callers must handle null.
                        e.printStackTrace();
                }
                return null;
        }
        
        public LocusPairPileup queryPairPileupFromFiles(final Locus intervals)
        {
             
        	// The result is not taken from invoke. After invoke returns, it is read from the task
        	// through getPileups.
        	PhasedPairLocusPileupTask pplpt = new PhasedPairLocusPileupTask(intervals,readers,new Phaser(),mapQual,baseQual,null,baseQual,ref,false,1);
                SureCallFJPool.GetFJPool().invoke(pplpt);
                return pplpt.getPileups();
        }

        /**
         * Closes the readers that the constructor opened.
         */
        public void close()
        {
                // Closes every reader the constructor opened, in file order.
                for(SureCallSamReader reader : readers)
                {
                        reader.close();
                }
        }

        /**
         * Builds a two-sample reader and runs a pair pileup over only the first of the three
         * intervals. It then closes the readers.
         */
        public static void main(String args[])
        {
                
                String[] bams = new String[]{"E:\\cancerdataSample\\FASTqCustomCancerPanel\\3_AACCGAGA_Sorted.bam",
                                                        "E:\\cancerdataSample\\FASTqCustomCancerPanel\\1_AAACATCG_Sorted.bam"};
                String[] indexes = new String[]{"E:\\cancerdataSample\\FASTqCustomCancerPanel\\3_AACCGAGA_Sorted.bam.bai",
                                                        "E:\\cancerdataSample\\FASTqCustomCancerPanel\\1_AAACATCG_Sorted.bam.bai"};
                Locus intervals = new Locus("chr1",1, 2441341,2441478);
                Locus intervals1 = new Locus("chr1",1, 2444296, 2444508);
                Locus intervals2 = new Locus("chr1",1, 2445410, 2445558);
                Locus[] intervalArr = {intervals,intervals1 , intervals2};
                String refFile = "C:\\agilent\\Agilent_SureCall_2.0.0.9\\Server\\CommonStorage\\GenomeReferences\\hg19\\hg19\\hg19.fasta";
                ReferenceSequence ref= null;
                
                // If loading the reference throws, ref stays null and the reader below is built
                // with a null reference.
                try
                {
                      ref = SequenceFactory.MakeReference(refFile);
                }
                catch (IOException e1)
                {
                        e1.printStackTrace();
                }
             
                try
                {
                        // Both thresholds are 0, which passes the lowest threshold values to every
                        // task.
                        MultiSampleFileReader msfr = new MultiSampleFileReader(bams,indexes,0,0,ref);
                        msfr.queryPairPileupFromFiles(intervals);
                        msfr.close();
                        System.out.println("done");
                }
                catch (IOException e)
                {
                        e.printStackTrace();
                }
               

        }

}
