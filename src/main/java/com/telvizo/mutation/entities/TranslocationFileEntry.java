/*
 * Parses one VCF-style translocation line into its first eight columns and a key-value map of the
 * INFO column. Lines starting with # are kept verbatim as headers. toString writes the entry back
 * as a tab-separated line, and getMatchPositions reads the comma-separated MATEPOS value.
 */
package com.telvizo.mutation.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TranslocationFileEntry {

	private String chr;
	private int position;
	private String matchId;
	private String ref;
	private String alt;
	private String qual;
	private String filter;
	private HashMap<String, String> info;
	private String line;
	private String headerLine;
	
	public TranslocationFileEntry(String line, int lineNum) {
		super();		
		this.line = line;
		
		// A null or empty line leaves every field unset, including the info map.
		if(line != null && !line.isEmpty()) {
			parseWithInfo(line);
		}
		
	}
	
	
	private void parseWithInfo(String line) {

		if (line.startsWith("#")) {
			this.headerLine = line;
			return;

		}

		// The line needs at least eight tab-separated columns and a numeric second column;
		// otherwise the indexing or parseInt throws.
		String[] splitByTab = line.split("\t");

		chr = splitByTab[0];
		position = Integer.parseInt(splitByTab[1]);
		matchId = splitByTab[2];
		ref = splitByTab[3];
		alt = splitByTab[4];
		qual = splitByTab[5];
		filter = splitByTab[6];

		String infoColumn = splitByTab[7];

		info = new HashMap<String,String>();

		if (infoColumn != null) {
			// Example: SVTYPE=BND;IMPRECISE;MATEPOS=5,9 maps SVTYPE to BND, IMPRECISE to an empty
			// value and MATEPOS to 5,9. A field with two equals signs keeps only the text between
			// them as its value.
			String[] infos = infoColumn.split(";");
			for (String infoField : infos) {
				if (infoField.contains("=")) {
					String[] keyAndValue = infoField.split("=");
					if (keyAndValue != null) {
						if (keyAndValue.length > 1) {
							info.put(keyAndValue[0], (keyAndValue[1] == null ? "" : keyAndValue[1]));
						} else {
							info.put(keyAndValue[0], "");
						}
					}
				} else {
					info.put(infoField, "");
				}
			}
		}
		
	}
	
	@Override
	public String toString() {
		String res = null;
		
		if(headerLine != null) {
			return headerLine;
		}
		
		List<String> pairs = new ArrayList<String>();
		
		String infoFinal = "";
		if(info != null) {
			// HashMap order sets the INFO order, so it may differ from the input. Flag keys come
			// out with a trailing equals sign, as IMPRECISE=.
			info.forEach((key, value) -> {
				pairs.add(key + "=" + ( value != null ? value : ""));
			});
		}
		
		infoFinal = String.join(";", pairs);
		
		res = chr + "\t" + position + "\t" + (matchId == null ? "" : matchId) + "\t" + (ref == null ? "" : ref) + "\t" + (alt == null ? "" : alt) + "\t" + (qual == null ? "" : qual) + "\t" + (filter == null ? "" : filter) + "\t" + infoFinal;
		
		return res;
	}

	
	/**
	 * Returns null when MATEPOS is absent; a value of 5,9 gives the two strings 5 and 9.
	 */
	public String[] getMatchPositions() {
		String[] res = null;
		if (!this.info.containsKey("MATEPOS")) {
			return null;
		}
		if (this.info.get("MATEPOS") != null) {
			res = this.info.get("MATEPOS").split(",");
		}

		return res;
	}

	public String getChr() {
		return chr;
	}
	
	/**
	 * Lowercases the name, removes every chr, then uppercases the rest, so chrX and Chr12 give X
	 * and 12.
	 */
	public String getChrForQuery() {
		return chr.toLowerCase().replaceAll("chr", "").toUpperCase();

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

	public String getMatchId() {
		return matchId;
	}

	public void setMatchId(String matchId) {
		this.matchId = matchId;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getAlt() {
		return alt;
	}

	public void setAlt(String alt) {
		this.alt = alt;
	}

	public String getQual() {
		return qual;
	}

	public void setQual(String qual) {
		this.qual = qual;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public HashMap<String, String> getInfo() {
		return info;
	}

	public void addAllInfo(HashMap<String, String> info) {
		if (this.info == null) {
			this.info = new HashMap<String, String>();
		} 
		
		this.info.putAll(info);
	}
	
	/**
	 * Null keys are ignored; a null value is kept, and toString prints it as empty.
	 */
	public void addInfo(String key, String val) {
		if(this.info == null) {
			this.info = new HashMap<String, String>();
		}
		
		if(key != null) {
			this.info.put(key, val);
		}
		
	}

	public String getLine() {
		return line;
	}

	public void setLine(String line) {
		this.line = line;
	}

	public String getHeaderLine() {
		return headerLine;
	}

	public void setHeaderLine(String headerLine) {
		this.headerLine = headerLine;
	}
}
