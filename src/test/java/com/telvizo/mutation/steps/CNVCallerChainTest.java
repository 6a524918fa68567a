/*
 * Runs the copy-number part of analysisJob one step at a time in a single Pipeline-context,
 * against one JobExecution from AnalysisJobTest.startJob. CNVCallerStep is built directly, with
 * its inputs set by reflection. The decider and the cnvAnnotation, loh, sortSegments and
 * saveSegments steps then run through AnalysisJobTest.runStep. The context's SureCallJobArguements
 * bean carries the output VCF and CNV file lists from step to step, and each stage checks the
 * files it leaves and how the CNV list changes. All inputs are generated in the job folder, the
 * gene lookup goes to a local HTTP server whose address sits in MASTR_REPORTER_BASE_URL, and the
 * job's cnv_segment and job_properties rows are deleted at the end.
 */
package com.telvizo.mutation.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.job.flow.JobExecutionDecider;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.telvizo.genepanel.entities.jdbcDao.DBSettings;
import com.telvizo.mutation.application.AnalysisJobTest;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.CNVEntry;
import com.telvizo.mutation.entities.SegmentsFileIterator;
import com.telvizo.standin.NCBIServicesStandIn;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;

/**
 * The copy-number chain of analysisJob behind the licence check of CNVCallerStep: the caller (its
 * settings those that beforeStep reads after the check), the gene annotation of its segments
 * through the gene service stand-in, the LOH calls, and the segments sorted and saved in the
 * database (needs scripts/start-postgres.sh), each step as the job runs it.
 */
public class CNVCallerChainTest {

	private static final String JOB_ID = "CNVCallerChainTest";
	/**
	 * A 50-char array of '\0' turned into 50 'A's, the length the 50M CIGAR needs; QUALS likewise
	 * gives 50 'I' qualities.
	 */
	private static final String BASES = new String(new char[50]).replace('\0', 'A');
	private static final String QUALS = new String(new char[50]).replace('\0', 'I');

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds -1 until the test starts the server.
	 */
	private int port = -1;

	@After
	public void stopServer() {
		NCBIServicesStandIn.stop(port);
		System.clearProperty("MASTR_REPORTER_BASE_URL");
	}

	/**
	 * Builds jobInput.json for a single-sample job with CNV calling on; the cytoband, OMIM and
	 * design paths point into the job folder through json().
	 */
	private static String jobInput(File folder) {
		return "{\n"
				+ "  \"jobID\": \"" + JOB_ID + "\", \"jobName\": \"S1_job\", \"jobType\": 1, \"analysisType\": \"SINGLE_SAMPLE\",\n"
				+ "  \"genomeBuild\": \"hg19\", \"userName\": \"user1\",\n"
				+ "  \"jobProperties\": { \"SAMPLE_ID\": \"S1\", \"jobOutputDir\": " + json(folder) + ",\n"
				+ "    \"CYTOBAND_FILE\": " + json(new File(folder, "cytoBand.txt")) + ",\n"
				+ "    \"GENE_OMIM_FILE\": " + json(new File(folder, "geneOMIM.txt")) + " },\n"
				+ "  \"sureCallDataFile\": {\n"
				+ "    \"type\": \"com.telvizo.genepanel.utility.AlignedSingleSureCallDataFile\",\n"
				+ "    \"properties\": {\n"
				+ "      \"filePaths\": \"S1.bam\",\n"
				+ "      \"sampleInfo\": { \"sampleID\": \"S1\", \"sampleName\": \"S1\" },\n"
				+ "      \"designInfo\": { \"DESIGN_DIR_PATH\": " + json(new File(folder, "design")) + " },\n"
				+ "      \"analysisMethod\": { \"name\": \"Default\", \"metohdType\": \"SINGLE\", \"paramMap\": {\n"
				+ "        \"CNV_CALLER_FLAG\": \"true\", \"MIN_LOG_RATIO_CUTOFF_FOR_DIPLOID_REGION\": \"-0.6\",\n"
				+ "        \"MAX_LOG_RATIO_CUTOFF_FOR_DIPLOID_REGION\": \"0.3\", \"MIN_NORMALIZED_READ_DEPTH_FILTER\": \"0.015\",\n"
				+ "        \"LOH_THRESHOLD\": \"0.95\", \"MIN_LOH_SIZE\": \"0\" } }\n"
				+ "    }\n"
				+ "  }\n"
				+ "}\n";
	}

