// Stand-in for the outside HTTP services that the pipeline calls through the NCBI settings
// (config/NCBIConfig.properties): the NCBI Variation Reporter, and the MASTR gene and knowledge
// services. Written from the project's callers; it answers from local data files.
package com.telvizo.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small HTTP server on 127.0.0.1 that answers, from the files of its data folder, the requests
 * the pipeline sends to:
 * <ul>
 * <li>POST /mastr/&lt;build&gt;/genesInRegion: the MASTR gene service (CNV and translocation
 * annotation). The body holds lines "id, chromosome, start, end" (tab separated, chromosome with or
 * without "chr"); the answer holds a line "id, gene" for every gene of the gene model that overlaps
 * the region, or "id, Unknown chromosome." when the model has no gene on that chromosome.</li>
 * <li>GET /mastr/&lt;build&gt;/geneInfo/&lt;gene&gt;: the gene's place as JSON
 * {"gene", "chromosome", "start", "end"}; 404 for an unknown gene.</li>
 * <li>POST /mastr/variants: the knowledge service. The body holds lines "id, build, chromosome,
 * position, ref, alt"; lines whose first field is not a number (the header) are skipped. The
 * answer repeats the six fields of each known variant and adds dbSNP id, HGVS g., c. and p., SIFT
 * score, GERP++ RS, clinical significance, OMIM id, global MAF and 1000 Genomes AF.</li>
 * <li>POST /ncbi/VariationReporter: the NCBI Variation Reporter. The multipart form's "annot"
 * part is a VCF; the answer is a tab separated report, one line per known allele of the VCF: 3 location
 * (NC_0000&lt;chromosome&gt;.1:position; the accession's version is not the real one), 4 rs id,
 * 5 the HGVS g. name of the allele, 6 global MAF, 9 HGVS g., 10 allele origin, 12 HGVS c.,
 * 13 HGVS p., 18 clinical significance, 23 PubMed ids (empty when not cited).</li>
 * </ul>
 * The data folder holds the files of one genome (the build or assembly a request names is not
 * checked):
 * <ul>
 * <li>genes.txt: the gene model in the format of the effects predictor's genes.txt
 * (only the "gene" lines are read: gene, chromosome, start, end, strand, gene id, gene name; one
 * based, inclusive);</li>
 * <li>variants.tsv: known variants, tab separated, with a header line naming the
 * columns chrom, pos, ref, alt, rsId, hgvsG, hgvsC, hgvsP, sift, gerp, clinicalSignificance,
 * alleleOrigin, omim, globalMAF, kgAF, pubmed (any order; a missing column answers empty).</li>
 * </ul>
 * Start: java -cp "$CP" com.telvizo.standin.NCBIServicesStandIn [port, default 8765] [data folder,
 * default sample/services]. In a test: int port = NCBIServicesStandIn.start(0, folder).
 */
public class NCBIServicesStandIn {

	public static final int DEFAULT_PORT = 8765;

	private static final Map<Integer, HttpServer> servers = new ConcurrentHashMap<>();

	private final File dataFolder;

	private NCBIServicesStandIn(File dataFolder) {
		this.dataFolder = dataFolder;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File folder = new File(args.length > 1 ? args[1] : "sample/services");
		port = start(port, folder);
		System.out.println("NCBI services stand-in on http://127.0.0.1:" + port + " answering from " + folder.getAbsolutePath());
	}

	/**
	 * Starts a server on 127.0.0.1 (port 0: any free port) answering from the data folder, and
	 * answers its port.
	 */
	public static int start(int port, File dataFolder) throws IOException {
		NCBIServicesStandIn standIn = new NCBIServicesStandIn(dataFolder);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/mastr/", standIn::handleMastr);
		server.createContext("/ncbi/VariationReporter", standIn::handleVariationReporter);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "ncbi-services-stand-in");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
		int boundPort = server.getAddress().getPort();
		servers.put(boundPort, server);
		return boundPort;
	}

	/** Stops the server started on that port. */
	public static void stop(int port) {
		HttpServer server = servers.remove(port);
		if (server != null)
			server.stop(0);
	}

	// ---------------------------------------------------------------- MASTR

	private void handleMastr(HttpExchange exchange) throws IOException {
		try {
			String[] path = exchange.getRequestURI().getPath().substring("/mastr/".length()).split("/");
			if (path.length == 1 && path[0].equals("variants") && isPost(exchange)) {
				answer(exchange, 200, annotateVariants(body(exchange)));
			} else if (path.length == 2 && path[1].equals("genesInRegion") && isPost(exchange)) {
				answer(exchange, 200, genesInRegions(body(exchange)));
			} else if (path.length == 3 && path[1].equals("geneInfo")) {
				String[] gene = genes().get(URLDecoder.decode(path[2], StandardCharsets.UTF_8));
				if (gene == null)
					answer(exchange, 404, "Unknown gene " + path[2]);
				else
					answer(exchange, 200, "{\"gene\": \"" + gene[3] + "\", \"chromosome\": \"" + gene[0] + "\", \"start\": " + gene[1]
							+ ", \"end\": " + gene[2] + "}");
			} else {
				answer(exchange, 404, "Not here: " + exchange.getRequestURI());
			}
		} catch (RuntimeException | IOException e) {
			answer(exchange, 500, String.valueOf(e));
		}
	}

	private String genesInRegions(String query) throws IOException {
		Map<String, String[]> genes = genes();
		StringBuilder out = new StringBuilder();
		for (String line : query.split("\n")) {
			String[] fields = line.trim().split("\t");
			if (fields.length < 4)
				continue;
			String chromosome = chromosome(fields[1]);
			int start = Integer.parseInt(fields[2].trim());
			int end = Integer.parseInt(fields[3].trim());
			boolean knownChromosome = false;
			for (String[] gene : genes.values()) {
				if (!chromosome(gene[0]).equals(chromosome))
					continue;
				knownChromosome = true;
				if (Integer.parseInt(gene[1]) <= end && Integer.parseInt(gene[2]) >= start)
					out.append(fields[0]).append('\t').append(gene[3]).append('\n');
			}
			if (!knownChromosome)
				out.append(fields[0]).append("\tUnknown chromosome.\n");
		}
		return out.toString();
	}

	private static final String[] KNOWLEDGE_COLUMNS = { "rsId", "hgvsG", "hgvsC", "hgvsP", "sift", "gerp", "clinicalSignificance",
			"omim", "globalMAF", "kgAF" };

	private String annotateVariants(String query) throws IOException {
		StringBuilder out = new StringBuilder();
		for (String line : query.split("\n")) {
			String[] fields = line.trim().split("\t");
			if (fields.length < 6 || !fields[0].matches("\\d+"))
				continue;
			Map<String, String> variant = variants().get(key(fields[2], fields[3], fields[4], fields[5]));
			if (variant == null)
				continue;
			out.append(String.join("\t", fields[0], fields[1], fields[2], fields[3], fields[4], fields[5]));
			for (String column : KNOWLEDGE_COLUMNS)
				out.append('\t').append(variant.getOrDefault(column, ""));
			out.append('\n');
		}
		return out.toString();
	}

	// ---------------------------------------------------------------- NCBI Variation Reporter

	private void handleVariationReporter(HttpExchange exchange) throws IOException {
		try {
			if (!isPost(exchange)) {
				answer(exchange, 405, "POST a multipart form");
				return;
			}
			Map<String, String> form = multipart(exchange);
			String vcf = form.get("annot");
			if (vcf == null) {
				answer(exchange, 400, "The form needs the part annot");
				return;
			}
			answer(exchange, 200, variationReport(vcf));
		} catch (RuntimeException | IOException e) {
			answer(exchange, 500, String.valueOf(e));
		}
	}

	private String variationReport(String vcf) throws IOException {
		Map<String, Map<String, String>> variants = variants();
		StringBuilder out = new StringBuilder("#Submitted\t\t\tLocation\trs\tHGVS\tGlobal MAF\t\t\tHGVS g.\tAllele origin\t\tHGVS c.\tHGVS p."
				+ "\t\t\t\t\tClinical significance\t\t\t\t\tPubMed\n");
		for (String line : vcf.split("\n")) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] fields = line.split("\t");
			if (fields.length < 5)
				continue;
			String chromosome = chromosome(fields[0]);
			for (String alt : fields[4].split(",")) {
				Map<String, String> variant = variants.get(key(chromosome, fields[1], fields[3], alt));
				if (variant == null)
					continue;
				String[] report = new String[24];
				Arrays.fill(report, "");
				String accession = String.format("NC_%06d.1", chromosomeNumber(chromosome));
				report[0] = fields[0] + ":" + fields[1] + ":" + fields[3] + ">" + alt;
				report[3] = accession + ":" + fields[1];
				report[4] = variant.getOrDefault("rsId", "");
				report[5] = accession + ":g." + fields[1] + fields[3] + ">" + alt;
				report[6] = variant.getOrDefault("globalMAF", "");
				report[9] = variant.getOrDefault("hgvsG", "");
				report[10] = variant.getOrDefault("alleleOrigin", "");
				report[12] = variant.getOrDefault("hgvsC", "");
				report[13] = variant.getOrDefault("hgvsP", "");
				report[18] = variant.getOrDefault("clinicalSignificance", "");
				report[23] = variant.getOrDefault("pubmed", "");
				out.append(String.join("\t", report)).append('\n');
			}
		}
		return out.toString();
	}

	private static int chromosomeNumber(String chromosome) {
		switch (chromosome) {
		case "X":
			return 23;
		case "Y":
			return 24;
		case "MT":
		case "M":
			return 12920;
		default:
			return Integer.parseInt(chromosome);
		}
	}

	// ---------------------------------------------------------------- data files

	/** Genes of the model by name: chromosome, start, end, name. */
	private Map<String, String[]> genes() throws IOException {
		Map<String, String[]> genes = new HashMap<>();
		for (String line : Files.readAllLines(new File(dataFolder, "genes.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\t");
			if (fields.length >= 7 && fields[0].equals("gene"))
				genes.put(fields[6], new String[] { fields[1], fields[2], fields[3], fields[6] });
		}
		return genes;
	}

	/** Known variants by chromosome:position:ref:alt, each as column name to value. */
	private Map<String, Map<String, String>> variants() throws IOException {
		Map<String, Map<String, String>> variants = new HashMap<>();
		try (BufferedReader reader = Files.newBufferedReader(new File(dataFolder, "variants.tsv").toPath(), StandardCharsets.UTF_8)) {
			String[] header = reader.readLine().replaceFirst("^#", "").split("\t");
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				String[] fields = line.split("\t");
				Map<String, String> variant = new HashMap<>();
				for (int i = 0; i < header.length && i < fields.length; i++)
					variant.put(header[i].trim(), fields[i].trim());
				variants.put(key(variant.get("chrom"), variant.get("pos"), variant.get("ref"), variant.get("alt")), variant);
			}
		}
		return variants;
	}

	private static String key(String chromosome, String position, String ref, String alt) {
		return chromosome(chromosome) + ":" + position.trim() + ":" + ref.trim().toUpperCase() + ":" + alt.trim().toUpperCase();
	}

	private static String chromosome(String name) {
		return name.trim().replaceFirst("(?i)^chr", "").toUpperCase();
	}

	// ---------------------------------------------------------------- HTTP

	private static boolean isPost(HttpExchange exchange) {
		return exchange.getRequestMethod().equalsIgnoreCase("POST");
	}

	private static String body(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The parts of a multipart/form-data body by name. */
	private static Map<String, String> multipart(HttpExchange exchange) throws IOException {
		Map<String, String> parts = new HashMap<>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0)
			return parts;
		String boundary = "--" + type.substring(at + "boundary=".length()).replace("\"", "").split(";")[0].trim();
		String body = body(exchange);
		for (String piece : body.split(Pattern.quote(boundary))) {
			int headerEnd = piece.indexOf("\r\n\r\n");
			if (headerEnd < 0)
				continue;
			String headers = piece.substring(0, headerEnd);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (!name.find())
				continue;
			String content = piece.substring(headerEnd + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			parts.put(name.group(1), content);
		}
		return parts;
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
