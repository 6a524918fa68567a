/*
 * Turns a VCF file into delimited text tables of selected fields, using SnpSift Field objects to
 * read each value from a VcfEntry. The field list comes from parse (the command line, with
 * SUPPRESS and NOTES put first) or from the setters. run prints every requested field
 * comma-separated. Both getStream methods keep only fields that have a name in Display and use
 * that name as the column heading. The file-based getStream passes each EFF.IMPACT value through
 * MapCategories, which relabels it by the configured Categories and records the entry in entMap,
 * so entMap keeps growing across calls until it is replaced.
 */
package com.telvizo.variants.effects;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.snpSift.SnpSift;
import ca.mcgill.mcb.pcingola.snpSift.lang.expression.Field;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.variants.Algorithms.params.Categories;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class SureCallGenerateInputStream extends SnpSift {

	public static final int SHOW = 10000;
	
	String vcfFile;
	ArrayList<String> fieldNames;
	/**
	 * Rebuilt by run and by each getStream; holds the Field readers in column order.
	 */
	ArrayList<Field> fields;
	private Categories categories = null;
	/**
	 * Entries grouped by the label MapCategories returns, ordered by when each label first
	 * appeared.
	 */
	LinkedHashMap<String, List<VcfEntry>> entMap = new LinkedHashMap<String, List<VcfEntry>>();
	
    /**
     * Maps a raw field name to its column heading, and also decides which fields getStream shows,
     * since names with no key here are dropped. Keys match exactly, including case and spacing.
     */
    private static HashMap<String, String> Display = new HashMap<String, String>();

    static {
        Display.put("SUPPRESS","Suppress");
        Display.put("NOTES", "Notes");
        Display.put("CHROM", "Chrom");
        Display.put("POS", "Pos");
        Display.put("ID", "ID");
        Display.put("HGVS", "HGVS");
        Display.put("FunctionalClass_NCBI", "Functional Class NCBI");
        Display.put("REF", "Ref Allele");
        Display.put("ALT", "Alt Allele");
        Display.put("AF1", "Allele Frequency");
        Display.put("HWE", "Phred Score");
        Display.put("pValue", "P-Value");
        Display.put("DP", "Read Depth(Raw)");
        Display.put("MQ", "Mapping Quality");
        Display.put("EFF","Effect");
        Display.put("EFF.EFFECT", "Primary Effect");
        Display.put("EFF.IMPACT", "Category");
        Display.put(" EFF.FUNCLASS", "Function Class");
        Display.put(" EFF.CODON", "Codon");
        Display.put("EFF.AA", "AA");
        Display.put("EFF.GENE", "Gene");
        Display.put("EFF.CODING", "Coding");
        Display.put("EFF.TRID", "Transcript");
        Display.put("EFF.EXID", "Exon ID");
        Display.put("dbnsfpSIFT_score", "SIFT Score");
        Display.put("dbnsfpPolyphen2_HVAR_pred", "PolyPhen2 Score");
        Display.put("dbnsfpGERP++_NR", "Conservation Score");
        Display.put("dbnsfpEnsembl_transcriptid", "Transcript ID ");
        Display.put("dbnsfpUniprot_acc", "Uniprot Accession");
        Display.put("dbnsfpInterpro_domain", "Interpro ");
        Display.put("dbnsfp1000Gp1_AF", "Alele Frequency (1000G)");
        Display.put("PUBMED_CITATIONS","PUBMED");
        Display.put("CLINICAL_SIGNIFICANCE", "Clinical (dbSNP)");
        Display.put("ALLELE_ORIGIN","Allele Origin");
        Display.put("GLOBAL_MAF","MAF dbSNP");
        Display.put("TYPE","Variant Type");
        Display.put("Zygosity","HOM/HET");
        
    }
    
    /**
     * Returns null for any header that has no display name.
     */
    public static String getVCFColumnDisplayName(final String header) {
        return Display.get(header);
    }
    
	public static void main(String[] args) {
		new SureCallGenerateInputStream(args).run();
	}

	/**
	 * Constructor
	 * @param args
	 */
	public SureCallGenerateInputStream(String[] args) {
		super(args, "extractFields");
	}

	/**
	 * Parse command line arguments
	 */
	@Override
	public void parse(String[] args) {
		int argc = 0;

		// usage ends the process, so past this point args holds at least the VCF path in args[0].
		if (args.length == 0) usage(null);

		// Parse options
		if (args.length >= argc) vcfFile = args[argc++];
		else usage("Missing 'file.vcf'");

		// SUPPRESS and NOTES always come first, ahead of the names given after the file, so they
		// become the first columns.
		fieldNames = new ArrayList<String>();
		fieldNames.add("SUPPRESS");
		fieldNames.add("NOTES");
		// Add all field to list
		for (int i = argc; i < args.length; i++)
			fieldNames.add(args[i]);

		if (fieldNames.isEmpty()) usage("Missing field names");
	}
	
	/**
	 * Run
	 */
	@Override
	public void run() {
		// The header starts with '#' directly before the first name, e.g. fields CHROM and POS
		// give "#SUPPRESS,NOTES,CHROM,POS"; data rows start with no separator.
		String sep = "#";
		fields = new ArrayList<Field>();
		// Show headers
		for (String fieldName : fieldNames) {
			// Create field and annotate
			Field f = new Field(fieldName);
			// A field missing from an entry then does not stop the run; a null value is printed as
			// an empty cell.
			f.setExceptionIfNotFound(false);
			fields.add(f);
			
			System.out.print(sep + fieldName);
			sep = ","; // Next separator is a ','
		}
		System.out.println("");
		// Show values
		for (VcfEntry ve : new VcfFileIterator(vcfFile)) {
			sep = ""; // First separator is empty
            
			for (Field f : fields) {
				String value = f.getFieldString(ve);
				if (value == null) value = "";
				System.out.print(sep + value);
				sep = ","; // Next separators are ','
			}
			System.out.println("");
		}
	}
	
	/**
	 * Builds a delimited stream of the displayable fields of the VCF file
	 */
	public InputStream getStream(String delimiter) throws UnsupportedEncodingException {
		StringBuilder stream = new StringBuilder();
		// Both the header and the rows start with the delimiter, so with "\t" the header reads
		// "#\tSuppress\tNotes..." and every row has an empty first cell under '#'.
		String sep = "#";
		stream.append(sep);
		
		fields = new ArrayList<Field>();
		// Keyed by field name in first-seen order, so a name listed twice gives one column, and
		// names not in Display are left out.
		LinkedHashMap<String,Field> displayedFields = new LinkedHashMap<String, Field>();
		
		// Show headers
		for (String fieldName : fieldNames) {
			// Create field and annotate
			Field f = new Field(fieldName);
			f.setExceptionIfNotFound(false);
			if(Display.containsKey(fieldName))
				displayedFields.put(fieldName, f);	
		}
		
		// fields is rebuilt here in heading order, which keeps each value under its own heading.
		for(String fieldName : displayedFields.keySet()){
			stream.append(delimiter + Display.get(fieldName));
			fields.add(displayedFields.get(fieldName));
		}
		
		stream.append("\n");
		// Show values
		for (VcfEntry ve : new VcfFileIterator(vcfFile)) {
			
			for (Field f : fields) {
				String value = f.getFieldString(ve);
				
				// Only the impact cell is relabelled, and as a side effect its entry is added to
				// entMap under the printed label.
				if(f.getName().equalsIgnoreCase("EFF.IMPACT")){
					value = MapCategories(value, ve);
				}

				if (value == null) value = "";
				stream.append(delimiter + value);				
			}
			stream.append("\n");
		}
		// The whole table is held in memory, echoed to standard output and returned as UTF-8
		// bytes.
		System.out.print(stream.toString());
		return new ByteArrayInputStream(stream.toString().getBytes("UTF-8"));
	}

	/**
	 * Maps an impact to a category name and groups the entry under it
	 */
	private String MapCategories(String value, VcfEntry ve) {
		// With no Categories set, or with one that has no names, the raw impact string is kept and
		// used as the entMap key, null included.
		if(this.categories == null){
			List<VcfEntry> lst = entMap.get(value);
			if (lst == null || lst.isEmpty()) {
				lst = new ArrayList<VcfEntry>();			
			}
			lst.add(ve);
			entMap.put(value, lst);
		}else{
			// Names are taken in the key order of the map from getCategories; a name's position
			// decides which impact it receives.
			String[] catNames = this.categories.getCategories().keySet().toArray(new String[0]);
			List<VcfEntry> lst;
			if(catNames == null || catNames.length == 0){
				lst = entMap.get(value);
				if (lst == null || lst.isEmpty()) {
					lst = new ArrayList<VcfEntry>();			
				}
				lst.add(ve);
				entMap.put(value, lst);
			}else{
				// Impacts are assigned by position: HIGH, MODERATE, MODIFIER and LOW go to the
				// first names in that order, and anything else goes to the last name in use. For
				// example, with three names a LOW impact matches neither HIGH nor MODERATE and
				// gets catNames[2]. A null impact stays null, except with a single name, where
				// every entry gets that name.
				switch (catNames.length) {
					case 1:
						value = catNames[0];
						break;
						
					case 2:
						if(value != null){
							if(value.equalsIgnoreCase("HIGH"))
								value = catNames[0];
							else
								value = catNames[1];
						}
						break;
						
					case 3:
						if(value != null){
							if(value.equalsIgnoreCase("HIGH"))
								value = catNames[0];
							else if(value.equalsIgnoreCase("MODERATE"))
								value = catNames[1];
							else
								value = catNames[2];
						}
						break;
						
					case 4:
						if(value != null){
							if(value.equalsIgnoreCase("HIGH"))
								value = catNames[0];
							else if(value.equalsIgnoreCase("MODERATE"))
								value = catNames[1];
							else if(value.equalsIgnoreCase("MODIFIER"))
								value = catNames[2];
							else
								value = catNames[3];
						}
						break;
					
					case 5:
						if(value != null){
							if(value.equalsIgnoreCase("HIGH"))
								value = catNames[0];
							else if(value.equalsIgnoreCase("MODERATE"))
								value = catNames[1];
							else if(value.equalsIgnoreCase("MODIFIER"))
								value = catNames[2];
							else if(value.equalsIgnoreCase("LOW"))
								value = catNames[3];
							else
								value = catNames[4];
						}
						break;
						
					default:
						// Beyond five names only the first five are used, exactly as in the
						// five-name case.
						if(catNames.length > 5){
							if(value != null){
								if(value.equalsIgnoreCase("HIGH"))
									value = catNames[0];
								else if(value.equalsIgnoreCase("MODERATE"))
									value = catNames[1];
								else if(value.equalsIgnoreCase("MODIFIER"))
									value = catNames[2];
								else if(value.equalsIgnoreCase("LOW"))
									value = catNames[3];
								else
									value = catNames[4];
							}
						}
						break;
				}
				
				lst = entMap.get(value);
				// An existing empty list is replaced rather than reused; either way the entry is
				// appended and the list is stored back under the label.
				if (lst == null || lst.isEmpty()) {
					lst = new ArrayList<VcfEntry>();			
				}
				lst.add(ve);
				entMap.put(value, lst);
			}
		}

		// The returned label is what getStream prints in the impact column.
		return value;
	}
	
	
	/**
	 * Builds a delimited stream of the displayable fields of the given entries
	 */
	public InputStream getStream(List<VcfEntry> entries, String delimiter, String variantType) throws UnsupportedEncodingException {
		// Uses the same header layout as the file-based getStream, but rows come from the given
		// entries and entMap is not touched.
		StringBuilder stream = new StringBuilder();
		String sep = "#";
		stream.append(sep);
		
		fields = new ArrayList<Field>();
		LinkedHashMap<String,Field> displayedFields = new LinkedHashMap<String, Field>();
		
		// Show headers
		for (String fieldName : fieldNames) {
			// Create field and annotate
			Field f = new Field(fieldName);
			f.setExceptionIfNotFound(false);
			if(Display.containsKey(fieldName))
				displayedFields.put(fieldName, f);	
		}
		
		for(String fieldName : displayedFields.keySet()){
			stream.append(delimiter + Display.get(fieldName));
			fields.add(displayedFields.get(fieldName));
		}
		
		stream.append("\n");
		// The p-value cell prints the value derived from the same entry's HWE score, or an empty
		// cell when the entry has none.
		Double dPValue = 0.0;
		String strpValue = null;
		// HWE is read through its own Field so the p-value column can be filled even when HWE is
		// not a displayed field.
		Field hweField = new Field("HWE");
		hweField.setExceptionIfNotFound(false);
		// Show values
		if(entries != null && !entries.isEmpty()){
			for (VcfEntry ve : entries) {				
				for (Field f : fields) {				
					String value = "";
					if(f.getName().equalsIgnoreCase("pValue")){
						// For example, an HWE of 30 gives 10^-3, printed "0.001"; smaller values
						// print in scientific form, e.g. HWE 40 gives "1.0E-4".
						strpValue = phredToPValue(hweField.getFieldString(ve));
						if(strpValue != null && !strpValue.isEmpty())
	                        value = strpValue;
	                    else
	                    	value = "";
					}
					else
						value = f.getFieldString(ve);
					
					// Every row's EFF.IMPACT cell shows the variantType given by the caller, not
					// the entry's own impact.
					if(f.getName().equalsIgnoreCase("EFF.IMPACT"))
						value = variantType;
					
					if(f.getName().equalsIgnoreCase("HWE")){
						// HWE, when present, has to parse as a number; other text leads to a
						// NumberFormatException. For example, HWE 20 gives 10^(-20/10) = 0.01.
						strpValue = phredToPValue(value);
					}

					if (value == null) value = "";
					stream.append(delimiter + value);				
				}
				stream.append("\n");
			}
		}
		System.out.print(stream.toString());
		return new ByteArrayInputStream(stream.toString().getBytes("UTF-8"));
	}
	
	/**
	 * Converts a phred-scaled score to a probability; null when there is no score
	 */
	private static String phredToPValue(String phred) {
		// Text that is not a number makes Double.valueOf throw NumberFormatException, which
		// neither this method nor its callers here catch.
		if (phred == null) return null;
		return Double.toString(Math.pow(10, -Double.valueOf(phred) / 10.0));
	}

	/**
	 * Show usage and exit
	 * @param message
	 */
	@Override
	public void usage(String message) {
		// System.exit(1) stops the whole JVM, not just this command, so parse never returns after
		// a usage error.
		if (message != null) System.err.println("Error: " + message);
		System.err.println("Usage:  extractFields file.vcf filedName1 filedName2 ... filedNameN > Stream");
		System.exit(1);
	}

	public ArrayList<String> getFieldNames() {
		return fieldNames;
	}

	/**
	 * Stores the caller's list itself; unlike parse, neither setter adds SUPPRESS and NOTES.
	 */
	public void setFieldNames(ArrayList<String> fieldNames) {
		this.fieldNames = fieldNames;
	}

	/**
	 * Copies the array into a new list, so later changes to the array do not affect the fields.
	 */
	public void setFieldNames(String[] fieldNames) {
		this.fieldNames = new ArrayList<String>();
		for(int iCount = 0; iCount < fieldNames.length; iCount++)
			this.fieldNames.add(fieldNames[iCount]);
	}

	public Categories getCategories() {
		return categories;
	}

	public void setCategories(Categories categories) {
		this.categories = categories;
	}

	/**
	 * Returns the live map, so changes made by the caller carry into later MapCategories calls.
	 */
	public LinkedHashMap<String, List<VcfEntry>> getEntMap() {
		return entMap;
	}

	public void setEntMap(LinkedHashMap<String, List<VcfEntry>> entMap) {
		this.entMap = entMap;
	}
	
}
