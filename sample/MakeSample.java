import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Writes the small sample that the analysis job runs on: a synthetic reference of two
 * chromosomes with its samtools .fai and bwa index (reference/), the design's BED files over it
 * (panel/), a gene model over it for the effects predictor (effects/snpEff.config, the setting
 * EFFECTS_CONFIG), paired FASTQ reads of one sample that carries a few planted SNVs and a
 * deletion (reads/), the planted variants (planted_variants.vcf), and the job folder with its
 * jobInput.json (job/; its paths are absolute).
 *
 * Run from the repository root (needs bwa and samtools on the PATH):
 * java sample/MakeSample.java [folder, default sample]
 */
public class MakeSample {

	static final long SEED = 13;
	static final String[] CHROMOSOMES = { "chr1", "chr2" };
	static final int CHROMOSOME_LENGTH = 3000;
	/** Target regions of the design, BED (0-based start, end). */
	static final Object[][] TARGETS = { { "chr1", 300, 1300 }, { "chr1", 1800, 2600 }, { "chr2", 400, 1400 },
			{ "chr2", 1900, 2700 } };
	/** The genome version under which the effects predictor looks for its gene model. */
	static final String GENOME_VERSION = "hg19";
	/** Gene model: two genes with two exons each (one-based, inclusive). */
	static final String[] GENES = { "gene chr1 401 1600 + G1 GENEA", "transcript chr1 401 1600 + T1 G1",
			"exon chr1 401 700 + E1 T1", "exon chr1 901 1100 + E2 T1", "gene chr2 601 2500 - G2 GENEB",
			"transcript chr2 601 2500 - T2 G2", "exon chr2 601 800 - E3 T2", "exon chr2 2201 2500 - E4 T2" };
	static final int READ_LENGTH = 100;
	static final int PAIRS_PER_TARGET = 400;
	static final double ERROR_RATE = 0.001;

	/** A planted variant as VCF writes it: 1-based position, length of its reference bases, the new bases. */
	record Variant(String chromosome, int position, int refLength, String alt, boolean homozygous) {
	}

	/** SNVs (the new base is chosen at generation) and a one-base deletion near chr1:2200. */
	static final Variant[] PLANTED = { new Variant("chr1", 501, 1, null, false), new Variant("chr1", 1001, 1, null, true),
			new Variant("chr1", 2200, 2, "", false), new Variant("chr2", 701, 1, null, false),
			new Variant("chr2", 2301, 1, null, true) };

