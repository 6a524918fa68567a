/*
 * Picks and builds the variant-calling Algorithm for a job from the SNPCALLER entry of the
 * analysis method's parameter map. GetSNPCaller and GetCaller first write assay, platform,
 * reference and target paths into that map, then build an IParams through MakeParametersInstance
 * and switch: BAQSNPCALLER yields SNPCaller or SamtoolsCaller, SURESNPCALLER picks a snippet
 * caller by the class of the job's input data file, and any other name yields a plain SNPCaller.
 * The paramMap field is the shared state, so the private builders must run only after a public
 * entry point has assigned and filled it. Samtools settings are built per analysis type, with
 * per-sample values joined by commas. The ABStream path turns the job's files into an option array
 * for Params and sets class-level CNV interval settings.
 */
package com.telvizo.variants.Algorithms.factory;

import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.job.util.MutationPipelineUtil;
import com.telvizo.genepanel.utility.AIOSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.TrioSureCallDataFile;
import com.telvizo.genepanel.utility.TumorSureCallDataFile;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.utils.ExtendedHashMap;
import com.telvizo.variants.Algorithms.Algorithm;
import com.telvizo.variants.Algorithms.SNPCaller;
import com.telvizo.variants.Algorithms.SamtoolsCaller;
import com.telvizo.variants.Algorithms.params.IParams;
import com.telvizo.variants.Algorithms.params.SNPCallerParameters;
import com.telvizo.variants.Algorithms.params.SamtoolsParameters;
import com.telvizo.variants.Algorithms.params.SureSNPCallerParams;
import com.telvizo.variants.Algorithms.snppet.Snppet;
import com.telvizo.variants.Algorithms.snppets.AhblezaSnppetWrapper;
import com.telvizo.variants.Algorithms.snppets.PairedSnppets;
import com.telvizo.variants.Algorithms.snppets.PedigreeSnppet;
import com.telvizo.variants.Algorithms.snppets.SingleSnippet;

import htsjdk.samtools.util.Interval;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.flings.ngs.cancer.algorithms.paired.Param;
import org.flings.ngs.cancer.algorithms.xtended.Params;
import org.flings.parallelization.Parallelization;
import org.flings.parallelization.ParallelizationFactory;

/**
 * factory method for creation of the SNPCaller instance with parameter. VERY
 * IMPORTANT. IF ANY NEW SNPCALLER IS TO BE ADDED, PLEASE CHECK THE FIELD AND
 * METHODS SPECIFIED IN THE TO DO.
 * 
 *          ToDo ---- Add methods to populate the HashMap class i.e
 *          MakeSureSNPParameterInstance, MakeGATKParameterInstance
 */
public class SNPCallerFactory extends AlgorithmFactoryBuilder {

    /**
     * Shared by every builder below; each public entry point reassigns it to the analysis method's
     * map and puts keys such as ASSAY, PLATFORM_TYPE and inputBAMFilePath into it before the
     * private methods read them back.
     */
    private HashMap<String, String> paramMap = null;

    private Snppet snppet;
    /**
     * Set as a side effect of MakeDefaultAhblezaParams to the gene track of the first data entry,
     * or null when the design info has none.
     */
    private Path geneDataPath = null;

    public SNPCallerFactory(SureCallJobArguements sureCallJobArgs) {

        // Fails fast with IllegalArgumentException when the analysis method yields a null or empty
        // map, so a factory built this way always starts with parameters.
        paramMap = sureCallJobArgs.getJobArguements().getSureCallDataFile().getAnalysisMethod().getParamHashMap();
        if (paramMap == null || paramMap.isEmpty()) {
            throw new IllegalArgumentException("Parameters  not set");
        }
    }

    /**
     * Leaves paramMap null; GetSNPCaller, GetCaller and MakeSnppetParametersInstance assign it
     * themselves, but getParamMap returns null until one of them has run.
     */
    public SNPCallerFactory() {

    }

