/*
 * Downloads dbSNP summary annotations for a set of genomic intervals through the NCBI E-utilities
 * SOAP service and writes them as a tab-separated file sorted by chromosome and position.
 * generateVCF drives a run: it reads proxy and NCBI settings, turns the sorted intervals into
 * per-chromosome search strings, and hands each chromosome's strings to downloadAnnotations. That
 * method chains eSearch calls through the server-side history (WebEnv and query key) until a batch
 * is large enough, splits the batch into cited and uncited SNPs, and pages through eSummary
 * results with writeVCF, whose rows processDocSum formats. Failed searches are retried by
 * recursion, and failed summary pages are queued and replayed by retryPendingSummaryRequests. Rows
 * go to an unsorted side file first, which sortFile then merges into the requested path.
 */
package com.telvizo.mutation.eutils;

import com.telvizo.genepanel.proxy.ProxyUtil;
import com.telvizo.genepanel.utility.PropertyFileReaderWriter;
import com.telvizo.mutation.eutils.exception.NoIntervalsSetException;
import com.telvizo.variants.common.Utils;
import com.google.code.externalsorting.ExternalSort;

import gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceStub;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * This program download the Variance (SNP) annotations for a list of genomic coordinates (chr, coordinate) using NCBI esearch functionality 
 *
 */
public class GetSnpForIntervals
{

	public void setUseProxySettings(boolean useProxySettings)
	{
		this.useProxySettings = useProxySettings;
	}

	/**
	 * Docsum item name whose value fills the last column of each row; also the last header name.
	 */
	private static final String						FXN_CLASS				= "FXN_CLASS";

	/**
	 * Header name of the column that holds 1 for SNPs from the cited search and 0 for the rest.
	 */
	private static final String						PUBMED_CITATIONS		= "PUBMED_CITATIONS";

	/**
	 * Leading term of every search string; getQueryString appends " NOT MergedRs[Text Word] AND ("
	 * and the OR-joined interval terms.
	 */
	private String									queryPrefix;

	private IntervalProvider						intervalProvider;

	private String									urlPrefix;

	/**
	 * Records requested per eSummary page; NCBI_RECORD_CHUNK_SIZE in the NCBI properties overrides
	 * it.
	 */
	private int										chunkSize				= 500;

	/**
	 * Docsum item names copied into columns, in this order; processDocSum writes "@" for any
	 * missing from a record.
	 */
	private ArrayList<String>						summaryAttributeNames;

	/**
	 * Docsum item whose '|'-separated value is scanned for HGVS= tokens.
	 */
	private String									docSumAttributeName;

	/**
	 * Docsum item holding the location as "chr:pos", or "chr:pos1|pos2" when a SNP has several
	 * positions.
	 */
	private String									coordinateAttributeName;

	// set true to allow the empty attribute values to be included in file
	private boolean									allowEmptyAttributes	= false;

	private boolean									useProxySettings		= false;

	/**
	 * Filled on the first getIntervals call and reused afterwards, so later changes to the
	 * provider are not seen.
	 */
	private IntervalForEutil[]						sortedIntervals;

	private int										MAX_NUM_QUERIES_TO_PROCESS	= 1000;

	/**
	 * Milliseconds paused after each NCBI request; SLEEP_TIME_IN_NCBI_REQ overrides it.
	 */
	private int										SLEEP_TIME				= 400;

	private boolean									stopProcessForIDCountMissMatch	= true;

	/**
	 * Largest number of interval terms OR-joined into one search string.
	 */
	private int										INTERVAL_COUNT_PER_QUERY	= 100;

	public String getCoordinateAttributeName()
	{
		return coordinateAttributeName;
	}

	public void setCoordinateAttributeName(String coordinateAttributeName)
	{
		this.coordinateAttributeName = coordinateAttributeName;
	}

	public ArrayList<String> getSummaryAttributeNames()
	{
		return summaryAttributeNames;
	}

	public void setSummaryAttributeNames(ArrayList<String> summaryAttributeNames)
	{
		this.summaryAttributeNames = summaryAttributeNames;
	}

	public String getDocSumAttributeName()
	{
		return docSumAttributeName;
	}

