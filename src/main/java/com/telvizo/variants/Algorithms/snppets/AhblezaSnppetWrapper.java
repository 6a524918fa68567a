/*
 * Sets up and runs a tumor/normal copy-number and LOH analysis. PreProcess reads job properties to
 * pick the analysis type, the two input files and the target coordinates, and stores them in
 * inherited fields. Process runs the first parallelization, configures and runs an AhblezaPair,
 * and, if that succeeds for an AIO input, runs LOHFinder on the pair's VCF and then a 2D graphical
 * segmentation driven by the design tracks. Process and decideChunk read the fields that the AIO
 * and PAIR branches of PreProcess fill. Several settings pass through static Params state.
 */
package com.telvizo.variants.Algorithms.snppets;

import com.telvizo.copynumber.cnppet.LOHFinder;
import com.telvizo.genepanel.utility.AIOSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.TumorSureCallDataFile;
import com.telvizo.mutation.application.SureCallFJPool;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.LocusUtils;
import com.telvizo.utils.DesignUtil;
import com.telvizo.utils.ExtendedHashMap;

import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.Interval;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.flings.beam.copynumber.GraphicalModel2DSegmenter;
import org.flings.beam.copynumber.params.Graphical2DSegmenterParams;
import org.flings.beam.evidence.IntervalEvidence;
import org.flings.beam.evidence.LogRatioEvidence;
import org.flings.beam.evidence.LogRatios;
import org.flings.ngs.cancer.algorithms.xtended.Params;
import org.flings.parallelization.Parallelization;

public class AhblezaSnppetWrapper extends BaseSnppets implements ISnppet {
    private static Logger objLogger = Logger.getLogger(AhblezaSnppetWrapper.class.getName());
    private Parallelization parallelization;
    private Params ahblezaParams;
    /**
     * Only element 0 is run, at the start of Process, so the array must hold at least one entry.
     */
    private Parallelization[] parallelizations;
    /**
     * Tab-separated file that is parsed through intervalMapper in Process and also handed to the
     * segmenter.
     */
    private Path initialLogRatios;
    /**
     * Initial breakpoints, passed both to LOHFinder and to the segmenter.
     */
    private Path initialSegmentation;

    private Path jobFolder;

    private int countPos, countNeg;


    public Parallelization getParallelization() {
        return parallelization;
    }
    /**
     * Reads contig, start and end from columns 2, 3 and 4 and the ratio from column 5; columns 0
     * and 1 are skipped. For example, "a\tb\tchr1\t100\t200\t0.5" gives chr1:100-200 with ratio
     * 0.5. A line with fewer than six columns or non-numeric fields throws.
     */
    private Function<String, LogRatioEvidence> intervalMapper = (s) -> {
        String[] line = s.split("\t");
        Interval i = new Interval(line[2], Integer.parseInt(line[3]), Integer.parseInt(line[4]));
        double r = Double.parseDouble(line[5]);
        return new LogRatioEvidence(new IntervalEvidence(i), r);
    };

    public void setParallelization(Parallelization parallelization) {
        this.parallelization = parallelization;
    }

    public Params getAhblezaParams() {
        return ahblezaParams;
    }

    public void setAhblezaParams(Params ahblezaParams) {
        this.ahblezaParams = ahblezaParams;
    }

    public Parallelization[] getParallelizations() {
        return parallelizations;
    }

    public void setParallelizations(Parallelization[] parallelizations) {
        this.parallelizations = parallelizations;
    }

    public Path getInitialLogRatios() {
        return initialLogRatios;
    }

    public void setInitialLogRatios(Path initialLogRatios) {
        this.initialLogRatios = initialLogRatios;
    }

    public Path getInitialSegmentation() {
        return initialSegmentation;
    }

    public void setInitialSegmentation(Path initialSegmentation) {
        this.initialSegmentation = initialSegmentation;
    }

    public String getPadded() {
        return padded;
    }

    private String outputvcf;
    private String designSNPFilePath;
    private Path snpOutPutPath;
    /**
     * Replaced in PreProcess only by a non-empty SAMPLE_DATA_TYPE that is not "unknown" in any
     * letter case.
     */
    private String sampleType = "unknown";
    private String padded;
    /**
     * A missing IS_MATCHED_NORMAL becomes "null" through String.valueOf, which Boolean.valueOf
     * reads as false.
     */
    private Boolean isMatched = false;
    /**
     * Set in Process when the AIO design has no usable SNP track, then passed to the pair wrapper.
     */
    private boolean hasNoSNPProbes = false;