    /**
     * @param sureCallJobArgs
     * @return the caller for the configured SNPCALLER, or null if the parameters could not be built
     */
    @SuppressWarnings("resource")
    public Algorithm GetSNPCaller(SureCallJobArguements sureCallJobArgs) {

        Algorithm sNPCaller = null;

        JobArguments jobArguments = sureCallJobArgs.getJobArguements();
        ISureCallDataFile sureCallDataFile = jobArguments.getSureCallDataFile();
        // Design info is taken from the first entry of the data list, so the list must be
        // non-empty and its first element must be an AbstractSureCallDataFile or the cast throws.
        AbstractSureCallDataFile dataFile = (AbstractSureCallDataFile) sureCallDataFile.getDataList().get(0);
        paramMap = sureCallDataFile.getAnalysisMethod().getParamHashMap();

        // Add the Pre Defined Parameters

        String assay = (String) dataFile.getDesignInfo().get("ASSAY");
        paramMap.put("ASSAY", assay);
        paramMap.put("PLATFORM_TYPE", (String) jobArguments.getJobProperties().get("PLATFORM_TYPE"));

        paramMap.put("genomeReferencePath", sureCallJobArgs.getGenomeReference());
        paramMap.put("targetIntervalsFilePath", sureCallJobArgs.getAnalyzableTargetPath());
        MutationPipelineUtil.addKnownVariants(sureCallJobArgs);

        // Returns SamtoolsParameters for BAQSNPCALLER and plain SNPCallerParameters otherwise, or
        // null when building the Samtools settings failed.
        IParams mutationParams = MakeParametersInstance(sureCallJobArgs);

        Parallelization parallelization = null;

        // A switch on a String throws NullPointerException when SNPCALLER is absent; the case
        // labels match exactly, while MakeParametersInstance compares ignoring case, so a name
        // like baqsnpcaller gets Samtools parameters built but falls to the default branch.
        switch (paramMap.get("SNPCALLER")) {
        case "BAQSNPCALLER":
            // Only analysis type 0 run by chromosome goes to SNPCaller; every other Samtools
            // setup, for example a tumor/normal pair with analysis type 1, goes to SamtoolsCaller.
            if ((((SamtoolsParameters) mutationParams).getAnalysisType() == 0) && ((SamtoolsParameters) mutationParams).isByChr()) {
                sNPCaller = new SNPCaller(mutationParams);
            } else {
            	sNPCaller = new SamtoolsCaller(mutationParams);
            }
            break;

        case "SURESNPCALLER":
            // for AIO

            AbstractSureCallDataFile sureCallInputFile = sureCallJobArgs.getSureCallInputFile();
            // The input file's class chooses the snippet caller, checked in the order AIO, tumor,
            // trio, with any other class treated as a single sample.
            if (sureCallInputFile instanceof AIOSureCallDataFile) {
                ParallelizationFactory parallelizationFactory = new ParallelizationFactory("ABStream", sureCallJobArgs.getAnalyzableTargetPath());
                try {
                    parallelizationFactory.setParams(MakeDefaultAhblezaParams(sureCallJobArgs));
                    // In this method the parallelization returned here is not kept and the AIO
                    // case returns a SingleSnippet; GetCaller instead wraps it in an
                    // AhblezaSnppetWrapper.
                    parallelizationFactory.getParallelization("ABStream");
                    sNPCaller = new SingleSnippet(sureCallJobArgs);
                } catch (IOException e) {

                    // MakeDefaultAhblezaParams throws IOException when the job's data file is
                    // neither AIO nor tumor, and the factory then returns null instead of a
                    // caller.
                    e.printStackTrace();
                    return null;
                }
            } // for PE
            else if (sureCallInputFile instanceof TumorSureCallDataFile) {

            	// Boolean.valueOf of the trimmed text is true only for "true" in any case, so an
            	// absent flag or any other text such as "yes" selects PairedSnppets.
            	if (paramMap.get("TUMOR_NORMAL_SAMPLES_FLAG") != null && Boolean.valueOf(paramMap.get("TUMOR_NORMAL_SAMPLES_FLAG").toString().trim())) {
            		System.out.println("Using new alogo");
            		ParallelizationFactory parallelizationFactory = new ParallelizationFactory("ABStream", sureCallJobArgs.getAnalyzableTargetPath());
            		Params params = null;
					try {
						params = MakeDefaultAhblezaParams(sureCallJobArgs);
						parallelizationFactory.setParams(params);
						parallelization = parallelizationFactory.getParallelization("ABStream");
						System.out.println("Using new ABStream alogo");
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}
            		// The wrapper gets the same Params that configured the factory plus a
            		// one-element parallelization array.
            		sNPCaller = new AhblezaSnppetWrapper(sureCallJobArgs, params, new Parallelization[] { parallelization });
            	} else {
            		System.out.println("Using old algo");
                    sNPCaller = new PairedSnppets(sureCallJobArgs);
            	}
            } else if (sureCallInputFile instanceof TrioSureCallDataFile) {

                // Trio input files use the pedigree-aware snippet caller.
                sNPCaller = new PedigreeSnppet(sureCallJobArgs);
            } else {
                sNPCaller = new SingleSnippet(sureCallJobArgs);
            }
            break;

        default:
            // Any other caller name, including SURESNPCALLER written in a different case, gets a
            // plain SNPCaller with the base parameters.
            sNPCaller = new SNPCaller(mutationParams);
            break;
        }

        return sNPCaller;

    }
    
    /**
     * Performs the same map preparation and switch as GetSNPCaller; the two differ only in the AIO
     * branch, where this method keeps the ABStream parallelization and returns an
     * AhblezaSnppetWrapper.
     */
    public Algorithm GetCaller(SureCallJobArguements sureCallJobArgs) {

        Algorithm sNPCaller = null;

        JobArguments jobArguments = sureCallJobArgs.getJobArguements();
        ISureCallDataFile sureCallDataFile = jobArguments.getSureCallDataFile();
        AbstractSureCallDataFile dataFile = (AbstractSureCallDataFile) sureCallDataFile.getDataList().get(0);
        paramMap = sureCallDataFile.getAnalysisMethod().getParamHashMap();

        // Add the Pre Defined Parameters

        String assay = (String) dataFile.getDesignInfo().get("ASSAY");
        paramMap.put("ASSAY", assay);
        paramMap.put("PLATFORM_TYPE", (String) jobArguments.getJobProperties().get("PLATFORM_TYPE"));

        paramMap.put("genomeReferencePath", sureCallJobArgs.getGenomeReference());
        paramMap.put("targetIntervalsFilePath", sureCallJobArgs.getAnalyzableTargetPath());
        MutationPipelineUtil.addKnownVariants(sureCallJobArgs);

        IParams mutationParams = MakeParametersInstance(sureCallJobArgs);

        Parallelization parallelization = null;

        switch (paramMap.get("SNPCALLER")) {
        
        case "BAQSNPCALLER":
            if ((((SamtoolsParameters) mutationParams).getAnalysisType() == 0) && ((SamtoolsParameters) mutationParams).isByChr()) {
                sNPCaller = new SNPCaller(mutationParams);
            } else {
            	sNPCaller = new SamtoolsCaller(mutationParams);
            }
            break;

        case "SURESNPCALLER":
            // for AIO

            AbstractSureCallDataFile sureCallInputFile = sureCallJobArgs.getSureCallInputFile();
            if (sureCallInputFile instanceof AIOSureCallDataFile) {
                ParallelizationFactory parallelizationFactory = new ParallelizationFactory("ABStream", sureCallJobArgs.getAnalyzableTargetPath());
                try {
                    Params params = MakeDefaultAhblezaParams(sureCallJobArgs);
                    parallelizationFactory.setParams(params);
                    parallelization = parallelizationFactory.getParallelization("ABStream");
                    // Unlike GetSNPCaller, the AIO case here passes the built parallelization into
                    // the wrapper.
                    sNPCaller = new AhblezaSnppetWrapper(sureCallJobArgs, params, new Parallelization[] { parallelization });
                } catch (IOException e) {

                    e.printStackTrace();
                    return null;
                }
            } // for PE
            else if (sureCallInputFile instanceof TumorSureCallDataFile) {

            	if (paramMap.get("TUMOR_NORMAL_SAMPLES_FLAG") != null && Boolean.valueOf(paramMap.get("TUMOR_NORMAL_SAMPLES_FLAG").toString().trim())) {
                    System.out.println("Using new alogo");
            		ParallelizationFactory parallelizationFactory = new ParallelizationFactory("ABStream", sureCallJobArgs.getAnalyzableTargetPath());
            		Params params = null;
					try {
						params = MakeDefaultAhblezaParams(sureCallJobArgs);
						parallelizationFactory.setParams(params);
						parallelization = parallelizationFactory.getParallelization("ABStream");
						System.out.println("Using new ABStream alogo");
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}
            		sNPCaller = new AhblezaSnppetWrapper(sureCallJobArgs, params, new Parallelization[] { parallelization });
            	} else {
            		System.out.println("Using old algo");
                    sNPCaller = new PairedSnppets(sureCallJobArgs);
            	}
            } else if (sureCallInputFile instanceof TrioSureCallDataFile) {

                sNPCaller = new PedigreeSnppet(sureCallJobArgs);
            } else {
                sNPCaller = new SingleSnippet(sureCallJobArgs);
            }
            break;

        default:
            sNPCaller = new SNPCaller(mutationParams);
            break;
        }

        return sNPCaller;

    }