	public static void main(String[] args) throws Exception {
		File folder = new File(args.length > 0 ? args[0] : "sample").getAbsoluteFile();
		Random random = new Random(SEED);

		String[] reference = new String[CHROMOSOMES.length];
		for (int c = 0; c < CHROMOSOMES.length; c++)
			reference[c] = randomBases(random, CHROMOSOME_LENGTH);

		// Two haplotypes: the first carries every planted variant, the second only the homozygous ones.
		List<Variant> variants = new ArrayList<>();
		for (Variant v : PLANTED) {
			String sequence = reference[index(v.chromosome())];
			int position = v.position();
			// a deletion moves on until no other place gives the same sequence further left (VCF's
			// left-aligned form)
			while (v.alt() != null && sequence.charAt(position - 1) == sequence.charAt(position + v.refLength() - 2))
				position++;
			String ref = sequence.substring(position - 1, position - 1 + v.refLength());
			// an SNV gets another base; a deletion keeps the base before it, as VCF writes it
			String alt = v.alt() == null ? String.valueOf(otherBase(random, ref.charAt(0))) : ref.substring(0, 1);
			variants.add(new Variant(v.chromosome(), position, v.refLength(), alt, v.homozygous()));
		}
		String[][] haplotypes = new String[2][CHROMOSOMES.length];
		for (int c = 0; c < CHROMOSOMES.length; c++) {
			haplotypes[0][c] = apply(reference[c], CHROMOSOMES[c], variants, false);
			haplotypes[1][c] = apply(reference[c], CHROMOSOMES[c], variants, true);
		}

		File referenceFolder = mkdirs(new File(folder, "reference"));
		File designFolder = mkdirs(new File(folder, "panel"));
		File readsFolder = mkdirs(new File(folder, "reads"));
		File jobFolder = mkdirs(new File(folder, "job"));
		File effectsFolder = mkdirs(new File(folder, "effects/data/" + GENOME_VERSION));

		File fasta = new File(referenceFolder, "sample.fa");
		try (PrintWriter out = writer(fasta)) {
			for (int c = 0; c < CHROMOSOMES.length; c++) {
				out.print(">" + CHROMOSOMES[c] + "\n");
				for (int i = 0; i < reference[c].length(); i += 60)
					out.print(reference[c].substring(i, Math.min(i + 60, reference[c].length())) + "\n");
			}
		}
		File covered = new File(designFolder, "SampleDesign_Covered.bed");
		File regions = new File(designFolder, "SampleDesign_Regions.bed");
		// The design's known variants (none here): the VCF that categorization compares with.
		File designVcf = new File(designFolder, "SampleDesign_design.vcf");
		try (PrintWriter out = writer(designVcf)) {
			out.print("##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n");
		}
		for (File bed : new File[] { covered, regions }) {
			try (PrintWriter out = writer(bed)) {
				for (Object[] target : TARGETS)
					out.print(target[0] + "\t" + target[1] + "\t" + target[2] + "\tT" + target[1] + "\n");
			}
		}
		try (PrintWriter out = writer(new File(folder, "planted_variants.vcf"))) {
			out.print("##fileformat=VCFv4.2\n");
			for (String chromosome : CHROMOSOMES)
				out.print("##contig=<ID=" + chromosome + ",length=" + CHROMOSOME_LENGTH + ">\n");
			out.print("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n");
			for (Variant v : variants) {
				String ref = reference[index(v.chromosome())].substring(v.position() - 1, v.position() - 1 + v.refLength());
				out.print(v.chromosome() + "\t" + v.position() + "\t.\t" + ref + "\t" + v.alt() + "\t.\t.\t"
						+ (v.homozygous() ? "ZYGOSITY=HOM" : "ZYGOSITY=HET") + "\n");
			}
		}

		// The effects predictor's config and the gene model of the genome version it reads.
		try (PrintWriter out = writer(new File(folder, "effects/snpEff.config"))) {
			out.print("data_dir = data\n");
		}
		try (PrintWriter out = writer(new File(effectsFolder, "genes.txt"))) {
			for (String line : GENES)
				out.print(line.replace(' ', '\t') + "\n");
		}

		File read1 = new File(readsFolder, "S1_R1.fastq");
		File read2 = new File(readsFolder, "S1_R2.fastq");
		try (PrintWriter out1 = writer(read1); PrintWriter out2 = writer(read2)) {
			int pair = 0;
			for (Object[] target : TARGETS) {
				int c = index((String) target[0]);
				for (int n = 0; n < PAIRS_PER_TARGET; n++) {
					String haplotype = haplotypes[random.nextInt(2)][c];
					int fragment = 250 + random.nextInt(101);
					int start = (Integer) target[1] - 150 + random.nextInt((Integer) target[2] - (Integer) target[1] + 300 - fragment);
					start = Math.max(0, Math.min(start, haplotype.length() - fragment));
					String insert = haplotype.substring(start, start + fragment);
					String name = String.format("S1_%05d", ++pair);
					fastq(out1, name, withErrors(random, insert.substring(0, READ_LENGTH)));
					fastq(out2, name, withErrors(random, reverseComplement(insert.substring(fragment - READ_LENGTH))));
				}
			}
		}

		writeJobInput(new File(jobFolder, "jobInput.json"), fasta, covered, regions, designVcf, read1, read2);
		writeAnnotationData(folder, variants, reference);

		run("samtools", "faidx", fasta.getPath());
		run("bwa", "index", fasta.getPath());
		writeMappability(new File(mkdirs(new File(folder, "design")), "mappability.bw"));
		writeAllInOneSample(mkdirs(new File(folder, "aio")), fasta, read1, read2, haplotypes[1]);
		System.out.println("Sample written to " + folder);
	}

