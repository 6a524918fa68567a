package com.telvizo.mutation.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.standin.NCBIServicesStandIn;

/**
 * annotationJob run as RunPipelineJob runs it, on the sample's finished analysis job, with the
 * NCBI services' stand-in answering from the sample's services/ folder (needs what AnalysisJobTest
 * needs).
 */
public class AnnotationJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int port = -1;

	@After
	public void stopServer() {
		NCBIServicesStandIn.stop(port);
		PipelineUtil.setLocalCommonStoragePath(null);
		System.clearProperty("EFFECTS_CONFIG");
		System.clearProperty("NCBI_VARIATION_REPORTER_URL");
		System.clearProperty("MASTR_REPORTER_BASE_URL");
	}

	/** The first of the output VCFs that SureCallJobArgs.json names. */
	private static String outputVCF(String jobArgs) {
		return jobArgs.replaceAll("(?s).*\"outputVCFList\":\\[\"([^\"]*)\".*", "$1");
	}

	@Test
	public void theReportCarriesWhatTheVariationReporterKnows() throws Exception {
		File sample = tmp.newFolder("sample");
		File jobFolder = AnalysisJobTest.makeSample(sample);
		assertEquals(0, AnalysisJobTest.runJob("analysisJob", jobFolder));
		File jobArgs = new File(jobFolder, "SureCallJobArgs.json");
		String analysed = new String(Files.readAllBytes(jobArgs.toPath()));

		// without the gene model the run fails, and the job's result stays the analysis job's VCF
		File genes = new File(sample, "sample/genes.txt");
		File away = new File(sample, "genes.txt.away");
		assertTrue(genes.renameTo(away));
		assertEquals(1, AnalysisJobTest.runJob("annotationJob", jobFolder));
		assertEquals(outputVCF(analysed), outputVCF(new String(Files.readAllBytes(jobArgs.toPath()))));
		assertEquals(new File(jobFolder, "S1.vcf").getAbsolutePath(), outputVCF(analysed));
		assertTrue(away.renameTo(genes));

		// the sample's dbNSFP files where the step looks for them (Annotations/<genome build>/dbNSFP)
		File storage = tmp.newFolder("storage");
		File dbNSFP = new File(storage, "Annotations/sample/dbNSFP");
		assertTrue(dbNSFP.mkdirs());
		for (File file : new File(sample, "dbNSFP").listFiles())
			Files.copy(file.toPath(), new File(dbNSFP, file.getName()).toPath());
		PipelineUtil.setLocalCommonStoragePath(storage.getAbsolutePath());
		port = NCBIServicesStandIn.start(0, new File(sample, "services"));
		System.setProperty("NCBI_VARIATION_REPORTER_URL", "http://127.0.0.1:" + port + "/ncbi/VariationReporter");
		assertEquals(0, AnalysisJobTest.runJob("annotationJob", jobFolder));

		String report = outputVCF(new String(Files.readAllBytes(jobArgs.toPath())));
		assertTrue(new File(report).getName().matches("S1_\\d+\\.vcf"));
		Map<String, String[]> records = AnalysisJobTest.records(new File(report));
		assertEquals(AnalysisJobTest.records(new File(jobFolder, "S1.vcf")).keySet(), records.keySet());
		// each SNV gets the SIFT score of its alt's row of the dbNSFP data
		for (Map.Entry<String, String[]> record : records.entrySet()) {
			String[] variant = record.getKey().split(":");
			if (variant[2].length() > 1 || variant[3].length() > 1)
				continue;
			String rows;
			try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(dbNSFP, "dbNSFP2.0b3_variant." + variant[0] + ".bgzip")))) {
				rows = new String(in.readAllBytes());
			}
			String sift = rows.replaceAll("(?s).*\n" + String.join("\t", variant[0].substring(3), variant[1], variant[2], variant[3]) + "\t([^\t]*)\t.*", "$1");
			assertTrue(record.getValue()[7], record.getValue()[7].contains(";SIFT_score=" + sift + ";"));
		}
		// each call's p-value from its Phred-scaled QUAL
		for (String[] record : records.values())
			assertTrue(record[7], Arrays.asList(record[7].split(";")).contains("pValue=" + Math.pow(10, -Double.parseDouble(record[5]) / 10)));
		List<String> known = Files.readAllLines(new File(sample, "services/variants.tsv").toPath());
		for (String line : known.subList(1, known.size())) {
			String[] variant = line.split("\t");
			String[] record = records.remove(String.join(":", variant[0], variant[1], variant[2], variant[3]));
			assertEquals(variant[4], record[2]);
			assertTrue(record[7].contains("CLINICAL_SIGNIFICANCE=" + variant[9].replace(" ", "//\\@") + ";"));
			assertTrue(record[7].contains("GLOBAL_MAF=" + variant[12] + ";"));
			assertTrue(record[7].contains("PUBMED_CITATIONS=" + (variant.length > 14 ? 1 : 0) + ";"));
			// the reporter's HGVS names of the effect's transcript
			assertTrue(record[7], record[7].contains("HGVS=(" + variant[5] + "," + variant[6] + ",)"));
		}
		// the variants the data file does not know keep no id and get no report fields
		assertEquals(2, records.size());
		for (String[] record : records.values()) {
			assertEquals(".", record[2]);
			assertFalse(record[7].contains("CLINICAL_SIGNIFICANCE"));
		}
	}

	/**
	 * knowledgeAnnotationJob on the sample's finished analysis job (its analysis method names the
	 * sample's annotation folder): the knowledge service's annotations of the variants it knows.
	 */
	@Test
	public void theKnowledgeServiceAnnotatesTheVariantsItKnows() throws Exception {
		File sample = tmp.newFolder("sample");
		File jobFolder = AnalysisJobTest.makeSample(sample);
		File jobInput = new File(jobFolder, "jobInput.json");
		Files.write(jobInput.toPath(), new String(Files.readAllBytes(jobInput.toPath())).replace("\"paramMap\": {",
				"\"paramMap\": {\"SELECTED_VERSION_OF_ANNOTATIONS\": \"" + new File(sample, "annotations").getAbsolutePath() + "\", ").getBytes());
		assertEquals(0, AnalysisJobTest.runJob("analysisJob", jobFolder));
		port = NCBIServicesStandIn.start(0, new File(sample, "services"));
		System.setProperty("MASTR_REPORTER_BASE_URL", "http://127.0.0.1:" + port);

		assertEquals(0, AnalysisJobTest.runJob("knowledgeAnnotationJob", jobFolder));

		File[] results = jobFolder.listFiles((folder, name) -> name.matches("S1_\\d+\\.vcf"));
		assertEquals(1, results.length);
		Map<String, String[]> records = AnalysisJobTest.records(results[0]);
		assertEquals(AnalysisJobTest.records(new File(jobFolder, "S1.vcf")).keySet(), records.keySet());
		// each call's p-value from its Phred-scaled QUAL
		for (String[] record : records.values())
			assertTrue(record[7], Arrays.asList(record[7].split(";")).contains("pValue=" + Math.pow(10, -Double.parseDouble(record[5]) / 10)));
		List<String> known = Files.readAllLines(new File(sample, "services/variants.tsv").toPath());
		for (String line : known.subList(1, known.size())) {
			String[] variant = line.split("\t");
			String[] record = records.remove(String.join(":", variant[0], variant[1], variant[2], variant[3]));
			assertEquals(variant[4], record[2]);
			assertTrue(record[7], record[7].contains("CLINICAL_SIGNIFICANCE=" + variant[9] + ";"));
			assertTrue(record[7], record[7].contains("GLOBAL_MAF=" + variant[12] + ";"));
		}
		for (String[] record : records.values())
			assertFalse(record[7].contains("CLINICAL_SIGNIFICANCE"));
	}
}
