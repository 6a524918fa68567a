/*
 * Writes a small FASTA with its .fai and .dict for the names ChromosomeUtil.getChrNames returns.
 * It then checks the lengths ReferenceSequence reports and the regions it reads, both from a path
 * and from a file URI. Sequence i has 10 + i bases, so each chromosome's length also shows its
 * place in the list.
 */
package com.telvizo.mutation.entities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.telvizo.genepanel.utility.ChromosomeUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReferenceSequenceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File fasta;

	/**
	 * chr1..chr22, chrX, chrY, chrM; sequence i has 10 + i bases, 8 bases a line, cycling "acgt"; with its .fai and
	 * .dict beside it, as the genome references are kept.
	 */
	@Before
	public void writeFasta() throws Exception {
		fasta = tmp.newFile("tiny.fasta");
		List<String> names = ChromosomeUtil.getChrNames();
		try (PrintWriter fa = new PrintWriter(fasta); PrintWriter fai = new PrintWriter(new File(fasta.getPath() + ".fai"));
				PrintWriter dict = new PrintWriter(tmp.newFile("tiny.dict"))) {
			dict.print("@HD\tVN:1.6\n");
			// Byte offset of a sequence's first base, as the .fai column needs it: the header line
			// adds name length + 2, and each base line adds its bases + 1. For example, chr1
			// starts at 6, and its 8 + 2 bases bring the offset to 18 before chr2's header moves
			// it to 24.
			long offset = 0;
			for (int i = 0; i < names.size(); i++) {
				String name = names.get(i);
				String seq = bases(10 + i);
				fa.print(">" + name + "\n");
				offset += name.length() + 2;
				// Columns are name, length, offset, 8 bases per line and 9 bytes per line counting
				// the newline.
				fai.print(name + "\t" + seq.length() + "\t" + offset + "\t8\t9\n");
				dict.print("@SQ\tSN:" + name + "\tLN:" + seq.length() + "\n");
				for (int p = 0; p < seq.length(); p += 8) {
					String line = seq.substring(p, Math.min(seq.length(), p + 8));
					fa.print(line + "\n");
					offset += line.length() + 1;
				}
			}
		}
	}

	private static String bases(int length) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < length; i++) {
			b.append("acgt".charAt(i % 4));
		}
		return b.toString();
	}

	@Test
	public void reportsOneLengthPerChromosomeInReferenceOrder() {
		ReferenceSequence ref = new ReferenceSequence(fasta.getAbsolutePath());
		HashMap<String, Integer> contigs = new HashMap<>();
		List<String> names = ChromosomeUtil.getChrNames();
		for (int i = 0; i < names.size(); i++) {
			assertEquals(names.get(i), 10 + i, ref.getMaxValueForChrom(names.get(i), contigs));
		}
		assertEquals(25, contigs.size());
		// chrX is name 22 counting from zero, so its length is 10 + 22 = 32; chrM, name 24, gives
		// 34.
		assertEquals(Integer.valueOf(32), contigs.get("chrX"));
		assertEquals(Integer.valueOf(34), contigs.get("chrM"));
	}

	@Test
	public void readsARegionOfAFastaGivenAsUrl() throws Exception {
		ReferenceSequence ref = new ReferenceSequence(fasta.toURI().toString());
		// 0-based start, end included 1-based: bases 7..12 of chr3 cross a line end
		assertArrayEquals("gtacgt".getBytes(), ref.getSequence("chr3", 6, 12));
		assertArrayEquals("GTACGT".getBytes(), ref.getSequenceUpperCase("chr3", 6, 12));
		HashMap<String, Integer> contigs = new HashMap<>();
		assertEquals(33, ref.getMaxValueForChrom("chrY", contigs));
	}
}
