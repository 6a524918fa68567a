/*
 * Annotates copy-number segment rows in batches and writes them out in input order. Each generator
 * level reads up to MAX_ROWS_FROM_SEG rows from the shared iterator, forks the next level, and
 * then annotates its own batch with a CNVAnnotator run on the pool. That annotator sends the
 * segments to a reporter service and fills in genes and chromosome-arm values. Writing is chained
 * by latches: a level writes only after its writeSignal (the previous level's latch) opens, and
 * then it opens its own latch for the next level. The first level that finds no rows waits for its
 * predecessor and then counts down finishSignal.
 */
package com.telvizo.mutation.steps;

import ca.mcgill.mcb.pcingola.interval.tree.IntervalForest;

import com.telvizo.genepanel.job.util.MASTRAnnotationUtil;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.CNVEntry;
import com.telvizo.mutation.entities.SegmentsFileIterator;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import scala.actors.threadpool.Arrays;

/**
 * One link in a chain of tasks. Each instance handles one batch and creates the instance for the
 * next batch, so the number of levels is the row count divided by the batch size, rounded up, plus
 * one empty level.
 */
public class OneseqVariationReportGenerator extends RecursiveAction {
	private static final long serialVersionUID = 1L;

	private int level;
	private ForkJoinPool threadPool;
	private SegmentsFileIterator[] cnvCurrentEntryIterator;
	private List<CNVEntry> cnvEntries;
	/**
	 * Shared by every level and counted down only by the final, empty level, so whoever waits on
	 * it is released after the last batch has been written.
	 */
	private CountDownLatch finishSignal;
	/**
	 * The previous level's curlatch. Waiting on it keeps batches from being written out of order
	 * or at the same time through the shared writers.
	 */
	private CountDownLatch writeSignal;
	/**
	 * Only cnvWriters[0] is written to. Every level shares the same writers.
	 */
	private BufferedWriter[] cnvWriters;
	private boolean pairCNV;
	private Properties ncbiProp;
	private String genomeBuildStr;

	private static Logger objLogger = Logger.getLogger(OneseqVariationReportGenerator.class.getName());
	private SureCallJobArguements sureCallJobArgs;
	private IntervalForest cytoBandforest;
	/**
	 * Static, so each new instance resets it for all levels and annotators when the property is
	 * present. It bounds both the batch size and, halved, the annotator leaf size.
	 */
	private static int MAX_ROWS_FROM_SEG = 1000;

	private String geneOMIMFile;

	/**
	 * The first level's writeSignal must already be open, or must be opened by the caller, or the
	 * chain never writes.
	 */
	public OneseqVariationReportGenerator(final int level,
			final ForkJoinPool threadPool,
			String genomeBuildStr,
			final SegmentsFileIterator[] cnvCurrentEntryIterator,
			final BufferedWriter[] cnvWriters, final CountDownLatch writeSignal, final CountDownLatch finishSignal, Properties ncbiProp,
			SureCallJobArguements sureCallJobArgs, IntervalForest cytoBandforest, String geneOMIMFile) {
		this.level = level;
		this.genomeBuildStr = genomeBuildStr;
		this.threadPool = threadPool;
		this.cnvCurrentEntryIterator = cnvCurrentEntryIterator;
		this.cnvWriters = cnvWriters;
		this.writeSignal = writeSignal;
		this.finishSignal = finishSignal;
		this.cnvEntries = new ArrayList<>();
		this.ncbiProp = ncbiProp;
		this.sureCallJobArgs = sureCallJobArgs;
		this.cytoBandforest = cytoBandforest;
		this.geneOMIMFile = geneOMIMFile;
		
		// A non-numeric value prints the stack trace and falls back to 1000 rather than failing
		// construction.
		if(ncbiProp.containsKey("MAX_NUM_QUERIES_TO_PROCESS")) {
			String maxQueries = (String) ncbiProp.get("MAX_NUM_QUERIES_TO_PROCESS");
			try {
				MAX_ROWS_FROM_SEG = Integer.valueOf(maxQueries);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				MAX_ROWS_FROM_SEG = 1000;
			}
		}
	}

