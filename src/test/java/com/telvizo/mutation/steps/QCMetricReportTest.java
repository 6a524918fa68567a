/*
 * Runs the QC branch end to end on a generated sample. A separate java process builds the sample
 * folder, and bwa with samtools turns its reads into a sorted, indexed BAM. A job input JSON is
 * then written beside the BAM. PipelineJobListener.beforeJob gets that job folder and fills one
 * shared SureCallJobArguements. QCMetricStep, SortQCIntervalStep and ReportGeneratorStep are all
 * handed that object and run in this order against one StepExecution. QCMetricStep's settings are
 * injected by reflection; the other two steps take theirs in beforeStep.
 */
package com.telvizo.mutation.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.StepExecution;

import com.telvizo.mutation.application.SureCallJobArguements;

/**
 * The QC metrics and their PDF report on the sample that sample/MakeSample.java writes, its reads
 * aligned with bwa and samtools: QCMetricStep (behind the licence check of beforeStep: the step's
 * settings are those beforeStep reads from the job input), then SortQCIntervalStep and
 * ReportGeneratorStep as qcMetricJob and the analysis job's QC branch run them.
 */
public class QCMetricReportTest {

	/**
	 * Gives each test a fresh folder, deleted afterwards, holding the sample, the BAM and every
	 * report file.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs the command in the given folder with the child's output in the test console. waitFor
	 * blocks until the command ends, and the test fails unless it exits with 0.
	 */
	private static void run(File folder, String... command) throws Exception {
		Process process = new ProcessBuilder(command).directory(folder).inheritIO().start();
		assertEquals(0, process.waitFor());
	}

	/**
	 * getDeclaredField looks only at the step's own class, not its superclasses, so a field
	 * declared in a parent class throws NoSuchFieldException.
	 */
	private static void set(Object step, String field, Object value) throws Exception {
		Field f = step.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(step, value);
	}

	/** The job input of README's QC metric job, on the sample's aligned reads. */
	private static String jobInput(File sample, File bam) {
		// The three interval paths share this prefix, e.g. sample/panel/SampleDesign_Covered.bed.
		String panel = new File(sample, "panel").getPath() + "/SampleDesign_";
		// Paths are inserted unescaped, so they must hold no quotes or backslashes. jobOutputDir
		// is the BAM's folder, which is the job folder. The READ_DEPTH_THRESHOLD of 80 matches the
		// badIntervalThreshold set on the step below.
		return "{\"jobID\": \"qc1\", \"jobName\": \"S1_qc\", \"jobType\": 1, \"genomeBuild\": \"hg19\","
				+ " \"userName\": \"user1\", \"userDomain\": \"lab\","
				+ " \"jobProperties\": {\"jobOutputDir\": \"" + bam.getParent() + "\"},"
				+ " \"sureCallDataFile\": {\"type\": \"com.telvizo.genepanel.utility.AlignedSingleSureCallDataFile\","
				+ " \"properties\": {\"filePaths\": \"" + bam.getPath() + "\","
				+ " \"sampleInfo\": {\"sampleID\": \"S1\", \"sampleName\": \"S1\"},"
				+ " \"designInfo\": {\"ASSAY\": \"ASSAY_SURESELECT\", \"DESIGN_NAME\": \"SampleDesign\", \"READ_LENGTH\": 100,"
				+ " \"coveredIntervalsFilePath\": \"" + panel + "Covered.bed\","
				+ " \"analyzableTargetIntervalsFilePath\": \"" + panel + "AnalyzableTarget.bed\","
				+ " \"ampliconTargetIntervalsFilePath\": \"" + panel + "Regions.bed\"},"
				+ " \"sampleProperties\": {\"PLATFORM_TYPE\": \"Illumina\"},"
				+ " \"analysisMethod\": {\"name\": \"Default\", \"metohdType\": \"SINGLE\", \"paramMap\": {"
				+ " \"QC_METRIC_FLAG\": \"true\", \"READ_DEPTH_THRESHOLD\": \"80\", \"REGION_PADDING\": \"0\","
				+ " \"REGION_PADDING_FLAG\": \"false\", \"REMOVE_DUPLICATES_FLAG\": \"false\","
				+ " \"SELECTED_VERSION_OF_ANNOTATIONS\": \"" + new File(sample, "annotations").getPath() + "\"}}}}}";
	}

