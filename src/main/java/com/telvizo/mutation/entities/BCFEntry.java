/*
 * Holds the columns of one VCF-style record on top of the Marker interval class: chromosome,
 * position, ID, reference, variant, quality, filter, INFO, FORMAT and per-sample genotype fields.
 * It also provides a token splitter and a helper that rejoins one genotype row. The entry is
 * filled through setters; setVariant(String) builds the Variant from this entry and the alternate
 * text. main shows that order with a single-base record parsed from a region argument.
 */
package com.telvizo.mutation.entities;

import ca.mcgill.mcb.pcingola.interval.Marker;

import java.util.regex.Pattern;

public class BCFEntry extends Marker{
	private static final long serialVersionUID = -4126429941901144885L;
	private String chrom;
	private int pos;
	private String ID;
	private String ref;
	private Variant var;
	private float quality;
	private String filter;
	private String info;
	/**
	 * INFO split into parts; setInfo does not fill this, so it must be set separately.
	 */
	private String[] infos;
	private String format;
	/**
	 * The first index is the row that getFormatValueForSample picks by valueIndex; the second
	 * walks that row's fields.
	 */
	private String[][] genotypeData;
	private short synFlag=-1;
	private boolean markAsNewStop=false;

	
	// Regular expressions
	protected static Pattern MULTI_ALLELE_PATTERN = Pattern.compile("^[AGCTNMRWSYKBDHVagctnmrwsykbdhv]+,[AGCTNMRWSYKBDHVagctnmrwsykbdhv,]+$");
	protected static Pattern COLON_PATTERN = Pattern.compile(":");
	protected static Pattern SEMICOLON_PATTERN = Pattern.compile(";");
	protected static Pattern TAB_PATTERN = Pattern.compile("\\t");
	
	public void setVariant(String alts) {
		this.var = new Variant(this,alts);
	}

	public String getChrom() {
		return chrom;
	}

	public void setChrom(String chrom) {
		this.chrom = chrom;
	}

	public int getPosition() {
		return pos;
	}

	public void setPosition(int position) {
		this.pos = position;
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public Variant getVariant() {
		return var;
	}

	public void setVariant(Variant var) {
		this.var = var;
	}

	public float getQuality() {
		return quality;
	}

	public void setQuality(float quality) {
		this.quality = quality;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String infoIn) {
		this.info = infoIn;
	}
	
	
	public String[] getInfos() {
		return infos;
	}
	public void setInfos(String[] infos) {
		this.infos = infos;
	}
	public String[][] getGenotypeData() {
		return genotypeData;
	}
	public void setGenotypeData(String[][] genotypeData) {
		this.genotypeData=genotypeData;
		
	}
	public void setRef(String ref) {
		this.ref=ref;
		
	}
	/**
	 * @return the filter
	 */
	public String getFilter() {
		return filter;
	}
	/**
	 * @param filter the filter to set
	 */
	public void setFilter(String filter) {
		this.filter = filter;
	}
	/**
	 * @return the format
	 */
	public String getFormat() {
		return format;
	}
	public static String[] split(String list, String delimeter, int maxNum) {
	    // parse out the values
	    String [] keep = new String[maxNum];
	    int count = 0;
	    int start = 0, end = 0;
	    int listLength = list.length();
	    // A delimiter at the current position is skipped, so leading, doubled and trailing
	    // delimiters give no empty tokens: split("a::b:", ":", 5) returns {"a", "b"}. At most
	    // maxNum tokens fit in keep, and a shorter result is copied into an array of the exact
	    // count.
	    while (start < listLength) {
	        end = list.indexOf(delimeter,start);
	        if (end == start) {
	            // skip consecutive delimiters
	            start++;
	            continue;
	        }
	        if (end < 0) end = listLength; //rest of string
	        String value = list.substring(start,end);
	        start = end+1;
	        keep[count++] = value;
	    }
	    if (count < maxNum) {
	        String [] k = new String[count];
	        System.arraycopy(keep,0,k,0,count);
	        return k;
	    } else {
	        return keep;
	    }
	}

	/**
	 * @param format the format to set
	 */
	public void setFormat(String format) {
		this.format = format;
	}
	
	public static void main (String[] args)
	{
		// argument form: chrom:start-end
		String[] tokens = args[0].split(",")[0].split(":");
		String chrom = tokens[0];
		String start = tokens[1].split("-")[0];
		String end = tokens[1].split("-")[1];
		BCFEntry entry = new BCFEntry ();
		entry.setChrom(chrom);
		entry.setStart(Integer.parseInt(start));
		entry.setEnd(Integer.parseInt(start));
		entry.setRef("A");
		entry.setVariant("G");
		System.out.println(entry.toString());
		Variant variant = entry.getVariant();
		System.out.println(variant.toString());
			
	}
	protected String getRef() {
		
		return ref;
	}
	public String getFormatValueForSample(String sample, int valueIndex) {
		
		// Returns null when no FORMAT string is set; otherwise it joins the row at valueIndex with
		// colons, so {"0/1", "35"} gives "0/1:35".
		if (getFormat() == null) return null;
		
		StringBuffer stringBuffer = new StringBuffer();
		
		for (int i=0;i<genotypeData[valueIndex].length;i++)
		{
			stringBuffer.append(genotypeData[valueIndex][i]);
			if (i < genotypeData[valueIndex].length-1)
			{
				stringBuffer.append(":");
			}
		}
		
		
		return stringBuffer.toString();
	}

	
}
