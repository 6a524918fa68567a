/*
 * Builds the argument arrays for running samtools mpileup and bcftools view for single-sample and
 * pair or trio variant calling, from calling parameters kept as mutable fields with defaults. The
 * constructor resolves the samtools directory from a pipeline property and puts the bcftools path
 * in that same directory. Each builder returns one String[] per process. GetCommandsMultiModel
 * groups them into lists: the mpileup run first, then the bcftools runs that read the BCF files
 * named from its output prefix. The builders share state: GetCommandsMultiModel sets pairTrio and
 * additionalBams, which the multi-sample branches of the other builders read, and two of the
 * builders append an executable name to exePath.
 */
package com.telvizo.variants.Algorithms.params;

import com.telvizo.genepanel.utility.AbstractSingleSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.PipelineUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * this class holds all the configurable parameters needed for samtools
 * calculation
 */
public class SamtoolsParameters extends SNPCallerParameters {

    private static final long serialVersionUID = -7738185784382505055L;

    /**
     * Flag placed before the model output path in the Make*Mpileup builders; a null or empty value
     * leaves the flag out, but the path that follows it is still added. GetCommandsMultiModel
     * writes the literal flag and does not read this field.
     */
    private String multimodel = "--multimodel";

    private boolean needsUpdate = true;

    /**
     * Flag placed before the "_allbcf" output path in MakeTrioMpileup; a null or empty value drops
     * only the flag.
     */
    private String allBcf = "--allbcfs";

    /**
     * Added by MakeTrioMpileup as one single argument when non-empty, so a value containing spaces
     * reaches the process as one argv element, not split into options.
     */
    private String additionalOptions = "";

    /**
     * Flag added by MakeSingleSampleMpileup when non-empty; adding it also sets isByChr to true.
     */
    private String byChr = "--bychr";

    /**
     * Held only through its getter and setter; the getMpileupCommand overload that takes BAMs
     * builds a fresh array and does not write this field.
     */
    private String[] mpileupCommand = null;

    /**
     * Region file passed after "-l" to every mpileup command and, through getTargets(), to most
     * bcftools commands; a null value becomes a null array element.
     */
    protected String targets = null;

    protected String cleanup = "Y";

    protected int mode = 1;

    protected String split = "chr";

    protected int regionsPadding = 0;

    public String pairTrio = null;

    public boolean knownOnly = false;

    /**
     * Mapping-quality threshold passed after "-q". It is kept as a String because it goes straight
     * into argument arrays, but RandomizedLocalSearch parses it with Integer.parseInt, so a
     * non-integer value throws NumberFormatException there.
     */
    public String minQuality = "0";

    public String minReadsForIndel = "0";

    /**
     * Passed after "-t" to every bcftools view command; the empty default becomes an empty
     * argument.
     */
    public String variantThreshold = null;

    /**
     * Set by the constructor to the bcftools executable inside the samtools directory; the first
     * element of every bcftools command.
     */
    public String bcftoolsPath = null;

    public boolean callIndel = true;

    public String mutationRate = "";

    /**
     * Gap extension and gap open penalties, passed after "-e" and "-o" respectively;
     * RandomizedLocalSearch leaves both out.
     */
    public String gapExtension = "20";

    public String gapOpen = "40";

    /**
     * When true, the mpileup builders add "-A". BackGroundErrorModelSearch always adds "-A" and
     * does not read this flag.
     */
    public boolean useAnomalous = true;

    /**
     * Base-quality threshold passed after "-Q"; RandomizedLocalSearch parses it as an int and
     * raises it by a tenth.
     */
    public String minQualityPerBase = "13";

    /**
     * When false, GetCommandsMultiModel skips the joint bcftools group for a pair; trios always
     * get that group.
     */
    private boolean runPairAnalysis = true;

    /**
     * Known-variant VCF passed after "-R" in MakeSingleSampleKnownVarbcf.
     */
    public String KV_Reference_Input_VCF = "";

    /**
     * Output path whose last four characters are cut off to form the base of the three
     * known-variant output names, so it must be at least four characters long or substring throws.
     */
    public String KV_Output_VCF = "";

    public boolean isSiteSelectedForAnalysis = false;

    /**
     * When true, the single-sample bcftools builders switch to the form with a "-@" filter
     * argument built from the four threshold strings below.
     */
    public boolean anyfilter = false;

    public String readDepthForSNP = "";

    public String readDepthForIndel = "";

    public String variantQualityForSNP = "";

    public String variantQualityForIndel = "";

    /**
     * GetCommandsMultiModel appends three names here on each site-selected call and reads
     * positions 0 to 2. Nothing in this class clears the list.
     */
    public ArrayList<String> KV_Output_VCF_files = new ArrayList<String>();

    private HashMap<String, String> sampleRelations = null;

    /**
     * Folder prefixed to the model and allbcf output paths in the Make*Mpileup builders; a null
     * value is concatenated as the text "null".
     */
    private String samtoolsOutPutFolderPath = null;

