/*
 * Loads a job's saved arguments from a UTF-8 JSON file with Gson, reading only fields marked
 * @Expose; a read failure prints its stack trace and yields null.
 */
package com.telvizo.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import com.google.gson.GsonBuilder;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.AbstractSureCallDataFileAdapter;
import com.telvizo.mutation.application.SureCallJobArguements;

/**
 * Reads a job's saved SureCallJobArgs.json.
 */
public class SureCallJobArguementUtil {

	private SureCallJobArguementUtil() {
	}

	/**
	 * The job arguments saved in the file, or null when it cannot be read.
	 */
	public static SureCallJobArguements getSureCallJobArgumentsForJson(File jsonFile) {
		GsonBuilder builder = new GsonBuilder();
		// Gson cannot create the abstract data-file type by itself, so the adapter builds its
		// instances.
		builder.registerTypeAdapter(AbstractSureCallDataFile.class, new AbstractSureCallDataFileAdapter());
		builder.excludeFieldsWithoutExposeAnnotation();
		try (Reader reader = new InputStreamReader(new FileInputStream(jsonFile), "UTF-8")) {
			return builder.create().fromJson(reader, SureCallJobArguements.class);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
