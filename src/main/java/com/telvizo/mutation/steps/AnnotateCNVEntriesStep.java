/*
 * Runs as a Spring Batch step that annotates CNV segment files and puts the annotated result in
 * place of the first one. beforeStep reads the pair-CNV and AIO flags, the CNV file list, the job
 * folder, a cytoband interval forest and the OMIM file path from the job arguments, so it has to
 * run before execute. execute passes these fields to a OneseqVariationReportGenerator, which gets
 * a ForkJoinPool, one iterator and one writer per segment file, and two latches. The step then
 * waits on the latch, drains the pool, closes the streams and swaps annotated_segments.seg over
 * the first CNV file.
 */
package com.telvizo.mutation.steps;

import ca.mcgill.mcb.pcingola.interval.tree.IntervalForest;

import com.telvizo.genepanel.constants.ApplicationConfig;
import com.telvizo.genepanel.job.AnalysisType;
import com.telvizo.genepanel.job.util.MASTRAnnotationUtil;
import com.telvizo.genepanel.job.util.MutationJobUtil;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.SegmentsFileIterator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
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

public class AnnotateCNVEntriesStep extends BasicStep {
		
	/**
	 * Name of the annotated output, resolved against jobFolderPath both when the writers are
	 * opened and when renameSegmentsFile moves the result.
	 */
	private static final String ANNOTATED_SEGMENTS_FILE = "annotated_segments.seg";

	private static Logger objLogger = Logger.getLogger(AnnotateCNVEntriesStep.class.getName());
	
	private List<String> cnvFileList;

	private String jobFolderPath;
	
	private boolean pairCNV;
	
	private boolean isAIO;
	
	private IntervalForest cytoBandforest;

	private String geneOMIMFile;

	/**
	 * Static, so every instance of this step shares one map. This class only hands it out through
	 * getGeneMorbidMap and never adds entries itself.
	 */
	private static ConcurrentHashMap<String, String> geneMorbidMap = new ConcurrentHashMap<String, String>();
	
