/*
 * Checks which caller class SNPCallerFactory.GetSNPCaller returns for a single-sample job, chosen
 * by the SNPCALLER entry of the analysis method's paramMap. singleSampleJob writes jobInput.json
 * into a new job folder, parses it with JobArguments.generateJobArguments and wraps the result in
 * SureCallJobArguements. The factory therefore sees a job built from that file.
 */
package com.telvizo.variants.Algorithms.factory;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.variants.Algorithms.SamtoolsCaller;
import com.telvizo.variants.Algorithms.snppets.SingleSnippet;

/**
 * The caller the analysis job's SnpCallStep gets from GetSNPCaller, for a single-sample job
 * folder read as PipelineJobListener reads it (jobInput.json as sample/MakeSample.java writes it).
 */
public class SNPCallerFactoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * TemporaryFolder.newFolder throws when "job" already exists, so each test may build only one
	 * job.
	 */
	private SureCallJobArguements singleSampleJob(String snpCaller) throws Exception {
		File job = tmp.newFolder("job");
		// The reference, read and panel paths in the JSON are never created. The factory call
		// succeeds without them.
		String json = "{\"jobID\": \"1\", \"jobName\": \"S1_sample\", \"jobType\": 1, \"analysisType\": \"SINGLE_SAMPLE\","
				+ " \"genomeReference\": \"/ref/sample.fa\","
				+ " \"jobProperties\": {\"SAMPLE_ID\": \"S1\", \"IS_DATA_TYPE_BAM\": false, \"PLATFORM_TYPE\": \"Illumina\"},"
				+ " \"sureCallDataFile\": {\"type\": \"com.telvizo.genepanel.utility.UnAlignedSingleSureCallDataFile\","
				+ " \"properties\": {\"filePaths\": \"/reads/S1_R1.fastq|/reads/S1_R2.fastq\","
				+ " \"sampleInfo\": {\"sampleID\": \"S1\", \"sampleName\": \"S1\"},"
				+ " \"designInfo\": {\"ASSAY\": \"ASSAY_SURESELECT\", \"DESIGN_ID_KEY\": \"SampleDesign\","
				+ " \"coveredIntervalsFilePath\": \"/panel/Covered.bed\", \"targetIntervalsFilePath\": \"/panel/Covered.bed\"},"
				+ " \"sampleProperties\": {\"IS_DATA_TYPE_BAM\": \"false\", \"SELECTED_VARIANT_SITE_LOC\": \"<NA>\"},"
				+ " \"analysisMethod\": {\"name\": \"Default\", \"metohdType\": \"SINGLE\", \"paramMap\": {"
				+ " \"SNPCALLER\": \"" + snpCaller + "\", \"MIN_QUALITY_FOR_READ\": \"0\", \"MIN_QUALITY_FOR_BASE\": \"13\","
				+ " \"MUTATION_RATE\": \"0.001\", \"THRESHOLD_FOR_VARIANT_CALLING\": \"0.1\", \"USE_ANAMALOUS_PAIRS\": \"true\","
				// the single snippet's filter settings
				+ " \"QUALITY_VALUE_THRESHOLD\": \"20\", \"QUALITY_VALUE_THRESHOLD_LOW_FREQ\": \"30\", \"MIN_AF_LOW_FREQ\": \"0.05\","
				+ " \"MIN_MAPPING_QUALITY_FOR_READ\": \"20\"}}}}}";
		// Writing UTF-8 bytes keeps the JSON independent of the platform's default charset.
		Files.write(new File(job, "jobInput.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
		SureCallJobArguements args = new SureCallJobArguements();
		JobArguments jobArguments = JobArguments.generateJobArguments(job);
		// Both the parsed arguments and the wrapper get the job folder's absolute path.
		jobArguments.setJobFolder(job.getAbsolutePath());
		args.setJobArguements(jobArguments);
		args.setJobFolderPath(job.getAbsolutePath());
		return args;
	}

	@Test
	public void baqCallerForOneSampleIsTheSamtoolsCaller() throws Exception {
		// assertEquals on getClass() demands that exact class, so a subclass would not pass.
		assertEquals(SamtoolsCaller.class, new SNPCallerFactory().GetSNPCaller(singleSampleJob("BAQSNPCALLER")).getClass());
	}

	@Test
	public void sureSnpCallerForOneSampleIsTheSingleSnippet() throws Exception {
		// SURESNPCALLER selects SingleSnippet, and the map's quality and low-frequency thresholds
		// feed that snippet's filters.
		assertEquals(SingleSnippet.class, new SNPCallerFactory().GetSNPCaller(singleSampleJob("SURESNPCALLER")).getClass());
	}
}
