/*
 * Static helpers for a mutation-analysis job: they build per-file preprocessor parameters, decide
 * whether barcode-based (Locate-It) steps run, index BED design files, and save job arguments as
 * JSON. They also update job status and properties through the DAO and load configuration from
 * local and remote property sources. getPreprocessorParams calls generatePreprocessorParams once
 * per data file and caches the results in the job state, so a reloaded job only builds what is
 * missing. Two static caches, the NCBI properties and the allowed-design-file list, are filled on
 * first use and shared by all callers.
 */
package com.telvizo.genepanel.job.util;

import com.telvizo.genepanel.bean.utils.MostUsedBeans;
import com.telvizo.genepanel.constants.IJobStatusConstants;
import com.telvizo.genepanel.entities.dao.IGPREntityDao;
import com.telvizo.genepanel.job.AnalysisType;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.job.ReadGroupInfo;
import com.telvizo.genepanel.utility.AIOSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSingleSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFileAdapter;
import com.telvizo.genepanel.utility.AlignedAioReferenceSureCallDataFile;
import com.telvizo.genepanel.utility.AlignedReferenceSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.PropertyFileReaderWriter;
import com.telvizo.genepanel.utility.UnAlignedAioReferenceSureCallDataFile;
import com.telvizo.genepanel.utility.UnAlignedReferenceSureCallDataFile;
import com.telvizo.genepanel.utility.UnAlignedSingleSureCallDataFile;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.application.SureCallJobState;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.utils.ExtendedTreeMap;
import com.telvizo.variants.Algorithms.params.IParams;
import com.telvizo.variants.Algorithms.params.PreprocessorParams;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import savant.api.util.FormatUtils;
import savant.file.FileType;

public class MutationJobUtil {

	/**
	 * Comma-separated filename suffixes read once from pipeline properties; it stays null, and is
	 * looked up again on the next call, while the property is absent.
	 */
	private static String ALLOWED_DESIGN_FILES_STR = null;
	private static Logger objLogger = Logger.getLogger(MutationJobUtil.class.getName());
	/**
	 * Lazily built cache of NCBI settings; an empty result is treated like null, so a later call
	 * retries the load.
	 */
	private static Properties ncbiProperties = null;

	public static Properties getNCBIconfigProperties() {
			
		// Local NCBI_CONFIG is read first and remote entries are laid over it, so a key present in
		// both takes the remote value.
		if(ncbiProperties == null || ncbiProperties.isEmpty()){
			Properties p = new Properties();
			try {
				p = PropertyFileReaderWriter.readFile("NCBI_CONFIG");
				Properties nsbipropertiesFronS3 = getNCBIPropertiesFromS3();
				if(nsbipropertiesFronS3 != null && !nsbipropertiesFronS3.isEmpty())
					{
						p.putAll(nsbipropertiesFronS3);
					}
			} catch (Exception e) {
				// Any failure while reading or merging falls back to the local file alone, without
				// the remote overlay.
				p = PropertyFileReaderWriter.readFile("NCBI_CONFIG");
			}
			
			// Assignment happens only if the cache is still unset, so a concurrent caller's
			// non-empty result is kept rather than overwritten.
			if(ncbiProperties == null || ncbiProperties.isEmpty()) {
				ncbiProperties = p;
			}
			
		}
		return ncbiProperties;
	}

	/**
	 * 
	 * Creates IParams for each file to be passed to preprocessor
	 * 
	 * @return Map<AbstractSureCallDataFile,IParams> each file will have a corresponding IParams
	 */

	public static HashMap<AbstractSureCallDataFile, IParams> getPreprocessorParams(SureCallJobArguements obj) {

		JobArguments jobArguments = obj.getJobArguements();
		SureCallJobState jobState = obj.getState();
		ArrayList<AbstractSureCallDataFile> fileList = jobArguments.getSureCallDataFile().getDataList();
		HashMap<AbstractSureCallDataFile, IParams> ret = new HashMap<>();
		// A job folder missing on the arguments object is filled from the UNC job folder before
		// any parameters are built.
		if(obj.getJobFolderPath() == null){
			obj.setJobFolderPath(jobArguments.getUNCJobFolder());
		}
		// For a reloaded job with cached parameters, the cached map is reused and only files
		// without an entry are generated; otherwise every file is generated from scratch.
		if (obj.isLoaded() && !jobState.getPreParams().isEmpty()) {
			ret = jobState.getPreParams();
			for (AbstractSureCallDataFile file : fileList) {
				// A failure for one file is swallowed, so that file has no entry in the returned
				// map while the others still do.
				try {
					if(jobState.hasPreParamsForFile(file)){
						continue;
					}
					IParams preParams = generatePreprocessorParams(file, jobArguments, jobState);
					ret.put(file, preParams);
					jobState.setPreParams(ret);
				}
				catch(Exception e){

				}
			}
		} else {
			for (AbstractSureCallDataFile file : fileList) {
				try {
					// generatePreprocessorParams can return null, so a failed build may also
					// appear as a null value rather than a missing key.
					IParams preParams = generatePreprocessorParams(file, jobArguments, jobState);
					ret.put(file, preParams);
					jobState.setPreParamsForFile(file,preParams);
				}
				catch(Exception e){

				}
			}
		}
		return ret;
	}

