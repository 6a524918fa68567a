// Stand-in for the NCBI E-utilities SOAP client (Axis2 generated EUtilsServiceStub), written from the
// project's callers: it answers ESearch and ESummary on the snp database from a local SNP file.
package gov.nih.nlm.ncbi.www.soap.eutils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.ServiceClient;

/**
 * E-utilities client answering from the SNP file named by the system property eutils.snp.file
 * (tab separated, # lines skipped): chromosome, position, rs number (with or without "rs"),
 * number of PubMed citations, then any further DocSum items as NAME=value. Each record's DocSum
 * holds the items CHR and CHRPOS (chromosome:position) and the further items.
 * <p>
 * Search terms are read left to right with AND, OR, NOT and parentheses. Understood terms:
 * <i>n</i>[CHR], <i>from</i>:<i>to</i>[CHRPOS], snp_pubmed[FILTER] (records with citations),
 * MergedRs[Text Word] (merged records: the file holds none), #<i>key</i> (written %23<i>key</i>,
 * a result kept in the history of the request's WebEnv); any other term (an organism, say)
 * matches every record of the file. With usehistory=y a search result is kept under the next
 * query key of its WebEnv; a request giving a QueryKey searches within that result.
 */
public class EUtilsServiceStub {

	public static final String SNP_FILE_PROPERTY = "eutils.snp.file";

	private static final Map<String, List<SnpRecord>> files = new ConcurrentHashMap<>();
	/**
	 * Search histories live only in this process's memory, keyed by WebEnv, whereas the real
	 * E-utilities keep a search history on the NCBI server.
	 */
	private static final Map<String, List<BitSet>> histories = new ConcurrentHashMap<>();
	private static final AtomicInteger webEnvCounter = new AtomicInteger();

	private ServiceClient serviceClient;

	/**
	 * Sets up nothing, unlike the generated Axis2 stub, which builds its ServiceClient for the
	 * NCBI endpoint in the constructor; here the client is made on the first _getServiceClient
	 * call and is given no endpoint.
	 */
	public EUtilsServiceStub() throws AxisFault {
	}

	/** The Axis2 client of the service (its options carry proxy settings). */
	public synchronized ServiceClient _getServiceClient() throws AxisFault {
		if (serviceClient == null)
			serviceClient = new ServiceClient();
		return serviceClient;
	}

	// ---------------------------------------------------------------- requests and results

	public static class ESearchRequest {
		/**
		 * The tool and email values are stored but never read in this stub, while the real client
		 * sends them to the service with the request.
		 */
		private String db, term, webEnv, queryKey, usehistory, tool, email;

		public void setDb(String db) { this.db = db; }
		public void setTerm(String term) { this.term = term; }
		public String getTerm() { return term; }
		public void setWebEnv(String webEnv) { this.webEnv = webEnv; }
		public void setQueryKey(String queryKey) { this.queryKey = queryKey; }
		public void setUsehistory(String usehistory) { this.usehistory = usehistory; }
		public void setTool(String tool) { this.tool = tool; }
		public void setEmail(String email) { this.email = email; }
	}

	public static class ESearchResult {
		private String count, webEnv, queryKey, error;

		public String getCount() { return count; }
		public String getWebEnv() { return webEnv; }
		public String getQueryKey() { return queryKey; }
		public String getERROR() { return error; }
	}

	public static class ESummaryRequest {
		/**
		 * As in ESearchRequest, db, tool and email are stored here but never read, so a summary is
		 * given for whatever database the history holds.
		 */
		private String db, webEnv, query_key, retstart, retmax, tool, email;

		public void setDb(String db) { this.db = db; }
		public void setWebEnv(String webEnv) { this.webEnv = webEnv; }
		public void setQuery_key(String query_key) { this.query_key = query_key; }
		public void setRetstart(String retstart) { this.retstart = retstart; }
		public void setRetmax(String retmax) { this.retmax = retmax; }
		public void setTool(String tool) { this.tool = tool; }
		public void setEmail(String email) { this.email = email; }
	}

	public static class ESummaryResult {
		private DocSumType[] docSum;
		private String error;

		public DocSumType[] getDocSum() { return docSum; }
		public String getERROR() { return error; }
	}

	public static class DocSumType {
		private final String id;
		private final ItemType[] item;

		DocSumType(String id, ItemType[] item) {
			this.id = id;
			this.item = item;
		}

		public String getId() { return id; }
		public ItemType[] getItem() { return item; }
	}

	public static class ItemType {
		private final String name, itemContent;

		ItemType(String name, String itemContent) {
			this.name = name;
			this.itemContent = itemContent;
		}

		public String getName() { return name; }
		public String getItemContent() { return itemContent; }
	}

	// ---------------------------------------------------------------- service calls

