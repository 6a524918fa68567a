package com.telvizo.mutation.steps;

import com.telvizo.genepanel.utility.GenePanelDateUtil;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.mutation.eutils.DesignIntervalProvider;
import com.telvizo.mutation.eutils.GetSnpForIntervals;
import com.telvizo.mutation.eutils.exception.NoIntervalsSetException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * This class is responsible for generating VCF file from intervals of design file.
 */
public class DesignVCFGenerationStep extends DesginDownloadBasicStep {
	private String				bedFileName;
	private String				vcfFilePath;
	private boolean				useProxySettings	= false;
	private String				designFolderPath;
	GetSnpForIntervals			bean;

	private long start = 0l;
	/**
	 * This method is used to initialize the required fields.
	 */
	@Override
	public void beforeStep(StepExecution execution) {
		// Start time in nanoseconds, read by afterStep to report how long the step took.
		start = System.nanoTime();
		designFolderPath = (String) jobArgument.getJobProperties().get("DESIGN_FOLDER_PATH");
		String	time	= getTimeStamp();		

		String	fileName		= "designVCFFile.vcf";
		String	formatName		= ".vcf";
		String	renamedvcfFileName = fileName.substring(0, fileName.lastIndexOf(formatName));
		// Example: "designVCFFile.vcf" with time "2020_Jan_05_14_03_09" becomes
		// "designVCFFile_2020_Jan_05_14_03_09.vcf" in the design folder, so each run writes a new
		// file.
		vcfFilePath = new File(designFolderPath, (renamedvcfFileName + "_" + time + formatName)).getAbsolutePath();
		
		String 	userBedFileName = "designFile";
		File folder = new File(designFolderPath);

		try{		
			// If designFile.bed is absent on disk, the fallback below runs.
			bedFileName = new File(folder, userBedFileName+".bed").getAbsolutePath();
			if(!new File(bedFileName).exists()){
				throw new java.io.FileNotFoundException(bedFileName);
			}
		}catch (Exception e){
			// fall back to the first "covered.bed" file in the design folder
			String[] listOfFiles = folder.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// The match ignores case, so "Covered.bed" and "xyz_COVERED.BED" both qualify.
					if(name.toLowerCase().endsWith("covered.bed")){
						return true;
					}else{
						return false;
					}
				}
			});			

			// folder.list returns null if the folder is missing or unreadable; in that case, or
			// with no match, bedFileName keeps its earlier value.
			if(listOfFiles != null &&  listOfFiles.length > 0){
				bedFileName = designFolderPath+File.separator+listOfFiles[0];
			}			
		}

		String proxySettingText = (String) jobArgument.getJobProperties().get(
				"USE_PROXY_SETTING");

		if ((proxySettingText != null) && !proxySettingText.trim().isEmpty()) {
			try {
				// Boolean.valueOf is true only for "true" in any case; any other text, including "
				// true" with spaces, gives false.
				useProxySettings = Boolean.valueOf(proxySettingText);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This method is used to generate VCF file from intervals of design file.
	 */
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		// A new Spring context is loaded from the classpath on every execute call and is closed
		// when execute ends.
		final ApplicationContext	context	= new ClassPathXmlApplicationContext(
												"/config/eutil-config.xml");

		bean = (GetSnpForIntervals) context.getBean("VCFGenerator");

		try {
			// The "VCFGenerator" bean must use a DesignIntervalProvider, otherwise this cast
			// throws ClassCastException.
			DesignIntervalProvider provider = (DesignIntervalProvider) bean.getIntervalProvider();
			provider.setBedFilePath(bedFileName);
			// Intervals must be built from the BED file before generateVCF reads them.
			provider.generateInterval();
			bean.setUseProxySettings(useProxySettings);
				bean.generateVCF(vcfFilePath);
		} catch (NoIntervalsSetException e) {
			// When no intervals are set, this is only logged; the step still finishes and
			// afterStep still reports COMPLETED.
			e.printStackTrace();
		} finally {
			((ClassPathXmlApplicationContext) context).close();
		}
		return RepeatStatus.FINISHED;
	}

	/**
	 * After completing the actions, required for creating VCF from design file. This method is
	 * invoked.
	 */
	@Override
	public ExitStatus afterStep(StepExecution execution) {
		long end = System.nanoTime();
		System.out.println("design vcf download operation completed in : "+PipelineUtil.formatTime(end-start));
		return ExitStatus.COMPLETED;
	}

	private static String getTimeStamp() {
		return GenePanelDateUtil.getDateFormat("yyyy_MMM_dd_HH_mm_ss")
				.format(new Date());
	}

	public void setBedFilePath(String filePath) {
		this.bedFileName = filePath;
	}

	public String getBedFilePath() {
		return bedFileName;
	}
	
	public void setVcfFilePath(String vcfPath) {
		this.vcfFilePath = vcfPath;
	}

	public String getVcfFilePath() {
		return vcfFilePath;
	}
}
