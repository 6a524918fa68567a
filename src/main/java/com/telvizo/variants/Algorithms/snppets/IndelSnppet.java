/*
 * Calls indels over target loci on the shared fork-join pool. Process builds the reference
 * sequence and then takes one of two paths. In pair mode with more than two inputs, one paired
 * task runs over every file and coords is replaced by its loci. Otherwise a separate single-sample
 * task runs for each of the first two inputs, and the results are kept in first and second. The
 * job-arguments constructor calls PreProcess itself; the IParams constructor leaves inputs and
 * coordinates to the base class or the setters.
 */
package com.telvizo.variants.Algorithms.snppets;

import com.telvizo.mutation.application.SureCallFJPool;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.variants.Algorithms.factory.SequenceFactory;
import com.telvizo.variants.Algorithms.params.IParams;
import com.telvizo.variants.Algorithms.tasks.snppetTasks.AhblezaIndelTask;
import com.telvizo.variants.Algorithms.tasks.snppetTasks.AhblezaPairIndelTask;

import java.io.IOException;
import java.util.concurrent.Phaser;

public class IndelSnppet extends SingleSnippet {

    /**
     * False unless setPair is called, so the single-sample path is the default.
     */
    private boolean isPair= false;
    /**
     * Per-sample results for the first and second input; null until the single-sample path has
     * run.
     */
    private Locus [] first =null;
    private Locus [] second = null;


    public Locus[] getFirst() {
        return first;
    }

    public void setFirst(Locus[] first) {
        this.first = first;
    }

    public Locus[] getSecond() {
        return second;
    }

    public void setSecond(Locus[] second) {
        this.second = second;
    }

    public IndelSnppet(IParams parameters){
        super(parameters);

    }
    public IndelSnppet(SureCallJobArguements arguements ){
        super(arguements);
        // Fills the inputs and coordinates at construction, before Process can use them.
        this.PreProcess();
    }
    @Override
    public boolean Process()  throws Exception  {
        return RunIndel();
    }
    private boolean RunIndel() throws IOException {
        // Chunk size comes from the current coordinate count.
        int chunk = decideChunk();
        ReferenceSequence ref =null;
        try {
            ref = SequenceFactory.MakeReference(snppetParameters);
        } catch (IOException e) {
            throw e;
        }
        // The paired task needs more than two inputs; with exactly two, pair mode falls through to
        // the single-sample path.
        if(isPair && inputFiles.length>2) {
            try {
                AhblezaPairIndelTask task = new AhblezaPairIndelTask(new Phaser(), coords, inputFiles, indexFiles, chunk, SnppetFilters.minReadQuality, 0, SnppetFilters.mutationReadDepthTheshold, SnppetFilters, ref, false, true);
                SureCallFJPool.GetFJPool().invoke(task);
                coords = task.getLoci();
                if (coords == null || coords.length==0)
                    coords = task.getLoci();
            } catch (Exception e) {
                throw e;
            }
        }
        else {
            // With one input or none, no task runs and the method still returns true.
            if(inputFiles.length>1) {

                // Each sample gets its own Locus objects built from the same coordinates, so the
                // two tasks do not write into one array.
                first = new Locus[coords.length];
                second= new Locus[coords.length];
                for (int i = 0; i < coords.length; i++) {
                    first[i] = new Locus(coords[i]);
                    second[i] = new Locus(coords[i]);
                }
                AhblezaIndelTask task1 = new AhblezaIndelTask(new Phaser(), first, inputFiles[0], indexFiles[0], chunk, ref, SnppetFilters);
                AhblezaIndelTask task2 = new AhblezaIndelTask(new Phaser(), second, inputFiles[1], indexFiles[1], chunk, ref, SnppetFilters);

                // invoke blocks until each task finishes, so the two samples run one after the
                // other.
                SureCallFJPool.GetFJPool().invoke(task1);
                first = task1.getLoci();
                SureCallFJPool.GetFJPool().invoke(task2);
                second = task2.getLoci();

            }
        }
        return true;
    }
    public void setPair(boolean pair){
        this.isPair =pair;
    }
    public void setinputFiles(String[] tumorNormalFiles) {
        this.inputFiles=tumorNormalFiles;
    }
    public void setindexFiles(String[] tumorNormalFileIndexes) {
        this.indexFiles=tumorNormalFileIndexes;
    }

}
