/*
 * Classifies variants in each chunk as rare, common or suspect, running as a fork/join task. The
 * args constructor reads a folder of per-sample .call and .vcf files through ConvertOutput. That
 * fills candidateMap with candidate keys and rareMap with VCF entries, both keyed by chunk name.
 * compute splits the chunk list in halves, handing each child only its own chunks' map entries
 * plus the shared allEntries and varLogs, until one chunk remains. DoTask tags that chunk's
 * entries by quality and candidate label and writes a classified VCF into varLogs when common
 * entries exist. Merge then concatenates the returned entries up the tree.
 */
package com.telvizo.variants.Algorithms.tasks;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.util.IntervalList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RecursiveTask;

public class SnippetTask extends RecursiveTask<List<VcfEntry>> implements ISureCallTask<String[], List<VcfEntry>> 
{
	private static final long serialVersionUID = 5863462503139454260L;
	volatile int ACCEPTABLESIZE = 1;
	volatile int currentsize = -1;
	volatile int currentposition = 0;
	private SAMFileHeader header = new SAMFileHeader();
	private String[] args = null;
	/**
	 * Chunk names this task covers. DoTask reads only the first one, and all the maps are looked
	 * up by these names.
	 */
	private List<String> chunkNames = null;
	private String bamfilePath = null;
	/**
	 * Common entries for each chunk. The args constructor leaves this empty, so DoTask writes
	 * nothing unless setCommonMap supplies entries.
	 */
	private HashMap<String, List<VcfEntry>> commonMap = null;
	/**
	 * Entries loaded from the .vcf files, keyed by original chromosome name. DoTask replaces its
	 * chunk's list with the entries it keeps.
	 */
	private HashMap<String, List<VcfEntry>> rareMap = null;
	private String targetsPath = null;
	private String genome = null;
	private String outputFolder = null;
	private List<VcfEntry> allEntries = null;
	private List<String> candidates = null;
	/**
	 * Candidate keys from the .call files, keyed by the first space-separated field of each line.
	 * DoTask pairs them by index with rareMap's list for the same chunk.
	 */
	private HashMap<String, List<String>> candidateMap = null;
	private List<VcfEntry> consensusEntries = null;
	private List<VcfEntry> rareEntries = null;
	/**
	 * Folder of the input logs. It is also the prefix of each written file name, joined with no
	 * separator added.
	 */
	private String varLogs = null;
	public int getCurrentposition() {
		return currentposition;
	}

	public void setCurrentposition(int currentposition) {
		this.currentposition = currentposition;
	}

	public HashMap<String, List<VcfEntry>> getCommonMap() {
		return commonMap;
	}

	public void setCommonMap(HashMap<String, List<VcfEntry>> commonMap) {
		this.commonMap = commonMap;
	}

	public List<VcfEntry> getAllEntries() {
		return allEntries;
	}
	
	public void setAllEntries(List<VcfEntry> allEntries) {
		this.allEntries = allEntries;
	}
	
	public HashMap<String, List<String>> getCandidateMap() {
		return candidateMap;
	}
	
	public void setCandidateMap(HashMap<String, List<String>> candidateMap) {
		this.candidateMap = candidateMap;
	}

	public String getVarLogs() {
		return varLogs;
	}
	
	public void setVarLogs(String varLogs) {
		this.varLogs = varLogs;
	}

	/**
	 * candidates, candidateMap and rareMap must exist before ConvertOutput runs, because it adds
	 * into them. commonMap is created afterwards and starts empty.
	 */
	public SnippetTask(String[] args, List<String> chunks, IntervalList targets)
	{
		this.args = args;
		this.chunkNames  = chunks;
		this.candidates = new ArrayList<String>();
		this.candidateMap = new HashMap<String, List<String>>();
		this.rareMap = new HashMap<String, List<VcfEntry>>();
		this.allEntries = this.ConvertOutput(args);
		this.currentsize = this.chunkNames.size();
		
		this.consensusEntries = new ArrayList<VcfEntry>();
		this.rareEntries = new ArrayList<VcfEntry>();
		
		this.commonMap = new HashMap<String, List<VcfEntry>>();
	}

