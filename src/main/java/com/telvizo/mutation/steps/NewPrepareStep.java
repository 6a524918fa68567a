/*
 * Prepares each sample of the job for later steps by writing a padded design file and recording
 * its input file paths. execute reads the cytoband path and the analysis parameters once. For each
 * data file in the job's list, it pulls the interval file paths, read length and design details
 * from the sample's design info map and passes them, with the padding value, to
 * PaddedDesignFileUtil.createPaddingDesignFile. It then stores the sample's file paths under
 * inputBAMFilePath. afterStep fails the step when the job arguments report that the job cannot
 * proceed.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.entities.AnalysisMethod;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.job.util.PaddedDesignFileUtil;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.AbstractSingleSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.TestMemory;
import com.telvizo.utils.ExtendedHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class NewPrepareStep extends BasicStep 
{
	 private static Logger objLogger = Logger.getLogger(NewPrepareStep.class.getName());

	 
	@Override
	public void beforeStep(StepExecution stepExecution) 
	{
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "beforeStep"));
	    
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "beforeStep"));
	}
 
   
	public RepeatStatus execute(StepContribution arg0, ChunkContext arg1)
			throws Exception 
	{
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "execute"));
		
		JobArguments jobArguments	    =	sureCallJobArgs.getJobArguements();
		
		// CYTOBAND_FILE must be set; calling toString on a missing value throws
		// NullPointerException before any sample is processed.
		String      cytoBandFilePath	=	jobArguments.getJobProperties().get("CYTOBAND_FILE").toString();	
		
		ISureCallDataFile sureCallDataFile = jobArguments.getSureCallDataFile();
		
		AnalysisMethod analysisMethod = sureCallDataFile.getAnalysisMethod();
		HashMap<String, String> paramHash = analysisMethod.getParamHashMap();
		
		 // The raw double cast gives the list its element type without checking it; each element
		 // is cast when the loop assigns it, so an entry of another type throws ClassCastException
		 // at that point.
		 List<AbstractSureCallDataFile> dataFileList	=	(ArrayList<AbstractSureCallDataFile>) (ArrayList) sureCallDataFile.getDataList();
		
		for(AbstractSureCallDataFile singleSureCallDataFile:	dataFileList)
		{
			// A failure for one sample is printed and rethrown, so the step fails.
			try
			{
				ExtendedHashMap extendedHashMap		=	singleSureCallDataFile.getDesignInfo();
				// Reset the change flag on the design info map
				extendedHashMap.setChangeNeeded(false);	

				boolean isMolecularBarcodeDesign	= false;
				
				if( extendedHashMap.containsKey("IS_MOLECULARBARCODE_DESIGN"))
					isMolecularBarcodeDesign		 	= Boolean.valueOf(""+extendedHashMap.get("IS_MOLECULARBARCODE_DESIGN"));

			
				String  assayValue	= 	(String)extendedHashMap.get("ASSAY");
				
				String  platformType	= 	(String)singleSureCallDataFile.getSampleProperties().get("PLATFORM_TYPE");
				
		
				boolean isRemoveDupFlag = Boolean.parseBoolean(paramHash.get("REMOVE_DUPLICATES_FLAG"));
				if ((isMolecularBarcodeDesign) && (assayValue.equals("ASSAY_HALO")) && (platformType.toLowerCase().equals("Ion Torrent".toLowerCase()))
						&& (isRemoveDupFlag))
				{
				}
				
	            String	coveredIntervalsFilePath					=	(String)extendedHashMap.get("coveredIntervalsFilePath");
	            
				// Read length may be stored as a decimal string: "150.0" becomes 150, and "150.7"
				// is truncated to 150.
				int		readLength						    		 =	Double.valueOf(extendedHashMap.get("READ_LENGTH").toString()).intValue();
				
				String	ampliconTargetIntervalsFilePath				=  (String)extendedHashMap.get("ampliconTargetIntervalsFilePath");
				
				// REGION_PADDING is parsed even when padding is off, so it must hold an integer; a
				// missing or bad value throws NumberFormatException, which the catch below prints
				// and rethrows.
				int regionPadding = Integer.parseInt(analysisMethod.getParamHashMap().get("REGION_PADDING"));
				// Boolean.valueOf gives true only for "true", ignoring case, so an absent flag
				// also sets the padding to 0.
				if (! Boolean.valueOf(analysisMethod.getParamHashMap().get(IParameters.REGION_PADDING_FLAG))) {
					regionPadding = 0;
				}
				
				TestMemory.runMemoryStats("PrepareStep start ");
				
				PaddedDesignFileUtil.createPaddingDesignFile(sureCallJobArgs,
															 cytoBandFilePath,
															 ((AbstractSingleSureCallDataFile)(Object)singleSureCallDataFile).getFilePaths(),
															 extendedHashMap,
															 assayValue,
															 platformType,
															 coveredIntervalsFilePath,
															 readLength,
															 ampliconTargetIntervalsFilePath,
															 regionPadding
															);
				
				// This is set only after the padded design file is written, so samples processed
				// before a failing one keep their property.
				singleSureCallDataFile.setProperty("inputBAMFilePath",((AbstractSingleSureCallDataFile)(Object)singleSureCallDataFile).getFilePaths());
			}
			catch	(Exception exception)
			{
				exception.printStackTrace();
				throw exception;
			}
		}
		
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "execute"));
		
		return RepeatStatus.FINISHED ;
	}
	
	@Override
	public ExitStatus afterStep(StepExecution stepExecution) 
	{
		TestMemory.runMemoryStats("PrepareStep end ");

		// canProceed is checked after the memory report, and a false result makes the step FAILED
		// even though execute returned FINISHED.
		if(	!	sureCallJobArgs.canProceed())
			return ExitStatus.FAILED;
		
		return ExitStatus.COMPLETED;
	}
}
