/*
 * Holds VCF entries with a list of annotation track paths. Entries come either from a caller's
 * list or from loading a VCF file. PreProcess drops tracks whose path fails BamUtil.checkFile or
 * throws, and maps paths containing "gwascatalogMod", "cosmic" or "ncbi" to the keys GWAS, COSMIC
 * and NCBI in trackMap. Process returns false without annotating.
 */
package com.telvizo.variants.Algorithms;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.utility.BamUtil;
import com.telvizo.variants.Algorithms.params.IParams;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class TrackAnnotator implements Algorithm {
	
	private List<VcfEntry> entries = null;
	private List<String> tracks = null;
	private String vcfHeader = null;
	private String vcfFile = null;
	private LinkedHashMap<String, String> trackMap = null;
	
	public TrackAnnotator(List<VcfEntry> entries, String vcfHeader, List<String> tracks){
		this.entries = entries;
		this.tracks = tracks;
		this.vcfHeader = vcfHeader;
	}
	
	/**
	 * Loads every entry of the VCF and its header into memory while constructing.
	 */
	public TrackAnnotator(String vcfFile, List<String> tracks){
	    this.vcfFile = vcfFile;
		this.tracks = tracks;
		VcfFileIterator vcfFileIterator = new VcfFileIterator(vcfFile);
		this.entries = vcfFileIterator.load();
		this.vcfHeader =vcfFileIterator.getHeader();
	}
	
	

	@Override
	public boolean PreProcess() {
		
		// If no variants or tracks found then return false
		if(this.entries == null || this.entries.isEmpty() || this.tracks == null || this.tracks.isEmpty())
		return false;
		
		// A later track with the same key replaces the earlier path but keeps the key's first
		// position.
		trackMap =  new LinkedHashMap<String, String>();
		for(Iterator<String> itr = tracks.iterator(); itr.hasNext();){
			String t = itr.next();
			try {
				// if file / folder not exists
				if(!BamUtil.checkFile(t)){
					// Removal edits the list held in tracks, which is the caller's own list
					// object.
					itr.remove(); continue; 
				}
				
				// Tests run in order, so a path containing both "cosmic" and "ncbi" maps to
				// COSMIC; paths matching no key stay in tracks but not in trackMap.
				if(t.indexOf("gwascatalogMod") != -1){
				  trackMap.put("GWAS", t);continue;
				}
				
				if (t.indexOf("cosmic") != -1) {
					trackMap.put("COSMIC", t);continue;
				}
				
				if (t.indexOf("ncbi") != -1) {
					trackMap.put("NCBI", t);continue;
				}
			} catch(Exception e){
				itr.remove();
			}
		}
		
		// False only when every track was removed.
		if(this.tracks.isEmpty())
		   return false;
		
		return true;
	}

	@Override
	public boolean Process() throws Exception {
		
		return false;
	}


	@Override
	public String getAlgoName() {
		
		return null;
	}


	@Override
	public HashMap<? extends Object, ? extends Object> getOutputInfo() {
		
		return null;
	}


	@Override
	public IParams getParameters() {
		
		return null;
	}


	@Override
	public void setParameters(IParams params) throws Exception {
		
		

	}
	
	public static void main(String[] args){
		
	}
	

	public List<VcfEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<VcfEntry> entries) {
		this.entries = entries;
	}

	public List<String> getTracks() {
		return tracks;
	}

	public void setTracks(List<String> tracks) {
		this.tracks = tracks;
	}

	public String getVcfHeader() {
		return vcfHeader;
	}

	public void setVcfHeader(String vcfHeader) {
		this.vcfHeader = vcfHeader;
	}
	
	public String getVcfFile() {
		return vcfFile;
	}

	public void setVcfFile(String vcfFile) {
		this.vcfFile = vcfFile;
	}

	@Override
	public Object GetOutPut() {
		return null;
	}

}
