/*
 * Runs mutation categorization as a Spring Batch tasklet step, with beforeStep required to run
 * before execute. beforeStep writes one MutationCategorizer properties file per output vcf into
 * the job folder, loads it back as a MutationCategorizerParameters and collects these in
 * mutationCatParamList. execute then runs a MutationCategorizer and an APrioriCategorizer over
 * each entry and writes one annotated vcf per sample into the job folder. The ClinVar flag chosen
 * in beforeStep and the tstv value from the first categorizer are kept in fields shared between
 * the two phases.
 */
package com.telvizo.mutation.steps;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;

import com.telvizo.genepanel.job.AnalysisType;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.variants.Algorithms.APrioriCategorizer;
import com.telvizo.variants.Algorithms.MutationCategorizer;
import com.telvizo.variants.Algorithms.factory.AnnotatorFactory;
import com.telvizo.variants.Algorithms.params.MutationCategorizerParameters;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * CategorizerStep is a Spring-Batch process
 * responsible for performing categorization.
 */
public class CategorizerStep extends BasicStep {
    private static Logger objLogger = Logger.getLogger(CategorizerStep.class.getName());

	/**
	 * List of categorizer parameters
	 */
	private ArrayList<MutationCategorizerParameters> mutationCatParamList=null;
	/**
	 * Keeps the value from the first categorizer whose getTstv is non-null; later entries never
	 * overwrite it.
	 */
	private String tstv=null;

	/**
	 * factory passed to each MutationCategorizer
	 */
	private AnnotatorFactory annotatorFactory;
	/**
	 * passed to each MutationCategorizer; set in beforeStep when an output vcf is missing.
	 */
	private boolean clinVarDatabaseToBeUsed = false;

	/**
	 * execute categorization on each element of mutationCatParamList
	 */
	public RepeatStatus execute(final StepContribution contribution, final ChunkContext context) throws Exception {
        objLogger.debug(PipelineUtil.getDebugMsg(1130, "execute"));
		// Counts the processed entries and picks the matching sample, using the same TUMOR/TRIO
		// offset that beforeStep uses for design info.
		int i=0;
		MutationCategorizer categorizer;
		for(MutationCategorizerParameters parameters : mutationCatParamList)
		{
			try
			{
				objLogger.debug("processing started for: "+parameters.outputIntersectVCF);
				// The single ClinVar flag is passed to every categorizer, so all entries share the
				// value left by the last vcf that beforeStep handled.
				categorizer=new MutationCategorizer(parameters, this.annotatorFactory, isClinVarDatabaseToBeUsed());
				// A failed PreProcess raises an exception that the catch below logs and rethrows,
				// which ends the step for all remaining entries.
				if(categorizer.PreProcess())
				{
					categorizer.Process();
					if(tstv==null)
					{
						tstv=categorizer.getTstv();
					}
					parameters.getCategories();
				
					// Loads the whole intersect vcf into memory so the a-priori categorizer can
					// work on its entries as a list.
					VcfFileIterator obj = new VcfFileIterator(parameters.outputIntersectVCF);
					List entries = obj.load();
					
					String sampleId = null;
					JobArguments jobArguements = sureCallJobArgs.getJobArguements();
					
					// Single-sample style jobs map entry i directly to sample i. In TUMOR and TRIO
					// jobs the first entry is named after the job ID, and entry i uses sample i-1.
					// For example, entry 2 of a TRIO job uses sample 1.
					if (jobArguements.getAnalysisType() == AnalysisType.SINGLE_SAMPLE || jobArguements.getAnalysisType() == AnalysisType.CYTOSEQ || jobArguements.getAnalysisType() == AnalysisType.AIO){
						sampleId = getSureCallJobArgs().getSampleInfo().get(i).getSampleID();
					}
					else if ((jobArguements.getAnalysisType() == AnalysisType.TUMOR || jobArguements.getAnalysisType() == AnalysisType.TRIO) && i==0) {
						sampleId = jobArguements.getJobID();
					}
					else{
						sampleId = getSureCallJobArgs().getSampleInfo().get(i-1).getSampleID();
					}
					
					i++;
					String jobFolder = this.getSureCallJobArgs().getJobFolderPath();
					APrioriCategorizer apriori = new APrioriCategorizer (parameters.getCategories(), false, entries, parameters.getHeader());
					parameters.getCategories().NumberofCategories();
					
					apriori.Process();
					List vcfEntries = apriori.getEntries();
					// Writes the result as jobFolder/<sampleId>.vcf. For example, sample S1
					// becomes jobFolder/S1.vcf.
					apriori.annotate(jobFolder + File.separator + sampleId+ ".vcf", vcfEntries);
				}else {
					throw new Exception("wrong parameters");
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				objLogger.error(e.getMessage());
				throw e;
			}

		}
        objLogger.debug(PipelineUtil.getDebugMsg(1131, "execute"));
		return RepeatStatus.FINISHED;
	}

	/*
	 * (non-Javadoc)
	 * @see org.springframework.batch.core.StepExecutionListener#afterStep(org.springframework.batch.core.StepExecution)
	 */
	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
        objLogger.debug(PipelineUtil.getDebugMsg(1130, "afterStep"));
        objLogger.debug(PipelineUtil.getDebugMsg(1131, "afterStep"));
		// Reports the end of the step on the console; the step always returns COMPLETED once
		// execute has not thrown.
		ConsoleWriter.writeToFile(true, Messages.getMessage(150485)+" "+Messages.getMessage(150462));
		return ExitStatus.COMPLETED;
	}

