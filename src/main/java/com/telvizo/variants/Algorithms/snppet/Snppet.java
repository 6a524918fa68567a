/*
 * Runs a variant-calling pipeline as an ordered list of fork-join tasks on a shared pool, then
 * writes the resulting VCF entries to the output file. PreProcess must pass first: it reads the
 * header of the first input BAM and checks that the task list is long enough for the assay type
 * and pileup option. Process then runs the tasks in list order, because each position is cast to a
 * fixed task type and later steps read what earlier ones left in local state. Intervals from
 * position 0 feed the pileup at 3, regions from 1 feed haplotyping at 2, and the common map from 3
 * feeds the snippet task at 6. When the pileup yields no common map, per-chromosome VCF files
 * beside the input BAM are loaded instead.
 */
package com.telvizo.variants.Algorithms.snppet;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.utility.GenePanelUtility;
import com.telvizo.mutation.application.SureCallFJPool;
import com.telvizo.mutation.entities.collections.Calls;
import com.telvizo.variants.Algorithms.Algorithm;
import com.telvizo.variants.Algorithms.params.IParams;
import com.telvizo.variants.Algorithms.params.SureSNPCallerParams;
import com.telvizo.variants.Algorithms.tasks.HaplotypeTask;
import com.telvizo.variants.Algorithms.tasks.IntervalReaderTask;
import com.telvizo.variants.Algorithms.tasks.MakeBAMRegionTask;
import com.telvizo.variants.Algorithms.tasks.MpileupTask;
import com.telvizo.variants.Algorithms.tasks.SnippetTask;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.IntervalList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;

/**
 * The Class Snppet.
 *
 * Entry point for performing Snppet.
 */
public class Snppet implements Algorithm{

    /** The snppet parameters. */
    private SureSNPCallerParams snppetParameters = null;

    /** The parser. */
    private AlleleParser parser = null;

    /** The snppet tasks. */
    private List<RecursiveTask> snppetTasks = new ArrayList<>();

    /** The amplicons. */
    private IntervalList amplicons = null;

    /** The analyzable targets. */
    private IntervalList analyzableTargets = null;

    /** The header. */
    private SAMFileHeader header = new SAMFileHeader();

    /** The final op. */
    private List<VcfEntry> finalOp = null;

    /**
     * Gets the snppet parameters.
     *
     * @return the snppet parameters
     */
    public SureSNPCallerParams getSnppetParameters() {
        return snppetParameters;
    }

    /**
     * Sets the snppet parameters.
     *
     * @param snppetParameters the new snppet parameters
     */
    public void setSnppetParameters(SureSNPCallerParams snppetParameters) {
        this.snppetParameters = snppetParameters;
    }

    /**
     * Gets the snppet tasks.
     *
     * @return the snppet tasks
     */
    public List<RecursiveTask> getSnppetTasks() {
        // Returns the field itself, so callers can fill the positions that Process reads by index.
        return snppetTasks;
    }

    /**
     * Sets the snppet tasks.
     *
     * @param snppetTasks the new snppet tasks
     */
    public void setSnppetTasks(List<RecursiveTask> snppetTasks) {
        // The replacement list must keep the same positional layout: 0 intervals, 1 BAM regions, 2
        // haplotypes, 3 pileup, 6 snippet.
        this.snppetTasks = snppetTasks;
    }

    /**
     * Instantiates a new snppet.
     *
     * @param params the params
     */
    public Snppet(IParams params)
    {
        // A null argument leaves the parameters unset, which makes PreProcess return false.
        if (params != null)
        {
            // Any IParams that is not a SureSNPCallerParams makes this cast throw
            // ClassCastException.
            snppetParameters = (SureSNPCallerParams) params;
        }
    }

    /**
     * Instantiates a new snppet.
     */
    public Snppet()
    {
    }
        /* (non-Javadoc)
         * @see com.telvizo.variants.Algorithms.Algorithm#PreProcess()
         */
    @Override
    public boolean PreProcess() {

        if(snppetParameters == null)
            return false;
        // This runs outside any try block, so an empty input BAM list makes get(0) throw out of
        // PreProcess rather than return false.
        String path = snppetParameters.getInputBam().get(0);
        // LENIENT stringency lets htsjdk report minor format problems as warnings instead of
        // failing the header read.
        SamReaderFactory factory = GenePanelUtility.getSamReaderFactory(ValidationStringency.LENIENT, false);
        // try-with-resources closes the reader even when reading the header fails.
        try (SamReader reader = factory.open(new File(path))){
            header = reader.getFileHeader();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            return false;
        }

        if (snppetTasks == null || snppetTasks.isEmpty())
        {
            return false;
        }

        try
        {
            // The seven-task minimum below already covers these size checks. What this branch adds
            // is a null check on position 0 for assay type 1, or on position 1 for any other type.
            if (snppetParameters.getAssayType() == 1)
            {
                if (snppetTasks.size() <= 1 || snppetTasks.get(0) == null)
                {
                    return false;
                }
            }

            else {
                if (snppetTasks.size() <= 2 || snppetTasks.get(1) == null) {
                    return false;
                }
            }
            // The pileup step lives at position 3, so it needs at least four tasks.
            if (snppetParameters.UseMpileup())
            {
                if (snppetTasks.size() < 4)
                {
                    return false;
                }
            }
            // Position 6 holds the snippet task, so at least seven entries are required in every
            // case.
            if (snppetTasks.size() < 7)
            {
                return false;
            }
        }
        catch(Exception ex)
        {
            // Any exception from the parameter getters counts as failed validation.
            return false;
        }

        return true;
    }

