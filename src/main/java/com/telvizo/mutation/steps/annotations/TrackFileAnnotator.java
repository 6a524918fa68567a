package com.telvizo.mutation.steps.annotations;

import ca.mcgill.mcb.pcingola.fileIterator.GenericMarkerFileIterator;
import ca.mcgill.mcb.pcingola.interval.GenericMarker;
import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.interval.tree.IntervalForest;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Annotates from a tab-separated file of regions: chromosome, start and end in the first three
 * columns, read as the file annotator reads them, and a first line naming the columns (a file
 * whose first line holds coordinates has no names: its columns are called by number). The values
 * of a region's columns go to every item the region holds (or, with intersect on, overlaps);
 * several regions give their distinct values joined with commas. "@" or an empty cell is no value.
 */
public class TrackFileAnnotator implements IAnnotator, ITrackAnnotator<VcfEntry> {

	private final IntervalForest forest = new IntervalForest();
	private final String[] columns;
	private final int[] columnIndexes;
	private boolean isFiltering;
	/**
	 * On by default: a region that only overlaps an item still counts.
	 */
	private boolean isIntersect = true;

	/**
	 * @param selectedColumns names of the columns to give, or null (or empty) for all after the
	 *            coordinates
	 */
	public TrackFileAnnotator(String fileName, List<String> selectedColumns) {
		String[] header = null;
		boolean first = true;
		int width = 0;
		for (GenericMarker marker : new GenericMarkerFileIterator(fileName, 0, 1, 2, 0)) {
			String[] fields = marker.getLine().split("\t");
			// The widest line sets how many numbered columns there are when the file has no
			// header.
			width = Math.max(width, fields.length);
			if (first) {
				first = false;
				// Only the first line can be a header: it is one when its second field is not an
				// integer. "chr\tstart\tend\tname" is a header; "chr1\t100\t200\tx" is data.
				if (fields.length > 1 && !fields[1].trim().matches("-?\\d+")) {
					header = fields;
					// The header line is not added as a region.
					continue;
				}
			}
			forest.add(marker);
		}
		// Built once, after every region is added and before any query.
		forest.build();
		List<String> names = new ArrayList<String>();
		List<Integer> indexes = new ArrayList<Integer>();
		if (header != null) {
			// Columns start after the three coordinate fields; names are trimmed and kept in file
			// order, not in selection order.
			for (int i = 3; i < header.length; i++) {
				if (selectedColumns == null || selectedColumns.isEmpty() || selectedColumns.contains(header[i].trim())) {
					names.add(header[i].trim());
					indexes.add(i);
				}
			}
		} else if (selectedColumns == null || selectedColumns.isEmpty()) {
			// With a width of 6 the columns are named "3", "4" and "5".
			for (int i = 3; i < width; i++) {
				names.add(String.valueOf(i));
				indexes.add(i);
			}
		} else {
			// Without a header only numeric selections are kept, as 0-based field positions: "4"
			// is the fifth field.
			for (String column : selectedColumns) {
				if (column.matches("\\d+")) {
					names.add(column);
					indexes.add(Integer.valueOf(column));
				}
			}
		}
		this.columns = names.toArray(new String[names.size()]);
		this.columnIndexes = new int[indexes.size()];
		for (int i = 0; i < columnIndexes.length; i++) {
			columnIndexes[i] = indexes.get(i);
		}
	}

	@Override
	public void setIsFiltering(boolean isFiltering) {
		this.isFiltering = isFiltering;
	}

	@Override
	public void setIsIntersect(boolean isIntersect) {
		this.isIntersect = isIntersect;
	}

	@Override
	public String[] getAnnotations(VcfEntry vcfEntry) {
		return getAnnotations(vcfEntry, vcfEntry.getChromosomeName());
	}

	/**
	 * While filtering, the ids of the regions holding the item; else the column values, or null
	 * when no region holds it.
	 */
	@Override
	public synchronized String[] getAnnotations(Marker marker, String chromosome) {
		List<GenericMarker> hits = new ArrayList<GenericMarker>();
		for (Marker region : forest.getTree(chromosome).query(marker)) {
			// Without intersect the region must hold the whole item: 100-200 holds 150-160 but not
			// 190-210.
			if (isIntersect || (region.getStart() <= marker.getStart() && marker.getEnd() <= region.getEnd())) {
				hits.add((GenericMarker) region);
			}
		}
		if (hits.isEmpty()) {
			return null;
		}
		// One id per region found, in query order, repeats included.
		if (isFiltering) {
			String[] ids = new String[hits.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = hits.get(i).getId();
			}
			return ids;
		}
		// A column with no value in any region stays null.
		String[] values = new String[columns.length];
		for (GenericMarker hit : hits) {
			String[] fields = hit.getLine().split("\t");
			for (int i = 0; i < columnIndexes.length; i++) {
				// Lines shorter than the column's position give no value for it.
				if (columnIndexes[i] >= fields.length) {
					continue;
				}
				String value = fields[columnIndexes[i]].trim();
				if (value.isEmpty() || value.equals("@")) {
					continue;
				}
				if (values[i] == null) {
					values[i] = value;
				} else if (!Arrays.asList(values[i].split(",")).contains(value)) {
					values[i] = values[i] + "," + value;
				}
			}
		}
		return values;
	}

	@Override
	public String[] getAnnotatedColumns() {
		// A copy, so callers cannot change the column list.
		return columns.clone();
	}
}
