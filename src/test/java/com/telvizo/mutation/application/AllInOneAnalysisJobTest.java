package com.telvizo.mutation.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.launch.support.CommandLineJobRunner;
import org.springframework.batch.core.job.flow.FlowExecutionStatus;
import org.springframework.batch.core.job.flow.JobExecutionDecider;
import org.springframework.batch.core.launch.support.JvmSystemExiter;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.telvizo.genepanel.constants.ApplicationConfig;
import com.telvizo.genepanel.utility.PropertyFileReaderWriter;
import com.telvizo.mutation.steps.AnnotateCNVEntriesStepAIO;
import com.telvizo.standin.NCBIServicesStandIn;

/**
 * The analysis job on the All-in-One sample that sample/MakeSample.java writes (aio/jobInput.json:
 * tumor S1, matched normal N1), on the All-in-One design A0001 imported by its design job where
 * the job input expects it, as README runs them (needs bwa, samtools, bcftools and the database).
 */
public class AllInOneAnalysisJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final PrintStream out = System.out;
	private final PrintStream err = System.err;
	private Integer exitCode;

	@After
	public void tearDown() {
		System.setOut(out);
		System.setErr(err);
		CommandLineJobRunner.presetSystemExiter(new JvmSystemExiter());
		System.clearProperty("EFFECTS_CONFIG");
	}

	@Test
	public void theSomaticVariantsAreCalledAndTheCopyNumberPartStopsAtTheLicenceCheckWithItsGainAnnotatedBehindIt() throws Exception {
		File sample = tmp.newFolder("sample");
		AnalysisJobTest.makeSample(sample);
		File designVcf = new File(sample, "design/aio/SampleAIO_variants.vcf");
		designVcf.getParentFile().mkdirs();
		Files.copy(new File("sample/design/aio/SampleAIO_variants.vcf").toPath(), designVcf.toPath());

		// the All-in-One design job, into the folder the sample's job input names
		CommandLineJobRunner.presetSystemExiter(status -> exitCode = status);
		File design = new File(tmp.getRoot(), "target/sample-design/AIO1");
		File designJob = new File(design, "job");
		designJob.mkdirs();
		String designInput = new String(Files.readAllBytes(new File("sample/design/aio/jobInput.json").toPath()))
				.replace("\"sample/", "\"" + sample.getAbsolutePath() + "/")
				.replace("\"" + sample.getAbsolutePath() + "/design/snps-1000g", "\"" + new File("sample/design/snps-1000g").getAbsolutePath())
				.replace("\"target/sample-design/AIO1", "\"" + design.getAbsolutePath())
				.replace("\"AIO1\"", "\"AIO" + System.nanoTime() + "\"");
		Files.write(new File(designJob, "jobInput.json").toPath(), designInput.getBytes());
		System.setProperty("eutils.snp.file", new File("sample/design/ncbi-snps.tsv").getAbsolutePath());
		try {
			RunDesignVCFGenerationJob.main(new String[] { "AIO_DESIGN_DOWNLOAD_JOB_NAME", "DESIGN_FOLDER_PATH=" + design.getAbsolutePath(),
					"DESIGN_ID=A0001", "DESIGN_NAME=SampleAIO", "GENOME_BUILD=hg19", "DESIGN_VCF_FILE_PATH=" + designVcf.getAbsolutePath(),
					"JOB_ID=AioDesignJob1", "jobOutputDir=" + designJob.getAbsolutePath() });
		} finally {
			System.clearProperty("eutils.snp.file");
		}
		assertEquals(Integer.valueOf(0), exitCode);
		// the design's known SNPs without chr2:701, as for a design whose probes leave it out
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(design, "SampleAIO_SNP.zip")))) {
			zip.putNextEntry(new ZipEntry("SampleAIO_SNP.bed"));
			zip.write("chr1\t500\t501\trs9000002\nchr1\t1000\t1001\trs9000003\nchr2\t2300\t2301\trs9000008\n".getBytes());
		}

		File job = tmp.newFolder("job");
		// the sample's job input names the imported design where README's design job puts it
		Files.write(new File(job, "jobInput.json").toPath(), new String(Files.readAllBytes(new File(sample, "aio/jobInput.json").toPath()))
				.replace(new File("target/sample-design/AIO1").getAbsolutePath(), design.getAbsolutePath()).getBytes());
		ApplicationConfig.setApplicationConfigFile("/config/mutationPipeline.properties");
		exitCode = null;
		CommandLineJobRunner.main(new String[] { PropertyFileReaderWriter.getApplicationProperty("CONTEXT_FILE"), "analysisJob",
				"JOB_ID=aio1", "jobOutputDir=" + job.getAbsolutePath(), "SAMPLE_ID=S1" });

		// ends FAILED: CNVCallerStep's licence check refuses
		assertEquals(Integer.valueOf(1), exitCode);
		// the tumor is aligned from its own copy of S1's reads, not into the analysis jobs' BAM
		assertTrue(new File(sample, "aio/S1_R1_Sorted.bam").isFile());
		assertFalse(new File(sample, "reads/S1_R1_Sorted.bam").exists());
		// on the SNV probes' targets: the tumor's heterozygous SNVs are somatic (the normal has the
		// reference), the homozygous chr1:1001 is germline (the normal carries it as well)
		Map<String, String[]> called = AnalysisJobTest.records(new File(job, "S1.vcf"));
		assertEquals(Set.of("chr1:501:C:A", "chr2:701:T:G", "chr1:1001:G:T"), called.keySet());
		assertTrue(called.get("chr1:501:C:A")[7].contains("Observation=SOMATIC"));
		assertTrue(called.get("chr2:701:T:G")[7].contains("Observation=SOMATIC"));
		assertTrue(called.get("chr1:1001:G:T")[7].contains("Observation=GERMLINE"));
		// the normal has half the reads of chr2:1900-2700 (the last 8 of the 18 probes): a gain in
		// the tumor, called on the CNV probes with the gene they cover
		List<String> logRatios = Files.readAllLines(new File(job, "logRatios.txt").toPath());
		// the B-allele fractions at the design's SNPs only
		List<String> snps = new ArrayList<>();
		for (String line : Files.readAllLines(new File(job, "SNPOutPut.txt").toPath()))
			snps.add(line.split("\t")[0] + ":" + line.split("\t")[1]);
		assertEquals(Arrays.asList("chr1:501", "chr1:1001", "chr2:2301"), snps);
		assertEquals(18, logRatios.size());
		List<String> calls = Files.readAllLines(new File(job, "CombinedInterval.txt").toPath());
		assertEquals(1, calls.size());
		String[] call = calls.get(0).split("\t");
		assertEquals("chr2", call[0]);
		assertEquals(Arrays.asList("chr2", "2000", "2680"), Arrays.asList(call).subList(0, 3));
		assertTrue(calls.get(0), Double.parseDouble(call[3]) > 0.5);
		assertEquals("AMP", call[7]);
		assertEquals("GENEB", call[9]);

		// behind the licence check: the flow's AIO decision and the segments' annotation, the gene's
		// place from the MASTR service stand-in and the arm from the sample's cytobands
		annotateSegments(sample, job);
		String[] annotated = Files.readAllLines(new File(job, "CombinedInterval.txt").toPath()).get(0).split("\t");
		assertEquals(Arrays.asList("chr2", "2000", "2680"), Arrays.asList(annotated).subList(0, 3));
		assertEquals("GENEB", annotated[9]);
		assertEquals("2q11", annotated[annotated.length - 1]);
		assertTrue(new File(job, "CombinedInterval.txt_IGV.seg").isFile());

		// a segment over two genes, with the sample's gene OMIM file: each gene gets its OMIM number
		Files.write(new File(job, "CombinedInterval.txt").toPath(), "chr1\t401\t1600\t0.88\t0.88\t1\t3.69\tAMP\t1199\tGENEA,GENEB\t1.0\n".getBytes());
		File jobArgs = new File(job, "SureCallJobArgs.json");
		Files.write(jobArgs.toPath(), new String(Files.readAllBytes(jobArgs.toPath())).replace("\"jobProperties\":{",
				"\"jobProperties\":{\"GENE_OMIM_FILE\":\"" + new File(sample, "cnv/geneOMIM.txt").getAbsolutePath() + "\",").getBytes());
		AnnotateCNVEntriesStepAIO.getGeneMorbidMap().clear();
		annotateSegments(sample, job);
		annotated = Files.readAllLines(new File(job, "CombinedInterval.txt").toPath()).get(0).split("\t");
		assertEquals(Set.of("GENEA:600001", "GENEB:600002"), Set.of(annotated[9].split(",")));
	}

	/** The flow's AIO decision and aioCnvAnnotation on the job folder, with the MASTR service stand-in. */
	private static void annotateSegments(File sample, File job) throws Exception {
		int port = NCBIServicesStandIn.start(0, new File(sample, "services"));
		System.setProperty("MASTR_REPORTER_BASE_URL", "http://127.0.0.1:" + port);
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(PropertyFileReaderWriter.getApplicationProperty("CONTEXT_FILE"))) {
			JobExecution execution = AnalysisJobTest.startJob(context, job);
			assertEquals(FlowExecutionStatus.COMPLETED, context.getBean("aioSegAnnotationDecider", JobExecutionDecider.class).decide(execution, null));
			assertEquals(ExitStatus.COMPLETED, AnalysisJobTest.runStep(context, execution, "aioCnvAnnotation"));
		} finally {
			System.clearProperty("MASTR_REPORTER_BASE_URL");
			NCBIServicesStandIn.stop(port);
		}
	}
}