	/**
	 * The design jobs' mappability track (BIGWIG_FILEPATH): a bigWig file giving every base of
	 * the sample reference the score 1, one uncompressed bedGraph section per chromosome.
	 */
	private static void writeMappability(File file) throws IOException {
		int sections = 0x7c, block = sections + 4, index = block + CHROMOSOMES.length * 36;
		java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(index + 48 + 4 + 32).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// header: magic, version, zoom levels, chromosome tree, data and index offsets, field
		// counts, autoSql and summary offsets, uncompress buffer size (0: not compressed), reserved
		out.putInt(0x888FFC26).putShort((short) 4).putShort((short) 0).putLong(64).putLong(sections).putLong(index)
				.putShort((short) 0).putShort((short) 0).putLong(0).putLong(0).putInt(0).putLong(0);
		// chromosome tree: one leaf holding the chromosomes with their ids and sizes
		out.putInt(0x78CA8C91).putInt(CHROMOSOMES.length).putInt(4).putInt(8).putLong(CHROMOSOMES.length).putLong(0);
		out.put((byte) 1).put((byte) 0).putShort((short) CHROMOSOMES.length);
		for (int c = 0; c < CHROMOSOMES.length; c++)
			out.put(CHROMOSOMES[c].getBytes(StandardCharsets.US_ASCII)).putInt(c).putInt(CHROMOSOME_LENGTH);
		// data: one block of one section per chromosome
		out.putInt(CHROMOSOMES.length);
		for (int c = 0; c < CHROMOSOMES.length; c++)
			out.putInt(c).putInt(0).putInt(CHROMOSOME_LENGTH).putInt(0).putInt(0).put((byte) 1).put((byte) 0)
					.putShort((short) 1).putInt(0).putInt(CHROMOSOME_LENGTH).putFloat(1f);
		// index: one leaf pointing at the block
		int last = CHROMOSOMES.length - 1;
		out.putInt(0x2468ACE0).putInt(256).putLong(1).putInt(0).putInt(0).putInt(last).putInt(CHROMOSOME_LENGTH)
				.putLong(index).putInt(1024).putInt(0);
		out.put((byte) 1).put((byte) 0).putShort((short) 1).putInt(0).putInt(0).putInt(last).putInt(CHROMOSOME_LENGTH)
				.putLong(block).putLong(index - block);
		java.nio.file.Files.write(file.toPath(), out.array());
	}

