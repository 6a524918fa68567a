/*
 * Annotates the VCF entries held by this annotator by overlapping them with intervals read from
 * tab-separated annotation files and merging column values from those files into each entry's INFO
 * fields. startAnnotationProcess first checks with checkForFile that a custom track or a non-empty
 * annotation folder is present, and then runs annotate. annotate makes several passes: the design
 * file, each folder file whose name matches the clinical, COSMIC or RefSeq pattern, and finally
 * the selected custom track. Each pass calls readFile to load markers into the shared list, calls
 * build to put them into snpEffectPredictor, intersects every entry with the result, and replaces
 * the entry list with the updated entries. Because list, snpEffectPredictor and trackColumnNames
 * are shared between these methods, readFile must run before build, and build must run before any
 * intersects call.
 */
package com.telvizo.variants.Algorithms;

import ca.mcgill.mcb.pcingola.fileIterator.GenericMarkerFileIterator;
import ca.mcgill.mcb.pcingola.interval.GenericMarker;
import ca.mcgill.mcb.pcingola.interval.Genome;
import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.interval.Markers;
import ca.mcgill.mcb.pcingola.snpEffect.SnpEffectPredictor;
import ca.mcgill.mcb.pcingola.util.Timer;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.utility.BamUtil;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.mutation.steps.annotations.IAnnotator.AnnotationFileType;
import com.telvizo.utils.ConsoleWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import scala.actors.threadpool.Arrays;

/**
 * The VCF entries, the column-to-INFO maps (designVCFFields, clinicalFieldsToAdd,
 * cosmicFieldsToAdd, refSeqFieldsToAdd) and helpers such as parseHGVS, AddPValue and
 * writeToVCFFile are not declared here, so they are inherited from AbstractAnnotator.
 */
public class AnnotatorForFile extends AbstractAnnotator {
    /** Logger object */
    private static Logger objLogger = Logger.getLogger(AnnotatorForFile.class.getName());

    /**
     * Markers of the file that was read most recently. Each readFile call replaces this list, and
     * build then loads it into the predictor.
     */
    private ArrayList<GenericMarker> list;

    /**
     * One Genome is shared by every SnpEffectPredictor that annotate creates.
     */
    private Genome genome = new Genome("genome");

    /**
     * The design pass uses this first instance. annotate replaces it with a fresh predictor before
     * each folder file and before the custom track, so intervals from an earlier file are never
     * matched again.
     */
    private SnpEffectPredictor snpEffectPredictor = new SnpEffectPredictor(genome);
    /**
     * Tab-split header row of the custom track, stored by readMarkers. Header column i names the
     * INFO key that receives data column i.
     */
    private String[] trackColumnNames;

    @Override
    public boolean isConnectedToDatabase() {
        // Reports true unconditionally. No connection is checked here.
        return true;
    }

    @Override
    public void startAnnotationProcess() throws Exception {
        // Nothing is annotated when checkForFile returns false. Exceptions thrown by annotate
        // propagate to the caller.
        if (checkForFile())
            annotate();
    }

    @Override
    public boolean checkForFile() {
        // Both checks below write to this flag, so the folder check can override a missing bed
        // file.
        boolean status = false;

        // Get bed file name
        String strBedFile = this.getSelectedTrackNameForAnnotation();
        // Concatenate bed file path and name
        String filePathBedTrack = this.getSelectedTrackFolderPathForAnnotation() + File.separator + strBedFile + ".bed";
        // Check if bed file exist
        if (BamUtil.checkFile(filePathBedTrack))
            status = true;
        else {
            // A missing custom track bed file is logged and status is set to false. If the
            // annotation folder check below succeeds, status becomes true again. For example, a
            // missing bed file together with a folder that holds one file still returns true.
            ConsoleWriter.writeToFile(true, Messages.applyPattern(151372, new Object[]{filePathBedTrack}));
            strBedFile = null;
            status = false;
        }

        // Path to annotation folder
        String strAnnFolder = this.getAnnotationFolder();
        // A null or blank folder path is only logged, and status keeps the result of the bed
        // check.
        if (strAnnFolder != null && !strAnnFolder.trim().isEmpty()) {
            // Folder object
            File fileAnnFolder = new File(strAnnFolder);
            // Check if the path exists and is a directory
            if (fileAnnFolder.exists() && fileAnnFolder.isDirectory()) {
                // Check if the folder has a least one file in it
                if (fileAnnFolder.list() != null && fileAnnFolder.list().length > 0)
                    status = true;
                else {
                    // An existing but empty directory is reported and leaves status unchanged. A
                    // path that exists but is not a directory logs nothing and also leaves status
                    // unchanged.
                    ConsoleWriter.writeToFile(true, Messages.getMessage(150979) + " " + strAnnFolder);
                }
            }
        } else {
            objLogger.error("Annotation folder: " + strAnnFolder);
        }

        String pathDesignFile = this.getDesign();
        if (!BamUtil.checkFile(pathDesignFile)) {
            pathDesignFile = null;
        }

        // True when the bed file exists or the annotation folder is a directory with at least one
        // entry.
        return status;
    }

