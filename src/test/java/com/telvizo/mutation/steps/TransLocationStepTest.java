/*
 * Builds coordinate-sorted BAMs with htsjdk. Twenty proper pairs sit on chr1, and when a junction
 * is wanted, four split reads and three discordant pairs link chr1 to chr2. translocations writes
 * the job input and a covered BED. callTranslocations then lets PipelineJobListener.beforeJob fill
 * a SureCallJobArguements, injects the step's fields by reflection, and runs execute and
 * afterStep; dataLines returns the VCF body. The last test builds its reads from the generated
 * sample's reference and makes the same call. It then starts the gene service and runs the
 * annotation step on the same arguments.
 */
package com.telvizo.mutation.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.JobParametersBuilder;

import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.standin.NCBIServicesStandIn;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;

/**
 * The translocation caller as TransLocationStep runs it (execute, then afterStep), behind the
 * licence check of beforeStep: the step's settings are those beforeStep reads. On the sample's
 * build, the translocation VCF is then annotated with the genes of the MASTR gene service
 * (TransLocationAnnotationStepNew, the analysis job's next step).
 */
public class TransLocationStepTest {

	/**
	 * The last test edits this text by plain string replacement. The substrings "hg38", "userName"
	 * and "paramMap": { } must stay exactly as written.
	 */
	private static final String JOB_INPUT = "{\n"
			+ "  \"jobID\": \"7\",\n"
			+ "  \"jobName\": \"S1_job\",\n"
			+ "  \"jobType\": 1,\n"
			+ "  \"analysisType\": \"SINGLE_SAMPLE\",\n"
			+ "  \"genomeBuild\": \"hg38\",\n"
			+ "  \"userName\": \"user1\",\n"
			+ "  \"sureCallDataFile\": {\n"
			+ "    \"type\": \"com.telvizo.genepanel.utility.AlignedSingleSureCallDataFile\",\n"
			+ "    \"properties\": {\n"
			+ "      \"filePaths\": \"S1.bam\",\n"
			+ "      \"sampleInfo\": { \"sampleID\": \"S1\", \"sampleName\": \"S1\" },\n"
			+ "      \"analysisMethod\": { \"name\": \"Default\", \"metohdType\": \"SINGLE\", \"paramMap\": { } }\n"
			+ "    }\n"
			+ "  }\n"
			+ "}\n";

	/**
	 * new char[100] holds 100 NUL chars, which replace turns into 100 A's, one per base of the
	 * 100M CIGARs.
	 */
	private static final String BASES = new String(new char[100]).replace('\0', 'A');
	private static final String QUALS = new String(new char[100]).replace('\0', 'I');

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reassigned by bam and by the last test before any record is made, because read builds each
	 * record against it.
	 */
	private SAMFileHeader header;

	/**
	 * Every read is mapped, has 100 bases, mapping quality 60 and NM 0; only name, place, CIGAR
	 * and strand vary.
	 */
	private SAMRecord read(String name, String chr, int start, String cigar, boolean reverse) {
		SAMRecord record = new SAMRecord(header);
		record.setReadName(name);
		record.setReferenceName(chr);
		record.setAlignmentStart(start);
		record.setCigarString(cigar);
		record.setReadNegativeStrandFlag(reverse);
		record.setReadString(BASES);
		record.setBaseQualityString(QUALS);
		record.setMappingQuality(60);
		record.setAttribute("NM", 0);
		return record;
	}

	/**
	 * The first mate is forward at start and the second reverse at mateStart; each names the other
	 * as its mate.
	 */
	private List<SAMRecord> pair(String name, String chr, int start, String mateChr, int mateStart) {
		SAMRecord first = read(name, chr, start, "100M", false);
		SAMRecord second = read(name, mateChr, mateStart, "100M", true);
		first.setReadPairedFlag(true);
		second.setReadPairedFlag(true);
		first.setFirstOfPairFlag(true);
		second.setSecondOfPairFlag(true);
		first.setMateReferenceName(mateChr);
		first.setMateAlignmentStart(mateStart);
		first.setMateNegativeStrandFlag(true);
		second.setMateReferenceName(chr);
		second.setMateAlignmentStart(start);
		// Only same-chromosome pairs are flagged proper and given an insert size; chr1 to chr2
		// pairs keep size 0.
		boolean proper = chr.equals(mateChr);
		first.setProperPairFlag(proper);
		second.setProperPairFlag(proper);
		if (proper) {
			// Span from the first mate's start to the second mate's end, e.g. 9500 and 9700 give
			// 9700 + 100 - 9500 = 300, and -300 for the second mate.
			first.setInferredInsertSize(mateStart + 100 - start);
			second.setInferredInsertSize(start - mateStart - 100);
		}
		List<SAMRecord> records = new ArrayList<>();
		records.add(first);
		records.add(second);
		return records;
	}

