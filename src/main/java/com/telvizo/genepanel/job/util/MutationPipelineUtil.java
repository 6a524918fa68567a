/*
 * Static helpers for a Spring Batch mutation pipeline. One pair moves job settings between an
 * ExecutionContext and a Job_Context.properties file, as strings in both directions. Another group
 * decides whether a sample uses molecular barcodes from its platform type, duplicate-removal flag,
 * barcode location and design info. addKnownVariants reads known variant sites from a VCF (or a
 * .bed path mapped to .vcf) into SureCallJobArguements and records the matching job properties.
 * The flag checks share one side effect: a sample with no AnalysisMethod of its own receives the
 * data file's method, so later calls find it already set.
 */
package com.telvizo.genepanel.job.util;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.entities.AnalysisMethod;
import com.telvizo.genepanel.entities.KnownVariantEntry;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.AbstractSingleSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.AlignedSingleSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.UnAlignedSingleSureCallDataFile;
import com.telvizo.mutation.application.SureCallJobArguements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TreeMap;

import org.springframework.batch.item.ExecutionContext;

public class MutationPipelineUtil {

	/**
	 * Every context value is written through toString, so a later load gives back strings only.
	 * JOB_EXECUTION_ID is put first, so a context key of the same name replaces it. Nothing is
	 * written unless the context holds jobOutputDir.
	 */
	public static void createPropertyFileForExecutionContext(ExecutionContext jobContext, Long jobExecutionId){
        Properties initialJobProperties = new Properties();
        initialJobProperties.put("JOB_EXECUTION_ID", jobExecutionId.toString());
        Iterator<?> iter = jobContext.entrySet().iterator();
        while (iter.hasNext()){
           Entry<?, ?> pairs = (Entry<?, ?>)iter.next();
           initialJobProperties.put(pairs.getKey(), pairs.getValue().toString());
        }
      // store these properties in the job output folder
       Object outPutDirObj=initialJobProperties.get("jobOutputDir");
       if(outPutDirObj!=null){
           // The directory value is trimmed, so surrounding whitespace in jobOutputDir does not
           // become part of the path.
           File tempFile = new File(outPutDirObj.toString().trim(),"Job_Context.properties");
           FileWriter output = null;
           try {
               output = new FileWriter(tempFile);
               initialJobProperties.store(output, "Job Context");
               output.flush();
               output.close();
           } catch (IOException e) {
               // Write errors are printed and swallowed, so callers get no sign that the file is
               // missing.
               e.printStackTrace();
           }
       }
	}

