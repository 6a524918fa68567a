package com.telvizo.mutation.steps;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.variants.Algorithms.Algorithm;
import com.telvizo.variants.Algorithms.params.MutationFilterParams;
import com.telvizo.variants.Algorithms.params.SNPCallerParameters;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * 
 *         <h3>Description:</h3> <blockquote>
 * 
 *         This class implements {@link Tasklet} of Spring. During Job Execution
 *         the execute method will be called eventually to perform a single unit
 *         of work.
 * 
 *         </blockquote>
 */
public class FilteringStep extends BasicStep {

	/**
	 * Logger object to write log
	 */
	private static Logger objLogger = Logger.getLogger(FilteringStep.class
			.getName());

	private MutationFilterParams params = null;
	private String jobID;
	private boolean doNothing = false;

	/**
	 * Parameters of the caller, taken from it in setCaller.
	 */
	private SNPCallerParameters snpPar = null;
	/**
	 * The list of {@link VcfEntry} to be called.
	 */
	private List<VcfEntry> entries = null;

	/**
	 * The VCF header.
	 */
	private String outputVCFHeader = null;
	
	private Algorithm<?, ?> caller;

	/**
	 * to retrieve callers details.
	 * 
	 * @return the caller
	 */
	public Algorithm<?, ?> getCaller() {
		return caller;
	}

	/**
	 * @param caller
	 *            the caller to set
	 */
	public void setCaller(Algorithm<?, ?> caller) {
		this.caller = caller;
		// This cast throws ClassCastException unless the caller's parameters are
		// SNPCallerParameters, and it throws NullPointerException on a null caller.
		this.snpPar = (SNPCallerParameters) this.caller.getParameters();
	}

	@Override
	public void beforeStep(StepExecution stepExecution) {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "beforeStep"));

		// The start and end console messages bracket the step. Their text comes from message ids
		// 150461 and 150462.
		ConsoleWriter.writeToFile(true, Messages.getMessage(150483) + " "
				+ Messages.getMessage(150461));

		objLogger.debug(PipelineUtil.getDebugMsg(1131, "beforeStep"));

	}

	/**
	 * Executes the filtering step.
	 * 
	 * @return RepeatStatus.FINISHED always
	 */
	public RepeatStatus execute(StepContribution contribution,
			ChunkContext chunkContext) throws Exception {

		objLogger.debug(PipelineUtil.getDebugMsg(1130, "execute"));

		objLogger.debug(PipelineUtil.getDebugMsg(1131, "Filtering"));

		// No filtering happens here; the step only logs and finishes. The parameter, entry and
		// header fields are set but never read in this class.
		return RepeatStatus.FINISHED;
	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		ConsoleWriter.writeToFile(true, Messages.getMessage(150483) + " "
				+ Messages.getMessage(150462));
		return ExitStatus.COMPLETED;
	}

	/**
	 * @return the entries
	 */
	public List<VcfEntry> getEntries() {
		return entries;
	}

	/**
	 * @param entries
	 *            the entries to set
	 */
	public void setEntries(List<VcfEntry> entries) {
		this.entries = entries;
	}

	/**
	 * @return the outputVCFHeader
	 */
	public String getOutputVCFHeader() {
		return outputVCFHeader;
	}

	/**
	 * @param outputVCFHeader
	 *            the outputVCFHeader to set
	 */
	public void setOutputVCFHeader(String outputVCFHeader) {
		this.outputVCFHeader = outputVCFHeader;
	}
}
