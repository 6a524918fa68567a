// Stand-in for the design service client library (package com.telvizo.earray8), written from the
// project's callers: it answers from a local folder of designs instead of the design service.
package com.telvizo.earray8.pojo;

import java.util.HashSet;

/**
 * What a design is: name, description, id, species, application type, domain, genome builds,
 * category and whether it was ordered.
 */
public class DesignInfo {

	private String designName;
	private String description;
	private String designId;
	private String species;
	private String applicationType;
	private String domainName;
	private HashSet<String> genomeBuilds;
	private String designCategory;
	private boolean ordered;

	public DesignInfo(String designName, String description, String designId, String species, String applicationType,
			String domainName, HashSet<String> genomeBuilds) {
		this.designName = designName;
		this.description = description;
		this.designId = designId;
		this.species = species;
		this.applicationType = applicationType;
		this.domainName = domainName;
		this.genomeBuilds = genomeBuilds;
	}

	public String getApplicationType() {
		return applicationType;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getDesignCategory() {
		return designCategory;
	}

	public void setDesignCategory(String designCategory) {
		this.designCategory = designCategory;
	}

	public void setOrdered(boolean ordered) {
		this.ordered = ordered;
	}
}
