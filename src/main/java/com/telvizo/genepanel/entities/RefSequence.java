package com.telvizo.genepanel.entities;

import com.telvizo.mutation.entities.ReferenceSequence;

import java.io.File;

/**
 * The genome reference of a known-variant job: a ReferenceSequence opened from a FASTA file, plus
 * the variant type of a REF/ALT pair as the known-variant files write it.
 */
public class RefSequence extends ReferenceSequence {

	public RefSequence(File fasta) {
		super(fasta.getAbsolutePath());
	}

	/**
	 * SNP when the (first) ALT is as long as REF, INSERTION when it is longer, DELETION when it is
	 * shorter.
	 */
	public static String getTypeFromRefAlt(String ref, String alt) {
		// Only the first of several ALT alleles counts: REF A with ALT C,AT gives SNP, and ALT AT
		// gives INSERTION.
		String firstAlt = alt.split(",")[0];
		if (firstAlt.length() > ref.length()) {
			return "INSERTION";
		} else if (firstAlt.length() < ref.length()) {
			return "DELETION";
		}
		return "SNP";
	}
}
