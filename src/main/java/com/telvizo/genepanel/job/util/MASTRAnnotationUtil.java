package com.telvizo.genepanel.job.util;

import ca.mcgill.mcb.pcingola.interval.Chromosome;
import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.interval.Markers;
import ca.mcgill.mcb.pcingola.interval.tree.IntervalForest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Helpers of the knowledge server annotation: HTTP calls to the server (its URLs come from the
 * NCBI settings), interval forests of BED files (cytobands, design tracks), the gene to OMIM file
 * and the version detail files of a job.
 */
public class MASTRAnnotationUtil {

	private static Logger objLogger = Logger.getLogger(MASTRAnnotationUtil.class.getName());

	/** Gene to OMIM id tables, by file path. */
	private static final Map<String, Map<String, String>> geneOmimTables = new ConcurrentHashMap<>();

	private MASTRAnnotationUtil() {
	}

	// ---------------------------------------------------------------- HTTP

	private static CloseableHttpClient createClient(int timeoutSec) {
		// Seconds to milliseconds: 20 gives 20000.
		int timeout = timeoutSec * 1000;
		// Each of connect, pool wait and socket read gets the full limit, so one call can take
		// longer than timeoutSec in total.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout).setConnectionRequestTimeout(timeout)
				.setSocketTimeout(timeout).build();
		// system properties carry the proxy that ProxyUtil.getSetProxySetting set
		return HttpClientBuilder.create().useSystemProperties().setDefaultRequestConfig(config).build();
	}

	/**
	 * POSTs the text (tab separated query lines) to the URL, waiting at most timeoutSec seconds,
	 * and answers the response; its entity is read by the caller.
	 */
	public static CloseableHttpResponse executePOSTForData(String data, String url, int timeoutSec) throws IOException {
		HttpPost post = new HttpPost(url);
		// The body is sent as UTF-8 text/plain.
		post.setEntity(new StringEntity(data, ContentType.create("text/plain", StandardCharsets.UTF_8)));
		objLogger.debug("POST " + url);
		// A new client is built per call; the caller must read and close the response.
		return createClient(timeoutSec).execute(post);
	}

	/**
	 * GETs the URL, waiting at most timeoutSec seconds, and answers the response.
	 */
	public static CloseableHttpResponse executeGETForURL(String url, int timeoutSec) throws IOException {
		objLogger.debug("GET " + url);
		return createClient(timeoutSec).execute(new HttpGet(url));
	}

