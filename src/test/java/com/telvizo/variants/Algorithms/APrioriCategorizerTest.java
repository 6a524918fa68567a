/*
 * Writes a two-entry VCF and categorizes it with two named rule lists. After Process, each entry
 * carries a Category INFO value. The Kept list is inserted first and the Filtered list second, and
 * LinkedHashMap keeps that order. The PASS call with QUAL 50 and DP 40 meets every Kept rule and
 * gets 0; the LowQual call with QUAL 12 and DP 3 meets QUAL<30 and gets 1.
 */
package com.telvizo.variants.Algorithms;

import static org.junit.Assert.assertEquals;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.variants.Algorithms.params.Categories;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class APrioriCategorizerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rulesKeepTheGoodCallAndFilterTheWeakOne() throws Exception {
		File vcf = tmp.newFile("calls.vcf");
		Files.write(vcf.toPath(), Arrays.asList("##fileformat=VCFv4.1",
				"#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO",
				"chr1\t100\t.\tA\tG\t50\tPASS\tDP=40",
				"chr1\t200\t.\tC\tT\t12\tLowQual\tDP=3"));
		// Insertion order matters here: the expected categories 0 and 1 follow the order in which
		// the lists are put.
		LinkedHashMap<String, List<String>> rules = new LinkedHashMap<String, List<String>>();
		rules.put("Kept", Arrays.asList("QUAL>=30", "FILTER=PASS", "DP>=10"));
		rules.put("Filtered", Arrays.asList("QUAL<30"));

		APrioriCategorizer categorizer = new APrioriCategorizer(new Categories(rules), false, vcf.getAbsolutePath());
		categorizer.Process();

		// Entries come back in file order, so index 0 is chr1:100 and index 1 is chr1:200.
		List<VcfEntry> entries = categorizer.getEntries();
		assertEquals("0", entries.get(0).getInfo("Category"));
		assertEquals("1", entries.get(1).getInfo("Category"));
	}
}
