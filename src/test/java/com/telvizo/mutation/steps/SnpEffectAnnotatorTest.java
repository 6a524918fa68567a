/*
 * Builds a tiny snpEff genome: one gene, GENE1 on chr1 1000 to 2000, with transcript T1 and exons
 * E1 and E2. It loads that genome's predictor and runs SnpEffectAnnotator on one list of four VCF
 * entries. The result holds a single key mapped to one effect string per entry, in file order.
 */
package com.telvizo.mutation.steps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.snpEffect.Config;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SnpEffectAnnotatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void effectsOfVcfEntriesComeFromTheGeneModel() throws Exception {
		File data = tmp.newFolder("data");
		new File(data, "testGenome").mkdir();
		Files.write(new File(data, "testGenome/genes.txt").toPath(), String.join("\n", //
				"gene\tchr1\t1000\t2000\t+\tG1\tGENE1", //
				"transcript\tchr1\t1000\t2000\t+\tT1\tG1", //
				"exon\tchr1\t1000\t1100\t+\tE1\tT1", //
				"exon\tchr1\t1900\t2000\t+\tE2\tT1", "").getBytes());
		File vcf = tmp.newFile("in.vcf");
		Files.write(vcf.toPath(), String.join("\n", //
				"##fileformat=VCFv4.1", //
				"#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO", //
				"chr1\t1050\t.\tA\tG\t50\tPASS\tDP=10", //
				"chr1\t1500\t.\tC\tT\t50\tPASS\tDP=10", //
				"chr1\t500\t.\tG\tGA\t50\tPASS\tDP=10", //
				"chr2\t100\t.\tT\tC\t50\tPASS\tDP=10", "").getBytes());

		// The config file is empty. The gene file written above sits in the data folder under the
		// genome's name, testGenome.
		Config config = new Config("testGenome", tmp.newFile("snpEff.config").getPath(), data.getPath());
		config.loadSnpEffectPredictor();
		ArrayList<ArrayList<VcfEntry>> lists = new ArrayList<ArrayList<VcfEntry>>();
		// One inner list per VCF file; here there is one.
		lists.add(new VcfFileIterator(vcf.getPath()).load());

		HashMap<String, String[]> effects = new SnpEffectAnnotator(0, "snpEff.config", config, lists, null).call();

		// Expected effects, in order: chr1:1050 falls in exon E1 (1000 to 1100). 1500 lies between
		// the exons, so it is intronic. 500 is before the gene's start, so it is upstream. chr2
		// has no gene, so it is intergenic.
		assertEquals(1, effects.size());
		assertArrayEquals(new String[] { //
				"EXON(MODIFIER|||||GENE1|||T1|E1|1)", //
				"INTRON(MODIFIER|||||GENE1|||T1||1)", //
				"UPSTREAM(MODIFIER|||||GENE1|||T1||1)", //
				"INTERGENIC(MODIFIER||||||||||1)" }, effects.get("1:1049:G"));
	}
}
