/*
 * Works as the AIO-only version of the CNV annotation step, with the pair-CNV flag fixed to false
 * and the AIO flag to true. It does not read either flag from the job. beforeStep loads the CNV
 * file list, the job folder, the cytoband forest and the OMIM path. execute passes them to an
 * AioCnvVariationReportGenerator along with a ForkJoinPool, per-file iterators and writers, and
 * two latches. The step then waits on the latch, drains the pool, closes the streams and moves
 * annotated_segments.seg over the first CNV file.
 */
package com.telvizo.mutation.steps;

import ca.mcgill.mcb.pcingola.interval.tree.IntervalForest;

import com.telvizo.genepanel.constants.ApplicationConfig;
import com.telvizo.genepanel.job.AnalysisType;
import com.telvizo.genepanel.job.util.MASTRAnnotationUtil;
import com.telvizo.genepanel.job.util.MutationJobUtil;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.SegmentsFileIterator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.launch.support.CommandLineJobRunner;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class AnnotateCNVEntriesStepAIO extends BasicStep {
		
	private static final String ANNOTATED_SEGMENTS_FILE = "annotated_segments.seg";

	private static Logger objLogger = Logger.getLogger(AnnotateCNVEntriesStepAIO.class.getName());
	
	private List<String> cnvFileList;

	private String jobFolderPath;
	
	
	private IntervalForest cytoBandforest;

	private String geneOMIMFile;

	/**
	 * Static and shared by every instance. This class only returns it through getGeneMorbidMap and
	 * never fills it.
	 */
	private static ConcurrentHashMap<String, String> geneMorbidMap = new ConcurrentHashMap<String, String>();
	
	@Override 
	public void beforeStep(final StepExecution stepExecution) {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "beforeStep"));
		
		
		// beforeStep must run before execute, because execute returns at once while cnvFileList is
		// still null.
		cnvFileList = sureCallJobArgs.getOutputCNVList();
		jobFolderPath = sureCallJobArgs.getJobFolderPath();
		
		String cytoBandFile = (String) sureCallJobArgs.getJobArguements()
				.getJobProperties().get("CYTOBAND_FILE");
		
		if(cytoBandFile != null)
			cytoBandforest = MASTRAnnotationUtil.createForestForBedData(cytoBandFile, 0);
		
		String omimFile = (String) sureCallJobArgs.getJobArguements()
				.getJobProperties().get("GENE_OMIM_FILE");
		
		// There is no fallback path here, so without a GENE_OMIM_FILE property geneOMIMFile stays
		// null, and the null path is what gets passed to getOMIMwithGeneFromFile and the
		// generator.
		if(omimFile != null)
			geneOMIMFile = omimFile;
		
		MASTRAnnotationUtil.getOMIMwithGeneFromFile("", omimFile, false);
		
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "beforeStep"));
	}

	/*
	 * (non-Javadoc)
	 * @see org.springframework.batch.core.step.tasklet.Tasklet#execute(org.springframework.batch.core.StepContribution, org.springframework.batch.core.scope.context.ChunkContext)
	 */
	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext)
			throws Exception {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "execute"));
		// With no CNV files the step returns null, which Spring Batch treats as FINISHED.
		if (cnvFileList == null || cnvFileList.isEmpty()) {
			return null;
		}
		try {
			getAnnotationDataForSegmentsFile(cnvFileList.toArray(new String[0]));
		} catch (Exception e) {
			// The same rule as the non-AIO step: an AIO job logs the error to stderr and finishes,
			// and any other analysis type rethrows and fails.
			if (AnalysisType.AIO.equals(sureCallJobArgs.getJobArguements().getAnalysisType())) {
				System.err.println(e);
			} else {
				throw e;
			}
		}
		return null;
	}
	
	private void getAnnotationDataForSegmentsFile(String... segmentsFiles) {
		ForkJoinPool forkJoinPool = null;
		// Parallelism is twice the core count from 4 cores upward (8 cores → 16), otherwise a
		// fixed 8.
		int processors = Runtime.getRuntime().availableProcessors();

		if (processors >= 4) {
			processors = 2 * processors;
		} else {
			processors = 8;
		}
		SegmentsFileIterator[] segmentsArr = new SegmentsFileIterator[segmentsFiles.length];
		for (int i = 0; i < segmentsArr.length; i++) {
			segmentsArr[i] = new SegmentsFileIterator(segmentsFiles[i]);
			// Every iterator is flagged as a non-paired AIO entry, whatever the job's own settings
			// say.
			segmentsArr[i].setPairCNVSegFile(false);
			segmentsArr[i].setAIOCNVENtry(true);
		}

		BufferedWriter[] bufferedWriterArr = new BufferedWriter[segmentsFiles.length];
		for (int i = 0; i < segmentsFiles.length; i++) {
			try {
				// Each writer is opened on annotated_segments.seg in the job folder, truncating
				// it. An open failure is printed and leaves a null slot.
				bufferedWriterArr[i] = new BufferedWriter(new FileWriter(this.jobFolderPath + File.separator + ANNOTATED_SEGMENTS_FILE));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		forkJoinPool = new ForkJoinPool(processors);

		// The generator must count down the latch of 1 for the await below to return. The latch of
		// 0 never blocks.
		CountDownLatch areAllChunkReportsGenerated = new CountDownLatch(1);
		CountDownLatch notifyWhenAllReportsAreGenerated = new CountDownLatch(0);
		
		Properties ncbiDbConfig = MutationJobUtil.getNCBIconfigProperties();
		
		String buildVersion = "GRCh37";
		if(sureCallJobArgs.getJobArguements().getGenomeBuild().equalsIgnoreCase("hg38"))
			buildVersion = "GRCh38";

		// No setPairCNV call is made here, unlike the non-AIO step, and compute() runs on the
		// calling thread with the pool handed over for the generator's use.
		AioCnvVariationReportGenerator vrpMRG = new AioCnvVariationReportGenerator(1, forkJoinPool, buildVersion, segmentsArr,
						bufferedWriterArr, notifyWhenAllReportsAreGenerated, areAllChunkReportsGenerated, ncbiDbConfig,sureCallJobArgs,
						cytoBandforest, geneOMIMFile);
		vrpMRG.compute();

		try {
			// Blocks until the generator signals that every chunk report is done. An interrupt is
			// printed, and shutdown goes ahead anyway.
			areAllChunkReportsGenerated.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		shutdownPool(forkJoinPool);

		// The writers are flushed and closed before renameSegmentsFile copies their output, so the
		// copy is complete.
		for (int index = 0; index < segmentsFiles.length; index++) {
			try {
				bufferedWriterArr[index].flush();
				bufferedWriterArr[index].close();
				segmentsArr[index].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		renameSegmentsFile();

	}
	
	

	/**
	 * Only cnvFileList.get(0) is replaced. For "/x/a.seg" the original is copied to
	 * "/x/a.seg_IGV.seg" and renamed to "/x/a.seg_temp.seg", then the annotated file is copied
	 * into "/x/a.seg" and renamed onto that path.
	 */
	private void renameSegmentsFile() {
		String originalPath = cnvFileList.get(0);
		File seg_file = new File(originalPath);
		try {
			FileUtils.copyFile(seg_file, new File(originalPath + "_IGV.seg"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("renameTo " + seg_file.renameTo(new File(originalPath + "_temp.seg")));

		File annotated_file = new File(this.jobFolderPath + File.separator + "annotated_segments.seg");
		try {
			FileUtils.copyFile(annotated_file, seg_file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		System.out.println(annotated_file.renameTo(new File(originalPath)));
	}

	/**
	 * Waits 20 seconds, then loops through a 2-second sleep and a 2-second wait until termination,
	 * with no forced shutdown, so a stuck task blocks here indefinitely.
	 */
	private void shutdownPool(ForkJoinPool pool) {
		pool.shutdown();
		boolean awaitTermination = false;
		try {
			awaitTermination = pool.awaitTermination(20, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		while (!awaitTermination) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				awaitTermination = pool.awaitTermination(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		return super.afterStep(stepExecution);
	}	
	
	public SureCallJobArguements getSureCallJobArgs() {
		return sureCallJobArgs;
	}

	public void setSureCallJobArgs(SureCallJobArguements sureCallJobArgs) {
		this.sureCallJobArgs = sureCallJobArgs;
	}


	
	public static ConcurrentHashMap<String, String> getGeneMorbidMap() {
		return geneMorbidMap;
	}

	/**
	 * Starts the AIO annotation job through CommandLineJobRunner with the context XML, the job
	 * name, a timestamp and the output directory parameter.
	 */
	public static void main(String[] args) throws IOException {
		ApplicationConfig.setApplicationConfigFile("/config/mutationPipeline.properties");

		setupLogger();

		List<String> listArgs = new ArrayList<String>();
		listArgs.add("/Pipeline-context.xml");
		listArgs.add("TestAIOCNVAnnotationJobNew");

		// The timestamp makes each run's parameters distinct, so Spring Batch creates a new job
		// instance.
		listArgs.add("TIME=" + new Date().getTime());
		String pipelineOutputDir = "\\\\fileserver.example\\CommonStorage\\WorkflowOutput\\HTSC120717_CAIO21_A2_S9_L005_R1_001._18Aug2018_11_14_19_693";
		listArgs.add("jobOutputDir="+pipelineOutputDir);
		try {
			CommandLineJobRunner.main(listArgs.toArray(new String[listArgs.size()]));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends log4j2 output to process.log and redirects stdout and stderr to output.log and
	 * error.log in the output directory. The step's println and printStackTrace calls land in
	 * those files.
	 */
	private static void setupLogger() throws IOException, FileNotFoundException {
		String workflowOutputDir = "\\\\fileserver.example\\CommonStorage\\WorkflowOutput\\HTSC120717_CAIO21_A2_S9_L005_R1_001._18Aug2018_11_14_19_693";
		PipelineUtil.configureLog4j2("/config/log4j2.properties", "log4j.appender.MUTATION.Threshold",new File(workflowOutputDir, "process.log").getAbsolutePath());
		
		PrintStream redirecterOut= new PrintStream(new File(workflowOutputDir,"output.log"));
		System.setOut(redirecterOut);
		
		PrintStream redirectorErr= new PrintStream(new File(workflowOutputDir,"error.log"));
		System.setErr(redirectorErr);
	}
	
}