	/**
	 * Proper pairs on chr1; with the junction, also split reads and read pairs joining chr1:10000
	 * to chr2:20001.
	 */
	private File bam(File folder, boolean withJunction) {
		// A new header per BAM, whose dictionary holds two chromosomes of 50000 bases each.
		header = new SAMFileHeader();
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		SAMSequenceDictionary dictionary = new SAMSequenceDictionary();
		dictionary.addSequence(new SAMSequenceRecord("chr1", 50000));
		dictionary.addSequence(new SAMSequenceRecord("chr2", 50000));
		header.setSequenceDictionary(dictionary);
		List<SAMRecord> records = new ArrayList<>();
		// Starts step by 20 from 9500. At i = 19 the pair sits at 9880 and 10080, so the proper
		// pairs span the chr1 breakpoint at 10000.
		for (int i = 0; i < 20; i++) {
			records.addAll(pair("proper" + i, "chr1", 9500 + i * 20, "chr1", 9700 + i * 20));
		}
		if (withJunction) {
			for (int i = 0; i < 4; i++) {
				// 50M at 9951 covers 9951 to 10000, so the clip begins just after 10000. The SA
				// tag places the other 50 bases at chr2:20001.
				SAMRecord split = read("split" + i, "chr1", 9951, "50M50S", false);
				split.setAttribute("SA", "chr2,20001,+,50H50M,60,0;");
				records.add(split);
			}
			for (int i = 0; i < 3; i++) {
				// chr1 mates at 9800, 9810 and 9820; chr2 mates at 20100, 20110 and 20120, one on
				// each side of the junction.
				records.addAll(pair("pair" + i, "chr1", 9800 + i * 10, "chr2", 20100 + i * 10));
			}
		}
		File bam = new File(folder, "S1.bam");
		// presorted false makes the writer sort the records into the header's coordinate order,
		// since junction reads are added after all the chr1 pairs.
		try (SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(header, false, bam)) {
			records.forEach(writer::addAlignment);
		}
		return bam;
	}

	/**
	 * Looks up fields declared on TransLocationStep itself, so each named field must be declared
	 * in that class.
	 */
	private static void set(TransLocationStep step, String field, Object value) throws Exception {
		Field f = TransLocationStep.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(step, value);
	}

	/** Runs the step on the BAM and answers the data lines of S1_translocation.vcf. */
	private List<String> translocations(boolean withJunction) throws Exception {
		// newFolder throws if job already exists, so each test may call this only once.
		File jobFolder = tmp.newFolder("job");
		Files.write(new File(jobFolder, "jobInput.json").toPath(), JOB_INPUT.getBytes(StandardCharsets.UTF_8));
		File covered = new File(jobFolder, "covered.bed");
		// The covered intervals contain both breakpoints: 9000 to 11000 holds chr1:10000 and 19000
		// to 21000 holds chr2:20001.
		Files.write(covered.toPath(), "chr1\t9000\t11000\nchr2\t19000\t21000\n".getBytes(StandardCharsets.UTF_8));
		callTranslocations(jobFolder, bam(jobFolder, withJunction), covered);
		return dataLines(new File(jobFolder, "S1_translocation.vcf"));
	}

	/**
	 * Fails if the step wrote no VCF, then drops header lines starting with # and blank lines.
	 */
	private static List<String> dataLines(File vcf) throws Exception {
		assertTrue(vcf.isFile());
		return Files.readAllLines(vcf.toPath()).stream().filter(l -> !l.startsWith("#") && !l.isEmpty())
				.collect(Collectors.toList());
	}

