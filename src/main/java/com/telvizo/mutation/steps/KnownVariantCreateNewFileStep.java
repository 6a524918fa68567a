/*
 * Turns each new known-variant site listed in the job property NEW_VARIANTS_MAP into stored
 * entries. For a site with a valid BED file and at least one row, the BED file is made to match
 * the site name, each data row becomes a KnownVariantEntry written as one JSON line to
 * <siteName>.json and passed to the entity DAO, and Response.json records whether every row was
 * saved. A site without a valid file or rows has its folder deleted if it exists. Start and end
 * messages go to the console file.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.entities.KnownVariantEntry;
import com.telvizo.genepanel.entities.KnownVariantSite;
import com.telvizo.genepanel.entities.dao.IGPREntityDao;
import com.telvizo.genepanel.entities.factory.IGPRFactory;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.utils.ConsoleWriter;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class KnownVariantCreateNewFileStep extends BasicStep{

	private static Logger objLogger = Logger.getLogger(KnownVariantValidateFileStep.class.getName());

	private IGPRFactory gprFactory;

	public KnownVariantCreateNewFileStep() {
		super();
	}

	@Override
	public void beforeStep(StepExecution arg0) {
		objLogger.debug("beforeStep KnownVariantCreateNewFile started..");
	}

	@Override
	public RepeatStatus execute(StepContribution arg0, ChunkContext arg1) throws Exception {
		ConsoleWriter.writeToFile(true, Messages.getMessage(152568)+" "+Messages.getMessage(150461));
		// The job properties must hold NEW_VARIANTS_MAP; its entries are treated as String keys
		// mapped to KnownVariantSite values.
		Map newHashMap = (Map)sureCallJobArgs.getJobArguements().getJobProperties().get("NEW_VARIANTS_MAP");

		File[] filesList = null;
		Object genomeBuild = sureCallJobArgs.getJobArguements().getJobProperties().get("GENOME_BUILD");
		for (Map.Entry<String, KnownVariantSite> entry : (Set<Map.Entry<String, KnownVariantSite>>)newHashMap.entrySet()) {
			KnownVariantSite site = entry.getValue();
			File commonSitesPath = PipelineUtil.getSitesFolder();
			File siteFolder = new File(commonSitesPath, site.getSiteID());

			filesList = siteFolder.listFiles();

			if (site.isValidBedFile() && site.getRowCount() > 0) {
				boolean isES = false;
				boolean rowNotSaved = false;

				IGPREntityDao gprEntityDao = null;
				String siteID = site.getSiteID();
				// When the map key differs from the site name, the first entry listed in the site
				// folder is renamed to <siteName>.bed, e.g. key "old", name "new" gives new.bed.
				if (!site.getSiteName().equalsIgnoreCase(entry.getKey()))
					{
					filesList[0].renameTo(new File(siteFolder, "" + site.getSiteName() + ".bed"));
					}
				// Base path without an extension, shared by the .bed input and the .json output.
				String fileName = siteFolder + File.separator + site.getSiteName();
				site.setSavedFolderPath(siteFolder.getAbsolutePath());
				site.setGenomeBuild(genomeBuild);
				System.out.println("siteFolder "+siteFolder+"  site.getSiteName "+site.getSiteName()+"\n fileName:"+fileName);
				File file = new File(fileName + ".bed");
				File json = new File(fileName + ".json");

				Gson gson = new Gson();

				FileWriter fileWriter = null;
				BufferedWriter bufWriter = null;

				// If the JSON writer cannot be opened, bufWriter stays null and rows are only
				// saved, not written to the file.
				try {
					fileWriter = new FileWriter(json);
					bufWriter = new BufferedWriter(fileWriter);
				}
				catch (IOException e) {
					e.printStackTrace();
				}

				try (Scanner sc = new Scanner(file)) {

					String line = null;
					int count = 0;
					ArrayList<String> headers = new ArrayList<String>();
					while (sc.hasNextLine()) {

						line = sc.nextLine();
						String[] lineArr = line.split("\t");

						// The first line is the header row; a leading '#' is dropped from its
						// first column, so "#chrom\tstart" gives ["chrom","start"].
						if (count == 0) {
							for (int j = 0; j < lineArr.length; j++) {
								String header = lineArr[j];
								if ((j == 0) && (header.startsWith("#"))) {
									header = header.substring(1);
								}
								headers.add(header);
							}
						} else {
							// Each later row is mapped to an entry using the header names and the
							// site ID.
							KnownVariantEntry entity = PipelineUtil.getKnownVariantEntry(headers, lineArr, siteID);

							String jsonStr = gson.toJson(entity);

							if (bufWriter != null) {
								bufWriter.write(jsonStr);
								bufWriter.write("\n");
							}
							// A failed save only sets rowNotSaved, and the loop continues, so the
							// JSON file still receives every row.
							try {
								if (gprEntityDao.checkConnection()) {
									gprEntityDao.saveEntity(entity);
								}
							}
							catch (Exception e) {
								rowNotSaved = true;
								objLogger.debug("Error occurred while saving entry in elastic search db");
								e.printStackTrace();
							}
						}
						count++;
					}
					// True only when the whole file is read and no row failed to save.
					isES = !rowNotSaved;
				}
				catch (Exception e) {
					// A missing or unreadable BED file leaves isES false, so the response reports
					// "false".
					objLogger.debug("Error occurred while creating json file for known variant site");
					e.printStackTrace();
				}

				HashMap resMap = new HashMap();
				// resMap is filled here and written to Response.json below.
				if (isES) {
					resMap.put("IS_SITE_IN_ELASTIC_SEARCH", "true");
				} else {
					resMap.put("IS_SITE_IN_ELASTIC_SEARCH", "false");
				}

				// flush and close the site json file before the writers are reused
				try {
					if (bufWriter != null) {
						bufWriter.close();
					}
				}
				catch (IOException e) {
					e.printStackTrace();
				}

				// Each site folder gets its own Response.json with one key, e.g.
				// {"IS_SITE_IN_ELASTIC_SEARCH":"true"}.
				String responsePath = siteFolder + File.separator + "Response.json";
				File responseFile = new File(responsePath);
				
				try {
					// Reuses the writer variables after the site JSON was closed above; the close
					// below releases both.
					fileWriter = new FileWriter(responseFile);
					bufWriter = new BufferedWriter(fileWriter);
					bufWriter.write(gson.toJson(resMap));
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				try{
					if(bufWriter != null) {
						bufWriter.close();
						}
					
					if(fileWriter != null) {
						fileWriter.close();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if(siteFolder.exists()) {
				try {
					FileUtils.deleteDirectory(siteFolder);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		ConsoleWriter.writeToFile(true, Messages.getMessage(152568)+" "+Messages.getMessage(150462));
		return RepeatStatus.FINISHED;
	}

	@Override
	public ExitStatus afterStep(StepExecution arg0) {
		objLogger.debug("afterStep KnownVariantCreateNewFile completed..");
		return ExitStatus.COMPLETED;
	}

	public IGPRFactory getGprFactory() {
		return gprFactory;
	}

	public void setGprFactory(IGPRFactory gprFactory) {
		this.gprFactory = gprFactory;
	}

}