        /* (non-Javadoc)
         * @see com.telvizo.variants.Algorithms.Algorithm#Process()
         */
    @Override
    @SuppressWarnings("unchecked")
    public boolean Process() throws Exception {
        // invoke blocks until each task finishes, so the steps run one after another even though
        // they share a pool.
        ForkJoinPool pool = SureCallFJPool.GetFJPool();
        // Stays empty unless the pileup step or its fallback fills it, and then nothing is
        // written.
        List<VcfEntry> rawEntries = new ArrayList<VcfEntry>();
        List regions = null;
        HashMap<String, List<VcfEntry>> commonMap = new HashMap<String, List<VcfEntry>>();
        List<Calls> confidentHaps = new ArrayList<>();

        // The index is the step number; the switch relies on this position order.
        for(int i=0; i < snppetTasks.size(); i++)
        {
            RecursiveTask task = snppetTasks.get(i);
            // A null task is skipped, and anything it would have produced keeps its initial value:
            // regions stays null, and commonMap stays an empty map.
            if (task != null) {
                try
                {
                    switch(i)
                    {
                        // Read the region file and interval list; load it into memory
                        case 0:
                            pool.invoke(task);
                            List<IntervalList> intervals =  ((IntervalReaderTask)task).getIntervals();
                            // With two lists, index 0 is the analyzable targets and index 1 the
                            // amplicons; with one, only targets are set. An empty list makes
                            // get(0) throw, and the catch below returns false.
                            if(intervals.size() > 1)
                            {
                                amplicons = intervals.get(1);
                                analyzableTargets = intervals.get(0);
                            }
                            else
                                analyzableTargets = intervals.get(0);

                            break;

                        // Read the BAM file and generate a region list
                        case 1:
                            MakeBAMRegionTask bamTask = (MakeBAMRegionTask)task;
                            // Parameters are applied before invoke so the task runs with them.
                            bamTask.ConvertOutput(snppetParameters);
                            pool.invoke(bamTask);
                            regions = bamTask.getOutputRegions();
                            // When the forked run gives no regions, construct() is used to build
                            // them directly.
                            if(regions == null || regions.isEmpty())
                                regions = bamTask.construct();
                            break;

                        // Run the haplogenerator task and assemble/identify haplotypes
                        case 2:
                            HaplotypeTask haploTask = (HaplotypeTask)task;
                            // This may be null if position 1 was a null task.
                            haploTask.setRegions(regions);
                            pool.invoke(haploTask);
                            // Later steps see the region list as left by the haplotype task, not
                            // the BAM task's original list.
                            regions = haploTask.getRegions();
                            List<Calls> callList = haploTask.getHaplotypes().getCalls();
                            if (callList != null)
                            {
                                for (Calls call : callList)
                                {
                                    // Only calls flagged as passing confidence are kept.
                                    // Duplicates are dropped using equals via contains, which
                                    // scans the list for each call.
                                    if (call != null &&
                                        call.passesConfidenceLevel &&
                                        !confidentHaps.contains(call))
                                    {
                                        confidentHaps.add(call);
                                    }
                                }
                            }
                            break;

                        // Run MPileUp; either makeup final list for snppet.
                        case 3:
                            MpileupTask mpileup = (MpileupTask)task;
                            // Amplicons are preferred for the pileup; analyzable targets are used
                            // only when no amplicon list was loaded.
                            if(amplicons != null)
                            {
                                mpileup.SetIntrvalList(amplicons);
                            }
                            else
                                mpileup.SetIntrvalList(analyzableTargets);
                            // The task is updated with the parameters before it runs.
                            mpileup.UpdateTask(snppetParameters);
                            pool.invoke(mpileup);

                            // Mpileup returns the common map or rawentries
                            rawEntries = mpileup.getAllEntries();
                            commonMap = mpileup.getCommonMap();

                            // Fall back to the per-chromosome VCF files next to the input BAM
                            if(commonMap == null || commonMap.isEmpty())
                            {
                                // rawEntries is rebuilt from the map's values in HashMap iteration
                                // order, so the chromosome order in the output is not fixed.
                                commonMap = ReadMap();
                                rawEntries = new ArrayList<VcfEntry>();
                                for(String key : commonMap.keySet())
                                {
                                    List<VcfEntry> entries = commonMap.get(key);
                                    if(entries != null)
                                        rawEntries.addAll(entries);
                                }
                            }

                            break;

                        // Run the snippet task on the common map
                        case 6:
                            // If position 3 never ran, this receives the empty map created at the
                            // start of Process.
                            SnippetTask snippetTask = (SnippetTask)task;
                            snippetTask.setCommonMap(commonMap);
                            pool.invoke(snippetTask);
                            break;

                    }
                }
                catch(Exception ex)
                {
                    // A failure at any step stops all later steps and returns false, and no file
                    // is written.
                    ex.printStackTrace();
                    return false;
                }
            }
        }
        finalOp = rawEntries;
        // With no entries, no output file is created at all, not even a header-only one.
        if(!finalOp.isEmpty()) {
            // The header text comes from the iterator of the first entry, so it is assumed to suit
            // every entry in the list.
            String headerLine = finalOp.get(0).getVcfFileIterator().getHeader();
            write(snppetParameters.getOutputFiles(),finalOp,headerLine);
        }
        return true;
    }

