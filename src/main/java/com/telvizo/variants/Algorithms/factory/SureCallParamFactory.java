/*
 * Builds the parameter object that a SureCall variant-calling job runs with, choosing its kind
 * from the SNPCALLER entry of the job's analysis method. MakeParametersInstance copies the assay
 * and platform type into the analysis method's parameter map. It then returns a generic
 * SNPCallerParameters, unless the caller is BAQSNPCALLER. In that case
 * MakeSamtoolsParametersInstance sets up files and folders, and initializeParams fills per-sample
 * thresholds by analysis type. Single-sample, tumor/normal and trio analyses each read their
 * samples from the job's input file and join per-sample values with commas in a fixed sample
 * order. Any exception in the Samtools path is printed and turns the result into null.
 */
package com.telvizo.variants.Algorithms.factory;

import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.TrioSureCallDataFile;
import com.telvizo.genepanel.utility.TumorSureCallDataFile;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.variants.Algorithms.params.IParams;
import com.telvizo.variants.Algorithms.params.SNPCallerParameters;
import com.telvizo.variants.Algorithms.params.SamtoolsParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * This class constructs parameters objects for the SureCall job. The kind of parameters object
 * depends on the SNP caller configured in the analysis method of the job.
 *
 */
public class SureCallParamFactory {
    
    
    /**
    * create a parameters instance for the Job
    * The job type is in sureCallJobArguements 
    * @param sureCallJobArguements
    * @return mutation job parameters.
    */
    public IParams MakeParametersInstance(SureCallJobArguements sureCallJobArguements) 
    {
        JobArguments jobArguements = sureCallJobArguements.getJobArguements();
        ISureCallDataFile sureCallInputFile = jobArguements.getSureCallDataFile();
        // Only the first data file's design info is read. An empty data list makes get(0) throw
        // IndexOutOfBoundsException, which is not caught in this method.
        AbstractSureCallDataFile firstDataFile = (AbstractSureCallDataFile) sureCallInputFile.getDataList().get(0);
        HashMap<String, String> paramHashMap = sureCallInputFile.getAnalysisMethod().getParamHashMap();
        // Writes into the analysis method's own map, so ASSAY and PLATFORM_TYPE stay set there for
        // any later reader of that map.
        paramHashMap.put("ASSAY", (String) firstDataFile.getDesignInfo().get("ASSAY"));  
        paramHashMap.put("PLATFORM_TYPE", (String) jobArguements.getJobProperties().get("PLATFORM_TYPE"));
        String snpCaller = paramHashMap.get("SNPCALLER");
        int analysisType = sureCallJobArguements.getAnalysisType();
        String assay = paramHashMap.get("ASSAY");
        String platformType = paramHashMap.get("PLATFORM_TYPE");
        
        // Default result for any caller other than BAQSNPCALLER; the Samtools branch below
        // replaces it.
        SNPCallerParameters samParameters= new SNPCallerParameters(snpCaller, analysisType, assay, platformType);
       
        // The comparison ignores case, so baqsnpcaller also selects Samtools. A map without
        // SNPCALLER leaves snpCaller null, and this call then throws NullPointerException outside
        // the try block.
        if(snpCaller.equalsIgnoreCase("BAQSNPCALLER")) {
           try 
           {
               // The flag is cleared before construction starts, so it stays false even when the
               // Samtools parameters then fail to build.
               sureCallJobArguements.setNewSnppet(false);
               // SamtoolsParameters can be stored here because it is a subtype of
               // SNPCallerParameters. The helper returns null instead of throwing when any of its
               // steps fails.
               samParameters =  MakeSamtoolsParametersInstance(sureCallJobArguements,paramHashMap);
               // A null from the helper is returned at once, so callers must treat null as
               // failure.
               if(null==samParameters)
                   return samParameters;
           } 
           catch(Exception e) 
             {
               // The error is only printed to standard error; the caller sees null with no cause
               // attached.
               e.printStackTrace();
               return null;
            }
            
        }
        
        
        return samParameters;
    }
    
