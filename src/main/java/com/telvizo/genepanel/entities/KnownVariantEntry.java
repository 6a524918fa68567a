package com.telvizo.genepanel.entities;

/**
 * One row of a known-variant site: chromosome, 0-based start, end, reference and variant allele,
 * variant type (SNP, INSERTION, DELETION) and comments, with the id of the site it belongs to.
 */
public class KnownVariantEntry extends AbstractGPREntity {

	private static final long serialVersionUID = 1L;

	/**
	 * The id of the KnownVariantSite this row belongs to, not the entry's own entity id.
	 */
	private String siteID;
	private String chr;
	private int start;
	private int stop;
	private String ref;
	private String allele;
	/**
	 * Expected to be SNP, INSERTION or DELETION; any text is stored as given.
	 */
	private String type;
	private String comments;

	public KnownVariantEntry() {
		super();
	}

	public String getSiteID() {
		return siteID;
	}

	public void setSiteID(String siteID) {
		this.siteID = siteID;
	}

	public String getChr() {
		return chr;
	}

	public void setChr(String chr) {
		this.chr = chr;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getStop() {
		return stop;
	}

	public void setStop(int stop) {
		this.stop = stop;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getAllele() {
		return allele;
	}

	public void setAllele(String allele) {
		this.allele = allele;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	@Override
	public String toString() {
		// For example chr1:100-101 A>G SNP; null fields print as "null".
		return chr + ":" + start + "-" + stop + " " + ref + ">" + allele + " " + type;
	}
}
