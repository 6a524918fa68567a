package com.telvizo.variants.Algorithms;

import com.telvizo.variants.Algorithms.params.IParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Base of the algorithm parameter classes: the algorithm name, the input and output files and the
 * properties read from a parameters file.
 */
public class Parameters implements IParams, Serializable {

	private static final long serialVersionUID = 4262311384958346781L;
	private static Logger objLogger = Logger.getLogger(Parameters.class.getName());

	protected String algoName = null;
	protected String inputFiles = null;
	protected String outputFiles = null;
	/**
	 * This is never null. It stays empty unless a parameters file was loaded.
	 */
	protected Properties p = new Properties();

	public Parameters() {
	}

	/**
	 * The string names the algorithm; when it is the path of a readable properties file, its
	 * properties are loaded too.
	 */
	public Parameters(String name) {
		this.algoName = name;
		// A name that is not a readable file still serves as the algorithm name, just without
		// properties.
		if (name != null) {
			File file = new File(name);
			if (file.isFile() && file.canRead()) {
				try (InputStream in = new FileInputStream(file)) {
					this.p.load(in);
				} catch (IOException e) {
					// A read failure is logged, not thrown, so construction still completes.
					objLogger.error("could not read parameters file " + name, e);
				}
			}
		}
	}

	@Override
	public String getAlgoName() {
		return algoName;
	}

	@Override
	public List<String[]> GetCommands() {
		// Each call returns a new empty list.
		return new ArrayList<String[]>();
	}

	@Override
	public String getInputFiles() {
		return inputFiles;
	}

	@Override
	public void setInputFiles(String inputFiles) {
		this.inputFiles = inputFiles;
	}

	@Override
	public String getOutputFiles() {
		return outputFiles;
	}

	@Override
	public void setOutputFiles(String outputFiles) {
		this.outputFiles = outputFiles;
	}

	@Override
	public void init() {
	}

	@Override
	public Properties getProperties() {
		// This is the live object, so changes made through it are seen by every later reader.
		return p;
	}
}
