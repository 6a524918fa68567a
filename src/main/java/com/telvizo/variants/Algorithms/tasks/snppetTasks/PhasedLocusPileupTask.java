/*
 * Builds one pileup per locus from an indexed BAM file in parallel on a fork/join pool, writing
 * each result into a caller-supplied array at the locus's own index. Each task covers an inclusive
 * index range. A range wider than the chunk width is split into two forked subtasks. A narrower
 * range is processed directly. Every task registers with a shared Phaser in its constructor, and
 * only the root task, which spans the whole array, waits for all others to arrive. The first
 * exception recorded by any leaf in the shared failure reference is then rethrown, so callers get
 * either the filled array or an exception.
 */
package com.telvizo.variants.Algorithms.tasks.snppetTasks;

import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entities.pileup.LocusPileup;
import com.telvizo.mutation.entityhandlers.SureCallSamReader;
import com.telvizo.variants.Algorithms.snppets.SnppetsFilter;
import com.telvizo.variants.Algorithms.tasks.PhasedTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Phaser;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public class PhasedLocusPileupTask extends PhasedTask<LocusPileup[]>{
	private static final long serialVersionUID = -4723674011493000490L;
	/**
	 * Only the file paths are kept, and each leaf opens its own reader from them, so no reader is
	 * shared between threads.
	 */
	private File bamFile;
	private File baiFile;
	private final Locus [] loc;
	/**
	 * Chunk width set by decideChunk from this task's own range: above it the task splits,
	 * otherwise it handles left..min(left+process, right).
	 */
	protected int process=0;
	/**
	 * Shared output array, indexed like loc; every task in one tree holds the same array and
	 * writes only its own indexes.
	 */
	private LocusPileup[] pileups;
	private int mapQual=0;
	private int baseQual=0;
	private ReferenceSequence ref=null;
	private boolean baq;
	private int readDepthFilter;
	/**
	 * The default of -1 leaves the read filter off, because process applies it only when this
	 * value is above 1.
	 */
	private int haloBarcodeFilter=-1;
	protected int altReadsFilter=10;
	/**
	 * The root creates this reference, and compute hands it to every subtask, so a leaf's
	 * exception reaches the root.
	 */
	private AtomicReference<Exception> failure=new AtomicReference<>();
	
	public LocusPileup[] getPileups() {
		return pileups;
	}
	public void setPileups(LocusPileup[] pileups) {
		this.pileups = pileups;
	}
	public int getAltReadsFilter() {
		return altReadsFilter;
	}
	public void setAltReadsFilter(int altReadsFilter) {
		this.altReadsFilter = altReadsFilter;
	}
	public int getHaloBarcodeFilter() {
		return haloBarcodeFilter;
	}
	public void setHaloBarcodeFilter(int haloBarcodeFilter) {
		this.haloBarcodeFilter = haloBarcodeFilter;
	}
	public PhasedLocusPileupTask(Locus [] loc,File bamFile,File baiFile,Phaser phaser,int mapQual,int baseQual,LocusPileup[] pileups,int readDepthFilter,ReferenceSequence ref,boolean baq)
	{
		this(0,loc.length-1,phaser,loc,bamFile,baiFile,pileups,mapQual,baseQual,readDepthFilter, ref, baq);
		this.pileups=pileups;
		this.mapQual=mapQual;
		this.baseQual=baseQual;
		this.baq=baq;
	}
	
	public PhasedLocusPileupTask(Locus [] loc,SureCallSamReader reader,Phaser phaser,int mapQual,int baseQual,LocusPileup[] pileups,int readDepthFilter,ReferenceSequence ref,boolean baq)
	{
		this(0,loc.length-1,phaser,loc,reader,pileups,mapQual,baseQual,readDepthFilter, ref, baq);
		this.pileups=pileups;
		this.mapQual=mapQual;
		this.baseQual=baseQual;
		this.baq=baq;
	}
	protected PhasedLocusPileupTask(int start, int end,Phaser phaser,Locus [] loc,SureCallSamReader reader,LocusPileup[] pileups, int mapQual,int baseQual,int readDepthFilter,ReferenceSequence ref,boolean baq)
	{
		super(start, end,phaser);
		// Only the reader's file and index paths are copied; the reader object itself is not kept
		// by the task.
		bamFile=reader.getFile();
		baiFile=reader.getIndexFile();
		this.loc=loc;
		this.pileups=pileups;
		// Each task registers before its parent arrives, and a child registers its own children
		// before arriving, so the phase cannot advance until the whole tree has arrived.
		this.phaser.register();
		this.mapQual=mapQual;
		this.baseQual=baseQual;
		this.ref=ref;
		this.baq=baq;
		this.readDepthFilter=readDepthFilter;
		process=decideChunk();
	}
	
	protected PhasedLocusPileupTask (int start, int end,Phaser phaser,Locus [] loc,File bamFile,File baiFile,LocusPileup[] pileups, int mapQual,int baseQual,int readDepthFilter,ReferenceSequence ref,boolean baq)
	{
		super(start, end,phaser);
		this.loc=loc;
		this.pileups=pileups;
		this.phaser.register();
		this.mapQual=mapQual;
		this.baseQual=baseQual;
		this.ref=ref;
		this.baq=baq;
		this.readDepthFilter=readDepthFilter;
		process=decideChunk();
		
		this.bamFile=bamFile;
		this.baiFile=baiFile;
		
	}
	
	// chunk size grows with the number of loci to keep the task count bounded
	private int decideChunk()
	{
		int process=0;
		// For 50,000 loci at the root, (49999)/1000 = 49, so the width is 100; for 5,000 loci,
		// 4999/100 = 49, so the width is 50.
		if (loc.length>10000)
			process=Math.max(100, (right-left)/1000);
		else
			process=Math.max(50, (right-left)/100);
		return process;
	}
	@Override
	protected LocusPileup[] compute() {
		// Splits into [left, left+process] and [left+process+1, right], so each index is processed
		// by one half.
		if(right-left>process)
	    	{
	    		PhasedLocusPileupTask l = null;
				// Both halves are forked and never joined; their results land in the shared array,
				// and the root learns they are done through the phaser.
				try {
					l = new PhasedLocusPileupTask(left,left+process,phaser,loc,bamFile,baiFile,this.pileups,mapQual,baseQual,readDepthFilter, ref, baq);
					PhasedLocusPileupTask r = new PhasedLocusPileupTask(left+process+1, right,phaser, loc,bamFile,baiFile,this.pileups, mapQual, baseQual,readDepthFilter, ref, baq);
					// The filter settings are not constructor arguments, so they are copied by
					// hand; without this, subtasks would use the defaults -1 and 10.
					l.setHaloBarcodeFilter(haloBarcodeFilter);
					r.setHaloBarcodeFilter(haloBarcodeFilter);
					l.setAltReadsFilter(altReadsFilter);
					r.setAltReadsFilter(altReadsFilter);
					l.failure=failure;
					r.failure=failure;
					l.fork();
					r.fork();
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
			else
	    	{
	    	   process();
	    	}
			  
			 if(isRoot())
		    	{
		    		// the root waits until every registered subtask has arrived
		    		phaser.arriveAndAwaitAdvance();
		    		if(failure.get()!=null)
		    			throw new RuntimeException(failure.get());
		    		
		    		return this.pileups;
					
		    	}
		    	else
		    	{
			    	phaser.arriveAndDeregister();
			    	left+=process;
			    	return this.pileups;
		    	}
	}
	
	private LocusPileup[] process()
	{
		// lastIndex is inclusive; the loop below runs lastIndex-left+1 times.
		int lastIndex = Math.min(left+process, right);
		
		try{
			// A new reader per leaf, closed after all of this leaf's loci are queried.
			SureCallSamReader sr = new SureCallSamReader(bamFile, baiFile, false);
		if(lastIndex-left==0)
		{
			List reads=sr.query(loc[left], false);
			// Reads are filtered only when the halo barcode setting is above 1.
			if (getHaloBarcodeFilter()>1)
			{ 
				try{
					// Any exception thrown while filtering is swallowed, and the unfiltered reads
					// are kept.
					List temp = (List) reads.stream().filter(SnppetsFilter.filter).collect(Collectors.toList());
					if(temp!=null)
						reads=temp;
				}catch(Exception e){}
			}
			// A null or empty query result becomes an empty list, so a pileup is still built and
			// stored for a locus with no reads.
			if (reads==null  || reads.isEmpty())
				reads = new ArrayList<>();
			LocusPileup lp=null;
	    	LocusPileup p= new LocusPileup(loc[left],reads, 0, baseQual,readDepthFilter,altReadsFilter, ref,baq);
	    	if(p!=null)
	    		pileups[left]=p;
		}
		else{
    	for(int i=0;i<=lastIndex-left;i++)
    		{
    			List reads=null;
    					reads= sr.query(loc[left+i],false);
    					if (getHaloBarcodeFilter()>1)
    			    	 { 
    			    		 try{
    			    		 List temp = (List) reads.stream().filter(SnppetsFilter.filter).collect(Collectors.toList());
    			    		 if(temp!=null)
    			    			 reads=temp;
    			    		 }catch(Exception e){}
    			    		 
    			    	 }
    					if (reads==null  || reads.isEmpty())
    						reads = new ArrayList<>();
    				LocusPileup lp=null;
    		    	LocusPileup p= new LocusPileup(loc[left+i],reads, 0, baseQual,readDepthFilter,altReadsFilter, ref,baq);
    		    	if(p!=null)
    		    		{
    		    			pileups[left+i]=p;
    		    		}
    		    	reads=new ArrayList<>();
    		   }
		}
    	sr.close();
		}
		catch(Exception e)
		{
			System.out.println(left + " " + this.process+ " " + loc.length + " " + lastIndex);
			e.printStackTrace();
			// compareAndSet keeps only the first failure; the root rethrows it after every task
			// has arrived.
			failure.compareAndSet(null, e);
			return null;
		}
		return pileups;
	}
	
	public static void main(String[] args)
	{
	}
	@Override
	protected
	boolean isRoot() {
		// Only the public constructors create a task spanning 0..loc.length-1; subtask ranges are
		// always strictly smaller, so just one task per tree is the root.
		if(left==0 && right==loc.length-1)
		{
			return true;
		}
		else
			return false;
	}

}
