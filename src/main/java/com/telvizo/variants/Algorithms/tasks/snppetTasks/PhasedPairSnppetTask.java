/*
 * Calls variants for paired samples over an array of loci on a fork/join pool. The index range is
 * split recursively, and each leaf reads pileups for its chunk from two sample files, pairs them
 * per locus, and runs PairCaller on each pair. The resulting Locus is written back into the shared
 * loci array at its own index. Subtasks are run with the pool's invoke, which waits for each to
 * finish, and every task registers with the shared Phaser. The root arrives and waits, while the
 * others arrive and deregister, so the root returns the array only after all chunks are called.
 */
package com.telvizo.variants.Algorithms.tasks.snppetTasks;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.mutation.application.SureCallFJPool;
import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entities.pileup.LocusPairPileup;
import com.telvizo.mutation.entities.pileup.LocusPileup;
import com.telvizo.mutation.entityhandlers.SingleSampleFileReader;
import com.telvizo.variants.Algorithms.factory.SequenceFactory;
import com.telvizo.variants.Algorithms.snppets.PairCaller;
import com.telvizo.variants.Algorithms.snppets.SnppetsFilter;
import com.telvizo.variants.Algorithms.tasks.PhasedTask;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Phaser;

public class PhasedPairSnppetTask extends PhasedTask<Locus[]>{
	private static final long serialVersionUID = 2594211077278074469L;
	protected Locus[] loci=null;
	protected String[] files=null;
	protected String[] indexfiles=null;
	protected int mapqual=0;
	protected int basequal=0;
	/**
	 * Passed through to PairCaller unchanged for each locus.
	 */
	protected int [] minTum={0,0};
	protected float minAltFreq=(float) 0.10;
	protected float threshold=(float) 0.10;
	protected ReferenceSequence ref=null;
	protected boolean isBaq;
	protected SnppetsFilter filters=null;
	/**
	 * Split width: a range with right-left above it splits, otherwise the whole range is one chunk
	 * of at most process+1 loci.
	 */
	protected final int process;
	protected boolean callIndel=false;
	public Locus[] getLoci() {
		return loci;
	}
	public void setLoci(Locus[] loci) {
		this.loci = loci;
	}
	
	public boolean isBaq() {
		return isBaq;
	}

	public void setBaq(boolean isBaq) {
		this.isBaq = isBaq;
	}



	public PhasedPairSnppetTask(Phaser phaser,Locus[] loci,String files[],String[] indexfiles,int process,int mapqual,int basequal,int[] minTum, SnppetsFilter filters,ReferenceSequence ref,boolean isBaq,boolean callIndel){
		
		this(0,loci.length-1,phaser,loci,files,indexfiles,process,mapqual,basequal,minTum, filters,ref,isBaq,callIndel);
		
	}
	
	protected PhasedPairSnppetTask(int start, int end,Phaser phaser,Locus[] loci,String files[],String[] indexfiles,int process,int mapqual,int basequal,int[] minTum, SnppetsFilter filters,ReferenceSequence ref,boolean isBaq,boolean callIndel)
	{
		super(start, end,phaser);
		this.loci=loci;
		this.files=files;
		this.process=process;
		this.indexfiles=indexfiles;
		// mapqual is taken from filters.minReadQuality, not from the mapqual argument, so filters
		// is dereferenced in every constructor call.
		this.mapqual=filters.minReadQuality;
		this.basequal=basequal;
		this.minTum=minTum;
		this.ref=ref;
		this.isBaq=isBaq;
		this.filters=filters;
		this.callIndel=callIndel;
		this.phaser.register();
	}
	public static void main (String args[])
	{
		String[] files = new String[2];
		files[0] = "E:\\cancerdata\\FASTqCustomCancerPanel\\1_AAACATCG_Sorted_13Oct2013_10_21_58_93.bam";
		files[1] = "C:\\Users\\user1\\callers\\TumorNormal\\Bam\\Normal123_RGSortedD10_reHeader_Sorted_17Oct2013_13_19_34_850.bam";
		String[] indexfiles = new String[2];
		indexfiles[0] = "E:\\cancerdata\\FASTqCustomCancerPanel\\1_AAACATCG_Sorted_13Oct2013_10_21_58_93.bam.bai";
		indexfiles[1] = "C:\\Users\\user1\\callers\\TumorNormal\\Bam\\Normal123_RGSortedD10_reHeader_Sorted_17Oct2013_13_19_34_850.bam.bai";
		
		String path=("C:\\agilent\\Agilent_SureCall_2.0.0.9\\Server\\CommonStorage\\gprdesigns\\GPRDesign13812815321041528031707\\72-1.covered.bed");

		Locus l=new Locus("chr1",1, 27023446,27089020);
		Locus l1 = new Locus("chr1",1,2444296,2444508);
				Locus l2 = new Locus ("chr1",1,2445410,2445558);
				Locus l3 = new Locus ("chr1",1,2446970,2447186);
				Locus l4 = new Locus ("chr1",1,2449572,2449733);
		Locus[] loc=new Locus[]{l,l1,l2};
		
		String out2 = "C:\\Users\\user1\\test2.vcf";
		String path1 = "C:\\agilent\\Agilent_SureCall_2.0.0.10\\Server\\CommonStorage\\GenomeReferences\\hg19\\hg19\\hg19.fasta";
		ReferenceSequence ref=null;
		try{ref=SequenceFactory.MakeReference(path1);
		}catch(IOException e){e.printStackTrace();}
		
		try{
		BufferedWriter wr = new BufferedWriter(new FileWriter(out2));
		wr.write("\n");
		wr.close();
		// Sample run over three loci with a split width of 1, zero qualities, tumour minimums of 0
		// and no filter object, writing the VCF entries of every locus that reports variants.
		PhasedPairSnppetTask task = new PhasedPairSnppetTask(new Phaser(),loc,files,indexfiles,1,0,0,new int[]{0,0}, null,ref,false,false);
		SureCallFJPool.GetFJPool().invoke(task);
		loc=task.getLoci();
		List<VcfEntry> ents = new ArrayList<VcfEntry>();
		wr = new BufferedWriter(new FileWriter(out2));
		for(Locus loci:loc)
		{
			if(loci.HasVariants())
			{	try{
				ents = loci.getVCFEntries(out2);
				System.out.println("model");
				for(VcfEntry ent:ents)
				{wr.write(ent.toString()+"\n");
				System.out.println(ent.toString());}
				System.out.println("written");
				}catch(Exception e1){System.out.println("error1");e1.printStackTrace();}
			}
		}
		wr.close();
		System.out.println("done");
	}catch(Exception e){e.printStackTrace();System.out.println("error");}
		
	}
	
	
	@Override
	protected Locus[] compute() {
		if(right-left>process)
    	{
    		
    	   PhasedPairSnppetTask l=new PhasedPairSnppetTask(left,left+process,phaser,loci,files,indexfiles,process,mapqual,basequal,minTum, filters,ref,isBaq,callIndel);
    	   
    	   PhasedPairSnppetTask r = new PhasedPairSnppetTask(left+process+1, right,phaser,loci,files,indexfiles,process,mapqual,basequal,minTum, filters,ref,isBaq,callIndel);
    	   
    	   // Each invoke returns only after its subtask completes, so the left half finishes
    	   // before the right half starts. For 3 loci with process 1, the root 0..2 splits into
    	   // the leaves [0,1] and [2,2].
    	   SureCallFJPool.GetFJPool().invoke(l);
    	   SureCallFJPool.GetFJPool().invoke(r);
    	}
		else
    	{
			
    	   // process returns the shared loci array itself, so this assignment keeps the same array
    	   // the whole tree writes into.
    	   this.loci=process();
    	   
    	}
		  
		 if(isRoot())
	    	{
	    		phaser.arriveAndAwaitAdvance();
	    		return this.loci;
	    	}
	    	else
	    	{	
		    	phaser.arriveAndDeregister();
		    	left+=process;
		    	return this.loci;
	    	}
	}

