/*
 * Builds htsjdk IntervalLists from a BED file for a list of contig names using fork/join. compute
 * halves the name list through GetTaskSplit until a task holds one name; that leaf reads its
 * contig through DoTask and ReadBedFile and stores the result in the intervals map, keyed by
 * contig, which every subtask shares. Results are merged back up the split tree into one
 * IntervalList. A leaf that reads opens the file itself, and the EOF flag is copied into children
 * only when they are created.
 */
package com.telvizo.variants.Algorithms.tasks;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.IntervalList;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RecursiveTask;

/**
 * 
 * @description Class to Read Bed file with target regions in a mutlithreaded way. For each chromosome a separate IntervalList is calculated.
 */

public class ChrIntervalReaderTask  extends RecursiveTask<IntervalList> implements ISureCallTask<String,IntervalList>{

	private String file=null;
	/**
	 * ReadBedFile sets this when the file ends inside the contig block; DoTask skips reading when
	 * it is already set, and GetTaskSplit passes the parent's value to both children.
	 */
	private boolean EOF=false;
	public boolean isEOF() {
		return EOF;
	}
	public void setEOF(boolean eOF) {
		EOF = eOF;
	}

	private List<String> chunkNames=null;
	private HashMap<String,IntervalList> intervals=null;
	
	/**
	 * A task whose name count is at or below this reads directly instead of splitting.
	 */
	volatile int ACCEPTABLESIZE=1;
	/**
	 * Fixed to the name count in the constructor; SetTaskSize does not change it.
	 */
	volatile int currentsize=-1;
	
	public HashMap<String, IntervalList> getIntervals() {
		return intervals;
	}

	public void setIntervals(HashMap<String, IntervalList> intervals) {
		this.intervals = intervals;
	}

	private SAMFileHeader header=new SAMFileHeader();
	
	public SAMFileHeader getHeader() {
		return header;
	}
	public void setHeader(SAMFileHeader header) {
		this.header = header;
	}
	/**
	 *  constructor
	 *  @param file full path of bed file
	 */
	public ChrIntervalReaderTask(String file, SAMFileHeader header, List<String> chunkNames) {
		
		this.file=file;
		this.header=header;
		this.chunkNames=chunkNames;
		this.intervals = new HashMap<>();
		currentsize = chunkNames.size();

	}
	