	/*
	 * (non-Javadoc)
	 * @see org.springframework.batch.core.StepExecutionListener#beforeStep(org.springframework.batch.core.StepExecution)
	 * attach properties with categorizer-parameters, design-vcf-location and vcf location(s).
	 */
	@Override
	public void beforeStep(StepExecution stepExecution) {
        objLogger.debug(PipelineUtil.getDebugMsg(1130, "beforeStep"));
		ConsoleWriter.writeToFile(true, Messages.getMessage(150485)+" "+Messages.getMessage(150461));
		// When the arguments are missing or not yet loaded, they are read again through the getter
		// before anything is dereferenced.
		if(sureCallJobArgs==null || !sureCallJobArgs.isLoaded())
		    sureCallJobArgs=getSureCallJobArgs();
		
		JobArguments jobArguements = sureCallJobArgs.getJobArguements();
		ISureCallDataFile sampleSureCallDataFile =  jobArguements.getSureCallDataFile();
		ArrayList<AbstractSureCallDataFile> sampleSureCallDataFiles = sampleSureCallDataFile.getDataList();
		
		// The analysis-method parameters supply the mutation-impact flag that decides, per vcf,
		// whether an entry is built at all.
		Properties prop = sampleSureCallDataFile.getAnalysisMethod().getParamMap();
		this.mutationCatParamList=new ArrayList<>();
		
		Object obj=null;
		
		List<String> vcfFileNameList = sureCallJobArgs.getOutputVCFList();
		List<String> designFileNameList = sureCallJobArgs.getVariantReportVCFList();
		List<String> vcfList = sureCallJobArgs.getOutputVCFList();

		// Pads the list with one null per output vcf, so the index i used below is valid for every
		// vcf even when no variant-report list exists.
		if(designFileNameList==null || designFileNameList.isEmpty())
		{
			designFileNameList=new ArrayList<>(vcfFileNameList.size());
			for (int i = 0; i < vcfFileNameList.size(); i++) {
				designFileNameList.add(null);
			}
		}
		String jobFolder = sureCallJobArgs.getJobFolderPath();
		String vcfFileName;
		String designFileLoc;

		for (int i=0; i<vcfFileNameList.size(); i++) {
			try {
				
				// Get key design loc
				int idx = i;
				// In TUMOR and TRIO jobs, output vcf i is paired with data file i-1 from the
				// second vcf onward. For example, vcf 0 and vcf 1 both use data file 0.
				if (jobArguements.getAnalysisType() == AnalysisType.TUMOR || jobArguements.getAnalysisType() == AnalysisType.TRIO){
					if (i > 0)
						idx = idx-1;
				}
				HashMap<String,Object> designInfo = sampleSureCallDataFiles.get(idx).getDesignInfo();
				obj=designInfo.get("DESIGN_VCF_FILE_PATH");
				// Throws if the design info has no vcf path; the catch below logs it and fails
				// the step.
				String designVcfFilePath = obj.toString();
				
				/*
					If designFileNameList has an entry for this index, a missing output vcf
					falls back to the design vcf and switches on the ClinVar database.
					PLEASE NOTE: One-to-one mapping is being assumed here
				 */
				if(!(designFileNameList==null || designFileNameList.size()<=i))
				{
					// A null or missing output vcf makes the design vcf the design file for this
					// index and turns ClinVar on. An existing output vcf turns ClinVar off, and
					// each iteration overwrites the previous setting.
					if(vcfList.get(i)!=null)
					{
						if(!new File(vcfList.get(i)).exists())
						{
							designFileNameList.set(i, designVcfFilePath);
							setClinVarDatabaseToBeUsed(true);
						}else {
							setClinVarDatabaseToBeUsed(false);
						}
					}else {
						designFileNameList.set(i, designVcfFilePath);
						setClinVarDatabaseToBeUsed(true);
					}
				}
				
				// Boolean.valueOf yields true only for "true" in any letter case, so an absent or
				// other value skips categorization for this vcf. The ClinVar choice above has
				// already been applied by then.
				Boolean mutationImpactFlag=Boolean.valueOf((String)prop.get(IParameters.MUTATION_IMPACT_FLAG));
				vcfFileName = vcfFileNameList.get(i);
				if(!mutationImpactFlag) {
					objLogger.debug("Categorization not applied on vcf: "+vcfFileName);
					continue;
				}
				
				
				designFileLoc=designFileNameList.get(i);
				
				objLogger.debug("vcfFileName: "+vcfFileName);
				File f1=new File(vcfFileName);
				// Strips the last four characters as the extension. For example, "S1.vcf" gives
				// "S1" and a parameters file named S1MutationCategorizer.properties in the job
				// folder.
				String jobId=(f1.getName()).substring(0,f1.getName().length()-4);
				String categorizationParametersFile=new File(jobFolder,jobId+"MutationCategorizer.properties").getAbsolutePath();
				
				// The properties file must be written before it can be loaded into parameters. A
				// false return becomes an IOException that the catch turns into a
				// RuntimeException.
				if(!GenerateCategorizationParameters(categorizationParametersFile, idx,vcfFileName))
					throw new IOException("categorization parameters not generated: "+categorizationParametersFile);
				objLogger.debug("categorizationParametersFile generated: "+categorizationParametersFile);
				MutationCategorizerParameters parameters=new MutationCategorizerParameters(categorizationParametersFile);
				parameters.setInputVCF(vcfFileName);
				parameters.setDesignFileName(designFileLoc);
				// Intersection is turned off here even though the written file sets IntersectVCF
				// to true, so this setter decides the value the categorizer receives.
				parameters.setDoIntersect(false);
				this.mutationCatParamList.add(parameters);
			} catch (Exception e) {
				e.printStackTrace();
				objLogger.error("error in beforeStep: " +e.getMessage());
				throw new RuntimeException(e);
			}
		}

        objLogger.debug(PipelineUtil.getDebugMsg(1131, "beforeStep"));
	}