	private static String json(File file) {
		// Backslashes are doubled so Windows paths stay valid JSON strings.
		return "\"" + file.getAbsolutePath().replace("\\", "\\\\") + "\"";
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Twenty 100-base intervals on chr1, one after the other from 1000; reads of 50 bases, `reads`
	 * of them in each interval and `lowReads` in intervals 10 to 12.
	 */
	private static File bam(File file, int reads, int lowReads) {
		SAMFileHeader header = new SAMFileHeader();
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		SAMSequenceDictionary dictionary = new SAMSequenceDictionary();
		dictionary.addSequence(new SAMSequenceRecord("chr1", 30000));
		header.setSequenceDictionary(dictionary);
		// setCreateIndex writes a BAM index beside the file; presorted false below lets the writer
		// sort the records into coordinate order.
		SAMFileWriterFactory factory = new SAMFileWriterFactory().setCreateIndex(true);
		try (SAMFileWriter writer = factory.makeBAMWriter(header, false, file)) {
			for (int i = 0; i < 20; i++) {
				int n = i >= 10 && i <= 12 ? lowReads : reads;
				for (int k = 0; k < n; k++) {
					SAMRecord record = new SAMRecord(header);
					record.setReadName(file.getName() + "_" + i + "_" + k);
					record.setReferenceName("chr1");
					// Reads start 1 + k % 51 bases into interval i, so with 40 reads interval 0
					// gets starts 1001 to 1040, and every 50-base read ends by 1089, inside
					// 1001-1100.
					record.setAlignmentStart(1000 + 100 * i + 1 + k % 51);
					record.setCigarString("50M");
					record.setReadString(BASES);
					record.setBaseQualityString(QUALS);
					record.setMappingQuality(60);
					writer.addAlignment(record);
				}
			}
		}
		return file;
	}

	/**
	 * Sets a field declared on the step's own class, bypassing private access; getDeclaredField
	 * does not find a field declared only in a superclass.
	 */
	private static void set(Object step, String field, Object value) throws Exception {
		Field f = step.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(step, value);
	}

	@Test
	public void deletionIsCalledAnnotatedWithItsGeneAndLOHIsCalled() throws Exception {
		File jobFolder = tmp.newFolder("job");
		write(new File(jobFolder, "jobInput.json"), jobInput(jobFolder));
		StringBuilder bed = new StringBuilder();
		// Interval i runs from 1000 + 100i to 1100 + 100i, so the twenty intervals cover 1000-3000
		// back to back.
		for (int i = 0; i < 20; i++)
			bed.append("chr1\t").append(1000 + 100 * i).append('\t').append(1100 + 100 * i).append('\n');
		File analyzable = new File(jobFolder, "S1_covered_padded_0.bed");
		write(analyzable, bed.toString());
		// The sample has 10 reads against the reference's 40 in intervals 10 to 12 (chr1
		// 2000-2300), a quarter, whose log2 is -2, the LogRatio the test expects for the deletion.
		File sampleBam = bam(new File(jobFolder, "S1.bam"), 40, 10);
		File referenceBam = bam(new File(jobFolder, "REF1.bam"), 40, 40);
		write(new File(jobFolder, "cytoBand.txt"), "chr1\t0\t15000\tp11\tgneg\nchr1\t15000\t30000\tq11\tgneg\n");
		// This OMIM entry is joined to the gene name in the expected Gene column, GENED:600100.
		write(new File(jobFolder, "geneOMIM.txt"), "GENED\t600100\n");
		// The copy-number analysis before the check leaves its segments.
		File segments = new File(jobFolder, "segments.txt");
		write(segments, "chr1\t2000\t2300\t-2.0\t3\t0.5\tDEL\n");
		// Design SNPs and the sample's calls at them: homozygous at the first six, heterozygous after.
		File design = new File(jobFolder, "design");
		design.mkdirs();
		write(new File(design, "D_covered.bed"), bed.toString());
		StringBuilder vcf = new StringBuilder("##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\n");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(design, "D_covered.bed_SNP.zip")))) {
			zip.putNextEntry(new ZipEntry("D_covered.bed_SNP.bed"));
			for (int i = 0; i < 10; i++) {
				// Each design SNP sits 51 bases into interval i, from 1051 to 1951, with a 0-based
				// start one lower in the zipped BED.
				int pos = 1000 + 100 * i + 51;
				zip.write(("chr1\t" + (pos - 1) + "\t" + pos + "\trs" + i + "\n").getBytes(StandardCharsets.UTF_8));
				// The first six SNPs, 1051 to 1551, are 1/1, which later gives the LOH call chr1
				// 1051-1551 over 6 points.
				vcf.append("chr1\t" + pos + "\t.\tA\tG\t50\tPASS\tDP=30\tGT:AD\t" + (i < 6 ? "1/1:0,30" : "0/1:15,15") + "\n");
			}
			zip.closeEntry();
		}
		File vcfFile = new File(jobFolder, "S1.vcf");
		write(vcfFile, vcf.toString());
		File services = tmp.newFolder("services");
		// The gene spans 2001-2500, overlapping the deletion at 2001-2300.
		write(new File(services, "genes.txt"), "gene\tchr1\t2001\t2500\t+\tG9\tGENED\n");
		// Port 0 asks for any free port; the port returned goes into MASTR_REPORTER_BASE_URL and
		// is stopped after the test.
		port = NCBIServicesStandIn.start(0, services);
		System.setProperty("MASTR_REPORTER_BASE_URL", "http://127.0.0.1:" + port);

		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("/Pipeline-context.xml")) {
			JobExecution execution = AnalysisJobTest.startJob(context, jobFolder);
			SureCallJobArguements args = context.getBean(SureCallJobArguements.class);
			// Mutable lists, since the steps below replace and extend them, as the list assertions
			// after each step show.
			args.setOutputVCFList(new ArrayList<>(Arrays.asList(vcfFile.getAbsolutePath())));
			args.setOutputCNVList(new ArrayList<>(Arrays.asList(segments.getAbsolutePath())));

			// cnvCalling, behind the check
			CNVCallerStep caller = new CNVCallerStep();
			caller.setSureCallJobArgs(args);
			set(caller, "inputBams", new String[] { sampleBam.getAbsolutePath() });
			set(caller, "analyzableTargetIntervalFiles", new String[] { analyzable.getAbsolutePath() });
			set(caller, "coveredIntervalFiles", new String[] { analyzable.getAbsolutePath() });
			set(caller, "sampleIds", new String[] { "S1" });
			set(caller, "sampleTypes", new String[] { null });
			set(caller, "referenceBam", referenceBam.getAbsolutePath());
			caller.execute(null, null);
			assertEquals(ExitStatus.COMPLETED, caller.afterStep(null));
			File seg = new File(jobFolder, "S1_CNV.seg");
			// The caller replaces the CNV list with its own seg file, dropping segments.txt.
			assertEquals(Arrays.asList(seg.getAbsolutePath()), args.getOutputCNVList());

			// cnvSegAnnotationDecision, cnvAnnotation
			assertEquals("COMPLETED", context.getBean("cnvSegAnnotationDecider", JobExecutionDecider.class).decide(execution, null).getName());
			assertEquals(ExitStatus.COMPLETED, AnalysisJobTest.runStep(context, execution, "cnvAnnotation"));
			List<String> lines = Files.readAllLines(seg.toPath());
			assertEquals("'ID\tchrom\tStart\tEnd\tAberration\tReadDepth\tscore\tLogRatio\tGene\tCHR_INDEL_ARM\tNotes\tsuppress",
					lines.get(1));
			String[] deletion = lines.get(2).split("\t");
			// The deletion starts at 2001, one above the 0-based 2000 of interval 10.
			assertEquals(Arrays.asList("S1", "chr1", "2001", "2300", "DELETION"), Arrays.asList(deletion).subList(0, 5));
			assertEquals(-2.0, Double.parseDouble(deletion[7]), 1e-9);
			assertEquals("GENED:600100", deletion[8]);
			assertTrue(new File(jobFolder, "S1_CNV.seg_IGV.seg").isFile());

			// loh
			assertEquals(ExitStatus.COMPLETED, AnalysisJobTest.runStep(context, execution, "loh"));
			// One line per design SNP: ten in all.
			assertEquals(10, Files.readAllLines(new File(jobFolder, "SNPOutPut.txt").toPath()).size());
			// the LOH call joins the analysis' segments, in their layout, and the seg file keeps its own lines
			assertEquals(Arrays.asList("chr1\t1051\t1551\t0.0\t6\t2.0\tLOH", "chr1\t2000\t2300\t-2.0\t3\t0.5\tDEL"),
					Files.readAllLines(segments.toPath()));
			assertEquals(lines, Files.readAllLines(seg.toPath()));
			// segments.txt, now holding the LOH call, is listed again ahead of the seg file.
			assertEquals(Arrays.asList(segments.getAbsolutePath(), seg.getAbsolutePath()), args.getOutputCNVList());
			SegmentsFileIterator plain = new SegmentsFileIterator(segments.getAbsolutePath(), true);
			CNVEntry lohEntry = plain.next();
			plain.close();
			assertTrue(lohEntry.isLOH());
			assertEquals(Arrays.asList(1051, 1551, 6), Arrays.asList(lohEntry.getStart(), lohEntry.getStop(), lohEntry.getNumPoints()));

			// sortSegments, saveSegments
			assertEquals(ExitStatus.COMPLETED, AnalysisJobTest.runStep(context, execution, "sortSegments"));
			assertEquals("chr1\t1051\t1.0\tHOM\t", Files.readAllLines(new File(jobFolder, "SNPOutPut.txt").toPath()).get(0));
			assertEquals(ExitStatus.COMPLETED, AnalysisJobTest.runStep(context, execution, "saveSegments"));
			try (Connection connection = context.getBean(DBSettings.class).openConnection()) {
				List<String> rows = new ArrayList<>();
				try (PreparedStatement query = connection.prepareStatement("SELECT file_name, chromosome, start_position, "
						+ "end_position, segment_values FROM cnv_segment WHERE job_id = ? ORDER BY file_name, start_position")) {
					query.setString(1, JOB_ID);
					ResultSet result = query.executeQuery();
					while (result.next())
						rows.add(result.getString(1) + " " + result.getString(2) + " " + result.getLong(3) + " " + result.getLong(4)
								+ " " + result.getString(5).split("\t")[0]);
				}
				// This job's rows are deleted before the assertion, so a failing comparison still
				// leaves no rows to clash with the next run's.
				for (String table : new String[] { "cnv_segment", "job_properties" })
					try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + table + " WHERE job_id = ?")) {
						delete.setString(1, JOB_ID);
						delete.executeUpdate();
					}
				// Rows are ordered by file name, then start; the last field is the first tab field
				// of segment_values, which is the aberration for the seg file and the log ratio
				// for segments.txt.
				assertEquals(Arrays.asList("S1_CNV.seg chr1 2001 2300 DELETION", "segments.txt chr1 1051 1551 0.0",
						"segments.txt chr1 2000 2300 -2.0"), rows);
			}
		}
	}
}