	@Test
	public void theSampleGetsItsMetricsPlotsAndPdfReport() throws Exception {
		File sample = tmp.newFolder("sample");
		// Runs MakeSample.java as a single-file source program through the current JVM's own
		// launcher. The working directory is the test's, so the relative path resolves against it.
		run(new File("."), new File(System.getProperty("java.home"), "bin/java").getPath(), "sample/MakeSample.java",
				sample.getPath());
		File job = new File(sample, "job");
		File bam = new File(job, "S1.bam");
		// sh -c lets bwa's SAM output flow into samtools sort through a pipe. && indexes only
		// after the sort succeeds, and the index lands next to S1.bam.
		run(sample, "sh", "-c", "bwa mem -v 1 reference/sample.fa reads/S1_R1.fastq reads/S1_R2.fastq"
				+ " | samtools sort -o " + bam.getPath() + " - && samtools index " + bam.getPath());
		// The listener is pointed at this folder through the jobOutputDir parameter below.
		Files.write(new File(job, "jobInput.json").toPath(), jobInput(sample, bam).getBytes(StandardCharsets.UTF_8));

		SureCallJobArguements args = new SureCallJobArguements();
		PipelineJobListener listener = new PipelineJobListener();
		listener.setSureCallJobArgs(args);
		JobExecution jobExecution = new JobExecution(new JobInstance(1L, "qcMetricJob"),
				new JobParametersBuilder().addString("jobOutputDir", job.getAbsolutePath()).toJobParameters());
		// Must run before any step, since every step is handed the arguments object it fills.
		listener.beforeJob(jobExecution);
		// The same StepExecution is passed to each step's beforeStep and afterStep.
		StepExecution stepExecution = new StepExecution("qcJobMetrics", jobExecution);

		// what QCMetricStep.beforeStep reads from the job input after the licence check
		String panel = new File(sample, "panel").getAbsolutePath() + "/SampleDesign_";
		// beforeStep is not called. Each array set below holds one entry per sample, here only S1,
		// and the arrays are index-aligned.
		QCMetricStep qc = new QCMetricStep();
		qc.setSureCallJobArgs(args);
		set(qc, "inputBams", new String[] { bam.getPath() });
		set(qc, "analyzableTargetIntervalFiles", new String[] { panel + "AnalyzableTarget.bed" });
		set(qc, "coveredIntervalFiles", new String[] { panel + "Covered.bed" });
		set(qc, "coverageIntervalFiles", new String[] { panel + "Covered.bed" });
		set(qc, "sampleIds", new String[] { "S1" });
		set(qc, "assayType", new String[] { "ASSAY_SURESELECT" });
		set(qc, "platform", new String[] { "Illumina" });
		set(qc, "createBadIntervalFile", new boolean[] { true });
		set(qc, "badIntervalThreshold", new int[] { 80 });
		set(qc, "annotationFolderPath", new String[] { new File(sample, "annotations").getPath() });
		set(qc, "ampliconFile", panel + "Regions.bed");
		set(qc, "designReadLen", 100);
		// execute gets a null contribution and a null chunk context. Success is judged by
		// afterStep returning COMPLETED.
		qc.execute(null, null);
		assertEquals(ExitStatus.COMPLETED, qc.afterStep(stepExecution));

		// Runs after QCMetricStep, in the job's order, taking its settings in beforeStep from the
		// shared arguments.
		SortQCIntervalStep sort = new SortQCIntervalStep();
		sort.setSureCallJobArgs(args);
		sort.beforeStep(stepExecution);
		sort.execute(null, null);

		// Runs last, like the job's report step; its afterStep status is checked as well.
		ReportGeneratorStep report = new ReportGeneratorStep();
		report.setSureCallJobArgs(args);
		report.beforeStep(stepExecution);
		report.execute(null, null);
		assertEquals(ExitStatus.COMPLETED, report.afterStep(stepExecution));

		assertTrue(new File(job, "S1_QCMetrics.properties").isFile());
		// The filter counts only files directly in the job folder, and exactly four of them must
		// be PNG plots.
		assertEquals(4, job.list((dir, name) -> name.endsWith(".png")).length);
		// the sample's depth is about 80: three of its four exons have bases below 80
		List<String> exons = Files.readAllLines(new File(job, "S1_ExonsBelowThreshold.bed").toPath());
		// Only lines starting with chr are counted, so a header line in the BED does not change
		// the count of 3.
		assertEquals(3, exons.stream().filter(l -> l.startsWith("chr")).count());
		byte[] pdf = Files.readAllBytes(new File(job, "S1_QCreport.pdf").toPath());
		// ISO-8859-1 maps each byte to one char, so the first five bytes are compared exactly. A
		// file shorter than five bytes throws instead of failing the assertion.
		assertTrue(new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-"));
	}
}
