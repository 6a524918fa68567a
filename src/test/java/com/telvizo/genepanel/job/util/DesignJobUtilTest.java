/*
 * Builds a minimal bigWig file by hand, plus a 1000-base chr1 FASTA with its index. Then checks
 * that DesignJobUtil.createCoveredInterval for chr1:100-200 takes its mappability score from the
 * bigWig values over that span.
 */
package com.telvizo.genepanel.job.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.Deflater;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telvizo.mutation.entities.CoveredInterval;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.steps.SequenceComplexityCalculations;

import org.broad.igv.bbfile.BBFileReader;

/**
 * The mappability score of a design interval, read from a bigWig file as the design data steps
 * read it.
 */
public class DesignJobUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A bigWig file of chr1 (1000 bases) holding one zlib compressed bedGraph section with the
	 * values 9 over [0,50), 0.5 over [100,160) and 1 over [160,200).
	 */
	private File writeBigWig() throws Exception {
		// The section is a 24-byte header followed by three 12-byte items, each holding a start,
		// an end and a float value.
		ByteBuffer section = ByteBuffer.allocate(24 + 3 * 12).order(ByteOrder.LITTLE_ENDIAN);
		section.putInt(0).putInt(0).putInt(200).putInt(0).putInt(0).put((byte) 1).put((byte) 0).putShort((short) 3);
		section.putInt(0).putInt(50).putFloat(9f);
		section.putInt(100).putInt(160).putFloat(0.5f);
		section.putInt(160).putInt(200).putFloat(1f);
		// With finish() called, one deflate call compresses all 60 section bytes into the
		// 1024-byte buffer. blockSize is the compressed length that is written and indexed below.
		Deflater deflater = new Deflater();
		deflater.setInput(section.array());
		deflater.finish();
		byte[] buffer = new byte[1024];
		int blockSize = deflater.deflate(buffer);
		deflater.end();

		// The offsets follow from the field sizes. The header takes 64 bytes, and the chromosome
		// tree adds a 32-byte header, a 4-byte node header and one 12-byte leaf item, so data
		// starts at 112. The block follows data's 4-byte section count.
		int chromTree = 64, data = chromTree + 32 + 4 + 12, block = data + 4, index = block + blockSize;
		// After the block comes the index: a 48-byte header, a 4-byte node header and one 32-byte
		// leaf item.
		ByteBuffer file = ByteBuffer.allocate(index + 48 + 4 + 32).order(ByteOrder.LITTLE_ENDIAN);
		// header
		file.putInt(0x888FFC26).putShort((short) 4).putShort((short) 0).putLong(chromTree).putLong(data).putLong(index)
				.putShort((short) 0).putShort((short) 0).putLong(0).putLong(0).putInt(section.capacity()).putLong(0);
		// chromosome tree: one leaf holding chr1
		file.putInt(0x78CA8C91).putInt(1).putInt(4).putInt(8).putLong(1).putLong(0);
		file.put((byte) 1).put((byte) 0).putShort((short) 1).put("chr1".getBytes("US-ASCII")).putInt(0).putInt(1000);
		// data: one section
		file.putInt(1).put(buffer, 0, blockSize);
		// index: one leaf pointing at the block
		file.putInt(0x2468ACE0).putInt(256).putLong(1).putInt(0).putInt(0).putInt(0).putInt(200).putLong(index)
				.putInt(1024).putInt(0);
		// The leaf spans chromosome 0 from base 0 to base 200 and gives the block's offset and
		// compressed size, so a query over 100 to 200 reaches the section.
		file.put((byte) 1).put((byte) 0).putShort((short) 1).putInt(0).putInt(0).putInt(0).putInt(200).putLong(block)
				.putLong(blockSize);
		File bigWig = tmp.newFile("map40.bw");
		Files.write(bigWig.toPath(), file.array());
		return bigWig;
	}

	/** chr1 of 1000 bases "acgt..." with its .fai beside it */
	private File writeReference() throws Exception {
		File fasta = tmp.newFile("ref.fa");
		StringBuilder seq = new StringBuilder();
		for (int i = 0; i < 1000; i++)
			seq.append("acgt".charAt(i % 4));
		try (PrintWriter fa = new PrintWriter(fasta); PrintWriter fai = new PrintWriter(new File(fasta.getPath() + ".fai"))) {
			fa.print(">chr1\n" + seq + "\n");
			// The index line gives a length of 1000, a sequence offset of 6 (the bytes of
			// ">chr1\n"), 1000 bases per line and 1001 bytes per line including the newline.
			fai.print("chr1\t1000\t6\t1000\t1001\n");
		}
		return fasta;
	}

	@Test
	public void theMappabilityScoreIsTheBaseWeightedMeanOfTheBigWigValues() throws Exception {
		BBFileReader reader = new BBFileReader(writeBigWig().getAbsolutePath());
		ReferenceSequence reference = new ReferenceSequence(writeReference().getAbsolutePath());

		// The value 9 over [0,50) lies outside the interval and must not enter the mean.
		CoveredInterval interval = DesignJobUtil.createCoveredInterval(new String[] { "chr1", "100", "200" }, reference,
				reader, new SequenceComplexityCalculations());

		// (60 * 0.5 + 40 * 1) / 100
		assertEquals(0.7f, interval.getMap40mer(), 1e-6f);
	}
}
