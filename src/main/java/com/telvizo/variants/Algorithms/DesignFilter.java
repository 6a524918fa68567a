/*
 * Builds a filtered, sorted list of design intervals from one or more tab-separated feature files.
 * Filter thresholds come from the analysis-method parameters in the job arguments, and each
 * enabled setting adds one or two predicates to a shared list. Every file is parsed into
 * DesignFileBed entries and filtered with that list. The per-file streams are then joined, sorted
 * with ChrPosComparator and folded into the result by a MergedBedCreator collector.
 */
package com.telvizo.variants.Algorithms;

import com.telvizo.copynumber.cnppet.utils.MathUtils;
import com.telvizo.copynumber.entities.DesignFileBed;
import com.telvizo.copynumber.functional.DesignFilterPredicates;
import com.telvizo.genepanel.job.JobArguments;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Stream;

import scala.actors.threadpool.Arrays;

public class DesignFilter {
    private JobArguments jobArguments;
    /**
     * Only the package-private constructor sets this; with the public constructor it stays null,
     * and applyDesignFilter needs it to hold the file paths.
     */
    private List<String> featureFiles;

    public DesignFilter(JobArguments jobArguments) {
        this.jobArguments = jobArguments;
    }

    DesignFilter(List<String> featureFiles, JobArguments jobArguments) {
        this.jobArguments = jobArguments;
        this.featureFiles = featureFiles;
    }

    /**
     * The method reads the filtering settings from the analysis method parameters and based on that generates a list of predicates.
     */
    public List<Predicate<DesignFileBed>> createFilterPredicateLst() {
        float minGC = -1;
        float maxGC = -1;
        float altEntropy = -1;
        float dustScore = -1;
        float mappability = -1;
        List<Predicate<DesignFileBed>> predicateLst = new ArrayList<>();
        HashMap<String, String> filteringParams = jobArguments.getSureCallDataFile().getAnalysisMethod().getParamHashMap();
        // A filter is on only when its flag equals the exact, case-sensitive string "true", so
        // "TRUE" or "yes" leaves it off, and so does an absent key.
        if (filteringParams.containsKey("GC_CORRECTION_ENABLE") &&
                filteringParams.get("GC_CORRECTION_ENABLE").equals("true")) {
            // Once a flag is on, its value key must be present and numeric: Float.parseFloat
            // throws NullPointerException for a missing key and NumberFormatException for text
            // such as "40%". The two GC bounds become two separate predicates.
            minGC = Float.parseFloat(filteringParams.get("GC_CORRECTION_MIN_VALUE"));
            // Each threshold goes to DesignFilterPredicates through a static call just before its
            // predicate is fetched, so the values are not kept in this object.
            DesignFilterPredicates.setMinGC(minGC);
            predicateLst.add(DesignFilterPredicates.isPassminGC());
            maxGC = Float.parseFloat(filteringParams.get("GC_CORRECTION_MAX_VALUE"));
            DesignFilterPredicates.setMaxGC(maxGC);
            predicateLst.add(DesignFilterPredicates.isPassmaxGC());
        }
        if (filteringParams.containsKey("ENTROPY_SCORE_ENABLE") &&
                filteringParams.get("ENTROPY_SCORE_ENABLE").equals("true")) {
            altEntropy = Float.parseFloat(filteringParams.get("ENTROPY_SCORE_VALUE"));
            DesignFilterPredicates.setMinEntropyscore(altEntropy);
            predicateLst.add(DesignFilterPredicates.isPassEntropy());
        }
        if (filteringParams.containsKey("DUST_SCORE_ENABLE") &&
                filteringParams.get("DUST_SCORE_ENABLE").equals("true")) {
            dustScore = Float.parseFloat(filteringParams.get("DUST_SCORE_VALUE"));
            DesignFilterPredicates.setMaxDUSTscore(dustScore);
            predicateLst.add(DesignFilterPredicates.isPassDUSTscore());
        }
        if (filteringParams.containsKey("MAPPABILITY_ENABLE") &&
                filteringParams.get("MAPPABILITY_ENABLE").equals("true")) {
            mappability = Float.parseFloat(filteringParams.get("MAPPABILITY_VALUE"));
            DesignFilterPredicates.setMinMappability(mappability);
            predicateLst.add(DesignFilterPredicates.isPassMappability());
        }
        return predicateLst;
    }

