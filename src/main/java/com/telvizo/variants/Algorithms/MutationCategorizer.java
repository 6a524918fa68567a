/*
 * Runs one mutation-categorization step over a VCF whose paths and options come from a
 * MutationCategorizerParameters object. When GWAS annotation is wanted and the annotator works
 * from the file system, SnpSift annotates the input with a GWAS catalog. The intersect VCF then
 * goes to an annotator from the factory and to an Annotator pass, and SnpSift computes Ts/Tv
 * statistics into tstv. The intersect and GWAS output paths in the parameters are shared by these
 * steps, and files are copied between them so each step reads the previous one's result. main
 * calls PreProcess and runs Process only when PreProcess succeeds.
 */
package com.telvizo.variants.Algorithms;

import ca.mcgill.mcb.pcingola.snpSift.SnpSiftCmdGwasCatalog;
import ca.mcgill.mcb.pcingola.snpSift.SnpSiftCmdTsTv;

import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.BamUtil;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.variants.Algorithms.factory.AnnotatorFactory;
import com.telvizo.variants.Algorithms.factory.AnnotatorType;
import com.telvizo.variants.Algorithms.params.AnnotatorParams;
import com.telvizo.variants.Algorithms.params.Categories;
import com.telvizo.variants.Algorithms.params.IParams;
import com.telvizo.variants.Algorithms.params.MutationCategorizerParameters;
import com.telvizo.variants.effects.SureCallFilterCommand;
import com.telvizo.variants.effects.SureCallGenerateInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class MutationCategorizer implements Algorithm {
	private final String AlgoName = "MutationCategorizer";
	private static Logger objLogger = Logger.getLogger(MutationCategorizer.class.getName());

	/** All the categorization info is read from file. */
	Categories cat = null;

	/** Algorithm-specific parameters */
	private IParams params;

	/**
	 * flaggs to differentiate njews between file input and call variants
	 * directly
	 */
	private boolean useFileNotEntries = false;
	private final SureCallFilterCommand command = null;
	SureCallGenerateInputStream generated = null;
	private final float ts_tv = 0.0f;

	/**
	 * Holds the text of the SnpSift TsTv result set at the end of Process; null until a Process
	 * run reaches that step.
	 */
	private String tstv = null;
	private AnnotatorFactory annotatorFactory;
	/**
	 * Passed to the annotator in Process; set from the constructor or the setter, false by
	 * default.
	 */
	private boolean clinVarDatabaseToBeUsed = false;

	public boolean isClinVarDatabaseToBeUsed() {
		return clinVarDatabaseToBeUsed;
	}

	public void setClinVarDatabaseToBeUsed(final boolean clinVarDatabaseToBeUsed) {
		this.clinVarDatabaseToBeUsed = clinVarDatabaseToBeUsed;
	}

	public String getTstv() {
		return this.tstv;
	}

	public void setTstv(final String value) {
		this.tstv = value;
	}

	/**
	 * The cast ties this class to MutationCategorizerParameters: with any other IParams the cast
	 * throws, the error is logged and printed, and only params is kept while cat and
	 * annotatorFactory stay null.
	 */
	public MutationCategorizer(final IParams params, final AnnotatorFactory annotatorFactory,
			final boolean clinVarDatabaseToBeUsed) {

		try {
			this.params = params;
			this.cat = ((MutationCategorizerParameters) params).getCategories();
			this.annotatorFactory = annotatorFactory;
			this.clinVarDatabaseToBeUsed = clinVarDatabaseToBeUsed;
		} catch (final Exception ex) {
			objLogger.error(ex.getStackTrace());
			ex.printStackTrace();
		}
	}

	public boolean isUseFileNotEntries() {
		return this.useFileNotEntries;
	}

	public void setUseFileNotEntries(final boolean useFileNotEntries) {
		this.useFileNotEntries = useFileNotEntries;
	}

	/**
	 * Reads the parameters through getParameters, so params given to setParameters after
	 * construction are used. Returns false when there are no categories or any exception occurs;
	 * an empty input-file string only writes a message and logs, still returning true with
	 * useFileNotEntries left unchanged.
	 */
	public boolean PreProcess() {
		try {
			// we have to read the categories from the file describing the
			// categories

			final MutationCategorizerParameters params = (MutationCategorizerParameters) getParameters();
			this.cat = params.getCategories();
			if ((this.cat == null) || (this.cat.NumberofCategories() == 0)) {
				return false;
			}

			if (params.getInputFiles().isEmpty()) {
				ConsoleWriter.writeToFile(true, Messages.getMessage(150982));
				objLogger.error("Need either VCF entries or file ");
			} else {
				this.useFileNotEntries = true;
			}

			return true;
		} catch (final Exception ex) {
			objLogger.error(ex.getStackTrace());
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns true whenever no exception escapes; errors while reading properties or loading the
	 * VCF into the annotator are printed and the run goes on.
	 */
	public boolean Process() throws Exception {

		this.cat.getExpressions();
		final MutationCategorizerParameters params = (MutationCategorizerParameters) this.params;

		this.cat = params.getCategories();
		// The factory supplies the annotator, and its isAnnotateFromFilesystem flag decides
		// whether the SnpSift GWAS step, the copies between the GWAS and intersect files, and the
		// missing-catalog message happen at all.
		final IAnnotator annotator = this.annotatorFactory
				.getAnnotatorInstance(AnnotatorType.ELASTIC_SEARCH_ANNOTATOR);

		final String gwasCatalog = params.getGWASCatalog();
		final String outputSIFT = params.outputIntersectGWAS;

		// A null or empty catalog path skips GWAS annotation. Otherwise SnpSift gets the catalog
		// as first argument and the input-file string as second, reads the catalog database, and
		// writes the annotated VCF to outputIntersectGWAS.
		if ((params.getGWASCatalog() != null) && (!gwasCatalog.isEmpty())) {

			SnpSiftCmdGwasCatalog cmdGwasCatalog;
			final String[] inputArgs = new String[2];
			inputArgs[0] = gwasCatalog;
			inputArgs[1] = params.getInputFiles();

			// SnpSift is used only when annotating from the file system.
			if (annotator.isAnnotateFromFilesystem()) {
				cmdGwasCatalog = new SnpSiftCmdGwasCatalog(inputArgs);
				cmdGwasCatalog.readDb();
				cmdGwasCatalog.annotate(outputSIFT);
			}
		} else {

			// SnpSift is used only when annotating from the file system.
			if (annotator.isAnnotateFromFilesystem()) {
				ConsoleWriter.writeToFile(true,
						Messages.getMessage(150979) + " "
								+ gwasCatalog);
			}
		}

		final String inputFile = params.outputIntersectVCF;
		// in is the GWAS output path and inputVCF the intersect path; with file-system annotation
		// the GWAS output, when a catalog was given, is copied over the intersect VCF so later
		// steps read the annotated file.
		final File in = new File(outputSIFT);

		File inputVCF = new File(inputFile);

		if (annotator.isAnnotateFromFilesystem() && (gwasCatalog != null) && !gwasCatalog.isEmpty()) {
			FileUtils.copyFile(in, inputVCF);
		}

		String versionOfAnnotations = null;
		String trackForAnnotations = null;
		String trackFolderForAnnotations = null;

		final File f = new File(params.getDbNSFPFolder());
		final String tmpfldr = f.getParent();

		try {

			// Each of the three property keys is optional and a missing key leaves its value null;
			// only the annotation version is skipped when null, while the track name and folder
			// are passed on as null.
			final Properties properties = params.getProperties();

			if (properties != null) {
				final Object versionOfAnnotationsObject = properties
						.get(IParameters.SELECTED_VERSION_OF_ANNOTATIONS);
				if (versionOfAnnotationsObject != null) {
					versionOfAnnotations = versionOfAnnotationsObject.toString();
				}

				final Object trackForAnnotationsObject = properties
						.get(IParameters.SELECTED_TRACK_FOR_ANNOTATIONS);
				if (trackForAnnotationsObject != null) {
					trackForAnnotations = trackForAnnotationsObject.toString();
				}

				final Object trackFolderForAnnotationsObject = properties
						.get(IParameters.SELECTED_TRACK_FOLDER_PATH_FOR_ANNOTATIONS);
				if (trackFolderForAnnotationsObject != null) {
					trackFolderForAnnotations = trackFolderForAnnotationsObject.toString();
				}
			}

			// Boolean.valueOf yields true only for the text true in any letter case, so a missing
			// property turns overwriting off.
			final String overWriteInfoWhileAnnotatingFromTracks = PipelineUtil
					.getProperty("OVERWRITE_VALUES_WHILE_ANNOTATING_FROM_TRACKS");

			annotator.setVcfFileName(inputVCF.getAbsolutePath());
			annotator.setDesign(params.getDesignFileName());
			if (versionOfAnnotations != null) {
				annotator.setAnnotationFolder(versionOfAnnotations);
			}
			annotator.setSelectedTrackNameForAnnotation(trackForAnnotations);
			annotator.setSelectedTrackFolderPathForAnnotation(trackFolderForAnnotations);
			annotator.setClinVarDatabaseToBeUsed(this.isClinVarDatabaseToBeUsed());
			annotator.setOverwriteAnnotatedValuesFromTracks(
					Boolean.valueOf(overWriteInfoWhileAnnotatingFromTracks));

			// The VCF is loaded from the intersect path and the output is pointed at the GWAS
			// output path, which the Annotator pass below reads as its input.
			try {

				annotator.loadVCFFile();
				annotator.setOutputFile(in.getAbsolutePath());
			} catch (final IOException ioEx) {
				ioEx.printStackTrace();
			} catch (final Exception ex) {
				ex.printStackTrace();
			}

		} catch (final Exception ex) {
			ex.printStackTrace();
		}

		try {
			// Only the dbNSFP folder is given; four annotation sources are declared and GWAS use
			// is switched off for this pass.
			final AnnotatorParams annotatorParams = new AnnotatorParams(null, null,
					params.getDbNSFPFolder(), null);
			annotatorParams.setNumAnnotationSources(4);
			annotatorParams.setGwasUsable(false);
			// With gwasCatalogFile fixed at null, the else branch runs and dbNSFP is marked
			// unusable; a readable directory would instead become the dbNSFP folder.
			final String gwasCatalogFile = null;

			if ((gwasCatalogFile != null) && (BamUtil.checkFile(gwasCatalogFile))) {

				final File gwasDB = new File(gwasCatalogFile);

				if (gwasDB.isDirectory()) {
					annotatorParams.setDbNSFPFolder(gwasCatalogFile);
					annotatorParams.setDbNSFPUsable(true);
				} else {
					annotatorParams.setDbNSFPUsable(false);
				}

			} else {

				annotatorParams.setDbNSFPUsable(false);
			}

			// The Annotator reads the GWAS output path and writes to the intersect path, the
			// reverse direction of the copy made before the annotator was configured.
			annotatorParams.setOutputVCFPath(inputVCF.getAbsolutePath());

			final Annotator ant = new Annotator(annotatorParams);
			ant.setInputVCFPath(in.getAbsolutePath());
			ant.setUseFileNotEntries(true);
			ant.PreProcess();
			// When the Annotator reports success, the Ts/Tv input switches to the GWAS output;
			// otherwise it stays the intersect VCF.
			if (ant.Process()) {
				// outputVCF will be the input for the next process
				final File out = new File(params.outputIntersectVCF);
				// Without a dbNSFP pass nothing was written there, so the file annotator's output
				// (GWAS, clinical, COSMIC and gene fields) goes on as it is.
				if (annotator.isAnnotateFromFilesystem() && !annotatorParams.isDbNSFPUsable()) {
					FileUtils.copyFile(in, out);
				}
				inputVCF = new File(params.outputIntersectGWAS);
			}

			// Ts Tv
			final SnpSiftCmdTsTv cmdts = new SnpSiftCmdTsTv(new String[] { "tstv", "HOM",
					inputVCF.getAbsolutePath() });
			// A missing GWAS output (no catalog given) is printed and tstv keeps its previous
			// value; any other failure in this block is printed and rethrown.
			this.tstv = cmdts.run().toString();

		} catch (final FileNotFoundException fe) {
			fe.printStackTrace();
		}

		catch (final Exception ex) {
			ex.printStackTrace();
			throw ex;
		}

		return true;
	}

	public String getAlgoName() {
		return "MutationCategorizer";
	}

	/**
	 * Returns the category expressions held by cat, which is null when the constructor's cast
	 * failed.
	 */
	public HashMap<String, String> getOutputInfo() {
		return this.cat.getExpressions();
	}

	/**
	 * params is stored before the name check, so a rejected object still replaces the old one; the
	 * comparison ignores case and the exception is logged then rethrown.
	 */
	public void setParameters(final IParams params) throws Exception {
		try {
			// take out parameters specific for this algorithm
			this.params = params;
			if (!this.params.getAlgoName().equalsIgnoreCase(this.getAlgoName())) {
				throw new Exception("wrong parameters");
			}
		} catch (final Exception ex) {
			objLogger.error("wrong parameters for Categorizer");
			throw ex;
		}
	}

	/**
	 * Loads parameters from a properties file, builds the categorizer with no annotator factory,
	 * and runs Process only after PreProcess succeeds; any failure is printed.
	 */
	public static void main(final String[] args) {

		try {
			final MutationCategorizerParameters par = new MutationCategorizerParameters(
					"MuatationCategorizer.properties");
			final MutationCategorizer categorizer = new MutationCategorizer(par,
					null, (Boolean) null);
			if (categorizer.PreProcess()) {
				categorizer.Process();
			} else {
				throw new Exception("wrong parameters");
			}

		} catch (final Exception ex) {
			ex.printStackTrace();
		}

	}

	public IParams getParameters() {

		return this.params;
	}

	/**
	 * Results are not returned here: they are the files at the parameter paths and the tstv
	 * string.
	 */
	public Object GetOutPut() {
		return null;
	}

	/**
	 * @return the annotatorFactory
	 */
	public AnnotatorFactory getAnnotatorFactory() {
		return this.annotatorFactory;
	}

	/**
	 * @param annotatorFactory
	 *            the annotatorFactory to set
	 */
	public void setAnnotatorFactory(final AnnotatorFactory annotatorFactory) {
		this.annotatorFactory = annotatorFactory;
	}
}
