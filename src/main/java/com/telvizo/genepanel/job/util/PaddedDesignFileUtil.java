/*
 * Builds padded interval BED files with SupplementalBedFiles and stores their paths in the
 * caller's paramMap according to the assay. Each helper object gets the job arguments attached,
 * and Process runs only when PreProcess returns true.
 */
package com.telvizo.genepanel.job.util;

import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.utils.ExtendedHashMap;
import com.telvizo.variants.Algorithms.SupplementalBedFiles;

public class PaddedDesignFileUtil {

    /**
     * The first object is built for every assay, even if nothing gets stored. For SureSelect the
     * padded covered BED is stored, and a second object is built from
     * extendedCoveredIntervalsFilePath when it is present. For HALO, an Illumina platform (in any
     * letter case) stores the sequencable BED, and any other platform stores the unpadded covered
     * file. Other assays leave paramMap unchanged.
     */
    public static void createPaddingDesignFile(SureCallJobArguements jobArgument, String cytoBandFilePath, String bamFilePath,
            ExtendedHashMap paramMap, String assayProduct, String platformType, String coveredIntervalFile, int readLength,
            String targetIntervalFile, int regionPadding) throws Exception {
        String genomeBuild = jobArgument.getJobArguements().getGenomeBuild();

        SupplementalBedFiles sbf = createSuppementalBedFileObject(coveredIntervalFile, targetIntervalFile,
                bamFilePath, readLength, assayProduct, regionPadding, cytoBandFilePath, genomeBuild, jobArgument);
        if (assayProduct.equals("ASSAY_SURESELECT")) {
            paramMap.put("paddedCoveredIntervalsFilePath", sbf.getCoveredPaddedBed());
            Object extendedCoveredFile = paramMap.get("extendedCoveredIntervalsFilePath");
            // A second object is built only when the extended file is a different path, so the
            // same input is not processed twice.
            if (extendedCoveredFile != null && !coveredIntervalFile.equals(extendedCoveredFile)) {
                SupplementalBedFiles sbfExtn = createSuppementalBedFileObject((String) extendedCoveredFile, targetIntervalFile, bamFilePath,
                        readLength, assayProduct, regionPadding, cytoBandFilePath,
                        jobArgument.getJobArguements().getGenomeBuild(), jobArgument);
                paramMap.put("extendedPaddedCoveredIntervalsFilePath", sbfExtn.getCoveredPaddedBed());
            }
        }
        if (assayProduct.equals("ASSAY_HALO")) {
            if (platformType.toLowerCase().equals("Illumina".toLowerCase())) {
                paramMap.put("sequencableTargetIntervalsFilePath", sbf.getSequencableBed());
            } else {
                paramMap.put("sequencableTargetIntervalsFilePath", coveredIntervalFile);
            }
        }
    }

    private static SupplementalBedFiles createSuppementalBedFileObject(String coveredIntervalFile, String targetIntervalFile,
            String bamFilePath, int readLength, String assayProduct, int regionPadding, String cytoBandFilePath,
            String genomeBuild, SureCallJobArguements jobArgument) throws Exception {
        SupplementalBedFiles sbf = new SupplementalBedFiles(coveredIntervalFile, targetIntervalFile, bamFilePath, readLength,
                assayProduct, regionPadding, cytoBandFilePath, genomeBuild);
        sbf.setJobArgs(jobArgument);
        if (sbf.PreProcess()) {
            sbf.Process();
        }
        return sbf;

    }

}
