/*
 * Orders each sample's QC output files once every background writer thread has finished.
 * beforeStep joins the threads stored in the job properties. execute then sorts each sample's
 * regions and exons files, plus the coverage file for the HALO assay, and removes repeated exon
 * rows. afterStep saves the job arguments as JSON. When the QC metric flag is not set, execute
 * does nothing.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.job.util.MutationJobUtil;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class SortQCIntervalStep extends BasicStep implements IIntervalSorter {
	private static Logger objLogger = Logger.getLogger(SortQCIntervalStep.class
			.getName());

	/**
	 * @see org.springframework.batch.core.StepExecutionListener#beforeStep(org.springframework.batch.core.StepExecution)
	 */
	@Override
	public void beforeStep(StepExecution stepExecution) {
		
                // Threads registered under "WritingThreads" may still be writing the exon tables;
                // joining them first keeps the sort from reading half-written files.
                List<Thread> writingThreadList = (List <Thread>)sureCallJobArgs.getJobArguements().getJobProperties().get("WritingThreads");
                if(writingThreadList != null && !writingThreadList.isEmpty()) {
                   waitForWritingExonTable(writingThreadList);
                }
                
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "Before Step"));
	}

	/**
	 * @see org.springframework.batch.core.step.tasklet.Tasklet#execute(org.springframework.batch.core.StepContribution,
	 *      org.springframework.batch.core.scope.context.ChunkContext)
	 */
	@Override
	public RepeatStatus execute(StepContribution stepContribution,
			ChunkContext chunkContext) throws Exception {
	
		ISureCallDataFile sureCallDataFile = sureCallJobArgs.getJobArguements().getSureCallDataFile();
		// parseBoolean gives false for a missing flag or for any text other than true in any
		// letter case, so the step then returns without sorting.
		boolean QCMetricRequired = Boolean.parseBoolean(sureCallDataFile.getAnalysisMethod().getParamHashMap().get(IParameters.QC_METRIC_FLAG));
		if(!QCMetricRequired){
			return RepeatStatus.FINISHED;
		}
		
		
		String outputDirectory = sureCallJobArgs.getJobFolderPath();

		ArrayList<AbstractSureCallDataFile> fileList = (ArrayList<AbstractSureCallDataFile>) sureCallDataFile.getDataList();
		// The assay is taken from the first file only and applies to every sample.
		String assay = (String)fileList.get(0).getDesignInfo().get("ASSAY");

		// Number of samples to process, derived from the data file and the list size; the loop
		// reads fileList at every index below it, so this value must not exceed fileList.size().
		int size = MutationJobUtil.getDataFileSizeForAIO(sureCallDataFile, fileList.size());
		// Loop for all samples.
		String sampleID = "";
		System.out.println("Start Time: "+System.currentTimeMillis());
		for (int count = 0; count < size; count++) {
			sampleID = fileList.get(count).getSampleInfo().getSampleID();
			
			// Sorts in place with key columns 0 and 1, the same call used for the other per-sample
			// files.
			sortEntriesByChrAndStart(outputDirectory + File.separator + sampleID+"_RegionsBelowThreshold.bed",0,1,true);
		
			String outputExonFile = outputDirectory + File.separator + sampleID+"_ExonsBelowThreshold.bed";
			sortEntriesByChrAndStart(outputExonFile,0,1,true);
			// Removing repeats after sorting keeps the surviving rows in sorted order.
			writeUniqueExons(outputExonFile);
			if(assay.equals("ASSAY_HALO")){
				String coverageInfoFile = outputDirectory + File.separator + sampleID+ "_CoverageInfo.txt";
                        	sortEntriesByChrAndStart(coverageInfoFile,0,1,true);
			}
			
			
		}
		System.out.println("End Time: "+System.currentTimeMillis());
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "Execute"));
		return RepeatStatus.FINISHED;
	}
	
	// Keeps the last record per chr/start/end key and rewrites the file; the original is kept as .duplicates.
	private void writeUniqueExons (String filePath){
		try{
			BufferedReader br = new BufferedReader(new FileReader(filePath)); 
			// LinkedHashMap keeps keys in first-seen order while replace stores the newest line,
			// so rows (chr1,100,200,a) then (chr1,100,200,b) leave one row b in a's position.
			LinkedHashMap<String,String> map = new LinkedHashMap<String, String>();
			String line = null;
			String[] record = null;
			String key = "";
			String comment =  "";
			while((line=br.readLine())!=null){
				// Only the last # line is kept; it is written back below the new header line.
				if(line.startsWith("#")){
					comment = line;
					continue;
				}
				record = line.split("\t");
				// A row with fewer than three tab fields throws here, before the rename, so the
				// catch prints it and the file is left unchanged.
				key = record[0]+record[1]+record[2];
				
				if(!map.containsKey(key)){
					map.put(key, line);
				}
				else{
					map.replace(key, line);
				}
			}
			br.close();
			File origFile = new File(filePath);
			// The rename happens before the new file is opened, so the original rows survive as
			// .duplicates beside the rewritten file.
			origFile.renameTo(new File(filePath+".duplicates"));
			BufferedWriter bw = new BufferedWriter(new FileWriter(filePath));
			bw.write("#"+Messages.getMessage(151068)+"\n");
			bw.write(comment+"\n");
			for(String k: map.keySet()){
				line = map.get(k);
				bw.write(line+"\n");
				bw.flush();
			}
			bw.close();
			
		} catch (Exception e){
			// Errors are only printed; execute goes on with the next file.
			e.printStackTrace();
		}
	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		
		// Saves the current job arguments before the base class handles the step's exit status.
		MutationJobUtil.saveSureCallJobArgumentJSON(getSureCallJobArgs());

		return super.afterStep(stepExecution);
	}
        
        private void waitForWritingExonTable(List<Thread> listWritingThreads ){
            // Joins each live thread in list order; an interrupt is printed and the wait moves on
            // to the next thread.
            for(Thread t: listWritingThreads){
                if(t.isAlive()){
                    try {
                        t.join();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }

        }
    
        /**
         * Standalone entry that times writeUniqueExons on one fixed file.
         */
        public static void main(String[] args){
            SortQCIntervalStep step = new SortQCIntervalStep();
            System.out.println(" Start Time: "+System.currentTimeMillis());
            step.writeUniqueExons("//storage-host.example/CommonStorage/WorkflowOutput/sample_10Feb2016_19_02_29_329/sample_10Feb2016_19_02_29_329_ExonsBelowThreshold.bed");
            System.out.println(" Stop Time: "+System.currentTimeMillis());
        }

}
