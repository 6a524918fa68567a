package com.telvizo.genepanel.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telvizo.genepanel.entities.KnownVariantEntry;
import com.telvizo.genepanel.entities.dao.IGPREntityDao;
import com.telvizo.genepanel.entities.jdbcDao.DBSettings;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.mutation.application.SureCallJobArguements;

/**
 * Helpers every job uses: application settings, logging, folders, conversions between strings
 * and lists or maps, JSON, batch files and a few job queries.
 */
public class PipelineUtil {

	private static Logger objLogger = Logger.getLogger(PipelineUtil.class.getName());

	/** Separator of list items in the strings convertListToString makes. */
	private static final String LIST_SEPARATOR = ",";
	/** Separator of map entries in the strings convertMapToString makes. */
	private static final String MAP_ENTRY_SEPARATOR = ";";
	/** Separator of a key and its value in the strings convertMapToString makes. */
	private static final String MAP_KEY_SEPARATOR = "=";

	/**
	 * Fixed when the class loads; decides the batch file extension, line end and quoting.
	 */
	private static final boolean IS_WINDOWS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("win");

	/**
	 * One value for the whole process, not per job or thread.
	 */
	private static String localCommonStoragePath;

	/**
	 * Keyed by absolute folder path; every access holds the map's lock.
	 */
	private static final Map<String, List<File>> batchFiles = new HashMap<>();

	private PipelineUtil() {
	}

	// ---------------------------------------------------------------- messages and logging

	/**
	 * The debug message of the id for the method. The message catalog is not part of this
	 * program, so the text is the id itself (see Messages).
	 */
	public static String getDebugMsg(int id, String methodName) {
		// The pattern is the id, which has no {0}, so methodName does not appear: getDebugMsg(12,
		// "run") gives "12".
		return MessageFormat.format(Messages.getMessage(id), methodName);
	}

	/**
	 * Configures log4j from the properties resource, sending the appender that appenderKey
	 * belongs to (for example "log4j.appender.MUTATION.Threshold" names the MUTATION appender) to
	 * the log file.
	 */
	public static void configureLog4j2(String configResource, String appenderKey, String logFilePath) {
		Properties properties = new Properties();
		try (InputStream in = PipelineUtil.class.getResourceAsStream(configResource)) {
			if (in == null) {
				throw new IllegalStateException("Logging configuration not found: " + configResource);
			}
			properties.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Logging configuration not readable: " + configResource, e);
		}
		// appenderKey needs a dot: "log4j.appender.MUTATION.Threshold" gives
		// "log4j.appender.MUTATION.File". Without one, substring throws.
		String appender = appenderKey.substring(0, appenderKey.lastIndexOf('.'));
		properties.setProperty(appender + ".File", logFilePath);
		// Reset first so appenders of an earlier configuration are dropped rather than kept beside
		// the new ones.
		LogManager.resetConfiguration();
		PropertyConfigurator.configure(properties);
	}

	// ---------------------------------------------------------------- settings

	public static Properties getAppProperties() {
		return PropertyFileReaderWriter.getApplicationProperties();
	}

	/**
	 * The application setting of the key; COMMON_STORAGE_DIR answers the local path a job set
	 * with setLocalCommonStoragePath, when one was set.
	 */
	public static String getProperty(String key) {
		// Once set, the local path wins over the settings file for every caller in the process.
		if ("COMMON_STORAGE_DIR".equals(key) && localCommonStoragePath != null)
			return localCommonStoragePath;
		return PropertyFileReaderWriter.getApplicationProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		// An empty setting is returned as "", not the default; only a missing one gives the
		// default.
		return value == null ? defaultValue : value;
	}

	public static boolean getBooleanProperty(String key, boolean defaultValue) {
		String value = getProperty(key);
		if (value == null || value.trim().isEmpty())
			return defaultValue;
		// Anything other than "true", in any case, gives false, not the default.
		return Boolean.parseBoolean(value.trim());
	}

