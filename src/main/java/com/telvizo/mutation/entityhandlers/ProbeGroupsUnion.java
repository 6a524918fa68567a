/*
 * Groups the .bed files of a design folder by track, matching file names against the track file
 * names in the design track properties. It then feeds each file to one shared DesignImporter,
 * which splits it per chromosome. Files that match no track go to the Covered group. A file ending
 * in alltracks.bed is segregated directly with a null track, so its own header entries choose the
 * tracks. unionofProbeGroups must run before sortChromosomeFiles on the same instance, because the
 * importer holds the tracks and chromosomes it found.
 */
package com.telvizo.mutation.entityhandlers;

import com.telvizo.genepanel.utility.BedUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ProbeGroupsUnion {

	private DesignImporter designImporter;

	public ProbeGroupsUnion(final String designFolder, final String designName) {
		this.designImporter = new DesignImporter(designFolder, designName);

	}

	public void unionofProbeGroups() {
		System.out.println("BedUtil: unionofFiles function...");
		File designFolder = new File(this.designImporter.getDesignFolder());
		Properties properties = BedUtil.readDesignTrackPropFile();
		Map<String, ArrayList<File>> probeGroupFiles = new HashMap<String, ArrayList<File>>();
		for (String fileName : designFolder.list()) {
			// Skips non-BED files and names containing alltracks or designFile; of these, only a
			// file ending in alltracks.bed is processed.
			if (fileName.toLowerCase().contains("alltracks") || fileName.contains("designFile") || !fileName.endsWith(".bed")) {
				if (fileName.toLowerCase().endsWith("alltracks.bed")) {
					this.designImporter.seggregateFileByChrom(fileName, null);
				}
				continue;
			}
			ArrayList<File> files = new ArrayList<File>();
			// The first property whose value occurs in the file name, compared case-insensitively,
			// claims the file, and property enumeration order decides ties.
			Enumeration<?> eachproperty = properties.keys();
			while (eachproperty.hasMoreElements()) {
				String key = eachproperty.nextElement().toString();
				Object value = properties.getProperty(key);

				if (fileName.toLowerCase().contains(value.toString().toLowerCase())) {
					if (fileName.toLowerCase().contains("covered_probes.bed")) {
						value = "covered.bed";
					}
					// Reusing the group's existing list lets several files of one track
					// accumulate.
					if (probeGroupFiles.containsKey(key)) {
						files = probeGroupFiles.get(key);
					}
					files.add(new File(designFolder + File.separator + fileName));
					probeGroupFiles.put(key, files);
					break;
				}
			}

			// The files list is still empty only when no property matched.
			if (files.isEmpty()) {
				if (probeGroupFiles.containsKey("Covered")) {
					files = probeGroupFiles.get("Covered");
				}
				files.add(new File(designFolder + File.separator + fileName));
				probeGroupFiles.put("Covered", files);
				continue;

			}
		}

		if (!probeGroupFiles.isEmpty()) {
			Set<String> keys = probeGroupFiles.keySet();
			for (String key : keys) {
				System.out.println("BedUtil: unionofFiles function...Found file with key:: " + key);
				ArrayList<File> filelist = probeGroupFiles.get(key);
				if (!filelist.isEmpty()) {
					System.out.println("BedUtil: unionofFiles function...Bed union of file with key:: " + key);
					// Each group's files are segregated in list order, with the property key as
					// the track.
					unionOfFiles(filelist, key);
				}

			}
		}

		System.out.println("BedUtil: exiting from unionofFiles function...");

	}

	public void sortChromosomeFiles() {
		this.designImporter.sortChromosomeFiles();

	}

	/**
	 * Per-chromosome output for every file is appended under the same trackName.
	 */
	public void unionOfFiles(final List<File> filelist, final String trackName) {
		filelist.forEach(file -> {
			this.designImporter.seggregateFileByChrom(file.getAbsolutePath(), trackName);
		});

	}

	/**
	 * Runs the two steps in the order they require, on one instance.
	 */
	public static void main(String[] args) {
		ProbeGroupsUnion bu = new ProbeGroupsUnion("D:/Agilent/Agilent_SureCall_3.0.1.3/Server/CommonStorage/gprdesigns/GPRDesign1429858067611686854461/ProbeTesting","72-1");
		bu.unionofProbeGroups();
		bu.sortChromosomeFiles();
	}
}