    /**
     * Builds the base parameters from the name, analysis type, assay and platform already placed
     * in paramMap, so a caller must fill paramMap first.
     */
    private IParams MakeParametersInstance(SureCallJobArguements sureCallJobArgs) {

        String snpCallerName = paramMap.get("SNPCALLER");
        int analysisType = sureCallJobArgs.getAnalysisType();
        String assay = paramMap.get("ASSAY");
        String platformType = paramMap.get("PLATFORM_TYPE");
        SNPCallerParameters sNPCallerParams = new SNPCallerParameters(snpCallerName, analysisType, assay, platformType);
        // A null SNPCALLER throws NullPointerException here; for BAQSNPCALLER the base object is
        // replaced by the Samtools one, and any failure there returns null.
        if (snpCallerName.equalsIgnoreCase("BAQSNPCALLER")) {
            try {
                sNPCallerParams = this.MakeSamtoolsParametersInstance(sureCallJobArgs);
                if (sNPCallerParams == null) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        } else if (snpCallerName.equalsIgnoreCase("SURESNPCALLER")) {

            JobArguments jobArg = sureCallJobArgs.getJobArguements();
            ExtendedHashMap properties = jobArg.getJobProperties();
            properties.setChangeNeeded(false);

            Object isVariantSelected = properties.get("IS_SITE_SELECTED_FOR_ANALYSIS");
            // The property must be a Boolean when present; when it is true, the selected variant
            // VCF path must contain ".vcf" or substring throws.
            if (isVariantSelected != null && (Boolean) isVariantSelected) {
                // add the intermediate vcf
                String vcfFilePath = (String) properties.get("SELECTED_VARIANT_RESULT_VCF_FILE_KEY");

                // The intermediate name replaces everything from the first ".vcf" on, for example
                // sites.vcf.gz becomes sites_intermediate.vcf.
                jobArg.addJobProperty("INTERMEDIATE_SITE_VCF_FILE", vcfFilePath.substring(0, vcfFilePath.indexOf(".vcf")) + "_intermediate.vcf");

            }
        }

        // For SURESNPCALLER and any other name this is the plain SNPCallerParameters built above.
        return sNPCallerParams;

    }

    /**
     * Fills a SamtoolsParameters with input BAMs, sample text, reference, output VCF and a working
     * folder, then applies the per-analysis-type settings; any exception is printed and null is
     * returned.
     */
    @SuppressWarnings({ "unused", "resource" })
    public SamtoolsParameters MakeSamtoolsParametersInstance(SureCallJobArguements sureCallJobArgs) {
        String snpCallerName = paramMap.get("SNPCALLER");

        int analysisType = sureCallJobArgs.getAnalysisType();
        String assay = paramMap.get("ASSAY");
        String platformType = paramMap.get("PLATFORM_TYPE");
        SamtoolsParameters baqParams = null;
        try {
            baqParams = new SamtoolsParameters(snpCallerName, analysisType, assay, platformType);
            List<String> inputBamFiles = null;
            // A negative analysis type means one individual data file, so the single BAM path
            // stored in paramMap under inputBAMFilePath is used.
            if (analysisType < 0) {
                // When the data file is individual Singl/ Pair/ Family
                inputBamFiles = new ArrayList<String>();
                inputBamFiles.add(paramMap.get("inputBAMFilePath"));

                baqParams.setInputBam(inputBamFiles);
            }

            // DOT TEXT DATA

            baqParams.samplesDotText = sureCallJobArgs.getSampleDotText("\n");

            // SET THE SureCall Data File for doing the different operation across the samples

            AbstractSureCallDataFile dataFile = sureCallJobArgs.getSureCallInputFile();
            baqParams.setSureCallInputFile(dataFile);
            baqParams.setGenomePath(sureCallJobArgs.getGenomeReference());

            // Output always goes to input1.vcf in the job folder, for example
            // /jobs/run/input1.vcf.
            String outputFilePath = sureCallJobArgs.getJobFolderPath() + File.separator + "input1.vcf";

            baqParams.setOutputFiles(outputFilePath);
            String outputDirTempFiles = sureCallJobArgs.getJobFolderPath() + File.separator + "tempFiles";

            File file = new File(outputDirTempFiles);
            // mkdir returns false when the folder already exists or cannot be made, and in both
            // cases the job folder itself becomes the Samtools output folder.
            boolean success = file.mkdir();
            if (success) {

                baqParams.setSamtoolsOutPutFolderPath(outputDirTempFiles);
            } else {
                baqParams.setSamtoolsOutPutFolderPath(sureCallJobArgs.getJobFolderPath());
            }

            baqParams.setTargets(sureCallJobArgs.getAnalyzableTargetPath());

            // initializeParams throws IllegalArgumentException for an unknown analysis type, which
            // the catch below turns into a null result.
            baqParams = initializeParams(baqParams, sureCallJobArgs);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return baqParams;
    }

    /**
     * Builds ABStream Params from an option array of flag and value pairs, and sets the
     * class-level CNV gene track and interval settings before returning; it works only for AIO and
     * tumor data files and throws IOException for any other.
     */
    private Params MakeDefaultAhblezaParams(SureCallJobArguements sureCallJobArgs) throws IOException {

        List<String> inputBamFiles = new ArrayList<String>();

        // Unboxing requires IS_DATA_TYPE_BAM to be present; a missing entry throws
        // NullPointerException.
        boolean existingBam = (Boolean) sureCallJobArgs.getJobArguements().getJobProperties().get("IS_DATA_TYPE_BAM");

        ISureCallDataFile sureCallFile = sureCallJobArgs.getJobArguements().getSureCallDataFile();
        // Unlike the caller methods, the type checks below use the job's data file itself rather
        // than the input file from sureCallJobArgs.
        AbstractSureCallDataFile dataFile = (AbstractSureCallDataFile) sureCallFile;
        String ref = sureCallJobArgs.getJobArguements().getGenomeReference();        
        Params params;

        // Add file 
        
        if (dataFile instanceof AIOSureCallDataFile) {
        	// String.valueOf turns a missing entry into "null", which Boolean.valueOf reads as
        	// false, so a missing IS_MATCHED_NORMAL means not matched.
        	boolean isMatchedNormal = Boolean.valueOf(String.valueOf(dataFile.getSampleProperties().get("IS_MATCHED_NORMAL")));        	
            // When the job started from BAMs, the tumor file follows -D and the normal file
            // follows -N unchanged.
            if (existingBam) {
            	// JUST ADD THE ORIGINAL
                    inputBamFiles.add(("-D"));
                    inputBamFiles.add(((AIOSureCallDataFile) dataFile).getTumorFile());
                    inputBamFiles.add(("-N"));
                    inputBamFiles.add(((AIOSureCallDataFile) dataFile).getNormalFile());
            } else {
            	// FORCE THE BAMS GENERATED BY SURE PIPELINE
            	inputBamFiles.add(("-D"));
            	// Otherwise -D takes the pipeline BAM of data entry 0, and -N takes the BAM of
            	// entry 1 only for a matched normal, else the AIO file's original normal file.
            	inputBamFiles.add(sureCallJobArgs.getOutputBam((AbstractSureCallDataFile) sureCallFile.getDataList().get(0)));
            	inputBamFiles.add(("-N"));
           		if (isMatchedNormal) {
       			inputBamFiles.add(sureCallJobArgs.getOutputBam((AbstractSureCallDataFile) sureCallFile.getDataList().get(1)));
            	} else {
                    inputBamFiles.add(((AIOSureCallDataFile) dataFile).getNormalFile());	
            	}
            }
            // The remaining options are fixed in order: -R reference, -t 16, -w job output dir, -M
            // local, -B targets, giving an array such as -D t.bam -N n.bam -R ref.fa -t 16 -w out
            // -M local -B targets.bed.
            inputBamFiles.add(("-R"));
            inputBamFiles.add(ref);
            inputBamFiles.add(("-t"));
            inputBamFiles.add("16");
            
            inputBamFiles.add(("-w"));
            inputBamFiles.add((String) sureCallJobArgs.getJobArguements().getJobProperties().get("jobOutputDir"));
            inputBamFiles.add(("-M"));
            inputBamFiles.add("local");
            inputBamFiles.add(("-B"));
            inputBamFiles.add(sureCallJobArgs.getAnalyzableTargetPath());

            // An absent gene track becomes an empty string rather than null before the static
            // setter is called.
            geneDataPath = getGeneDataFilePath(sureCallFile);
            String aioGenePath = "";
            if (geneDataPath != null) {
                aioGenePath = geneDataPath.toAbsolutePath().toString();
            }
            // A static setter, so the gene track is stored on the Params class, not on the object
            // built below, and stays in effect for later Params.
            Params.setCNVgenesDefintion(aioGenePath);
        }

        else if (dataFile instanceof TumorSureCallDataFile) {

        	// Without existing BAMs both data list entries 0 and 1 must exist, since tumor and
        	// normal each take a pipeline BAM.
        	if (existingBam) {
               	inputBamFiles.add(("-D"));
            	inputBamFiles.add(((TumorSureCallDataFile) dataFile).getTumorFile());
            	inputBamFiles.add(("-N"));
            	inputBamFiles.add(((TumorSureCallDataFile) dataFile).getNormalFile());
            } else {
            	inputBamFiles.add(("-D"));
            	inputBamFiles.add(sureCallJobArgs.getOutputBam((AbstractSureCallDataFile) sureCallFile.getDataList().get(0)));
            	inputBamFiles.add(("-N"));
            	inputBamFiles.add(sureCallJobArgs.getOutputBam((AbstractSureCallDataFile) sureCallFile.getDataList().get(1)));

            }
        	inputBamFiles.add(("-R"));
            inputBamFiles.add(ref);
            inputBamFiles.add(("-t"));
            inputBamFiles.add("16");
            
            inputBamFiles.add(("-w"));
            inputBamFiles.add((String) sureCallJobArgs.getJobArguements().getJobProperties().get("jobOutputDir"));
            inputBamFiles.add(("-M"));
            inputBamFiles.add("local");
            inputBamFiles.add(("-B"));
            inputBamFiles.add(sureCallJobArgs.getAnalyzableTargetPath());
            
            geneDataPath = getGeneDataFilePath(sureCallFile);
            String tmpPath = "";
            if (geneDataPath != null) {
                tmpPath = geneDataPath.toAbsolutePath().toString();
            }
            Params.setCNVgenesDefintion(tmpPath);
        } else {
        	// AIO or Tumor Normal
        	throw new IOException("wrong file type for AIO");
        }
        
        // The collected flag and value pairs become the argument array the Params constructor
        // parses.
        String[] args = inputBamFiles.toArray(new String[0]);
        params = new Params(args);
        
        // An absent CNV_GENE_DEFINITION property counts as DEFAULT.
        String cnv_gene_definition = PipelineUtil.getAppProperties().getProperty("CNV_GENE_DEFINITION", "DEFAULT");
        PipelineUtil.getAppProperties().getProperty("TL_GENE_DEFINITION", "DEFAULT");

        ConcurrentMap<String, List<Interval>> intervals = new ConcurrentHashMap<>();

        // DEFAULT installs an empty interval map and still marks intervals as set.
        if (cnv_gene_definition.equalsIgnoreCase("DEFAULT")) {
            Params.setCNVIntervals(intervals);
            Params.setCNVIntervalSet(true);
        } else {
            try {
                // BED starts are zero-based, so the +1 gives one-based starts; chr1, 99, 200
                // becomes Interval chr1:100-200, and a line with fewer than three tab fields or
                // non-numeric positions throws.
                Function<String, Interval> bedFileToInterval = (line) -> {
                    String[] tokens = line.split("\t");
                    return new Interval(
                            tokens[0],
                            Integer.parseInt(tokens[1]) + 1, // +1 for bed index.
                            Integer.parseInt(tokens[2]));
                };

                // Reads the design BED held by Param, skips two header lines, sorts intervals and
                // groups them by contig into a concurrent map, so each contig's list keeps that
                // sorted order.
                intervals = Files.lines(Param.designBedFile.toPath())
                        .skip(2) // header
                        .sequential() // if performance is an issue, replace
                                      // this with .parallel, however keep in
                                      // mind that order might get altered
                                      // downstream
                        .map(bedFileToInterval)
                        .sorted()
                        .collect(Collectors.groupingByConcurrent(Interval::getSequence));

                Params.setCNVIntervals(intervals);
                Params.setCNVIntervalSet(true);
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("Error: could not read the design file, using the whole genome partitioning");

                // A failed read marks intervals as not set instead of installing a partial map.
                Params.setCNVIntervalSet(false);
            }
        }

        return params;

    }

    /**
     * Reads AIO_DESIGN_GENE_TRACK from the first data entry's design info; a missing, null or
     * blank value gives null, otherwise the value as a Path without checking that the file exists.
     */
    private Path getGeneDataFilePath(ISureCallDataFile sureCallDataFile) {
        Object genePath = ((HashMap) ((AbstractSureCallDataFile) sureCallDataFile.getDataList().get(0)).getDesignInfo()).get("AIO_DESIGN_GENE_TRACK");
        Path p = null;

        if (genePath == null || genePath.toString().trim().isEmpty()) {
            return p;
        }

        File f = new File(genePath.toString());
        if (f != null) {
            p = f.toPath();
        }

        return p;
    }

    /**
     * Applies indel, anomalous-pair and quality settings to the given object and returns that same
     * object; analysis type 0 is one sample, 1 and 3 a tumor/normal pair, 2 a trio, and anything
     * else throws.
     */
    private SamtoolsParameters initializeParams(SamtoolsParameters baqParams2, SureCallJobArguements sureCallJobArgs) {
        boolean indelCallingRealignment = Boolean.parseBoolean(paramMap.get("INDEL_CALLING_REALIGNMENT_FLAG"));
        boolean filterIndels = Boolean.parseBoolean(paramMap.get("FILTER_INDELS_FLAG"));
        boolean canCallIndel = true;
        // Indel calling is turned off only when both realignment and indel filtering flags are
        // true; parseBoolean reads a missing flag as false.
        if (indelCallingRealignment && filterIndels) {
            canCallIndel = false;
        }
        boolean isAnomalousNeeded = Boolean.parseBoolean(paramMap.get("USE_ANAMALOUS_PAIRS"));

        baqParams2.callIndel = canCallIndel;
        baqParams2.useAnomalous = isAnomalousNeeded;

        int analysisType = sureCallJobArgs.getAnalysisType();
        JobArguments jArguments = sureCallJobArgs.getJobArguements();
        ISureCallDataFile sureCallDataFile = jArguments.getSureCallDataFile();
        AbstractSureCallDataFile baseDataFile = sureCallJobArgs.getSureCallInputFile();

        Properties analysisMethodProperty = sureCallDataFile.getAnalysisMethod().getParamMap();
        // A fixed minimum read count used as minReadsForIndel for single samples.
        String minReadsForCalling = "10";
        // The variant threshold from the analysis method is used only in the single-sample case;
        // the pair and trio cases use an empty threshold per sample.
        String thresHold = (String) analysisMethodProperty.get("THRESHOLD_FOR_VARIANT_CALLING");
        // To save sample info
        HashMap<String, String> sampRelationMap = new HashMap<>();
        List<String> inputBamFiles = new LinkedList<>();

        switch (analysisType) {
        case 0:

            String minQualityPerSingleSample = (String) analysisMethodProperty.get("MIN_QUALITY_FOR_READ");
            String minQualityPerBase = (String) analysisMethodProperty.get("MIN_QUALITY_FOR_BASE");

            if ((minQualityPerSingleSample == null) || minQualityPerSingleSample.isEmpty()) {
                minQualityPerSingleSample = "0";
            }
            if ((minQualityPerBase == null) || minQualityPerBase.isEmpty()) {
                // An empty or missing base quality falls back to 13 and read quality to 0.
                minQualityPerBase = "13";
            }

            // For a single sample the depth and quality cutoffs for SNPs and indels are all fixed
            // at "0", and the anyfilter flag follows the realignment flag.
            baqParams2.anyfilter = indelCallingRealignment;
            baqParams2.readDepthForSNP = "0";
            baqParams2.readDepthForIndel = "0";
            baqParams2.variantQualityForSNP = "0";
            baqParams2.variantQualityForIndel = "0";

            baqParams2.minQuality = minQualityPerSingleSample;
            baqParams2.minReadsForIndel = minReadsForCalling;// TODO: What should be the minimum read depth
            // TODO: For Indel
            baqParams2.variantThreshold = thresHold;
            baqParams2.mutationRate = paramMap.get("MUTATION_RATE");

            baqParams2.gapExtension = paramMap.get("GAP_EXTENSION_PROBABILITY");
            baqParams2.gapOpen = paramMap.get("GAP_OPENING_PROBABILITY");
            baqParams2.minQualityPerBase = minQualityPerBase;

            // IS_SITE_SELECTED_FOR_ANALYSIS must be present here, because unboxing a null throws
            // NullPointerException.
            boolean isVariantSelected = (Boolean) jArguments.getJobProperties().get("IS_SITE_SELECTED_FOR_ANALYSIS");

            if (isVariantSelected == true) {
                baqParams2.isSiteSelectedForAnalysis = isVariantSelected;
                String vcfFilePath = (String) jArguments.getJobProperties().get("SELECTED_VARIANT_RESULT_VCF_FILE_KEY");
                // Same naming rule as MakeParametersInstance: /data/sites.vcf gives
                // /data/sites_intermediate.vcf, and the result is also stored as a job property.
                String kv_output_vcf_path = vcfFilePath.substring(0, vcfFilePath.indexOf(".vcf")) + "_intermediate.vcf";
                baqParams2.KV_Output_VCF = kv_output_vcf_path;
                sureCallJobArgs.getJobArguements().addJobProperty("INTERMEDIATE_SITE_VCF_FILE", kv_output_vcf_path);

                // Containing the information of TARGET_BED
                String designFile = (String) jArguments.getJobProperties().get("SELECTED_VARIANT_SITE_LOC");
                // The reference VCF is the site BED path with .bed replaced, for example sites.bed
                // becomes sites.vcf.
                baqParams2.KV_Reference_Input_VCF = designFile.replaceAll(".bed", ".vcf");

            }

            // Adding for the single sample

            sampRelationMap.put("SAMPLE", baseDataFile.getSampleInfo().getSampleName());

            // if loaded
            if (sureCallJobArgs.isLoaded()) {
            	// A BAM is added only when the job is loaded; otherwise the input BAM set earlier
            	// is kept.
            	inputBamFiles.add(sureCallJobArgs.getOutputBam(baseDataFile));
            }

            // Unlike the pair and trio cases, no BAM here leaves the needs-update flag untouched.
            if (!inputBamFiles.isEmpty()) {
                baqParams2.setInputBam(inputBamFiles);
                baqParams2.setNeedsUpdate(false);
            }

            break;

        case 1:
        case 3:

            String minReads = "10";// TODO: Get it from gatk parameters
            String tnVariantThreshold = "";

            // Emptied first so the loop below can tell its first pass from later ones by an empty
            // minQuality.
            baqParams2.minQuality = "";
            baqParams2.minReadsForIndel = "";
            baqParams2.variantThreshold = "";
            baqParams2.mutationRate = "";

            baqParams2.gapExtension = "";
            baqParams2.minQualityPerBase = "";

            // Entry 0 is the tumor and entry 1 the matched normal; the cast requires a
            // TumorSureCallDataFile.
            @SuppressWarnings("resource")
            TumorSureCallDataFile sureCallDataFileBaseObject1 = (TumorSureCallDataFile) baseDataFile;

            List<AbstractSureCallDataFile> tnList = new LinkedList<AbstractSureCallDataFile>();

            tnList.add(sureCallDataFileBaseObject1.getData(0));

            // For Tumor
            sampRelationMap.put("TUMOR", sureCallDataFileBaseObject1.getData(0).getSampleInfo().getSampleName());

            tnList.add(sureCallDataFileBaseObject1.getData(1));
            // For Matched Normal
            sampRelationMap.put("MATCHED_NORMAL", sureCallDataFileBaseObject1.getData(1).getSampleInfo().getSampleName());

            // Each sample appends its own value, so with MIN_QUALITY_FOR_READ 20 and no base
            // quality the pair ends with minQuality 20,20, minQualityPerBase 13,13 and
            // minReadsForIndel 10,10.
            for (int fileIndex = 0; fileIndex < tnList.size(); fileIndex++) {

                String minQualityPerSingleSample1 = (String) analysisMethodProperty.get("MIN_QUALITY_FOR_READ");
                String minQualityPerBase1 = (String) analysisMethodProperty.get("MIN_QUALITY_FOR_BASE");

                if ((minQualityPerSingleSample1 == null) || minQualityPerSingleSample1.isEmpty()) {
                    minQualityPerSingleSample1 = "0";
                }
                if ((minQualityPerBase1 == null) || minQualityPerBase1.isEmpty()) {
                    minQualityPerBase1 = "13";
                }

                // The first pass assigns plain values; if the read quality setting were an empty
                // string it would already be replaced by "0", so this test sees empty only on the
                // first pass.
                if (baqParams2.minQuality.equals("")) {

                    baqParams2.minQuality = minQualityPerSingleSample1;
                    baqParams2.minReadsForIndel = minReads;// TODO: What should be the minimum read depth
                    // TODO: For Indel
                    baqParams2.variantThreshold = tnVariantThreshold;
                    baqParams2.mutationRate = paramMap.get("MUTATION_RATE");

                    baqParams2.gapExtension = paramMap.get("GAP_EXTENSION_PROBABILITY");
                    baqParams2.gapOpen = paramMap.get("GAP_OPENING_PROBABILITY");
                    baqParams2.minQualityPerBase = minQualityPerBase1;

                } else {
                    // Later passes append after a comma; the empty threshold per sample gives a
                    // variantThreshold of a single comma for two samples.
                    baqParams2.minQuality = baqParams2.minQuality + "," + minQualityPerSingleSample1;
                    baqParams2.minReadsForIndel = baqParams2.minReadsForIndel + "," + minReads;
                    baqParams2.variantThreshold = baqParams2.variantThreshold + "," + tnVariantThreshold;

                    baqParams2.gapExtension = baqParams2.gapExtension + "," + paramMap.get("GAP_EXTENSION_PROBABILITY");
                    baqParams2.gapOpen = baqParams2.gapOpen + "," + paramMap.get("GAP_OPENING_PROBABILITY");
                    baqParams2.minQualityPerBase = baqParams2.minQualityPerBase + "," + minQualityPerBase1;
                }

                if (sureCallJobArgs.isLoaded()) { 
                	inputBamFiles.add(sureCallJobArgs.getOutputBam(tnList.get(fileIndex)));
                }
            }

            // Mutation rate is reset to one value, not joined per sample.
            baqParams2.mutationRate = paramMap.get("MUTATION_RATE");

            // The BAMs are used only when both samples contributed one; otherwise the parameters
            // are marked as needing an update.
            if (!inputBamFiles.isEmpty() && inputBamFiles.size() == 2) {
                baqParams2.setInputBam(inputBamFiles);
                baqParams2.setNeedsUpdate(false);
            } else {
                baqParams2.setNeedsUpdate(true);
            }

            break;
        case 2:

            String minRead = "10";
            String trioVariantThreshold = "";

            baqParams2.minQuality = "";
            baqParams2.minReadsForIndel = "";
            baqParams2.variantThreshold = "";

            baqParams2.mutationRate = "";

            baqParams2.gapExtension = "";
            baqParams2.minQualityPerBase = "";

            // The trio list order is child (entry 0), father (entry 2), mother (entry 1), so every
            // comma-joined value and BAM follows that order.
            @SuppressWarnings("resource")
            TrioSureCallDataFile trioSureObject = (TrioSureCallDataFile) baseDataFile;

            List<AbstractSureCallDataFile> trioList = new LinkedList<AbstractSureCallDataFile>();

            trioList.add(trioSureObject.getData(0));// Child

            // For Child
            sampRelationMap.put("CHILD", trioSureObject.getData(0).getSampleInfo().getSampleName());

            trioList.add(trioSureObject.getData(2));// Father

            // For Father
            sampRelationMap.put("FATHER", trioSureObject.getData(2).getSampleInfo().getSampleName());

            trioList.add(trioSureObject.getData(1));// Mother

            // For Mother
            sampRelationMap.put("MOTHER", trioSureObject.getData(1).getSampleInfo().getSampleName());

            // Three passes join three values each, for example minQualityPerBase 13,13,13 and a
            // variantThreshold of two commas.
            for (int fileIndex = 0; fileIndex < trioList.size(); fileIndex++) {

                String minQualityPerSingleSample1 = (String) analysisMethodProperty.get("MIN_QUALITY_FOR_READ");
                String minQualityPerBase1 = (String) analysisMethodProperty.get("MIN_QUALITY_FOR_BASE");

                if ((minQualityPerSingleSample1 == null) || minQualityPerSingleSample1.isEmpty()) {
                    minQualityPerSingleSample1 = "0";
                }
                if ((minQualityPerBase1 == null) || minQualityPerBase1.isEmpty()) {
                    minQualityPerBase1 = "13";
                }

                if (baqParams2.minQuality.equals("")) {

                    baqParams2.minQuality = minQualityPerSingleSample1;
                    baqParams2.minReadsForIndel = minRead;// TODO: What should be the minimum read depth
                    // TODO: For Indel
                    baqParams2.variantThreshold = trioVariantThreshold;
                    baqParams2.mutationRate = paramMap.get("MUTATION_RATE");

                    baqParams2.gapExtension = paramMap.get("GAP_EXTENSION_PROBABILITY");
                    baqParams2.gapOpen = paramMap.get("GAP_OPENING_PROBABILITY");
                    baqParams2.minQualityPerBase = minQualityPerBase1;

                } else {
                    baqParams2.minQuality = baqParams2.minQuality + "," + minQualityPerSingleSample1;
                    baqParams2.minReadsForIndel = baqParams2.minReadsForIndel + "," + minRead;
                    baqParams2.variantThreshold = baqParams2.variantThreshold + "," + trioVariantThreshold;

                    baqParams2.gapExtension = baqParams2.gapExtension + "," + paramMap.get("GAP_EXTENSION_PROBABILITY");
                    baqParams2.gapOpen = baqParams2.gapOpen + "," + paramMap.get("GAP_OPENING_PROBABILITY");
                    baqParams2.minQualityPerBase = baqParams2.minQualityPerBase + "," + minQualityPerBase1;
                }

                if (sureCallJobArgs.isLoaded()) { 
                	inputBamFiles.add(sureCallJobArgs.getOutputBam(trioList.get(fileIndex)));
                }
            }

            baqParams2.mutationRate = paramMap.get("MUTATION_RATE");

            // All three trio BAMs must be present for them to be used; otherwise the parameters
            // are marked as needing an update.
            if (!inputBamFiles.isEmpty() && inputBamFiles.size() == 3) {
                baqParams2.setInputBam(inputBamFiles);
                baqParams2.setNeedsUpdate(false);
            } else {
                baqParams2.setNeedsUpdate(true);
            }
            break;

        default:
            // Analysis types other than 0 to 3 are rejected.
            throw new IllegalArgumentException("Unknown analysis type");
        }

        // The relation map holds SAMPLE for one sample, TUMOR and MATCHED_NORMAL for a pair, or
        // CHILD, FATHER and MOTHER for a trio, each mapped to a sample name.
        baqParams2.setSampleRelations(sampRelationMap);

        return baqParams2;

    }

    /**
     * Prepares paramMap from the first data entry and builds SureSNPCallerParams from the whole
     * map; for BAQSNPCALLER it returns null, and any exception while building is printed and gives
     * null.
     */
    public IParams MakeSnppetParametersInstance(SureCallJobArguements sureCallJobArgs) {
        JobArguments jArguments = sureCallJobArgs.getJobArguements();
        ISureCallDataFile sureCallDataFile = jArguments.getSureCallDataFile();
        AbstractSureCallDataFile sureCallDataFile1 = ((AbstractSureCallDataFile) sureCallDataFile.getDataList().get(0));
        paramMap = sureCallDataFile.getAnalysisMethod().getParamHashMap();

        HashMap obj = sureCallDataFile1.getDesignInfo();

        paramMap.put("ASSAY", (String) obj.get("ASSAY"));
        paramMap.put("PLATFORM_TYPE", (String) jArguments.getJobProperties().get("PLATFORM_TYPE"));
        paramMap.put("inputBAMFilePath", (String) sureCallDataFile1.getSampleProperties().get("inputBAMFilePath"));

        String snpCallerName = paramMap.get("SNPCALLER");
        int analysisType = sureCallJobArgs.getAnalysisType();
        String assay = paramMap.get("ASSAY");
        String platformType = paramMap.get("PLATFORM_TYPE");

        // Every String-valued design info entry is copied into paramMap, so a design ASSAY or
        // other same-named key overwrites the value put just above; non-String values are skipped.
        for (Map.Entry entry : (Set<Map.Entry>) obj.entrySet()) {
            Object value = entry.getValue();
            String key = (String) entry.getKey();

            if (value instanceof String) {
                paramMap.put(key, value.toString());

            }
        }
        SNPCallerParameters sNPCallerParams = new SNPCallerParameters(snpCallerName, analysisType, assay, platformType);

        // A null SNPCALLER throws NullPointerException here, and BAQSNPCALLER has no snippet
        // parameters.
        if (snpCallerName.equalsIgnoreCase("BAQSNPCALLER")) {
            return null;

        } else {
            try {
                // The whole paramMap, including the copied design info, is handed to the SURE
                // parameters.
                sNPCallerParams = new SureSNPCallerParams(snpCallerName, analysisType, assay, platformType, paramMap);
                List<String> inputBamFiles = null;
                // A negative analysis type means one individual data file, whose BAM path was
                // copied from its sample properties.
                if (analysisType < 0) {
                    // When the data file is individual Singl/ Pair/ Family
                    inputBamFiles = new ArrayList<String>();
                    inputBamFiles.add(paramMap.get("inputBAMFilePath"));

                    sNPCallerParams.setInputBam(inputBamFiles);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return sNPCallerParams;
    }

    public HashMap<String, String> getParamMap() {
        return paramMap;
    }

    /**
     * Rejects a null or empty map, the same check as the argument constructor.
     */
    public void setParamMap(HashMap<String, String> paramMap) {
        if (paramMap == null || paramMap.isEmpty()) {
            throw new IllegalArgumentException("Parametr Mapping not set");
        }
        this.paramMap = paramMap;
    }

    /**
     * @param args
     */
    public static void main(String[] args) {

    }

    /**
     * @return the snppet
     */
    public Snppet getSnppet() {
        return snppet;
    }

    /**
     * @param snppet
     *            the snppet to set
     */
    public void setSnppet(Snppet snppet) {
        this.snppet = snppet;
    }

    /**
     * Returns the first .bed file in the folder, by case-insensitive suffix, whose name is not the
     * probe file name plus .bed; the order comes from File.list and is not defined, and null is
     * returned when the folder cannot be listed or holds no other BED file.
     */
    public static File getFileFromDesignFolder(File designDirectory, String probeFile) {
        File f = null;

        String[] bedFiles = designDirectory.list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                if (name.toLowerCase().endsWith(".bed")) {
                    return true;
                }
                return false;
            }

        });

        String bedFile = null;

        if (bedFiles != null && bedFiles.length > 0) {
            for (String s : bedFiles) {
                // With probeFile Probes, both Probes.bed and PROBES.bed are skipped, so a folder
                // holding Probes.bed and Covered.bed gives Covered.bed.
                if (s.equalsIgnoreCase(probeFile + ".bed")) {
                    continue;
                }
                bedFile = s;
                break;
            }
        }

        if (bedFile != null) {
            f = new File(designDirectory, bedFile);
        }

        return f;
    }

}
