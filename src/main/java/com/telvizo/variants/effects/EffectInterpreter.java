/*
 * Loads every entry of a VCF file with VcfFileIterator, reads its header and INFO definitions, and
 * prints each entry's INFO string. getFieldString returns a fixed column or INFO value for one
 * entry as text, and exceptionIfNotFound, true by default and set through setExceptionIfNotFound,
 * decides whether a missing field throws or yields null.
 */
package com.telvizo.variants.effects;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.snpSift.lang.expression.Field;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import java.util.ArrayList;
import java.util.List;

public class EffectInterpreter {
	
	boolean exceptionIfNotFound = true;
	private List<VcfEntry> entries = null;
	private String vcfHeader = null;
	private List<String> fields = null;
	
	public EffectInterpreter(String vcfFileName) {
		VcfFileIterator vcfFileIter = new VcfFileIterator(vcfFileName);
		entries = vcfFileIter.load();
		vcfHeader = vcfFileIter.getHeader();
		vcfFileIter.parseInfoLines();
		fields = vcfFileIter.getHeaderFieldOrdered();
		// One Field per header-ordered name with exceptions turned off, so evaluating it against
		// an entry lacking that field gives null instead of throwing.
		List<Field> fieldList = new ArrayList<Field>();
		for(String field : fields) {
			Field fnew = new Field(field);
			fnew.setExceptionIfNotFound(false);
			fieldList.add(fnew);
		}
		for(VcfEntry entry : entries) {
			for(Field field : fieldList) {
				String fieldValue = field.getFieldString(entry);
				if(fieldValue == null) fieldValue = "";
			}
			String info = entry.getInfoStr();
			System.out.println(info);
		}
	}
	
	public String getFieldString(VcfEntry entry, String field) {
		String ret = null;
		if(field.equals("CHROM")) return entry.getChromosomeName();
		if(field.equals("ID")) return entry.getId();
		if(field.equals("REF")) return entry.getRef();
		if(field.equals("ALT")) return entry.getAltsStr();
		if(field.equals("FILTER")) return entry.getFilterPass();
		if(field.equals("FORMAT")) return entry.getFormat();
		// getStart is zero-based, so 1 is added for the VCF position: a start of 99 returns "100".
		if(field.equals("POS")) return "" + (entry.getStart()+1);
		if(field.equals("QUAL")) return "" + entry.getQuality();
		
		Object vcfEntryInfo = null;
		// The name is first checked against the header's INFO definitions, then looked up in this
		// entry; with exceptionIfNotFound false both misses return null.
		if(entry.getVcfFileIterator().getVcfInfo(field) == null && exceptionIfNotFound ) {
			throw new RuntimeException("No such field '" + field + "'");
		}
		ret = entry.getInfo(field);
		if( ret == null && exceptionIfNotFound ) {
			throw new RuntimeException("Error: Info field '" + field + "' not available in this entry.\n\t" + this);
		}
		return ret;
	}
	
	public static void main(String[] args) {
		EffectInterpreter effectInterpreter = new EffectInterpreter("H:\\temp\\ForTesting\\testData\\pileupOutPut.vcf");
	}
	
	public void setExceptionIfNotFound(boolean notFound) {
		exceptionIfNotFound = notFound;
	}
	
	

}
