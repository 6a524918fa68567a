/*
 * Turns BED target intervals into lists of BAMRegion objects, one leaf task per chunk name, using
 * the fork/join framework. ConvertOutput loads the amplicon BED file through ReadBedFile into a
 * map keyed by the first BED column. compute then halves the chunk-name list through GetTaskSplit
 * until a task holds one name, runs DoTask on it, and concatenates the results with Merge. The map
 * must be filled before compute runs, since a task made by the first constructor starts with an
 * empty map and DoTask returns an empty list for names it lacks. construct instead makes one
 * single-threaded pass over every key of the map.
 */
package com.telvizo.variants.Algorithms.tasks;

import com.telvizo.mutation.entities.BAMRegion;
import com.telvizo.mutation.entityhandlers.SureCallSamReader;
import com.telvizo.variants.Algorithms.params.SureSNPCallerParams;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.IntervalList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RecursiveTask;

/**
 * Runs as a fork/join RecursiveTask; compute drives the split through GetTaskSize, GetTaskSplit,
 * DoTask and Merge.
 */
public class MakeBAMRegionTask extends RecursiveTask<List<BAMRegion>> implements
		ISureCallTask<SureSNPCallerParams, List<BAMRegion>>
{
	private static final long serialVersionUID = -6768123326515982230L;
	/**
	 * Split threshold: compute runs DoTask directly when the task holds this many chunk names or
	 * fewer, so with 1 each leaf handles one name, or none.
	 */
	volatile int ACCEPTABLESIZE = 1;
	/**
	 * Number of chunk names, set by both constructors. A task with more than one splits again, so
	 * DoTask only ever sees a single name.
	 */
	volatile int currentsize = -1;
	/**
	 * Cached result of probing the BAM for HM tags; it starts false in every new task, split
	 * children included, so each leaf that reaches the probe opens the BAM once.
	 */
	private boolean hasHMTag = false;
	private final String SEP = ":";

	/**
	 * Empty default header given to every IntervalList that ReadBedFile builds.
	 */
	private SAMFileHeader header = new SAMFileHeader();
	private String[] args = null;
	private List<String> chunkNames = null;
	private String bamfilePath = null;
	/**
	 * Maps each BED first-column value to one IntervalList per contiguous run of lines with that
	 * value; DoTask and construct read only the first list.
	 */
	private HashMap<String, List<IntervalList>> intervals = null;
	private String targetsPath;
	/**
	 * Accumulator that Merge appends to; split children are handed this same list reference, not a
	 * copy.
	 */
	private List<BAMRegion> outputRegions = null;
	private SureSNPCallerParams params = null;
	boolean invokePairedEnd = false;
	/**
	 * Per-name BAMRegion lists that GetTaskSplit only hands on to children by name; a name missing
	 * here is stored in the child with a null value.
	 */
	private HashMap<String, List<BAMRegion>> commonMap;

	
	public SAMFileHeader getHeader()
	{
		return header;
	}

	public void setHeader(SAMFileHeader header)
	{
		this.header = header;
	}

	public List<BAMRegion> getOutputRegions()
	{
		return outputRegions;
	}

	public void setOutputRegions(List<BAMRegion> outputRegions)
	{
		this.outputRegions = outputRegions;
	}

	public boolean isInvokePairedEnd()
	{
		return invokePairedEnd;
	}

	public void setInvokePairedEnd(boolean invokePairedEnd)
	{
		this.invokePairedEnd = invokePairedEnd;
	}

	public MakeBAMRegionTask(String bamfilepath, List<String> chunks) {
		// chunks must be non-null because its size is read next; the interval map starts empty, so
		// ConvertOutput or ReadBedFile has to fill it before compute can yield regions.
		chunkNames = chunks;
		this.currentsize = chunkNames.size();
		intervals = new HashMap<String, List<IntervalList>>();
		int count = 0;
		bamfilePath = bamfilepath;
	}

	/**
	 * Used for split children. A child holding more than one chunk name splits again.
	 */
	public MakeBAMRegionTask(String bamfilepath, List<String> chunks,
			HashMap<String, List<IntervalList>> interval_list)
	{
		chunkNames = chunks;
		this.currentsize = chunkNames.size();
		// The map is kept by reference; GetTaskSplit always passes a freshly built map, so sibling
		// tasks never share one.
		intervals = interval_list;
		bamfilePath = bamfilepath;
	}

	@Override
	public int GetTaskSize() {
		return this.currentsize;
	}

	@Override
	public void SetTaskSize(int value) {

	}

	@Override
	public ISureCallAction<List<BAMRegion>> getSubAction(int index)
	{
		return null;
	}

	@Override
	public void DoAction() {

	}

	@Override
	public List<ISureCallTask<SureSNPCallerParams, List<BAMRegion>>> GetSubTasks(
			int size)
	{
		return null;
	}

	@Override
	public List<ISureCallTask<SureSNPCallerParams, List<BAMRegion>>> GetTaskSplit(
			int subsize)
	{
		List<ISureCallTask<SureSNPCallerParams, List<BAMRegion>>> retValue = new ArrayList<ISureCallTask<SureSNPCallerParams, List<BAMRegion>>>();
		// Created lazily so the per-name lookups below return null instead of failing when no map
		// was ever set.
		if(commonMap ==null)
		{
			commonMap = new HashMap<String, List<BAMRegion>>();
		}
		
		if (currentsize > 1)
		{
			List<String> firsthalf = new ArrayList<String>();
			List<String> secondhalf = new ArrayList<String>();
			// Split point: for 2 or 3 names the first half gets one name, otherwise it gets
			// half+1. Example: 5 names gives half 2, so halves of 3 and 2; 4 names gives 3 and 1.
			// Both halves are non-empty for any size of 2 or more, so the recursion in compute
			// ends.
			int half = currentsize / 2;
			if (half == 1) {
				firsthalf.addAll(chunkNames.subList(0, half));
				secondhalf.addAll(chunkNames.subList(half, chunkNames.size()));
			} else {
				firsthalf.addAll(chunkNames.subList(0, half + 1));
				secondhalf.addAll(chunkNames.subList(half + 1,
						chunkNames.size()));
			}

			HashMap<String, List<IntervalList>> interval_first = new HashMap<String, List<IntervalList>>();
			HashMap<String, List<IntervalList>> interval_second = new HashMap<String, List<IntervalList>>();
			HashMap<String, List<BAMRegion>> commonMapFirst = new HashMap<String, List<BAMRegion>>();
			HashMap<String, List<BAMRegion>> commonMapSecond = new HashMap<String, List<BAMRegion>>();
			
			// Each child gets new maps holding only its own names; a name absent from the parent's
			// maps is put with a null value, which DoTask later treats as having no intervals.
			for (String first : firsthalf)
			{
				interval_first.put(first, intervals.get(first));
				commonMapFirst.put(first, commonMap.get(first));
			}

			for (String second : secondhalf)
			{
				interval_second.put(second, intervals.get(second));
				commonMapSecond.put(second, commonMap.get(second));
			}

			// Children share the parent's bamfilePath, params and outputRegions reference, but not
			// its hasHMTag cache.
			MakeBAMRegionTask first_task = new MakeBAMRegionTask(bamfilePath,
					firsthalf, interval_first);
			first_task.setOutputRegions(outputRegions);
			first_task.setCommonMap(commonMapFirst);
			first_task.setParams(params);
			MakeBAMRegionTask second_task = new MakeBAMRegionTask(bamfilePath,
					secondhalf, interval_second);
			second_task.setOutputRegions(outputRegions);
			second_task.setCommonMap(commonMapSecond);
			second_task.setParams(params);
			retValue.add(first_task);
			retValue.add(second_task);
		} else if (currentsize == 1)
		{
			// A single name yields one copy of this task; compute never calls this method at size
			// 1 because that is within ACCEPTABLESIZE. Sizes of zero or less return an empty list.
			List<String> chunk = new ArrayList<String>();
			chunk.addAll(chunkNames);

			HashMap<String, List<IntervalList>> interval_map = new HashMap<String, List<IntervalList>>();
			HashMap<String, List<BAMRegion>> commonMapSub = new HashMap<String, List<BAMRegion>>();
			for (String value : chunk) {
				interval_map.put(value, intervals.get(value));
				commonMapSub.put(value, commonMap.get(value));
			}
			MakeBAMRegionTask task = new MakeBAMRegionTask(bamfilePath, chunk,
					interval_map);
			task.setOutputRegions(outputRegions);
			task.setCommonMap(commonMapSub);
			task.setParams(params);
			retValue.add(task);
		}
		return retValue;
	}

	private void setCommonMap(HashMap<String, List<BAMRegion>> hashMap)
	{
		this.commonMap = hashMap;
		
	}

	@Override
	public List<ISureCallTask<SureSNPCallerParams, List<BAMRegion>>> GetTasksOfSize(
			int size, int count) {
		return null;
	}

	@Override
	public List<BAMRegion> Merge(List<BAMRegion> list1, List<BAMRegion> list2)
	{

		// Appends list1 then list2 to this task's outputRegions, creating it on first use; a null
		// argument, such as the null compute produces when DoTask throws, is skipped.
		if (this.outputRegions == null)
		{
			this.outputRegions = new ArrayList<BAMRegion>();
		}
		if (list1 != null)
		{

			this.outputRegions.addAll(list1);

		}
		if (list2 != null)
		{

			this.outputRegions.addAll(list2);
		}

		return this.outputRegions;
	}

	@Override
	public SureSNPCallerParams ConvertInput(
			List<BAMRegion> baminputs) {
		return null;
	}

	@Override
	public List<BAMRegion> ConvertOutput(SureSNPCallerParams input)
	{
		// Stores the params and, only when no intervals are loaded yet, reads the amplicon
		// intervals BED into the map; the returned list is always empty, so regions come later
		// from compute or construct.
		this.setParams(input);

		List<BAMRegion> list = new ArrayList<BAMRegion>();
		if (intervals == null || intervals.isEmpty()) {
			String[] paths = new String[3];
			paths[0] = input.getAmpliconIntervals();
			paths[1] = input.getAnalyzableTargetIntervals();
			paths[2] = input.getTargets();
			try {
				ReadBedFile(paths[0]);
			} catch (IOException e) {
				// A failed read leaves an empty map, which makes every later DoTask return an
				// empty list.
				intervals = new HashMap<String, List<IntervalList>>();
			}
		}
		return list;
	}

	/**
	 * Function to construct set of regions that has to be extracted from BAM
	 * file
	 *
	 * @return List of regions as BAMRegion objects
	 */
	public List<BAMRegion> construct()
	{
		String chromosome =  null;
		IntervalList targetSet = null;
		List<Interval> sortedTargetSet = null;
		List<BAMRegion> regions = new ArrayList<BAMRegion>();
		List<IntervalList> result = null;

		// Walks every key on one thread; HashMap order is unspecified, and the first key with a
		// missing or empty first IntervalList ends the whole loop, returning only the regions
		// gathered so far.
		for (String targetID : intervals.keySet())
		{
			try
			{
				result = intervals.get(targetID);
				targetSet = result.get(0);
				if (targetSet == null || targetSet.size() == 0)
				{
					return regions;
				}
			} catch (Exception e)
			{
				return regions;
			}
			sortedTargetSet = targetSet.getIntervals();
			// The map key names each region's sequence here, whereas DoTask uses each interval's
			// own sequence; the two can differ in letter case because ReadBedFile groups lines
			// case-insensitively.
			chromosome = targetID;
			// The BAM is opened only while no HM tag has been seen, probing with the first
			// interval of the current key; unlike in DoTask, failures from this probe are not
			// caught.
			if (!hasHMTag)
			{

				try (SureCallSamReader bam = new SureCallSamReader(new File(
						bamfilePath));)
				{
					Interval interval = sortedTargetSet.get(0);
					int startIntervalFound = interval.getStart();
					int endIntervalFound = interval.getEnd();
					BAMRegion reg = new BAMRegion(chromosome,
							startIntervalFound, endIntervalFound);
					hasHMTag = reg.hasHMTag(bam);

				}
			}

			for (Interval value : sortedTargetSet) {
				int startIntervalFound = value.getStart();
				int endIntervalFound = value.getEnd();

				BAMRegion reg = new BAMRegion(chromosome, startIntervalFound,
						endIntervalFound);
				regions.add(reg);
			}
		}
		return regions;
	}

	@Override
	public List<BAMRegion> DoTask()
	{
		List<BAMRegion> retValue = new ArrayList<BAMRegion>();
		// With invokePairedEnd set, the task returns an empty list.
		if(!this.isInvokePairedEnd())
		{
		
			// Only the first name is used; compute sends here only tasks with at most one name,
			// and an empty name list makes get(0) throw, which compute turns into a null result.
			String chromosome = chunkNames.get(0);
	
			List<IntervalList> result = null;

			// containsKey can be true with a null value in split children; that case throws inside
			// the try below and also yields an empty list, as does an empty outer list.
			if (!intervals.containsKey(chromosome)) {
				return retValue;
			}

			IntervalList targetSet = null;
			try {

				result = intervals.get(chromosome);
				targetSet = result.get(0);
				if (targetSet == null || targetSet.size() == 0) {
					return retValue;
				}
			} catch (Exception e) {
				return retValue;
			}
			List<Interval> intervalList = targetSet.getIntervals();
			// Probe failures are printed and ignored, leaving hasHMTag false; the regions below
			// are still built.
			if (!hasHMTag) {
				try (SureCallSamReader bam = new SureCallSamReader(new File(
						bamfilePath));) {
					Interval interval = intervalList.get(0);
					int startIntervalFound = interval.getStart();
					int endIntervalFound = interval.getEnd();
					BAMRegion reg = new BAMRegion(interval.getSequence(),
							startIntervalFound, endIntervalFound);
					hasHMTag = reg.hasHMTag(bam);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// One BAMRegion per interval, in the IntervalList's stored order, using the start that
			// ReadBedFile already shifted to 1-based.
			for (Interval value : intervalList) {
				int startIntervalFound = value.getStart();
				int endIntervalFound = value.getEnd();

				BAMRegion reg = new BAMRegion(value.getSequence(), startIntervalFound,
						endIntervalFound);
				retValue.add(reg);
			}
		}
		
		
	
		return retValue;
	}

	@Override
	protected List<BAMRegion> compute()
	{
		List<BAMRegion> retValue = null;
		// Example: a task with 3 names splits into 1 and 2; the 2-name child splits again into 1
		// and 1, and each one-name leaf runs DoTask.
		if (this.GetTaskSize() <= ACCEPTABLESIZE)
		{
			try
			{
				retValue = this.DoTask();
			} catch (Exception e)
			{
				// A failing DoTask yields null rather than propagating, and Merge later skips
				// nulls.
				retValue = null;
			}
		} else
		{
			List<ISureCallTask<SureSNPCallerParams, List<BAMRegion>>> subTasks = this
					.GetTaskSplit(GetTaskSize());
			MakeBAMRegionTask leftTask = (MakeBAMRegionTask) subTasks.get(0);
			MakeBAMRegionTask rightTask = (MakeBAMRegionTask) subTasks.get(1);
			// Forks the left half to the pool and computes the right half on this thread before
			// waiting on the left, so both halves run at once.
			leftTask.fork();
			List<BAMRegion> rightResult = rightTask.compute();
			List<BAMRegion> leftResult = leftTask.join();
			// Right-half regions are appended before left-half ones.
			retValue = Merge(rightResult, leftResult);
		}
		return retValue;
	}

	public SureSNPCallerParams getParams()
	{
		return params;
	}

	public void setParams(SureSNPCallerParams params)
	{
		this.params = params;
	}

	public boolean hasHMTag()
	{
		return hasHMTag;
	}

	public void setHasHMTag(boolean hasHMTag)
	{
		this.hasHMTag = hasHMTag;
	}

	// Reads a BED file and stores its intervals grouped by the first column
	protected void ReadBedFile(String filename) throws FileNotFoundException,
			IOException
	{
		// Any failure inside, including null or malformed lines, reaches the outer catch, which
		// prints it and rethrows it as an IOException.
		try{
		if (intervals == null)
		{
			intervals = new HashMap<String, List<IntervalList>>();
		}
		IntervalList tempInterval = new IntervalList(header);
		String line;
		String[] tokensOfLine;
		List<IntervalList> intervalList = new ArrayList<IntervalList>();
		try (BufferedReader br = new BufferedReader(new FileReader(filename));)
		{
			line = br.readLine();
			// Comment and blank lines are skipped only before the first data line; a file with
			// none reaches end of input, where the null line throws and is rethrown as an
			// IOException.
			while (line.startsWith("#") || line.trim().isEmpty())
			{
				line = br.readLine();
			}
			// The first data line's column count picks the parser for the whole file: 3 or 4
			// columns give plain intervals, 6 or more add strand and name, and 1, 2 or 5 throw
			// "invalid bed file".
			tokensOfLine = line.split("\t");
			String intervalID = tokensOfLine[0];
			boolean negative = true;
			int length = 0;

			switch (tokensOfLine.length)
			{
			case 3:
				// Consecutive lines whose first column matches case-insensitively form one
				// IntervalList, stored under the first line's spelling; a value that reappears
				// later gets a further list appended under its key.
				while (line != null)
				{
					while (line != null && tokensOfLine[0].equalsIgnoreCase(intervalID))
					{
						// BED starts are 0-based with exclusive ends, so adding 1 gives the
						// 1-based inclusive form; for example "chr1 99 200" becomes chr1:100-200.
						tempInterval.add(new Interval(tokensOfLine[0], Integer
								.parseInt(tokensOfLine[1]) + 1, Integer
								.parseInt(tokensOfLine[2])));

						line = br.readLine();
						if (line != null)
						{
							tokensOfLine = line.split("\t");
						}
						length++;
					}
					intervalList = new ArrayList<IntervalList>();
					try
					{
						intervalList = intervals.get(intervalID);
						if (intervalList == null)
						{
							intervalList = new ArrayList<IntervalList>();
						}
					} catch (Exception e)
					{
						// if no interval found, start with an empty list
						intervalList = new ArrayList<IntervalList>();
					}
					intervalList.add(tempInterval);
					intervals.put(intervalID, intervalList);
					tempInterval = new IntervalList(header);
					// After the last line tokensOfLine still holds the final row, but line is
					// null, so the outer loop ends.
					intervalID = tokensOfLine[0];
				}
				break;
			case 4:
				while (line != null)
				{
					while (line != null && tokensOfLine[0].equalsIgnoreCase(intervalID))
					{
						// The fourth column is not read, so 4-column files are stored exactly like
						// 3-column ones.
						tempInterval.add(new Interval(tokensOfLine[0], Integer
								.parseInt(tokensOfLine[1]) + 1, Integer
								.parseInt(tokensOfLine[2])));

						line = br.readLine();
						if (line != null)
						{
							tokensOfLine = line.split("\t");
						}
						length++;
					}
					intervalList = new ArrayList<IntervalList>();
					try
					{
						intervalList = intervals.get(intervalID);
						if (intervalList == null)
						{
							intervalList = new ArrayList<IntervalList>();
						}
					} catch (Exception e)
					{
						// if no interval found, start with an empty list
						intervalList = new ArrayList<IntervalList>();
					}
					intervalList.add(tempInterval);
					intervals.put(intervalID, intervalList);
					tempInterval = new IntervalList(header);
					intervalID = tokensOfLine[0];
				}
				break;

			case 6:
				while (line != null)
				{
					while (line != null && tokensOfLine[0].equalsIgnoreCase(intervalID))
					{
						// Each line's own strand column decides the strand of its interval.
						negative = !tokensOfLine[5].trim().equalsIgnoreCase("+");

						// Column 4 becomes the interval name; a later line with fewer than six
						// columns throws an index error that surfaces as an IOException.
						tempInterval.add(new Interval(tokensOfLine[0], Integer
								.parseInt(tokensOfLine[1]) + 1, Integer
								.parseInt(tokensOfLine[2]), negative,
								tokensOfLine[3]));

						line = br.readLine();
						if (line != null)
						{
							tokensOfLine = line.split("\t");
						}
					}

					intervalList = new ArrayList<IntervalList>();
					try
					{
						intervalList = intervals.get(intervalID);
						if (intervalList == null)
						{
							intervalList = new ArrayList<IntervalList>();
						}
					} catch (Exception e)
					{
						// if no interval found, start with an empty list
						intervalList = new ArrayList<IntervalList>();
					}
					intervalList.add(tempInterval);
					intervals.put(intervalID, intervalList);
					tempInterval = new IntervalList(header);
					intervalID = tokensOfLine[0];
				}

				break;

			// chr X 1419 5610 myo59155 . +
			default:
				// Seven or more columns are read like the 6-column case, with strand from column 6
				// and name from column 4; any extra columns are ignored.
				if (tokensOfLine.length > 6)
				{
					while (line != null)
					{
						while (line != null && tokensOfLine[0].equalsIgnoreCase(intervalID))
						{
							negative = !tokensOfLine[5].trim().equalsIgnoreCase("+");
							tokensOfLine = line.split("\t");
							tempInterval.add(new Interval(tokensOfLine[0],
									Integer.parseInt(tokensOfLine[1]) + 1, Integer
											.parseInt(tokensOfLine[2]),
									negative, tokensOfLine[3]));

							line = br.readLine();
							if (line != null)
							{
								tokensOfLine = line.split("\t");
							}
						}
						intervalList = new ArrayList<IntervalList>();
						try
						{
							intervalList = intervals.get(intervalID);
							if (intervalList == null)
							{
								intervalList = new ArrayList<IntervalList>();
							}
						} catch (Exception e)
						{
							// if no interval found, start with an empty list
							intervalList = new ArrayList<IntervalList>();
						}

						intervalList.add(tempInterval);
						intervals.put(intervalID, intervalList);
						tempInterval = new IntervalList(header);
						intervalID = tokensOfLine[0];
					}
					break;

				} else
				{
					throw new IOException("invalid bed file");
				}

			}

		}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// IOExceptions pass through unchanged; parse errors, index errors and null lines are
			// wrapped, so callers such as ConvertOutput see only IOException.
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}

	}

}
