/*
 * Annotates CNV segment rows in batches and writes them in input order through a chain of
 * fork/join tasks. Each level reads a batch from the shared iterator, forks the next level, then
 * has AioCNVAnnotator annotate the batch across the pool. Each entry gets a cytoband value and,
 * per gene, OMIM text plus an upstream/downstream tag; the tag comes from gene bounds fetched over
 * HTTP and cached in a static map. Latches serialise writing: a level writes only after the
 * previous level's latch opens, then opens its own. The level that finds no input counts down
 * finishSignal.
 */
package com.telvizo.mutation.steps;

import ca.mcgill.mcb.pcingola.interval.tree.IntervalForest;

import com.telvizo.genepanel.job.util.MASTRAnnotationUtil;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.CNVEntry;
import com.telvizo.mutation.entities.SegmentsFileIterator;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class AioCnvVariationReportGenerator extends RecursiveAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Depth in the chain, starting from the caller's value and raised by one for each forked
	 * level; it is used only in the debug log.
	 */
	private int level;
	private ForkJoinPool threadPool;

	private SegmentsFileIterator[] cnvCurrentEntryIterator;
	private List<CNVEntry> cnvEntries;

	/**
	 * Shared by every level; only the level that finds the input exhausted counts it down, and
	 * only after all earlier levels have written.
	 */
	private CountDownLatch finishSignal;
	/**
	 * Latch of the previous level; this level writes only after it reaches zero, so the latch
	 * handed to the first level must be released by the caller or nothing is ever written.
	 */
	private CountDownLatch writeSignal;
	/**
	 * Only the first writer in the array is used.
	 */
	private BufferedWriter[] cnvWriters;
	private Properties ncbiProp;
	private String genomeBuildStr;

	private static Logger objLogger = Logger
			.getLogger(AioCnvVariationReportGenerator.class.getName());

	private SureCallJobArguements sureCallJobArgs;
	private IntervalForest cytoBandforest;

	/**
	 * Sets both the batch size per level and the annotation split threshold; it is static, so
	 * every constructor that finds the property resets it for all running tasks.
	 */
	private static int MAX_ROWS_FROM_SEG = 1000;

	/**
	 * Gene start/stop cache shared by every task and level, so a gene whose bounds were fetched
	 * successfully is not requested again.
	 */
	private static ConcurrentHashMap<String, GenePosition> geneStrtStopMap = new ConcurrentHashMap<String, GenePosition>();
	private String geneOMIMFile;

	public AioCnvVariationReportGenerator(int level, ForkJoinPool threadPool, String genomeBuildStr,
			SegmentsFileIterator[] cnvCurrentEntryIterator, BufferedWriter[] cnvWriters, CountDownLatch writeSignal,
			CountDownLatch finishSignal, Properties ncbiProp, SureCallJobArguements sureCallJobArgs,
			IntervalForest cytoBandforest, String geneOMIMFile) {
		super();
		this.level = level;
		this.genomeBuildStr = genomeBuildStr;
		this.threadPool = threadPool;
		this.cnvCurrentEntryIterator = cnvCurrentEntryIterator;
		this.cnvWriters = cnvWriters;
		this.writeSignal = writeSignal;
		this.finishSignal = finishSignal;
		this.cnvEntries = new ArrayList<CNVEntry>();
		this.ncbiProp = ncbiProp;
		this.sureCallJobArgs = sureCallJobArgs;
		this.cytoBandforest = cytoBandforest;
		this.geneOMIMFile = geneOMIMFile;

		// For example "500" gives batches of 500 rows; a non-numeric value falls back to 1000.
		if (ncbiProp.containsKey("MAX_NUM_QUERIES_TO_PROCESS")) {
			final String maxRows = (String) ncbiProp.get("MAX_NUM_QUERIES_TO_PROCESS");
			try {
				MAX_ROWS_FROM_SEG = Integer.valueOf(maxRows);
			} catch (NumberFormatException nex) {
				nex.printStackTrace();
				AioCnvVariationReportGenerator.MAX_ROWS_FROM_SEG = 1000;
			}
		}

	}

	@Override
	protected void compute() {
		objLogger.debug("Segments annotation started Level " + this.level);
		CNVEntry dataRow = null;
		// Read dataRows upto capacity and then process it + write
		int idx = 0;
		// Stops when the iterator runs dry (dataRow null) or after MAX_ROWS_FROM_SEG rows; with
		// 1000 and 2300 rows, levels read 1000, 1000 and 300, and a fourth level reads none and
		// ends the chain.
		while ((dataRow = getNextEntry(this.cnvCurrentEntryIterator)) != null) {
			++idx;
			this.cnvEntries.add(dataRow);
			if (idx >= MAX_ROWS_FROM_SEG) {
				break;
			}

		}

		// Block the writer of the next level until this level has written
		final CountDownLatch latch = new CountDownLatch(1);

		// Termination condition for the work
		if (dataRow == null && cnvEntries.isEmpty()) {
			// An empty batch still waits for the previous level to finish writing, so finishSignal
			// is released only after all output is written.
			try {
				this.writeSignal.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.finishSignal.countDown();
			return;
		}

		// call next level work
		AioCnvVariationReportGenerator nextLevel = new AioCnvVariationReportGenerator(this.level + 1,
				this.threadPool, this.genomeBuildStr, this.cnvCurrentEntryIterator, this.cnvWriters, latch,
				this.finishSignal, this.ncbiProp, this.sureCallJobArgs, this.cytoBandforest, this.geneOMIMFile);

		// Forked only after this level has finished reading, so the shared iterator is read by one
		// level at a time while the next level reads its batch during this level's annotation.
		nextLevel.fork();

		// Offoading the transformation to workers
		threadPool.invoke(new AioCNVAnnotator(0, cnvEntries.size() - 1, this.genomeBuildStr, this.cnvEntries,
				this.ncbiProp, this.sureCallJobArgs));

		// wait for the previous level to finish writing
		try {
			// The invoke above blocks until annotation is done, so only the previous level's write
			// is awaited here; releasing the own latch after writeFile keeps batches in input
			// order in the file.
			this.writeSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Write the output file
		writeFile();

		// release the write latch to execute the next level work
		latch.countDown();
	}
	
	private void writeFile() {
		// Each entry's toString becomes one line; a failed write is printed and the remaining
		// entries are still written.
		this.cnvEntries.forEach(e -> {
			try {
				this.cnvWriters[0].write(e.toString() + "\n");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		});
	}

	/**
	 * Returns null, which compute treats as exhausted input, whenever the array does not hold
	 * exactly one iterator.
	 */
	private CNVEntry getNextEntry(SegmentsFileIterator[] cnvCurrentEntryIterator) {
		CNVEntry nextEntry = null;
		if (cnvCurrentEntryIterator.length == 1) {
			if (!cnvCurrentEntryIterator[0].hasNext())
				return null;
			nextEntry = cnvCurrentEntryIterator[0].next();
		}
		return nextEntry;

	}

	/**
	 * Halves an inclusive index range of the batch list until a range spans at most
	 * MAX_ROWS_FROM_SEG / 2, then annotates it in place; the halves touch disjoint indices of the
	 * same list.
	 */
	class AioCNVAnnotator extends RecursiveAction {

		private static final long serialVersionUID = 1L;
		private int to;
		private int from;
		private String genomeBuildStr;
		private List<CNVEntry> cnvEntries;
		private Properties ncbiProp;
		private SureCallJobArguements sureCallJobArgs;

		public AioCNVAnnotator(int from, int to, String genomeBuildStr, List<CNVEntry> cnvEntries, Properties ncbiProp,
				SureCallJobArguements sureCallJobArgs) {
			this.to = to;
			this.from = from;
			this.genomeBuildStr = genomeBuildStr;
			this.cnvEntries = cnvEntries;
			this.ncbiProp = ncbiProp;
			this.sureCallJobArgs = sureCallJobArgs;
		}

		@Override
		protected void compute() {
			// Do small work by ourself
			if ((to - from) <= (MAX_ROWS_FROM_SEG / 2)) {
				// do the work
				doWork();
			} else {
				// Offload half work
				int mid = (from + to) / 2;

				// With 1000 and a batch of 1000, range 0..999 (difference 999) splits at mid 499
				// into 0..499 and 500..999, and each is annotated directly.
				ForkJoinTask.invokeAll(
						new AioCNVAnnotator(from, mid, this.genomeBuildStr, this.cnvEntries, this.ncbiProp, this.sureCallJobArgs),
						new AioCNVAnnotator(mid + 1, to, this.genomeBuildStr, this.cnvEntries, this.ncbiProp, this.sureCallJobArgs));

			}
		}

		/**
		 * The URL template gets its build number once per range (1 for hg19, 2 for any other
		 * build) and keeps its gene placeholder, which getRefSeqGeneAnnotation fills per gene; the
		 * timeout defaults to 20 when the property is absent.
		 */
		private void doWork() {

			// setup constants

			int timeout = Integer.parseInt(ncbiProp.getProperty("MASTR_URL_TIMEOUT_POST_SEC", "20"));

			String urlTemplate = ncbiProp.getProperty("MASTR_REPORTER_BASE_URL")
					+ ncbiProp.getProperty("MASTR_REPORTER_OMIM_INFO");

			int genomeBuild = this.sureCallJobArgs.getJobArguements().getGenomeBuild().equals("hg19") ? 1 : 2;

			// setup runtime variables
			urlTemplate = urlTemplate.replaceAll("<GENOME_BUILD>", genomeBuild + "");

			// work on the entries
			for (int i = from; i <= to; i++) {

				// Header rows, those with a non-null header line, are left unannotated.
				CNVEntry cnvEntry = cnvEntries.get(i);

				// chk if header row
				if (cnvEntry.getHeaderLine() == null) {
					// fetch annotation
					annotateCNVEntry(cnvEntry, timeout, urlTemplate, genomeBuild);
				}
			}
			objLogger.error("Segments annotation : Completed from " + from + " To " + to);
		}

		/**
		 * Gene text comes from the shared morbid map when cached, otherwise from the OMIM file,
		 * which is then cached in that map.
		 */
		private void annotateCNVEntry(CNVEntry entry, int timeout, String urlTemplate, int genomeBuild) {

			if ((entry == null) || (entry.getHeaderLine() != null)) {
				// don't process this line
				return;
			}

			// get cytoband information
			String cytoBand = MASTRAnnotationUtil.getChrIndelArmVal(cytoBandforest, entry.getStart(), entry.getStop(),
					entry.getChr());
			// A null lookup leaves any existing value unchanged.
			if (cytoBand != null) {
				entry.setChrArmIndel(cytoBand);
			}

			// get GENE Info
			final Set<String> geneSet = entry.getGeneList();
			// setGene is called once per gene; each annotated name replaces its plain form.
			if (geneSet.size() > 0) {
				for (String geneStr : geneSet) {

					// remove any difference in gene names for alternate
					// transcripts
					geneStr = removeOMIMInfoFromName(geneStr);

					// Both branches append the tag computed from this entry's own coordinates.
					String geneInfo;
					if (AnnotateCNVEntriesStepAIO.getGeneMorbidMap().keySet().contains(geneStr)) {
						geneInfo = AnnotateCNVEntriesStepAIO.getGeneMorbidMap().get(geneStr);
						geneInfo = this.updateStrForRefSeqGeneAnnotation(geneInfo,
								this.getRefSeqGeneAnnotation(entry, timeout, urlTemplate, geneStr));
						entry.setGene(geneInfo);
						objLogger.debug("Using existing gene/omim " + geneInfo);

					} else {
						// fetch value from OMIM file
						geneInfo = MASTRAnnotationUtil.getOMIMwithGeneFromFile(geneStr, geneOMIMFile, true);
						System.out.println("FEtched OMIM for gene "+ geneInfo);
						geneInfo = this.updateStrForRefSeqGeneAnnotation(geneInfo,
								this.getRefSeqGeneAnnotation(entry, timeout, urlTemplate, geneStr));
						// update cnv entry object
						entry.setGene(geneInfo);

						// update gene-omim map
						AnnotateCNVEntriesStepAIO.getGeneMorbidMap().put(geneStr, geneInfo);
					}

				} // for loop of gene strings
			} // gene list size test

		}// end of method

		/**
		 * For example "GENE1(UPSTREAM):123" gives "GENE1"; a name with no colon and no tag comes
		 * back unchanged.
		 */
		private String removeOMIMInfoFromName(String name) {
			String cmpName = name;
			// separate out extra info if present
			if (name.contains(":")) {
				cmpName = name.split(":")[0];
			}

			// remove DOWNSTREAM from gene Name
			if (cmpName.endsWith("(DOWNSTREAM)")) {
				cmpName = cmpName.replace("(DOWNSTREAM)", "");
			} else if (cmpName.endsWith("(UPSTREAM)")) {
				cmpName = cmpName.replace("(UPSTREAM)", "");
			}

			return cmpName;
		}

		/**
		 * Strips an old tag from the first colon field and appends the new one, so
		 * "GENE1(DOWNSTREAM):600" with "(UPSTREAM)" gives "GENE1(UPSTREAM):600" and an empty tag
		 * just drops the old one; without a colon the tag is appended to the whole text.
		 */
		private String updateStrForRefSeqGeneAnnotation(String omimInfo, String refSeqGeneAnnotation) {
			String geneInfo;
			if (omimInfo.contains(":")) {
				// split the string and then update the first value only
				String[] arrayVals = omimInfo.split(":");
				if (arrayVals[0].endsWith("(DOWNSTREAM)")) {
					arrayVals[0] = arrayVals[0].replace("(DOWNSTREAM)", "");
				} else if (arrayVals[0].endsWith("(UPSTREAM)")) {
					arrayVals[0] = arrayVals[0].replace("(UPSTREAM)", "");
				}
				arrayVals[0] = arrayVals[0] + refSeqGeneAnnotation;
				geneInfo = String.join(":", arrayVals);
			} else {
				geneInfo = omimInfo + refSeqGeneAnnotation;
			}

			return geneInfo;
		}

		// fetch refseq gene annotation (Upsteam, downstream)

		private String getRefSeqGeneAnnotation(CNVEntry entry, int timeout, String urlTemplate, String geneStr) {
			// Bounds come from the static cache or one GET; a non-200 reply, or any exception such
			// as a missing start or end attribute, leaves no bounds and yields an empty tag.
			try {

				int geneStrt = 0;
				int geneStp = 0;

				if (getGeneStrtStopMap().keySet().contains(geneStr)) {
					GenePosition gp = getGeneStrtStopMap().get(geneStr);
					geneStrt = gp.getStart();
					geneStp = gp.getStop();
				} else {

					// Reassigning the parameter leaves the caller's template intact, so the next
					// gene still finds the placeholder.
					urlTemplate = urlTemplate.replace("<GENE_NAME>", geneStr);

					CloseableHttpResponse response = MASTRAnnotationUtil.executeGETForURL(urlTemplate, timeout);
					if (response.getStatusLine().getStatusCode() == 200) {
						String responseStr = EntityUtils.toString(response.getEntity());
						String geneStartStr = MASTRAnnotationUtil.getValueForAttributes(responseStr, "start", null);
						String geneStopStr = MASTRAnnotationUtil.getValueForAttributes(responseStr, "end", null);
						geneStrt = Integer.parseInt(geneStartStr);
						geneStp = Integer.parseInt(geneStopStr);
						getGeneStrtStopMap().put(geneStr, new GenePosition(geneStrt, geneStp));
					}else {
						objLogger.error(
								"Segments annotation : Failed to fetch Gene boundaries for Variant: " + entry);
						objLogger.debug(
								"Segments annotation : Failed to fetch Gene boundaries:" + response.getStatusLine());
					}

				}
				
				System.out.println("**RefSeqGene annotation");
				System.out.println("Gene : Start : Stop - " +  geneStr +":" + geneStrt +"-" +geneStp);
				System.out.println("ENTRY: Start : Stop - " +  entry.getGene() +":" + entry.getStart() +"-" +entry.getStop());

				String geneRelation = "";
				// Zero bounds mean no position was found; with a gene at 1000-2000, an entry at
				// 100-500 is UPSTREAM, 2500-3000 is DOWNSTREAM, and 1500-2500 overlaps and gets no
				// tag.
				if (geneStrt != 0 && geneStp != 0) {
					// check if region upstream or downstream
					if (entry.getStop() < geneStrt) {
						geneRelation = "(UPSTREAM)";
					} else if (geneStp < entry.getStart()) {
						geneRelation = "(DOWNSTREAM)";
					} else {
						geneRelation = "";
					}

				}

				return geneRelation;
			} catch (final Exception e) {
				e.printStackTrace();
				objLogger.error("Segments RefSeqGene annotation : Failed to fetch Gene boundaries for Variant: " + entry);

			}
			return "";
		}

	}

	public static ConcurrentHashMap<String, GenePosition> getGeneStrtStopMap() {
		return geneStrtStopMap;
	}

	/**
	 * Holds one gene's start and stop for the bounds cache.
	 */
	class GenePosition {

		private int start;
		private int stop;

		public GenePosition(int start, int stop) {
			super();
			this.start = start;
			this.stop = stop;
		}

		/**
		 * @return the start
		 */
		public int getStart() {
			return start;
		}

		/**
		 * @param start
		 *            the start to set
		 */
		public void setStart(int start) {
			this.start = start;
		}

		/**
		 * @return the stop
		 */
		public int getStop() {
			return stop;
		}

		/**
		 * @param stop
		 *            the stop to set
		 */
		public void setStop(int stop) {
			this.stop = stop;
		}

	}

}