    public AhblezaSnppetWrapper(SureCallJobArguements snppetParameters, Params ahblezaParams, Parallelization[] parallelizations) {
        super(snppetParameters);
        this.snppetParameters = snppetParameters;
        this.ahblezaParams = ahblezaParams;
        this.parallelizations = parallelizations;
    }

    @Override
    public boolean PreProcess() {
        // Coordinates in both AIO and PAIR branches come from these extended-region targets.
        targets = snppetParameters.getAnalyzableTargetPath_ForExtendedRegions();
        String analysisTypeString = (String) snppetParameters.getJobArguements().getJobProperties().get("ANALYSIS_TYPE");
        // Unboxing cast: if IS_DATA_TYPE_BAM is absent, this throws NullPointerException.
        boolean isbam = (Boolean) snppetParameters.getJobArguements().getJobProperties().get("IS_DATA_TYPE_BAM");
        ISureCallDataFile sureCallInputFile = snppetParameters.getJobArguements().getSureCallDataFile();
        dataFiles = (AbstractSureCallDataFile) sureCallInputFile;
        designSNPFilePath = DesignUtil.getCytoSeqDesignSNPFilePathFor((AbstractSureCallDataFile) sureCallInputFile);
        analysisMethod = sureCallInputFile.getAnalysisMethod();
        jobFolder = new File(snppetParameters.getJobArguements().getJobFolder()).toPath();
        // setting sample type
        String sampleDataType = (String) ((AbstractSureCallDataFile) sureCallInputFile.getDataList().get(0)).getSampleProperties().get("SAMPLE_DATA_TYPE");
        // The sample type comes from the first entry of the data list only.
        if (sampleDataType != null && !sampleDataType.isEmpty() && !sampleDataType.equalsIgnoreCase("unknown")) {
            sampleType = sampleDataType;
        }
        // Static setter, so the sample type is shared by every reader of Params.
        Params.setSampleType(sampleType);

        // ANALYSIS_TYPE must be present, or this comparison throws NullPointerException.
        if (analysisTypeString.equalsIgnoreCase("AIO")) {
            isMatched = Boolean.valueOf(String.valueOf(((AbstractSureCallDataFile) sureCallInputFile).getSampleProperties().get("IS_MATCHED_NORMAL")));
            // For BAM input the tumor and normal paths come from the data file object. Otherwise
            // they are the output BAMs of the first two data-list entries, so that list needs at
            // least two items.
            if (isbam) {
                if (!(sureCallInputFile instanceof AIOSureCallDataFile)) {
                    objLogger.error("problem with AIO input file type");
                    return false;
                }
                // 5 is used only for AIO with BAM input; every other branch here sets 1.
                analysisType = 5;
                inputFiles = new String[2];
                // Only allocated here; both slots stay null in this method.
                indexFiles = new String[2];
                inputFiles[0] = ((AIOSureCallDataFile) sureCallInputFile).getTumorFile();
                inputFiles[1] = ((AIOSureCallDataFile) sureCallInputFile).getNormalFile();
                analysisMethod = ((AIOSureCallDataFile) sureCallInputFile).getAnalysisMethod();
            } else {
                analysisType = 1;
                inputFiles = new String[2];
                indexFiles = new String[2];
                inputFiles[0] = snppetParameters.getOutputBam((AbstractSureCallDataFile) sureCallInputFile.getDataList().get(0));
                inputFiles[1] = snppetParameters.getOutputBam((AbstractSureCallDataFile) sureCallInputFile.getDataList().get(1));
            }
            // A failure to read the targets is only printed, coords keeps its earlier value, and
            // the method still returns true.
            try {
                coords = Locus.getCoords(targets);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        // Same as the AIO branch except that it requires a TumorSureCallDataFile and always sets
        // analysisType to 1.
        if (analysisTypeString.equalsIgnoreCase("PAIR")) {
            isMatched = Boolean.valueOf(String.valueOf(((AbstractSureCallDataFile) sureCallInputFile).getSampleProperties().get("IS_MATCHED_NORMAL")));

            if (isbam) {
                if (!(sureCallInputFile instanceof TumorSureCallDataFile)) {
                    objLogger.error("problem with AIO input file type");
                    return false;
                }
                analysisType = 1;
                inputFiles = new String[2];
                indexFiles = new String[2];
                inputFiles[0] = ((TumorSureCallDataFile) sureCallInputFile).getTumorFile();
                inputFiles[1] = ((TumorSureCallDataFile) sureCallInputFile).getNormalFile();
                analysisMethod = ((TumorSureCallDataFile) sureCallInputFile).getAnalysisMethod();
            } else {
                analysisType = 1;
                inputFiles = new String[2];
                indexFiles = new String[2];
                inputFiles[0] = snppetParameters.getOutputBam((AbstractSureCallDataFile) sureCallInputFile.getDataList().get(0));
                inputFiles[1] = snppetParameters.getOutputBam((AbstractSureCallDataFile) sureCallInputFile.getDataList().get(1));
            }
            try {
                coords = Locus.getCoords(targets);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        // Any other analysis type is handled by the base class.
        return super.PreProcess();
    }

    @Override
    public boolean Process() throws Exception {
        // Runs before anything else in Process.
        parallelizations[0].Run();
        // Opens the tumor file named by Params.tumorSampleFile and reads its sequence dictionary,
        // so an unreadable file throws before pairing starts.
        SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS).validationStringency(ValidationStringency.SILENT).open(Params.tumorSampleFile).getFileHeader().getSequenceDictionary();
        List<LogRatioEvidence> initialLR = new ArrayList<>();
        LogRatios logRatios = null;

        try {
            // Any read or parse error is printed and the list is left empty.
            initialLR = Files.lines(getInitialLogRatios()).map(intervalMapper).collect(Collectors.toList());
        } catch (Exception e) {
            e.printStackTrace();
        }
        AhblezaPair pairedSnppetWrapper = new AhblezaPair(snppetParameters);
        ExtendedHashMap p = dataFiles.getDesignInfo();
        String aio_design_snp_track = null;
        String aio_design_cnv_track = null;
        String aio_backbone_track = null;
        String aio_tl_track = null;
        String aio_combined_track = null;

        // The design tracks are read only for AIO data files; for other inputs they stay null when
        // passed to the segmenter parameters.
        if ((dataFiles) instanceof AIOSureCallDataFile) {
            aio_design_snp_track = (String) p.get("AIO_DESIGN_SNP_TRACK");
            aio_design_cnv_track = (String) p.get("AIO_DESIGN_CNV_TRACK");
            aio_backbone_track = (String) p.get("AIO_BACKBONE_TRACK");
            aio_tl_track = (String) p.get("AIO_DESIGN_TRANSLOCATION_TRACK");
            aio_combined_track = (String) p.get("AIO_DESIGN_COMBINED_TRACK");



            // A SNP track is used only when its path is non-empty and the file exists. Its padded
            // SNPs go to the pair wrapper, coords come from the padded target file if one is set
            // (otherwise padded from targets), and are then annotated with the SNP track.
            if (aio_design_snp_track != null && !aio_design_snp_track.isEmpty() && new File(aio_design_snp_track).exists()) {
                Locus[] paddedSNPs = LocusUtils.getPaddedCoordsForAIO(aio_design_snp_track, snppetParameters);
                pairedSnppetWrapper.setPaddedSNPs(paddedSNPs);
                String pathForPadded = snppetParameters.getPaddedTargetPath();
                if (pathForPadded != null) {
                    coords = LocusUtils.getUnPaddedCoordsAssignedForAIO(pathForPadded, snppetParameters);
                } else {
                    coords = LocusUtils.getPaddedCoordsForAIO(targets, snppetParameters);
                }
                coords = LocusUtils.AnnotateCoordinatesWithSNPTrack(coords, aio_design_snp_track, snppetParameters, true);
            } else {
                // With no SNP track, plain target coordinates are used and the pair wrapper is
                // told there are no SNP probes.
                hasNoSNPProbes = true;
                coords = Locus.getCoords(targets);
            }
        }
        else {
            Object path = dataFiles.getDesignInfo().get("paddedCoveredIntervalsFilePath");
            // For non-AIO input, coords are replaced by the padded covered intervals only for
            // unmatched samples whose design names that file. Otherwise the PreProcess coordinates
            // stay.
            if (!isMatched && path != null) {
                coords = Locus.getCoords((String) path);
            }
        }
        // The flag must be set before the pair wrapper's PreProcess and Process run.
        pairedSnppetWrapper.setNoSNP(hasNoSNPProbes);
        pairedSnppetWrapper.PreProcess();
        boolean processed = pairedSnppetWrapper.Process();
        AbstractSureCallDataFile sureCallInputFile = snppetParameters.getSureCallInputFile();
        // This checks the job's input file from snppetParameters, not dataFiles, and runs only
        // when pair processing returned true.
        if (processed && (sureCallInputFile) instanceof AIOSureCallDataFile) {
            Graphical2DSegmenterParams params = new Graphical2DSegmenterParams();
            params.setAlpha(Params.getAlpha());
            params.setMatrix(Params.getGMatrix());
            params.setBB(aio_backbone_track);
            params.setCNV(aio_design_cnv_track);
            params.setSNP(aio_design_snp_track);
            params.setTL(aio_tl_track);
            params.setCombined(aio_combined_track);

            // The first full file from the pair wrapper is the VCF that LOHFinder reads.
            outputvcf = pairedSnppetWrapper.getFullfiles().get(0);
            // The same path is given to LOHFinder and then to the segmenter as its BAF input, so
            // doAIO runs before segmentation.
            snpOutPutPath = new File(jobFolder.toAbsolutePath().toString(), "SNPOutPut.txt").toPath();
            LOHFinder finder = new LOHFinder(outputvcf, designSNPFilePath, 1.0, 5, snpOutPutPath, jobFolder.toAbsolutePath().toString(), getInitialSegmentation());
            finder.doAIO();

            GraphicalModel2DSegmenter segmenter = new GraphicalModel2DSegmenter(logRatios, params);
            segmenter.setInitialLogRatios(getInitialLogRatios());
            segmenter.setInitialBPs(getInitialSegmentation());
            // The CNV intervals are taken from the values of the static Params map.
            segmenter.setCnvInts((List) Params.getCNVIntervals().values().stream().collect(Collectors.toList()));
            segmenter.setBafPath(snpOutPutPath);
            // BAF caching follows the matched-normal flag read in PreProcess.
            segmenter.setCacheBAF(isMatched);
            List<String> genes = new ArrayList<>();
            // Keeps only the lines ending in "CNV"; if no definition file is set or it does not
            // exist, the list stays empty.
            if (Params.getCNVgenesDefintion() != null && new File(Params.getCNVgenesDefintion()).exists()) {
                genes = Files.lines(new File(Params.getCNVgenesDefintion()).toPath()).filter(s -> s.endsWith("CNV")).collect(Collectors.toList());
            }
            segmenter.setGenes(genes);
            segmenter.setJobFolder(jobFolder);
            System.out.println();
            segmenter.doSegmentation();
            segmenter.getCloneProps();
        }
        // Shuts the shared pool down on every normal return, including non-AIO runs; an exception
        // thrown earlier skips this.
        SureCallFJPool.shutdownPool(SureCallFJPool.GetFJPool());
        // The result reflects only pair processing, not LOHFinder or the segmentation.
        return processed;
    }

    @Override
    public void setParameters(SureCallJobArguements snppetParameters) throws Exception {
        this.snppetParameters = snppetParameters;
    }

    @Override
    public int decideChunk() {
        // Above 10,000 loci the chunk is about one thousandth of the count, at least 500;
        // otherwise about one hundredth, at least 100. For example, 2,000,000 loci give 2000,
        // 20,000 give 500, and 5,000 give 100. Null coords throw.
        if (coords.length > 10000)
            return Math.max(500, coords.length / 1000);
        else
            return Math.max(100, coords.length / 100);
    }

    // Maps a "chr"-prefixed name to a sortable number; X, Y and M follow the autosomes.
    public static int ChrAsInt(String chr) {
        int chrNo = -1;
        // Always drops the first three characters, so "chr10" gives 10 and "chrX" gives 23. A name
        // shorter than three characters throws StringIndexOutOfBoundsException, and a non-numeric
        // remainder such as "chr1_random" throws NumberFormatException.
        String s = chr.substring(3, chr.length());
        if (s.equalsIgnoreCase("X")) return 23;
        if (s.equalsIgnoreCase("Y")) return 24;
        if (s.equalsIgnoreCase("M")) return 25;
        chrNo = Integer.parseInt(s);
        return chrNo;
    }

    public void setPadded(String padded) {
        this.padded = padded;
    }

    // Orders tab-separated feature lines by chromosome, then start, then end.
    public static Comparator<String> featureLineComparator = (o1, o2) -> {
        String[] line1 = o1.split("\t");
        String[] line2 = o2.split("\t");
        // Comparing numbers puts "chr2" before "chr10", unlike string order, and puts chrX (23)
        // after chr22.
        int compare = Integer.valueOf(ChrAsInt(line1[0])).compareTo(ChrAsInt(line2[0]));
        if (compare == 0)
            compare = Integer.valueOf(Integer.parseInt(line1[1])).compareTo(Integer.parseInt(line2[1]));
        // Lines with equal chromosome and start are ordered by end.
        return compare == 0 ? Integer.valueOf(Integer.parseInt(line1[2])).compareTo(Integer.parseInt(line2[2])) : compare;
    };
}
