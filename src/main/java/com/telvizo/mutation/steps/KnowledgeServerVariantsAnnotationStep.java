/*
 * Annotates the VCF files produced earlier in a batch job, writing an annotated copy of each, and
 * can then convert those copies into a second VCF format. beforeStep builds two index-aligned
 * lists, one of input VCFs and one of output paths, and prepares the shared effect predictor
 * config, the category rules factory and an optional track filter annotator. execute walks the two
 * lists in step. For each input that exists, it copies the header lines and hands the rest of the
 * file, the writer and a fork-join pool to a data conveyor, which a report generator task
 * processes. afterStep drops the site-only entry and, when enabled, converts each output and
 * replaces the job's output VCF list with the converted files. beforeStep must run before execute,
 * because execute relies on every field it fills.
 */
package com.telvizo.mutation.steps;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.interval.tree.IntervalForest;
import ca.mcgill.mcb.pcingola.snpEffect.Config;
import ca.mcgill.mcb.pcingola.stats.ChangeEffectResutStats;
import ca.mcgill.mcb.pcingola.util.Gpr;

import com.telvizo.genepanel.constants.AnnotationSourceType;
import com.telvizo.genepanel.constants.ApplicationConfig;
import com.telvizo.genepanel.constants.Keys;
import com.telvizo.genepanel.entities.AnalysisMethod;
import com.telvizo.genepanel.job.AnalysisType;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.job.util.MASTRAnnotationUtil;
import com.telvizo.genepanel.job.util.MutationJobUtil;
import com.telvizo.genepanel.job.util.MutationPipelineUtil;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.GenomeBuildUtil;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.mutation.steps.annotations.IAnnotator;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.utils.CytoSeqDesignFiles;
import com.telvizo.utils.DesignUtil;
import com.telvizo.utils.ExtendedHashMap;
import com.telvizo.variants.Algorithms.SureCallRulesFactory;
import com.telvizo.variants.Algorithms.factory.AnnotatorFactory;
import com.telvizo.variants.Algorithms.params.Categories;
import com.telvizo.variants.annotation.KnowledgeServiceDataConveyor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.flings.vcf.FormatConverter;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.launch.support.CommandLineJobRunner;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Spring Batch tasklet step: beforeStep prepares state, execute does the annotation once, and
 * afterStep post-processes the outputs and always reports COMPLETED.
 */
public class KnowledgeServerVariantsAnnotationStep extends BasicStep {

    private static Logger objLogger = Logger.getLogger(KnowledgeServerVariantsAnnotationStep.class.getName());
    private AnalysisMethod analysisMethod;
    /**
     * Input VCF paths; entry i is annotated into entry i of annotatedOutPutFileList, so both lists
     * must grow and shrink together.
     */
    private ArrayList<String> vcfFileList;
    private String effectsConfig;
    private Config config;
    private SureCallRulesFactory scRulesfactory;
    /**
     * Output paths matching vcfFileList by index; after afterStep it may be one entry shorter,
     * once the site result is removed.
     */
    private ArrayList<String> annotatedOutPutFileList;
    private JobArguments jobArguments;
    /**
     * Stays null unless initTrackFilterAnnotator finds indel realignment and track filtering both
     * enabled with a usable track; the conveyor receives it either way.
     */
    private IAnnotator trackFilterAnnotator;
    /**
     * Must be injected through setAnnotatorFactory before beforeStep, because
     * initTrackFilterAnnotator asks it for the track annotator.
     */
    private AnnotatorFactory annotatorFactory;
    /**
     * Set in execute when no ANNOTATION_SOURCE_TYPE job property is present; afterStep reads it to
     * decide whether to run format conversion.
     */
    private boolean annotationFailed = false;
    /**
     * True only when beforeStep actually appended the intermediate site VCF, which tells afterStep
     * to drop the last output entry.
     */
    private boolean isSiteSelectedForAnalysis = false;

    /**
     * Replaced in beforeStep by the NCBI configuration; its keys drive the conveyor's static
     * timeouts, limits and query header.
     */
    private Properties ncbiProp = new Properties();
    public static boolean isAllSNPVariantsFilteredOut = true;
    /**
     * Static, so one map is shared by every instance in the JVM; this class only exposes it and
     * never fills it.
     */
    private static ConcurrentHashMap<String, String> geneMorbidMap = new ConcurrentHashMap<String, String>();