	/** The job's arguments as the job listener reads them, after the step ran on the BAM. */
	private static SureCallJobArguements callTranslocations(File jobFolder, File bam, File covered) throws Exception {
		SureCallJobArguements args = new SureCallJobArguements();
		PipelineJobListener listener = new PipelineJobListener();
		listener.setSureCallJobArgs(args);
		// beforeJob must run first; jobOutputDir points it at the folder holding jobInput.json.
		listener.beforeJob(new JobExecution(new JobInstance(1L, "pipelineJob"),
				new JobParametersBuilder().addString("jobOutputDir", jobFolder.getAbsolutePath()).toJobParameters()));
		// The settings beforeStep would read are set by reflection below;
		// translocationMinReadLength is set as a String.
		TransLocationStep step = new TransLocationStep();
		step.setSureCallJobArgs(args);
		set(step, "jobFolder", jobFolder.getAbsolutePath());
		set(step, "inputBams", new String[] { bam.getAbsolutePath() });
		set(step, "sampleIds", new String[] { "S1" });
		set(step, "coveredIntervalFile", covered.getAbsolutePath());
		set(step, "translocationMinReadLength", "5");

		// execute and afterStep get null, as no Spring Batch step context exists here.
		step.execute(null, null);
		assertEquals(ExitStatus.COMPLETED, step.afterStep(null));
		// Returned so a later step can run on the same arguments, as the last test does.
		return args;
	}

	@Test
	public void readsJoiningChr1AndChr2GiveATranslocation() throws Exception {
		List<String> lines = translocations(true);

		// One event gives two records, one per breakend.
		assertEquals(2, lines.size());
		// The text after the last tab, INFO, is cut off, so the first seven fields must match
		// exactly; INFO is then checked only with contains.
		assertEquals("chr1\t10000\tTL1_1\tN\tN[chr2:20001[\t7\tPASS", lines.get(0).substring(0, lines.get(0).lastIndexOf('\t')));
		assertTrue(lines.get(0).contains("MATEPOS=chr2:20001"));
		assertTrue(lines.get(0).contains("SR=4;PE=3"));
		// The partner breakend gets ID suffix _2 and the reversed bracket form pointing back to
		// chr1:10000.
		assertTrue(lines.get(1).startsWith("chr2\t20001\tTL1_2\tN\t]chr1:10000]N\t7\tPASS"));
		assertTrue(lines.get(1).contains("MATEPOS=chr1:10000"));
	}

	@Test
	public void noTranslocationWithoutSuchReads() throws Exception {
		// The VCF must still exist, as dataLines asserts, but it holds no records.
		assertEquals(0, translocations(false).size());
	}

	/** The sequence of each chromosome of a FASTA file. */
	private static java.util.Map<String, String> fasta(File file) throws Exception {
		// LinkedHashMap keeps the file's chromosome order. The trimmed header text after > is the
		// key, and the sequence lines are joined with their whitespace trimmed.
		java.util.Map<String, String> sequences = new java.util.LinkedHashMap<>();
		String name = null;
		StringBuilder sequence = new StringBuilder();
		for (String line : Files.readAllLines(file.toPath())) {
			if (line.startsWith(">")) {
				if (name != null)
					sequences.put(name, sequence.toString());
				name = line.substring(1).trim();
				sequence = new StringBuilder();
			} else {
				sequence.append(line.trim());
			}
		}
		// Stores the final sequence, which no later header flushes. Lines before any > header
		// would land under a null key.
		sequences.put(name, sequence.toString());
		return sequences;
	}

	/**
	 * The sample's reference (build "sample", not hg38): reads whose bases join chr1:1000 (gene
	 * GENEA) to chr2:1501 (gene GENEB), the split reads soft-clipped without an SA tag, so that the
	 * caller aligns their clipped parts with bwa on the job's reference.
	 */
	@Test
	public void theSampleBuildsTranslocationIsAnnotatedWithItsGenes() throws Exception {
		File sample = tmp.newFolder("sample");
		// No working directory is set, so sample/MakeSample.java resolves against the test's
		// working directory.
		Process maker = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"sample/MakeSample.java", sample.getPath()).inheritIO().start();
		assertEquals(0, maker.waitFor());
		File reference = new File(sample, "reference/sample.fa");
		java.util.Map<String, String> chr = fasta(reference);
		File jobFolder = new File(sample, "job");
		// Changes the build to sample, inserts genomeReference before userName, and sets
		// TRANSLOCATION_FLAG to true.
		Files.write(new File(jobFolder, "jobInput.json").toPath(), JOB_INPUT.replace("\"hg38\"", "\"sample\"")
				.replace("\"userName\"", "\"genomeReference\": \"" + reference.getPath() + "\",\n  \"userName\"")
				.replace("\"paramMap\": { }", "\"paramMap\": { \"TRANSLOCATION_FLAG\": \"true\" }")
				.getBytes(StandardCharsets.UTF_8));
		File covered = new File(sample, "panel/SampleDesign_Covered.bed");

