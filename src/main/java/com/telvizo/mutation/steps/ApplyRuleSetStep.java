/*
 * When the job's analysis parameters turn on a rule-set filter, reads a rule-set file from the job
 * folder and applies its rules to the job's output segments file and output VCF file. beforeStep
 * loads the flag, template name and rule-set name, and execute relies on them. Segment entries go
 * through suppression, and VCF entries go through suppression, recategorization and transcript
 * change on one shared list. Each file is rewritten in place after the original is renamed aside.
 * The result maps then go to the job audit file and a console summary, and the rule-set name is
 * stored in the job properties.
 */
package com.telvizo.mutation.steps;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.annotation.util.SurecallAnnotationUtil;
import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.genepanel.constants.ApplicationConfig;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.util.RuleSetAuditUtil;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.mutation.entities.CNVEntry;
import com.telvizo.mutation.entities.SegmentsFileIterator;
import com.telvizo.ruleSet.CNVSupresser;
import com.telvizo.ruleSet.ImportRuleSetForAnalysis;
import com.telvizo.ruleSet.SNPVariantSupresser;
import com.telvizo.ruleSet.TransriptSetter;
import com.telvizo.ruleSet.VariantRecategorizor;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.utils.ExtendedList;
import com.telvizo.utils.ExtendedProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.launch.support.CommandLineJobRunner;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Step Implementation to apply rule set
 *
 */
public class ApplyRuleSetStep extends BasicStep {

	private static Logger objLogger = Logger.getLogger(ApplyRuleSetStep.class.getName());

	/**
	 * Points to <ruleSetName>.bed inside the job folder; it is set only when the filter flag is
	 * true.
	 */
	private File ruleSetFile;

	private String jobFolder;

	/**
	 * Stays null when RULE_SET_FILTER_FLAG is absent; execute treats null the same as false and
	 * then does nothing but return.
	 */
	private Boolean ruleSetFilter;
	/**
	 * Passed to the recategorization step as the template the new categories are applied for.
	 */
	private String templateName;
	private String userName;
	private String userDomain;
	private String ruleSetName;

	/**
	 * Captures user, job folder and rule-set settings for execute; createCategorizationRules runs
	 * first, whatever the flag says.
	 */
	@Override
	public void beforeStep(StepExecution stepExecution) {
		JobArguments jobArguments = sureCallJobArgs.getJobArguements();
		SurecallAnnotationUtil.createCategorizationRules(sureCallJobArgs);
		userName=jobArguments.getUserName();
		userDomain=jobArguments.getUserDomain();
		jobFolder=jobArguments.getJobFolder();
		ExtendedProperties jobMap = jobArguments.getSureCallDataFile()
				.getAnalysisMethod().getParamMap();
		if (jobMap.get("RULE_SET_FILTER_FLAG") != null) {
			// Boolean.parseBoolean gives true only for "true" in any letter case, so any other
			// value turns the filter off.
			ruleSetFilter = Boolean.parseBoolean(jobMap.get(
					"RULE_SET_FILTER_FLAG").toString());
		}
		if(ruleSetFilter!=null && ruleSetFilter){
			// When the flag is on, TEMPLATE_NAME and RULE_SET_VALUE must both be present, since
			// toString is called on them directly.
			templateName = jobMap.get("TEMPLATE_NAME").toString();
			ruleSetName = jobMap.get("RULE_SET_VALUE").toString();
			ruleSetFile=new File(jobFolder, ruleSetName +".bed");
		}



	}