    /**
     * Side-effect flag: MakeSingleSampleMpileup sets it from byChr and MakeTrioMpileup resets it
     * to false, so it reflects the most recent mpileup built through getMpileupCommand.
     */
    private boolean isByChr = false;

    public boolean isNeedsUpdate() {
        return needsUpdate;

    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public String getMultimodel() {
        return multimodel;
    }

    public void setMultimodel(String multimodel) {
        this.multimodel = multimodel;
    }

    public String getAllBcf() {
        return allBcf;
    }

    public void setAllBcf(String allBcf) {
        this.allBcf = allBcf;
    }

    public String getAdditionalOptions() {
        return additionalOptions;
    }

    public String getByChr() {
        return byChr;
    }

    public void setByChr(String byChr) {
        this.byChr = byChr;
    }

    public void setAdditionalOptions(String additionalOptions) {
        this.additionalOptions = additionalOptions;
    }

    public String[] getMpileupCommand() {
        return mpileupCommand;
    }

    public void setMpileupCommand(String[] mpileupCommand) {
        this.mpileupCommand = mpileupCommand;
    }

    public String getTargets() {
        return targets;
    }

    public void setTargets(String targets) {
        this.targets = targets;
    }

    public String getCleanup() {
        return cleanup;
    }

    public void setCleanup(String cleanup) {
        this.cleanup = cleanup;
    }

    public HashMap<String, String> getSampleRelations() {
        return sampleRelations;
    }

    public void setSampleRelations(HashMap<String, String> sampleRelations) {
        this.sampleRelations = sampleRelations;
    }

    public boolean isByChr() {
        return isByChr;
    }

    public void setByChr(boolean isByChr) {
        this.isByChr = isByChr;
    }

    public String getSamtoolsOutPutFolderPath() {
        return samtoolsOutPutFolderPath;
    }

    public void setSamtoolsOutPutFolderPath(String samtoolsOutPutFolderPath) {
        this.samtoolsOutPutFolderPath = samtoolsOutPutFolderPath;
    }

    public SamtoolsParameters() {

    }

    /**
     * The superclass is initialised before the algorithm check, and the check is case-insensitive
     * ("baqsnpcaller" passes). exePath is left naming the tool directory, which GetCommands and
     * GetCommandsMultiModel later extend with an executable name.
     */
    public SamtoolsParameters(String _algorithm, int _analysisType, String _assayType, String _platform) throws Exception {
        super(_algorithm, _analysisType, _assayType, _platform);
        if (!_algorithm.equalsIgnoreCase("BAQSNPCALLER"))
            throw new Exception("wrong parameters for chosen algorithm");
        this.exePath = PipelineUtil.getProperty("SAM_TOOL_DIR");
        File f = new File(exePath);
        this.exePath = f.getAbsolutePath();
        // bcftools is resolved inside the same directory as samtools, not through its own
        // property.
        this.bcftoolsPath = new File(f, "bcftools.exe").getAbsolutePath();
    }

    /**
     * Chooses an mpileup layout by analysisType: 0 uses the single-sample builder, while 1 and 2
     * both use the trio builder. Any other value throws IllegalArgumentException. The result is
     * returned and not stored in the field.
     */
    public String[] getMpileupCommand(List<String> inputBams, String regionsFile) {
        exePath = exePath;
        String[] mpileupCommand = null;
        switch (analysisType) {
        case 0: // single sample

            mpileupCommand = MakeSingleSampleMpileup(inputBams, regionsFile);
            break;
        case 1:

            mpileupCommand = MakeTrioMpileup(inputBams, regionsFile);

            break;

        case 2:
            mpileupCommand = MakeTrioMpileup(inputBams, regionsFile);

            break;
        default:
            throw new IllegalArgumentException("unknown analysis type, has to be single sample, trio or tumour /normal");

        }
        return mpileupCommand;

    }

    /**
     * Chooses a bcftools layout by analysisType: 0 single, 1 trio, 2 pair. Other values throw
     * IllegalArgumentException.
     */
    public String[] getBCFToolsCommand(String bamName) {
        String[] bcfToolsCommand = null;
        switch (analysisType) {
        case 0: // single sample

            bcfToolsCommand = MakeSingleSampleBCF(bamName);
            break;
        case 1:

            bcfToolsCommand = MakeTrioBCF(bamName);

            break;

        case 2:
            bcfToolsCommand = MakePairBCF(bamName);

            break;
        default:
            throw new IllegalArgumentException("unknown analysis type, has to be single sample, trio or tumour /normal");

        }
        return bcfToolsCommand;

    }

    /**
     * Produces bcftools view with mutation rate, targets and "-vcg", reading the given BCF path as
     * its last argument.
     */
    private String[] MakePairBCF(String bamName) {
        return new String[] { bcftoolsPath, "view", "-t", mutationRate, "-l",
                getTargets(), "-vcg", bamName };
    }

    private String[] MakeTrioBCF(String bamName) {
        return null;
    }

    /**
     * Returns the same argument layout as MakePairBCF, with bamName as the input path.
     */
    private String[] MakeSingleSampleBCF(String bamName) {
        bamName.replaceFirst(".bcf", ".vcf");
        return new String[] { bcftoolsPath, "view", "-t", mutationRate, "-l",
                getTargets(), "-vcg", bamName };

    }

    /**
     * Assembles a prefix list of optional flags, each followed by an output path under
     * samtoolsOutPutFolderPath, then appends the fixed quality, gap, depth, region and reference
     * options. The two parts are joined with System.arraycopy.
     */
    private String[] MakeTrioMpileup(List<String> inputBams, String regionsFile) {
        List<String> trioMpilupCommand = new ArrayList<String>();
        this.isByChr = false;
        trioMpilupCommand.add(exePath);
        trioMpilupCommand.add("mpileup");
        if (multimodel != null && !multimodel.isEmpty())
            trioMpilupCommand.add(multimodel);
        // The output names come from the sample name of the input data file, e.g. folder "/out"
        // and sample "S1" give "/out/S1_model" and "/out/S1_allbcf".
        String name = getSureCallInputFile().getSampleInfo().getSampleName();
        trioMpilupCommand.add(samtoolsOutPutFolderPath + File.separator + name + "_model");
        if (allBcf != null && !allBcf.isEmpty())
            trioMpilupCommand.add(allBcf);

        trioMpilupCommand.add(samtoolsOutPutFolderPath + File.separator + name + "_allbcf");

        if (additionalOptions != null && !additionalOptions.isEmpty())
            trioMpilupCommand.add(additionalOptions);
        if (useAnomalous)
            trioMpilupCommand.add("-A");
        // All BAM paths go into one argument joined by spaces with a trailing space, e.g.
        // ["a.bam","b.bam"] becomes "a.bam b.bam ".
        String filePaths = "";
        for (String bam : inputBams)
            filePaths += bam + " ";
        String[] mpilupCommand1 = trioMpilupCommand.toArray(new String[0]);

        String[] newMpilupCommand = null;
        // Only the BWA branch adds "-C50"; the two arrays are otherwise identical.
        if (isBwa())
            newMpilupCommand = new String[] { "-C50", "-q", minQuality, "-Q", minQualityPerBase,
                    "-o", "" + gapOpen, "-e", "" + gapExtension, "-d", "50000", "-l", regionsFile,
                    "-uf", genomePath, filePaths };
        else
            newMpilupCommand = new String[] { "-q", minQuality, "-Q", minQualityPerBase, "-o",
                    "" + gapOpen, "-e", "" + gapExtension, "-d", "50000", "-l", regionsFile, "-uf",
                    genomePath, filePaths };

        // The result length is the sum of both parts, with the fixed options placed directly after
        // the prefix.
        String[] mpilupCommand = new String[mpilupCommand1.length + newMpilupCommand.length];
        System.arraycopy(mpilupCommand1, 0, mpilupCommand, 0, mpilupCommand1.length);

        System.arraycopy(newMpilupCommand, 0, mpilupCommand, mpilupCommand1.length,
                newMpilupCommand.length);
        return mpilupCommand;

    }

    /**
     * Builds the single-sample mpileup. It uses only the first BAM (an empty list throws
     * IndexOutOfBoundsException) and always adds "-C50", whatever the aligner.
     */
    private String[] MakeSingleSampleMpileup(List<String> inputBams, String regionsFile) {

        String name = getSureCallInputFile().getSampleInfo().getSampleName();
        List<String> sampleMpiluCommand = new ArrayList<String>();

        sampleMpiluCommand.add(getExePath());
        sampleMpiluCommand.add("mpileup");
        if (multimodel != null && !multimodel.isEmpty())
            sampleMpiluCommand.add(multimodel);
        // The same "<folder>/<sample>_model_" path follows both the multimodel flag and the bychr
        // flag, so when byChr is empty the path appears twice in a row.
        String allParam = samtoolsOutPutFolderPath + File.separator + name + "_model_";
        sampleMpiluCommand.add(allParam);
        if (byChr != null && !byChr.isEmpty()) {
            sampleMpiluCommand.add(byChr);
            isByChr = true;
        } else
            isByChr = false;
        sampleMpiluCommand.add(allParam);
        if (useAnomalous)
            sampleMpiluCommand.add("-A");
        // "-R" is always added, after the optional "-A".
        sampleMpiluCommand.add("-R");
        String[] mpilupCommand = sampleMpiluCommand.toArray(new String[0]);

        String[] newMpilupCommand = null;
        newMpilupCommand = new String[] { "-C50", "-q", minQuality, "-Q", minQualityPerBase, "-o",
                "" + gapOpen, "-e", "" + gapExtension, "-d", "50000", "-l", regionsFile, "-uf",
                genomePath, inputBams.get(0) };

        String[] mpilupCommand1 = new String[mpilupCommand.length + newMpilupCommand.length];
        System.arraycopy(mpilupCommand, 0, mpilupCommand1, 0, mpilupCommand.length);

        System.arraycopy(newMpilupCommand, 0, mpilupCommand1, mpilupCommand.length,
                newMpilupCommand.length);
        return mpilupCommand1;

    }

    /**
     * The filtered form applies only when both anyfilter is set and multiSample is false, so the
     * per-sample commands built in the multi-sample branch of GetCommandsMultiModel always take
     * the unfiltered form.
     */
    private String[] MakeSingleSamplebcf(String _bam) {
        String[] bcfCommand = new String[] { bcftoolsPath, "view", "-t", mutationRate, "-l",
                getTargets(), "-vcg", _bam };
        if (!multiSample && anyfilter) {
            // Example: SNP/indel quality "20"/"30" and depth "10"/"15" give the argument
            // "q(20,30),d(10,15)"; empty thresholds give "q(,),d(,)".
            bcfCommand = new String[] { bcftoolsPath, "view", "-@",
                    "q(" + variantQualityForSNP + "," + variantQualityForIndel + "),d("
                            + readDepthForSNP + "," + readDepthForIndel + ")", "-t", mutationRate,
                    "-l", getTargets(), "-vcg", _bam };
        }
        return bcfCommand;
    }

    /**
     * Like MakeSingleSamplebcf, but it restricts calling to KV_Reference_Input_VCF ("-R") and
     * writes to the given file ("-W"). The filter here depends only on anyfilter, not on
     * multiSample.
     */
    private String[] MakeSingleSampleKnownVarbcf(String _bam, String KV_Output_VCF_file) {

        String[] bcfCommand = new String[] { bcftoolsPath, "view", "-t", mutationRate, "-l",
                getTargets(), "-R", KV_Reference_Input_VCF, "-W", KV_Output_VCF_file, "-vcg", _bam };
        if (anyfilter) {
            bcfCommand = new String[] { bcftoolsPath, "view", "-@",
                    "q(" + variantQualityForSNP + "," + variantQualityForIndel + "),d("
                            + readDepthForSNP + "," + readDepthForIndel + ")", "-t", mutationRate,
                    "-l", getTargets(), "-R", KV_Reference_Input_VCF, "-W", KV_Output_VCF_file,
                    "-vcg", _bam };
        }

        return bcfCommand;
    }

    /**
     * Returns groups of commands; each inner list holds commands meant to run together, and later
     * groups read the BCF files written by the first. Input selection follows analysisType, while
     * the branch below follows multiSample, so the two must agree. For example, multiSample with
     * analysisType 0 leaves additionalBams unset by this method.
     */
    public List<List<String[]>> GetCommandsMultiModel() {
        // The executable name is appended without checking whether exePath already ends with it,
        // so exePath must still name the tool directory when this runs.
        exePath = new File(new File(exePath), "AgtSeqUtils.exe").getAbsolutePath();
        List<String> inputBams = getInputBam();
        String inputBam1 = "";
        String inputBam2 = null;
        String inputBam3 = null;
        String originalBamPath = null;

        String relativeBamPath = null;

        String indexBamPath = null;

        if (analysisType == 0) {
            inputBam1 = inputBams.get(0);

        } else {
            // For pair and trio, the BAM paths come from the per-sample entries of the input data
            // file, by position.
            ArrayList<AbstractSingleSureCallDataFile> singleSureCallInputFiles = ((ISureCallDataFile) getSureCallInputFile())
                    .getDataList();

            // Trio: entry 0 is the first BAM, and the extra BAMs are taken in the order entry 2,
            // then entry 1. Analysis types other than 0 to 3 leave pairTrio and additionalBams as
            // they were.
            if (analysisType == 2) {
                pairTrio = "trioauto";
                inputBam1 = singleSureCallInputFiles.get(0)
                        .getFilePaths();
                additionalBams = new String[2];
                additionalBams[0] = singleSureCallInputFiles
                        .get(2).getFilePaths();
                additionalBams[1] = singleSureCallInputFiles
                        .get(1).getFilePaths();
            }
            else if (analysisType == 1
                    || analysisType == 3) {
                pairTrio = "pair";
                inputBam1 = singleSureCallInputFiles.get(0)
                        .getFilePaths();
                additionalBams = new String[1];
                additionalBams[0] = singleSureCallInputFiles
                        .get(1).getFilePaths();
            }
        }

        // Resulting group counts: two for a single sample, five for a trio, and four for a pair,
        // or three when runPairAnalysis is false.
        List<List<String[]>> buffer = new ArrayList<List<String[]>>();
        String[] mpileup1 = null;

        /*
         * the first group holds the mpileup command, the following groups hold the bcftools commands
         */
        if (!multiSample) {
            /*
             * single sample: the mpileup command and one group of three bcftools commands
             */
            if (this.isBwa()) {
                // Output names derive from outputName by replacing "input1.vcf"; e.g.
                // "/r/input1.vcf" gives model prefix "/r/single", and the bcftools inputs below
                // become "/r/single_.bcf", "/r/singleE.bcf" and "/r/singleB.bcf". If outputName
                // lacks that text, every derived name equals outputName.
                mpileup1 = new String[] { exePath, "mpileup", "-A", "-R", "--multimodel",
                        outputName.replace("input1.vcf", "single"), "-C50", "-q", minQuality, "-Q",
                        minQualityPerBase, "-o", "" + gapOpen, "-e", "" + gapExtension, "-d",
                        "50000", "-l", targets, "-uf", getGenomePath(), inputBam1 };
            } else {
                mpileup1 = new String[] { exePath, "mpileup", "-A", "-R", "--multimodel",
                        outputName.replace("input1.vcf", "single"), "-q", minQuality, "-Q",
                        minQualityPerBase, "-o", "" + gapOpen, "-e", "" + gapExtension, "-d",
                        "50000", "-l", targets, "-uf", getGenomePath(), inputBam1 };

            }

            String[] bcf1 = null;

            String[] bcf2 = null;

            String[] bcf3 = null;
            if (this.isSiteSelectedForAnalysis == true)

            {
                // Example: "calls.vcf" gives the base "calls" and the names
                // "calls_defaultModel.vcf", "callsextended.vcf" and "callsbackgroundModel.vcf",
                // matched in order to the "_", "E" and "B" BCF inputs.
                String newBaseOutPutName = KV_Output_VCF.substring(0, KV_Output_VCF.length() - 4);
                KV_Output_VCF_files.add(newBaseOutPutName + "_defaultModel.vcf");
                KV_Output_VCF_files.add(newBaseOutPutName + "extended.vcf");
                KV_Output_VCF_files.add(newBaseOutPutName + "backgroundModel.vcf");

                bcf1 = this.MakeSingleSampleKnownVarbcf(outputName.replace("input1.vcf",
                        "single_.bcf"), KV_Output_VCF_files.get(0));

                bcf2 = this.MakeSingleSampleKnownVarbcf(outputName.replace("input1.vcf",
                        "singleE.bcf"), KV_Output_VCF_files.get(1));

                bcf3 = this.MakeSingleSampleKnownVarbcf(outputName.replace("input1.vcf",
                        "singleB.bcf"), KV_Output_VCF_files.get(2));
            } else {
                bcf1 = this.MakeSingleSamplebcf(outputName.replace("input1.vcf", "single_.bcf"));

                bcf2 = this.MakeSingleSamplebcf(outputName.replace("input1.vcf", "singleE.bcf"));

                bcf3 = this.MakeSingleSamplebcf(outputName.replace("input1.vcf", "singleB.bcf"));
            }

            // The mpileup command sits alone in the first group so that it can complete before the
            // three bcftools commands that read its BCF outputs.
            List<String[]> commandsForSamtools = new ArrayList<String[]>();
            commandsForSamtools.add(mpileup1);
            buffer.add(commandsForSamtools);

            commandsForSamtools = new ArrayList<String[]>();
            commandsForSamtools.add(bcf1);
            commandsForSamtools.add(bcf2);
            commandsForSamtools.add(bcf3);
            buffer.add(commandsForSamtools);
        }

        else {
            /*
             * trio / tumour normal: joint bcftools commands followed by one group per sample
             */
            if (this.isBwa()) {
                // Both --allbcfs and --multimodel use the same prefix, e.g. "/r/trioauto". For a
                // pair, the third BAM slot is an empty-string argument.
                mpileup1 = new String[] { exePath, "mpileup", "-A", "-R", "--allbcfs",
                        outputName.replace("input1.vcf", pairTrio), "--multimodel",
                        outputName.replace("input1.vcf", pairTrio), "-C50", "-q", minQuality, "-Q",
                        minQualityPerBase, "-o", "" + gapOpen, "-e", "" + gapExtension, "-d",
                        "50000", "-l", targets, "-uf", getGenomePath(), inputBam1,
                        additionalBams[0], 1 < additionalBams.length ? additionalBams[1] : "" };
            } else {
                mpileup1 = new String[] { exePath, "mpileup", "-A", "-R", "--allbcfs",
                        outputName.replace("input1.vcf", pairTrio), "--multimodel",
                        outputName.replace("input1.vcf", pairTrio), "-q", minQuality, "-Q",
                        minQualityPerBase, "-o", "" + gapOpen, "-e", "" + gapExtension, "-d",
                        "50000", "-l", targets, "-uf", getGenomePath(), inputBam1,
                        additionalBams[0], 1 < additionalBams.length ? additionalBams[1] : "" };
            }

            List<String[]> commandsForSamtools = new ArrayList<String[]>();
            commandsForSamtools.add(mpileup1);
            buffer.add(commandsForSamtools);

            // Joint calling ("-T" with pairTrio) reads the combined "<prefix>_", "E" and "B" BCFs:
            // always for a trio, and for a pair only when runPairAnalysis is set.
            if (pairTrio.equals("trioauto") || (this.runPairAnalysis && pairTrio.equals("pair"))) {
                String[] bcf1 = new String[] { bcftoolsPath, "view", "-t", mutationRate, "-l",
                        getTargets(), "-vcgT", pairTrio,
                        outputName.replace("input1.vcf", pairTrio + "_.bcf") };

                String[] bcf2 = new String[] { bcftoolsPath, "view", "-t", mutationRate, "-l",
                        getTargets(), "-vcgT", pairTrio,
                        outputName.replace("input1.vcf", pairTrio + "E.bcf") };

                String[] bcf3 = new String[] { bcftoolsPath, "view", "-t", mutationRate, "-l",
                        getTargets(), "-vcgT", pairTrio,
                        outputName.replace("input1.vcf", pairTrio + "B.bcf") };

                commandsForSamtools = new ArrayList<String[]>();
                commandsForSamtools.add(bcf1);
                commandsForSamtools.add(bcf2);
                commandsForSamtools.add(bcf3);
                buffer.add(commandsForSamtools);

            }

            // Per-sample files are named by pairTrio, sample index and model suffix, e.g.
            // "/r/pair0E.bcf" for the first sample's "E" output.
            String[] bcf1 = MakeSingleSamplebcf(outputName.replace("input1.vcf", pairTrio + "0_.bcf"));

            String[] bcf2 = MakeSingleSamplebcf(outputName.replace("input1.vcf", pairTrio + "0E.bcf"));

            String[] bcf3 = MakeSingleSamplebcf(outputName.replace("input1.vcf", pairTrio + "0B.bcf"));

            String[] bcf4 = MakeSingleSamplebcf(outputName.replace("input1.vcf", pairTrio + "1_.bcf"));

            String[] bcf5 = MakeSingleSamplebcf(outputName.replace("input1.vcf", pairTrio + "1E.bcf"));

            String[] bcf6 = MakeSingleSamplebcf(outputName.replace("input1.vcf", pairTrio + "1B.bcf"));

            commandsForSamtools = new ArrayList<String[]>();
            commandsForSamtools.add(bcf1);
            commandsForSamtools.add(bcf2);
            commandsForSamtools.add(bcf3);
            buffer.add(commandsForSamtools);

            commandsForSamtools = new ArrayList<String[]>();
            commandsForSamtools.add(bcf4);
            commandsForSamtools.add(bcf5);
            commandsForSamtools.add(bcf6);
            buffer.add(commandsForSamtools);

            // A third per-sample group exists only for a trio, reading the files with index 2.
            if (pairTrio.equals("trioauto")) {

                String[] bcf7 = MakeSingleSamplebcf(outputName.replace("input1.vcf",
                        pairTrio + "2_.bcf"));

                String[] bcf8 = MakeSingleSamplebcf(outputName.replace("input1.vcf",
                        pairTrio + "2E.bcf"));

                String[] bcf9 = MakeSingleSamplebcf(outputName.replace("input1.vcf",
                        pairTrio + "2B.bcf"));

                commandsForSamtools = new ArrayList<String[]>();
                commandsForSamtools.add(bcf7);
                commandsForSamtools.add(bcf8);
                commandsForSamtools.add(bcf9);
                buffer.add(commandsForSamtools);
            }

        }
        return buffer;

    }

    /**
     * Returns a flat list rather than groups: the mpileup command first, then the bcftools
     * commands.
     */
    @Override
    public List<String[]> GetCommands() {
        // AgtSeqUtils.exe is resolved inside the exePath directory unless exePath already names it.
        if (!new File(exePath).getName().equals("AgtSeqUtils.exe"))
            exePath = new File(new File(exePath), "AgtSeqUtils.exe").getAbsolutePath();
        List<String[]> buffer = new ArrayList<String[]>();
        String[] mpileup1 = null;
        if (this.isBwa()) {

            // Index 2 holds a placeholder that is filled just below. It must stay at that position
            // because the assignment writes index 2 by number.
            mpileup1 = new String[] { exePath, "mpileup", null, "-C50", "-q", minQuality, "-Q",
                    minQualityPerBase, "-o", "" + gapOpen, "-e", "" + gapExtension, "-d", "50000",
                    "-l", targets, "-uf", getGenomePath(), firstfile };
        } else {
            mpileup1 = new String[] { exePath, "mpileup", null, "-q", minQuality, "-Q",
                    minQualityPerBase, "-o", "" + gapOpen, "-e", "" + gapExtension, "-d", "50000",
                    "-l", targets, "-uf", getGenomePath(), firstfile };
        }

        // When useAnomalous is false, the slot holds an empty-string argument rather than being
        // removed.
        mpileup1[2] = "";
        if (this.useAnomalous)
            mpileup1[2] = "-A";
        // "-" makes bcftools read standard input, so this command depends on receiving the mpileup
        // output through a pipe and must stay right after the mpileup in the list.
        String[] bcf1 = new String[] { bcftoolsPath, "view", "-t", mutationRate, "-vcg", "-" };

        // The multi-sample branch requires pairTrio and additionalBams to be set, e.g. by a prior
        // GetCommandsMultiModel call. Otherwise the name replacement or the array length throws
        // NullPointerException.
        if (multiSample) {

            String[] mpileupNoIndel = null;
            if (this.isBwa()) {
                mpileupNoIndel = new String[] { exePath, "mpileup", null, "--allbcfs",
                        outputName.replace("input1.vcf", pairTrio), "-C50", "-q", minQuality, "-Q",
                        minQualityPerBase, "-o", "" + gapOpen, "-e", "" + gapExtension, "-d",
                        "50000", "-l", targets, "-uf", getGenomePath(), firstfile };
            } else {
                mpileupNoIndel = new String[] { exePath, "mpileup", null, "--allbcfs",
                        outputName.replace("input1.vcf", pairTrio), "-q", minQuality, "-Q",
                        minQualityPerBase, "-o", "" + gapOpen, "-e", "" + gapExtension, "-d",
                        "50000", "-l", targets, "-uf", getGenomePath(), firstfile };

            }

            mpileupNoIndel[2] = "";
            if (this.useAnomalous)
                mpileupNoIndel[2] = "-A";

            String[] indices = null;
            // append the additional bams to the mpileup command
            mpileup1 = new String[mpileupNoIndel.length + additionalBams.length];
            int b = 0;
            for (int a = 0; a < mpileupNoIndel.length; a++) {
                mpileup1[a] = mpileupNoIndel[a];
                b++;
            }
            for (int a = 0; a < additionalBams.length; a++) {
                mpileup1[b] = additionalBams[a];
                b++;
            }

            // Joint calling over the piped stream replaces the single-sample bcftools command.
            bcf1 = new String[] { bcftoolsPath, "view", "-t", mutationRate, "-vcgT", pairTrio, "-" };

        }

        buffer.add(mpileup1);

        buffer.add(bcf1);
        // Per-sample files "<pairTrio>0_.bcf", "1_" and, for a trio only, "2_" are read after the
        // joint step. Unlike most other builders, these commands pass no "-l" targets.
        if (multiSample) {
            String[] bcf2 = new String[] { bcftoolsPath, "view", "-t", mutationRate, "-vcg",
                    outputName.replace("input1.vcf", pairTrio + "0_.bcf") };

            String[] bcf3 = new String[] { bcftoolsPath, "view", "-t", mutationRate, "-vcg",
                    outputName.replace("input1.vcf", pairTrio + "1_.bcf") };
            buffer.add(bcf2);
            buffer.add(bcf3);
            if (pairTrio.equals("trioauto"))
                buffer.add(new String[] { bcftoolsPath, "view", "-t", mutationRate, "-vcg",
                        outputName.replace("input1.vcf", pairTrio + "2_.bcf") });
        }
        return buffer;

    }

    @Override
    public List<String[]> RandomizedLocalSearch() {
        List<String[]> buffer = new ArrayList<String[]>();

        // Example: Q "13" gives 13 + (int)1.3 = 14, "20" gives 22, and "5" stays 5 because
        // (int)0.5 is 0.
        int baseQualityExtended = Integer.parseInt(this.minQualityPerBase);
        int mq = Integer.parseInt(this.minQuality);
        baseQualityExtended += (int) (0.1 * baseQualityExtended);
        if (!multiSample) {
            String[] mpileupNoIndel = null;
            if (this.isBwa())
                mpileupNoIndel = new String[] { exePath, "mpileup", "-E", "-C50", "-q",
                        Integer.toString(mq), "-Q", Integer.toString(baseQualityExtended), "-d",
                        "50000", "-l", targets, "-uf", getGenomePath(), firstfile };
            else
                mpileupNoIndel = new String[] { exePath, "mpileup", "-E", "-q",
                        Integer.toString(mq), "-Q", Integer.toString(baseQualityExtended), "-d",
                        "50000", "-l", targets, "-uf", getGenomePath(), firstfile };
            String[] bcf1 = new String[] { bcftoolsPath, "view", "-t", mutationRate, "-l",
                    getTargets(), "-vcg", "-" };

            buffer.add(mpileupNoIndel);
            buffer.add(bcf1);
        } else {

            // Up to three extra BAMs are placed at fixed positions; missing ones become
            // empty-string arguments, and additionalBams must hold at least one entry.
            String[] mpileup1 = null;

            if (this.isBwa())
                mpileup1 = new String[] { exePath, "mpileup", "--allbcfs",
                        outputName.replace("input1.vcf", pairTrio + "_extended"), "-E", "-C50",
                        "-q", Integer.toString(mq), "-Q", Integer.toString(baseQualityExtended),
                        "-d", "50000", "-l", targets, "-uf", getGenomePath(), firstfile,
                        additionalBams[0], 1 < additionalBams.length ? additionalBams[1] : "",
                        2 < additionalBams.length ? additionalBams[2] : "" };
            else
                mpileup1 = new String[] { exePath, "mpileup", "--allbcfs",
                        outputName.replace("input1.vcf", pairTrio + "_extended"), "-E", "-q",
                        Integer.toString(mq), "-Q", Integer.toString(baseQualityExtended), "-d",
                        "50000", "-l", targets, "-uf", getGenomePath(), firstfile,
                        additionalBams[0], 1 < additionalBams.length ? additionalBams[1] : "",
                        2 < additionalBams.length ? additionalBams[2] : "" };

            // Joint calling reads the piped stream; the per-sample commands then read
            // "<pairTrio>_extended<i>_.bcf" files written by mpileup under the --allbcfs prefix.
            String[] bcf1 = new String[] { bcftoolsPath, "view", "-t", mutationRate, "-l",
                    getTargets(), "-vcgT", pairTrio, "-" };
            buffer.add(mpileup1);
            buffer.add(bcf1);
            String[] bcf2 = new String[] { bcftoolsPath, "view", "-t", mutationRate, "-l",
                    getTargets(), "-vcg",
                    outputName.replace("input1.vcf", pairTrio + "_extended0_.bcf") };

            String[] bcf3 = new String[] { bcftoolsPath, "view", "-t", mutationRate, "-l",
                    getTargets(), "-vcg",
                    outputName.replace("input1.vcf", pairTrio + "_extended1_.bcf") };
            buffer.add(bcf2);
            buffer.add(bcf3);
            if (pairTrio.equals("trioauto"))
                buffer.add(new String[] { bcftoolsPath, "view", "-t", mutationRate, "-l",
                        getTargets(), "-vcg",
                        outputName.replace("input1.vcf", pairTrio + "_extended2_.bcf") });

        }
        return buffer;

    }

    @Override
    public List<String[]> BackGroundErrorModelSearch() {
        List<String[]> buffer = new ArrayList<String[]>();

        if (!multiSample) {
            String[] mpileupNoIndel = null;
            if (this.isBwa())
                mpileupNoIndel = new String[] { exePath, "mpileup", "-B", "-C50",

                "-q", minQuality, "-Q", minQualityPerBase, "-o", "" + gapOpen, "-e",
                        "" + gapExtension,

                        "-A", "-d", "50000", "-L", "50000", "-l", targets, "-uf", getGenomePath(),
                        firstfile };
            else
                mpileupNoIndel = new String[] { exePath, "mpileup", "-B",

                "-q", minQuality, "-Q", minQualityPerBase, "-o", "" + gapOpen, "-e",
                        "" + gapExtension,

                        "-A", "-d", "50000", "-L", "50000", "-l", targets, "-uf", getGenomePath(),
                        firstfile };

            String[] bcf1 = new String[] { bcftoolsPath, "view", "-t", mutationRate, "-l",
                    getTargets(), "-vcg", "-" };

            buffer.add(mpileupNoIndel);
            buffer.add(bcf1);
        } else {
            String[] mpileup1 = null;
            if (this.isBwa())
                mpileup1 = new String[] { exePath, "mpileup", "--allbcfs",
                        outputName.replace("input1.vcf", pairTrio + "_backgroundModel"), "-B",
                        "-C50",

                        "-q", minQuality, "-Q", minQualityPerBase, "-o", "" + gapOpen, "-e",
                        "" + gapExtension,

                        "-A", "-d", "50000", "-L", "50000", "-l", targets, "-uf", getGenomePath(),
                        firstfile, additionalBams[0], 1 < additionalBams.length ? additionalBams[1]
                                : "", 2 < additionalBams.length ? additionalBams[2] : "" };
            else
                mpileup1 = new String[] { exePath, "mpileup", "--allbcfs",
                        outputName.replace("input1.vcf", pairTrio + "_backgroundModel"), "-B",
                        "-q", minQuality, "-Q", minQualityPerBase, "-o", "" + gapOpen, "-e",
                        "" + gapExtension,

                        "-A", "-d", "50000", "-L", "50000", "-l", targets, "-uf", getGenomePath(),
                        firstfile, additionalBams[0], 1 < additionalBams.length ? additionalBams[1]
                                : "", 2 < additionalBams.length ? additionalBams[2] : "" };
            // The single-sample and joint bcftools commands read "-", so each must run piped from
            // the mpileup command added just before it.
            String[] bcf1 = new String[] { bcftoolsPath, "view", "-t", mutationRate, "-l",
                    getTargets(), "-vcgT", pairTrio, "-" };
            buffer.add(mpileup1);
            buffer.add(bcf1);
            String[] bcf2 = new String[] { bcftoolsPath, "view", "-t", mutationRate, "-l",
                    getTargets(), "-vcg",
                    outputName.replace("input1.vcf", pairTrio + "_backgroundModel0_.bcf") };

            String[] bcf3 = new String[] { bcftoolsPath, "view", "-t", mutationRate, "-l",
                    getTargets(), "-vcg",
                    outputName.replace("input1.vcf", pairTrio + "_backgroundModel1_.bcf") };
            buffer.add(bcf2);
            buffer.add(bcf3);
            if (pairTrio.equals("trioauto"))
                buffer.add(new String[] { bcftoolsPath, "view", "-t", mutationRate, "-l",
                        getTargets(), "-vcg",
                        outputName.replace("input1.vcf", pairTrio + "_backgroundModel2_.bcf") });

        }
        return buffer;

    }

    /**
     * Named differently from the field it sets; it controls the "-A" flag in the builders that
     * read useAnomalous.
     */
    public void setAnomalous(boolean isAnomalous) {
        this.useAnomalous = isAnomalous;
    }

    public void setRunPairAnalysis(boolean runPairAnalysis) {
        this.runPairAnalysis = runPairAnalysis;

    }

    public boolean isRunPairAnalysis() {
        return this.runPairAnalysis;
    }

    public static void main(String[] args) {

    }

}
