package com.telvizo.mutation.steps.annotations;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.interval.tree.IntervalForest;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import java.util.List;

/**
 * Annotates from the INFO fields of a VCF file, its columns being the INFO fields its header
 * declares. A variant gets the values of the record at its position with its first ALT among the
 * record's ALTs; a region (a marker) gets those of the first record it overlaps.
 */
public class VcfFileAnnotator implements IAnnotator {

	private final IntervalForest forest = new IntervalForest();
	private final String[] columns;

	public VcfFileAnnotator(String fileName) {
		VcfFileIterator iterator = new VcfFileIterator(fileName);
		for (VcfEntry entry : iterator) {
			forest.add(entry);
		}
		// Built once, after every record is added, so that queries see all of them.
		forest.build();
		List<String> ids = iterator.getHeaderFieldOrdered();
		// Columns keep the header's INFO order, and valuesOf fills its values in this same order.
		columns = ids.toArray(new String[ids.size()]);
	}

	@Override
	public String[] getAnnotations(VcfEntry vcfEntry) {
		for (Marker marker : forest.getTree(vcfEntry.getChromosomeName()).query(vcfEntry)) {
			VcfEntry record = (VcfEntry) marker;
			// Starts are compared 0-based and REF ignores case. Only the variant's first ALT is
			// looked up, and it must equal one of the record's ALTs exactly.
			if (record.getStart() == vcfEntry.getStart() && record.getRef().equalsIgnoreCase(vcfEntry.getRef())
					&& java.util.Arrays.asList(record.getAlts()).contains(vcfEntry.getAlts()[0])) {
				return valuesOf(record);
			}
		}
		return null;
	}

	@Override
	public String[] getAnnotations(Marker marker, String chromosome) {
		for (Marker record : forest.getTree(chromosome).query(marker)) {
			// The first record the query yields is used; with no overlapping record the result is
			// null.
			return valuesOf((VcfEntry) record);
		}
		return null;
	}

	@Override
	public String[] getAnnotatedColumns() {
		// A copy, so callers cannot reorder the columns that valuesOf relies on.
		return columns.clone();
	}

	private String[] valuesOf(VcfEntry record) {
		String[] values = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			values[i] = record.getInfo(columns[i]);
		}
		return values;
	}
}