    @Override
    public boolean annotate() throws Exception {

        // Design file
        String pathDesignFile = this.getDesign();
        // Only a null design path skips this pass. The path is passed to readFile without an
        // existence check here.
        if (pathDesignFile != null) {
            //Read the DESIGN file
            readFile(pathDesignFile, AnnotationFileType.DESIGN);
            //Create the interval tree
            build(list);
            //Create a new VcfEntry list
            List<VcfEntry> changesToVcfEntries = new ArrayList();
            //Iterate over the entries, to see if one is intersecting
            for (VcfEntry entry : this.getVcfEntries()) {
                //Get entry ID
                String vcfEntryID = entry.getId();
                //Get intersected markers by the previous entry
                Markers markers = this.snpEffectPredictor.intersects(entry);
                //Check if there is at least one
                if (markers.size() > 0) {
                    // Every marker of the interval forest that overlaps the entry is visited in
                    // turn.
                    for (Iterator<Marker> i = markers.iterator(); i.hasNext();) {
                        //Get the next marker 
                        Marker marker = i.next();
                        // Only markers whose end equals the entry's end are applied. For example,
                        // a marker ending at 105 applies to an entry ending at 105, but is skipped
                        // for an entry ending at 104.
                        if (marker.getEnd() != entry.getEnd()) {
                            continue;
                        }
                        // vcfEntryID is read once, before the marker loop. If the entry started
                        // with no ID, each matching marker sets its own ID, so the last matching
                        // marker wins.
                        if (vcfEntryID == null
                                || vcfEntryID.isEmpty()) {
                            entry.setId(marker.getId());
                        }
                        //Split line
                        String[] splittedLine = ((GenericMarker) marker).getLine().split("\t");
                        //Iterate over the designvcffields map
                        for (Integer i1 : designVCFFields.keySet()) {
                            //Special case for field 8: the value is parsed as HGVS
                            if (i1 == 8) {
                                // Design field numbers are 1-based columns, so field 8 reads
                                // column index 7. A line without that column is skipped.
                                if (splittedLine.length < i1) {
                                    continue;
                                }
                                // Because the bounds check above uses length < i1, index i1 - 1 is
                                // always inside the array here.
                                String rowValue = splittedLine[i1 - 1];
                                // An empty cell or "@" marks a missing value and adds nothing.
                                if (rowValue.isEmpty() || rowValue.equalsIgnoreCase("@")) {
                                    continue;
                                }
                                // If the INFO key already exists, the parseHGVS result is appended
                                // after a comma. The duplicate check compares the raw column text,
                                // not the parsed value, against the stored comma-separated items,
                                // ignoring case.
                                if (entry.getInfoFlag(designVCFFields.get(i1)[0])) {
                                    String get = entry.getInfo(designVCFFields.get(i1)[0]);
                                    //Split
                                    String[] split = get.split(",");
                                    boolean exist = false;
                                    for (String string : split) {
                                        if (string.equalsIgnoreCase(splittedLine[i1 - 1])) {
                                            exist = true;
                                        }
                                    }

                                    if (!exist) {
                                        StringBuilder stringBuilder = new StringBuilder(get);
                                        stringBuilder.append(",");
                                        stringBuilder.append(parseHGVS(rowValue));
                                        String str = new String(stringBuilder);
                                        entry.updateInfo(designVCFFields.get(i1)[0], str);
                                    }
                                } else {
                                    // A key the entry does not yet have gets the parseHGVS result
                                    // as its first value.
                                    entry.addInfo(designVCFFields.get(i1)[0], parseHGVS(rowValue));
                                }
                            } else if (i1 == 9) {
                                // Field 9 reads nothing from the design line. Its value comes from
                                // AddPValue(entry) and is added once for every matching marker.
                                String value = AddPValue(entry);

                                entry.addInfo(designVCFFields.get(i1)[0], value);
                            } else {
                                // For a 1-based field i1, column i1-1 exists whenever length >=
                                // i1, so shorter lines are skipped.
                                if (splittedLine.length < i1 || splittedLine[i1 - 1].equalsIgnoreCase("@")) {
                                    continue;
                                }
                                // Stored values are comma-separated lists. A column value is
                                // appended only if no stored item equals it, ignoring case. For
                                // example, stored "A,B" with column "b" stays "A,B", and stored
                                // "A" with column "C" becomes "A,C".
                                if (entry.getInfoFlag(designVCFFields.get(i1)[0])) {
                                    String get = entry.getInfo(designVCFFields.get(i1)[0]);
                                    //Split
                                    String[] split = get.split(",");
                                    boolean exist = false;
                                    for (String string1 : split) {
                                        if (string1.equalsIgnoreCase(splittedLine[i1 - 1])) {
                                            exist = true;
                                        }
                                    }

                                    if (!exist) {
                                        StringBuilder stringBuilder = new StringBuilder(get);
                                        stringBuilder.append(",");
                                        stringBuilder.append(splittedLine[i1 - 1]);
                                        String str = new String(stringBuilder);
                                        entry.updateInfo(designVCFFields.get(i1)[0], str);
                                    }
                                } else {
                                    // The first value for a key is added as is.
                                    entry.addInfo(designVCFFields.get(i1)[0], splittedLine[i1 - 1]);
                                }
                            }
                        }
                    }
                }
                // Every entry is kept, matched or not, in its original order.
                changesToVcfEntries.add(entry);
            }
            // Replacing the list means the folder passes and the custom track pass see the design
            // annotations.
            this.setVcfEntries(changesToVcfEntries);
        }
        //Read Clinical, COSMIC or REFSEQALL files
        //Get the folder's content
        try {
            // A folder path that is not a readable directory gives no files, so only the custom
            // track and the output write run.
            for (File annFilePath : listAnnotationFiles(this.getAnnotationFolder())) {
                // A new predictor is created for every folder entry, including names that match
                // none of the patterns below; such entries are otherwise ignored. File.listFiles
                // returns no guaranteed order, so the order of the passes depends on the file
                // system.
                this.snpEffectPredictor = new SnpEffectPredictor(genome);

                // Patterns are matched as case-sensitive substrings and tested in this order, so a
                // name containing both "clinSNP" and "cosmic" is read only as clinical.
                if (annFilePath.getName().contains("clinSNP")) {
                    //Read the file
                    readFile(annFilePath.getAbsolutePath(), AnnotationFileType.CLINICAL);
                    //Create the interval tree
                    build(list);
                    //Create a new VcfEntry list
                    List<VcfEntry> changesToVcfEntries = new ArrayList<VcfEntry>();
                    for (VcfEntry entry : this.getVcfEntries()) {
                        // Get ID
                        String vcfEntryID = entry.getId();
                        //Get intersected markers by the previous entry
                        Markers markers = this.snpEffectPredictor.intersects(entry);

                        //Check if there is at least one
                        if (markers.size() > 0) {
                            for (Iterator<Marker> i = markers.iterator(); i.hasNext();) {
                                //Get the next marker 
                                Marker marker = i.next();
                                // Unlike the design pass, there is no end-position filter here, so
                                // every overlapping marker applies. The ID is taken from a marker
                                // only when the entry had none at the start.
                                if (vcfEntryID == null
                                        || vcfEntryID.isEmpty()) {
                                    entry.setId(marker.getId());
                                }
                                //Split line
                                String[] splittedLine = ((GenericMarker) marker).getLine().split("\t");
                                //Iterate over the clinicalfieldstoadd map
                                for (Integer i1 : clinicalFieldsToAdd.keySet()) {
                                    // Keys of clinicalFieldsToAdd are 0-based column indexes,
                                    // unlike the 1-based design fields. For example, key 4 needs
                                    // at least 5 columns, and shorter lines or "@" cells are
                                    // skipped.
                                    if (splittedLine.length <= i1 || splittedLine[i1].equalsIgnoreCase("@")) {
                                        continue;
                                    }
                                    // Same merge as the design pass: append after a comma unless
                                    // an equal item (ignoring case) is already stored, otherwise
                                    // add a new key.
                                    if (entry.getInfoFlag(clinicalFieldsToAdd.get(i1)[0])) {
                                        String get = entry.getInfo(clinicalFieldsToAdd.get(i1)[0]);
                                        //Split
                                        String[] split = get.split(",");
                                        boolean exist = false;
                                        for (String string : split) {
                                            if (string.equalsIgnoreCase(splittedLine[i1])) {
                                                exist = true;
                                            }
                                        }

                                        if (!exist) {
                                            StringBuilder stringBuilder = new StringBuilder(get);
                                            stringBuilder.append(",");
                                            stringBuilder.append(splittedLine[i1]);
                                            String str = new String(stringBuilder);
                                            entry.updateInfo(clinicalFieldsToAdd.get(i1)[0], str);
                                        }
                                    } else {
                                        entry.addInfo(clinicalFieldsToAdd.get(i1)[0], splittedLine[i1]);
                                    }

                                }
                            }
                        }
                        changesToVcfEntries.add(entry);
                    }
                    this.setVcfEntries(changesToVcfEntries);
                } else if (annFilePath.getName().contains("cosmic")) {
                    //Read the file
                    readFile(annFilePath.getAbsolutePath(), AnnotationFileType.COSMIC);
                    //Create the interval tree
                    build(list);
                    //Create a new VcfEntry list
                    List<VcfEntry> changesToVcfEntries = new ArrayList<VcfEntry>();
                    for (VcfEntry entry : this.getVcfEntries()) {
                        // Get ID
                        String vcfEntryID = entry.getId();
                        //Get intersected markers by the previous entry
                        Markers markers = this.snpEffectPredictor.intersects(entry);

                        //Check if there is at least one
                        if (markers.size() > 0) {
                            // The COSMIC pass never changes the entry ID. Every overlapping marker
                            // contributes values.
                            for (Iterator<Marker> i = markers.iterator(); i.hasNext();) {
                                //Get the next marker 
                                Marker marker = i.next();
                                //Split line
                                String[] splittedLine = ((GenericMarker) marker).getLine().split("\t");
                                //Iterate over the cosmicfieldstoadd map
                                for (Integer i1 : cosmicFieldsToAdd.keySet()) {
                                    // COSMIC keys are 0-based column indexes as well. A missing
                                    // column or "@" contributes nothing.
                                    if (splittedLine.length <= i1 || splittedLine[i1].equalsIgnoreCase("@")) {
                                        continue;
                                    }
                                    if (entry.getInfoFlag(cosmicFieldsToAdd.get(i1)[0])) {
                                        String get = entry.getInfo(cosmicFieldsToAdd.get(i1)[0]);
                                        //Split
                                        String[] split = get.split(",");
                                        boolean exist = false;
                                        for (String string : split) {
                                            if (string.equalsIgnoreCase(splittedLine[i1])) {
                                                exist = true;
                                            }
                                        }

                                        if (!exist) {
                                            StringBuilder stringBuilder = new StringBuilder(get);
                                            stringBuilder.append(",");
                                            stringBuilder.append(splittedLine[i1]);
                                            String str = new String(stringBuilder);
                                            entry.updateInfo(cosmicFieldsToAdd.get(i1)[0], str);
                                        }
                                    } else {

                                        entry.addInfo(cosmicFieldsToAdd.get(i1)[0], splittedLine[i1]);
                                    }
                                }
                            }

                        }
                        changesToVcfEntries.add(entry);
                    }
                    this.setVcfEntries(changesToVcfEntries);
                } else if (annFilePath.getName().contains("Hs_hg19_Gene")) {
                    //Read the file
                    readFile(annFilePath.getAbsolutePath(), AnnotationFileType.REFSEQ);
                    //Create the interval tree
                    build(list);
                    //Create a new VcfEntry list
                    List<VcfEntry> changesToVcfEntries = new ArrayList<VcfEntry>();
                    for (VcfEntry entry : this.getVcfEntries()) {
                        // Get ID
                        String vcfEntryID = entry.getId();
                        //Get intersected markers by the previous entry
                        Markers markers = this.snpEffectPredictor.intersects(entry);

                        //Check if there is at least one
                        if (markers.size() > 0) {
                            // The RefSeq pass also leaves IDs alone. Its file has no header row
                            // (see readMarkers), so its first line is matched like any other.
                            for (Iterator<Marker> i = markers.iterator(); i.hasNext();) {
                                //Get the next marker 
                                Marker marker = i.next();
                                //Split line
                                String[] splittedLine = ((GenericMarker) marker).getLine().split("\t");
                                //Iterate over the refseqfieldstoadd map
                                for (Integer i1 : refSeqFieldsToAdd.keySet()) {
                                    // 0-based column indexes, with the same skipping of short
                                    // lines and "@" cells as the other folder passes.
                                    if (splittedLine.length <= i1 || splittedLine[i1].equalsIgnoreCase("@")) {
                                        continue;
                                    }
                                    if (entry.getInfoFlag(refSeqFieldsToAdd.get(i1)[0])) {
                                        String get = entry.getInfo(refSeqFieldsToAdd.get(i1)[0]);
                                        //Split
                                        String[] split = get.split(",");
                                        boolean exist = false;
                                        for (String string : split) {
                                            if (string.equalsIgnoreCase(splittedLine[i1])) {
                                                exist = true;
                                            }
                                        }

                                        if (!exist) {
                                            StringBuilder stringBuilder = new StringBuilder(get);
                                            stringBuilder.append(",");
                                            stringBuilder.append(splittedLine[i1]);
                                            String str = new String(stringBuilder);
                                            entry.updateInfo(refSeqFieldsToAdd.get(i1)[0], str);
                                        }
                                    } else {
                                        entry.addInfo(refSeqFieldsToAdd.get(i1)[0], splittedLine[i1]);
                                    }
                                }
                            }

                        }
                        changesToVcfEntries.add(entry);
                    }
                    this.setVcfEntries(changesToVcfEntries);
                }
            }
            // Runs whenever a track name is selected. The path is built the same way as in
            // checkForFile: folder, name and ".bed".
            if (this.getSelectedTrackNameForAnnotation() != null) {
                String folderPathOfSelectedTrackForAnnotation = this.getSelectedTrackFolderPathForAnnotation();
                File createdCustomFile = new File(folderPathOfSelectedTrackForAnnotation, this.getSelectedTrackNameForAnnotation() + ".bed");
                //Create a new snpEffectPredictor
                this.snpEffectPredictor = new SnpEffectPredictor(genome);

                // Reading the custom track also sets trackColumnNames from its header, and that
                // header is used below.
                readFile(createdCustomFile.getAbsolutePath(), AnnotationFileType.CUSTOM_TRACK);
                //Create the interval tree
                build(list);
                //Create a new VcfEntry list
                List<VcfEntry> changesToVcfEntries = new ArrayList<>();

                // Iterate over the VCFEntries of the previously VCF file
                for (VcfEntry entry : this.getVcfEntries()) {
                    // Values are first gathered from all overlapping markers of this entry, and
                    // only then written into the entry.
                    Map<String, String> fieldsToAdd = new HashMap();
                    // Get ID
                    String strVcfEntryID = entry.getId();

                    // Check if any marker intersects the current VCF entry
                    Markers markers = this.snpEffectPredictor.intersects(entry);
                    //Check if there is at least one
                    if (markers.size() > 0) {

                        for (Iterator<Marker> i = markers.iterator(); i.hasNext();) {
                            //Get the next marker
                            Marker marker = i.next();

                            // With overwrite on, each marker's ID replaces the current one, so the
                            // last overlapping marker's ID is kept. With overwrite off, markers
                            // set the ID only when the entry had none at the start.
                            if (this.isOverwriteAnnotatedValuesFromTracks()) {
                                entry.setId(marker.getId());
                            } else if (strVcfEntryID == null || strVcfEntryID.isEmpty()) {
                                entry.setId(marker.getId());
                            }

                            //Split line
                            String[] splittedLine = ((GenericMarker) marker).getLine().split("\t");
                            // The header is read again for every marker. Header columns beyond
                            // the end of a data line are skipped.
                            List<String> customtrackcolumnsandentries = Arrays.asList(this.getTrackColumnNames());

                            // Start from the fourth elements, since the first three 
                            // columns have to be chr, start, end
                            for (int index = 3; index < customtrackcolumnsandentries.size(); index++) {
                                // Make sure that the slot is not free and if so jump it
                                if (index >= splittedLine.length || splittedLine[index].equalsIgnoreCase("@") || splittedLine[index] == null || splittedLine[index].isEmpty() || splittedLine[index].equalsIgnoreCase("")) {
                                    continue;
                                }
                                // The first value for a column is stored as is. Later markers
                                // append only values not already present, ignoring case. For
                                // example, "ex1", then "EX1", then "ex2" gives "ex1,ex2".
                                if (fieldsToAdd.get(customtrackcolumnsandentries.get(index)) == null) {
                                    fieldsToAdd.put(customtrackcolumnsandentries.get(index), splittedLine[index]);
                                } else {
                                    String get = fieldsToAdd.get(customtrackcolumnsandentries.get(index));
                                    StringBuilder stringBuilder = new StringBuilder(get);
                                    //Split
                                    String[] split = stringBuilder.toString().split(",");
                                    boolean exist = false;
                                    for (String string1 : split) {
                                        if (splittedLine[index].equalsIgnoreCase(string1)) {
                                            exist = true;
                                        }
                                    }

                                    if (!exist) {
                                        stringBuilder.append(",");
                                        stringBuilder.append(splittedLine[index]);
                                    }
                                    String str = new String(stringBuilder);
                                    fieldsToAdd.put(customtrackcolumnsandentries.get(index), str);
                                }
                            }
                        }

                        //Iterate over the fields to add
                        for (Map.Entry<String, String> s : fieldsToAdd.entrySet()) {
                            // With overwrite on, each collected value replaces the INFO value
                            // through updateInfo. With overwrite off, a key is added only if the
                            // entry does not already have it, so existing values are kept.
                            if (this.isOverwriteAnnotatedValuesFromTracks()) {
                                entry.updateInfo(s.getKey(), s.getValue());
                            } else if (!entry.getInfoFlag(s.getKey())) {
                                entry.addInfo(s.getKey(), s.getValue());
                            }
                        }
                    }
                    changesToVcfEntries.add(entry);
                }
                this.setVcfEntries(changesToVcfEntries);
            }
            // The output is written once, after all passes, and only when an output file is set.
            if (this.getOutputFile() != null) {
                writeToVCFFile(this.getOutputFile());
            }
        } catch (NullPointerException e) {
            // A NullPointerException in any pass is printed and ends annotation, so later passes
            // and the output write are skipped. Other exceptions propagate.
            e.printStackTrace();
        }
        // The result is true even when a NullPointerException was caught above.
        return true;
    }

