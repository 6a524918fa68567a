/*
 * Runs MutationCategorizer on a one-sample job folder and checks the GWASCAT INFO field of the VCF
 * it writes. The parameters helper stores a properties file, loads it back through
 * MutationCategorizerParameters and sets the input VCF to the same path that OUTPUT_INTERSECT_VCF
 * names. The result is therefore read back from the file the test wrote. Each test calls
 * PreProcess before Process, then loads that VCF with VcfFileIterator.
 */
package com.telvizo.variants.Algorithms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.variants.Algorithms.factory.AnnotatorFactory;
import com.telvizo.variants.Algorithms.params.MutationCategorizerParameters;

/**
 * Categorization of a job's VCF with a GWAS catalog, from a parameters file as CategorizerStep
 * writes it (the VCF is its own intersect output; the GWAS output is <id>_intersectGwas.vcf).
 */
public class MutationCategorizerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Going through a stored properties file makes the parameters load the same way as a file the
	 * pipeline writes. The design file and the dbNSFP folder are only named here; nothing is
	 * written for them.
	 */
	private static MutationCategorizerParameters parameters(File job, File vcf, String catalog) throws IOException {
		Properties p = new Properties();
		p.put("ALGO_NAME", "MutationCategorizer");
		p.put("DESIGN_FILE_PATH", new File(job, "Covered.bed").getAbsolutePath());
		p.put("dbNSFP", new File(job, "dbNSFP2.0b3").getAbsolutePath());
		p.put("GWAS_CATALOGUE", catalog);
		p.put("Categories_output_folder", job.getAbsolutePath());
		// One category, Kept, for variants with QUAL of at least 30. Both test variants have QUAL
		// 50.
		p.put(IParameters.CATAGORY_NAME_AND_ATTRIBUTE_LIST_MAP_STRING, "Kept=QUAL>=30");
		p.put("OUTPUT_INTERSECT_VCF", vcf.getAbsolutePath());
		p.put("OUTPUT_INTERSECT_GWAS_VCF", new File(job, "S1_intersectGwas.vcf").getAbsolutePath());
		File parametersFile = new File(job, "S1MutationCategorizer.properties");
		// try-with-resources closes the writer, so the file is complete before the constructor
		// below reads it.
		try (FileWriter out = new FileWriter(parametersFile)) {
			p.store(out, null);
		}
		MutationCategorizerParameters parameters = new MutationCategorizerParameters(parametersFile.getAbsolutePath());
		// The input VCF is set on the loaded parameters rather than stored in the file.
		parameters.setInputVCF(vcf.getAbsolutePath());
		return parameters;
	}

	@Test
	public void theVariantAtACatalogPositionGetsItsGwasTrait() throws Exception {
		File job = tmp.newFolder("job");
		File vcf = new File(job, "S1.vcf");
		Files.write(vcf.toPath(), Arrays.asList("##fileformat=VCFv4.1",
				"#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO",
				"chr1\t100\t.\tA\tG\t50\tPASS\tDP=40",
				"chr1\t200\t.\tC\tT\t50\tPASS\tDP=40"));
		File catalog = new File(job, "gwas.txt");
		// The catalog names chromosome 1 without the chr prefix, yet the test expects chr1:100 to
		// match. The Disease/Trait value Height is what GWASCAT must carry.
		Files.write(catalog.toPath(), Arrays.asList("Chr_id\tChr_pos\tDisease/Trait", "1\t100\tHeight"));
		MutationCategorizerParameters parameters = parameters(job, vcf, catalog.getAbsolutePath());

		MutationCategorizer categorizer = new MutationCategorizer(parameters, AnnotatorFactory.getInstance(), false);
		assertTrue(categorizer.PreProcess());
		categorizer.Process();

		// Both variants remain in the output; only the one at position 100 gains GWASCAT.
		List<VcfEntry> entries = new VcfFileIterator(parameters.outputIntersectVCF).load();
		assertEquals(2, entries.size());
		assertEquals("Height", entries.get(0).getInfo("GWASCAT"));
		assertNull(entries.get(1).getInfo("GWASCAT"));
	}

	@Test
	public void withoutACatalogTheVariantsGoOnUnchanged() throws Exception {
		File job = tmp.newFolder("job");
		File vcf = new File(job, "S1.vcf");
		Files.write(vcf.toPath(), Arrays.asList("##fileformat=VCFv4.1",
				"#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO",
				"chr1\t100\t.\tA\tG\t50\tPASS\tDP=40"));
		// With an empty catalog path, Process must still succeed and leave the single variant in
		// place.
		MutationCategorizerParameters parameters = parameters(job, vcf, "");

		MutationCategorizer categorizer = new MutationCategorizer(parameters, AnnotatorFactory.getInstance(), false);
		assertTrue(categorizer.PreProcess());
		assertTrue(categorizer.Process());
		assertEquals(1, new VcfFileIterator(parameters.outputIntersectVCF).load().size());
	}
}
