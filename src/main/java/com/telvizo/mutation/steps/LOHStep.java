/*
 * Runs loss-of-heterozygosity detection as a batch step. beforeStep gathers the inputs into
 * fields: the first output VCF, the design SNP file, the cytoband file, an SNPOutPut.txt path in
 * the job output folder and a segments path chosen in the job folder. execute builds an LOHFinder
 * from those fields and sets its thresholds from the analysis parameters, falling back to
 * hard-coded defaults. It then runs doAIO or callAOH depending on whether the data file is an
 * AIOSureCallDataFile. afterStep rewrites the job's CNV output list so that segment file comes
 * first, and execute depends on beforeStep having filled the fields.
 */
package com.telvizo.mutation.steps;

import com.telvizo.copynumber.cnppet.LOHFinder;
import com.telvizo.copynumber.cnppet.utils.MathUtils;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.AIOSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.utils.DesignUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class LOHStep extends BasicStep {
	
	
	 private static Logger objLogger 								= Logger.getLogger(LOHStep.class.getName());
	 private String cytobandFile 									      = null;
	 private String jobOutputFolder									  = null;
	 private String designSNPFilePath									= null;
	 private Path     snpOutPutPath;
	 private String outputvcf;
	 /**
	  * Minimum score passed to the LOHFinder constructor; beforeStep resets it to 0.95 on every
	  * run and no parameter changes it.
	  */
	 private double LOHThreshold 								      =	0.95;
	 /**
	  * Minimum number of points, read from MIN_NUMBER_OF_POINTS; it stays 5 when the parameter is
	  * absent or unparsable.
	  */
	 private int numProbesFilter										  = 5;
	 private Path segments														= null;
	 private HashMap<String, String> paramHashMap;
	 private double scoreThresh;
	 /**
	  * Set in beforeStep; it selects the LOHFinder constructor and chooses doAIO over callAOH in
	  * execute.
	  */
	 private boolean isAIO=false;

	 
	@Override
	public void beforeStep(StepExecution stepExecution) {

		// Only the first VCF of the output list is analysed, and the list must hold at least one
		// entry or get(0) throws.
		outputvcf = sureCallJobArgs.getOutputVCFList().get(0);
		JobArguments jobArguements	=	sureCallJobArgs.getJobArguements();

		ISureCallDataFile sureCallData = jobArguements.getSureCallDataFile();
		if(sureCallData instanceof AIOSureCallDataFile) {
			isAIO=true;
		}
		jobOutputFolder = (String) jobArguements.getJobProperties().get("jobOutputDir");
		
		// The data file must be an AbstractSureCallDataFile, or this cast throws
		// ClassCastException.
		designSNPFilePath	=	DesignUtil.getCytoSeqDesignSNPFilePathFor((AbstractSureCallDataFile) sureCallData);
		
	    cytobandFile		=	 (String)jobArguements.getJobProperties().get("CYTOBAND_FILE");
			
	    // A missing or unreadable cytoband file is only logged here; execute still parses it for
	    // the p/q arm split.
	    if(!new File(cytobandFile).exists() || !(new File(cytobandFile)).canRead()){
					objLogger.error(" Can not read file "+cytobandFile);
		}
		
		        snpOutPutPath 	= new File(jobOutputFolder, "SNPOutPut.txt").toPath();
		        // The LOH lines go to the copy-number analysis' segments, the file that afterStep
		        // puts first (the CNV list's first file is by now the CNV caller's seg file).
		        File tempSegFile = new File(sureCallJobArgs.getJobFolderPath(), "ltempSeg0.txt");
		        // Example: a zero-byte ltempSeg0.txt counts as absent, so segments.txt is used
		        // instead.
		        segments = (tempSegFile.exists() && tempSegFile.length() != 0 ? tempSegFile : new File(sureCallJobArgs.getJobFolderPath(), "segments.txt")).toPath();

 
		 paramHashMap = sureCallData.getAnalysisMethod().getParamHashMap();
		 numProbesFilter = 5;
		    
		 String paramValue = paramHashMap.get(IParameters.MIN_NUMBER_OF_POINTS);

		     if(paramValue != null) {
		         try{
		            // Integer.valueOf rejects values such as "5.0" or " 5", and these fall back to
		            // 5.
		            numProbesFilter = Integer.valueOf(paramValue);
		         } catch(Exception e) {
		            numProbesFilter = 5;
		         }
		    }

		     LOHThreshold = 0.95;
		     
			objLogger.debug(PipelineUtil.getDebugMsg(1131, "beforeStep"));
			ConsoleWriter.writeToFile(true, Messages.getMessage(151955) + " " + Messages.getMessage(150461));

	}
	 
	@Override
	public RepeatStatus execute(StepContribution arg0, ChunkContext arg1)
			throws Exception {
	 		
			objLogger.debug(PipelineUtil.getDebugMsg(1130, "execute"));

			try{
				 LOHFinder loh = null; 

				    if(isAIO) {
					 // AIO runs also hand the segments path to the constructor; when segments is
					 // non-null, both branches receive it again through setSegments below.
					 loh = new LOHFinder(outputvcf, designSNPFilePath, LOHThreshold, numProbesFilter, snpOutPutPath,jobOutputFolder,segments); 

				    }else {
					  loh = new LOHFinder(outputvcf, designSNPFilePath, LOHThreshold, numProbesFilter, snpOutPutPath,jobOutputFolder); 

				    }

						if(segments!=null)
							 loh.setSegments(segments);

						// The cytoband file is parsed here into p/q arm split data, which reaches
						// the finder before either run method is called.
						loh.setPQSplit(MathUtils.getPqArmHg19(new File(cytobandFile).toPath()));

						scoreThresh = 6.0;

						// LOH_THRESHOLD overrides the 6.0 score threshold, and an unparsable value
						// restores 6.0.
						String paramValue = paramHashMap.get(IParameters.LOH_THRESHOLD);

					    if(paramValue != null) {
					      try{
					   	    scoreThresh = Double.valueOf(paramValue);
					   	  } catch(Exception e) {
					   	    scoreThresh = 6.0;
					   	  }
					    }

					   	loh.setLohScorethresh(scoreThresh);					   	
					   	
					   	// These bounds go to setMinAFForHet and setMaxAFForHet; the BAF limit
					   	// parameters override the 0.2 and 0.8 defaults.
					   	float maxAFValue = 0.8f;
						float minAFValue = 0.2f;
					   	
						float hetToleranceFraction = 0.1f;
					    // The default comes from the HET_TOLERANCE_FRACTION property (0.1 when
					    // unset), but if the parameter below fails to parse, the value resets to
					    // 0.10 and not to the property value.
					    hetToleranceFraction = PipelineUtil.getFloatProperty("HET_TOLERANCE_FRACTION", 0.1f);

						paramValue = paramHashMap.get(IParameters.LIMITS_OF_BAF_MIN_VALUE);

					    if(paramValue != null) {
					      try{
					   	    minAFValue = Float.valueOf(paramValue);
					   	  } catch(Exception e) {
					   	    minAFValue = 0.20f;
					   	  }
					    }

					    paramValue = paramHashMap.get(IParameters.LIMITS_OF_BAF_MAX_VALUE);

					    if(paramValue != null) {
					      try{
					   	    maxAFValue = Float.valueOf(paramValue);
					   	  } catch(Exception e) {
					   	    maxAFValue = 0.80f;
					   	  }
					    }	

					    paramValue = paramHashMap.get(IParameters.MAX_NUMBER_OF_HETEROZYGOUS_CALLS_ALLOWED);

					    if(paramValue != null) {
					      try{
					   	    // The parameter is a percentage: "15" gives 0.15.
					   	    hetToleranceFraction = Float.valueOf(paramValue)/100.0f;
					   	  } catch(Exception e) {
					   	    hetToleranceFraction = 0.10f;
					   	  }
					    }
					    
					    loh.setMaxAFForHet(maxAFValue);
					    loh.setMinAFForHet(minAFValue);
					    loh.setHetToleranceFraction(hetToleranceFraction);

					    int maxNoOfHetsInLOHBlock = 10;

					    paramValue = paramHashMap.get(IParameters.MAX_NUMBER_OF_HETEROZYGOUS_SNPS_IN_LOH_REGION);

					    if(paramValue != null) {
					      try{
					    	  maxNoOfHetsInLOHBlock = Integer.valueOf(paramValue);
					   	  } catch(Exception e) {
					   		  maxNoOfHetsInLOHBlock = 10;
					   	  }
					    }
					    // The heterozygous-SNP count from the parameter, default 10, is what goes
					    // to setMinPointsFilter.
					    loh.setMinPointsFilter(maxNoOfHetsInLOHBlock);

					    int minLOHBlockSize = 2000000;

					    paramValue = paramHashMap.get(IParameters.MIN_LOH_SIZE);

					    if(paramValue != null) {

					      try{

					    	 minLOHBlockSize = Integer.valueOf(paramValue);

					    	 // The parameter is in megabases: "3" becomes 3,000,000 bases, and the
					    	 // 2,000,000 default equals 2 Mb.
					    	 minLOHBlockSize = minLOHBlockSize * 1000000;

					    	} catch(Exception e) {

					    		 minLOHBlockSize = 2000000;

					    	}

					    }

					    loh.setMinSizeFilter(minLOHBlockSize);
						    
					    int noOfHetsInLOHBlock = 25;

					    
					    boolean lohFilters = PipelineUtil.getBooleanProperty("DO_LOH_FILTERING_AFTER_MERGE", 
					    		                                                                                                    false);
					    // Merge filtering is controlled by the DO_LOH_FILTERING_AFTER_MERGE
					    // pipeline property, default false, and not by an analysis parameter.
					    loh.setDoMergeFilter(lohFilters);
						
					   objLogger.debug(PipelineUtil.getDebugMsg(1130, "callAOH"));
					   
					   
					   if(isAIO) {
						   loh.doAIO();
					   }
					   else {
						   loh.callAOH();
					   }
					   
					   objLogger.debug(PipelineUtil.getDebugMsg(1131, "callAOH"));


					 }
					      
			 	catch(IOException e){
					 // An IOException is printed and swallowed, so the step still returns
					 // FINISHED; any other exception propagates out of execute.
					 e.printStackTrace();
				 }		
			objLogger.debug(PipelineUtil.getDebugMsg(1131, "execute"));
			return RepeatStatus.FINISHED;
		
		
	}
	
	/**
	 * Points later steps first at ltempSeg0.txt when it exists and is non-empty, otherwise at
	 * segments.txt, both in the job folder; the other CNV files of the list (the CNV caller's
	 * segment file) follow it.
	 */
	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		
		
		//Use ltempSeg0.txt when it exists and is not empty, otherwise segments.txt
		String segmentsFile= (new File(sureCallJobArgs.getJobFolderPath(),"segments.txt")).getAbsolutePath();
		File tempSegFile = (new File(sureCallJobArgs.getJobFolderPath(),"ltempSeg0.txt"));
		if(tempSegFile.exists() && tempSegFile.length()!=0)
			segmentsFile = tempSegFile.getAbsolutePath();
		List<String> cnvFiles = new ArrayList<String>(1);
		cnvFiles.add(segmentsFile);
		// The previous CNV files are added after the chosen segment file, skipping any entry whose
		// path string equals it so it is not listed twice; a null list leaves only the segment
		// file.
		if (sureCallJobArgs.getOutputCNVList() != null)
			for (String file : sureCallJobArgs.getOutputCNVList())
				if (!file.equals(segmentsFile))
					cnvFiles.add(file);
		sureCallJobArgs.setOutputCNVList(cnvFiles);
	
		ConsoleWriter.writeToFile(true, Messages.getMessage(151955) + " " + Messages.getMessage(150462));
		return ExitStatus.COMPLETED;
	}

}
