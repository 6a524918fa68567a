/*
 * Saves the tracks listed in the job's trackNameMap property. beforeStep stores the GENOME_BUILD
 * job property, and execute needs it. For each track, execute stamps that value into the track's
 * attributes. It inserts the track's data file through the DAO and writes a JSON details file into
 * TrackDetails under the job folder. Tracks flagged as invalid bed files get a note appended to
 * trackInfo.txt. Failures are caught per track, so one bad track does not stop the loop, and the
 * step always reports FINISHED.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.entities.Track;
import com.telvizo.genepanel.entities.dao.IGPREntityDao;
import com.telvizo.genepanel.entities.factory.IGPRFactory;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.utils.ConsoleWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class SaveTrackStep extends BasicStep  {
	private static Logger objLogger = Logger.getLogger(SaveTrackStep.class);
	private String type;
	private IGPRFactory gprFactory;
	/**
	 * Filled in beforeStep and read in execute, where it is copied into every track's attributes,
	 * so beforeStep must run first.
	 */
	private String genomeBuild;
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public IGPRFactory getGprFactory() {
		return gprFactory;
	}

	public void setGprFactory(IGPRFactory gprFactory) {
		this.gprFactory = gprFactory;
	}
	@Override
	public void beforeStep(StepExecution execution) {
		
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "afterStep"));
		// If the property is absent this stays null, and a null GENOME_BUILD attribute is then put
		// on each track.
		genomeBuild=(String)sureCallJobArgs.getJobArguements().getJobProperties().get("GENOME_BUILD");
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "afterStep"));
	}
	

	public RepeatStatus execute(StepContribution contribution,
			ChunkContext context) throws Exception {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "execute"));
		ConsoleWriter.writeToFile(true, Messages.getMessage(152551)+ " "+Messages.getMessage(150461));

		long start=System.currentTimeMillis();
		objLogger.debug("#Starting WCreateNewTrack file (Elastic Search saving)");
		// Keys are compared case-insensitively with each track's own name further down to decide
		// whether its bed file gets renamed.
		Map<String, Track> trackNameMap=(Map<String, Track>)sureCallJobArgs.getJobArguements().getJobProperties().get("trackNameMap");
		String trackFolderPath=(String)sureCallJobArgs.getJobArguements().getJobProperties().get("TRACK_FOLDER_PATH");
		File trackFolder=new File(trackFolderPath);
		File trackDetailsFolder=new File(sureCallJobArgs.getJobArguements().getJobFolder(),"TrackDetails");
		// mkdir creates only this last folder, so the job folder itself must already exist.
		if(!trackDetailsFolder.exists()){
			trackDetailsFolder.mkdir();
		}
		File trackInfoFile=new File(sureCallJobArgs.getJobArguements().getJobFolder(),"trackInfo.txt");
		if(!trackInfoFile.exists()){
			trackInfoFile.createNewFile();
		}
		IGPREntityDao gprEntityDao = gprFactory.getGPREntityDao("trackPgDao");
		// FileWriter without append truncates trackInfo.txt, so it holds only this run's notes.
		BufferedWriter bufferedWriter=new BufferedWriter(new FileWriter(trackInfoFile));
		for(Map.Entry<String, Track> e : trackNameMap.entrySet()) {
			try {
				Track track=e.getValue();
				// Each track's files are expected in a subfolder named by its track ID under
				// TRACK_FOLDER_PATH.
				File savedTrackFolder=new File(trackFolder,track.getTrackID());
	            track.setSavedFolderPath(savedTrackFolder.getAbsolutePath());
	            track.getEntityAttributes().put("GENOME_BUILD", genomeBuild);
	            // If that subfolder does not exist, listFiles returns null and the indexing below
	            // throws, which the outer catch logs before moving to the next track.
	            File[] filesInTrackFolder=savedTrackFolder.listFiles();
	            File trackDetailsForSingleTrack =new File(trackDetailsFolder,track.getTrackName()+ "_trackDetails.json");
	            
	            if(!trackDetailsForSingleTrack.exists()){
	            	trackDetailsForSingleTrack.createNewFile();
				}
	            BufferedWriter buff=new BufferedWriter(new FileWriter(trackDetailsForSingleTrack));
	            // Only tracks with at least one row go through the insert and get their details
	            // JSON written.
	            if(track.getRowCount()>0){
	          
	            // the bed file is renamed when the track name differs from its map key
	            if(!track.getTrackName().equalsIgnoreCase(e.getKey())){
	            	
	            	// Takes whatever entry the listing returns first, whose order File.listFiles
	            	// does not fix.
	            	filesInTrackFolder[0].renameTo(new File(savedTrackFolder,track.getTrackName()+".bed"));
	            }
	            String lineCols;
	            // The folder is listed again so the file found carries the name after the rename
	            // above.
	            File fi=getFileFromTrackFolder(savedTrackFolder.listFiles());
	            
	            // Both skips leave the track without a details JSON and without a trackInfo note.
	            if(fi==null){
	            	continue;
	            }
	            int dotIndex = fi.getName().lastIndexOf(".");
	            if(dotIndex==-1){
	            	continue;
	            }
	            // For example "tumor.v2.bed" gives "tumor.v2", and with type "custom" the TYPE
	            // parameter becomes "custom_tumor.v2".
	            String trackFileBaseName=fi.getName().substring(0, dotIndex);
	            try (Scanner scanner = new Scanner(fi)) {
				if (scanner.hasNextLine()) {
					 lineCols = scanner.nextLine();
					// The first line must have at least three tab-separated columns; otherwise
					// indexing throws, and the catch below logs it.
					String[] split = lineCols.split("\t");
					Map<String,String> trackColumnData=new HashMap<>();
					trackColumnData.put(split[1], Integer.class.getSimpleName());
					trackColumnData.put(split[2], Integer.class.getSimpleName());
					// When the connection check fails, the insert is skipped without an error, but
					// the details JSON is still written.
					if (gprEntityDao.checkConnection()) {
						Map<String, String> queryParamValue = new HashMap<>();
						queryParamValue.put("TYPE", this.type + "_" + trackFileBaseName);
						gprEntityDao.updateEntityData(track.getTrackID(), "INSERT_TRACK_IN_PG_DB",
								new File(fi.getAbsolutePath()), queryParamValue);
					}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					objLogger.error("Error while inserting in ES ");
				}
	            // Runs after the insert attempt, even when it failed, because the catch above
	            // swallows the exception.
	            buff.write(getTrackDetailsInfo(track));
	            buff.flush();
	            buff.close();
	            }
	            // This check is independent of the row count, so an invalid track with zero rows
	            // still gets a note.
	            if(!track.isValidBedFile()){
	            	try {
	            		String message="";
	            	if(!track.isValidBedFile()){
	            		message=" contains some of invalid entries. \n";
	            	}else if(track.getRowCount()==0){
	            		message=" does not contain any valid interval"+"\n";
	            	}
						 // For example "\nTrack in /tracks/T12 contains some of invalid entries."
						 // followed by a newline.
						 bufferedWriter.write("\nTrack in "+  savedTrackFolder + message);
						 bufferedWriter.flush();
	
					} catch (IOException ee) {
						ee.printStackTrace();
					}
	            }
	    			
			} catch (Exception e2) {
				  // Any failure in one track is only printed, and the loop carries on with the
				  // next entry.
				  e2.printStackTrace();
	}	
	}
		bufferedWriter.close();		
			
		long end=System.currentTimeMillis();
						
			objLogger.debug("#Completed WCreateNewTrack file (Elastic Search saving) in "
					+ DurationFormatUtils.formatDuration(end-start,"HH:mm:ss,SSS"));
		ConsoleWriter.writeToFile(true, Messages.getMessage(152551)+" "+Messages.getMessage(150462));

		objLogger.debug(PipelineUtil.getDebugMsg(1131, "execute"));
		return RepeatStatus.FINISHED;
	
	}
	
	/**
	 * Builds an object with trackName, bedFilePath, trackColumnNames, rowCount and a nested
	 * trackDetails copied from the entity attributes, which include GENOME_BUILD. It returns an
	 * empty string on a JSONException, so an empty file is written.
	 */
	private String getTrackDetailsInfo(Track track) {
		JSONObject jsonobj=new JSONObject();
		String objTrackString="";
		try {
		jsonobj.accumulate("trackName", track.getTrackName());
		jsonobj.accumulate("bedFilePath", track.getBedFile());
		jsonobj.accumulate("trackColumnNames", track.getColumnNames());
		jsonobj.accumulate("rowCount", track.getRowCount());
		JSONObject trackDetailsObj=new JSONObject();
		for(String detail:track.getEntityAttributes().keySet()){
			trackDetailsObj.accumulate(detail, track.getEntityAttributes().get(detail));
    	}
		jsonobj.accumulate("trackDetails", trackDetailsObj);

		
		objTrackString=jsonobj.toString();
		} catch (JSONException je) {
			je.printStackTrace();
			objLogger.error("Error while writing track details of "+ track.getTrackName());
		} 
		return objTrackString;
	}

	
	/**
	 * Returns COMPLETED regardless of how many tracks failed inside execute.
	 */
	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "afterStep"));

		objLogger.debug(PipelineUtil.getDebugMsg(1131, "afterStep"));
		return ExitStatus.COMPLETED;
	}
	/**
	 * Returns the first non-directory entry in listing order, or null when the folder holds only
	 * subfolders or nothing.
	 */
	private File getFileFromTrackFolder(File[] listFiles) {
		for (int i = 0; i < listFiles.length; i++) {
			File f=listFiles[i];
			if(!f.isDirectory()){
				return f;
				
				
			}
		
		}
		return null;
	}
	
}
