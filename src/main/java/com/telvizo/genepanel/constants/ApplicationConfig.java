package com.telvizo.genepanel.constants;

/**
 * Names the classpath resource holding the application settings that PropertyFileReaderWriter
 * and PipelineUtil read (for the pipeline: /config/mutationPipeline.properties).
 */
public class ApplicationConfig {

	private static String applicationConfigFile = "/config/mutationPipeline.properties";

	private ApplicationConfig() {
	}

	public static synchronized void setApplicationConfigFile(String configFile) {
		// A null or unchanged name is ignored, so the settings reload only when the resource
		// really changes.
		if (configFile != null && !configFile.equals(applicationConfigFile)) {
			applicationConfigFile = configFile;
			com.telvizo.genepanel.utility.PropertyFileReaderWriter.reload();
		}
	}

	public static synchronized String getApplicationConfigFile() {
		return applicationConfigFile;
	}
}
