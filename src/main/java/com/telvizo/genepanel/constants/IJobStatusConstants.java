package com.telvizo.genepanel.constants;

/**
 * Job status numbers and the status text stored for them (the same words PipelineJobListener
 * writes into job.properties).
 */
public interface IJobStatusConstants {

	int QUEUED = 0;
	int COMPLETED = 1;
	int RUNNING = 2;
	int FAILED = 3;

	/**
	 * The status text of the number; an unknown number answers the number itself.
	 */
	static String getStatus(int statusId) {
		switch (statusId) {
		case QUEUED:
			return "Queued";
		case COMPLETED:
			return "Completed";
		case RUNNING:
			return "Running";
		case FAILED:
			return "Failed";
		default:
			// An unknown number such as 7 answers "7", never null, so display code needs no check.
			return String.valueOf(statusId);
		}
	}
}
