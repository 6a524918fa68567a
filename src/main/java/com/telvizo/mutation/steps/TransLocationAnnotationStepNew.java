/*
 * Annotates a sample's translocation VCF with gene names by posting every breakpoint position to a
 * remote gene-in-region service and rewriting the file in place. Positions are given numeric query
 * ids while the file is read, and responses are collected per id in shared maps that annotateEntry
 * later reads. For AIO analyses an entry is kept only if one of its genes falls inside a TL row of
 * the design's gene track, or if it is linked through match positions to a kept entry with
 * non-zero quality; other analyses keep every entry. When the service fails, the design track
 * itself supplies the gene names.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.constants.ApplicationConfig;
import com.telvizo.genepanel.entities.design.AioDesignGene;
import com.telvizo.genepanel.job.AnalysisType;
import com.telvizo.genepanel.job.util.MASTRAnnotationUtil;
import com.telvizo.genepanel.job.util.MutationJobUtil;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.mutation.entities.TranslocationFileEntry;
import com.telvizo.mutation.entities.TranslocationFileIterator;
import com.telvizo.utils.ExtendedList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.launch.support.CommandLineJobRunner;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

import scala.actors.threadpool.Arrays;

public class TransLocationAnnotationStepNew extends BasicStep {

	private static Logger objLogger;
	static {
		objLogger = Logger.getLogger(TransLocationAnnotationStepNew.class.getName());
	}
	private File transLocationVCF;
	private BufferedWriter writer;
	private StringBuffer queryBuffer;
	/**
	 * Maps a "chr:pos" key to the query id sent to the service; keys from match positions are
	 * stored exactly as written in the file.
	 */
	private HashMap<String, Integer> entryIdMap;
	/**
	 * Query id to entry, filled only for an entry's own position, not for its match positions.
	 */
	private HashMap<Integer, TranslocationFileEntry> entryMap;
	/**
	 * Query id to the gene names returned by the service, plus any custom design region that
	 * covers the position.
	 */
	private HashMap<Integer, HashSet<String>> idGeneMap;
	/**
	 * Query id to the genes, or custom "chr:start-end" region strings, that were confirmed against
	 * the design gene track.
	 */
	private HashMap<Integer, HashSet<String>> idGeneValidSet;
	private ArrayList<String> customTLGeneListFromDesignGeneFile;
	private ArrayList<String> geneListFromDesignGeneFile;
	/**
	 * Upper-cased "chr:pos" to whether that entry is written out; only the first entry at a
	 * position sets it, though rescueEntries may later turn it on.
	 */
	private HashMap<String, Boolean> isWriteMap;
	/**
	 * Gene name to TL design gene; it is static, so it is shared by every instance and replaced
	 * each time a gene track is loaded.
	 */
	private static HashMap<String, AioDesignGene> geneTLMap;
	/**
	 * Set once any service call fails and never cleared, which switches annotateEntry to matching
	 * against the design track.
	 */
	private boolean isAnnotationFailed;

	public TransLocationAnnotationStepNew() {
		queryBuffer = new StringBuffer();
		entryIdMap = new HashMap<>();
		entryMap = new HashMap<>();
		idGeneMap = new HashMap<>();
		idGeneValidSet = new HashMap<>();
		isWriteMap = new HashMap<>();
		isAnnotationFailed = false;
	}

	/**
	 * Places the translocation VCF beside the first output VCF and names it after the first
	 * sample's ID. If translocation is not run, the field stays null, the log call throws, and the
	 * catch only prints the trace.
	 */
	@Override
	public void beforeStep(StepExecution stepExecution) {
		try {
			objLogger.debug(PipelineUtil.getDebugMsg(1130, "beforeStep")); //$NON-NLS-1$
			ArrayList listSureCallFiles = sureCallJobArgs.getJobArguements().getSureCallDataFile().getDataList();
			ExtendedList<String> listOfOutputFiles = sureCallJobArgs.getOutputVCFList();
			if (PipelineUtil.runtransLocation(sureCallJobArgs)) {
				String vcfName = ((AbstractSureCallDataFile) listSureCallFiles.get(0)).getSampleInfo().getSampleID()
						+ "_translocation.vcf";
				transLocationVCF = new File(new File(listOfOutputFiles.get(0)).getParentFile().getAbsolutePath(),
						vcfName);
			}
			objLogger.debug("Translocation file using for annotation " + transLocationVCF.getAbsolutePath());
			objLogger.debug(PipelineUtil.getDebugMsg(1131, "beforeStep")); //$NON-NLS-1$

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when no translocation file was resolved or the file is absent on disk.
	 */
	@Override
	public RepeatStatus execute(StepContribution arg0, ChunkContext arg1) throws Exception {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "execute")); //$NON-NLS-1$
		if (transLocationVCF != null && transLocationVCF.exists()) {
			annotateVCF(transLocationVCF.getAbsolutePath());
		}
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "execute")); //$NON-NLS-1$
		return null;
	}

	/**
	 * Reading the file also runs every service query, so all maps are complete before any entry is
	 * annotated. Output goes to a sibling file that then replaces the input, and an IOException is
	 * rethrown as unchecked to fail the step.
	 */
	private void annotateVCF(String vcfFilePath) {
		System.out.println(vcfFilePath);
		try {
			List<TranslocationFileEntry> outList = readVCFFileWithResults(vcfFilePath);
			writer = new BufferedWriter(new FileWriter(vcfFilePath + "annotated"));
			outList.forEach(entry -> {
				annotateEntry(entry);
			});

			// Rescue must follow annotation of every entry, since it reads isWriteMap flags that
			// annotateEntry sets.
			if (isAIO()) {
				rescueEntries(outList);
			}

			outList.forEach(entry -> {
				writeEntry(entry);
			});

			writer.flush();
			writer.close();
			Files.move(Paths.get(vcfFilePath + "annotated"), Paths.get(vcfFilePath), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Translocation VCF annotation failed for " + vcfFilePath, e);
		}
	}

	/**
	 * Builds the GENE info value: the entry's own genes joined by commas, then "|" followed by the
	 * genes of each match position. Example: own genes {A,B}, one match with {C} gives "A,B|C"
	 * (set order may vary). In AIO mode it also decides whether the entry is written.
	 */
	private void annotateEntry(TranslocationFileEntry entry) {
		boolean isWriteable = true;
		if (isAIO()) {
			isWriteable = false;
		}

		// Header lines get no isWriteMap entry; writeEntry writes them unconditionally.
		if (entry.getHeaderLine() != null) {
			return;
		}

		StringBuffer geneAnnotation = new StringBuffer();
		Integer id = entryIdMap.get(entry.getChr() + ":" + entry.getPosition());
		if (id != null) {
			HashSet<String> matches = idGeneMap.get(id);
			if (matches != null && matches.size() > 0) {
				geneAnnotation.append(String.join(",", matches));
			}
			// Writable only if one confirmed gene's design region on the same chromosome contains
			// the position; the comparison is case-insensitive.
			if (idGeneValidSet.keySet().contains(id)) {
				if (idGeneValidSet.get(id) != null) {
					for (String tlGene : idGeneValidSet.get(id)) {
						AioDesignGene geneInTrackBed = geneTLMap.get(tlGene);
						String chr = geneInTrackBed.getChr();
						int tempStart = geneInTrackBed.getStart();
						int tempStop = geneInTrackBed.getStop();
						if (chr.equalsIgnoreCase(entry.getChr()) && tempStart <= entry.getPosition()
								&& entry.getPosition() <= tempStop) {
							isWriteable = true;
						}
					}
				}
			} else {
				// Online annotation failed: fall back to the design's TL gene track
				if (isAnnotationFailed && isAIO()) {
					// Loads the track lazily, and only this static map is kept; the returned list
					// is ignored.
					if (geneTLMap == null) {
						Object geneFile = sureCallJobArgs
								.getJobArguements().getSureCallDataFile().getDataList().get(0).getDesignInfo()
								.get("AIO_DESIGN_TL_GENE_TRACK");
						getGeneListFromDesignGeneFile(new File(geneFile.toString()));
					}
					// Stops at the first TL design region that contains the position, so at most
					// one gene is appended.
					Iterator<AioDesignGene> itr = geneTLMap.values().iterator();
					while (itr.hasNext()) {
						AioDesignGene gene = itr.next();
						String chr = gene.getChr();
						int tempStart = gene.getStart();
						int tempStop = gene.getStop();
						if (chr.equalsIgnoreCase(entry.getChr()) && tempStart <= entry.getPosition()
								&& entry.getPosition() <= tempStop) {
							geneAnnotation.append(gene.getGene());
							isWriteable = true;
							break;
						}
					}
				}
			}
		}
		String[] matchPositions = entry.getMatchPositions();
		if (matchPositions != null) {
			for (String position : matchPositions) {
				// Every match position got an id in parseEntryForQuery, so this lookup is expected
				// to find one before it is unboxed.
				int matchId = entryIdMap.get(position);
				HashSet<String> matches = idGeneMap.get(matchId);
				// The separator is added even when no genes came back, which keeps one "|" slot
				// per match position.
				String append = "|";
				if (matches != null && matches.size() > 0) {
					String annotation = String.join(",", matches);
					append += annotation;

				}
				geneAnnotation.append(append);
				if (idGeneValidSet.keySet().contains(matchId)) {
					if (idGeneValidSet.get(matchId) != null) {
						for (String tlGene : idGeneValidSet.get(matchId)) {
							AioDesignGene geneInTrackBed = geneTLMap.get(tlGene);
							String[] splits = position.split(":");
							if (splits.length == 2) {
								String chr = splits[0];
								Integer pos = Integer.valueOf(splits[1]);
								if (geneInTrackBed.getChr().equalsIgnoreCase(chr)
										&& geneInTrackBed.getStart() <= pos && pos <= geneInTrackBed.getStop()) {
									isWriteable = true;
								}
							}
						}
					}
				} else {
					if (isAnnotationFailed && isAIO()) {
						if (geneTLMap == null) {
							Object geneFile = sureCallJobArgs
									.getJobArguements().getSureCallDataFile().getDataList().get(0).getDesignInfo()
									.get("AIO_DESIGN_TL_GENE_TRACK");
							getGeneListFromDesignGeneFile(new File(geneFile.toString()));
						}
						String[] splits = position.split(":");
						String chr = splits[0];
						Integer pos = Integer.valueOf(splits[1]);

						Iterator<AioDesignGene> itr = geneTLMap.values().iterator();
						while (itr.hasNext()) {
							AioDesignGene geneInTrackBed = itr.next();
							if (geneInTrackBed.getChr().equalsIgnoreCase(chr) && geneInTrackBed.getStart() <= pos
									&& pos <= geneInTrackBed.getStop()) {
								geneAnnotation.append("|");
								geneAnnotation.append(geneInTrackBed.getGene());
								isWriteable = true;
								break;
							}
						}
					}

				}
			}
		}
		entry.addInfo("GENE", geneAnnotation.toString());
		// In AIO mode, a quality of zero overrides every gene match and keeps the entry out.
		if (isAIO()) {
			double qual = Double.valueOf(entry.getQual());
			if (qual == 0) {
				isWriteable = false;
			}
		}

		// Upper-casing the chromosome makes "chr1" and "CHR1" share one flag.
		String pos = entry.getChr().toUpperCase() + ":" + entry.getPosition();
		if (!isWriteMap.containsKey(pos)) {
			isWriteMap.put(pos, isWriteable);
		}
	}

	/**
	 * Marks every entry reachable through match positions from a writable,
	 * non-zero quality entry as writable too.
	 */
	private void rescueEntries(List<TranslocationFileEntry> outList) {
		// Keeps the first entry seen at each position, the same one whose flag annotateEntry
		// stored.
		Map<String, TranslocationFileEntry> posEntryMap = new HashMap<>();
		for (TranslocationFileEntry entry : outList) {
			if (entry.getHeaderLine() != null) {
				continue;
			}
			String pos = entry.getChr().toUpperCase() + ":" + entry.getPosition();
			if (!posEntryMap.containsKey(pos)) {
				posEntryMap.put(pos, entry);
			}
		}

		Set<String> visitedPosition = new HashSet<>();
		for (TranslocationFileEntry entry : outList) {
			if (entry.getHeaderLine() != null) {
				continue;
			}
			String pos = entry.getChr().toUpperCase() + ":" + entry.getPosition();
			// Only entries that are writable and have quality above zero start a traversal;
			// entries they reach are turned on whatever their own quality.
			if (Double.valueOf(entry.getQual()) > 0 && isWriteMap.get(pos)) {
				DFSspanAllEntries(entry, posEntryMap, visitedPosition);
			}
		}
	}

	/**
	 * Depth-first walk over match positions; the visited set stops cycles such as A linking to B
	 * and B back to A.
	 */
	private void DFSspanAllEntries(TranslocationFileEntry entry, Map<String, TranslocationFileEntry> posEntryMap,
			Set<String> visitedPosition) {
		String pos = entry.getChr().toUpperCase() + ":" + entry.getPosition();
		if (visitedPosition.contains(pos)) {
			return;
		}
		visitedPosition.add(pos);
		// replace changes only keys that already exist, so positions with no entry in the file
		// never gain a flag.
		isWriteMap.replace(pos, true);
		if (entry.getMatchPositions() == null) {
			return;
		}
		for (String link : entry.getMatchPositions()) {
			System.out.println(link);
			// Match positions are upper-cased so they match posEntryMap keys built from
			// upper-cased chromosomes.
			if (!visitedPosition.contains(link.toUpperCase())) {
				TranslocationFileEntry child = posEntryMap.get(link.toUpperCase());
				if (child != null) {
					DFSspanAllEntries(child, posEntryMap, visitedPosition);
				}
			}
		}
	}

	/**
	 * Headers are always written; data lines only when their flag is true, and every data line was
	 * flagged in annotateEntry. Write errors are printed and the remaining lines are still
	 * attempted.
	 */
	private void writeEntry(TranslocationFileEntry entry) {
		try {
			if (writer != null) {
				if (entry.getHeaderLine() != null) {
					writer.write(entry.toString() + "\n");
				} else {
					String pos = entry.getChr().toUpperCase() + ":" + entry.getPosition();
					if (isWriteMap.get(pos)) {
						writer.write(entry.toString() + "\n");
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns every line, headers included, in file order. It also queues each new position for
	 * the service and sends a batch whenever the id counter crosses the next multiple of 1000.
	 */
	public List<TranslocationFileEntry> readVCFFileWithResults(String vcfFileName) {
		List<TranslocationFileEntry> outList = new ArrayList<>();
		TranslocationFileIterator tfi = new TranslocationFileIterator(vcfFileName);
		int i = 0;
		int batch = 1;
		try {
			while (tfi.ready() && tfi.hasNext()) {
				TranslocationFileEntry entry = tfi.next();
				outList.add(entry);

				if (entry.getHeaderLine() != null) {
					continue;
				}
				i = parseEntryForQuery(i, entry);
				// Query the annotation service in batches of about 1000 positions
				if (i / 1000 == batch) {
					// Example: the counter goes from 998 to 1001 after an entry with two new
					// matches; 1001/1000 equals batch 1, so the query is sent and the next send
					// waits for 2000. Ids keep rising across batches, so they stay unique for the
					// whole file.
					fetchMASTRReponse();
					queryBuffer = new StringBuffer();
					batch++;
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			tfi.close();
		}
		// Sends the last partial batch; it returns at once if the buffer is empty.
		fetchMASTRReponse();
		return outList;
	}

	/**
	 * Posts the queued lines and merges the tab-separated "id, gene" response lines into
	 * idGeneMap. Any error, including a non-200 status, sets isAnnotationFailed and leaves the
	 * maps as they were.
	 */
	private void fetchMASTRReponse() {
		Properties prop = MutationJobUtil.getNCBIconfigProperties();
		// The timeout defaults to 20 when the property is absent.
		int mastrTimeout = Integer
				.parseInt(prop.getProperty("MASTR_URL_TIMEOUT_POST_SEC", "20"));
		String url = prop.getProperty("MASTR_REPORTER_BASE_URL")
				+ prop.getProperty("MASTR_REPORTER_GENE_IN_REGION_URL");
		// The URL placeholder becomes 1 for hg19 and 2 for any other build.
		url = url.replaceAll("<GENOME_BUILD>",
				"" + (sureCallJobArgs.getJobArguements().getGenomeBuild().equals("hg19") ? 1 : 2));
		try {
			if (queryBuffer == null || queryBuffer.toString().length() <= 0) {
				return;
			}

			CloseableHttpResponse response = MASTRAnnotationUtil.executePOSTForData(queryBuffer.toString(), url,
					mastrTimeout);

			// The body is read before the status check so the error text can go into the exception
			// message.
			String readResponseLines = EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new Exception("Translocation response: " + readResponseLines);
			}
			if (readResponseLines != null) {
				String[] splits = readResponseLines.split("\n");
				List<String> fullrsps = new ArrayList<>(Arrays.asList(splits));
				fullrsps.stream().forEach(ln -> {
					String[] elems = ln.split("\t");
					int id = -1;
					try {
						id = Integer.parseInt(elems[0]);
						String geneName = elems[1];
						// "Unknown chromosome." replies are skipped, so those ids get no genes.
						if (!geneName.trim().equalsIgnoreCase("Unknown chromosome.")) {
							HashSet<String> geneList = new HashSet<>();
							if (idGeneMap.keySet().contains(id)) {
								geneList = idGeneMap.get(id);
								geneList.add(geneName);
							} else {
								geneList.add(geneName);
							}
							idGeneMap.put(id, geneList);
							// Run after each gene is added; its result is ignored, and only its
							// side effects on the maps matter.
							isValidGeneSet(geneList, id);
						}
					} catch (Exception e) {
						// A malformed response line is printed and skipped, and the rest of the
						// response is still read.
						e.printStackTrace();
					}
				});
			}
		} catch (Exception ex) {
			this.isAnnotationFailed = true;
			objLogger.error("Translocation annotation failed. " + ex.getMessage());
			System.out.println("Translocation annotation query url\n" + url);
			System.out.println("Translocation annotation query data\n" + queryBuffer.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Outside AIO this always returns true and changes nothing. In AIO mode each gene found in the
	 * design's TL list is recorded in idGeneValidSet. Otherwise a custom region on the entry's
	 * chromosome whose start-end range covers the position is recorded in both idGeneValidSet and
	 * idGeneMap. The returned flag reflects only the last gene examined.
	 */
	private boolean isValidGeneSet(HashSet<String> geneList, int id) {
		boolean isValid = true;
		if (isAIO() && geneList != null) {
			isValid = false;
			Object geneTrack = sureCallJobArgs.getJobArguements()
					.getSureCallDataFile().getDataList().get(0).getDesignInfo()
					.get("AIO_DESIGN_TL_GENE_TRACK");
			File geneFile = new File(geneTrack.toString());
			// Both design lists are cached on this instance after the first AIO call.
			if (geneListFromDesignGeneFile == null) {
				this.geneListFromDesignGeneFile = getGeneListFromDesignGeneFile(geneFile);
			}
			if (customTLGeneListFromDesignGeneFile == null) {
				customTLGeneListFromDesignGeneFile = getCustomTLGeneListFromDesignGeneFile(geneListFromDesignGeneFile);
			}
			HashSet<String> validGeneList = new HashSet<String>();
			// Extends the existing valid set for the id, so genes from earlier responses are kept.
			if (idGeneValidSet.containsKey(id) && idGeneValidSet.get(id) != null) {
				validGeneList = idGeneValidSet.get(id);
			}
			for (String gene : geneList) {
				isValid = geneListFromDesignGeneFile.contains(gene);
				if (isValid) {
					validGeneList.add(gene.trim());
				} else {
					// Only ids that came from an entry's own position are in entryMap;
					// match-position ids cannot fall back to custom regions.
					TranslocationFileEntry entry = entryMap.get(id);
					if (entry != null) {
						for (String customGene : customTLGeneListFromDesignGeneFile) {
							String[] split = customGene.split(":");
							String regionChr = split[0].trim();
							// Only regions written as "chr:start-end" are tested; both bounds are
							// inclusive.
							if (regionChr.equalsIgnoreCase(entry.getChr()) && split[1].contains("-")) {
								String[] splitGeneRegion = split[1].split("-");
								int startPosition = Integer.valueOf(splitGeneRegion[0].trim());
								int endPosition = Integer.valueOf(splitGeneRegion[1].trim());
								if (startPosition <= entry.getPosition() && endPosition >= entry.getPosition()) {
									isValid = true;
									validGeneList.add(customGene);
									HashSet<String> geneListTmp = new HashSet<String>();
									if (idGeneMap.containsKey(id) && idGeneMap.get(id) != null) {
										geneListTmp = idGeneMap.get(id);
									}
									geneListTmp.add(customGene);
									idGeneMap.put(id, geneListTmp);
								}
							}
						}
					}
				}
				// The valid set is stored only while the current gene passed, so an id with no
				// confirmed gene stays absent, and annotateEntry treats it as unconfirmed.
				if (isValid) {
					idGeneValidSet.put(id, validGeneList);
				}
			}
		}
		return isValid;
	}

	/**
	 * Keeps track names that start with "chr" in any case and contain a colon, the form used for
	 * custom regions.
	 */
	private ArrayList<String> getCustomTLGeneListFromDesignGeneFile(ArrayList<String> geneListFromDesignGeneFile) {
		ArrayList<String> customTLGeneListFromDesignGeneFile = new ArrayList<>();
		for (String tl : geneListFromDesignGeneFile) {
			if (tl.toLowerCase().startsWith("chr".toLowerCase()) && tl.contains(":")) {
				customTLGeneListFromDesignGeneFile.add(tl);
			}
		}
		return customTLGeneListFromDesignGeneFile;
	}

	/**
	 * Reads a tab-separated track of gene, chromosome, start, end and type, and keeps rows with at
	 * least five columns whose type contains "tl" in any case. Each call replaces the static
	 * geneTLMap; a missing file yields an empty list and an empty map.
	 */
	public synchronized static ArrayList<String> getGeneListFromDesignGeneFile(File designGeneVCF) {
		String designGeneVCFPath = designGeneVCF.getAbsolutePath();
		int geneNamePos = 0;
		int chromosomePos = 1;
		int startPos = 2;
		int endPos = 3;
		int typeNamePos = 4;
		String line;
		ArrayList<String> geneList = new ArrayList<>();
		geneTLMap = new HashMap<>();

		if ((new File(designGeneVCFPath)).exists()) {
			try (BufferedReader br = new BufferedReader(new FileReader(designGeneVCFPath))) {
				while ((line = br.readLine()) != null) {
					if (!line.isEmpty()) {
						String[] lineContents = line.split("\t");
						if (lineContents.length >= 5
								&& lineContents[typeNamePos].toLowerCase().contains("TL".toLowerCase())) {
							AioDesignGene gene = new AioDesignGene(lineContents[geneNamePos],
									lineContents[chromosomePos], Integer.valueOf(lineContents[startPos]),
									Integer.valueOf(lineContents[endPos]), lineContents[typeNamePos],
									line);
							// The map key is trimmed but the list keeps the raw name, so names
							// with spaces may match one and not the other.
							geneTLMap.put(lineContents[geneNamePos].trim(), gene);
							geneList.add(lineContents[geneNamePos]);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return geneList;
	}

	/**
	 * Any failure while reading the analysis type counts as not AIO.
	 */
	private boolean isAIO() {
		try {
			if (!AnalysisType.AIO.equals(sureCallJobArgs.getJobArguements().getAnalysisType())) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Assigns the next ids, starting at i, to the entry's own position and to each new match
	 * position, and adds one query line "id, chr, pos, pos+1" for each. Returns the next free id.
	 */
	private int parseEntryForQuery(int i, TranslocationFileEntry entry) {
		if (!entryIdMap.keySet().contains(entry.getChr() + ":" + entry.getPosition())) {
			queryBuffer.append(i + "\t" + entry.getChrForQuery() + "\t" + entry.getPosition() + "\t"
					+ (entry.getPosition() + 1) + "\n");
			entryIdMap.put(entry.getChr() + ":" + entry.getPosition(), i);
			entryMap.put(i, entry);
			i++;
		}
		String[] positions = entry.getMatchPositions();
		if (positions != null) {
			for (String position : positions) {
				if (!entryIdMap.keySet().contains(position)) {
					String[] splits = position.split(":");
					// Example: "chrX:1000" queries chromosome "X" with range 1000 to 1001.
					String chr = splits[0].toLowerCase().replaceAll("chr", "").toUpperCase();
					int pos = Integer.parseInt(splits[1]);
					queryBuffer.append(i + "\t" + chr + "\t" + pos + "\t" + (pos + 1) + "\n");
					entryIdMap.put(position, i);
					i++;
				}
			}
		}
		return i;
	}

	/**
	 * Standalone runner: annotates one fixed file, then launches a batch job from the Spring
	 * context with output redirected to a share.
	 */
	public static void main(String[] args) throws IOException {
		TransLocationAnnotationStepNew tlas = new TransLocationAnnotationStepNew();
		tlas.annotateVCF("E:\\IssueTracking\\290480\\Output\\Test\\SampleA_S01_0001_1_translocation.vcf");

		ApplicationConfig.setApplicationConfigFile("/config/mutationPipeline.properties");

		setupLogger();
		List<String> arguments = new ArrayList<>();
		arguments.add("/Pipeline-context.xml");
		arguments.add("TestTranslocationJobNew");
		// The current time makes each launch's job parameters distinct, so Spring Batch starts a
		// new job instance.
		arguments.add("TIME=" + new Date().getTime());
		String outputdir = "\\\\fileserver.example\\CommonStorage\\WorkflowOutput\\SampleA_S01_0001_1";
		arguments.add("jobOutputDir=" + outputdir);

		try {
			CommandLineJobRunner.main(arguments.toArray(new String[arguments.size()]));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends log4j2 output to process.log and redirects standard output and error to files in the
	 * same directory.
	 */
	private static void setupLogger() throws IOException, FileNotFoundException {
		String outputdir = "\\\\fileserver.example\\CommonStorage\\WorkflowOutput\\SampleA_S01_0001_1";
		PipelineUtil.configureLog4j2("/config/log4j2.properties", "log4j.appender.MUTATION.Threshold",
				new File(outputdir, "process.log").getAbsolutePath());
		System.setOut(new PrintStream(new File(outputdir, "output.log")));
		System.setErr(new PrintStream(new File(outputdir, "error.log")));
	}

}
