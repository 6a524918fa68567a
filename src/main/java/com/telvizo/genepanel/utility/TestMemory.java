/*
 * Reads the runtime's heap figures once and writes them, converted to megabytes, as one debug log
 * line.
 */
package com.telvizo.genepanel.utility;

import org.apache.log4j.Logger;

/**
 * Logs the memory the JVM uses at a point of a step.
 */
public class TestMemory {

	private static Logger objLogger = Logger.getLogger(TestMemory.class.getName());

	private static final long MB = 1024 * 1024;

	private TestMemory() {
	}

	public static void runMemoryStats(String label) {
		Runtime runtime = Runtime.getRuntime();
		long total = runtime.totalMemory();
		long free = runtime.freeMemory();
		// Used is allocated minus free; the divisions truncate, so 1,572,864 bytes logs as 1 MB.
		objLogger.debug(label + " used memory (MB): " + (total - free) / MB + ", free (MB): " + free / MB + ", total (MB): "
				+ total / MB + ", max (MB): " + runtime.maxMemory() / MB);
	}
}
