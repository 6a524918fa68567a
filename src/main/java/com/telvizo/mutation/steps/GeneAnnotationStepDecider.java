/*
 * Decides whether the job flow continues by checking the job's analysis-method parameters.
 * decide() returns COMPLETED when findIsPairCNVAnalysis() finds any configured key whose parameter
 * value is the text "true", and FAILED otherwise. The key list and job arguments come in through
 * the setters and must be set before the flow reaches this decider.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.entities.AnalysisMethod;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.mutation.application.SureCallJobArguements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.job.flow.FlowExecutionStatus;
import org.springframework.batch.core.job.flow.JobExecutionDecider;

public class GeneAnnotationStepDecider implements JobExecutionDecider {
	
	private SureCallJobArguements sureCallJobArgs;
	
	/**
	 * Parameter names to test in order; the first one whose value parses as true ends the search.
	 */
	private ArrayList<String> keyList;

	@Override
	public FlowExecutionStatus decide(JobExecution jobExecution, StepExecution stepExecution) {
		// Any null link in the argument chain, an empty parameter map or a null key list yields
		// false, so the flow gets FAILED.
		if (findIsPairCNVAnalysis()) {
			return FlowExecutionStatus.COMPLETED;
		}else{
			return FlowExecutionStatus.FAILED;
		}
	}

	/**
	 * Method will find whether input file of job id from pair sample CNV-only of not
	 * */
	public Boolean findIsPairCNVAnalysis() {

		// Stays false unless a key matches; any exception inside the chain is printed and leaves
		// the value false.
		Boolean isPairedCNVOnly = false;
		try {
			if (null != this.getSureCallJobArgs()) {
				JobArguments jobArgs = this.getSureCallJobArgs().getJobArguements();
				if (null != jobArgs) {
					ISureCallDataFile sureCallDataFile = jobArgs.getSureCallDataFile();
					if (null != sureCallDataFile) {

						AnalysisMethod analysisMethod = sureCallDataFile.getAnalysisMethod();
						if (null != analysisMethod) {
							HashMap paramHashMap = analysisMethod.getParamHashMap();
							if (null != paramHashMap && paramHashMap.size() > 0) {

								if (getKeyList() != null) {

									Iterator iterator = getKeyList().iterator();

									while (iterator.hasNext()) {

										// Values are cast to String; a missing key gives null,
										// which parses as false, and parsing ignores case. With
										// keys ["A","B"] and map {A:"false", B:"TRUE"}, A gives
										// false and B gives true, so the result is true.
										Boolean paramValue = Boolean.valueOf(Boolean.parseBoolean( (String) paramHashMap.get((String) iterator.next())));

										if (paramValue) {
											isPairedCNVOnly = true;
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isPairedCNVOnly;
	}

	/**
	 * @return the sureCallJobArgs
	 */
	public SureCallJobArguements getSureCallJobArgs() {
		return sureCallJobArgs;
	}

	/**
	 * @param sureCallJobArgs the sureCallJobArgs to set
	 */
	public void setSureCallJobArgs(SureCallJobArguements sureCallJobArgs) {
		this.sureCallJobArgs = sureCallJobArgs;
	}

	/**
	 * @return the keyList
	 */
	public ArrayList<String> getKeyList() {
		return keyList;
	}

	/**
	 * @param keyList the keyList to set
	 */
	public void setKeyList(ArrayList<String> keyList) {
		this.keyList = keyList;
	}

}
