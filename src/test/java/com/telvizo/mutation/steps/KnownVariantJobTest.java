package com.telvizo.mutation.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.launch.support.CommandLineJobRunner;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.google.gson.Gson;
import com.telvizo.genepanel.entities.KnownVariantEntry;
import com.telvizo.genepanel.entities.KnownVariantSite;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.mutation.application.SureCallJobArguements;

/**
 * "knownVariantJob" of the program's context (CONTEXT_FILE): validation rejects every data line
 * (the line forms it accepts are message texts, which answer their ids here), and the steps after
 * validation write a valid site's files.
 */
public class KnownVariantJobTest {

	private static final String CONTEXT = "/Pipeline-context.xml";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void restore() {
		PipelineUtil.setLocalCommonStoragePath(null);
		CommandLineJobRunner.presetSystemExiter(System::exit);
	}

	private static void writeJobInput(File job, String inputFileName) throws Exception {
		Files.write(new File(job, "jobInput.json").toPath(), ("{\"jobID\": \"" + job.getName() + "\", \"jobName\": \"variants\", \"jobProperties\": {"
				+ "\"inputFilePath\": \"" + job.getAbsolutePath() + "\", \"inputFileName\": \"" + inputFileName + "\", \"GENOME_BUILD\": \"hg19\", "
				+ "\"EMPTY_VCF\": \"/config/knownVariantSite.vcf\"}}").getBytes(StandardCharsets.UTF_8));
	}

	/** Loads the job folder as the job's listener does and runs the extract step; answers the job properties. */
	private static Map<String, Object> extract(ClassPathXmlApplicationContext context, File job) throws Exception {
		context.getBean("otherJobsListener", PipelineJobListener.class).beforeJob(new JobExecution(new JobInstance(1L, "knownVariantJob"),
				new JobParametersBuilder().addString("jobOutputDir", job.getAbsolutePath()).toJobParameters()));
		context.getBean("knownVariantExtractTasklet", Tasklet.class).execute(null, null);
		return context.getBean(SureCallJobArguements.class).getJobArguements().getJobProperties();
	}

