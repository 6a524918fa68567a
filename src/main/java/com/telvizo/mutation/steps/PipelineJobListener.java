/*
 * Prepares the shared job arguments before a job runs and saves results and status after it ends.
 * beforeJob loads saved arguments from SureCallJobArgs.json in the output folder, or builds new
 * ones from the folder. It copies them into the injected SureCallJobArguements and configures the
 * console, proxy, tray and S3 upload. afterJob saves the arguments as JSON, locally or with an S3
 * path followed by an upload. It then decides between COMPLETED and FAILED and overrides the job's
 * exit status with that choice. setSureCallJobArgs must be called before beforeJob, because its
 * fields are filled in place.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.job.util.MutationJobUtil;
import com.telvizo.genepanel.job.util.S3UploadJobUtil;
import com.telvizo.genepanel.proxy.ProxyUtil;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFileAdapter;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.SystemTrayIcon;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.surecall.SamBamUtil;
import com.telvizo.utils.ConsoleWriter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;
import org.springframework.batch.core.JobParameter;

/**
 * PipelineJobListener contains methods that are called before and after a job
 * runs.
 */
public class PipelineJobListener implements JobExecutionListener {

    private SureCallJobArguements sureCallJobArgs;
    private String jobOutputDir;
    /**
     * Defaults to true. A showSystemTrayStatus job parameter replaces it.
     */
    private boolean showSystemTrayStatus = true;
    /**
     * Set in beforeJob and read in afterJob to pick the re-annotation messages, so the two calls
     * must happen on the same listener instance.
     */
    private boolean isReAnnotationJob;

    private S3UploadJobUtil uploadUtil;

    public S3UploadJobUtil getUploadUtil() {
        return uploadUtil;
    }

