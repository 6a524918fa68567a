/*
 * Mutable holder for six pairs of strings, each pairing an INFO field name with its description,
 * covering HGVS, PubMed, p-value, clinical significance, allele origin and GMAF annotations. Every
 * field starts as null and changes only through its setter; the class neither validates nor
 * derives any value.
 */
package com.telvizo.mutation.steps;

public class NCBIAnnotationDetails {
	/**
	 * Fields come in name/description pairs, and each getter returns its field as last set, or
	 * null if it was never set.
	 */
	private String hgvsInfoName;
	private String hgvsInfoDescription;
	private String pubmedInfoName;
	private String pubmedInfoDescription;
	private String pvalInfoName;
	private String pvalInfoDescription;
	private String clinicalSignificanceInfoName;
	private String clinicalSignificanceInfoDescription;
	private String alleleOriginInfoName;
	private String alleleOriginInfoDescription;
	private String gmafInfoName;
	private String gmafInfoDescription;


public String getHgvsInfoName() {
	return hgvsInfoName;
}
public String getHgvsInfoDescription() {
	return hgvsInfoDescription;
}
public String getPubmedInfoName() {
	return pubmedInfoName;
}
public String getPubmedInfoDescription() {
	return pubmedInfoDescription;
}

public String getPvalInfoName() {
	return pvalInfoName;
}
/**
 * Note the capitalization: the getter is getPValInfoDescription while the setter is
 * setPvalInfoDescription, so callers and name-based bean tools treat them as two different
 * properties.
 */
public String getPValInfoDescription() {
	return pvalInfoDescription;
}
public String getClinicalSignificanceInfoName() {
	return clinicalSignificanceInfoName;
}
public String getClinicalSignificanceInfoDescription() {
	return clinicalSignificanceInfoDescription;
}
public String getAlleleOriginInfoName() {
	return alleleOriginInfoName;
}
public String getAlleleOriginInfoDescription() {
	return alleleOriginInfoDescription;
}
public String getGmafInfoName() {
	return gmafInfoName;
}
public String getGmafInfoDescription() {
	return gmafInfoDescription;
}

public void setHgvsInfoName(String hgvsInfoName) {
	this.hgvsInfoName = hgvsInfoName;
}
public void setPubmedInfoDescription(String pubmedInfoDescription) {
	this.pubmedInfoDescription = pubmedInfoDescription;
}
public void setPvalInfoName(String pvalInfoName) {
	this.pvalInfoName = pvalInfoName;
}
public void setPvalInfoDescription(String pvalInfoDescription) {
	this.pvalInfoDescription = pvalInfoDescription;
}
public void setClinicalSignificanceInfoName(String clinicalSignificanceInfoName) {
	this.clinicalSignificanceInfoName = clinicalSignificanceInfoName;
}
public void setClinicalSignificanceInfoDescription(
		String clinicalSignificanceInfoDescription) {
	this.clinicalSignificanceInfoDescription = clinicalSignificanceInfoDescription;
}
public void setAlleleOriginInfoName(String alleleOriginInfoName) {
	this.alleleOriginInfoName = alleleOriginInfoName;
}
public void setHgvsInfoDescription(String hgvsInfoDescription) {
	this.hgvsInfoDescription = hgvsInfoDescription;
}
public void setAlleleOriginInfoDescription(String alleleOriginInfoDescription) {
	this.alleleOriginInfoDescription = alleleOriginInfoDescription;
}
public void setGmafInfoName(String gmafInfoName) {
	this.gmafInfoName = gmafInfoName;
}
public void setGmafInfoDescription(String gmafInfoDescription) {
	this.gmafInfoDescription = gmafInfoDescription;
}
public void setPubmedInfoName(String pubmedInfoName) {
	this.pubmedInfoName = pubmedInfoName;
}

}