	/**
	 * The All-in-One analysis' input in aio/: S1's reads as the tumor, a matched normal N1 made
	 * from the second haplotype (the homozygous variants only, so the others are somatic) with
	 * half the reads of the last target (a gain in the tumor), the cytoband and exon tracks, and
	 * jobInput.json on the All-in-One design that README's design job imports into
	 * target/sample-design/AIO1.
	 */
	private static void writeAllInOneSample(File folder, File fasta, File tumor1, File tumor2, String[] haplotype)
			throws IOException {
		Random random = new Random(SEED + 26);
		File read1 = new File(folder, "N1_R1.fastq");
		File read2 = new File(folder, "N1_R2.fastq");
		try (PrintWriter out1 = writer(read1); PrintWriter out2 = writer(read2)) {
			int pair = 0;
			for (int t = 0; t < TARGETS.length; t++) {
				Object[] target = TARGETS[t];
				String sequence = haplotype[index((String) target[0])];
				for (int n = 0; n < (t == TARGETS.length - 1 ? PAIRS_PER_TARGET / 2 : PAIRS_PER_TARGET); n++) {
					int fragment = 250 + random.nextInt(101);
					int start = (Integer) target[1] - 150 + random.nextInt((Integer) target[2] - (Integer) target[1] + 300 - fragment);
					start = Math.max(0, Math.min(start, sequence.length() - fragment));
					String insert = sequence.substring(start, start + fragment);
					String name = String.format("N1_%05d", ++pair);
					fastq(out1, name, withErrors(random, insert.substring(0, READ_LENGTH)));
					fastq(out2, name, withErrors(random, reverseComplement(insert.substring(fragment - READ_LENGTH))));
				}
			}
		}
		// p and q arms of each chromosome, halves of it
		File cytoband = new File(folder, "cytoBand.txt");
		try (PrintWriter out = writer(cytoband)) {
			for (String chromosome : CHROMOSOMES)
				out.print(chromosome + "\t0\t" + CHROMOSOME_LENGTH / 2 + "\tp11\tgneg\n" + chromosome + "\t"
						+ CHROMOSOME_LENGTH / 2 + "\t" + CHROMOSOME_LENGTH + "\tq11\tgneg\n");
		}
		// the exons of the gene model (BED), the track the All-in-One caller filters on
		File exons = new File(folder, "exons.bed");
		try (PrintWriter out = writer(exons)) {
			for (String line : GENES) {
				String[] f = line.split(" ");
				if (f[0].equals("exon"))
					out.print(f[1] + "\t" + (Integer.parseInt(f[2]) - 1) + "\t" + f[3] + "\t" + f[5] + "\n");
			}
		}
		String design = new File(folder.getParentFile().getParentFile(), "target/sample-design/AIO1").getPath() + File.separator;
		String designInfo = "{\"ASSAY\": \"ASSAY_SURESELECT\", \"DESIGN_ID_KEY\": \"AIO1\", \"DESIGN_DIR_PATH\": " + json(design)
				+ ", \"coveredIntervalsFilePath\": " + json(design + "SampleAIO_Covered.bed") + ", \"targetIntervalsFilePath\": "
				+ json(design + "SampleAIO_Covered.bed") + ", \"ampliconTargetIntervalsFilePath\": " + json(design + "SampleAIO_Covered.bed")
				+ ", \"DESIGN_VCF_FILE_PATH\": "
				+ json(new File(folder.getParentFile(), "design/aio/SampleAIO_variants.vcf").getPath())
				+ ", \"AIO_DESIGN_SNP_TRACK\": " + json(design + "SampleAIO_SNP.bed") + ", \"AIO_DESIGN_CNV_TRACK\": "
				+ json(design + "SampleAIO_CNV.bed") + ", \"AIO_DESIGN_COMBINED_TRACK\": " + json(design + "CombinedInterval.bed")
				+ ", \"AIO_DESIGN_GENE_TRACK\": " + json(design + "GeneData.bed") + ", \"AIO_DESIGN_TL_GENE_TRACK\": "
				+ json(design + "TL_GeneData.bed") + ", \"AIO_FEATURE_TRACK\": " + json(design + "AIO_features.txt")
				+ ", \"READ_LENGTH\": " + READ_LENGTH + ", \"MINIMUM_INTERVAL_SIZE\": \"800\", \"MAXIMUM_INTERVAL_SIZE\": \"1000\"}";
		String[][] parameters = { { "SNPCALLER", "SURESNPCALLER" }, { "ILLUMINA", "BWA_MEM" }, { "MISMATCH_PENALTY", "4" },
				{ "BAND_WIDTH_GAP_GREATER_THAN", "100" }, { "MIN_SEED_LENGTH", "19" }, { "SCORE_THRESHOLD_FOR_A_MATCH", "1" },
				{ "USE_ADAPTOR_TRIMMING", "false" }, { "NO_ADAPTOR_TRIMMING", "true" }, { "READS_MIN_LENGTH", "30" },
				{ "USE_BASE_QUALITY_ENCODING", "true" }, { "BASE_QUALITY_ENCODING", "Auto Detect" },
				{ "USE_MAX_NUMBER_OF_MISMATCHES", "false" }, { "MAX_NUMBER_OF_MISMATCHES", "-1" },
				{ "USE_OUTPUT_FILTER", "true" }, { "OUTPUT_FILTER", "Primary Alignments" },
				{ "GAP_OPENING_PROBABILITY", "40" }, { "GAP_EXTENSION_PROBABILITY", "20" },
				{ "INDEL_CALLING_REALIGNMENT_FLAG", "false" }, { "FILTER_INDELS_FLAG", "false" },
				{ "READS_MAX_LENGTH", "100" }, { "QUALITY_THRESHOLD_FOR_TRIMMING", "5" }, { "REGION_PADDING", "0" },
				{ "REGION_PADDING_FLAG", "false" }, { "REMOVE_DUPLICATES_FLAG", "false" }, { "MIN_QUALITY_FOR_READ", "0" },
				{ "MIN_QUALITY_FOR_BASE", "13" }, { "MUTATION_RATE", "0.001" }, { "THRESHOLD_FOR_VARIANT_CALLING", "0.1" },
				{ "USE_ANAMALOUS_PAIRS", "true" }, { "QUALITY_VALUE_THRESHOLD", "20" }, { "QUALITY_VALUE_THRESHOLD_LOW_FREQ", "30" },
				{ "MIN_AF_LOW_FREQ", "0.05" }, { "MIN_MAPPING_QUALITY_FOR_READ", "20" }, { "FILTER_TRACK_FLAG", "false" },
				{ "SELECTED_TRACK_FOLDER_PATH_TO_FILTER", exons.getPath() }, { "ADVANCE_FILTER_FLAG", "false" },
				{ "CONF_LEVEL_FOR_CNV_CALL", "0.95" }, { "DESIGN_FILTER_FLAG", "false" }, { "MIN_ABERRATION", "0" }, { "MIN_NUMBER_OF_POINTS", "1" },
				{ "TUMOR_NORMAL_SAMPLES_FLAG", "false" }, { "MUTATION_IMPACT_FLAG", "false" }, { "CNV_CALLER_FLAG", "true" },
				{ "QC_METRIC_FLAG", "false" }, { "TRANSLOCATION_FLAG", "false" } };
		StringBuilder params = new StringBuilder();
		for (String[] p : parameters)
			params.append(params.length() == 0 ? "" : ", ").append(json(p[0])).append(": ").append(json(p[1]));
		String analysisMethod = "{\"name\": \"AllInOne\", \"metohdType\": \"PAIR\", \"paramMap\": {" + params + "}}";
		String[][] samples = { { "S1", tumor1.getPath() + "|" + tumor2.getPath() }, { "N1", read1.getPath() + "|" + read2.getPath() } };
		StringBuilder dataList = new StringBuilder();
		for (String[] sample : samples)
			dataList.append(dataList.length() == 0 ? "" : ",\n").append("      {\"type\": \"com.telvizo.genepanel.utility.UnAlignedSingleSureCallDataFile\", \"properties\": {\"filePaths\": ")
					.append(json(sample[1])).append(", \"sampleInfo\": {\"sampleID\": ").append(json(sample[0])).append(", \"sampleName\": ")
					.append(json(sample[0])).append(", \"readgroupInfo\": {\"readGroupId\": ").append(json(sample[0])).append(", \"sampleName\": ")
					.append(json(sample[0])).append(", \"libInfo\": \"SampleAIO\", \"platform\": \"Illumina\", \"platformUnit\": \"unit1\"}}")
					.append(", \"designInfo\": ").append(designInfo).append(", \"sampleProperties\": {\"IS_DATA_TYPE_BAM\": \"false\", \"SEQ_PLAT_FORM_STRING\": \"Illumina\", \"PLATFORM_TYPE\": \"Illumina\", \"SELECTED_VARIANT_SITE_LOC\": \"<NA>\"}")
					.append(", \"analysisMethod\": ").append(analysisMethod).append("}}");
		String text = "{\n  \"jobID\": \"aio1\", \"jobName\": \"S1_aio\", \"jobType\": 5, \"analysisType\": \"AIO\", \"genomeBuild\": \"sample\",\n"
				+ "  \"genomeReference\": " + json(fasta.getPath()) + ", \"userName\": \"user1\",\n"
				+ "  \"jobProperties\": {\"SAMPLE_ID\": \"S1\", \"IS_DATA_TYPE_BAM\": false, \"PLATFORM_TYPE\": \"Illumina\", \"ANALYSIS_TYPE\": \"AIO\", \"CYTOBAND_FILE\": "
				+ json(cytoband.getPath()) + "},\n"
				+ "  \"sureCallDataFile\": {\"type\": \"com.telvizo.genepanel.utility.AIOSureCallDataFile\", \"properties\": {\n"
				+ "    \"sampleInfo\": {\"sampleID\": \"S1\", \"sampleName\": \"S1\"},\n"
				+ "    \"designInfo\": " + designInfo + ",\n"
				+ "    \"sampleProperties\": {\"IS_MATCHED_NORMAL\": \"true\"},\n"
				+ "    \"analysisMethod\": " + analysisMethod + ",\n"
				+ "    \"dataList\": [\n" + dataList + "\n    ]\n  }}\n}\n";
		try (PrintWriter out = writer(new File(folder, "jobInput.json"))) {
			out.print(text);
		}
	}

