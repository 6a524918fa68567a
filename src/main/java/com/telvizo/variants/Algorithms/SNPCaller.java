/*
 * Runs BAQSNPCALLER jobs. The constructor checks that the job parameters name this algorithm.
 * PreProcess queues a samtools task when the parameters are samtools parameters, and Process runs
 * each queued task and then a variant interpretation step on the shared fork/join pool. When
 * interpretation returns entries and the analysis type is 0, the entries for the input sample are
 * written as a VCF file to the configured output path. Queued tasks come from PreProcess or
 * setSnpCallerTasks, and Process rewrites snpsFound and params as it goes, so both reflect the
 * last task handled.
 */
package com.telvizo.variants.Algorithms;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.mutation.application.SureCallFJPool;
import com.telvizo.variants.Algorithms.params.IParams;
import com.telvizo.variants.Algorithms.params.SNPCallerParameters;
import com.telvizo.variants.Algorithms.params.SamtoolsParameters;
import com.telvizo.variants.Algorithms.tasks.ISureCallTask;
import com.telvizo.variants.Algorithms.tasks.SamtoolsTask;
import com.telvizo.variants.Algorithms.tasks.VariantInterpretationTask;
import com.telvizo.variants.common.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

import org.apache.log4j.Logger;

public class SNPCaller implements Algorithm {
    /**
     * Job parameters; Process replaces them with the parameters returned by the interpretation
     * step whenever it writes output.
     */
    private SNPCallerParameters params= null;
    /**
     * A parameter set must carry this name, compared ignoring case, for the constructor and
     * setParameters to accept it.
     */
    private String AlgoName="BAQSNPCALLER";
    private static final String WRONG_PARAMETERS="wrong parameters";
    private static Logger objLogger = Logger
            .getLogger(SNPCaller.class.getName());
    
     /**
      * whether any SNP entries were found.
      */
    private  boolean snpsFound=false;

    /**
     * @return the snpsFound
     */
    public boolean isSnpsFound() {
        return snpsFound;
    }
    
    /**
     * @param snpsFound the snpsFound to set
     */
    public void setSnpsFound(boolean snpsFound) {
        this.snpsFound = snpsFound;
    }
    private String exePath=null;
    
    /**
     * Process runs these in list order and casts each to SamtoolsTask, so any other task type
     * raises an exception there, which ends the loop with a false result.
     */
    private List<ISureCallTask> snpCallerTasks;
    
    public SNPCaller(IParams jobparams) {
        // A failed cast, a null name or a name mismatch is printed and swallowed, so the object is
        // still built; the task list is created only when the check passes.
        try
        {
            params = (SNPCallerParameters)jobparams; 
            if(!params.getAlgoName().equalsIgnoreCase(AlgoName))
                throw new Exception(WRONG_PARAMETERS);
            snpCallerTasks=new ArrayList<ISureCallTask>();
        }catch(Exception e)
        {
            e.printStackTrace();
            
        }
    }

    @Override
    public boolean PreProcess() {
        // Only samtools parameters yield a task; any other parameter type queues nothing and still
        // returns true. Each call appends another task, so calling it twice makes Process run the
        // same job twice.
        if(params instanceof SamtoolsParameters)
        {
            try {
                SamtoolsTask task=new SamtoolsTask((SamtoolsParameters)params);
                snpCallerTasks.add(task);
                
            } catch (Exception e) {
               e.printStackTrace();
               // A failure while building the task is reported as false, with nothing queued.
               return false;
            }
        }
        return true;
    }