    @Override
    public void beforeStep(StepExecution arg0) {
        System.out.println("KnowledgeServerVariantsAnnotationStep started");
        objLogger.debug(PipelineUtil.getDebugMsg(1130, "beforeStep"));
        jobArguments = sureCallJobArgs.getJobArguements();
        String selected_ann_Version = jobArguments.getSureCallDataFile().getAnalysisMethod().getParamMap().getProperty(IParameters.SELECTED_VERSION_OF_ANNOTATIONS);
        ConsoleWriter.writeToFile(true, Messages.getMessage("SELECTED_VERSION_OF_ANNOTATIONS") + " : " + new File(selected_ann_Version).getName());
        ConsoleWriter.writeToFile(true, Messages.getMessage(151969) + " " + Messages.getMessage(150461));

        //Initialize the OMIM information
        String geneOMIM_File = (String) jobArguments.getJobProperties().get("GENE_OMIM_FILE");
        // A missing or empty GENE_OMIM_FILE falls back to a path built by plain concatenation, so
        // COMMON_STORAGE_DIR must end with a separator: "/data/common/" gives
        // "/data/common/Annotations/geneOMIM.txt".
        if (geneOMIM_File == null || geneOMIM_File.length() == 0) {
            geneOMIM_File = (String) jobArguments.getJobProperties().get("COMMON_STORAGE_DIR") + "Annotations" + File.separator + "geneOMIM.txt";
        }
        MASTRAnnotationUtil.getOMIMwithGeneFromFile("", geneOMIM_File, false);

        ISureCallDataFile sureCallDataFile = jobArguments.getSureCallDataFile();
        analysisMethod = sureCallDataFile.getAnalysisMethod();
        // Raw list; its entries are cast to AbstractSureCallDataFile below to get sample IDs for
        // output names.
        ArrayList dataList = sureCallDataFile.getDataList();

        // Current epoch milliseconds, used as a suffix that keeps result file names distinct
        // between runs; sample S1 with jobID 123 gives "S1_123.vcf".
        long jobID = new java.util.Date().getTime();
        // AIO analysis annotates a single VCF, and its result is written into the same folder as
        // that VCF.
        if (jobArguments.getAnalysisType() == AnalysisType.AIO) {
            int vcfIndex = 1;
            // Picks the AIO path at index 1, but falls back to index 0 when the output list has
            // only one entry.
            if (sureCallJobArgs.getOutputVCFList().size() == 1) {
                vcfIndex = 0;
            }
            String aioOutputVcfFile = sureCallJobArgs.getOutputVCFList().getAioVcfPath(vcfIndex);
            String aioOutputVcfFilePath = new File(aioOutputVcfFile).getParentFile().getAbsolutePath();
            String resultFile = aioOutputVcfFilePath + File.separator + ((AbstractSureCallDataFile) dataList.get(0)).getSampleInfo().getSampleID() + "_" + jobID + ".vcf";
            // Inserting at index 0 keeps the main VCF and its result at the head of both lists,
            // which afterStep relies on when it reads entry 0.
            getAnnotatedOutPutFileList().add(0, resultFile);
            getVcfFileList().add(0, aioOutputVcfFile);

        } else {
            String outPutVcfLocation = new File(sureCallJobArgs.getOutputVCFList().get(0)).getParentFile().getAbsolutePath();
            String resultFile = outPutVcfLocation + File.separator + ((AbstractSureCallDataFile) dataList.get(0)).getSampleInfo().getSampleID() + "_" + jobID + ".vcf";

            // Tumor and trio runs name their main result "result_<jobID>.vcf" instead of using the
            // first sample ID.
            if (jobArguments.getAnalysisType() == AnalysisType.TUMOR
                    || jobArguments.getAnalysisType() == AnalysisType.TRIO) {
                resultFile = outPutVcfLocation + File.separator + "result_" + jobID + ".vcf";
            }

            getAnnotatedOutPutFileList().add(0, resultFile);
            getVcfFileList().add(0, sureCallJobArgs.getOutputVCFList().get(0));

            // Extra VCFs are paired with samples shifted by one: with outputs [main, a, b] and
            // samples [s1, s2], a gets s1's ID and b gets s2's ID.
            if (sureCallJobArgs.getOutputVCFList().size() > 1) {

                for (int i = 1; i < sureCallJobArgs.getOutputVCFList().size(); i++) {

                    String pairVcfLocation = new File(sureCallJobArgs.getOutputVCFList().get(i)).getParentFile().getAbsolutePath();
                    String pairResultFile = pairVcfLocation + File.separator + ((AbstractSureCallDataFile) dataList.get(i - 1)).getSampleInfo().getSampleID() + "_" + jobID + ".vcf";

                    getVcfFileList().add(sureCallJobArgs.getOutputVCFList().get(i));
                    getAnnotatedOutPutFileList().add(pairResultFile);
                }
            }
            // Only the numeric analysis types 0 and 3 may add the intermediate site VCF as one
            // more input.
            if (sureCallJobArgs.getAnalysisType() == 0 || sureCallJobArgs.getAnalysisType() == 3) {
                ExtendedHashMap prop = sureCallJobArgs.getJobArguements().getJobProperties();
                boolean isSiteSelected = false;
                // The property must hold a Boolean object, since it is cast directly.
                if (prop.containsKey("IS_SITE_SELECTED_FOR_ANALYSIS")) {
                    isSiteSelected = (Boolean) prop.get("IS_SITE_SELECTED_FOR_ANALYSIS");
                }
                if (isSiteSelected) {
                    String siteVcfPath = (String) prop.get("INTERMEDIATE_SITE_VCF_FILE");
                    // The contains check stops the site VCF being queued twice; the flag is set
                    // only when it is added, so afterStep removes exactly this entry.
                    if (!vcfFileList.contains(siteVcfPath)) {
                        vcfFileList.add(siteVcfPath);
                        // The site result is always named KnownVariantsResult.vcf, in the site
                        // VCF's own folder.
                        String siteResultFile = new File(siteVcfPath).getParentFile().getAbsolutePath() + File.separator + "KnownVariantsResult.vcf";
                        getAnnotatedOutPutFileList().add(siteResultFile);
                        setSiteSelectedForAnalysis(isSiteSelected);
                    }

                }

            }
        }

        ncbiProp = MutationJobUtil.getNCBIconfigProperties();

        // These three initialisers fill config, scRulesfactory and trackFilterAnnotator, which
        // getKsDataConveyor later hands to every conveyor.
        initializeEffectConfig(jobArguments);
        initializeCatRulesFactory();
        // Below function shall initialise one track based annotator
        // that shall run as filter
        initTrackFilterAnnotator();

        // Failures writing the version detail files are only logged, so annotation continues
        // without them.
        try {
            MASTRAnnotationUtil.createAnnotationSourceVersionDetailsFile(jobID, ncbiProp, jobArguments.getJobFolder());
            MASTRAnnotationUtil.createKSVersionDetailsFile(jobID, ncbiProp, jobArguments.getJobFolder());
        } catch (Exception e) {
            e.printStackTrace();
            objLogger.debug("Error while creating AnnotationSourceVersionDetails File:" + e.getMessage());
        }
        objLogger.debug(PipelineUtil.getDebugMsg(1131, "beforeStep"));
    }