	/**
	 * Sets only args and chunks and leaves the maps null, so GetTaskSplit and DoTask need the maps
	 * set first.
	 */
	public SnippetTask(String[] args, List<String> chunks)
	{
		this.args = args;
		this.chunkNames  = chunks;
		this.currentsize = this.chunkNames.size();
	}
	
	/**
	 * Used for child tasks. GetTaskSplit assigns candidateMap, commonMap, allEntries and varLogs
	 * after construction.
	 */
	public SnippetTask(String bamfilePath, String targetsPath, String genome, String outputFolder, List<String> chunkNames, HashMap<String, List<VcfEntry>> rareMap)
	{
		this.bamfilePath = bamfilePath;
		this.targetsPath = targetsPath;
		this.genome = genome;
		this.chunkNames  = chunkNames;
		this.currentsize = this.chunkNames.size();
		this.outputFolder =  outputFolder;
		this.rareMap = rareMap;
	}

	public SAMFileHeader getHeader() {
		return header;
	}

	public void setHeader(SAMFileHeader header) {
		this.header = header;
	}

	public static void main(String[] args) 
	{

	}
	
	@Override
	public int GetTaskSize() 
	{
		return currentsize;
	}

	@Override
	public void SetTaskSize(int size) 
	{
        this.currentsize = size;
	}
	
	@Override
	public ISureCallAction<List<VcfEntry>> getSubAction(int size) 
	{
		return null;
	}

	@Override
	public void DoAction() 
	{
	}
	
	/**
	 * Writes the header, a newline, then each entry's toString on its own line, replacing any
	 * existing file.
	 */
	public void write(String filename, List<VcfEntry> commons, String header) throws IOException
	{
		BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
		int counter = 0;
		int successcounter = 0;
		boolean result = true;
		bw.write(header);
		bw.write("\n");
		for(VcfEntry var : commons)
		{
			bw.write(var.toString()+"\n");
			successcounter++;
		}
		bw.close();
	}
	@Override
	public List<ISureCallTask<String[], List<VcfEntry>>> GetSubTasks(int size) 
	{
		return null;
	}

	@Override
	public List<ISureCallTask<String[], List<VcfEntry>>> GetTaskSplit(int size)
	{
		List<ISureCallTask<String[], List<VcfEntry>>> tasks = new ArrayList<ISureCallTask<String[], List<VcfEntry>>>();
		// Splits by currentsize. The first child gets the first half rounded down, so 5 chunks
		// split into 2 and 3. Each child's maps hold only its own chunk names, and a name missing
		// from this task's map maps to null.
		if (currentsize > 1) 
		{
			List<String> firsthalf = new ArrayList<String>();
			List<String> secondhalf = new ArrayList<String>();
			int totalCH = currentsize;
			int half = totalCH / 2;

			firsthalf.addAll(this.chunkNames.subList(0, half));
			secondhalf.addAll(this.chunkNames.subList(half, this.chunkNames.size()));

			HashMap<String, List<VcfEntry>> firstrareMap = new HashMap<String, List<VcfEntry>>();
			HashMap<String, List<VcfEntry>> secondrareMap = new HashMap<String, List<VcfEntry>>();
			HashMap<String, List<VcfEntry>> firstcommonMap = new HashMap<String, List<VcfEntry>>();
			HashMap<String, List<VcfEntry>> secondcommonMap = new HashMap<String, List<VcfEntry>>();
			
			
			HashMap<String, List<String>> firstcandidateMap = new HashMap<String, List<String>>();
			HashMap<String, List<String>> secondcandidateMap = new HashMap<String, List<String>>();
			
			
			for(String chunk : firsthalf)
			{
				firstrareMap.put(chunk, this.rareMap.get(chunk));
				firstcommonMap.put(chunk, this.commonMap.get(chunk));
				firstcandidateMap.put(chunk, this.candidateMap.get(chunk));
			}
			
			for(String chunk: secondhalf)
			{
				secondrareMap.put(chunk, this.rareMap.get(chunk));
				secondcommonMap.put(chunk, this.commonMap.get(chunk));
				secondcandidateMap.put(chunk, this.candidateMap.get(chunk));
			}
			
			SnippetTask t1 = new SnippetTask(this.bamfilePath,this.targetsPath, this.genome, this.outputFolder, firsthalf, firstrareMap);		
			SnippetTask t2 = new SnippetTask(this.bamfilePath,this.targetsPath, this.genome, this.outputFolder, secondhalf, secondrareMap);	
			
			t1.setCommonMap(firstcommonMap);
			t1.setCandidateMap(firstcandidateMap);
			// allEntries is passed to every child as the same list, not divided.
			t1.setAllEntries(this.allEntries);
			t1.varLogs = this.varLogs;
			
			t2.setCommonMap(secondcommonMap);
			t2.setCandidateMap(secondcandidateMap);
			t2.setAllEntries(this.allEntries);
			t2.varLogs = this.varLogs;
			tasks.add(t1);
			tasks.add(t2);
		}
		else if (currentsize == 1)
		{
			// A single chunk yields one child that gets its own maps holding that chunk's entries.
			List<String> input = new ArrayList<String>();
			input.addAll(this.chunkNames);
			HashMap<String, List<VcfEntry>> firstrareMap = new HashMap<String, List<VcfEntry>>();
			HashMap<String, List<VcfEntry>> firstcommonMap = new HashMap<String, List<VcfEntry>>();	
			HashMap<String, List<String>> firstcandidateMap = new HashMap<String, List<String>>();
			for(String chunk : input)
			{
				firstrareMap.put(chunk, this.rareMap.get(chunk));
				firstcommonMap.put(chunk, this.commonMap.get(chunk));
				firstcandidateMap.put(chunk, this.candidateMap.get(chunk));
			}		
			SnippetTask t3 = new SnippetTask(this.bamfilePath,this.targetsPath, this.genome, this.outputFolder, input, firstrareMap);
			t3.setCandidateMap(firstcandidateMap);
			t3.setCommonMap(firstcommonMap);
			t3.setAllEntries(this.allEntries);
			t3.varLogs = this.varLogs;
			tasks.add(t3);
		}
		return tasks;
	}

