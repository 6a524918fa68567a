/*
 * Batch tasklet step that splits an uploaded BED file into per-track files, sorts each usable
 * track, and renames the tracks after the user-chosen name. beforeStep reads the name and BED path
 * from the job properties. execute splits the file into the folder given by TRACK_FOLDER_PATH and
 * stores the track map and status map back into the same job properties. It then sorts each track
 * and rewrites the track names. When the split yields no tracks, execute sets a flag that
 * afterStep turns into a FAILED exit status.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.entities.Track;
import com.telvizo.genepanel.utility.BedUtil;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.utils.ConsoleWriter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class TrackCreationStep extends BasicStep {
	private static Logger objLogger = Logger.getLogger(TrackCreationStep.class);
	private String trackName;
	private String trackFilePath;
	/**
	 * Set only by execute, when the split yields no tracks; afterStep reads it to choose the exit
	 * status.
	 */
	private boolean noValidTrack;
	@Override
	public void beforeStep(StepExecution stepExecution) {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "beforeStep"));
		trackName =(String) sureCallJobArgs.getJobArguements().getJobProperties().get("name");
		trackFilePath = (String) sureCallJobArgs.getJobArguements().getJobProperties().get("bedFilePath");
		
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "beforeStep"));
	}
	
	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext context) throws Exception {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "execute"));
		ConsoleWriter.writeToFile(true, Messages.getMessage(152550) + " " + Messages.getMessage(150461));
		String trackFile = trackFilePath;

		Map<String, String> trackStatusMap = new HashMap<String, String>();
		long start1 = System.currentTimeMillis();
		objLogger.debug("#Starting splitBedFileNew");
		String trackFolderPath = (String) sureCallJobArgs.getJobArguements().getJobProperties().get("TRACK_FOLDER_PATH");
		// trackStatusMap is passed in empty and is stored under TRACK_STATUS_MAP whether or not
		// the split added entries.
		Map<String, Track> trackNameMap = BedUtil.splitBedFileNew(trackFile, trackStatusMap, new File(trackFolderPath));
		long end1 = System.currentTimeMillis();
		objLogger.debug("#Completed splitBedFileNew in "	+ DurationFormatUtils.formatDuration(end1 - start1, "HH:mm:ss,SSS"));
		sureCallJobArgs.getJobArguements().getJobProperties().put("trackNameMap", trackNameMap);
		sureCallJobArgs.getJobArguements().getJobProperties().put("TRACK_STATUS_MAP", trackStatusMap);
		
		// Both maps are already stored in the job properties at this point. Returning FINISHED
		// here lets afterStep report FAILED without an exception.
		if(trackNameMap.size() == 0){
			// no track file(s) was imported/ hence stop the job execution.
			noValidTrack = true;
			objLogger.debug("No valid tracks available");
			return RepeatStatus.FINISHED;
		}
		long start = System.currentTimeMillis();
		objLogger.debug("#Starting sort track file");
		for(Track objTrack : trackNameMap.values()) {
			// For folder /t, track ID 7 and name A, the sorted input is /t/7/A.bed and the
			// temporary sort directory is /t/7/A/.
			File trackIDFolder = new File(trackFolderPath, objTrack.getTrackID());
			File trackFolder = new File(trackIDFolder,objTrack.getTrackName());
			// Only tracks with column names and at least one row are sorted, and their row count
			// is replaced by the count that sort returns. Other tracks are marked invalid and left
			// unsorted.
			if(objTrack.getColumnNames() != null && objTrack.getRowCount() > 0) {
				File trackFile1 = new File(trackFolder.getAbsolutePath()+ ".bed");
				String tempPath = trackFolder + File.separator;
				// Column names are held semicolon-separated; "chr;start;end" becomes the header
				// "#chr\tstart\tend".
				String trackHeader = "#"+objTrack.getColumnNames().replace(";", "\t");
				int sortCount = BedUtil.sort(trackFile1, tempPath, objTrack.getChromosomeNames(), true, trackHeader, true);
				objTrack.setRowCount(sortCount);
			} else {
				objTrack.setValidBedFile(false);
			}
			
			// Delete track folder
			try {
				// The folder named after the track is removed for every track, sorted or not,
				// while the .bed file beside it is kept. A failed delete is only printed, and the
				// loop carries on.
				FileUtils.deleteDirectory(trackFolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		long end = System.currentTimeMillis();
		objLogger.debug("#Completed sort track file in "	+ DurationFormatUtils.formatDuration(end - start, "HH:mm:ss,SSS"));
		
		String tracknameTemp = new File(trackFilePath).getName();
		// Takes the uploaded file name up to its first dot, e.g. panel.v2.bed gives "panel", and
		// passes it through PipelineUtil. Each occurrence of the result in a track name is then
		// replaced with the chosen name, so a track panel_A with chosen name X becomes X_A if the
		// result is "panel". A file name without a dot makes indexOf return -1, and substring then
		// throws.
		String trackFileNameOfReference = PipelineUtil.replaceSpeacialCharAndRemoveExtension(tracknameTemp.substring(0, tracknameTemp.indexOf(".")));
		for (String tmpTrackNameKey : trackNameMap.keySet()) {
			String tmptrackName = trackNameMap.get(tmpTrackNameKey).getTrackName().replace(trackFileNameOfReference,trackName);
			trackNameMap.get(tmpTrackNameKey).setTrackName(tmptrackName);
		}
		
		ConsoleWriter.writeToFile(true, Messages.getMessage(152550) + " " + Messages.getMessage(150462));
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "execute"));
		return RepeatStatus.FINISHED;
	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "afterStep"));
		// Turns the flag set by execute into a FAILED exit status that a job flow can branch on.
		if (noValidTrack) {
			objLogger.debug("No valid tracks so incomplete track import");
			return ExitStatus.FAILED;
		} 
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "afterStep"));
		return ExitStatus.COMPLETED;
	}

}
