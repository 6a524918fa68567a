/*
 * Runs RunDesignVCFGenerationJob.main for the All-in-One download, All-in-One import and CytoSeq
 * download jobs. It checks the files each job writes into its design folder and the detail rows
 * each leaves in the database. A separate Java process makes the sample reference and mappability
 * track once per class. Each case registers its designs with status Queued, writes jobInput.json
 * into the job folder and runs the job with its exit captured instead of ending the JVM. The
 * CytoSeq case runs its backbone and custom designs first, because it merges from them.
 */
package com.telvizo.mutation.application;

import static org.junit.Assert.assertEquals;

import com.telvizo.genepanel.entities.jdbcDao.DBSettings;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.launch.support.CommandLineJobRunner;
import org.springframework.batch.core.launch.support.JvmSystemExiter;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The All-in-One and CytoSeq design jobs as RunDesignVCFGenerationJob starts them, on the designs
 * of the design service stand-in (sample/design/service) over the reference and mappability track
 * that sample/MakeSample.java writes (needs bwa, samtools and scripts/start-postgres.sh).
 */
public class AioAndCytoSeqDesignJobsTest {

	/**
	 * A class rule folder lives across all cases, so every case shares the sample made in
	 * makeSample.
	 */
	@ClassRule
	public static TemporaryFolder sampleFolder = new TemporaryFolder();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static File sample;
	/**
	 * JUnit makes a new instance for each case, so every case gets its own suffix and its design
	 * ids never clash with rows from earlier runs in the same database.
	 */
	private final String suffix = Long.toString(System.nanoTime());
	private final PrintStream out = System.out;
	private final PrintStream err = System.err;
	private ClassPathXmlApplicationContext context;
	/**
	 * Stays null until the job runner calls the preset exiter; each case expects 0.
	 */
	private Integer exitCode;

