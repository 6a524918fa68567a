/*
 * Splits design BED files into per-track, per-chromosome files. It records the tracks and
 * chromosomes it sees and the range of interval sizes, then rebuilds one file per track from those
 * pieces. seggregateFileByChrom must run first, since it fills the state that sortChromosomeFiles
 * and createAnalyzableTarget read. sortChromosomeFiles hands each chromosome file to an
 * IntervalsSorter and writes the results in chromosome order, returning an interval count per
 * track. tracksProperties maps track keys to file names, and sureDesignProperties lists which
 * tracks are merged, sorted or size-checked.
 */
package com.telvizo.mutation.entityhandlers;

import com.telvizo.genepanel.utility.BedUtil;
import com.telvizo.genepanel.utility.ChromosomeComparator;
import com.telvizo.genepanel.utility.ChromosomeUtil;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.PropertyFileReaderWriter;
import com.telvizo.mutation.application.SureCallFJPool;
import com.telvizo.mutation.entities.DesignInterval;

import htsjdk.samtools.util.Interval;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

public class DesignImporter {


	private String designFolder;
	private String designName;
	/**
	 * -1 means no interval has been measured yet; the first size seen replaces it.
	 */
	private int minIntervalSize;
	private int maxIntervalSize;
	private Properties tracksProperties;
	/**
	 * Track keys seen in track header entries, or the caller's track when an input has none;
	 * sortChromosomeFiles writes one output file per entry.
	 */
	private Set<String> allTracksInDesign;
	/**
	 * Chromosome names as spelled in ChromosomeUtil's list; unknown chromosomes are written to
	 * files but not recorded here.
	 */
	private Set<String> chromosomeNames;

	private List<String> mergeIntervalsTrackList;

	private List<String> sortIntervalsTrackList;
	private List<String> runMinMaxIntervalCheckTrackList;

	
	/**
	 * Field initialisers run before the constructor body, so this is loaded before the track-list
	 * helpers below read it.
	 */
	private Properties sureDesignProperties = PropertyFileReaderWriter.readFile("SUREDESIGN_CONFIG_FILE");

	public DesignImporter(final String designFolder, final String designName) {
		this.designFolder = designFolder;
		this.designName = designName;
		this.chromosomeNames = new HashSet<String>();
		this.allTracksInDesign = new HashSet<String>();
		this.minIntervalSize = -1;
		this.maxIntervalSize = -1;
		// These lists stay null if the config file could not be read, because the helpers only
		// build a list when sureDesignProperties is non-null.
		this.mergeIntervalsTrackList = getSortAndMergeTrackList("TRACK_LIST_TO_MERGE");
		this.sortIntervalsTrackList = getSortAndMergeTrackList("TRACK_LIST_TO_SORT");
		this.runMinMaxIntervalCheckTrackList = getRunMinMaxIntervalCheckTrackList();
		this.tracksProperties = BedUtil.readDesignTrackPropFile();

	}