	/**
	 * Does all its work in one call and returns FINISHED whether or not the filter ran.
	 */
	public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) throws Exception {
		if(ruleSetFilter!=null && ruleSetFilter){
			ConsoleWriter.writeToFile(true,Messages.applyPattern(152391, new Object[]{ruleSetName}));
			//Read the rule Set File
			ImportRuleSetForAnalysis ruleSetReader=new ImportRuleSetForAnalysis();
			ruleSetReader.readRuleSetFile(ruleSetFile);
			//Get the output CNV Bed File
			List outputCNVList=sureCallJobArgs.getOutputCNVList();
			File outputCNVBedFile=null;
			if(outputCNVList!=null && !outputCNVList.isEmpty())
			{
				// Only the first entry of each output list is reviewed; an empty or null list
				// leaves the file null and its section is skipped.
				outputCNVBedFile=new File((String) outputCNVList.get(0));
			}
			//Get the output Vcf File
			ExtendedList outputVCFList=sureCallJobArgs.getOutputVCFList();
			File outputVcfFile=null;
			if(outputVCFList!=null && !outputVCFList.isEmpty())
			{
				outputVcfFile=new File(outputVCFList.get(0));
			}

			List<StreamBed> cnvsEntry = null;
			List<VcfEntry> vcfEntries = null;

			Map<StreamBed, String> suppressionMap = null;
			Map<VcfEntry, String> vcfSuppressionMap = null;
			Map<VcfEntry, String> vcfReCategorizeMap = null;
			Map<VcfEntry, Integer> vcfChangeTranscriptMap = null;
			// For pair CNV analyses the segment review below is skipped and only the VCF is
			// processed.
			boolean isPairCNV =	findIsPairCNVAnalysis();
			System.out
					.println("********** ispaircnv "+isPairCNV);
			//Review the CNV Bed First
			if(outputCNVBedFile!=null && outputCNVBedFile.exists() && !isPairCNV){
				SegmentsFileIterator cnvFileIterator= new SegmentsFileIterator(outputCNVBedFile.getAbsolutePath(),true);
				cnvFileIterator.setAIOCNVENtry(false);
				cnvFileIterator.setPairCNVSegFile(isPairCNV);
				cnvsEntry = new ArrayList<>();
				if(cnvFileIterator.ready()){
					while (cnvFileIterator.hasNext()) {
						StreamBed cnvEntry = (StreamBed) cnvFileIterator.next();
						cnvsEntry.add(cnvEntry);

					}
				}
				CNVSupresser cnvSupressor = new CNVSupresser(
						cnvsEntry,
						ruleSetReader.getCnvAutoSuppress(),
						ruleSetReader.getCnvSelectedTrackName(),
						ruleSetReader.getCnvSelectedTrackFile(),
						ruleSetReader.getOverlapPercentage(),
						ruleSetReader.isConsiderTypeColumn()

						);
				// The returned map holds one suppression value per suppressed segment; the segment
				// file is rewritten only when it is non-empty.
				suppressionMap = cnvSupressor.applySupression(true);
				//Write the Output To the file
				writeResultsToSegmentsFile(outputCNVBedFile,suppressionMap,cnvsEntry,isPairCNV);
			}
			//Review the Vcf
			if(outputVcfFile!=null && outputVcfFile.exists()){
				VcfFileIterator vcfFileIterator=new VcfFileIterator(outputVcfFile.getAbsolutePath());
				vcfEntries = new ArrayList<>();
				// Holds the raw header text so that the rewritten VCF keeps the same header as the
				// input.
				String headerLines="";
				if(vcfFileIterator.ready()){
					//Consume the header, up to and including the column header line
					if(vcfFileIterator.ready()){
						String line;
						// Copies lines until the column header, e.g. two "##" lines then
						// "#CHROM..." gives three header lines; the loop stops before copying the
						// "#CHROM" line, so it is added below.
						while ((line = vcfFileIterator.readLine()) != null
								&& !line.startsWith("#CHROM\tPOS\tID\tREF\tALT\tQUAL")) {
							headerLines+=(line+"\n");
						}
						// A null line means the file ended without a column header, so nothing
						// more is appended.
						if(line!=null){
							headerLines+=(line+"\n");
						}
					}
					// Entries are parsed only after the header has been read, all into one list
					// that the three rule steps below share.
					while (vcfFileIterator.hasNext()) {
						VcfEntry vcfEntry = vcfFileIterator.next();
						vcfEntries.add(vcfEntry);
					}
					vcfFileIterator.close();
				}
				//Call the Vcf Suppression
				SNPVariantSupresser variantSupressor=new SNPVariantSupresser(
						vcfEntries,
						ruleSetReader.getVariantAutoSuppress(),
						ruleSetReader.getSnpSelectedTrackName(),
						ruleSetReader.getSnpSelectedTrackFile(),
						ruleSetReader.getOverlapPercentage()
						);
				vcfSuppressionMap = variantSupressor.applySupression(false);
				//Recategorize
				VariantRecategorizor vatrecat=new VariantRecategorizor(vcfEntries,ruleSetReader.getReCategorizationRuleVariants(),ruleSetReader.isConsiderOldCategory());
				// Runs on the same entry objects as the suppressor, so the two result maps can
				// share keys.
				vcfReCategorizeMap = vatrecat.apply(templateName);

				TransriptSetter transcriptSetter =new TransriptSetter(vcfEntries,ruleSetReader.getChangeTranscriptRuleVariants());
				vcfChangeTranscriptMap =transcriptSetter.apply();
				//Write the output to the file
				writeSnpResultsToFile(outputVcfFile,vcfSuppressionMap,vcfReCategorizeMap,vcfChangeTranscriptMap,vcfEntries,headerLines);
			}

			//write the CNV and SNP variants text to audit file.
			RuleSetAuditUtil.writeToJobAuditFile(jobFolder, ruleSetName, suppressionMap, vcfSuppressionMap, vcfReCategorizeMap,vcfChangeTranscriptMap,userDomain,userName);

			// The summary counts suppressed segments, suppressed variants and recategorized
			// variants; if only transcripts changed, the no-change message is written.
			if((suppressionMap!=null && !suppressionMap.isEmpty()) || (vcfSuppressionMap!=null && !vcfSuppressionMap.isEmpty()) || (vcfReCategorizeMap!=null && !vcfReCategorizeMap.isEmpty())){
				if ((suppressionMap!=null && !suppressionMap.isEmpty())){
					ConsoleWriter.writeToFile(true,Messages.applyPattern(152392, new Object[]{suppressionMap.size()}));
				}
				if ((vcfSuppressionMap!=null && !vcfSuppressionMap.isEmpty())){
					ConsoleWriter.writeToFile(true,Messages.applyPattern(152393, new Object[]{vcfSuppressionMap.size()}));
				}
				if ((vcfReCategorizeMap!=null && !vcfReCategorizeMap.isEmpty())){
					ConsoleWriter.writeToFile(true,Messages.applyPattern(152394, new Object[]{vcfReCategorizeMap.size()}));
				}
			}else{
				ConsoleWriter.writeToFile(true,Messages.getMessage(152395));
			}
			sureCallJobArgs.getJobArguements().getJobProperties().put("APPLIED_RULESET", ruleSetName);
			ConsoleWriter.writeToFile(true,Messages.applyPattern(152396, new Object[]{ruleSetName}));
		}
		return RepeatStatus.FINISHED;
	}

	/**
	 * Adds a "Suppress" info value to each suppressed segment and rewrites the file in list order;
	 * a null or empty map leaves the file untouched.
	 */
	private void writeResultsToSegmentsFile(File outputCNVBedFile,
			Map<StreamBed, String> suppressionMap, List<StreamBed> cnvsEntry,boolean isPairCnv) throws IOException {

		if(suppressionMap!=null && !suppressionMap.isEmpty()){
			suppressionMap.entrySet().parallelStream().forEach(entry->{
				entry.getKey().updateInfo("Suppress", entry.getValue());
			});
			// The rename result is checked. The original file must move aside before the
			// FileWriter truncates that path.
			if(!outputCNVBedFile.renameTo(new File(outputCNVBedFile.getParent(), outputCNVBedFile.getName().replace(".txt", "") + "_Original.txt"))){
				throw new IOException("Could not rename " + outputCNVBedFile.getAbsolutePath());
			}
			final BufferedWriter writer = new BufferedWriter(new FileWriter(outputCNVBedFile));
			if (cnvsEntry != null) {
				cnvsEntry.stream().forEach(streamBed -> {
					try {
						// For pair entries the stored header line, when present, is written in
						// place of the entry's own text.
						if(isPairCnv){
							CNVEntry bed = (CNVEntry) streamBed;
							if(bed.getHeaderLine()==null)
							{
								writer.write(bed.write()+ "\n");
							}
							else{
								writer.write(bed.getHeaderLine() + "\n");
							}
						}
						else{
							writer.write(streamBed.toString() + "\n");
						}

						// Each line is flushed as written; an exception is printed and the loop
						// moves on, so that line is missing from the output.
						writer.flush();
					} catch (Exception e) {
						e.printStackTrace();
					}
				});
			}
			writer.flush();
			writer.close();
		}
	}

	/**
	 * Applies suppression, then transcript changes, then category values to the shared entries,
	 * and rewrites the VCF only if at least one map has content.
	 */
	private void writeSnpResultsToFile(File outputVcfFile,
			Map<VcfEntry, String> vcfSuppressionMap,
			Map<VcfEntry, String> vcfReCategorizeMap, Map<VcfEntry, Integer> vcfChangeTranscriptMap, List<VcfEntry> vcfEntries, String headerline) throws IOException {
		if(vcfSuppressionMap!=null && !vcfSuppressionMap.isEmpty()){
			vcfSuppressionMap.entrySet().parallelStream().forEach(entry->{
				entry.getKey().addInfo("Suppress",entry.getValue());
			});

		}
		if(vcfChangeTranscriptMap!=null && !vcfChangeTranscriptMap.isEmpty()){
			vcfChangeTranscriptMap.entrySet().parallelStream().forEach(entry->{
				try {
					VcfEntry variant = entry.getKey();
					// Sets the chosen primary effect index, then assignCategory recomputes the
					// category for that variant, before the recategorization values are added
					// below.
					variant.updateInfo("SEL_PRIMARY_EFF", entry.getValue().toString());
					SurecallAnnotationUtil.assignCategory(variant,0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});

		}
		if(vcfReCategorizeMap!=null && !vcfReCategorizeMap.isEmpty()){
			vcfReCategorizeMap.entrySet().parallelStream().forEach(entry->{
				entry.getKey().addInfo("Category",entry.getValue());
			});
		}
		if(isVariantsChanged(vcfSuppressionMap, vcfReCategorizeMap,vcfChangeTranscriptMap)){
			// For example, calls.vcf is moved to calls_Original.vcf before FileWriter truncates
			// the original path.
			if(!outputVcfFile.renameTo(new File(outputVcfFile.getParent(), outputVcfFile.getName().replace(".vcf", "") + "_Original.vcf"))){
				throw new IOException("Could not rename " + outputVcfFile.getAbsolutePath());
			}
			final BufferedWriter writer = new BufferedWriter(new FileWriter(outputVcfFile));
			// The header text already ends in a newline, so the entries start on their own line.
			writer.write(headerline);
			if (vcfEntries != null) {
				vcfEntries.stream().forEach(vcfEntry -> {
					try {
						writer.write(vcfEntry.toString() + "\n");
						writer.flush();
					} catch (Exception e) {
						e.printStackTrace();
					}
				});
			}
			writer.flush();
			writer.close();
		}

	}

	/**
	 * True when at least one of the three maps is non-null and non-empty.
	 */
	private boolean isVariantsChanged(Map<VcfEntry, String> vcfSuppressionMap,
			Map<VcfEntry, String> vcfReCategorizeMap,Map<VcfEntry, Integer> vcfChangeTranscriptMap) {
		return (vcfSuppressionMap!=null && !vcfSuppressionMap.isEmpty()) || (vcfReCategorizeMap!=null && !vcfReCategorizeMap.isEmpty())|| (vcfChangeTranscriptMap!=null && !vcfChangeTranscriptMap.isEmpty());
	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		return super.afterStep(stepExecution);
	}

	/**
	 * Launches the job "testApplyRuleSetJob" from /Pipeline-context.xml through Spring Batch's
	 * CommandLineJobRunner, after loading the mutation pipeline configuration and redirecting the
	 * logs.
	 */
	public static void main(String args[]) throws IOException{
		ApplicationConfig.setApplicationConfigFile("/config/mutationPipeline.properties");
		setupLogger();
		List<String> arguments = new ArrayList<String>();
		/* mandatory args are jobcontext, jobName, job launch time */
		arguments.add("/Pipeline-context.xml");
		arguments.add("testApplyRuleSetJob");
		// A distinct TIME value makes the job parameters differ on each launch, so Spring Batch
		// creates a new job instance.
		arguments.add("TIME=" + new Date().getTime());
		arguments.add("jobOutputDir=" + "\\\\fileserver.example\\CommonStorage\\WorkflowOutput\\Sample05_11Aug2018_16_08_41_942");
		try {
			CommandLineJobRunner.main(arguments.toArray(new String[arguments
			                                                       .size()]));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Points log4j at process.log and the process's stdout and stderr at output.log and error.log,
	 * all in one fixed output folder; main calls it before the job starts.
	 */
	private static void setupLogger() throws IOException, FileNotFoundException {
		String jobOutputDir = "\\\\fileserver.example\\CommonStorage\\WorkflowOutput\\Sample05_11Aug2018_16_08_41_942";
		PipelineUtil.configureLog4j2("/config/log4j2.properties","log4j.appender.MUTATION.Threshold", new File(jobOutputDir, "process.log").getAbsolutePath());
		// A PrintStream on a File creates the file or truncates it, so earlier log content is
		// lost.
		System.setOut(new PrintStream(new File(jobOutputDir, "output.log")));
		System.setErr(new PrintStream(new File(jobOutputDir, "error.log")));

	}

	/**
	 * Any exception along the parameter lookup is printed and gives false; a missing key also
	 * gives false, since parseBoolean(null) is false.
	 */
	private Boolean findIsPairCNVAnalysis() {
		Boolean isPairCNV = false;
		try {
			isPairCNV = Boolean.parseBoolean(sureCallJobArgs.getJobArguements().getSureCallDataFile().getAnalysisMethod().getParamHashMap().get(IParameters.CNV_CALLER_FLAG));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isPairCNV;
	}
}
