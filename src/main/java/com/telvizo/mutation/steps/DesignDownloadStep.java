/*
 * Downloads a design's files from a remote design API and unpacks them into the design folder as a
 * Spring Batch step. beforeStep reads the job properties and the SUREDESIGN_CONFIG_FILE settings
 * and marks the design as Downloading. execute fetches the design details, saves them as JSON,
 * chooses which files to fetch at design or probe-group level, and downloads and unzips each one.
 * afterStep either marks the design Failed or publishes the extracted .bed paths, domain and
 * catalog flag back into the job properties. The three methods share state through instance
 * fields, above all error, designDetails and downloadedFiles, so they must run in that order on
 * one instance.
 */
package com.telvizo.mutation.steps;

import com.telvizo.earray8.pojo.DesignDetails;
import com.telvizo.earray8.pojo.DesignInfo;
import com.telvizo.earray8.pojo.ProbeGroupInfo;
import com.telvizo.earray8.rest.SureDesignExternalAPI;
import com.telvizo.earray8.util.Constants;
import com.telvizo.genepanel.proxy.ProxyUtil;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.PropertyFileReaderWriter;
import com.telvizo.utils.DesignUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Uses the inherited jobArgument for job properties and the genome build, and the inherited
 * designDao for status rows. execute returns FINISHED on each path that returns normally, so
 * Spring Batch runs it once between beforeStep and afterStep.
 */
public class DesignDownloadStep extends DesginDownloadBasicStep
{
	/**
	 * These are filled from job properties in beforeStep, which replaces any value set through the
	 * setters.
	 */
	private String designName;
	private String designID;
    private String designFolderPath;
    /**
     * Key for the status rows written through designDao: Downloading in beforeStep,
     * IS_DOWNLOAD_COMPLETED after an error-free execute, and Failed in afterStep.
     */
    private String gprDesignId;
    /**
     * Absolute paths of extracted entries whose names end in .bed, in extraction order. afterStep
     * publishes them as DOWNLOADED_FILES and picks the All-in-One and bed files from them.
     */
    private List<String> downloadedFiles;
    /**
     * Component designs are checked only for the cytoseq job. A null backbone id, or a null or
     * empty custom list, skips that part of the check.
     */
    private String backBoneDesignId;
    private List<String> customDesignIds;
    private String designJobName;
    
	private static Logger objLogger = Logger.getLogger( DesignDownloadStep.class.getName() );
    /**
     * Connection settings are read in beforeStep. The stored password goes through
     * ProxyUtil.decryptPass before each API call, and publicKey defaults to public.key.
     */
    private String url = null;
    private String userName = null;
    private String password = null;
    /**
     * Path of the zip, designFolderPath/designName.zip, that every download is written to before
     * it is unzipped.
     */
    private String selectedBedFilePath = null;
    private String publicKey = null;
    /**
     * These are fields rather than locals because the anonymous Callable in
     * downloadAndUnzipDesignFile reads them and the per-file lambda reassigns them. A Java lambda
     * can capture only effectively final locals.
     */
    private FileOutputStream fos;
    private InputStream downloadDesignFileInputStream = null;
    /**
     * Shared failure flag, set by execute, saveDesignDetailsFile, downloadAndUnzipDesignFile and
     * unZipFile. afterStep turns it into FAILED and a Failed design status.
     */
    private boolean error = false;
    /**
     * nanoTime taken at beforeStep. afterStep subtracts it to report how long the whole step took.
     */
    private long start = 0;
    private String genomeBuild = null;
    
    /**
     * Set by execute, which also sets error whenever this stays null. As a result afterStep reads
     * its DesignInfo only on the error-free path.
     */
    private DesignDetails designDetails = null;
    
    @Override
	public void beforeStep( StepExecution arg0 )
	{
    	objLogger.debug("beforeStep started..");
		start = System.nanoTime();
		downloadedFiles = new ArrayList<String>();
		designName = (String) super.jobArgument.getJobProperties().get( "DESIGN_NAME" );
		designID = (String) super.jobArgument.getJobProperties().get( "DESIGN_ID" );
		designFolderPath = (String) super.jobArgument.getJobProperties().get( "DESIGN_FOLDER_PATH" );
		gprDesignId = (String) super.jobArgument.getJobProperties().get( "GPR_DESIGN_ID" );
		genomeBuild = super.jobArgument.getGenomeBuild();
		backBoneDesignId = (String) super.jobArgument.getJobProperties().get( "BACKBONE_DESIGN_ID" );
		// This cast is unchecked, so the job property must hold a List of String ids. Null is
		// allowed and skips the custom-component check.
		customDesignIds = (List<String>) super.jobArgument.getJobProperties().get("CUSTOM_DESIGN_ID");
		designJobName = (String) super.jobArgument.getJobProperties().get("DESIGN_JOB_NAME");
		
		Properties configProperty = new Properties();
		configProperty = PropertyFileReaderWriter.readFile( "SUREDESIGN_CONFIG_FILE" );
		url = configProperty.getProperty( "SUREDESIGN_HOST" );
		publicKey = configProperty.getProperty( "SUREDESIGN_PUBLIC_KEY_FILE", "public.key" );
		userName = configProperty.getProperty( "USERNAME" );
		password = configProperty.getProperty( "PASSWORD" );
		
		// Example: folder /data/d1 and name D1 give /data/d1/D1.zip. Every file downloaded in
		// execute overwrites this same zip.
		selectedBedFilePath = new File( designFolderPath, designName + ".zip" ).getAbsolutePath();
		// The status is written before any network work, so the design shows as Downloading while
		// execute runs. afterStep replaces it with Failed on error.
		designDao.updateEntityData(null, "UPDATE_GPR_DESIGN_DETAILS_SET_VALUE_WHERE_ATTRIBUTE_IS_AND_DESIGN_ID_IS", new Object[]{ "Downloading", "DESIGN_STATUS", gprDesignId }, null);
		objLogger.debug("beforeStep completed..");
	}