	/**
	 * @description read the bed file and get a chunk with all regions for current contig name
	 * @param chr current contig name
	 * @param target existing regions of previous chunk
	 * @return IntervalList
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	protected IntervalList ReadBedFile(String chr,IntervalList target)  throws FileNotFoundException, IOException
	{
	// Skips leading comment and blank lines, and the field count of the first data line picks the
	// format for the whole file. The reader then moves to the first line whose contig matches chr,
	// ignoring case, and adds intervals only for the consecutive matching lines, so a contig split
	// into separate blocks contributes only its first block.
	try (BufferedReader bedReader = new BufferedReader(new FileReader(file)))
	{
	boolean negativeStrand=true; // this is used for + or - 
	String line=bedReader.readLine();
		
	while(line.startsWith("#") || line.trim().isEmpty()){
		line = bedReader.readLine();
	}	
	String[] fields=line.split("\t");
	
	int tmpcount=0;
	switch(fields.length)
		{
		case 6:
			
			while(line!=null && !fields[0].equalsIgnoreCase(chr)){
				line=bedReader.readLine();
				fields=line.split("\t");
			}
			while(line!=null && fields[0].equalsIgnoreCase(chr)){
				
				// Each line's own strand column decides the strand of its interval.
				negativeStrand = !fields[5].trim().equalsIgnoreCase("+");
				// BED starts are 0-based and half-open while Interval is 1-based and closed, hence
				// the +1: "chr1 99 200" becomes chr1:100-200. Column 4 gives the name and column 6
				// the strand.
				target.add(new Interval(fields[0], Integer.parseInt(fields[1]) + 1, Integer.parseInt(fields[2]),negativeStrand, fields[3]));
				line=bedReader.readLine();
				if(line!=null)
					fields=line.split("\t");
			}						
			if(line==null)
				EOF=true;
			break;
			
		case 4:
			while(line!=null && !fields[0].equalsIgnoreCase(chr)){
				line=bedReader.readLine();
				fields=line.split("\t");
			}
			while(line!=null && fields[0].equalsIgnoreCase(chr)){
		
				// The name column is not carried into the interval in the four-column case.
				target.add(new Interval(fields[0], Integer.parseInt(fields[1]) + 1, Integer.parseInt(fields[2])));
				line=bedReader.readLine();
				if(line!=null)
					fields=line.split("\t");
				tmpcount++;
			}						
			if(line==null)
				EOF=true;
			break;
		case 3:
			while(line!=null && !fields[0].equalsIgnoreCase(chr)){

				line=bedReader.readLine();
				fields=line.split("\t");
			}
			while(line!=null && fields[0].equalsIgnoreCase(chr)){
			
				target.add(new Interval(fields[0], Integer.parseInt(fields[1]) + 1, Integer.parseInt(fields[2])));
				line=bedReader.readLine();
				if(line!=null)
					fields=line.split("\t");
				tmpcount++;
			}			
			if(line==null)
				EOF=true;
			break;
		default:
			// More than six columns are read like six; one, two or five columns fail as an invalid
			// file.
			if(fields.length>6)
			{
				while(line!=null && !fields[0].equalsIgnoreCase(chr)){
					line=bedReader.readLine();
					fields=line.split("\t");
				}
				while(line!=null && fields[0].equalsIgnoreCase(chr)){
					
					negativeStrand = !fields[5].trim().equalsIgnoreCase("+");
					target.add(new Interval(fields[0], Integer.parseInt(fields[1]) + 1, Integer.parseInt(fields[2]),negativeStrand, fields[3]));
					line=bedReader.readLine();
					if(line!=null)
						fields=line.split("\t");
				}			
			if(line==null)
				EOF=true;
			}
			else
				throw new IOException("invalid bed file");
			break;
		}
	
	}
	return target;
	}
	

	@Override
	protected IntervalList compute() {
	
		if(this.intervals==null)
		{
			this.intervals = new HashMap<String,IntervalList>();
		}
		
		IntervalList result=new IntervalList(header);
		
		// A task with at most one chunk name reads directly; larger ones keep splitting.
		if(GetTaskSize()<=ACCEPTABLESIZE)
		{
			
			try 
			{
				result= DoTask();
				// Subtasks share one map, so writes to it are synchronized on the map.
				synchronized(this.intervals)
				{
					this.intervals.put(this.chunkNames.get(0), result);
				}
			} 
			catch (Exception e) 
			{
				// A failed read is passed on to whoever joins this task.
				throw e;
			}
		}
		else
		{
			// compute only reaches this branch with more than one name, so the split yields two
			// tasks.
			List<ISureCallTask<String,IntervalList>> tasks=GetTaskSplit(GetTaskSize());
		
			if(tasks.size()>1)
			{
				final ChrIntervalReaderTask firstSegment = (ChrIntervalReaderTask)tasks.get(0);
				final ChrIntervalReaderTask secondSegment = (ChrIntervalReaderTask)tasks.get(1);
				
				// The first half runs forked while this thread computes the second; Merge gets the
				// second half's list first, so its intervals come before the first half's.
				firstSegment.fork();
				final IntervalList secondSegmentResult = secondSegment.compute();
				result= Merge(secondSegmentResult, firstSegment.join());
			}
			else if(tasks.size()==1)
			{
				final ChrIntervalReaderTask firstSegment = (ChrIntervalReaderTask)tasks.get(0);
				firstSegment.fork();
				final IntervalList firstSegmentResult = firstSegment.join();
				result=Merge(result, firstSegmentResult);
			} 
		} 
		return result;
	
	}
	
	public static void main(String[] args) {		
	}	
	
	@Override
	public int GetTaskSize() {
		
		return this.currentsize;
	}

	@Override
	public void SetTaskSize(int size) {
		
	}

	@Override
	public ISureCallAction<IntervalList> getSubAction(int level) {
		
		return null;
	}

	@Override
	public void DoAction() {
		
	}

	@Override
	public List<ISureCallTask<String, IntervalList>> GetSubTasks(int level) {
		
		return null;
	}


	@Override
	public List<ISureCallTask<String, IntervalList>> GetTaskSplit(
			int levelOfSplit) {
		
		// levelOfSplit is not used; the split depends only on currentsize. For n names, n/2 of 1
		// (n of 2 or 3) gives the first half one name, otherwise the first half gets n/2+1: five
		// names split 3 and 2, four names 3 and 1.
		List<ISureCallTask<String, IntervalList>> tasks = new ArrayList<>();
		//divide by 2
		if(this.currentsize>1)
		{
			List<String> firstHalf=new ArrayList<>();
			List<String> secondHalf=new ArrayList<>();
			
			int splitSize = this.currentsize/2;
			
			if(splitSize==1)
			{
				firstHalf.addAll(this.chunkNames.subList(0,splitSize));
				secondHalf.addAll(this.chunkNames.subList(splitSize, this.chunkNames.size()));
			}
			else
			{
				firstHalf.addAll(this.chunkNames.subList(0,splitSize+1));
				secondHalf.addAll(this.chunkNames.subList(splitSize+1, this.chunkNames.size()));
			}
			
			ChrIntervalReaderTask task1 =  new ChrIntervalReaderTask(this.file,this.header,firstHalf);
			// Children share this map and header and copy the current EOF flag.
			task1.setIntervals(this.intervals);
			task1.setEOF(this.EOF);
			
			ChrIntervalReaderTask task2 =  new ChrIntervalReaderTask(this.file,this.header,secondHalf);
			task2.setIntervals(this.intervals);
			task2.setEOF(this.EOF);
			
			tasks.add(task1);
			tasks.add(task2);
		}
		else if(this.currentsize==1)
		{
			List<String> chunk=new ArrayList<>();
			chunk.addAll(this.chunkNames);
			ChrIntervalReaderTask task =  new ChrIntervalReaderTask(this.file,this.header,chunk);
			task.setIntervals(this.intervals);
			task.setEOF(this.EOF);
			tasks.add(task);
		}
		
		return tasks;
	}

	@Override
	public List<ISureCallTask<String, IntervalList>> GetTasksOfSize(
			int levelOfSplit, int sizeOfList) {
		return null;
		
	}

	@Override
	public IntervalList Merge(IntervalList firstInput, IntervalList secondInput) {
		if(this.intervals==null)
		{
			this.intervals= new HashMap<String,IntervalList>();
		}
		
		IntervalList merged=new IntervalList(header);
		if(firstInput!=null)
		{
			merged.addall(firstInput.getIntervals());
		}
		if(secondInput!=null)
		{
			merged.addall(secondInput.getIntervals());
		}
		return merged;
	}

	@Override
	public IntervalList DoTask() {
		
			// If the shared map already holds a list for this contig, an empty list is returned so
			// the same intervals are not merged twice. Read failures are wrapped in
			// IllegalStateException, which compute can throw without declaring a checked
			// exception.
			try 
			{
				IntervalList existing;
				synchronized(this.intervals)
				{
					existing=this.intervals.get(this.chunkNames.get(0));
				}
				if(existing==null)
				{
					IntervalList result=new IntervalList(this.header);
					// A task whose flag was already set returns an empty list without opening the
					// file.
					if(!this.EOF)
					{
						result= ReadBedFile(this.chunkNames.get(0), result);
					}
					
					return result;
				}
				
			} 
			catch (Exception e) 
			{
					throw new IllegalStateException(e);
			}
			
			return new IntervalList(this.header);
}

	@Override
	public String ConvertInput(IntervalList input) {
		return null;
	}

	@Override
	public IntervalList ConvertOutput(String output) {
		return null;
	}

	/**
	 * Returns the first contig name, or null when the name list is null or empty.
	 */
	public String getLeadingSequence()
	{
		if(this.chunkNames!=null && !this.chunkNames.isEmpty())
		{
			return this.chunkNames.get(0);
		}
		
		
		return null;
	}
}