	/**
	 * @throws NumberFormatException when the setting is missing or not a number
	 */
	public static int getIntProperty(String key) {
		// String.valueOf turns a missing setting into "null", so a missing key throws
		// NumberFormatException too.
		return Integer.parseInt(String.valueOf(getProperty(key)).trim());
	}

	public static int getIntProperty(String key, int defaultValue) {
		String value = getProperty(key);
		if (value == null || value.trim().isEmpty())
			return defaultValue;
		try {
			// A value that is not a whole number, such as "4.5", gives the default, as a blank
			// does.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static float getFloatProperty(String key, float defaultValue) {
		String value = getProperty(key);
		if (value == null || value.trim().isEmpty())
			return defaultValue;
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Uses the given folder as the common storage folder (COMMON_STORAGE_DIR) of this process.
	 */
	public static void setLocalCommonStoragePath(String path) {
		localCommonStoragePath = path;
	}

	/**
	 * Sets the database connection settings of the application properties (DB_HOST, DB_PORT,
	 * DB_NAME, DB_USER, DB_PASSWORD; a system property of the same name wins) on the context's
	 * DBSettings bean. Settings that are missing leave the bean's value.
	 */
	public static void setDBProperties(ClassPathXmlApplicationContext context) {
		if (context == null || !context.containsBean("DBSettings"))
			return;
		DBSettings settings = context.getBean("DBSettings", DBSettings.class);
		String host = getDBSetting("DB_HOST");
		String port = getDBSetting("DB_PORT");
		String database = getDBSetting("DB_NAME");
		String user = getDBSetting("DB_USER");
		String password = getDBSetting("DB_PASSWORD");
		if (host != null)
			settings.setHost(host);
		// A port that is not a number throws NumberFormatException after the host is already set.
		if (port != null)
			settings.setPort(Integer.parseInt(port));
		if (database != null)
			settings.setDatabase(database);
		if (user != null)
			settings.setUser(user);
		if (password != null)
			settings.setPassword(password);
	}

	private static String getDBSetting(String key) {
		// The JVM system property wins over the application setting; a blank value counts as
		// unset.
		String value = System.getProperty(key);
		if (value == null)
			value = getProperty(key);
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}

	// ---------------------------------------------------------------- folders

	private static File getCommonStorageFolder() {
		String path = getProperty("COMMON_STORAGE_DIR");
		// Without the setting, the folders are made under the working folder.
		return new File(path == null ? System.getProperty("user.dir") : path);
	}

	/**
	 * The output folder of a pipeline job, WorkflowOutput/&lt;sample id&gt; (or the job id when
	 * there is no sample id) in the common storage folder; made when missing.
	 */
	public static String getJobOutPutFolderPathFor(String jobId, String sampleId) {
		// A blank sample id counts as missing. Jobs of the same sample id share one folder.
		String name = sampleId == null || sampleId.trim().isEmpty() ? jobId : sampleId;
		File folder = new File(new File(getCommonStorageFolder(), "WorkflowOutput"), name);
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	/**
	 * The output folder of a design job: the given path when there is one, else
	 * DesignOutput/&lt;job id&gt; in the common storage folder, made when create is true.
	 */
	public static String getDesignJobOutPutFolderPathFor(String jobId, boolean create, String path) {
		// A given path is used as it is, a relative one against the working folder, and jobId is
		// then unused.
		File folder = path != null && !path.trim().isEmpty() ? new File(path)
				: new File(new File(getCommonStorageFolder(), "DesignOutput"), jobId);
		if (create)
			folder.mkdirs();
		return folder.getAbsolutePath();
	}

	/**
	 * The folder of the known variant sites: Sites in the common storage folder.
	 */
	public static File getSitesFolder() {
		return new File(getCommonStorageFolder(), "Sites");
	}

	/**
	 * The annotation folder of the genome build (Annotations/&lt;build&gt; in the common storage
	 * folder), or null when there is none.
	 */
	public static String getAnnotationFolderPath(String genomeBuild) {
		if (genomeBuild == null)
			return null;
		File folder = new File(new File(getCommonStorageFolder(), "Annotations"), genomeBuild);
		// Answers null, not the path, when the folder does not exist.
		return folder.isDirectory() ? folder.getAbsolutePath() : null;
	}

	public static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	// ---------------------------------------------------------------- batch files

	/**
	 * Writes the command (a program and its arguments, where ">" sends the output to the file
	 * after it) as one command line into an executable batch file in the job folder and answers
	 * its path. deleteBatchFile removes the batch files made for the folder.
	 */
	public static String createBatchFile(String jobFolderPath, String[] commands, String name) {
		// The extension follows the platform: .bat runs under cmd, .sh under /bin/sh through its
		// first line.
		File file = new File(jobFolderPath, name + (IS_WINDOWS ? ".bat" : ".sh"));
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
			if (!IS_WINDOWS)
				writer.write("#!/bin/sh\n");
			StringBuilder line = new StringBuilder();
			for (String command : commands) {
				if (line.length() > 0)
					line.append(' ');
				line.append(quoteForBatchFile(command));
			}
			writer.write(line.toString());
			// The whole command is one line, ended the way the platform's shell expects.
			writer.write(IS_WINDOWS ? "\r\n" : "\n");
		} catch (IOException e) {
			objLogger.error("Batch file not written: " + file, e);
		}
		file.setExecutable(true);
		synchronized (batchFiles) {
			// Keyed by absolute path so deleteBatchFile finds it whether given a relative or an
			// absolute folder path.
			batchFiles.computeIfAbsent(new File(jobFolderPath).getAbsolutePath(), k -> new ArrayList<>()).add(file);
		}
		return file.getAbsolutePath();
	}

	/**
	 * An argument as the batch file's shell reads it back unchanged: redirections and arguments
	 * the caller quoted stay as they are; on Windows only arguments with blanks are quoted.
	 */
	private static String quoteForBatchFile(String argument) {
		if (argument == null)
			return "";
		// Operators stay bare so the shell acts on them; quoted, they would be passed as plain
		// arguments.
		if (argument.equals(">") || argument.equals(">>") || argument.equals("<") || argument.equals("|")
				|| (argument.length() > 1 && argument.startsWith("\"") && argument.endsWith("\"")))
			return argument;
		if (IS_WINDOWS)
			return argument.contains(" ") ? "\"" + argument + "\"" : argument;
		// Inside single quotes only ' is special, so each becomes '\'': "it's" gives 'it'\''s'.
		return "'" + argument.replace("'", "'\\''") + "'";
	}

	public static void deleteBatchFile(String jobFolderPath) {
		List<File> files;
		synchronized (batchFiles) {
			// The entry is removed before deleting, so a second call finds nothing.
			files = batchFiles.remove(new File(jobFolderPath).getAbsolutePath());
		}
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	// ---------------------------------------------------------------- conversions

	/**
	 * Items joined by ",".
	 */
	public static String convertListToString(List<?> list) {
		StringBuilder text = new StringBuilder();
		if (list != null) {
			for (Object item : list) {
				if (text.length() > 0)
					text.append(LIST_SEPARATOR);
				// Items are written as they are; an item holding a comma comes back as two from
				// convertStringToList, and a null item as "null".
				text.append(item);
			}
		}
		return text.toString();
	}

	/**
	 * The items of a string convertListToString made; null gives an empty list.
	 */
	public static ArrayList<String> convertStringToList(String text) {
		return convertStringToList(text, LIST_SEPARATOR);
	}

	public static ArrayList<String> convertStringToList(String text, String separator) {
		ArrayList<String> list = new ArrayList<>();
		if (text == null || text.isEmpty())
			return list;
		// The separator is taken literally, so "|" or "." work; split drops trailing empty items,
		// so "a,b," gives [a, b].
		for (String item : text.split(java.util.regex.Pattern.quote(separator))) {
			list.add(item);
		}
		return list;
	}

	public static String[] convertStringToArray(String text) {
		return convertStringToArray(text, LIST_SEPARATOR);
	}

	public static String[] convertStringToArray(String text, String separator) {
		return convertStringToList(text, separator).toArray(new String[0]);
	}

	/**
	 * Entries as "key=value" joined by ";", so values may hold lists convertListToString made.
	 */
	public static String convertMapToString(Map<String, ?> map) {
		StringBuilder text = new StringBuilder();
		if (map != null) {
			for (Map.Entry<String, ?> entry : map.entrySet()) {
				if (text.length() > 0)
					text.append(MAP_ENTRY_SEPARATOR);
				text.append(entry.getKey()).append(MAP_KEY_SEPARATOR).append(entry.getValue());
			}
		}
		return text.toString();
	}

	/**
	 * The entries of a string convertMapToString made, in their order; null gives an empty map.
	 */
	public static HashMap<String, String> convertStringToMap(String text) {
		// LinkedHashMap keeps the text's order behind the HashMap type.
		HashMap<String, String> map = new LinkedHashMap<>();
		if (text == null || text.trim().isEmpty())
			return map;
		// Keys must not hold "=", and neither keys nor values ";". Values may hold "=", since only
		// the first one splits. A later duplicate key replaces the earlier value.
		for (String entry : text.split(MAP_ENTRY_SEPARATOR)) {
			if (entry.isEmpty())
				continue;
			int at = entry.indexOf(MAP_KEY_SEPARATOR);
			// "a" without "=" gives key "a" with value "".
			if (at < 0)
				map.put(entry, "");
			else
				map.put(entry.substring(0, at), entry.substring(at + 1));
		}
		return map;
	}

	/**
	 * Nanoseconds (a System.nanoTime difference) as hours, minutes, seconds and milliseconds:
	 * 3723004000000 gives "01:02:03.004".
	 */
	public static String formatTime(long nanos) {
		long millis = nanos / 1000000;
		// Hours are not wrapped at 24 and may take more than two digits.
		long hours = millis / 3600000;
		long minutes = (millis / 60000) % 60;
		long seconds = (millis / 1000) % 60;
		return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis % 1000);
	}

	/**
	 * The lines of a Ts/Tv statistics text, empty lines left out.
	 */
	public static String[] formatTsTVResult(String tsTvResult) {
		List<String> lines = new ArrayList<>();
		if (tsTvResult != null) {
			// Accepts both \n and \r\n line ends; kept lines keep their blanks.
			for (String line : tsTvResult.split("\\r?\\n")) {
				if (!line.trim().isEmpty())
					lines.add(line);
			}
		}
		return lines.toArray(new String[0]);
	}

	/**
	 * A sample id without the "_" plus digits time stamp at its end: "S1_1490000000000" gives
	 * "S1".
	 */
	public static String getsampleIdWithoutTimeStamp(String sampleId) {
		if (sampleId == null)
			return null;
		// Only the last "_" plus digits goes: "S_1_2" gives "S_1", and "123", having no "_",
		// stays.
		return sampleId.replaceFirst("_\\d+$", "");
	}

	/**
	 * A file name without its extension, with every character other than letters, digits, '_'
	 * and '-' replaced by '_'.
	 */
	public static String replaceSpeacialCharAndRemoveExtension(String fileName) {
		String name = fileName;
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading-dot name such as ".bashrc" whole; "a.b.txt" gives "a_b".
		if (dot > 0)
			name = name.substring(0, dot);
		return name.replaceAll("[^A-Za-z0-9_\\-]", "_");
	}

	/**
	 * Compares dotted version numbers part by part: negative when version1 is older, 0 when the
	 * same, positive when newer. A missing version counts as older.
	 */
	public static int versionComparator(String version1, String version2) {
		if (version1 == null || version1.trim().isEmpty())
			return version2 == null || version2.trim().isEmpty() ? 0 : -1;
		if (version2 == null || version2.trim().isEmpty())
			return 1;
		String[] parts1 = version1.trim().split("\\.");
		String[] parts2 = version2.trim().split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			// A missing part counts as 0, so "1.2" equals "1.2.0".
			int part1 = i < parts1.length ? parseVersionPart(parts1[i]) : 0;
			int part2 = i < parts2.length ? parseVersionPart(parts2[i]) : 0;
			if (part1 != part2)
				return Integer.compare(part1, part2);
		}
		return 0;
	}

	private static int parseVersionPart(String part) {
		// Only leading digits count: "3rc1" gives 3, "rc" gives 0.
		String digits = part.replaceAll("\\D.*$", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	// ---------------------------------------------------------------- JSON

	/**
	 * The JSON of the object's @Expose fields (nulls written), with the given type adapters
	 * (type to adapter) registered.
	 */
	public static String createJSONString(Object object, HashMap adapters) {
		GsonBuilder builder = new GsonBuilder();
		if (adapters != null) {
			for (Object entry : adapters.entrySet()) {
				Map.Entry<?, ?> adapter = (Map.Entry<?, ?>) entry;
				// Keys must be Types, else ClassCastException. Gson rejects a value that is not a
				// serializer, deserializer, instance creator or TypeAdapter with
				// IllegalArgumentException.
				builder.registerTypeAdapter((java.lang.reflect.Type) adapter.getKey(), adapter.getValue());
			}
		}
		// Fields without @Expose are left out, so a new field needs the annotation to appear in
		// the JSON.
		builder.excludeFieldsWithoutExposeAnnotation();
		builder.serializeNulls();
		return builder.create().toJson(object);
	}

	/**
	 * The JSON of all the object's fields.
	 */
	public static String createJSONStringwithoutExpose(Object object) {
		return new Gson().toJson(object);
	}

	// ---------------------------------------------------------------- job queries

	/**
	 * Whether the job's analysis method asks for translocations (TRANSLOCATION_FLAG).
	 */
	public static boolean runtransLocation(SureCallJobArguements sureCallJobArgs) {
		// Any missing link in the chain answers false rather than throwing.
		if (sureCallJobArgs == null || sureCallJobArgs.getJobArguements() == null
				|| sureCallJobArgs.getJobArguements().getSureCallDataFile() == null
				|| sureCallJobArgs.getJobArguements().getSureCallDataFile().getAnalysisMethod() == null)
			return false;
		// A missing flag parses as false; only "true", in any case, turns it on.
		return Boolean.parseBoolean(sureCallJobArgs.getJobArguements().getSureCallDataFile().getAnalysisMethod()
				.getParamMap().getProperty(IParameters.TRANSLOCATION_FLAG));
	}

	/**
	 * Whether consensus statistics go into the VCF: the job property
	 * REPORT_CONSENSUS_STATS_IN_VCF, true when it is not set.
	 */
	public static boolean reportConsensusStatsInVCF(JobArguments jobArguments) {
		Object value = jobArguments.getJobProperties().get("REPORT_CONSENSUS_STATS_IN_VCF");
		// A blank value counts as unset and gives true; any value other than "true" gives false.
		if (value == null || value.toString().trim().isEmpty())
			return true;
		return Boolean.parseBoolean(value.toString().trim());
	}

	/**
	 * Whether Locate-It runs its old way: the job property OLD_LOCATIT_FLOW, else the application
	 * setting of that name, false when neither is set.
	 */
	public static boolean isOldLocatItFlow(JobArguments jobArguments) {
		Object value = jobArguments.getJobProperties().get("OLD_LOCATIT_FLOW");
		// A job value, even "false", overrides the application setting.
		if (value != null && !value.toString().trim().isEmpty())
			return Boolean.parseBoolean(value.toString().trim());
		return getBooleanProperty("OLD_LOCATIT_FLOW", false);
	}

	public static String getSampleGender(JobArguments jobArguments) {
		return getFirstSampleProperty(jobArguments, "GENDER");
	}

	public static String getReferenceGender(JobArguments jobArguments) {
		return getFirstSampleProperty(jobArguments, "REFERENCE_GENDER");
	}

	/**
	 * The name of the reference the sample is compared with, or null when it has none.
	 */
	public static String getReferenceName(JobArguments jobArguments) {
		return getFirstSampleProperty(jobArguments, "REFERENCE_NAME");
	}

	private static String getFirstSampleProperty(JobArguments jobArguments, String key) {
		// The first sample is the tumor of a pair or the child of a trio, in getDataList's order.
		if (jobArguments.getSureCallDataFile() == null || jobArguments.getSureCallDataFile().getDataList().isEmpty())
			return null;
		AbstractSureCallDataFile dataFile = jobArguments.getSureCallDataFile().getDataList().get(0);
		Object value = dataFile.getSampleProperties() == null ? null : dataFile.getSampleProperties().get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * The id of the user of that name and domain, asked of the user DAO; null when there is no
	 * such user.
	 */
	public static String getUserId(String userName, String userDomain, IGPREntityDao userDao) {
		Map<String, Object> criteria = new HashMap<>();
		criteria.put("USER_NAME", userName);
		criteria.put("USER_DOMAIN", userDomain);
		// Whatever the DAO answers is turned into text; null means no such user.
		Object id = userDao.getEntityData(null, "SELECT_USER_ID_WHERE_USER_NAME_AND_DOMAIN", criteria);
		return id == null ? null : id.toString();
	}

	/**
	 * A known variant of a site from one line of a site file, its columns named by the header:
	 * chromosome, start, stop, reference, allele, type and comments (names compared without case
	 * and without a leading '#'). Without such names the first three columns are chromosome,
	 * start and stop.
	 */
	public static KnownVariantEntry getKnownVariantEntry(ArrayList<String> headers, String[] values, String siteId) {
		KnownVariantEntry entry = new KnownVariantEntry();
		entry.setSiteID(siteId);
		// Chromosome names are kept as written; no "chr" prefix is added or removed.
		String chr = column(headers, values, 0, "chr", "chrom", "chromosome", "chromosome_name");
		String start = column(headers, values, 1, "start", "pos", "position");
		String stop = column(headers, values, 2, "stop", "end");
		entry.setChr(chr);
		// A start or stop that is not a whole number throws NumberFormatException.
		if (start != null && !start.trim().isEmpty())
			entry.setStart(Integer.parseInt(start.trim()));
		if (stop != null && !stop.trim().isEmpty())
			entry.setStop(Integer.parseInt(stop.trim()));
		// These columns have no default position, so without a matching header they are null.
		entry.setRef(column(headers, values, -1, "ref", "refallele", "reference"));
		entry.setAllele(column(headers, values, -1, "allele", "alt", "altallele"));
		entry.setType(column(headers, values, -1, "type", "variant_type"));
		entry.setComments(column(headers, values, -1, "comments", "comment"));
		return entry;
	}

	private static String column(ArrayList<String> headers, String[] values, int defaultIndex, String... names) {
		int index = -1;
		if (headers != null) {
			// index < 0 in the condition stops at the first header matching any name; the break
			// leaves only the inner loop.
			for (int i = 0; i < headers.size() && index < 0; i++) {
				String header = headers.get(i).trim();
				if (header.startsWith("#"))
					header = header.substring(1);
				for (String name : names) {
					if (header.equalsIgnoreCase(name)) {
						index = i;
						break;
					}
				}
			}
		}
		// A header row without any of the names still falls back to the default column.
		if (index < 0)
			index = defaultIndex;
		// A short line answers null for a column past its end.
		return index >= 0 && index < values.length ? values[index].trim() : null;
	}
}
