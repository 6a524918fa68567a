package com.telvizo.mutation.steps.annotations;

import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

/**
 * An annotation source: gives, for a variant or a region, the values of its annotation columns.
 */
public interface IAnnotator {

	/**
	 * Kinds of annotation files an annotator reads.
	 */
	enum AnnotationFileType {
		DESIGN, CLINICAL, COSMIC, REFSEQ, CUSTOM_TRACK
	}

	/**
	 * Values for the entry, in the order of getAnnotatedColumns, or null when there are none.
	 */
	String[] getAnnotations(VcfEntry vcfEntry);

	/**
	 * Values for a region on the chromosome (the marker has no chromosome of its own), or null.
	 */
	String[] getAnnotations(Marker marker, String chromosome);

	/**
	 * Names of the columns this annotator fills.
	 */
	String[] getAnnotatedColumns();
}