	/**
	 * 
	 * Creates the preprocessor IParams for a single data file
	 * 
	 * @return the IParams for the file, or null if they could not be created
	 */

	public static IParams generatePreprocessorParams(AbstractSureCallDataFile file,JobArguments jobArguments,SureCallJobState jobState) {

		String jobID = jobArguments.getJobID();
		ReadGroupInfo readGroupInfo = file.getSampleInfo().getReadgroupInfo();
		String sampleName = readGroupInfo.getSampleName();
		// Boolean.valueOf yields true only for the text "true" in any case; a missing or null
		// entry means non-BAM input.
		boolean isBam = Boolean.valueOf((String)((TreeMap)file.getSampleProperties()).get("IS_DATA_TYPE_BAM"));
		String uncJobFolder = jobArguments.getUNCJobFolder();
		File outputLoc = new File(uncJobFolder);
		String readGroupInfoStr = readGroupInfo.toString();
		if (isBam) {
			// For BAM input, an empty read-group string or the placeholder "test" becomes empty so
			// no read groups are parsed from it below.
			if (readGroupInfoStr == null || readGroupInfoStr.isEmpty() || readGroupInfoStr.equalsIgnoreCase("test")) { 
				readGroupInfoStr = "";
			}
		} else {
			// Unaligned input whose aligner step failed marks the job as unable to proceed and
			// logs it, but parameter building still continues.
			if(!jobState.isAlignerSuccess()){
				jobState.setCanProceed(false);
				ConsoleWriter.writeToFile(true, Messages.getMessage(150976)+" "+Messages.getMessage(150969));
				objLogger.error("Aligner failed  for unaligned input ", new Exception("Aligner failed  for unaligned input "));
			}
		}
		// Only the first of the pipe-separated paths is used, e.g. "r1.fq|r2.fq" gives "r1.fq";
		// the cast throws for files that are not single data files, outside the try below.
		String fileLoc = Arrays.asList(((AbstractSingleSureCallDataFile)file).getFilePaths().split("\\|")).get(0);
		    File targetIntervalsFile = new File((String)file.getDesignInfo().get("targetIntervalsFilePath"));
		
		HashMap designInfo = file.getDesignInfo();
		String genRef = jobArguments.getGenomeReference();
		String chrMapStr = (String) file.getProperty("chrMapStr");
		HashMap chrMap = new HashMap<>();
		// A blank or missing chromosome-map string leaves an empty map.
		if (chrMapStr != null && !chrMapStr.isEmpty()) {
			chrMap = PipelineUtil.convertStringToMap(chrMapStr.trim());
		}
		Object designTypeObj = designInfo.get("DESIGN_TYPE_KEY");
		// Design type defaults to 0 when the design info has no type; a non-numeric value throws
		// NumberFormatException from here.
		int designType = 0;
		if(designTypeObj!=null){
			designType = Integer.parseInt(designTypeObj.toString());
		}
		
		designInfo.get("DESIGN_ID_KEY");
		boolean doMerge = false;
		String samToolDirPath = PipelineUtil.getProperty("SAM_TOOL_DIR");
		File samToolDir = new File(samToolDirPath);
		File agiltUtilityExeFilePath = new File(samToolDir, "AgtSeqUtils.exe");
		String agiltUtilityExeFilePathStr = agiltUtilityExeFilePath.getAbsolutePath();
		try {
			PreprocessorParams params = new PreprocessorParams(designType, fileLoc, genRef, doMerge, readGroupInfoStr, agiltUtilityExeFilePathStr, outputLoc,targetIntervalsFile.getAbsolutePath());
			// The merge flag passed to the constructor is replaced by the job state's BAM-merge
			// setting.
			params.setMerge(jobState.isMergeBAMFile());
			params.setAgilentUtilityPath(null); 
			long sortMemory = 500000000;
			try {
				// The sortingMemory job property overrides the 500000000 default; a non-numeric
				// value such as "1g" fails to parse and the default is restored.
				Object sortingMemoryObj = jobArguments.getJobProperties().get("sortingMemory");
				if(sortingMemoryObj!=null && !sortingMemoryObj.toString().trim().isEmpty()){
					sortMemory = Long.parseLong(sortingMemoryObj.toString().trim());
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				sortMemory = 500000000;
			}

			params.setChrMap(chrMap);
			params.setJobID(jobID);
			params.setSortMem(sortMemory);
			params.setNeedSorting(false);
			params.setBam(isBam);
			String platformType = readGroupInfo.getPlatform();
			String molBarcode = readGroupInfo.getLibInfo();
			// Read-group info counts as present only for non-BAM input whose platform is not the
			// one compared here; a null platform throws and the method returns null.
			if (!isBam && !platformType.equalsIgnoreCase("Ion Torrent")) {
				params.setReadGroupInfoPresent(true);
			}
			
			ArrayList<HashMap<String,String>> readGroupInfoList = new ArrayList<>();
			
			HashMap<String,String> sampleInfo = new HashMap<String,String>();
			sampleInfo.put("sampleName",sampleName);
			sampleInfo.put("SAMPLE_ID",sampleName);
			sampleInfo.put("DESIGN_NAME",molBarcode);	
			sampleInfo.put("PLATFORM_TYPE",platformType);
			
			// Read groups are filled only if the params do not already hold a list: each entry of
			// a non-empty read-group string becomes one map, otherwise a single map is built from
			// the sample name, library info and platform.
			if(params.getReadGroupInfoMap()==null){
				if(readGroupInfoStr!=null && !readGroupInfoStr.isEmpty()){
				for(String rgiStr:PreprocessorParams.convertStringToList(readGroupInfoStr)){
					readGroupInfoList.add(PreprocessorParams.convertStringToMap(rgiStr));
				}
			 }else{
				 readGroupInfoList.add(sampleInfo);
			 }
			params.setReadGroupInfoMap(readGroupInfoList);
			}
			params.setSampleName(sampleName);
			return params;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static void createTabIndexFilesForBedFiles(File designFolder) {
		if(designFolder!=null){
			// Each .bed file in the folder that passes the allow-list check gets an index;
			// subfolders are not searched.
			for(File files : designFolder.listFiles()){
				if(files.getName().endsWith(".bed")){
					if(isAllowedToCreateTabixFile(files)){
						createIndexFilesOfBedFile(files);
					}
				}
			}
		}
	}

	private static boolean isAllowedToCreateTabixFile(File file) {
		// Matching is case-insensitive because both the file name and every allowed suffix are
		// upper-cased.
		String fileName = file.getName().toUpperCase();
		//skip the all-tracks bed file
		boolean isAlltracksBedFile = fileName.endsWith("alltracks.bed".toUpperCase());
		if(ALLOWED_DESIGN_FILES_STR==null){
			ALLOWED_DESIGN_FILES_STR = PipelineUtil.getProperty("ALLOWED_DESIGN_FILES_TO_CREATE_TABIX");
		}
		if(ALLOWED_DESIGN_FILES_STR!=null){
			// Entries are not trimmed, so a space after a comma becomes part of that suffix; e.g.
			// list "Covered.bed,Regions.bed" admits "S1_Covered.bed" but never "S1_AllTracks.bed".
			String[] splittedFileNames = ALLOWED_DESIGN_FILES_STR.split(",");
			for(String name : splittedFileNames){
				if(fileName.endsWith(name.toUpperCase()) && !isAlltracksBedFile){
					return true;
				}
			}
		}
		return false;
	}

	public static boolean createIndexFilesOfBedFile(File inputLocation){
		// Output is written beside the input as "<name>.bed.gz".
		File outPutFile = new File(inputLocation.getAbsolutePath()+".gz");
		return convertFile(inputLocation,outPutFile,FileType.INTERVAL_BED);
	}

	/**
	 * Delegates to the Savant formatter with compression off and reports any exception as false.
	 */
	public static boolean convertFile(File inputLocation, File outPutFile, FileType fileType) {
		boolean applyCompression = false;
		try {
			return FormatUtils.formatFile(inputLocation, outPutFile, fileType, applyCompression);
		}
		catch(Exception e){
			return false;
		}
	}
	
	//Run Locate-It
	/*Run Locate-IT for context HALO Assay on Ion Torrent */
	public static boolean runLocateIt(boolean boolRunLocatIt, String executionContext, String platformType, boolean executeAllModuleParams) {
		// All four conditions must hold: the flag, the HALO assay context, the platform compared
		// case-insensitively, and the run-all-modules flag; a null context or platform throws.
		if(boolRunLocatIt && executionContext.equals("ASSAY_HALO") && platformType.toLowerCase().equals("Ion Torrent".toLowerCase()) && executeAllModuleParams){
			return true;
		}else{
			return false;
		}
	}
	
	
	//Run Locate-It new check
	public static boolean runLocateItNewCheck(boolean boolRunLocatIt, String executionContext, String platformType, boolean executeAllModuleParams , boolean moduleCreateClicked) {
		// Here the decision rests on context and platform plus either run-all-modules or
		// module-create being set.
		if(executionContext.equals("ASSAY_HALO") && platformType.toLowerCase().equals("Ion Torrent".toLowerCase()) && (executeAllModuleParams || moduleCreateClicked )){
			return true;
		}else{
			return false;
		}
	}
	
	//Run Locate-It
	public static boolean runLocateItFromAlignerStep(boolean boolRunLocatIt, boolean executeAllModuleParams) {
			if(boolRunLocatIt && executeAllModuleParams){
				return true;
			}else{
				return false;
			}
		}
		
	//Run Locate-It new check
	public static boolean runLocateItFromAlignerStepNewCheck(boolean boolRunLocatIt, boolean executeAllModuleParams, boolean moduleCreateClicked ) {
				// True when the flag is set and either run-all-modules or module-create is set.
				if(boolRunLocatIt && (executeAllModuleParams || moduleCreateClicked)){
					return true;
				}else{
					return false;
				}
			}
		
	public static BufferedReader getReader(String urlString){
		try {
			// Proxy settings are applied JVM-wide before the connection, so they also affect every
			// later connection in the process.
			setProxy();

	   		URL url = new URI(urlString).toURL();
	   		BufferedReader in = new BufferedReader(
	   		new InputStreamReader(url.openStream()));
	   // The caller owns the returned reader and must close it; null is returned on a bad URI or
	   // an I/O failure.
	   return in;
	 } catch ( IOException|URISyntaxException e) {
	   e.printStackTrace();
	 }
		return null;
	}

	public static void setProxy(){
	   String proxyDomainName = "EXAMPLEDOMAIN";
	   String proxyUserName = "proxy_user";
	   String proxyPassword = "<PROXY_PASSWORD>";
	   // Both the http and https variants are set so connections of either scheme go through the
	   // same proxy.
	   System.setProperty("proxySet", Boolean.TRUE.toString());
	   System.setProperty("http.proxySet", Boolean.TRUE.toString());
	   System.setProperty("https.proxySet", Boolean.TRUE.toString());
	   System.setProperty("http.proxyHost", "proxy.example");
	   System.setProperty("https.proxyHost", "proxy.example");
	   System.setProperty("http.proxyPort", "8080");
	   System.setProperty("https.proxyPort", "8080");
	   System.setProperty("http.proxyUser",proxyUserName.trim());
	   System.setProperty("https.proxyUser",proxyUserName.trim());
	   System.setProperty("http.proxyPassword", proxyPassword);
	   System.setProperty("https.proxyPassword", proxyPassword);

	   if(proxyDomainName != null && proxyUserName != null && proxyPassword != null){
		   final String proxyDomainName1=proxyDomainName.trim();
		   final String proxyUserName2=proxyUserName.trim();
		   final String proxyPassword2=proxyPassword.trim();

		Authenticator.setDefault(
		   new Authenticator() {
		      @Override
		      protected PasswordAuthentication getPasswordAuthentication() {
		         return new PasswordAuthentication(proxyDomainName1 + "\\" + proxyUserName2, proxyPassword2.toCharArray());
		      }
		   }
		);
	   }
	}
	
	public static String getSureCallJobArgsString(
			SureCallJobArguements jobArgs) {
		// The bad-exons QC table is removed from each file's live sample properties before
		// serialising, so the entry is gone from those objects afterwards as well.
		ISureCallDataFile inputFileList = jobArgs.getJobArguements().getSureCallDataFile();
		if(inputFileList!=null){
			ArrayList<AbstractSureCallDataFile> dataList = inputFileList.getDataList();
			for(AbstractSureCallDataFile dataFile : dataList){
				dataFile.getSampleProperties().remove("QCREPORT_BAD_EXONS_TABLE");
			}
		}
		HashMap adapterList = new HashMap<>();
		// The adapter is registered for the abstract data-file type so each concrete subclass in
		// the list is serialised through it.
		adapterList.put(AbstractSureCallDataFile.class, new AbstractSureCallDataFileAdapter());
		return PipelineUtil.createJSONString(jobArgs, adapterList);
	}
	
	public static void writeSureCallJobArgs(SureCallJobArguements jobArgs,
			String sureCallJobArgsStr) {
		String uncJobFolder = jobArgs.getJobArguements().getUNCJobFolder();
	    String jobArgsfileName = "SureCallJobArgs.json";        
        // The file is written as UTF-8 to SureCallJobArgs.json in the job folder, replacing any
        // earlier copy; write errors are only printed.
        try (
        	BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(uncJobFolder+ File.separator + jobArgsfileName), "UTF-8"));
        	) {
	        bufferedWriter.write(sureCallJobArgsStr);
        } catch (IOException e) {
        	e.printStackTrace();
        }  
	}
	public static void saveSureCallJobArgumentJSON(SureCallJobArguements jobArgs) {
		String json = getSureCallJobArgsString(jobArgs);
		writeSureCallJobArgs(jobArgs, json);
	}
	
	public static void saveSureCallJobArgsJSONWithS3Path(SureCallJobArguements jobArgs,String s3path) {
		// JSON escapes each backslash, so the folder is searched in its doubled form; e.g. folder
		// D:\jobs\J1 and path "P" turn JSON text D:\\jobs\\J1\\out.vcf into P/out.vcf.
		String uncJobFolder = jobArgs.getJobArguements().getUNCJobFolder().replace("\\", "\\\\")+"\\\\";
		String jsonOfJobArgs = getSureCallJobArgsString(jobArgs);
		jsonOfJobArgs=jsonOfJobArgs.replace(uncJobFolder, s3path+"/");
		// The bare folder is replaced only after the form with a trailing separator, otherwise
		// "P\\out.vcf" would remain.
		uncJobFolder=jobArgs.getJobArguements().getUNCJobFolder().replace("\\", "\\\\");
		jsonOfJobArgs=jsonOfJobArgs.replace(uncJobFolder, s3path);
		writeSureCallJobArgs(jobArgs, jsonOfJobArgs);
	}
	
	public static boolean runLoacteItForSureSelect(ISureCallDataFile dataFile , int index) {
		boolean runlocateIt = true ;
		AbstractSureCallDataFile abstractSureCallDataFile = dataFile.getDataList().get(index);
		// Only unaligned single-sample files can run Locate-It; any other file type gives false.
		if(abstractSureCallDataFile instanceof UnAlignedSingleSureCallDataFile){
			//To check whether RemoveOverlap Opted in XT (MolecularBarcode)
			if(MutationPipelineUtil.isRemoveOverlapOn(dataFile,(UnAlignedSingleSureCallDataFile)abstractSureCallDataFile)){
				 // Remove-overlap being on decides true at once, before the barcode, platform and
				 // enrichment checks below.
				 return runlocateIt;
			}
			// To check whether analysis is XT HS2 with molecular barcode data
			String molecularBarcode = (String) dataFile.getDataList().get(0).getProperty("MOLECULAR_BARCODE");
			String executeMBData = (String) dataFile.getDataList().get(0).getSampleProperties().get("USE_MOLECULAR_BARCODE_DATA");
			if(molecularBarcode!=null && molecularBarcode.equalsIgnoreCase("XT HS2") && "Yes".equalsIgnoreCase(executeMBData)){
				return runlocateIt;
			}
			
			String selectedBarCodeLoc = ((UnAlignedSingleSureCallDataFile) abstractSureCallDataFile).getSelectedBarCodeLoc();
			// Starting from true, a missing barcode location, or a platform present and not the
			// one compared, turns the result false.
			if(selectedBarCodeLoc==null || selectedBarCodeLoc.isEmpty()){
				runlocateIt = false ;
			}
			TreeMap sampleProperties = ((UnAlignedSingleSureCallDataFile) abstractSureCallDataFile).getSampleProperties();
			if(sampleProperties.containsKey("PLATFORM_TYPE")){
				String platformType =(String) sampleProperties.get("PLATFORM_TYPE");
				if(!platformType.equalsIgnoreCase("Illumina")){
					runlocateIt = false ;
				}
			}
			// The enrichment method is checked only while the result is still true, and then
			// decides it; e.g. barcode set, platform absent and method "XT/XT2" gives true.
			if(sampleProperties.containsKey("ENRICHMENT_MRTHOD") && runlocateIt ){
				String enrichmentMethod = String.valueOf(sampleProperties.get("ENRICHMENT_MRTHOD"));
				if(!enrichmentMethod.equalsIgnoreCase("XT/XT2")){
					runlocateIt = false ;
				}else{
					runlocateIt=true;
				}
			}
		}else{
			runlocateIt = false ;
		}
		return runlocateIt;
	}
	//checks whether duplicates are removed by Locate-It for XT/XT2 library
			public static boolean isRmoveDuplicateDoneByLoacteItForSureSelect(ISureCallDataFile dataFile, int index) {
				boolean runlocateIt = true ;
				AbstractSureCallDataFile abstractSureCallDataFile = dataFile.getDataList().get(index);
				if(abstractSureCallDataFile instanceof UnAlignedSingleSureCallDataFile){
					String selectedBarCodeLoc = ((UnAlignedSingleSureCallDataFile) abstractSureCallDataFile).getSelectedBarCodeLoc();
					if(selectedBarCodeLoc==null || selectedBarCodeLoc.isEmpty()){
						runlocateIt = false ;
					}
					TreeMap sampleProperties = ((UnAlignedSingleSureCallDataFile) abstractSureCallDataFile).getSampleProperties();
					if(sampleProperties.containsKey("PLATFORM_TYPE")){
						String platformType =(String) sampleProperties.get("PLATFORM_TYPE");
						if(!platformType.equalsIgnoreCase("Illumina")){
							runlocateIt = false ;
						}
					}
					if(sampleProperties.containsKey("ENRICHMENT_MRTHOD") && runlocateIt ){
						String enrichmentMethod = String.valueOf(sampleProperties.get("ENRICHMENT_MRTHOD"));
						if(!enrichmentMethod.equalsIgnoreCase("XT/XT2")){
							runlocateIt = false ;
						}else{
							runlocateIt=true;
						}
					}
				}else{
					runlocateIt = false ;
				}
				return runlocateIt;
			}

			public static void updateJobStatus(IGPREntityDao dao, String jobID,int statusId){
				// Uses the id of the current user from the shared user bean as the user name.
				updateJobStatus(dao, jobID,statusId,MostUsedBeans.getUserInfo().getId());
			}
			
			public static void updateJobStatus(IGPREntityDao dao, String jobID,int statusId,String user_name){
				// The status text from the constants table is written to the job record first,
				// then the numeric id is stored as the RECORD_STATUS property.
				dao.updateEntityData(jobID, "UPDATE_JOB_STATUS",IJobStatusConstants.getStatus(statusId), null);
				updateJobProperty(dao, jobID, "RECORD_STATUS",statusId,user_name);
				
			}
			
			public static boolean  isReAnnotationJob(IGPREntityDao dao, String jobID){
				boolean isReAnnotation=false;
				// The job's arguments are loaded as JSON from the job summary table and parsed, so
				// this costs a database read on each call.
				String jsonString = (String) dao.getEntityData(jobID,
						"SELECT_EXECUTION_CONTEXT_FROM_JOB_SUMMARY_TABLE_WHERE_JOB_ID", null);
				JobArguments jArgumentNew = JobArguments.generateJobArguments(jsonString);
				System.out.println("type : "+jArgumentNew.getSureCallDataFile()
						.getDataList().get(0).getJobTypeName());
				// Only the first data file's job type name decides it, compared
				// case-insensitively; an empty list throws.
				if(jArgumentNew.getSureCallDataFile()
						.getDataList().get(0).getJobTypeName().equalsIgnoreCase("reAnnotationJob")){
					isReAnnotation=true;	
				}
				return isReAnnotation;
			}
			
			public static void updateJobProperty(IGPREntityDao dao, String jobID,String key,Object value,String user_name){
				HashMap<String, Object> sqlparams = new HashMap<>();
	    		sqlparams.put("KEY",key); 
	    
	    		// The count for the key being written decides between insert and update.
	    		int count=(int) dao.getEntityData(jobID, "COUNT_FOR_USER_ID",sqlparams);
	    		if(count<1){
	    			// A value of Integer 2 also records the given user under USER_ID, written
	    			// before the key itself.
	    			if(value!=null && value instanceof Integer && (Integer)value==2){
	        			dao.updateEntityData(null, "INSERT_SAMPLE_INFO_INTO_JOB_PROPERTIES_TABLE", new Object[]{jobID,"USER_ID",user_name}, null);

					    }
					// Insert parameters are ordered job id, key, value, while the update
					// statements below take value, key, job id.
					dao.updateEntityData(null, "INSERT_SAMPLE_INFO_INTO_JOB_PROPERTIES_TABLE", new Object[]{jobID,key,value}, null);

	    		}else{
	    			if(value!=null && value instanceof Integer && (Integer)value==2){
	    				dao.updateEntityData(jobID, "UPDATE_SAMPLE_INFO_INTO_JOB_PROPERTIES_TABLE", new Object[]{user_name,"USER_ID",jobID}, null);
	    			}
	    			dao.updateEntityData(jobID, "UPDATE_SAMPLE_INFO_INTO_JOB_PROPERTIES_TABLE", new Object[]{value,key,jobID}, null);

	    		}
				
			}

			public static Properties getNCBIPropertiesFromS3() {
				String propertyURL = PipelineUtil.getProperty("NCBI_CONFIG_S3");
				return getPropertiesFromS3(propertyURL);
			}

			public static Properties getPropertiesFromS3(String propertyURL) {
				URL url;
				Properties p = new Properties();
				try {
					// Any Throwable, including a null or malformed URL, returns null, which
					// getNCBIconfigProperties treats as having no remote overlay.
					url = new URL(propertyURL);
					p.load(url.openConnection().getInputStream());
				} catch (Throwable e) {
					e.printStackTrace();
					return null;
				}

				return p;

			}
			public static int getDataFileSizeForAIO(ISureCallDataFile aioInputFile,int dataFileSize) {
				// The count changes only for an all-in-one input file; any other type returns the
				// count unchanged.
				if(aioInputFile!=null && aioInputFile instanceof AIOSureCallDataFile){
					ExtendedTreeMap sampleProperties = ((AIOSureCallDataFile) aioInputFile).getSampleProperties();
					if(sampleProperties!=null){
						Object pairedObj = sampleProperties.get("IS_MATCHED_NORMAL");
						System.out.println("IS_MATCHED_NORMAL:"+pairedObj);
						// A present, non-blank flag other than "true" removes one file from the
						// count, e.g. 2 with "false" gives 1; a missing flag leaves 2.
						if(pairedObj!=null && !pairedObj.toString().trim().isEmpty()){
							boolean isPaired = Boolean.valueOf(pairedObj.toString().trim());
							if(!isPaired){
								dataFileSize = dataFileSize-1;
							}
						}
					}
				}
				return dataFileSize;
			}
			
			public static boolean isRunLocatItForJob(SureCallJobArguements jobArguements){
				// Locate-It is allowed unless the job is a cytoseq analysis, an all-in-one
				// analysis or a reference job.
				boolean isCytoseq = jobArguements.getAnalysisType()== AnalysisType.CYTOSEQ.getValue();
				boolean isAio =  jobArguements.getAnalysisType()== AnalysisType.AIO.getValue();
				boolean isReference =  isReferenceJob(jobArguements);
				return !isCytoseq && !isAio && !isReference;
			}
			
			public static boolean isReferenceJob(SureCallJobArguements jobArguements){
				boolean isReference = false ;
				// Both must hold: the analysis type is reference and the input file is one of the
				// four aligned or unaligned reference data-file types.
				if((jobArguements.getAnalysisType() == AnalysisType.REFERENCE.getValue()) && (jobArguements.getSureCallInputFile() instanceof AlignedAioReferenceSureCallDataFile || jobArguements.getSureCallInputFile() instanceof UnAlignedAioReferenceSureCallDataFile || jobArguements.getSureCallInputFile() instanceof AlignedReferenceSureCallDataFile || jobArguements.getSureCallInputFile() instanceof UnAlignedReferenceSureCallDataFile)){
					isReference = true ;
				}
				return isReference;
			}
		}
