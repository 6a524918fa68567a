/*
 * Runs a translocation caller over each input BAM, then post-processes the results and merges
 * level VCFs found in the job folder into one translocation VCF. beforeStep reads job arguments
 * into fields, and execute and afterStep later use those fields. execute calls
 * InspectorCmdLine.main once per sample, or only for the first sample in AIO jobs. afterStep sets
 * static BatchMain options and runs BatchMain on the first BAM, either through a GRIDSS-configured
 * instance or through BatchMain.main. mergerLevelVCFs then keeps one entry per ID, drops mate-less
 * entries and rewrites the translocation VCF in sorted order.
 */
package com.telvizo.mutation.steps;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.entities.AnalysisMethod;
import com.telvizo.genepanel.job.AnalysisType;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.job.util.VCFEntryComparator;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.AIOSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSingleSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.GenePanelUtility;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.inspector.BatchMain;
import com.telvizo.inspector.InspectorCmdLine;
import com.telvizo.utils.ConsoleWriter;
import com.jidesoft.utils.Lm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class TransLocationStep extends BasicStep {

    static Logger objLogger = Logger.getLogger(TransLocationStep.class.getName());
    /**
     * Paths and sample IDs below are filled by beforeStep; execute and afterStep assume it ran
     * first.
     */
    private String jobFolder;
    private String[] inputBams;
    private String coveredIntervalFile;
    private String assayType;
    private String[] sampleIds;
    /**
     * Kept as text because it is passed straight into the caller's argument list; afterStep parses
     * it with Integer.valueOf, so a non-numeric value throws there.
     */
    private String translocationMinReadLength;
    private boolean translocationFlag;

    @Override
    public void beforeStep(StepExecution stepExecution) {
        objLogger.debug(PipelineUtil.getDebugMsg(1130, "beforeStep"));

        ConsoleWriter.writeToFile(true, Messages.getMessage(152596) + " " + Messages.getMessage(150461));

        String companyName = Messages.getMessage(150758);
        String projectName = Messages.getMessage(150757);
        String key = "YOUR_LICENSE_KEY";

        Lm.verifyLicense(companyName, projectName, key);

        JobArguments jobArguements = this.sureCallJobArgs.getJobArguements();
        ISureCallDataFile sureCallDataFile = jobArguements.getSureCallDataFile();
        // Each element is later cast to AbstractSingleSureCallDataFile and
        // AbstractSureCallDataFile, so a list holding any other type fails with
        // ClassCastException.
        ArrayList sureCallInputFiles = sureCallDataFile.getDataList();
        AnalysisMethod analysisMethod = sureCallDataFile.getAnalysisMethod();

        this.jobFolder = jobArguements.getJobFolder();
        this.inputBams = new String[sureCallInputFiles.size()];
        this.sampleIds = new String[sureCallInputFiles.size()];
        // Design info comes from the first data file only; assay and covered intervals are assumed
        // to be shared by all samples.
        AbstractSureCallDataFile sureCallFile = (AbstractSureCallDataFile) sureCallInputFiles.get(0);
        HashMap designInfoMp = sureCallFile.getDesignInfo();

        this.assayType = (String) designInfoMp.get("ASSAY");
        this.coveredIntervalFile = (String) designInfoMp.get("coveredIntervalsFilePath");

        this.translocationFlag = Boolean.valueOf(analysisMethod.getParamMap().getProperty(IParameters.TRANSLOCATION_FLAG));
        this.translocationMinReadLength = analysisMethod.getParamMap().getProperty(IParameters.MIN_NUM_READS_TRANSLOCATION);

        // Null or blank settings fall back to a threshold of 5 reads.
        if (this.translocationMinReadLength == null || this.translocationMinReadLength.trim().isEmpty()) {
            this.translocationMinReadLength = "5";
        }

        // inputBams[i] and sampleIds[i] stay index-aligned, which execute relies on when it pairs
        // each BAM with its output name.
        for (int i = 0; i < sureCallInputFiles.size(); i++) {
            AbstractSingleSureCallDataFile singleSureCallDataFile = (AbstractSingleSureCallDataFile) sureCallInputFiles.get(i);
            this.inputBams[i] = singleSureCallDataFile.getFilePaths();
            this.sampleIds[i] = ((AbstractSureCallDataFile) sureCallInputFiles.get(i)).getSampleInfo().getSampleID();
        }

        objLogger.debug(PipelineUtil.getDebugMsg(1131, "beforeStep"));

    }

    /**
     * Produces "<jobFolder>/<sampleId>_translocation" with no extension.
     */
    private String getOutputFilePath(String sampleId, String jobFolder) {
        return new File(jobFolder, sampleId + "_translocation").getAbsolutePath();
    }

    private String getOutputTempSVFilePath(String sampleId, String jobFolder) {
        return new File(jobFolder, sampleId + "_tempSV" + ".vcf").getAbsolutePath();
    }

    private String getOutputAseemblyFilePath(String sampleId, String jobFolder) {
        return new File(jobFolder, sampleId + "_assembly" + ".bam").getAbsolutePath();
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext context) throws Exception {
        objLogger.debug(PipelineUtil.getDebugMsg(1130, "execute"));

        // Each iteration builds its own argument list, so settings from one sample never leak into
        // the next.
        if (this.inputBams != null) {
            for (int i = 0; i < this.inputBams.length; i++) {

                // output goes to the job folder.
                String outputFilePath = getOutputFilePath(this.sampleIds[i], this.jobFolder);

                // The list is joined into one string and then split again before the caller runs,
                // so each element is re-tokenised.
                List argumentsList = getArgListForTranslocation(this.coveredIntervalFile, this.inputBams[i], this.translocationMinReadLength, outputFilePath);

                System.out.println(argumentsList.toString());

                // run the translocation caller
                InspectorCmdLine.main(PipelineUtil.convertStringToArray(PipelineUtil.convertListToString(argumentsList)));

                // in case of AIO, there will be only one logical sample.
                if (this.isAIO()) {
                    break;
                }
            }
        }
        objLogger.debug(PipelineUtil.getDebugMsg(1131, "execute"));
        ConsoleWriter.writeToFile(true, Messages.getMessage(152596) + " " + Messages.getMessage(150462));
        return RepeatStatus.FINISHED;
    }

    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {

        // Property keys read through PipelineUtil, plus the job-property names that hold the CCDS
        // and bad-region paths.
        final String GRIDSS_TOOL_NAME = "GRIDSS";
        final String GRIDSS_TOOL_LIM = "GRIDSSLIM";
        final String REALIGN = "REALIGN";
        final String FILTER_MATE_CCDS = "FILTER_MATE_CCDS";
        final String CCDS_FILE_NAME = "CCDSFILENAME";
        final String BADREGIONS_NAME = "BADRegions";

        // The job folder is always the first argument, whichever branch runs below.
        List<String> argumentsList = new ArrayList<>();
        // output must be genrated in job directory.
        argumentsList.add(this.jobFolder);

        AbstractSureCallDataFile sureCallDataFile = sureCallJobArgs.getSureCallInputFile();

        // GRIDSS is on by default, but it is switched off again when no GRIDSS tool path is
        // configured.
        boolean bUseGRIDSS = PipelineUtil.getBooleanProperty(REALIGN, true);
        // Temp SV and assembly paths use the first sample only, which matches the GRIDSS branch
        // processing inputBams[0] alone.
        String gridSSvcfFile = getOutputTempSVFilePath(this.sampleIds[0], this.jobFolder);
        String assemblyBamFile = getOutputAseemblyFilePath(this.sampleIds[0], this.jobFolder);
        String refGenomeFile = sureCallJobArgs.getJobArguements().getGenomeReference();

        String svCaller = PipelineUtil.getProperty(GRIDSS_TOOL_NAME, "");
        // Defaults to 10 when no GRIDSSLIM property is set.
        int nScoreFilterLim = PipelineUtil.getIntProperty(GRIDSS_TOOL_LIM, 10);

        // filtering out fusions whose mates are non-CCDS
        boolean bFilterMateNonCCDS = PipelineUtil.getBooleanProperty(FILTER_MATE_CCDS, false);  // off by default

        // Both paths default to empty strings, so ccdsF below is built even when no CCDS file is
        // configured.
        String strCCDSFullPath = "";
        String strBadRegions = "";
		/* Fetch full path of CCDS files */
        Object objDetails = sureCallJobArgs.getJobArguements().getJobProperties().get(CCDS_FILE_NAME);
        Object objBadRegions = sureCallJobArgs.getJobArguements().getJobProperties().get(BADREGIONS_NAME);
        if (objDetails != null) {
            strCCDSFullPath = (String) objDetails;
        }
        if (objBadRegions != null) {
            strBadRegions = (String) objBadRegions;
        }
        // no CCDS file path, so the mate filter cannot be applied
        if (strCCDSFullPath == null || strCCDSFullPath.isEmpty()) {
            bFilterMateNonCCDS = false;
        }
        File ccdsF = new File(strCCDSFullPath);

        if (svCaller == null || svCaller.isEmpty()) {
            bUseGRIDSS = false;
        }
        boolean reduxConfig = PipelineUtil.getBooleanProperty("REDUX_CONFIG_PARAM", true);
        // These static fields are set before either branch runs, so both the instance and
        // BatchMain.main see the same threshold; for example the default "5" becomes
        // readsThreshold 5.
        BatchMain.reduxConfigParam = reduxConfig;
        BatchMain.readsThreshold = Integer.valueOf(this.translocationMinReadLength);


        // The GRIDSS branch post-processes the first BAM itself, so the main BatchMain.main call
        // below is skipped when it runs.
        boolean bGRIDSSBranch = sureCallDataFile instanceof AIOSureCallDataFile && bUseGRIDSS;
        if (bGRIDSSBranch) {

            // GRIDSS branch arguments end up as [jobFolder, "aio", "r", firstBam].
            argumentsList.add("aio");
            argumentsList.add("r");
            // initialize batch main
            BatchMain bTask = new BatchMain(inputBams[0], gridSSvcfFile, assemblyBamFile, gridSSvcfFile, refGenomeFile, svCaller);
            argumentsList.add(this.inputBams[0]);
            // trying to get hold of the gene track that got passed to AIO.
            Path geneDataFilePath = getGeneDataFilePath(this.sureCallJobArgs.getJobArguements().getSureCallDataFile());
            if (geneDataFilePath != null) {
                bTask.setGenes(geneDataFilePath.toAbsolutePath().toString());
            }
            bTask.setLimit(nScoreFilterLim);
            bTask.setReportPartnerInCCDSOnly(bFilterMateNonCCDS);
            bTask.setCcdsFile(ccdsF);

            // If Process throws IOException, the same argument array is retried through
            // BatchMain.main; only a second failure fails the step.
            try {
                bTask.Process(argumentsList.toArray(new String[0]));
            } catch (IOException e) {
                e.printStackTrace();

                String[] args1 = argumentsList.toArray(new String[0]);
                try {
                    BatchMain.main(args1);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return ExitStatus.FAILED;
                }
            }
        }


        // This BatchMain.main call runs for every sample type when the GRIDSS branch did not run.
        if (!bGRIDSSBranch) {
            // Non-GRIDSS arguments are just [jobFolder, firstBam].
            argumentsList.add(this.inputBams[0]);
            String[] args = argumentsList.toArray(new String[0]);
            try {
                BatchMain.main(args);
            } catch (IOException e) {
                e.printStackTrace();
                return ExitStatus.FAILED;
            }
        }

        // Merging runs after either branch; its failure alone turns an otherwise successful step
        // into FAILED.
        boolean status = this.mergerLevelVCFs();
        if (!status) {
            return ExitStatus.FAILED;
        }

        return ExitStatus.COMPLETED;
    }


    /**
     * Returns null when the design info has no non-blank AIO_DESIGN_GENE_TRACK; the caller then
     * sets no gene track.
     */
    private Path getGeneDataFilePath(ISureCallDataFile sureCallDataFile) {

        // Reads only the first data file's design info, the same one beforeStep uses.
        final String AIO_DESIGN_GENE_TRACK = "AIO_DESIGN_GENE_TRACK";
        AbstractSureCallDataFile firstDataFile = sureCallDataFile.getDataList().get(0);
        HashMap designInfo = firstDataFile.getDesignInfo();
        Object value = designInfo.get(AIO_DESIGN_GENE_TRACK);
        File decompFile = null;
        Path path = null;

        if (value != null && !value.toString().trim().isEmpty()) {
            decompFile = new File(value.toString());
            if (decompFile != null) {
                path = decompFile.toPath();
            }
        }
        return path;
    }


    /**
     * Builds the final translocation VCF from level VCFs. It first copies the existing
     * translocation VCF to "<name>_sioutput.vcf", then loads every "level*.vcf" in the job folder.
     * For each variant ID it keeps the entry from the highest level. It then drops mate-less
     * entries, sorts the rest with VCFEntryComparator, overwrites the translocation VCF and copies
     * it to ".vcf.backup". Returns false only when writing the merged file fails; copy failures
     * are printed and ignored.
     */
    private boolean mergerLevelVCFs() {
        boolean status = true;
        // get vcf file
        String vcfFilePath = this.getTranslocationVCFFilePath();
        if (vcfFilePath != null && ! vcfFilePath.isEmpty())
        {
        	try {
				// The copy keeps the pre-merge contents, because the same path is overwritten
				// below.
				FileUtils.copyFile(new File(vcfFilePath), new File(vcfFilePath.replaceAll(".vcf$", "_sioutput.vcf")));
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        

        // get level vcf files
        File[] levelVcfFiles = this.getTranslocationLevelVCFs();

        // maintain distinct list of vcf entries.
        Map<String, VcfEntry> vcfEntriesMap = new HashMap<>();

        // read leve vcf files and get all vcf entries.

        String vcfHeader = null;

        if (levelVcfFiles != null && levelVcfFiles.length > 0) {

            for (int i = 0; i < levelVcfFiles.length; i++) {
                int level = 0;
                String filePath = levelVcfFiles[i].getAbsolutePath();
                // filename format: "level1.vcf", "level2.vcf", ...
                String fileName = levelVcfFiles[i].getName().replaceAll("level", "").replaceAll("vcf", "");
                // Worked example: "level12.vcf" becomes "12." after both replacements, and
                // dropping the last character leaves "12". A name that does not parse leaves level
                // at 0.
                fileName = fileName.trim().substring(0, fileName.length() - 1);
                try {
                    level = Integer.valueOf(fileName);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                VcfFileIterator vcffile = new VcfFileIterator(filePath);
                List<VcfEntry> vcfEntryList = vcffile.load();

                if (vcfHeader == null) {
                    vcfHeader = vcffile.getHeader();
                }

                for (VcfEntry vcfEntry : vcfEntryList
                        ) {
                    // add level info
                    vcfEntry.addInfo("level", level + "");
                    if (vcfEntriesMap.containsKey(vcfEntry.getId())) {
                        int currentLevel = 0;
                        try {
                            currentLevel = Integer.valueOf(vcfEntriesMap.get(vcfEntry.getId()).getInfo("level"));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // Only a strictly higher level replaces the stored entry: an ID seen at
                        // level 1 and then level 3 keeps the level 3 entry, and equal levels keep
                        // the first one read.
                        if (currentLevel < level) {
                            vcfEntriesMap.put(vcfEntry.getId(), vcfEntry);
                        }
                    } else {
                        vcfEntriesMap.put(vcfEntry.getId(), vcfEntry);
                    }
                }
            }
        }

        // Runs even when no level files exist; with an empty map the output file is left
        // untouched.
        this.polishMate(vcfEntriesMap);

        // sort distinct vcf entries and write them into final vcf file.
        if (vcfEntriesMap.size() > 0) {
            try {
                // The merged output overwrites the translocation VCF found earlier, and the header
                // is written before the first entry.
                BufferedWriter writer = new BufferedWriter(new FileWriter(vcfFilePath));
                // write vcf header
                writer.write(vcfHeader);

                List<VcfEntry> vcfEntryList = new ArrayList<>();
                vcfEntryList.addAll(vcfEntriesMap.values());
                Collections.sort(vcfEntryList, new VCFEntryComparator());

                for (VcfEntry vcfEntry : vcfEntryList
                        ) {
                    // Each entry is preceded by a newline, so the file ends without a trailing
                    // newline.
                    writer.write("\n");
                    writer.write(vcfEntry.toString());
                }
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
                status = false;
            }
            
            try {
				FileUtils.copyFile(new File(vcfFilePath), new File(vcfFilePath.replaceAll(".vcf$", ".vcf.backup")));
			} catch (IOException e) {
				e.printStackTrace();
			}
            
        }

        return status;
    }


    /**
     * remove vcf entries that have a MATEID but are not named as a mate by any entry
     */
    private void polishMate(Map<String, VcfEntry> map) {
        // with holds IDs of entries that declare a MATEID, and mates holds every ID named in any
        // MATEID list.
        Set<String> with = new HashSet<String>();
        Set<String> mates = new HashSet<String>();

        for (String id : map.keySet()) {
            if (!map.get(id).getInfo().containsKey("MATEID")) continue;
            with.add(id);

            List<String> temp = new ArrayList<String>();
            // MATEID can list several mates separated by commas; each one counts as referenced.
            Collections.addAll(temp, map.get(id).getInfo("MATEID").split(","));
            for (String mate : temp) {
                mates.add(mate);
            }
        }

        // Worked example: A has MATEID=B and B has no MATEID, so with={A}, mates={B}, toDrop={A},
        // and A is removed while B stays. Both sets are built before anything is removed, so one
        // pass only drops entries that no entry in the original map names.
        Set<String> toDrop = new HashSet<String>(with);
        toDrop.removeAll(mates);

        for (String id : toDrop) map.remove(id);
    }

    private String getVCFHeader(String vcfFilePath) {
        return null;
    }

    /**
     * Matches names such as "level1.vcf"; returns null if the job folder cannot be listed.
     */
    private File[] getTranslocationLevelVCFs() {

        File job = new File(jobFolder);

        return job.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.startsWith("level") && name.endsWith(".vcf")) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Returns the first "*_translocation.vcf" in the job folder, or null when there is none or the
     * folder cannot be listed. If several exist, the one chosen follows listFiles order.
     */
    private String getTranslocationVCFFilePath() {
        String vcfFilePath = null;
        File job = new File(jobFolder);

        File[] vcfFiles = job.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.endsWith("_translocation.vcf")) {
                    return true;
                }
                return false;
            }
        });

        if (vcfFiles != null && vcfFiles.length > 0) {
            vcfFilePath = vcfFiles[0].getAbsolutePath();
        }

        return vcfFilePath;
    }

    /**
     * Argument order is: an optional -A pair, then fixed option pairs, with -m carrying
     * minNumReads, then -l with the interval file, and finally the input BAM and output path as
     * the last two positionals.
     */
    private List<String> getArgListForTranslocation(String coveredIntervalFile, String inputBam, String minNumReads, String outputFilePath) {
        List<String> argumentsList = new ArrayList<>();
        
        final String BUILD_38 = "hg38";
        String buildWithBWAToUse = sureCallJobArgs.getJobArguements().getGenomeBuild();
        // For builds other than hg38, the caller gets an external BWA command via -A: the aligner
        // path with "mem" and the job's reference genome. A null aligner path makes bwa.exe
        // resolve relative to the working directory.
        if(!buildWithBWAToUse.equalsIgnoreCase(BUILD_38 )) {
        	
        	String bWAPath = GenePanelUtility.getGeneAlignerPath();
        	if(bWAPath != null)
        		bWAPath += "/BWA_MEM";
            File bwaFile = new File(bWAPath, "bwa.exe");
			// the job's reference genome
            String strFastaPath = this.sureCallJobArgs.getGenomeReference();
            
            argumentsList.add("-A");
            // Worked example: a non-hg38 build gives "-A" followed by one string
            // "<alignerPath>/BWA_MEM/bwa.exe mem <fasta>", which is split again after the list is
            // joined.
            String bwaStr = bwaFile.getAbsolutePath() + " mem " + strFastaPath;
            argumentsList.add(bwaStr);
        	
        }
        
        argumentsList.add("-Q");
        argumentsList.add("30");

        argumentsList.add("-M");
        argumentsList.add("3");

        argumentsList.add("-m");
        argumentsList.add(minNumReads);
        argumentsList.add("-O");
        argumentsList.add("15");
        argumentsList.add("-D");
        argumentsList.add("30");
        argumentsList.add("-F");
        argumentsList.add("15");
        argumentsList.add("-l");
        argumentsList.add(coveredIntervalFile);
        argumentsList.add(inputBam);
        argumentsList.add(outputFilePath);

        return argumentsList;

    }

    /**
     * Any exception while reading the analysis type is treated as not AIO, so execute then loops
     * over every sample.
     */
    private boolean isAIO() {
        try {
            if (!AnalysisType.AIO.equals(sureCallJobArgs.getJobArguements().getAnalysisType())) {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Runs only the level-VCF merge against a fixed job folder and prints its result;
     * sureCallJobArgs is not set.
     */
    public static void main(String[] args) {
        TransLocationStep step = new TransLocationStep();
        step.jobFolder = "E:\\IssueTracking\\287483\\Output\\third_change0";
        System.out.println(step.mergerLevelVCFs());
    }
}