	/**
	 * A path that does not exist leaves the context unchanged. Each loaded key replaces any
	 * context entry of the same name, and read errors are printed rather than thrown.
	 */
	public static void loadInputFileIntoJobContext(ExecutionContext executionContext, String file){
	    FileInputStream fis = null;
        try {
            File propertyFile = new File(file);
            if(propertyFile.exists()){
                Properties jobProperties = new Properties();
                fis = new FileInputStream(propertyFile);
                //load the properties file:
                jobProperties.load(fis);
                for(Entry<Object, Object> entry : jobProperties.entrySet()){
                    executionContext.putString(entry.getKey().toString(), entry.getValue().toString());
                }
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }catch(IOException ie){
            ie.printStackTrace();
        }finally{
            if(fis!=null){
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
	}

	/**
	 * loc indexes getDataList. An aligned sample fails if its PLATFORM_TYPE is set to anything but
	 * Ion Torrent (for example Illumina), or if duplicate removal is off; with no PLATFORM_TYPE
	 * key only the flag is checked. An unaligned sample needs a non-empty barcode location,
	 * duplicate removal on, and Illumina if a platform is set. Samples of neither subclass skip
	 * both blocks.
	 */
	public static boolean useMolecularBarcodes(ISureCallDataFile dataFile, int loc){
        AbstractSureCallDataFile singleSureCallDataFile = dataFile.getDataList().get(loc);
        AnalysisMethod am = null;
        if(singleSureCallDataFile instanceof AlignedSingleSureCallDataFile){
            TreeMap<String, Object> alignedSampleProperties = singleSureCallDataFile.getSampleProperties();
            if(alignedSampleProperties.containsKey("PLATFORM_TYPE")){
                String platformType = (String) alignedSampleProperties.get("PLATFORM_TYPE");
                if(!platformType.equalsIgnoreCase("Ion Torrent")){
                    return false;
                }
            }
            AlignedSingleSureCallDataFile alignedSCD = (AlignedSingleSureCallDataFile)singleSureCallDataFile;
            if(!isRemoveDupicateOn(dataFile, alignedSCD)){
                return false;
            }
        }
        if(singleSureCallDataFile instanceof UnAlignedSingleSureCallDataFile){
            UnAlignedSingleSureCallDataFile uSureCallDatafile = (UnAlignedSingleSureCallDataFile)singleSureCallDataFile;
            String selectedBarCodeLoc = uSureCallDatafile.getSelectedBarCodeLoc();
            if(selectedBarCodeLoc==null || selectedBarCodeLoc.isEmpty()){
                return false;
            }
            if(!isRemoveDupicateOn(dataFile, uSureCallDatafile)){
                return false;
            }
            TreeMap<String, Object> unAlignedSampleProperties = uSureCallDatafile.getSampleProperties();
            if(unAlignedSampleProperties.containsKey("PLATFORM_TYPE")){
                String platformType = (String) unAlignedSampleProperties.get("PLATFORM_TYPE");
                if(!platformType.equalsIgnoreCase("Illumina")){
                    return false;
                }
            }
        }
        Map<String, Object> designInfo = singleSureCallDataFile.getDesignInfo();
        String assayType = (String) designInfo.get("ASSAY");

        // A HALO assay passes only when the design is marked as a molecular barcode design; any
        // other or missing ASSAY returns true once the checks above pass.
        if(assayType!=null && assayType.equalsIgnoreCase("ASSAY_HALO")){
            return isHsDesign(singleSureCallDataFile);
        }
        return true;
    }

    /**
     * If the sample has no method, the data file's method is copied onto it before the flag is
     * read. Any exception, including a null method, gives false. The flag goes through
     * Boolean.valueOf on its string form, so only "true" in any letter case counts: "TRUE" gives
     * true, "yes" or "1" give false.
     */
    public static boolean isRemoveDupicateOn(ISureCallDataFile dataFile, AbstractSingleSureCallDataFile singleSCD){
        AnalysisMethod am = null;
        am = singleSCD.getAnalysisMethod();
        if(am == null){
            am = dataFile.getAnalysisMethod();
            singleSCD.setAnalysisMethod(am);
        }
        try{
            Object removeDuplicesFlagObj = am.getParamMap().get(IParameters.REMOVE_DUPLICATES_FLAG);
            if(removeDuplicesFlagObj!=null){
                boolean removeDuplicatesFlag = Boolean.valueOf(removeDuplicesFlagObj.toString());
                if(removeDuplicatesFlag){
                    return true;
                }
            }
        }catch (Exception e){
        }
        return false;
    }

    public static boolean isHsDesign(AbstractSureCallDataFile dataFile){
        return isHSDesign(dataFile.getDesignInfo());
    }

    /**
     * A null map or a missing key gives false. The value is turned into a string before parsing,
     * so a stored null becomes "null" and gives false, while Boolean.TRUE or "True" give true.
     */
    public static boolean isHSDesign(Map<String, Object> designInfo) {
        if (designInfo != null && designInfo.containsKey("IS_MOLECULARBARCODE_DESIGN")) {
            try {
                return Boolean.valueOf("" + designInfo.get("IS_MOLECULARBARCODE_DESIGN"));
            } catch(Exception ex) {}
            return designInfo.get("IS_MOLECULARBARCODE_DESIGN").equals("IS_MOLECULARBARCODE_DESIGN");
        }
        return false;
    }

    /**
     * Every call sets the known entries (possibly an empty list), IS_SITE_SELECTED_FOR_ANALYSIS,
     * the result VCF name and the site location, so later steps can read them without null checks.
     */
    public static void addKnownVariants(SureCallJobArguements sureCallJobArgs){
        ArrayList<KnownVariantEntry> knownEntries=new ArrayList<KnownVariantEntry>();

        String variantFileName;
        String siteFile = "";
        String sitePath = "";
        String jobFolderPath = sureCallJobArgs.getJobFolderPath();

        // site files are only used for analysis types 0 and 3
        if(sureCallJobArgs.getAnalysisType()==0 || sureCallJobArgs.getAnalysisType()==3)
        {
            // A missing property is treated as an empty site location.
            String siteLoc = (String) sureCallJobArgs.getSureCallInputFile().getProperty("SELECTED_VARIANT_SITE_LOC");
            siteFile = siteLoc != null ? siteLoc.trim() : "";

            // The literal placeholders <NA> and <<NA>> count as no site, just like an empty value.
            if(siteFile!=null && !siteFile.isEmpty() && !siteFile.equalsIgnoreCase("<NA>") && !siteFile.equalsIgnoreCase("<<NA>>")){
                sitePath=siteFile;
                knownEntries=getKnownVariantEntryList(sitePath);
                sureCallJobArgs.getJobArguements().addJobProperty("IS_SITE_SELECTED_FOR_ANALYSIS", true);
            } else {
                sureCallJobArgs.getJobArguements().addJobProperty("IS_SITE_SELECTED_FOR_ANALYSIS", false);
            }
        }else {
            sureCallJobArgs.getJobArguements().addJobProperty("IS_SITE_SELECTED_FOR_ANALYSIS", false);
        }

        sureCallJobArgs.setKnownEntries(knownEntries);

        Object timeStampObj = sureCallJobArgs.getJobArguements().getJobProperties().get("TIMESTAMP");
        String timeStamp = "";
        if(timeStampObj!=null){
            timeStamp = timeStampObj.toString();
        }

        // Example: key value known.vcf, job folder /jobs/j1 and TIMESTAMP 123 give
        // /jobs/j1/known.vcf123.vcf. With no key the bare name KnownVariantsFileName123.vcf is
        // stored, and with no TIMESTAMP the suffix is just .vcf.
        variantFileName = (String) sureCallJobArgs.getSureCallInputFile().getProperty("SELECTED_VARIANT_RESULT_VCF_FILE_KEY");
        if(variantFileName!=null && !variantFileName.isEmpty()){
            variantFileName = jobFolderPath+File.separator+variantFileName;
        }else{
            variantFileName = "KnownVariantsFileName";
        }
        sureCallJobArgs.getJobArguements().addJobProperty("SELECTED_VARIANT_RESULT_VCF_FILE_KEY", variantFileName + timeStamp+".vcf");

        // The stored site location is the trimmed value, and stays empty when the analysis type is
        // not 0 or 3.
        sureCallJobArgs.getJobArguements().addJobProperty("SELECTED_VARIANT_SITE_LOC", siteFile);
    }

    /**
     * A path ending in .bed is read from its sibling .vcf, e.g. /sites/a.bed reads /sites/a.vcf. A
     * path ending in neither extension gives an empty list.
     */
    private static ArrayList<KnownVariantEntry> getKnownVariantEntryList(String sitePath){
        String vcfPath = sitePath;
        if(sitePath.endsWith(".bed")){
            vcfPath = sitePath.substring(0, sitePath.lastIndexOf(".bed")) + ".vcf";
        }
        ArrayList<KnownVariantEntry> knownEntries = new ArrayList<KnownVariantEntry>();
        if (vcfPath.endsWith(".vcf")) {
            VcfFileIterator vcfFileIterator = new VcfFileIterator(vcfPath);
            for (VcfEntry vcfEntry : vcfFileIterator.load()) {
                KnownVariantEntry kve = new KnownVariantEntry();
                kve.setChr(vcfEntry.getChromosomeNameOri());
                // Start is stored as the VcfEntry start plus one, while stop is taken unchanged
                // from the INFO field Stop.
                kve.setStart(vcfEntry.getStart() + 1);
                // Every record must carry a numeric Stop INFO value; otherwise Integer.parseInt
                // throws and loading stops with the exception.
                kve.setStop(Integer.parseInt(vcfEntry.getInfo("Stop")));
                kve.setRef(vcfEntry.getRef());
                kve.setAllele(vcfEntry.getAltsStr());
                kve.setType(vcfEntry.getInfo("Type"));
                kve.setComments(vcfEntry.getInfo("Comments"));
                knownEntries.add(kve);
            }
        }
        return knownEntries;
    }

    /**
     * Follows the same pattern as isRemoveDupicateOn for REMOVE_OVERLAP_FLAG: it copies the data
     * file's method onto the sample when needed and returns false on any exception.
     */
    public static boolean isRemoveOverlapOn(ISureCallDataFile dataFile, UnAlignedSingleSureCallDataFile unAlignedSCD){
        AnalysisMethod am = null;
        am = unAlignedSCD.getAnalysisMethod();
        if(am == null){
            am = dataFile.getAnalysisMethod();
            unAlignedSCD.setAnalysisMethod(am);
        }
        try{
            Object removeOverlapFlagObj = am.getParamMap().get(IParameters.REMOVE_OVERLAP_FLAG);
            if(removeOverlapFlagObj!=null){
                boolean removeOverlapFlag = Boolean.valueOf(removeOverlapFlagObj.toString());
                if(removeOverlapFlag){
                    return true;
                }
            }
        }catch (Exception e){
        }
        return false;
    }

    /**
     * Cuts the last two segments off the path, using "/" when the path contains one and "\"
     * otherwise. Example: /data/run/job1 gives /data. A path with only one separator, such as
     * /job1, gives null, as do blank paths and paths with no separator.
     */
    public static String getDataDirPath(String jobFolderPath) {
        String outputBamDir = null;
        if(jobFolderPath!=null && !jobFolderPath.trim().isEmpty()){
            String pathSeparator = null;
            if(jobFolderPath.contains("/")){
                pathSeparator = "/";
            }else if(jobFolderPath.contains("\\")){
                pathSeparator = "\\";
            }
            if(pathSeparator!=null){
                int index1=jobFolderPath.lastIndexOf(pathSeparator);
                String truncated = null;
                if(index1 != -1){
                    truncated = jobFolderPath.substring(0, index1);
                }
                index1 = truncated.lastIndexOf(pathSeparator);
                if(index1 != -1){
                    outputBamDir = truncated.substring(0, index1);
                }
            }
        }
        return outputBamDir;
    }

}
