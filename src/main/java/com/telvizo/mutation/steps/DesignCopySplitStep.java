/*
 * Prepares a design's BED file and its per-chromosome track data, then records the results against
 * the design in GPR_DESIGN_DETAILS. beforeStep reads the job properties into fields and sets
 * DESIGN_STATUS to a message taken from Messages. execute picks the BED file, renames it or copies
 * it into the design folder, and has a DesignImporter split the tracks by chromosome and sort
 * them. It then stores interval sizes and row counts, fills the covered BED, may extend covered
 * regions over exons, and builds tabix indexes. All of this work is skipped when a marker file
 * already exists in the design folder. afterStep logs the elapsed time and marks the import
 * successful.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.entities.design.GPRDesign;
import com.telvizo.genepanel.job.util.MutationJobUtil;
import com.telvizo.genepanel.utility.BedUtil;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.mutation.entityhandlers.DesignImporter;
import com.telvizo.utils.DesignUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class DesignCopySplitStep extends DesginDownloadBasicStep {

    private File designFolder;
    private String bedFileName;
    private String gprDesignId;
    private String designName;
    /**
     * Set from System.nanoTime() in beforeStep so that afterStep can report the step's duration.
     */
    private long start = 0;
    private String jobName;
    private double designType;
    /**
     * Optional list of file paths. When it is non-empty, it replaces the scan of the design folder
     * during chromosome splitting.
     */
    private List<String> downloadedFiles;
    private static Logger objLogger = Logger.getLogger(DesignCopySplitStep.class.getName());

    @Override
    public void beforeStep(StepExecution stepExecution) {
        objLogger.debug("beforeStep Started");
        start = System.nanoTime();
        designFolder = new File((String) jobArgument.getJobProperties().get("DESIGN_FOLDER_PATH"));
        bedFileName = (String) jobArgument.getJobProperties().get("BED_FILE_PATH_STRING");
        gprDesignId = (String) jobArgument.getJobProperties().get("GPR_DESIGN_ID");
        designName = (String) jobArgument.getJobProperties().get("DESIGN_NAME");
        jobName = (String) jobArgument.getJobProperties().get("DESIGN_JOB_NAME");
        downloadedFiles = (List<String>) jobArgument.getJobProperties().get("DOWNLOADED_FILES");
        // The property must hold a Double, or this cast throws. extendOverlappedCoveredRegion and
        // createIndexFiles compare the value with whole numbers.
        designType = (double) jobArgument.getJobProperties().get("DESIGN_TYPE_KEY");
        designDao.updateEntityData(null, "UPDATE_GPR_DESIGN_DETAILS_SET_VALUE_WHERE_ATTRIBUTE_IS_AND_DESIGN_ID_IS", new Object[]{Messages.getMessage(151472), "DESIGN_STATUS", gprDesignId}, null);

    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
        objLogger.debug("execute Started");
        String designFile = "designFile";
        String collapsedFile = "collapse";
        // Fallback chain when the configured path does not exist: designName_alltracks.bed, then
        // designName_target.bed, then designName_covered.bed in the design folder. For example,
        // with designName "P1" the first candidate is "P1_alltracks.bed". The last candidate is
        // kept even if it is also missing.
        if (!(new File(bedFileName).exists())) {
            bedFileName = new File(designFolder, designName + "_alltracks.bed").getAbsolutePath();
            if (!new File(bedFileName).exists()) {
                bedFileName = new File(designFolder, designName + "_target.bed").getAbsolutePath();
            }
            if (!new File(bedFileName).exists()) {
                bedFileName = new File(designFolder, designName + "_covered.bed").getAbsolutePath();
            }
        }

        File bedDesignFile = new File(bedFileName);
        String bedName = bedDesignFile.getName();

        //IF Design File is IN Design Folder Path then Rename File Name with Date
        String updateBedPath = new File(designFolder, bedName).getAbsolutePath() + new Timestamp(System.currentTimeMillis()).getTime() + ".bed";
        // A BED file already inside the design folder is moved to the timestamped name, and the
        // fields then point at the moved file. A covered.bed file from outside only borrows the
        // timestamped name for its copy in the folder.
        if (bedFileName.startsWith(designFolder.getAbsolutePath())) {
            FileUtils.moveFile(new File(bedFileName), new File(updateBedPath));
            bedDesignFile = new File(updateBedPath);
            bedFileName = bedDesignFile.getAbsolutePath();
        } else {
            if (bedName.toLowerCase().endsWith("covered.bed".toLowerCase())) {
                bedName = new File(updateBedPath).getName();
            }
        }
        // For a name ending in ".bed", the extension is ".bed", so the marker file becomes
        // "designFile.bed". With no dot, or a dot only at index 0, the bare names are kept.
        int extensionIndex = bedName.lastIndexOf(".");
        String extension = "";
        if (extensionIndex > 0) {
            extension = bedName.substring(extensionIndex);
            designFile = designFile + extension;
            collapsedFile = collapsedFile + extension;
        }
        //ensure that the files are copied only once.
        File designMarkerFile = new File(designFolder, designFile);
        if (!designMarkerFile.exists()) {
            try {
                // The copy in the design folder uses bedName, which may be the timestamped name
                // chosen above.
                File copyOfOriginalDesignFile = new File(designFolder, bedName);
                if (bedFileName.trim().toLowerCase().endsWith("alltracks.bed")) {
                    if (!copyOfOriginalDesignFile.exists()) {
                        FileUtils.copyFile(bedDesignFile, copyOfOriginalDesignFile);
                    }
                } else {
                    // Copy the files onto the unique path.
                    if (!copyOfOriginalDesignFile.getAbsolutePath().equalsIgnoreCase(bedDesignFile.getAbsolutePath())) {
                        BedUtil.copyFileLineByLine(copyOfOriginalDesignFile, bedFileName);
                    }
                }
                DesignImporter designImporter = new DesignImporter(designFolder.getAbsolutePath(), designName);

                Map<String, Integer> designMap = new HashMap<>();
                objLogger.debug("Tracks getting seggregated by chromosome started");
                if (downloadedFiles != null && !downloadedFiles.isEmpty()) {
                    // For the AIO download job, only downloaded alltracks files are split. Every
                    // other job splits every downloaded file.
                    if (jobName.equalsIgnoreCase("AIO_DESIGN_DOWNLOAD_JOB_NAME")) {
                        downloadedFiles.forEach(file -> {
                            if (file.toLowerCase().endsWith("alltracks.bed")) {
                                designImporter.seggregateFileByChrom(file, null);
                            }
                        });
                    } else {
                        downloadedFiles.forEach(file -> {
                            designImporter.seggregateFileByChrom(file, null); //TODO Needs to seggregate by chromosome?
                        });
                    }
                } else {
                    // Used only when no downloaded files were passed. If the download is complete,
                    // the first alltracks file found in the folder is split. Otherwise every .bed
                    // file in the folder is split under a track folder name resolved from the
                    // track properties.
                    if ((Boolean) designDao.getEntityData(gprDesignId, "IS_DOWNLOAD_COMPLETED", null)) {
                        String[] fileNames = designFolder.list(new BedUtil.DesignFileFilter("alltracks.bed"));
                        if (fileNames != null && fileNames.length != 0) {
                            designImporter.seggregateFileByChrom(new File(designFolder, fileNames[0]).getAbsolutePath(), null);
                        } else {
                            fileNames = designFolder.list(new BedUtil.DesignFileFilter(".bed"));
                            if (fileNames != null && fileNames.length != 0) {
                                for (String fileName : fileNames) {
                                    // Finds the track property values that the file name ends with
                                    // and maps each match back to its key. When several values
                                    // match, the last one wins, and "" is the result when none
                                    // match. For example, an entry Covered=covered.bed and the
                                    // file "P1_covered.bed" give "Covered".
                                    String trackFolderName = (String) designImporter.getTracksProperties().values().stream().filter(o -> fileName.toLowerCase().endsWith(o.toString().toLowerCase())).reduce("", (o1, o2) -> {
                                        return designImporter.getTracksProperties().entrySet().stream().filter(e -> e.getValue().equals(o2.toString())).map(e -> e.getKey()).reduce((o, o3) -> o3).get();
                                    });
                                    designImporter.seggregateFileByChrom(new File(designFolder, fileName).getAbsolutePath(), trackFolderName);
                                }
                            }
                        }
                    } else {
                        // If the download is not complete, the folder copy alone is split as the
                        // "Covered" track, with its name minus ".bed" as the design name.
                        designImporter.setDesignName(copyOfOriginalDesignFile.getName().replace(".bed", ""));
                        designImporter.seggregateFileByChrom(copyOfOriginalDesignFile.getAbsolutePath(), "Covered");
                    }
                }
                objLogger.debug("Tracks getting seggregated by chromosome completed");

                designMap.put("MINIMUM_INTERVAL_SIZE", designImporter.getMinIntervalSize());
                designMap.put("MAXIMUM_INTERVAL_SIZE", designImporter.getMaxIntervalSize());

                // doShutDown is false exactly for the two AIO job names, and is passed to
                // sortChromosomeFiles as given.
                boolean doShutDown = true;
                if (jobName.equals("AIO_DESIGN_IMPORT_JOB_NAME") || jobName.equals("AIO_DESIGN_DOWNLOAD_JOB_NAME")) {
                    doShutDown = false;
                }
                // The row counts from sorting are merged into the same map as the interval sizes.
                // All of these values end up together in ROW_COUNT_MAP.
                Map<String, Integer> rowCountDetails = designImporter.sortChromosomeFiles(doShutDown);
                designMap.putAll(rowCountDetails);

                designMap.put("AnalyzableTarget", designImporter.createAnalyzableTarget());
                // Add interval sizes and row counts to GPR_DESIGN_DETAILS

                addMapToTable(designMap);
                String coveredPath = DesignUtil.getCoveredBed(designFolder.getAbsolutePath()).getAbsolutePath();
                // Called with the marker file first and coveredPath second, the same argument
                // order as the copy of the original design file above. The marker's existence is
                // what the guard at the top of this block checks.
                BedUtil.copyFileLineByLine(designMarkerFile, coveredPath); // TODO May be collapsed File has to be used
                Object isDesignCatalog = jobArgument.getJobProperties().get("IS_DESIGN_CATALOG");
                // A missing IS_DESIGN_CATALOG property is stored and evaluated as "false".
                if (isDesignCatalog == null) {
                    isDesignCatalog = "false";
                }
                designDao.updateEntityData(null, "INSERT_INTO_GPR_DESIGN_DETAILS", new Object[]{gprDesignId, "IS_DESIGN_CATALOG", isDesignCatalog}, null);
                String designDomain = (String) jobArgument.getJobProperties().get("DESIGN_DOMAIN");
                if (designDomain != null) {
                    designDao.updateEntityData(null, "INSERT_INTO_GPR_DESIGN_DETAILS", new Object[]{gprDesignId, "DESIGN_DOMAIN", designDomain}, null);
                }
                extendOverlappedCoveredRegion(coveredPath, Boolean.parseBoolean(isDesignCatalog.toString()));
                // Runs only after every earlier step in this block has succeeded, so an exception
                // leaves the marker writable.
                designMarkerFile.setReadOnly();
                objLogger.debug("creating index files started");
                createIndexFiles();
                objLogger.debug("creating index files completed");
                // Cytoseq download jobs do not get IS_IMPORT_COMPLETED here. afterStep excludes
                // them in the same way.
                if (!jobName.equalsIgnoreCase("CYTOSEQ_DESIGN_DOWNLOAD_JOB_NAME")) {
                    this.updateImportCompletedValue();
                }

            } catch (FileNotFoundException e) {
                // The message is printed and the exception is rethrown, so the step still fails.
                System.err.println(e.getMessage() + " in the specified directory.");
                throw e;
            } catch (IOException e) {
                System.err.println(e.getMessage());
                throw e;
            }
        }
        objLogger.debug("execute Completed");
        return RepeatStatus.FINISHED;
    }

    /**
     * Runs only when EXTEND_COVERED_REGION is true, the design is a catalog design or the catalog
     * check is switched off, and the design type is in the supported list.
     */
    private void extendOverlappedCoveredRegion(String coveredPath, boolean isDesignCatalog) {
        if (Boolean.parseBoolean(PipelineUtil.getProperty("EXTEND_COVERED_REGION", "false"))) {
            boolean skipCatalogValidation = Boolean.parseBoolean(PipelineUtil.getProperty("EXTEND_COVERED_REGION_SKIP_CATALOG_CHECK", "false"));
            if (isDesignCatalog || skipCatalogValidation) {
                // Design types supported for the extension, default "0,2"
                List<Integer> supportedDesignTypes = Arrays.asList(PipelineUtil.getProperty("EXTEND_COVERED_REGION_SUPPORTED_DESIGN_TYPE", "0,2").replaceAll(" ", "").split(",")).stream().map(Integer::parseInt).collect(Collectors.toList());
                if (supportedDesignTypes.contains((int) designType)) {
                    try {
                        objLogger.debug("Extending the covered regions which overlap the exon regions.");
                        // The exon BED path is read from the job property named "Exons.bed".
                        String oldExonFilePath = (String) jobArgument.getJobProperties().get("Exons.bed");
                        ExtendCoveredBedOverLappingExons extendCoveredBedOverLappingExons = new ExtendCoveredBedOverLappingExons(oldExonFilePath, coveredPath);
                        extendCoveredBedOverLappingExons.startFindOverlap();
                    } catch (Exception e) {
                        System.err.println(e.getMessage());
                        objLogger.error("ExtendCoveredBedOverLappingExons process failed", e);
                    }
                }
            }
        }
    }

    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {
        objLogger.debug("afterStep Started");
        long now = System.nanoTime();
        System.out.println("design copy/split/target file generation operation completed in : " + PipelineUtil.formatTime((now - start)));
        // A null stepExecution counts as success. Any failure exception leaves DESIGN_STATUS at
        // the value set in beforeStep.
        if (!jobName.equalsIgnoreCase("CYTOSEQ_DESIGN_DOWNLOAD_JOB_NAME") && (stepExecution == null || stepExecution.getFailureExceptions().isEmpty())) {
            designDao.updateEntityData(null, "UPDATE_GPR_DESIGN_DETAILS_SET_VALUE_WHERE_ATTRIBUTE_IS_AND_DESIGN_ID_IS", new Object[]{"Import Successful", "DESIGN_STATUS", gprDesignId}, null);
        }
        objLogger.debug("afterStep Completed");
        return ExitStatus.COMPLETED;
    }

    private void createIndexFiles() {
        // Tabix indexes are built only for design types 0 and 3.
        if ((designType == 0) || (designType == 3)) {
            MutationJobUtil.createTabIndexFilesForBedFiles(designFolder);
        }
    }

    private GPRDesign getDesign(String designId) {
        return (GPRDesign) designDao.getEntityByID(designId);
    }

    private void updateImportCompletedValue() {
        designDao.updateEntityData(null, "UPDATE_GPR_DESIGN_DETAILS_SET_VALUE_WHERE_ATTRIBUTE_IS_AND_DESIGN_ID_IS", new Object[]{Boolean.TRUE, "IS_IMPORT_COMPLETED", gprDesignId}, null);
    }

    public void updateOriginalDesignFile(File bedDesignFile) {
        // Stores the file's absolute path against this step's gprDesignId, so beforeStep must have
        // run first.
        designDao.updateEntityData(null, "UPDATE_BED_FILE_PATH", new Object[]{bedDesignFile.getAbsolutePath(), gprDesignId}, null);
    }

    /**
     * Each map value is unboxed with Integer.toString, so both interval-size keys must be present.
     * The whole map, interval sizes included, is also stored as one string under ROW_COUNT_MAP.
     */
    private void addMapToTable(Map<String, Integer> map) {
        String rowCountMapString = PipelineUtil.convertMapToString(map);
        designDao.updateEntityData(null, "INSERT_INTO_GPR_DESIGN_DETAILS", new Object[]{gprDesignId, "MINIMUM_INTERVAL_SIZE", Integer.toString(map.get("MINIMUM_INTERVAL_SIZE"))}, null);
        designDao.updateEntityData(null, "INSERT_INTO_GPR_DESIGN_DETAILS", new Object[]{gprDesignId, "MAXIMUM_INTERVAL_SIZE", Integer.toString(map.get("MAXIMUM_INTERVAL_SIZE"))}, null);
        designDao.updateEntityData(null, "INSERT_INTO_GPR_DESIGN_DETAILS", new Object[]{gprDesignId, "ROW_COUNT_MAP", rowCountMapString}, null);
    }

}