    /**
     * Writes the header line, then one line per entry using VcfEntry.toString, in list order.
     * FileWriter replaces any existing file at fileName.
     */
    public void write(String fileName, List<VcfEntry> input, String headerLine) throws IOException {
        // Prepare the file for writing
        BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
        int writeCount = 0;
        int callCount = 0;
        int numThreads = 1;

        // write the header line
        writer.write(headerLine);
        // A newline is written after the header so that the first entry starts on its own line.
        writer.write('\n');


        // write each VCF entry as one line
        for(VcfEntry e : input)
        {
            String line = e.toString();
            writer.write(line + '\n');
            writeCount++;
        }
        // The file is closed only after every entry has been written.
        writer.close();
    }

    /**
     * Read map.
     *
     * @return the hash map
     */
    private HashMap<String, List<VcfEntry>> ReadMap()
    {
        // The fallback VCFs are looked for in the directory that holds the first input BAM.
        String path = snppetParameters.getInputBam().get(0);
        String outdir = new File(path).getParent();

        HashMap<String, List<VcfEntry>> map = new HashMap<>();
        File dir = new File(outdir);
        for(File f : dir.listFiles())
        {
            // Only names such as "chr1.vcf" match; "sample.vcf" or "chr1.vcf.gz" are ignored.
            if(f.getName().startsWith("chr") && f.getName().endsWith(".vcf"))
            {
                VcfFileIterator iter = null;
                List<VcfEntry> entries = null;
                boolean successs = false;
                if(new File(f.getAbsolutePath()).exists())
                {
                    try
                    {
                        iter = new VcfFileIterator(f.getAbsolutePath());
                        entries = iter.load();
                        // An empty file is treated the same as a failed read, so it adds nothing
                        // to the map.
                        if(entries == null || entries.isEmpty())
                            successs = false;
                        else
                            successs = true;
                    }
                    catch (Exception ex)
                    {
                        // Files that cannot be parsed are skipped silently; the remaining files
                        // are still loaded.
                        successs = false;
                    }
                }
                if(successs && entries != null)
                {
                    for(VcfEntry e : entries)
                    {
                        // Entries are keyed by getChromosomeNameOri, so entries with the same name
                        // from different files merge into one list, in file-listing order.
                        String name = e.getChromosomeNameOri();
                        List<VcfEntry> preds = new ArrayList<VcfEntry>();

                        try {
                            preds = map.get(name);
                            if(preds == null)
                                preds = new ArrayList<>();
                        }
                        catch(Exception ex)
                        {
                            preds = new ArrayList<>();
                        }
                        preds.add(e);
                        // Putting the list back is what stores it the first time a name is seen;
                        // after that it re-puts the same list.
                        map.put(name, preds);
                    }
                }
            }
        }
        // If no matching files load, the result is empty, and Process then has no entries to
        // write.
        return map;
    }

    /**
     * The main method.
     *
     * @param args the arguments
     */
    public static void main(String[] args)
    {}

    /**
     * Make haplotype task.
     */
    private void MakeHaplotypeTask()
    {}

    /* (non-Javadoc)
     * @see com.telvizo.variants.Algorithms.Algorithm#GetOutPut()
     */
    @Override
    public List<VcfEntry> GetOutPut() {
        // Results are not returned here: callers get null and receive the output only through the
        // file written by Process.
        return null;
    }

    /* (non-Javadoc)
     * @see com.telvizo.variants.Algorithms.Algorithm#setParameters(com.telvizo.variants.Algorithms.params.IParams)
     */
    @Override
    public void setParameters(IParams paramsObj) throws Exception {

    }

    /* (non-Javadoc)
     * @see com.telvizo.variants.Algorithms.Algorithm#getParameters()
     */
    @Override
    public IParams getParameters() {
        // Returns the same object given to the constructor or setter, typed as IParams.
        return snppetParameters;
    }

    /* (non-Javadoc)
     * @see com.telvizo.variants.Algorithms.Algorithm#getAlgoName()
     */
    @Override
    public String getAlgoName() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.telvizo.variants.Algorithms.Algorithm#getOutputInfo()
     */
    @Override
    public HashMap getOutputInfo() {
        // Callers receive null here; no output description is built.
        return null;
    }

}