	/**
	 * A data line that validation does not accept is reported under 151686, the site's folder is
	 * removed, and the job ends FAILED at its last step, which has no site to write.
	 */
	@Test
	public void anInvalidLineIsReportedAndItsSiteDropped() throws Exception {
		File storage = tmp.newFolder("CommonStorage");
		PipelineUtil.setLocalCommonStoragePath(storage.getAbsolutePath());
		File job = tmp.newFolder("kv1");
		Files.write(new File(job, "variants.bed").toPath(), "#chr\tstart\tend\tref\ttype\nchr1\t99\t100\tA\tSNP\n".getBytes());
		writeJobInput(job, "variants.bed");
		int[] exit = {-1};
		CommandLineJobRunner.presetSystemExiter(status -> exit[0] = status);

		CommandLineJobRunner.main(new String[] {CONTEXT, "knownVariantJob", "jobOutputDir=" + job.getAbsolutePath()});

		assertEquals(1, exit[0]);
		Map<?, ?> saved;
		try (FileReader reader = new FileReader(new File(job, "SureCallJobArgs.json"))) {
			saved = new Gson().fromJson(reader, Map.class);
		}
		Map<?, ?> status = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) saved.get("jobArguements")).get("jobProperties")).get("KV_STATUS_MAP");
		assertEquals("151686\nchr1:99 - 100 > A SNP", status.get("151686"));
		assertEquals(0, new File(storage, "Sites").list().length);
		assertFalse(new File(job, "variants.bed").exists());
	}

	/**
	 * The steps after validation, as knownVariantJob joins them in the program's context: the input
	 * table is extracted, the job is then in the state that validation leaves for a valid file (the
	 * site's BED under Sites/, the site map, an empty status map, the site's entries), and the
	 * create and generate steps write the site's JSON rows and its VCF, REF from the reference.
	 */
	@Test
	public void aValidatedSiteIsWrittenAsJsonAndVcf() throws Exception {
		File storage = tmp.newFolder("CommonStorage");
		PipelineUtil.setLocalCommonStoragePath(storage.getAbsolutePath());
		File reference = new File(storage, "GenomeReferences/hg19/hg19/hg19.fasta");
		reference.getParentFile().mkdirs();
		String chr1 = "ACGTTGCAAC".repeat(30);
		Files.write(reference.toPath(), (">chr1\n" + chr1 + "\n").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(reference.getPath() + ".fai").toPath(), "chr1\t300\t6\t300\t301\n".getBytes(StandardCharsets.UTF_8));
		File job = tmp.newFolder("kv2");
		Files.write(new File(job, "sites.bed").toPath(),
				"#chr\tstart\tend\tref\tallele\ttype\nchr1\t99\t100\tC\tG\tSNP\nchr1\t9\t11\tCA\tC\tDELETION\n".getBytes());
		writeJobInput(job, "sites.bed");

		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(CONTEXT)) {
			Map<String, Object> properties = extract(context, job);
			List<String> table = Files.readAllLines(new File((String) properties.remove("newInputFile")).toPath());
			KnownVariantSite site = new KnownVariantSite("sites", job.getAbsolutePath());
			site.setValidBedFile(true);
			site.setRowCount(table.size() - 1);
			File siteFolder = new File(storage, "Sites/" + site.getSiteID());
			siteFolder.mkdirs();
			Files.write(new File(siteFolder, "sites.bed").toPath(), table);
			ArrayList<String> headers = new ArrayList<>(Arrays.asList(table.get(0).split("\t")));
			List<KnownVariantEntry> entries = new ArrayList<>();
			for (String line : table.subList(1, table.size()))
				entries.add(PipelineUtil.getKnownVariantEntry(headers, line.split("\t"), site.getSiteID()));
			properties.put("NEW_VARIANTS_MAP", new HashMap<>(Map.of("sites", site)));
			properties.put("KV_STATUS_MAP", new HashMap<String, String>());
			properties.put("KNOWN_VARIANT_LIST", entries);
			properties.put("VARIANT_SITE_FOLDER_PATH", new File(siteFolder, "sites").getAbsolutePath());

			context.getBean("knownVariantCreateTasklet", Tasklet.class).execute(null, null);
			context.getBean("knownVariantGenerateTasklet", Tasklet.class).execute(null, null);
		}

		File siteFolder = new File(storage, "Sites").listFiles()[0];
		assertEquals(2, Files.readAllLines(new File(siteFolder, "sites.json").toPath()).size());
		// no store here takes the entries, so the site is not reported saved
		assertEquals("{\"IS_SITE_IN_ELASTIC_SEARCH\":\"false\"}", Files.readString(new File(siteFolder, "Response.json").toPath()));
		List<String> vcf = Files.readAllLines(new File(siteFolder, "sites.vcf").toPath());
		assertEquals("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT", vcf.get(4));
		assertEquals("chr1\t10\t.\tCA\tC\t0\t.\tType=DELETION;Stop=11\t.", vcf.get(5));
		assertEquals("chr1\t100\t.\tC\tG\t0\t.\tType=SNP;Stop=100\t.", vcf.get(6));
	}

	/** A cell quoted on one line keeps its value, without the quotes, in its own column. */
	@Test
	public void aQuotedCellIsExtractedIntoItsColumn() throws Exception {
		File storage = tmp.newFolder("CommonStorage");
		PipelineUtil.setLocalCommonStoragePath(storage.getAbsolutePath());
		File job = tmp.newFolder("kv3");
		Files.write(new File(job, "sites.bed").toPath(), "#chr\tstart\tend\tref\tallele\ttype\tnote\nchr1\t99\t100\tC\tG\tSNP\t\"note1\"\n".getBytes());
		writeJobInput(job, "sites.bed");

		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(CONTEXT)) {
			Map<String, Object> properties = extract(context, job);
			List<String> table = Files.readAllLines(new File((String) properties.get("newInputFile")).toPath());
			assertEquals("chr1\t99\t100\tC\tG\tSNP\tnote1\t", table.get(1));
		}
	}
}
