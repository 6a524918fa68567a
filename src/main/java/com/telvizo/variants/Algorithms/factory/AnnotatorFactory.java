package com.telvizo.variants.Algorithms.factory;

import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.GenomeBuildUtil;
import com.telvizo.mutation.steps.annotations.AnnotationVersionHolder;
import com.telvizo.mutation.steps.annotations.IAnnotator;
import com.telvizo.mutation.steps.annotations.IAnnotatorHolder;
import com.telvizo.mutation.steps.annotations.TrackFileAnnotator;
import com.telvizo.mutation.steps.annotations.VcfFileAnnotator;
import com.telvizo.variants.Algorithms.AnnotatorForFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Hands out the annotators of a job: the file annotator for categorization, the annotators of the
 * selected annotation version's files, and the track annotator of a selected track. One factory
 * serves the whole program; each file is read once and its annotator shared.
 */
public class AnnotatorFactory {

	/**
	 * The shared instance is created on first use by getInstance.
	 */
	private static AnnotatorFactory instance;

	/**
	 * The version holder is always the first holder in this list.
	 */
	private final List<IAnnotatorHolder> annotatorHolderList = new ArrayList<IAnnotatorHolder>();

	private final AnnotationVersionHolder versionHolder = new AnnotationVersionHolder();

	private final Map<String, IAnnotator> annotators = new HashMap<String, IAnnotator>();

	/**
	 * A factory built directly has its own cache, separate from the shared instance.
	 */
	public AnnotatorFactory() {
		annotatorHolderList.add(versionHolder);
	}

	public static synchronized AnnotatorFactory getInstance() {
		if (instance == null) {
			instance = new AnnotatorFactory();
		}
		return instance;
	}

	/**
	 * Every type gives a new AnnotatorForFile each call, which is not cached.
	 */
	public com.telvizo.variants.Algorithms.IAnnotator getAnnotatorInstance(AnnotatorType type) {
		switch (type) {
		case ELASTIC_SEARCH_ANNOTATOR:
		default:
			return new AnnotatorForFile();
		}
	}

	/**
	 * Keeps the job whose selected annotation version the annotators read.
	 */
	public synchronized void initilizeAnnotatorHolder(JobArguments jobArguments) {
		// A null job, or a blank or missing version, clears the version folder. Later name lookups
		// then find only direct paths.
		Object version = jobArguments == null ? null
				: jobArguments.getSureCallDataFile().getAnalysisMethod().getParamHashMap().get(IParameters.SELECTED_VERSION_OF_ANNOTATIONS);
		versionHolder.setVersionFolder(version == null || version.toString().trim().isEmpty() ? null : new File(version.toString()));
	}

	public List<IAnnotatorHolder> getAnnotatorHolderList() {
		return annotatorHolderList;
	}

	/**
	 * The annotator of an annotation file: a path to a file, or a file name in the selected
	 * annotation version folder. A VCF file annotates from its INFO fields, any other file is read
	 * as a table of regions.
	 *
	 * @return the annotator, or null when there is no such file
	 */
	public synchronized IAnnotator getAnnotatorFor(String fileName) {
		if (fileName == null || fileName.trim().isEmpty()) {
			return null;
		}
		File file = new File(fileName);
		// An existing path wins over a file of the same name in the version folder.
		if (!file.isFile()) {
			File folder = versionHolder.getVersionFolder();
			if (folder == null) {
				return null;
			}
			file = new File(folder, fileName);
			if (!file.isFile()) {
				return null;
			}
		}
		// The cache key is the absolute path, so relative and absolute names share one annotator.
		String key = file.getAbsolutePath();
		IAnnotator annotator = annotators.get(key);
		if (annotator == null) {
			// The ".vcf" test ignores case. Any other name, ".vcf.gz" included, is read as a
			// region table.
			annotator = file.getName().toLowerCase().endsWith(".vcf") ? new VcfFileAnnotator(key) : new TrackFileAnnotator(key, null);
			annotators.put(key, annotator);
		}
		return annotator;
	}

	/**
	 * The annotator of the track named in the properties: the file "&lt;track&gt;.bed" in the track
	 * folder (both may be given per genome build, "build::value"), giving the selected columns
	 * (comma separated; all when none are named).
	 *
	 * @return the annotator, or null when the track file is not there
	 */
	public synchronized IAnnotator getTrackAnnotator(Properties trackDetails) {
		if (trackDetails == null) {
			return null;
		}
		String build = trackDetails.getProperty("GENOME_BUILD");
		String track = GenomeBuildUtil.getValueForGenomeBuild(trackDetails.getProperty(IParameters.SELECTED_TRACK_FOR_ANNOTATIONS), build);
		String folder = GenomeBuildUtil.getValueForGenomeBuild(trackDetails.getProperty(IParameters.SELECTED_TRACK_FOLDER_PATH_FOR_ANNOTATIONS), build);
		String columns = trackDetails.getProperty(IParameters.SELECTED_TRACK_COLUMNS_FOR_ANNOTATIONS);
		if (track.isEmpty() || folder.isEmpty()) {
			return null;
		}
		// ".bed" is added only when missing, so "genes" and "genes.bed" name the same file.
		File file = new File(folder, track.endsWith(".bed") ? track : track + ".bed");
		if (!file.isFile()) {
			return null;
		}
		// The column text is part of the key, so each column selection gets its own annotator.
		// "a,b" and "a, b" are distinct keys.
		String key = file.getAbsolutePath() + "|" + columns;
		IAnnotator annotator = annotators.get(key);
		if (annotator == null) {
			List<String> selected = new ArrayList<String>();
			if (columns != null) {
				// Blank names are skipped. An empty list means all columns.
				for (String column : Arrays.asList(columns.split(","))) {
					if (!column.trim().isEmpty()) {
						selected.add(column.trim());
					}
				}
			}
			annotator = new TrackFileAnnotator(file.getAbsolutePath(), selected);
			annotators.put(key, annotator);
		}
		return annotator;
	}
}
