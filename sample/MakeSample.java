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

	/**
	 * The reference, the SNV bases and S1's reads all come from this seed, drawn in that order.
	 */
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
	/**
	 * Halved for the gained target in the CNV reference sample and in the All-in-One normal.
	 */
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
		// Made absolute because the job inputs store the paths as they are built here.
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
		// The one-base deletion makes haplotypes[0] of chr1 2999 bases long, one short of
		// CHROMOSOME_LENGTH.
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
				// 60 bases a line: 3000 bases make 50 full lines, the even line length samtools
				// faidx needs.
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
				// REF is read again at the final position, so a moved deletion gets the bases it
				// now covers.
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
		// Shares the generator used for the reference and the SNV bases, so S1's reads follow from
		// SEED alone.
		writeReads("S1", haplotypes, random, read1, read2);

		writeJobInput(new File(jobFolder, "jobInput.json"), fasta, covered, regions, designVcf, read1, read2);
		// writeTrio and writePair draw from their own seeds, so S1's reads stay the same however
		// their data changes.
		writeTrio(folder, reference, variants, fasta, covered, regions, designVcf);
		writeAnnotationData(folder, variants, reference);
		writeDbNSFP(mkdirs(new File(folder, "dbNSFP")), variants, reference);
		writeQCFiles(folder, covered);
		writePair(folder, haplotypes[1], fasta, covered, regions, designVcf);

		// Runs once the FASTA writer is closed. samtools and bwa must be on the PATH, and a
		// non-zero exit stops the run.
		run("samtools", "faidx", fasta.getPath());
		run("bwa", "index", fasta.getPath());
		// Both methods read job/jobInput.json, and writeOptionData also reads S1's FASTQ files, so
		// they come after writeJobInput and writeReads.
		writeCopyNumberSample(folder, reference, variants);
		writeOptionData(folder, reference, variants);
		writeMappability(new File(mkdirs(new File(folder, "design")), "mappability.bw"));
		writeAllInOneSample(mkdirs(new File(folder, "aio")), fasta, read1, read2, haplotypes[1]);
		System.out.println("Sample written to " + folder);
	}

	/**
	 * The input of the copy-number branch (CNV_CALLER_FLAG), under cnv/: a reference sample's BAM
	 * with half the reads of chr2:1900-2700 (so the sample shows a gain there), the backbone and
	 * custom design folders with their covered regions and covered features (50-base probes over
	 * the targets), the design SNP file as the design job writes it (a zip of the known SNPs inside
	 * the covered regions: the planted SNV sites), a cytoband table, the gene to OMIM table of the
	 * sample's genes, and the job folder cnv-job/ whose jobInput.json is job/'s with the CNV
	 * parameters set. Its own random numbers, so the rest of the sample stays as it is.
	 */
	private static void writeCopyNumberSample(File folder, String[] reference, List<Variant> variants)
			throws IOException, InterruptedException {
		// Its own Random object: seeds shared with other methods do not make their draws
		// interfere.
		Random random = new Random(29);
		File cnvFolder = mkdirs(new File(folder, "cnv"));
		File backbone = mkdirs(new File(cnvFolder, "backbone"));
		File custom = mkdirs(new File(cnvFolder, "custom"));
		File jobFolder = mkdirs(new File(folder, "cnv-job"));

		File sam = new File(cnvFolder, "REF1.sam");
		try (PrintWriter out = writer(sam)) {
			out.print("@HD\tVN:1.6\tSO:unsorted\n");
			for (String chromosome : CHROMOSOMES)
				out.print("@SQ\tSN:" + chromosome + "\tLN:" + CHROMOSOME_LENGTH + "\n");
			out.print("@RG\tID:REF1\tSM:REF1\tPL:Illumina\n");
			int pair = 0;
			for (Object[] target : TARGETS) {
				int c = index((String) target[0]);
				// Only chr2:1900-2700 gets half the pairs in the reference sample, which is what
				// gives the sample a gain there. The target is found by its values, so editing
				// TARGETS loses it.
				boolean lost = target[0].equals("chr2") && (Integer) target[1] == 1900;
				for (int n = 0; n < (lost ? PAIRS_PER_TARGET / 2 : PAIRS_PER_TARGET); n++) {
					// The same fragment and start draws as writeReads.
					int fragment = 250 + random.nextInt(101);
					int start = (Integer) target[1] - 150 + random.nextInt((Integer) target[2] - (Integer) target[1] + 300 - fragment);
					// Reads come from the unchanged reference with no errors, so CHROMOSOME_LENGTH
					// is the right length to clamp against.
					start = Math.max(0, Math.min(start, CHROMOSOME_LENGTH - fragment));
					String name = String.format("REF1_%05d", ++pair);
					int mate = start + fragment - READ_LENGTH;
					String quals = "I".repeat(READ_LENGTH);
					// Flag 99 is the first read of a proper pair with its mate reversed, and 147
					// the reversed second read. POS is 1-based, hence + 1. The template length is
					// positive on the left mate and negative on the right.
					out.print(name + "\t99\t" + target[0] + "\t" + (start + 1) + "\t60\t" + READ_LENGTH + "M\t=\t" + (mate + 1)
							+ "\t" + fragment + "\t" + reference[c].substring(start, start + READ_LENGTH) + "\t" + quals + "\tRG:Z:REF1\n");
					out.print(name + "\t147\t" + target[0] + "\t" + (mate + 1) + "\t60\t" + READ_LENGTH + "M\t=\t" + (start + 1)
							+ "\t" + -fragment + "\t" + reference[c].substring(mate, mate + READ_LENGTH) + "\t" + quals + "\tRG:Z:REF1\n");
				}
			}
		}
		File referenceBam = new File(cnvFolder, "REF1.bam");
		// The header says unsorted and indexing needs the coordinate-sorted BAM, so sort comes
		// before index. The SAM is removed only after both succeed, since run throws otherwise.
		run("samtools", "sort", "-o", referenceBam.getPath(), sam.getPath());
		run("samtools", "index", referenceBam.getPath());
		sam.delete();

		File coveredBed = new File(backbone, "Backbone_covered.bed");
		try (PrintWriter bed = writer(coveredBed); PrintWriter features = writer(new File(backbone, "Backbone_covered_features.txt"))) {
			for (Object[] target : TARGETS) {
				bed.print(target[0] + "\t" + target[1] + "\t" + target[2] + "\n");
				// 50-base probes: target 300-1300 gives 20 features, the last ending at 1300. A
				// target length not divisible by 50 would give a last feature running past the
				// target.
				for (int start = (Integer) target[1]; start < (Integer) target[2]; start += 50)
					features.print(target[0] + "\t" + start + "\t" + (start + 50) + "\n");
			}
		}
		try (PrintWriter bed = writer(new File(custom, "Custom_covered.bed"));
				PrintWriter features = writer(new File(custom, "Custom_covered_features.txt"))) {
			for (Object[] target : TARGETS) {
				bed.print(target[0] + "\t" + target[1] + "\t" + target[2] + "\n");
				// The custom design's features are the targets themselves, not probes.
				features.print(target[0] + "\t" + target[1] + "\t" + target[2] + "\n");
			}
		}
		// The SNP file sits next to the covered BED as <bed path>_SNP.zip, with the single entry
		// <bed name>_SNP.bed. Only SNVs go in, as BED (position - 1, position), with ids rs1, rs2
		// and so on in list order.
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(
				new java.io.FileOutputStream(coveredBed.getPath() + "_SNP.zip"))) {
			zip.putNextEntry(new java.util.zip.ZipEntry(coveredBed.getName() + "_SNP.bed"));
			int id = 0;
			for (Variant v : variants)
				if (v.refLength() == 1)
					zip.write((v.chromosome() + "\t" + (v.position() - 1) + "\t" + v.position() + "\trs" + (++id) + "\n")
							.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		File cytoband = new File(cnvFolder, "cytoBand.txt");
		try (PrintWriter out = writer(cytoband)) {
			for (String chromosome : CHROMOSOMES)
				out.print(chromosome + "\t0\t1500\tp11\tgneg\n" + chromosome + "\t1500\t" + CHROMOSOME_LENGTH + "\tq11\tgneg\n");
		}
		File omim = new File(cnvFolder, "geneOMIM.txt");
		try (PrintWriter out = writer(omim)) {
			// 600001 and 600002 are the numbers the annotation gene file gives G1 and G2: "60000"
			// followed by the digits of the gene id.
			out.print("#gene\tOMIM\nGENEA\t600001\nGENEB\t600002\n");
		}

		// job/jobInput.json must already exist, so this method runs after writeJobInput.
		String text = new String(java.nio.file.Files.readAllBytes(new File(folder, "job/jobInput.json").toPath()),
				StandardCharsets.UTF_8);
		// Each replace looks for text exactly as writeJobInput and parameterText write it.
		// String.replace leaves the text unchanged when nothing matches, so a change of spacing or
		// order there drops these settings without an error.
		text = text.replace("\"jobID\": \"1\"", "\"jobID\": \"2\"")
				.replace("\"CNV_CALLER_FLAG\": \"false\"", "\"CNV_CALLER_FLAG\": \"true\", \"MIN_ABERRATION\": \"0\",\n"
						+ "          \"MIN_LOG_RATIO_CUTOFF_FOR_DIPLOID_REGION\": \"-0.6\", \"MAX_LOG_RATIO_CUTOFF_FOR_DIPLOID_REGION\": \"0.3\",\n"
						+ "          \"MIN_NORMALIZED_READ_DEPTH_FILTER\": \"0.015\", \"LOH_THRESHOLD\": \"0.95\", \"MIN_LOH_SIZE\": \"0\",\n"
						+ "          \"SPLIT_ABERRATIONS_ACROSS_P_Q_ARM\": \"true\"")
				.replace("\"CYTOBAND_FILE\": \"\"", "\"CYTOBAND_FILE\": " + json(cytoband.getPath()) + ",\n"
						+ "    \"GENE_OMIM_FILE\": " + json(omim.getPath()))
				.replace("\"ASSAY\": \"ASSAY_SURESELECT\",", "\"ASSAY\": \"ASSAY_SURESELECT\",\n"
						+ "        \"BACKBONE_DESIGN_FOLDER_PATH\": " + json(backbone.getPath()) + ",\n"
						+ "        \"CUSTOM_DESIGN_FOLDER_PATH\": " + json(custom.getPath()) + ",\n"
						+ "        \"DESIGN_DIR_PATH\": " + json(backbone.getPath()) + ",")
				.replace("\"SELECTED_VARIANT_SITE_LOC\": \"<NA>\"", "\"SELECTED_VARIANT_SITE_LOC\": \"<NA>\",\n"
						+ "        \"SELECTED_REFERENCE_PATH\": " + json(referenceBam.getPath()));
		try (PrintWriter out = writer(new File(jobFolder, "jobInput.json"))) {
			out.print(text);
		}
	}

	private static void writeJobInput(File file, File fasta, File covered, File regions, File designVcf, File read1,
			File read2)
			throws IOException {
		String[][] parameters = {
				{ "SNPCALLER", "BAQSNPCALLER" },
				{ "USE_MAX_NUMBER_OF_MISMATCHES", "false" }, { "MAX_NUMBER_OF_MISMATCHES", "-1" },
				{ "GAP_OPENING_PROBABILITY", "40" }, { "GAP_EXTENSION_PROBABILITY", "20" },
				{ "THRESHOLD_FOR_VARIANT_CALLING", "0.1" }, { "USE_ANAMALOUS_PAIRS", "true" },
				{ "INDEL_CALLING_REALIGNMENT_FLAG", "true" }, { "FILTER_INDELS_FLAG", "false" },
				{ "CNV_CALLER_FLAG", "false" },
				// read by the project's caller (SURESNPCALLER) and by the filter after calling
				// (SnppetsFilter); the lists give one value per sample
				{ "QUALITY_VALUE_THRESHOLD_LOW_FREQ", "20" },
				{ "MIN_QUALITY_FOR_SNPPET_BASE", "13,13,13" }, { "VARIANT_QUALITY_FOR_POINT_MUTATION", "20,20,20" },
				{ "VARIANT_QUALITY_FOR_INDEL", "20,20,20" }, { "MIN_READ_SUPPORTING_VA", "3,3,3" },
				{ "HOMOPOLYMER_BASES", "8,8,8" } };
		String params = parameterText(parameters, "          ");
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
				+ "        \"analyzableTargetIntervalsFilePath\": " + json(analyzableTarget(covered).getPath()) + ",\n"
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

	/** The design's analyzable target (the covered regions, merged; here they do not overlap). */
	private static File analyzableTarget(File covered) {
		// This only names the file. writeQCFiles writes it, after writeJobInput has recorded the
		// path.
		return new File(covered.getParentFile(), "SampleDesign_AnalyzableTarget.bed");
	}

	/**
	 * What the QC metrics read besides the BAM: the design's analyzable target, and the exons of the gene
	 * model (annotations/Exons.bed, the folder the setting SELECTED_VERSION_OF_ANNOTATIONS names): chromosome,
	 * start (0-based), end, gene, transcript, exon number.
	 */
	private static void writeQCFiles(File folder, File covered) throws IOException {
		try (PrintWriter out = writer(analyzableTarget(covered))) {
			for (Object[] target : TARGETS)
				out.print(target[0] + "\t" + target[1] + "\t" + target[2] + "\n");
		}
		File annotations = mkdirs(new File(folder, "annotations"));
		try (PrintWriter out = writer(new File(annotations, "Exons.bed"))) {
			java.util.Map<String, String> genes = new java.util.HashMap<>();
			java.util.Map<String, Integer> exonCounts = new java.util.HashMap<>();
			// genes maps gene ids to names and transcript ids to their gene's name, so each gene
			// line must come before its transcript's.
			for (String line : GENES) {
				String[] f = line.split(" ");
				if (f[0].equals("gene"))
					genes.put(f[5], f[6]);
				else if (f[0].equals("transcript"))
					genes.put(f[5], genes.get(f[6]));
				else {
					// Exons are numbered in the order GENES lists them per transcript, whatever
					// the strand. E3 at chr2:601-800 is exon 1 of the '-' transcript T2.
					int number = exonCounts.merge(f[6], 1, Integer::sum);
					// BED start is 0-based: exon 401-700 is written as 400 and 700.
					out.print(f[1] + "\t" + (Integer.parseInt(f[2]) - 1) + "\t" + f[3] + "\t" + genes.get(f[6]) + "\t" + f[6]
							+ "\t" + number + "\n");
				}
			}
		}
	}

	/** The trio's own seed, so that the single sample above stays as it is. */
	static final long TRIO_SEED = 21;
	/** The parents: sample name and the child's variants (by position) each carries, with its zygosity. */
	static final Object[][] PARENTS = { { "M1", new int[] { 1001, 2301 } }, { "F1", new int[] { 501, 1001, 2301 } } };

	/**
	 * The parents of S1 (M1 and F1, reads in reads/ drawn as S1's are, each carrying some of S1's
	 * variants with the same new bases and zygosity) and the trio job folder trio/ with its
	 * jobInput.json: child S1, mother M1, father F1, called by the pedigree caller.
	 */
	private static void writeTrio(File folder, String[] reference, List<Variant> childVariants, File fasta, File covered,
			File regions, File designVcf) throws IOException {
		// One generator serves both parents, so F1's reads depend on how many draws M1 took.
		Random random = new Random(TRIO_SEED);
		File readsFolder = new File(folder, "reads");
		StringBuilder members = new StringBuilder(member("S1", readsFolder, covered, regions, designVcf));
		for (Object[] parent : PARENTS) {
			String name = (String) parent[0];
			List<Variant> carried = new ArrayList<>();
			// Looping over the child's variants on the outside keeps the carried ones in position
			// order, which apply needs. Matching is by position only, which works because no two
			// planted variants share a position.
			for (Variant v : childVariants)
				for (int position : (int[]) parent[1])
					if (v.position() == position)
						carried.add(v);
			String[][] haplotypes = new String[2][CHROMOSOMES.length];
			for (int c = 0; c < CHROMOSOMES.length; c++)
				for (int h = 0; h < 2; h++)
					haplotypes[h][c] = apply(reference[c], CHROMOSOMES[c], carried, h == 1);
			writeReads(name, haplotypes, random, new File(readsFolder, name + "_R1.fastq"), new File(readsFolder, name + "_R2.fastq"));
			members.append(",\n").append(member(name, readsFolder, covered, regions, designVcf));
		}
		String[][] parameters = { { "SNPCALLER", "SURESNPCALLER" }, { "VARIANT_PROBABILITY_THRESHOLD", "0.5" },
				{ "QUALITY_VALUE_THRESHOLD_LOW_FREQ", "20" },
				{ "MIN_QUALITY_FOR_SNPPET_BASE", "13" }, { "VARIANT_QUALITY_FOR_POINT_MUTATION", "20" },
				{ "VARIANT_QUALITY_FOR_INDEL", "20" }, { "MIN_READ_SUPPORTING_VA", "3" }, { "HOMOPOLYMER_BASES", "8" },
				{ "CNV_CALLER_FLAG", "false" } };
		String params = parameterText(parameters, "          ");
		String text = "{\n"
				+ "  \"jobID\": \"21\", \"jobName\": \"S1_trio\", \"jobType\": 1, \"analysisType\": \"TRIO\",\n"
				+ "  \"genomeBuild\": \"sample\", \"genomeReference\": " + json(fasta.getPath()) + ", \"userName\": \"user1\",\n"
				+ "  \"jobProperties\": { \"SAMPLE_ID\": \"S1\", \"IS_DATA_TYPE_BAM\": false, \"PLATFORM_TYPE\": \"Illumina\",\n"
				+ "    \"ANALYSIS_TYPE\": \"FAMILY\", \"CYTOBAND_FILE\": \"\" },\n"
				+ "  \"sureCallDataFile\": {\n"
				+ "    \"type\": \"com.telvizo.genepanel.utility.TrioSureCallDataFile\",\n"
				+ "    \"properties\": {\n"
				+ "      \"dataList\": [\n" + members + "\n      ],\n"
				+ "      \"sampleInfo\": { \"sampleID\": \"S1\", \"sampleName\": \"S1\" },\n"
				+ "      \"designInfo\": " + designInfo(covered, regions, designVcf) + ",\n"
				+ "      \"sampleProperties\": { \"IS_DATA_TYPE_BAM\": \"false\", \"PLATFORM_TYPE\": \"Illumina\" },\n"
				+ "      \"analysisMethod\": {\n"
				+ "        \"name\": \"Trio\",\n"
				+ "        \"metohdType\": \"TRIO\",\n"
				+ "        \"paramMap\": {\n" + params + "\n        }\n"
				+ "      }\n"
				+ "    }\n"
				+ "  }\n"
				+ "}\n";
		try (PrintWriter out = writer(new File(mkdirs(new File(folder, "trio")), "jobInput.json"))) {
			out.print(text);
		}
	}

	/** One sample of the trio: its reads in reads/ and its read group. */
	private static String member(String name, File readsFolder, File covered, File regions, File designVcf) {
		return "        { \"type\": \"com.telvizo.genepanel.utility.UnAlignedSingleSureCallDataFile\", \"properties\": {\n"
				+ "          \"filePaths\": " + json(new File(readsFolder, name + "_R1.fastq").getPath() + "|"
						+ new File(readsFolder, name + "_R2.fastq").getPath()) + ",\n"
				+ "          \"sampleInfo\": { \"sampleID\": " + json(name) + ", \"sampleName\": " + json(name) + ",\n"
				+ "            \"readgroupInfo\": { \"readGroupId\": " + json(name) + ", \"sampleName\": " + json(name)
				+ ", \"libInfo\": \"SampleDesign\", \"platform\": \"Illumina\", \"platformUnit\": \"unit1\" } },\n"
				+ "          \"designInfo\": " + designInfo(covered, regions, designVcf) + ",\n"
				+ "          \"sampleProperties\": { \"IS_DATA_TYPE_BAM\": \"false\", \"SEQ_PLAT_FORM_STRING\": \"Illumina\",\n"
				+ "            \"PLATFORM_TYPE\": \"Illumina\", \"SELECTED_VARIANT_SITE_LOC\": \"<NA>\" } } }";
	}

	private static String designInfo(File covered, File regions, File designVcf) {
		return "{ \"ASSAY\": \"ASSAY_SURESELECT\", \"DESIGN_ID_KEY\": \"SampleDesign\",\n"
				+ "            \"coveredIntervalsFilePath\": " + json(covered.getPath()) + ",\n"
				+ "            \"targetIntervalsFilePath\": " + json(covered.getPath()) + ",\n"
				+ "            \"ampliconTargetIntervalsFilePath\": " + json(regions.getPath()) + ",\n"
				+ "            \"DESIGN_VCF_FILE_PATH\": " + json(designVcf.getPath()) + ", \"READ_LENGTH\": " + READ_LENGTH + ",\n"
				+ "            \"MINIMUM_INTERVAL_SIZE\": \"250\", \"MAXIMUM_INTERVAL_SIZE\": \"350\",\n"
				+ "            \"IS_MOLECULARBARCODE_DESIGN\": \"false\" }";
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
			// All SNVs but the last (chr2:2301). The significance cycles through the three values,
			// and only the first row gets a PubMed id.
			for (int i = 0; i < snvs.size() - 1; i++) {
				Variant v = snvs.get(i);
				String ref = reference[index(v.chromosome())].substring(v.position() - 1, v.position());
				// rs ids have six digits (100000 to 999999) and OMIM numbers run from 600000 to
				// 699999. Draws follow column order, so an added column shifts every later value.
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
	 * The dbNSFP data of the planted SNVs (dbNSFP/, for CommonStorage/Annotations/sample/dbNSFP):
	 * per chromosome dbNSFP2.0b3_variant.chr&lt;N&gt;.bgzip as the variation report step reads it
	 * (compressed by bgzip, tab separated, a '#' header, then chromosome without "chr", one-based
	 * position, ref, alt and the scores; a row for each of the three other bases) with its tabix
	 * index (.tbi).
	 * Its own random numbers.
	 */
	private static void writeDbNSFP(File folder, List<Variant> variants, String[] reference) throws IOException, InterruptedException {
		Random random = new Random(29);
		String[] predictions = { "D", "P", "B" };
		for (String chromosome : CHROMOSOMES) {
			// Drops "chr": the first column holds the bare name, and the file name puts "chr"
			// back.
			String name = chromosome.substring(3);
			StringBuilder text = new StringBuilder("#chr\tpos(1-coor)\tref\talt\tSIFT_score\tPolyphen2_HVAR_pred\tGERP++_RS\t1000Gp1_AF\n");
			// Rows follow the list's order, ascending by position per chromosome, which tabix
			// needs. A chromosome without SNVs gets only the header.
			for (Variant v : variants) {
				if (!v.chromosome().equals(chromosome) || v.refLength() != 1)
					continue;
				char ref = reference[index(chromosome)].charAt(v.position() - 1);
				// Three rows per site, one for each base other than the reference, whatever the
				// planted new base is.
				for (char alt : "ACGT".toCharArray())
					if (alt != ref)
						text.append(name + "\t" + v.position() + "\t" + ref + "\t" + alt + "\t" + String.format("%.3f", random.nextDouble()) + "\t"
								+ predictions[random.nextInt(3)] + "\t" + String.format("%.2f", random.nextDouble() * 6) + "\t"
								+ String.format("%.4f", random.nextDouble() / 10) + "\n");
			}
			File file = new File(folder, "dbNSFP2.0b3_variant.chr" + name);
			try (PrintWriter out = writer(file)) {
				out.print(text);
			}
			run("bgzip", "-f", file.getPath());
			File bgzip = new File(file.getPath() + ".bgzip");
			if (!new File(file.getPath() + ".gz").renameTo(bgzip))
				throw new IOException("cannot write " + bgzip);
			// tabix reads the chromosome from column 1 and the position from column 2 as both
			// begin and end, skipping lines that start with '#'. -f overwrites an existing index.
			run("tabix", "-f", "-s", "1", "-b", "2", "-e", "2", "-c", "#", bgzip.getPath());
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
				// Exons of the same transcript on this exon's 5' side: on '+' those ending before
				// its start, on '-' those starting after its end.
				if (o[0].equals("exon") && o[6].equals(exon[6])
						&& (plus ? Integer.parseInt(o[3]) < Integer.parseInt(exon[2]) : Integer.parseInt(o[2]) > Integer.parseInt(exon[3])))
					offset += Integer.parseInt(o[3]) - Integer.parseInt(o[2]) + 1;
			}
			// Examples: chr1:1001 in E2 (901-1100, +) has E1's 300 bases before it, so c = 300 + 1
			// + 100 = 401. chr2:701 in E3 (601-800, -) has E4's 300, so c = 300 + 1 + 99 = 400.
			int c = offset + 1 + (plus ? position - Integer.parseInt(exon[2]) : Integer.parseInt(exon[3]) - position);
			// On the '-' strand the bases are given as the transcript reads them, reverse
			// complemented.
			return exon[6] + ":c." + c + (plus ? ref + ">" + alt : reverseComplement(ref) + ">" + reverseComplement(alt));
		}
		return "";
	}

	/**
	 * The normal N1 of a tumor/normal pair (S1 the tumor): reads from the haplotype with only the
	 * homozygous planted variants, on both copies, with their own random numbers; and the paired
	 * job folder pair-job/ with its jobInput.json.
	 */
	private static void writePair(File folder, String[] homozygousOnly, File fasta, File covered, File regions,
			File designVcf) throws IOException {
		Random random = new Random(29);
		// Both haplotype slots hold the homozygous-only sequence, so N1 lacks every heterozygous
		// variant S1 carries.
		writeReads("N1", new String[][] { homozygousOnly, homozygousOnly }, random, new File(folder, "reads/N1_R1.fastq"),
				new File(folder, "reads/N1_R2.fastq"));
		String[][] parameters = {
				{ "SNPCALLER", "SURESNPCALLER" },
				{ "GAP_OPENING_PROBABILITY", "40" }, { "GAP_EXTENSION_PROBABILITY", "20" },
				{ "THRESHOLD_FOR_VARIANT_CALLING", "0.1" }, { "USE_ANAMALOUS_PAIRS", "true" },
				{ "INDEL_CALLING_REALIGNMENT_FLAG", "false" }, { "FILTER_INDELS_FLAG", "false" },
				{ "QUALITY_VALUE_THRESHOLD_LOW_FREQ", "20" },
				// the array settings hold one value for each sample: tumor, normal
				{ "MIN_QUALITY_FOR_SNPPET_BASE", "13,13" }, { "VARIANT_QUALITY_FOR_POINT_MUTATION", "20,20" },
				{ "VARIANT_QUALITY_FOR_INDEL", "20,20" }, { "MIN_READ_SUPPORTING_VA", "3,3" }, { "HOMOPOLYMER_BASES", "8,8" },
				{ "READ_DEPTH_FOR_SOMATIC_MUTATION_SNP", "10" }, { "VARIANT_QUALITY_FOR_SOMATIC_MUTATION_SNP", "20" },
				{ "GENOTYE_QUALITY_SNP", "20" },
				{ "CNV_CALLER_FLAG", "false" } };
		String params = parameterText(parameters, "          ");
		String design = "{ \"ASSAY\": \"ASSAY_SURESELECT\", \"DESIGN_ID_KEY\": \"SampleDesign\",\n"
				+ "        \"coveredIntervalsFilePath\": " + json(covered.getPath()) + ",\n"
				+ "        \"targetIntervalsFilePath\": " + json(covered.getPath()) + ",\n"
				+ "        \"ampliconTargetIntervalsFilePath\": " + json(regions.getPath()) + ",\n"
				+ "        \"DESIGN_VCF_FILE_PATH\": " + json(designVcf.getPath()) + ",\n"
				+ "        \"READ_LENGTH\": " + READ_LENGTH + ", \"MINIMUM_INTERVAL_SIZE\": \"250\", \"MAXIMUM_INTERVAL_SIZE\": \"350\",\n"
				+ "        \"IS_MOLECULARBARCODE_DESIGN\": \"false\" }";
		String method = "{ \"name\": \"Default\", \"metohdType\": \"PAIR\", \"paramMap\": {\n" + params + "\n        } }";
		StringBuilder samples = new StringBuilder();
		// The sample order S1 then N1 matches the tumor, normal order of the comma-separated
		// settings.
		for (String sample : new String[] { "S1", "N1" }) {
			samples.append(samples.length() == 0 ? "" : ",\n")
					.append("      { \"type\": \"com.telvizo.genepanel.utility.UnAlignedSingleSureCallDataFile\", \"properties\": {\n")
					.append("        \"filePaths\": ").append(json(new File(folder, "reads/" + sample + "_R1.fastq").getPath() + "|"
							+ new File(folder, "reads/" + sample + "_R2.fastq").getPath())).append(",\n")
					.append("        \"sampleInfo\": { \"sampleID\": \"" + sample + "\", \"sampleName\": \"" + sample + "\",\n")
					.append("          \"readgroupInfo\": { \"readGroupId\": \"" + sample + "\", \"sampleName\": \"" + sample
							+ "\", \"libInfo\": \"SampleDesign\", \"platform\": \"Illumina\", \"platformUnit\": \"unit1\" } },\n")
					.append("        \"designInfo\": " + design + ",\n")
					.append("        \"sampleProperties\": { \"IS_DATA_TYPE_BAM\": \"false\", \"SEQ_PLAT_FORM_STRING\": \"Illumina\",\n")
					.append("          \"PLATFORM_TYPE\": \"Illumina\", \"SELECTED_VARIANT_SITE_LOC\": \"<NA>\" },\n")
					.append("        \"analysisMethod\": " + method + " } }");
		}
		String text = "{\n"
				+ "  \"jobID\": \"20\", \"jobName\": \"S1_N1_pair\", \"jobType\": 1, \"analysisType\": \"TUMOR\",\n"
				+ "  \"genomeBuild\": \"sample\", \"genomeReference\": " + json(fasta.getPath()) + ", \"userName\": \"user1\",\n"
				+ "  \"jobProperties\": { \"SAMPLE_ID\": \"S1\", \"IS_DATA_TYPE_BAM\": false, \"PLATFORM_TYPE\": \"Illumina\",\n"
				+ "    \"ANALYSIS_TYPE\": \"PAIR\", \"CYTOBAND_FILE\": \"\" },\n"
				+ "  \"sureCallDataFile\": { \"type\": \"com.telvizo.genepanel.utility.TumorSureCallDataFile\", \"properties\": {\n"
				+ "    \"sampleInfo\": { \"sampleID\": \"TUMOR\", \"sampleName\": \"TUMOR\" },\n"
				+ "    \"designInfo\": " + design + ",\n"
				+ "    \"analysisMethod\": " + method + ",\n"
				+ "    \"dataList\": [\n" + samples + "\n    ] } }\n"
				+ "}\n";
		try (PrintWriter out = writer(new File(mkdirs(new File(folder, "pair-job")), "jobInput.json"))) {
			out.print(text);
		}
	}


	static final long OPTIONS_SEED = 22;
	/** Bases at the end of each read of the trimming option's reads that get quality 2 ('#'). */
	static final int TAIL_LENGTH = 30;

	/**
	 * The data of the analysis options and a job folder for each (options/NAME/jobInput.json: the
	 * sample's job input with the option's parameters set): for trimming, the reads again with
	 * their last TAIL_LENGTH bases random and of quality 2 (reads/S1_tail_R1.fastq, _R2); for
	 * categorization, the annotation folder it reads (annotations/Annotations_v1: the GWAS
	 * catalog, clinical, COSMIC and gene files, under the names the code looks for, at the
	 * planted variants and genes).
	 */
	private static void writeOptionData(File folder, String[] reference, List<Variant> variants) throws IOException {
		Random random = new Random(OPTIONS_SEED);
		File reads = new File(folder, "reads");
		for (String mate : new String[] { "R1", "R2" }) {
			List<String> lines = java.nio.file.Files.readAllLines(new File(reads, "S1_" + mate + ".fastq").toPath());
			try (PrintWriter out = writer(new File(reads, "S1_tail_" + mate + ".fastq"))) {
				// FASTQ records are four lines, and a trailing partial record is skipped. Headers
				// and read order stay as in S1's files, so the mates of each pair still line up.
				for (int i = 0; i + 3 < lines.size(); i += 4) {
					// keep = 100 - 30 = 70 bases of each read stay. The other 30 become random
					// bases with quality '#', which is 2 in the Phred+33 encoding that the 'I'
					// qualities also use.
					int keep = lines.get(i + 1).length() - TAIL_LENGTH;
					out.print(lines.get(i) + "\n" + lines.get(i + 1).substring(0, keep) + randomBases(random, TAIL_LENGTH)
							+ "\n+\n" + lines.get(i + 3).substring(0, keep) + "#".repeat(TAIL_LENGTH) + "\n");
				}
			}
		}

		// Annotation files: tab-separated; chromosome, start and end (0-based) first, the values
		// in the columns the annotator reads; "@" is no value.
		File annotations = mkdirs(new File(folder, "annotations/Annotations_v1"));
		// Fixed indexes into PLANTED's order: 0 is chr1:501, 1 is chr1:1001, 3 is chr2:701 and 4
		// is chr2:2301, all SNVs. Index 2, the deletion, is left out.
		Variant first = variants.get(0), second = variants.get(1), fourth = variants.get(3), last = variants.get(4);
		try (PrintWriter out = writer(new File(annotations, "gwasV1_ucsc_260912.txt"))) {
			out.print("Chr_id\tChr_pos\tDisease/Trait\n");
			out.print(first.chromosome() + "\t" + first.position() + "\tSample trait A\n");
			out.print(last.chromosome() + "\t" + last.position() + "\tSample trait B\n");
		}
		String[] clinical = columns(25, fourth.chromosome(), fourth.position() - 1);
		clinical[10] = "snv";
		clinical[14] = "missense";
		clinical[21] = "0.01";
		clinical[22] = "pathogenic";
		clinical[23] = "OMIM";
		clinical[24] = "LSDB";
		try (PrintWriter out = writer(new File(annotations, "clinSNP_modified.txt"))) {
			out.print("chrom\tstart\tend\n" + String.join("\t", clinical) + "\n");
		}
		String ref = reference[index(second.chromosome())].substring(second.position() - 1, second.position());
		String[] cosmic = columns(19, second.chromosome(), second.position() - 1);
		cosmic[6] = "Substitution-Missense";
		cosmic[7] = "c.601" + ref + ">" + second.alt();
		cosmic[8] = "p.X201X";
		cosmic[14] = "lung";
		cosmic[17] = "3";
		cosmic[18] = second.chromosome() + ":g." + second.position() + ref + ">" + second.alt();
		try (PrintWriter out = writer(new File(annotations, "cosmic.txt"))) {
			out.print("chrom\tstart\tend\n" + String.join("\t", cosmic) + "\n");
		}
		// the gene file has no header line
		try (PrintWriter out = writer(new File(annotations, "Hs_hg19_Gene_20110426_cds.txt"))) {
			for (String line : GENES) {
				String[] gene = line.split(" ");
				if (!gene[0].equals("gene"))
					continue;
				String[] columns = columns(13, gene[1], Integer.parseInt(gene[2]) - 1);
				columns[2] = String.valueOf(Integer.parseInt(gene[3]) - 1);
				columns[7] = "sample_gene_" + gene[6];
				// G1 gives "600001", the OMIM number geneOMIM.txt lists for GENEA.
				columns[12] = "60000" + gene[5].substring(1);
				out.print(String.join("\t", columns) + "\n");
			}
		}

		File job = new File(folder, "job/jobInput.json");
		String input = java.nio.file.Files.readString(job.toPath());
		// This changes the first USE_ADAPTOR_TRIMMING, which is the one SHARED_PARAMETERS put in
		// paramMap. The replace below then points the read paths at the tail reads.
		String trim = withParameters(input, "USE_ADAPTOR_TRIMMING", "true");
		for (String mate : new String[] { "R1", "R2" })
			trim = trim.replace(new File(reads, "S1_" + mate + ".fastq").getPath(), new File(reads, "S1_tail_" + mate + ".fastq").getPath());
		writeOptionJob(folder, "trim", trim);
		writeOptionJob(folder, "dedup", withParameters(input, "REMOVE_DUPLICATES_FLAG", "true"));
		writeOptionJob(folder, "indel", withParameters(input, "FILTER_INDELS_FLAG", "true", "INDEL_CALLING_REALIGNMENT_FLAG",
				"true", "VARIANCE_IN_INDEL_SIZE", "0.5", "PERCENT_READS_SUPPORTING_INDEL", "50"));
		writeOptionJob(folder, "categorize", withParameters(input, "MUTATION_IMPACT_FLAG", "true", "VERSION_OF_ANNOTATIONS_FLAG",
				"true", "SELECTED_VERSION_OF_ANNOTATIONS", annotations.getPath(), "CATAGORY_NAME_AND_ATTRIBUTE_LIST_MAP_STRING",
				"GWAS=GWASCAT;Clinical=Clinical(NCBI);COSMIC=Mutation_Description(COSMIC);Other="));
	}

	/** A line of n columns, "@" but the chromosome and the start, which is also the end. */
	private static String[] columns(int n, String chromosome, int start) {
		String[] columns = new String[n];
		java.util.Arrays.fill(columns, "@");
		columns[0] = chromosome;
		columns[1] = columns[2] = String.valueOf(start);
		return columns;
	}

	/** The job input with the analysis method's parameters (key, value, ...) set. */
	private static String withParameters(String input, String... parameters) {
		// A key that already has a string value is replaced at its first occurrence anywhere in
		// the input. Otherwise the member is added at the top of paramMap with a trailing comma,
		// which needs a multi-line paramMap with other members after it. quoteReplacement keeps
		// '$' and '\' in values literal.
		for (int i = 0; i < parameters.length; i += 2) {
			java.util.regex.Matcher m = java.util.regex.Pattern
					.compile(java.util.regex.Pattern.quote(json(parameters[i])) + ": \"[^\"]*\"").matcher(input);
			String entry = json(parameters[i]) + ": " + json(parameters[i + 1]);
			input = m.find() ? m.replaceFirst(java.util.regex.Matcher.quoteReplacement(entry))
					: input.replaceFirst("\"paramMap\": \\{\n", java.util.regex.Matcher.quoteReplacement("\"paramMap\": {\n          " + entry + ",\n"));
		}
		return input;
	}

	private static void writeOptionJob(File folder, String name, String input) throws IOException {
		try (PrintWriter out = writer(new File(mkdirs(new File(folder, "options/" + name)), "jobInput.json"))) {
			out.print(input);
		}
	}


	/**
	 * Paired reads of a sample over the design's targets: each pair is drawn from one of the two
	 * haplotypes (by chromosome index), with a fragment of 250 to 350 bases around the target.
	 */
	static void writeReads(String sample, String[][] haplotypes, Random random, File read1, File read2) throws IOException {
		try (PrintWriter out1 = writer(read1); PrintWriter out2 = writer(read2)) {
			int pair = 0;
			for (Object[] target : TARGETS) {
				int c = index((String) target[0]);
				for (int n = 0; n < PAIRS_PER_TARGET; n++) {
					// The order of draws (haplotype, fragment, start, then the errors of each
					// mate) fixes the reads for a seed. An added draw changes every later pair.
					String haplotype = haplotypes[random.nextInt(2)][c];
					int fragment = 250 + random.nextInt(101);
					// start lies in [target start - 150, target end + 150 - fragment), so every
					// fragment stays within 150 bases of its target. Example: target 300-1300 with
					// fragment 300 draws start from 150 to 1149. nextInt needs a positive bound,
					// so targets must be longer than 50 bases.
					int start = (Integer) target[1] - 150 + random.nextInt((Integer) target[2] - (Integer) target[1] + 300 - fragment);
					// Clamped to the haplotype's own length rather than CHROMOSOME_LENGTH, because
					// a deletion shortens it.
					start = Math.max(0, Math.min(start, haplotype.length() - fragment));
					String insert = haplotype.substring(start, start + fragment);
					String name = String.format("%s_%05d", sample, ++pair);
					fastq(out1, name, withErrors(random, insert.substring(0, READ_LENGTH)));
					// The second mate is the reverse complement of the fragment's last READ_LENGTH
					// bases, so the mates face each other. Both files give a pair the same name.
					fastq(out2, name, withErrors(random, reverseComplement(insert.substring(fragment - READ_LENGTH))));
				}
			}
		}
	}

	/**
	 * The design jobs' mappability track (BIGWIG_FILEPATH): a bigWig file giving every base of
	 * the sample reference the score 1, one uncompressed bedGraph section per chromosome.
	 */
	private static void writeMappability(File file) throws IOException {
		// Byte offsets of the bigWig layout. The 64-byte header comes first. The chromosome tree
		// follows: a 32-byte header, a 4-byte node header and 12 bytes per chromosome (4-byte
		// name, id, size), ending at 64 + 32 + 4 + 2 × 12 = 124 (0x7c), where the data begins. The
		// 4-byte section count puts the block at 128, and two 36-byte sections (a 24-byte header
		// and one 12-byte item each) put the index at 200. These sums hold only for two
		// chromosomes with four-character names.
		int sections = 0x7c, block = sections + 4, index = block + CHROMOSOMES.length * 36;
		// The buffer is exactly the file: the index offset plus the 48-byte R-tree header, the
		// 4-byte node header and one 32-byte leaf item, 284 bytes here. A miscounted offset above
		// overflows the buffer instead of writing a short file.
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
		// The index covers chromosome 0 through the last, and its data ends at the index offset.
		// Its single leaf points at the one block of index - block = 72 bytes that holds both
		// sections.
		out.putInt(0x2468ACE0).putInt(256).putLong(1).putInt(0).putInt(0).putInt(last).putInt(CHROMOSOME_LENGTH)
				.putLong(index).putInt(1024).putInt(0);
		out.put((byte) 1).put((byte) 0).putShort((short) 1).putInt(0).putInt(0).putInt(last).putInt(CHROMOSOME_LENGTH)
				.putLong(block).putLong(index - block);
		java.nio.file.Files.write(file.toPath(), out.array());
	}

	/**
	 * The All-in-One analysis' input in aio/: a copy of S1's reads as the tumor (so that its BAM is
	 * not the analysis jobs' reads/S1_R1_Sorted.bam), a matched normal N1 made from the second
	 * haplotype (the homozygous variants only, so the others are somatic) with
	 * half the reads of the last target (a gain in the tumor), the cytoband and exon tracks, and
	 * jobInput.json on the All-in-One design that README's design job imports into
	 * target/sample-design/AIO1.
	 */
	private static void writeAllInOneSample(File folder, File fasta, File tumor1, File tumor2, String[] haplotype)
			throws IOException {
		// SEED + 26 = 39 gives this method its own generator, so nothing else in the sample
		// changes.
		Random random = new Random(SEED + 26);
		File copy1 = new File(folder, tumor1.getName());
		File copy2 = new File(folder, tumor2.getName());
		// REPLACE_EXISTING lets the program run again over an existing sample folder.
		java.nio.file.Files.copy(tumor1.toPath(), copy1.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		java.nio.file.Files.copy(tumor2.toPath(), copy2.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		File read1 = new File(folder, "N1_R1.fastq");
		File read2 = new File(folder, "N1_R2.fastq");
		try (PrintWriter out1 = writer(read1); PrintWriter out2 = writer(read2)) {
			int pair = 0;
			for (int t = 0; t < TARGETS.length; t++) {
				Object[] target = TARGETS[t];
				String sequence = haplotype[index((String) target[0])];
				// Only the last target, chr2:1900-2700, gets half the pairs in this normal, so the
				// tumor shows a gain there.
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
		// folder is <sample>/aio, so two levels up is the folder that holds the sample folder, the
		// repository root by default. The trailing separator lets the track names be appended
		// directly.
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
		String[][] parameters = { { "SNPCALLER", "SURESNPCALLER" },
				{ "USE_MAX_NUMBER_OF_MISMATCHES", "false" }, { "MAX_NUMBER_OF_MISMATCHES", "-1" },
				{ "GAP_OPENING_PROBABILITY", "40" }, { "GAP_EXTENSION_PROBABILITY", "20" },
				{ "INDEL_CALLING_REALIGNMENT_FLAG", "false" }, { "FILTER_INDELS_FLAG", "false" },
				{ "THRESHOLD_FOR_VARIANT_CALLING", "0.1" },
				{ "USE_ANAMALOUS_PAIRS", "true" }, { "QUALITY_VALUE_THRESHOLD_LOW_FREQ", "30" },
				{ "FILTER_TRACK_FLAG", "false" },
				{ "SELECTED_TRACK_FOLDER_PATH_TO_FILTER", exons.getPath() }, { "ADVANCE_FILTER_FLAG", "false" },
				{ "CONF_LEVEL_FOR_CNV_CALL", "0.95" }, { "DESIGN_FILTER_FLAG", "false" }, { "MIN_ABERRATION", "0" }, { "MIN_NUMBER_OF_POINTS", "1" },
				{ "CNV_CALLER_FLAG", "true" } };
		// With an empty indent the paramMap members come out on one line, like the rest of this
		// JSON.
		String params = parameterText(parameters, "");
		String analysisMethod = "{\"name\": \"AllInOne\", \"metohdType\": \"PAIR\", \"paramMap\": {" + params + "}}";
		String[][] samples = { { "S1", copy1.getPath() + "|" + copy2.getPath() }, { "N1", read1.getPath() + "|" + read2.getPath() } };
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


	/**
	 * The analysis method's settings that every job of the sample shares (aligner, trimming,
	 * regions, base and read qualities, the branches that stay off), followed by the job's own.
	 */
	static final String[][] SHARED_PARAMETERS = { { "ILLUMINA", "BWA_MEM" }, { "MISMATCH_PENALTY", "4" },
			{ "USE_BASE_QUALITY_ENCODING", "true" }, { "BASE_QUALITY_ENCODING", "Auto Detect" },
			{ "USE_OUTPUT_FILTER", "true" }, { "OUTPUT_FILTER", "Primary Alignments" },
			{ "QUALITY_THRESHOLD_FOR_TRIMMING", "5" }, { "BAND_WIDTH_GAP_GREATER_THAN", "100" },
			{ "MIN_SEED_LENGTH", "19" }, { "SCORE_THRESHOLD_FOR_A_MATCH", "1" }, { "READS_MIN_LENGTH", "30" },
			{ "READS_MAX_LENGTH", "100" }, { "USE_ADAPTOR_TRIMMING", "false" }, { "NO_ADAPTOR_TRIMMING", "true" },
			{ "REGION_PADDING", "0" }, { "REGION_PADDING_FLAG", "false" }, { "REMOVE_DUPLICATES_FLAG", "false" },
			{ "MIN_QUALITY_FOR_READ", "0" }, { "MIN_QUALITY_FOR_BASE", "13" }, { "MUTATION_RATE", "0.001" },
			{ "MIN_AF_LOW_FREQ", "0.05" }, { "MIN_MAPPING_QUALITY_FOR_READ", "20" }, { "QUALITY_VALUE_THRESHOLD", "20" },
			{ "TUMOR_NORMAL_SAMPLES_FLAG", "false" }, { "MUTATION_IMPACT_FLAG", "false" }, { "QC_METRIC_FLAG", "false" },
			{ "TRANSLOCATION_FLAG", "false" } };

	/**
	 * The shared settings and the job's own as JSON members: one a line after the indent, or all on
	 * one line when the indent is empty.
	 */
	private static String parameterText(String[][] parameters, String indent) {
		StringBuilder text = new StringBuilder();
		// The shared settings come first, so withParameters, which changes the first match, edits
		// those. An empty indent joins all members on one line with ", "; otherwise each member
		// starts a new line after the indent.
		for (String[][] group : new String[][][] { SHARED_PARAMETERS, parameters })
			for (String[] p : group)
				text.append(text.length() == 0 ? indent : indent.isEmpty() ? ", " : ",\n" + indent).append(json(p[0])).append(": ")
						.append(json(p[1]));
		return text.toString();
	}

	/**
	 * Replaces each variant's ref bases with its alt, skipping heterozygous ones when
	 * homozygousOnly is set. Variants must be in ascending position per chromosome, because a
	 * deletion shifts every later base by refLength minus the alt's length.
	 */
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

	/**
	 * Every base gets quality 'I', which is 40 in Phred+33.
	 */
	private static void fastq(PrintWriter out, String name, String bases) {
		out.print("@" + name + "\n" + bases + "\n+\n" + "I".repeat(bases.length()) + "\n");
	}

	private static String withErrors(Random random, String bases) {
		StringBuilder result = new StringBuilder(bases);
		// One draw per base plus one per error, so the number of draws depends on the read length.
		// At ERROR_RATE 0.001 a 100-base read gets about 0.1 errors.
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
		// A base outside ACGT removes nothing, so any of the four bases can come back.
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
		// A chromosome missing from CHROMOSOMES throws instead of matching another.
		throw new IllegalArgumentException(chromosome);
	}

	private static File mkdirs(File folder) {
		// The result is ignored: an existing folder is fine, and a folder that cannot be made
		// fails at the first file written into it.
		folder.mkdirs();
		return folder;
	}

	private static PrintWriter writer(File file) throws IOException {
		return new PrintWriter(file, StandardCharsets.UTF_8);
	}

	private static String json(String text) {
		// Backslashes are doubled before quotes are escaped; the other order would double the
		// backslash added for each quote. No other character is escaped.
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void run(String... command) throws IOException, InterruptedException {
		// The tool's output and errors are merged and discarded; only the exit code is checked.
		Process process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (process.waitFor() != 0)
			throw new IOException(String.join(" ", command) + " failed");
	}
}