	private static void writeJobInput(File file, File fasta, File covered, File regions, File designVcf, File read1,
			File read2)
			throws IOException {
		String[][] parameters = {
				{ "SNPCALLER", "BAQSNPCALLER" }, { "ILLUMINA", "BWA_MEM" }, { "MISMATCH_PENALTY", "4" },
				{ "USE_BASE_QUALITY_ENCODING", "true" }, { "BASE_QUALITY_ENCODING", "Auto Detect" },
				{ "USE_MAX_NUMBER_OF_MISMATCHES", "false" }, { "MAX_NUMBER_OF_MISMATCHES", "-1" },
				{ "USE_OUTPUT_FILTER", "true" }, { "OUTPUT_FILTER", "Primary Alignments" },
				{ "QUALITY_THRESHOLD_FOR_TRIMMING", "5" }, { "BAND_WIDTH_GAP_GREATER_THAN", "100" },
				{ "MIN_SEED_LENGTH", "19" }, { "SCORE_THRESHOLD_FOR_A_MATCH", "1" }, { "READS_MIN_LENGTH", "30" },
				{ "READS_MAX_LENGTH", "100" }, { "USE_ADAPTOR_TRIMMING", "false" }, { "NO_ADAPTOR_TRIMMING", "true" },
				{ "REGION_PADDING", "0" }, { "REGION_PADDING_FLAG", "false" }, { "REMOVE_DUPLICATES_FLAG", "false" },
				{ "MIN_QUALITY_FOR_READ", "0" }, { "MIN_QUALITY_FOR_BASE", "13" }, { "MUTATION_RATE", "0.001" },
				{ "GAP_OPENING_PROBABILITY", "40" }, { "GAP_EXTENSION_PROBABILITY", "20" },
				{ "THRESHOLD_FOR_VARIANT_CALLING", "0.1" }, { "USE_ANAMALOUS_PAIRS", "true" },
				{ "INDEL_CALLING_REALIGNMENT_FLAG", "false" }, { "FILTER_INDELS_FLAG", "false" },
				{ "TUMOR_NORMAL_SAMPLES_FLAG", "false" }, { "MUTATION_IMPACT_FLAG", "false" }, { "CNV_CALLER_FLAG", "false" }, { "QC_METRIC_FLAG", "false" },
				{ "TRANSLOCATION_FLAG", "false" } };
		StringBuilder params = new StringBuilder();
		for (String[] p : parameters)
			params.append(params.length() == 0 ? "" : ",\n").append("          ").append(json(p[0])).append(": ")
					.append(json(p[1]));
		String text = "{\n"
				+ "  \"jobID\": \"1\",\n"
				+ "  \"jobName\": \"S1_sample\",\n"
				+ "  \"jobType\": 1,\n"
				+ "  \"analysisType\": \"SINGLE_SAMPLE\",\n"
				+ "  \"genomeBuild\": \"sample\",\n"
				+ "  \"genomeReference\": " + json(fasta.getPath()) + ",\n"
				+ "  \"userName\": \"user1\",\n"
				+ "  \"jobProperties\": {\n"
				+ "    \"SAMPLE_ID\": \"S1\",\n"
				+ "    \"IS_DATA_TYPE_BAM\": false,\n"
				+ "    \"PLATFORM_TYPE\": \"Illumina\",\n"
				+ "    \"ANALYSIS_TYPE\": \"SINGLE\",\n"
				+ "    \"CYTOBAND_FILE\": \"\"\n"
				+ "  },\n"
				+ "  \"sureCallDataFile\": {\n"
				+ "    \"type\": \"com.telvizo.genepanel.utility.UnAlignedSingleSureCallDataFile\",\n"
				+ "    \"properties\": {\n"
				+ "      \"filePaths\": " + json(read1.getPath() + "|" + read2.getPath()) + ",\n"
				+ "      \"sampleInfo\": {\n"
				+ "        \"sampleID\": \"S1\", \"sampleName\": \"S1\",\n"
				+ "        \"readgroupInfo\": { \"readGroupId\": \"S1\", \"sampleName\": \"S1\", \"libInfo\": \"SampleDesign\",\n"
				+ "          \"platform\": \"Illumina\", \"platformUnit\": \"unit1\" }\n"
				+ "      },\n"
				+ "      \"designInfo\": {\n"
				+ "        \"ASSAY\": \"ASSAY_SURESELECT\",\n"
				+ "        \"DESIGN_ID_KEY\": \"SampleDesign\",\n"
				+ "        \"coveredIntervalsFilePath\": " + json(covered.getPath()) + ",\n"
				+ "        \"targetIntervalsFilePath\": " + json(covered.getPath()) + ",\n"
				+ "        \"ampliconTargetIntervalsFilePath\": " + json(regions.getPath()) + ",\n"
				+ "        \"DESIGN_VCF_FILE_PATH\": " + json(designVcf.getPath()) + ",\n"
				+ "        \"READ_LENGTH\": " + READ_LENGTH + ",\n"
				+ "        \"MINIMUM_INTERVAL_SIZE\": \"250\",\n"
				+ "        \"MAXIMUM_INTERVAL_SIZE\": \"350\",\n"
				+ "        \"IS_MOLECULARBARCODE_DESIGN\": \"false\"\n"
				+ "      },\n"
				+ "      \"sampleProperties\": {\n"
				+ "        \"IS_DATA_TYPE_BAM\": \"false\",\n"
				+ "        \"SEQ_PLAT_FORM_STRING\": \"Illumina\",\n"
				+ "        \"PLATFORM_TYPE\": \"Illumina\",\n"
				+ "        \"SELECTED_VARIANT_SITE_LOC\": \"<NA>\"\n"
				+ "      },\n"
				+ "      \"analysisMethod\": {\n"
				+ "        \"name\": \"Default\",\n"
				+ "        \"metohdType\": \"SINGLE\",\n"
				+ "        \"paramMap\": {\n"
				+ params + "\n"
				+ "        }\n"
				+ "      }\n"
				+ "    }\n"
				+ "  }\n"
				+ "}\n";
		try (PrintWriter out = writer(file)) {
			out.print(text);
		}
	}