	/**
	 * segregate each file by individual chromosome
	 * 
	 */
	public void seggregateFileByChrom(final String fileName, final String track) {

		DesignFileIterator iterator = new DesignFileIterator(fileName, track, this.designName, this.designFolder);
		iterator.setProperties(this.tracksProperties);
		// Starts as the caller's track and is replaced whenever the iterator yields a track header
		// entry, which has a non-empty getTrack.
		String currentTrack = track;
		String currentChr = null;
		DesignInterval interval;

		PrintWriter pw = null;

		try {
			interval = iterator.getNextEntry(iterator);
			while (interval != null) {
				if (interval.isValidInterval()) {
					if (interval.getTrack().isEmpty()) {
						// A new writer opens only when the chromosome changes or a header has
						// reset currentChr, so input grouped by chromosome such as chr1,chr1,chr2
						// opens two files.
						if (currentChr == null || !currentChr.equals(interval.getChrom())) {
							currentChr = getValidChromosome(interval.getChrom());
							if (currentChr != null){
								this.chromosomeNames.add(currentChr);
							}
							// The file is <designName>_<track file without .bed>_<chrom>.bed, the
							// same pattern sortChromosomeFiles rebuilds under designFolder/<track
							// prefix>.
							String trackName = this.tracksProperties.getProperty(currentTrack).replaceAll(".bed", "");
							File outFile = new File(interval.getTrackFolder(), iterator.getDesignName() + "_" + trackName + "_" + interval.getChrom()
									+ ".bed");
							if (pw != null) {
								pw.close();
							}
							// Append mode lets several inputs of one track and chromosome add to
							// the same file; the previous writer is closed first.
							pw = new PrintWriter(new FileWriter(outFile, true));
						}
						if (pw != null){
							pw.println(interval.getIntervalLine());
							pw.flush();
						}
						// Only tracks listed under TRACK_LIST_FOR_RUNNING_MIN_MAX_INTERVAL_CHECK
						// are measured, and the range accumulates across all calls on this
						// instance.
						if (currentTrack != null && this.runMinMaxIntervalCheckTrackList.contains(currentTrack)){
							calculateMinMaxInetervalSize(interval.getIntervalLine());
						}
					} else {
						// Clearing currentChr makes the next interval open a file under the new
						// track.
						currentTrack = interval.getTrack();
						this.allTracksInDesign.add(currentTrack);
						currentChr = null;
					}
				}
				interval = iterator.getNextEntry(iterator);
			}
			// Without this, an input with no headers would leave no track for sortChromosomeFiles
			// to process.
			if (this.allTracksInDesign.isEmpty()) {
				this.allTracksInDesign.add(track);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (pw != null)
					pw.close();
				if (iterator != null){
					iterator.close();
				}
					
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Matches case-insensitively and returns the list's own spelling, or null when no name
	 * matches.
	 */
	private String getValidChromosome(String chrom) {
		List<String> chroms = ChromosomeUtil.getChrNames();
		for (String chr : chroms) {
			if (chr.equalsIgnoreCase(chrom)) {
				return chr;
			}
		}
		return null;
	}

	/**
	 * Size is end minus start from tab fields 1 and 2, so 100 and 250 give 150. Lines with start
	 * after end are ignored. A non-numeric field throws NumberFormatException, which the
	 * IOException catch in seggregateFileByChrom does not handle.
	 */
	private void calculateMinMaxInetervalSize(String intervalLine) {
		String[] fields = intervalLine.split("\t");
		int start = Integer.parseInt(fields[1]);
		int end = Integer.parseInt(fields[2]);
		if (start <= end) {
			int intervalSize = end - start;
			
			if (this.minIntervalSize == -1) {
				this.minIntervalSize = intervalSize;
			} else if (this.minIntervalSize > intervalSize) {
				this.minIntervalSize = intervalSize;
			}
			if (this.maxIntervalSize == -1) {
				this.maxIntervalSize = intervalSize;
			} else if (this.maxIntervalSize < intervalSize) {
				this.maxIntervalSize = intervalSize;
			}
		}
	}

	/**
	 * Returns an empty list when convertStringToList gives null, and null only when the config
	 * file failed to load.
	 */
	private List<String> getSortAndMergeTrackList(String key) {
		List<String> trackList = null;
		if (this.sureDesignProperties != null) {
			trackList = PipelineUtil.convertStringToList(this.sureDesignProperties.getProperty(key), ",");
			if (trackList == null) {
				trackList = new ArrayList<String>();
			}
		}
		return trackList;
	}

	private List<String> getRunMinMaxIntervalCheckTrackList() {
		List<String> trackList = null;
		if (this.sureDesignProperties != null) {
			trackList = PipelineUtil.convertStringToList(this.sureDesignProperties.getProperty("TRACK_LIST_FOR_RUNNING_MIN_MAX_INTERVAL_CHECK"),
					",");
			if (trackList == null) {
				trackList = new ArrayList<String>();
			}
		}
		return trackList;
	}

	/**
	 * Sort and merge intervals in each chromosome file for all tracks
	 * Writes the intervals of each track into the designName_trackFile file in the design folder
	 * 
	 * @return number of intervals written per track
	 */
	public Map<String, Integer> sortChromosomeFiles(boolean doShutDown) {
		// No work is submitted to this pool here; it is fetched so it can be shut down when
		// doShutDown is true.
		ForkJoinPool pool = SureCallFJPool.GetFJPool();
		// Synchronized because tracks run concurrently in the parallel stream and each puts its
		// own count.
		Map<String, Integer> trackIntervalNumMap = Collections.synchronizedMap(new HashMap<String, Integer>());
		this.allTracksInDesign.parallelStream().forEach(track -> {
			String trackNamePrefix = this.tracksProperties.getProperty(track).replace(".bed", "");
			List<Collection<Interval>> sortedIntervalList = new ArrayList<Collection<Interval>>();
			// Each track sorts its own copy of the chromosome set, so the output lists chromosomes
			// in ChromosomeComparator order.
			List<String> chrList = new ArrayList<String>(this.chromosomeNames);
			Collections.sort(chrList, new ChromosomeComparator());
			sortedIntervalList = chrList.stream().map(chr -> {
				String fileName = this.designName + "_" + trackNamePrefix + "_" + chr + ".bed";
				File file = new File(this.designFolder + File.separator + trackNamePrefix, fileName);
				// compute() is called directly, so sorting runs in the current thread; the sorter
				// checks the space-separated track name against the merge and sort lists.
				IntervalsSorter sorter = new IntervalsSorter(chr, file, this.mergeIntervalsTrackList, this.sortIntervalsTrackList,
						track.replaceAll("_", " "));

				return sorter.compute();
			}).collect(Collectors.toList());

			try {
				// PrintWriter with a file name truncates, so each run overwrites
				// designFolder/<designName>_<track file name>.
				PrintWriter pw = new PrintWriter(this.designFolder + File.separator + this.designName + "_" + this.tracksProperties.getProperty(track));
				// Writes BED lines, adding the name column only for non-empty names, and maps each
				// chromosome to its interval count.
				Optional<Integer> numIntervals = sortedIntervalList.stream().map(chrIntervals -> {

					try {
						if (chrIntervals != null && !chrIntervals.isEmpty()) {

							for (Interval e : chrIntervals) {
								if (e.getName() != null && !e.getName().isEmpty()) {
									pw.println(e.getSequence() + "\t" + e.getStart() + "\t" + e.getEnd() + "\t" + e.getName());
								} else {
									pw.println(e.getSequence() + "\t" + e.getStart() + "\t" + e.getEnd());
								}
								pw.flush();
							}

						}
						return new Integer(chrIntervals.size());
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					return null;
				}).reduce((i, j) -> i += j);
				pw.close();
				trackIntervalNumMap.put(track.replaceAll(" ", "_"), numIntervals.get());
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		);

		// Pass false when the shared pool must stay usable afterwards.
		if (doShutDown) {
			pool.shutdown();
		}

		return trackIntervalNumMap;

	}

	public Map<String, Integer> sortChromosomeFiles() {
		return sortChromosomeFiles(true);
	}

	/**
	 * Uses the chromosome names gathered during segregation, so segregation must run first.
	 */
	public int createAnalyzableTarget() {
		return BedUtil.createAnalyzableTargetFile(this.designFolder, this.designName, this.chromosomeNames);
	}

	public String getDesignFolder() {
		return designFolder;
	}

	public void setDesignFolder(final String designFolder) {
		this.designFolder = designFolder;
	}

	public String getDesignName() {
		return designName;
	}

	public void setDesignName(final String designName) {
		this.designName = designName;
	}

	public int getMinIntervalSize() {
		return this.minIntervalSize;
	}

	public int getMaxIntervalSize() {
		return this.maxIntervalSize;
	}

	public Properties getTracksProperties() {
		return this.tracksProperties;
	}

	public void setTracksProperties(final Properties tracksProperties) {
		this.tracksProperties = tracksProperties;
	}

}
