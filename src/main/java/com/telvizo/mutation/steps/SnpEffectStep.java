/*
 * Spring Batch step that annotates the job's called VCFs with predicted variant effects.
 * beforeStep builds one EffectPredictorParams per VCF, with index 0 for the joint VCF and later
 * ones for per-sample VCFs. It also loads every VCF in the job's output list into memory, copies
 * each file to its slot under the job folder and binds that file to the params at the same index.
 * execute runs an EffectPredictor for each params entry and keeps its output records. afterStep
 * writes those records over the copied files and publishes the path list as the job's output VCF
 * list. The methods must run in that order, because they share params, entries, inputVCFForStep
 * and outPutFilePath by index.
 */
package com.telvizo.mutation.steps;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.job.AnalysisType;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.BamUtil;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.TrioSureCallDataFile;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.variants.Algorithms.EffectPredictor;
import com.telvizo.variants.Algorithms.params.EffectPredictorParams;
import com.telvizo.variants.Algorithms.params.MutationCategorizerParameters;
import com.telvizo.variants.effects.SureCallEffectsCommand;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class SnpEffectStep extends BasicStep {
	private static Logger objLogger = Logger.getLogger(SnpEffectStep.class.getName());

        /**
         * Output VCF paths, one per loaded VCF and aligned by index with entries; writeVCF writes
         * to them and afterStep hands them to the job arguments.
         */
        private List<String> outPutFilePath;

	/**
	 * Built in beforeStep; its size sets how many predictor runs execute makes.
	 */
	private List<EffectPredictorParams> params = null;
	private String Effects_PROPERTIES_File = "";
        /**
         * True only when no VCF from the output list was loaded; execute then passes just the file
         * path.
         */
        private boolean useFileBasedInput = false;
	private List<String> inputVCFForStep = null;
	/**
	 * In-memory records, one inner list per input VCF, replaced by the annotated records in
	 * execute.
	 */
	private List<List<VcfEntry>> entries = null;
	private List<String> vcfHeader = null;
        /**
         * Optional and set through setParamMut; when present, its categories go into every
         * predictor command.
         */
        private MutationCategorizerParameters paramMut = null;

	@Override
	public void beforeStep(StepExecution stepExecution) {

		ConsoleWriter.writeToFile(true, Messages.getMessage(150484)+ " "+ Messages.getMessage(150461));
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "beforeStep"));

		// Reloads the job arguments when none are held or the held ones report they are not
		// loaded, so the rest of the method reads complete arguments.
		if (sureCallJobArgs == null) {
			sureCallJobArgs = getSureCallJobArgs();
		}
		else if (!sureCallJobArgs.isLoaded()) {
			sureCallJobArgs = getSureCallJobArgs();
		}
		
		JobArguments jobArguments =  sureCallJobArgs.getJobArguements();		

		// Target intervals for every params entry come from the design info of these data files;
		// an empty list makes get(0) below throw, and the catch turns that into a step failure.
		ArrayList<AbstractSureCallDataFile> dataFiles = jobArguments.getSureCallDataFile().getDataList();
		try {
			String properties = sureCallJobArgs.getEffectsConfig();
			List<String> outputVcfList = sureCallJobArgs.getOutputVCFList();
				params = new ArrayList<>();
				
				/*
				 *  Note : params.get(0) is always parameter for join vcf.
				 *  Pass other params as follows: params.get(1) = params for first vcf, params.get(2) = params for second vcf and so on....
				 */
				params.add(new EffectPredictorParams(Effects_PROPERTIES_File, properties,
						sureCallJobArgs.getGenomeReference(), dataFiles.get(0).getDesignInfo().get("targetIntervalsFilePath").toString()));
				
				// Check for joint vcfs only for tumor_normal, trio prepared using TUMOR or FATHER or MOTHER or CHILD sample
				// Single sample or CytoSeq prepared using only single sample
                                if (jobArguments.getAnalysisType() != AnalysisType.SINGLE_SAMPLE &&
				    jobArguments.getAnalysisType() != AnalysisType.CYTOSEQ) {
                                        // Index 0 holds the joint VCF parameters; one more per
                                        // sample VCF that the caller wrote after it. For example,
                                        // a trio caller with per-sample VCFs gives 4 params, the
                                        // pedigree caller (joint VCF only) 1.
                                        for(int i=0;i<dataFiles.size() && i + 1 < outputVcfList.size();i++){
                                                // Per-sample entry i sits at params index i + 1 and
                                                // uses the target intervals of data file i; with
                                                // three data files and four output VCFs the loop
                                                // runs for i = 0, 1 and 2.
                                                params.add(new EffectPredictorParams(Effects_PROPERTIES_File, properties,
                                                                sureCallJobArgs.getGenomeReference(), dataFiles.get(i).getDesignInfo().get("targetIntervalsFilePath").toString()));
                                        }
                                }
		
			
			String output = sureCallJobArgs.getJobFolderPath();
			// Takes the loading path when no entries or header are held; execute then reads from
			// the lists filled here.
			if (entries == null || entries.isEmpty() || vcfHeader == null || vcfHeader.isEmpty()) {
			    useFileBasedInput = true;
                            outPutFilePath = new ArrayList<>();
                            // Slot 0 is the joint output, named after the first sample ID; for
                            // analysis type 2 the list becomes [ID.vcf, CHILD.vcf, FATHER.vcf,
                            // MOTHER.vcf] before trimming.
                            outPutFilePath.add(output + File.separator + sureCallJobArgs.getSampleInfo().get(0).getSampleID() + ".vcf");
                            int analysisType = sureCallJobArgs.getAnalysisType();
                            if(analysisType == 1) // PairedVariantCalling
                            {
                                outPutFilePath.add(output + File.separator + "TUMOR" + ".vcf");
                                outPutFilePath.add(output + File.separator + "MATCHED_NORMAL" + ".vcf");
                            }
                            if(analysisType == 2) // TrioVariantCalling
                            {
                                outPutFilePath.add(output + File.separator + "CHILD" + ".vcf");
                                outPutFilePath.add(output + File.separator + "FATHER" + ".vcf");
                                outPutFilePath.add(output + File.separator + "MOTHER" + ".vcf");
                            }
                            if(analysisType == 3) // SimpleVariantCalling
                            {
                                outPutFilePath.add(output + File.separator + "SAMPLE" + ".vcf");
                                outPutFilePath.add(output + File.separator + "CONTROL" + ".vcf");
                            }
                            // Only the slots of the VCFs the caller wrote.
                            while (outPutFilePath.size() > outputVcfList.size())
                                outPutFilePath.remove(outPutFilePath.size() - 1);
			    // One index shared by outputVcfList, inputVCFForStep, entries, outPutFilePath and
			    // params.
			    int i = 0;
		            entries = new ArrayList<>();
			    inputVCFForStep = new ArrayList<>();
                            for (String s : outputVcfList) {
                                   
				   // we need to load entries for each vcf file..
                                      VcfFileIterator vcf = new VcfFileIterator(s);
                                      // Set back to false as soon as one file loads. An empty
                                      // outputVcfList therefore leaves it true, and entries empty.
                                      useFileBasedInput = false;
                                      // Reads every record of the file into memory; execute and
                                      // writeVCF work on these lists, not on the file.
                                      entries.add(vcf.load());
                                      inputVCFForStep.add(s);
                                      // Copies the input to its output slot before the check
                                      // below. If outputVcfList has more files than outPutFilePath has
                                      // slots, this throws IndexOutOfBounds, and the outer catch
                                      // fails the step with it.
                                      FileUtils.copyFile(new File(inputVCFForStep.get(i)), new File(outPutFilePath.get(i)));
				      // Runs after the copy and only logs, so a failed check does not stop the
				      // loop.
				      if (inputVCFForStep == null || inputVCFForStep.isEmpty() || !BamUtil.checkFile(inputVCFForStep.get(i)))
					{
                                             ConsoleWriter.writeToFile(true, Messages.getMessage(150976)+ " "+ Messages.getMessage(150978));
                                             objLogger.error(PipelineUtil.getDebugMsg(1131, "need either VCf entries or vcf file"), new Exception("need either VCf entries or vcf file"));
					}
			            // Relies on outputVcfList and params being aligned by index. If outputVcfList is
			            // longer than params, this throws.
			            params.get(i).setInputVCF(s);
                                    i++;
                            }
                    }
			
				
			
		} catch (Exception e) {
                    // Any failure here, including an index mismatch between the lists, becomes an
                    // IllegalStateException, so the step fails before execute runs.
                    objLogger.error(PipelineUtil.getDebugMsg(1131, "could not make effects parameters"), e);
                    throw new IllegalStateException("could not make effects parameters", e);
		} 
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "beforeStep"));
	}

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "execute"));
		boolean status = true;
		int count = 0;
		try {
                    // count follows the loop position, so params.get(count) is the same object as
                    // param; count also indexes the entry and input lists filled in beforeStep.
                    for(EffectPredictorParams param : params){
			    EffectPredictor effect = new EffectPredictor(params.get(count));
                            SureCallEffectsCommand cm = effect.getCommand();
                            if(paramMut != null) {
                            cm.setCategories(paramMut.getCategories());
                            }
                            

                            effect.setCommand(cm);
			    // On the in-memory path the predictor gets the loaded records as well as the path;
			    // on the file path it gets only the path.
			    if(!useFileBasedInput) {
                            effect.setEntries(entries.get(count));
                            effect.setInput(inputVCFForStep.get(count));
                            param.setInputVCF(inputVCFForStep.get(count));
			    } else {
			    effect.setInput(inputVCFForStep.get(count));
                            param.setInputVCF(inputVCFForStep.get(count));
			    }
			    effect.PreProcess();
			    effect.Process();
			    // Keeps the predictor's annotated records in the same slot, so afterStep writes
			    // the result rather than the input.
			    entries.set(count, effect.getEntries());
                            count++;
                    }
		} catch (FileNotFoundException e){
			e.printStackTrace();
			objLogger.error("could not find file ");
			throw e;
		} catch (IOException e){
			e.printStackTrace();
			objLogger.error("could not access file ");
			throw e;

		} catch (InterruptedException e) {
			e.printStackTrace();
			objLogger.error("interrupted ");
			throw e;
		}
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "SNP Effect step"));
		if (status) {
			return RepeatStatus.FINISHED;
		} else {
			throw new Exception("Before step in  Snp Effect failed");
		}

	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		try {
                    // A write failure is logged and reported on the console, and the step
                    // fails.
                    writeVCF();
                    
		} catch (Throwable e) {
                        objLogger.error("unable to write VCF", e);
			ConsoleWriter.writeToFile(true, Messages.getMessage(150980));
			return ExitStatus.FAILED;
		}
                        // Trio outputs: swap the entries at index 2 and 3 (when per-sample VCFs were written)
                        if (sureCallJobArgs.getJobArguements().getSureCallDataFile() instanceof TrioSureCallDataFile
                                && outPutFilePath.size() > 3) {
                            String temp = outPutFilePath.get(2);
                            outPutFilePath.set(2, outPutFilePath.get(3));
                            outPutFilePath.set(3, temp);
                        }
                        // Later steps read these paths as the job's VCF outputs. The swap above
                        // reorders only this list, after the files are written, so a trio list
                        // [ID, CHILD, FATHER, MOTHER] becomes [ID, CHILD, MOTHER, FATHER].
                        sureCallJobArgs.setOutputVCFList(outPutFilePath);

		ConsoleWriter.writeToFile(true, Messages.getMessage(150484) + " "+ Messages.getMessage(150462));
                return ExitStatus.COMPLETED;

	}

	/**
	 * Writes entries.get(k) to outPutFilePath.get(k) for each k, overwriting the copies made in
	 * beforeStep. The header comes from the first record's file iterator and is written once,
	 * before the first record, so an empty record list gives an empty file with no header.
	 */
	private void writeVCF() throws IOException{
            int counter = 0;
            for(List<VcfEntry> vcf : entries){
		boolean writeHeader = true;
                
                BufferedWriter writer = new BufferedWriter(new FileWriter(outPutFilePath.get(counter)));
		for (VcfEntry ve : vcf) {

			if (writeHeader) {
				writer.write(vcf.get(0).getVcfFileIterator().getHeader());
				writer.write("\n");
				writeHeader = false;
			}
                        // Each record is serialized by its own toString, one per line.
                        writer.write(ve.toString()+ "\n");
                    }
                    
		writer.flush();
		writer.close();
                counter++;
              }
	}
	

	public String getEffects_PROPERTIES_File() {
		return Effects_PROPERTIES_File;
	}

	public void setEffects_PROPERTIES_File(String effects_PROPERTIES_File) {
		Effects_PROPERTIES_File = effects_PROPERTIES_File;
	}

	public List<List<VcfEntry>> getEntries() {
		return entries;
	}

	public void setEntries(List<List<VcfEntry>> entries) {
		this.entries = entries;
	}

	public MutationCategorizerParameters getParamMut() {
		return paramMut;
	}

	public void setParamMut(MutationCategorizerParameters paramMut) {
		this.paramMut = paramMut;
	}
        
        public List<String> getOutPutFilePath() {
            return outPutFilePath;
        }

        public void setOutPutFilePath(List<String> outPutFilePath) {
            this.outPutFilePath = outPutFilePath;
        }


}