    /**
     * This method is used to read the file given as a parameter.  
     * @param annFilePath Path for the annotation file is given
     * @param annFileType AnnotationFileType
     */
    void readFile(String annFilePath, AnnotationFileType annFileType) {
        // Every handled type replaces list with readMarkers' result, and every type except DESIGN
        // first logs the path to standard error. The default branch leaves the previous list in
        // place.
        switch (annFileType) {
            case DESIGN:
                this.list = readMarkers(annFilePath, annFileType);
                break;
            case CLINICAL:
                Timer.showStdErr("Reading file '" + annFilePath + "'");
                list = new ArrayList<>();
                list = readMarkers(annFilePath, annFileType);
                break;
            case COSMIC:
                Timer.showStdErr("Reading file '" + annFilePath + "'");
                list = new ArrayList<>();
                list = readMarkers(annFilePath, annFileType);
                break;
            case REFSEQ:
                Timer.showStdErr("Reading file '" + annFilePath + "'");
                list = new ArrayList<>();
                list = readMarkers(annFilePath, annFileType);
                break;
            case CUSTOM_TRACK:
                Timer.showStdErr("Reading file '" + annFilePath + "'");
                list = new ArrayList<>();
                list = readMarkers(annFilePath, annFileType);
                break;
            default:
                return;
        }

    }