    public void setUploadUtil(S3UploadJobUtil uploadUtil) {
        this.uploadUtil = uploadUtil;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeJob(JobExecution jobExecution) {
        try {

            // The jobOutputDir parameter is required. Without it, getValue() on null throws before
            // anything else is set.
            JobParameter jobOutputDirParam = jobExecution.getJobParameters()
                    .getParameters().get("jobOutputDir");
            jobOutputDir = (String) jobOutputDirParam.getValue();

            /*
             * Read property showSystemTrayStatus from job parameter.
             */

            if (jobExecution.getJobParameters().getParameters()
                    .get("showSystemTrayStatus") != null) {
                // Boolean.valueOf yields true only for "true" in any letter case. Any other string
                // turns the tray messages off.
                this.showSystemTrayStatus = Boolean
                        .valueOf((String) (jobExecution.getJobParameters()
                                .getParameters().get("showSystemTrayStatus"))
                                .getValue());
            }

            // A missing or unreadable JSON file gives null, which makes the arguments be rebuilt
            // from the job folder instead.
            SureCallJobArguements savedJobArgs = generateSurecallJobArguments(jobOutputDir);
            if (savedJobArgs == null) {
                sureCallJobArgs.setJobArguements(getJobArgument(jobOutputDir));
                sureCallJobArgs.setJobFolderPath(jobOutputDir);
            } else {
                createSureCallJobArgument(jobOutputDir,
                        savedJobArgs);
            }

            isReAnnotationJob = jobExecution.getJobInstance()
                    .getJobName().equalsIgnoreCase("reAnnotationJob");

            JobArguments jobArguements = sureCallJobArgs.getJobArguements();
            String workType = Messages.getMessage(150607);
            String messageStatus = workType
                    + Messages.getMessage(150608);

            if (isReAnnotationJob) {

                ConsoleWriter
                        .setConsoleFile("reAnnotationJob.txt");

                messageStatus = workType
                        + Messages.getMessage(152556);
            }
            // Only FileNotFoundException is caught below, so this RuntimeException escapes
            // beforeJob.
            if (jobArguements != null) {
                final String jobName = jobArguements.getJobName();

                // job type 5 shows no system tray message
                if (jobArguements.getJobType() != 5) {
                    if (showSystemTrayStatus)
                        new SystemTrayIcon().displaySytemTray(
                                messageStatus, jobName);
                }
            } else {
                throw new RuntimeException(
                        "Job arguments are null or empty.");
            }
            // ConsoleWriter is pointed at the output folder only after the re-annotation console
            // file has been chosen above.
            ConsoleWriter.setFolderPath(jobOutputDir);
            ProxyUtil.getSetProxySetting();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (getUploadUtil() != null) {
            getUploadUtil().setUpS3uploadSettings(jobExecution,
                    sureCallJobArgs.getJobArguements(), jobOutputDir);
        }
    }

    /**
     * Loads job.properties from the job folder, sets or replaces "status", and writes the whole
     * file back with an empty comment. If no stream can be opened, nothing is written.
     */
    private void saveJobStatusInJobProperties(String jobStatus){
    	String jobPropFile = this.sureCallJobArgs.getJobFolderPath()+"/job.properties";
        InputStream inputStream = SamBamUtil.getStreamReader(jobPropFile);
        if (inputStream != null) {
        	Properties prop = new Properties();
			try {
				prop.load(inputStream);
				prop.put("status", jobStatus);
				prop.store(new FileOutputStream(jobPropFile), "");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
    }
    
    @Override
    public void afterJob(JobExecution jobExecution) {
        String workType = Messages.getMessage(150609);
        if (isReAnnotationJob)
            workType = Messages.getMessage(152557);

        ExitStatus jobExitStatus = ExitStatus.COMPLETED;

        // S3 handling applies only when beforeJob has set up an S3 folder key. Otherwise the
        // arguments are only saved locally.
        if (getUploadUtil() != null && getUploadUtil().getS3FolderKey() != null) {
        	
        	// The status is "Failed" only when failure exceptions were recorded. An exit status of
        	// FAILED with no exceptions still saves "Completed" here.
        	saveJobStatusInJobProperties(jobExecution.getAllFailureExceptions().isEmpty()?"Completed":"Failed");
            MutationJobUtil.saveSureCallJobArgsJSONWithS3Path(
                    sureCallJobArgs, getUploadUtil().getS3FolderURL(sureCallJobArgs.getJobArguements()));
            ArrayList<String> fileNames = new ArrayList<String>();
            // Called with an empty list. Which files are sent is decided inside the upload
            // utility.
            getUploadUtil().uploadToS3Bucket(fileNames);
        } else {
            MutationJobUtil.saveSureCallJobArgumentJSON(sureCallJobArgs);
        }

        // Either a recorded failure exception or an existing FAILED exit status marks the job as
        // failed.
        if (!jobExecution.getAllFailureExceptions().isEmpty()
                || (jobExecution.getExitStatus() != null && jobExecution
                        .getExitStatus().equals(ExitStatus.FAILED))) {
            workType = Messages.getMessage(151469);
            jobExitStatus = ExitStatus.FAILED;

            ConsoleWriter.writeToFile(true,
                    Messages.getMessage(151404));
            if (isReAnnotationJob)
                workType = Messages.getMessage(152558);
        }
        /*
         * Display system tray message if it is not a Online Annotation job and
         * showSystemTrayStatus is true
         */
        try {
            if (sureCallJobArgs.getJobArguements().getJobType() != 5
                    && showSystemTrayStatus) {
                new SystemTrayIcon().displaySytemTray(Messages.getMessage(150607) + workType,
                        getSureCallJobArgs().getJobArguements().getJobName());
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        // This overwrites whatever exit status the job had with COMPLETED or FAILED as decided
        // above.
        jobExecution.setExitStatus(jobExitStatus);
    }

	/**
	 * Copies each saved field onto the existing sureCallJobArgs instance instead of replacing it,
	 * so any other holder of that object sees the loaded values. The folder path is taken from the
	 * current jobOutputDir, not from the saved JSON.
	 */
	private void createSureCallJobArgument(String jobOutputDir,SureCallJobArguements surecallJobArgTmp) {
		this.sureCallJobArgs.setAlignerSuccess(surecallJobArgTmp.isAlignerSuccess());
		this.sureCallJobArgs.setAnalysisType(surecallJobArgTmp.getAnalysisType());
		this.sureCallJobArgs.setAnalyzableCoverageList(surecallJobArgTmp.getAnalyzableCoverageList());
		this.sureCallJobArgs.setCanProceed(surecallJobArgTmp.canProceed());
		this.sureCallJobArgs.setEffectsConfig(surecallJobArgTmp.getEffectsConfig());
		this.sureCallJobArgs.setInputFiles(surecallJobArgTmp.getInputFiles());
		this.sureCallJobArgs.setJobArguements(surecallJobArgTmp.getJobArguements());
		this.sureCallJobArgs.setJobFolderPath(jobOutputDir);
		this.sureCallJobArgs.setKnownEntries(surecallJobArgTmp.getKnownEntries());
		this.sureCallJobArgs.setLoaded(surecallJobArgTmp.isLoaded());
		this.sureCallJobArgs.setMergeBAMFile(surecallJobArgTmp.isMergeBAMFile());
		this.sureCallJobArgs.setNewSnppet(surecallJobArgTmp.isNewSnppet());
		this.sureCallJobArgs.setOutputVCFList(surecallJobArgTmp.getOutputVCFList());
		this.sureCallJobArgs.setOutputCNVList(surecallJobArgTmp.getOutputCNVList());
		this.sureCallJobArgs.setrGMap(surecallJobArgTmp.getrGMap());
		this.sureCallJobArgs.setSNPSFound(surecallJobArgTmp.getSNPSFound());
		this.sureCallJobArgs.setTsTVResult(surecallJobArgTmp.getTsTVResult());
		this.sureCallJobArgs.setVariantReportVCFList(surecallJobArgTmp.getVariantReportVCFList());
		
	}

	/**
     * Gets the JobArguments for the given job folder
     * 
     * @param jobPath
     *            Location of the job folder
     * @return JobArguments JobArguments
     * @throws FileNotFoundException
     */
    private JobArguments getJobArgument(String jobPath)
            throws FileNotFoundException {
        JobArguments jobArgument = JobArguments.generateJobArguments(new File(jobPath));

        // Falls back to the given path when the generated arguments carry no job folder.
        if(jobArgument.getJobFolder() == null) {
        	jobArgument.setJobFolder(jobPath);
        }

        return jobArgument;
    }
    
    private SureCallJobArguements generateSurecallJobArguments(String jobPath) {

        SureCallJobArguements jobArguements = null;

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(AbstractSureCallDataFile.class,
                new AbstractSureCallDataFileAdapter());
		builder.excludeFieldsWithoutExposeAnnotation();
        builder.serializeNulls();
		Gson gson = builder.create();
		
        File jobFile = new File(jobPath + File.separator
                + "SureCallJobArgs.json");
        
        try (InputStreamReader reader = new InputStreamReader(
                new FileInputStream(jobFile), "UTF-8")) {

            jobArguements = gson.fromJson(reader,
                    SureCallJobArguements.class);

        } catch (IOException e) {
        	jobArguements = null;
        }
        return jobArguements;
    }

    public SureCallJobArguements getSureCallJobArgs() {
        return sureCallJobArgs;
    }

    public void setSureCallJobArgs(SureCallJobArguements sureCallJobArgs) {
        this.sureCallJobArgs = sureCallJobArgs;
    }

}