	/**
	 * The value of the first member named attribute in the JSON response (searched depth first
	 * through objects and arrays), as text; defaultValue when there is none or the response is
	 * not JSON.
	 */
	public static String getValueForAttributes(String response, String attribute, String defaultValue) {
		try {
			// Text that is not JSON, or a null response, throws a runtime exception and so answers
			// defaultValue.
			String value = findValue(JsonParser.parseString(response), attribute);
			return value != null ? value : defaultValue;
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	private static String findValue(JsonElement element, String attribute) {
		// Primitives carry no member names, so the search ends there.
		if (element == null || element.isJsonNull() || element.isJsonPrimitive())
			return null;
		if (element.isJsonArray()) {
			// Array elements are searched in order; the first hit wins.
			for (JsonElement child : element.getAsJsonArray()) {
				String value = findValue(child, attribute);
				if (value != null)
					return value;
			}
			return null;
		}
		JsonObject object = element.getAsJsonObject();
		JsonElement direct = object.get(attribute);
		// The direct member is checked before any nested one. Example: {"a":{"v":1},"v":2} answers
		// "2".
		if (direct != null && direct.isJsonPrimitive())
			return direct.getAsString();
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			String value = findValue(entry.getValue(), attribute);
			if (value != null)
				return value;
		}
		return null;
	}

	// ---------------------------------------------------------------- intervals

	/**
	 * Reads a BED file (chromosome, start, end, optional name; track, browser and # lines
	 * skipped) into an interval forest, each interval widened by padding on both sides. The
	 * markers hold the BED name as id and are zero based with an inclusive end.
	 */
	public static IntervalForest createForestForBedData(String bedFile, int padding) {
		IntervalForest forest = new IntervalForest();
		Map<String, Chromosome> chromosomes = new HashMap<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(bedFile), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isEmpty() || line.startsWith("#") || line.startsWith("track") || line.startsWith("browser"))
					continue;
				String[] fields = line.split("\t");
				if (fields.length < 3)
					continue;
				int start, end;
				try {
					start = Integer.parseInt(fields[1].trim());
					end = Integer.parseInt(fields[2].trim());
				} catch (NumberFormatException e) {
					continue; // a header line
				}
				// One Chromosome per name as written (untrimmed), shared by all markers on it.
				Chromosome chr = chromosomes.computeIfAbsent(fields[0], name -> new Chromosome(null, 0, Integer.MAX_VALUE, 1, name));
				// The name is trimmed; it is "" without a fourth column.
				String name = fields.length > 3 ? fields[3].trim() : "";
				// BED ends are exclusive and markers inclusive, hence end - 1. Example: 100 to 200
				// with padding 10 gives 90 to 209. Only the start is clamped at 0.
				forest.add(new Marker(chr, Math.max(0, start - padding), end - 1 + padding, 1, name));
			}
		} catch (IOException e) {
			// A read failure is only logged; the forest holds the lines read so far, possibly
			// none.
			objLogger.error("BED file not readable: " + bedFile, e);
		}
		// Built once after all markers are added, so queries see every interval.
		forest.build();
		return forest;
	}

	/**
	 * The cytoband(s) of the region in the cytoband forest: chromosome (without "chr") and band
	 * ("1p36.33"), or the first and last band overlapped ("1p36.33-p36.31"). Null when there is no
	 * forest or no band overlaps.
	 */
	public static String getChrIndelArmVal(IntervalForest cytoBandForest, int start, int stop, String chr) {
		if (cytoBandForest == null || chr == null)
			return null;
		// Start and stop are put in order, so reversed coordinates query the same region. chr must
		// be written as in the BED file.
		Markers bands = cytoBandForest.getTree(chr).query(new Marker(null, Math.min(start, stop), Math.max(start, stop), 1, ""));
		List<Marker> list = new ArrayList<>();
		for (Marker band : bands)
			list.add(band);
		if (list.isEmpty())
			return null;
		// Sorted by start so first and last are the outermost bands.
		list.sort(Comparator.comparingInt(Marker::getStart));
		String first = list.get(0).getId();
		String last = list.get(list.size() - 1).getId();
		String value = Chromosome.simpleName(chr) + first;
		// A single band when the first and last ids are equal.
		if (!last.equals(first))
			value += "-" + last;
		return value;
	}

	// ---------------------------------------------------------------- OMIM

	/**
	 * The OMIM id(s) of the gene from the gene to OMIM file (tab separated: gene symbol, OMIM
	 * id(s); # lines skipped), which is read once per path. With withGeneName the answer is
	 * "GENE:OMIM" (just "GENE" when the gene has none), otherwise the OMIM id or "" when none.
	 * Called with an empty gene it only loads the file.
	 */
	public static String getOMIMwithGeneFromFile(String gene, String omimFile, boolean withGeneName) {
		String omim = "";
		if (omimFile != null) {
			// computeIfAbsent reads each path once, even when threads ask together.
			Map<String, String> table = geneOmimTables.computeIfAbsent(omimFile, MASTRAnnotationUtil::readGeneOmimFile);
			// A null gene is not looked up; with withGeneName the answer is then null.
			if (gene != null && table.containsKey(gene))
				omim = table.get(gene);
		}
		if (!withGeneName)
			return omim;
		// Example: gene "GENE1" with ids "123" gives "GENE1:123".
		return omim.isEmpty() ? gene : gene + ":" + omim;
	}

	private static Map<String, String> readGeneOmimFile(String path) {
		Map<String, String> table = new HashMap<>();
		File file = new File(path);
		if (!file.isFile()) {
			objLogger.warn("Gene OMIM file not found: " + path);
			return table;
		}
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] fields = line.split("\t");
				// Blank gene symbols are skipped, a later line for the same gene replaces an
				// earlier one, and columns after the second are ignored.
				if (fields.length >= 2 && !fields[0].trim().isEmpty())
					table.put(fields[0].trim(), fields[1].trim());
			}
		} catch (IOException e) {
			objLogger.error("Gene OMIM file not readable: " + path, e);
		}
		return table;
	}

	// ---------------------------------------------------------------- version details

	/**
	 * Saves the knowledge server's answer about its annotation sources' versions (URL
	 * MASTR_REPORTER_BASE_URL + MASTR_REPORTER_SOURCE_VERSION_URL of the NCBI settings) as
	 * AnnotationSourceVersionDetails_&lt;jobID&gt;.txt in the job folder. Nothing is written when
	 * the URL is not set.
	 */
	public static void createAnnotationSourceVersionDetailsFile(long jobID, Properties ncbiProp, String jobFolder) throws IOException {
		// The job id is written as a plain number in the file name.
		saveServerAnswer(ncbiProp, "MASTR_REPORTER_SOURCE_VERSION_URL", new File(jobFolder, "AnnotationSourceVersionDetails_" + jobID + ".txt"));
	}

	/**
	 * Saves the knowledge server's version (URL MASTR_REPORTER_BASE_URL +
	 * MASTR_REPORTER_KS_VERSION_URL) as KSVersionDetails_&lt;jobID&gt;.txt in the job folder.
	 * Nothing is written when the URL is not set.
	 */
	public static void createKSVersionDetailsFile(long jobID, Properties ncbiProp, String jobFolder) throws IOException {
		saveServerAnswer(ncbiProp, "MASTR_REPORTER_KS_VERSION_URL", new File(jobFolder, "KSVersionDetails_" + jobID + ".txt"));
	}

	private static void saveServerAnswer(Properties ncbiProp, String urlKey, File target) throws IOException {
		// A missing or blank path key means nothing is fetched or written.
		String path = ncbiProp.getProperty(urlKey);
		if (path == null || path.trim().isEmpty())
			return;
		// Base and path are joined as they are, with no slash added; a missing base leaves the
		// path alone.
		String url = ncbiProp.getProperty("MASTR_REPORTER_BASE_URL", "") + path.trim();
		// The limit comes from the POST timeout setting, 20 seconds when unset; text that is not a
		// number throws.
		int timeout = Integer.parseInt(ncbiProp.getProperty("MASTR_URL_TIMEOUT_POST_SEC", "20").trim());
		try (CloseableHttpResponse response = executeGETForURL(url, timeout)) {
			// The body is read before the status check. Any status other than 200 throws and
			// leaves the target untouched.
			String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			if (response.getStatusLine().getStatusCode() != 200)
				throw new IOException(url + ": " + response.getStatusLine());
			// Files.write with no options replaces an existing file.
			Files.write(target.toPath(), body.getBytes(StandardCharsets.UTF_8));
		}
	}
}
