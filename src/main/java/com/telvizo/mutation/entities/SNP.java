package com.telvizo.mutation.entities;

/**
 * One row of a SNP list: chromosome, position and its rs id ("." when it has none).
 */
public class SNP {

	private String chr;
	private int position;
	/**
	 * All fields stay null or 0 until set; nothing here checks the position or fills "." for a
	 * missing id.
	 */
	private String rsId;

	public String getChr() {
		return chr;
	}

	public void setChr(String chr) {
		this.chr = chr;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getRsId() {
		return rsId;
	}

	public void setRsId(String rsId) {
		this.rsId = rsId;
	}
}
