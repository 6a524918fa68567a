package com.telvizo.genepanel.utility;

import com.telvizo.genepanel.entities.Track;
import com.telvizo.utils.DesignUtil;

import htsjdk.samtools.util.Interval;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reading, splitting, sorting and merging the BED files of designs, tracks and known-variant sites.
 * <p>
 * Intervals keep the BED file's numbers as they are (start and end as written), so a file read and written back is
 * unchanged.
 */
public class BedUtil {

	/** Track names and the end of their BED files' names (e.g. Covered=covered.bed). */
	static final String		DESIGN_TRACKS_RESOURCE	= "designTracks.properties";

	/** BED column names, used when a track has no header line of its own. */
	private static final String[]	BED_COLUMNS				= { "chrom", "chromStart", "chromEnd", "name", "score", "strand",
			"thickStart", "thickEnd", "itemRgb", "blockCount", "blockSizes", "blockStarts" };

	private BedUtil() {
	}

	/** Accepts the files whose names end with the given text, case ignored. */
	public static class DesignFileFilter implements FilenameFilter {

		private final String fileNameEnd;

		public DesignFileFilter(String fileNameEnd) {
			// Lowercased once here; each name is lowercased per call, so ".BED" accepts "a.bed". A
			// null ending throws.
			this.fileNameEnd = fileNameEnd.toLowerCase();
		}

		@Override
		public boolean accept(File dir, String name) {
			return name.toLowerCase().endsWith(this.fileNameEnd);
		}
	}

	/** The design tracks: track name (spaces as '_') to the end of its BED file's name. */
	public static Properties readDesignTrackPropFile() {
		Properties properties = new Properties();
		// A missing resource gives empty properties, not an error.
		try (InputStream in = BedUtil.class.getClassLoader().getResourceAsStream(DESIGN_TRACKS_RESOURCE)) {
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			// On a read failure, whatever was loaded so far is returned.
			e.printStackTrace();
		}
		return properties;
	}

	/** Writes the lines of the source file into the destination file (replacing it). */
	public static void copyFileLineByLine(File destination, String sourceFilePath) throws IOException {
		// The destination is created or truncated. println writes the platform line separator, so
		// line endings can differ from the source's.
		try (BufferedReader reader = new BufferedReader(new FileReader(sourceFilePath));
				PrintWriter writer = new PrintWriter(destination)) {
			String line;
			while ((line = reader.readLine()) != null) {
				writer.println(line);
			}
		}
	}

