/*
 * Plain mutable holder that pairs a chromosome position with a file name.
 */
package com.telvizo.mutation.steps;

class VariantInterval {

	private int chrPos;
	private String fileName;

	public VariantInterval(int chrPos, String fileName) {
		super();
		this.chrPos = chrPos;
		this.fileName = fileName;
	}

	/**
	 * Returns the int boxed as an Integer, so the result is never null.
	 */
	public Integer getChrPos() {
		return chrPos;
	}

	public void setChrPos(int chrPos) {
		this.chrPos = chrPos;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public String toString() {
		return "VariantInterval [chrPos=" + chrPos + ", fileName=" + fileName + "]";
	}

}
