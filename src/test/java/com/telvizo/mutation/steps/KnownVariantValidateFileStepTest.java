package com.telvizo.mutation.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.launch.support.CommandLineJobRunner;

import com.google.gson.Gson;
import com.telvizo.genepanel.utility.PipelineUtil;

/**
 * "knownVariantJob" on a known-variants file whose data line the validation does not accept (the
 * line forms it accepts are message texts, which answer their ids here): the line is reported
 * under 151686, the site's folder is removed, and the job ends FAILED at its last step, which has
 * no site folder to write the VCF into.
 */
public class KnownVariantValidateFileStepTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void restore() {
		PipelineUtil.setLocalCommonStoragePath(null);
		CommandLineJobRunner.presetSystemExiter(System::exit);
	}

	@Test
	public void anInvalidLineIsReportedAndItsSiteDropped() throws Exception {
		File sites = tmp.newFolder("CommonStorage", "Sites");
		PipelineUtil.setLocalCommonStoragePath(sites.getParent());
		File job = tmp.newFolder("kv1");
		Files.write(new File(job, "variants.bed").toPath(), "#chr\tstart\tend\tref\ttype\nchr1\t99\t100\tA\tSNP\n".getBytes());
		Files.write(new File(job, "jobInput.json").toPath(), ("{\"jobID\": \"kv1\", \"jobName\": \"variants\", \"jobProperties\": {"
				+ "\"inputFilePath\": \"" + job.getAbsolutePath() + "\", \"inputFileName\": \"variants.bed\", \"GENOME_BUILD\": \"hg19\"}}")
				.getBytes(StandardCharsets.UTF_8));
		int[] exit = {-1};
		CommandLineJobRunner.presetSystemExiter(status -> exit[0] = status);

		CommandLineJobRunner.main(new String[] {"/other-jobs-test-context.xml", "knownVariantJob", "jobOutputDir=" + job.getAbsolutePath()});

		assertEquals(1, exit[0]);
		Map<?, ?> saved;
		try (FileReader reader = new FileReader(new File(job, "SureCallJobArgs.json"))) {
			saved = new Gson().fromJson(reader, Map.class);
		}
		Map<?, ?> status = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) saved.get("jobArguements")).get("jobProperties")).get("KV_STATUS_MAP");
		assertEquals("151686\nchr1:99 - 100 > A SNP", status.get("151686"));
		assertEquals(0, sites.list().length);
		assertFalse(new File(job, "variants.bed").exists());
	}
}