    public Stream<DesignFileBed> createBedStream(String file) {
        //Read the file, and create stream entries. Return the generated stream.
        Stream.Builder<DesignFileBed> streamBuilder = Stream.builder();
        Stream<String> bedLines;
        //1. Read the bed entries from the file
        try {
            bedLines = Files.lines(new File(file).toPath());
            bedLines.forEachOrdered(line -> {
                        String[] str = line.split("\t");
                        // Only lines with exactly seven tab-separated fields become entries; other
                        // lines are skipped silently. String.split drops trailing empty fields, so
                        // a line whose last column is blank yields six fields and is skipped too.
                        if (str.length == 7) {
                            // Column 0 is kept both as text and as the integer from
                            // MathUtils.ChrAsInt. Columns 1 and 2 are parsed as integers and
                            // columns 3 to 6 as doubles; a non-numeric value in a seven-field line
                            // throws and ends the read of that file.
                            streamBuilder.add(new DesignFileBed(str[0], MathUtils.ChrAsInt(str[0]), Integer.parseInt(str[1]),
                                    Integer.parseInt(str[2]), Double.parseDouble(str[3]), Double.parseDouble(str[4]), Double.parseDouble(str[5]),
                                    Double.parseDouble(str[6])));
                        }
                    }
            );

        } catch (Exception e) {
            // Any read or parse failure is rethrown unchecked with the file name, so one bad file
            // aborts the whole call.
            throw new RuntimeException("Failed to read design entries from " + file, e);
        }

        return streamBuilder.build();
    }

    public List<DesignFileBed> applyDesignFilter() {
        // The predicates are built once and reused for every file, so all files are filtered with
        // the same thresholds.
        List<Predicate<DesignFileBed>> predicateLst = createFilterPredicateLst();
        //Appending multiple files together. And filtering them together.
        Stream<DesignFileBed> finalBedStream = Stream.<DesignFileBed>builder().build();
        //Consolidating all bed entries from all input files into a single stream.
        for (String aFile : featureFiles) {
            Stream<DesignFileBed> oneBedStream = createBedStream(aFile);
            // Starting from an empty stream lets each file's filtered entries be appended in turn;
            // filtering itself runs only when the collect below pulls the entries.
            finalBedStream = Stream.concat(finalBedStream,
                    DesignFilterPredicates.StreamFilterBedEntries(oneBedStream, predicateLst));
        }

        Collector<DesignFileBed, MergedBedCreator, List<DesignFileBed>> collector = Collector.of(MergedBedCreator::new,
                (mergedBedCreator, intBed) -> mergedBedCreator.add(intBed),
                (mergedBedCreator, intBedCreator) -> mergedBedCreator.merge(intBedCreator),
                (mergedBedCreator) -> mergedBedCreator.getIntvList());
        // Sorting needs every entry from every file before the first one reaches the collector, so
        // MergedBedCreator receives all entries in ChrPosComparator order.
        return finalBedStream.sorted(new ChrPosComparator()).collect(collector);
    }

    /**
     * Sample run: builds job arguments from a directory and filters a two-entry file list. Both
     * entries name the same file, so every entry that passes is fed to the collector twice.
     */
    public static void main(String[] argv) {
        JobArguments jobArguments = null;
        try {
            String[] files = {"D:/CytoSeq/OneseqBackboneFinalDesign_covered_features.txt",
            "D:/CytoSeq/OneseqBackboneFinalDesign_covered_features.txt"};
            String dir = "D:/CytoSeq/";
            ArrayList<String> featureFiles = new ArrayList<>(Arrays.asList(files));
            jobArguments = JobArguments.generateJobArguments(new File(dir));
            ArrayList<DesignFileBed> designEntries = (ArrayList<DesignFileBed>) new DesignFilter(featureFiles, jobArguments).applyDesignFilter();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
