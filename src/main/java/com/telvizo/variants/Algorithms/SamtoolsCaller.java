/*
 * Runs an external variant caller as a series of child processes and merges their VCF outputs into
 * one sorted VCF per sample group. Process takes command rows from the SamtoolsParameters object
 * and derives three intermediate file names per group beside the configured output file. It runs
 * them through MultiModelSnpSearch, then combineVcfs merges each group's files by keeping the
 * higher-quality entry per position, fixIndelAlts rewrites indel REF and ALT from refSequence, and
 * write emits the result. write reads files2Samples, which only setFiles2Samples creates, and
 * fixIndelAlts reads refSequence, so both setters belong before Process; listOfoutputs is appended
 * to by Process and returned by GetOutPut.
 */
package com.telvizo.variants.Algorithms;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.utils.ProcessUtil;
import com.telvizo.variants.Algorithms.params.IParams;
import com.telvizo.variants.Algorithms.params.SNPCallerParameters;
import com.telvizo.variants.Algorithms.params.SamtoolsParameters;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SamtoolsCaller implements Algorithm
{
    private static final String WRONG_PARAMETERS = "wrong parameters";
    /**
     * Declared as SNPCallerParameters, but Process and MultiModelSnpSearch cast it to
     * SamtoolsParameters, so any other parameter type fails there with a ClassCastException.
     */
    private SNPCallerParameters params = null;
    /**
     * Compared without regard to case against the parameter object's algorithm name, both in the
     * constructor and in setParameters.
     */
    private String AlgoName = "BAQSNPCALLER";
    private static Logger objLogger = Logger.getLogger(SamtoolsCaller.class.getName());
    /**
     * Set by Process to whether the last group it wrote had entries, and forced to false on every
     * failure path, including a failed default run in MultiModelSnpSearch or ExploreSearchSpace.
     */
    private boolean snpsFound = false;
    private String exePath = null;
    /**
     * Copied from the parameters in the constructor only; every SnpSearcher receives it and runs
     * its processes in the parent directory of this path.
     */
    private String workingDir = null;

    /**
     * One list of three paths per sample group, in the order Process adds them: the single-sample
     * group when present, then children, parent one and parent two. Index 0 is the default-model
     * file, 1 the extended file and 2 the background-model file; after Process, index 0 holds the
     * merged output path, or null when the group could not be read. Process appends to it without
     * clearing it.
     */
    ArrayList<List<String>> listOfoutputs = new ArrayList<List<String>>();
    /**
     * Known-variant intermediate files; Process inserts the parameter object's KV_Output_VCF_files
     * list at index 0 when site selection is on, and later merges it with alt-aware matching.
     */
    ArrayList<List<String>> listOfKVoutputs = new ArrayList<List<String>>();
    /**
     * Never changed in this class, so Process always takes its commands from
     * GetCommandsMultiModel.
     */
    private boolean isMultiModel = true;

    /**
     * Maps a data file path to its sample name; write replaces every occurrence of each path in
     * the VCF header with that name.
     */
    private Map<String, String> files2Samples = null;
    private ReferenceSequence refSequence = null;
    static final String defaultModelName = "_defaultModel";

    public ReferenceSequence getRefSequence()
    {
        return refSequence;
    }

    public void setRefSequence(ReferenceSequence refSequence)
    {
        this.refSequence = refSequence;
    }

    public boolean isSnpsFound()
    {
        return snpsFound;
    }


    public void setSnpsFound(boolean snpsFound)
    {
        this.snpsFound = snpsFound;
    }

    /**
     * Adds to the map rather than replacing it, so repeated calls accumulate and a repeated path
     * takes the latest sample name. Files lacking either property are skipped, and a null data
     * list still leaves an empty map, which is enough for write to run.
     */
    public void setFiles2Samples(ISureCallDataFile bamFilesList)
    {
        if (null == files2Samples)
        {
            files2Samples = new HashMap<String, String>();
        }
        ArrayList<AbstractSureCallDataFile> dataFiles = bamFilesList.getDataList();
        if (null != dataFiles)
        {
            for (AbstractSureCallDataFile file : dataFiles)
            {
                String sampleName = (String) file.getProperty("sampleName");
                String filePath = (String) file.getProperty("SAMPLE_FILE");

                if (null != sampleName && null != filePath)
                {
                    files2Samples.put(filePath, sampleName);
                }
            }

        }


    }

    /**
     * Any failure, including a name mismatch or a failed cast, is printed and swallowed, so the
     * object is still built. After a mismatch params is set but exePath and workingDir stay null;
     * after a failed cast params stays null too.
     */
    public SamtoolsCaller(IParams parameters)
    {
        try
        {
            params = (SNPCallerParameters) parameters;
            if (!params.getAlgoName().equalsIgnoreCase(AlgoName))
                throw new Exception(WRONG_PARAMETERS);

            exePath = params.getExePath();
            workingDir = params.getExeDir();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when a group yields no readable file, when there are no command rows, or when
     * an unexpected exception occurs. FileNotFoundException, IOException and InterruptedException
     * are rethrown after clearing snpsFound. Intermediate files of each processed group are
     * deleted whether or not its merge produced entries.
     */
    @Override
    public boolean Process() throws Exception, InterruptedException
    {
        objLogger.debug(PipelineUtil.getDebugMsg(1130, "Process"));

        boolean success = true;
        Integer errorCode = null;
        List<List<String[]>> cmds = new ArrayList<List<String[]>>();

        if (!isMultiModel)
        {
            cmds.add(params.GetCommands());
            cmds.add(params.RandomizedLocalSearch());
            cmds.add(params.BackGroundErrorModelSearch());

        }
        else
        {

            cmds = ((SamtoolsParameters) params).GetCommandsMultiModel();
        }
        for (List<String[]> command : cmds)
        {
            for (String[] cm : command)
            {
                StringBuilder cmdLine = new StringBuilder("Cmd:");
                for (String s : cm)
                {
                    cmdLine.append(" ").append(s);
                }
                objLogger.debug(cmdLine.toString());
            }
        }

        // True when isRunPairAnalysis() returns false.
        boolean isDataPaired = !(((SamtoolsParameters) this.getParameters()).isRunPairAnalysis());
        String outputfile = params.getOutputFiles();
        // getParent returns null for a bare file name, and the string concatenations below then
        // produce paths that begin with the text null.
        String ofParent = new File(outputfile).getParent();

        int runType = params.getAnalysisType();
        // The single-sample group is built unless run-pair analysis is off and the analysis type
        // is 1. MultiModelSnpSearch tests the same condition, and the two must agree or command
        // rows and output groups shift against each other.
        if (!isDataPaired || runType != 1)
        {
            // For an output path of /out/run.vcf the default-model file is
            // /out/run_defaultModel.vcf, while the extended and background files use fixed names
            // in the same directory. replaceAll treats the pattern as a regex and replaces every
            // match, so the path must contain .vcf for the default-model name to differ from the
            // final name derived later.
            List<String> singleSampleOutputs = new ArrayList<>();
            // multi model output files: default model, extended, background model
            singleSampleOutputs.add(outputfile.replaceAll("\\.vcf", "_defaultModel.vcf"));
            singleSampleOutputs.add(ofParent + File.separator + "extended.vcf");
            singleSampleOutputs.add(ofParent + File.separator + "backgroundModel.vcf");
            listOfoutputs.add(singleSampleOutputs);

            // The known-variant group is only prepared here; its files are merged after the main
            // groups, using the same error codes.
            if (((SamtoolsParameters) params).isSiteSelectedForAnalysis)
            {
                listOfKVoutputs.add(0, ((SamtoolsParameters) params).KV_Output_VCF_files);
            }
        }


        List<String> children = new ArrayList<>();
        List<String> parentOne = new ArrayList<>();
        List<String> parentTwo = new ArrayList<>();

        // Types 1 and 3 add two groups (children and parent one) with pair_ names, type 2 adds
        // three with trioauto_ names, and any other type adds none, leaving only the single-sample
        // group.
        switch (runType)
        {
            case 1:
            case 3:
                String pair_defaultModel0 = new File(outputfile).getParent() + File.separator + "pair_defaultModel0.vcf";
                String pair_extended0 = new File(outputfile).getParent() + File.separator + "pair_extended0.vcf";
                String pair_backgroundModel0 = new File(outputfile).getParent() + File.separator + "pair_backgroundModel0.vcf";
                children.add(pair_defaultModel0);
                children.add(pair_extended0);
                children.add(pair_backgroundModel0);

                String pair_defaultModel1 = new File(outputfile).getParent() + File.separator + "pair_defaultModel1.vcf";
                String pair_extended1 = new File(outputfile).getParent() + File.separator + "pair_extended1.vcf";
                String pair_backgroundModel1 = new File(outputfile).getParent() + File.separator + "pair_backgroundModel1.vcf";


                parentOne.add(pair_defaultModel1);
                parentOne.add(pair_extended1);
                parentOne.add(pair_backgroundModel1);
                break;
            // Trio runs add a third group for the second parent, which MultiModelSnpSearch fills
            // only when the analysis type is 2.
            case 2:
                //all three entries will be added
                String trio_defaultModel0 = new File(outputfile).getParent() + File.separator + "trioauto_defaultModel0.vcf";
                String trio_extended0 = new File(outputfile).getParent() + File.separator + "trioauto_extended0.vcf";
                String trio_backgroundModel0 = new File(outputfile).getParent() + File.separator + "trioauto_backgroundModel0.vcf";
                children.add(trio_defaultModel0);
                children.add(trio_extended0);
                children.add(trio_backgroundModel0);

                String trio_defaultModel1 = new File(outputfile).getParent() + File.separator + "trioauto_defaultModel1.vcf";
                String trio_extended1 = new File(outputfile).getParent() + File.separator + "trioauto_extended1.vcf";
                String trio_backgroundModel1 = new File(outputfile).getParent() + File.separator + "trioauto_backgroundModel1.vcf";
                parentOne.add(trio_defaultModel1);
                parentOne.add(trio_extended1);
                parentOne.add(trio_backgroundModel1);


                String trio_defaultModel2 = new File(outputfile).getParent() + File.separator + "trioauto_defaultModel2.vcf";
                String trio_extended2 = new File(outputfile).getParent() + File.separator + "trioauto_extended2.vcf";
                String trio_backgroundModel2 = new File(outputfile).getParent() + File.separator + "trioauto_backgroundModel2.vcf";


                parentTwo.add(trio_defaultModel2);
                parentTwo.add(trio_extended2);
                parentTwo.add(trio_backgroundModel2);

                break;
            default:
                break;
        }

        // Empty groups are not added, so the group index seen by combineVcfs and the write loop
        // depends on the run type.
        if (children.size() > 0) listOfoutputs.add(children);
        if (parentOne.size() > 0) listOfoutputs.add(parentOne);
        if (parentTwo.size() > 0) listOfoutputs.add(parentTwo);


        try
        {
            // Rows of cmds must line up with listOfoutputs: row 0 is the default run and row r+1
            // fills output group r.
            if (cmds.size() > 0)
            {
                int errorCodes[] = null;

                // The returned codes are per file position within a group, not per group;
                // combineVcfs indexes them by that position.
                errorCodes = MultiModelSnpSearch(cmds, listOfoutputs);

                // With compareAlts false, entries at the same position from the three model files
                // of a group collapse to the one with the highest quality.
                ArrayList<List<VcfEntry>> combinedList = combineVcfs(listOfoutputs, errorCodes, false);
                List<VcfEntry> result = null;
                // copy the quality of matching entries from the second group into the first
                if (params.getAnalysisType() > 0)
                {
                    // Copies the lists so combinedList can be replaced below; the VcfEntry objects
                    // themselves are shared, so setQuality changes them in both groups. A null
                    // group makes this copy throw NullPointerException, which the general catch
                    // turns into a false result.
                    List<VcfEntry> result1 = new ArrayList<VcfEntry>(combinedList.get(0));
                    List<VcfEntry> result2 = new ArrayList<VcfEntry>(combinedList.get(1));
                    if (result1.size() > result2.size())
                    {
                        objLogger.debug("Found more entries in result than in child or tumor!!");
                    }
                    // Binary search relies on group 1 being sorted; combineVcfs leaves it in
                    // comparator order, which with compareAlts false matches VcfEntry's natural
                    // order used here. Entries of group 0 absent from group 1 keep their own
                    // quality.
                    for (int ind = 0; ind < result1.size(); ind++)
                    {
                        VcfEntry vcfE1 = result1.get(ind);
                        //binary search for result2, the tumor or first parent
                        int ind2 = Collections.binarySearch(result2, vcfE1);
                        if (ind2 >= 0)
                        {
                            vcfE1.setQuality(result2.get(ind2).getQuality());
                        }
                    }

                    combinedList.set(0, result1);
                }
                // Each pass overwrites snpsFound, so after the loop it reflects only the last
                // group.
                for (int oi = 0; oi < combinedList.size(); oi++)
                {
                    result = combinedList.get(oi);

                    String outputFile = null;
                    if (result == null)
                    {
                        snpsFound = false;
                        success = false;
                    }
                    else
                    {
                        snpsFound = (result.isEmpty() ? false : true);
                        Collections.sort(result);

                        // Strips the model marker to get the final name, e.g.
                        // /out/pair_defaultModel0.vcf becomes /out/pair0.vcf and
                        // /out/run_defaultModel.vcf becomes /out/run.vcf.
                        outputFile = listOfoutputs.get(oi).get(0).replaceAll("_defaultModel", "");
                        write(outputFile, fixIndelAlts(result));
                    }
                    // clean vcf files
                    try
                    {
                        (new File(listOfoutputs.get(oi).get(0))).delete();
                        (new File(listOfoutputs.get(oi).get(1))).delete();
                        (new File(listOfoutputs.get(oi).get(2))).delete();
                    }
                    catch (Exception e)
                    {
                        // File.delete returns false when a file cannot be removed, so a missing
                        // intermediate file passes silently; this catch is for exceptions such as
                        // a group holding fewer than three paths.
                        objLogger.debug("could not delete files");
                    }
                    // Index 0 now holds the merged file path, or null for a group that could not
                    // be read; GetOutPut exposes this list.
                    listOfoutputs.get(oi).set(0, outputFile);
                }// end of for

                // known variants output
                if (((SamtoolsParameters) params).isSiteSelectedForAnalysis)
                {
                    // Known-variant files are compared with their alts, so different alleles at
                    // one position stay separate entries.
                    combinedList = combineVcfs(listOfKVoutputs, errorCodes, true);

                    for (int oi = 0; oi < combinedList.size(); oi++)
                    {

                        result = combinedList.get(oi);
                        // Every known-variant group writes to the same KV_Output_VCF path, and an
                        // empty or null result writes nothing, leaving any earlier file at that
                        // path in place.
                        String outputFile = ((SamtoolsParameters) params).KV_Output_VCF;
                        if (result != null && !result.isEmpty())
                        {
                            Collections.sort(result);
                            write(outputFile, fixIndelAlts(result));
                        }
                        // clean vcf files
                        try
                        {
                            (new File(listOfKVoutputs.get(oi).get(0))).delete();
                            (new File(listOfKVoutputs.get(oi).get(1))).delete();
                            (new File(listOfKVoutputs.get(oi).get(2))).delete();
                        }
                        catch (Exception e)
                        {
                            objLogger.debug("could not delete known variants intermediate files");
                        }
                        listOfKVoutputs.get(oi).set(0, outputFile);
                    }
                }

            }
            else
            {
                // No command rows means nothing ran, which counts as failure.
                snpsFound = false;
                success = false;
            }
        }
        catch (FileNotFoundException fnfe)
        {
            // Checked I/O and interruption errors propagate to the caller; intermediate files of
            // groups not yet processed are left on disk.
            snpsFound = false;
            errorCode = 0;
            fnfe.printStackTrace();
            throw fnfe;
        }
        catch (IOException e)
        {
            snpsFound = false;
            errorCode = 0;
            e.printStackTrace();
            throw e;
        }
        catch (InterruptedException e)
        {
            snpsFound = false;
            errorCode = 0;
            e.printStackTrace();
            throw e;
        }
        catch (Exception e)
        {
            // Any other exception, such as a NullPointerException from a null group or from
            // writing before setFiles2Samples was called, ends processing with a false result
            // instead of propagating.
            e.printStackTrace();
            snpsFound = false;
            success = false;
        }

        objLogger.debug(PipelineUtil.getDebugMsg(1131, "Process"));
        return success;

    }

    /**
     * Rewrites REF and the first ALT of each INDEL entry in place from refSequence and returns the
     * same list; entries whose INFO does not start with INDEL are left untouched. Process calls it
     * after sorting, just before write.
     */
    private List<VcfEntry> fixIndelAlts(List<VcfEntry> list) throws IOException
    {
        for (int i = 0; i < list.size(); i++)
        {
            VcfEntry entry = list.get(i);
            String ref = entry.getRef();
            String[] alts = entry.getAlts();
            // Two cases by allele length: when the first alt is shorter than REF, both alleles are
            // re-read from the reference starting at the entry's start. Otherwise REF is re-read
            // as the span from start-1 to start+1, widened one base to the left when it equals the
            // first alt ignoring case, and the alt keeps its reported bases.
            if (entry.getInfoStr().startsWith("INDEL"))
            {
                String tempFirstAlt = alts[0];
                String chr = entry.getChromosomeNameOri();
                int pos = entry.getStart();
                // if ref is replaced
                if (tempFirstAlt.length() < ref.length())
                {
                    // For REF ACGT and first alt A at start 100, REF becomes getSequence(chr, 100,
                    // 102) and the alt getSequence(chr, 100, 101), so the REF span ends one base
                    // after the alt span whatever the original deletion length.
                    ref = new String(refSequence.getSequence(chr, pos, pos + tempFirstAlt.length() + 1));
                    alts[0] = new String(refSequence.getSequence(chr, pos, pos + tempFirstAlt.length()));
                }
                else
                {
                    // if alt was insertion
                    ref = new String(refSequence.getSequence(chr, pos - 1, pos + 1));
                    // if insertion is same after fixing alt
                    if (ref.equalsIgnoreCase(alts[0]))
                    {
                        // change ref to 1 base before
                        ref = new String(refSequence.getSequence(chr, pos - 2, pos + 1));
                    }

                }
                // Only alts[0] is rewritten; any further alts keep their reported bases.
                entry.setAlts(alts);
                entry.setRef(ref);
                list.set(i, entry);
            }
        }
        return list;
    }

    /**
     * Creates or truncates outputFile; an empty list yields an empty file with no header. The
     * header comes from the iterator of the first entry, so all entries are taken to share one
     * source header, and each mapped file path in it is replaced literally by its sample name.
     */
    public void write(String outputFile, List<VcfEntry> result) throws IOException
    {
        BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile));

        boolean isFirst = true;
        for (VcfEntry entry : result)
        {

            if (isFirst)
            {
                String header = entry.getVcfFileIterator().getHeader();
                for (String s : files2Samples.keySet())
                {
                    header = header.replace(s, files2Samples.get(s));
                }
                bw.write(header);
                bw.write("\n");
                isFirst = false;
            }
            bw.write(entry.toString() + "\n");
        }
        bw.close();
    }

    /**
     * Runs the commands in waves, each wave's threads started together and all joined before the
     * next: first cmds[0][0] alone, then three commands per output group. Command row r+1 writes
     * the three files of output group r, so with a single-sample group and a pair run, rows 1, 2
     * and 3 fill groups 0, 1 and 2.
     */
    public int[] MultiModelSnpSearch(List<List<String[]>> cmds, List<List<String>> outputFiles) throws Exception
    {
        if (cmds.size() < 1)
        {
            throw new Exception("invalid command structure");
        }

        // The default run gets an empty output path, so where its results go is set by the command
        // itself; it finishes before any other wave starts.
        String[] cmdDefault = cmds.get(0).get(0);

        SnpSearcher searchDefault = new SnpSearcher(cmdDefault, "");
        searchDefault.setWorkingDir(workingDir);
        try
        {

            Thread th1 = new Thread(searchDefault);
            th1.start();
            try
            {
                th1.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // A failed default run is reported and clears snpsFound, but the later waves still run.
        boolean success = (searchDefault.getErrorCode() == 0 ? true : false);
        if (!success)
        {
            snpsFound = false;
            ConsoleWriter.writeToFile(true, Messages.getMessage(151048));
        }

        int analysisType = params.getAnalysisType();
        int rowIndex = 0;
        boolean isDataPaired = !(((SamtoolsParameters) this.getParameters()).isRunPairAnalysis());

        // When this block runs, rowIndex advances so the next wave starts at output group 1 and
        // command row 2.
        if (!isDataPaired || analysisType != 1) // if its not a paired analysis on paired data do these
        {
            SnpSearcher searchExtended = new SnpSearcher(cmds.get(rowIndex + 1).get(0), outputFiles.get(rowIndex).get(0));
            searchExtended.setWorkingDir(workingDir);

            SnpSearcher searchBgModel = new SnpSearcher(cmds.get(rowIndex + 1).get(1), outputFiles.get(rowIndex).get(1));
            searchBgModel.setWorkingDir(workingDir);

            SnpSearcher searchBgErrorModel = new SnpSearcher(cmds.get(rowIndex + 1).get(2), outputFiles.get(rowIndex).get(2));
            searchBgErrorModel.setWorkingDir(workingDir);

            try
            {

                Thread th2 = new Thread(searchExtended);
                Thread th3 = new Thread(searchBgModel);
                Thread th4 = new Thread(searchBgErrorModel);
                Thread[] threads = {th2, th3, th4};
                for (int i = 0; i < threads.length; i++)
                {
                    threads[i].start();
                }

                for (int i = 0; i < threads.length; i++)
                {
                    try
                    {
                        threads[i].join();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            rowIndex++;
        }

        // Types 1, 2 and 3 all run the child and parent-one groups together in one wave of six
        // processes; only type 2 adds the parent-two wave.
        if (analysisType > 0)
        {
            SnpSearcher searchExtendedChild = new SnpSearcher(cmds.get(rowIndex + 1).get(0), outputFiles.get(rowIndex).get(0));
            searchExtendedChild.setWorkingDir(workingDir);

            SnpSearcher searchBgModelChild = new SnpSearcher(cmds.get(rowIndex + 1).get(1), outputFiles.get(rowIndex).get(1));
            searchBgModelChild.setWorkingDir(workingDir);

            SnpSearcher searchBgErrorModelChild = new SnpSearcher(cmds.get(rowIndex + 1).get(2), outputFiles.get(rowIndex).get(2));
            searchBgErrorModelChild.setWorkingDir(workingDir);
            // Advanced between the two groups so the second three searchers read command row
            // rowIndex+1 and output group rowIndex of the next group.
            rowIndex++;

            SnpSearcher searchExtendedTumor = new SnpSearcher(cmds.get(rowIndex + 1).get(0),
                    outputFiles.get(rowIndex).get(0));
            searchExtendedTumor.setWorkingDir(workingDir);

            SnpSearcher searchBgModelTumor = new SnpSearcher(cmds.get(rowIndex + 1).get(1), outputFiles.get(rowIndex).get(1));
            searchBgModelTumor.setWorkingDir(workingDir);


            SnpSearcher searchBgErrorModelTumor = new SnpSearcher(cmds.get(rowIndex + 1).get(2), outputFiles.get(rowIndex).get(2));
            searchBgErrorModelTumor.setWorkingDir(workingDir);

            try
            {

                Thread th5 = new Thread(searchExtendedChild);
                Thread th6 = new Thread(searchBgModelChild);
                Thread th7 = new Thread(searchBgErrorModelChild);

                Thread th52 = new Thread(searchExtendedTumor);
                Thread th62 = new Thread(searchBgModelTumor);
                Thread th72 = new Thread(searchBgErrorModelTumor);
                Thread[] children = {th5, th6, th7, th52, th62, th72};
                for (int i = 0; i < children.length; i++)
                {
                    children[i].start();
                }

                for (int i = 0; i < children.length; i++)
                {
                    try
                    {
                        children[i].join();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            rowIndex++;
            // For a type 2 run with the single-sample group, this reads command row 4 and output
            // group 3.
            if (analysisType == 2)
            {
                try
                {
                    SnpSearcher searchExtendedParent = new SnpSearcher(cmds.get(rowIndex + 1).get(0), outputFiles.get(rowIndex).get(0));
                    searchExtendedParent.setWorkingDir(workingDir);

                    SnpSearcher searchBgModelParent = new SnpSearcher(cmds.get(rowIndex + 1).get(1), outputFiles.get(rowIndex).get(1));
                    searchBgModelParent.setWorkingDir(workingDir);

                    SnpSearcher searchBgErrorModelParent = new SnpSearcher(cmds.get(rowIndex + 1).get(2), outputFiles.get(rowIndex).get(2));
                    searchBgErrorModelParent.setWorkingDir(workingDir);

                    Thread th8 = new Thread(searchExtendedParent);
                    Thread th9 = new Thread(searchBgModelParent);
                    Thread th10 = new Thread(searchBgErrorModelParent);

                    Thread[] threads = {th8, th9, th10};
                    for (int i = 0; i < threads.length; i++)
                    {
                        threads[i].start();
                    }

                    for (int i = 0; i < threads.length; i++)
                    {
                        try
                        {
                            threads[i].join();
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }

        }

        // All three slots carry the default run's exit code, so combineVcfs reads every file
        // position of every group only when that run returned 0, and none otherwise; the exit
        // codes of the later waves are not consulted.
        return new int[]{searchDefault.getErrorCode(), searchDefault.getErrorCode(), searchDefault.getErrorCode()};

    }

    /**
     * Runs the three rows of cmds as three first-stage searches, each piping command 0 into
     * command 1 and writing file r of output group 0. For analysis types above 0 it then runs
     * command 2 of each row into group 1 and command 3 into group 2, and for type 2 command 4 into
     * group 3. Output groups here are indexed by stage and file positions by row, the transpose of
     * MultiModelSnpSearch. Returns the three first-stage exit codes.
     */
    public int[] ExploreSearchSpace(List<List<String[]>> cmds, List<List<String>> outputFiles) throws Exception
    {
        // Only the first output group is checked for size. The later stages need a group per stage
        // with three paths each and rows carrying enough commands; otherwise list access throws
        // IndexOutOfBoundsException, which escapes the method for the second and third groups and
        // is only printed for the fourth.
        List<String> file = outputFiles.get(0);
        if (cmds.size() < 3 || file.size() < 3)
        {
            throw new Exception("invalid command structure");
        }

        String[] cmdChild = cmds.get(0).get(0);
        String[] cmdTemp = cmds.get(0).get(1);
        String[] cmdExtendedTumor = cmds.get(1).get(0);
        String[] cmdTempTumor = cmds.get(1).get(1);

        String[] cmdExtendedParent = cmds.get(2).get(0);
        String[] cmdTempParent = cmds.get(2).get(1);

        String resultfile = file.get(0);
        String resultfileTumor = file.get(1);
        String resultfileParent = file.get(2);

        SnpSearcher searchChild = new SnpSearcher(cmdChild, cmdTemp, resultfile);
        searchChild.setWorkingDir(workingDir);

        SnpSearcher searchTumor = new SnpSearcher(cmdExtendedTumor, cmdTempTumor, resultfileTumor);
        searchTumor.setWorkingDir(workingDir);

        SnpSearcher searchParent = new SnpSearcher(cmdExtendedParent, cmdTempParent, resultfileParent);
        searchParent.setWorkingDir(workingDir);

        try
        {

            Thread th1 = new Thread(searchChild);
            Thread th2 = new Thread(searchTumor);
            Thread th3 = new Thread(searchParent);
            Thread[] threads = {th1, th2, th3};
            for (int i = 0; i < threads.length; i++)
            {
                threads[i].start();
            }

            for (int i = 0; i < threads.length; i++)
            {
                try
                {
                    threads[i].join();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Unlike MultiModelSnpSearch, one successful first-stage search is enough to count as
        // success.
        boolean success = (searchChild.getErrorCode() == 0 || searchTumor.getErrorCode() == 0 || searchParent.getErrorCode() == 0 ? true : false);
        if (!success)
        {
            snpsFound = false;
            ConsoleWriter.writeToFile(true, Messages.getMessage(151048));
        }

        int analysisType = params.getAnalysisType();
        if (analysisType > 0)
        {
            // third command of each row writes the second output group
            SnpSearcher searchSecond0 = new SnpSearcher(cmds.get(0).get(2), outputFiles.get(1).get(0));
            searchSecond0.setWorkingDir(workingDir);
            SnpSearcher searchSecond1 = new SnpSearcher(cmds.get(1).get(2), outputFiles.get(1).get(1));
            searchSecond1.setWorkingDir(workingDir);
            SnpSearcher searchSecond2 = new SnpSearcher(cmds.get(2).get(2), outputFiles.get(1).get(2));
            searchSecond2.setWorkingDir(workingDir);

            // fourth command of each row writes the third output group
            SnpSearcher searchThird0 = new SnpSearcher(cmds.get(0).get(3), outputFiles.get(2).get(0));
            searchThird0.setWorkingDir(workingDir);
            SnpSearcher searchThird1 = new SnpSearcher(cmds.get(1).get(3), outputFiles.get(2).get(1));
            searchThird1.setWorkingDir(workingDir);
            SnpSearcher searchThird2 = new SnpSearcher(cmds.get(2).get(3), outputFiles.get(2).get(2));
            searchThird2.setWorkingDir(workingDir);

            try
            {
                Thread th4 = new Thread(searchSecond0);
                Thread th5 = new Thread(searchSecond1);
                Thread th6 = new Thread(searchSecond2);
                Thread th7 = new Thread(searchThird0);
                Thread th8 = new Thread(searchThird1);
                Thread th9 = new Thread(searchThird2);
                Thread[] threads = {th4, th5, th6, th7, th8, th9};
                for (int i = 0; i < threads.length; i++)
                {
                    threads[i].start();
                }

                for (int i = 0; i < threads.length; i++)
                {
                    try
                    {
                        threads[i].join();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (analysisType == 2)
            {
                try
                {
                    SnpSearcher searchFourth0 = new SnpSearcher(cmds.get(0).get(4), outputFiles.get(3).get(0));
                    searchFourth0.setWorkingDir(workingDir);
                    SnpSearcher searchFourth1 = new SnpSearcher(cmds.get(1).get(4), outputFiles.get(3).get(1));
                    searchFourth1.setWorkingDir(workingDir);
                    SnpSearcher searchFourth2 = new SnpSearcher(cmds.get(2).get(4), outputFiles.get(3).get(2));
                    searchFourth2.setWorkingDir(workingDir);

                    Thread th10 = new Thread(searchFourth0);
                    Thread th11 = new Thread(searchFourth1);
                    Thread th12 = new Thread(searchFourth2);

                    Thread[] threads = {th10, th11, th12};
                    for (int i = 0; i < threads.length; i++)
                    {
                        threads[i].start();
                    }

                    for (int i = 0; i < threads.length; i++)
                    {
                        try
                        {
                            threads[i].join();
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Later-stage exit codes are not returned, so combineVcfs filters files only by the
        // first-stage results.
        return new int[]{searchChild.getErrorCode(), searchTumor.getErrorCode(), searchParent.getErrorCode()};
    }

    /**
     * @param outputFiles  list of output file name groups
     * @param errorCodes   array of error codes resulting from the caller runs.
     *                     Files whose error code is other than 0 are ignored
     * @param compareAlts  if true, entries at the same position are also told apart by their alts
     * @return combined vcf entries per output group; an element is null if none of its files could be read.
     */
    public ArrayList<List<VcfEntry>> combineVcfs(List<List<String>> outputFiles, int[] errorCodes, boolean compareAlts)
    {

        // For each group, files are merged into one list kept in comparator order: the first
        // non-empty file becomes the base list and is sorted, and each later file's entries are
        // binary-searched into it. A file is skipped when its position's error code is non-zero,
        // it does not exist or it fails to load. errorCodes needs at least as many elements as the
        // largest group has files.
        VcfEntryComparator comparator = new VcfEntryComparator(compareAlts);

        ArrayList<List<VcfEntry>> result = new ArrayList<List<VcfEntry>>();
        List<VcfEntry> vcfEntries = null;
        int errorCode = -1;

        for (int i = 0; i < outputFiles.size(); i++)
        {
            List<String> fileList = outputFiles.get(i);
            for (int j = 0; j < fileList.size(); j++)
            {
                errorCode = 0;
                // Indexed by file position j, not by group, so one code governs position j in
                // every group.
                if (errorCodes[j] == 0)
                {
                    String file = fileList.get(j);
                    List<VcfEntry> entries = null;
                    File f = null;
                    if ((f = new File(file)).exists())
                    {
                        try
                        {
                            VcfFileIterator iterator = new VcfFileIterator(file);
                            entries = iterator.load();
                            if (entries == null)
                            {
                                // A file that exists but cannot be loaded is skipped on its own;
                                // errorCodes is left as given, so the same position in every
                                // later group is still read.
                                errorCode = -1;
                                continue;
                            }
                        }
                        catch (Exception e)
                        {
                            errorCode = -1;
                            continue;
                        }
                        // An empty base is replaced by the next file's entries, so a group whose
                        // files are all empty gives an empty list, while a group where no file
                        // loaded gives null.
                        if (vcfEntries == null || vcfEntries.isEmpty())
                        {
                            vcfEntries = entries;
                            Collections.sort(vcfEntries, comparator);
                        }
                        else
                        {
                            List<VcfEntry> originalEntries = new ArrayList<VcfEntry>(entries);
                            for (int k = 0; k < originalEntries.size(); k++)
                            {
                                VcfEntry cc = originalEntries.get(k);
                                //binary search for same chromosome and position
                                int idx = Collections.binarySearch(vcfEntries, cc, comparator);
                                // A match keeps whichever entry has the strictly higher quality,
                                // so on a tie the entry already in the list wins, meaning the
                                // earliest file among equals.
                                if (idx >= 0)
                                {
                                    VcfEntry entry = vcfEntries.get(idx);
                                    if (cc.getQuality() > entry.getQuality())
                                    {
                                        vcfEntries.set(idx, cc);
                                    }
                                }
                                else
                                {
                                    // binarySearch returns -(insertion point) - 1 for a miss, so
                                    // -3 becomes index 2, which keeps vcfEntries sorted for the
                                    // next search.
                                    vcfEntries.add((idx * -1) - 1, cc);
                                }
                            }
                        }
                    }
                    else
                    {
                        errorCode = -1;
                    }

                }
            }
            // A group with no usable file adds null; vcfEntries is reset so the next group starts
            // from scratch.
            result.add(vcfEntries);
            vcfEntries = null;
        }
        boolean error = true;
        for (int i = 0; i < errorCodes.length; i++)
        {
            if (errorCodes[i] == 0)
            {
                error = false;
                break;
            }
        }

        if (error)
        {
            return result;
        }

        return result;
    }

    @Override
    public String getAlgoName()
    {
        return AlgoName;
    }

    @Override
    public IParams getParameters()
    {
        return params;
    }

    /**
     * Unlike the constructor, a mismatch or failed cast propagates, and exePath and workingDir are
     * not refreshed from the new parameters. params is assigned before the name check, so a
     * mismatched object stays assigned.
     */
    @Override
    public void setParameters(IParams parameters) throws Exception
    {
        try
        {
            params = (SNPCallerParameters) parameters;
            if (!params.getAlgoName().equalsIgnoreCase(AlgoName))
                throw new Exception("WRONG_PARAMETERS");
        }
        catch (Exception e)
        {
            throw e;
        }

    }

    /**
     * Always null; the produced files are exposed through GetOutPut.
     */
    @Override
    public HashMap<? extends Object, ? extends Object> getOutputInfo()
    {
        return null;
    }

    public String getExePath()
    {
        return exePath;
    }

    public static void main(String[] args)
    {

    }




    /**
     * Runs one command, or two piped together, through ProcessUtil with output going to
     * outputFile, and records the exit status for the thread that joins it. It keeps its own
     * workingDir, separate from the outer field, which must be set before the thread starts.
     */
    class SnpSearcher implements Runnable
    {
        private String[] first = null;
        private String[] second = null;
        private String outputFile = null;
        /**
         * Stays -1 until run finishes, so a searcher whose run failed before waitFor, or never
         * ran, reports -1; an IOException gives 1 and a normal finish gives the process exit code.
         */
        private int errorCode = -1;
        private String workingDir = null;

        public String getWorkingDir()
        {
            return workingDir;
        }

        public void setWorkingDir(String workingDir)
        {
            this.workingDir = workingDir;
        }

        public int getErrorCode()
        {
            return errorCode;
        }

        public void setErrorCode(int errorCode)
        {
            this.errorCode = errorCode;
        }

        public SnpSearcher(String[] firstCmd, String[] secondCmd, String outputFile)
        {
            this.first = firstCmd;
            this.second = secondCmd;
            this.outputFile = outputFile;
        }

        /**
         * Leaves second null, and run still passes it as the second element of the command array.
         */
        public SnpSearcher(String[] firstCmd, String outputFile)
        {
            this.first = firstCmd;
            this.outputFile = outputFile;
        }

        @Override
        public void run()
        {

            try
            {
                // A null workingDir makes new File throw NullPointerException, and a path with no
                // parent makes getParentFile return null; both end in the general catch with
                // errorCode -1.
                String dirPath = new File(this.workingDir).getParentFile().getAbsolutePath();
                boolean writeOutput = false;

                // Both commands go in one array, in order, for ProcessUtil to start and redirect
                // into outputFile.
                Process process = ProcessUtil.startPipedProcessesWithRedirect(dirPath, outputFile, writeOutput, new String[][]{first, second});


                // The error stream is drained byte by byte on a separate thread and echoed to
                // standard output, so the child process cannot block on a full stderr pipe while
                // waitFor waits; each byte is printed as one char.
                final InputStream is2 = process.getErrorStream();


                // echo the process error stream to the console
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        int ch = -1;
                        try
                        {
                            while ((ch = is2.read()) != -1)
                            {
                                System.out.print((char) ch);
                            }
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }).start();
                // Blocks until the returned process exits; an interruption here lands in the
                // general catch and sets -1.
                errorCode = process.waitFor();

            }
            catch (IOException e)
            {
                e.printStackTrace();
                errorCode = 1;
            }
            catch (Exception e)
            {
                errorCode = -1;
            }

        }

    }

    /**
     * Nothing to prepare; always reports success.
     */
    @Override
    public boolean PreProcess()
    {
        return true;
    }

    /**
     * Returns the live listOfoutputs, not a copy; after Process, index 0 of each group is the
     * merged file or null, and the other two name intermediate files that Process tried to delete.
     */
    @Override
    public Object GetOutPut()
    {
        return listOfoutputs;


    }

    /**
     * Orders VcfEntry by their natural order, optionally also by their alts
     */
    public class VcfEntryComparator implements Comparator<VcfEntry>
    {

        /**
         * Fixed at construction; Process asks combineVcfs for false on the model outputs and true
         * on the known-variant outputs.
         */
        final boolean compareAlts;

        VcfEntryComparator(boolean compareAlts)
        {
            this.compareAlts = compareAlts;
        }

        public int compare(VcfEntry o1, VcfEntry o2)
        {
            // Entries are ordered by VcfEntry's own compareTo first; the alts string only breaks
            // ties when compareAlts is true, so with false two entries at the same position
            // compare equal and merge in combineVcfs.
            int result = o1.compareTo(o2);
            if (0 != result) return result;
            else
                return compareAlts ? o1.getAltsStr().compareTo(o2.getAltsStr()) : 0;

        }
    }

}
