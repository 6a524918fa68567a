/*
 * Builds sample and reference BAMs over 60 probes on chr1, a features file with one line per probe
 * and copy-number parameters, then runs CopyOs.RunCopyNumber into a job folder. One case doubles
 * the sample reads on probes 20 to 39 and expects exactly that stretch back as a single AMP
 * segment. The other names a sample BAM that does not exist and expects the run to report failure.
 */
package com.telvizo.copynumber.oneseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvizo.copynumber.params.CnppetParams;
import com.telvizo.mutation.entities.CNVEntry;
import com.telvizo.mutation.entities.SegmentsFileIterator;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CopyOsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final int PROBES = 60;

	/** Probes of 200 bases every 1000 bases on chr1; probes 20 to 39 get readsInGain reads. */
	private File bam(String name, int reads, int readsInGain) throws Exception {
		SAMFileHeader header = new SAMFileHeader();
		header.addSequence(new SAMSequenceRecord("chr1", 100000));
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		File file = tmp.newFile(name + ".bam");
		// setCreateIndex needs the coordinate sort order, so the order must be set on the header
		// before the writer is made.
		try (SAMFileWriter w = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, false, file)) {
			for (int p = 0; p < PROBES; p++) {
				int n = p >= 20 && p < 40 ? readsInGain : reads;
				for (int r = 0; r < n; r++) {
					SAMRecord rec = new SAMRecord(header);
					rec.setReadName(name + p + "_" + r);
					rec.setReferenceName("chr1");
					// Read r of probe p starts at p * 1000 + 10 + r and covers 50 bases. Since r
					// stays below 40, the read ends by p * 1000 + 98, inside the probe's 200
					// bases.
					rec.setAlignmentStart(p * 1000 + 10 + r);
					rec.setCigarString("50M");
					rec.setReadString("A".repeat(50));
					rec.setBaseQualityString("I".repeat(50));
					rec.setMappingQuality(60);
					w.addAlignment(rec);
				}
			}
		}
		return file;
	}

	private File features() throws Exception {
		List<String> lines = new ArrayList<>();
		for (int p = 0; p < PROBES; p++) {
			lines.add("chr1\t" + p * 1000 + "\t" + (p * 1000 + 200) + "\t0.5\t1.8\t0.1\t1.0");
		}
		File f = tmp.newFile("features.txt");
		Files.write(f.toPath(), lines);
		return f;
	}

	private CnppetParams params(File cytoband) {
		CnppetParams params = CnppetParams.MakeCnppetParams("s.bam", "r.bam", null, null, null, 60, 5.0, 0.25, 5,
				0.95, 0.5, cytoband.toPath(), null, null, null);
		// The minimum aberration size of 1000 bases is far below the gain's 39200 - 20000 = 19200
		// bases.
		params.setMinAberrationSize(1000);
		params.setMergeDistance(1000);
		return params;
	}

	@Test
	public void oneClearGainIsCalledAsOneAmpSegment() throws Exception {
		File sample = bam("sample", 20, 40);
		// Against 20 reads per probe in the reference, the 40 sample reads on the gain give a
		// ratio of 2, which is a log2 ratio of 1.0 and matches the copy number of 4 asserted
		// below. Elsewhere, 20 reads against 20 give a ratio of 1.
		File reference = bam("reference", 20, 20);
		String features = features().getPath();
		File out = tmp.newFolder("job");
		File cytoband = tmp.newFile("cytoband.txt");
		CopyOs os = new CopyOs(sample.getPath(), reference.getPath(), features, features, features, 0, 0, -1f,
				out.toPath(), cytoband.toPath(), params(cytoband));

		assertTrue(os.RunCopyNumber());

		SegmentsFileIterator it = new SegmentsFileIterator(new File(out, "segments.txt").getPath(), false);
		List<CNVEntry> entries = new ArrayList<>();
		while (it.hasNext()) {
			entries.add(it.next());
		}
		assertEquals(1, entries.size());
		CNVEntry gain = entries.get(0);
		assertTrue(gain.isAmp());
		assertEquals(20000, gain.getStart());
		// Start 20000 is probe 20's start (20 * 1000), and stop 39200 is probe 39's end (39000 +
		// 200).
		assertEquals(39200, gain.getStop());
		assertEquals(20, gain.getNumPoints());
		assertEquals(1.0, gain.getLogRatio(), 0.05);
		assertEquals(4.0, gain.getCN(), 0.2);
	}

	@Test
	public void missingSampleBamFailsTheRun() throws Exception {
		File reference = bam("reference", 20, 20);
		String features = features().getPath();
		File cytoband = tmp.newFile("cytoband.txt");
		CopyOs os = new CopyOs(new File(tmp.getRoot(), "absent.bam").getPath(), reference.getPath(), features,
				features, features, 0, 0, -1f, tmp.newFolder("job").toPath(), cytoband.toPath(), params(cytoband));

		assertFalse(os.RunCopyNumber());
	}
}
