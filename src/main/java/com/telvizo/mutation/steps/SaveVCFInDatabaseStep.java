/*
 * Persists a finished job's results. beforeStep runs first: it computes CRC32 checksums of the
 * output VCF, CNV and, when enabled, translocation VCF files, keyed by file name, and caches the
 * job arguments. execute relies on both of those. It saves the checksums, sample results,
 * translocation results and applied ruleset through SaveResult with the injected DAOs. afterStep
 * updates the job status for re-annotation runs. main starts the saveStep job from the command
 * line.
 */
package com.telvizo.mutation.steps;

import com.telvizo.framework.converter.IVcfConverter;
import com.telvizo.genepanel.constants.ApplicationConfig;
import com.telvizo.genepanel.entities.dao.IGPREntityDao;
import com.telvizo.genepanel.entities.jdbcDao.JDBCWebJobDao;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.job.SaveResult;
import com.telvizo.genepanel.job.util.MutationJobUtil;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.utils.ConsoleWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.launch.support.CommandLineJobRunner;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class SaveVCFInDatabaseStep extends BasicStep {

	static Logger objLogger = Logger.getLogger(SaveVCFInDatabaseStep.class
			.getName());
	/**
	 * The same list as the job's output VCF list, captured in beforeStep and passed to
	 * saveResultInDB.
	 */
	private List<String> outVCFForEffects;
	private JobArguments jobArgument;
	private IGPREntityDao jobDao;
	private IGPREntityDao userDao;
	private IGPREntityDao triageDao;
	private IGPREntityDao customVcfDao;
	private IVcfConverter converter;
	/**
	 * Receives the translocation VCF path only when that file exists, so it may stay empty.
	 */
	private List<String> translocationVCFFilePath=new ArrayList<>();
	
	/**
	 * Keyed by bare file name, so two paths with the same name keep only the last checksum
	 * computed.
	 */
	private HashMap<String, String> fileCheckSum=new HashMap<>();
	
	@Override
	public void beforeStep(StepExecution stepExecution) {
		objLogger.debug(PipelineUtil.getDebugMsg(
				1130, "beforeStep"));
		if(null!=sureCallJobArgs.getOutputVCFList()){
			populateCheckSumForFile(sureCallJobArgs.getOutputVCFList(),fileCheckSum);
		}
		if(null!=sureCallJobArgs.getOutputCNVList()){
			populateCheckSumForFile(sureCallJobArgs.getOutputCNVList(),fileCheckSum);
		}
		if(PipelineUtil.runtransLocation(sureCallJobArgs)){
			// Built as job folder + separator + SAMPLE_ID + "_translocation.vcf", for example
			// SAMPLE_ID "S7" gives ".../S7_translocation.vcf".
			String translocationFilePath=sureCallJobArgs.getJobArguements().getJobFolder()+File.separator+(String)sureCallJobArgs.getJobArguements().getJobProperties().get("SAMPLE_ID")+"_translocation.vcf";
			File f= new File(translocationFilePath);
			if(f.exists()){
				translocationVCFFilePath.add(translocationFilePath);
			}
			// With an empty list, no checksum is added.
			populateCheckSumForFile(translocationVCFFilePath,fileCheckSum);
		}
		jobArgument = getSureCallJobArgs().getJobArguements();
		outVCFForEffects = getSureCallJobArgs().getOutputVCFList();
		ConsoleWriter.writeToFile(true,  Messages
				.getMessage(151466)
				+ " " + Messages.getMessage(150461));
		objLogger.debug(PipelineUtil.getDebugMsg(
				1131, "beforeStep"));
	}
	/**
	 * The try wraps the whole loop, so one unreadable file stops the remaining files in that list,
	 * while checksums already stored stay. Values are stored as decimal strings.
	 */
	private void populateCheckSumForFile(List<String> filePaths,HashMap<String,String> fileCheckSum) {
		try {
			for(String filePath:filePaths){
				File f=new File(filePath);
				long checksum = FileUtils.checksumCRC32(f);
				fileCheckSum.put(f.getName(), checksum + "");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public RepeatStatus execute(StepContribution stepcontribution,
			ChunkContext chunkContext) throws Exception {
		
		objLogger.debug(PipelineUtil.getDebugMsg(
				1130, "execute"));
		ISureCallDataFile sureCallDataFile = jobArgument.getSureCallDataFile();
		
		// Checksums are saved before results, using the job ID from the job arguments.
		SaveResult.saveCheckSumForFile(sureCallJobArgs.getJobArguements().getJobID(),fileCheckSum,jobDao);
		SaveResult.saveResultInDB(sureCallDataFile, jobDao, customVcfDao,
				outVCFForEffects, jobArgument, converter,"INSERT_SAMPLE_INFO_INTO_JOB_PROPERTIES_TABLE",sureCallJobArgs);
		// Repeats the check from beforeStep; the path list is empty when the translocation file
		// was missing.
		if(PipelineUtil.runtransLocation(sureCallJobArgs)){
		 String jobID=sureCallJobArgs.getJobArguements().getJobID();
			SaveResult.saveTransResultsInDB(translocationVCFFilePath,jobDao,
					customVcfDao,jobID,jobArgument,converter,"INSERT_SAMPLE_INFO_INTO_JOB_PROPERTIES_TABLE");
		}
		SaveResult.saveAppliedRulesetInDB(sureCallJobArgs.getJobArguements(),
				jobDao, triageDao, userDao, sureCallJobArgs.getJobFolderPath());
		objLogger.debug(PipelineUtil.getDebugMsg(
				1131, "execute"));
		return RepeatStatus.FINISHED;
	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		// Only a job named reAnnotationJob (any case) gets status 1. If the first update throws,
		// it retries with the user ID looked up through userDao.
		if(stepExecution.getJobExecution().getJobInstance().getJobName().equalsIgnoreCase("reAnnotationJob")){
			try {
				MutationJobUtil.updateJobStatus(jobDao,
						sureCallJobArgs.getJobArguements().getJobID(),1);	
			} catch (Exception e) {
				String userId=PipelineUtil.getUserId(sureCallJobArgs
						.getJobArguements().getUserName(),sureCallJobArgs
						.getJobArguements().getUserDomain(),userDao);
				MutationJobUtil.updateJobStatus(jobDao,
						sureCallJobArgs.getJobArguements().getJobID(),1,userId);
				}
		}
		ConsoleWriter.writeToFile(
				true,
				Messages.getMessage(151466) + " "
						+ Messages.getMessage(150462));
		return ExitStatus.COMPLETED;
	}

	public IVcfConverter getConverter() {
		return converter;
	}

	public void setConverter(IVcfConverter converter) {
		this.converter = converter;
	}

	public IGPREntityDao getJobDao() {
		return jobDao;
	}

	/**
	 * A JDBCWebJobDao also receives the job folder, which needs the job arguments to be set before
	 * this setter is called.
	 */
	public void setJobDao(IGPREntityDao jobDao) {
		this.jobDao = jobDao;
		if (this.jobDao instanceof JDBCWebJobDao) {
			((JDBCWebJobDao) this.jobDao).setJobFolderPath(getSureCallJobArgs()
					.getJobArguements().getJobFolder());
		}
	}

	public IGPREntityDao getCustomVcfDao() {
		return customVcfDao;
	}

	public void setCustomVcfDao(IGPREntityDao customVcfDao) {
		this.customVcfDao = customVcfDao;
	}

	public IGPREntityDao getTriageDao() {
		return triageDao;
	}

	public void setTriageDao(IGPREntityDao triageDao) {
		this.triageDao = triageDao;
	}

	public IGPREntityDao getUserDao() {
		return userDao;
	}

	public void setUserDao(IGPREntityDao userDao) {
		this.userDao = userDao;
	}
	/**
	 * Loads the properties and redirects logging, then runs the saveStep job from
	 * Pipeline-context.xml. The TIME parameter gives each launch distinct job parameters, so
	 * Spring Batch creates a new job instance every time.
	 */
	public static void main(String[] args) throws IOException {
	
		ApplicationConfig.setApplicationConfigFile("/config/mutationPipeline.properties");
		setupLogger();
		final List<String> argsList = new ArrayList<String>();
		
		argsList.add("/Pipeline-context.xml");
		argsList.add("saveStep");

		
		
		argsList.add("TIME=" +new Date().getTime());
		argsList.add("jobOutputDir=\\\\storage-host.example\\CommonStorage\\WorkflowOutput\\BC_K562_12Sep2018_14_58_53_581");
		
		try {
			CommandLineJobRunner.main(argsList.toArray(new String[argsList.size()]));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Points the log4j2 file appender at process.log and redirects System.out and System.err to
	 * output.log and error.log in a fixed folder, so console output stops appearing after this
	 * call.
	 */
	private static void setupLogger() throws IOException, FileNotFoundException {
		String basePath = "\\\\storage-host.example\\CommonStorage\\WorkflowOutput\\BC_K562_12Sep2018_14_58_53_581";
		PipelineUtil.configureLog4j2(
				"/config/log4j2.properties",
				"log4j.appender.MUTATION.Threshold",
				new File(basePath, "process.log").getAbsolutePath());

		PrintStream outputLogStream = new PrintStream(new File(basePath,
				"output.log"));
		System.setOut(outputLogStream);

		PrintStream errorLogStream = new PrintStream(
				new File(basePath, "error.log"));
		System.setErr(errorLogStream);

	}
}
