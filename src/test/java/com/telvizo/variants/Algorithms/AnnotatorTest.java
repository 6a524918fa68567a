/*
 * Builds a one-chromosome dbNSFP folder and a two-entry VCF, runs Annotator over them and compares
 * the last two lines of the output VCF. The chr1:100 A>G entry matches a database row on position,
 * ref and alt. It gains that row's columns as INFO keys prefixed dbnsfp. chr1:200 C>A matches the
 * row's position but not its alt T, and stays unchanged.
 */
package com.telvizo.variants.Algorithms;

import static org.junit.Assert.assertEquals;

import com.telvizo.variants.Algorithms.params.AnnotatorParams;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnnotatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void dbNSFPColumnsAreAddedToMatchingEntries() throws Exception {
		File db = tmp.newFolder("dbNSFP");
		// The file name and rows use chromosome 1 without the chr prefix, while the VCF uses chr1,
		// yet the test expects them to match.
		Files.write(new File(db, "dbNSFP2.0b3_variant.chr1").toPath(), String.join("\n", //
				"#chr\tpos(1-coor)\tref\talt\tSIFT_score\tUniprot_acc", //
				"1\t100\tA\tG\t0.01\tP12345", //
				"1\t200\tC\tT\t0.5\tQ99999", "").getBytes());
		File vcf = tmp.newFile("in.vcf");
		Files.write(vcf.toPath(), String.join("\n", //
				"##fileformat=VCFv4.1", //
				"#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1", //
				"chr1\t100\trs1\tA\tG\t50\tPASS\tDP=10\tGT\t0/1", //
				"chr1\t200\t.\tC\tA\t30\tPASS\tDP=5\tGT\t1/1", "").getBytes());
		File out = new File(tmp.getRoot(), "out.vcf");

		// The output path is given both to the constructor and to setOutputVCFPath.
		AnnotatorParams params = new AnnotatorParams(out.getPath());
		params.setOutputVCFPath(out.getPath());
		params.setDbNSFPFolder(db.getPath());
		params.setDbNSFPUsable(true);
		params.setNumAnnotationSources(4);
		Annotator annotator = new Annotator(params);
		annotator.setInputVCFPath(vcf.getPath());
		annotator.Process();

		List<String> lines = Files.readAllLines(out.toPath());
		// Compared from the end so header lines added by the annotator do not shift the check. The
		// new keys follow DP=10 in the database's column order.
		assertEquals("chr1\t100\trs1\tA\tG\t50\tPASS\tDP=10;dbnsfpSIFT_score=0.01;dbnsfpUniprot_acc=P12345\tGT\t0/1", lines.get(lines.size() - 2));
		assertEquals("chr1\t200\t.\tC\tA\t30\tPASS\tDP=5\tGT\t1/1", lines.get(lines.size() - 1));
	}
}
