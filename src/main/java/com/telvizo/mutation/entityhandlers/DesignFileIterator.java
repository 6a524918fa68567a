/*
 * Reads a BED-style design file one line at a time and turns each line into a DesignInterval that
 * either starts a new track or carries a tab-separated interval tagged with its track's folder.
 * For a track header, readNext looks up the track's output file name in the properties, creates
 * the design-prefixed file and a per-track folder under designFolder, and keeps that folder's path
 * in currentTrackFolder for the interval lines that follow. setProperties must be called before
 * iterating, because headers and headerless interval lines both read the properties. main drives
 * the iterator, appends each interval line to a per-chromosome file in its track folder, and
 * counts lines per track.
 */
package com.telvizo.mutation.entityhandlers;

import ca.mcgill.mcb.pcingola.fileIterator.FileIterator;

import com.telvizo.mutation.entities.DesignInterval;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DesignFileIterator  extends FileIterator<DesignInterval>{
	private Properties properties;
	/**
	 * Absolute path of the folder for the track most recently opened. It stays null until the
	 * first header or the first interval line.
	 */
	private String currentTrackFolder;
	private String designName;
	private String designFolder;
	private List<String> allTracksInFile; 
	private String trackName;
	private String current_trackName;
	public DesignFileIterator(String fileName, String trackName, String designName, String designFolder) {
		super(fileName);
		this.designName = designName;
		currentTrackFolder = null;
		this.designFolder = designFolder;
		this.allTracksInFile = new ArrayList<String>();
		this.trackName = trackName;
		this.current_trackName = trackName;
	}

	@Override
	protected DesignInterval readNext() {
		try {
			String track;
			String mutationfilename;
			String file_name;
			DesignInterval interval = new DesignInterval();
			// Returning null marks the end of entries for the caller.
			if(!ready()) return null;// end of file
			line = readLine();
			line.trim();
			if (line.toLowerCase().startsWith("track") ) {				
				// The track name is the text inside the first pair of double quotes, with spaces
				// turned into underscores; track name="Covered Region" gives Covered_Region. A
				// header with no double quote fails with an ArrayIndexOutOfBoundsException, which
				// this catch does not handle.
				track = line.split("\"")[1].replaceAll(" ", "_");
				if(track == "Covered")
					current_trackName = "Covered";
				else
					current_trackName = track;
				allTracksInFile.add(track);
				mutationfilename = getProperties().getProperty(track);
				// A missing key or the literal value "null" falls back to the track name plus
				// ".bed".
				if (null == mutationfilename || mutationfilename.equals("null")) {
					mutationfilename = track + ".bed";
				}
				// For example, design "72-1" and "Covered.bed" give "72-1_Covered.bed". The file
				// is created empty if it is absent.
				file_name = getDesignName() + "_" + mutationfilename;

				File file = resolveInDesignFolder(file_name);
				if (!file.exists()) {
					file.createNewFile();
				}
				resolveInDesignFolder(mutationfilename.replaceAll(".bed", ""));
				// The folder is named after the file with ".bed" removed, so Covered.bed maps to
				// designFolder/Covered.
				File trackFolder = getTrackFolder(mutationfilename);
				currentTrackFolder = trackFolder.getAbsolutePath() ;
				interval.setTrack(track);
				interval.setValidInterval(true);
			} else { 
				// A line needs at least one tab to count as an interval. Blank or single-field
				// lines are marked invalid so the caller skips them.
				if (line.split("\t").length > 1){
					interval.setIntervalLine(line);		
					if(currentTrackFolder == null){
						
						// Interval lines that come before any header use the constructor's track
						// name, or "Covered" when none was given. That key must exist in the
						// properties to name the folder.
						if(trackName == null)
							trackName = "Covered";
						currentTrackFolder = getTrackFolder(properties.getProperty(trackName)).getAbsolutePath();
					}
					interval.setTrackFolder(currentTrackFolder);	
					interval.setValidInterval(true);
				} else {
					interval.setValidInterval(false);//empty track or empty space between tracks
				}
			}
			return interval;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Rejects any name whose canonical path leaves designFolder, so "../x.bed" throws IOException.
	 */
	private File resolveInDesignFolder(String name) throws IOException {
		File file = new File(designFolder, name);
		String basePath = new File(designFolder, ".").getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator stops a sibling folder such as "designX" from passing as a prefix
		// of "design".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
			throw new IOException("Path outside design folder: " + name);
		}
		return file;
	}

	private File getTrackFolder(String mutationfilename) {
		String folderName = mutationfilename.replaceAll(".bed", "");
		File trackFolder = new File(designFolder, folderName);
		if (!trackFolder.exists()) {
			trackFolder.mkdir();
		}
		return trackFolder;
	}

	/**
	 * Advances the iterator it is passed, not this one, and returns null once that iterator is
	 * exhausted.
	 */
	public DesignInterval getNextEntry(DesignFileIterator iterator){
		DesignInterval interval = null;
		if(iterator.hasNext())
			interval = iterator.next();
		return interval;
		
	}
	/**
	 * @return the properties
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * @param properties the properties to set
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * @return the current track folder
	 */
	public String getCurrentTrack() {
		return currentTrackFolder;
	}

	/**
	 * @param currentTrackFolder the current track folder to set
	 */
	public void setCurrentTrack(String currentTrackFolder) {
		this.currentTrackFolder = currentTrackFolder;
	}

	/**
	 * @return the designName
	 */
	public String getDesignName() {
		return designName;
	}

	/**
	 * @param designName the designName to set
	 */
	public void setDesignName(String designName) {
		this.designName = designName;
	}
	
	
	public static void main(String[] args) {
		DesignFileIterator designFileIt = new DesignFileIterator("D:/Agilent/Agilent_SureCall_3.0.1.3/Server/CommonStorage/72-1_AllTracks.bed", null,"72-1", "D:/Agilent/Agilent_SureCall_3.0.1.3/Server/CommonStorage");
		DesignInterval de;
		String track_prev = null;
		String currentChr = null;
		PrintWriter designBinWriter = null; 
		int linenum = 0;
		Map<String, Integer> bedLines = new HashMap<String, Integer>();
		List<String> chromtmp = new ArrayList<String>();
		try
		{
			while((de = designFileIt.getNextEntry(designFileIt))!= null) {
				if(de.isValidInterval()){
					// An entry with non-empty track text is treated as a header, and any other
					// valid entry is treated as an interval line.
					if(de.getTrack().length() > 0){
						// new track: record the line count of the previous one
						if(track_prev != null){
							// A track's line count is stored only when the next header arrives.
							bedLines.put(track_prev, linenum);
							linenum = 0;
						}
						track_prev = de.getTrack();
						currentChr = null;
						
					} else {
						// open a per-chromosome file whenever the chromosome changes
						if(currentChr == null || !currentChr.equals(de.getChrom()) ) {
							currentChr = de.getChrom();
							chromtmp.add(currentChr);
							String trackfile = designFileIt.getProperties().getProperty(track_prev).replaceAll(".bed", "");
							// For example, design 72-1, track file Covered.bed and chromosome chr1
							// give 72-1_Covered_chr1.bed inside the track folder, opened for
							// appending.
							File acc = new File(de.getTrackFolder(),designFileIt.getDesignName() + "_" + trackfile + "_" + de.getChrom() + ".bed");
							
							designBinWriter = new PrintWriter(new FileWriter(acc, true));
						}
						if (designBinWriter != null){
							designBinWriter.println(de.getIntervalLine());
							// Each line is flushed right away, so it reaches the file even if a
							// later step fails.
							designBinWriter.flush();
						}
						linenum = linenum + 1;
					}		
				} 
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(designBinWriter != null)
				designBinWriter.close();
			if (designFileIt != null)designFileIt.close();
		}
	}


}