	public ESearchResult run_eSearch(ESearchRequest request) throws RemoteException {
		// Any database but snp is refused, while the real service answers searches on many Entrez
		// databases.
		if (request.db != null && !"snp".equalsIgnoreCase(request.db))
			throw new RemoteException("Only the snp database is served: " + request.db);
		List<SnpRecord> records = records();
		String webEnv = request.webEnv;
		BitSet found;
		synchronized (histories) {
			List<BitSet> history = webEnv == null ? null : histories.get(webEnv);
			if (webEnv != null && history == null)
				throw new RemoteException("Unknown WebEnv: " + webEnv);
			found = new Query(request.term, records, history).evaluate();
			if (request.queryKey != null)
				found.and(historySet(history, request.queryKey));
			ESearchResult result = new ESearchResult();
			result.count = String.valueOf(found.cardinality());
			if ("y".equalsIgnoreCase(request.usehistory) || webEnv != null) {
				if (history == null) {
					// The WebEnv is a local name made from a counter, valid only inside this
					// process and only for this stub's history map.
					webEnv = "NCID_LOCAL_" + webEnvCounter.incrementAndGet();
					history = new ArrayList<>();
					histories.put(webEnv, history);
				}
				history.add(found);
				result.webEnv = webEnv;
				result.queryKey = String.valueOf(history.size());
			}
			return result;
		}
	}

	public ESummaryResult run_eSummary(ESummaryRequest request) throws RemoteException {
		List<SnpRecord> records = records();
		ESummaryResult result = new ESummaryResult();
		BitSet set;
		synchronized (histories) {
			List<BitSet> history = request.webEnv == null ? null : histories.get(request.webEnv);
			if (history == null || request.query_key == null) {
				result.error = "Unknown WebEnv or query key";
				return result;
			}
			set = historySet(history, request.query_key);
		}
		int start = request.retstart == null ? 0 : Integer.parseInt(request.retstart.trim());
		int max = request.retmax == null ? 20 : Integer.parseInt(request.retmax.trim());
		List<DocSumType> docSums = new ArrayList<>();
		int index = 0;
		for (int i = set.nextSetBit(0); i >= 0 && docSums.size() < max; i = set.nextSetBit(i + 1), index++) {
			if (index >= start)
				docSums.add(records.get(i).docSum());
		}
		result.docSum = docSums.toArray(new DocSumType[0]);
		return result;
	}

	private static BitSet historySet(List<BitSet> history, String queryKey) throws RemoteException {
		int key;
		try {
			key = Integer.parseInt(queryKey.trim());
		} catch (NumberFormatException e) {
			throw new RemoteException("Bad query key: " + queryKey);
		}
		if (history == null || key < 1 || key > history.size())
			throw new RemoteException("Unknown query key: " + queryKey);
		return (BitSet) history.get(key - 1).clone();
	}

	// ---------------------------------------------------------------- the SNP file