    /**
     * Adds the markers to the forest and builds the intervals
     * @param markers markers to add to the predictor
     */
    void build(ArrayList<GenericMarker> markers) {
        // Markers are added to the current predictor, so they join any markers already added to
        // that same instance. Chromosome-specific handling is turned off before the forest is
        // built, and intersects must not be called before buildForest.
        Timer.showStdErr("Creating interval forest");
        // Build interval predictor
        for (Marker marker : markers) {
            snpEffectPredictor.add(marker);
        }

        Timer.showStdErr("Building interval forest");
        // Build tree
        snpEffectPredictor.setUseChromosomes(false);
        snpEffectPredictor.buildForest();
    }

    /**
     * Reads the annotation file and returns a list of markers
     * @param annFilePath  Path for the annotation file
     * @param annFileType AnnotationFileType
     * @return list of markers
     */
    ArrayList<GenericMarker> readMarkers(String annFilePath, AnnotationFileType annFileType) {
        // GenericMarkerFileIterator takes the file, the chromosome column, the start column, the
        // end column and a coordinate offset. Here the chromosome is read from column 0 and the
        // start from column 1 with offset 0.
        ArrayList<GenericMarker> markersList = new ArrayList<GenericMarker>();

        switch (annFileType) {

            case DESIGN:
                // For DESIGN, the end column is also column 1, so each marker covers the single
                // position given in the start column.
                GenericMarkerFileIterator markersReader = new GenericMarkerFileIterator(annFilePath, 0, 1, 1, 0);
                // The first row is treated as a header and dropped for DESIGN, CLINICAL, COSMIC
                // and CUSTOM_TRACK. REFSEQ and the default branch keep every row.
                boolean skipHeader = true;
                for (GenericMarker marker : markersReader) {
                    if (skipHeader) {
                        skipHeader = false;
                    } else {
                        markersList.add(marker);
                    }
                }
                break;
            //Clinical, Cosmic and Refseq annotations
            case CLINICAL:
                //GenericMarkerFileIterator
                markersReader = new GenericMarkerFileIterator(annFilePath, 0, 1, 2, 0);
                skipHeader = true;
                for (GenericMarker marker : markersReader) {
                    if (skipHeader) {
                        skipHeader = false;
                    } else {
                        markersList.add(marker);
                    }
                }
                break;
            case COSMIC:
                //GenericMarkerFileIterator
                markersReader = new GenericMarkerFileIterator(annFilePath, 0, 1, 2, 0);
                skipHeader = true;
                for (GenericMarker marker : markersReader) {
                    if (skipHeader) {
                        skipHeader = false;
                    } else {
                        markersList.add(marker);
                    }
                }
                break;
            case REFSEQ:
                //GenericMarkerFileIterator
                markersReader = new GenericMarkerFileIterator(annFilePath, 0, 1, 2, 0);
                for (GenericMarker marker : markersReader) {
                    markersList.add(marker);
                }
                break;
            case CUSTOM_TRACK:
                //GenericMarkerFileIterator
                markersReader = new GenericMarkerFileIterator(annFilePath, 0, 1, 2, 0);
                skipHeader = true;
                for (GenericMarker marker : markersReader) {
                    if (skipHeader) {
                        skipHeader = false;
                        // The custom track header is kept as the column-name row that annotate
                        // uses to name INFO keys. An empty custom file leaves the previous names
                        // unchanged.
                        String currentLine = marker.getLine();
                        String[] split = currentLine.split("\t");
                        this.setTrackColumnNames(split);
                    } else {
                        markersList.add(marker);
                    }
                }
                break;
                
            default:
                //GenericMarkerFileIterator
                markersReader = new GenericMarkerFileIterator(annFilePath, 0, 1, 2, 0);
                for (GenericMarker marker : markersReader) {
                    markersList.add(marker);
                }
                break;
        }

        // A file with only a header, or with no rows at all, gives an empty list, and build then
        // adds nothing.
        return markersList;
    }

    /**
     * Lists the files of the annotation folder, or none when the folder cannot be listed.
     * @param folder path of the annotation folder
     * @return the files found
     */
    private static File[] listAnnotationFiles(String folder) {
        // listFiles returns null when the path is not a directory or cannot be read. Here that
        // null, or a null folder path, becomes an empty array, so callers can loop over the result
        // without checking.
        File[] files = folder == null ? null : new File(folder).listFiles();
        return files != null ? files : new File[0];
    }

    /**
     * @return the trackColumnNames
     */
    public String[] getTrackColumnNames() {
        return trackColumnNames;
    }

    /**
     * @param trackColumnNames the trackColumnNames to set
     */
    public void setTrackColumnNames(String[] trackColumnNames) {
        // The array reference is stored as given, and getTrackColumnNames returns that same array.
        this.trackColumnNames = trackColumnNames;
    }
}