    @Override
    public RepeatStatus execute(StepContribution arg0, ChunkContext arg1) throws Exception {
        objLogger.debug(PipelineUtil.getDebugMsg(1130, "execute"));

        // Walks both lists by the same index; a null or missing input is skipped, so its output
        // file is never created.
        for (int index = 0; index < getVcfFileList().size(); index++) {
            String vcfFile = getVcfFileList().get(index);
            String outFile = getAnnotatedOutPutFileList().get(index);
            if (vcfFile != null) {
                if (new File(vcfFile).exists()) {
                    getAnnotationsForVCF(vcfFile, outFile, this.ncbiProp);
                }
            }
        }
        // Checked only after every file has been processed; when it is absent the step marks
        // annotation as failed rather than throwing.
        Object ANNOTATION_SOURCE_TYPE = getJobArguments().getJobProperties().get("ANNOTATION_SOURCE_TYPE");
        if (ANNOTATION_SOURCE_TYPE != null) {

            ConsoleWriter.writeToFile(true, AnnotationSourceType.getAnnotationType(ANNOTATION_SOURCE_TYPE, true));
            ConsoleWriter.writeToFile(true, Messages.getMessage(151969) + " " + Messages.getMessage(150462));
        } else {
            annotationFailed = true;
        }

        objLogger.debug(PipelineUtil.getDebugMsg(1131, "execute"));
        // FINISHED makes the tasklet run once.
        return RepeatStatus.FINISHED;
    }

    @Override
    public ExitStatus afterStep(StepExecution arg0) {
        try {

            // Passed to the converter: false for tumor and trio analyses, true otherwise.
            boolean iSDNA = true;
            if (jobArguments.getAnalysisType() == AnalysisType.TUMOR || jobArguments.getAnalysisType() == AnalysisType.TRIO) {
                iSDNA = false;
            }

            // Drops the KnownVariantsResult entry, the last in the list, so no report or converted
            // VCF is made for the site file. Its variants are already present in the main VCF.
            if (isSiteSelectedForAnalysis() && getAnnotatedOutPutFileList().size() > 1) {
                //remove KnownVariants result file from list as site contains in actual vcf file for which report and xml file is needed to generate
                getAnnotatedOutPutFileList().remove(getAnnotatedOutPutFileList().size() - 1);
            }

            // Conversion proceeds when annotation did not fail, or otherwise when the first input
            // VCF path ends with "input1.vcf".
            if (!annotationFailed || (getVcfFileList().get(0).endsWith("input1.vcf") && vcfFileList != null && getVcfFileList().get(0) != null)) {
                ArrayList<String> outputAnnotatedVCFList = new ArrayList<>();
                // Boolean.valueOf gives false for a missing property, so conversion happens only
                // when CONVERT_VCF_IN_ANNOTATION is set to true.
                if (Boolean.valueOf(PipelineUtil.getProperty("CONVERT_VCF_IN_ANNOTATION"))) {
                    for (int x = 0; x < getAnnotatedOutPutFileList().size(); x++) {
                        ArrayList<String> arguments = new ArrayList<String>();
                        // Converter arguments, in order: the variant kind "SNP", the export
                        // format, the annotated input path and the converted output path.
                        arguments.add("SNP");
                        arguments.add(PipelineUtil.getProperty("VCF_EXPORT_FORMAT"));
                        File vcfFilePath = new File(getAnnotatedOutPutFileList().get(x));
                        arguments.add(vcfFilePath.getAbsolutePath());

                        // Converted files go to the job folder with "_VCF_4_2" before the
                        // extension: "S1_123.vcf" becomes "S1_123_VCF_4_2.vcf". A name with no dot
                        // makes substring throw, which ends conversion at the catch below.
                        String outputVcfFile = sureCallJobArgs.getJobArguements().getJobFolder() + File.separator + vcfFilePath.getName().substring(0, vcfFilePath.getName().lastIndexOf(".")) + "_VCF_4_2.vcf";
                        arguments.add(outputVcfFile);
                        List<String> dictContent = GenomeBuildUtil.getDictFileContent(sureCallJobArgs.getJobArguements().getGenomeBuild());
                        String[] args = arguments.toArray(new String[arguments.size()]);
                        FormatConverter.convertVCF(args, false, dictContent, iSDNA);
                        // Keeps the converted list in the same order as annotatedOutPutFileList.
                        outputAnnotatedVCFList.add(x, new File(sureCallJobArgs.getJobFolderPath(), new File(outputVcfFile).getName()).getAbsolutePath());
                    }
                    // Replaces the job's output VCF list, so later steps see the converted files
                    // instead of the original inputs.
                    sureCallJobArgs.setOutputVCFList(outputAnnotatedVCFList);
                }
            }
        } catch (Exception e) {
            // Any error is only printed; the step still reports COMPLETED.
            e.printStackTrace();
        }
        return ExitStatus.COMPLETED;
    }

