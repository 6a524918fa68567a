package com.telvizo.mutation.entities.collections;

import com.telvizo.mutation.entities.Allele;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * A specific extension of Variants class for genotype "calls".
 */
public class Calls extends Variants {
	
	/**
	 * With the full constructor a call starts as not confident but still returned. Only the copy
	 * constructors set these flags.
	 */
	public boolean passesConfidenceLevel = false;
	public boolean returnThisCall = true;

	/**
	 * Full constructor.
	 *
	 * @param chr the chromosome id
	 * @param id the id of the site (typically dbSNP id)
	 * @param referenceBaseForIndel If not null, overrides the null requirement for Indels -- this allows you to specify the Variant reference base
	 *                              to handle complex events.
	 * @param start the start
	 * @param stop the stop
	 * @param alleles the list of alleles, with the reference allele first
	 * @param genotypes the list of genotypes, or null if the genotypes aren't an essential part of this Variant
	 * @param negLog10PError the phred-scaled error probability -- phredScaledQual = -10 * log10 P -- that there's and error in this call
	 * @param filters the set of filters that this site failed.  Pass the empty set if this site passed all filters
	 * @param attributes attribute map to used
	 * @param fullyDecoded true if this variants has been fully decoded
	 */
	public Calls(final String chr, final String id, final String referenceBaseForIndel, final long start, final long stop,
			final Collection<Allele> alleles, final Genotypes genotypes, final double negLog10PError, final Set<String> filters,
			final Map<String, Object> attributes, boolean fullyDecoded, EnumSet<Validation> validationToPerform)
	{
		super(chr, id, referenceBaseForIndel, start, stop, alleles, genotypes, negLog10PError, filters, attributes, fullyDecoded, validationToPerform);
	}	
	
	/**
	 * Constructor using a Variants object as a template
	 *
	 * @param data     Variant object to copy
	 * @param passesConfidenceLevel Do the genotypes in data pass the confidence threshold?
	 */
	public Calls(final Variants data, boolean passesConfidenceLevel) {
		super(data);
		this.passesConfidenceLevel = passesConfidenceLevel;
	}

	/**
	 * Constructor using a Variants object as a template
	 *
	 * @param data     Variant object to copy
	 * @param passesConfidenceLevel Does this Call object pass the confidence level, with its genotype
	 * @param returnThisCall whether this call should be returned
	 */
	Calls(final Variants data, boolean passesConfidenceLevel, boolean returnThisCall) {
		// This constructor is package-private, so only code in this package can set returnThisCall
		// when building a call.
		super(data);
		this.passesConfidenceLevel = passesConfidenceLevel;
		this.returnThisCall = returnThisCall;
	}

	public boolean isCalledRef(double log10OddsThreshold) {
		// Both tests need passesConfidenceLevel. A quality equal to the threshold is neither ref
		// nor alt. With a threshold of 30, quality 20 is ref, 40 is alt and 30 is neither.
		return passesConfidenceLevel && getPhredScaledQual() < log10OddsThreshold;
	}
	
	public boolean isCalledAlt(double log10OddsThreshold) {
		return passesConfidenceLevel &&  getPhredScaledQual() > log10OddsThreshold;
	}
}