	/**
	 * What the annotation job reads: the gene model where the variation report step looks for it
	 * (&lt;folder two levels above the reference&gt;/&lt;genome build "sample"&gt;/genes.txt), and the
	 * data folder of the outside services' stand-in (services/; com.telvizo.standin.NCBIServicesStandIn):
	 * the gene model (genes.txt) and what the variation services know of the planted SNVs but the
	 * last one (variants.tsv).
	 */
	private static void writeAnnotationData(File sampleFolder, List<Variant> variants, String[] reference) throws IOException {
		Random random = new Random(23);
		File folder = mkdirs(new File(sampleFolder, "services"));
		for (File genes : new File[] { new File(mkdirs(new File(sampleFolder, "sample")), "genes.txt"), new File(folder, "genes.txt") }) {
			try (PrintWriter out = writer(genes)) {
				for (String line : GENES)
					out.print(line.replace(' ', '\t') + "\n");
			}
		}
		String[] significance = { "Pathogenic", "Benign", "Uncertain significance" };
		try (PrintWriter out = writer(new File(folder, "variants.tsv"))) {
			out.print("chrom\tpos\tref\talt\trsId\thgvsG\thgvsC\tsift\tgerp\tclinicalSignificance\talleleOrigin\tomim\tglobalMAF\tkgAF\tpubmed\n");
			List<Variant> snvs = new ArrayList<>();
			for (Variant v : variants)
				if (v.refLength() == 1)
					snvs.add(v);
			for (int i = 0; i < snvs.size() - 1; i++) {
				Variant v = snvs.get(i);
				String ref = reference[index(v.chromosome())].substring(v.position() - 1, v.position());
				out.print(v.chromosome() + "\t" + v.position() + "\t" + ref + "\t" + v.alt() + "\trs" + (100000 + random.nextInt(900000))
						+ "\t" + v.chromosome() + ":g." + v.position() + ref + ">" + v.alt() + "\t" + codingName(v.chromosome(), v.position(), ref, v.alt()) + "\t"
						+ String.format("%.3f", random.nextDouble()) + "\t" + String.format("%.2f", random.nextDouble() * 6) + "\t"
						+ significance[i % significance.length] + "\tgermline\t" + (600000 + random.nextInt(100000)) + "\t"
						+ String.format("%.4f", random.nextDouble() / 10) + "\t" + String.format("%.4f", random.nextDouble() / 10) + "\t"
						+ (i == 0 ? String.valueOf(10000000 + random.nextInt(9000000)) : "") + "\n");
			}
		}
	}