	@Override
	protected void compute() {
		objLogger.error("Segments annotation started Level " + level);

		CNVEntry curCNVRow = null;
		int ctr = 0;
		// Reads happen before this level forks, so levels pull from the iterator one after another
		// and never at the same time. For example, with a limit of 1000 and 2500 rows, levels 0, 1
		// and 2 get 1000, 1000 and 500 rows, and level 3 gets none.
		while ((curCNVRow = getNextEntry(cnvCurrentEntryIterator)) != null) {
			ctr++;
			cnvEntries.add(curCNVRow);
			// On a break, curCNVRow is left non-null, so a full batch never takes the early exit
			// below.
			if (ctr >= MAX_ROWS_FROM_SEG)
				break;
		}
		CountDownLatch curlatch = new CountDownLatch(1);

		// This is the terminating level. It still waits for the previous level to finish writing
		// before signalling completion.
		if (curCNVRow == null && cnvEntries.isEmpty()) {
			try {
				writeSignal.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			finishSignal.countDown();
			return;
		}

		// The child gets curlatch as its writeSignal, which links its write step to this level's
		// write.
		OneseqVariationReportGenerator nextLevelGenerator = new OneseqVariationReportGenerator((level + 1), 
				threadPool,genomeBuildStr, this.cnvCurrentEntryIterator, this.cnvWriters, curlatch, this.finishSignal, this.ncbiProp, this.sureCallJobArgs, cytoBandforest, geneOMIMFile);
		nextLevelGenerator.setPairCNV(isPairCNV());
		nextLevelGenerator.fork();
		// invoke blocks until every row of this batch is annotated. The entries list is never
		// empty here because of the check above. The range 0 to size-1 is inclusive.
		threadPool.invoke(new CNVAnnotator(0, (cnvEntries.size() - 1),this.genomeBuildStr, cnvEntries,this.ncbiProp, sureCallJobArgs));

		try {
			writeSignal.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// This runs after both the annotation and the previous level's write, so the rows go out
		// complete and in batch order.
		writeFile();

		// Releases the next level to write. If writeFile throws an unchecked exception, this line
		// is skipped and the next level waits forever.
		curlatch.countDown();
	}

	/**
	 * In pair mode, rows without a header are written with write() and header rows are written as
	 * themselves. Otherwise each row's toString() is used. An exception on one row is printed, and
	 * the remaining rows are still written.
	 */
	private void writeFile() {
		this.cnvEntries.forEach(curLine -> {
			try {
				if (isPairCNV()) {
					String headerLine = curLine.getHeaderLine();

					if (headerLine == null) {
						cnvWriters[0].write(curLine.write() + "\n");
					} else {
						// A header that starts with the base segment columns is replaced by the
						// full header with the four annotation columns added. Any other header is
						// written unchanged.
						if (headerLine.startsWith("'ID\tchrom\tStart\tEnd\tAberration\tReadDepth\tscore\tLogRatio")) {
							headerLine = "'ID\tchrom\tStart\tEnd\tAberration\tReadDepth\tscore\tLogRatio\tGene\tCHR_INDEL_ARM\tNotes\tsuppress";
						}
						cnvWriters[0].write(headerLine + "\n");
					}

				} else {
					cnvWriters[0].write(curLine.toString() + "\n");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Reads only when exactly one iterator is given. With any other array length it returns null,
	 * so the batch loop reads nothing.
	 */
	private CNVEntry getNextEntry(SegmentsFileIterator[] cnvCurrentEntryIterator) {
		CNVEntry curLine = null;
		if (cnvCurrentEntryIterator.length == 1) {
			if (cnvCurrentEntryIterator[0].hasNext())
				curLine = cnvCurrentEntryIterator[0].next();
			else
				return null;
		}
		return curLine;
	}

	public void setPairCNV(boolean pairCNV) {
		this.pairCNV = pairCNV;
	}

	public boolean isPairCNV() {
		return pairCNV;
	}

	/**
	 * Splits an inclusive index range of the batch in half until a piece spans at most
	 * MAX_ROWS_FROM_SEG/2. Each piece then queries the reporter service for its own rows.
	 */
	class CNVAnnotator extends RecursiveAction {
		private static final long serialVersionUID = 1L;

		private int to;
		private int from;
		private String genomeBuildStr;
		private List<CNVEntry> cnvEntries;
		private Properties ncbiProp;
		private StringBuffer buffer;
		
		/**
		 * Maps a list index to its entry. The index is also the first column sent to the service,
		 * which lets response rows be matched back to entries.
		 */
		private HashMap<Integer, CNVEntry> idEntryMap = new HashMap<>();
		private SureCallJobArguements sureCallJobArgs;

		public CNVAnnotator(int from, int to, String genomeBuildStr,
				List<CNVEntry> cnvEntries, Properties ncbiProp, SureCallJobArguements sureCallJobArgs) {
			this.to = to;
			this.from = from;
			this.genomeBuildStr = genomeBuildStr;
			this.cnvEntries = cnvEntries;
			this.ncbiProp = ncbiProp;
			this.sureCallJobArgs = sureCallJobArgs;
		}

		@Override
		protected void compute() {

			// With a limit of 1000 and a 1000-row batch, 999 > 500 splits at mid 499. The halves
			// span 499 and 500, so both go straight to doWork.
			if (to - from <= (MAX_ROWS_FROM_SEG / 2)) {
				doWork();
				return;
			}

			int mid = (to + from) / 2;
			ForkJoinTask.invokeAll(
					new CNVAnnotator(from, mid, genomeBuildStr, cnvEntries,
							ncbiProp, sureCallJobArgs),
					new CNVAnnotator(mid, to, genomeBuildStr, cnvEntries,
							ncbiProp, sureCallJobArgs));

		}

		/**
		 * Builds one request line per non-header entry as "index, chromosome, start, stop",
		 * separated by tabs. It also sets the chromosome-arm value locally before the remote call.
		 */
		private void doWork() {
			buffer = new StringBuffer();
			
			for (int index = this.from; index <= this.to; index++) {
				CNVEntry entry = this.cnvEntries.get(index);

				if (entry.getHeaderLine() == null) {
					// Lower-casing first removes every "chr" regardless of case. For example,
					// "Chr7" becomes "7" and "chrX" becomes "X".
					String chr = entry.getChr().toLowerCase()
							.replaceAll("chr", "").toUpperCase();
					buffer.append(index + "\t" + chr + "\t" + entry.getStart()
							+ "\t" + entry.getStop() + "\n");
					
					// Uses the original, unstripped chromosome name against the cytoband forest. A
					// null result leaves the entry's existing value alone.
					String chrArmIndel = MASTRAnnotationUtil.getChrIndelArmVal(
							cytoBandforest, entry.getStart(), entry.getStop(), entry.getChr());
					
					if(chrArmIndel != null)
						entry.setChrArmIndel(chrArmIndel);
					
					idEntryMap.put(index, entry);
				}
			}

			annotateCNVEntries();
		}

		@SuppressWarnings("deprecation")
		private void annotateCNVEntries() {

			// The timeout defaults to 20 when the property is absent. A non-numeric value throws
			// before the try block, so it is not caught there.
			int timeoutPost = Integer.parseInt(ncbiProp.getProperty(
					"MASTR_URL_TIMEOUT_POST_SEC", "20"));

			String baseReporterURL = ncbiProp
					.getProperty("MASTR_REPORTER_BASE_URL")
					+ ncbiProp.getProperty("MASTR_REPORTER_GENE_IN_REGION_URL");

			// The <GENOME_BUILD> placeholder becomes 1 only for "hg19" and 2 for any other build
			// string.
			int postGenomeBuild = 1; // for 19
			if (!this.sureCallJobArgs.getJobArguements().getGenomeBuild().equals("hg19"))
				postGenomeBuild = 2;

			objLogger.debug("URL for genes in region:" + baseReporterURL);
			objLogger.debug("Segment data  for genes in region:" + this.buffer.toString());

			baseReporterURL = baseReporterURL.replaceAll("<GENOME_BUILD>",
					"" + postGenomeBuild);

			try {
				// A piece made up entirely of header rows has an empty buffer, so no request is
				// sent.
				if (buffer != null && buffer.toString().length() > 0) {
					CloseableHttpResponse httpResponse = MASTRAnnotationUtil
							.executePOSTForData(buffer.toString(),
									baseReporterURL, timeoutPost);
					String annotatedResponse = EntityUtils.toString(httpResponse.getEntity());

					objLogger.debug("RESPOSNSE for GENE in region :" + "\n"
							+ annotatedResponse);

					// A non-200 status is turned into an exception that carries the response and
					// the query. It is caught below and logged with this piece's range, and none
					// of its entries get genes.
					if (httpResponse.getStatusLine().getStatusCode() != 200) {
						throw new Exception("Segments response \n"
								+ annotatedResponse
								+ "\nSegments annotation query data\n"
								+ this.buffer.toString());
					}

					if (annotatedResponse != null) {
						// Each response line is expected to start with an entry index and a gene
						// in its first two tab-separated columns.
						String allannotation[] = annotatedResponse.split("\n");

						List<String> annotatedRows = new ArrayList<String>(
								Arrays.asList(allannotation));

						annotatedRows.parallelStream().forEach(row -> {
							String columns[] = row.split("\t");

							try {
								// Lines whose first column is not an integer, such as a header
								// line, are skipped.
								int entryIndex = -1;
								try {
									entryIndex = Integer.parseInt(columns[0]);
								} catch (Exception ex) {
									return;
								}

								CNVEntry cnvEnry = this.idEntryMap
										.get(entryIndex);
								if (cnvEnry != null) {
									String gene = columns[1];
									// The gene-to-OMIM map is shared by every annotator. On a hit,
									// the file lookup is skipped.
									if (AnnotateCNVEntriesStep
											.getGeneMorbidMap().keySet()
											.contains(gene)) {
										String omim = AnnotateCNVEntriesStep
												.getGeneMorbidMap()
												.get(gene);
										cnvEnry.setGene(omim);
										objLogger.debug("Using existing gene/omim "
												+ omim);
									} else {

										// Rows reporting "Unknown chromosome." leave the gene
										// unset. Other genes are resolved from the gene-OMIM file
										// and added to the shared map.
										if (!gene.trim().equalsIgnoreCase(
												"Unknown chromosome.")) {
											String omim = MASTRAnnotationUtil
													.getOMIMwithGeneFromFile(gene,
															geneOMIMFile, true);
											System.out.println("FEtched OMIM for gene "+omim);
											cnvEnry.setGene(omim);
											AnnotateCNVEntriesStep
													.getGeneMorbidMap().put(
															gene, omim);
										}
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						});

					}
				}
			}

			catch (Exception e) {
				objLogger.error("Segments annotation failed From " + from
						+ " To " + to);
				objLogger.error("Segments annotation failed ERROR: "
						+ e.getMessage());
				objLogger.error("Error while fetching annotations for data: "
						+ buffer.toString());
				e.printStackTrace();
			}
		}
	}

}