		header = new SAMFileHeader();
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		// Lengths come from the FASTA so every read lies within its chromosome.
		header.addSequence(new SAMSequenceRecord("chr1", chr.get("chr1").length()));
		header.addSequence(new SAMSequenceRecord("chr2", chr.get("chr2").length()));
		List<SAMRecord> records = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			List<SAMRecord> proper = pair("proper" + i, "chr1", 500 + i * 20, "chr1", 700 + i * 20);
			// SAM starts are 1-based and substring is 0-based, so start 500 takes substring(499,
			// 599): the 100 reference bases the read aligns to.
			proper.get(0).setReadString(chr.get("chr1").substring(499 + i * 20, 599 + i * 20));
			proper.get(1).setReadString(chr.get("chr1").substring(699 + i * 20, 799 + i * 20));
			records.addAll(proper);
		}
		for (int i = 0; i < 4; i++) {
			SAMRecord split = read("split" + i, "chr1", 951, "50M50S", false);
			// The first 50 bases are 0-based 950 to 999, which is 1-based 951 to 1000, as 50M at
			// 951 says. The next 50 start at 0-based 1500, i.e. chr2:1501.
			split.setReadString(chr.get("chr1").substring(950, 1000) + chr.get("chr2").substring(1500, 1550));
			records.add(split);
		}
		for (int i = 0; i < 3; i++) {
			// Pairs at chr1 800, 810 and 820 with mates at chr2 1600, 1610 and 1620, their bases
			// copied with the same 1-based to 0-based shift.
			List<SAMRecord> discordant = pair("pair" + i, "chr1", 800 + i * 10, "chr2", 1600 + i * 10);
			discordant.get(0).setReadString(chr.get("chr1").substring(799 + i * 10, 899 + i * 10));
			discordant.get(1).setReadString(chr.get("chr2").substring(1599 + i * 10, 1699 + i * 10));
			records.addAll(discordant);
		}
		// Sorted here because the writer below is told the records are already presorted.
		Collections.sort(records, new htsjdk.samtools.SAMRecordCoordinateComparator());
		File bam = new File(jobFolder, "S1.bam");
		try (SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(header, true, bam)) {
			records.forEach(writer::addAlignment);
		}

		SureCallJobArguements args = callTranslocations(jobFolder, bam, covered);

		// Port 0 asks for a free port. The port actually bound is returned and published as the
		// MASTR_REPORTER_BASE_URL system property.
		int port = NCBIServicesStandIn.start(0, new File(sample, "services"));
		System.setProperty("MASTR_REPORTER_BASE_URL", "http://127.0.0.1:" + port);
		try {
			// the analysis job's VCF, beside which the step finds the translocation VCF
			args.getOutputVCFList().add(new File(jobFolder, "S1.vcf").getAbsolutePath());
			// beforeStep and execute get null. The same S1_translocation.vcf is read back below,
			// now carrying GENE.
			TransLocationAnnotationStepNew annotation = new TransLocationAnnotationStepNew();
			annotation.setSureCallJobArgs(args);
			annotation.beforeStep(null);
			annotation.execute(null, null);
		} finally {
			// Runs even if the step throws, so the property and the service do not outlive the
			// test.
			System.clearProperty("MASTR_REPORTER_BASE_URL");
			NCBIServicesStandIn.stop(port);
		}

		List<String> lines = dataLines(new File(jobFolder, "S1_translocation.vcf"));
		assertEquals(lines.toString(), 2, lines.size());
		// chr1:1000 is the split reads' last aligned base, and chr2:1501 is where their clipped
		// part starts.
		assertTrue(lines.get(0), lines.get(0).startsWith("chr1\t1000\tTL1_1\tN\tN[chr2:1501[\t7\tPASS"));
		assertTrue(lines.get(0), lines.get(0).contains("SR=4") && lines.get(0).contains("PE=3"));
		// Each breakend lists its own gene first: GENEA|GENEB here, GENEB|GENEA on the chr2
		// record.
		assertTrue(lines.get(0), lines.get(0).contains("GENE=GENEA|GENEB"));
		assertTrue(lines.get(1), lines.get(1).startsWith("chr2\t1501\tTL1_2\tN\t]chr1:1000]N"));
		assertTrue(lines.get(1), lines.get(1).contains("GENE=GENEB|GENEA"));
	}
}