	@Override
	public List<ISureCallTask<String[], List<VcfEntry>>> GetTasksOfSize(
			int tasksize, int actionsize)
	{
		return null;
	}

	/**
	 * Combines both subresults into one new list. A null subresult is skipped.
	 */
	@Override
	public List<VcfEntry> Merge(List<VcfEntry> subRoutputs1,
			List<VcfEntry> subRoutputs2) 
	{
		List<VcfEntry> merged = new ArrayList<VcfEntry>();
		if (subRoutputs1 != null) merged.addAll(subRoutputs1);
		if (subRoutputs2 != null) merged.addAll(subRoutputs2);
		return merged;
	}

	@Override
	public List<VcfEntry> DoTask()
	{
		// A leaf handles only its first chunk name.
		String chunkName = this.chunkNames.get(0);
		List<VcfEntry> commons = this.commonMap.get(chunkName);
		List<VcfEntry> rares = this.rareMap.get(chunkName);
		List<String> candidates = this.candidateMap.get(chunkName);
		List<VcfEntry> realRares = new ArrayList<VcfEntry>();
		List<VcfEntry> results = new ArrayList<VcfEntry>();
		// Rare entries are classified only when both lists exist and have equal length, because
		// they are paired by index.
		if(rares != null && candidates != null)
		{
			if(rares.size() == candidates.size())
			{
				for(int index = 0; index < rares.size(); index++)
				{
					String candidate = candidates.get(index);
					// The label is the candidate's last tab field, which ConvertOutput took from
					// the last ';' field of the .call line. For example, a candidate ending in
					// "x:low" splits into two parts with "low" in the second, so it takes the low
					// branch.
					String[] tmps = candidate.split("\t");
					String last = tmps[tmps.length-1];
					String[] lasts = last.split(":");
					//classify
					if(lasts != null && lasts.length == 2 && lasts[1].indexOf("low")!=-1)
					{
						// Low label: quality above 2 and below 1000 is tagged rare, and above 1000
						// is tagged suspect. So 500 is rare and 1500 is suspect, while 2 or
						// exactly 1000 gets no tag but is still kept.
						VcfEntry var = rares.get(index);
						double quality = var.getQuality();
						if(quality > 2 && quality < 1000)
						{
							var.addInfo("occurence", "rare");
						}
						else if(quality > 1000)
						{
							var.addInfo("occurence", "suspect");
						}
						realRares.add(var);
					}
					else if(lasts != null && lasts.length == 2)
					{
						// Any other two-part label uses a higher floor: above 20 and below 1000 is
						// common, and above 1000 is suspect, so 15 is kept untagged. A label that
						// does not split into exactly two parts drops the entry.
						VcfEntry var =  rares.get(index);
						double quality = var.getQuality();
						if(quality > 20 && quality < 1000)
						{
							var.addInfo("occurence", "common");
						}
						else if(quality > 1000)
						{
							var.addInfo("occurence", "suspect");
						}
						
						realRares.add(var);
					}
				}
				// The chunk's rareMap list now holds only the kept entries, with their tags.
				this.rareMap.put(chunkName, realRares);
				String filename = this.varLogs+chunkName+"classified.vcf";
			}
			// This runs even when the sizes differ; realRares is then empty, so no rare entries
			// are returned.
			results.addAll(realRares);
		}
		
		if(commons != null)
		{
			// The header comes from the first common entry's iterator after the occurence INFO
			// line is added, so the written file declares the tag. An empty commons list throws
			// here, and compute turns that into a null result.
			VcfFileIterator vcfFileIterator = commons.get(0).getVcfFileIterator();
			this.addHeader(vcfFileIterator);
			String header = vcfFileIterator.getHeader();
			for(VcfEntry common: commons)
			{
				common.addInfo("occurence", "common");
			}
			
			// commons is the list stored in commonMap, so tagging, appending and sorting change it
			// in place.
			commons.addAll(results);
			Collections.sort(commons);
			// For example, varLogs "/logs/" and chunk "chr1" give /logs/chr1classified.vcf. A
			// write failure is printed, and the entries are still returned.
			String filename = this.varLogs+chunkName+"classified.vcf";
			try 
			{
				 this.write(filename, commons, header);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			// commons now holds realRares too, so its contents replace results as the returned list.
			results = new ArrayList<VcfEntry>(commons);
		}
		return results;
	}	
	
	protected void addHeader(VcfFileIterator vcfFileIterator)
	{
		// Number=A declares one value per alternate allele, as the VCF format defines it.
		vcfFileIterator.addHeader("##INFO=<ID=occurence,Number=A,Type=String,Description=\"Rare or common variant\">");
	}
	
	@Override
	public String[] ConvertInput(List<VcfEntry> output)
	{
		return null;
	}
	
	/**
	 * Reads args as the BAM path, the targets path, the genome and the varLogs folder, in that
	 * order. It scans varLogs for files whose name contains the BAM name up to the first dot.
	 * Lines in ".call" files are split on ";". The first three space-separated fields plus the
	 * last ";" field form the candidate key, and lines are stored under the first field. Reading
	 * stops at the first empty line. Entries from ".vcf" files go into rareMap under their
	 * original chromosome name. An exception outside the reading of a ".vcf" file is passed on.
	 */
	@Override
	public List<VcfEntry> ConvertOutput(String[] input)
	{
		try
		{

			this.outputFolder = new File(input[0]).getParent();
			this.allEntries = new ArrayList<VcfEntry>();
			this.bamfilePath = input[0];
			this.targetsPath = input[1];
			this.genome = input[2];
			this.varLogs = input[3];
			File varlog = new File(varLogs);
			// listFiles returns null when varLogs is not a readable directory. The loop then
			// throws, and the outer catch rethrows.
			File[] files = varlog.listFiles();
			String bamname = new File(this.bamfilePath).getName();
			// This throws if the BAM file name has no dot, and the outer catch passes it on.
			String bamprefix = bamname.substring(0, bamname.indexOf("."));
			// For example, Sample.sorted.bam gives the prefix Sample, so every file whose name
			// contains Sample is scanned.
			for(File f : files)
			{
				if(f.getName().indexOf(bamprefix)!=-1)
				{
					if(f.getName().endsWith(".call"))
					{
						try (BufferedReader br = new BufferedReader(new FileReader(f.getAbsolutePath())))
						{
							String line = br.readLine();
							while(line != null && (!line.isEmpty()))
							{
								String[] tmp = line.split(";");	
								if(tmp != null && tmp.length != 0 )
								{
									String ch = tmp[0];
									// The first ';' field needs at least three space-separated
									// words, or indexing throws and the whole read fails. For
									// example, "chr1 100 A;q;x:low" gives the key chr1, 100, A and
									// x:low joined by tabs, stored under chr1.
									String[] keyFields = ch.split(" ");
									String key = keyFields[0]+"\t"+keyFields[1]+"\t"+keyFields[2]+"\t"+tmp[tmp.length-1];
									List<String> arraylist = this.candidateMap.get(keyFields[0]);
									if(arraylist == null || arraylist.isEmpty())
									{
										arraylist = new ArrayList<String>();
									}
									// Each key also goes into the flat candidates list, in read
									// order across files.
									candidates.add(key);
									arraylist.add(key);
									this.candidateMap.put(keyFields[0], arraylist);
								}
								line = br.readLine();
							}
						}
					}
					else if(f.getName().endsWith(".vcf"))	
					{
						List<VcfEntry> entries = null;
						boolean hasReference = false;
						File vcf = new File(f.getAbsolutePath());
						if(vcf.exists())
						{
							try
							{
								// A .vcf that fails to load adds nothing, and scanning continues
								// with the next file.
								VcfFileIterator vcffile = new VcfFileIterator(f.getAbsolutePath());
								entries = vcffile.load();

								if(entries != null && (!entries.isEmpty()))
								{
									hasReference = true;
								}
								if(hasReference)
								{
									for(VcfEntry entry : entries)
									{
										// Entries are grouped by original chromosome name, which
										// must match a chunk name for DoTask to pair them with
										// candidates.
										String currentChunk = entry.getChromosomeNameOri();
										List<VcfEntry> rares =  new ArrayList<VcfEntry>();
										try
										{
											rares = this.rareMap.get(currentChunk);
											if (rares == null) {
												rares = new ArrayList<VcfEntry>();
											}
										}
										catch(Exception e)
										{
											rares = new ArrayList<VcfEntry>();
										}
										rares.add(entry);
										this.rareMap.put(currentChunk, rares);
									}
								}
							}
							catch(Exception e)
							{
							} 
						} 
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Returns allEntries as newly created above; the loaded data is held in candidates,
		// candidateMap and rareMap.
		return this.allEntries;
	}
	
	@Override
	protected List<VcfEntry> compute() 
	{
		List<VcfEntry> output = null;
		// A single chunk runs DoTask. An exception is printed and gives null, which Merge skips.
		if (this.GetTaskSize() <= this.ACCEPTABLESIZE) 
		{
			try 
			{
		        output = DoTask();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				output = null;
			}
		} 
		else 
		{
			// Forks the left child, computes the right child in this thread, then joins. Merge
			// places the right results before the left.
			List<ISureCallTask<String[], List<VcfEntry>>> tasks = GetTaskSplit(this.GetTaskSize());
			SnippetTask LeftTask = (SnippetTask) tasks.get(0);
			SnippetTask RightTask = (SnippetTask) tasks.get(1);
			LeftTask.fork();
			List<VcfEntry> RightOutPut = RightTask.compute();
			List<VcfEntry> LeftOutPut = LeftTask.join();
			output = Merge(RightOutPut, LeftOutPut);	
		}
		return output;
	}
	
	/**
	 * Matches files whose name contains the BAM name up to its last dot, ignoring case; for
	 * example, Sample.sorted.bam accepts sample.sorted.vcf. A name with no dot makes the
	 * constructor throw.
	 */
	class BamFileFilter implements FileFilter
	{
		private String name = null;
		public BamFileFilter(String bam)
		{
			this.name= bam.substring(0, bam.lastIndexOf("."));
		}
		
		@Override
		public boolean accept(File pathname) {
			if(pathname.getName().toLowerCase().indexOf(this.name.toLowerCase())!=-1)
			{
				return true;
			}
			else
				return false;
		}
	}
}