	public RepeatStatus execute( StepContribution arg0, ChunkContext arg1 ) throws Exception
	{
		objLogger.debug("execute started..");
		
		// If the downloading of any component design fails for cytoseq, stop downloading remaining components
		if (designJobName.equals("CYTOSEQ_DESIGN_DOWNLOAD_JOB_NAME")) {
			try {
				if(backBoneDesignId != null && DesignUtil.getDesignStatus(backBoneDesignId, designDao).equals("Failed")) {
					throw new Exception("Backbone design component download failed for design: " + backBoneDesignId);
				}
				if(customDesignIds != null && !customDesignIds.isEmpty()) {
					for (String customDesignId : customDesignIds) {
						if(DesignUtil.getDesignStatus(customDesignId, designDao).equals("Failed")) {
							throw new Exception("Custom design component download failed for design: " + customDesignId);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
				return RepeatStatus.FINISHED;
			}
		}
		
		SureDesignExternalAPI api = new SureDesignExternalAPI( url, publicKey );
		
		ProxyUtil.getSetProxySetting();
	
		try
		{
			objLogger.debug("fetching design detail for design ID: " + designID);
			// SUREDESIGN_API_VERSION picks the call: V3 also sends genomeBuild, V2 uses its own
			// version, and any other value falls back to V1. Exceptions are only printed and leave
			// designDetails null, which the check below turns into error.
			switch(PipelineUtil.getProperty("SUREDESIGN_API_VERSION")){
			  case "V3":
				  designDetails = api.getDesignDetails( userName, ProxyUtil.decryptPass(password), "SureCall" ,designID, genomeBuild, Constants.SD_APIVERSION.V3);
				  break;
			  case "V2":
				  designDetails = api.getDesignDetails( userName, ProxyUtil.decryptPass(password), "SureCall" ,designID, Constants.SD_APIVERSION.V2);
				  break;
			  default:
				  designDetails = api.getDesignDetails( userName, ProxyUtil.decryptPass(password), "SureCall" ,designID, Constants.SD_APIVERSION.V1);
				  break;
			}
			objLogger.debug("fetching design detail for design ID: " +  designID + " COMPLETED");
		}
		catch(IOException ex){
			ex.printStackTrace();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		// Null here means the details call threw or returned nothing.
		if(designDetails != null) {
			// save designDetails.txt file
			saveDesignDetailsFile(designDetails, designFolderPath);
			
			// Keys are probe group ids, and the empty string means the design's top folder. Each
			// value lists the file names to fetch there.
			HashMap<String, ArrayList<String>> filesToDownload = getFilesToDownload(designDetails);
			if((filesToDownload == null) || filesToDownload.isEmpty()) {
				error = true;
				objLogger.error("Design does not contain AllTracks / Covered / Probes.AIO (only for AIO design) at design level; Importing will be failed");
				System.out.println("Design does not contain AllTracks / Covered / Probes.AIO (only for AIO design) at design level; Importing will be failed");
			}
			else {
				// The download returns the shared error flag, so a failed download or unzip of any
				// listed file ends the step as failed.
				error = downloadAndUnzipDesignFile(designID, designName, selectedBedFilePath, userName, ProxyUtil.decryptPass(password), api, filesToDownload );
			}
			// IS_DOWNLOAD_COMPLETED is set only after every file was fetched and unzipped without
			// error being set.
			if(!error) {
				updateDownloadCompletedValue();
			}
		}
		else {
			error = true;
		}
		objLogger.debug("beforeStep completed..");
		return RepeatStatus.FINISHED;
	}
	
	
	/**
	 * Writes the details as JSON to designFolderPath/designDetails.txt. PrintWriter creates the
	 * file or truncates an existing one. Only FileNotFoundException, such as a missing or
	 * unwritable folder, sets error here.
	 */
	private void saveDesignDetailsFile(DesignDetails designDetails2, String designFolderPath2) {
		if(designDetails2 != null) {
			try {
				PrintWriter pw = new PrintWriter(designFolderPath2+File.separator+"designDetails.txt");
				String json = PipelineUtil.createJSONStringwithoutExpose(designDetails2);
				pw.write(json);
				pw.flush();
				pw.close();
			} catch (FileNotFoundException e) {
				error = true;
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Standalone entry point that builds a sample DesignDetails with one DesignInfo, a read length
	 * and a platform, then serializes it with PipelineUtil.createJSONString. Exceptions are only
	 * printed.
	 */
	public static void main(String[] args) {
		DesignDetails designDetails = new DesignDetails();
		HashSet<String> genome = new HashSet<>();
		genome.add("hg19");
		
		DesignInfo obj = new DesignInfo("SNP test", "abc----", "04818-1366990700", "H. sapiens", "HaloPlex", "Agilent_Field", genome);
		obj.setOrdered(false);
		designDetails.setDesignInfo(obj);
		designDetails.setReadLength(100);
		designDetails.setPlatform("Ion Torrent PGM");
		
		try {
			PipelineUtil.createJSONString(designDetails, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Alternative file selection using lower-cased name matching. An All-in-One design must list
	 * probes_aio.bed, or null is returned, and a top-level alltracks.bed wins outright. Otherwise
	 * the ApplicationType.Haloplex type takes all top files. Other types need covered.bed (else
	 * null) and add probe-group regions.bed files only when every group has one.
	 */
	private HashMap<String, ArrayList<String>> getFilesToDownload_NEW(DesignDetails designDetails2) {
		
		HashMap<String, ArrayList<String>> filesToDownload  = new HashMap<>();
		
		List<String> designTopFolderFileList = designDetails2.getFiles();
		
		//make design files all lower cases
				List<String> allFileListLowerCase = designTopFolderFileList.stream().map(String::toLowerCase)
				        .collect(Collectors.toList());
		
		// An empty top folder skips every rule and returns an empty map, which execute treats as
		// an error.
		if(!allFileListLowerCase.isEmpty())/// if design top folder has file(s)
		{
			//AIO design ---- needs "probes_aio.bed" at top level.
			int isAIODesign = 0;
			Properties designTypeProperty = new Properties();
			designTypeProperty = PropertyFileReaderWriter.readFile( "SUREDESIGN_DESIGN_TYPE_FILE" );
			DesignInfo designInfo = designDetails2.getDesignInfo();
			
			if(designInfo.getDesignCategory().equalsIgnoreCase(designTypeProperty.getProperty("DesignCategory.All-in-One")))
			{
				if(allFileListLowerCase.contains("probes_aio.bed".toLowerCase()))
				{
					System.out.println("Design (AIO) has 'probes_aio.bed' file.");
					objLogger.info("Design (AIO) has 'probes_aio.bed' file.");
					isAIODesign = 1;
				}
				else
				{
					System.out.println("Design (AIO) missing 'probes_aio.bed' file.");
					objLogger.error("Design (AIO) missing 'probes_aio.bed' file.");
					return null;
				}
			}
					
			// The match is exact after lower-casing, so AllTracks.BED matches but my_alltracks.bed
			// does not. The returned list carries the lower-case names.
			if(allFileListLowerCase.contains("alltracks.bed".toLowerCase()))
			{
				System.out.println("Design has 'alltracks.bed' file.");
				objLogger.info("Design has 'alltracks.bed' file.");
				ArrayList<String> list = new ArrayList<>();
				list.add("alltracks.bed");
				if(isAIODesign == 1)
				{
					list.add("probes_aio.bed");
				}
				// Example: an All-in-One design listing AllTracks.bed and Probes_AIO.bed yields
				// one entry under the empty key: alltracks.bed, then probes_aio.bed.
				filesToDownload.put("", list);
				return filesToDownload; //no need to check probegroup regions if design level alltracks is present
			}
			else //get application type of the design.
			{
				String applicationType = designInfo.getApplicationType();
				if(applicationType.equalsIgnoreCase(designTypeProperty.getProperty("ApplicationType.Haloplex")))
				{
					System.out.println("Design type HALOPLEX.");
					objLogger.info("Design type HALOPLEX.");
					ArrayList<String> list = new ArrayList<>();
					list.addAll(designDetails2.getFiles());
					filesToDownload.put("", list);
				}
				else
				{
					System.out.println("Design missing 'alltracks.bed' file & is not HALOPLEX type.");
					objLogger.warn("Design missing 'alltracks.bed' file & is not HALOPLEX type.");
					// Here every top-level file is fetched, not only covered.bed. A missing
					// covered.bed ends the lookup with null.
					if(allFileListLowerCase.contains("covered.bed".toLowerCase()))
					{
						System.out.println("Design has 'covered.bed' file.");
						objLogger.info("Design has 'covered.bed' file.");
						ArrayList<String> designLevelfiles = new ArrayList<>();
						designLevelfiles.addAll(designDetails2.getFiles());
						filesToDownload.put("", designLevelfiles);
						if(allFileListLowerCase.contains("regions.bed".toLowerCase()))
						{
							System.out.println("Design has 'regions.bed' file.");
							objLogger.info("Design has 'regions.bed' file.");
						}
						else
						{
							System.out.println("Design missing 'regions.bed' file.");
							objLogger.warn("Design missing 'regions.bed' file.");
							
							///design level regions.bed is missing: download regions.bed of the probegroups only if every probegroup has one
							List<ProbeGroupInfo>  probeGroupInfos = designDetails2.getProbeGroupInfos();
							
							// Without probe groups, the design-level files are returned as they
							// are, with no regions.bed.
							if(probeGroupInfos != null && !probeGroupInfos.isEmpty())
							{
								boolean allProbeGroupContainsRegionsBed = true;
								HashMap<String, ArrayList<String>> probeGroupLevelfiles = new HashMap<>();
								ArrayList<String> list2;
								
								for (ProbeGroupInfo probeGroupInfo : probeGroupInfos) {
									
									// Once one group lacks regions.bed, the remaining groups are
									// skipped. A group whose file list is null counts as lacking
									// it.
									if(!allProbeGroupContainsRegionsBed)
									{
										continue;
									}
									List<String> probeGpFileList = probeGroupInfo.getFileList();
									if(probeGpFileList != null)
									{
										List<String> fileListLowerCase = probeGpFileList.stream().map(String::toLowerCase)
										        .collect(Collectors.toList());
										if(fileListLowerCase.contains("regions.bed".toLowerCase()))
										{
											list2 = new ArrayList<>();
											list2.add("regions.bed");
											probeGroupLevelfiles.put(probeGroupInfo.getId(), list2);
										} else
											{
											allProbeGroupContainsRegionsBed = false;//skip the rest when one not found
											System.out.println("Regions.bed was not found for probegroup: "+probeGroupInfo.getId());
											objLogger.warn("Regions.bed was not found for probegroup: "+probeGroupInfo.getId());
											}
									}
									else
									{
										allProbeGroupContainsRegionsBed = false;//skip the rest when one not found
									}	
								}
								
								// This is all or nothing. With three groups of which one lacks
								// regions.bed, none of the group entries is added and only the
								// design-level files remain.
								if(allProbeGroupContainsRegionsBed)
								{
									filesToDownload.putAll(probeGroupLevelfiles);
									System.out.println("Regions.bed file is present for all the probegroups.");
									objLogger.info("Regions.bed file is present for all the probegroups.");
								}
								else 
								{
									System.out.println("Regions.bed file is not present for all the probegroups.");
									objLogger.warn("Regions.bed file is not present for all the probegroups.");
								}
							}
						}
					}	
					else
					{
						System.out.println("Design missing 'covered.bed' file.");
						objLogger.warn("Design missing 'covered.bed' file.");
						return null;
					}
				}
			}
		}
		return filesToDownload;
	}
	
	/**
	 * Maps a probe group id (the empty string for the top folder) to the files to fetch, in
	 * priority order. First comes a top-level alltracks.bed alone, plus probes_aio.bed for
	 * All-in-One designs. Next, every top-level file when one looks like a region file, the design
	 * is the ApplicationType.Haloplex type, or there are no probe groups. Then per-group lists,
	 * and finally a design-level request for alltracks.bed.
	 */
	private HashMap<String, ArrayList<String>> getFilesToDownload( DesignDetails designDetails2 )
	{
		
		Properties designTypeProperty = new Properties();
		designTypeProperty = PropertyFileReaderWriter.readFile( "SUREDESIGN_DESIGN_TYPE_FILE" );
		
		String alltracksFileName ="alltracks.bed";
		
		DesignInfo designInfo = designDetails2.getDesignInfo();
		String applicationType = designInfo.getApplicationType();
		String designCategory = designInfo.getDesignCategory();
		
		HashMap<String, ArrayList<String>> map = new HashMap<>();
		
		ArrayList<String> list = new ArrayList<>();
		ArrayList<String> fileList = new ArrayList<>();
		
		
		List<String> parentFolderFiles = designDetails2.getFiles();
		
		// An empty top-level list skips straight to the probe-group lookup.
		if(!parentFolderFiles.isEmpty()) /// if design top folder has file(s)
		{
			System.out.println("DesignDownloadStep: getFilesToDownload function: parent folder is not empty... ");
			
			boolean regionFound = false;
			// probes_aio.bed is collected first so it shares the list with alltracks.bed if that
			// is found later. Without alltracks.bed, the all-files list below already includes it.
			if(designCategory.equalsIgnoreCase(designTypeProperty.getProperty("DesignCategory.All-in-One")))
			{
				for (String fileName : parentFolderFiles) {
					if(fileName.equalsIgnoreCase("probes_aio.bed")){
						list.add(fileName);
					}
				}
			}
			

			for (String fileName : parentFolderFiles) {
					System.out.println("DesignDownloadStep: getFilesToDownload function: Filename from parent folder:: "+fileName);
					if(fileName.equalsIgnoreCase(alltracksFileName)){  //compares each file in list with "alltracks.bed". checks for match with file name at ignore case
						list.add(alltracksFileName);
						map.put("", list);
						return map; //return the file list...if alltracks.bed is in top folder
					}
					
					// This is a case-insensitive substring test, so names such as
					// Design_Covered.bed or target.bed.gz also count as region files.
					if(fileName.toLowerCase().contains("covered.bed")||fileName.toLowerCase().contains("target.bed")){
						regionFound = true;
					}
					
					fileList.add(fileName); //Prepare all the file list from the parent folder , to download if "alltracks.bed" is not on the top folder
			}
			List<ProbeGroupInfo> probeGroupInfos = designDetails2.getProbeGroupInfos();
			
			// The design-level entry is stored now so each early return below includes it. When
			// the top folder had files, it also stays in the map beside any probe-group entries
			// added later.
			map.put("", fileList); ///Adding all the files from the top design level folder
			if(regionFound)
			{
				return map;
			}
			else if(!regionFound)
			{
				// Example: no region file at the top, a type other than Haloplex and two probe
				// groups make control fall through to the probe-group lookup below.
				if(applicationType.equalsIgnoreCase(designTypeProperty.getProperty("ApplicationType.Haloplex")) || probeGroupInfos == null || probeGroupInfos.isEmpty())
				{
					return map; ////return list of files present at top folder
				}
			}
		}
		
		// Reached when the top folder is empty, or when a non-Haloplex design has top files but no
		// region file and has probe groups.
		if(applicationType.equalsIgnoreCase(designTypeProperty.getProperty("ApplicationType.Haloplex")) == false)
		{
			///REGION NOT FOUND ON THIS LEVEL..., IF NO MATCH FOUND at top level.. - NEED TO CHECK IN PROBE GROUP FOLDER
			List<ProbeGroupInfo> probeGroupInfos = designDetails2.getProbeGroupInfos();
			if(probeGroupInfos != null && !probeGroupInfos.isEmpty())
			{
				System.out.println("DesignDownloadStep: getFilesToDownload function: parent folder is empty... probe group folders found...");
				int size = probeGroupInfos.size();
				System.out.println("probe group size:: "+ size);
				// With a single group, fetch alltracks.bed alone if it is listed, otherwise every
				// file of the group. A null file list gives an empty entry.
				if(size == 1)
				{
					// A missing file list is treated as empty, as in the multi-group loop.
					List<String> filelist = probeGroupInfos.get(0).getFileList();
					ArrayList<String> AllTracksFileList = new ArrayList<>();
					
					for (String fileName : (filelist != null ? filelist : new ArrayList<String>())) {
						System.out.println("Single probe group case: filename is:: "+fileName);
						// Clearing drops the names collected before the match, so only
						// alltracks.bed is fetched for this group.
						if(fileName.equalsIgnoreCase(alltracksFileName)){
							AllTracksFileList.clear();
							AllTracksFileList.add(alltracksFileName);
							map.put(probeGroupInfos.get(0).getId(), AllTracksFileList);
							return map; //return file list, where alltracks.bed is only one file. such that download only this file if found
						}
						AllTracksFileList.add(fileName); //to download file list if "alltracks.bed" not found
						
					}
					map.put(probeGroupInfos.get(0).getId(), AllTracksFileList);
					return map; //return file list which doesn't contains "alltracks.bed"
				}
				else
				{
					System.out.println("DesignDownloadStep: getFilesToDownload function: Multiple probe groups found.....");
					// Each group gets its own list: alltracks.bed alone when listed, otherwise all
					// its files. A group with a null file list gets an empty list, so nothing is
					// fetched for it.
					for (ProbeGroupInfo probeGroupInfo : probeGroupInfos) {
						ArrayList<String> alltracksFileList = new ArrayList<>();
						ArrayList<String> toDownloadFileList = new ArrayList<>();
						List<String> filelist = probeGroupInfo.getFileList();
						if(filelist != null){
							for (String fileName : filelist) {
								System.out.println("Multi-probe group case: filename is:: "+fileName);
								if(fileName.equalsIgnoreCase(alltracksFileName)){
									alltracksFileList.add(alltracksFileName);
								}
								toDownloadFileList.add(fileName);
							}
						}
						if(!alltracksFileList.isEmpty()){
							map.put(probeGroupInfo.getId(), alltracksFileList);
						}
						//else to download file list which doesn't contain "alltracks.bed"
						else {
							map.put(probeGroupInfo.getId(), toDownloadFileList);
						}
					}
					return map; //return file list of every probe group folder
				}
			}
		}
		
	/// fall back to alltracks.bed at design level
		list.add(alltracksFileName);
		// Reached for an empty top folder when the design is the Haloplex type or has no probe
		// groups. list is still empty here, so the map asks for alltracks.bed alone at design
		// level.
		map.put("", list);
		
		return map;
	}
	
	/**
	 * On error, this marks the design Failed and returns FAILED without touching the job
	 * properties. Otherwise it hands the downloaded paths, the All-in-One file choice, the domain
	 * and the catalog flag to later steps through the job properties.
	 */
	@Override
	public ExitStatus afterStep( StepExecution arg0 )
	{
		objLogger.debug("afterStep started..");
		if( error )
		{
			// failed
			designDao.updateEntityData(null, "UPDATE_GPR_DESIGN_DETAILS_SET_VALUE_WHERE_ATTRIBUTE_IS_AND_DESIGN_ID_IS", new Object[]{ "Failed", "DESIGN_STATUS", gprDesignId }, null);
			return ExitStatus.FAILED;
		}
		// Published even when empty. Only .bed entries extracted from the zips are in it.
		super.jobArgument.getJobProperties().put( "DOWNLOADED_FILES", downloadedFiles );
		System.out.println("downloadedFiles:"+downloadedFiles);
		
		Properties designTypeProperty = new Properties();
		designTypeProperty = PropertyFileReaderWriter.readFile( "SUREDESIGN_DESIGN_TYPE_FILE" );
		
		DesignInfo designInfo = designDetails.getDesignInfo();
		String designCategory = designInfo.getDesignCategory();
		String designDomain = designInfo.getDomainName();
		
		// For All-in-One designs the downloaded paths are split. The one ending in probes_aio.bed
		// becomes AIO_TRACK_FILE, and the last of the others becomes BED_FILE_PATH_STRING.
		// Example: D1_Covered.bed, D1_probes_aio.bed, D1_Regions.bed give D1_probes_aio.bed and
		// D1_Regions.bed. Either value stays null if no such path exists.
		if(designCategory.equalsIgnoreCase(designTypeProperty.getProperty("DesignCategory.All-in-One"))){
			String aioFile = null;
			String bedfile = null;
			for (String downloadedFile : downloadedFiles) {
				if (downloadedFile.toLowerCase().endsWith("probes_aio.bed".toLowerCase())) {
					aioFile = downloadedFile;
					continue;
				}
				bedfile = downloadedFile;
			}
			System.out.println("probes_aio:"+aioFile);
			System.out.println("bedFile:"+bedfile);
			super.jobArgument.getJobProperties().put("AIO_TRACK_FILE", aioFile);
			super.jobArgument.getJobProperties().put("BED_FILE_PATH_STRING", bedfile);
		}
		
		super.jobArgument.getJobProperties().put( "DESIGN_DOMAIN", designDomain );
		// Stored as a Boolean that is true when the domain equals one fixed catalog name, ignoring
		// case. A null domain gives false.
		super.jobArgument.getJobProperties().put( "IS_DESIGN_CATALOG", "AgilentCatalog".equalsIgnoreCase( designDomain ) );
		// The duration is measured from beforeStep, so it covers config loading, the API calls and
		// unzipping.
		long end = System.nanoTime();
		System.out.println( "design download operation completed in : " + PipelineUtil.formatTime( end - start ) );
		objLogger.debug("afterStep completed..");
		return ExitStatus.COMPLETED;
	}
	
	/**
	 * Downloads each listed file in turn to the single zip path, then unzips it into the design
	 * folder before the next download overwrites the zip. An empty key means a design-level file;
	 * any other key is a probe-group id. A failed file is recorded in error and the loop goes on
	 * to the next one.
	 */
	private boolean downloadAndUnzipDesignFile( String designId, String designName, String zipFilePath, String userName, String password, SureDesignExternalAPI api, HashMap<String, ArrayList<String>> filesToDownload )
	{
		// Reset so that the returned flag reflects this download run.
		error = false;
		filesToDownload.keySet().forEach(probeGpId -> {
		           ArrayList<String > fileList = filesToDownload.get(probeGpId);
		           fileList.forEach(file -> {
		        	  objLogger.debug("Downloading: "+file);
		              try
		      		{
		      			String apiVersion = PipelineUtil.getProperty("SUREDESIGN_API_VERSION");
		              	if(probeGpId.equalsIgnoreCase("")){
		              		switch(apiVersion){
		              		  case "V3":
		              			downloadDesignFileInputStream = api.downloadDesignFile( userName, password, "SureCall", designId, file, genomeBuild );
		              			break;
		              		  default:
		              			downloadDesignFileInputStream = api.downloadDesignFile( userName, password, "SureCall", designId, file );// design level download
		              			break;
		              		}
		              	}
		              	else{
		              		switch(apiVersion){
		              		  case "V3":
		              			downloadDesignFileInputStream = api.downloadProbeGroupFile( userName, password, "SureCall", designId, probeGpId, file, genomeBuild );
		              			break;
		              		  default:
		              			downloadDesignFileInputStream = api.downloadProbeGroupFile( userName, password, "SureCall", designId, probeGpId, file );// probegroup level download
		              			break;
		              		}
		              	}
		              	// Opening a new FileOutputStream truncates the zip, so bytes from the
		              	// previous file cannot mix into this one.
		              	fos = new FileOutputStream( zipFilePath );
		      			// Each read runs on the single-thread executor so that get can time out on
		      			// it. A read that takes too long throws TimeoutException, which sets
		      			// error.
		      			ExecutorService executor = Executors.newSingleThreadExecutor();

		      			// Each call reads at most 10000 bytes and writes them to fos. It returns
		      			// the count, or -1 at end of stream, which ends the loop below.
		      			Callable<Integer> readCallable = new Callable<Integer>() {
		      			    byte[] buffer = new byte[10000];
		      			    @Override
		      			    public Integer call() throws Exception {
		      			        int count = 0;
		      			        if (( downloadDesignFileInputStream != null ) && ( count = downloadDesignFileInputStream.read( buffer ) ) > 0 ) {
		      			         fos.write( buffer, 0, count );
		      			            buffer = new byte[10000];
		      			        } 
		      			        return count;
		      			    }
		      			};
		      			// read chunk by chunk; a single read stuck longer than the configured time fails the download
		      			int ret;
		      			do {
		      			    // MAX_DESIGN_DOWNLOAD_STUCK_TIME_IN_MIN bounds each read, not the
		      			    // whole download. With a limit of 5, a 30-minute file that keeps
		      			    // delivering data still completes.
		      			    ret = executor.submit(readCallable).get(PipelineUtil.getIntProperty("MAX_DESIGN_DOWNLOAD_STUCK_TIME_IN_MIN"), TimeUnit.MINUTES);
		      			} while (ret >= 0);
		      		}
		              catch ( IllegalAccessException e )
		      		{
		      			error = true;
		      			e.printStackTrace();
		      		}
		              catch ( SocketException e )
		      		{
		      			error = true;
		      			e.printStackTrace();
		      		}
		              catch ( IOException e )
		      		{
		      			error = true;
		      			e.printStackTrace();
		      		}
		              catch ( TimeoutException e )
		      		{
		      			error = true;
		      			e.printStackTrace();
		      		}
		              catch ( InterruptedException e )
		      		{
		      			error = true;
		      			e.printStackTrace();
		      		}
		              catch ( ExecutionException e )
		      		{
		      			error = true;
		      			e.printStackTrace();
		      		}
		              catch ( Exception e )
		      		{
		      			error = true;
		      			e.printStackTrace();
		      		}
		              finally
		      		{
		      			// Each close has its own try, so a failure flushing or closing fos still
		      			// lets the input stream close.
		      			try
		      			{
		      				if( fos != null )
		      				{
		      					fos.flush();
		      				}
		      			}
		      			catch ( IOException e )
		      			{
		      				e.printStackTrace();
		      			}
		      			try
		      			{
		      				if( fos != null )
		      				{
		      					fos.close();
		      				}
		      			}
		      			catch ( IOException e )
		      			{
		      				e.printStackTrace();
		      			}
		      			try
		      			{
		      				if( downloadDesignFileInputStream != null )
		      				{
		      					downloadDesignFileInputStream.close();
		      				}
		      			}
		      			catch ( IOException e )
		      			{
		      				e.printStackTrace();
		      			}
		      		}
		      		
		      		// unZipFile returns the shared error field, which it only ever sets to true,
		      		// so a failure recorded above survives this assignment.
		      		error = unZipFile( zipFilePath, designName );
		      		objLogger.debug("Downloading completed: "+file);
		        });
		    });
		return error;
	}

	/**
	 * Extracts every zip entry into designFolderPath, prefixing file names with designName and an
	 * underscore, and records extracted .bed paths in downloadedFiles. Failures set error instead
	 * of throwing, and the finally block closes the streams opened here.
	 */
	private boolean unZipFile( String zipFilePath, String designName )
	{
		String pathSeparator = "/";
		String folderPath = designFolderPath;
		BufferedOutputStream bufferedOutputStream = null;
		FileInputStream fileInputStream = null;
		ZipInputStream zipInputStream = null;
		try
		{
			int BUFFER = 8192;
			InputStream inputStream = null;
			fileInputStream = new FileInputStream( zipFilePath );
			inputStream = fileInputStream;
			zipInputStream = new ZipInputStream( new BufferedInputStream( inputStream ) );
			ZipEntry zipEntry = null;
			while( ( zipEntry = zipInputStream.getNextEntry() ) != null )
			{
				// Directory entries are checked against the design folder and created without the
				// name prefix.
				if( zipEntry.isDirectory() )
				{
					File dir = new File( folderPath + pathSeparator + zipEntry.getName() );
					ensureInsideFolder( folderPath + pathSeparator, dir, zipEntry.getName() );
					dir.mkdirs();
				}
				else
				{
					// Rejects an entry whose target path would leave the design folder. The
					// ZipException is caught below, sets error and ends extraction of this zip.
					ensureInsideFolder( folderPath + pathSeparator, new File( folderPath + pathSeparator + designName + "_" + zipEntry.getName() ), zipEntry.getName() );
					byte data[] = new byte[BUFFER];
					int count = 0;
					FileOutputStream fos1 = null;
					// to avoid overwriting an already existing file, rename the extracted file by adding a count value to its name.
					String newPath = "";
					try
					{
						// Example: for designName D1 and entry Covered.bed, if D1_Covered.bed
						// exists the loop tries D1_1_Covered.bed, then D1_2_Covered.bed, until a
						// free name is found.
						int file_counter = 1;
						System.out.println("DesignDownloadStep: unZipFile function: new file path:: "+folderPath + pathSeparator + designName+"_" + zipEntry.getName());
						newPath = folderPath + pathSeparator + designName+"_" + zipEntry.getName();
						File file = new File( newPath );
						while( file.exists() )
						{
							newPath = folderPath + pathSeparator + designName + "_" + file_counter  + "_" +zipEntry.getName();
							file = new File( newPath );
							file_counter++;
						}
						// Opening creates the empty file and so reserves the name. It is closed in
						// finally and reopened for writing below.
						fos1 = new FileOutputStream( file );
					}
					catch( IOException e )
					{
						// When the file cannot be opened, the directory part of the entry name is
						// created under folderPath. The later of the last slash or backslash marks
						// where that part ends, so pg1/Regions.bed creates folderPath/pg1.
						String filePath = zipEntry.getName();
						int index = filePath.lastIndexOf( pathSeparator );
						int index1 = filePath.lastIndexOf( "\\" );
						if( index1 > index )
							index = index1;
						if( filePath.length() > index )
						{
							File dir = new File( folderPath + pathSeparator + filePath.substring( 0, index ) );
							ensureInsideFolder( folderPath + pathSeparator, dir, filePath );
							dir.mkdirs();
						}
					}
					finally
					{
						if( fos1 != null )
							fos1.close();
					}
					// Only .bed paths are recorded, and each is added before the entry's data is
					// written.
					if(newPath.endsWith(".bed"))
					{
						downloadedFiles.add( newPath );
					}
					File file = new File( newPath );
					FileOutputStream fos = new FileOutputStream( file );
					bufferedOutputStream = new BufferedOutputStream( fos, BUFFER );
					// Copies the current entry in chunks of up to 8192 bytes until read returns
					// -1, which ZipInputStream does at the end of each entry, not of the whole
					// archive.
					while( ( count = zipInputStream.read( data, 0, BUFFER ) ) != -1 )
					{
						bufferedOutputStream.write( data, 0, count );
					}
					bufferedOutputStream.flush();
					bufferedOutputStream.close();
				}
			} // end of while
		}
		catch ( FileNotFoundException e )
		{
			error = true;
		}
		catch ( ZipException e )
		{
			error = true;
		}
		catch ( IOException e )
		{
			error = true;
		}
		finally
		{
			if( bufferedOutputStream != null )
			{
				try
				{
					bufferedOutputStream.close();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
			if( fileInputStream != null )
			{
				try
				{
					fileInputStream.close();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
			if( zipInputStream != null )
			{
				try
				{
					zipInputStream.close();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
		}
		return error;
	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links. With base /data/d1, an entry
	 * ../x.bed resolves to /data/x.bed and throws ZipException, while sub/x.bed passes. The
	 * separator check keeps a sibling such as /data/d10 from matching the /data/d1 prefix.
	 */
	private static void ensureInsideFolder( String baseFolder, File target, String entryName ) throws IOException
	{
		String basePath = new File( baseFolder ).getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if( !targetPath.equals( basePath ) && !targetPath.startsWith( basePath + File.separator ) )
		{
			throw new ZipException( "Zip entry is outside of the design folder: " + entryName );
		}
	}

	/**
	 * Stores the Boolean true under IS_DOWNLOAD_COMPLETED for gprDesignId. execute calls it only
	 * while error is still false.
	 */
	private void updateDownloadCompletedValue() {
		designDao.updateEntityData(null, "UPDATE_GPR_DESIGN_DETAILS_SET_VALUE_WHERE_ATTRIBUTE_IS_AND_DESIGN_ID_IS", new Object[] {true, "IS_DOWNLOAD_COMPLETED", gprDesignId }, null);// mark download completed
	}

	/**
	 * Accessors for fields that beforeStep overwrites from the job properties, so a value set
	 * before the step starts does not survive it.
	 */
	public String getDesignName()
	{
		return designName;
	}

	public void setDesignName( String designName )
	{
		this.designName = designName;
	}

	public String getDesignID()
	{
		return designID;
	}

	public void setDesignID( String designID )
	{
		this.designID = designID;
	}

	public String getDesignFolderPath()
	{
		return designFolderPath;
	}

	public void setDesignFolderPath( String designFolderPath )
	{
		this.designFolderPath = designFolderPath;
	}

}
