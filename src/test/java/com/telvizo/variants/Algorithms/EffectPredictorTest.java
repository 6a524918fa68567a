/*
 * Checks that EffectPredictor fills each VCF entry's EFF field from a gene model found through an
 * effects config, and that an absent config stops the run. Each test writes its inputs into a
 * temporary folder, builds the predictor with the config path as the second parameter, sets the
 * input VCF, and calls PreProcess before Process.
 */
package com.telvizo.variants.Algorithms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvizo.variants.Algorithms.params.EffectPredictorParams;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EffectPredictorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void effectsComeFromTheGeneModel() throws Exception {
		File config = tmp.newFile("effects.config");
		// data_dir is relative, and the gene model is written under data/hg19 in the same folder
		// as the config.
		Files.write(config.toPath(), Arrays.asList("data_dir = data"));
		File genes = new File(tmp.getRoot(), "data/hg19/genes.txt");
		genes.getParentFile().mkdirs();
		// One gene G1 named GENE1 on chr1 1000-2000, its transcript NM_1 and one exon 1000-1200;
		// the last column is the gene name, or the parent id for transcript and exon.
		Files.write(genes.toPath(), Arrays.asList(
				"gene\tchr1\t1000\t2000\t+\tG1\tGENE1",
				"transcript\tchr1\t1000\t2000\t+\tNM_1\tG1",
				"exon\tchr1\t1000\t1200\t+\tEX1\tNM_1"));
		File vcf = tmp.newFile("in.vcf");
		// Position 1100 lies inside the exon, while 90000 lies past every feature of the model.
		Files.write(vcf.toPath(), Arrays.asList("##fileformat=VCFv4.1",
				"#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO",
				"chr1\t1100\t.\tA\tG\t50\tPASS\t.",
				"chr1\t90000\t.\tC\tT\t50\tPASS\t."));

		EffectPredictor predictor = new EffectPredictor(new EffectPredictorParams(null, config.getAbsolutePath(), null, null));
		predictor.setInput(vcf.getAbsolutePath());
		assertTrue(predictor.PreProcess());
		assertTrue(predictor.Process());

		// Entries keep the file's order, so index 0 is the exon variant.
		String inExon = predictor.getEntries().get(0).getInfo("EFF");
		assertTrue(inExon, inExon.startsWith("EXON(") && inExon.contains("|GENE1|"));
		assertTrue(predictor.getEntries().get(1).getInfo("EFF").startsWith("INTERGENIC("));
	}

	@Test(expected = Exception.class)
	public void missingEffectsConfigStopsTheRun() throws Exception {
		File vcf = tmp.newFile("in.vcf");
		Files.write(vcf.toPath(), Arrays.asList("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO",
				"chr1\t1100\t.\tA\tG\t50\tPASS\t."));
		// none.config is never written, so the config path names no file.
		EffectPredictor predictor = new EffectPredictor(
				new EffectPredictorParams(null, new File(tmp.getRoot(), "none.config").getAbsolutePath(), null, null));
		predictor.setInput(vcf.getAbsolutePath());
		// If PreProcess returned true, the AssertionError thrown here is not an Exception and
		// would fail the test.
		assertFalse(predictor.PreProcess());
		predictor.Process();
	}
}
