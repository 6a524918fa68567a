/*
 * Runs a copy number analysis as a Spring Batch step in three phases. beforeStep gathers sample,
 * reference, design and cytoband paths from the job arguments, builds CnppetParams from the
 * analysis method's parameter map, runs CopyOs and records its noise estimate in a properties
 * file. execute then points the injected caller at the log ratios and segments under the job
 * output folder and runs it. afterStep turns the status field into COMPLETED or FAILED. On success
 * it merges and confidence-filters the per-clone segment files and publishes one interval file as
 * the CNV output. Fields set in beforeStep carry state to the later phases, so the setter-injected
 * caller and noise ranges must be in place before the step starts.
 */
package com.telvizo.mutation.steps;

import com.telvizo.copynumber.cnppet.utils.MathUtils;
import com.telvizo.copynumber.oneseq.CopyOs;
import com.telvizo.copynumber.params.CnppetParams;
import com.telvizo.genepanel.constants.Keys;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.AIOSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.utils.CytoSeqDesignFiles;
import com.telvizo.utils.DesignUtil;
import com.telvizo.variants.Algorithms.Algorithm;
import com.telvizo.variants.Algorithms.snppets.AhblezaSnppetWrapper;
import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.NumberFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.flings.ngs.cancer.algorithms.utils.Functions;
import org.flings.ngs.cancer.algorithms.xtended.Params;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class CNVAnalysisStepAIO extends BasicStep {

    private static Logger objLogger = Logger
            .getLogger(CNVAnalysisStepAIO.class.getName());
    /**
     * Injected through setCaller; execute casts it to AhblezaSnppetWrapper, so any other Algorithm
     * type fails there with a ClassCastException.
     */
    private Algorithm<?, ?> caller;

    private String sampleFile;
    private String referenceSampleFile;
    private String genomeRefPath;
    private String cytobandFile;
    private String jobOutputFolder;
    private String regionsBedFile;
    private String designSNPFilePath;
    private String snpOutPutPath;

    private CnppetParams params;
    /**
     * Thresholds read by getNoiseMeasurmentMetricRange. It stays null unless
     * setNoiseMeasurementMetricRange is called before beforeStep; if it is null, the noise file
     * step fails inside its own catch and only logs.
     */
    private Properties noiseMeasurementMetricRange;

    private boolean designFilterFlag = false;
    /**
     * Design track paths for CopyOs, rebuilt in each beforeStep: index 0 comes from the SNP lookup
     * and index 1 from the coverage lookup.
     */
    private ArrayList<String> files;
    /**
     * Starts false and is set only in beforeStep; afterStep reads it to choose COMPLETED or
     * FAILED.
     */
    private boolean status;
    /**
     * Parsed from DESIGN_TO_BE_USED_IN_CN_CALLING_READS in createCnppetParam. Any value other than
     * 0 makes beforeStep report backbone-only support and mark the step failed.
     */
    private int mode = 0;// backbone
    private int method = 0;
    /**
     * Mapped from SUMMARIZATION_METHOD in createCnppetParam: 0 gives -1, 1 gives 0 and 2 gives -2.
     * Any other or unparsable value gives -1.
     */
    private float winFrac = -1;
    private boolean doPQSplit = true;
    private boolean processingFlag = true;
    private int minAberrSize;
    private int mergeDistance;
    private String sampleType;
    /**
     * Confidence threshold for segments in generateCombinedIntervalFile. beforeStep overwrites
     * this default with CONF_LEVEL_FOR_CNV_CALL.
     */
    private double confLevel = 0.95D;
    /**
     * Padded covered intervals path handed to the caller in execute. It falls back to the unpadded
     * coveredIntervalsFilePath when the design info has no padded entry.
     */
    private String bedFilePadded;

    /**
     * @return the caller
     */
    public Algorithm<?, ?> getCaller() {
        return caller;
    }

    /**
     * @param caller the caller to set
     */
    public void setCaller(Algorithm<?, ?> caller) {
        this.caller = caller;
    }

    /**
     * Does all setup and the CopyOs run here rather than in execute. Exceptions from parsing the
     * confidence level or building the params are not caught, so they end the step before status
     * is set.
     */
    @Override
    public void beforeStep(StepExecution stepExecution) {

        final JobArguments jobArguements = sureCallJobArgs.getJobArguements();
        final ISureCallDataFile sureCallDataFile = jobArguements
                .getSureCallDataFile();
        final ArrayList dataList = sureCallDataFile.getDataList();
        regionsBedFile = sureCallJobArgs.getAnalyzableTargetPath();
        HashMap paramHashMap = sureCallDataFile.getAnalysisMethod()
                .getParamHashMap();
        // Boolean.valueOf gives true only for "true" in any letter case, so a missing key leaves
        // the flag false.
        String designFilterFlagString = (String) paramHashMap.get("DESIGN_FILTER_FLAG");
        System.out.println(designFilterFlagString);
        designFilterFlag = Boolean.valueOf(designFilterFlagString);

        String confString = (String) paramHashMap.get("CONF_LEVEL_FOR_CNV_CALL");
        // The key must be present and numeric: parseDouble throws on null or text, and that
        // exception leaves beforeStep before anything else is set up.
        confLevel = Double.parseDouble(confString);

        jobOutputFolder = (String) jobArguements.getJobProperties().get(
                "jobOutputDir");
        // CopyOs below reads index 0 and index 1 of this list. Both entries are added only when
        // the first data file has design info.
        files = new ArrayList<String>();

        //add internal design files for copynumber process start
        final HashMap designInfo = ((AbstractSureCallDataFile) dataList.get(0))
                .getDesignInfo();
        Path snpPath = null;
        Path covePath = null;
        if (designInfo != null) {
            // A non-blank AIO_FEATURE_TRACK is used as is. Otherwise AIO_features.txt in the
            // folder of the AIO_DESIGN_COMBINED_TRACK file is taken, which requires that key to be
            // present.
            Object obj = designInfo.get("AIO_FEATURE_TRACK");

            if ((obj != null) && (!(obj.toString().trim().isEmpty()))) {
                File f = new File(obj.toString());

                if (f != null) {
                    covePath = f.toPath();
                }

            } //Look at intermediate folder
            else {
                obj = designInfo.get("AIO_DESIGN_COMBINED_TRACK");

                File intermedDir = new File(new File(obj.toString()).getParent()
                        + File.separator + "AIO_features.txt");

                if (intermedDir != null) {
                    covePath = intermedDir.toPath();
                }

            }

            // Same key and same fallback as the coverage lookup above, so both list entries end up
            // naming one file.
            obj = designInfo.get("AIO_FEATURE_TRACK");

            if ((obj != null) && (!(obj.toString().trim().isEmpty()))) {
                File f = new File(obj.toString());

                if (f != null) {
                    snpPath = f.toPath();
                }

            } //Look at intermediate folder
            else {
                obj = designInfo.get("AIO_DESIGN_COMBINED_TRACK");
                File intermedDir = new File(new File(obj.toString()).getParent()
                        + File.separator + "AIO_features.txt");

                if (intermedDir != null) {
                    snpPath = intermedDir.toPath();
                }
            }

            // The SNP path is added first, so it becomes files.get(0); the CopyOs constructor
            // depends on this order.
            if (snpPath != null) {
                files.add(snpPath.toFile().getAbsolutePath());
            }

            if (covePath != null) {
                files.add(covePath.toFile().getAbsolutePath());
            }
        }

        AbstractSureCallDataFile data = (AbstractSureCallDataFile) sureCallDataFile;
        // The sample path falls back in order: the job's output BAM for the first data file, then
        // that file's SELECTED_REFERENCE_PATH, then the tumor file. The last step needs the data
        // file to be an AIOSureCallDataFile.
        sampleFile = sureCallJobArgs
                .getOutputBam((AbstractSureCallDataFile) dataList.get(0));

        if (sampleFile == null) {
            sampleFile = (String) ((AbstractSureCallDataFile) dataList.get(0))
                    .getSampleProperties().get("SELECTED_REFERENCE_PATH");
        }

        if (sampleFile == null) {
            sampleFile = ((AIOSureCallDataFile) sureCallDataFile).getTumorFile();
        }

        sampleType = (String) ((AbstractSureCallDataFile) dataList.get(0))
                .getSampleProperties().get("SAMPLE_DATA_TYPE");

        // The reference path tries the first data file's SELECTED_REFERENCE_PATH, then the
        // second's SELECTED_REFERENCE_PATH and SELECTED_REFERENCE, then the normal file. Each
        // failed lookup, such as one on a list with a single entry, is printed and the next source
        // is tried.
        try {
            referenceSampleFile = (String) ((AbstractSureCallDataFile) dataList
                    .get(0)).getSampleProperties().get("SELECTED_REFERENCE_PATH");
        } catch (Exception e) {
            System.err.println(e);
        }

        if (referenceSampleFile == null) {
            try {
                referenceSampleFile = (String) ((AbstractSureCallDataFile) dataList
                        .get(1)).getSampleProperties().get("SELECTED_REFERENCE_PATH");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (referenceSampleFile == null) {
                try {
                    referenceSampleFile = (String) ((AbstractSureCallDataFile) dataList
                            .get(1)).getSampleProperties().get("SELECTED_REFERENCE");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (referenceSampleFile == null) {
            referenceSampleFile = ((AIOSureCallDataFile) sureCallDataFile).getNormalFile();
        }

        genomeRefPath = jobArguements.getGenomeReference();
        cytobandFile = (String) jobArguements.getJobProperties().get(
                "CYTOBAND_FILE");
        jobOutputFolder = (String) jobArguements.getJobProperties().get(
                "jobOutputDir");

        // These paths, together with sampleFile, referenceSampleFile, regionsBedFile and
        // cytobandFile, must all be set before createCnppetParam runs, because it reads them
        // directly.
        designSNPFilePath = DesignUtil
                .getCytoSeqDesignSNPFilePathFor((AbstractSureCallDataFile) sureCallDataFile);
        snpOutPutPath = new File(jobOutputFolder, "SNPOutPut.txt")
                .getAbsolutePath();

        objLogger.debug(PipelineUtil.getDebugMsg(1131, "beforeStep"));

        // Besides returning the params, this sets mode, method, winFrac, doPQSplit and the
        // aberration sizes as fields, and CopyOs uses them below.
        params = createCnppetParam();

        // mode is only known after createCnppetParam. A non-zero value marks the step failed; the
        // copy number run below still executes but cannot set status back to true.
        if (mode != 0) {
            ConsoleWriter
                    .writeToFile(true,
                            Messages.getMessage(151793)
                                    + "  Copy number analysis is supported only on backbone probes."
                                    + "Please reanalyze with BackboneOnly option");
            status = false;
        }

        // Reads the design info of the data file object itself, not that of the first list entry
        // used for the design tracks.
        bedFilePadded = (String) data.getDesignInfo().get("coveredIntervalsFilePath");
        Object objBedFilePadded = data.getDesignInfo().get("paddedCoveredIntervalsFilePath");

        if (objBedFilePadded != null) {
            bedFilePadded = (String) objBedFilePadded;
        }

        try {
            // The constructor receives files.get(0) in both the third and fifth positions. An
            // IOException from here or from RunCopyNumber skips the rest, including the noise
            // file, and leaves status false.
            CopyOs os = new CopyOs(sampleFile, referenceSampleFile,
                    files.get(0), files.get(1),
                    files.get(0), mode, method, winFrac,
                    new File(jobOutputFolder).toPath(), new File(cytobandFile)
                            .toPath(), params);
            os.setSplitPqArm(doPQSplit);

            //set gender of reference here
            final String defaultGender = Messages.getMessage(150933);
            String gender = defaultGender;
            // Gender comes from the second data file. Any failure, such as a missing second entry
            // or a missing GENDER, keeps the default and skips the X and Y reference settings.
            try {
                gender = (String) ((AbstractSureCallDataFile) sureCallJobArgs
                        .getJobArguements()
                        .getSureCallDataFile()
                        .getDataList()
                        .get(1))
                        .getSampleProperties().get("GENDER");
                // The first recognised value sets two X and no Y reference copies, and the second
                // sets one X and one Y. Any other value resets gender to the default.
                if (gender.equalsIgnoreCase(Messages.getMessage(151237))) {
                    os.setNumXReference(2);
                    os.setNumYReference(0);
                } else if (gender.equalsIgnoreCase(Messages.getMessage(151238))) {
                    os.setNumXReference(1);
                    os.setNumYReference(1);
                } else {
                    gender = defaultGender;
                }
            } catch (Exception e) {
                gender = defaultGender;
            }
            // Every unrecognised path has already reset gender to the default, so this branch
            // reports only a recognised gender by name; otherwise a generic message is printed.
            if (null != gender && !gender.isEmpty() && !gender.equalsIgnoreCase(defaultGender)) {
                ConsoleWriter.writeToFile(true, Messages.applyPattern(152490, new String[] {gender}));
            } else {
                ConsoleWriter.writeToFile(true, Messages.getMessage(152489));
            }
            // status is taken from this run and mode, and decides in afterStep whether the step is
            // COMPLETED or FAILED. If an IOException is thrown before this line, status stays false.
            status = os.RunCopyNumber() && mode == 0;

            //adding noise measurement value in properties file
            final String defaultNoisePropFileName = "noise.properties";
            final String noisePropFileName = PipelineUtil.getProperty("NOISE_PROPERTIES_FILE", defaultNoisePropFileName);
            Properties noiseEstimateProp;

            try {
                String noisePropAbsolutePath = sureCallJobArgs.getJobFolderPath()
                        + File.separator
                        + noisePropFileName;
                File newFile = new File(noisePropAbsolutePath);
                // createFile throws if the noise file already exists in the job folder. A rerun
                // therefore only logs an error and keeps the old file.
                Files.createFile(newFile.toPath());
                noiseEstimateProp = new Properties();
                // Forces at least four fraction digits, so a noise of 0.1 is formatted as 0.1000
                // before the range lookup parses it back.
                NumberFormat numberFormat = DecimalFormat.getInstance();
                numberFormat.setMinimumFractionDigits(4);
                String noiseRange = getNoiseMeasurmentMetricRange(numberFormat.format(os.getNoise()));
                // The key and the value each join a message with a marker after "###!!". The value
                // is either the formatted number or a range label.
                noiseEstimateProp.put(Messages.getMessage(151919) + "###!!NOISE_ESTIMATE", Messages.getMessage(151916) + "###!!" + noiseRange);
                noiseEstimateProp.store(new FileOutputStream(noisePropAbsolutePath), noisePropFileName);
            } catch (Exception e) {
                objLogger.error("could not create " + defaultNoisePropFileName);
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        ConsoleWriter.writeToFile(
                true,
                Messages.getMessage(151793) + " "
                        + Messages.getMessage(150461));
    }

    /**
     * Runs after beforeStep has set jobOutputFolder and bedFilePadded. It hands the caller
     * logRatios.txt and segments.txt from that folder and returns FINISHED, so the body runs once.
     */
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext)
            throws Exception {

        String initLogRatioFile = jobOutputFolder + File.separator
                + "logRatios.txt";
        String initSegFile = jobOutputFolder + File.separator + "segments.txt";
        File logRatios = new File(initLogRatioFile);
        Path initSeg = new File(initSegFile).toPath();

        AhblezaSnppetWrapper wrappedCaller = (AhblezaSnppetWrapper) caller;
        wrappedCaller.setInitialLogRatios(logRatios.toPath());
        wrappedCaller.setInitialSegmentation(initSeg);

        // GMIteration defaults to 5. It is set through a static setter on Params, so it applies to
        // every later reader of Params and not only to this caller.
        int GM_ITER = PipelineUtil.getIntProperty("GMIteration", 5);
        wrappedCaller.getAhblezaParams();
        Params.setGMIterations(GM_ITER);

        wrappedCaller.setPadded(bedFilePadded);

        // Process runs only when PreProcess returns true. When it returns false, nothing more runs
        // and execute still returns FINISHED.
        if (caller.PreProcess()) {
            caller.Process();
        }
        objLogger.debug(PipelineUtil.getDebugMsg(1131, "execute"));

        return RepeatStatus.FINISHED;
    }

    /**
     * Turns the formatted noise into a label when USE_THIS_RANGES is true. With Excellent=0.2 and
     * Good=0.3, a noise of 0.2 gives Excellent, 0.25 gives Good and 0.35 gives Evaluate. When the
     * flag is missing or not true, the number string comes back unchanged.
     */
    private String getNoiseMeasurmentMetricRange(String noiseEstimate) {
        Properties noiseProp = noiseMeasurementMetricRange;
        Boolean useThisRanges = Boolean.valueOf((String) noiseProp.get("USE_THIS_RANGES"));
        if (!useThisRanges) {
            return noiseEstimate;
        } else {
            // Once ranges are on, both bounds must be present and numeric. Otherwise the exception
            // reaches the catch in beforeStep and nothing is stored in the noise file.
            double excellent = Double.valueOf((String) noiseProp.get("Excellent"));
            double good = Double.valueOf((String) noiseProp.get("Good"));
            double noiseEstimateValue = Double.valueOf(noiseEstimate);
            if (noiseEstimateValue <= excellent) {
                return "Excellent";
            } else if (noiseEstimateValue <= good) {
                return "Good";
            } else {
                return "Evaluate";
            }

        }
    }

    /**
     * Builds the segmentation parameters from the analysis method map, with fixed values for
     * iteration limit, break penalty, segment spread and confidence. Run options come from
     * pipeline properties. It also writes the mode, method, winFrac, doPQSplit, processingFlag,
     * minAberrSize and mergeDistance fields.
     */
    private CnppetParams createCnppetParam() {
        ISureCallDataFile iSureCallDataFile = sureCallJobArgs.getJobArguements().getSureCallDataFile();
        HashMap paramHashMap = iSureCallDataFile.getAnalysisMethod()
                .getParamHashMap();

        processingFlag = true;
        try {
            // parseBoolean returns false for null or any text other than "true", so a missing key
            // gives false. The catch only covers a value that is not a String.
            processingFlag = Boolean.parseBoolean((String) paramHashMap.get(Keys.CN_PREPROCESSING_PARAMS_FLAG));
        } catch (Exception e) {
            processingFlag = true;
        }
        minAberrSize = 25000;
        try {
            // The UI value is in kilobases, so "25" becomes 25000. A missing or non-integer value
            // throws and falls back to 25000.
            minAberrSize = Integer.parseInt((String) paramHashMap.get(IParameters.MIN_ABERRATION)) * 1000;
        } catch (Exception e) {
            minAberrSize = 25000;
        }
        mergeDistance = 1000;
        try {
            // Same kilobase scaling: "2" becomes 2000, and a missing or bad value gives 1000.
            int dist = Integer.parseInt((String) paramHashMap.get(IParameters.MERGE_TWO_ABERRATIONS_IF_DISTANCE_LESS_THAN));
            mergeDistance = dist * 1000;
        } catch (Exception e) {
            mergeDistance = 1000;
        }

        int iterationLimit = 60;
        double breakPenalty = 4;
        double stdSeg = 0.15;
        int minNumberOfPoints = 5;
        //minNumberOfPoints from UI
        String mnop = (String) paramHashMap.get(IParameters.MIN_NUMBER_OF_POINTS);
        // Unparsable minimum point counts here and FDR cut-offs below are ignored silently and
        // keep their defaults of 5 and 0.5.
        if (mnop != null) {
            try {
                minNumberOfPoints = Integer.valueOf(mnop);
            } catch (Exception e) {
            }
        }
        double confVal = 0.95;

        double fdrThreshold = 0.5;
        //fdrThreshold from UI
        String fdrt = (String) paramHashMap.get(IParameters.FDR_CUT_OFF);
        if (fdrt != null) {
            try {
                fdrThreshold = Double.valueOf(fdrt);
            } catch (Exception e) {
            }
        }

        // NESTING defaults to -2 and goes straight to setNestingFilter.
        int nesting = PipelineUtil.getIntProperty("NESTING", -2);

        try {
            // A missing or non-integer value falls back to 0. Any other number makes beforeStep
            // mark the step failed.
            mode = Integer.parseInt((String) paramHashMap.get("DESIGN_TO_BE_USED_IN_CN_CALLING_READS"));
        } catch (Exception e) {
            mode = 0;
        }

        try {
            method = Integer.parseInt((String) paramHashMap.get("DISCARD_MULTIPLE_HIT_READS"));
        } catch (Exception e) {
            method = 0;
        }

        try {
            switch (Integer.parseInt((String) paramHashMap.get("SUMMARIZATION_METHOD"))) {
                case 0:
                    winFrac = -1;
                    break;
                case 1:
                    winFrac = 0;
                    break;
                case 2:
                    winFrac = -2;
                    break;
                default:
                    winFrac = -1;
            }
        } catch (Exception e) {
            winFrac = -1;
        }

        try {
            // As with processingFlag, a missing key gives false here, not the true set in the
            // catch.
            doPQSplit = Boolean.parseBoolean((String) paramHashMap.get("SPLIT_ABERRATIONS_ACROSS_P_Q_ARM"));
        } catch (Exception e) {
            doPQSplit = true;
        }

        // Needs cytobandFile and regionsBedFile already set. new File(null) throws a
        // NullPointerException, which is not caught in beforeStep.
        Path cytobandPath = new File(cytobandFile).toPath();
        // Backbone and probe design both start as the analyzable target path. Each is replaced
        // only by a COVERED_FILE found in its matching design folder.
        Path backbone = new File(regionsBedFile).toPath();
        Path probeDesign = new File(regionsBedFile).toPath();

        // getting design info
        AbstractSureCallDataFile aFileInfo = (AbstractSureCallDataFile) iSureCallDataFile.getDataList().get(0);
        HashMap dInfo = aFileInfo.getDesignInfo();

        if (dInfo != null) {

            Object bddir = dInfo.get("BACKBONE_DESIGN_FOLDER_PATH");
            if ((bddir != null) && (!(bddir.toString().trim().isEmpty()))) {

                File d = DesignUtil.getFileFromDesignFolder(new File(bddir.toString()), CytoSeqDesignFiles.COVERED_FILE);
                if (d != null) {
                    backbone = d.toPath();
                }
            }

            bddir = dInfo.get("CUSTOM_DESIGN_FOLDER_PATH");
            if ((bddir != null) && (!(bddir.toString().trim().isEmpty()))) {

                File d = DesignUtil.getFileFromDesignFolder(new File(bddir.toString()), CytoSeqDesignFiles.COVERED_FILE);
                if (d != null) {
                    probeDesign = d.toPath();
                }
            }
        }

        // backbone is passed in two consecutive positions, followed by probeDesign.
        CnppetParams cnppetparams = CnppetParams.MakeCnppetParams(sampleFile,
                referenceSampleFile, genomeRefPath, designSNPFilePath,
                snpOutPutPath, iterationLimit, breakPenalty, stdSeg,
                minNumberOfPoints, confVal, fdrThreshold, cytobandPath, backbone, backbone, probeDesign);

        cnppetparams.setDesignFilterFlag(false);
        regionsBedFile = sureCallJobArgs.getAnalyzableTargetPath();
        cnppetparams.setNestingFilter(nesting);
        // The pipeline properties map unevenly. MERGING above 0 turns merging off, NEW_NESTING
        // equal to 0 turns new nesting on, EXTEND other than 0 turns extension on, and
        // DISCARD_MULTIPLE_HIT_PROBES above 0 discards non-unique probes.
        if (PipelineUtil.getIntProperty("MERGING", 0) > 0) {
            cnppetparams.setDoMerge(false);
        } else {
            cnppetparams.setDoMerge(true);
        }
        if (PipelineUtil.getIntProperty("NEW_NESTING", 0) == 0) {
            cnppetparams.setNewNesting(true);
        } else {
            cnppetparams.setNewNesting(false);
        }
        if (PipelineUtil.getIntProperty("EXTEND", 0) == 0) {
            cnppetparams.setExtend(false);
        } else {
            cnppetparams.setExtend(true);
        }
        cnppetparams.setHandleGauss(PipelineUtil.getBooleanProperty("SUBTRACT_DIPLOID_GAUSSIAN", false));

        if (PipelineUtil.getIntProperty("DISCARD_MULTIPLE_HIT_PROBES", 0) > 0) {
            cnppetparams.setDiscardNonUnique(true);
        } else {
            cnppetparams.setDiscardNonUnique(false);
        }

        // Each filter below turns on only when its enable key equals "true" exactly, with case
        // mattering. Its value must then parse as a float, or the exception leaves
        // createCnppetParam and beforeStep. GC passes its min and max as a two-element array.
        double minval = -1;
        double maxval = -1;
        double entropyVal = -1;
        double dustVal = -1;
        double mapVal = -1;
        //GC
        if (paramHashMap.containsKey("GC_CORRECTION_ENABLE") && (((String) paramHashMap.get("GC_CORRECTION_ENABLE")).equals("true"))) {
            minval = Float.parseFloat((String) paramHashMap.get("GC_CORRECTION_MIN_VALUE"));
            maxval = Float.parseFloat((String) paramHashMap.get("GC_CORRECTION_MAX_VALUE"));
            cnppetparams.setGCFlag(true);
            cnppetparams.setGC(new double[]{minval, maxval});
        }
        //ENTROPY
        if (paramHashMap.containsKey("ENTROPY_SCORE_ENABLE")
                && (((String) paramHashMap.get("ENTROPY_SCORE_ENABLE"))
                .equals("true"))) {
            entropyVal = Float.parseFloat((String) paramHashMap
                    .get("ENTROPY_SCORE_VALUE"));
            cnppetparams.setEntropyFlag(true);
            cnppetparams.setMinEntropy(entropyVal);
        }

        //DUST
        if (paramHashMap.containsKey("DUST_SCORE_ENABLE")
                && (((String) paramHashMap.get("DUST_SCORE_ENABLE"))
                .equals("true"))) {
            dustVal = Float.parseFloat((String) paramHashMap
                    .get("DUST_SCORE_VALUE"));
            cnppetparams.setDustFlag(true);
            cnppetparams.setMaxDust(dustVal);
        }

        //MINMAPPABILITY
        if (paramHashMap.containsKey("MAPPABILITY_ENABLE")
                && (((String) paramHashMap.get("MAPPABILITY_ENABLE"))
                .equals("true"))) {
            mapVal = Float.parseFloat((String) paramHashMap
                    .get("MAPPABILITY_VALUE"));
            cnppetparams.setMapFlag(true);
            cnppetparams.setMinMappability(mapVal);
        }

        cnppetparams.setProcessingFlag(processingFlag);
        cnppetparams.setMinAberrationSize(minAberrSize);
        cnppetparams.setMergeDistance(mergeDistance);

        // The P/Q arm splits are derived from the same cytoband file through getPqArmHg19.
        cnppetparams.setPQSplits(MathUtils.getPqArmHg19(cytobandPath));
        return cnppetparams;

    }

    /**
     * Decides the step outcome from status and, when status is true, chooses the interval file
     * published as CNV output.
     */
    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {
        // status is false if mode was non-zero, if the CopyOs run
        // failed, or if beforeStep threw an IOException first.
        if (status) {
            // status is false if mode was non-zero, if the CopyOs run failed, or if an IOException
            // ended beforeStep first.
            Path combInt = null;
            File file = new File(sureCallJobArgs.getJobFolderPath(),
                    "CombinedInterval.txt");
            File f = new File(sureCallJobArgs.getJobFolderPath(), "ltempSeg0.txt");
            String outputInterval;
            // ltempSeg0.txt is preferred when present and non-empty, judged before
            // generateCombinedIntervalFile filters it. A successful combine then overrides the
            // choice with CombinedInterval.txt.
            if (f.exists() && f.length() != 0) {
                outputInterval = f.getAbsolutePath();
            } else {
                outputInterval = file.getAbsolutePath();
            }

            if (generateCombinedIntervalFile()) {
                if (file.exists()) {
                    outputInterval = file.getAbsolutePath();
                }
            }

            // Makes sure CombinedInterval.txt exists, as an empty file if combining failed,
            // because it can be the chosen output path.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            ArrayList<String> outputCNVList = new ArrayList<String>(1);
            outputCNVList.add(outputInterval);
            // The CNV output list holds exactly one path.
            sureCallJobArgs.setOutputCNVList(outputCNVList);
            ConsoleWriter.writeToFile(
                    true,
                    Messages.getMessage(151793) + " "
                            + Messages.getMessage(150462));
            return ExitStatus.COMPLETED;
        } else {
            return ExitStatus.FAILED;
        }
    }

    /**
     * Combines the per-clone segment files into CombinedInterval.txt and
     * filters each clone's segment file by the confidence level.
     *
     * @return true if the files were written
     */
    private boolean generateCombinedIntervalFile() {

        // clone.properties must hold an integer no_of_clones and a numeric CLONE_FRACTION. Any
        // failure in this method is printed and returns false, possibly after some files were
        // already moved or written.
        String jobFolderPath = sureCallJobArgs.getJobFolderPath();
        File clone = new File(jobFolderPath, "clone.properties");
        Properties props = new Properties();
        try {
            FileInputStream fis = new FileInputStream(clone);
            props.load(fis);
            final int noClones = Integer.parseInt(props.getProperty("no_of_clones"));
            final double cloneFraction = Double.parseDouble(props.getProperty("CLONE_FRACTION"));

            File destFile = new File(jobFolderPath, "CombinedInterval.txt");
            fis.close();
            // createFile fails if CombinedInterval.txt already exists, so a second call returns
            // false before writing anything.
            Files.createFile(destFile.toPath());

            // A clone fraction within 0.01 of 1 means a single clone. For example, 0.995 gives one
            // clone and rewrites clone.properties, while 0.98 keeps the stored no_of_clones.
            int actualClones = noClones;

            // if clone fraction is 100% (within 1%), treat it as a single clone
            if (Math.abs(cloneFraction - 1d) <= .01) {
                actualClones = 1;
                props.remove("no_of_clones");
                props.setProperty("no_of_clones", actualClones + "");
                props.store(new FileOutputStream(clone),
                        "Updated no_of_clones value");
            }

            // Clone indexes are 0-based in the ltempSeg file names but 1-based in the clone number
            // column.
            for (int clI = 0; clI < actualClones; clI++) {
                final String cn = (clI + 1) + "";
                StringBuffer sb = new StringBuffer("");

                File segFile = new File(jobFolderPath, "ltempSeg" + clI + ".txt");

                Function<String, String> function = new Function<String, String>() {

                    @Override
                    public String apply(String t) {
                        // inflationRatio is 1/cloneFraction, left at 1 for a zero fraction.
                        // Dividing column 3 by it multiplies by the fraction, so 1.6 with a
                        // fraction of 0.5 becomes 0.8.
                        double inflationRatio = 1d;
                        if (Math.abs(cloneFraction) > 0) {
                            inflationRatio = (1d / cloneFraction);
                        }
                        StringBuffer sb = new StringBuffer("");
                        String[] splitLine = t.split("\t");
                        // The last column is the confidence. It is capped at 1 and kept only when
                        // strictly above confLevel: with 0.95, a value of 0.95 is dropped and 1.3
                        // is kept as 1.0. Lines need at least nine columns and a numeric column 3.
                        float confValue = Float.parseFloat(splitLine[splitLine.length - 1]);
                        confValue = Math.min(confValue, ((float) 1));
                        if (confValue > confLevel) {
                            splitLine[splitLine.length - 1] = confValue + "";

                            // The output has eleven columns: input columns 0 to 3, scaled column
                            // 3, the clone number, columns 5 to 8, and column 10 or an empty
                            // field. Input columns 4 and 9 are not copied, and the capped
                            // confidence appears only when it sits at index 10.
                            String[] strings = new String[]{
                                splitLine[0],
                                splitLine[1],
                                splitLine[2],
                                splitLine[3],
                                Double.parseDouble(splitLine[3]) / inflationRatio + "",
                                cn + "",
                                splitLine[5],
                                splitLine[6],
                                splitLine[7],
                                splitLine[8],
                                ""};
                            if (splitLine.length > 10) {
                                strings[10] = splitLine[10];
                            }

                            sb.append(strings[0]);
                            for (int i = 1; i < strings.length; i++) {
                                sb.append("\t");
                                sb.append(strings[i]);
                            }
                            sb.append("\n");
                            return sb.toString();
                        }
                        // "NA" marks a dropped line for the filter below, which ignores case.
                        return "NA";
                    }
                };

                Files.lines(segFile.toPath()).sequential().map(function)
                        .filter(new Predicate<String>() {
                            @Override
                            public boolean test(String t) {
                                return !t.equalsIgnoreCase("NA");
                            }
                        }).forEach(new Consumer<String>() {

                            @Override
                            public void accept(String t) {
                                try {
                                    // Each kept line is appended with its own write, in file order
                                    // because the stream is sequential. A failed write is printed
                                    // and that line is lost.
                                    Files.write(destFile.toPath(), t.getBytes(),
                                            StandardOpenOption.APPEND);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }
                        });
            }

            // removing duplicate entries
            // writing to backup file
            File backup = new File(jobFolderPath, "CombinedInterval.txt.backup");
            // moveFile throws if CombinedInterval.txt.backup already exists, which ends the method
            // with false.
            FileUtils.moveFile(destFile, backup);

            // distinctOnAllFields removes lines repeated across clones. The result is written into
            // a new, empty CombinedInterval.txt, one entry per line.
            List dlist = Functions.distinctOnAllFields(backup.toPath());
            System.out.println(dlist.size());

            destFile.createNewFile();
            FileUtils.writeLines(destFile, dlist, true);

            ////FIXING INTERVAL FOR EACH CLONE
            for (int clI = 0; clI < actualClones; clI++) {
                final String cn = (clI + 1) + "";
                StringBuffer sb = new StringBuffer("");

                // Each clone's own segment file is rewritten from its backup so that later readers
                // of ltempSeg files see only confident segments.
                File segFile = new File(jobFolderPath, "ltempSeg" + clI + ".txt");
                File segFile_backup = new File(jobFolderPath, "ltempSeg" + clI + ".txt.backup");

                FileUtils.moveFile(segFile, segFile_backup);
                if (segFile_backup.exists()) {
                    segFile.createNewFile();

                    Function<String, String> function = new Function<String, String>() {

                        @Override
                        public String apply(String t) {
                            double inflationRatio = 1d;
                            if (Math.abs(cloneFraction) > 0) {
                                inflationRatio = (1d / cloneFraction);
                            }
                            StringBuffer sb = new StringBuffer("");
                            String[] splitLine = t.split("\t");

                            // Same capping and strict threshold as the combined pass. The capped
                            // value replaces the last column, and every other column passes
                            // through unchanged.
                            float confValue = Float.parseFloat(splitLine[splitLine.length - 1]);
                            confValue = Math.min(confValue, ((float) 1));
                            if (confValue > confLevel) {
                                splitLine[splitLine.length - 1] = confValue + "";

                                sb.append(splitLine[0]);
                                for (int i = 1; i < splitLine.length; i++) {
                                    sb.append("\t");
                                    sb.append(splitLine[i]);
                                }
                                sb.append("\n");

                                return sb.toString();

                            }
                            return "NA";
                        }
                    };

                    Files.lines(segFile_backup.toPath()).sequential().map(function)
                            .filter(new Predicate<String>() {
                                @Override
                                public boolean test(String t) {
                                    return !t.equalsIgnoreCase("NA");
                                }
                            }).forEach(new Consumer<String>() {

                                @Override
                                public void accept(String t) {
                                    try {
                                        Files.write(segFile.toPath(), t.getBytes(),
                                                StandardOpenOption.APPEND);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                }
                            });
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Must be called before beforeStep, so that the noise label lookup has its ranges.
     */
    public void setNoiseMeasurementMetricRange(Properties noiseProp) {
        this.noiseMeasurementMetricRange = noiseProp;
    }

}
