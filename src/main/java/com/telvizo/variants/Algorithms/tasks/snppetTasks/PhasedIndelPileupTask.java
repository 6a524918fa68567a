/*
 * Builds one IndelPileup per locus from a BAM file and its index, filling a caller-supplied array
 * at the same indices as the loci array. compute splits the index range into chunks whose width
 * comes from decideChunk, and forks both halves without joining them. Completion is tracked
 * through a Phaser instead: every task registers in its constructor, children arrive and
 * deregister, and the root waits for the phase to advance. All tasks in one tree share the loci
 * array, the pileups array and one failure flag, and the root throws if any leaf failed.
 */
package com.telvizo.variants.Algorithms.tasks.snppetTasks;

import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entities.pileup.IndelPileup;
import com.telvizo.mutation.entityhandlers.SureCallSamReader;
import com.telvizo.variants.Algorithms.tasks.PhasedTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Phaser;
import java.util.concurrent.atomic.AtomicBoolean;

public class PhasedIndelPileupTask extends PhasedTask<IndelPileup[]> {

	
	private static final long serialVersionUID = -8712714522663762985L;
	private File bamFile;
	private File baiFile;
	private final Locus[] loc;
	protected int process = 0;
	private IndelPileup[] pileups;
	private int mapQual = 0;
	private int baseQual = 0;
	private ReferenceSequence ref = null;
	private boolean baq;
	private int readDepthFilter;
	/**
	 * Shared by reference with every descendant, so a failure in any leaf is visible to the root.
	 */
	private AtomicBoolean failed = new AtomicBoolean(false);
	
	/**
	 * Alt-read threshold handed to each IndelPileup. Children copy it from their parent, so a
	 * value set on the root before compute reaches every leaf.
	 */
	protected int altReadsFilter = 10;
	
	public IndelPileup[] getPileups() {
		return pileups;
	}

	public void setPileups(IndelPileup[] pileups) {
		this.pileups = pileups;
	}


	
	public int getAltReadsFilter() {
		return altReadsFilter;
	}

	public void setAltReadsFilter(int altReadsFilter) {
		this.altReadsFilter = altReadsFilter;
	}

	public PhasedIndelPileupTask(Locus[] loc, File bamFile, File baiFile,Phaser phaser, int mapQual, int baseQual,
			IndelPileup[] pileups, int readDepthFilter, ReferenceSequence ref , boolean baq) {
		// Covers the full range 0..loc.length - 1 using the file and index given directly.
		this(0, loc.length - 1, phaser, loc, bamFile, baiFile,pileups, mapQual, baseQual,readDepthFilter, ref,baq);
		this.pileups = pileups;
		this.mapQual = mapQual;
		this.baseQual = baseQual;
		this.baq = baq;
	}
	
	public PhasedIndelPileupTask(Locus[] loc, SureCallSamReader reader,Phaser phaser, int mapQual, int baseQual,
			IndelPileup[] pileups, int readDepthFilter, ReferenceSequence ref , boolean baq) {
		// Takes the file and index paths from an existing reader; the reader itself is not stored
		// in a field.
		this(0, loc.length - 1, phaser, loc, reader, pileups, mapQual, baseQual,readDepthFilter, ref,baq);
		this.pileups = pileups;
		this.mapQual = mapQual;
		this.baseQual = baseQual;
		this.baq = baq;
	}

	protected PhasedIndelPileupTask(int start, int end, Phaser phaser, Locus[] loc,
			SureCallSamReader reader, IndelPileup[] pileups, int mapQual, int baseQual, int readDepthFilter, ReferenceSequence ref, boolean baq) {
		super(start, end, phaser);
		
		this.bamFile = reader.getFile();
		this.baiFile = reader.getIndexFile();
		this.loc = loc;
		this.pileups = pileups;
		// Registering during construction means a child is counted by the phaser before its parent
		// arrives, so the root cannot pass its wait early.
		this.phaser.register();
		this.mapQual = mapQual;
		this.baseQual = baseQual;
		this.ref = ref;
		this.baq = baq;
		this.readDepthFilter = readDepthFilter;
		// decideChunk reads loc, left and right, so it must run after they are set.
		this.process = decideChunk();
	}
	
