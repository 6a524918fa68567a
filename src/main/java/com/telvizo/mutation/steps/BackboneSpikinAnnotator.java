/*
 * Finds which VCF variants fall inside the padded intervals of a backbone BED file and,
 * optionally, a spikin BED file. The constructors group the variants by chromosome, sort each
 * group and set a per-chromosome cursor to zero. call() then streams each BED file in order, and
 * mapLine moves that shared cursor forward to collect the variants each interval overlaps. The
 * overlapping Entry objects are merged pairwise, and the merged getCounts() map is returned, keyed
 * "chromosome:start:firstAlt". BED lines must be in ascending order per chromosome, and the
 * cursors are rewound between the two files.
 */
package com.telvizo.mutation.steps;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class BackboneSpikinAnnotator implements Callable<HashMap<String,Byte>> {

	private int level;
	private String backBoneBedFile;
	private String spikinBedFile;
	/**
	 * Keys must equal the first BED column, since mapLine looks lists up by that value.
	 */
	private Map<String, java.util.List<VcfEntry>> vcfEntriesChrWise;
	/**
	 * Index of the next variant not yet passed over in each chromosome's list; it only grows
	 * during a pass and resetEntry sets it back to 0.
	 */
	private Map<String, Integer> headChrWise;
	
	/**
	 * Bases added to both ends of each BED interval before the overlap test.
	 */
	private int padding;

	/**
	 * Annotates one VCF on a thread pool, writes each annotated key with its value, and prints
	 * unannotated variants and keys seen more than once.
	 */
	public static void main(String[] args) throws InterruptedException, ExecutionException, IOException {
		final VcfFileIterator vfi = new VcfFileIterator(new BufferedReader(new FileReader("\\\\fileserver.example\\CommonStorage\\WorkflowOutput\\NA20409_14Dec2015_16_45_14_611/input1.vcf")));
		ArrayList<VcfEntry> vcfEntries = new ArrayList<VcfEntry>();
		while(vfi.hasNext()) {
			vcfEntries.add(vfi.next());
		}
		ArrayList<ArrayList<VcfEntry>> vcfListAll = new ArrayList<>();
		vcfListAll.add(vcfEntries); 
		BackboneSpikinAnnotator backboneSpikinAnnotator_Call = new BackboneSpikinAnnotator(0, vcfListAll, 
				"\\\\fileserver.example/CommonStorage/gprdesigns/GPRDesign1450077197941743934224d834fb0ab0ba427cbd1f3c1a2ccb8e76/OneSeq CNV Backbone_covered.bed", 
				"\\\\fileserver.example/CommonStorage/gprdesigns/GPRDesign14500771997064046054353744236f54c84e4bba6afd0da50234d9/SureSelect Focused Exome_covered.bed", 
				100);
		
		ExecutorService executorService = Executors.newFixedThreadPool(2);
		Future<HashMap<String,Byte>> ft= executorService.submit(backboneSpikinAnnotator_Call);
		// The loop below polls awaitTermination until the task has finished, so ft.get() returns
		// without blocking.
		executorService.shutdown();
		boolean fianlResult=false;
		try { 
			fianlResult = executorService.awaitTermination(20, TimeUnit.SECONDS);	
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}	
		while (fianlResult == false) {
			try {
				Thread.sleep( 2 * 1000 );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try { 
				fianlResult = executorService.awaitTermination(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		HashMap<String, Byte> backboneSpikinAnnotation = ft.get();
		
		int count = 0;
		BufferedWriter bw = new BufferedWriter(new FileWriter("\\\\fileserver.example/CommonStorage/gprdesigns/intersection.txt"));
		Set<String> lociMap = new HashSet<>();
		Map<String, Integer> multiLocus = new HashMap<>();
		for(VcfEntry ve : vcfEntries) {
			// Same key format as getCurrentEntry, so the lookup matches the annotator's keys.
			String loci = (ve.getChromosomeName() + ":" + ve.getStart() + ":" + ve.getAlts()[0]).intern();
			Byte annotation = backboneSpikinAnnotation.get(loci);
			if(annotation == null) {
				System.out.println(ve);
			} else {
				bw.write(loci + "\t" + annotation + "\n");
				// A repeated key starts at 2 in multiLocus, counting its first sighting too.
				if(lociMap.contains(loci)) {
					Integer occ = multiLocus.get(loci);
					if(occ == null) {
						multiLocus.put(loci, 2);
					} else {
						multiLocus.put(loci, occ+1);
					}
				} else {
					lociMap.add(loci);
				}
				count++;
			}
		}
		bw.close();
		
		System.out.println("Total SNP: " + vcfEntries.size());
		System.out.println("Total SNP annotated: " + backboneSpikinAnnotation.size());
		System.out.println("Total SNP written: " + count);
		multiLocus.keySet().stream().forEach((k) -> {System.out.println(k + ": " + multiLocus.get(k));});
		
	}

	public BackboneSpikinAnnotator(int level, ArrayList<ArrayList<VcfEntry>> vcfListAll, String backBoneBedFile,
	        String spikinBedFile, int padding) {
		this.backBoneBedFile = backBoneBedFile;
		this.spikinBedFile = spikinBedFile;
		
		// The lists built by groupingBy are sorted in place below.
		vcfEntriesChrWise = vcfListAll.parallelStream().flatMap(list -> { return list.stream(); } ).parallel().collect(Collectors.groupingBy(VcfEntry::getChromosomeNameOri));
		headChrWise = new HashMap<>();
		for(String chromosome : vcfEntriesChrWise.keySet()) {
			List<VcfEntry> list = vcfEntriesChrWise.get(chromosome);
			// The forward-only cursor scan in mapLine relies on this ascending order.
			Collections.sort(list);
			vcfEntriesChrWise.put(chromosome, list);
			headChrWise.put(chromosome, 0);
		}
		
		this.level = level;
		this.padding = padding;
	}
	
	public BackboneSpikinAnnotator(int level, String backBoneBedFile, String spikinBedFile, int padding,
			ArrayList<VcfEntry> vcfEntries) {
		this.backBoneBedFile = backBoneBedFile;
		this.spikinBedFile = spikinBedFile;
		
		vcfEntriesChrWise = vcfEntries.stream().parallel().collect(Collectors.groupingBy(VcfEntry::getChromosomeNameOri));
		headChrWise = new HashMap<>();
		for(String chromosome : vcfEntriesChrWise.keySet()) {
			List<VcfEntry> list = vcfEntriesChrWise.get(chromosome);
			Collections.sort(list);
			vcfEntriesChrWise.put(chromosome, list);
			headChrWise.put(chromosome, 0);
		}
		
		this.level = level;
		this.padding = padding;
	}

	@Override
	public HashMap<String,Byte> call() throws Exception {
		
		// Blank lines and lines not starting with "chr" are dropped, and columns 0–2 give
		// chromosome, start and stop. The stream stays sequential because mapLine moves shared
		// cursors. If no backbone line overlaps any variant, get() throws NoSuchElementException.
		Entry backbone = new BufferedReader(new FileReader(backBoneBedFile))
		.lines()
		.sequential()
		.filter(l -> l.trim().length() > 0 && l.startsWith("chr"))
		.map((l) -> {String[] cols = l.split("\t"); return cols;})
		.map((coords) -> {return mapLine(coords[0], coords[1], coords[2], true);})
		.filter(o -> o != null)
		.flatMap(mapEntries -> mapEntries.stream())
		.reduce((m1, m2) -> m1.merge(m2))
		.get();
		
		if(spikinBedFile != null) {
			// The backbone pass left the cursors past every variant it consumed, so they are
			// rewound to let the spikin pass see each variant again.
			resetEntry();
			
			Optional<Entry> spikin = new BufferedReader(new FileReader(spikinBedFile))
					.lines()
					.sequential()
					.filter(l -> l.trim().length() > 0 && l.startsWith("chr"))
					.map((l) -> {String[] cols = l.split("\t"); return cols;})
					.map((coords) -> {return mapLine(coords[0], coords[1], coords[2], false);})
					.filter(o -> o != null)
					.flatMap(mapEntries -> mapEntries.stream())
					.reduce((m1, m2) -> m1.merge(m2));
			
			// Empty when no spikin line overlaps a variant, and then the backbone result is
			// returned unchanged.
			if(spikin.isPresent())
				backbone.merge(spikin.get());
		}
		
		return backbone.getCounts();
	}
	
	/**
	 * Overlap treats the padded interval as [start, end) and the variant as [start, stop]. With
	 * padding 100, BED 1000–1200 becomes 900–1300, so a variant at 1299 matches and one at 1300
	 * does not. Collected variants are passed by the cursor, so a later BED line in the same pass
	 * never collects them again.
	 */
	private List<Entry> mapLine(String chr, String startString, String stopString, boolean isBackBone) {
		int start = Integer.parseInt(startString) - padding;
		int end = Integer.parseInt(stopString) + padding;
		Entry entry = getCurrentEntry(chr, isBackBone);
		
		while(entry != null) {
			// A variant ending before the padded start cannot overlap this interval, or any later
			// one while BED lines are in ascending order.
			if(entry.stop < start) {
				incrementEntry(chr);
				entry = getCurrentEntry(chr, isBackBone);
			} else {
				break;
			}
		}
		
		//If the bed feature overlap with VCF entry
		if(entry != null && Math.max(start, entry.start) < Math.min(end, entry.stop + 1)) {
			List<Entry> entriesInOverlap = new ArrayList<>();
			do {
				entriesInOverlap.add(entry);
				incrementEntry(chr);
				entry = getCurrentEntry(chr, isBackBone);
			} while(entry != null && (Math.max(start, entry.start) < Math.min(end, entry.stop + 1)));
			
			//all the vcf entries overlapping bed feature has been collected in entriesInOverlap, so return
			return entriesInOverlap;
		} 
		// else look for vcf entries inside the bed feature
		else if (entry != null && entry.start < end) {
			do {
				incrementEntry(chr);
				entry = getCurrentEntry(chr, isBackBone);
			} while(entry != null && entry.stop < start);
			
			if(entry != null && Math.max(start, entry.start) < Math.min(end, entry.stop + 1)) {
				List<Entry> entriesInOverlap = new ArrayList<>();
				do {
					entriesInOverlap.add(entry);
					incrementEntry(chr);
					entry = getCurrentEntry(chr, isBackBone);
				} while(entry != null && (Math.max(start, entry.start) < Math.min(end, entry.stop + 1)));
				
				//all the vcf entries overlapping bed feature has been collected in entriesInOverlap, so return
				return entriesInOverlap;
			}
		} 
		// call() filters these nulls out.
		return null;
	}
	
	private void resetEntry() {
		for(String chr : headChrWise.keySet()) {
			headChrWise.put(chr, 0);
		}
	}
	
	private void incrementEntry(String chr) {
		// Only called after getCurrentEntry returned non-null for chr, so the key is present.
		headChrWise.put(chr, headChrWise.get(chr)+1);
	}
	
	private Entry getCurrentEntry(String chr, boolean isBackbone) {
		VcfEntry vcfEntry = getCurrentVcfEntry(chr);
		// The key uses getChromosomeName, while grouping used getChromosomeNameOri, and interning
		// lets identical loci share one String.
		if(vcfEntry != null)
			return new Entry((vcfEntry.getChromosomeName() + ":" + vcfEntry.getStart() + ":" + vcfEntry.getAlts()[0]).intern(), vcfEntry.getStart(), vcfEntry.getEnd(), isBackbone);
		return null;
	}
		
	private VcfEntry getCurrentVcfEntry(String chr) {
		List<VcfEntry> list = vcfEntriesChrWise.get(chr);
		if(list == null)
			return null;
		else {
			Integer head = headChrWise.get(chr);
			// Null when the chromosome has no variants or its cursor has run past the end of the
			// list.
			if(head >= list.size())
				return null;
			else
				return list.get(head);
		}
	}

}