	/** True when the name is one of the chromosomes of {@link ChromosomeUtil} (case ignored). */
	public static boolean isValidChrName(String chrName) {
		if (chrName == null) {
			return false;
		}
		for (String chr : ChromosomeUtil.getChrNames()) {
			// Only the given name is trimmed, not the list entries.
			if (chr.equalsIgnoreCase(chrName.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The intervals of a BED file (chromosome, start, end and name when there is one), in file order; header, track,
	 * browser and comment lines are skipped. An empty list when the file cannot be read.
	 */
	public static List<Interval> getIntervalListByChr(String bedFilePath) {
		List<Interval> intervals = new ArrayList<Interval>();
		try (BufferedReader reader = new BufferedReader(new FileReader(bedFilePath))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines with fewer than three fields are skipped, not reported.
				String[] fields = getDataFields(line);
				if (fields == null) {
					continue;
				}
				String name = fields.length > 3 ? fields[3] : null;
				// Only read errors are caught: a start or end that is not a whole number throws
				// NumberFormatException out of this method.
				intervals.add(new Interval(fields[0], Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()), false, name));
			}
		} catch (IOException e) {
			// The intervals read before the error are returned.
			e.printStackTrace();
		}
		return intervals;
	}

	/**
	 * Joins the intervals that overlap on the same chromosome; a joined interval keeps the name of its first interval.
	 * Unless the list is already sorted (by chromosome, start), a sorted copy is merged.
	 */
	public static ArrayList<Interval> merge(ArrayList<Interval> intervals, boolean isSorted) {
		// With isSorted the caller's list is walked as it is; unsorted input passed as sorted
		// leaves some overlaps unjoined.
		List<Interval> sorted = intervals;
		if (!isSorted) {
			// Sorting a copy leaves the caller's list in its order.
			sorted = new ArrayList<Interval>(intervals);
			sorted.sort(new IntervalComparator());
		}
		ArrayList<Interval> merged = new ArrayList<Interval>();
		Interval current = null;
		for (Interval next : sorted) {
			// Touching intervals join too: 100-200 and 200-300 give 100-300. A contained one,
			// 200-300 inside 100-500, leaves 100-500.
			if (current != null && current.getContig().equals(next.getContig()) && next.getStart() <= current.getEnd()) {
				current = new Interval(current.getContig(), current.getStart(), Math.max(current.getEnd(), next.getEnd()),
						current.isNegativeStrand(), current.getName());
			} else {
				if (current != null) {
					merged.add(current);
				}
				current = next;
			}
		}
		if (current != null) {
			merged.add(current);
		}
		return merged;
	}

	/**
	 * Writes the per-chromosome files &lt;chr&gt;.bed of a folder into one BED file, chromosome after chromosome in
	 * reference order (see {@link ChromosomeComparator}), each chromosome's lines sorted by start and end when
	 * sortIntervals, after the header line when writeHeader.
	 *
	 * @return the number of interval lines written
	 */
	public static int sort(File outputFile, String chrFolderPath, Set<String> chromosomeNames, boolean sortIntervals,
			String header, boolean writeHeader) throws IOException {
		int rowCount = 0;
		// The comparator puts chromosomes in reference order. Names it counts as equal are kept
		// once.
		TreeSet<String> chromosomes = new TreeSet<String>(new ChromosomeComparator());
		chromosomes.addAll(chromosomeNames);
		try (PrintWriter writer = new PrintWriter(outputFile)) {
			if (writeHeader && header != null) {
				writer.println(header);
			}
			for (String chr : chromosomes) {
				File chrFile = new File(chrFolderPath, chr + ".bed");
				// A chromosome without a file adds nothing.
				if (!chrFile.isFile()) {
					continue;
				}
				List<String[]> rows = new ArrayList<String[]>();
				try (BufferedReader reader = new BufferedReader(new FileReader(chrFile))) {
					String line;
					while ((line = reader.readLine()) != null) {
						String[] fields = getDataFields(line);
						if (fields != null) {
							// Start and end are kept for sorting and the whole line for writing,
							// so lines come out unchanged.
							rows.add(new String[] { fields[1].trim(), fields[2].trim(), line });
						}
					}
				}
				if (sortIntervals) {
					rows.sort((a, b) -> {
						// Compared as numbers, so 999 sorts before 1000. A start or end that is
						// not a number throws here.
						int result = Long.compare(Long.parseLong(a[0]), Long.parseLong(b[0]));
						return result != 0 ? result : Long.compare(Long.parseLong(a[1]), Long.parseLong(b[1]));
					});
				}
				for (String[] row : rows) {
					writer.println(row[2]);
					// Only interval lines are counted, not the header.
					rowCount++;
				}
			}
		}
		return rowCount;
	}

	/**
	 * Writes the design's analyzable target, &lt;designName&gt;_AnalyzableTarget.bed in the design folder: the covered
	 * regions of the design merged where they overlap, on the design's chromosomes, in reference order.
	 *
	 * @return the number of intervals written, -1 when the covered regions cannot be read
	 */
	public static int createAnalyzableTargetFile(String designFolder, String designName, Set<String> chromosomeNames) {
		File covered = DesignUtil.getCoveredBed(designFolder);
		// No covered file means no target file and -1.
		if (!covered.isFile()) {
			return -1;
		}
		ArrayList<Interval> intervals = new ArrayList<Interval>();
		for (Interval interval : getIntervalListByChr(covered.getAbsolutePath())) {
			// Names are matched exactly, so an interval on a chromosome not in the set is dropped.
			if (chromosomeNames.contains(interval.getContig())) {
				intervals.add(interval);
			}
		}
		ArrayList<Interval> merged = merge(intervals, false);
		File target = new File(designFolder, designName + "_AnalyzableTarget.bed");
		try (PrintWriter writer = new PrintWriter(target)) {
			for (Interval interval : merged) {
				// Only chromosome, start and end are written; interval names are dropped.
				writer.println(interval.getContig() + "\t" + interval.getStart() + "\t" + interval.getEnd());
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The target file may be left partly written.
			return -1;
		}
		return merged.size();
	}

	/**
	 * Splits a BED file of one or more tracks ("track name=..." lines start a track) into per-chromosome files
	 * &lt;trackFolder&gt;/&lt;track id&gt;/&lt;track name&gt;/&lt;chr&gt;.bed, ready for {@link #sort}. A track is named
	 * after the file (without extension), with "_&lt;track line name&gt;" when the file names its tracks. Its columns come
	 * from a "#" header line, else from the BED format. A line on an unknown chromosome or with a start after its end
	 * makes its track invalid; trackStatusMap gets each track's name with VALID or INVALID.
	 *
	 * @return the tracks by name
	 */
	public static Map<String, Track> splitBedFileNew(String bedFilePath, Map<String, String> trackStatusMap, File trackFolder)
			throws IOException {
		Map<String, Track> tracks = new LinkedHashMap<String, Track>();
		String fileName = new File(bedFilePath).getName();
		// The base name runs up to the first dot: "panel.v2.bed" gives "panel".
		String baseName = fileName.contains(".") ? fileName.substring(0, fileName.indexOf('.')) : fileName;
		Map<String, PrintWriter> chrWriters = new HashMap<String, PrintWriter>();
		Track track = null;
		File chrFolder = null;
		int maxColumns = 0;
		try (BufferedReader reader = new BufferedReader(new FileReader(bedFilePath))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Blank and browser lines are skipped before any track handling.
				if (line.trim().isEmpty() || line.startsWith("browser")) {
					continue;
				}
				if (line.startsWith("track")) {
					// The previous track's files are closed first, so a chromosome seen again
					// opens a writer in the new track's folder.
					closeAll(chrWriters);
					// The previous track gets its default column names from its widest line.
					finishColumns(track, maxColumns);
					String name = getTrackLineName(line);
					track = newTrack(name == null ? baseName : baseName + "_" + name, trackFolder, tracks, trackStatusMap);
					chrFolder = new File(new File(trackFolder, track.getTrackID()), track.getTrackName());
					chrFolder.mkdirs();
					maxColumns = 0;
					continue;
				}
				if (track == null) {
					// Lines before any track line, comment lines included, start a track named
					// after the file.
					track = newTrack(baseName, trackFolder, tracks, trackStatusMap);
					chrFolder = new File(new File(trackFolder, track.getTrackID()), track.getTrackName());
					chrFolder.mkdirs();
				}
				if (line.startsWith("#")) {
					// The header becomes ';'-joined names, e.g. "#chrom\tstart\tend" gives
					// "chrom;start;end". A later "#" line replaces an earlier one.
					track.setColumnNames(String.join(";", line.substring(1).split("\t")));
					continue;
				}
				String[] fields = line.split("\t");
				if (!isValidDataLine(fields)) {
					// The bad line is dropped and reading goes on. Once INVALID, a track never
					// returns to VALID.
					track.setValidBedFile(false);
					trackStatusMap.put(track.getTrackName(), "INVALID");
					continue;
				}
				PrintWriter writer = chrWriters.get(fields[0]);
				if (writer == null) {
					// Opened for appending: a chromosome file already in the folder is added to,
					// not replaced.
					writer = new PrintWriter(new java.io.FileWriter(new File(chrFolder, fields[0] + ".bed"), true));
					chrWriters.put(fields[0], writer);
				}
				writer.println(line);
				track.getChromosomeNames().add(fields[0]);
				track.setRowCount(track.getRowCount() + 1);
				maxColumns = Math.max(maxColumns, fields.length);
			}
		} finally {
			// Writers are closed even when reading fails.
			closeAll(chrWriters);
		}
		// The last track is finished here. A file with no lines but blank or browser ones gives an
		// empty map.
		finishColumns(track, maxColumns);
		return tracks;
	}

	/**
	 * Merges the covered regions of a CytoSeq design's components (each in its folder from customDesignFolders, else
	 * designsFolder/&lt;id&gt;) into &lt;designName&gt;_Covered.bed in the design folder, sorted and joined where they
	 * overlap.
	 *
	 * @return MINIMUM_INTERVAL_SIZE and MAXIMUM_INTERVAL_SIZE of the merged regions, and their number under "Covered"
	 */
	public static HashMap<String, Integer> splitCytoseq(File designFolder, List<String> componentDesignIds, String designName,
			String designsFolder, Map<String, String> customDesignFolders) throws IOException {
		ArrayList<Interval> intervals = new ArrayList<Interval>();
		for (String designId : componentDesignIds) {
			// A custom folder wins over designsFolder/<id>.
			String componentFolder = customDesignFolders != null && customDesignFolders.get(designId) != null
					? customDesignFolders.get(designId)
					: new File(designsFolder, designId).getAbsolutePath();
			File covered = DesignUtil.getCoveredBed(componentFolder);
			if (!covered.isFile()) {
				// One missing component stops the merge before anything is written.
				throw new IOException("No covered regions for design component " + designId + " in " + componentFolder);
			}
			for (Interval interval : getIntervalListByChr(covered.getAbsolutePath())) {
				// Intervals on unknown chromosomes are dropped without notice.
				if (isValidChrName(interval.getContig())) {
					intervals.add(interval);
				}
			}
		}
		ArrayList<Interval> merged = merge(intervals, false);
		// Both sizes stay -1 when no interval is left.
		int minSize = -1;
		int maxSize = -1;
		designFolder.mkdirs();
		try (PrintWriter writer = new PrintWriter(new File(designFolder, designName + "_Covered.bed"))) {
			for (Interval interval : merged) {
				writer.println(interval.getContig() + "\t" + interval.getStart() + "\t" + interval.getEnd()
						+ (interval.getName() == null ? "" : "\t" + interval.getName()));
				// Size is end minus start as written: 100-250 gives 150.
				int size = interval.getEnd() - interval.getStart();
				minSize = minSize == -1 ? size : Math.min(minSize, size);
				maxSize = Math.max(maxSize, size);
			}
		}
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		counts.put("MINIMUM_INTERVAL_SIZE", minSize);
		counts.put("MAXIMUM_INTERVAL_SIZE", maxSize);
		counts.put("Covered", merged.size());
		return counts;
	}

	private static Track newTrack(String name, File trackFolder, Map<String, Track> tracks, Map<String, String> trackStatusMap) {
		Track track = new Track(name, null);
		track.setValidBedFile(true);
		track.setChromosomeNames(new TreeSet<String>(new ChromosomeComparator()));
		// The BED file that sort is to write, trackFolder/<track id>/<name>.bed.
		track.setBedFile(new File(new File(trackFolder, track.getTrackID()), name + ".bed").getAbsolutePath());
		tracks.put(name, track);
		// Every track starts VALID; an invalid line may later mark it INVALID.
		trackStatusMap.put(name, "VALID");
		return track;
	}

	private static void finishColumns(Track track, int maxColumns) {
		// Columns from a "#" header line win. A track with no data lines gets no column names.
		if (track != null && track.getColumnNames() == null && maxColumns > 0) {
			List<String> columns = new ArrayList<String>();
			for (int i = 0; i < maxColumns; i++) {
				// Columns past the twelve BED ones are named column13, column14 and so on.
				columns.add(i < BED_COLUMNS.length ? BED_COLUMNS[i] : "column" + (i + 1));
			}
			track.setColumnNames(String.join(";", columns));
		}
	}

	private static String getTrackLineName(String trackLine) {
		int at = trackLine.indexOf("name=");
		if (at < 0) {
			return null;
		}
		// name="My Track" gives My_Track; name=abc description=x gives abc.
		String rest = trackLine.substring(at + 5);
		if (rest.startsWith("\"")) {
			int end = rest.indexOf('"', 1);
			// A quote that is never closed takes the rest of the line.
			rest = end > 0 ? rest.substring(1, end) : rest.substring(1);
		} else {
			rest = rest.split("\\s")[0];
		}
		return rest.trim().replace(' ', '_');
	}

	private static boolean isValidDataLine(String[] fields) {
		if (fields.length < 3 || !isValidChrName(fields[0])) {
			return false;
		}
		try {
			// A start equal to its end is accepted.
			return Long.parseLong(fields[1].trim()) <= Long.parseLong(fields[2].trim());
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** The tab-separated fields of an interval line, or null for a header, track, browser, comment or empty line. */
	private static String[] getDataFields(String line) {
		if (line.trim().isEmpty() || line.startsWith("#") || line.startsWith("track") || line.startsWith("browser")) {
			return null;
		}
		String[] fields = line.split("\t");
		return fields.length < 3 ? null : fields;
	}

	private static void closeAll(Map<String, PrintWriter> writers) {
		for (PrintWriter writer : writers.values()) {
			writer.close();
		}
		// Cleared, so no writer of a closed track is reused.
		writers.clear();
	}
}