	protected PhasedIndelPileupTask(int start, int end, Phaser phaser, Locus[] loc,
			File bamFile, File baiFile, IndelPileup[] pileups, int mapQual, int baseQual, int readDepthFilter, ReferenceSequence ref, boolean baq) {
		super(start, end, phaser);
		this.loc = loc;
		this.pileups = pileups;
		this.phaser.register();
		this.mapQual = mapQual;
		this.baseQual = baseQual;
		this.ref = ref;
		this.baq = baq;
		this.readDepthFilter = readDepthFilter;
		this.process = decideChunk();
		this.bamFile = bamFile;
		this.baiFile = baiFile;
	}
	
	// chunk size grows with the number of loci
	private int decideChunk(){
		
		// Example: with 5000 loci the root range 0..4999 gives 4999/100 = 49, which is raised to
		// 50. With 20000 loci, 19999/1000 = 19 is raised to 100. Each child recomputes the width
		// from its own narrower range.
		if(loc.length>10000)
				return Math.max(100,(right-left)/1000);
		return Math.max(50,(right - left)/100);
	}
	@Override
	protected IndelPileup[] compute() {

		// The second child starts after the boundary index left + process, so each slot is computed
		// by one child.
		if (this.right - this.left > process) {
			try {
				PhasedIndelPileupTask task1 = new PhasedIndelPileupTask(
						this.left, this.left + process, this.phaser, this.loc,
						this.bamFile, this.baiFile, this.pileups, this.mapQual, this.baseQual, this.readDepthFilter, this.ref, this.baq);
				PhasedIndelPileupTask task2 = new PhasedIndelPileupTask(
						this.left + process + 1, this.right, this.phaser, this.loc,
						this.bamFile, this.baiFile, this.pileups, this.mapQual, this.baseQual, this.readDepthFilter, this.ref, this.baq);
			
				// Children get the parent's alt-read threshold and the same failure flag before
				// they are forked.
				task1.setAltReadsFilter(this.altReadsFilter);
				task2.setAltReadsFilter(this.altReadsFilter);
				task1.failed = this.failed;
				task2.failed = this.failed;
				
				// Neither child is joined; the phaser wait in the root is what waits for them.
				task1.fork();
				task2.fork();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			process();
		}

		if (isRoot()) {
			phaser.arriveAndAwaitAdvance();
			// The check comes after the wait, so it sees failures from every leaf in the tree.
			if (failed.get()) {
				throw new IllegalStateException("Indel pileup computation failed for one or more loci");
			}
			return pileups;
		} else {
			phaser.arriveAndDeregister();
			this.left = this.left + this.process;
		}
		
		return pileups;
	}

	private IndelPileup[] process() {
		// A leaf has right - left <= process, so stop equals right. Example: left 100, right 150
		// and process 50 give stop 150 and 51 loci.
		int stop = Math.min(this.left + this.process, this.right);
		try {
			
			SureCallSamReader samfile = new SureCallSamReader(bamFile, baiFile, false);
			IndelPileup pileup;
			List reads;
			// A one-locus range takes this branch; the loop below would handle it the same way.
			if(stop- this.left == 0){

				reads = samfile.query(loc[this.left], false);
				// Loci with no reads still get a pileup, built from an empty list.
				if(reads == null || reads.isEmpty()){
					reads = new ArrayList<>();
				}
				pileup = new IndelPileup(loc[this.left], reads, 0, this.baseQual, this.readDepthFilter, this.altReadsFilter, this.ref, this.baq);
				if(pileup!=null)
				{
					this.pileups[this.left] = pileup;
				}

			}else{

				for (int i = 0; i <= stop - this.left; i++) {
					reads = samfile.query(loc[this.left + i], false);
					if(reads == null || reads.isEmpty()){
						reads = new ArrayList<>();
					}

					pileup = new IndelPileup(loc[this.left + i], reads, 0, this.baseQual, this.readDepthFilter,this.altReadsFilter, this.ref, this.baq);
					if(pileup!=null)
					{
						this.pileups[this.left + i] = pileup;
					}
					reads = new ArrayList<>();
				}
			}

			// The reader is opened once per leaf and closed after all of its loci are filled.
			samfile.close();
			samfile = null;
			return pileups;

		} catch (Exception e) {
			
			// On error this task's slots remain unfilled and null is returned; compute ignores
			// this return value, and the failure flag makes the root throw.
			failed.set(true);
			System.out.println(this.left+" "+process+" "+loc.length+" "+stop);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Provide a method to check whether the task is a root one or not.
	 *
	 * @return true if the task is the root one, false otherwise.
	 */
	@Override
	protected boolean isRoot() {
		// Each child covers a narrower range than its parent, so within one tree only the top task
		// matches.
		return left == 0 && right == loc.length - 1;
	}

}
