/*
 * Walks each subfolder of a fixed source folder, reads its SureCallJobArgs.json with Gson, and
 * copies the job's output VCF files plus each sample's BAM index and TDF files into a folder of
 * the same name under a fixed destination. transferWorkFlowData sets the paths that
 * copyWorkFlowFiles reads, so it must run first. Subfolders without the JSON file are reported and
 * skipped.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.job.SampleInfo;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFileAdapter;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ExportJobFoldersWorker {

	private String destinationPath;
	private String sourcePath;
	private boolean isFolderOverwritten = false;

	public void transferWorkFlowData() {

		// copyWorkFlowFiles builds its target folder from destinationPath, which is assigned only
		// here.
		destinationPath = "E:\\All_Output_Folder";
		sourcePath = "D:\\Agilent\\Agilent_SureCall_2.1.0.20\\Server\\CommonStorage";
		File srcFile = new File(sourcePath);
		if (!srcFile.exists()) {
			System.err.println("Source Folder doesn't Exist");
			return;
		}
		String jsonFileName = "SureCallJobArgs.json";
		for (File dataFileDir : srcFile.listFiles()) {
			String filePath = dataFileDir+"\\"+jsonFileName;
			if (dataFileDir.isDirectory()) {
				if (new File(filePath).exists()) {
					SureCallJobArguements arguements = getSureCallJobArgs(filePath);					
					List<String> vcfList = arguements.getOutputVCFList();
					ArrayList<SampleInfo> listOfSamples = arguements.getJobArguements().getSampleInfoList();
					List<String> indexAndTdfFiles = new ArrayList<String>();
					// Each sample adds two names: a BAM named s1.bam gives s1.bam.bai and
					// s1.bam.tdf.
					for (SampleInfo info : listOfSamples) {
						indexAndTdfFiles.add(info.getbamFileName()+".bai");
						indexAndTdfFiles.add(info.getbamFileName()+".tdf");
					}
					vcfList.addAll(indexAndTdfFiles);
					// The folder name becomes the job name, so files land in
					// destinationPath\folderName.
					copyWorkFlowFiles(dataFileDir.getName(), vcfList);
				} else {
					System.err
							.println("SureCall JobArguments doesn't prsent in folder so not copied :"
									+ dataFileDir.getName());
				}
			}
		}
	}

	public void copyWorkFlowFiles(String jobName, List<String> filePaths) {
		String jobToCopyInto = destinationPath + File.separator + jobName;
		for (String filePath : filePaths) {
			File source = new File(filePath);
			// Missing files are reported and skipped, so the remaining files are still copied.
			if (!source.exists()) {
				System.err.println(source.getName() + "doesn't exist");
				continue;
			}
			File destination = new File(jobToCopyInto + File.separator
					+ source.getName());
			try {
				// The false argument means the copy does not keep the source's last-modified date.
				FileUtils.copyFile(source, destination, false);
			} catch (IOException e) {
				// A failed copy is printed and the loop goes on with the next file.
				e.printStackTrace();
			}
		}

	}

	public SureCallJobArguements getSureCallJobArgs(String JSON_PATH) {
		SureCallJobArguements SureCallJobArgs = null;
		GsonBuilder objBuild = new GsonBuilder();
		// Registers an adapter for the abstract data-file type, and only fields marked with Expose
		// are read.
		objBuild.registerTypeAdapter(AbstractSureCallDataFile.class,
				new AbstractSureCallDataFileAdapter());
		objBuild.excludeFieldsWithoutExposeAnnotation();
		objBuild.serializeNulls();
		Gson gson = objBuild.create();
		try (InputStreamReader reader = new InputStreamReader(
				new FileInputStream(JSON_PATH), "UTF-8")) {
			SureCallJobArgs = gson.fromJson(reader,
					SureCallJobArguements.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The result is null when reading the file throws an IOException.
		return SureCallJobArgs;
	}
}