	@Override
	protected boolean isRoot() {
		// True for the task spanning length-1 indexes, and also for any range with a bound past
		// the last index.
		if((right-left)==(loci.length-1) || (right>(loci.length-1) || (left)>(loci.length-1))){
			return true;
		}
		else
			return false;
	}
	
	protected Locus [] process()
	{
		// Copies this chunk's loci into a local array, so position i in tl matches loci[left+i].
		Locus [] tl = new Locus[right-this.left+1];
		for(int i=this.left;i<=right;i++)
			{tl[(i-this.left)]=loci[i];}
		
		SingleSampleFileReader ss0=null,ss1=null;
		
		try{
			ss0=new SingleSampleFileReader(files[0],indexfiles[0],ref,filters);
			ss1=new SingleSampleFileReader(files[1],indexfiles[1],ref,filters);
			
			LocusPileup[] t=ss0.queryPileupFromFiles(tl,isBaq);           //getting the piles for current chunk in hand
			LocusPileup[] n=ss1.queryPileupFromFiles(tl,isBaq);           //getting the piles for current chunk in hand
			
			// If either sample yields no pileups, the chunk's loci stay as they were, and the
			// finally block still closes both readers.
			if(t==null || t.length==0 || n==null || n.length==0)
			{
				return this.loci;
			}
				
			else{
			// Pairs pileups by position up to the shorter array. A locus whose pileup is null on
			// either side keeps its array entry unchanged.
			int min = Math.min(t.length, n.length);
			for(int i=0;i<min;i++)
			{
				if(t[i]!=null && n[i]!=null){
				LocusPairPileup p=new LocusPairPileup(t[i],n[i]);		//getting the pair pile from pile
				
				if(p!=null){
				// The called locus replaces the entry at its absolute index, left+i.
				loci[this.left+i]=getVariants(tl[i], p);
					p.free();
				}
			
			}
			
			}
			
			// The readers are closed here when both samples return pileups, otherwise in the finally block.
			ss0.close();
			ss1.close();
			}
			t=null;
			n=null;
			// Nulling the readers after the explicit close keeps the finally block from closing
			// them a second time.
			ss0=null;
			ss1=null;			
			System.out.println("processed from:"+this.left+"to:"+this.right);
}catch(Exception e)
		{
			e.printStackTrace();
			// Rethrown unchecked, so the failure surfaces from the pool's invoke in the parent.
			throw new RuntimeException(e);
		}
		finally
		{
			try{ if(ss0!=null) ss0.close(); }catch(Exception e2){e2.printStackTrace();}
			try{ if(ss1!=null) ss1.close(); }catch(Exception e2){e2.printStackTrace();}
		}
		ss0=null;
		ss1=null;
		return this.loci;
		
	}
	
	protected Locus getVariants(Locus l,LocusPairPileup p)               //returns the locus with populated variant
	{

		try{
		// The caller is built from the pair pileup, minAltFreq and threshold (both 0.10), minTum
		// and two fixed constants.
		PairCaller caller=new PairCaller(p,minAltFreq,minTum,threshold,(float)0.001,5f);
		
		caller.setFilter(filters);
		l=caller.callPair(l);
		
		}catch(Exception e){e.printStackTrace();}
		
		// If calling throws, the exception is printed and the input locus is returned unchanged,
		// so one bad locus does not stop the chunk.
		return l;
		
	}
	
}
