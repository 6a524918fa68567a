/*
 * Merges sorted BED intervals into non-overlapping blocks per chromosome and strand. The
 * constructor stores the input and output paths and resets state through init. loadIntervals reads
 * and sorts records into seqChanges, and a run method then walks them once, extending the open
 * interval while records overlap it. run(String) also writes each finished block as a
 * tab-separated line; both run methods append blocks to chrIntervals, keyed by chromosome name.
 */
package com.telvizo.variants.effects;

import ca.mcgill.mcb.pcingola.fileIterator.SeqChangeBedFileIterator;
import ca.mcgill.mcb.pcingola.interval.Chromosome;
import ca.mcgill.mcb.pcingola.interval.Genome;
import ca.mcgill.mcb.pcingola.interval.Interval;
import ca.mcgill.mcb.pcingola.interval.SeqChange;
import ca.mcgill.mcb.pcingola.util.Gpr;
import ca.mcgill.mcb.pcingola.util.Timer;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SureCallBedHandler {

	boolean listCommandLine;
	List<SeqChange> seqChanges;
	Genome genome;
	int inOffset;
	private String bedFile = null;
	private String mergedFile = null;
	private boolean verbose = true;
	private	String sep = "\t";
	private String NEWLINE = "\n";
	
	/**
	 * Maps each chromosome name to its merged intervals in the order they were opened; each
	 * interval's id has the form "chr:start-end", e.g. "2:100-250".
	 */
	private HashMap<String,List<Interval>> chrIntervals = null;
	
	public static void main(String input, String output) {
		new SureCallBedHandler(input, output);
	}
	
	public SureCallBedHandler(String inputBed, String outputBed) {
		bedFile = inputBed;
		mergedFile = outputBed;
		init();
	}
	
	/**
	 * The constructor calls this, so chrIntervals starts empty and the first getChrIntervals call
	 * triggers a merge.
	 */
	public void init() {
		genome = new Genome("genome");
		listCommandLine = false;
		seqChanges = new ArrayList<SeqChange>();
		inOffset = 0;
		chrIntervals = new HashMap<String,List<Interval>>();
	}

	/**
	 * Replaces seqChanges with the records of the constructor's BED file. The sort matters: the
	 * merge loop compares each record only with the one open interval, so only records adjacent in
	 * sorted order can merge.
	 */
	public void loadIntervals() {
		SeqChangeBedFileIterator iter = new SeqChangeBedFileIterator(bedFile, genome, inOffset);
		iter.setCreateChromos(true);
		seqChanges = iter.load();
		Collections.sort(seqChanges);
	}
	
	/**
	 * Same as loadIntervals() but reads the given path; bedFile is left unchanged.
	 */
	public void loadIntervals(String fn) {
		SeqChangeBedFileIterator iter = new SeqChangeBedFileIterator(fn, genome, inOffset);
		iter.setCreateChromos(true);
		seqChanges = iter.load();
		Collections.sort(seqChanges);
	}
	

	public void GetMinMax() {
	}
	
	/**
	 * Parse a position
	 * @param pos String representation, example "2:345435-345500"
	 * @return Genomic position
	 */
	SeqChange parsePos(String pos) throws Exception {
		// usage always throws, so a string without exactly one ':' and exactly one '-' aborts with
		// that message; "2:1-2-3" fails here.
		String parts[] = pos.split(":");
		// Sanity check
		if (parts.length != 2) usage("Invalid interval '" + pos + "'. Format 'chr:start-end'");

		String chromo = parts[0];
		String startEndStr = parts[1];

		// Parse start and end
		String startEnd[] = startEndStr.split("-");
		if (startEnd.length != 2) usage("Invalid interval '" + pos + "'. Format 'chr:start-end'");
		// inOffset shifts the input coordinates: "2:345435-345500" with inOffset 1 gives start
		// 345434 and end 345499.
		int start = Gpr.parseIntSafe(startEnd[0]) - inOffset;
		int end = Gpr.parseIntSafe(startEnd[1]) - inOffset;

		// A new Chromosome with the given name is created on each call.
		Chromosome chr = new Chromosome(genome, 0, 0, 1, chromo);

		return new SeqChange(chr, start, end, "");
	}

	
	/**
	 * Unless listCommandLine is set, reloads the BED file, then writes one line per merged block:
	 * chr, start, end, id, score, strand. An empty record list makes get(0) throw
	 * IndexOutOfBoundsException after the output file has been opened.
	 */
	public void run(String fileName) throws IOException {
		mergedFile = fileName;
		BufferedWriter bw = new BufferedWriter(new FileWriter(mergedFile ));
		if(!listCommandLine)
			loadIntervals();
		
		String oldChrName = seqChanges.get(0).getChromosomeName();
		int oldPosStart = seqChanges.get(0).getStart(); 
		int oldPosEnd = seqChanges.get(0).getEnd(); 
		int oldStrand = seqChanges.get(0).getStrand(); 
		double oldQ = seqChanges.get(0).getScore();

		List<Interval> currentChrIntervals = new ArrayList<Interval>();
		String id = oldChrName + ":" + oldPosStart + "-" + oldPosEnd;
		// The loop meets this first record again and merges it with itself, so the seed changes
		// nothing.
		currentChrIntervals.add(new Interval(null, oldPosStart, oldPosEnd, oldStrand, id));
		chrIntervals.put(oldChrName, currentChrIntervals);
			
		for (SeqChange rr : seqChanges) {
			try {
				// Records merge only when the chromosome matches ignoring case, the strand is
				// equal and the start lies strictly before the current end, so touching intervals
				// such as 100-200 and 200-300 stay separate. On a merge the end becomes the larger
				// of the two ends: 100-200 then 150-250 gives 100-250.
				if(rr.getChromosomeName().equalsIgnoreCase(oldChrName) && rr.getStrand() == oldStrand && rr.getStart() < oldPosEnd) {
					oldPosEnd = Math.max(oldPosEnd, rr.getEnd()); //extend the interval
					// Replacing the last entry keeps the map holding the block's current extent.
					currentChrIntervals.set(currentChrIntervals.size() - 1, new Interval(null, oldPosStart, oldPosEnd, oldStrand, oldChrName + ":" + oldPosStart + "-" + oldPosEnd));
				} else {
					//write the interval
					id = oldChrName + ":" + oldPosStart + "-" + oldPosEnd;
					// The score written is that of the block's first record, not of the records
					// merged into it.
					bw.write(oldChrName + sep + oldPosStart + sep + oldPosEnd + sep + id +  sep + oldQ + sep + oldStrand + NEWLINE  );
					//start new interval
					oldChrName = rr.getChromosomeName();
					oldPosStart = rr.getStart();
					oldPosEnd = rr.getEnd();
					oldStrand = rr.getStrand(); 
					oldQ = rr.getScore();
					id = oldChrName + ":" + oldPosStart + "-" + oldPosEnd;
					// A chromosome seen before keeps its existing list and the new block is
					// appended to it; only a missing or empty list is replaced.
					currentChrIntervals = chrIntervals.get(oldChrName);
					if(currentChrIntervals != null)
						if(!currentChrIntervals.isEmpty()){
								
						}
						else
							currentChrIntervals = new ArrayList<Interval>();
					else
						currentChrIntervals = new ArrayList<Interval>();
					
					currentChrIntervals.add(new Interval(null, oldPosStart, oldPosEnd, oldStrand, id));
					chrIntervals.put(oldChrName, currentChrIntervals);
				}
			} catch (Throwable t) {
				t.printStackTrace();
				continue;
			}
		}
		//write the last interval
		id = oldChrName + ":" + oldPosStart + "-" + oldPosEnd;
		bw.write(oldChrName + sep + oldPosStart + sep + oldPosEnd + sep + id +  sep + oldQ + sep + oldStrand + NEWLINE  );
		bw.close();
		if (verbose) Timer.showStdErr("Done");
	}
	
	/**
	 * Runs the same merge over the current seqChanges without reloading; only chrIntervals is
	 * filled, and no file is written.
	 */
	public void run() throws IOException {
		String oldChrName = seqChanges.get(0).getChromosomeName();
		int oldPosStart = seqChanges.get(0).getStart(); 
		int oldPosEnd = seqChanges.get(0).getEnd(); 
		int oldStrand = seqChanges.get(0).getStrand(); 
		double oldQ = seqChanges.get(0).getScore();

		List<Interval> currentChrIntervals = new ArrayList<Interval>();
		String id = oldChrName + ":" + oldPosStart + "-" + oldPosEnd;
		currentChrIntervals.add(new Interval(null, oldPosStart, oldPosEnd, oldStrand, id));
		chrIntervals.put(oldChrName, currentChrIntervals);
			
		for (SeqChange rr : seqChanges) {
			try {
				if(rr.getChromosomeName().equalsIgnoreCase(oldChrName) && rr.getStrand() == oldStrand && rr.getStart() < oldPosEnd) {
					oldPosEnd = Math.max(oldPosEnd, rr.getEnd()); //extend the interval
					currentChrIntervals.set(currentChrIntervals.size() - 1, new Interval(null, oldPosStart, oldPosEnd, oldStrand, oldChrName + ":" + oldPosStart + "-" + oldPosEnd));
				} else {
					id = oldChrName + ":" + oldPosStart + "-" + oldPosEnd;
					String line = oldChrName + sep + oldPosStart + sep + oldPosEnd + sep + id + sep + oldQ + sep + oldStrand + NEWLINE;
					//start new interval
					oldChrName = rr.getChromosomeName();
					oldPosStart = rr.getStart();
					oldPosEnd = rr.getEnd();
					oldStrand = rr.getStrand(); 
					oldQ = rr.getScore();
					id = oldChrName + ":" + oldPosStart + "-" + oldPosEnd;
					currentChrIntervals = chrIntervals.get(oldChrName);
					if(currentChrIntervals == null || currentChrIntervals.isEmpty())
						currentChrIntervals = new ArrayList<Interval>();
					currentChrIntervals.add(new Interval(null, oldPosStart, oldPosEnd, oldStrand, id));
					chrIntervals.put(oldChrName, currentChrIntervals);
				}
			} catch (Throwable t) {
				t.printStackTrace();
				continue;
			}
		}
		if (verbose) Timer.showStdErr("Done");
	}


	/**
	 * Always throws, with the message as the exception text.
	 */
	public void usage(String message) throws Exception {
		throw new Exception(message);
	}

	public void setInOffset(int inOffset) {
		this.inOffset = inOffset;
	}

	
	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Returns the map when it holds any chromosome. Otherwise it calls run(mergedFile), which
	 * reloads the constructor's BED file and overwrites mergedFile with the merged output.
	 */
	public HashMap<String, List<Interval>> getChrIntervals() throws IOException {
		if(chrIntervals != null && !chrIntervals.keySet().isEmpty()) {
			return chrIntervals;
		} else if(mergedFile != null && !mergedFile.isEmpty()) {
			run(mergedFile);
			return chrIntervals;
		} else {
			throw new IOException("could not find merged file, please run with correct bed file path");
		}
	}

	public void setChrIntervals(HashMap<String, List<Interval>> chrIntervals) {
			this.chrIntervals = chrIntervals;
	}

	/**
	 * Loads records from the given path, then merges them into chrIntervals without writing
	 * output.
	 */
	public void ReadMergedFile(String absolutePath) throws IOException {
		loadIntervals(absolutePath);
		run();
	}

}
