/*
 * Annotates a SureCall job's VCFs as a Spring Batch tasklet step and publishes the annotated
 * report VCFs as the job's new output list. beforeStep fills per-VCF state kept aligned by index:
 * vcfFileList, factories, selectedTrackDetails and ncbiReportPathList, plus the SnpEff Config and
 * the annotation folder. execute loads the NCBI settings and calls getAnnotationsForVCF, which
 * copies each input header into its report file, hands readers, writers and latches to an
 * NCBIVariationReportGenerator on a ForkJoinPool, and logs a merged effect summary. afterStep may
 * drop the site-selected report, optionally converts the reports, and stores them in
 * sureCallJobArgs. The callbacks must run in order beforeStep, execute, afterStep, since each
 * reads fields the previous one set.
 */
package com.telvizo.mutation.steps;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.snpEffect.Config;
import ca.mcgill.mcb.pcingola.stats.ChangeEffectResutStats;
import ca.mcgill.mcb.pcingola.util.Gpr;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.annotation.util.SurecallAnnotationUtil;
import com.telvizo.genepanel.constants.AnnotationSourceType;
import com.telvizo.genepanel.constants.ApplicationConfig;
import com.telvizo.genepanel.entities.AnalysisMethod;
import com.telvizo.genepanel.job.AnalysisType;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.job.util.MutationJobUtil;
import com.telvizo.genepanel.job.util.MutationPipelineUtil;
import com.telvizo.genepanel.proxy.ProxyUtil;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.ui.utils.ElasticSearchAnnotationUtil;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.GenomeBuildUtil;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.PropertyFileReaderWriter;
import com.telvizo.genepanel.utility.TrioSureCallDataFile;
import com.telvizo.mutation.steps.annotations.IAnnotator;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.utils.ExtendedHashMap;
import com.telvizo.utils.ExtendedList;
import com.telvizo.utils.SureCallJobArguementUtil;
import com.telvizo.variants.Algorithms.SureCallRulesFactory;
import com.telvizo.variants.Algorithms.factory.AnnotatorFactory;
import com.telvizo.variants.Algorithms.params.Categories;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.flings.vcf.FormatConverter;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.launch.support.CommandLineJobRunner;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Each beforeStep call overwrites the fields, which execute and afterStep of the same run then
 * read.
 */
public class GetNCBIVariationReportStep extends BasicStep {

    private static Logger objLogger = Logger.getLogger(GetNCBIVariationReportStep.class.getName());
    /**
     * Input VCF paths from the job's output list; entry i here matches factories[i],
     * selectedTrackDetails[i] and ncbiReportPathList[i].
     */
    private ExtendedList<String> vcfFileList;
    /**
     * Report file paths written by getAnnotationsForVCF, one per opened input, in the same order
     * as vcfFileList.
     */
    private ArrayList<String> ncbiReportPathList;
    /**
     * Names and descriptions of the NCBI INFO fields, set through the setter and passed unchanged
     * to the generator.
     */
    private NCBIAnnotationDetails ncbiAnnotationDetails;
    private HashMap<String, String> dbSNFPAnnotationDetails;
        /**
         * Header renames handed unchanged to the generator; set only through its setter.
         */
        private HashMap<String, String> renameDBSNFPAnnotationHeader;
    /**
     * Folder of the dbSNFP data; beforeStep takes the genome build default with a trailing slash,
     * and a non-blank DBSNP_FOLDER job property replaces it.
     */
    private String dbSNFPFolder;
    /**
     * Path of the effects properties file; getConfig also reads its data_dir entry.
     */
    private String effectsConfig;
    /**
     * SnpEff configuration whose predictor is loaded and indexed in beforeStep before execute uses
     * it.
     */
    private Config config;
    /**
     * Must be set before execute, because getTrackFilterAnnotatorList asks it for track
     * annotators.
     */
    private AnnotatorFactory annotatorFactory;
    /**
     * One rule factory per VCF slot, built from the category map; slots the sample loop does not
     * reach are copied from a neighbouring slot.
     */
    private SureCallRulesFactory[] factories;
    /**
     * Annotation track settings per VCF slot; a slot stays null when track-based annotation is off
     * or the track has no value for the genome build.
     */
    private Properties[] selectedTrackDetails;
    private AnalysisMethod analysisMethod;
    /**
     * Last result of isIndelFilterSeleted; kept as is when the calling flag is blank.
     */
    private boolean filterIndel;
    /**
     * Set in beforeStep only when the site-selected VCF is actually appended to vcfFileList; it
     * changes the slot layout and how afterStep trims the report list.
     */
    private boolean isSiteSelectedForAnalysis = false;
	/**
	 * Set by execute when no ANNOTATION_SOURCE_TYPE job property exists after annotation; read by
	 * afterStep.
	 */
	private boolean annotationFailed = false;