	@BeforeClass
	public static void makeSample() throws Exception {
		sample = sampleFolder.newFolder("sample");
		// Starts the running JDK's java launcher on the single source file sample/MakeSample.java,
		// with the sample folder as its argument. inheritIO shows the process output, and a
		// nonzero exit fails every case.
		Process maker = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"sample/MakeSample.java", sample.getPath()).inheritIO().start();
		assertEquals(0, maker.waitFor());
	}

	@Before
	public void setUp() {
		// The runner's System.exit is replaced by storing the status in exitCode. tearDown puts
		// the JVM exiter back.
		CommandLineJobRunner.presetSystemExiter(status -> exitCode = status);
		// Points eutils.snp.file at the local TSV; tearDown clears the property again.
		System.setProperty("eutils.snp.file", new File("sample/design/ncbi-snps.tsv").getAbsolutePath());
		context = new ClassPathXmlApplicationContext("SureCall-EntityFactory.xml");
	}

	@After
	public void tearDown() {
		System.setOut(out);
		System.setErr(err);
		System.clearProperty("eutils.snp.file");
		CommandLineJobRunner.presetSystemExiter(new JvmSystemExiter());
		context.close();
	}

	/** Registers the design as it is before its job runs and answers its id. */
	private String register(String name) throws Exception {
		String gprDesignId = name + suffix;
		// Both rows go in through one connection opened from DBSettings, which closes along with
		// both statements.
		try (Connection connection = context.getBean(DBSettings.class).openConnection();
				PreparedStatement design = connection.prepareStatement("INSERT INTO gpr_design (design_id, design_name) VALUES (?, ?)");
				PreparedStatement status = connection.prepareStatement(
						"INSERT INTO gpr_design_details (design_id, attribute, value) VALUES (?, 'DESIGN_STATUS', 'Queued')")) {
			design.setString(1, gprDesignId);
			design.setString(2, name);
			design.executeUpdate();
			status.setString(1, gprDesignId);
			status.executeUpdate();
		}
		return gprDesignId;
	}

	private String detail(String gprDesignId, String attribute) throws Exception {
		try (Connection connection = context.getBean(DBSettings.class).openConnection();
				PreparedStatement query = connection.prepareStatement(
						"SELECT value FROM gpr_design_details WHERE design_id = ? AND attribute = ?")) {
			query.setString(1, gprDesignId);
			query.setString(2, attribute);
			ResultSet row = query.executeQuery();
			// Returns null when the design has no row for the attribute.
			return row.next() ? row.getString(1) : null;
		}
	}

	/**
	 * Runs the design job on the service's design into designs/&lt;gprDesignId&gt;, with the
	 * job properties given (JSON members) besides those of every design job; answers the folder.
	 */
	private File runDesignJob(String jobName, String designId, String designName, String gprDesignId, String vcf,
			String properties) throws Exception {
		File designs = new File(tmp.getRoot(), "designs");
		File designFolder = new File(designs, gprDesignId);
		File jobFolder = new File(designFolder, "job");
		// mkdirs makes the designs folder, the design folder and its job folder in one call.
		jobFolder.mkdirs();
		String path = designFolder.getAbsolutePath();
		// Every job gets its id, genome build, reference, design names and folders, and the bigWig
		// and SNP_1000GFile paths. The given properties are appended as further members after
		// $FOLDER is replaced by the design folder path.
		Files.write(new File(jobFolder, "jobInput.json").toPath(), ("{\"jobID\":\"" + gprDesignId + "\",\"genomeBuild\":\"hg19\","
				+ "\"genomeReference\":\"" + new File(sample, "reference/sample.fa").getAbsolutePath() + "\","
				+ "\"jobProperties\":{\"DESIGN_JOB_NAME\":\"" + jobName + "\",\"DESIGN_ID\":\"" + designId + "\","
				+ "\"DESIGN_NAME\":\"" + designName + "\",\"GPR_DESIGN_ID\":\"" + gprDesignId + "\",\"DESIGN_FOLDER_PATH\":\"" + path + "\","
				+ "\"DESIGN_TYPE_KEY\":0,\"DESIGN_DIR_PATH\":\"" + designs.getAbsolutePath() + "\","
				+ "\"BIGWIG_FILEPATH\":\"" + new File(sample, "design/mappability.bw").getAbsolutePath() + "\","
				+ "\"SNP_1000GFile\":\"" + new File("sample/design/snps-1000g.bed.gz").getAbsolutePath() + "\","
				+ properties.replace("$FOLDER", path) + "}}").getBytes());
		// The same values go in again as key=value arguments, with $FOLDER in the VCF path
		// replaced the same way.
		RunDesignVCFGenerationJob.main(new String[] { jobName, "DESIGN_FOLDER_PATH=" + path, "DESIGN_ID=" + designId,
				"DESIGN_NAME=" + designName, "GENOME_BUILD=hg19", "DESIGN_VCF_FILE_PATH=" + vcf.replace("$FOLDER", path),
				"JOB_ID=" + gprDesignId, "jobOutputDir=" + jobFolder.getAbsolutePath() });
		return designFolder;
	}

	private static List<String> lines(File file) throws Exception {
		return Files.readAllLines(file.toPath());
	}

	/** The lines of the one entry of a zip file. */
	private static List<String> zipLines(File file) throws Exception {
		try (ZipFile zip = new ZipFile(file)) {
			// Only the first zip entry is read, and its text is split on newlines.
			return Arrays.asList(new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes()).split("\n"));
		}
	}

	@Test
	public void theAllInOneDesignIsDownloadedIntoItsTracksGenesFeaturesAndKnownSnps() throws Exception {
		String gprDesignId = register("SampleAIO");
		File folder = runDesignJob("AIO_DESIGN_DOWNLOAD_JOB_NAME", "A0001", "SampleAIO", gprDesignId,
				new File("sample/design/aio/SampleAIO_variants.vcf").getAbsolutePath(),
				"\"BED_FILE_PATH_STRING\":\"$FOLDER/SampleAIO_alltracks.bed\"");

		// The runner must have passed exit status 0 to the captured exiter.
		assertEquals(Integer.valueOf(0), exitCode);
		assertEquals("Import Successful", detail(gprDesignId, "DESIGN_STATUS"));
		// The two SNV tracks come out as BED rows that carry their track and gene names.
		assertEquals(Arrays.asList("chr1\t300\t1300\tT1|GENEA", "chr2\t400\t1400\tT3|GENEB"), lines(new File(folder, "SampleAIO_SNP.bed")));
		// the SNV probes and the 16 CNV probes (8 on chr1 1800-2600, 8 on chr2 1900-2700)
		List<String> combined = lines(new File(folder, "CombinedInterval.bed"));
		assertEquals(18, combined.size());
		assertEquals(Arrays.asList("chr1\t300\t1300\tSNP", "chr1\t1800\t1880\tCNV"), combined.subList(0, 2));
		assertEquals(Arrays.asList("GENEA\tchr1\t300\t1300\tSNP", "GENEB\tchr2\t400\t2680\tSNP,CNV", "chr1:1800-2580\tchr1\t1800\t2580\tCNV"),
				lines(new File(folder, "GeneData.bed")));
		// the merged intervals' features, their mappability read from the sample's bigWig track
		List<String> features = lines(new File(folder, "AIO_features.txt"));
		assertEquals(18, features.size());
		// Field index 6 is checked on all 18 feature lines.
		for (String feature : features)
			assertEquals("1.0", feature.split("\t")[6]);
		// the known SNPs from each probe's first base to its last (not rs9000009, the base before chr1:300-1300)
		assertEquals(Arrays.asList("chr1\t500\t501\trs9000002", "chr1\t1000\t1001\trs9000003", "chr1\t2200\t2201\trs9000005",
				"chr2\t700\t701\trs9000006", "chr2\t2300\t2301\trs9000008"), zipLines(new File(folder, "SampleAIO_SNP.zip")));
		assertEquals(new File(folder, "GeneData.bed").getAbsolutePath(), detail(gprDesignId, "AIO_DESIGN_GENE_TRACK"));
		// The counts 2 and 16 add up to the 18 combined intervals asserted above.
		assertEquals("SNP=2;CNV=16", detail(gprDesignId, "ROW_COUNT_MAP_AIO"));
	}

	@Test
	public void theAllInOneDesignIsImportedFromLocalFiles() throws Exception {
		String gprDesignId = register("SampleAIO");
		// The import reads alltracks.bed and probes_aio.bed from this folder.
		String files = new File("sample/design/service/A0001/files").getAbsolutePath();
		File folder = runDesignJob("AIO_DESIGN_IMPORT_JOB_NAME", "A0001", "SampleAIO", gprDesignId,
				new File("sample/design/aio/SampleAIO_variants.vcf").getAbsolutePath(), "\"BED_FILE_PATH_STRING\":\"" + files
						+ "/alltracks.bed\",\"AIO_TRACK_FILE\":\"" + files + "/probes_aio.bed\"");

		assertEquals(Integer.valueOf(0), exitCode);
		assertEquals("Import Successful", detail(gprDesignId, "DESIGN_STATUS"));
		List<String> cnv = lines(new File(folder, "SampleAIO_CNV.bed"));
		assertEquals(16, cnv.size());
		// The sixteenth CNV probe, last in file order, ends at chr2:2680, the same end that
		// GeneData.bed gives GENEB in the download case.
		assertEquals("chr2\t2600\t2680\tC16|GENEB", cnv.get(15));
		assertEquals(4, lines(new File(folder, "designFile.bed")).size());
	}

	@Test
	public void theCytoSeqDesignIsMergedFromItsBackboneAndCustomDesign() throws Exception {
		String backbone = register("SampleBackbone");
		String custom = register("SampleCustom");
		String cytoSeq = register("SampleCytoSeq");
		// The backbone and custom designs run first, so their folders exist under designs when the
		// CytoSeq job looks them up by their registered ids.
		runDesignJob("DESIGN_DOWNLOAD_JOB_NAME", "B0001", "SampleBackbone", backbone, "$FOLDER/SampleBackbone_variants.vcf",
				"\"BED_FILE_PATH_STRING\":\"$FOLDER/SampleBackbone_covered.bed\"");
		runDesignJob("DESIGN_DOWNLOAD_JOB_NAME", "K0001", "SampleCustom", custom, "$FOLDER/SampleCustom_variants.vcf",
				"\"BED_FILE_PATH_STRING\":\"$FOLDER/SampleCustom_covered.bed\"");
		File folder = runDesignJob("CYTOSEQ_DESIGN_DOWNLOAD_JOB_NAME", "C0001", "SampleCytoSeq", cytoSeq,
				"$FOLDER/SampleCytoSeq_variants.vcf", "\"BED_FILE_PATH_STRING\":\"$FOLDER/SampleCytoSeq_covered.bed\","
						+ "\"BACKBONE_DESIGN_ID\":\"" + backbone + "\",\"CUSTOM_DESIGN_ID\":[\"" + custom + "\"]");

		assertEquals(Integer.valueOf(0), exitCode);
		assertEquals("Import Successful", detail(cytoSeq, "DESIGN_STATUS"));
		// The four intervals come back ordered by chromosome and start, with custom and backbone
		// rows interleaved.
		assertEquals(Arrays.asList("chr1\t300\t1300\tK1", "chr1\t1800\t2600\tB1", "chr2\t400\t1400\tK2", "chr2\t1900\t2700\tB2"),
				lines(new File(folder, "designFile.bed")));
		// The four feature lines equal the two of the backbone plus the two of the custom design,
		// each of which is checked in its own folder.
		assertEquals(4, lines(new File(folder, "SampleCytoSeq_Covered_features.txt")).size());
		assertEquals(2, lines(new File(folder.getParentFile(), backbone + "/SampleBackbone_Covered_features.txt")).size());
		assertEquals(2, lines(new File(folder.getParentFile(), custom + "/SampleCustom_Covered_features.txt")).size());
		assertEquals(5, zipLines(new File(folder, "SampleCytoSeq_Covered.bed_SNP.zip")).size());
	}
}
