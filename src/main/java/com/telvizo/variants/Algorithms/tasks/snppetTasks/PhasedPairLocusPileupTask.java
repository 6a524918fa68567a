/*
 * Builds a combined pileup for a single locus from two indexed readers, files[0] and files[1], on
 * a fork/join pool, with the same Phaser arrival scheme as the other phased tasks. The public
 * constructor gives the root the range 0..1, so with a process value of 1 or more the root does
 * not split and queries both readers itself. The result is kept in the pileups field and returned
 * by compute.
 */
package com.telvizo.variants.Algorithms.tasks.snppetTasks;

import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entities.pileup.LocusPairPileup;
import com.telvizo.mutation.entityhandlers.SureCallSamReader;
import com.telvizo.variants.Algorithms.tasks.PhasedTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Phaser;

public class PhasedPairLocusPileupTask extends PhasedTask<LocusPairPileup> {
	private static final long serialVersionUID = -8336071647313166995L;
	/**
	 * Exactly two readers are used, index 0 and index 1, each queried for the same locus.
	 */
	protected final SureCallSamReader[] files;
	protected final Locus loci;
	/**
	 * Split width: compute splits only when right-left exceeds it, which at the root means a value
	 * below 1.
	 */
	private final int process;
	private LocusPairPileup pileups;
	private int mapQual=0;
	private int baseQual=0;
	private ReferenceSequence ref=null;
	private boolean baq;
	private int readDepthFilter;
	
	public LocusPairPileup getPileups() {
		return pileups;
	}
	public void setPileups(LocusPairPileup pileups) {
		this.pileups = pileups;
	}
   public PhasedPairLocusPileupTask(Locus loc,SureCallSamReader [] reader,Phaser phaser,int mapQual,int baseQual,LocusPairPileup pileups,int readDepthFilter,ReferenceSequence ref,boolean baq,int process)
   {
	   this(0,1,phaser,loc,reader,pileups,mapQual,baseQual,readDepthFilter,ref,baq, process);
	   this.pileups=pileups;
	   this.mapQual=mapQual;
	   this.baseQual=baseQual;
	   this.baq=baq;	   
   }
   protected PhasedPairLocusPileupTask(int start, int end,Phaser phaser,Locus loc,SureCallSamReader[] files,LocusPairPileup pileups, int mapQual,int baseQual,int readDepthFilter,ReferenceSequence ref,boolean baq, int process)
	{
		super(start, end,phaser);
		this.files=files;
		this.loci=loc;
		this.pileups=pileups;
		this.phaser.register();
		this.mapQual=mapQual;
		this.baseQual=baseQual;
		this.process= process;
		this.ref=ref;
		this.baq=baq;
		this.readDepthFilter=readDepthFilter;
	}
		
		@Override
		protected LocusPairPileup compute() {
			if(right-left>process)
		    	{
				// Split subtasks get new readers opened on the same files and indexes, and both
				// subtasks share that pair.
				SureCallSamReader r1=new SureCallSamReader(files[0].getFile(),files[0].getIndexFile());
				SureCallSamReader r2=new SureCallSamReader(files[1].getFile(),files[1].getIndexFile());
				SureCallSamReader rs[]={r1,r2};
				PhasedPairLocusPileupTask l=new PhasedPairLocusPileupTask(left,left+process,phaser,loci,rs,this.pileups,mapQual,baseQual,readDepthFilter, ref, baq, process);
		    	   
		    	   PhasedPairLocusPileupTask r = new PhasedPairLocusPileupTask(left+process, right,phaser, loci, rs,this.pileups, mapQual, baseQual,readDepthFilter, ref, baq, process);
		    	   l.fork();
		    	   r.join();
		    	}
				else
		    	{
		    	   process();
		    	}
				  
				 if(isRoot())
			    	{
			    		phaser.arriveAndAwaitAdvance();
			    		return this.pileups;
						
			    	}
			    	else
			    	{
			    		
				    	phaser.arriveAndDeregister();
				    	// After deregistering, a non-root task returns the shared pileups field,
				    	// not a value it computed itself.
				    	left++;
				    	return this.pileups;
			    	}
		}
		
		private LocusPairPileup process()
		{
			LocusPairPileup out = null;
			try
			{
			List reads1 = files[0].query(loci, false);
			List reads2 = files[1].query(loci, false);
			// A null or empty read list becomes an empty list, so the pair pileup is still built
			// when a sample has no reads here.
			if(reads1==null || reads1.isEmpty())
				reads1=new ArrayList<>();
			if(reads2==null || reads2.isEmpty())
				reads2=new ArrayList<>();
			LocusPairPileup p= new LocusPairPileup(loci,reads1,reads2,mapQual,baseQual,readDepthFilter, ref,baq);
			
			if(p!=null)
			{
				// The field is replaced only on success; if a query or the constructor throws, the
				// exception is printed, null is returned, and compute returns whatever pileup the
				// task was built with.
				pileups=p;
				out=p;
			}
			}
			catch(Exception e){e.printStackTrace();}
			return out;
		}
		public static void main(String[] args)
	{
			
		}
		@Override
		protected
		boolean isRoot() {
			// The public constructor's range 0..1 is the only width-1 range this class builds at
			// its root.
			if(right-left==1)
			{
				return true;
			}
			else
				return false;
		}

	}