    @Override
    public void beforeStep(StepExecution stepExecution) {
    		// Any exception in this block is rethrown below as a RuntimeException, so a setup
    		// failure fails the step.
    		try {
			JobArguments jobArg= sureCallJobArgs.getJobArguements();
			Object latesAnnoForParams =null;
			AnalysisMethod analysisMethod=  jobArg.getSureCallDataFile().getAnalysisMethod();
			// The flag is stored as an object; String.valueOf then Boolean.valueOf makes only a
			// case-insensitive "true" count, so null or a missing entry means off.
			if( Boolean.valueOf(String.valueOf(analysisMethod.getParamMap().get(IParameters.USE_LATEST_SOURCE_FOR_ANNOTATION_FLAG)))	) {
				String latestTrackVer = ElasticSearchAnnotationUtil.getLatestAnnotationVersion(jobArg.getGenomeBuild());
				if(latestTrackVer!= null) {
					// A found version becomes an absolute path under the build's annotation
					// folder; without that folder the version is discarded.
					String folderPath=PipelineUtil.getAnnotationFolderPath(jobArg.getGenomeBuild());
					if(folderPath!= null) {
						latestTrackVer =  new File(folderPath, latestTrackVer).getAbsolutePath();
					}else {
						latestTrackVer = null;
					}
				}
				// Either the resolved path replaces the selected version, or the entry is removed
				// so no stale selection remains.
				if (latestTrackVer != null) {
					analysisMethod.getParamMap().put(IParameters.SELECTED_VERSION_OF_ANNOTATIONS, latestTrackVer);
				} else {
					analysisMethod.getParamMap().remove(IParameters.SELECTED_VERSION_OF_ANNOTATIONS);
				}
			}
		
    		Object selcetdVerPath = sureCallJobArgs.getJobArguements().getSureCallDataFile()
				.getAnalysisMethod().getParamMap().getProperty(IParameters.SELECTED_VERSION_OF_ANNOTATIONS);
			// Only the name of the chosen version's folder or file is logged, not its full path.
			if (selcetdVerPath != null)
				ConsoleWriter.writeToFile(true,Messages.getMessage("SELECTED_VERSION_OF_ANNOTATIONS") + " : "
				+new File((String) selcetdVerPath).getName());
		
			
    		ConsoleWriter.writeToFile(true, Messages.getMessage(151969)+" "+Messages.getMessage(150461));
        objLogger.debug(PipelineUtil.getDebugMsg(1130, "beforeStep"));
		JobArguments jobArguments = sureCallJobArgs.getJobArguements();
		ISureCallDataFile dataFile = jobArguments.getSureCallDataFile();
        this.analysisMethod = dataFile.getAnalysisMethod();
        Properties params = analysisMethod.getParamMap();
		// GENOME_BUILD goes into the same params object that may later be stored in
		// selectedTrackDetails, so consumers of those settings see the build.
		params.put("GENOME_BUILD",jobArguments.getGenomeBuild());
		ExtendedHashMap jobProp = sureCallJobArgs.getJobArguements().getJobProperties();
                try {
			vcfFileList = sureCallJobArgs.getOutputVCFList();
			vcfFileList .setChangeNeeded(false);
			// Only analysis types 0 and 3 may add a site-selected VCF.
			if(sureCallJobArgs.getAnalysisType() == 0 || sureCallJobArgs.getAnalysisType() == 3) {
				
				// This local flag shadows the field; only the setter call below changes the field.
				boolean isSiteSelectedForAnalysis= false;
				if(jobProp.containsKey("IS_SITE_SELECTED_FOR_ANALYSIS")) {
					isSiteSelectedForAnalysis=(boolean) jobProp.get("IS_SITE_SELECTED_FOR_ANALYSIS");
				}
				if(isSiteSelectedForAnalysis) {
					String siteSelectedVcf=(String)jobProp.get("INTERMEDIATE_SITE_VCF_FILE");
					// The intermediate site VCF is appended once; if it is already listed, neither
					// the list nor the field changes.
					if(!vcfFileList.contains(siteSelectedVcf)) {
						vcfFileList.add(siteSelectedVcf);
						sureCallJobArgs.setOutputVCFList(vcfFileList);
						setSiteSelectedForAnalysis(isSiteSelectedForAnalysis);
					}
				}
			}
		} catch (Exception e) {
			// Errors here are only logged; setup continues with whatever vcfFileList holds.
			objLogger.error("Error while getting the preprocessor params.");
			e.printStackTrace();
		}
        String commonStorageDir = (String) jobProp.get("COMMON_STORAGE_DIR");
        String genomeBuild = sureCallJobArgs.getJobArguements().getGenomeBuild();
        dbSNFPFolder = SurecallAnnotationUtil.getdbNSFPAnnotationFolder(genomeBuild) + "/";
		Object dbSNPFolder = sureCallJobArgs.getJobArguements().getJobProperties().get("DBSNP_FOLDER");
		if(dbSNPFolder != null && !dbSNPFolder.toString().trim().isEmpty()) {
			dbSNFPFolder = dbSNPFolder.toString();
		}
        effectsConfig = sureCallJobArgs.getEffectsConfig();
        config = getConfig(commonStorageDir, effectsConfig,genomeBuild);
        // The predictor is loaded, its upstream/downstream window set to 5000 bases, then its
        // interval forest built, all before execute performs any lookups.
        config.loadSnpEffectPredictor();
        config.getSnpEffectPredictor().setUpDownStreamLength(5000);
        config.getSnpEffectPredictor().buildForest();
		ArrayList sampleInfoList = dataFile.getDataList();
        // Both arrays are sized to the whole VCF list, including any combined or site slot, so
        // their indices match vcfFileList.
        factories = new SureCallRulesFactory[vcfFileList.size()];
        selectedTrackDetails = new Properties[vcfFileList.size()];
        int filterIndex = 0,vcfIndex=0;
		// One more VCF than samples, without site selection, means slot 0 holds an extra combined
		// VCF and samples start at slot 1. Example: 2 samples and 3 VCFs give filterIndex and
		// vcfIndex 1, so the loop fills slots 1 and 2.
		if (sampleInfoList.size() + 1 == vcfFileList.size() && !isSiteSelectedForAnalysis()) {
			filterIndex = 1;
			vcfIndex=1;
		}
		ncbiReportPathList = new ArrayList<String>();
		for (int i = 0; i < sampleInfoList.size(); i++) {
                    
                    // Read inside the loop, so every sample gets the same category map.
                    String catogoryMapVal = params.getProperty(IParameters.CATAGORY_NAME_AND_ATTRIBUTE_LIST_MAP_STRING);
                    
                    Object trackBasedFlag = params.get(IParameters.TRACK_BASED_ANNOTATIONS_FLAG);
					if(trackBasedFlag != null) {
						try {
							if (Boolean.valueOf(trackBasedFlag.toString())) {
								
			
									String trackValue = GenomeBuildUtil.getValueForGenomeBuild(params.getProperty(IParameters.SELECTED_TRACK_FOR_ANNOTATIONS),jobArguments.getGenomeBuild());
									// A blank build-specific track value leaves the slot null; any
									// exception here is swallowed and also leaves it null.
									if( !trackValue.equalsIgnoreCase(""))
									selectedTrackDetails[vcfIndex] = params;
								
							}
						}
					    	catch(Exception e) {}
					}
                    Map trackName = new HashMap();
                    LinkedHashMap<String, ArrayList<String>> map = new LinkedHashMap<>();
                    // A null or blank map string yields an empty category map, so the factory gets
                    // no categories.
                    if (catogoryMapVal != null && !catogoryMapVal.trim().isEmpty()) {
                        Map<String, String> value = PipelineUtil.convertStringToMap(catogoryMapVal);
                        for (Map.Entry<String, String> entry : value.entrySet()) {
                            ArrayList<String> attList = PipelineUtil.convertStringToList(entry.getValue());
                            map.put(entry.getKey(), attList);
                        }
                    }

                    // Each slot gets its own factory instance built from this sample's map.
                    factories[vcfIndex] = new SureCallRulesFactory(new Categories(map));

		    // Example: input "/job/input2.vcf", sample ID "S2" and time 1000 give
		    // "/job/S2_1000.vcf", next to its input.
		    String ncbiReportPath = new File(vcfFileList.get(vcfIndex)).getParentFile().getAbsolutePath() +File.separator+((AbstractSureCallDataFile)sampleInfoList.get(i)).getSampleInfo().getSampleID() + "_"+ new Date().getTime() + ".vcf";
		    // Inserting at i keeps sample order; a combined slot 0 is inserted later, shifting
		    // these entries to match vcfIndex.
		    ncbiReportPathList.add(i, ncbiReportPath);
                    vcfIndex+=1;
		}
		
		// With site selection, slot 1 holds the appended site VCF: it reuses slot 0's factory and
		// track settings, and its report is the SELECTED_VARIANT_RESULT_VCF_FILE_KEY path inserted
		// at 1. Example: one sample and list [input1, site] give reports [S1_t.vcf, selected
		// path].
		if(isSiteSelectedForAnalysis()) {
			factories[1] = factories[0];
                        selectedTrackDetails[1] = selectedTrackDetails[0];
			String selectedVariantReportPath =(String) jobProp.get("SELECTED_VARIANT_RESULT_VCF_FILE_KEY");
			ncbiReportPathList.add(1, selectedVariantReportPath);
		}
		
		// The combined slot 0 borrows slot 1's factory and settings; its report
		// "result_<time>.vcf" goes in the first input's folder at index 0, so reports again line
		// up with vcfFileList.
		if (filterIndex == 1) {
		factories[0] = factories[1];
                selectedTrackDetails[0] = selectedTrackDetails[1];
		ncbiReportPathList.add(0, new File(vcfFileList.get(0)).getParentFile().getAbsolutePath()
						+File.separator+"result_"+ new Date().getTime() + ".vcf");
		}
		// Repeats the site-slot copy; the contains check keeps the selected report from being
		// inserted twice.
		if(isSiteSelectedForAnalysis) {
			factories[1] = factories[0];
                        selectedTrackDetails[1] = selectedTrackDetails[0];
			String selectedVariantReportPath =(String) jobProp.get("SELECTED_VARIANT_RESULT_VCF_FILE_KEY");
			if (!ncbiReportPathList.contains(selectedVariantReportPath))
				ncbiReportPathList.add(1, selectedVariantReportPath);
		}
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "beforeStep"));
    		}catch (Exception ex) {
    			ex.printStackTrace();
    			// Wrapping in RuntimeException lets the failure leave beforeStep, which declares
    			// no checked exceptions.
    			throw new RuntimeException(ex);
    		}
    }
    /**
     * Builds the SnpEff Config for the build, choosing the data directory in order: the
     * reference's directory from MutationPipelineUtil; else data_dir from the effects file if it
     * exists locally or is a URL; else that path re-rooted under commonStorageDir. Read errors on
     * the effects file are printed and leave the properties empty.
     */
    private Config getConfig(String commonStorageDir, String effectsConfig, String genomeBuild) {
		Config config;
		Properties props= new Properties();
		try {
			props.load(new FileReader(effectsConfig));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String newConfigDataDir = MutationPipelineUtil.getDataDirPath(sureCallJobArgs.getGenomeReference());
		if (newConfigDataDir!= null) {
			config = new Config(genomeBuild, this.effectsConfig, newConfigDataDir);
		} else {
			String dataDir=props.getProperty("data_dir");
			if(!new File(dataDir).exists() &&!Gpr.isURL(dataDir)) {
			//config file refers to local network instead of common storage dir.
				int dataDirIndex= dataDir.indexOf("GenomeReferences");
				// Example: data_dir "X:/refs/GenomeReferences/hg19" keeps
				// "/GenomeReferences/hg19", starting one character before the name, and becomes
				// commonStorageDir + "/GenomeReferences/hg19".
				dataDir= dataDir.substring(dataDirIndex-1, dataDir.length());
				dataDir= commonStorageDir +dataDir;
			config = new Config(genomeBuild, this.effectsConfig, dataDir);
			}
			else {
				config = new Config(genomeBuild, this.effectsConfig);
			}
		}
		return config;
	}
    
    
    /**
     * Returns one track-filter annotator per entry of vcfFileList only when
     * INDEL_CALLING_REALIGNMENT_FLAG and FILTER_TRACK_FLAG are both true, the track has a value
     * for the build, and track name and folder are non-empty; otherwise null. Exceptions inside
     * are swallowed, so a failure yields null or the list built so far.
     */
    private ArrayList<IAnnotator> getTrackFilterAnnotatorList() {
		JobArguments jobArguments = sureCallJobArgs.getJobArguements();
		ArrayList sampleInfoList = jobArguments.getSureCallDataFile().getDataList();
		Properties params = analysisMethod.getParamMap();
		int filterIndex = 0,vcfIndex=0;
		if (sampleInfoList.size() + 1 == vcfFileList.size() && !isSiteSelectedForAnalysis()) {
			filterIndex = 1;
			vcfIndex=1;
		}
		Object indelCallingFlag = params.get(IParameters.INDEL_CALLING_REALIGNMENT_FLAG);
		ArrayList<IAnnotator> trackFilterAnnotatorList=null;
		if(indelCallingFlag != null) {
			try {
				if (Boolean.valueOf(indelCallingFlag.toString())) {	
					
							
						Object filterTrackFlag = params.get(IParameters.FILTER_TRACK_FLAG);
						if(filterTrackFlag != null) {
							try {
								if (Boolean.valueOf(filterTrackFlag.toString())) {	
									String trackValue = GenomeBuildUtil.getValueForGenomeBuild(params.getProperty(IParameters.SELECTED_TRACK_TO_FILTER),jobArguments.getGenomeBuild());
									if( !trackValue.equalsIgnoreCase("")) {
									Object selctedTrack=params.get(IParameters.SELECTED_TRACK_TO_FILTER);
									Object trackFilterDir=params.get(IParameters.SELECTED_TRACK_FOLDER_PATH_TO_FILTER);
									Object selectedTrackColumns=params.get(IParameters.SELECTED_TRACK_COLUMNS_FOR_ANNOTATIONS);
                                                                        if(null != selctedTrack && !selctedTrack.toString().isEmpty() && trackFilterDir!=null && !trackFilterDir.toString().isEmpty()) {
                                                                            String trackName= selctedTrack.toString();
                                                                            String trackFolder= trackFilterDir.toString();
                                                                            String selCols=selectedTrackColumns.toString();
                                                                            trackFilterAnnotatorList= new ArrayList<>();
                                                                            for(int k=0;k < vcfFileList.size();k++) {	
										IAnnotator annotator= null;
										if(trackName!= null && trackFolder!= null) {
										// Each VCF gets its own Properties and annotator, so the
										// annotators share no settings object created here.
										Properties trackProp = new Properties();
										trackProp.put("GENOME_BUILD", jobArguments.getGenomeBuild());
										trackProp.put(IParameters.SELECTED_TRACK_FOR_ANNOTATIONS, trackName);
										trackProp.put(IParameters.SELECTED_TRACK_COLUMNS_FOR_ANNOTATIONS,selCols);
										String trkfolderPath = GenomeBuildUtil.getValueForGenomeBuild(trackFolder,jobArguments.getGenomeBuild());
										// The build-specific folder setting is a path whose parent
										// directory is passed on. Example: "/tracks/x/track.bed"
										// gives "/tracks/x".
										trkfolderPath = new File(trkfolderPath).getParentFile().getAbsolutePath();
										trackProp.put(IParameters.SELECTED_TRACK_FOLDER_PATH_FOR_ANNOTATIONS,trkfolderPath);
										annotator = annotatorFactory.getTrackAnnotator(trackProp);
										}
										trackFilterAnnotatorList.add(annotator);
									}
								  }
								}
								}
							}catch(Exception e) {}
							
							
				}
					
				}
			}catch (Exception e) {}
			}
		
		return trackFilterAnnotatorList;
	}
	/**
	 * INDEL_CALLING_REALIGNMENT_FLAG sets the answer when non-blank, and a non-blank
	 * FILTER_INDELS_FLAG then overrides it. Example: "true" and "false" give false; a blank
	 * calling flag returns the stored filterIndel unchanged, false at first.
	 */
	public boolean isIndelFilterSeleted() {
		
		HashMap parHM = analysisMethod.getParamHashMap();
		String indelCallingFlag=(String) parHM.get("INDEL_CALLING_REALIGNMENT_FLAG");
		if (indelCallingFlag != null && !indelCallingFlag.trim().isEmpty()) {
			filterIndel = Boolean.parseBoolean(indelCallingFlag);
			String filterIndels=(String) parHM.get("FILTER_INDELS_FLAG");
			if (filterIndels != null && !filterIndels.trim().isEmpty()) {
				filterIndel = Boolean.parseBoolean(filterIndels);
				
			}
		}
		
		return filterIndel;
	}
	
	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "execute"));
		JobArguments jobArguments = sureCallJobArgs.getJobArguements();
		String getVersionAnnotations = analysisMethod.getParamHashMap().get(IParameters.VERSION_OF_ANNOTATIONS_FLAG);
		boolean isSelectedVersionIfAnnotations = false;
		// A missing VERSION_OF_ANNOTATIONS_FLAG means false; the value reaches the generator as
		// isVersionOfAnnotations.
		if (getVersionAnnotations != null) {
			isSelectedVersionIfAnnotations = Boolean.valueOf(getVersionAnnotations);
		}
		// Proxy settings are applied before S3 and NCBI settings are fetched.
		ProxyUtil.getSetProxySetting();
		Properties config = new Properties();
		try {
			// S3 is tried first; the local NCBI_CONFIG file is used when S3 returns null, an empty
			// set, or throws.
			config = MutationJobUtil.getNCBIPropertiesFromS3();
			if(config == null || config.isEmpty()) {
			config = PropertyFileReaderWriter.readFile("NCBI_CONFIG");
			}
		} catch(Exception ex) {
			 config = PropertyFileReaderWriter.readFile("NCBI_CONFIG");
		}
		// A null or empty list is skipped, so no report files are written.
		if (vcfFileList != null && vcfFileList.size() > 0) {
			// Get SureCall variation report.
			getAnnotationsForVCF(config, isSelectedVersionIfAnnotations, vcfFileList.toArray(new String[] {}));
		}
		// Checked after annotation; without ANNOTATION_SOURCE_TYPE only annotationFailed is set
		// and the step still finishes.
		Object sourceType=jobArguments.getJobProperties().get("ANNOTATION_SOURCE_TYPE");
		if(sourceType!=null)
		{
			ConsoleWriter.writeToFile(true,AnnotationSourceType.getAnnotationType(sourceType,true));
			ConsoleWriter.writeToFile(true, Messages.getMessage(151969)+" "+Messages.getMessage(150462));
		} else {
			annotationFailed = true;
		}
 
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "execute"));
		return RepeatStatus.FINISHED;
	}

    /**
     * Runs annotationJob through Spring Batch's command-line runner; the TIME parameter differs on
     * each launch, so each run is a new job instance.
     */
    public static void mainTest(String[] args) throws IOException {
        ApplicationConfig.setApplicationConfigFile("/config/mutationPipeline.properties");
        setupLogger();
        ArrayList<String> params = new ArrayList<>();
        params.add("/Pipeline-context.xml");
        params.add("annotationJob");
        params.add("TIME=" + new Date().getTime());
        try {
            CommandLineJobRunner.main(params.toArray(new String[params.size()]));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads job arguments from a JSON file, replaces the output list with one input VCF, sets a
     * job folder if none is set, and points ConsoleWriter at it.
     */
    private void InitilizeForUnitTesting() {
        sureCallJobArgs = SureCallJobArguementUtil.getSureCallJobArgumentsForJson(new File("\\\\devhost.example/CommonStorage/WorkflowOutput/sample_08Nov2016_18_48_27_766/SureCallJobArgs.json"));
        vcfFileList =sureCallJobArgs.getOutputVCFList();
        vcfFileList.clear();
        vcfFileList.add("\\\\devhost.example/CommonStorage/WorkflowOutput/sample_08Nov2016_18_48_27_766\\input1.vcf");
        sureCallJobArgs.setOutputVCFList(vcfFileList);
		if(sureCallJobArgs.getJobFolderPath() == null){
			sureCallJobArgs.setJobFolderPath("\\\\devhost.example/CommonStorage/WorkflowOutput/sample_08Nov2016_18_48_27_766");
		}
        ConsoleWriter.setFolderPath(sureCallJobArgs.getJobFolderPath());
    }

    /**
     * Configures log4j and redirects standard output and error to output.log and error.log in a
     * fixed folder; the PrintStreams stay open for the process.
     */
    private static void setupLogger() throws IOException, FileNotFoundException {
        String mutLogFolder = "D:/Agilent/Agilent_SureCall_4.0.0.6/Server/CommonStorage/WorkflowOutput/NA03997_09Dec2014_11_55_28_61";
        String mutLogPath = "log4j.appender.MUTATION.Threshold";
        String mutLogFileName = "process.log";

        PipelineUtil.configureLog4j2("/config/log4j2.properties", mutLogPath, new File(mutLogFolder, mutLogFileName).getAbsolutePath());
        System.setOut(new PrintStream(new File(mutLogFolder, "output.log")));
        System.setErr(new PrintStream(new File(mutLogFolder, "error.log")));
    }

    /**
     * Standalone run: fills the dbSNFP description map and NCBI INFO names, loads settings from a
     * properties file, annotates one VCF through getAnnotationsForVCF and prints the elapsed
     * milliseconds.
     */
    public static void main(String[] args) throws IOException {
        long start = Calendar.getInstance().getTimeInMillis();

        String configFile = "D:/Mercurial repository/code/MutationPipeline/src/main/resources/config/NCBIConfig.properties";

        HashMap<String, String> dbSNFPAnnotationDetails = new HashMap<String, String>();
        dbSNFPAnnotationDetails.put("Ensembl_transcriptid", "Ensembl transcript ids (separated by ',')");
        dbSNFPAnnotationDetails.put("Uniprot_acc", "Uniprot accession number. (separated by ',')");
        dbSNFPAnnotationDetails.put("Interpro_domain", " domain or conserved site on which the variant locates. Domain annotations come from Interpro database. The number in the brackets following a specific domain is the count of times Interpro assigns the variant position to that domain, typically coming from different predicting databases. Multiple entries. (separated by ',')");
        dbSNFPAnnotationDetails.put("SIFT_score", "SIFT score, If a score is smaller than 0.05 the corresponding NS is predicted as 'D(amaging)' otherwise it is predicted as 'T(olerated)'");
        dbSNFPAnnotationDetails.put("Polyphen2_HVAR_pred", "Polyphen2 prediction based on HumVar, 'D' ('probably damaging'), 'P' ('possibly damaging') and 'B' ('benign') (separated by ',')");
        dbSNFPAnnotationDetails.put("GERP++_NR", "GERP++ neutral rate");
        dbSNFPAnnotationDetails.put("GERP++_RS", "GERP++ RS score, the larger the score, the more conserved the site.");
        dbSNFPAnnotationDetails.put("29way_logOdds", "SiPhy score based on 29 mammals genomes. The larger the score, the more conserved the site.");

        dbSNFPAnnotationDetails.put("1000Gp1_AF", "Alternative allele frequency in the whole 1000Gp1 data.");
        dbSNFPAnnotationDetails.put("1000Gp1_AFR_AF", "Alternative allele frequency in the 1000Gp1 African descendent samples.");
        dbSNFPAnnotationDetails.put("1000Gp1_EUR_AF", "Alternative allele frequency in the 1000Gp1 European descendent samples.");
        dbSNFPAnnotationDetails.put("1000Gp1_AMR_AF", "Alternative allele frequency in the 1000Gp1 American descendent samples.");
        dbSNFPAnnotationDetails.put("1000Gp1_ASN_AF", "Alternative allele frequency in the 1000Gp1 Asian descendent samples.");
        dbSNFPAnnotationDetails.put("ESP5400_AA_AF", "Alternative allele frequency in the Afrian American samples of the NHLBI GO Exome Sequencing Project (ESP5400 data set).");
        dbSNFPAnnotationDetails.put("ESP5400_EA_AF", "Alternative allele frequency in the European American samples of the NHLBI GO Exome Sequencing Project (ESP5400 data set).");

        NCBIAnnotationDetails ncbiAnnotationDetails = new NCBIAnnotationDetails();
        ncbiAnnotationDetails.setPubmedInfoName("PUBMED_CITATIONS");
        ncbiAnnotationDetails.setPubmedInfoDescription("Citations in Pubmed");
        ncbiAnnotationDetails.setClinicalSignificanceInfoName("CLINICAL_SIGNIFICANCE");
        ncbiAnnotationDetails.setClinicalSignificanceInfoDescription("Clinical Significance in NCBI");
        ncbiAnnotationDetails.setAlleleOriginInfoName("ALLELE_ORIGIN");
        ncbiAnnotationDetails.setAlleleOriginInfoDescription("Allele Origin in NCBI");
        ncbiAnnotationDetails.setGmafInfoName("GLOBAL_MAF");
        ncbiAnnotationDetails.setGmafInfoDescription("Global Minor Allele  freq. NCBI");
        ncbiAnnotationDetails.setHgvsInfoName("HGVS");
        ncbiAnnotationDetails.setHgvsInfoDescription("HGVS genomic ID, HGVS coding DNA ID and HGVS protein IDs");
        ncbiAnnotationDetails.setPvalInfoName("pValue");
        ncbiAnnotationDetails.setPvalInfoDescription("pValue");

        Properties p = new Properties();
        try {
            // A load failure is printed and leaves p empty.
            p.load(new FileInputStream(configFile));
        } catch (Exception e) {
            e.printStackTrace();
        }

        GetNCBIVariationReportStep step1 = new GetNCBIVariationReportStep();
        step1.setDbSNFPAnnotationDetails(dbSNFPAnnotationDetails);
        step1.setNcbiAnnotationDetails(ncbiAnnotationDetails);
        step1.dbSNFPFolder = "D:/agilent/Agilent_SureCall_2.0.0.5/Server/CommonStorage/dbNSFP2.0b3";
        step1.getAnnotationsForVCF(p, true, "D:/agilent/Agilent_SureCall_2.0.0.5/Server/CommonStorage/WorkflowOutput/sample_16Sep2013_15_16_25_926/input1.vcf");

        long end = Calendar.getInstance().getTimeInMillis();

        System.out.println("Total Time: " + (end - start));
    }

    /**
     * Writes each given VCF's annotations into ncbiReportPathList at the same index, so that list
     * must hold at least as many entries as inputs opened here.
     */
    private void getAnnotationsForVCF(Properties ncbiConfig, boolean isVersionOfAnnotations, String... vcfs) throws IOException {

        VcfFileIterator[] vfilesArr = null;
        ISureCallDataFile dataFile =  sureCallJobArgs.getJobArguements().getSureCallDataFile();
        int sampleCount = vcfs.length;
        // A trio data file opens only vcfs[0] and writes one report, whatever the array length.
        if(dataFile instanceof TrioSureCallDataFile){
            sampleCount = 1; //as only one file is created for trio
        }
       
        ForkJoinPool threadPool = null;

		// Thread count is 8 below 4 cores, else twice the core count. Example: 2 cores give 8, 4
		// give 8, 6 give 12.
		int cores = Runtime.getRuntime().availableProcessors();
		int parallelThreads=8;
		if(cores >=4) {
			parallelThreads=cores*2;
		}
        threadPool = new ForkJoinPool(parallelThreads);

        vfilesArr = new VcfFileIterator[sampleCount];
        for (int i = 0; i < vfilesArr.length; i++) {
            vfilesArr[i] = new VcfFileIterator(vcfs[i]);
        }

        VcfEntry[] ventry = new VcfEntry[sampleCount];
		BufferedWriter[] writers = new BufferedWriter[sampleCount];
		String[] headerLines = new String[sampleCount];
		String headStrPartial = "";
		
		// Meta lines up to the column line are copied to each report; those of the first VCF, plus
		// its column line, also build headStrPartial for the generator.
		for (int i = 0; i < sampleCount; i++) {
			writers[i] = new BufferedWriter(new FileWriter(ncbiReportPathList.get(i)));
			//write actual headers
			
			String headStr = "";
			// An input not ready at the start yields an empty header line.
			if (vfilesArr[i].ready()) {
				headStr = vfilesArr[i].readLine();
			}
			if (headStr != null) {
				// Copying stops at the line starting "#CHROM\tPOS\tID\tREF\tALT\tQUAL" or when the
				// reader has nothing more.
				while (!headStr.startsWith("#CHROM\tPOS\tID\tREF\tALT\tQUAL") && vfilesArr[i].ready()) {
					writers[i].write(headStr + "\n");
					if(i==0) {
						headStrPartial+=headStr + "\n";
					}
					headStr = vfilesArr[i].readLine();
				}
				writers[i].flush();
				if (i == 0) {
					headStrPartial+=headStr + "\n";
				}

				// headerLines keeps only the column line, which is written after all meta lines.
				headerLines[i] = headStr;
			}
			
		}

		// printLatch is released once every report has its column line; the generator receives
		// both latches, and this method waits on objPrint before summarising.
		CountDownLatch objPrint; CountDownLatch printLatch = new CountDownLatch(1);
		for(int i=0; i < sampleCount; i++) {
			writers[i].write(headerLines[i]+"\n");
			writers[i].flush();
		}
		printLatch.countDown();
		objPrint = new CountDownLatch(1);
		
		// May be null when no filter track applies.
		ArrayList<IAnnotator> filterAnnotators= getTrackFilterAnnotatorList();
		List<ChangeEffectResutStats> changeEffectResutStatsList = new ArrayList<>();
		// compute() runs the generator on the calling thread; the stats list is handed over in
		// synchronized form, and the summary below reads it after objPrint opens.
		NCBIVariationReportGenerator ncbiVariationReportGenerator = new NCBIVariationReportGenerator(1, threadPool, dbSNFPFolder, getDbSNFPAnnotationDetails(), renameDBSNFPAnnotationHeader, getNcbiAnnotationDetails(), ventry, vfilesArr, headStrPartial, ncbiConfig, writers, printLatch,objPrint,effectsConfig,config,annotatorFactory,sureCallJobArgs,factories,selectedTrackDetails, filterAnnotators,isVersionOfAnnotations,Collections.synchronizedList(changeEffectResutStatsList));
		ncbiVariationReportGenerator.compute();

		try {
			objPrint.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		//print effect summary
		if(changeEffectResutStatsList.size() > 0) {
			ChangeEffectResutStats changeEffectResutStatsResult=null;
			for(ChangeEffectResutStats changeEffectResutStats : changeEffectResutStatsList) {
				if(changeEffectResutStats != null) {
				if(changeEffectResutStatsResult == null ) {
					changeEffectResutStatsResult = changeEffectResutStats;
				}else {
					changeEffectResutStatsResult.merge(changeEffectResutStats);
				}
				}
							}
			if(changeEffectResutStatsResult != null) {
				StringBuffer message= new StringBuffer();
			if(changeEffectResutStatsResult.getCountByEffect() != null && changeEffectResutStatsResult.getCountByEffect().getTypeList() != null
					&& changeEffectResutStatsResult.getCountByEffect().getTypeList().size() > 0) {
				StringBuffer effectMes= new StringBuffer();
				effectMes.append("Effect Summary: (");
				// Each type is listed with its count, then the trailing ", " is replaced by ")".
				// Example: "Effect Summary: (A: 3, B: 1, " becomes "Effect Summary: (A: 3, B: 1)".
				for(String effectType : (List<String>) (List) changeEffectResutStatsResult.getCountByEffect().getTypeList()) {
					effectMes.append(effectType+": "+changeEffectResutStatsResult.getCountByEffect().get(effectType)+", ");
				}
				effectMes.replace(effectMes.length()-2, effectMes.length(), ")");
				ConsoleWriter.writeToFile(true, effectMes.toString());
			}
			if(changeEffectResutStatsResult.getCountByFunctionalClass() != null && changeEffectResutStatsResult.getCountByFunctionalClass().getTypeList() != null
					&& changeEffectResutStatsResult.getCountByFunctionalClass().getTypeList().size() > 0) {
				StringBuffer functionalClassMes= new StringBuffer();
				functionalClassMes.append("FunctionalClass Summary Based On Effect: (");
				// Same format and trailing-separator replacement as the effect summary, for
				// functional classes.
				for(String functionalClassType : (List<String>) (List) changeEffectResutStatsResult.getCountByFunctionalClass().getTypeList()) {
					functionalClassMes.append(functionalClassType+": "+changeEffectResutStatsResult.getCountByFunctionalClass().get(functionalClassType)+", ");
				}
				functionalClassMes.replace(functionalClassMes.length()-2, functionalClassMes.length(), ")");
				ConsoleWriter.writeToFile(true, functionalClassMes.toString());
			}
			}
		}
		// The pool is fully terminated before the writers are flushed and closed.
		shutdownPool(threadPool);
		
		for (int i = 0; i < sampleCount; i++) {
			// Close the final output files
			writers[i].flush();
			writers[i].close();
		}

    }

    /**
     * Waits up to 20 seconds, then polls with a 2 second sleep and a 2 second wait until the pool
     * terminates; there is no upper limit, and interrupts are printed and ignored.
     */
    private void shutdownPool(ForkJoinPool threadPool) {

        threadPool.shutdown();
        boolean stopped = false;
        try {
            stopped = threadPool.awaitTermination(20, TimeUnit.SECONDS);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        while (!stopped) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                stopped = threadPool.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {
        // A failed step wrote no reports: the output list stays as it was.
        if (!stepExecution.getFailureExceptions().isEmpty())
            return stepExecution.getExitStatus();
        try {
            JobArguments jobArgs = sureCallJobArgs.getJobArguements();
            boolean isGermlineAnalysis = true;
            // TUMOR and TRIO count as non-germline; the flag is passed to the converter.
            if(jobArgs.getAnalysisType() ==AnalysisType.TUMOR || jobArgs.getAnalysisType() ==AnalysisType.TRIO) {
                isGermlineAnalysis = false;
            }
            // The selected-variant report is removed so it does not become an output VCF; a list
            // with one entry is left alone.
            if (isSiteSelectedForAnalysis() && ncbiReportPathList.size() > 1) {
                String selectedReportFile = (String) sureCallJobArgs.getJobArguements().getJobProperties().get("SELECTED_VARIANT_RESULT_VCF_FILE_KEY");
                ncbiReportPathList.remove(selectedReportFile);
            }
            if (annotationFailed && vcfFileList.stream().filter(s->s.endsWith("input1.vcf")) == null) {
              return ExitStatus.COMPLETED;
            }
          
            ArrayList<String> convertedVcfList = new ArrayList<String>();
            // With CONVERT_VCF_IN_ANNOTATION true each report is converted; otherwise the reports
            // themselves become the output list.
            if(Boolean.valueOf(PipelineUtil.getProperty("CONVERT_VCF_IN_ANNOTATION"))) {
                int successCount=0;
                for (String report : ncbiReportPathList) {
                    List<String> convertArgs = new ArrayList<String>();

                    convertArgs.add("SNP");
                    convertArgs.add(PipelineUtil.getProperty("VCF_EXPORT_FORMAT"));
                    File inputFile = new File(report);
                    convertArgs.add(inputFile.getAbsolutePath());
                    // Example: report "/job/S1_123.vcf" gives "S1_123_VCF_4_2.vcf" in the job
                    // folder; the report name must contain a dot.
                    String outputPath = jobArgs.getJobFolder() + File.separator + inputFile.getName().substring(0, inputFile.getName().lastIndexOf(".")) + "_VCF_4_2.vcf";
                    convertArgs.add(outputPath);

                    FormatConverter.convertVCF(convertArgs.toArray(new String[convertArgs.size()]), false, isGermlineAnalysis);

                    // The listed path is the converted file's name under getJobFolderPath, kept in
                    // report order.
                    convertedVcfList.add(successCount++, new File(sureCallJobArgs.getJobFolderPath(), new File(outputPath).getName()).getAbsolutePath());
                }
                sureCallJobArgs.setOutputVCFList(convertedVcfList);
            }else {
                sureCallJobArgs.setOutputVCFList(ncbiReportPathList); 
            }
          return  ExitStatus.COMPLETED;

        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, including a conversion, returns FAILED and leaves the output list as it
            // was last set.
            return  ExitStatus.FAILED;
        }
    }

    public AnnotatorFactory getAnnotatorFactory() {
        return annotatorFactory;
    }

    public void setAnnotatorFactory(AnnotatorFactory annotatorFactory) {
        this.annotatorFactory = annotatorFactory;
    }

    public HashMap<String, String> getRenameDBSNFPAnnotationHeader() {
        return renameDBSNFPAnnotationHeader;
    }

    public void setRenameDBSNFPAnnotationHeader(HashMap<String, String> renameDBSNFPAnnotationHeader) {
        this.renameDBSNFPAnnotationHeader = renameDBSNFPAnnotationHeader;
    }

    /**
     * Reflects the field set in beforeStep, not the local flag read from the job properties.
     */
    public boolean isSiteSelectedForAnalysis() {
        return isSiteSelectedForAnalysis;
    }

    public void setSiteSelectedForAnalysis(boolean isSiteSelectedForAnalysis) {
        this.isSiteSelectedForAnalysis = isSiteSelectedForAnalysis;
    }

    public HashMap<String, String> getDbSNFPAnnotationDetails() {
        return dbSNFPAnnotationDetails;
    }

    public void setDbSNFPAnnotationDetails(HashMap<String, String> dbSNFPAnnotationDetails) {
        this.dbSNFPAnnotationDetails = dbSNFPAnnotationDetails;
    }

    public NCBIAnnotationDetails getNcbiAnnotationDetails() {
        return ncbiAnnotationDetails;
    }

    public void setNcbiAnnotationDetails(NCBIAnnotationDetails ncbiAnnotationDetails) {
        this.ncbiAnnotationDetails = ncbiAnnotationDetails;
    }

    public ExtendedList getVcfFileList() {
        return vcfFileList;
    }

    public void setVcfFileList(ExtendedList vcfFileList) {
        this.vcfFileList = vcfFileList;
    }
}