	private static List<SnpRecord> records() throws RemoteException {
		String path = System.getProperty(SNP_FILE_PROPERTY);
		if (path == null || path.trim().isEmpty())
			throw new RemoteException("No SNP file set (system property " + SNP_FILE_PROPERTY + ")");
		try {
			return files.computeIfAbsent(path.trim(), p -> {
				try {
					return readSnpFile(p);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			});
		} catch (IllegalStateException e) {
			throw new RemoteException("SNP file not readable: " + path, e.getCause());
		}
	}

	private static List<SnpRecord> readSnpFile(String path) throws IOException {
		List<SnpRecord> list = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				String[] fields = line.split("\t");
				if (fields.length < 4)
					continue;
				SnpRecord record = new SnpRecord();
				record.chr = fields[0].trim().replaceFirst("^(?i)chr", "");
				record.pos = Integer.parseInt(fields[1].trim());
				record.id = fields[2].trim().replaceFirst("^(?i)rs", "");
				record.citations = Integer.parseInt(fields[3].trim());
				for (int i = 4; i < fields.length; i++) {
					int eq = fields[i].indexOf('=');
					if (eq > 0)
						record.items.add(new ItemType(fields[i].substring(0, eq), fields[i].substring(eq + 1)));
				}
				list.add(record);
			}
		}
		return list;
	}

	private static class SnpRecord {
		String chr, id;
		int pos, citations;
		List<ItemType> items = new ArrayList<>();

		DocSumType docSum() {
			List<ItemType> all = new ArrayList<>();
			all.add(new ItemType("CHR", chr));
			all.add(new ItemType("CHRPOS", chr + ":" + pos));
			all.addAll(items);
			return new DocSumType(id, all.toArray(new ItemType[0]));
		}
	}

	// ---------------------------------------------------------------- search terms

	/** A search term, evaluated left to right over the records. */
	private static class Query {
		private final List<String> tokens = new ArrayList<>();
		private final List<SnpRecord> records;
		private final List<BitSet> history;
		private int next;

		Query(String term, List<SnpRecord> records, List<BitSet> history) {
			this.records = records;
			this.history = history;
			tokenize(term == null ? "" : term.replace("%23", "#"));
		}

		private void tokenize(String term) {
			StringBuilder word = new StringBuilder();
			int depth = 0; // inside [...]
			for (char c : term.toCharArray()) {
				if (c == '[')
					depth++;
				else if (c == ']')
					depth--;
				if (depth == 0 && (c == '(' || c == ')' || Character.isWhitespace(c))) {
					flush(word);
					if (c != ' ' && !Character.isWhitespace(c))
						tokens.add(String.valueOf(c));
				} else {
					word.append(c);
				}
			}
			flush(word);
		}

		private void flush(StringBuilder word) {
			if (word.length() > 0)
				tokens.add(word.toString());
			word.setLength(0);
		}

		BitSet evaluate() throws RemoteException {
			BitSet result = expression();
			return result == null ? all() : result;
		}

		private static boolean isOperator(String token) {
			return token.equals("AND") || token.equals("OR") || token.equals("NOT");
		}

		/** operands joined by operators up to a closing parenthesis or the end; null when empty */
		private BitSet expression() throws RemoteException {
			BitSet result = null;
			String operator = null;
			while (next < tokens.size()) {
				String token = tokens.get(next);
				if (token.equals(")")) {
					next++;
					break;
				}
				if (isOperator(token)) {
					operator = token;
					next++;
					continue;
				}
				BitSet operand;
				if (token.equals("(")) {
					next++;
					operand = expression();
					if (operand == null)
						operand = all();
				} else {
					operand = term();
				}
				if (result == null)
					result = operator == null || operator.equals("OR") ? operand : combine(all(), operator, operand);
				else
					result = combine(result, operator == null ? "AND" : operator, operand);
				operator = null;
			}
			return result;
		}

		private static BitSet combine(BitSet left, String operator, BitSet right) {
			BitSet result = (BitSet) left.clone();
			if (operator.equals("AND"))
				result.and(right);
			else if (operator.equals("OR"))
				result.or(right);
			else
				result.andNot(right);
			return result;
		}

		/** words up to the next operator or parenthesis, as one term */
		private BitSet term() throws RemoteException {
			StringBuilder phrase = new StringBuilder();
			while (next < tokens.size()) {
				String token = tokens.get(next);
				if (token.equals("(") || token.equals(")") || isOperator(token))
					break;
				if (phrase.length() > 0)
					phrase.append(' ');
				phrase.append(token);
				next++;
			}
			return match(phrase.toString().trim());
		}

		private BitSet all() {
			BitSet set = new BitSet(records.size());
			set.set(0, records.size());
			return set;
		}

		private BitSet match(String term) throws RemoteException {
			BitSet set = new BitSet(records.size());
			if (term.startsWith("#"))
				return historySet(history, term.substring(1));
			int bracket = term.lastIndexOf('[');
			String value = bracket >= 0 ? term.substring(0, bracket).trim() : term;
			String field = bracket >= 0 ? term.substring(bracket + 1, term.length() - (term.endsWith("]") ? 1 : 0)).trim().toUpperCase() : "";
			if (field.equals("CHR")) {
				String chr = value.replaceFirst("^(?i)chr", "");
				for (int i = 0; i < records.size(); i++)
					if (records.get(i).chr.equalsIgnoreCase(chr) || chromosomeNumber(records.get(i).chr).equals(chr))
						set.set(i);
			} else if (field.equals("CHRPOS")) {
				String[] range = value.split(":");
				int from = Integer.parseInt(range[0].trim());
				int to = range.length > 1 ? Integer.parseInt(range[1].trim()) : from;
				for (int i = 0; i < records.size(); i++)
					if (records.get(i).pos >= from && records.get(i).pos <= to)
						set.set(i);
			} else if (field.equals("FILTER") && value.equalsIgnoreCase("snp_pubmed")) {
				for (int i = 0; i < records.size(); i++)
					if (records.get(i).citations > 0)
						set.set(i);
			} else if (value.equalsIgnoreCase("MergedRs")) {
				// the file holds no merged records
			} else {
				return all();
			}
			return set;
		}

		/** X, Y and M as 23, 24 and 25, as the design intervals number them */
		private static String chromosomeNumber(String chr) {
			switch (chr.toUpperCase()) {
			case "X":
				return "23";
			case "Y":
				return "24";
			case "M":
			case "MT":
				return "25";
			default:
				return chr;
			}
		}
	}
}