    private void getAnnotationsForVCF(String vcfFile, String outFile, Properties ncbiProp) throws IOException {

        // Each file gets its own pool, which is shut down before this method returns.
        ForkJoinPool fjpool = initializeForJoinPool();
        VcfFileIterator vcfIterator = new VcfFileIterator(vcfFile);

        CountDownLatch latchForFileInit = new CountDownLatch(1);
        BufferedWriter writer = new BufferedWriter(new FileWriter(outFile));
        // Copies the header up to and including the "#CHROM" line, which leaves the iterator
        // positioned at the first data record for the conveyor.
        writeVCFHeaders(vcfIterator, writer);
        objLogger.debug("CreatedWriter" + outFile);
        // Released after the header is written, so the generator, which receives this latch, can
        // tell the output file is ready.
        latchForFileInit.countDown();

        CountDownLatch latch = new CountDownLatch(1);
        List<ChangeEffectResutStats> stats = new ArrayList<ChangeEffectResutStats>();
        KnowledgeServiceDataConveyor dc = getKsDataConveyor(fjpool, vcfIterator, writer, stats, ncbiProp);
        // compute is called directly, so the generator starts on the calling thread, and the
        // conveyor gives it the pool for other work.
        KnowledgeServerReportGenerator task = new KnowledgeServerReportGenerator(1, latchForFileInit, latch, dc);
        task.compute();
        try {
            // Blocks until latch reaches zero; nothing in this method counts it down, so it relies
            // on the generator to release it.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Stats are merged only after the latch opens, when the workers have added their results
        // to the list.
        updateStats(stats);
        // The pool is drained before the writer is flushed and closed, so no worker still writes
        // to a closed file.
        shutdownPool(fjpool);
        writer.flush();
        writer.close();

    }
    
    private void initializeEffectConfig(JobArguments parameter) {
        System.out.println("Init - SnpEffectPredictor ");
        String configPath = (String) parameter.getJobProperties().get("COMMON_STORAGE_DIR");
        // The same effects config path is read as properties in getConfig and passed to the Config
        // constructor.
        this.effectsConfig = sureCallJobArgs.getEffectsConfig();
        config = getConfig(configPath, this.effectsConfig, parameter.getGenomeBuild());
        getConfig().loadSnpEffectPredictor();

        // Use 5000 bases up/down stream
        getConfig().getSnpEffectPredictor().setUpDownStreamLength(5000);

        // The forest is built after the up/down stream length is set.
        getConfig().getSnpEffectPredictor().buildForest();
        objLogger.debug("Init - Complete SnpEffectPredictor ");
    }

    private void initializeCatRulesFactory() {

        objLogger.debug("Init - SnpEffectPredictor ");
        // A serialized map of category name to attribute list; each value is parsed again into a
        // list. A null or blank setting gives an empty Categories.
        String sureCallCat = analysisMethod.getParamMap().getProperty(IParameters.CATAGORY_NAME_AND_ATTRIBUTE_LIST_MAP_STRING);
        Map<String, List<String>> catNameToAttributesMap = new HashMap<String, List<String>>();
        List<String> attributes;
        LinkedHashMap<String, List<String>> catNameToAttributesMap1 = new LinkedHashMap<String, List<String>>();
        if (sureCallCat != null && !sureCallCat.trim().isEmpty()) {
            String catData = sureCallCat;
            Map<String, String> catNameToAttribute1 = PipelineUtil.convertStringToMap(catData);

            for (final Map.Entry<String, String> entry : catNameToAttribute1.entrySet()) {

                String key = entry.getKey();
                attributes = PipelineUtil.convertStringToList(entry.getValue());
                catNameToAttributesMap1.put(key, attributes);

            }
        }
        // Always replaces the rules factory, even when no categories were configured.
        setScRulesfactory(new SureCallRulesFactory(new Categories(catNameToAttributesMap1)));
        objLogger.debug("Init - Complete Rulesfactory ");
    }

    private Config getConfig(String configPath, String effFile, String genomeBuild) {
        Properties properties = new Properties();
        try {
            // A read failure is only printed, leaving the properties empty.
            properties.load(new FileReader(effFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A data directory resolved from the genome reference takes precedence over the config
        // file's data_dir. The Config constructors receive the effectsConfig field, which
        // initializeEffectConfig sets to the same path as effFile.
        String DataDir = MutationPipelineUtil.getDataDirPath(sureCallJobArgs.getGenomeReference());
        if (DataDir != null) {
            return new Config(genomeBuild, effectsConfig, DataDir);
        }
        String DBLOCATION = properties.getProperty("data_dir");
        File fileDataDir = new File(DBLOCATION);

        // db Not found.
        if (!fileDataDir.exists() && !Gpr.isURL(DBLOCATION)) {
            DBLOCATION = DBLOCATION.substring(DBLOCATION.indexOf("GenomeReferences") - 1, DBLOCATION.length());

            DBLOCATION = configPath + DBLOCATION;

            return new Config(genomeBuild, effectsConfig, DBLOCATION);

        }

        // Otherwise Config takes its data location from the effects config itself.
        return new Config(genomeBuild, effectsConfig);

    }

    /**
     * Builds a filtering track annotator only when indel realignment is on, track filtering is on,
     * and the selected track resolves to a non-empty value for the job's genome build.
     */
    private void initTrackFilterAnnotator() {
        JobArguments args = getSureCallJobArgs().getJobArguements();
        AnalysisMethod meth = getAnalysisMethod();
        Properties paramMap = meth.getParamMap();
        boolean isIndelRealignmentEnabled = false;
        Object indelRealignmentFlag = paramMap.get(IParameters.INDEL_CALLING_REALIGNMENT_FLAG);
        if (null != indelRealignmentFlag) {
            try {
                isIndelRealignmentEnabled = Boolean.valueOf(indelRealignmentFlag.toString());

                if (isIndelRealignmentEnabled) {
                    boolean isTrackBasedFilter = false;
                    Object trackBasedFilterFilterflag = paramMap.get(IParameters.FILTER_TRACK_FLAG);
                    if (null != trackBasedFilterFilterflag && (boolean) Boolean.valueOf(trackBasedFilterFilterflag.toString())
                            && !GenomeBuildUtil.getValueForGenomeBuild(paramMap.getProperty(IParameters.SELECTED_TRACK_TO_FILTER), args.getGenomeBuild()).equalsIgnoreCase("")) {
                        isTrackBasedFilter = true;
                        Object selected_track_to_filter = paramMap.get(IParameters.SELECTED_TRACK_TO_FILTER);
                        Object selected_track_folder_path_to_filter = paramMap.get(IParameters.SELECTED_TRACK_FOLDER_PATH_TO_FILTER);
                        Object selected_track_columns_for_annotations = paramMap.get(IParameters.SELECTED_TRACK_COLUMNS_FOR_ANNOTATIONS);
                        // Both the track and its folder path must be non-empty. A null columns
                        // entry throws at toString, the catch below swallows it, and no filter
                        // annotator is set.
                        if (selected_track_to_filter != null && !selected_track_to_filter.toString().isEmpty() && selected_track_folder_path_to_filter != null && !selected_track_folder_path_to_filter.toString().isEmpty()) {

                            String selected_track = selected_track_to_filter.toString();
                            String selected_track_folder_PATH = selected_track_folder_path_to_filter.toString();
                            String selected_track_columns = selected_track_columns_for_annotations.toString();

                            Object iTracksDecision = null;
                            if (selected_track != null && selected_track_folder_PATH != null) {
                                Properties props = new Properties();
                                props.put("GENOME_BUILD", args.getGenomeBuild());
                                props.put(IParameters.SELECTED_TRACK_FOR_ANNOTATIONS, selected_track);
                                props.put(IParameters.SELECTED_TRACK_COLUMNS_FOR_ANNOTATIONS, selected_track_columns);
                                // Track folder is passed as "<build>::<parent folder of the
                                // resolved track>"; build hg19 with track "/tracks/x/a.bed" gives
                                // "hg19::/tracks/x".
                                String trackFolderPath = getSureCallJobArgs().getJobArguements().getGenomeBuild() + "::" + new File(GenomeBuildUtil.getValueForGenomeBuild(selected_track_folder_PATH, args.getGenomeBuild()))
                                        .getParentFile().getAbsolutePath();
                                props.put(IParameters.SELECTED_TRACK_FOLDER_PATH_FOR_ANNOTATIONS, trackFolderPath);
                                IAnnotator ann = this.annotatorFactory.getTrackAnnotator(props);

                                objLogger.debug("Init - Complete Track Annotator ");
                                this.setTrackFilterAnnotator(ann);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure leaves trackFilterAnnotator unset, and the step goes on without
                // track filtering.
                objLogger.debug("Init - Fail Track Annotator ");
            }

        }

    }

    /**
     * Copies header lines to the writer until the column header line, end of input, or an iterator
     * that is no longer ready, then writes the line that stopped the loop.
     */
    private void writeVCFHeaders(VcfFileIterator vcfIterator, BufferedWriter writer) throws IOException {
        String line = "";
        if (vcfIterator.ready()) {
            line = vcfIterator.readLine();
        }
        while (line != null && !line.startsWith("#CHROM\tPOS\tID\tREF\tALT\tQUAL") && vcfIterator.ready()) {
            writer.write(line + "\n");
            line = vcfIterator.readLine();
        }
        // Written after the loop so the "#CHROM" column header itself reaches the output.
        writer.write(line + "\n");
        writer.flush();
    }

    /**
     * Folds every non-null stats object into the first non-null one with merge, which changes that
     * first object, then logs effect and functional class counts.
     */
    private void updateStats(List<ChangeEffectResutStats> statsList) {
        try {
            if (statsList.size() > 0) {
                ChangeEffectResutStats stats = null;
                for (ChangeEffectResutStats pStats : statsList) {
                    if (pStats != null) {
                        if (stats == null) {
                            stats = pStats;
                        } else {
                            stats.merge(pStats);
                        }
                    }
                }

                if (stats != null) {
                    StringBuffer statsStr = new StringBuffer();
                    if (stats.getCountByEffect() != null && stats.getCountByEffect().getTypeList() != null && stats.getCountByEffect().getTypeList().size() > 0) {
                        StringBuffer sb = new StringBuffer();

                        sb.append("Effect Summary: (");
                        for (String type : stats.getCountByEffect().getTypeList()) {
                            sb.append(type + ": " + stats.getCountByEffect().get(type) + ", ");
                        }
                        // Replaces the trailing ", " with ")": types A=3 and B=1 give "Effect
                        // Summary: (A: 3, B: 1)".
                        sb.replace(sb.length() - 2, sb.length(), ")");
                        ConsoleWriter.writeToFile(true, sb.toString());
                    }
                    if (stats.getCountByFunctionalClass() != null && stats.getCountByFunctionalClass().getTypeList() != null && stats.getCountByFunctionalClass().getTypeList().size() > 0) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("FunctionalClass Summary Based On Effect: (");

                        for (String type : stats.getCountByFunctionalClass().getTypeList()) {
                            sb.append(type + ": " + stats.getCountByFunctionalClass().get(type) + ", ");
                        }
                        sb.replace(sb.length() - 2, sb.length(), ")");
                        ConsoleWriter.writeToFile(true, sb.toString());

                    }
                }
            }
        } catch (Exception e) {
            // Summary problems are only printed and never stop the step.
            e.printStackTrace();
        }
    }

    /**
     * Uses 8 threads on machines with fewer than 4 cores, otherwise twice the core count: 2 cores
     * gives 8, 4 gives 8, 6 gives 12.
     */
    private ForkJoinPool initializeForJoinPool() {
        //create pool of thread
        int threadCounts = 8;
        int cores = Runtime.getRuntime().availableProcessors();
        if (cores >= 4) {
            threadCounts = 2 * cores;
        }
        return new ForkJoinPool(threadCounts);
    }

    private void shutdownPool(ForkJoinPool fjpool) {
        // Stops new submissions, waits up to 20 seconds, then repeats a 2-second sleep plus a
        // 2-second wait; it returns only once every task has ended, however long that takes.
        fjpool.shutdown();
        boolean done = false;
        try {
            done = fjpool.awaitTermination(20, TimeUnit.SECONDS);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        while (!done) {

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                done = fjpool.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sets static fields on KnowledgeServiceDataConveyor, which apply to every conveyor in the JVM
     * and are overwritten for each file, then wires this step's shared state into a new conveyor.
     */
    private KnowledgeServiceDataConveyor getKsDataConveyor(ForkJoinPool fjpool, VcfFileIterator vcfIterator, BufferedWriter writer, List<ChangeEffectResutStats> stats,
            Properties ncbiProp) {

        // A missing or unparsable TIME_OUT_FOR_WAIT falls back to 10.
        String wait = ncbiProp.getProperty("TIME_OUT_FOR_WAIT", "10");
        try {
            KnowledgeServiceDataConveyor.TIME_OUT_FOR_WAIT = Integer.valueOf(wait);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            KnowledgeServiceDataConveyor.TIME_OUT_FOR_WAIT = 10;
        }
        // The query header is chosen per genome build, with commas turned into tabs: "chr,pos,ref"
        // becomes "chr\tpos\tref\n"; a missing key gives just "\n".
        KnowledgeServiceDataConveyor.MASTR_ANNOTATIONS_QURY = ncbiProp.getProperty("MASTR_ANNOTATIONS_QURY_" + getSureCallJobArgs().getJobArguements().getGenomeBuild(), "").replaceAll(",", "\t") + "\n";
        objLogger.debug("Query header " + KnowledgeServiceDataConveyor.MASTR_ANNOTATIONS_QURY);
        // Any value other than "true", ignoring case, disables waiting; a missing key means true.
        KnowledgeServiceDataConveyor.WAIT_TO_COMPLETE = Boolean.valueOf(ncbiProp.getProperty("WAIT_TO_COMPLETE", "true"));
        // Without this key MAX_ROWS_IN_VCF keeps whatever value it already holds; an unparsable
        // value gives 1000.
        if (ncbiProp.containsKey("MAX_NUM_QUERIES_TO_PROCESS")) {//Each query is per variant
            String max_Batches = (String) ncbiProp.get("MAX_NUM_QUERIES_TO_PROCESS");
            try {
                KnowledgeServiceDataConveyor.MAX_ROWS_IN_VCF = Integer.valueOf(max_Batches);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                KnowledgeServiceDataConveyor.MAX_ROWS_IN_VCF = 1000;
            }
        }

        // A missing key passes null to Integer.valueOf, which throws NumberFormatException, so the
        // limit becomes 3.
        String max_attempts_str = (String) ncbiProp.get(Keys.MAX_ATTEMPT_FOR_FUTURE_GET);
        try {
            KnowledgeServiceDataConveyor.MAX_ATTEMPT_FOR_FUTURE_GET = Integer.valueOf(max_attempts_str);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            KnowledgeServiceDataConveyor.MAX_ATTEMPT_FOR_FUTURE_GET = 3;
        }

        String analysisType = null;
        ExtendedHashMap jobProperties = getSureCallJobArgs().getJobArguements().getJobProperties();
        Object propAnalysisType = jobProperties.get("ANALYSIS_TYPE");
        if (propAnalysisType != null) {
            analysisType = propAnalysisType.toString();
        }
        int chromosomeCount = 1;
        // By default SNPs are reported from the design, except for CYTOSEQ.
        // REPORT_SNP_FROM_TARGETED_REGION inverts this: "true" turns reportFromDesign off.
        boolean reportFromDesign = !getSureCallJobArgs().getJobArguements().getAnalysisType().equals(AnalysisType.CYTOSEQ);
        HashMap<String, String> params = getSureCallJobArgs().getJobArguements().getSureCallDataFile().getAnalysisMethod().getParamHashMap();
        if (params.get("REPORT_SNP_FROM_TARGETED_REGION") != null) {
            reportFromDesign = !Boolean.valueOf(params.get("REPORT_SNP_FROM_TARGETED_REGION"));
        }
        
        // Only an explicit "false" changes the conveyor; any other value leaves its chrM setting
        // as it is.
        String chMflag = ncbiProp.getProperty("DO_NOT_QUERY_FOR_CHR_M", "true");
        
        KnowledgeServiceDataConveyor dataConv = new KnowledgeServiceDataConveyor();
        if (chMflag.equalsIgnoreCase("false"))
            dataConv.setDoNotConsiderChrMDataForQry(false);
        
        dataConv.setNcbiProp(ncbiProp);
        dataConv.setThreadPool(fjpool);
        dataConv.setVcfFileIterator(vcfIterator);
        dataConv.setAnnotatedFileWriter(writer);
        dataConv.setEffectsConfig(this.getEffectsConfig());
        dataConv.setConfig(this.getConfig());
        dataConv.setAnnotatorFactory(this.getAnnotatorFactory());
        dataConv.setSureCallJobArguements(this.getSureCallJobArgs());
        dataConv.setScRulesfactory(this.getScRulesfactory());
        Properties prop = getAnalysisMethod().getParamMap();
        // Adds the genome build to the parameters so the track details passed below carry it.
        prop.put("GENOME_BUILD", getSureCallJobArgs().getJobArguements().getGenomeBuild());
        Object trackAnnotatorflag = prop.get(IParameters.TRACK_BASED_ANNOTATIONS_FLAG);
        if (null != trackAnnotatorflag) {
            try {
                boolean isTrackBasedAnnotator = Boolean.valueOf(trackAnnotatorflag.toString());
                if (isTrackBasedAnnotator
                        && !GenomeBuildUtil
                                .getValueForGenomeBuild(prop.getProperty(IParameters.SELECTED_TRACK_FOR_ANNOTATIONS),
                                        jobArguments.getGenomeBuild()).equalsIgnoreCase("")) {
                    dataConv.setSelectedTrackDetails(prop);
                }
            } catch (Exception e) {
                // track based annotations are optional; ignore failures
            }
        }

        dataConv.setTrackFilterAnnotator(getTrackFilterAnnotator());
        // The view is synchronized because pool threads add to it, and it writes through to the
        // same list that updateStats reads afterwards.
        dataConv.setStats(Collections.synchronizedList(stats));

        // Backbone and spike-in forests are built only for CNV analysis.
        if (analysisType != null && analysisType.equals("CNV")) {
            buildForestForDesignTracks(dataConv);
        } 
        dataConv.setReportSNPFromDesign(reportFromDesign);
        String cytoBandFile = (String) sureCallJobArgs.getJobArguements().getJobProperties().get("CYTOBAND_FILE");
        if (cytoBandFile != null) {
            // The cytoband forest is built with zero padding.
            dataConv.setCytoBandforest(MASTRAnnotationUtil.createForestForBedData(cytoBandFile,0));
        }

        //Initialize the OMIM gene file
        Object geneOmimFile = jobProperties.get("GENE_OMIM_FILE");
        // The conveyor gets the OMIM file only when the job sets it explicitly; the default path
        // from beforeStep is not passed here.
        if (geneOmimFile != null) {
            dataConv.setGeneOMIMFile(geneOmimFile.toString());
        }

        return dataConv;
    }

    /**
     * Builds interval forests from the first sample's backbone and custom design folders and turns
     * on the backbone/spike-in filter; if either folder is missing, the conveyor is left
     * unchanged.
     */
    private void buildForestForDesignTracks(KnowledgeServiceDataConveyor dataConv) {
        System.out.println("Initializing Forest for BackboneSpaikin Annotator");
        objLogger.debug("Initializing Forest for BackboneSpaikin Annotator");
        ISureCallDataFile sureCallDataFile = sureCallJobArgs.getJobArguements().getSureCallDataFile();
        AbstractSureCallDataFile abstractSureCallDataFile = sureCallDataFile.getDataList().get(0);
        ExtendedHashMap designInfo = abstractSureCallDataFile.getDesignInfo();

        if (designInfo != null) {
            String backboneFolder = designInfo.get("BACKBONE_DESIGN_FOLDER_PATH") == null ? null : designInfo.get("BACKBONE_DESIGN_FOLDER_PATH").toString();
            String customDesignFolder = designInfo.get("CUSTOM_DESIGN_FOLDER_PATH") == null ? null : designInfo.get("CUSTOM_DESIGN_FOLDER_PATH").toString();

            if (backboneFolder == null || customDesignFolder == null) {
                return;
            }
        
            int regionPadding = 0;
            HashMap<String, String> methodParams = sureCallDataFile.getAnalysisMethod().getParamHashMap();

            try {
                // Padding applies only when REGION_PADDING_FLAG is true; an unparsable
                // REGION_PADDING resets it to 0.
                if (methodParams.get("REGION_PADDING_FLAG") != null
                        && (boolean) Boolean.valueOf(methodParams.get("REGION_PADDING_FLAG"))) {
                    regionPadding = Integer.parseInt(methodParams.get("REGION_PADDING"));
                }
            } catch (NumberFormatException e) {
                regionPadding = 0;
            }

            if (backboneFolder != null && customDesignFolder != null) {
                String backBoneBedFile = getTrackFromJobFolder(backboneFolder);
                String customDesignBedFile = getTrackFromJobFolder(customDesignFolder);
                IntervalForest forestForBackBone = MASTRAnnotationUtil.createForestForBedData(backBoneBedFile, regionPadding);
                IntervalForest forestForSpikin = MASTRAnnotationUtil.createForestForBedData(customDesignBedFile, regionPadding);
                dataConv.setBbIntervalForest(forestForBackBone);
                dataConv.setSpikinIntervalForest(forestForSpikin);
                dataConv.setUseBBSpikinFilter(true);

            }
        }
    }

    /**
     * Returns the design folder's covered file, or its target file when no covered file exists.
     */
    private String getTrackFromJobFolder(String trackFolderPath) {

        File target = DesignUtil.getFileFromDesignFolder(new File(trackFolderPath), CytoSeqDesignFiles.COVERED_FILE);
        if (target == null || !target.exists()) { // Fall back to the target file if the covered file is not available
            target = DesignUtil.getFileFromDesignFolder(new File(trackFolderPath), CytoSeqDesignFiles.TARGET_FILE);
        }
        return target.getAbsolutePath();
    }

    public AnalysisMethod getAnalysisMethod() {
        return analysisMethod;
    }

    public void setAnalysisMethod(AnalysisMethod analysisMethod) {
        this.analysisMethod = analysisMethod;
    }

    public ArrayList<String> getVcfFileList() {
        // Created lazily so beforeStep can add to the list without any prior setup.
        if (vcfFileList == null) {
            vcfFileList = new ArrayList<String>();
        }
        return vcfFileList;
    }

    public String getEffectsConfig() {
        return effectsConfig;
    }

    public void setEffectsConfig(String effectsConfig) {
        this.effectsConfig = effectsConfig;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public SureCallRulesFactory getScRulesfactory() {
        return scRulesfactory;
    }

    public void setScRulesfactory(SureCallRulesFactory scRulesfactory) {
        this.scRulesfactory = scRulesfactory;
    }

    public ArrayList<String> getAnnotatedOutPutFileList() {
        // Created lazily, like vcfFileList, so the two can be filled in parallel.
        if (annotatedOutPutFileList == null) {
            annotatedOutPutFileList = new ArrayList<String>();
        }
        return annotatedOutPutFileList;
    }

    public JobArguments getJobArguments() {
        return jobArguments;
    }

    public void setJobArguments(JobArguments jobArguments) {
        this.jobArguments = jobArguments;
    }

    public IAnnotator getTrackFilterAnnotator() {
        return trackFilterAnnotator;
    }

    public void setTrackFilterAnnotator(IAnnotator trackFilterAnnotator) {
        this.trackFilterAnnotator = trackFilterAnnotator;
    }

    public AnnotatorFactory getAnnotatorFactory() {
        return annotatorFactory;
    }

    public void setAnnotatorFactory(AnnotatorFactory annotatorFactory) {
        this.annotatorFactory = annotatorFactory;
    }

    public boolean isSiteSelectedForAnalysis() {
        return isSiteSelectedForAnalysis;
    }

    public void setSiteSelectedForAnalysis(boolean isSiteSelectedForAnalysis) {
        this.isSiteSelectedForAnalysis = isSiteSelectedForAnalysis;
    }

    public static ConcurrentHashMap<String, String> getGeneMorbidMap() {
        return geneMorbidMap;
    }

    /**
     * Launches a named Spring Batch job through CommandLineJobRunner, with the pipeline context, a
     * TIME parameter that makes each launch's parameters distinct, and the job output folder.
     */
    public static void main(String args[]) throws IOException {
        ApplicationConfig.setApplicationConfigFile("/config/mutationPipeline.properties");
        setupLogger();
        List<String> arguments = new ArrayList<String>();
        arguments.add("/Pipeline-context.xml");
        arguments.add("TestAnnotationJobNew");
        arguments.add("TIME=" + new Date().getTime());
        arguments.add(
                "jobOutputDir=\\\\fileserver.example\\CommonStorage\\WorkflowOutput\\Tumor124_30May2018_19_10_08_666");

        try {
            CommandLineJobRunner.main(arguments.toArray(new String[arguments.size()]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Points log4j2 at process.log in the job folder and redirects standard output and error to
     * output.log and error.log there.
     */
    private static void setupLogger() throws IOException, FileNotFoundException {
        String jobFolderPath="\\\\fileserver.example\\CommonStorage\\WorkflowOutput\\Tumor124_30May2018_19_10_08_666";
        PipelineUtil.configureLog4j2("/config/log4j2.properties", "log4j.appender.MUTATION.Threshold", new File(jobFolderPath, "process.log").getAbsolutePath());
        PrintStream out = new PrintStream(new File(jobFolderPath, "output.log"));
        System.setOut(out);
        PrintStream err = new PrintStream(new File(jobFolderPath, "error.log"));
        System.setErr(err);
    }
    
}
