package com.telvizo.genepanel.job;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFileAdapter;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.utils.ExtendedHashMap;

/**
 * What a job was asked to do: its id, name and type, the analysis type, the genome build and
 * reference, the user, the job folder, the job's properties and its input data file. A job folder
 * holds them as jobInput.json, their plain JSON form (the data file written through
 * AbstractSureCallDataFileAdapter as its type and properties).
 */
public class JobArguments {

	/**
	 * The file name looked up in the job folder by generateJobArguments(File).
	 */
	public static final String JOB_INPUT_FILE = "jobInput.json";

	@Expose
	private String jobID;
	@Expose
	private String jobName;
	@Expose
	private int jobType;
	/**
	 * Gson stores the enum by constant name, and an unknown name reads back as null. Renaming an
	 * AnalysisType constant loses it in existing jobInput.json files.
	 */
	@Expose
	private AnalysisType analysisType;
	@Expose
	private String genomeBuild;
	@Expose
	private String genomeReference;
	@Expose
	private String jobFolder;
	@Expose
	private String userName;
	@Expose
	private String userDomain;
	@Expose
	private String releasedVersion;
	/**
	 * JSON can set this to null; read it through getJobProperties(), which replaces a null map.
	 */
	@Expose
	private ExtendedHashMap<String, Object> jobProperties = new ExtendedHashMap<>();
	/**
	 * The declared type is abstract, so only the adapter registered in createGson can read it.
	 */
	@Expose
	private AbstractSureCallDataFile sureCallDataFile;

	public JobArguments() {
	}

	public JobArguments(int jobType) {
		// The no-argument constructor leaves jobType 0.
		this.jobType = jobType;
	}

	/**
	 * Reads the job arguments from the job folder's jobInput.json.
	 *
	 * @throws FileNotFoundException when the folder has no jobInput.json
	 */
	public static JobArguments generateJobArguments(File jobFolder) throws FileNotFoundException {
		File inputFile = new File(jobFolder, JOB_INPUT_FILE);
		// Checked first so a missing file gives the declared FileNotFoundException with its path.
		if (!inputFile.isFile())
			throw new FileNotFoundException(inputFile.getAbsolutePath());
		try (Reader reader = new InputStreamReader(new FileInputStream(inputFile), "UTF-8")) {
			// Gson answers null for an empty file. Its JSON errors are runtime exceptions and pass
			// straight through.
			return createGson().fromJson(reader, JobArguments.class);
		} catch (FileNotFoundException e) {
			// Passed on unchanged so callers still see the declared exception, e.g. when the file
			// vanishes after the check.
			throw e;
		} catch (IOException e) {
			// Other read errors become unchecked, with the file path as the message.
			throw new IllegalStateException(inputFile.getAbsolutePath(), e);
		}
	}

	/**
	 * Reads the job folder's jobInput.json into the given job arguments.
	 *
	 * @throws FileNotFoundException when the folder has no jobInput.json
	 */
	public static void generateJobArguments(File jobFolder, JobArguments jobArguments) throws FileNotFoundException {
		// Fields are replaced, not merged: a member missing from the file resets the field to its
		// default.
		jobArguments.copyFrom(generateJobArguments(jobFolder));
	}

	/**
	 * Reads job arguments from their JSON text.
	 */
	public static JobArguments generateJobArguments(String json) {
		// Uses the same Gson setup as the file reader, so data files and @Expose rules behave
		// alike.
		return createGson().fromJson(json, JobArguments.class);
	}

	private static Gson createGson() {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(AbstractSureCallDataFile.class, new AbstractSureCallDataFileAdapter());
		// Only @Expose fields are read or written; a new field needs @Expose to reach
		// jobInput.json.
		builder.excludeFieldsWithoutExposeAnnotation();
		return builder.create();
	}

	private void copyFrom(JobArguments other) {
		this.jobID = other.jobID;
		this.jobName = other.jobName;
		this.jobType = other.jobType;
		this.analysisType = other.analysisType;
		this.genomeBuild = other.genomeBuild;
		this.genomeReference = other.genomeReference;
		this.jobFolder = other.jobFolder;
		this.userName = other.userName;
		this.userDomain = other.userDomain;
		this.releasedVersion = other.releasedVersion;
		// The map and data file are shared with the read copy, not duplicated.
		this.jobProperties = other.jobProperties;
		this.sureCallDataFile = other.sureCallDataFile;
	}

	public void addJobProperty(String key, Object value) {
		getJobProperties().put(key, value);
	}

	public ExtendedHashMap<String, Object> getJobProperties() {
		if (jobProperties == null)
			jobProperties = new ExtendedHashMap<>();
		return jobProperties;
	}

	public ISureCallDataFile getSureCallDataFile() {
		return sureCallDataFile;
	}

	public void setSureCallDataFile(AbstractSureCallDataFile sureCallDataFile) {
		this.sureCallDataFile = sureCallDataFile;
	}

	/**
	 * The sample info of each sample of the input.
	 */
	public ArrayList<SampleInfo> getSampleInfoList() {
		ArrayList<SampleInfo> samples = new ArrayList<>();
		if (sureCallDataFile != null) {
			// The list follows the order of the data list; without a data file it is empty.
			for (AbstractSureCallDataFile dataFile : sureCallDataFile.<AbstractSureCallDataFile>getDataList()) {
				samples.add(dataFile.getSampleInfo());
			}
		}
		return samples;
	}

	public String getJobID() {
		return jobID;
	}

	public void setJobID(String jobID) {
		this.jobID = jobID;
	}

	public String getJobName() {
		return jobName;
	}

	public int getJobType() {
		return jobType;
	}

	public AnalysisType getAnalysisType() {
		return analysisType;
	}

	public void setAnalysisType(AnalysisType analysisType) {
		this.analysisType = analysisType;
	}

	public String getGenomeBuild() {
		return genomeBuild;
	}

	public void setGenomeBuild(String genomeBuild) {
		this.genomeBuild = genomeBuild;
	}

	public String getGenomeReference() {
		return genomeReference;
	}

	public String getJobFolder() {
		return jobFolder;
	}

	public void setJobFolder(String jobFolder) {
		this.jobFolder = jobFolder;
	}

	/**
	 * The job folder as other machines reach it; on one machine, the job folder itself.
	 */
	public String getUNCJobFolder() {
		return jobFolder;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserDomain() {
		return userDomain;
	}

	public String getReleasedVersion() {
		return releasedVersion;
	}
}