    /**
    * create parameters for sam tools
    * @param sureCallJobArguements
    * @param paramHashMap
    * @return samtoolsparameters, or null if they could not be created
    */
    private SamtoolsParameters MakeSamtoolsParametersInstance( SureCallJobArguements sureCallJobArguements,HashMap<String, String> paramHashMap)
    {
        // Reads the job inputs again from the arguments rather than from values computed by the
        // caller, so this method depends only on sureCallJobArguements and the map.
        String snpCaller = paramHashMap.get("SNPCALLER");
        int analysisType = sureCallJobArguements.getAnalysisType();
        JobArguments jobArguements = sureCallJobArguements.getJobArguements();
        ISureCallDataFile sureCallInputFile = jobArguements.getSureCallDataFile();
        AbstractSureCallDataFile firstDataFile = (AbstractSureCallDataFile) sureCallInputFile.getDataList().get(0);
        String assay = (String) firstDataFile.getDesignInfo().get("ASSAY");
        String platformType = (String) jobArguements.getJobProperties().get("PLATFORM_TYPE");
        SamtoolsParameters samParameters=null;
        try
        {
           // Every step from here on sits inside the try. A failure in construction, folder
           // creation or initializeParams therefore yields null rather than a partly built object.
           samParameters = new SamtoolsParameters(snpCaller, analysisType, assay, platformType);
        
         //Set the input bam file names
           if (analysisType<0)
           {
               List<String> inBamFiles=new ArrayList<String>();
               inBamFiles.add(paramHashMap.get("inputBAMFilePath"));
               samParameters.setInputBam(inBamFiles);
           }
           
           // Sample text lines are joined with a newline separator.
           samParameters.samplesDotText=sureCallJobArguements.getSampleDotText("\n");
           
            //Set the SureCallInput File
            samParameters.setSureCallInputFile(sureCallJobArguements.getSureCallInputFile());
           
           //Set the Genome Reference Path
           samParameters.setGenomePath(sureCallJobArguements.getGenomeReference());
            //Set the Output Folder Path+Output File Name
           String outputFolderPath= sureCallJobArguements.getJobFolderPath();
           // The VCF name is fixed: a job folder jobs/j1 gives jobs/j1/input1.vcf, so every run in
           // the same folder writes the same file.
           samParameters.setOutputFiles(outputFolderPath + File.separator + "input1.vcf");
           String tempFileFolderPath= outputFolderPath + File.separator + "tempFiles";
           File file  = new File(tempFileFolderPath);
                   
           // File.mkdir returns false both when tempFiles already exists and when it cannot be
           // created. In either case intermediate output goes to the job folder itself. For
           // example, a second run in jobs/j1 writes to jobs/j1, not to jobs/j1/tempFiles.
           if (file.mkdir())
           {
                samParameters.setSamtoolsOutPutFolderPath(tempFileFolderPath);
           }
           else
           {
               samParameters.setSamtoolsOutPutFolderPath(outputFolderPath);
           }
           samParameters.setTargets(sureCallJobArguements.getAnalyzableTargetPath());
       /*
        * Set Various Parameters for samtools
        */
           
           samParameters = initializeParams(samParameters, sureCallJobArguements,paramHashMap);
        
        
        }
        catch(Exception e) 
        {
            e.printStackTrace();
            return null;
        }
       return samParameters;  
    }

