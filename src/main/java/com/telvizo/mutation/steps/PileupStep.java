/*
 * Runs a pileup batch file for one sample as a separate process within a Spring Batch step.
 * beforeStep fills the paths from the SAM_TOOL_DIR property and the job's execution context.
 * getArguments and getWorkingDir supply the inherited startProcess with the command line and the
 * directory. execute fails the step if startProcess reports failure.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.utility.PipelineUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * The command field is not filled in beforeStep, so it must come from setCommand, for example
 * through configuration, before execute runs.
 */
public class PileupStep extends AbstractExecuteStepInNewProcess implements Tasklet, StepExecutionListener {

    private static Logger objLogger = Logger.getLogger(PileupStep.class.getName());

    private String samToolExePath;
    private String batchFile;
    private String command;
    private String genomeReferencePath;
    private ArrayList<String> inputBAMFilePaths;
    private String outPutFilePath;

    public String getSamToolExePath() {
        return samToolExePath;
    }

    public void setSamToolExePath(String samToolExePath) {
        this.samToolExePath = samToolExePath;
    }

    public String getBatchFile() {
        return batchFile;
    }

    public void setBatchFile(String batchFile) {
        this.batchFile = batchFile;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getGenomeReferencePath() {
        return genomeReferencePath;
    }

    public void setGenomeReferencePath(String genomeReferencePath) {
        this.genomeReferencePath = genomeReferencePath;
    }

    public ArrayList<String> getInputBAMFilePaths() {
        return inputBAMFilePaths;
    }

    public void setInputBAMFilePaths(ArrayList<String> inputBAMFilePaths) {
        this.inputBAMFilePaths = inputBAMFilePaths;
    }

    public String getOutPutFilePath() {
        return outPutFilePath;
    }

    public void setOutPutFilePath(String outPutFilePath) {
        this.outPutFilePath = outPutFilePath;
    }

    @Override
    public void beforeStep(StepExecution stepExecution) {
        objLogger.debug(PipelineUtil.getDebugMsg(1130, "beforeStep"));
        
        String samToolDir = PipelineUtil.getProperty("SAM_TOOL_DIR");
        File samToolFolder = new File(samToolDir);
        // Only its parent directory is used, as the working directory, so the process runs inside
        // SAM_TOOL_DIR.
        this.samToolExePath= new File(samToolFolder,"AgtSeqUtils.exe").getAbsolutePath();
        this.batchFile = new File(samToolFolder,"mpileup.bat").getAbsolutePath();
        ExecutionContext executionContext = stepExecution.getJobExecution().getExecutionContext();
        // An absent genomeReferencePath entry makes new File throw a NullPointerException, so an
        // earlier step must have put it in the job context.
        String genomeFilePath = (String) executionContext.get("genomeReferencePath");
        this.genomeReferencePath = new File(genomeFilePath).getAbsolutePath();
        // This is read as a list, but only its first path is passed to the batch file.
        this.inputBAMFilePaths = (ArrayList<String>) executionContext.get("outputBAMFilePath");
        
        // Plain concatenation with no separator: "C:/jobs/j1/" plus "S1" gives
        // "C:/jobs/j1/S1.vcf". The jobOutputDir value must already end with a separator.
        String outputVcfFile = (String) executionContext.get("jobOutputDir")+executionContext.get("SAMPLE_ID")+".vcf";
        this.outPutFilePath = new File(outputVcfFile).getAbsolutePath();
        objLogger.debug(PipelineUtil.getDebugMsg(1131, "beforeStep"));
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        objLogger.debug(PipelineUtil.getDebugMsg(1130, "execute"));
        // A false result becomes an IllegalStateException, which Spring Batch records as a failed
        // step.
        if (!startProcess()) {
            throw new IllegalStateException("Batch file did not complete successfully: " + batchFile);
        }
        objLogger.debug(PipelineUtil.getDebugMsg(1131, "execute"));
        return RepeatStatus.FINISHED;
    }

    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {
        // Always reports COMPLETED. A failure shows up through the exception thrown by execute,
        // not through this status.
        return ExitStatus.COMPLETED;
    }

    @Override
    public List<String> getArguments() {
        objLogger.debug(PipelineUtil.getDebugMsg(1130, "getArguments"));
        // The order matters, because the batch file takes them as positional arguments: batch
        // file, command, reference, first BAM, output VCF.
        List<String> args = new ArrayList<String>();
        args.add(this.batchFile);
        args.add(this.command);
        args.add(this.genomeReferencePath);
        args.add(this.inputBAMFilePaths.get(0));
        args.add(this.outPutFilePath);
        objLogger.debug(PipelineUtil.getDebugMsg(1131, "getArguments"));
        return args;
    }

    @Override
    public File getWorkingDir() {
        return new File(this.samToolExePath).getParentFile();
    }

    @Override
    public String getClassName() {
        return PileupStep.class.getSimpleName();
    }

}