	/**
	 * The HGVS coding DNA name of an SNV on the transcript of the exon that holds it (bases counted
	 * from the transcript's 5' end over its exons); "" outside the exons.
	 */
	private static String codingName(String chromosome, int position, String ref, String alt) {
		for (String line : GENES) {
			String[] exon = line.split(" ");
			if (!exon[0].equals("exon") || !exon[1].equals(chromosome) || position < Integer.parseInt(exon[2])
					|| position > Integer.parseInt(exon[3]))
				continue;
			boolean plus = exon[4].equals("+");
			int offset = 0;
			for (String other : GENES) {
				String[] o = other.split(" ");
				if (o[0].equals("exon") && o[6].equals(exon[6])
						&& (plus ? Integer.parseInt(o[3]) < Integer.parseInt(exon[2]) : Integer.parseInt(o[2]) > Integer.parseInt(exon[3])))
					offset += Integer.parseInt(o[3]) - Integer.parseInt(o[2]) + 1;
			}
			int c = offset + 1 + (plus ? position - Integer.parseInt(exon[2]) : Integer.parseInt(exon[3]) - position);
			return exon[6] + ":c." + c + (plus ? ref + ">" + alt : reverseComplement(ref) + ">" + reverseComplement(alt));
		}
		return "";
	}

