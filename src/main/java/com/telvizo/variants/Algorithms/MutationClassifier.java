/*
 * Builds the argument list for one of two Windows batch scripts and starts it as a separate
 * process through the inherited startProcess, with getArguments exposing the list. Each public
 * call replaces args before starting, so the list belongs to the latest call. The output path is
 * the output directory, a backslash, the output name, an underscore and the input's name after its
 * last backslash.
 */
package com.telvizo.variants.Algorithms;

import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.mutation.steps.AbstractExecuteStepInNewProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;

public class MutationClassifier extends AbstractExecuteStepInNewProcess
		implements Tasklet {

	private static Logger objLogger = Logger
			.getLogger(MutationClassifier.class.getName());

	private List<String> args = new ArrayList<String>();

	public void FilterbyRegion(final String inputFile,
			final String region_file, final String outFileName,
			final String outputDirectory, final boolean captured_region) {

		this.args = new ArrayList<String>();

		final File vcfFile = new File(inputFile);
		final String inputFilePath = vcfFile.getAbsolutePath();
		// When the input file does not exist, args stays empty but startProcess is still called.
		if (vcfFile.exists()) {

			final String filterVcfPath = outputDirectory + "\\"
					+ outFileName
					+ "_"
					+ inputFilePath.substring(
							inputFilePath.lastIndexOf("\\") + 1,
							inputFilePath.length());

			// The script receives the input VCF, the region file and the output path, in that
			// order.
			this.args.add("intervals.bat");
			this.args.add(inputFile);
			this.args.add(region_file);
			this.args.add(filterVcfPath);

		}

		startProcess();
		/**
		 * Adding logger info.
		 */
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "execute"));

	}

	public void getCategory1(final String inputFile,
			final String outFileName, final String outputDirectory,
			final boolean captured_region) {

		this.args = new ArrayList<String>();

		final File vcfFile = new File(inputFile);
		final String inputFilePath = vcfFile.getAbsolutePath();
		if (vcfFile.exists()) {

			// For example, input H:\temp\t2_snpEff_output.vcf, name category1 and directory
			// H:\temp give H:\temp\category1_t2_snpEff_output.vcf; a path with no backslash
			// contributes its whole text.
			final String filterVcfPath = outputDirectory + "\\"
					+ outFileName
					+ "_"
					+ inputFilePath.substring(
							inputFilePath.lastIndexOf("\\") + 1,
							inputFilePath.length());

			this.args.add("category1.bat");
			this.args.add(inputFile);
			this.args.add(filterVcfPath);

		}

		startProcess();
		/**
		 * Adding logger info.
		 */
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "execute"));

	}

	public String getClassName() {

		return MutationClassifier.class.getSimpleName();
	}

	public File getWorkingDir() {

		// The directory the JVM was started in, from the user.dir system property.
		return new File(System.getProperty("user.dir"));
	}

	public static void main(final String[] args) {

		final MutationClassifier obj = new MutationClassifier();

		obj.getCategory1(
				"H:\\temp\\t2_snpEff_output.vcf",
				"category1", "H:\\temp", true);

	}

	@Override
	public List<String> getArguments() {
		return this.args;
	}

	/**
	 * Does no work here; the scripts run only through FilterbyRegion and getCategory1.
	 */
	@Override
	public RepeatStatus execute(final StepContribution contribution,
			final ChunkContext chunkContext) throws Exception {
		return null;
	}

}