    @Override
    public boolean Process() throws IOException,InterruptedException {
        objLogger.debug(PipelineUtil.getDebugMsg(1130, "Process"));
        boolean retCode=true;
        
        try {
        // Tasks run one after another: each invoke waits for completion, so a task's output is
        // ready on the line after its invoke.
        ForkJoinPool pool  = SureCallFJPool.GetFJPool();
        for(int i=0;i<snpCallerTasks.size();i++)
        {
            SamtoolsTask task=(SamtoolsTask)snpCallerTasks.get(i);
            
            if(task!=null)
            {
                pool.invoke(task);
                List<String> list=task.getOutputVcf();
                // The interpretation step takes the samtools parameters and the VCF output paths
                // produced by the task that has just finished.
                VariantInterpretationTask variantInterTask=new VariantInterpretationTask(task.getSamtoolsParameters(),list);
                pool.invoke(variantInterTask);
                // Entries are looked up by sample name below; a null or empty map counts as no
                // SNPs found for this task.
                HashMap map=(HashMap)variantInterTask.getEntries();
                SamtoolsParameters parameters=variantInterTask.getSamtoolsParameters();
                
                if(map!=null && !map.isEmpty())
                {
                    snpsFound=true;
                    
                    // Only analysis type 0 writes output; other types set snpsFound but write
                    // nothing.
                    switch(params.getAnalysisType())
                    {
                    case 0:
                    {
                        // If the sample name is not a key in the map, the list is null and write
                        // throws, which the outer catch turns into a false result.
                        List<VcfEntry> fprEntryList=(List<VcfEntry>)map.get(parameters.getSureCallInputFile().getSampleInfo().getSampleName());
                        write(parameters.getOutputFiles(),fprEntryList);
                        // From here on, getParameters returns the interpretation step's
                        // parameters.
                        params=parameters;
                        break;
                    }
                    default:
                        break;
                }
            }
                else
                {
                    // An empty result makes the whole call return false but does not stop the
                    // remaining tasks.
                    snpsFound=false;
                    retCode=false;
                }
                
                // Cleanup runs whether or not entries were found; any value equal to y, ignoring
                // case, deletes the samtools output folder.
                if(parameters.getCleanup().equalsIgnoreCase("y"))
                {
                    Utils.deleteFolder(new File(parameters.getSamtoolsOutPutFolderPath()));
                }
                
            }
        }
        }catch(Exception e)
        {
            // Any exception, including an I/O error while writing, ends the loop and is reported
            // only as false; tasks after the failing one are not run.
            retCode=false;
        }

        objLogger.debug(PipelineUtil.getDebugMsg(1131, "Process"));
        
        return retCode;
    }
    
    /**
     * Overwrites fileName with a VCF: the header taken from the first entry's file iterator, then
     * one line per entry from VcfEntry.toString, each also echoed to standard output. An empty
     * list leaves an empty file, since the header comes only from an entry.
     */
    public void write(String fileName,
            List<VcfEntry> tumorOnlyVcf) throws IOException {
        BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
        int index = 0;
        int count = 0;
        boolean writeHeader = true;
        for (VcfEntry vcfEntry : tumorOnlyVcf) {
            if(writeHeader){
            writer.write(vcfEntry.getVcfFileIterator().getHeader());
            writer.write("\n");
            writeHeader = false;
            }
           
            String vcfLine = vcfEntry.toString();
            String toBeWritten = vcfLine+"\n";
            System.out.println(toBeWritten);
            writer.write(toBeWritten);
            count++;
        }
        writer.close();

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

    @Override
    public void setParameters(IParams jobparams) throws Exception
    {
        try
        {
        // Same check as the constructor, but the error reaches the caller; the task list is not
        // touched, so tasks queued under earlier parameters remain.
        params =(SNPCallerParameters) jobparams;
        if(!params.getAlgoName().equalsIgnoreCase(AlgoName))
            throw new Exception(WRONG_PARAMETERS);
        }catch(Exception e)
        {
            throw e; 
        }
    }

    @Override
    public HashMap<? extends Object, ? extends Object> getOutputInfo() {
        // Results go to the file written in Process; no output map is returned here.
        return null;
    }

    /**
     * @return the exePath
     */
    public String getExePath() {
        return exePath;
    }

    /**
     * @param exePath the exePath to set
     */
    public void setExePath(String exePath) {
        this.exePath = exePath;
    }

    @Override
    public Object GetOutPut() {
        return null;
    }

    /**
     * @return the snpCallerTasks
     */
    public List<ISureCallTask> getSnpCallerTasks() {
        return snpCallerTasks;
    }

    /**
     * @param snpCallerTasks the snpCallerTasks to set
     */
    public void setSnpCallerTasks(List<ISureCallTask> snpCallerTasks) {
        this.snpCallerTasks = snpCallerTasks;
    }
    
}
