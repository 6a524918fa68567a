/*
 * Checks that DBAnnotator reads the tables in the annotation version folder named by the analysis
 * method's parameters. It should expose the columns after chrom, start and end as its column
 * names, and answer a "chrom:start:end" key with those columns' values from the rows the region
 * overlaps. The folder reaches the annotator only through the data file held by the job arguments.
 */
package com.telvizo.mutation.steps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.telvizo.genepanel.entities.AnalysisMethod;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.AlignedSingleSureCallDataFile;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.variants.Algorithms.factory.AnnotatorFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBAnnotatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void regionsGetTheValuesOfTheSelectedVersionFiles() throws Exception {
		File version = tmp.newFolder("Annotations_v2");
		// Both rows cover position 155 (100–200 and 150–160), so the lookup below expects a single
		// gene value and both mutations joined by a comma.
		Files.write(new File(version, "cosmic_v2.txt").toPath(), Arrays.asList(
				"chrom\tstart\tend\tgene\tmutation",
				"chr1\t100\t200\tKRAS\tG12D",
				"chr1\t150\t160\tKRAS\tG13D"));

		AnalysisMethod method = new AnalysisMethod();
		method.getParamHashMap().put(IParameters.VERSION_OF_ANNOTATIONS_FLAG, "true");
		// The flag turns versioned annotations on, and the path names the folder whose files are
		// read.
		method.getParamHashMap().put(IParameters.SELECTED_VERSION_OF_ANNOTATIONS, version.getAbsolutePath());
		AlignedSingleSureCallDataFile dataFile = new AlignedSingleSureCallDataFile();
		dataFile.setAnalysisMethod(method);
		JobArguments jobArguments = new JobArguments();
		jobArguments.setSureCallDataFile(dataFile);
		SureCallJobArguements sureCallJobArgs = new SureCallJobArguements();
		sureCallJobArgs.setJobArguements(jobArguments);

		DBAnnotator annotator = new DBAnnotator(1, new AnnotatorFactory(), sureCallJobArgs);

		assertArrayEquals(new String[] { "gene", "mutation" }, annotator.getColumnNameList());
		assertArrayEquals(new String[] { "KRAS", "G12D,G13D" }, annotator.getAnnotation("chr1:155:155"));
		// A chromosome with no rows gives one null per column, not a null array.
		assertArrayEquals(new String[] { null, null }, annotator.getAnnotation("chr2:155:155"));
		// A key without its end part answers null.
		assertNull(annotator.getAnnotation("chr1:155"));
	}
}
