package com.telvizo.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The job's console file in the job folder: the progress lines a job shows its user. Until a
 * folder is set, lines go to standard output.
 */
public class ConsoleWriter {

	public static final String DEFAULT_CONSOLE_FILE = "console.txt";

	/**
	 * Null until setFolderPath. While it is null, every line goes to standard output.
	 */
	private static String folderPath;
	private static String consoleFile = DEFAULT_CONSOLE_FILE;

	private ConsoleWriter() {
	}

	public static synchronized void setFolderPath(String path) {
		folderPath = path;
	}

	/**
	 * The name of the console file inside the folder (reAnnotationJob.txt for re-annotation jobs).
	 */
	public static synchronized void setConsoleFile(String fileName) {
		consoleFile = fileName;
	}

	public static synchronized File getConsoleFile() {
		if (folderPath == null)
			return null;
		return new File(folderPath, consoleFile);
	}

	/**
	 * Writes the message as one line with the time before it.
	 *
	 * @param append false starts the console file afresh
	 */
	public static void writeToFile(boolean append, String message) {
		writeToFile(append, message, true);
	}

	/**
	 * Writes the message as one line, with the time before it when withTime is true.
	 *
	 * @param append false starts the console file afresh
	 */
	public static synchronized void writeToFile(boolean append, String message, boolean withTime) {
		String line = withTime ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message : message;
		File file = getConsoleFile();
		if (file == null) {
			System.out.println(line);
			return;
		}
		// The file is opened and closed for each line, so each line is written out before the call
		// returns. With append false, the file is emptied first.
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8"))) {
			writer.write(line);
			writer.write(System.lineSeparator());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