	/**
	 * @purpose write the categorizer properties file for a specific vcf
	 * @param categorizationParametersFile path of the properties file to write
	 * @param i index of the data file holding the design info
	 * @param vcfFileName vcf to categorize
	 * @return false if the properties could not be written
	 */
	private boolean GenerateCategorizationParameters(String categorizationParametersFile,
			int i, String vcfFileName) throws IOException {
		try {
			// Recovers the vcf id by removing the suffix that beforeStep appended. For example,
			// S1MutationCategorizer.properties gives "S1".
			String vcfId=new File(categorizationParametersFile).getName().replace("MutationCategorizer.properties", "");
			
			Properties prop = new Properties();
			prop.put("ALGO_NAME", "MutationCategorizer");
			JobArguments jobArguements = sureCallJobArgs.getJobArguements();
			ISureCallDataFile sampleSureCallDataFile = jobArguements.getSureCallDataFile();
			Properties parameters = sampleSureCallDataFile.getAnalysisMethod().getParamMap();
			ArrayList<AbstractSureCallDataFile> designSampleSureCallDataFiles = sampleSureCallDataFile.getDataList();
			
	        HashMap<String,Object> designInfo = designSampleSureCallDataFiles.get(i).getDesignInfo();
	        
			File designVCFFile;
			String designVCFFileString="";
			Object obj=designInfo.get("DESIGN_VCF_FILE_PATH");
			String designideKeyString=null,designDirPath;
			Object designIdObj=designInfo.get("DESIGN_ID_KEY");
			if(designIdObj!=null){
				designideKeyString=designIdObj.toString();
			}
			
			// An explicit design vcf path wins. Otherwise, when a design ID key exists, a path
			// under DESIGN_DIR_PATH is used, and if neither is available an empty string is
			// stored.
			if(obj!=null && !obj.toString().isEmpty()){
				designVCFFileString=obj.toString();
			}else if(designideKeyString!=null){
                obj=designInfo.get("DESIGN_DIR_PATH"); // design dir path
                if(obj!=null){
                	designDirPath=obj.toString();
                	designVCFFile = new File(designDirPath,"DESIGN_VCF_FILE_PATH");

                    designVCFFileString=designVCFFile.getAbsolutePath();
                }
			}
			prop.put("DESIGN_VCF_FILE_PATH_STRING", designVCFFileString);
			obj=designInfo.get("targetIntervalsFilePath");
			// Backslashes are turned into forward slashes so the stored paths use one separator
			// style whatever the platform gives.
			String dgnFileloc=new File(obj.toString()).getAbsolutePath().replace('\\', '/');
			prop.put("DESIGN_FILE_PATH", dgnFileloc);
			String dbnsfpLocation=(String)jobArguements.getJobProperties().get("COMMON_STORAGE_DIR");
			// The dbNSFP location is a fixed folder name under the job's common storage directory.
			File dbNSFPfile = new File(dbnsfpLocation,"dbNSFP2.0b3");
			prop.put("dbNSFP", dbNSFPfile.getAbsolutePath().replace('\\', '/'));
			// GWAS settings are written only when the flag parses to true and a non-blank
			// annotation version folder is set. The catalogue file then sits inside that folder.
			Object gwasLocationFlag = parameters.getProperty(IParameters.VERSION_OF_ANNOTATIONS_FLAG);
			if(gwasLocationFlag!=null && !gwasLocationFlag.toString().trim().isEmpty())
			{
				boolean bl=false;
				try{
					bl=Boolean.valueOf(gwasLocationFlag.toString().trim());					
				}catch (Exception e) {
					e.printStackTrace();
				}
				if(bl){
					obj=parameters.getProperty(IParameters.SELECTED_VERSION_OF_ANNOTATIONS);
					if (obj!=null && !obj.toString().trim().isEmpty())
					{
                        prop.put(IParameters.SELECTED_VERSION_OF_ANNOTATIONS, obj.toString().trim());

						File gwasFile= new File(obj.toString().trim(),"gwasV1_ucsc_260912.txt");
                        prop.put("GWAS_CATALOGUE",gwasFile.getAbsolutePath().replace('\\', '/'));
					}
				}	
			}
			// Track folder and track name are copied independently, each only when non-blank, and
			// only if the track flag is true.
			Object trackselectedProp = parameters.getProperty(IParameters.TRACK_BASED_ANNOTATIONS_FLAG);
			if(trackselectedProp!=null && !trackselectedProp.toString().trim().isEmpty())
			{
				boolean bl=false;
				try{
					bl=Boolean.valueOf(trackselectedProp.toString().trim());					
				}catch (Exception e) {
					e.printStackTrace();
				}
				if(bl){
					Object trackFoldertProp = parameters.getProperty(IParameters.SELECTED_TRACK_FOLDER_PATH_FOR_ANNOTATIONS);
					Object trackNametProp = parameters.getProperty(IParameters.SELECTED_TRACK_FOR_ANNOTATIONS);
					if (trackFoldertProp!=null && !trackFoldertProp.toString().trim().isEmpty())
                        prop.put(IParameters.SELECTED_TRACK_FOLDER_PATH_FOR_ANNOTATIONS, trackFoldertProp.toString().trim());
					if (trackNametProp!=null && !trackNametProp.toString().trim().isEmpty())
                        prop.put(IParameters.SELECTED_TRACK_FOR_ANNOTATIONS, trackNametProp.toString().trim());
				}	
			}
			String outputFolderLocation = sureCallJobArgs.getJobFolderPath();
			prop.put("Categories_output_folder", outputFolderLocation.replace('\\', '/'));
			Object catageoryProp = parameters.getProperty(IParameters.CATAGORY_NAME_AND_ATTRIBUTE_LIST_MAP_STRING);
			if(catageoryProp!=null){
				prop.put(IParameters.CATAGORY_NAME_AND_ATTRIBUTE_LIST_MAP_STRING, catageoryProp);
			}
			// The output intersect vcf is the input vcf itself, and the GWAS intersect result goes
			// to <vcfId>_intersectGwas.vcf in the job folder.
			prop.put("IntersectVCF", Boolean.TRUE.toString());
			String trackBasedVCF;

			trackBasedVCF=vcfFileName.replace('\\', '/');
			
			File trackBasedIntesect = new File(outputFolderLocation.replace('\\', '/'), vcfId+ "_intersectGwas.vcf");
			String outVCF=trackBasedIntesect.getAbsolutePath();
			prop.put("OUTPUT_INTERSECT_VCF", trackBasedVCF);
			prop.put("OUTPUT_INTERSECT_GWAS_VCF", outVCF);

			// The properties are stored with the file path as their header comment. Any write
			// error falls to the catch and yields false.
			FileWriter writer = new FileWriter(categorizationParametersFile);
			BufferedWriter bufferedWriter = new BufferedWriter(writer);
			prop.store(bufferedWriter, categorizationParametersFile);
			bufferedWriter.close();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is reported only through the return value; beforeStep then fails the
			// step.
			return false;
		}
		return true;
	}

	/**
	 * Read by execute for every categorizer it creates; beforeStep is what sets it.
	 */
	public boolean isClinVarDatabaseToBeUsed() {
		return clinVarDatabaseToBeUsed;
	}

	public void setClinVarDatabaseToBeUsed(boolean clinVarDatabaseToBeUsed) {
		this.clinVarDatabaseToBeUsed = clinVarDatabaseToBeUsed;
	}
	public AnnotatorFactory getAnnotatorFactory() {
		return annotatorFactory;
	}

	public void setAnnotatorFactory(AnnotatorFactory annotatorFactory) {
		this.annotatorFactory = annotatorFactory;
	}
}
