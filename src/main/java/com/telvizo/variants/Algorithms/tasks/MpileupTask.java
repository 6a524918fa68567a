/*
 * Runs a samtools/bcftools pipeline per chromosome in parallel on a fork/join pool and loads the
 * resulting VCF records. A task holds a list of chunk names, a map from each name to its target
 * intervals, and the executable and input paths. compute splits the name list in two through
 * GetTaskSplit until one name remains. DoTask then runs the commands that params.GetCommands
 * builds for that name's intervals. Split halves get their own interval and commonMap subsets but
 * share the parent's allEntries list and params object, and params must be set through setParams
 * or UpdateTask before DoTask runs.
 */
package com.telvizo.variants.Algorithms.tasks;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.utils.ProcessUtil;
import com.telvizo.variants.Algorithms.params.SNPCallerParameters;
import com.telvizo.variants.Algorithms.params.SureSNPCallerParams;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.IntervalList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RecursiveTask;

public class MpileupTask extends RecursiveTask<List<VcfEntry>> implements
		ISureCallTask<String[], List<VcfEntry>> {

	/**
	 * Split threshold for compute: a task with more chunk names than this splits, so with the
	 * default of 1 only single-name tasks run DoTask.
	 */
	volatile int ACCEPTABLESIZE = 1;// some default value;
	/**
	 * Number of chunk names this task covers, set from chunkNames.size() by every constructor;
	 * GetTaskSplit and compute read this rather than the list size.
	 */
	volatile int currentsize = -1;
	private SAMFileHeader header = new SAMFileHeader();
	private String[] args = null;
	private List<String> chunkNames = null;
	private String bamfilePath = null;
	/**
	 * Intervals grouped by sequence name; DoTask looks up only the entry for the first chunk name,
	 * and a missing key means no commands are run.
	 */
	private HashMap<String, List<Interval>> intervals = null;
	private String targetsPath;
	private String genome;
	private String outputFolder = null;
	private String samtoolsExe = null;
	/**
	 * Per-chromosome VCF results; DoTask stores a nonempty load here under the chromosome name, in
	 * this task's own map, which for split tasks is a fresh map and not the parent's.
	 */
	private HashMap<String,List<VcfEntry>> commonMap = null;
	private SNPCallerParameters params = null;
	public SNPCallerParameters getParams() {
		return params;
	}


	public void setParams(SNPCallerParameters params) {
		this.params = params;
	}


	public HashMap<String,List<VcfEntry>> getCommonMap() {
		return commonMap;
	}


	public void setCommonMap(HashMap<String,List<VcfEntry>> commonMap) {
		this.commonMap = commonMap;
	}


	public String getSamtoolsExe() {
		return samtoolsExe;
	}


	public void setSamtoolsExe(String samtoolsExe) {
		this.samtoolsExe = samtoolsExe;
	}


	public String getBcftoolsExe() {
		return bcftoolsExe;
	}


	public void setBcftoolsExe(String bcftoolsExe) {
		this.bcftoolsExe = bcftoolsExe;
	}


	private String bcftoolsExe = null;
	Iterator<Interval> iterator = null;
	/**
	 * In the first two constructors this is overwritten by ConvertOutput's return value.
	 */
	private List<VcfEntry> allEntries = new ArrayList<VcfEntry>();
	
	
	
	/**
	 * Sorts in place, so every task sharing this list object sees the new order.
	 */
	public List<VcfEntry> getAllEntries() {
		Collections.sort(allEntries);
		return allEntries;
	}


	public void setAllEntries(List<VcfEntry> allEntries) {
		this.allEntries = allEntries;
	}


	/**
	 * Takes the BAM path, targets path and genome from indices 0 to 2 of input, and groups
	 * intervalList by sequence name, keeping each sequence's intervals in list order. params is
	 * still null here, so ConvertOutput takes its exception path: allEntries ends up null and the
	 * path fields stay unset until UpdateTask is called.
	 */
	public MpileupTask(String[] input,List<String> chunks,IntervalList intervalList)
	{
		args = input;
		chunkNames = chunks;
		currentsize = chunkNames.size();
		intervals = new HashMap<String, List<Interval>>();
	    if(intervalList!=null)
	    {
	    	  iterator = intervalList.iterator();
			while (iterator.hasNext()) {
				Interval interval = iterator.next();
				// Gets or creates the list for this sequence and appends to it; putting it back is
				// a no-op when the list already existed.
				List<Interval> intervallist = intervals.get(interval.getSequence());
				if(intervallist == null)
				  intervallist = new ArrayList<Interval>();
				intervallist.add(interval);
				intervals.put(interval.getSequence(),intervallist);
			}
	    }
		allEntries = ConvertOutput(args);
		commonMap = new HashMap<String, List<VcfEntry>>();
	}
	
	/**
	 * Leaves intervals null, so SetIntrvalList must be called before DoTask, which reads
	 * intervals.
	 */
	public MpileupTask(String[] input,List<String> chunks)
	{
		args = input;
		chunkNames = chunks;
		currentsize = chunkNames.size();
		allEntries = ConvertOutput(args);
		commonMap = new HashMap<String, List<VcfEntry>>();
		
	}
	
	/**
	 * Used by GetTaskSplit for subtasks: it stores the given paths and interval map directly and
	 * leaves allEntries, commonMap and params for the caller to set.
	 */
	public MpileupTask(String bamfilePath,String targetsPath,String genome,String outputFolder,List<String> chunkNames,HashMap<String, List<Interval>> intervals,String samPath,String bcftoolspath)
	{
		this.bamfilePath = bamfilePath;
		this.targetsPath = targetsPath;
		this.genome = genome;
		this.chunkNames = chunkNames;
		currentsize = chunkNames.size();
		this.intervals = intervals;
		this.outputFolder = outputFolder;
		this.samtoolsExe = samPath;
		this.bcftoolsExe = bcftoolspath;
	}
	
	public SAMFileHeader getHeader() {
		return header;
	}

	public void setHeader(SAMFileHeader header) {
		this.header = header;
	}

	/**
	 * Replaces intervals with a fresh map grouped by sequence name; a null list leaves the map
	 * empty, so DoTask then returns an empty result.
	 */
	public void SetIntrvalList(IntervalList intervalList)
	{
		intervals = new HashMap<String, List<Interval>>();
		if(intervalList!=null)
		{
			  iterator = intervalList.iterator();
	            
	            while(iterator.hasNext())
	            {
	                    Interval interval = iterator.next();
	                   List<Interval> intervallist = intervals.get(interval.getSequence());
					if(intervallist == null)
						intervallist = new ArrayList<Interval>();
					intervallist.add(interval);
					intervals.put(interval.getSequence(),intervallist);
	            }
		}
	}
	public static void main(String [] args) {
			
	}

	@Override
	public int GetTaskSize() {
		return currentsize;
	}
	
	@Override
	public void SetTaskSize(int size) {
		this.currentsize = size;
		
	}

	@Override
	public ISureCallAction<List<VcfEntry>> getSubAction(int index) {
		return null;
	}
	
	@Override
	public void DoAction() {
		
	}

	@Override
	public List<ISureCallTask<String[], List<VcfEntry>>> GetSubTasks(int ofSize) {
		return null;
	}


	@Override
	public List<ISureCallTask<String[], List<VcfEntry>>> GetTaskSplit(
			int divisonCount) {
		// Returns two subtasks when currentsize is above 1, one when it is exactly 1, and an empty
		// list otherwise; divisonCount is not read.
		List<ISureCallTask<String[],List<VcfEntry>>> subTasks = new ArrayList<ISureCallTask<String[],List<VcfEntry>>>();
		if(currentsize > 1)
		{
			List<String> firstHalfChrms = new ArrayList<String>();
			List<String> secondHalfChrms = new ArrayList<String>();
			int beginIndex = 0;
			// When middle is 1 (sizes 2 and 3) the first half gets one name; otherwise it takes
			// indices 0 to middle inclusive. For 5 names middle is 2, so the halves get 3 and 2
			// names; for 4 names they get 3 and 1.
			int middle = currentsize / 2;
			int endIndex = middle;
			if(middle == 1)
			{
				firstHalfChrms.addAll(chunkNames.subList(beginIndex, endIndex));
				secondHalfChrms.addAll(chunkNames.subList(endIndex, chunkNames.size()));
			}
			else
			{
				firstHalfChrms.addAll(chunkNames.subList(beginIndex, endIndex + 1));
				secondHalfChrms.addAll(chunkNames.subList(endIndex + 1, chunkNames.size()));
			}
			
			HashMap<String, List<Interval>> firstIntervals = new HashMap<String, List<Interval>>();
			HashMap<String, List<Interval>> secondIntervals = new HashMap<String, List<Interval>>();
			
			HashMap<String, List<VcfEntry>> commonMapFirst = new HashMap<String, List<VcfEntry>>();
			HashMap<String, List<VcfEntry>> commonMapSecond = new HashMap<String, List<VcfEntry>>();
			
			
			
			// Copies each half's intervals and commonMap entries by name; a name absent from
			// either map is put with a null value.
			Iterator firstItr = firstHalfChrms.iterator();

			while (firstItr.hasNext()) {
				String chrm = (String) firstItr.next();
				firstIntervals.put(chrm, intervals.get(chrm));
				commonMapFirst.put(chrm, commonMap.get(chrm));
			}

			Iterator secondItr = secondHalfChrms.iterator();
			while (secondItr.hasNext()) {
				String chrm = (String) secondItr.next();
				secondIntervals.put(chrm, intervals.get(chrm));
				commonMapSecond.put(chrm, commonMap.get(chrm));
			}
			
			
			MpileupTask taskFirst = new MpileupTask(bamfilePath, targetsPath, genome, outputFolder, firstHalfChrms,
					firstIntervals,samtoolsExe,bcftoolsExe);
			// Both subtasks hold the same allEntries list object as this task, so Merge on any of
			// them appends to that one list.
			taskFirst.setAllEntries(allEntries);
			taskFirst.setCommonMap(commonMapFirst);
			taskFirst.setParams(params);
			MpileupTask taskSecond = new MpileupTask(bamfilePath, targetsPath, genome, outputFolder, secondHalfChrms,
					secondIntervals,samtoolsExe,bcftoolsExe);
			taskSecond.setAllEntries(allEntries);
			taskSecond.setCommonMap(commonMapSecond);
			taskSecond.setParams(params);
			subTasks.add(taskFirst);
			subTasks.add(taskSecond);
		}
		else if(currentsize == 1)
		{
			
			// compute does not reach this branch with the default threshold, since a size of 1 is
			// not above ACCEPTABLESIZE.
			List<String> firstHalfChrms = new ArrayList<String>();
			firstHalfChrms.addAll(chunkNames);
			
			
			
			HashMap<String, List<Interval>> firstIntervals = new HashMap<String, List<Interval>>();
			
			
			HashMap<String, List<VcfEntry>> commonMapFirst = new HashMap<String, List<VcfEntry>>();
			
			Iterator firstItr = firstHalfChrms.iterator();

			while (firstItr.hasNext()) {
				String chrm = (String) firstItr.next();
				firstIntervals.put(chrm, intervals.get(chrm));
				commonMapFirst.put(chrm, commonMap.get(chrm));
			}

			MpileupTask taskFirst = new MpileupTask(bamfilePath, targetsPath, genome, outputFolder, firstHalfChrms,
					firstIntervals,samtoolsExe,bcftoolsExe);
			taskFirst.setAllEntries(allEntries);
			taskFirst.setCommonMap(commonMapFirst);
			taskFirst.setParams(params);
			
			subTasks.add(taskFirst);
		}
		
		return subTasks;
		
		
	}

	@Override
	public List<ISureCallTask<String[], List<VcfEntry>>> GetTasksOfSize(
			int ofsize, int gotnumberofTasks) {
		return null;
		
	}

	@Override
	public List<VcfEntry> Merge(List<VcfEntry>  entries1, List<VcfEntry>  entries2) {
		
		if(allEntries == null)
			allEntries = new ArrayList<VcfEntry>();
		if(entries1 != null)
			allEntries.addAll(entries1);
		if(entries2 != null)
			allEntries.addAll(entries2);
		return allEntries;
		
	}

	@Override
	public List<VcfEntry> DoTask() {

		// Step-1 perform mpileup and bcftools

		List<String[]> MPileupCommands = null;
		int status = -1;
		// Only the first chunk name is processed; compute calls DoTask only when the task covers
		// at most ACCEPTABLESIZE names.
		if (chunkNames.isEmpty())
			return new ArrayList<VcfEntry>();

		String chrom = chunkNames.get(0);

		if (chrom.equalsIgnoreCase("chr7")) {
			System.out.println("gotcha");
		}
		List<Interval> intervalInput = intervals.get(chrom);

		if (intervalInput != null && !intervalInput.isEmpty()) {

			// In the returned list, entries 0 and 1 are the two piped commands, and index 0 of
			// entry 2 is the redirect target that is later read as the output VCF.
			MPileupCommands = params.GetCommands(intervalInput, chrom);
			File exlocation = new File(samtoolsExe);

			// The processes run in the folder that holds the samtools executable.
			String workingDir = exlocation.getParent();
			try {
				Process process = ProcessUtil
						.startPipedProcessesWithRedirect(workingDir, MPileupCommands.get(2)[0],
								false, MPileupCommands.get(0),
								MPileupCommands.get(1));
				// The error stream is drained on a separate thread and echoed to standard output,
				// so the child cannot block on a full error pipe while waitFor waits.
				final InputStream errorStream = process.getErrorStream();
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						int data = -1;
						try {
							while ((data = errorStream.read()) != -1) {
								System.out.print((char) data);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
				t.start();
				// Only status 0 leads to reading the VCF; an IOException sets 1 and any other
				// exception sets -1.
				status = process.waitFor();
			} catch (IOException e) {
				e.printStackTrace();
				status = 1;
			} catch (Exception e) {
				status = -1;
			}

			if (status == 0) {
				// Processing output Vcf.
				String vcfresult = MPileupCommands.get(2)[0];

				// A missing file, an empty load or a load exception all yield an empty list;
				// Cleanup runs only after a nonempty load.
				if (new File(vcfresult).exists()) {
					try {
						VcfFileIterator vfitr = new VcfFileIterator(vcfresult);
						List<VcfEntry> vcfentries = vfitr.load();
						if (vcfentries != null && !vcfentries.isEmpty()) {
							commonMap.put(chrom, vcfentries);
							// Remove the temporary interval file of this chromosome.
							Cleanup(MPileupCommands.get(2)[0], chrom);

							return vcfentries;
						}
					} catch (Exception e) {
					}
				}
			}
			return new ArrayList<VcfEntry>();
		}
		return new ArrayList<VcfEntry>();
	}

	@Override
	public String[] ConvertInput(List<VcfEntry> input) {
		return null;
	}

	@Override
	public List<VcfEntry> ConvertOutput(String[] output) {
		
		try
		{
			// Any failure here, including params being null or not a SureSNPCallerParams, resets
			// allEntries and returns null.
			outputFolder = new File(params.getOutputFiles()).getParent();
			bamfilePath = output[0];
			targetsPath = output[1];
			genome = output[2];
			samtoolsExe = params.getExePath();
			bcftoolsExe = ((SureSNPCallerParams)(params)).getBcftoolsPath(); 
		}catch(Exception e)
		{
			allEntries = new ArrayList<VcfEntry>();
			return null;
		}
		
		return new ArrayList<VcfEntry>();
		
	}
	/**
	 * Paths for outputFolder, samtoolsExe and bcftoolsExe come from thisparams, which replaces
	 * the params field only at the end. Any exception is swallowed and leaves the fields partly
	 * updated.
	 */
	public void UpdateTask(SureSNPCallerParams thisparams)
	{
		try {
			outputFolder = new File(thisparams.getOutputFiles()).getParent();
			bamfilePath = thisparams.getInputBam().get(0);
			targetsPath = thisparams.getTargets();
			genome = thisparams.getGenomePath();
			samtoolsExe = thisparams.getExePath();
			bcftoolsExe = thisparams.getBcftoolsPath();
			this.params = thisparams;
			
		} 
		catch (Exception e) 
		{
		}
	}
	
	
	@Override
	protected List<VcfEntry> compute() {
		List<VcfEntry> entries = null;
		
		// With ACCEPTABLESIZE at 1 or more, this path sees currentsize above 1, so GetTaskSplit
		// returns two tasks; the first is forked, the second runs in this thread, and then the
		// first is joined.
		if(GetTaskSize() > ACCEPTABLESIZE)
		{

			List<ISureCallTask<String[],List<VcfEntry>>> tasks = GetTaskSplit(GetTaskSize());

			MpileupTask task1 = (MpileupTask) tasks.get(0);
			MpileupTask task2 = (MpileupTask) tasks.get(1);
			
			task1.fork();
			List<VcfEntry> secondentries = task2.compute();
			List<VcfEntry> firstentries = task1.join();
			
			// The second half's entries are appended before the first half's.
			entries = Merge(secondentries,firstentries);
			
		}
		else
		{
			try 
			{
				// Any exception from DoTask becomes a null result, which Merge skips.
				entries = DoTask();
			}
			catch(Exception e)
			{
				entries = null;
			}
			
		}
		return entries;
	}
	
	/**
	 * Deletes the file named after the chromosome in the folder that holds the VCF, joining the
	 * path with a backslash; the boolean result of File.delete is not checked.
	 */
	private void Cleanup(String location,String chromName)
	{
		try
		{
			File vcfresultFile = new File(location);
			String tempFolder = vcfresultFile.getParent();				
		String nwfpath = tempFolder + "\\"+chromName;
		File intervalFile = new File(nwfpath);
		intervalFile.delete();
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
}