	@Override 
	public void beforeStep(final StepExecution stepExecution) {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "beforeStep"));
		
		// The flags are cached here because execute later copies them onto every
		// SegmentsFileIterator and the generator.
		setPairCNV(findIsPairCNVAnalysis());
		setAIO(findIsAIO());
		
		cnvFileList = sureCallJobArgs.getOutputCNVList();
		jobFolderPath = sureCallJobArgs.getJobFolderPath();
		
		String cytoBandFile = (String) sureCallJobArgs.getJobArguements()
				.getJobProperties().get("CYTOBAND_FILE");
		
		// With no CYTOBAND_FILE property the forest stays null and is passed to the generator as
		// null.
		if(cytoBandFile != null)
			cytoBandforest = MASTRAnnotationUtil.createForestForBedData(cytoBandFile, 0);
		
		String omimFile = (String) sureCallJobArgs.getJobArguements()
				.getJobProperties().get("GENE_OMIM_FILE");
		
		// A missing or empty GENE_OMIM_FILE falls back to COMMON_STORAGE_DIR + "Annotations" +
		// separator + "geneOMIM.txt". The storage dir is joined with no separator added, so it
		// must already end in one.
		if(omimFile == null || omimFile.length() == 0)
			omimFile = (String)sureCallJobArgs.getJobArguements().getJobProperties().get("COMMON_STORAGE_DIR") +
					"Annotations" + File.separator +
					"geneOMIM.txt";
		
		// After the fallback, omimFile is the result of a string concatenation and so is never
		// null, which means geneOMIMFile is set on every path.
		if(omimFile != null)
			geneOMIMFile = omimFile;
		
		MASTRAnnotationUtil.getOMIMwithGeneFromFile("", omimFile, false);
		
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "beforeStep"));
	}

	/**
	 * True only when the job's analysis type equals AnalysisType.AIO. A null type gives false, and
	 * so does any exception while reading the arguments.
	 */
	private boolean findIsAIO() {
		try {
			if (!AnalysisType.AIO.equals(sureCallJobArgs.getJobArguements().getAnalysisType())) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Lists folderPath and returns the absolute path of the first name that contains "_Gene_" and
	 * ends with "txt". File.list gives no order, so with several matches any one of them may come
	 * back. Returns null when the folder cannot be listed or nothing matches.
	 */
	@Deprecated
	private String getGenesFilePath(String folderPath) {
		File file = new File(folderPath);
		String[] strings = file.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.contains("_Gene_") && name.endsWith("txt")) {
					return true;
				} else {
					return false;
				}
			}
		});
		if (strings == null || strings.length == 0) {
			return null;
		}

		return new File(folderPath, strings[0]).getAbsolutePath();
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any case, so a missing CNV_CALLER_FLAG
	 * entry (null) reads as false, and any exception while walking the arguments also gives false.
	 */
	private Boolean findIsPairCNVAnalysis() {
		try {
			return Boolean.parseBoolean(sureCallJobArgs.getJobArguements().getSureCallDataFile().getAnalysisMethod()
					.getParamHashMap().get(IParameters.CNV_CALLER_FLAG));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.springframework.batch.core.step.tasklet.Tasklet#execute(org.springframework.batch.core.StepContribution, org.springframework.batch.core.scope.context.ChunkContext)
	 */
	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext)
			throws Exception {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "execute"));
		// Spring Batch treats a null RepeatStatus as FINISHED, so with no CNV files the step ends
		// without touching any file.
		if (cnvFileList == null || cnvFileList.isEmpty()) {
			return null;
		}
		try {
			getAnnotationDataForSegmentsFile(cnvFileList.toArray(new String[0]));
		} catch (Exception e) {
			// For AIO analyses an annotation failure is only written to stderr and the step still
			// finishes. Every other analysis type rethrows it and fails the step.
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
		// Sets the pool parallelism: at least 4 cores gives twice the core count (6 cores → 12),
		// and fewer gives a flat 8 (2 cores → 8).
		int processors = Runtime.getRuntime().availableProcessors();

		if (processors >= 4) {
			processors = 2 * processors;
		} else {
			processors = 8;
		}
		SegmentsFileIterator[] segmentsArr = new SegmentsFileIterator[segmentsFiles.length];
		for (int i = 0; i < segmentsArr.length; i++) {
			segmentsArr[i] = new SegmentsFileIterator(segmentsFiles[i]);
			segmentsArr[i].setPairCNVSegFile(isPairCNV());
			segmentsArr[i].setAIOCNVENtry(isAIO());
		}

		BufferedWriter[] bufferedWriterArr = new BufferedWriter[segmentsFiles.length];
		// A writer that fails to open is only printed, leaving a null in that slot of
		// bufferedWriterArr. FileWriter truncates any existing annotated_segments.seg.
		for (int i = 0; i < segmentsFiles.length; i++) {
			try {
				bufferedWriterArr[i] = new BufferedWriter(new FileWriter(this.jobFolderPath + File.separator + ANNOTATED_SEGMENTS_FILE));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		forkJoinPool = new ForkJoinPool(processors);

		// areAllChunkReportsGenerated starts at 1, so the await below blocks until the generator
		// counts it down. The second latch starts at 0, so awaiting it returns at once.
		CountDownLatch areAllChunkReportsGenerated = new CountDownLatch(1);
		CountDownLatch notifyWhenAllReportsAreGenerated = new CountDownLatch(0);
		
		Properties ncbiDbConfig = MutationJobUtil.getNCBIconfigProperties();
		
		String buildVersion = "GRCh37";
		// The comparison ignores case, so "hg38" or "HG38" maps to GRCh38 and every other build
		// name stays GRCh37.
		if(sureCallJobArgs.getJobArguements().getGenomeBuild().equalsIgnoreCase("hg38"))
			buildVersion = "GRCh38";

		OneseqVariationReportGenerator vrpMRG = new OneseqVariationReportGenerator(1, forkJoinPool, buildVersion, segmentsArr,
						bufferedWriterArr, notifyWhenAllReportsAreGenerated, areAllChunkReportsGenerated, ncbiDbConfig,sureCallJobArgs,
						cytoBandforest, geneOMIMFile);
		vrpMRG.setPairCNV(isPairCNV());
		// compute() runs on this thread. The pool is handed to the generator for its own use,
		// which is why completion is read from the latch and not from this call.
		vrpMRG.compute();

		try {
			areAllChunkReportsGenerated.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// The pool is drained before the streams are closed, so no task is still writing when a
		// writer is flushed.
		shutdownPool(forkJoinPool);

		for (int index = 0; index < segmentsFiles.length; index++) {
			try {
				// The writers are flushed and closed before renameSegmentsFile copies the
				// annotated file, so the copy holds every buffered row.
				bufferedWriterArr[index].flush();
				bufferedWriterArr[index].close();
				segmentsArr[index].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		renameSegmentsFile();

	}
	
	private boolean isAIO() {
		return isAIO;
	}

	/**
	 * Works only on the first CNV file. For "/x/a.seg" it copies the original to
	 * "/x/a.seg_IGV.seg", renames it to "/x/a.seg_temp.seg", copies the annotated file into
	 * "/x/a.seg" and then tries to rename the annotated file onto that same path. Each rename
	 * result is printed to stdout.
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
	 * Waits 20 seconds, then sleeps 2 seconds and waits 2 more in a loop until the pool
	 * terminates. It never calls shutdownNow, so a task that never ends blocks this step forever,
	 * and interrupts are printed and swallowed.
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

	public boolean isPairCNV() {
		return pairCNV;
	}

	public void setPairCNV(boolean pairCNV) {
		this.pairCNV = pairCNV;
	}

	public void setAIO(boolean isAIO) {
		this.isAIO = isAIO;
	}
	
	public static ConcurrentHashMap<String, String> getGeneMorbidMap() {
		return geneMorbidMap;
	}

	/**
	 * Launches the job through CommandLineJobRunner with the context XML, the job name and the job
	 * parameters, after setting the application config and the log targets.
	 */
	public static void main(String[] args) throws IOException {
		ApplicationConfig.setApplicationConfigFile("/config/mutationPipeline.properties");

		setupLogger();

		List<String> listArgs = new ArrayList<String>();
		listArgs.add("/Pipeline-context.xml");
		listArgs.add("TestCNVAnnotationJobNew");

		// A fresh timestamp parameter makes each launch a new job instance, so Spring Batch runs
		// it again instead of treating it as already completed.
		listArgs.add("TIME=" + new Date().getTime());
		String pipelineOutputDir = "\\\\fileserver.example\\CommonStorage\\WorkflowOutput\\HTSC111417_CAIO17_A1_S1_L002_R1_001.fastq_15Jun2018_20_14_02_305";
		listArgs.add("jobOutputDir="+pipelineOutputDir);
		try {
			CommandLineJobRunner.main(listArgs.toArray(new String[listArgs.size()]));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Points the log4j2 log at process.log in the output directory and sends System.out and
	 * System.err to output.log and error.log there. Every later println and printStackTrace in the
	 * step ends up in those files.
	 */
	private static void setupLogger() throws IOException, FileNotFoundException {
		String workflowOutputDir = "\\\\fileserver.example\\CommonStorage\\WorkflowOutput\\HTSC111417_CAIO17_A1_S1_L002_R1_001.fastq_15Jun2018_20_14_02_305"; 
		PipelineUtil.configureLog4j2("/config/log4j2.properties", "log4j.appender.MUTATION.Threshold",new File(workflowOutputDir, "process.log").getAbsolutePath());
		
		PrintStream redirecterOut= new PrintStream(new File(workflowOutputDir,"output.log"));
		System.setOut(redirecterOut);
		
		PrintStream redirectorErr= new PrintStream(new File(workflowOutputDir,"error.log"));
		System.setErr(redirectorErr);
	}
	
}
