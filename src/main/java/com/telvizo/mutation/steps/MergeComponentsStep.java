/*
 * Splits a GPR design into component beds and records their interval statistics. beforeStep reads
 * folder paths and design IDs from the job properties and builds the component list with the
 * backbone ID first and the custom IDs after it. It also writes the GPR design status to the
 * design table. execute passes those values to BedUtil.splitCytoseq, stores the returned interval
 * sizes and row counts, copies designFile.bed to the covered bed path and makes designFile.bed
 * read-only. afterStep prints the time elapsed since beforeStep started.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.utility.BedUtil;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.utils.DesignUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * This step splits and merges GPR designs
 */
public class MergeComponentsStep extends DesginDownloadBasicStep {
	
	private File designFolder;
	private String gprDesignId;
	private List<String> componentDesignIds;
	private String designName;
	private String designsFolder;
	private long start;
	
	private Map<String, String> customDesignIDFolderPath;
	
	@Override
	public void beforeStep(StepExecution stepExecution) {
		
		// Start time in nanoseconds; afterStep subtracts it from its own reading to report the
		// duration.
		start = System.nanoTime();
		
		designFolder = new File((String)jobArgument.getJobProperties().get("DESIGN_FOLDER_PATH"));
		gprDesignId = (String)jobArgument.getJobProperties().get("GPR_DESIGN_ID");
		designName = (String)jobArgument.getJobProperties().get("DESIGN_NAME");
		designsFolder = (String)jobArgument.getJobProperties().get("DESIGN_DIR_PATH");
		String backboneDesignId = 
				(String)jobArgument.getJobProperties().get("BACKBONE_DESIGN_ID");
		
		String backboneDesignIdPath = (String) jobArgument.getJobProperties().get("BACKBONE_DESIGN_FOLDER_PATH");
		
		List<String> customDesignIds = (List<String>)jobArgument.getJobProperties().get("CUSTOM_DESIGN_ID");
		
		customDesignIDFolderPath = (Map<String, String>) jobArgument.getJobProperties()
				.get("CUSTOM_DESIGN_ID_FOLDER_PATH");
		
		
		componentDesignIds = new ArrayList<>();
		componentDesignIds.add(backboneDesignId);
		// CUSTOM_DESIGN_ID must be present, because addAll on null throws NullPointerException.
		componentDesignIds.addAll(customDesignIds);

		// The backbone folder is added to the custom ID folder map only when both the map and the
		// backbone path are non-null, so the map passed to splitCytoseq also carries the backbone
		// entry.
		if (customDesignIDFolderPath != null)
			if (backboneDesignIdPath != null) {
				customDesignIDFolderPath.put(backboneDesignId, backboneDesignIdPath);
			}
		
		// The status text from message 151472 is written under the DESIGN_STATUS attribute for
		// this GPR design ID before any splitting runs.
		designDao.updateEntityData(null,"UPDATE_GPR_DESIGN_DETAILS_SET_VALUE_WHERE_ATTRIBUTE_IS_AND_DESIGN_ID_IS",
				new Object[] {Messages.getMessage(151472), "DESIGN_STATUS",gprDesignId}, null);
		
	}

	@Override
	public RepeatStatus execute(StepContribution arg0, ChunkContext arg1)
			throws Exception {
		
		HashMap<String, Integer > rowCountMap = BedUtil.splitCytoseq(designFolder, 
						componentDesignIds, designName, designsFolder, customDesignIDFolderPath);
		
		addMapToTable(rowCountMap);
		
		File bed=new File(designFolder, "designFile.bed");
		System.out.println("destFile:"+bed.getAbsolutePath());
		System.out.println("Covered path:"+DesignUtil.getCoveredBed(designFolder.getAbsolutePath()));
			//Copy the design bed to the covered bed path
		BedUtil.copyFileLineByLine(bed,DesignUtil.getCoveredBed(designFolder.getAbsolutePath()).getAbsolutePath());
			//Make the design bed read-only
		bed.setReadOnly();
		
		return RepeatStatus.FINISHED;
	}
	
	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		long end = System.nanoTime();
		System.out.println("design copy/split/taget file generation operation completed in : "+PipelineUtil.formatTime(end-start));
		
		return ExitStatus.COMPLETED;
		
	}
	
	/**
	 * Writes three GPR_DESIGN_DETAILS rows for the design: the minimum interval size, the maximum
	 * interval size and the whole map as one string. Both size keys must be in the map, because a
	 * missing one unboxes null and throws NullPointerException.
	 */
	private void addMapToTable(HashMap<String, Integer > rowCountMap){
		
		String  rowCountMapStringValue = PipelineUtil.convertMapToString(rowCountMap);
					  
		//Add MINIMUM_INTERVAL_SIZE to GPR_DESIGN_DETAILS table
	 	designDao.updateEntityData(null,"INSERT_INTO_GPR_DESIGN_DETAILS", 
				new Object[]{gprDesignId,
						"MINIMUM_INTERVAL_SIZE", 
						Integer.toString(rowCountMap.get("MINIMUM_INTERVAL_SIZE"))}, null);
		
		//Add MAXIMUM_INTERVAL_SIZE to GPR_DESIGN_DETAILS table
	 	designDao.updateEntityData(null,"INSERT_INTO_GPR_DESIGN_DETAILS", 
				new Object[]{gprDesignId,
						"MAXIMUM_INTERVAL_SIZE", 
						Integer.toString(rowCountMap.get("MAXIMUM_INTERVAL_SIZE"))}, null);
			
		//Add ROW_COUNT_MAP to GPR_DESIGN_DETAILS table		
		 designDao.updateEntityData(null,"INSERT_INTO_GPR_DESIGN_DETAILS", 
				new Object[]{gprDesignId,
						"ROW_COUNT_MAP", 
						rowCountMapStringValue}, null);
	}

}