  /**
   * fill the parameters for Samtools
   * @param samParameters
   * The SamTool Parameters
   * @param sureCallJobArguements
   * @param paramHashMap
   * @return the filled samtools parameters
   */
  private SamtoolsParameters initializeParams(SamtoolsParameters samParameters, SureCallJobArguements sureCallJobArguements, HashMap<String, String> paramHashMap) {
        // Fallback values. The threshold is overwritten from the analysis method's properties
        // below, and minReadsForIndel stays 10 in every branch.
        String  thresholdForVariantCalling="10";//hard coded
        String minQuality="0";//hard coded
        String minQualityPerBase="13";//hard coded
        String minReadsForIndel="10";//hard coded
        
        
        // Indel calling stays on unless both realignment and indel filtering are requested.
        // Boolean.parseBoolean gives false for a missing key or any text other than true in any
        // case. For example, true and TRUE turn callIndel off, while true with an absent key keeps
        // it on.
        boolean callIndel=true;// hard coded
        boolean indelRealignmentFlag = Boolean.parseBoolean(paramHashMap.get("INDEL_CALLING_REALIGNMENT_FLAG")); 
        boolean filterIndelsFlag = Boolean.parseBoolean(paramHashMap.get("FILTER_INDELS_FLAG"));
    
        if (indelRealignmentFlag && filterIndelsFlag) 
        {
            callIndel = false;
        }
      
        // Read from the key spelled USE_ANAMALOUS_PAIRS; a missing key gives false.
        boolean useAnomalousPairs = Boolean.parseBoolean(paramHashMap.get("USE_ANAMALOUS_PAIRS")); 

        samParameters.callIndel  = callIndel;        
        samParameters.useAnomalous = useAnomalousPairs;
       int analysisType = sureCallJobArguements.getAnalysisType();
       ISureCallDataFile sureCallInputFile = sureCallJobArguements.getJobArguements().getSureCallDataFile();
       // Per-sample role data comes from this input file, which the tumor and trio branches cast
       // to their concrete types. The analysis method instead comes from the job's data file.
       AbstractSureCallDataFile sureCallDataFile = sureCallJobArguements.getSureCallInputFile();
       // Quality thresholds and the variant threshold are read from this Properties view, whereas
       // mutation and gap probabilities come from paramHashMap.
       Properties paramMap = sureCallInputFile.getAnalysisMethod().getParamMap();
       // Maps a role name (SAMPLE, TUMOR, MATCHED_NORMAL, CHILD, FATHER or MOTHER) to a sample
       // name. It is attached to the parameters after the switch.
       HashMap<String,String> sam_relations=new HashMap<String,String>();
      // Collects one output BAM per sample. The multi-sample branches accept it only when it holds
      // exactly one BAM per sample.
      List<String> inBamFiles=new LinkedList<>();
       // May be null if the property is absent; unlike the quality values it gets no default.
       thresholdForVariantCalling =  (String) paramMap.get("THRESHOLD_FOR_VARIANT_CALLING");    
        switch (analysisType) { 
            // Single sample: every value is a plain, unjoined string.
            case 0://SINGLE_SAMPLE
                   
                minQuality =  (String) paramMap.get("MIN_QUALITY_FOR_READ");    
                minQualityPerBase = (String) paramMap.get("MIN_QUALITY_FOR_BASE");
                // A null or empty property falls back to 0 for read quality and to 13 for base
                // quality.
                if((null==minQuality)||(minQuality.isEmpty()))
                {
                    minQuality="0";
                }
                if((null==minQualityPerBase)||(minQualityPerBase.isEmpty()))
                {
                    minQualityPerBase="13";
                }
                
                
                samParameters.minQuality=minQuality;
                samParameters.minReadsForIndel=minReadsForIndel;
                samParameters.variantThreshold=thresholdForVariantCalling;
                
                samParameters.mutationRate=paramHashMap.get("MUTATION_RATE");
                samParameters.gapExtension=paramHashMap.get("GAP_EXTENSION_PROBABILITY");
                samParameters.gapOpen=paramHashMap.get("GAP_OPENING_PROBABILITY");
                samParameters.minQualityPerBase=minQualityPerBase;
                
                
                sam_relations.put("SAMPLE",sureCallDataFile.getSampleInfo().getSampleName());
                // The BAM is taken only when the job reports its data as loaded. Otherwise this
                // branch leaves the input BAM list and the update flag unchanged.
                if(sureCallJobArguements.isLoaded())
                {
                    inBamFiles.add(sureCallJobArguements.getOutputBam(sureCallDataFile));
                }
                if(!inBamFiles.isEmpty())
                {
                    samParameters.setInputBam(inBamFiles);
                    samParameters.setNeedsUpdate(false);
                }
                break;
               
            // Types 1 and 3 share the tumor/matched-normal handling. It needs the input file to be
            // a TumorSureCallDataFile; any other subtype makes the cast throw ClassCastException.
            case 1:
            case 3:
                
                minReadsForIndel="10";
                thresholdForVariantCalling="";
                // Fields are blanked so that the first loop pass, which tests minQuality for an
                // empty string, stores plain values and later passes append to them.
                samParameters.minQuality="";
                samParameters.minReadsForIndel="";
                samParameters.variantThreshold="";
                samParameters.mutationRate="";
                samParameters.gapExtension="";
                samParameters.minQualityPerBase="";
                TumorSureCallDataFile tumorSureCallDataFile = (TumorSureCallDataFile)sureCallDataFile;
                List<AbstractSureCallDataFile> dataFilesTumoT=new LinkedList<AbstractSureCallDataFile>();
                // Index 0 is the tumor and index 1 the matched normal, so every comma-joined value
                // lists the tumor first.
                dataFilesTumoT.add(tumorSureCallDataFile.getData(0));
                sam_relations.put("TUMOR",tumorSureCallDataFile.getData(0).getSampleInfo().getSampleName());
                dataFilesTumoT.add(tumorSureCallDataFile.getData(1));
                sam_relations.put("MATCHED_NORMAL",tumorSureCallDataFile.getData(1).getSampleInfo().getSampleName());
                // Each pass reads the same properties, so both samples get identical values. For
                // example, MIN_QUALITY_FOR_READ absent and MIN_QUALITY_FOR_BASE=20 end as
                // minQuality 0,0 and minQualityPerBase 20,20.
                for(int i=0;i<dataFilesTumoT.size();i++)
                { 
                    minQuality =  (String) paramMap.get("MIN_QUALITY_FOR_READ");    
                    minQualityPerBase = (String) paramMap.get("MIN_QUALITY_FOR_BASE");
                    if((null==minQuality)||(minQuality.isEmpty()))
                    {
                        minQuality="0";
                    }
                    if((null==minQualityPerBase)||(minQualityPerBase.isEmpty()))
                    {
                        minQualityPerBase="13";
                    }
                    
                    // minQuality is never empty after the defaulting above, so only the first pass
                    // finds an empty field here.
                    if(samParameters.minQuality.equals(""))
                    {
                        samParameters.minQuality=minQuality;
                        samParameters.minReadsForIndel=minReadsForIndel;
                        samParameters.variantThreshold=thresholdForVariantCalling;
                        
                        samParameters.mutationRate=paramHashMap.get("MUTATION_RATE");
                        samParameters.gapExtension=paramHashMap.get("GAP_EXTENSION_PROBABILITY");
                        samParameters.gapOpen=paramHashMap.get("GAP_OPENING_PROBABILITY");
                        samParameters.minQualityPerBase=minQualityPerBase;
                        
                    }
                    else
                    {
                        samParameters.minQuality=samParameters.minQuality+ ","+minQuality;
                        samParameters.minReadsForIndel=samParameters.minReadsForIndel+","+minReadsForIndel;
                        samParameters.variantThreshold=samParameters.variantThreshold+","+thresholdForVariantCalling;
                        samParameters.mutationRate=paramHashMap.get("MUTATION_RATE");
                        samParameters.gapExtension=samParameters.gapExtension+","+paramHashMap.get("GAP_EXTENSION_PROBABILITY");
                        samParameters.gapOpen=samParameters.gapOpen+","+paramHashMap.get("GAP_OPENING_PROBABILITY");
                        samParameters.minQualityPerBase=samParameters.minQualityPerBase+","+minQualityPerBase;
                     
                    }
                    
                    // A BAM is added per sample only for loaded jobs. An unloaded job therefore
                    // leaves the list empty, and the parameters are flagged for update.
                    if(sureCallJobArguements.isLoaded())
                    {
                        inBamFiles.add(sureCallJobArguements.getOutputBam(dataFilesTumoT.get(i)));
                    }
                }
                // Input BAMs are used only when both samples supplied one; otherwise the
                // parameters are marked as needing update.
                if((!inBamFiles.isEmpty())&&(inBamFiles.size()==2))
                {
                    samParameters.setInputBam(inBamFiles);
                    samParameters.setNeedsUpdate(false);
                }
                else
                {
                    samParameters.setNeedsUpdate(true);
                }
                
            break;

            // Trio analysis needs the input file to be a TrioSureCallDataFile; any other subtype
            // makes the cast below throw.
            case 2:     //TRIO
                minReadsForIndel="10";
                thresholdForVariantCalling="";
                samParameters.minQuality="";
                samParameters.minReadsForIndel="";
                samParameters.variantThreshold="";
                samParameters.mutationRate="";
                samParameters.gapExtension="";
                samParameters.gapOpen="";
                samParameters.minQualityPerBase="";
                TrioSureCallDataFile trioSureCallDataFile = (TrioSureCallDataFile)sureCallDataFile;
                List<AbstractSureCallDataFile> dataFiles=new LinkedList<AbstractSureCallDataFile>();
                // Data index 0 is the child, 2 the father and 1 the mother. The list is built in
                // child, father, mother order, so joined values and input BAMs follow that order
                // rather than the data index order.
                dataFiles.add(trioSureCallDataFile.getData(0));
                sam_relations.put("CHILD",trioSureCallDataFile.getData(0).getSampleInfo().getSampleName());
                dataFiles.add(trioSureCallDataFile.getData(2));
                sam_relations.put("FATHER",trioSureCallDataFile.getData(2).getSampleInfo().getSampleName());
                dataFiles.add(trioSureCallDataFile.getData(1));
                sam_relations.put("MOTHER",trioSureCallDataFile.getData(1).getSampleInfo().getSampleName());
                // With three passes each joined field holds three entries; for example, minQuality
                // becomes 0,0,0 when MIN_QUALITY_FOR_READ is absent.
                for(int i=0;i<dataFiles.size();i++)
                { 
                    minQuality =  (String) paramMap.get("MIN_QUALITY_FOR_READ");    
                    minQualityPerBase = (String) paramMap.get("MIN_QUALITY_FOR_BASE");
                    if((null==minQuality)||(minQuality.isEmpty()))
                    {
                        minQuality="0";
                    }
                    if((null==minQualityPerBase)||(minQualityPerBase.isEmpty()))
                    {
                        minQualityPerBase="13";
                    }
                    

                
                    if(samParameters.minQuality.equals(""))
                    {
                        samParameters.minQuality=minQuality;
                        samParameters.minReadsForIndel=minReadsForIndel;
                        samParameters.variantThreshold=thresholdForVariantCalling;
                        samParameters.mutationRate=paramHashMap.get("MUTATION_RATE");
                        samParameters.gapExtension=paramHashMap.get("GAP_EXTENSION_PROBABILITY");
                        samParameters.gapOpen=paramHashMap.get("GAP_OPENING_PROBABILITY");
                        samParameters.minQualityPerBase=minQualityPerBase;
                        
                    }
                    else
                    {
                        samParameters.minQuality=samParameters.minQuality+ ","+minQuality;
                        samParameters.minReadsForIndel=samParameters.minReadsForIndel+","+minReadsForIndel;
                        samParameters.variantThreshold=samParameters.variantThreshold+","+thresholdForVariantCalling;
                        samParameters.mutationRate=samParameters.mutationRate+","+paramHashMap.get("MUTATION_RATE");
                        samParameters.gapExtension=samParameters.gapExtension+","+paramHashMap.get("GAP_EXTENSION_PROBABILITY");
                        samParameters.gapOpen=samParameters.gapOpen+","+paramHashMap.get("GAP_OPENING_PROBABILITY");
                        samParameters.minQualityPerBase=samParameters.minQualityPerBase+","+minQualityPerBase;
                     
                    }
                   
                    if(sureCallJobArguements.isLoaded()&&sureCallJobArguements.isLoaded())
                    {
                        inBamFiles.add(sureCallJobArguements.getOutputBam(dataFiles.get(i)));
                    }
                }
                // All three samples must contribute a BAM. With fewer, the parameters are marked
                // as needing update and get no input BAM list from this step.
                if((!inBamFiles.isEmpty())&&(inBamFiles.size()==3))
                {
                    samParameters.setInputBam(inBamFiles);
                    samParameters.setNeedsUpdate(false);;
                }
                else
                {
                    samParameters.setNeedsUpdate(true);
                }
               
                break;
                
            
            // Any type other than 0 to 3 throws here, and MakeSamtoolsParametersInstance catches
            // it and returns null.
            default:
                throw new IllegalArgumentException("Unknown analysis type");
                
        }
        // Reached by every branch that does not throw, so the relations always match the analysis
        // type that filled them.
        samParameters.setSampleRelations(sam_relations);
        return samParameters;   
    }
    
}