	public void setDocSumAttributeName(String docSumAttributeName)
	{
		this.docSumAttributeName = docSumAttributeName;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public String getUrlPrefix()
	{
		return urlPrefix;
	}

	public void setUrlPrefix(String urlPrefix)
	{
		this.urlPrefix = urlPrefix;
	}

	public IntervalForEutil[] getIntervals() throws NoIntervalsSetException
	{
		if (sortedIntervals == null)
		{
			// A missing provider, a null array or an empty array all end the run with
			// NoIntervalsSetException.
			if (intervalProvider == null || intervalProvider.getIntervals() == null || intervalProvider.getIntervals().length == 0)
			{
				throw new NoIntervalsSetException();
			}
			IntervalForEutil[] intervals = intervalProvider.getIntervals();
			// Orders by chromosome number, then start; stop is not compared. isPositionInDesign's
			// binary search and getQueryString's per-chromosome grouping both depend on this
			// order.
			Arrays.sort(intervals, new Comparator<IntervalForEutil>()
			{
				@Override
				public int compare(IntervalForEutil o1, IntervalForEutil o2)
				{
					if (o1.getChr() > o2.getChr())
					{
						return 1;
					}
					if (o1.getChr() < o2.getChr())
					{
						return -1;
					}
					if (o1.getStart() > o2.getStart())
					{
						return 1;
					}
					if (o1.getStart() < o2.getStart())
					{
						return -1;
					}
					return 0;
				}
			});
			sortedIntervals = intervals;
		}
		return sortedIntervals;
	}

	public void setIntervalProvider(IntervalProvider intervalProvider)
	{
		this.intervalProvider = intervalProvider;
	}

	public String getQueryPrefix()
	{
		return queryPrefix;
	}

	public void setQueryPrefix(String queryPrefix)
	{
		this.queryPrefix = queryPrefix;
	}

	/**
	 * Returns false when setup, writing or sorting throws; errors inside one chromosome's download
	 * are only printed, and the remaining chromosomes still run.
	 */
	public boolean generateVCF(String outputFilePath) throws NoIntervalsSetException
	{
		if (getIntervals() == null)
		{
			throw new NoIntervalsSetException();
		}
		try
		{
			Properties pp = PropertyFileReaderWriter.readFile("PROXY_CONFIG_FILE");

			boolean useProxy = false;
			// Boolean.valueOf yields true only for "true" in any case, so other text leaves the
			// proxy off.
			String str = pp.getProperty("useProxy");
			if (str != null && !str.trim().isEmpty())
			{
				try
				{
					useProxy = Boolean.valueOf(str.trim());
				}
				catch (Exception ee)
				{
					ee.printStackTrace();
				}
			}

			// Supplies the registered email and tool name sent with each request and the tuning
			// values intit reads.
			Properties epp = PropertyFileReaderWriter.readFile("/config/NCBIConfig.properties");

			intit(epp);

			// Each queries[i] holds all search strings for one chromosome.
			String queries[][] = getQueryString();

			// write to file and then sort
			BufferedWriter bw = new BufferedWriter(new FileWriter(outputFilePath + "_unsorted"));

			// Header order (Chr, Pos, Id, citation flag, summary attributes, FXN_CLASS) matches
			// the row layout built in processDocSum.
			bw.write("Chr" + "\t" + "Pos" + "\t" + "Id" + "\t" + PUBMED_CITATIONS);
			// write header
			for (int i = 0; i < summaryAttributeNames.size(); i++)
			{
				bw.write("\t" + summaryAttributeNames.get(i));
			}

			bw.write("\t" + FXN_CLASS);

			bw.write("\n");

			int count = 0;
			// Summary pages that fail are queued here and replayed later, including during later
			// chromosomes' downloads.
			LinkedList<ESummaryHolder> failedSummaries = new LinkedList();
			LinkedList<String> failedSearches = new LinkedList();

			for (int i = 0; i < queries.length; i++)
			{
				// Recursion depth for retries of failed searches; starts at zero for each
				// chromosome.
				int loopCount = 0;
				try
				{
					count += downloadAnnotations(loopCount, pp, useProxy, epp, queries[i], bw, failedSearches, failedSummaries);

				}
				catch (Throwable ee)
				{
					ee.printStackTrace();
				}
			}

			// Closed before sortFile, which reads the unsorted file back from disk.
			bw.close();

			sortFile(outputFilePath);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Runs one list of search strings in order and returns the summed record counts of the batches
	 * it completed, plus those of its retry recursions. Failed queries collect in failedSubQueries
	 * and failed summary pages in failedSummaries.
	 */
	private int downloadAnnotations(int loopCount, Properties pp, boolean useProxy, Properties epp, String queries[], BufferedWriter bw, LinkedList<String> failedSubQueries, LinkedList<ESummaryHolder> failedSummaries)
			throws AxisFault, RemoteException, InterruptedException, NoIntervalsSetException, IOException
	{
		int count = queries.length;

		int recordsDownloadedCnt = 0;
		SearchResult searchResult;
		String webEnv = null;
		String queryKey = null;
		int prevRecordCount = 0;
		LinkedList<String> batchQueries = new LinkedList<String>();

		// One stub serves every request here; it is recreated after a search returns null.
		EUtilsServiceStub eutil_stub = createService(pp, useProxy);

		for (int i = 0; i < count; i++)
		{
			searchResult = null;
			EUtilsServiceStub.ESearchRequest esParam = new EUtilsServiceStub.ESearchRequest();
			esParam.setDb("snp");

			// save web environment for post processing
			esParam.setUsehistory("y");

			String email = epp.getProperty("REGISTERED_EMAIL");
			String rName = epp.getProperty("REGISTERED_APPLICATION_NAME");

			if (email != null)
			{

				esParam.setEmail(email);
			}

			if (rName != null)
			{
				esParam.setTool(rName);
			}

			// While a batch is open, the new term ORs the earlier history set (referenced by its
			// query key) with this query, so the count grows. Example: A gives 500 records and is
			// held; "#key OR (B)" gives 1000 and is held; adding C gives 1500, which closes the
			// batch.
			if (webEnv != null && queryKey != null)
			{
				esParam.setWebEnv(webEnv);
				esParam.setTerm("%23" + queryKey + " OR (" + queries[i] + ")");
			}
			else
			{
				esParam.setTerm(queries[i]);
			}

			searchResult = runSearch(eutil_stub, esParam, failedSubQueries, queries[i], pp, useProxy);
			// Every request is followed by a pause of SLEEP_TIME.
			Thread.sleep(SLEEP_TIME);
			// runSearch has already queued this query; a new stub is built for the next one.
			if (searchResult == null)
			{
				eutil_stub = createService(pp, useProxy);
				continue;
			}

			// A combined count smaller than the previous one is treated as inconsistent; the query
			// goes to the retry list, and webEnv and queryKey are left as they were, so the next
			// query still chains onto the earlier set.
			if (prevRecordCount > 0 && searchResult.recordCnt < prevRecordCount)
			{
				failedSubQueries.add(queries[i]);
				Thread.sleep(SLEEP_TIME * 2);
				continue;
			}

			batchQueries.add(queries[i]);

			// The batch stays open while it has fewer than 1300 records, except at the last query,
			// which always closes it.
			if (searchResult.recordCnt < 1300 && i < count - 1)
			{
				webEnv = searchResult.webEnv;
				queryKey = searchResult.queryKey;
				prevRecordCount = searchResult.recordCnt;
				continue;
			}

			// now find snps with citations

			esParam.setWebEnv(searchResult.webEnv);
			esParam.setQueryKey(searchResult.queryKey);
			esParam.setTerm("snp_pubmed[FILTER]");

			// Null failure list, so runSearch records nothing; the filter search is tried twice
			// before the batch is given up.
			SearchResult searchResultPubmed = runSearch(eutil_stub, esParam, null, null, pp, useProxy);
			Thread.sleep(SLEEP_TIME);

			if (searchResultPubmed == null)
			{
				searchResultPubmed = runSearch(eutil_stub, esParam, null, null, pp, useProxy);
				Thread.sleep(SLEEP_TIME);
				if (searchResultPubmed == null)
				{
					// The whole batch goes to retry, and the chaining state is reset so the next
					// query starts a new history set.
					failedSubQueries.addAll(batchQueries);
					batchQueries.clear();
					prevRecordCount = 0;
					webEnv = null;
					queryKey = null;
					continue;
				}
			}

			SearchResult searchResultNonPubmed;
			// With no cited SNPs the combined set is written as uncited, and no third search is
			// needed.
			if (searchResultPubmed.recordCnt == 0)
			{
				searchResultNonPubmed = searchResult;
			}
			else
			{
				// now find snps without citations

				esParam.setWebEnv(searchResult.webEnv);
				// Subtracting the cited set from the combined set yields the uncited SNPs.
				esParam.setTerm("(%23" + searchResult.queryKey + ") NOT (%23" + searchResultPubmed.queryKey + ")");

				searchResultNonPubmed = runSearch(eutil_stub, esParam, null, null, pp, useProxy);
				Thread.sleep(SLEEP_TIME);
				if (searchResultNonPubmed == null)
				{
					searchResultNonPubmed = runSearch(eutil_stub, esParam, null, null, pp, useProxy);
					Thread.sleep(SLEEP_TIME);
					if (searchResultNonPubmed == null)
					{
						failedSubQueries.addAll(batchQueries);
						batchQueries.clear();
						prevRecordCount = 0;
						webEnv = null;
						queryKey = null;
						continue;
					}
				}

				// if combined record count is not equal to the original count
				// then queue the batch for retry and skip
				if ((searchResultNonPubmed.recordCnt + searchResultPubmed.recordCnt) != searchResult.recordCnt)
				{
					failedSubQueries.addAll(batchQueries);
					batchQueries.clear();
					prevRecordCount = 0;
					webEnv = null;
					queryKey = null;
					continue;
				}

				// Cited SNPs are written with 1 in the citation column.
				writeVCF(bw, failedSummaries, eutil_stub, searchResultPubmed, 1, email, rName, pp, useProxy);
			}

			if (searchResultNonPubmed.recordCnt > 0)
			{
				// Uncited SNPs are written with 0 in the citation column.
				writeVCF(bw, failedSummaries, eutil_stub, searchResultNonPubmed, 0, email, rName, pp, useProxy);
			}

			// Closes the batch so the next query opens a fresh history set.
			prevRecordCount = 0;
			batchQueries.clear();
			recordsDownloadedCnt += searchResult.recordCnt;
			webEnv = null;
			queryKey = null;

			// try to recover the failed requests after every successful search
			retryPendingSummaryRequests(bw, failedSummaries, eutil_stub, pp, useProxy);
		}

		if (failedSubQueries.size() > 0)
		{
			if (loopCount < 25)
			{
				loopCount++;
				// Failed queries run again as a new call with its own empty failure list, while
				// the summary queue stays shared; at most 25 levels deep.
				recordsDownloadedCnt += downloadAnnotations(loopCount, pp, useProxy, epp, failedSubQueries.toArray(new String[0]), bw, new LinkedList<String>(), failedSummaries);
			}
			else
			{
				System.err.println(failedSubQueries.size() + " searches failed. Not starting another recursion.");
			}
		}

		if (failedSummaries.size() > 0)
		{
			int loop = 0;
			int retryCnt = 3;
			// Up to three more replay passes for summary pages still pending.
			while (loop++ < retryCnt)
			{
				if (failedSummaries.size() > 0)
				{
					retryPendingSummaryRequests(bw, failedSummaries, eutil_stub, pp, useProxy);
				}
			}
		}

		if (failedSummaries.size() > 0)
		{
			System.err.println("Could not recover all eSummary requests.");
		}

		return recordsDownloadedCnt;
	}

	/**
	 * Drains failedSummaries once and re-runs each request. Requests that fail again are held in
	 * pendingSummaries and put back only after draining, because adding them to the list being
	 * polled would keep the loop from ending.
	 */
	private void retryPendingSummaryRequests(BufferedWriter bw, LinkedList<ESummaryHolder> failedSummaries, EUtilsServiceStub eutil_stub, Properties pp, boolean useProxy) throws NoIntervalsSetException, IOException
	{
		if (failedSummaries.size() > 0)
		{
			int cnt = 0;
			String email = null;
			String rName = null;
			EUtilsServiceStub.ESummaryRequest eSummry = null;
			LinkedList<ESummaryHolder> pendingSummaries = new LinkedList();
			ESummaryHolder esHolder = null;

			while ((esHolder = failedSummaries.poll()) != null)
			{
				cnt++;
				if (esHolder != null && esHolder.req != null)
				{
					eSummry = esHolder.req;
					EUtilsServiceStub.ESummaryResult e = null;
					try
					{
						try
						{
							e = eutil_stub.run_eSummary(eSummry);
						}
						catch (NullPointerException exc)
						{
							// A NullPointerException from the stub gets one retry on a new stub;
							// any other exception, or a second failure, keeps the request pending.
							eutil_stub = createService(pp, useProxy);
							e = eutil_stub.run_eSummary(eSummry);
						}
					}
					catch (Exception ee)
					{
						pendingSummaries.add(esHolder);

						try
						{
							Thread.sleep(SLEEP_TIME);
						}
						catch (InterruptedException ex)
						{
						}

						continue;
					}

					// A response carrying an error also keeps the request pending.
					if (e.getERROR() != null)
					{
						pendingSummaries.add(esHolder);
					}
					else
					{
						EUtilsServiceStub.DocSumType[] docSum = e.getDocSum();
						if (docSum != null)
						{
							// Uses the stored citation flag, so replayed rows keep the value they
							// would have had.
							processDocSum(esHolder.pubmedCnt, bw, docSum);
							bw.flush();
						}
					}
				}

				try
				{
					Thread.sleep(SLEEP_TIME);
				}
				catch (InterruptedException ee)
				{
				}
			}

			failedSummaries.addAll(pendingSummaries);
		}
	}

	/**
	 * Fetches a history set page by page with eSummary and writes its rows. Example: 1234 records
	 * with chunk size 500 gives ceil(2.468) = 3 pages, at retstart 0, 500 and 1000.
	 */
	private void writeVCF(BufferedWriter bw, LinkedList<ESummaryHolder> failedSummaries, EUtilsServiceStub eutil_stub, SearchResult searchResult, int pubmedCnt, String email, String rName, Properties pp, boolean useProxy)
			throws RemoteException, NoIntervalsSetException, IOException
	{
		int cnt = (int) Math.ceil((double) searchResult.recordCnt / getChunkSize());

		for (int j = 0; j < cnt; j++)
		{
			EUtilsServiceStub.ESummaryRequest eSummry = new EUtilsServiceStub.ESummaryRequest();
			eSummry.setDb("snp");
			eSummry.setQuery_key(searchResult.queryKey);
			eSummry.setWebEnv(searchResult.webEnv);

			if (email != null)
			{
				eSummry.setEmail(email);
			}
			if (rName != null)
			{
				eSummry.setTool(rName);
			}

			eSummry.setRetstart("" + j * getChunkSize());
			eSummry.setRetmax("" + getChunkSize());

			EUtilsServiceStub.ESummaryResult e = null;
			try
			{
				try
				{
					e = eutil_stub.run_eSummary(eSummry);
				}
				catch (NullPointerException exc)
				{
					eutil_stub = createService(pp, useProxy);
					e = eutil_stub.run_eSummary(eSummry);
				}
			}
			catch (Exception ee)
			{
				// The page is queued with its citation flag so retryPendingSummaryRequests can
				// replay it unchanged.
				failedSummaries.add(new ESummaryHolder(eSummry, pubmedCnt, searchResult.recordCnt));
				try
				{
					Thread.sleep(SLEEP_TIME);
				}
				catch (InterruptedException ex)
				{
				}
				continue;
			}

			if (e.getERROR() != null)
			{
				failedSummaries.add(new ESummaryHolder(eSummry, pubmedCnt, searchResult.recordCnt));
			}
			else
			{
				EUtilsServiceStub.DocSumType[] docSum = e.getDocSum();
				if (docSum != null)
				{
					processDocSum(pubmedCnt, bw, docSum);
					// Flushing after each page keeps written rows on disk if a later request
					// fails.
					bw.flush();
				}
			}

			try
			{
				Thread.sleep(SLEEP_TIME);
			}
			catch (InterruptedException ee)
			{
			}
		}
	}

	/**
	 * Runs one eSearch and returns its WebEnv, query key and count, or null when the call throws.
	 * On null, failedQueryStr is added to failedQueries if that list is given. A missing or
	 * non-numeric count leaves recordCnt at 0.
	 */
	private SearchResult runSearch(EUtilsServiceStub eutil_stub, EUtilsServiceStub.ESearchRequest esParam, LinkedList<String> failedQueries, String failedQueryStr, Properties pp, boolean useProxy) throws RemoteException
	{

		String currQuery = esParam.getTerm();
		SearchResult sresult = new SearchResult();

		try
		{
			EUtilsServiceStub.ESearchResult eresult = null;
			try
			{
				eresult = eutil_stub.run_eSearch(esParam);
			}
			catch (NullPointerException exc)
			{
				eutil_stub = createService(pp, useProxy);
				eresult = eutil_stub.run_eSearch(esParam);
			}

			// save web environment for post processing
			sresult.webEnv = eresult.getWebEnv();
			sresult.queryKey = eresult.getQueryKey();

			String recCount = eresult.getCount();
			if (recCount != null && recCount.trim().length() > 0)
			{
				try
				{
					sresult.recordCnt = Integer.valueOf(recCount.trim());
				}
				catch (Exception exc)
				{

				}
			}

			try
			{
				if (currQuery.length() > 100)
				{
				}
			}
			catch (RuntimeException exc)
			{
			}

			return sresult;
		}
		catch (Exception ee)
		{
			if (failedQueries != null)
			{
				failedQueries.add(failedQueryStr);
			}
		}

		return null;
	}

	/**
	 * Holds what later requests need to reuse a search: the history environment, the query key and
	 * the number of records found.
	 */
	class SearchResult
	{
		String webEnv;

		String queryKey;

		int recordCnt;
	}

	/**
	 * Overrides the tuning fields from the NCBI properties; a null argument does nothing, and
	 * blank or unparsable values keep the current values.
	 */
	public void intit(Properties pp)
	{
		if (pp != null)
		{
			String sleepTimeStr = pp.getProperty("SLEEP_TIME_IN_NCBI_REQ");
			if (sleepTimeStr != null && sleepTimeStr.trim().length() > 0)
			{
				try
				{
					SLEEP_TIME = Integer.valueOf(sleepTimeStr.trim());
				}
				catch (Exception ee)
				{
				}
			}

			String maxQueries = pp.getProperty("MAX_NUM_QUERIES_TO_PROCESS");
			if (maxQueries != null && maxQueries.trim().length() > 0)
			{
				try
				{
					MAX_NUM_QUERIES_TO_PROCESS = Integer.valueOf(maxQueries.trim());
				}
				catch (Exception ee)
				{
				}
			}

			String stopIfCountsAreNotEqual = pp.getProperty("STOP_FOR_ID_COUNT_MISMATCH");
			if (stopIfCountsAreNotEqual != null && stopIfCountsAreNotEqual.trim().length() > 0)
			{
				try
				{
					stopProcessForIDCountMissMatch = Boolean.valueOf(stopIfCountsAreNotEqual.trim());
				}
				catch (Exception ee)
				{
				}
			}

			String intCount = pp.getProperty("INTERVAL_COUNT_PER_QUERY");
			if (intCount != null && intCount.trim().length() > 0)
			{
				try
				{
					INTERVAL_COUNT_PER_QUERY = Integer.valueOf(intCount.trim());
				}
				catch (Exception ee)
				{
				}
			}

			String chunkSizeStr = pp.getProperty("NCBI_RECORD_CHUNK_SIZE");
			if (chunkSizeStr != null && chunkSizeStr.trim().length() > 0)
			{
				try
				{
					chunkSize = Integer.valueOf(chunkSizeStr.trim());
				}
				catch (Exception ee)
				{
				}
			}
		}
	}

	/**
	 * Builds a new stub; when useProxy is set, it adds proxy host, port (8080 unless proxyPort is
	 * set), domain, user and a password passed through ProxyUtil.decryptPass. A non-numeric
	 * proxyPort makes Integer.valueOf throw NumberFormatException.
	 */
	private EUtilsServiceStub createService(Properties pp, boolean useProxy) throws AxisFault
	{
		EUtilsServiceStub stub = null;
		stub = new EUtilsServiceStub();

		if (useProxy)
		{
			HttpTransportProperties.ProxyProperties proxyProperties = new HttpTransportProperties.ProxyProperties();

			String str = pp.getProperty("proxyHost");
			if (str != null && !str.trim().isEmpty())
			{
				proxyProperties.setProxyName(str.trim());
			}

			int pPort = 8080;
			str = pp.getProperty("proxyPort");
			if (str != null && !str.trim().isEmpty())
			{
				pPort = Integer.valueOf(str);
			}
			proxyProperties.setProxyPort(pPort);

			str = pp.getProperty("proxyDomain");
			if (str != null && !str.trim().isEmpty())
			{
				proxyProperties.setDomain(str.trim());
			}

			str = pp.getProperty("proxyUser");
			if (str != null && !str.trim().isEmpty())
			{
				proxyProperties.setUserName(str.trim());
			}

			str = pp.getProperty("proxyPassword");
			if (str != null && !str.trim().isEmpty())
			{
				str = ProxyUtil.decryptPass(str);
				proxyProperties.setPassWord(str.trim());

			}

			ServiceClient svc = stub._getServiceClient();
			Options opt = svc.getOptions();
			// Attaches the proxy settings to the client options; requests are also set to go out
			// as POST.
			opt.setProperty("PROXY", proxyProperties);
			// send requests as POST
			opt.setProperty("HTTP_METHOD_OBJECT", "POST");
		}

		return stub;

	}

	/**
	 * Sorts the unsorted file into outputFilePath with an external merge sort, keeping the header
	 * row first. Rows on the same chromosome compare by numeric position; otherwise X, Y and M
	 * count as 23, 24 and 25. Example: "X\t100" against "2\t500" compares 23 with 2, so the chr2
	 * row comes first.
	 */
	private void sortFile(String outputFilePath) throws IOException
	{
		Comparator<String> sortComp = new Comparator<String>()
		{
			@Override
			public int compare(String row1, String row2)
			{
				String token1[] = row1.split("\t");
				String token2[] = row2.split("\t");
				// The header row starts with "Chr" and sorts ahead of every data row.
				if (token1[0].equalsIgnoreCase("Chr"))
				{
					return -1;
				}
				else if (token2[0].equalsIgnoreCase("Chr"))
				{
					return 1;
				}

				// Same chromosome is checked before the X/Y/M mapping, so equal names compare by
				// position alone.
				if (token1[0].equals(token2[0]))
				{
					return Integer.valueOf(token1[1]).compareTo(Integer.valueOf(token2[1]));
				}

				if (token1[0].equalsIgnoreCase("X"))
				{
					token1[0] = "23";
				}
				else if (token1[0].equalsIgnoreCase("Y"))
				{
					token1[0] = "24";
				}
				else if (token1[0].equalsIgnoreCase("M"))
				{
					token1[0] = "25";
				}

				if (token2[0].equalsIgnoreCase("X"))
				{
					token2[0] = "23";
				}
				else if (token2[0].equalsIgnoreCase("Y"))
				{
					token2[0] = "24";
				}
				else if (token2[0].equalsIgnoreCase("M"))
				{
					token2[0] = "25";
				}

				return Integer.valueOf(token1[0]).compareTo(Integer.valueOf(token2[0]));
			}
		};
		// sortInBatch writes sorted temporary chunks of the file; mergeSortedFiles merges them
		// into the target with the same comparator.
		List<File> l = ExternalSort.sortInBatch(new File(outputFilePath + "_unsorted"), sortComp);
		ExternalSort.mergeSortedFiles(l, new File(outputFilePath), sortComp);
	}

	/*
	 * <DocSumType> <Id>2330872</Id> <Item Name="SPDI" Type="String"> NC_000001.10:51184284:G:T|NC_000001.9:51565868:G:T|NC_000001.8:51257134:G:T|</Item> <Item
	 * Name="GLOBAL_MAFS" Type="String"> GA proj:T:0.2243 AFR:T:0.1631 AMR:T:0.1312 ASN:T:0.5600 EUR:T:0.1026|</Item> </DocSumType>
	 */
	private void processDocSum(int citationCnt, BufferedWriter bw, EUtilsServiceStub.DocSumType[] docSum) throws NoIntervalsSetException, IOException
	{

		if (docSum == null)
		{
			return;
		}

		// Each docsum becomes one row per accepted position; docsums without a coordinate item
		// produce no row.
		for (int i = 0; i < docSum.length; i++)
		{
			EUtilsServiceStub.ItemType[] items = docSum[i].getItem();
			String coord = null;
			String fxnClass = null;
			Map<String, String> fieldValues = new HashMap();

			for (int j = 0; j < items.length; j++)
			{
				String value = items[j].getItemContent();
				String key = items[j].getName();
				if (key.equals(getCoordinateAttributeName()))
				{
					coord = value;
				}
				else if (key.equals(getDocSumAttributeName()))
				{
					// Empty values are skipped unless allowEmptyAttributes is set; null values are
					// skipped in either case.
					if (value == null || (value.isEmpty() && !isAllowEmptyAttributes()))
					{
						continue;
					}

					// Matching is case-insensitive, but the value is cut from the original token.
					// Example: "x|hgvs=abc" stores "abc" under HGVS; a later HGVS token replaces
					// an earlier one. It reaches the row only if HGVS is among the summary
					// attribute names.
					String tokens[] = value.split("\\|");
					if (tokens != null && tokens.length > 0)
					{
						for (int k = 0; k < tokens.length; k++)
						{
							int idx = tokens[k].toUpperCase().indexOf("HGVS=");

							if (idx >= 0)
							{
								key = "HGVS";
								String val = tokens[k].substring(idx + 5);

								if (val == null || val.trim().length() == 0)
								{
									continue;
								}

								fieldValues.put(key, val);

							}
						}
					}
				}
				else if (getSummaryAttributeNames().contains(key))
				{
					if (value == null || (value.isEmpty() && !isAllowEmptyAttributes()))
					{
						continue;
					}
					fieldValues.put(key, value);
				}
				else if (key.equals(FXN_CLASS))
				{
					// Left null when the item is absent, and string concatenation then writes
					// "null" in the last column.
					fxnClass = value;
				}
			}

			if (coord == null)
			{
				continue;
			}

			// tokens[0] is the chromosome and tokens[1] one position or several joined by '|'.
			String tokens[] = coord.split(":");
			String chrStr = tokens[0];
			String posStr = tokens[1];
			String[] pos = null;
			// Several positions are filtered against the design intervals, and a record with none
			// inside is dropped; a single position is written without that check.
			if (posStr.contains("|"))
			{
				// multiple pos for same id
				pos = posStr.split("\\|");

				// validate if pos are in design as there can be more than 1 entry per record
				ArrayList<String> valPos = new ArrayList();

				for (int k = 0; k < pos.length; k++)
				{
					if (isPositionInDesign(chrStr, pos[k]))
					{
						valPos.add(pos[k]);
					}
				}

				if (valPos.size() == 0)
				{
					continue;
				}
				pos = valPos.toArray(new String[0]);
			}
			else
			{
				pos = new String[] { posStr };
			}

			for (int k = 0; k < pos.length; k++)
			{
				// Row layout: chromosome, position, "rs" plus the docsum id, citation flag,
				// summary attributes, FXN_CLASS.
				String rowStr = chrStr + "\t" + pos[k] + "\t" + "rs" + docSum[i].getId() + "\t" + citationCnt;

				for (int l = 0; l < summaryAttributeNames.size(); l++)
				{
					String val = fieldValues.get(summaryAttributeNames.get(l));
					if (val == null)
					{
						// "@" keeps the column count fixed when an attribute is missing.
						val = "@";
					}
					rowStr += "\t" + val;
				}

				rowStr += "\t" + fxnClass;

				bw.write(rowStr + "\n");
			}

		}
	}

	/**
	 * Binary search of the sorted design intervals for one that contains the position. Example:
	 * intervals chr1 [100,200] and [300,400]; 350 skips the first (stop 200 < 350) and lands in
	 * the second; 250 then fails on the second (start 300 > 250) and returns false. A position
	 * that is not an integer returns false.
	 */
	private boolean isPositionInDesign(String chrStr, String posStr) throws NoIntervalsSetException
	{
		IntervalForEutil[] intervals = getIntervals();
		int pos = -1;
		int chr = -1;
		try
		{
			pos = Integer.parseInt(posStr);
			// X, Y and M as 23, 24 and 25, as in the design intervals
			chr = Utils.ChrAsInt(chrStr);
		}
		catch (NumberFormatException e)
		{
			return false;
		}

		// Binary search over intervals sorted by chromosome and start. It assumes they don't
		// overlap, with stops ascending along with starts on each chromosome.
		int i = 0;
		int j = intervals.length - 1;
		while (i <= j)
		{
			int m = (i + j) >>> 1;
			IntervalForEutil interval = intervals[m];
			if (interval.getChr() < chr || (interval.getChr() == chr && interval.getStop() < pos))
			{
				i = m + 1;
			}
			else if (interval.getChr() == chr && interval.getStart() <= pos)
			{
				return true;
			}
			else
			{
				j = m - 1;
			}
		}

		return false;
	}

	private boolean isAllowEmptyAttributes()
	{
		return allowEmptyAttributes;
	}

	public void setAllowEmptyAttributes(boolean allowEmptyAttributes)
	{
		this.allowEmptyAttributes = allowEmptyAttributes;
	}

	/**
	 * Builds the search strings grouped by chromosome, each holding at most
	 * INTERVAL_COUNT_PER_QUERY intervals. Example with a limit of 2: chr1 intervals a, b, c and
	 * chr2 interval d give [["P NOT MergedRs[Text Word] AND (a OR b)", "... (c)"], ["... (d)"]].
	 */
	private String[][] getQueryString() throws NoIntervalsSetException
	{

		IntervalForEutil[] sortedInterval = getIntervals();

		if (sortedInterval == null || sortedInterval.length == 0)
		{
			throw new NoIntervalsSetException();
		}
		else
		{

			ArrayList<ArrayList<String>> queue = new ArrayList();

			ArrayList<String> currQueue = null;
			String queryStr = null;
			int counter = 0;

			int currChr = -1;

			for (int i = 0; i < sortedInterval.length; i++)
			{
				// A new chromosome closes the pending string and stores the previous chromosome's
				// list.
				if (sortedInterval[i].getChr() != currChr)
				{
					if (queryStr != null)
					{
						currQueue.add(queryStr + ")");
					}

					if (currQueue != null)
					{
						queue.add(currQueue);
					}

					currQueue = new ArrayList();

					currChr = sortedInterval[i].getChr();
					queryStr = null;
				}

				if (queryStr == null)
				{
					queryStr = getQueryPrefix() + " NOT MergedRs[Text Word] AND (";
					queryStr += sortedInterval[i].getQueryString();
					counter = 1;
				}
				else
				{
					queryStr += " OR " + sortedInterval[i].getQueryString();
					counter++;
				}

				// The i < length - 1 check means the last interval never splits on its own; the
				// final add below closes it.
				if (counter >= INTERVAL_COUNT_PER_QUERY && i < sortedInterval.length - 1)
				{
					currQueue.add(queryStr + ")");
					queryStr = null;
				}
			}

			// Closes the last open string and stores the last chromosome's list.
			currQueue.add(queryStr + ")");
			queue.add(currQueue);

			String queries[][] = new String[queue.size()][];

			for (int i = 0; i < queries.length; i++)
			{
				queries[i] = queue.get(i).toArray(new String[0]);
			}

			return queries;

		}

	}

	private String getVCFHeader()
	{
		return "##fileformat=VCFv4.0\n" + "##fileDate=20111103\n" + "##source=dbSNP\n" + "##dbSNP_BUILD_ID=135\n" + "##reference=GRCh37.3\n" + "##phasing=partial\n"
				+ "##variationPropertyDocumentationUrl=ftp://ftp.ncbi.nlm.nih.gov/snp/specs/dbSNP_BitField_latest.pdf\n" + "##dbSNP_POP_ID=12162\n" + "##dbSNP_LOC_POP_ID=HAPMAP-MKK\n";
	}

	public IntervalProvider getIntervalProvider()
	{
		return intervalProvider;
	}

	/**
	 * A summary request kept for replay together with the citation flag its rows need and its
	 * set's record count.
	 */
	class ESummaryHolder
	{
		ESummaryHolder(EUtilsServiceStub.ESummaryRequest req, int pubmedCnt, int recordCnt)
		{
			super();
			this.recordCnt = recordCnt;
			this.pubmedCnt = pubmedCnt;
			this.req = req;
		}

		EUtilsServiceStub.ESummaryRequest	req;

		int									pubmedCnt;

		int									recordCnt;
	}

	class QueuedFileWriter
	{
		ConcurrentLinkedQueue<FileResolver>	queue;

		BufferedWriter						bw;

		volatile boolean					terminate	= false;

		public QueuedFileWriter(BufferedWriter bw)
		{
			this.bw = bw;
			while (!terminate)
			{
				FileResolver fr = queue.poll();
				if (fr != null)
				{
					fr.resolve();
				}
				else
				{
					try
					{
						Thread.sleep(5000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		public void addChunk(FileResolver f)
		{
			queue.add(f);
		}

		public void complete()
		{
			terminate = true;
		}
	}

	interface FileResolver
	{
		public void resolve();
	}

	/**
	 * Loads the Spring context from eutil-config.xml, takes the configured VCFGenerator bean and
	 * writes its output to a fixed path.
	 */
	public static void main(String[] args) throws NoIntervalsSetException
	{
		ApplicationContext ctx = new ClassPathXmlApplicationContext("eutil-config.xml");
		GetSnpForIntervals obj = (GetSnpForIntervals) ctx.getBean("VCFGenerator");
		obj.generateVCF("c:/Agilent/designVcf.vcf");

	}
}
