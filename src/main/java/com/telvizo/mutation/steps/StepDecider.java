/*
 * Decides a flow transition by reading the configured key from the job's execution context and
 * mapping its value to COMPLETED or FAILED.
 */
package com.telvizo.mutation.steps;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.job.flow.FlowExecutionStatus;
import org.springframework.batch.core.job.flow.JobExecutionDecider;

public class StepDecider implements JobExecutionDecider {
	private String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public FlowExecutionStatus decide(JobExecution jobExecution, StepExecution stepExecution) {
		Object obj = jobExecution.getExecutionContext().get(key);

		// Only a value whose trimmed text reads as true, in any letter case, gives COMPLETED. A
		// missing key, blank text or any other text such as "yes" gives FAILED.
		if (obj != null && !obj.toString().trim().isEmpty() && Boolean.valueOf(obj.toString().trim())) {
			return FlowExecutionStatus.COMPLETED;
		} else {
			return FlowExecutionStatus.FAILED;
		}
	}
}