	private static String apply(String sequence, String chromosome, List<Variant> variants, boolean homozygousOnly) {
		StringBuilder result = new StringBuilder(sequence);
		// from the last position back, so earlier positions stay where they are
		for (int i = variants.size() - 1; i >= 0; i--) {
			Variant v = variants.get(i);
			if (!v.chromosome().equals(chromosome) || (homozygousOnly && !v.homozygous()))
				continue;
			result.replace(v.position() - 1, v.position() - 1 + v.refLength(), v.alt());
		}
		return result.toString();
	}

	private static void fastq(PrintWriter out, String name, String bases) {
		out.print("@" + name + "\n" + bases + "\n+\n" + "I".repeat(bases.length()) + "\n");
	}

	private static String withErrors(Random random, String bases) {
		StringBuilder result = new StringBuilder(bases);
		for (int i = 0; i < result.length(); i++)
			if (random.nextDouble() < ERROR_RATE)
				result.setCharAt(i, otherBase(random, result.charAt(i)));
		return result.toString();
	}

	private static String randomBases(Random random, int length) {
		StringBuilder bases = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			bases.append("ACGT".charAt(random.nextInt(4)));
		return bases.toString();
	}

	private static char otherBase(Random random, char base) {
		String others = "ACGT".replace(String.valueOf(base), "");
		return others.charAt(random.nextInt(others.length()));
	}

	private static String reverseComplement(String bases) {
		StringBuilder result = new StringBuilder(bases.length());
		for (int i = bases.length() - 1; i >= 0; i--)
			result.append("TGCA".charAt("ACGT".indexOf(bases.charAt(i))));
		return result.toString();
	}

	private static int index(String chromosome) {
		for (int c = 0; c < CHROMOSOMES.length; c++)
			if (CHROMOSOMES[c].equals(chromosome))
				return c;
		throw new IllegalArgumentException(chromosome);
	}

	private static File mkdirs(File folder) {
		folder.mkdirs();
		return folder;
	}

	private static PrintWriter writer(File file) throws IOException {
		return new PrintWriter(file, StandardCharsets.UTF_8);
	}

	private static String json(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void run(String... command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (process.waitFor() != 0)
			throw new IOException(String.join(" ", command) + " failed");
	}
}
